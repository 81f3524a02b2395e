/*
 * Runs a card read and payments against a StandInCard through the library configured once in
 * initialise, taking each outcome from TestHost.Outcomes and the exchanged APDUs from
 * TestHost.Apdus. The script provider and DEK listener registered there forward to the static
 * fields script and dek, so each test installs its own callback and insertCard resets both, along
 * with a fresh card and empty recorders. The tests check outcome status, recorded data and the
 * order of commands, such as PUT DATA (00DA) around GENERATE AC (80AE).
 */
package com.sylatix.terminalsdk;

import card.StandInCard;
import com.sylatix.terminalsdk.emv.Tag;
import com.sylatix.terminalsdk.exception.LibraryCheckedException;
import com.sylatix.terminalsdk.exception.ReaderBusyException;
import com.sylatix.terminalsdk.iso8825.BerTlv;
import com.sylatix.terminalsdk.listeners.DEKListener;
import com.sylatix.terminalsdk.listeners.ScriptProvider;
import com.sylatix.terminalsdk.objects.ApplicationInput;
import com.sylatix.terminalsdk.objects.ContentType;
import com.sylatix.terminalsdk.objects.ErrorIndication;
import com.sylatix.terminalsdk.objects.OutcomeParameterSet.Status;
import com.sylatix.terminalsdk.objects.ReaderOutcome;
import com.sylatix.terminalsdk.objects.UserInterfaceData.UIRDMessageID;
import com.sylatix.terminalsdk.utility.ByteUtility;
import com.sylatix.terminalsdk.utility.TLVUtility;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static com.sylatix.terminalsdk.TestHost.recorded;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Card read, and the data exchange of a payment with a ScriptProvider and with a DEKListener. */
class CardReadAndDataExchangeTest {

    /**
     * Shared by all tests; each test swaps in its own card through withCardCommunication before
     * starting a transaction.
     */
    private static final ConfigurationInterface configuration = TerminalSdk.getInstance().getConfiguration();
    private static final TestHost.Outcomes outcomes = new TestHost.Outcomes();
    private static final TestHost.Apdus apdus = new TestHost.Apdus();
    private static TransactionInterface terminal;
    /** The test's script provider and DEK listener; while null the exchange just goes on. */
    private static volatile ScriptProvider script;
    /**
     * Volatile so that a callback running on another thread sees the value the test last set.
     */
    private static volatile DEKListener dek;
    /** The DEK requests: data sent, data needed. */
    private static final LinkedBlockingQueue<List<ArrayList<BerTlv>>> requests = new LinkedBlockingQueue<>();
    private static StandInCard card;

    @BeforeAll
    static void initialise() throws Exception {
        // This card is only used for initialisation; every test installs its own card before it
        // reads or pays.
        terminal = configuration.withCardCommunication(new StandInCard())
                .withTransactionObserver(outcomes)
                .withResourceProvider(TestHost.SHIPPED)
                .withLogger(apdus)
                .withScriptProvider((sent, needed) -> script == null ? null : script.exchangeData(sent, needed))
                .withDekListner((sent, needed) -> {
                    // A test's listener takes the request; otherwise the exchange is resumed at
                    // once with an empty tag list, so the transaction goes on.
                    if (dek != null) {
                        dek.onDataExchangeRequest(sent, needed);
                        return;
                    }
                    try {
                        terminal.resumeTransactionProcessing(new byte[0]);
                    } catch (Exception e) {
                        // The lambda cannot throw checked exceptions, so a failure to resume is
                        // rethrown unchecked.
                        throw new IllegalStateException(e);
                    }
                })
                .initializeLibrary();
    }

    @BeforeEach
    void insertCard() {
        // A new card each time, because tests change its data (8C) and it records what is written
        // to it (DF01, DF02).
        card = new StandInCard();
        script = null;
        dek = null;
        // Cleared so that indexOf and the request queue only see this test's exchanges.
        apdus.exchanges.clear();
        requests.clear();
    }

