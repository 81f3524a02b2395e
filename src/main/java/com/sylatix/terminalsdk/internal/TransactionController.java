package com.sylatix.terminalsdk.internal;

import com.sylatix.terminalsdk.TransactionInterface;
import com.sylatix.terminalsdk.emv.Tag;
import com.sylatix.terminalsdk.exception.ExceptionCode;
import com.sylatix.terminalsdk.exception.LibraryCheckedException;
import com.sylatix.terminalsdk.exception.LibraryUncheckedException;
import com.sylatix.terminalsdk.exception.ReaderBusyException;
import com.sylatix.terminalsdk.objects.ContentType;
import com.sylatix.terminalsdk.objects.PaymentData;
import com.sylatix.terminalsdk.objects.TransactionType;
import com.sylatix.terminalsdk.utility.TLVUtility;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Provides a simplified interface to a SessionController class in order to start different types of transactions.
 */
final class TransactionController implements TransactionInterface {
    private final SessionController worker;
    private static char[] keyTable;
    private static long key;
    private static int sequenceCounter = 0;
    private static int lastSequence = 1;

    
    static {
        try {
            key = 3282332327521148899L;
            char[] data = new char[947];
            ByteBuffer.wrap("".getBytes("ISO-8859-1")).asCharBuffer().get(data, 0, data.length);
            keyTable = data;
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    protected TransactionController(final SessionController worker) {
        this.worker = worker;
    }

    
    @Override
    public final void readCard(final ArrayList<Tag> requestedTags) throws ReaderBusyException {
        try {
            int parity = 2 % 2;
            int next = sequenceCounter + 81;
            lastSequence = next % 128;
            if (next % 2 == 0 ? false : true) {
                if (!(requestedTags == null)) {
                    if (worker.isBusy()) {
                        throw new ReaderBusyException(decodeString(0, 72, '\u0000').intern());
                    }
                    worker.setRequestedTags(requestedTags);
                    worker.setTransactionType(TransactionType.TRANSACTION_TYPE_PURCHASE);
                    Thread transactionThread = new Thread(worker, decodeString(72, 14, '\u0000').intern());
                    worker.markBusy();
                    transactionThread.start();

                    String text = decodeString(86, 85, '\ud0dd').intern();
                    try {
                        Object[] args = {text};
                        ((Class) ClassLookup.resolve(0x19f2, '\u0000', 38)).getMethod("d", String.class).invoke(null, args);
                    } catch (Throwable error) {
                        Throwable cause = error.getCause();
                        throw cause != null ? cause : error;
                    }

                    int val = sequenceCounter + 99;
                    lastSequence = val % 128;
                    if (val % 2 == 0) {
                        ((Object) null).hashCode();
                    }
                } else {
                    throw new LibraryUncheckedException(ExceptionCode.X6F42);
                }
                return;
            }
            ((Object) null).hashCode();
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    @Override
    public final void prepareForTransaction() throws ReaderBusyException {
        try {
            int parity = 2 % 2;
            int next = sequenceCounter + 43;
            lastSequence = next % 128;
            boolean isBusy = next % 2 == 0;   
            if (worker.isBusy()) {
                throw new ReaderBusyException(decodeString(0, 72, '\u0000').intern());
            }

            String text = decodeString(171, 46, '\u96e2').intern();
            try {
                Object[] args = {text};
                ((Class) ClassLookup.resolve(0x19f2, '\u0000', 38)).getMethod("d", String.class).invoke(null, args);
            } catch (Throwable error) {
                Throwable cause = error.getCause();
                throw cause != null ? cause : error;
            }

            int val = lastSequence + 27;
            sequenceCounter = val % 128;
            int i = val % 2;   
            return;
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    @Override
    public final void initiatePayment(final PaymentData paymentData)
            throws ReaderBusyException, LibraryCheckedException {
        try {
            int parity = 2 % 2;
            int next = lastSequence + 25;
            sequenceCounter = next % 128;
            boolean isNull = next % 2 != 0;
            if (isNull) {
                int quotient = 18 / 0;
            }
            if (!(paymentData == null)) {
                if (worker.isBusy()) {
                    throw new ReaderBusyException(decodeString(0, 72, '\u0000').intern());
                }
                worker.setPaymentData(paymentData);
                Thread transactionThread = new Thread(worker, decodeString(262, 22, '\uc460').intern());
                worker.markBusy();
                transactionThread.start();
                String text = decodeString(284, 81, '\ud32e').intern();
                try {
                    Object[] args = {text};
                    ((Class) ClassLookup.resolve(0x19f2, '\u0000', 38)).getMethod("d", String.class).invoke(null, args);
                } catch (Throwable error) {
                    Throwable cause = error.getCause();
                    throw cause != null ? cause : error;
                }
                int val = sequenceCounter + 7;
                lastSequence = val % 128;
                int i = val % 2;   
                return;
            }

            String text = decodeString(217, 45, '\u0000').intern();
            try {
                Object[] args = {text};
                ((Class) ClassLookup.resolve(0x19f2, '\u0000', 38)).getMethod("d", String.class).invoke(null, args);
            } catch (Throwable error) {
                Throwable cause = error.getCause();
                throw cause != null ? cause : error;
            }
            throw new LibraryUncheckedException(ExceptionCode.X6F42);
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    @Override
    public final void resumeTransactionProcessing(final byte[] tdo)
            throws ReaderBusyException, LibraryCheckedException {
        try {
            int parity = 2 % 2;
            int next = sequenceCounter + 3;
            lastSequence = next % 128;
            boolean isState = next % 2 == 0;   
            try {
                ((Class) ClassLookup.resolve(0x19f2, '\u0000', 38)).getMethod("b", null).invoke(null, null);
            } catch (Throwable error) {
                Throwable cause = error.getCause();
                throw cause != null ? cause : error;
            }
            if (worker.isBusy()) {
                throw new ReaderBusyException(decodeString(365, 65, '\u0000').intern());
            }
            String text = decodeString(430, 38, '\uae8c').intern();
            try {
                Object[] args = {text};
                ((Class) ClassLookup.resolve(0x19f2, '\u0000', 38)).getMethod("d", String.class).invoke(null, args);
            } catch (Throwable error) {
                Throwable cause = error.getCause();
                throw cause != null ? cause : error;
            }
            final ArrayList<Tag> tdoTags = TLVUtility.parseTlv(tdo, ContentType.TDO, decodeString(468, 1, '\u175c').intern());
            if (tdoTags != null) {
                String resumeText = decodeString(523, 83, '\u359b').intern();
                try {
                    Object[] args = {resumeText};
                    ((Class) ClassLookup.resolve(0x19f2, '\u0000', 38)).getMethod("d", String.class).invoke(null, args);
                } catch (Throwable error) {
                    Throwable cause = error.getCause();
                    throw cause != null ? cause : error;
                }
                worker.markBusy();
                worker.resumeWithTags(tdoTags);
            } else {
                String abortText = decodeString(469, 54, '\u0000').intern();
                try {
                    Object[] args = {abortText};
                    ((Class) ClassLookup.resolve(0x19f2, '\u0000', 38)).getMethod("d", String.class).invoke(null, args);
                } catch (Throwable error) {
                    Throwable cause = error.getCause();
                    throw cause != null ? cause : error;
                }
                worker.abort();
            }
            int val = sequenceCounter + 115;
            lastSequence = val % 128;
            int i = val % 2;   
            return;
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    @Override
    public void proceedWithMastercardTransaction(final PaymentData paymentData,
            final byte[] tdo) throws ReaderBusyException, LibraryCheckedException {
        try {
            int parity = 2 % 2;
            int next = sequenceCounter + 43;
            lastSequence = next % 128;
            boolean isInit = next % 2 == 0;   
            if (paymentData != null) {
                int check = sequenceCounter + 97;
                lastSequence = check % 128;
                if (check % 2 == 0) {
                    int length = ((Object[]) null).length;
                }
            }
            if ((paymentData == null) || (tdo == null)) {
                String text = decodeString(606, 57, '\u203e').intern();
                try {
                    Object[] args = {text};
                    ((Class) ClassLookup.resolve(0x19f2, '\u0000', 38)).getMethod("d", String.class).invoke(null, args);
                } catch (Throwable error) {
                    Throwable cause = error.getCause();
                    throw cause != null ? cause : error;
                }
                throw new LibraryUncheckedException(ExceptionCode.X6F42);
            } else {
                if (worker.isBusy()) {
                    throw new ReaderBusyException(decodeString(0, 72, '\u0000').intern());
                }
                worker.setPaymentData(paymentData);
                worker.proceed(tdo);
                
                int val = sequenceCounter + 75;
                lastSequence = val % 128;
                if (val % 2 == 0) {
                    int length = ((Object[]) null).length;
                }
                return;
            }
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    @Override
    public final void changePin() throws ReaderBusyException {
        try {
            int parity = 2 % 2;
            int next = sequenceCounter + 81;
            lastSequence = next % 128;
            boolean isStarted = next % 2 == 0;   
            worker.setTransactionType(TransactionType.TRANSACTION_TYPE_PINCHANGE);
            if (worker.isBusy()) {
                throw new ReaderBusyException(decodeString(0, 72, '\u0000').intern());
            }
            Thread transactionThread = new Thread(worker, decodeString(663, 15, '\u0000').intern());
            worker.markBusy();
            transactionThread.start();

            String text = decodeString(678, 84, '\u8669').intern();
            try {
                Object[] args = {text};
                ((Class) ClassLookup.resolve(0x19f2, '\u0000', 38)).getMethod("d", String.class).invoke(null, args);
            } catch (Throwable error) {
                Throwable cause = error.getCause();
                throw cause != null ? cause : error;
            }

            int val = sequenceCounter + 5;
            lastSequence = val % 128;
            int i = val % 2;   
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    @Override
    public final void abortTransaction() {   
        int parity = 2 % 2;
        int next = sequenceCounter + 41;
        lastSequence = next % 128;
        boolean isReset = next % 2 == 0;   

        if (isReset) {
            worker.abort();
            ((Object) null).hashCode();
        } else {
            worker.abort();
        }
    }

    @Override
    public final void clean() throws ReaderBusyException, LibraryCheckedException {
        int parity = 2 % 2;
        int cleanCheck = lastSequence + 111;
        sequenceCounter = cleanCheck % 128;
        boolean isClean = cleanCheck % 2 == 0;   
        if (worker.isBusy()) {
            throw new ReaderBusyException(decodeString(762, 91, '\u0000').intern());
        }
        worker.clean();
        
        int i = (lastSequence + 97) % 128;
        sequenceCounter = i;

        i = i % 2;
        boolean isCleaned = i == 0;   
    }

    @Override
    public final Object executeCommand(final Object command) throws ReaderBusyException {
        try {
            int parity = 2 % 2;
            int next = sequenceCounter + 75;
            lastSequence = next % 128;
            boolean isExecuting = next % 2 == 0;   
            if (isExecuting) {
                int length = ((Object[]) null).length;
            }
            if (!(command == null)) {
                if (worker.isBusy()) {
                    throw new ReaderBusyException(decodeString(880, 67, '\uca70').intern());
                }
                Object result = worker.executeCommand(command);
                int val = lastSequence + 95;
                sequenceCounter = val % 128;
                int i = val % 2;   
                return result;
            } else {
                String text = decodeString(853, 27, '\u0000').intern();
                try {
                    Object[] args = {text};
                    ((Class) ClassLookup.resolve(0x19f2, '\u0000', 38)).getMethod("d", String.class).invoke(null, args);
                } catch (Throwable error) {
                    Throwable cause = error.getCause();
                    throw cause != null ? cause : error;
                }
                throw new LibraryUncheckedException(ExceptionCode.X6F42);
            }
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    @Override
    public final String toString() {
        int parity = 2 % 2;
        int next = lastSequence + 49;
        sequenceCounter = next % 128;
        boolean isString = next % 2 != 0;   
        String result = super.toString();
        
        int val = lastSequence + 105;
        sequenceCounter = val % 128;
        val = val % 2;
        boolean isToString = val != 0;   

        if (isToString) {
            int length = ((Object[]) null).length;
            return result;
        } else {
            return result;
        }
    }

    
    private static String decodeString(final int start, final int length, final char offset) {
        int parity = 2 % 2;
        int begin = start;
        int numOfChars = length;
        char[] result = new char[numOfChars];

        int p = 0;
        int start1 = lastSequence + 105;
        sequenceCounter = start1 % 128;

        start1 = start1 % 2;   
        if (!(start1 != 0)) {
            parity = 2 % 2;
        } else {
            int temp = 3 << 5;   
        }
        while (p < numOfChars) {
            int val = lastSequence + 27;
            sequenceCounter = val % 128;
            boolean isNotZero = val % 2 != 0;   
            result[p] = (char) (keyTable[begin + p] ^ (key * p) ^ offset);
            p++;
        }
        return new String(result);
    }

    private static <T extends Throwable> RuntimeException rethrow(final Throwable error) throws T {
        throw (T) error;
    }
}
