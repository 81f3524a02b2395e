package com.sylatix.terminalsdk;

import card.StandInCard;
import com.sylatix.terminalsdk.exception.L1RSPException;
import com.sylatix.terminalsdk.exception.LibraryUncheckedException;
import com.sylatix.terminalsdk.exception.ReaderBusyException;
import com.sylatix.terminalsdk.emv.Tag;
import com.sylatix.terminalsdk.iso8825.BerTlv;
import com.sylatix.terminalsdk.objects.ErrorIndication;
import com.sylatix.terminalsdk.objects.OutcomeParameterSet;
import com.sylatix.terminalsdk.objects.OutcomeParameterSet.CVM;
import com.sylatix.terminalsdk.objects.OutcomeParameterSet.Status;
import com.sylatix.terminalsdk.objects.PaymentData;
import com.sylatix.terminalsdk.objects.ReaderOutcome;
import com.sylatix.terminalsdk.objects.UserInterfaceData.UIRDMessageID;
import com.sylatix.terminalsdk.utility.ByteArrayWrapper;
import com.sylatix.terminalsdk.utility.ByteUtility;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.sylatix.terminalsdk.TestHost.recorded;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.params.provider.Arguments.arguments;

/** Contactless payments through the public API with the stand-in card. */
class ContactlessPaymentTest {

    private static final ConfigurationInterface configuration = TerminalSdk.getInstance().getConfiguration();
    private static final TestHost.Outcomes outcomes = new TestHost.Outcomes();
    private static final TestHost.Apdus apdus = new TestHost.Apdus();
    /**
     * A thread-safe list, since the display callback may add to it while the test thread reads or
     * clears it.
     */
    private static final List<UIRDMessageID> shown = new CopyOnWriteArrayList<>();
    private static TransactionInterface terminal;

    @BeforeAll
    static void initialise() throws Exception {
        terminal = configuration.withCardCommunication(new StandInCard())
                .withTransactionObserver(outcomes)
                .withResourceProvider(TestHost.SHIPPED)
                .withLogger(apdus)
                .withMessageDisplayProvider(ui -> shown.add(ui.getMessageIdentifier()))
                .initializeLibrary();
    }

    /** Puts the card in the reader and pays the amount (minor units). */
    private static ReaderOutcome pay(StandInCard card, long amount) throws Exception {
        configuration.withCardCommunication(card);
        // Both logs are cleared so each check sees only this payment's commands and messages.
        apdus.exchanges.clear();
        shown.clear();
        terminal.initiatePayment(TestHost.payment(amount));
        return outcomes.next();
    }

    /** The first five bytes (L1, L2, L3, status word) of the outcome's error indication. */
    private static String error(ReaderOutcome outcome) {
        ErrorIndication error = outcome.getDiscretionaryData().getErrorIndication();
        // Ten hex characters are five bytes: in 0003006985 the last four characters are the status
        // word 6985 the card returned.
        return ByteUtility.byteArrayToHexString(error.toTLV().getBytes()).substring(0, 10);
    }

    @ParameterizedTest
    @CsvSource({
            // amount, card declines, status, cryptogram asked (GENERATE AC P1), CID, CVM, CVM Results, TVR
            "1000, false, APPROVED, 40, 40, NO_CVM, 1F0002, 8000000000",
            "6000, false, ONLINE_REQUEST, 80, 80, NO_CVM, 1F0002, 8000008000",
            "1000, true, DECLINED, 40, 00, NO_CVM, 1F0002, 8000000000",
            "15000, false, ONLINE_REQUEST, 80, 80, ONLINE_PIN, 020000, 8000048000"})
    void paymentEndsByTheCardsCryptogramAndRecordsTheRun(long amount, boolean declines, Status status, String asked,
            String cid, CVM cvm, String cvmResults, String tvr) throws Exception {
        // The rows trace the shipped contactless set-up. 1000 is approved with CID 40, and 6000
        // asks for P1 80 and sets a TVR bit. A declining card answers 00 to the same P1 40
        // request. 15000 also goes online and calls for online PIN, with CVM Results 020000.
        StandInCard card = new StandInCard().setDeclines(declines);

        ReaderOutcome outcome = pay(card, amount);

        assertEquals(status, outcome.getOutcomeParameterSet().getStatus());
        assertEquals(cvm, outcome.getOutcomeParameterSet().getCvm());
        assertEquals(cid, recorded(outcome, "9F27"));
        assertEquals(cvmResults, recorded(outcome, "9F34"));
        assertEquals(tvr, recorded(outcome, "95"));
        // Amounts are recorded as 12 digits, so 1000 becomes 000000001000.
        assertEquals(String.format("%012d", amount), recorded(outcome, "9F02"));
        // Tags 5A and 9F36 are copied from the card's own data.
        assertEquals(card.get("5A"), recorded(outcome, "5A"));
        assertEquals(card.get("9F36"), recorded(outcome, "9F36"));
        assertEquals("A0000000041010", recorded(outcome, "84"));
        assertEquals("E068C8", recorded(outcome, "9F33"));
        assertEquals("0826", recorded(outcome, "9F1A"));
        // 9F26 holds eight bytes, sixteen hex characters.
        assertEquals(16, recorded(outcome, "9F26").length());
        // the capture configuration: GENERATE AC command under DF8303, its response under DF8304, and 9F10
        List<String> captured = outcome.getAdditionalInformation().stream().map(BerTlv::toHexString)
                .collect(Collectors.toList());
        // substring(8) skips a three byte tag and a one byte length, six and two hex characters,
        // so the value is checked to start with the GENERATE AC command and the row's P1.
        assertTrue(captured.stream().anyMatch(tlv -> tlv.startsWith("DF8303") && tlv.substring(8).startsWith("80AE" + asked)));
        assertTrue(captured.stream().anyMatch(tlv -> tlv.startsWith("DF8304") && tlv.endsWith("9000")));
        // 9F10 is stored as tag, length 08, then the card's value, so that value must be eight
        // bytes long.
        assertTrue(captured.contains("9F1008" + card.get("9F10")));
        // Exactly two messages are shown, PRESENT_CARD first and then the one the outcome carries;
        // the outcome's value is the amount in the same 12 digit form.
        assertEquals(Arrays.asList(UIRDMessageID.PRESENT_CARD, outcome.getUserInterfaceData().getMessageIdentifier()), shown);
        assertEquals(String.format("%012d", amount), outcome.getUserInterfaceData().getValue());
    }