    /**
     * Example: "5A5F209F179F4D" gives four tags; 5F, 9F have low bits 1F so each takes the next
     * byte, giving 5A, 5F20, 9F17 and 9F4D.
     */
    private static ArrayList<Tag> tags(String hex) {
        return TLVUtility.parseTlv(ByteUtility.hexStringToByteArray(hex), ContentType.TDO, "-");
    }

    /**
     * Example: "DF0102AAAA" gives one primitive BerTlv, tag DF01, length 2, value AAAA.
     */
    private static ArrayList<BerTlv> tlvs(String hex) {
        return TLVUtility.parseTlv(ByteUtility.hexStringToByteArray(hex), ContentType.TLV, "-");
    }

    /**
     * An empty list gives "", which is why a call with nothing needed ends in "/".
     */
    private static String hex(List<BerTlv> tlvs) {
        return tlvs.stream().map(BerTlv::toHexString).collect(Collectors.joining());
    }

    /**
     * Blocks until the library reports the outcome of the payment.
     */
    private static ReaderOutcome pay() throws Exception {
        configuration.withCardCommunication(card);
        terminal.initiatePayment(TestHost.payment(1000));
        return outcomes.next();
    }

    /** The app's answer to a script request. */
    private static ApplicationInput input(String read, String add, String before, String after, boolean go) {
        return new ApplicationInput() {
            public byte[] tagsToRead() {
                return read == null ? null : ByteUtility.hexStringToByteArray(read);
            }

            public ArrayList<BerTlv> additionalTlvs() {
                return add == null ? null : tlvs(add);
            }

            public ArrayList<BerTlv> tlvsToWriteBeforeGenAC() {
                return before == null ? null : tlvs(before);
            }

            public ArrayList<BerTlv> tlvsToWriteAfterGenAC() {
                return after == null ? null : tlvs(after);
            }

            public boolean continueWithTransaction() {
                return go;
            }
        };
    }

    @Test
    void readCardGivesTheRequestedTagsFromRecordsAndGetData() throws Exception {
        configuration.withCardCommunication(card);

        terminal.readCard(tags("5A5F209F179F4D"));
        ReaderOutcome outcome = outcomes.next();

        assertEquals(Status.END_APPLICATION, outcome.getOutcomeParameterSet().getStatus());
        assertEquals(UIRDMessageID.CARD_READ_OK_REMOVED_CARD, outcome.getUserInterfaceData().getMessageIdentifier());
        // The requested 9F4D is absent from the card, so only three of the four tags are recorded.
        assertEquals(card.get("5A"), recorded(outcome, "5A"));
        assertEquals(card.get("5F20"), recorded(outcome, "5F20"));
        assertEquals("03", recorded(outcome, "9F17"));
        assertNull(recorded(outcome, "9F4D"));
        assertEquals(3, outcome.getDataRecordContents().size());
        // 9F17 is not in the records and has to be fetched with GET DATA; no GENERATE AC is sent
        // on a plain read.
        assertTrue(apdus.indexOf("80CA9F17") > 0);
        assertEquals(-1, apdus.indexOf("80AE"));
    }

