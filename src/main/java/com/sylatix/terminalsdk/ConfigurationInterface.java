package com.sylatix.terminalsdk;

import com.sylatix.terminalsdk.exception.ConfigurationException;
import com.sylatix.terminalsdk.exception.LibraryCheckedException;
import com.sylatix.terminalsdk.exception.LibraryUncheckedException;
import com.sylatix.terminalsdk.exception.ReaderBusyException;
import com.sylatix.terminalsdk.iso8825.BerTlv;
import com.sylatix.terminalsdk.listeners.CardCommunicationProvider;
import com.sylatix.terminalsdk.listeners.CardholderConfirmationProvider;
import com.sylatix.terminalsdk.listeners.DEKListener;
import com.sylatix.terminalsdk.listeners.DisplayProvider;
import com.sylatix.terminalsdk.listeners.ResourceProvider;
import com.sylatix.terminalsdk.listeners.ScriptProvider;
import com.sylatix.terminalsdk.listeners.TransactionOutcomeObserver;
import com.sylatix.terminalsdk.listeners.TransactionProcessLogger;
import com.sylatix.terminalsdk.listeners.VerificationMethodProvider;
import com.sylatix.terminalsdk.objects.ContactBehavior;

/**
 * Builder-style setup for the library; every with... method returns this interface so calls can be
 * chained before initializeLibrary() hands back the TransactionInterface.
 */
public interface ConfigurationInterface {

    /**
     * @param communicationProvider : - the classes implementing the interface "CardCommunicationProvider"
     * @return Return the instance of ConfigurationInterface.
     * @throws ConfigurationException
     */
    ConfigurationInterface withCardCommunication(CardCommunicationProvider... communicationProvider) throws ConfigurationException;

    /**
     * @param observer: an implementation of the observer for transaction outcome status.
     * @return the instance of ConfigurationInterface.
     * @throws ConfigurationException
     */
    ConfigurationInterface withTransactionObserver(TransactionOutcomeObserver observer) throws ConfigurationException;

    /**
     * @param provider - the class implementing the interface "ResourceProvider"
     * @return the instance of ConfigurationInterface.
     * @throws ConfigurationException
     */
    ConfigurationInterface withResourceProvider(ResourceProvider provider) throws ConfigurationException;

    /**
     * @param logger - the class implementing the interface "TransactionProcessLogger"
     * @return the instance of ConfigurationInterface.
     */
    ConfigurationInterface withLogger(TransactionProcessLogger logger);

    /**
     * @param provider - the class implementing the interface "VerificationMethodProvider"
     * @return the instance of ConfigurationInterface.
     */
    ConfigurationInterface withVerificationMethodProvider(VerificationMethodProvider provider);

    /**
     * @param provider - the class implementing the interface "ScriptProvider"
     * @return the instance of ConfigurationInterface.
     */
    ConfigurationInterface withScriptProvider(ScriptProvider provider);

    /**
     * @param provider - the class implementing the interface "CardholderConfirmationProvider"
     * @return the instance of ConfigurationInterface.
     */
    ConfigurationInterface withCardholderApplicationConfirmation(CardholderConfirmationProvider provider);

    /**
     * @param provider - the class implementing the interface "DisplayProvider"
     * @return the instance of ConfigurationInterface.
     */
    ConfigurationInterface withMessageDisplayProvider(DisplayProvider provider);

    /**
     * @param listener for Transaction DEK request
     * @return the instance of ConfigurationInterface.
     */
    ConfigurationInterface withDekListner(DEKListener listener);

    /**
     * Initialize library
     *
     * @return instance of TransactionInterface
     * @throws ConfigurationException
     * @throws LibraryCheckedException
     */
    TransactionInterface initializeLibrary() throws ConfigurationException, LibraryCheckedException;

    /**
     * @param connectivity Interface type
     * @throws ConfigurationException
     */
    boolean setInterface(String connectivity) throws ConfigurationException;

    /**
     * This method selects the reader profile
     *
     * @param reader_profile name of the chosen reader selection profile
     */
    void selectProfile(String reader_profile) throws ReaderBusyException, LibraryUncheckedException;

    /**
     * This method updates the configuration with the given tag/length/value entries
     *
     * @param data the tag/length/value entries to apply
     * @throws ConfigurationException
     */
    void update(BerTlv... data) throws ConfigurationException;

    /**
     * This method selects the ACT profile
     *
     * @param reader_profile name of the chosen reader selection profile
     */
    void selectActProfile(String reader_profile) throws ReaderBusyException, LibraryUncheckedException;

    /**
     * @param behavior - the ContactBehavior object contains the different configurations for contact transaction
     * @throws ReaderBusyException
     * @throws LibraryCheckedException
     */
    void updateContactBehaviour(ContactBehavior behavior) throws ReaderBusyException, LibraryCheckedException;

}