    static Stream<Arguments> endings() {
        // For the card lost case, the command with instruction byte A8 fails with a level 1
        // transmission error.
        Supplier<StandInCard> losesTheCard = () -> new StandInCard() {
            @Override
            public byte[] sendReceive(byte[] command) throws L1RSPException {
                if (command[1] == (byte) 0xA8) {
                    throw new L1RSPException("card lost", ErrorIndication.L1_Error_Code.TRANSMISSION_ERROR);
                }
                return super.sendReceive(command);
            }
        };
        // Each case builds its card through a Supplier, so a fresh card is made only when the test
        // runs. In the error column a status word the card returned, such as 6985 or 6A82, sits in
        // the last two bytes.
        return Stream.of(
                arguments("no application accepted", (Supplier<StandInCard>) () -> new StandInCard()
                        .setApplications("A0000000651010/JCB/1/05", "A0000000041010/WRONG KERNEL/2/03"), 1000,
                        Status.END_APPLICATION, "000A000000"),
                arguments("error status word", (Supplier<StandInCard>) () -> new StandInCard().failWith(0xA8, 0x6985),
                        1000, Status.END_APPLICATION, "0003006985"),
                arguments("no PPSE", (Supplier<StandInCard>) () -> new StandInCard().setDirectories(false, false), 1000,
                        Status.END_APPLICATION, "0008006A82"),
                arguments("no expiry date", (Supplier<StandInCard>) () -> new StandInCard().set("5F24", null), 1000,
                        Status.END_APPLICATION, "0001000000"),
                arguments("above the contactless transaction limit", (Supplier<StandInCard>) StandInCard::new, 60000,
                        Status.TRY_ANOTHER_INTERFACE, "0005000000"),
                arguments("card lost", losesTheCard, 1000, Status.TRY_AGAIN, "0200000000"));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("endings")
    void runEndsEarlyWithItsErrorIndication(String name, Supplier<StandInCard> card, long amount, Status status,
            String error) throws Exception {
        ReaderOutcome outcome = pay(card.get(), amount);

        OutcomeParameterSet parameters = outcome.getOutcomeParameterSet();
        assertEquals(status, parameters.getStatus());
        assertEquals(error, error(outcome));
        // None of the early endings reaches GENERATE AC.
        assertEquals(-1, apdus.indexOf("80AE"));
        // a lost card is presented again; a contactless limit sends it to the contact chip
        assertEquals(status == Status.TRY_AGAIN ? OutcomeParameterSet.Start.B : OutcomeParameterSet.Start.NA,
                parameters.getStart());
        assertEquals(status == Status.TRY_AGAIN, parameters.isUIRequestedOnRestart());
        assertEquals(status == Status.TRY_ANOTHER_INTERFACE ? OutcomeParameterSet.AlternateInterfacePreference.CONTACT_CHIP
                : OutcomeParameterSet.AlternateInterfacePreference.NA, parameters.getAlternateInterfacePreference());
    }

    @Test
    void theSelectedActivateProfileGivesTheTransactionType() throws Exception {
        PaymentData payment = TestHost.payment(1000);
        // With 9C taken out of the payment data the transaction type must come from the activate
        // profile, and ActivateRefund gives 20.
        payment.paymentData.remove(0x9C);
        configuration.selectActProfile("ActivateRefund");
        configuration.withCardCommunication(new StandInCard());
        terminal.initiatePayment(payment);
        ReaderOutcome outcome = outcomes.next();
        // Restored right after the outcome so a failing assert cannot leave the refund profile
        // selected.
        configuration.selectActProfile("ActivateCommon");

        assertEquals(Status.APPROVED, outcome.getOutcomeParameterSet().getStatus());
        assertEquals("20", recorded(outcome, "9C"));
    }

    @Test
    void candidatesAreTheAcceptedApplicationsByPriority() throws Exception {
        // A000000004 accepts A0000000049999 as a partial AID; a kernel ID other than the profile's is refused
        StandInCard card = new StandInCard().setApplications("A0000000031010/VISA/3/03",
                "A0000000041010/WRONG KERNEL/1/03", "A0000000049999/PARTIAL/2/02");

        ReaderOutcome outcome = pay(card, 1000);

        // VISA and WRONG KERNEL are both refused, so PARTIAL is chosen although it is not first on
        // the card; its label is recorded under 50 as ASCII hex.
        assertEquals(Status.APPROVED, outcome.getOutcomeParameterSet().getStatus());
        assertEquals("A0000000049999", recorded(outcome, "84"));
        assertEquals(ByteUtility.byteArrayToHexString("PARTIAL".getBytes(StandardCharsets.US_ASCII)), recorded(outcome, "50"));
    }

    @Test
    void configurationTlvsJoinTheTransactionData() throws Exception {
        // A template tag FF8111 whose value is a TLV list; here it carries 9F35 with length 01 and
        // value 25.
        Tag template = new Tag(ByteUtility.hexStringToByteArray("FF8111"), Tag.Format.b, 0, 255, "Configuration");
        configuration.update(new BerTlv(template, new ByteArrayWrapper(ByteUtility.hexStringToByteArray("9F350125"))));
        // The finally block empties the template even if the assert fails, so later payments in
        // the class do not carry 25.
        try {
            assertEquals("25", recorded(pay(new StandInCard(), 1000), "9F35"));
        } finally {
            configuration.update(new BerTlv(template, new ByteArrayWrapper(new byte[0])));
        }
        // With the template emptied the shipped 9F35 value of 22 is back.
        assertEquals("22", recorded(pay(new StandInCard(), 1000), "9F35"));
    }

    @Test
    void proceedsFromThePpseResponseTheAppHas() throws Exception {
        StandInCard card = new StandInCard();
        configuration.withCardCommunication(card);
        // The test sends the PPSE select itself and keeps the card's answer to hand to the
        // library.
        byte[] ppse = card.sendReceive(ByteUtility.hexStringToByteArray("00A404000E325041592E5359532E444446303100"));
        // Cleared so the first logged exchange is the library's own. That exchange is the
        // application select for A0000000041010, which shows the PPSE is not selected again.
        // substring(7, 31) skips the entry's first seven characters and takes 24, the twelve byte
        // command.
        apdus.exchanges.clear();

        terminal.proceedWithMastercardTransaction(TestHost.payment(1000), ppse);

        assertEquals(Status.APPROVED, outcomes.next().getOutcomeParameterSet().getStatus());
        assertEquals("00A4040007A0000000041010", apdus.exchanges.get(0).substring(7, 31));

        // Keeps the first 20 bytes of the answer and ends them with status 9000, a cut response
        // the library refuses with error 0004000000.
        byte[] cut = Arrays.copyOf(ppse, 22);
        cut[20] = (byte) 0x90;
        cut[21] = 0x00;
        terminal.proceedWithMastercardTransaction(TestHost.payment(1000), cut);
        assertEquals("0004000000", error(outcomes.next()));
    }

    @Test
    void oneTransactionAtATimeUntilItEndsOrIsAborted() throws Exception {
        CountDownLatch inGpo = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The card holds on instruction A8 until release is counted down, stopping the transaction
        // mid-run; the 10 second waits keep a stuck library from hanging the test.
        StandInCard card = new StandInCard() {
            @Override
            public byte[] sendReceive(byte[] command) throws L1RSPException {
                if (command[1] == (byte) 0xA8) {
                    inGpo.countDown();
                    try {
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return super.sendReceive(command);
            }
        };
        configuration.withCardCommunication(card);
        // A null payment is refused at once, before any run starts.
        assertThrows(LibraryUncheckedException.class, () -> terminal.initiatePayment(null));

        terminal.initiatePayment(TestHost.payment(1000));
        // The run is now held inside the card exchange, and the next calls are made while it is
        // still going on.
        assertTrue(inGpo.await(10, TimeUnit.SECONDS));
        // While the run is held, both a second payment and clean throw ReaderBusyException.
        assertThrows(ReaderBusyException.class, () -> terminal.initiatePayment(TestHost.payment(1000)));
        assertThrows(ReaderBusyException.class, terminal::clean);
        // Abort first, then let the card answer: the run ends with END_APPLICATION and error
        // 0000020000 instead of going on.
        terminal.abortTransaction();
        release.countDown();

        ReaderOutcome stopped = outcomes.next();
        assertEquals(Status.END_APPLICATION, stopped.getOutcomeParameterSet().getStatus());
        assertEquals("0000020000", error(stopped));
        // clean is accepted once the run has ended, and afterwards the card is no longer present.
        terminal.clean();
        assertFalse(card.isCardPresent());
        // idle: an abort does nothing to the next payment
        terminal.abortTransaction();
        // The release latch is already at zero, so the same card no longer holds, and the next
        // payment approves.
        assertEquals(Status.APPROVED, pay(card, 1000).getOutcomeParameterSet().getStatus());
    }
}
