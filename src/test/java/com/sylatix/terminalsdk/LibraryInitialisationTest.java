/*
 * Tests the library's start-up in a fixed order, sharing one configuration and one services object
 * taken from TerminalSdk.getInstance(). Each test leaves settings in place that the next relies
 * on: the card communication and observer set in order 2 stay set through order 5. Order 2 shows
 * initializeLibrary refusing until every required part is given. Orders 3 and 4 install altered
 * resources and expect particular failure messages. Order 5 restores the shipped resources and
 * checks which profiles are put in use.
 */
package com.sylatix.terminalsdk;

import card.StandInCard;
import com.sylatix.terminalsdk.exception.ConfigurationException;
import com.sylatix.terminalsdk.exception.LibraryCheckedException;
import com.sylatix.terminalsdk.listeners.CardCommunicationProvider;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Initialisation of the library: what it refuses, then the shipped configuration (one JVM, in order). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LibraryInitialisationTest {

    private final ConfigurationInterface configuration = TerminalSdk.getInstance().getConfiguration();
    private final LibraryServicesInterface services = TerminalSdk.getInstance().getLibraryServices();

    @Test
    @Order(1)
    void beforeInitialisationNothingIsInUse() {
        assertTrue(services.getAvailableReaderProfiles().isEmpty());
        assertTrue(services.getAvailableActivateProfiles().isEmpty());
        // Library information is readable before initialisation and reports no reader profile.
        assertTrue(services.getLibraryInformation().toString().contains("Reader Profile in use: None"));
    }

    @Test
    @Order(2)
    void eachMissingPartIsRefused() throws Exception {
        // Each refusal comes while one part is still missing; each later with... call supplies one
        // part, so the next refusal checks the part that remains.
        assertThrows(ConfigurationException.class, configuration::initializeLibrary);
        assertThrows(ConfigurationException.class,
                () -> configuration.withCardCommunication((CardCommunicationProvider) null));
        configuration.withCardCommunication(new StandInCard());
        assertThrows(ConfigurationException.class, configuration::initializeLibrary);
        assertThrows(ConfigurationException.class, () -> configuration.withTransactionObserver(null));
        configuration.withTransactionObserver(new TestHost.Outcomes());
        assertThrows(ConfigurationException.class, configuration::initializeLibrary);
        assertThrows(ConfigurationException.class, () -> configuration.withResourceProvider(null));
        // The altered Manifest is refused when the provider is set, not later at initialisation;
        // if the Manifest held no "{", changed would throw IllegalArgumentException instead and
        // this assertion would fail.
        assertThrows(ConfigurationException.class,
                () -> configuration.withResourceProvider(TestHost.changed("Manifest", "{", "[")));
    }

    @Test
    @Order(3)
    void changedConfigurationFailsItsDigestCheck() throws Exception {
        // The resource text changes but its digest in the Manifest does not, so the failure comes
        // from initializeLibrary rather than from withResourceProvider.
        configuration.withResourceProvider(TestHost.changed("DefaultTerminalData.json", "0826", "0250"));

        LibraryCheckedException failure = assertThrows(LibraryCheckedException.class, configuration::initializeLibrary);
        assertEquals("ce24", failure.getMessage());
    }

    @Test
    @Order(4)
    void malformedConfigurationIsRefused() throws Exception {
        // The replacement leaves a key followed by a second string with no colon between them, so
        // the JSON no longer parses.
        configuration.withResourceProvider(TestHost.changed("ProfileReader.json", "\"name\"", "\"name\" \"name\""));

        LibraryCheckedException failure = assertThrows(LibraryCheckedException.class, configuration::initializeLibrary);
        assertEquals("133", failure.getMessage());
    }

    @Test
    @Order(5)
    void shippedConfigurationInitialises() throws Exception {
        // This replaces the altered provider that order 4 left installed.
        configuration.withResourceProvider(TestHost.SHIPPED);

        assertNotNull(configuration.initializeLibrary());
        assertTrue(services.getAvailableReaderProfiles().contains("MultiPrime"));
        assertTrue(services.getAvailableActivateProfiles().contains("ActivateCommon"));
        String information = services.getLibraryInformation().toString();
        // the default MultiPrime profile puts its contactless profile in use for a contactless reader
        assertTrue(information.contains("Reader Profile in use: ContactlessEmv"), information);
        assertTrue(information.contains("Activate Profile in use: ActivateCommon"), information);
        // This assumes a new StandInCard has the same description as the one installed in order 2.
        assertTrue(information.contains("Channel: " + new StandInCard().getDescription()), information);
    }
}
