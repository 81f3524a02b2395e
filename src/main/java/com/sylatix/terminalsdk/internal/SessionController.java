package com.sylatix.terminalsdk.internal;

import com.sylatix.terminalsdk.emv.Tag;
import com.sylatix.terminalsdk.exception.ExceptionCode;
import com.sylatix.terminalsdk.exception.L1RSPException;
import com.sylatix.terminalsdk.exception.LibraryCheckedException;
import com.sylatix.terminalsdk.exception.LibraryUncheckedException;
import com.sylatix.terminalsdk.iso8825.BerTlv;
import com.sylatix.terminalsdk.iso8825.TlvList;
import com.sylatix.terminalsdk.listeners.CardCommunicationProvider;
import com.sylatix.terminalsdk.listeners.CardholderConfirmationProvider;
import com.sylatix.terminalsdk.listeners.DEKListener;
import com.sylatix.terminalsdk.listeners.ScriptProvider;
import com.sylatix.terminalsdk.listeners.VerificationMethodProvider;
import com.sylatix.terminalsdk.objects.ApplicationInput;
import com.sylatix.terminalsdk.objects.ContentType;
import com.sylatix.terminalsdk.objects.CvmObject;
import com.sylatix.terminalsdk.objects.CvmType;
import com.sylatix.terminalsdk.objects.DataRecord;
import com.sylatix.terminalsdk.objects.DiscretionaryData;
import com.sylatix.terminalsdk.objects.ErrorIndication;
import com.sylatix.terminalsdk.objects.OutcomeParameterSet;
import com.sylatix.terminalsdk.objects.OutcomeParameterSet.CVM;
import com.sylatix.terminalsdk.objects.OutcomeParameterSet.Status;
import com.sylatix.terminalsdk.objects.PaymentData;
import com.sylatix.terminalsdk.objects.ReaderOutcome;
import com.sylatix.terminalsdk.objects.TransactionType;
import com.sylatix.terminalsdk.objects.UserInterfaceData;
import com.sylatix.terminalsdk.objects.UserInterfaceData.UIRDMessageID;
import com.sylatix.terminalsdk.objects.UserInterfaceData.UIRDStatus;
import com.sylatix.terminalsdk.utility.ByteArrayWrapper;
import com.sylatix.terminalsdk.utility.ByteUtility;
import com.sylatix.terminalsdk.utility.PINUtility;
import com.sylatix.terminalsdk.utility.TLVUtility;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

/**
 * The transaction engine: runs each transaction against the card through the selected
 * CardCommunicationProvider and reports its outcome to the app.
 */
final class SessionController implements Runnable {

    /** Names of the contactless (PPSE) and contact (PSE) payment system directories. */
    private static final byte[] PPSE = "2PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII),
            PSE = "1PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII);

    private final LibraryConfiguration configuration;

    /**
     * Read by the app's thread through isBusy while the run's thread writes it, hence volatile.
     */
    private volatile boolean busy;

    /**
     * abort sets this under lock, and exchange reads it without the lock before each command.
     */
    private volatile boolean aborted;

    /** The type the app asked for; null: the activate profile's, else purchase. */
    private TransactionType transactionType;

    private PaymentData paymentData;

    private ArrayList<Tag> requestedTags;

    private ReaderProfile profile;

    /**
     * These go into the data after the profiles and the activate profile, and before the payment
     * data, so the payment data overrides them.
     */
    private ArrayList<BerTlv> configurationTlvs = new ArrayList<BerTlv>();

    /** Guards the wait for the app's answer to a DEK request. */
    private final Object lock = new Object();

    /** True while the run waits for resumeTransactionProcessing or abortTransaction. */
    private boolean waiting;

    /** The app's answer to the last DEK request, null until it answers. */
    private ArrayList<Tag> resumeTags;

    /** The SELECT PPSE response handed to proceed, used instead of sending SELECT PPSE. */
    private byte[] givenPpse;

    /** The transaction data of the current run; later sources override earlier ones. */
    private TlvList data = new TlvList("Transaction Data", new ArrayList<BerTlv>());

    /** The data objects the card returned in the current run, in the order they came. */
    private ArrayList<BerTlv> cardData = new ArrayList<BerTlv>();

    /** Terminal Verification Results of the current run. */
    private byte[] tvr = new byte[5];

    /** The offline data authentication method of the current run as the TVR bit of its failure: SDA 0x40, DDA 0x08, CDA 0x04. */
    private int oda;

    /** The static data to be authenticated of the current run: the records the AFL counts, then the AIP when listed. */
    private ByteArrayWrapper staticData = new ByteArrayWrapper(new byte[0]);

    /** The ICC public key (modulus, exponent) of the current run, null until recovered. */
    private BigInteger[] iccKey;

    /** The CVM of the outcome. */
    private CVM cvm = CVM.NA;

    /** TLVs the ScriptProvider asked to write before and after GENERATE AC. */
    private ArrayList<BerTlv> writeBefore = new ArrayList<BerTlv>(), writeAfter = new ArrayList<BerTlv>();

    /** The last command and response APDU, and those of GPO and GENERATE AC for the capture configuration. */
    private byte[] lastCommand, lastResponse, gpoCommand, gpoResponse, acCommand, acResponse;

    SessionController(LibraryConfiguration configuration) {
        this.configuration = configuration;
    }

    boolean isBusy() {
        return busy;
    }

    void markBusy() {
        busy = true;
    }