    @Test
    void scriptProviderReadsAddsAndWritesAroundGenerateAc() throws Exception {
        // Appends 9F6E of five bytes to CDOL1, so the library needs a value for 9F6E and lists it
        // with length 0 in the first request.
        card.set("8C", card.get("8C") + "9F6E05");
        List<String> calls = new ArrayList<>();
        script = (sent, needed) -> {
            calls.add(hex(sent) + "/" + hex(needed));
            try {
                // Must throw ReaderBusyException; a successful resume would add an entry and break
                // the call count checked below.
                terminal.resumeTransactionProcessing(new byte[0]);
                calls.add("resumed while busy");
            } catch (ReaderBusyException refused) {
                // a resume while the transaction runs is refused
            } catch (LibraryCheckedException e) {
                throw new IllegalStateException(e);
            }
            // The first call asks to read 9F17, supplies 9F6E, and writes DF01 before and DF02
            // after GENERATE AC; the second call, made after 9F17 was read, asks for nothing more.
            return calls.size() == 1 ? input("9F17", "9F6E050102030405", "DF0102AAAA", "DF0202BBBB", true)
                    : input(null, null, null, null, true);
        };

        ReaderOutcome outcome = pay();

        assertEquals(2, calls.size());
        assertTrue(calls.get(0).contains("5A08" + card.get("5A")) && calls.get(0).endsWith("/9F6E00"), calls.get(0));
        // The second call was sent 9F17 with value 03 and needs nothing.
        assertEquals("9F170103/", calls.get(1));
        assertEquals(Status.APPROVED, outcome.getOutcomeParameterSet().getStatus());
        assertEquals("0102030405", recorded(outcome, "9F6E"));
        assertEquals("AAAA", card.get("DF01"));
        assertEquals("BBBB", card.get("DF02"));
        // The write of DF01 is sent before 80AE and that of DF02 after it.
        assertTrue(apdus.indexOf("00DADF0102AAAA") < apdus.indexOf("80AE")
                && apdus.indexOf("80AE") < apdus.indexOf("00DADF0202BBBB"));
        String statuses = hex(outcome.getDiscretionaryData().getAdditionalInformation());
        assertTrue(statuses.contains("DF810F0180") && statuses.contains("DF810E0180"), statuses);
    }

    @Test
    void scriptProviderStopsTheTransaction() throws Exception {
        // Stopping at the first exchange ends the transaction with STOP before any GENERATE AC.
        script = (sent, needed) -> input(null, null, null, null, false);

        ReaderOutcome outcome = pay();

        assertEquals(Status.END_APPLICATION, outcome.getOutcomeParameterSet().getStatus());
        assertEquals(ErrorIndication.L3_Error_Code.STOP, outcome.getDiscretionaryData().getErrorIndication().getL3Error());
        assertEquals(-1, apdus.indexOf("80AE"));
    }

    @Test
    void dekListenerIsResumedWithTagsThenWithNone() throws Exception {
        // Queues each request instead of answering, so the test thread drives the resumes.
        dek = (sent, needed) -> requests.add(Arrays.asList(sent, needed));
        configuration.withCardCommunication(card);
        terminal.initiatePayment(TestHost.payment(1000));

        assertTrue(hex(requests.poll(10, TimeUnit.SECONDS).get(0)).contains("5A08" + card.get("5A")));
        // Asks for 9F17 and 9F13; the next request returns them, 9F13 as two zero bytes.
        terminal.resumeTransactionProcessing(ByteUtility.hexStringToByteArray("9F179F13"));
        assertEquals("9F1701039F13020000", hex(requests.poll(10, TimeUnit.SECONDS).get(0)));
        // An empty tag list ends the exchange and lets the payment complete with no further
        // request.
        terminal.resumeTransactionProcessing(new byte[0]);

        assertEquals(Status.APPROVED, outcomes.next().getOutcomeParameterSet().getStatus());
        assertTrue(requests.isEmpty());
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void abortWhileTheDekListenerWaitsStopsTheTransaction(boolean byResumeWithoutTags) throws Exception {
        dek = (sent, needed) -> requests.add(Arrays.asList(sent, needed));
        configuration.withCardCommunication(card);
        terminal.initiatePayment(TestHost.payment(1000));
        // Waits for the first request so the abort lands while the listener is waiting.
        requests.poll(10, TimeUnit.SECONDS);

        if (byResumeWithoutTags) {
            // A null tag list is expected to end the transaction just as abortTransaction does.
            terminal.resumeTransactionProcessing(null);
        } else {
            terminal.abortTransaction();
        }

        ReaderOutcome outcome = outcomes.next();
        assertEquals(Status.END_APPLICATION, outcome.getOutcomeParameterSet().getStatus());
        assertEquals(ErrorIndication.L3_Error_Code.STOP, outcome.getDiscretionaryData().getErrorIndication().getL3Error());
        assertEquals(-1, apdus.indexOf("80AE"));
    }
}
