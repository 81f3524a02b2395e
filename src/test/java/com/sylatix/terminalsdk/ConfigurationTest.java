package com.sylatix.terminalsdk;

import card.StandInCard;
import com.sylatix.terminalsdk.exception.ConfigurationException;
import com.sylatix.terminalsdk.exception.LibraryCheckedException;
import com.sylatix.terminalsdk.exception.LibraryUncheckedException;
import com.sylatix.terminalsdk.internal.CommandApdu;
import com.sylatix.terminalsdk.internal.ResponseApdu;
import com.sylatix.terminalsdk.listeners.CardCommunicationProvider.InterfaceType;
import com.sylatix.terminalsdk.listeners.TransactionProcessLogger;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The configuration jobs on the shipped configuration, with three more reader profiles. */
class ConfigurationTest {

    /**
     * One purchase entry for AID A0000000041010 with kernel ID 02, used as the transaction data of
     * EmptyBaseSingle so that profile has something to pass its check on selection.
     */
    private static final String PURCHASE = "[{\"transactionType\": [\"TRANSACTION_TYPE_PURCHASE\"], \"supportedCombinations\": "
            + "[{\"aid\": \"A0000000041010\", \"kernelID\": \"02\", \"data\": [\"ContactlessLimits\"]}]}]";
    /**
     * MORE_PROFILES starts with the same array opening it is passed to replace and ends with a
     * comma, so its three profiles sit ahead of the shipped ones in the same array.
     * NoTransactionData has no basedOn at all and an empty transactionData list, the case that
     * must fail on selection.
     */
    private static final String MORE_PROFILES = "\"READER_PROFILES\": ["
            + "{\"name\": \"EmptyBaseMulti\", \"type\": \"Multi\", \"basedOn\": \"\", \"contactlessMCProfile\": \"ContactlessEmv\"},"
            + "{\"name\": \"EmptyBaseSingle\", \"type\": \"Single\", \"basedOn\": \"\", \"initReaderData\": \"InitCommon\", "
            + "\"transactionData\": " + PURCHASE + "},"
            + "{\"name\": \"NoTransactionData\", \"type\": \"Single\", \"initReaderData\": \"InitCommon\", \"transactionData\": []},";

    /**
     * Static so the logger, built before any test runs, and every test see the same list; it grows
     * across the whole class and is never cleared, so the test that uses it compares sizes rather
     * than contents.
     */
    private static final List<String> logged = new ArrayList<>();
    /**
     * All three test classes take their configuration from the same TerminalSdk instance, so
     * whatever initialise sets here is what every test in this class runs against.
     */
    private static final ConfigurationInterface configuration = TerminalSdk.getInstance().getConfiguration();
    private static TransactionInterface transactions;
    private static final String CONTACTLESS = new StandInCard().getDescription();
    private static final String CONTACT = new StandInCard(InterfaceType.CONTACT).getDescription();

    @BeforeAll
    static void initialise() throws Exception {
        // The card providers go in contactless first, then contact; the resource provider is asked
        // to replace the opening of READER_PROFILES in ProfileReader.json with MORE_PROFILES.
        transactions = configuration
                .withCardCommunication(new StandInCard(), new StandInCard(InterfaceType.CONTACT))
                .withTransactionObserver(new TestHost.Outcomes())
                .withResourceProvider(TestHost.changedWithDigest("ProfileReader.json", "\"READER_PROFILES\": [", MORE_PROFILES))
                .withLogger(new ListLogger())
                .initializeLibrary();
    }

    /**
     * The tests look for lines such as Reader Profile in use: and Channel: in this text, and pass
     * the whole text as the failure message so a failing check shows what was there.
     */
    private static String information() {
        return TerminalSdk.getInstance().getLibraryServices().getLibraryInformation().toString();
    }

    @Test
    void theAppsLoggerReceivesTheLibrarysMessages() {
        // Initialisation alone has logged something by now.
        assertFalse(logged.isEmpty());
        int before = logged.size();
        // A failed selection adds at least one message, which shows errors reach the app's logger
        // too.
        assertThrows(LibraryUncheckedException.class, () -> configuration.selectProfile("Unknown"));
        assertTrue(logged.size() > before);
    }

