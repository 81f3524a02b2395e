package com.sylatix.terminalsdk;

import card.StandInCard;
import com.sylatix.terminalsdk.listeners.CardCommunicationProvider.InterfaceType;
import com.sylatix.terminalsdk.objects.ContactBehavior;
import com.sylatix.terminalsdk.objects.CvmObject;
import com.sylatix.terminalsdk.objects.CvmType;
import com.sylatix.terminalsdk.objects.OutcomeParameterSet.CVM;
import com.sylatix.terminalsdk.objects.OutcomeParameterSet.Status;
import com.sylatix.terminalsdk.objects.ReaderOutcome;
import com.sylatix.terminalsdk.utility.PINUtility;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.sylatix.terminalsdk.TestHost.recorded;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Contact payments and PIN change through the public API with the stand-in card. */
class ContactPaymentTest {

    private static final ConfigurationInterface configuration = TerminalSdk.getInstance().getConfiguration();
    private static final TestHost.Outcomes outcomes = new TestHost.Outcomes();
    private static final TestHost.Apdus apdus = new TestHost.Apdus();
    /**
     * The application most tests put on the card; its AID A0000000041010 is what the outcome
     * records under tag 84 and its label is what the chooser is offered.
     */
    private static final String MASTERCARD = "A0000000041010/MASTERCARD/1/02";
    /**
     * The command that must be the first exchange when PSE support is on.
     */
    private static final String SELECT_PSE = "00A404000E315041592E5359532E4444463031";
    private static TransactionInterface terminal;
    /** The PIN the cardholder enters, the application the cardholder chooses and the labels offered. */
    private static volatile String pin = "1234";
    /**
     * volatile because the test thread writes pin and choice while the library's callbacks may
     * read them on the thread that runs the transaction.
     */
    private static volatile int choice;
    /**
     * Filled by the chooser callback; only the multi-application test clears and checks it.
     */
    private static final List<String> offered = new ArrayList<>();

    @BeforeAll
    static void initialise() throws Exception {
        // Both readers are registered, contactless first, and the shipped resources are used.
        terminal = configuration.withCardCommunication(new StandInCard(), new StandInCard(InterfaceType.CONTACT))
                .withTransactionObserver(outcomes)
                .withResourceProvider(TestHost.SHIPPED)
                .withLogger(apdus)
                .withVerificationMethodProvider(type -> new CvmObject(CvmType.PLAINTEXT_OFFLINE_PIN) {
                    @Override
                    public String getPin() {
                        return pin;
                    }

                    @Override
                    public PINUtility.PINFormat getPinFormat() {
                        // ISO format 2 puts the PIN in an 8 byte block: control nibble 2, a length
                        // nibble, the digits, then F padding. For 1234 that is 241234FFFFFFFFFF,
                        // the block the PIN test looks for in the VERIFY command.
                        return PINUtility.PINFormat.ISO_FORMAT_2;
                    }
                })
                .withCardholderApplicationConfirmation((labels, aids) -> {
                    offered.addAll(labels);
                    return choice;
                })
                .initializeLibrary();
        // Switches from the contactless default to the contact channel, named by the contact
        // card's description.
        configuration.setInterface(new StandInCard(InterfaceType.CONTACT).getDescription());
    }

    /** Puts the card in the reader and pays the amount (minor units) with the contact behaviour. */
    private static ReaderOutcome pay(StandInCard card, long amount, ContactBehavior behaviour) throws Exception {
        // Replaces the card provider for this run, so each test starts with a freshly built card.
        configuration.withCardCommunication(card);
        configuration.updateContactBehaviour(behaviour);
        // Cleared so indexOf positions count from this payment's first command: 0 means that
        // command was sent first, and -1 means it was never sent.
        apdus.exchanges.clear();
        terminal.initiatePayment(TestHost.payment(amount));
        // Returns the next outcome the observer was given.
        return outcomes.next();
    }

