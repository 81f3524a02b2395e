package com.sylatix.terminalsdk;

import card.StandInCard;
import com.sylatix.terminalsdk.exception.L1RSPException;
import com.sylatix.terminalsdk.listeners.CardCommunicationProvider.InterfaceType;
import com.sylatix.terminalsdk.objects.ContactBehavior;
import com.sylatix.terminalsdk.objects.OutcomeParameterSet.Status;
import com.sylatix.terminalsdk.objects.ReaderOutcome;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static com.sylatix.terminalsdk.TestHost.recorded;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Offline data authentication (SDA, DDA, CDA) of payments with the stand-in card and the shipped test CA key. */
class OfflineDataAuthenticationTest {

    private static final ConfigurationInterface configuration = TerminalSdk.getInstance().getConfiguration();
    private static final TestHost.Outcomes outcomes = new TestHost.Outcomes();
    private static final TestHost.Apdus apdus = new TestHost.Apdus();
    private static TransactionInterface terminal;

    @BeforeAll
    static void initialise() throws Exception {
        // Both a contactless and a contact card are given at initialisation; pay then chooses
        // between them per payment.
        terminal = configuration.withCardCommunication(new StandInCard(), new StandInCard(InterfaceType.CONTACT))
                .withTransactionObserver(outcomes)
                .withResourceProvider(TestHost.SHIPPED)
                .withLogger(apdus)
                .initializeLibrary();
    }

    /** Puts the card in the reader of its interface and pays 10.00 with the contact behaviour. */
    private static ReaderOutcome pay(StandInCard card, ContactBehavior behaviour) throws Exception {
        configuration.withCardCommunication(card);
        // Selects the reader by the card's description, so it must come after the card is set.
        configuration.setInterface(card.getDescription());
        // Set on every payment so that a revocation setting from one test does not carry into the
        // next.
        configuration.updateContactBehaviour(behaviour);
        apdus.exchanges.clear();
        terminal.initiatePayment(TestHost.payment(1000));
        return outcomes.next();
    }

    /** The card, made to need no CVM and to authenticate by the method. */
    private static StandInCard card(StandInCard card, String method) {
        return card.set("8E", "00000000000000001F03").setOda(method);
    }

    /** The first byte of the outcome's TVR (hex). */
    private static String tvr(ReaderOutcome outcome) {
        // The first two hex characters are TVR byte 1.
        return recorded(outcome, "95").substring(0, 2);
    }

    @ParameterizedTest
    @CsvSource({"sda, CONTACT", "dda, CONTACT", "cda, CONTACT", "sda, CONTACTLESS", "dda, CONTACTLESS",
            "cda, CONTACTLESS"})
    void eachMethodApprovesOffline(String method, InterfaceType type) throws Exception {
        ReaderOutcome outcome = pay(card(new StandInCard(type), method), new ContactBehavior());

        assertEquals(Status.APPROVED, outcome.getOutcomeParameterSet().getStatus());
        assertEquals("00", tvr(outcome));
        // Only DDA sends the command starting 0088000004, and only CDA the one starting 80AE5000.
        assertEquals(method.equals("dda"), apdus.indexOf("0088000004") > 0);
        assertEquals(method.equals("cda"), apdus.indexOf("80AE5000") > 0);
    }

    @ParameterizedTest
    @CsvSource({
            // method, data object changed after signing, its value, TVR byte 1
            "sda, 5F28, 0250, 40", // a signed record: SDA failed
            "sda, 8F, F1, 60", // no CA key of that index: ICC data missing, SDA failed
            "dda, 8F, F1, 28", // ICC data missing, DDA failed
            "dda, 9F47, 01, 08"}) // the ICC key exponent its certificate does not hash
    void eachFailureSetsItsTvrBit(String method, String tag, String value, String tvr) throws Exception {
        // The tag is set after setOda, so the card signs the original value and sends the changed
        // one. Setting it first would sign the changed value.
        ReaderOutcome outcome = pay(card(new StandInCard(), method).set(tag, value), new ContactBehavior());

        assertEquals(tvr, tvr(outcome));
    }

    @ParameterizedTest
    @CsvSource({
            // interface, contact revocation check, TVR byte 1
            "CONTACT, true, 40", "CONTACT, false, 00", "CONTACTLESS, false, 40"})
    void aRevokedIssuerCertificateFailsWhereRevocationIsChecked(InterfaceType type, boolean checked, String tvr)
            throws Exception {
        ContactBehavior behaviour = new ContactBehavior();
        // The setting exists only in the contact behaviour; the contactless row fails with it off.
        behaviour.updateCertificateRevocationSupport(checked);

        // the serial that the shipped revocation list names under A000000004 and CA index F0
        ReaderOutcome outcome = pay(card(new StandInCard(type), "sda").setIssuerSerial("001122"), behaviour);

        assertEquals(tvr, tvr(outcome));
    }

    @Test
    void aWrongCdaSignatureIsDeclined() throws Exception {
        StandInCard card = card(new StandInCard(InterfaceType.CONTACT) {
            @Override
            public byte[] sendReceive(byte[] command) throws L1RSPException {
                byte[] response = super.sendReceive(command);
                // AE is the INS byte, so only the generate AC response is altered.
                if (command[1] == (byte) 0xAE) {
                    // Flipping one bit keeps the response's length and structure intact.
                    response[20] ^= 1; // a byte of the signed dynamic application data 9F4B
                }
                return response;
            }
        }, "cda");

        ReaderOutcome outcome = pay(card, new ContactBehavior());

        assertEquals(Status.DECLINED, outcome.getOutcomeParameterSet().getStatus());
        // 04 in TVR byte 1 is CDA failed.
        assertEquals("04", tvr(outcome));
    }
}
