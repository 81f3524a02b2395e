package com.sylatix.terminalsdk.internal;

import com.sylatix.terminalsdk.emv.Tag;
import com.sylatix.terminalsdk.exception.ExceptionCode;
import com.sylatix.terminalsdk.exception.L1RSPException;
import com.sylatix.terminalsdk.exception.LibraryUncheckedException;
import com.sylatix.terminalsdk.iso8825.BerTlv;
import com.sylatix.terminalsdk.objects.PaymentData;
import com.sylatix.terminalsdk.objects.TransactionType;

import java.util.ArrayList;

/**
 * The transaction engine: runs each transaction against the card through the selected
 * CardCommunicationProvider and reports its outcome to the app.
 */
final class SessionController implements Runnable {

    private final LibraryConfiguration configuration;

    private volatile boolean busy;

    private volatile boolean aborted;

    private TransactionType transactionType = TransactionType.TRANSACTION_TYPE_PURCHASE;

    private PaymentData paymentData;

    private ArrayList<Tag> requestedTags;

    private ReaderProfile profile;

    private ArrayList<BerTlv> configurationTlvs = new ArrayList<BerTlv>();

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
        String type = paymentData.getTagValues().get(EmvTag.TRANSACTION_TYPE.getIntTag());
        if (type != null) {
            transactionType = TransactionType.get(Integer.parseInt(type, 16));
        }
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

    @Override
    public void run() {
        // TODO the transaction flow (KERNEL.md)
        busy = false;
    }

    void proceed(byte[] ppse) {
        // TODO
    }

    void resumeWithTags(ArrayList<Tag> tags) {
        // TODO
    }

    void abort() {
        if (busy) {
            aborted = true;
        }
    }

    void clean() {
        paymentData = null;
        requestedTags = null;
        configuration.getCardCommunicationProvider().removeCard();
    }

    Object executeCommand(Object command) {
        if (!(command instanceof CommandApdu)) {
            throw new LibraryUncheckedException(ExceptionCode.X6F42);
        }
        try {
            return new ResponseApdu(configuration.getCardCommunicationProvider().sendReceive(((CommandApdu) command).toBytes()));
        } catch (L1RSPException e) {
            throw new LibraryUncheckedException(ExceptionCode.X6F00);
        }
    }
}