    private static StandInCard card(String... applications) {
        return new StandInCard(InterfaceType.CONTACT).setApplications(applications);
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void selectsThroughThePseOrTheProfilesAids(boolean pse) throws Exception {
        ContactBehavior behaviour = new ContactBehavior();
        behaviour.updatePseSupport(pse);

        // A card with one application ends approved on A0000000041010 in both modes.
        ReaderOutcome outcome = pay(card(MASTERCARD), 1000, behaviour);

        assertEquals(Status.APPROVED, outcome.getOutcomeParameterSet().getStatus());
        assertEquals("A0000000041010", recorded(outcome, "84"));
        // With PSE support the PSE select is exchange 0 and the record read 00B2014C follows it.
        // Without it the terminal selects the profile's AIDs, which include A0000000043060.
        assertEquals(pse, apdus.indexOf(SELECT_PSE) == 0);
        assertEquals(pse, apdus.indexOf("00B2014C") > 0);
        assertEquals(!pse, apdus.indexOf("00A4040007A0000000043060") > 0);
    }

    @Test
    void theCardholderChoosesAmongApplications() throws Exception {
        // Index 1 of the two labels picks VISA, the second application.
        choice = 1;
        offered.clear();

        ReaderOutcome outcome = pay(card(MASTERCARD, "A0000000031010/VISA/2/03"), 1000, new ContactBehavior());

        // Reset before the asserts so a failure here cannot leave later tests choosing the second
        // application.
        choice = 0;
        assertEquals(Arrays.asList("MASTERCARD", "VISA"), offered);
        assertEquals("A0000000031010", recorded(outcome, "84"));
        assertEquals(Status.APPROVED, outcome.getOutcomeParameterSet().getStatus());
    }

    @ParameterizedTest
    @CsvSource({
            // PIN entered, status, CVM Results, TVR, CVM
            "1234, APPROVED, 010302, 8000000000, CONFIRMATION_CODE_VERIFIED",
            "9999, ONLINE_REQUEST, 010301, 8000800000, NA"})
    void plaintextOfflinePinIsVerifiedByTheCard(String entered, Status status, String results, String tvr, CVM cvm)
            throws Exception {
        pin = entered;
        StandInCard card = card(MASTERCARD);

        ReaderOutcome outcome = pay(card, 1000, new ContactBehavior());

        // Restored before the asserts so a failing row cannot leak the wrong PIN into later tests.
        pin = "1234";
        assertEquals(status, outcome.getOutcomeParameterSet().getStatus());
        assertEquals(results, recorded(outcome, "9F34"));
        assertEquals(tvr, recorded(outcome, "95"));
        assertEquals(cvm, outcome.getOutcomeParameterSet().getCvm());
        // The VERIFY data is 08 bytes: 24, the two bytes of a four digit PIN and five bytes of FF,
        // so only four digit entries match this pattern.
        assertTrue(apdus.indexOf("0020008008" + "24" + entered + "FFFFFFFFFF") > 0);
    }

    @ParameterizedTest
    @CsvSource({
            // CVM list (X, Y, rules), CVM Results, TVR, CVM
            "00000000000000000203, 020300, 8000040000, ONLINE_PIN",
            // offline PIN only above X (100.00): not for 10.00
            "000027100000000001071E03, 1E0300, 8000000000, OBTAIN_SIGNATURE",
            // offline PIN for manual cash only: no rule applies
            "00000000000000000104, 3F0001, 8000800000, NA"})
    void theFirstRuleThatAppliesGivesTheCvm(String list, String results, String tvr, CVM cvm) throws Exception {
        // Tag 8E on the card is replaced by the row's list: four bytes X, four bytes Y, then two
        // byte rules tried in order. In the second row X is 00002710, which is 10000 minor units
        // or 100.00. Rule 0107 is therefore skipped for the 1000 paid, and 1E03 gives a signature,
        // recorded as 1E0300.
        ReaderOutcome outcome = pay(card(MASTERCARD).set("8E", list), 1000, new ContactBehavior());

        assertEquals(results, recorded(outcome, "9F34"));
        assertEquals(tvr, recorded(outcome, "95"));
        assertEquals(cvm, outcome.getOutcomeParameterSet().getCvm());
        // Only the signature row asks for a receipt.
        assertEquals(cvm == CVM.OBTAIN_SIGNATURE, outcome.getOutcomeParameterSet().isReceiptRequired());
        // None of these rows sends a VERIFY command.
        assertEquals(-1, apdus.indexOf("00200080"));
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void aBlockedPinIsFoundByGetDataWhenSupported(boolean supported) throws Exception {
        ContactBehavior behaviour = new ContactBehavior();
        behaviour.updateGetDataPTCSupport(supported);

        // A card with no PIN tries left gives the same CVM Results and TVR either way. With PTC
        // support the count is read with 80CA9F17 and no VERIFY is sent; without it the VERIFY is
        // sent.
        ReaderOutcome outcome = pay(card(MASTERCARD).setPinTries(0), 1000, behaviour);

        assertEquals("010301", recorded(outcome, "9F34"));
        assertEquals("8000A00000", recorded(outcome, "95"));
        assertEquals(supported, apdus.indexOf("80CA9F17") > 0);
        assertEquals(supported, apdus.indexOf("00200080") < 0);
    }

    @Test
    void aForcedOnlineTransactionAsksForAnArqc() throws Exception {
        ContactBehavior behaviour = new ContactBehavior();
        behaviour.updateForceOnlineCapability(true);

        // Forcing online turns an approvable 1000 payment into an online request with P1 80 in the
        // GENERATE AC, and its TVR becomes 8000000800 instead of 8000000000.
        ReaderOutcome outcome = pay(card(MASTERCARD), 1000, behaviour);

        assertEquals(Status.ONLINE_REQUEST, outcome.getOutcomeParameterSet().getStatus());
        assertEquals("8000000800", recorded(outcome, "95"));
        assertTrue(apdus.indexOf("80AE80") > 0);
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void aPanInTheExceptionFileSetsItsTvrBitWhenChecked(boolean checked) throws Exception {
        ContactBehavior behaviour = new ContactBehavior();
        behaviour.updateExceptionFileCheckSupport(checked);

        // Tag 5A is set to a PAN the test expects in the shipped exception file; only with the
        // check on does the TVR change, from 8000000000 to 9000000000.
        ReaderOutcome outcome = pay(card(MASTERCARD).set("5A", "5413339000001513"), 1000, behaviour);

        assertEquals(checked ? "9000000000" : "8000000000", recorded(outcome, "95"));
    }

    @Test
    void aPinChangeGoesOnline() throws Exception {
        // A default contact card and default behaviour; pay is not used because a PIN change
        // starts with changePin, not initiatePayment.
        configuration.withCardCommunication(new StandInCard(InterfaceType.CONTACT));
        configuration.updateContactBehaviour(new ContactBehavior());
        apdus.exchanges.clear();

        terminal.changePin();
        ReaderOutcome outcome = outcomes.next();

        assertEquals(Status.ONLINE_REQUEST, outcome.getOutcomeParameterSet().getStatus());
        // The PIN change is reported like a payment, with 92 under 9C, and goes online through
        // GENERATE AC with P1 80.
        assertEquals("92", recorded(outcome, "9C"));
        assertEquals("A0000000041010", recorded(outcome, "84"));
        assertTrue(apdus.indexOf("80AE80") > 0);
    }
}
