package com.sylatix.terminalsdk;

import com.sylatix.terminalsdk.iso8825.BerTlv;
import com.sylatix.terminalsdk.listeners.ResourceProvider;
import com.sylatix.terminalsdk.listeners.TransactionOutcomeObserver;
import com.sylatix.terminalsdk.listeners.TransactionProcessLogger;
import com.sylatix.terminalsdk.objects.PaymentData;
import com.sylatix.terminalsdk.objects.ReaderOutcome;
import com.sylatix.terminalsdk.utility.ByteUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The host's part in the tests: the shipped configuration and an observer that keeps the outcomes. */
public final class TestHost {

    /** The shipped configuration, from the classpath. */
    public static final ResourceProvider SHIPPED = name -> TestHost.class.getResourceAsStream("/" + name);

    /** The shipped configuration with one text replaced in one resource. */
    public static ResourceProvider changed(String resource, String from, String to) {
        // The lambda reads lazily, so a missing text throws IllegalArgumentException when the
        // resource is fetched, not when changed is called.
        return name -> {
            if (!name.equals(resource)) {
                return SHIPPED.getResource(name);
            }
            String text = read(SHIPPED.getResource(name));
            if (!text.contains(from)) {
                throw new IllegalArgumentException(from + " not in " + resource);
            }
            // Every occurrence is replaced. The text goes through UTF-8 both ways.
            return new ByteArrayInputStream(text.replace(from, to).getBytes(StandardCharsets.UTF_8));
        };
    }

    /** As {@link #changed}, with the resource's SHA-1 in the Manifest following the change. */
    public static ResourceProvider changedWithDigest(String resource, String from, String to) {
        ResourceProvider changed = changed(resource, from, to);
        // The SHA-1 of the shipped resource is replaced by that of the changed one, so the change
        // passes the digest check. This only works if the Manifest holds the digest in the
        // lowercase hex that sha1 produces.
        String manifest = read(SHIPPED.getResource("Manifest"))
                .replace(sha1(SHIPPED.getResource(resource)), sha1(changed.getResource(resource)));
        // Every request gets a new stream; the Manifest comes from the precomputed text.
        return name -> name.equals("Manifest")
                ? new ByteArrayInputStream(manifest.getBytes(StandardCharsets.UTF_8)) : changed.getResource(name);
    }

    private static String sha1(InputStream in) {
        try {
            // Hashes the UTF-8 re-encoding of the decoded text, which equals the file bytes only
            // for valid UTF-8.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(read(in).getBytes(StandardCharsets.UTF_8));
            return ByteUtility.byteArrayToHexString(digest).toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String read(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read gives -1 at the end; with a 4096-byte buffer it never returns 0. A null stream,
            // which getResourceAsStream gives for a missing resource, throws NullPointerException
            // here.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps each outcome until a test takes it. */
    public static final class Outcomes implements TransactionOutcomeObserver {
        /**
         * A thread-safe unbounded queue, so onReaderOutcome never blocks and may be called from
         * any thread.
         */
        private final LinkedBlockingQueue<ReaderOutcome> outcomes = new LinkedBlockingQueue<>();

        @Override
        public void onReaderOutcome(ReaderOutcome outcome) {
            outcomes.add(outcome);
        }

        /** The next outcome; fails after ten seconds without one. */
        public ReaderOutcome next() throws InterruptedException {
            // A payment that gives no outcome fails the test after ten seconds instead of blocking
            // forever.
            ReaderOutcome outcome = outcomes.poll(10, TimeUnit.SECONDS);
            if (outcome == null) {
                throw new AssertionError("no outcome");
            }
            return outcome;
        }
    }

    /** Payment data of the amount (minor units) in the terminal's currency. */
    public static PaymentData payment(long amount) {
        PaymentData payment = new PaymentData();
        // Zero-padded to 12 digits, for example 1000 becomes "000000001000". The currency is
        // always 0826.
        payment.paymentData.put(0x9F02, String.format("%012d", amount));
        payment.paymentData.put(0x5F2A, "0826");
        return payment;
    }

    /** The value (hex) of the tag in the outcome's data record, null when absent. */
    public static String recorded(ReaderOutcome outcome, String tag) {
        // The first entry with the tag wins. The tag must be given in uppercase hex, as
        // byteArrayToHexString writes it.
        for (BerTlv tlv : outcome.getDataRecordContents()) {
            if (ByteUtility.byteArrayToHexString(tlv.getTag()).equals(tag)) {
                return ByteUtility.byteArrayToHexString(tlv.getBytes());
            }
        }
        return null;
    }

    /** A logger that keeps the APDU exchanges ("C-APDU command R-APDU response"). */
    public static final class Apdus implements TransactionProcessLogger {
        /**
         * Copy-on-write, so the logger can add entries while a test is reading them.
         */
        public final List<String> exchanges = new CopyOnWriteArrayList<>();

        /** The position of the first exchange whose command starts with the hex, -1 when none. */
        public int indexOf(String command) {
            for (int i = 0; i < exchanges.size(); i++) {
                if (exchanges.get(i).startsWith("C-APDU " + command)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Only the APDU exchanges are kept; every other log message is dropped.
         */
        @Override public void logApduExchange(String message) { exchanges.add(message); }
        @Override public void logCryptoOperations(String message) { }
        @Override public void logInternalOperation(String message) { }
        @Override public void logDebug(String message) { }
        @Override public void logInfo(String message) { }
        @Override public void logWarning(String message) { }
        @Override public void logError(String message) { }
        @Override public void logTlvParsing(String message) { }
    }
}
