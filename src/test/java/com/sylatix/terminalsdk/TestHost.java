package com.sylatix.terminalsdk;

import com.sylatix.terminalsdk.listeners.ResourceProvider;
import com.sylatix.terminalsdk.listeners.TransactionOutcomeObserver;
import com.sylatix.terminalsdk.objects.ReaderOutcome;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The host's part in the tests: the shipped configuration and an observer that keeps the outcomes. */
public final class TestHost {

    /** The shipped configuration, from the classpath. */
    public static final ResourceProvider SHIPPED = name -> TestHost.class.getResourceAsStream("/" + name);

    /** The shipped configuration with one text replaced in one resource. */
    public static ResourceProvider changed(String resource, String from, String to) {
        return name -> {
            if (!name.equals(resource)) {
                return SHIPPED.getResource(name);
            }
            String text = read(SHIPPED.getResource(name));
            if (!text.contains(from)) {
                throw new IllegalArgumentException(from + " not in " + resource);
            }
            return new ByteArrayInputStream(text.replace(from, to).getBytes(StandardCharsets.UTF_8));
        };
    }

    static String read(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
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
        private final LinkedBlockingQueue<ReaderOutcome> outcomes = new LinkedBlockingQueue<>();

        @Override
        public void onReaderOutcome(ReaderOutcome outcome) {
            outcomes.add(outcome);
        }

        /** The next outcome; fails after ten seconds without one. */
        public ReaderOutcome next() throws InterruptedException {
            ReaderOutcome outcome = outcomes.poll(10, TimeUnit.SECONDS);
            if (outcome == null) {
                throw new AssertionError("no outcome");
            }
            return outcome;
        }
    }
}