    void setTransactionType(TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    void setPaymentData(PaymentData paymentData) {
        this.paymentData = paymentData;
        // 9C is parsed as hex: "20" gives 0x20. An absent 9C sets the type to null, which replaces
        // any earlier setTransactionType, so transact falls back to the activate profile and then
        // to purchase.
        String type = paymentData.getTagValues().get(EmvTag.TRANSACTION_TYPE.getIntTag());
        transactionType = type == null ? null : TransactionType.get(Integer.parseInt(type, 16));
    }

    void setRequestedTags(ArrayList<Tag> requestedTags) {
        this.requestedTags = requestedTags;
    }

    void applyProfile(ReaderProfile profile, boolean selected) {
        this.profile = profile;
    }

    void applyTlvs(ArrayList<BerTlv> tlvs) {
        configurationTlvs = tlvs;
    }

    /** Runs the requested work (a card read when tags were requested, else a payment) and delivers its outcome. */
    @Override
    public void run() {
        // A card read is chosen by requestedTags, which run clears at its end, so each request
        // serves one run.
        boolean cardRead = requestedTags != null;
        // Taken before the state is reset. givenPpse is cleared only after the outcome.
        byte[] ppse = givenPpse;
        // Per-run state. staticData, oda and iccKey are reset later, in transact and authenticate.
        data = new TlvList("Transaction Data", new ArrayList<BerTlv>());
        cardData = new ArrayList<BerTlv>();
        tvr = new byte[5];
        cvm = CVM.NA;
        writeBefore = new ArrayList<BerTlv>();
        writeAfter = new ArrayList<BerTlv>();
        gpoCommand = gpoResponse = acCommand = acResponse = null;
        Status status;
        // Stays all-OK when the run ends normally.
        ErrorIndication error = new ErrorIndication();
        try {
            status = transact(ppse, cardRead);
        } catch (Ending ending) {
            status = ending.status;
            error = ending.error;
        } catch (L1RSPException e) {
            // Level-1 failures end as TRY_AGAIN, which the outcome turns into a restart at B. A
            // missing code counts as a transmission error.
            status = Status.TRY_AGAIN;
            error.setL1Error(e.getErrorCode() == null ? ErrorIndication.L1_Error_Code.TRANSMISSION_ERROR
                    : e.getErrorCode());
        } catch (Exception e) {
            SdkLog.e("Transaction ended on " + e);
            status = Status.END_APPLICATION;
            // Malformed card data, including a short array that raises IndexOutOfBoundsException,
            // ends as a parsing error. Anything else counts as terminal data.
            error.setL2Error(e instanceof LibraryUncheckedException || e instanceof IndexOutOfBoundsException
                    ? ErrorIndication.L2_Error_Code.PARSING_ERROR : ErrorIndication.L2_Error_Code.TERMINAL_DATA_ERROR);
        }
        // Built before requestedTags is cleared, because a card read's data record is taken from
        // requestedTags.
        ReaderOutcome outcome = outcome(status, error, cardRead);
        SdkLog.d("Transaction outcome " + status.getMessage());
        givenPpse = null;
        requestedTags = null;
        transactionType = null;
        // busy and aborted are cleared together under the lock, so an abort that arrives after
        // this point is ignored instead of stopping the next run.
        synchronized (lock) {
            aborted = false;
            busy = false;
        }
        // This is delivered after busy is cleared, so the app may start the next transaction from
        // inside these callbacks.
        configuration.getDisplayProvider().displayMessage(outcome.getUserInterfaceData());
        configuration.getTransactionObserver().onReaderOutcome(outcome);
        if (configuration.getOutcomeListener() != null) {
            configuration.getOutcomeListener().onReaderOutcome(outcome);
        }
    }

    /** Starts a payment on its own thread from the SELECT PPSE response the app already has. */
    void proceed(byte[] ppse) {
        // busy is set before the thread starts, so isBusy is already true when proceed returns.
        givenPpse = ppse;
        markBusy();
        new Thread(this, "Transaction with PPSE").start();
    }

    /** Wakes the run that waits after a DEK request: the tags to read, none to go on. */
    void resumeWithTags(ArrayList<Tag> tags) {
        synchronized (lock) {
            // Without a waiting run, the call is only logged, but busy is still cleared.
            if (!waiting) {
                SdkLog.e("No transaction waits for data");
                busy = false;
                return;
            }
            // Null leaves the wait loop waiting. Only a list, even an empty one, or an abort wakes
            // the run.
            resumeTags = tags;
            lock.notifyAll();
        }
    }

    void abort() {
        synchronized (lock) {
            // With no run busy or waiting, an abort is dropped and cannot affect a later run.
            if (busy || waiting) {
                aborted = true;
                lock.notifyAll();
            }
        }
    }

    void clean() {
        paymentData = null;
        requestedTags = null;
        data = new TlvList("Transaction Data", new ArrayList<BerTlv>());
        cardData = new ArrayList<BerTlv>();
        configuration.getCardCommunicationProvider().removeCard();
    }

    /**
     * Bypasses the aborted check of exchange. A level-1 failure surfaces as the unchecked X6F00.
     */
    Object executeCommand(Object command) {
        if (!(command instanceof CommandApdu)) {
            throw new LibraryUncheckedException(ExceptionCode.X6F42);
        }
        try {
            return new ResponseApdu(transmit(((CommandApdu) command).toBytes()));
        } catch (L1RSPException e) {
            throw new LibraryUncheckedException(ExceptionCode.X6F00);
        }
    }

    /** A payment, or a card read: a payment up to the data exchange, then GET DATA; returns the status. */
    private Status transact(byte[] ppse, boolean cardRead) throws Exception {
        CardCommunicationProvider card = configuration.getCardCommunicationProvider();
        boolean contact = card.getInterfaceType() == CardCommunicationProvider.InterfaceType.CONTACT;
        TransactionType type = transactionType;
        // Order: the app's type, then the first byte of 9C in the activate profile, then purchase.
        if (type == null) {
            byte[] activated = configuration.getActProfile() == null ? null
                    : find(configuration.getActProfile().getListOfBerTlv(), EmvTag.TRANSACTION_TYPE.getIntTag());
            type = activated == null ? TransactionType.TRANSACTION_TYPE_PURCHASE : TransactionType.get(activated[0] & 0xFF);
        }
        UserInterfaceData present = new UserInterfaceData();
        present.setMessageIdentifier(UIRDMessageID.PRESENT_CARD);
        present.setStatus(UIRDStatus.READY_TO_READ);
        configuration.getDisplayProvider().displayMessage(present);
        if (!card.isReaderConnected()) {
            card.connectReader();
        }
        // With a given PPSE response, the app has already connected the card.
        if (ppse == null) {
            card.connectCard();
        }
        selectApplication(contact, type, ppse);
        // An absent PDOL gives empty data, so the command data is 83 00.
        byte[] pdol = dolData(get(0x9F38));
        // The length is a single byte, cast from the PDOL data's length.
        ResponseApdu gpo = ok(exchange(0x80, 0xA8, 0, 0, concat(new byte[] {(byte) 0x83, (byte) pdol.length}, pdol), true));
        gpoCommand = lastCommand;
        gpoResponse = lastResponse;
        if (gpo.getData().length > 2 && gpo.getData()[0] == (byte) 0x80) {
            // format 1: AIP and AFL without tags
            byte[] value = parse(gpo.getData()).get(0).getBytes();
            // Example: 80 06 19 80 08 01 01 00 gives AIP 1980 and AFL 08010100.
            put(0x82, ByteUtility.getSubByteArray(value, 0, 2));
            put(0x94, ByteUtility.getSubByteArray(value, 2));
        } else {
            addCardData(gpo.getData());
        }
        byte[] afl = get(0x94);
        staticData = new ByteArrayWrapper(new byte[0]);
        // Each AFL entry is four bytes: SFI in the top five bits, first record, last record, and
        // the number of records used for offline data authentication. A trailing partial entry is
        // ignored.
        for (int i = 0; afl != null && i + 3 < afl.length; i += 4) {
            for (int record = afl[i + 1] & 0xFF; record <= (afl[i + 2] & 0xFF); record++) {
                /**
                 * P2 is the SFI bits with 4 ("P1 is a record number"): SFI byte 0x08 gives P2
                 * 0x0C.
                 */
                byte[] read = ok(exchange(0x00, 0xB2, record, (afl[i] & 0xF8) | 4, null, true)).getData();
                addCardData(read);
                /**
                 * Only the first afl[i + 3] records of the range feed the static data.
                 */
                if (record - (afl[i + 1] & 0xFF) < (afl[i + 3] & 0xFF)) {
                    // SFI 1 to 10: the value of the record template; SFI 11 to 30: the whole record
                    staticData.append((afl[i] & 0xFF) >> 3 > 10 ? read
                            : ByteUtility.getSubByteArray(read, read[1] == (byte) 0x81 ? 3 : 2));
                }
            }
        }
        // PAN, expiry date and CDOL1 are mandatory. Their absence ends the run before the data
        // exchange.
        if (get(0x5A) == null || get(0x5F24) == null || get(0x8C) == null) {
            throw fail(ErrorIndication.L2_Error_Code.CARD_DATA_MISSING, 0);
        }
        exchangeData();
        // A card read never reaches GENERATE AC. It reads only the requested tags not already
        // present and ends as END_APPLICATION.
        if (cardRead) {
            ArrayList<Tag> missing = new ArrayList<Tag>();
            for (Tag tag : requestedTags) {
                if (get(tag.getNTag()) == null) {
                    missing.add(tag);
                }
            }
            getData(missing);
            return Status.END_APPLICATION;
        }
        // An absent 9F02 counts as 0.
        long amount = number(get(EmvTag.AMOUNT_AUTHORIZED.getIntTag()));
        check(contact, amount);
        if (isMagstripe()) {
            return magstripeMode(amount);
        }
        authenticate(contact);
        verifyCardholder(contact, type, amount);
        int requested = actionAnalysis(contact, type);
        // Put again so the CDOL1 data built below carries the bits set by the checks, CVM and
        // action analysis.
        put(EmvTag.TERMINAL_VERIFICATION_RESULTS.getIntTag(), tvr);
        SdkLog.d("TVR " + ByteUtility.byteArrayToHexString(tvr) + ", CVM Results "
                + ByteUtility.byteArrayToHexString(get(EmvTag.CVM_RESULTS.getIntTag())) + ", requesting " + (requested == 0 ? "AAC"
                : requested == 0x40 ? "TC" : "ARQC"));
        // Writes requested for before GENERATE AC go out here, and their status joins the data
        // before the CDOL1 data is built.
        putData(writeBefore, EmvTag.PRIMARY_EIGHTH_TAG);
        // CDA is asked for only with a recovered ICC key and a TC or ARQC request. The contact
        // configuration can exclude it for an ARQC.
        boolean cda = oda == 0x04 && iccKey != null && requested != 0 && !(contact && requested == 0x80
                && configuration.getContactBehavior().cdaModeOfOperationNeverAtGenAC1Arqc());
        byte[] cdol = dolData(get(0x8C));
        // P1 is the reference control plus 0x10 for CDA: an ARQC with CDA gives 0x90.
        ResponseApdu ac = ok(exchange(0x80, 0xAE, requested | (cda ? 0x10 : 0), 0, cdol, true));
        acCommand = lastCommand;
        acResponse = lastResponse;
        addCardData(ac.getData());
        putData(writeAfter, EmvTag.PRIMARY_SEVENTH_TAG);
        byte[] cid = get(EmvTag.CRYPTOGRAM_INFORMATION_DATA.getIntTag());
        if (cid == null) {
            throw fail(ErrorIndication.L2_Error_Code.CARD_DATA_MISSING, 0);
        }
        // a CDA failure not detected before terminal action analysis
        if (oda == 0x04 && (tvr[0] & 0x04) == 0 && (cda ? !combinedAuthentication(pdol, cdol, ac.getData(), cid[0])
                : iccKey == null)) {
            // Set only when no earlier check set it: either a requested CDA whose signature does
            // not verify, or CDA without a recovered ICC key.
            tvr[0] |= 0x04;
            put(EmvTag.TERMINAL_VERIFICATION_RESULTS.getIntTag(), tvr);
            // A TC or ARQC after a CDA failure is declined. An AAC already ends DECLINED.
            if ((cid[0] & 0xC0) != 0) {
                return Status.DECLINED;
            }
        }
        // The top two CID bits: 40 TC, 80 ARQC, 00 AAC. The remaining value C0 also ends DECLINED.
        return (cid[0] & 0xC0) == 0x40 ? Status.APPROVED
                : (cid[0] & 0xC0) == 0x80 ? Status.ONLINE_REQUEST : Status.DECLINED;
    }

    /**
     * Mag-stripe mode: COMPUTE CRYPTOGRAPHIC CHECKSUM with the UDOL data and a numeric UN, the CVC3s, UN and ATC
     * written into the tracks' discretionary data, online PIN above the CVM required limit; ends ONLINE_REQUEST.
     */
    private Status magstripeMode(long amount) throws Exception {
        byte[] track2 = get(0x9F6B), punatc = get(0x9F66), natc = get(0x9F67);
        if (track2 == null || get(0x9F65) == null || punatc == null || natc == null) {
            throw fail(ErrorIndication.L2_Error_Code.CARD_DATA_MISSING, 0);
        }
        // The UN length: the set bits of PUNATC minus NATC. Eight set bits with NATC 3 give a
        // five-digit UN.
        int nUn = ByteUtility.numberOfNonZeroBits(punatc) - natc[0];
        // Kept below 10^nUN, so nUN 5 gives 0 to 99999. It is then written as eight decimal
        // digits, i.e. four BCD bytes.
        long random = ByteUtility.byteArrayToLong(ByteUtility.generateRandomBytes(4)) % (long) Math.pow(10, nUn);
        put(0x9F6A, ByteUtility.hexStringToByteArray(String.format("%08d", random)));
        // Without a UDOL, the card gets only the four-byte UN.
        byte[] udol = get(0x9F69) == null ? new byte[] {(byte) 0x9F, 0x6A, 4} : get(0x9F69);
        addCardData(ok(exchange(0x80, 0x2A, 0x8E, 0x80, dolData(udol), true)).getData());
        // The last nUN digits: "00012345" with nUN 5 gives "12345". 9F6A is read back after the
        // command, so the card data may have replaced it.
        String un = ByteUtility.byteArrayToHexString(get(0x9F6A)).substring(8 - nUn);
        String hex = ByteUtility.byteArrayToHexString(track2);
        // The discretionary data starts 8 hex digits after the 'D' separator, past the four expiry
        // digits and three service code digits. A trailing 'F' pad is excluded. Both characters
        // are looked for in uppercase.
        put(0x9F6B, ByteUtility.hexStringToByteArray(track(hex, hex.indexOf('D') + 8,
                hex.endsWith("F") ? hex.length() - 1 : hex.length(), un, 0x9F65, 0x9F61, 0x9F66, 0x9F67)));
        byte[] track1 = get(0x56);
        if (track1 != null && get(0x9F62) != null && get(0x9F63) != null && get(0x9F64) != null) {
            String text = new String(track1, StandardCharsets.ISO_8859_1);
            // The same layout for track 1: the discretionary data starts 8 characters after the
            // second '^'.
            put(0x56, track(text, text.indexOf('^', text.indexOf('^') + 1) + 8, text.length(), un, 0x9F62, 0x9F60,
                    0x9F63, 0x9F64).getBytes(StandardCharsets.ISO_8859_1));
        }
        byte[] capabilities = get(EmvTag.TERMINAL_CAPABILITIES.getIntTag());
        boolean pin = capabilities != null && capabilities.length > 1 && (capabilities[1] & 0x40) != 0;
        // Online PIN (02) only above the CVM required limit and when the terminal capabilities
        // offer online PIN; otherwise no CVM (1F).
        performCvm(pin && get(0xDF8126) != null && amount > number(get(0xDF8126)) ? 0x02 : 0x1F, 0, false);
        return Status.ONLINE_REQUEST;
    }

    /**
     * The track with its discretionary data (text from..to) taking the CVC3 digits at the PCVC3 positions, the UN
     * then ATC digits at the PUNATC positions, and nUN as its last digit.
     */
    private String track(String text, int from, int to, String un, int pcvc3, int cvc3, int punatc, int natc) {
        char[] dd = text.substring(from, to).toCharArray();
        place(dd, get(pcvc3), digits(get(cvc3), ByteUtility.numberOfNonZeroBits(get(pcvc3))));
        place(dd, get(punatc), un + digits(get(0x9F36), get(natc)[0]));
        // The last discretionary digit always holds nUN, overwriting whatever place wrote there.
        dd[dd.length - 1] = (char) ('0' + un.length());
        return text.substring(0, from) + new String(dd) + text.substring(to);
    }

    /** Writes the digits, first to last, at the positions of the bitmap's set bits; its rightmost bit is the last. */
    private static void place(char[] dd, byte[] bitmap, String digits) {
        // Bit 0 is the bitmap's rightmost bit and maps to the last character of dd. The digits go
        // in from the highest set bit down: bitmap 00 0E with "123" puts '1', '2', '3' into dd[len
        // - 4], dd[len - 3], dd[len - 2].
        for (int bit = bitmap.length * 8 - 1, next = 0; bit >= 0 && next < digits.length(); bit--) {
            if ((bitmap[bitmap.length - 1 - bit / 8] >> (bit % 8) & 1) != 0) {
                dd[dd.length - 1 - bit] = digits.charAt(next++);
            }
        }
    }

    /** The count least significant decimal digits of a binary number. */
    private static String digits(byte[] binary, int count) {
        // Twenty digits hold any positive long. Value 291 with count 5 gives "00291".
        String all = String.format("%020d", ByteUtility.byteArrayToLong(binary));
        return all.substring(all.length() - count);
    }

    /** Whether the card is read through the MAGSTRIPE interface (mag-stripe mode). */
    private boolean isMagstripe() {
        return configuration.getCardCommunicationProvider().getInterfaceType()
                == CardCommunicationProvider.InterfaceType.MAGSTRIPE;
    }

    /**
     * Finds the candidates (PPSE when contactless; PSE or the profile's AIDs when contact), orders them, selects
     * the first the card accepts and builds the transaction data with its combination and FCI.
     */
    private void selectApplication(boolean contact, TransactionType type, byte[] ppse) throws Exception {
        // Without a profile no candidate is accepted, and the run ends with EMPTY_CANDIDATE_LIST.
        CombinationCache cache = profile == null ? null : profile.getTransactionConfig(type);
        ArrayList<Candidate> candidates = new ArrayList<Candidate>();
        if (!contact) {
            // A given PPSE response is used without sending any command. A status other than 9000
            // ends the run with NO_PPSE.
            ResponseApdu directory = ppse != null ? new ResponseApdu(ppse) : exchange(select(PPSE));
            if (!directory.isSuccess()) {
                throw fail(ErrorIndication.L2_Error_Code.NO_PPSE, directory.getStatusWord());
            }
            accept(candidates, cache, parse(directory.getData()));
        } else {
            ResponseApdu directory = configuration.getContactBehavior().pseIsSupported() ? exchange(select(PSE)) : null;
            // The PSE's directory SFI is in tag 88.
            byte[] sfi = directory != null && directory.isSuccess() ? find(parse(directory.getData()), 0x88) : null;
            // Records are read from 1 until the card answers with a status other than 9000; there
            // is no other bound.
            for (int record = 1; sfi != null; record++) {
                ResponseApdu entries = exchange(0x00, 0xB2, record, (sfi[0] << 3) | 4, null, true);
                if (!entries.isSuccess()) {
                    break;
                }
                accept(candidates, cache, parse(entries.getData()));
            }
            // no PSE, or none of its applications accepted: the list of AIDs
            for (AidProfile combination : cache != null && candidates.isEmpty() ? cache.getCombinations()
                    : new ArrayList<AidProfile>()) {
                ResponseApdu fci = exchange(select(ByteUtility.hexStringToByteArray(combination.getAid())));
                if (fci.isSuccess()) {
                    // In an FCI the AID is the DF name, 84, not 4F.
                    accept(candidates, cache, parse(fci.getData()), 0x84);
                }
            }
        }
        // priority 1 first, no priority last, else as found
        candidates.sort((a, b) -> (a.priority == 0 ? 16 : a.priority) - (b.priority == 0 ? 16 : b.priority));
        CardholderConfirmationProvider chooser = configuration.getCardholderConfirmationProvider();
        if (contact && candidates.size() > 1 && chooser != null) {
            ArrayList<String> labels = new ArrayList<String>(), aids = new ArrayList<String>();
            for (Candidate candidate : candidates) {
                labels.add(candidate.label);
                aids.add(candidate.aid);
            }
            int chosen = chooser.selectApplication(labels, aids);
            // Only an index from 1 up to the last moves a candidate to the front. 0, a negative
            // index or one out of range keeps the sorted order.
            if (chosen > 0 && chosen < candidates.size()) {
                candidates.add(0, candidates.remove(chosen));
            }
        }
        int statusWord = 0;
        // A refused SELECT moves on to the next candidate. Only the status word of the last
        // refusal is reported.
        for (Candidate candidate : candidates) {
            ResponseApdu fci = exchange(select(ByteUtility.hexStringToByteArray(candidate.aid)));
            if (fci.isSuccess()) {
                SdkLog.d("Selected " + candidate.aid + " " + candidate.label);
                // The FCI is added after the terminal data so that, as a later source, it
                // overrides terminal values of the same tag.
                buildData(candidate.combination, type);
                addCardData(fci.getData());
                return;
            }
            statusWord = fci.getStatusWord();
        }
        throw fail(ErrorIndication.L2_Error_Code.EMPTY_CANDIDATE_LIST, statusWord);
    }

    /** Adds the application of each directory entry (61) of a PPSE or PSE to the candidates. */
    @SuppressWarnings("unchecked")
    private void accept(ArrayList<Candidate> candidates, CombinationCache cache, ArrayList<BerTlv> directory) {
        for (BerTlv entry : collect(directory, 0x61, new ArrayList<BerTlv>())) {
            accept(candidates, cache, (ArrayList<BerTlv>) entry.getValue(), 0x4F);
        }
    }

    /**
     * Adds the application of a directory entry or FCI to the candidates when a combination of the profile accepts
     * its AID (partly, as CombinationCache matches) and kernel ID.
     */
    private void accept(ArrayList<Candidate> candidates, CombinationCache cache, ArrayList<BerTlv> values,
            int aidTag) {
        byte[] aid = find(values, aidTag), label = find(values, 0x50), priority = find(values, 0x87);
        byte[] kernel = find(values, 0x9F2A);
        // The directory data itself never joins the transaction data; only the accepted
        // candidate's FCI does.
        if (aid == null || cache == null) {
            return;
        }
        String hex = ByteUtility.byteArrayToHexString(aid);
        try {
            AidProfile combination = cache.findCombination(hex);
            String kernelId = combination.getKernelID();
            // The kernel ID is compared only when both the card and the combination have one.
            if (kernel != null && !kernelId.isEmpty() && !kernelId.equalsIgnoreCase(ByteUtility.byteArrayToHexString(kernel))) {
                return;
            }
            // An AID already listed, e.g. found in both the PSE and the AID list, keeps its first
            // entry.
            for (Candidate candidate : candidates) {
                if (candidate.aid.equals(hex)) {
                    return;
                }
            }
            // Only the low nibble of 87 is the priority; the high bits are dropped.
            candidates.add(new Candidate(hex, label == null ? "" : new String(label, StandardCharsets.ISO_8859_1),
                    priority == null ? 0 : priority[0] & 0x0F, combination));
        } catch (LibraryCheckedException notAccepted) {
            SdkLog.d("No combination accepts " + hex);
        }
    }

    /** The transaction data: the profiles' data, the payment data, then the engine's own. */
    private void buildData(AidProfile combination, TransactionType type) throws LibraryCheckedException {
        // Order matters, since later sources override earlier ones: profiles, terminal tags,
        // combination, activate profile, configuration TLVs, payment data, then the engine's
        // values.
        add(configuration.getProfileTlvs());
        add(profile.getReaderInitTlvs());
        for (Map.Entry<String, byte[]> terminalTag : profile.getTerminalTagValues().entrySet()) {
            Tag tag = tagNamed(terminalTag.getKey());
            if (tag == null) {
                // An unknown tag name is logged and skipped instead of ending the run.
                SdkLog.e("No tag named " + terminalTag.getKey());
            } else {
                data.addTLVtoList(new BerTlv(tag, new ByteArrayWrapper(terminalTag.getValue())));
            }
        }
        add(combination.getDataTlvs());
        add(configuration.getActProfile());
        add(configurationTlvs, false);
        if (paymentData != null) {
            for (Map.Entry<Integer, String> value : paymentData.getTagValues().entrySet()) {
                put(value.getKey(), ByteUtility.hexStringToByteArray(value.getValue()));
            }
        }
        // Twelve digits split 6 and 6 and read as hex, so each digit pair becomes one BCD byte of
        // 9A and 9F21.
        String now = new SimpleDateFormat("yyMMddHHmmss").format(new Date());
        // These come after the payment data, so an app's 9F37, 9A, 9F21, 9C, 95 or 9F34 is
        // replaced.
        put(EmvTag.UNPREDICTABLE_NUMBER.getIntTag(), ByteUtility.generateRandomBytes(4));
        put(EmvTag.TRANSACTION_DATE.getIntTag(), ByteUtility.hexStringToByteArray(now.substring(0, 6)));
        put(EmvTag.TIME_AUTHORIZED.getIntTag(), ByteUtility.hexStringToByteArray(now.substring(6)));
        put(EmvTag.TRANSACTION_TYPE.getIntTag(), ByteUtility.hexStringToByteArray(type.getCode()));
        put(EmvTag.TERMINAL_VERIFICATION_RESULTS.getIntTag(), tvr);
        // CVM Results start as 3F 00 00: no CVM performed yet.
        put(EmvTag.CVM_RESULTS.getIntTag(), new byte[] {0x3F, 0, 0});
    }

    /**
     * The data exchange: the ScriptProvider's, then the DEKListener's, each handed the card data and the CDOL1
     * tags the data lacks.
     */
    private void exchangeData() throws Exception {
        ScriptProvider script = configuration.getScriptProvider();
        ArrayList<BerTlv> sent = new ArrayList<BerTlv>(cardData);
        // Rounds continue while the ScriptProvider asks for tags. Each round it gets only what the
        // GET DATA of the last round returned.
        while (script != null) {
            ApplicationInput input = script.exchangeData(sent, needed());
            if (input == null) {
                break;
            }
            // A refusal ends the run with L3 STOP.
            if (!input.continueWithTransaction()) {
                throw stop();
            }
            if (input.additionalTlvs() != null) {
                add(input.additionalTlvs(), false);
            }
            if (input.tlvsToWriteBeforeGenAC() != null) {
                writeBefore.addAll(input.tlvsToWriteBeforeGenAC());
            }
            if (input.tlvsToWriteAfterGenAC() != null) {
                writeAfter.addAll(input.tlvsToWriteAfterGenAC());
            }
            if (input.tagsToRead() == null || input.tagsToRead().length == 0) {
                break;
            }
            // tagsToRead is a list of tags without values.
            sent = getData(TLVUtility.<Tag>parseTlv(input.tagsToRead(), ContentType.TDO, "-"));
        }
        DEKListener listener = configuration.getDekListener();
        sent = new ArrayList<BerTlv>(cardData);
        while (listener != null) {
            // Set before the callback, so the listener may resume from inside it. The wait loop
            // then sees resumeTags at once and cannot miss the wake-up. busy stays false while the
            // app decides.
            synchronized (lock) {
                resumeTags = null;
                waiting = true;
                busy = false;
            }
            listener.onDataExchangeRequest(sent, needed());
            synchronized (lock) {
                // The loop also covers spurious wake-ups.
                while (resumeTags == null && !aborted) {
                    lock.wait();
                }
                waiting = false;
                busy = true;
            }
            if (aborted) {
                throw stop();
            }
            // An empty list ends the exchange; a non-empty one triggers GET DATA and another
            // request.
            if (resumeTags.isEmpty()) {
                break;
            }
            sent = getData(resumeTags);
        }
    }

    /** The CDOL1 tags that the transaction data lacks, each without a value. */
    private ArrayList<BerTlv> needed() {
        ArrayList<BerTlv> needed = new ArrayList<BerTlv>();
        for (int[] entry : dol(get(0x8C))) {
            if (get(entry[0]) == null) {
                // An empty value, so get still treats the tag as absent.
                needed.add(new BerTlv(tagOf(entry[0]), new ByteArrayWrapper(new byte[0])));
            }
        }
        return needed;
    }

    /** GET DATA of each tag; what the card returns joins the data and is returned. */
    private ArrayList<BerTlv> getData(ArrayList<Tag> tags) throws Exception {
        ArrayList<BerTlv> read = new ArrayList<BerTlv>();
        for (Tag tag : tags) {
            // P1 and P2 are the tag's low two bytes: 9F17 gives 9F 17, and 5A gives 00 5A. A
            // longer tag loses its leading byte.
            ResponseApdu response = exchange(0x80, 0xCA, (tag.getNTag() >> 8) & 0xFF, tag.getNTag() & 0xFF, null, true);
            // A refused GET DATA is skipped without ending the run.
            if (response.isSuccess()) {
                ArrayList<BerTlv> tlvs = parse(response.getData());
                add(tlvs, true);
                read.addAll(tlvs);
            }
        }
        return read;
    }

    /** PUT DATA of each TLV; the status (0x80 all written) goes into the data under the status tag. */
    private void putData(ArrayList<BerTlv> tlvs, EmvTag statusTag) throws Exception {
        boolean written = true;
        for (BerTlv tlv : tlvs) {
            // Every TLV is sent even after a failure. The status is 0x80 only when all succeed and
            // 0x00 otherwise. No Le is sent.
            written &= exchange(0x00, 0xDA, (tlv.getNTag() >> 8) & 0xFF, tlv.getNTag() & 0xFF, tlv.getBytes(), false)
                    .isSuccess();
        }
        // With nothing to write, no status tag is set.
        if (!tlvs.isEmpty()) {
            put(statusTag.getIntTag(), new byte[] {(byte) (written ? 0x80 : 0)});
        }
    }

    /**
     * The checks: expiry, exception file and floor limit set their TVR bits; a contactless amount above the
     * reader's contactless transaction limit ends the run.
     */
    private void check(boolean contact, long amount) throws Exception {
        // A BCD expiry earlier than the transaction date sets "expired application".
        if (date(get(EmvTag.EXPIRY_DATE.getIntTag())) < date(get(EmvTag.TRANSACTION_DATE.getIntTag()))) {
            tvr[1] |= 0x40;
        }
        // The exception file is checked only for contact, and only when configured.
        if (contact && configuration.getContactBehavior().isExceptionFileCheckSupported()
                && ExceptionFileModule.getInstance().isException(get(0x5A), get(0x5F34))) {
            tvr[0] |= 0x10;
        }
        byte[] terminalFloorLimit = get(0x9F1B);
        // Contactless uses the reader's BCD limit DF8123; otherwise the binary 9F1B is used.
        // Without either there is no floor limit.
        long floorLimit = !contact && get(0xDF8123) != null ? number(get(0xDF8123))
                : terminalFloorLimit == null ? Long.MAX_VALUE : ByteUtility.byteArrayToLong(terminalFloorLimit);
        if (amount > floorLimit) {
            tvr[3] |= 0x80;
        }
        // Above the contactless transaction limit the run ends at once with TRY_ANOTHER_INTERFACE,
        // and the outcome prefers the contact chip.
        if (!contact && get(0xDF8124) != null && amount > number(get(0xDF8124))) {
            ErrorIndication error = new ErrorIndication();
            error.setL2Error(ErrorIndication.L2_Error_Code.MAX_LIMIT_EXCEEDED);
            throw new Ending(Status.TRY_ANOTHER_INTERFACE, error);
        }
    }

    /**
     * Offline data authentication by the best method both the AIP and the terminal capabilities support (CDA, DDA,
     * SDA; none sets "not performed"). SDA and DDA end here, CDA at GENERATE AC; a failure sets the method's TVR bit,
     * a contact CDA one only when it is to be detected before terminal action analysis.
     */
    private void authenticate(boolean contact) throws Exception {
        byte[] aip = get(0x82), capabilities = get(EmvTag.TERMINAL_CAPABILITIES.getIntTag());
        int card = aip == null ? 0 : aip[0];
        int terminal = capabilities == null || capabilities.length < 3 ? 0 : capabilities[2];
        // AIP byte 1 bits: 01 CDA, 20 DDA, 40 SDA. Terminal capabilities byte 3 bits: 08 CDA, 40
        // DDA, 80 SDA. CDA wins over DDA over SDA.
        oda = (card & 0x01) != 0 && (terminal & 0x08) != 0 ? 0x04 : (card & 0x20) != 0 && (terminal & 0x40) != 0 ? 0x08
                : (card & 0x40) != 0 && (terminal & 0x80) != 0 ? 0x40 : 0;
        iccKey = null;
        if (oda == 0) {
            // 0x80 in TVR byte 1: offline data authentication was not performed.
            tvr[0] |= 0x80;
            return;
        }
        byte[] tagList = get(0x9F4A);
        // Only the first byte of 9F4A is checked for 82, the AIP tag.
        if (tagList != null && tagList[0] == (byte) 0x82) {
            staticData.append(aip);
        }
        BigInteger[] issuerKey = issuerKey(contact);
        boolean done;
        if (oda == 0x40) {
            // Signed static data uses format 3. Bytes 3 and 4 of the recovered data are the data
            // authentication code, 9F45.
            byte[] recovered = issuerKey == null ? null : recover(get(0x93), issuerKey, 3, staticData.getBytes());
            if (recovered != null) {
                put(0x9F45, ByteUtility.getSubByteArray(recovered, 3, 2));
            }
            done = recovered != null;
        } else {
            iccKey = issuerKey == null ? null : iccKey(issuerKey);
            // DDA also needs INTERNAL AUTHENTICATE to pass. For CDA the key is enough here, and
            // the signature is checked at GENERATE AC.
            done = iccKey != null && (oda == 0x04 || internalAuthenticate());
        }
        // A contact CDA failure is left unset here unless configured to be detected before
        // terminal action analysis; it is then handled after GENERATE AC.
        if (!done && (oda != 0x04 || !contact || configuration.getContactBehavior().detectCdaFailureBeforeTAA())) {
            tvr[0] |= oda;
        }
    }

    /**
     * The issuer public key (modulus, exponent) from its certificate, recovered with the CA key of the RID and index
     * and checked; null when it fails (no CA key or no certificate also sets "ICC data missing").
     */
    private BigInteger[] issuerKey(boolean contact) throws Exception {
        byte[] index = get(0x8F), certificate = get(0x90), exponent = optional(0x9F32);
        // The RID is the first five bytes of the DF name.
        String rid = ByteUtility.byteArrayToHexString(ByteUtility.getSubByteArray(get(0x84), 0, 5));
        CaPublicKeyStore.CaPublicKey ca = index == null ? null
                : CaPublicKeyStore.lookup(rid, ByteUtility.byteArrayToHexString(index));
        if (ca == null || certificate == null) {
            tvr[0] |= 0x20;
            return null;
        }
        // The issuer certificate is format 2. Its hash also covers the issuer key remainder (92)
        // and exponent (9F32).
        byte[] r = recover(certificate, new BigInteger[] {new BigInteger(ca.modulus, 16), new BigInteger(ca.exponent, 16)},
                2, concat(optional(0x92), exponent));
        // Recovered layout: issuer identifier at 2 to 5, a PAN prefix with F padding; expiry MMYY
        // at 6; serial number at 8 to 10. Revocation is always checked contactless, and for
        // contact only when supported.
        if (r == null || !digits(get(0x5A)).startsWith(digits(ByteUtility.getSubByteArray(r, 2, 4))) || expired(r, 6)
                || (!contact || configuration.getContactBehavior().isCertificateRevocationSupported())
                && RevocationListModule.getInstance().isRevoked(rid, ByteUtility.byteArrayToHexString(index),
                        ByteUtility.byteArrayToHexString(ByteUtility.getSubByteArray(r, 8, 3)))) {
            return null;
        }
        // The issuer key length is at byte 13 and its leading digits start at 15.
        return new BigInteger[] {modulus(r, 15, r[13] & 0xFF, optional(0x92)), new BigInteger(1, exponent)};
    }

    /** The ICC public key (modulus, exponent) from its certificate, recovered with the issuer key; null when it fails. */
    private BigInteger[] iccKey(BigInteger[] issuerKey) throws Exception {
        byte[] certificate = get(0x9F46), exponent = optional(0x9F47);
        if (certificate == null) {
            tvr[0] |= 0x20;
            return null;
        }
        // The ICC certificate is format 4. Its hash covers the remainder, the exponent and the
        // static data, so staticData must be complete first.
        byte[] r = recover(certificate, issuerKey, 4, concat(concat(optional(0x9F48), exponent), staticData.getBytes()));
        // The certificate's PAN (bytes 2 to 11) must equal the card PAN once the F padding is
        // removed. The expiry is at 12.
        if (r == null || !digits(ByteUtility.getSubByteArray(r, 2, 10)).equals(digits(get(0x5A))) || expired(r, 12)) {
            return null;
        }
        // The ICC key length is at byte 19 and its leading digits start at 21.
        return new BigInteger[] {modulus(r, 21, r[19] & 0xFF, optional(0x9F48)), new BigInteger(1, exponent)};
    }

    /** DDA: INTERNAL AUTHENTICATE with the DDOL data; its signed dynamic data must verify with the ICC key. */
    private boolean internalAuthenticate() throws Exception {
        byte[] ddol = dolData(get(0x9F49));
        // The response is either 77 with 9F4B inside or 80 carrying the signature directly; both
        // are looked for.
        ArrayList<BerTlv> response = parse(ok(exchange(0x00, 0x88, 0, 0, ddol, true)).getData());
        byte[] signed = find(response, 0x9F4B);
        // Format 5, hashed with the DDOL data. Byte 4 is the length of the ICC dynamic number,
        // which starts at 5.
        byte[] r = recover(signed != null ? signed : find(response, 0x80), iccKey, 5, ddol);
        if (r != null) {
            put(0x9F4C, ByteUtility.getSubByteArray(r, 5, r[4] & 0xFF));
        }
        return r != null;
    }

    /**
     * CDA: the GENERATE AC response's signed dynamic data, verified with the ICC key against the CID and the hash of
     * the PDOL data, the CDOL1 data and the response's other data objects; its cryptogram becomes 9F26.
     */
    @SuppressWarnings("unchecked")
    private boolean combinedAuthentication(byte[] pdol, byte[] cdol, byte[] response, byte cid) throws Exception {
        ArrayList<BerTlv> tlvs = parse(response);
        ByteArrayWrapper hashed = new ByteArrayWrapper(concat(pdol, cdol));
        // A single template, 77, is unwrapped. Every data object except 9F4B is hashed in its
        // encoded form, in response order.
        for (BerTlv tlv : tlvs.size() == 1 && tlvs.get(0).isConstructed() ? (ArrayList<BerTlv>) tlvs.get(0).getValue()
                : tlvs) {
            if (tlv.getNTag() != 0x9F4B) {
                hashed.append(tlv.toByteArray());
            }
        }
        // 9F4B is taken from the transaction data, which the response has already joined. The hash
        // extra is the unpredictable number.
        byte[] r = recover(get(0x9F4B), iccKey, 5, optional(EmvTag.UNPREDICTABLE_NUMBER.getIntTag()));
        int length = r == null ? 0 : r[4] & 0xFF;
        // With L the length at byte 4: CID at 5+L, cryptogram at 6+L (8 bytes), transaction data
        // hash at 14+L (20 bytes). L 8 puts the CID at 13 and the hash at 22 to 41.
        if (r == null || r[5 + length] != cid || !Arrays.equals(MessageDigest.getInstance("SHA-1")
                .digest(hashed.getBytes()), ByteUtility.getSubByteArray(r, 14 + length, 20))) {
            return false;
        }
        put(0x9F4C, ByteUtility.getSubByteArray(r, 5, length));
        put(0x9F26, ByteUtility.getSubByteArray(r, 6 + length, 8));
        return true;
    }

    /**
     * What a certificate or signature recovers with the public key (modulus, exponent) when it has header 6A, the
     * format, trailer BC and the SHA-1 of its format…padding followed by the extra data; else null.
     */
    private static byte[] recover(byte[] signature, BigInteger[] key, int format, byte[] extra)
            throws NoSuchAlgorithmException {
        // The modulus length in bytes: 1024 bits give 128. A signature of any other length is
        // rejected.
        int length = (key[0].bitLength() + 7) / 8;
        if (signature == null || signature.length != length) {
            return null;
        }
        // toByteArray may add a sign byte or come out shorter, so the value is right-aligned into
        // exactly length bytes.
        byte[] value = new BigInteger(1, signature).modPow(key[1], key[0]).toByteArray(), r = new byte[length];
        System.arraycopy(value, Math.max(0, value.length - length), r, Math.max(0, length - value.length),
                Math.min(length, value.length));
        // The format argument is the expected second byte: 2 issuer, 3 SDA, 4 ICC, 5 dynamic.
        if (r[0] != 0x6A || r[1] != format || r[length - 1] != (byte) 0xBC) {
            return null;
        }
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        // The hash covers bytes 1 to length - 22, from the format byte through the padding. With
        // 128 bytes: bytes 1 to 106, the hash at 107 to 126, BC at 127.
        sha.update(r, 1, length - 22);
        sha.update(extra);
        return Arrays.equals(sha.digest(), Arrays.copyOfRange(r, length - 21, length - 1)) ? r : null;
    }

    /** A key modulus of the length: its leading digits in the recovered certificate at the offset, then the remainder. */
    private static BigInteger modulus(byte[] r, int offset, int length, byte[] remainder) {
        // The certificate holds modulus digits up to where the hash starts. A 128-byte certificate
        // at offset 15 has room for 92, so a 144-byte key takes its last 52 from the remainder. A
        // shorter key drops the padding.
        int inCertificate = Math.min(length, r.length - 21 - offset);
        return new BigInteger(1, concat(ByteUtility.getSubByteArray(r, offset, inCertificate),
                length > inCertificate ? remainder : new byte[0]));
    }

    /** Whether the certificate's expiry date (MMYY at the offset) has passed at the transaction date. */
    private boolean expired(byte[] r, int offset) {
        // MMYY becomes YYMM31, so the certificate stays valid through its whole month: 12 25 gives
        // 251231.
        return date(new byte[] {r[offset + 1], r[offset], 0x31}) < date(get(EmvTag.TRANSACTION_DATE.getIntTag()));
    }

    /** The digits of a numeric value without its F padding. */
    private static String digits(byte[] value) {
        // The padding is matched as uppercase 'F'.
        return ByteUtility.byteArrayToHexString(value).replaceAll("F+$", "");
    }

    /** The value of the tag, empty when absent. */
    private byte[] optional(int tag) {
        byte[] value = get(tag);
        return value == null ? new byte[0] : value;
    }

    /**
     * Cardholder verification: contactless, online PIN or signature above the CVM required limit, else no CVM;
     * contact, the first rule of the CVM list whose condition holds and whose method the terminal supports.
     */
    private void verifyCardholder(boolean contact, TransactionType type, long amount) throws Exception {
        byte[] capabilities = get(EmvTag.TERMINAL_CAPABILITIES.getIntTag());
        int supported = capabilities == null || capabilities.length < 2 ? 0 : capabilities[1] & 0xFF;
        if (!contact) {
            // Contactless above the CVM required limit: online PIN, else signature, else 3F marked
            // as failed. At or below the limit: no CVM.
            boolean required = get(0xDF8126) != null && amount > number(get(0xDF8126));
            int method = !required ? 0x1F : (supported & 0x40) != 0 ? 0x02 : (supported & 0x20) != 0 ? 0x1E : 0x3F;
            performCvm(method, 0, method == 0x3F);
            return;
        }
        byte[] list = get(0x8E);
        // The list needs the X and Y amounts (8 bytes) and at least one two-byte rule.
        if (list == null || list.length < 10) {
            return;
        }
        // X and Y are binary in minor units, compared with the BCD amount read as a number.
        // Conditions 6 to 9 apply only when 9F42 equals 5F2A.
        long x = ByteUtility.byteArrayToLong(ByteUtility.getSubByteArray(list, 0, 4));
        long y = ByteUtility.byteArrayToLong(ByteUtility.getSubByteArray(list, 4, 4));
        boolean sameCurrency = Arrays.equals(get(0x9F42), get(0x5F2A));
        boolean cash = type == TransactionType.TRANSACTION_TYPE_UNATTENDED_CASH
                || type == TransactionType.TRANSACTION_TYPE_CASH_DISBURSEMENT;
        boolean cashback = type == TransactionType.TRANSACTION_TYPE_PURCHASE_WITH_CASHBACK;
        boolean performed = false;
        // Rules are two bytes each from byte 8. An odd trailing byte is ignored.
        for (int i = 8; i + 1 < list.length; i += 2) {
            int method = list[i] & 0x3F, condition = list[i + 1] & 0xFF;
            // Terminal capabilities byte 2 bits: 80 plaintext offline PIN, 40 online PIN, 20
            // signature, 08 no CVM. Any other method counts as unsupported.
            int mask = method == 0x01 ? 0x80 : method == 0x02 ? 0x40 : method == 0x1E ? 0x20 : method == 0x1F ? 0x08 : 0;
            // Condition 3, "if the terminal supports the CVM", counts as always because support is
            // checked just below.
            boolean holds = condition == 0 || condition == 3
                    || condition == 1 && type == TransactionType.TRANSACTION_TYPE_UNATTENDED_CASH
                    || condition == 2 && !cash && !cashback
                    || condition == 4 && type == TransactionType.TRANSACTION_TYPE_CASH_DISBURSEMENT
                    || condition == 5 && cashback
                    || sameCurrency && (condition == 6 && amount < x || condition == 7 && amount > x
                            || condition == 8 && amount < y || condition == 9 && amount > y);
            if (holds && (supported & mask) != 0) {
                performed = true;
                if (performCvm(list[i] & 0xFF, condition, false)) {
                    return;
                }
                // On failure, only a rule with bit 0x40 lets the next rule be tried.
                if ((list[i] & 0x40) == 0) {
                    break;
                }
            }
        }
        // Reached when no rule succeeded: "cardholder verification was not successful". If no rule
        // applied at all, the result is 3F 00 01.
        tvr[2] |= 0x80;
        if (!performed) {
            put(EmvTag.CVM_RESULTS.getIntTag(), new byte[] {0x3F, 0, 1});
        }
    }

    /** Performs or records one CVM into 9F34 and the outcome's CVM; returns whether it succeeded. */
    private boolean performCvm(int rule, int condition, boolean failed) throws Exception {
        int method = rule & 0x3F;
        boolean success = method == 0x1F;
        cvm = method == 0x02 ? CVM.ONLINE_PIN : method == 0x1E ? CVM.OBTAIN_SIGNATURE : success ? CVM.NO_CVM : CVM.NA;
        if (method == 0x01) {
            VerificationMethodProvider provider = configuration.getVerificationProvider();
            // The PIN try counter 9F17, read only when configured. Zero means the PIN is blocked
            // and is not asked for.
            byte[] tries = configuration.getContactBehavior().isGetDataPTCSupported()
                    ? find(getData(new ArrayList<Tag>(Arrays.asList(tagOf(0x9F17)))), 0x9F17) : null;
            boolean blocked = tries != null && tries[0] == 0;
            CvmObject entered = provider == null || blocked ? null : provider.getCvm(CvmType.PLAINTEXT_OFFLINE_PIN);
            if (blocked || provider == null) {
                // A blocked PIN sets "PIN try limit exceeded"; no provider sets "PIN pad not
                // present"; no PIN entered sets "PIN not entered".
                tvr[2] |= blocked ? 0x20 : 0x10;
            } else if (entered == null || entered.getPin() == null) {
                tvr[2] |= 0x08;
            } else {
                ResponseApdu verify = exchange(0x00, 0x20, 0x00, 0x80, PINUtility.buildPinBlock(entered.getPin(),
                        entered.getPinFormat() == null ? PINUtility.PINFormat.ISO_FORMAT_2 : entered.getPinFormat()), false);
                success = verify.isSuccess();
                // 63C0 (no tries left) and 6983 both set "PIN try limit exceeded".
                if ((verify.getStatusWord() & 0xFFFF) == 0x63C0 || (verify.getStatusWord() & 0xFFFF) == 0x6983) {
                    tvr[2] |= 0x20;
                }
            }
            cvm = success ? CVM.CONFIRMATION_CODE_VERIFIED : CVM.NA;
        } else if (method == 0x02) {
            // 0x04 in TVR byte 3: online PIN entered.
            tvr[2] |= 0x04;
        }
        if (failed) {
            tvr[2] |= 0x80;
        }
        // The third byte is 1 failed, 2 successful, 0 unknown. Rule 1F with condition 0 gives 1F
        // 00 02.
        put(EmvTag.CVM_RESULTS.getIntTag(), new byte[] {(byte) rule, (byte) condition,
                (byte) (failed || method == 0x01 && !success ? 1 : success ? 2 : 0)});
        return success || method == 0x02 || method == 0x1E;
    }

    /**
     * Terminal action analysis: the cryptogram to ask for (GENERATE AC reference control: 0x00 AAC, 0x40 TC,
     * 0x80 ARQC) from the TVR against the issuer and terminal action codes.
     */
    private int actionAnalysis(boolean contact, TransactionType type) {
        // Denial comes first: a missing IAC-denial counts as all zero, combined with the TAC
        // DF8121. A match requests an AAC.
        if (matches(0x9F0E, 0, 0xDF8121)) {
            return 0x00;
        }
        if (contact && configuration.getContactBehavior().transactionIsToBeForcedOnline()) {
            tvr[3] |= 0x08;
            return 0x80;
        }
        if (type == TransactionType.TRANSACTION_TYPE_PINCHANGE) {
            return 0x80;
        }
        byte[] terminalType = get(EmvTag.TERMINAL_TYPE.getIntTag());
        // Terminal types ending in 3 or 6 are offline-only and use the default codes. A missing
        // IAC-default counts as FF, so any TVR bit declines.
        boolean offlineOnly = terminalType != null && ((terminalType[0] & 0x0F) == 3 || (terminalType[0] & 0x0F) == 6);
        if (offlineOnly) {
            return matches(0x9F0D, 0xFF, 0xDF8120) ? 0x00 : 0x40;
        }
        // A missing IAC-online counts as FF, so any set TVR bit goes online.
        return matches(0x9F0F, 0xFF, 0xDF8122) ? 0x80 : 0x40;
    }

    /** Whether a TVR bit is set in the issuer action code (absent: every byte as given) or the terminal's. */
    private boolean matches(int issuerTag, int absent, int terminalTag) {
        byte[] issuer = get(issuerTag), terminal = get(terminalTag);
        for (int i = 0; i < tvr.length; i++) {
            // Missing or short codes use absent for the issuer byte and 0 for the terminal byte,
            // position by position.
            int codes = (issuer == null || issuer.length <= i ? absent : issuer[i])
                    | (terminal == null || terminal.length <= i ? 0 : terminal[i]);
            if ((tvr[i] & codes) != 0) {
                return true;
            }
        }
        return false;
    }

    /** The outcome of the run: parameter set, data record, discretionary data, UI data and captured data. */
    private ReaderOutcome outcome(Status status, ErrorIndication error, boolean cardRead) {
        ReaderOutcome outcome = new ReaderOutcome();
        OutcomeParameterSet parameters = new OutcomeParameterSet();
        parameters.setStatus(status);
        parameters.setCvm(cvm);
        DataRecord record = new DataRecord();
        if (cardRead) {
            // requestedTags is still set here; run clears it only after the outcome is built.
            for (Tag tag : requestedTags) {
                addIfPresent(record.getContents(), tag.getNTag());
            }
        } else {
            for (Enum<?> tag : isMagstripe() ? DataRecord.secondaryEnums : DataRecord.primaryEnums) {
                addIfPresent(record.getContents(), ((EmvTag) tag).getIntTag());
            }
        }
        parameters.setDataRecordStatus(!record.getContents().isEmpty());
        outcome.setDataRecord(record.toTLV());
        DiscretionaryData discretionary = new DiscretionaryData();
        discretionary.setErrorIndication(error);
        for (EmvTag tag : DiscretionaryData.primaryTags) {
            addIfPresent(discretionary.getAdditionalInformation(), tag.getIntTag());
        }
        parameters.setDiscretionaryDataStatus(true);
        UserInterfaceData ui = new UserInterfaceData();
        // An L3 error, from an abort or a refused script, clears the display instead of asking for
        // another card.
        boolean stop = error.getL3Error() != ErrorIndication.L3_Error_Code.OK;
        boolean sign = cvm == CVM.OBTAIN_SIGNATURE;
        parameters.setReceiptStatus(sign);
        switch (status) {
            case APPROVED:
                screen(ui, error, sign ? UIRDMessageID.APPROVED_PLEASE_SIGN : UIRDMessageID.APPROVED,
                        UIRDStatus.CARD_READ_SUCCESSFULLY, sign ? ErrorIndication.MessageId.APPROVED_SIGN
                                : ErrorIndication.MessageId.APPROVED);
                break;
            case DECLINED:
                screen(ui, error, UIRDMessageID.DECLINED, UIRDStatus.CARD_READ_SUCCESSFULLY,
                        ErrorIndication.MessageId.DECLINED);
                break;
            case ONLINE_REQUEST:
                screen(ui, error, UIRDMessageID.AUTHORISING, UIRDStatus.CARD_READ_SUCCESSFULLY,
                        ErrorIndication.MessageId.AUTHORISING_WAIT);
                break;
            case TRY_ANOTHER_INTERFACE:
                parameters.setAlternateInterfacePreference(OutcomeParameterSet.AlternateInterfacePreference.CONTACT_CHIP);
                screen(ui, error, UIRDMessageID.PLEASE_INSERT_CARD, UIRDStatus.PROCESSING_ERROR,
                        ErrorIndication.MessageId.INSERT_CARD);
                break;
            case TRY_AGAIN:
                parameters.setStart(OutcomeParameterSet.Start.B);
                parameters.setUIRequestedOnRestartStatus(true);
                screen(ui, error, UIRDMessageID.TRY_AGAIN, UIRDStatus.READY_TO_READ, ErrorIndication.MessageId.TRY_AGAIN);
                break;
            default:
                // Covers END_APPLICATION. A card read counts as read only without an L2 or L3
                // error.
                boolean read = cardRead && error.getL2Error() == ErrorIndication.L2_Error_Code.OK && !stop;
                screen(ui, error, read ? UIRDMessageID.CARD_READ_OK_REMOVED_CARD : stop ? UIRDMessageID.CLEAR_DISPLAY
                        : UIRDMessageID.ERROR_OTHER_CARD, read ? UIRDStatus.CARD_READ_SUCCESSFULLY
                        : UIRDStatus.PROCESSING_ERROR, read ? ErrorIndication.MessageId.CARD_READ_OK
                        : stop ? ErrorIndication.MessageId.CLEAR_DISPLAY : ErrorIndication.MessageId.ERROR_OTHER_CARD);
        }
        byte[] amount = get(EmvTag.AMOUNT_AUTHORIZED.getIntTag()), currency = get(0x5F2A);
        if (amount != null) {
            ui.setValueQualifier(UserInterfaceData.ValueQualifier.AMOUNT);
            ui.setValue(amount);
        }
        ui.setCurrencyCode(ByteUtility.byteArrayToShort(currency));
        parameters.setUIRequestedOnOutcomeStatus(true);
        outcome.setOutcomeParameterSet(parameters);
        outcome.setDiscretionaryData(discretionary);
        outcome.setUIRD(ui);
        CaptureConfig capture = configuration.getCaptureConfig();
        for (int tag : capture.getIntTags()) {
            byte[] value = get(tag);
            if (value != null) {
                outcome.addAdditionalData(new BerTlv(tagOf(tag), new ByteArrayWrapper(value)));
            }
        }
        // An APDU is captured only when its capture tag is not 0 and the command was sent in this
        // run.
        capture(outcome, capture.getCommandGpo(), gpoCommand);
        capture(outcome, capture.getResponseGpo(), gpoResponse);
        capture(outcome, capture.getCommandGenerateAc(), acCommand);
        capture(outcome, capture.getResponseGenerateAc(), acResponse);
        return outcome;
    }

    /** Sets the message and status of the outcome's UI data and the error indication's message. */
    private static void screen(UserInterfaceData ui, ErrorIndication error, UIRDMessageID message, UIRDStatus status,
            ErrorIndication.MessageId id) {
        ui.setMessageIdentifier(message);
        ui.setStatus(status);
        error.setMessageId(id);
    }

    /** Adds an APDU to the outcome under the tag its capture value names, when one is named and it was sent. */
    private static void capture(ReaderOutcome outcome, int tag, byte[] apdu) {
        if (tag != 0 && apdu != null) {
            outcome.addAdditionalData(new BerTlv(new Tag(ByteUtility.intToByteArray(tag), Tag.Format.b, 0, 261, "APDU"),
                    new ByteArrayWrapper(apdu)));
        }
    }

    /** Adds the data object of the tag to the list when the transaction data holds it. */
    private void addIfPresent(ArrayList<BerTlv> list, int tag) {
        byte[] value = get(tag);
        if (value != null) {
            list.add(new BerTlv(tagOf(tag), new ByteArrayWrapper(value)));
        }
    }

    /** Sends a command, logs the exchange and keeps it; an aborted run ends here with L3 STOP. */
    private ResponseApdu exchange(byte[] command) throws Ending, L1RSPException {
        // Each command checks the abort flag, so an abort takes effect at the next APDU, never in
        // the middle of one.
        if (aborted) {
            throw stop();
        }
        return new ResponseApdu(transmit(command));
    }

    /** A command of class, instruction, parameters, data (null for none) and, when le, Le 00. */
    private ResponseApdu exchange(int cla, int ins, int p1, int p2, byte[] body, boolean le) throws Ending,
            L1RSPException {
        // No body: header and Le 00. With a body and le: body and Le 00. Otherwise body only,
        // without Le.
        CommandApdu command = body == null ? new CommandApdu((byte) cla, (byte) ins, (byte) p1, (byte) p2, (byte) 0) {
        } : le ? new CommandApdu((byte) cla, (byte) ins, (byte) p1, (byte) p2, body, (byte) 0) {
        } : new CommandApdu((byte) cla, (byte) ins, (byte) p1, (byte) p2, body) {
        };
        return exchange(command.toBytes());
    }

    /** SELECT by name. */
    private static byte[] select(byte[] name) {
        return new CommandApdu((byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x00, name, (byte) 0) {
        }.toBytes();
    }

    /** Sends a command APDU to the card and logs the exchange. */
    private byte[] transmit(byte[] command) throws L1RSPException {
        // The last exchange is kept so the caller can keep the GPO and GENERATE AC APDUs for
        // capture.
        lastCommand = command;
        lastResponse = configuration.getCardCommunicationProvider().sendReceive(command);
        SdkLog.logApduExchange("C-APDU " + ByteUtility.byteArrayToHexString(command) + " R-APDU "
                + ByteUtility.byteArrayToHexString(lastResponse));
        return lastResponse;
    }

    /** The response when its status word is 9000, else the run ends with STATUS_BYTES. */
    private static ResponseApdu ok(ResponseApdu response) throws Ending {
        if (!response.isSuccess()) {
            throw fail(ErrorIndication.L2_Error_Code.STATUS_BYTES, response.getStatusWord());
        }
        return response;
    }

    private static ArrayList<BerTlv> parse(byte[] tlvs) {
        return TLVUtility.parseTlv(tlvs, ContentType.TLV, "-");
    }

    /** Adds the card's data objects to the transaction data and the card data. */
    private void addCardData(byte[] tlvs) {
        add(parse(tlvs), true);
    }

    private void add(TlvList list) {
        if (list != null) {
            add(list.getListOfBerTlv(), false);
        }
    }

    /** Adds copies of the primitive data objects, those inside templates too, to the transaction data. */
    @SuppressWarnings("unchecked")
    private void add(ArrayList<BerTlv> tlvs, boolean fromCard) {
        for (BerTlv tlv : tlvs) {
            if (tlv.isConstructed()) {
                add((ArrayList<BerTlv>) tlv.getValue(), fromCard);
            } else {
                // The data gets a clone, while the card data keeps the parsed object. Templates
                // themselves are not stored.
                data.addTLVtoList(tlv.clone());
                if (fromCard) {
                    cardData.add(tlv);
                }
            }
        }
    }

    private void put(int tag, byte[] value) {
        data.addTLVtoList(new BerTlv(tagOf(tag), new ByteArrayWrapper(value)));
    }

    /** The value of the tag in the transaction data, null when absent or empty. */
    private byte[] get(int tag) {
        for (BerTlv tlv : data.getListOfBerTlv()) {
            // The first match in list order wins, and an empty value counts as absent.
            if (tlv.getNTag() == tag && tlv.getNumericLength() > 0) {
                return tlv.getBytes();
            }
        }
        return null;
    }

    /** The values of the data objects of the tag, searched inside templates too. */
    @SuppressWarnings("unchecked")
    private static ArrayList<BerTlv> collect(ArrayList<BerTlv> tlvs, int tag, ArrayList<BerTlv> found) {
        for (BerTlv tlv : tlvs) {
            if (tlv.getNTag() == tag) {
                // A matching template is not searched further inside.
                found.add(tlv);
            } else if (tlv.isConstructed()) {
                collect((ArrayList<BerTlv>) tlv.getValue(), tag, found);
            }
        }
        return found;
    }

    private static byte[] find(ArrayList<BerTlv> tlvs, int tag) {
        ArrayList<BerTlv> found = collect(tlvs, tag, new ArrayList<BerTlv>());
        return found.isEmpty() ? null : found.get(0).getBytes();
    }

    /** The entries (tag, length) of a data object list. */
    private static ArrayList<int[]> dol(byte[] dol) {
        ArrayList<int[]> entries = new ArrayList<int[]>();
        for (int i = 0; dol != null && i < dol.length; ) {
            int start = i;
            // Low five bits all set mark a multi-byte tag, continued while bit 8 is set. The
            // length is one byte: 9F 02 06 gives (0x9F02, 6). A cut-off DOL throws
            // ArrayIndexOutOfBoundsException, which run reports as a parsing error.
            if ((dol[i++] & 0x1F) == 0x1F) {
                while ((dol[i++] & 0x80) != 0) {
                    // subsequent tag bytes
                }
            }
            entries.add(new int[] {ByteUtility.byteArrayToInt(ByteUtility.getSubByteArray(dol, start, i - start)),
                    dol[i++] & 0xFF});
        }
        return entries;
    }

    /** The data of a DOL from the transaction data, each value fitted by its tag's format; absent ones zeros. */
    private byte[] dolData(byte[] dol) {
        ByteArrayWrapper out = new ByteArrayWrapper(new byte[0]);
        for (int[] entry : dol(dol)) {
            byte[] value = get(entry[0]);
            Tag.Format format = tagOf(entry[0]).getFormat() == null ? Tag.Format.b : tagOf(entry[0]).getFormat();
            // An absent value becomes zeros of the DOL length. A longer value is truncated and a
            // shorter one padded, both according to the tag's format, binary when unknown.
            out.append(value == null ? new byte[entry[1]] : value.length > entry[1]
                    ? ByteUtility.truncateData(value, entry[1], format) : ByteUtility.padData(value, entry[1], format));
        }
        return out.getBytes();
    }

    /** The dictionary's tag of that number, else a plain binary one. */
    private static Tag tagOf(int number) {
        return TLVUtility.lookupTag(ByteUtility.intToByteArray(number));
    }

    /** The dictionary's tag of that name. */
    private static Tag tagNamed(String name) {
        for (Tag tag : ResourceTagRegistry.getInstance().getTagsPrimary().values()) {
            if (tag.getName().equalsIgnoreCase(name)) {
                // The name match is case-insensitive; the first match among the primary tags is
                // returned. A clone is returned so the data cannot change the dictionary's tag.
                return tag.clone();
            }
        }
        return null;
    }

    /** A numeric (BCD) value as a number, 0 when absent. */
    private static long number(byte[] bcd) {
        // BCD nibbles are read as decimal digits: 00 00 00 00 12 50 gives 1250. A nibble above 9
        // throws NumberFormatException.
        return bcd == null ? 0 : Long.parseLong(ByteUtility.byteArrayToHexString(bcd));
    }

    /** A YYMMDD date as a comparable number, years below 50 in this century. */
    private static long date(byte[] yymmdd) {
        long value = number(yymmdd);
        // Adding 1000000 below 50 years puts those years after 50 to 99: 491231 gives 1491231,
        // which is greater than 991231.
        return value < 500000 ? value + 1000000 : value;
    }

    private static byte[] concat(byte[] first, byte[] second) {
        ByteArrayWrapper joined = new ByteArrayWrapper(first);
        joined.append(second);
        return joined.getBytes();
    }

    private static Ending fail(ErrorIndication.L2_Error_Code code, int statusWord) {
        ErrorIndication error = new ErrorIndication();
        error.setL2Error(code);
        error.setStatusWord((short) statusWord);
        return new Ending(Status.END_APPLICATION, error);
    }

    private static Ending stop() {
        ErrorIndication error = new ErrorIndication();
        error.setL3Error(ErrorIndication.L3_Error_Code.STOP);
        return new Ending(Status.END_APPLICATION, error);
    }

    /** An application the card offers and a combination of the profile accepts. */
    private static final class Candidate {
        final String aid;
        final String label;
        final int priority;
        final AidProfile combination;

        Candidate(String aid, String label, int priority, AidProfile combination) {
            this.aid = aid;
            this.label = label;
            this.priority = priority;
            this.combination = combination;
        }
    }

    /** Ends a run before its last step, with the status and error indication of the outcome. */
    private static final class Ending extends Exception {
        final Status status;
        final ErrorIndication error;

        Ending(Status status, ErrorIndication error) {
            // No stack trace and no suppression, since this only carries the outcome out of the
            // run.
            super(status.getMessage(), null, false, false);
            this.status = status;
            this.error = error;
        }
    }
}
