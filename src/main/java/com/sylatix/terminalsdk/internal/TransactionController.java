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
            ByteBuffer.wrap("\000T\337\213\277\243\237\211\177\376_\n?3\037Q\377}\336\211\276\376\236\250~\327^\247>\010\0368\376C\336j\275\326\235\256}\325]\353=\352\035E\375)\335E\275a\234\205|\274\\\322<\350\034]\374\024\3341\274G\234g{\237[\256;\321\033\341\373\021\3334\273P\233\032{$Z\220:\253\032\304\372\344\332S\2720\232VznY\3379\213\031\261\371\210\331\377\271\001\231qyRY~8\224\030\264\370\263\330\313\270\246\230\017x%X]8a\027\201\000C\337\202\277\264\237\315\177\336_\n?3\037Q\377L\336\223\276\254\236\244~\305^\343\320\236\017_oiO\020\257q\217\300\357\352\317\211/\241\016OnmN{\256Y\2162\356\326\316\343.\315\016\275m_Me\255\023\2156\355:\315\334-\265\r\231m\275L\014\254h\214J\3544\314\305,\315\014\377l\211L\265\253E\213w\353O\313<+\315\013\364k\206K\235\253\275\212\001\3527\312\004*%\n\313j\253J\226\252\244\211S\351J\311})\006\011\"i\326I\350\251\311\211\276\350F\310g(n\010^h,H\335\250\375\210\236\350\357\307J'`\007Fg1G9\247\330\207\376\347\327\307\274&L\006zf\016F6\246\217\226\262Is)A\011;\351\017\311\377\251\331\211\271i\235H9(H\010K\350#\310E\250\372\210\312h\263H\225+q\013I\353~\313\033\253\017\213\365k\212K\275+\204\nv\352\026\312 \252\010\212\374j\355J\314*\255\n\205\355i\315\r\255 \215\026m\343M\324-\271\r\255\355\222\314+\000N\337\214\277\346\237\331\177\355_\026??\037P\377v\336\217\276\376\236\245~\305^\363>\013\036m\376G\336r\275\205\235\371}\317]\352=\362\035\025\375$\335B\275k\234\225|\364\\\321<\365\034\017\374@\3347\274N\234l{\314[\277;\323\033\354\373\025\333>\273P\233U{*\3040\033\342{\337[\244\273\211\233a\373F\333\005;\n\032\364z\335Z\304\272\267\232\224\372e\332_:\004\032\033y\344Y\334\271\275\231\233\323z\014\245l\215L\247\254\322\214 \354\005\314v,S\r\273m\204M\317\255\376\215\333\355%\315\r-m\r\\n\273N\203\256\373\216\336\356\302\316k.\016\016dnSO\377\257\211\217\355\357\325\317!/:\017\010olO\034\250\342\210\210\350\350\310\310(v\010\032heH{\250I\211\246\351\211\311\346)\236\011:i\027Ir\251A\212\361\352\270\312\204*\246\n\321j(J\032\252:\212M\353\246\313\222+\200\013\376k\311K$\253\026\213h\353S\304\265$\326\004\372d\322D\334\244/\204\033\344r\304F%\254\000T\337\213\277\243\237\211\177\376_\n?3\037Q\377}\336\211\276\376\236\250~\327^\247>\010\0368\376C\336j\275\315\235\371}\310]\367=\353\035\026\375h\335_\275|\234\220|\272\\\304<\373\034\036\374\024\334*\274I\234g{\314[\254;\323\033\373\373\026\3334\273J\233\001{fZ\202:\352\032\337\372\365\332\000\272#\232TzyY\2339\302\031\267\371\301\331\354\271\006\231%y\024Yy8\225\030\252\370\356\256\336q\n\02191P\321m\361\212\221\260\261\336Q\264p\003\020:0(\320\010\360x\220\223\260\262P\314p\372\023\02431\323U\363w\223.\263\235S\266s\306\023\3542\016\3229\362X\222b\262\230R\203r\241\022\2122\353\325\017\3654\027q\000T\337\213\277\243\237\211\177\370_\035?3\037[\377k\336\232\276\275\236\265~\315^\350>\004\036m\376T\336r\275\202\235\270}\234]\374=\355\035\020\375$\335O\275.\234\237|\273\\\303<\272\034\037\374\005\334c\274T\234l{\215[\253;\211\033\265\373\021\333/\273\036\233H{wZ\307:\253\032\317\372\377\332\001\272\"\232\\zxY\3215\317\352\020\2128\252\022Jcj\206\n\250*\300\312\360\353\001\213&\253.KVks\013\237+\366\313\317\353\351\210\031\250#H\007hs\010x(\215\310\363\350\302\210\360\251\013I+i\027\011!)\226\311\211\351\267\211\336\251\367N\004n'\016@.`\316\204\356\340\216\302\256\325N\372o\017\017q/Y\317e\357\310\217\272\257\313O\363l\014\014Y,*\314[\354u\214\325\254\276L\316l\353\r\022-f\315/\355P\215|\255\206M\367m\300\r\341\"\013\302c\342H\202j\242iB\213b\374\002\326\"\367\303\035\343-\203\003 |\377\262\237\214\277\377_\222\177%\037\004?n\337\006\376\265\236\201\276\206^\367~\334\036:>\007\336.\376I\235\251\275\223]\343}\201\035\335=5\335\022\3755\235D\274\247\\\217|\251\034\320<1\334?\374\023\234k\274V[\261{\205\033\345;\304\333(\373E\233d\273~[Nz\270\032\324:\362\332\334\372(\232H\272iZGy\244\031\2709\236\331\362\000P\337\212\277\250\237\352\177\344_\016?<\037R\377}\336\257\276\266\236\263~\301^\346>\016\206=Y\3429\312\031\340\371\265\331O\271u\231|y\022X\3728\326\030\306\370\252\330\213\270#\230Lx8X\011;\277\033\303\373\241\333\227\273\231\233x{D[&;G\032\367\372\323\332\376\272\222\2324zzZO:?\032\001\375\367\335\307\275\257\235\231}1]F=?\035:\375\010\334\357\274\307\234\377|\331\\s<K\034#\374U\337\371\277\376\237\330\177\242_\215?j\037]\377}\337\011\276\372\236\330~\305^\352>\210\036o\376\005\3362\276\024\221\274q\305Q\2721\222\021\310\361b\321L\2610\221\001p\353P\3140\272\020\202\000T\337\213\277\243\237\211\177\376_\n?3\037Q\377}\336\211\276\376\236\250~\327^\247>\010\0368\376C\336j\275\326\235\256}\325]\353=\352\035E\375)\335\013\275z\234\203|\265\\\331<\351\034\034\374\003\3347\274O\234f{\202[\364;\222\033\374\373\014\333{\273]\233@{jZ\211:\245\032\331\372\260\332\021\2723\232\031z\177Y\2239\207\031\244\371\306\331\356\271\n\231qyAYy8\216\030\264\370\254\330\203\270\362\230\001x-X[82\027\201\367\252\327\332\267\360\227\362w\005W$7^\027d\366\237\326\275\266\226\226\360v\017V\1776-\026S\366m\325\231\265\340\000N\337\214\277\346\237\312\177\343_\002??\037T\377v\336\237\276\376\236\266~\305^\364>J\036*\376Y\336e\275\223\235\267}\234]\353=\355\035E\375:\335^\275`\312$\025\373u\323U\371\265\216\225z\365C\325!5\r\024\371t\216T\330\264\247\224\327\364x\324H43\024\032w\275W\211\267\270\227\207\367\227\32757[\0274w\023V\354\266\305\226\251\366\216\326-6s\026Rv8V\027\261\363\221\313\361\342\321\2071m\021\013q+Q)\261\021\220\364\360\317\320\2510\205\020gp\006P<\260\002\223\373\363\373\323\3313\370\023\222sjS\001\263-\223\024\362\252\322\3132\302\022\266r\223".getBytes("ISO-8859-1")).asCharBuffer().get(data, 0, data.length);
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
            int next = sequenceCounter + 81;
            lastSequence = next % 128;
            if (next % 2 != 0) {
                if (requestedTags != null) {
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
            int next = sequenceCounter + 43;
            lastSequence = next % 128;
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
            return;
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    @Override
    public final void initiatePayment(final PaymentData paymentData)
            throws ReaderBusyException, LibraryCheckedException {
        try {
            int next = lastSequence + 25;
            sequenceCounter = next % 128;
            boolean odd = next % 2 != 0;
            if (odd) {
                int quotient = 18 / 0;
            }
            if (paymentData != null) {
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
            int next = sequenceCounter + 3;
            lastSequence = next % 128;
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
            return;
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    @Override
    public void proceedWithMastercardTransaction(final PaymentData paymentData,
            final byte[] ppse) throws ReaderBusyException, LibraryCheckedException {
        try {
            int next = sequenceCounter + 43;
            lastSequence = next % 128;
            if (paymentData != null) {
                int check = sequenceCounter + 97;
                lastSequence = check % 128;
                if (check % 2 == 0) {
                    int length = ((Object[]) null).length;
                }
            }
            if ((paymentData == null) || (ppse == null)) {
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
                worker.proceed(ppse);
                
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
            int next = sequenceCounter + 81;
            lastSequence = next % 128;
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
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    @Override
    public final void abortTransaction() {   
        int next = sequenceCounter + 41;
        lastSequence = next % 128;
        boolean even = next % 2 == 0;   

        if (even) {
            worker.abort();
            ((Object) null).hashCode();
        } else {
            worker.abort();
        }
    }

    @Override
    public final void clean() throws ReaderBusyException, LibraryCheckedException {
        int cleanCheck = lastSequence + 111;
        sequenceCounter = cleanCheck % 128;
        if (worker.isBusy()) {
            throw new ReaderBusyException(decodeString(762, 91, '\u0000').intern());
        }
        worker.clean();
        
        sequenceCounter = (lastSequence + 97) % 128;
    }

    @Override
    public final Object executeCommand(final Object command) throws ReaderBusyException {
        try {
            int next = sequenceCounter + 75;
            lastSequence = next % 128;
            boolean even = next % 2 == 0;   
            if (even) {
                int length = ((Object[]) null).length;
            }
            if (command != null) {
                if (worker.isBusy()) {
                    throw new ReaderBusyException(decodeString(880, 67, '\uca70').intern());
                }
                Object result = worker.executeCommand(command);
                int val = lastSequence + 95;
                sequenceCounter = val % 128;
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
        int next = lastSequence + 49;
        sequenceCounter = next % 128;
        String result = super.toString();
        
        int val = lastSequence + 105;
        sequenceCounter = val % 128;
        val = val % 2;
        boolean odd = val != 0;   

        if (odd) {
            int length = ((Object[]) null).length;
            return result;
        } else {
            return result;
        }
    }

    
    private static String decodeString(final int start, final int length, final char offset) {
        char[] result = new char[length];

        int p = 0;
        int next = lastSequence + 105;
        sequenceCounter = next % 128;

        while (p < length) {
            int val = lastSequence + 27;
            sequenceCounter = val % 128;
            result[p] = (char) (keyTable[start + p] ^ (key * p) ^ offset);
            p++;
        }
        return new String(result);
    }

    private static <T extends Throwable> RuntimeException rethrow(final Throwable error) throws T {
        throw (T) error;
    }
}