    @Test
    void profilesAreSelectedByName() throws Exception {
        configuration.selectProfile("ContactlessLowLimit");
        assertTrue(information().contains("Reader Profile in use: ContactlessLowLimit"), information());
        // the derived profile leaves its base as it was
        configuration.selectProfile("ContactlessEmv");
        assertTrue(information().contains("Reader Profile in use: ContactlessEmv"), information());
        configuration.selectActProfile("ActivateRefund");
        assertTrue(information().contains("Activate Profile in use: ActivateRefund"), information());

        // An unknown name fails with an unchecked exception whose message is a code: 122 for a
        // reader profile, 121 for an activate profile.
        LibraryUncheckedException unknown = assertThrows(LibraryUncheckedException.class, () -> configuration.selectProfile("Unknown"));
        assertEquals("122", unknown.getMessage());
        assertEquals("121", assertThrows(LibraryUncheckedException.class, () -> configuration.selectActProfile("Unknown")).getMessage());
        // Restores the activate profile the other tests expect.
        configuration.selectActProfile("ActivateCommon");
    }

    @Test
    void readerProfilesAreCheckedAsTheyAreSelected() throws Exception {
        // an empty basedOn in the file means no base, for a Multi and a Single profile
        configuration.selectProfile("EmptyBaseMulti");
        // EmptyBaseSingle is checked with its own initReaderData and purchase entry, and its
        // selection succeeds.
        configuration.selectProfile("EmptyBaseSingle");
        assertTrue(information().contains("Reader Profile in use: EmptyBaseSingle"), information());

        // A Single profile with no transaction data is refused with code 12e at the moment it is
        // selected.
        assertEquals("12e", assertThrows(LibraryUncheckedException.class,
                () -> configuration.selectProfile("NoTransactionData")).getMessage());
    }

    @Test
    void interfaceSwitchesProviderAndTheMultiProfilesInterfaceProfile() throws Exception {
        // MultiPrime is a Multi profile; the interface chosen next decides which of its interface
        // profiles is in use.
        configuration.selectProfile("MultiPrime");
        // setInterface returns true on switching to the contact card, and both the reader profile
        // and the channel change with it, to ContactEmv and the contact card's description.
        assertTrue(configuration.setInterface(CONTACT));
        assertTrue(information().contains("Reader Profile in use: ContactEmv"), information());
        assertTrue(information().contains("Channel: " + CONTACT), information());

        // Switching back brings ContactlessEmv in again, so the Multi profile stays selected
        // across interface changes.
        configuration.setInterface(CONTACTLESS);
        assertTrue(information().contains("Reader Profile in use: ContactlessEmv"), information());
        // A name that matches neither card fails with the checked ConfigurationException, not the
        // unchecked exception that profile selection throws.
        assertThrows(ConfigurationException.class, () -> configuration.setInterface("Unknown"));
    }

    @Test
    void contactBehaviourIsRequired() {
        // A null contact behaviour is refused with a checked exception whose message is the code
        // 6f42.
        LibraryCheckedException missing = assertThrows(LibraryCheckedException.class, () -> configuration.updateContactBehaviour(null));
        assertEquals("6f42", missing.getMessage());
    }

    @Test
    void commandsReachTheCard() throws Exception {
        // The empty braces make an anonymous subclass of CommandApdu; the bytes are class,
        // instruction, the two parameters 9F 13 and a zero expected length.
        CommandApdu getData = new CommandApdu((byte) 0x80, (byte) 0xCA, (byte) 0x9F, (byte) 0x13, (byte) 0) {
        };

        // The command goes to the card outside any transaction and the reply comes back as a
        // ResponseApdu.
        ResponseApdu response = (ResponseApdu) transactions.executeCommand(getData);

        assertArrayEquals(new byte[] {(byte) 0x9F, 0x13, 0x02, 0x00, 0x00}, response.getData());
        assertEquals((short) 0x9000, response.getStatusWord());
        // A hex string in place of a CommandApdu is not accepted and fails unchecked.
        assertThrows(LibraryUncheckedException.class, () -> transactions.executeCommand("00A40400"));
    }

    /** Keeps every message the library logs. */
    static final class ListLogger implements TransactionProcessLogger {
        /**
         * All eight log levels add to the same list, so the size check counts messages of any
         * kind.
         */
        @Override public void logCryptoOperations(String message) { logged.add(message); }
        @Override public void logInternalOperation(String message) { logged.add(message); }
        @Override public void logDebug(String message) { logged.add(message); }
        @Override public void logInfo(String message) { logged.add(message); }
        @Override public void logWarning(String message) { logged.add(message); }
        @Override public void logError(String message) { logged.add(message); }
        @Override public void logApduExchange(String message) { logged.add(message); }
        @Override public void logTlvParsing(String message) { logged.add(message); }
    }
}
