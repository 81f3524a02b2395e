package com.sylatix.terminalsdk;

import com.sylatix.terminalsdk.emv.Tag;
import com.sylatix.terminalsdk.exception.LibraryCheckedException;
import com.sylatix.terminalsdk.exception.ReaderBusyException;
import com.sylatix.terminalsdk.objects.PaymentData;

import java.util.ArrayList;

/**
 * Operations available once initializeLibrary() has succeeded; most throw ReaderBusyException
 * while the reader cannot take commands.
 */
public interface TransactionInterface {

    /**
     * This method aborts the transaction
     */
    void abortTransaction();

    /**
     * Can throw ReaderBusyException or LibraryCheckedException, so callers must handle both.
     */
    void clean() throws ReaderBusyException, LibraryCheckedException;

    /**
     * Reads card data
     *
     * @param reqTags : Tags to read
     */
    void readCard(ArrayList<Tag> reqTags) throws ReaderBusyException;

    /**
     * Prepares library for transaction processing
     */
    void prepareForTransaction() throws ReaderBusyException;

    /**
     * Main entry point for payment operations
     * @param data : input transaction data
     */
    void initiatePayment(PaymentData data) throws ReaderBusyException, LibraryCheckedException;

    /**
     * Proceeds with a Mastercard transaction.
     *
     * @param data                      : input transaction data
     * @param cardholderApplicationList : selected list of Cardholder application
     */
    void proceedWithMastercardTransaction(PaymentData data, byte[] cardholderApplicationList) throws ReaderBusyException, LibraryCheckedException;

    /**
     * Main entry point for Change pin operations
     */
    void changePin() throws ReaderBusyException;

    /**
     * Executes the given command and returns its result
     */
    Object executeCommand(Object command) throws ReaderBusyException;

    /**
     * @throws ReaderBusyException
     * @throws LibraryCheckedException
     */
    void resumeTransactionProcessing(byte[] tagsToRead) throws ReaderBusyException, LibraryCheckedException;

}
