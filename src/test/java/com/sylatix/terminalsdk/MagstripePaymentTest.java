package com.sylatix.terminalsdk;

import card.StandInCard;
import com.sylatix.terminalsdk.listeners.CardCommunicationProvider.InterfaceType;
import com.sylatix.terminalsdk.objects.OutcomeParameterSet.CVM;
import com.sylatix.terminalsdk.objects.OutcomeParameterSet.Status;
import com.sylatix.terminalsdk.objects.ReaderOutcome;
import com.sylatix.terminalsdk.utility.ByteUtility;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.nio.charset.StandardCharsets;

import static com.sylatix.terminalsdk.TestHost.recorded;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Mag-stripe mode payments on the MAGSTRIPE interface with the stand-in card. */
class MagstripePaymentTest {

    private static final ConfigurationInterface configuration = TerminalSdk.getInstance().getConfiguration();
    private static final TestHost.Outcomes outcomes = new TestHost.Outcomes();
    private static final TestHost.Apdus apdus = new TestHost.Apdus();
    /**
     * Set once in initialise and reused by every test; later payments change only the card.
     */
    private static TransactionInterface terminal;

    @BeforeAll
    static void initialise() throws Exception {
        terminal = configuration.withCardCommunication(new StandInCard(InterfaceType.MAGSTRIPE))
                .withTransactionObserver(outcomes)
                .withResourceProvider(TestHost.SHIPPED)
                .withLogger(apdus)
                .initializeLibrary();
    }

    private static ReaderOutcome pay(StandInCard card, long amount) throws Exception {
        configuration.withCardCommunication(card);
        // Clearing here means indexOf finds only this payment's commands; outcomes.next() then
        // waits up to ten seconds.
        apdus.exchanges.clear();
        terminal.initiatePayment(TestHost.payment(amount));
        return outcomes.next();
    }

    @ParameterizedTest
    @CsvSource({"1000, NO_CVM", "15000, ONLINE_PIN"})
    void paymentGoesOnlineWithTheCardsCvc3UnAndAtcInTheTracks(long amount, CVM cvm) throws Exception {
        StandInCard card = new StandInCard(InterfaceType.MAGSTRIPE);

        ReaderOutcome outcome = pay(card, amount);

        assertEquals(Status.ONLINE_REQUEST, outcome.getOutcomeParameterSet().getStatus());
        assertEquals(cvm, outcome.getOutcomeParameterSet().getCvm());
        // C-APDU 802A8E80 04 UN 00 R-APDU 77 .. 9F61 02 CVC3 (Track 2) 9F60 02 CVC3 (Track 1) ...
        String exchange = apdus.exchanges.get(apdus.indexOf("802A8E8004"));
        // The exchange reads "C-APDU 802A8E8004..."; the prefix is 7 characters, the command
        // header 8 and the length byte 2, so the 4-byte UN occupies characters 17 to 24.
        String un = exchange.substring(17, 25), response = exchange.substring(exchange.indexOf("R-APDU ") + 7);
        // Skips the 6 characters of tag 9F61 and length 02, then reads the 2-byte value as hex;
        // for example 1234 gives 4660.
        long cvc3Track2 = Long.parseLong(response.substring(response.indexOf("9F6102") + 6).substring(0, 4), 16);
        long cvc3Track1 = Long.parseLong(response.substring(response.indexOf("9F6002") + 6).substring(0, 4), 16);
        // Takes the last 3 of the UN's 8 hex digits and the card's ATC mod 100 in two digits; UN
        // 00012345 with ATC 0017 (23) gives "34523".
        String unAtc = un.substring(5) + String.format("%02d", Long.parseLong(card.get("9F36"), 16) % 100);
        // discretionary data: 4 issuer digits, UN and ATC (PUNATC 01F0), CVC3 (PCVC3 000E), nUN = 3
        assertEquals("5413330089010434D3012201" + "0000" + unAtc + String.format("%03d", cvc3Track2 % 1000) + "3F",
                recorded(outcome, "9F6B"));
        // Track 1 comes back as hex, so it is decoded to ISO-8859-1 text before it is compared.
        assertEquals("B5413330089010434^STAND-IN/CARD^3012201" + "0000" + unAtc
                + String.format("%03d", cvc3Track1 % 1000) + "3", new String(ByteUtility.hexStringToByteArray(
                        recorded(outcome, "56")), StandardCharsets.ISO_8859_1));
        assertEquals("0001", recorded(outcome, "9F6D"));
        assertEquals("A0000000041010", recorded(outcome, "84"));
        // No 5A value is recorded in this mode.
        assertNull(recorded(outcome, "5A"));
    }

    @Test
    void cardWithoutTrack2DataEndsWithCardDataMissing() throws Exception {
        // The card's 9F6B is set to null; the payment must end without any 802A command being
        // sent, so indexOf returns -1.
        ReaderOutcome outcome = pay(new StandInCard(InterfaceType.MAGSTRIPE).set("9F6B", null), 1000);

        assertEquals(Status.END_APPLICATION, outcome.getOutcomeParameterSet().getStatus());
        assertEquals("0001000000", ByteUtility.byteArrayToHexString(outcome.getDiscretionaryData()
                .getErrorIndication().toTLV().getBytes()).substring(0, 10));
        assertEquals(-1, apdus.indexOf("802A"));
    }
}
