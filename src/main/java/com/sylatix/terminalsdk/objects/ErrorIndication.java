/*
 * Holds one error report as three layered error codes, a two-byte card status word and a display
 * message identifier, and packs them into a fixed six-byte value wrapped as a BER-TLV for
 * discretionary data. Each setter first makes a reflective static call through ClassLookup and
 * stores its argument only if that call returns normally. toByteArray builds the bytes used by
 * both toTLV and toString. copy and clone produce a field-by-field copy via Object.clone.
 */
package com.sylatix.terminalsdk.objects;

import com.sylatix.terminalsdk.emv.Tag;
import com.sylatix.terminalsdk.internal.ClassLookup;
import com.sylatix.terminalsdk.internal.EmvTag;
import com.sylatix.terminalsdk.iso8825.BerTlv;
import com.sylatix.terminalsdk.utility.ByteArrayWrapper;
import com.sylatix.terminalsdk.utility.ByteUtility;

import java.util.HashMap;

/**
 * This class is contained within Discretionary Data
 *
 */
public final class ErrorIndication implements Cloneable {

    /*
     * Map of message identifiers to display messages
     */
    public static final HashMap<Byte, String> messages;
    static {
        // Display text keyed by message identifier byte; a lookup for a byte with no entry, such
        // as 0x0C, returns null. toString in this class prints the MessageId enum's own label, not
        // text from this map.
        messages = new HashMap<Byte, String>();
        messages.put(Byte.valueOf((byte) 0x03), "Approved");
        messages.put(Byte.valueOf((byte) 0x07), "Not Authorised");
        messages.put(Byte.valueOf((byte) 0x09), "Please enter your PIN");
        messages.put(Byte.valueOf((byte) 0x0F), "Processing error");
        messages.put(Byte.valueOf((byte) 0x10), "Please Remove card");
        messages.put(Byte.valueOf((byte) 0x14), "Welcome");
        messages.put(Byte.valueOf((byte) 0x15), "Present card");
        messages.put(Byte.valueOf((byte) 0x16), "Processing");
        messages.put(Byte.valueOf((byte) 0x17), "Card read OK Please remove card");
        messages.put(Byte.valueOf((byte) 0x18), "Please insert or swipe card");
        messages.put(Byte.valueOf((byte) 0x19), "Please present one card only");
        messages.put(Byte.valueOf((byte) 0x1A), "Approved Please sign");
        messages.put(Byte.valueOf((byte) 0x1B), "Authorising Please Wait");
        messages.put(Byte.valueOf((byte) 0x1C), "Insert, swipe or try another card");
        messages.put(Byte.valueOf((byte) 0x1D), "Please insert card");
        messages.put(Byte.valueOf((byte) 0x1E), "");
        messages.put(Byte.valueOf((byte) 0x20), "See Phone for Instructions");
        messages.put(Byte.valueOf((byte) 0x21), "Present card again");
    };

    /**
     * L1 Error Code for {@link ErrorIndication}.
     */
    public enum L1_Error_Code {
        /**
         * The byte of the chosen constant becomes byte 0 of the serialised value; the message is
         * only used by toString.
         */
        OK((byte) 0x00, "OK"),
        TIMEOUT_ERROR((byte) 0x01, "TIME OUT ERROR"),
        TRANSMISSION_ERROR((byte) 0x02, "TRANSMISSION ERROR"),
        PROTOCOL_ERROR((byte) 0x03, "PROTOCOL ERROR");

        /**
         * These initial values are always replaced by the constructor, so each constant carries
         * its own code and message.
         */
        private byte l1ErrorCode = 0x00;
        private String message = "";

        L1_Error_Code(byte l1ErrorCode, String message) {
            this.l1ErrorCode = l1ErrorCode;
            this.message = message;
        }

        /**
         * Get the L1 Error Code.
         * 
         * @return The L1 Error Code.
         */
        public byte getL1Error_Code() {
            return this.l1ErrorCode;
        }

        /**
         * Returns the message.
         * @return The message.
         */
        public String getMessage() {
            return this.message;
        }
    }

    /**
     * L2 Error Code for {@link ErrorIndication}.
     */
    public enum L2_Error_Code {
        /**
         * The byte of the chosen constant becomes byte 1 of the serialised value; codes run
         * without gaps from 0x00 to 0x0F.
         */
        OK((byte) 0x00, "OK"),
        CARD_DATA_MISSING((byte) 0x01, "CARD DATA MISSING"),
        CAM_FAILED((byte) 0x02, "CAM FAILED"),
        STATUS_BYTES((byte) 0x03, "STATUS BYTES"),
        PARSING_ERROR((byte) 0x04, "PARSING ERROR"),
        MAX_LIMIT_EXCEEDED((byte) 0x05, "MAX LIMIT EXCEEDED"),
        CARD_DATA_ERROR((byte) 0x06, "CARD DATA ERROR"),
        MAGSTRIPE_NOT_SUPPORTED((byte) 0x07, "MAGSTRIPE NOT SUPPORTED"),
        NO_PPSE((byte) 0x08, "NO PPSE"),
        PPSE_FAULT((byte) 0x09, "PPSE FAULT"),
        EMPTY_CANDIDATE_LIST((byte) 0x0A, "EMPTY CANDIDATE LIST"),
        IDS_READ_ERROR((byte) 0x0B, "IDS READ ERROR"),
        IDS_WRITE_ERROR((byte) 0x0C, "IDS WRITE ERROR"),
        IDS_DATA_ERROR((byte) 0x0D, "IDS DATA ERROR"),
        IDS_NO_MATCHING_AC((byte) 0x0E, "IDS NO MATCHING AC"),
        TERMINAL_DATA_ERROR((byte) 0x0F, "TERMINAL DATA ERROR");

        private byte l2ErrorCode = 0x00;
        private String message = "";

        L2_Error_Code(byte l2ErrorCode, String message) {
            this.l2ErrorCode = l2ErrorCode;
            this.message = message;
        }

        /**
         * Get the L2 Error Code.
         *
         * @return The L2 Error Code.
         */
        public byte getL2Error_Code() {
            return this.l2ErrorCode;
        }

        /**
         * Returns the message.
         * @return The message.
         */
        public String getMessage() {
            return this.message;
        }
    }

    /**
     * L3 Error Code for {@link ErrorIndication}.
     */
    public enum L3_Error_Code {
        /**
         * The byte of the chosen constant becomes byte 2 of the serialised value.
         */
        OK((byte) 0x00, "OK"),
        TIME_OUT((byte) 0x01, "TIME OUT"),
        STOP((byte) 0x02, "STOP"),
        AMOUNT_NOT_PRESENT((byte) 0x03, "AMOUNT NOT PRESENT");

        private byte l3ErrorCode = 0x00;
        private String message = "";

        L3_Error_Code(byte l3ErrorCode, String message) {
            this.l3ErrorCode = l3ErrorCode;
            this.message = message;
        }

        /**
         * Get the L3 Error Code.
         *
         * @return The L3 Error Code.
         */
        public byte getL3Error_Code() {
            return this.l3ErrorCode;
        }

        /**
         * Returns the message.
         * @return The message.
         */
        public String getMessage() {
            return this.message;
        }
    }

    /**
     * Message Id for {@link ErrorIndication}.
     */
    public enum MessageId {
        /**
         * The byte becomes the last serialised byte. Constants are not declared in code order, so
         * ordinal() does not match the byte; use getMessageId, e.g. APPROVED has ordinal 3 but
         * byte 0x03 only by coincidence, while DECLINED has ordinal 5 and byte 0x07.
         */
        NA((byte) 0xFF, "N/A"),
        CARD_READ_OK((byte) 0x17, "CARD READ OK"),
        TRY_AGAIN((byte) 0x21, "TRY AGAIN"),
        APPROVED((byte) 0x03, "APPROVED"),
        APPROVED_SIGN((byte) 0x1A, "APPROVED - SIGN"),
        DECLINED((byte) 0x07, "DECLINED"),
        ERROR_OTHER_CARD((byte) 0x1C, "ERROR - OTHER CARD"),
        INSERT_CARD((byte) 0x1D, "INSERT CARD"),
        SEE_PHONE((byte) 0x20, "SEE PHONE"),
        AUTHORISING_WAIT((byte) 0x1B, "AUTHORISING - PLEASE WAIT"),
        CLEAR_DISPLAY((byte) 0x1E, "CLEAR DISPLAY"),
        NOT_ACCEPTED((byte) 0x0C, "NOT ACCEPTED");

        private byte messageIdCode;
        private String message = "";

        MessageId(byte messageIdCode, String message) {
            this.messageIdCode = messageIdCode;
            this.message = message;
        }

        /**
         * Get the Message Identifier Code.
         *
         * @return The Message Identifier Code.
         */
        public byte getMessageId() {
            return this.messageIdCode;
        }

        /**
         * Returns the message.
         * @return The message.
         */
        public String getMessage() {
            return this.message;
        }

    }

    /**
     * With these defaults a new instance serialises to 00 00 00 00 00 FF, the last byte coming
     * from MessageId.NA.
     */
    private L1_Error_Code l1Error = L1_Error_Code.OK;
    private L2_Error_Code l2Error = L2_Error_Code.OK;
    private L3_Error_Code l3Error = L3_Error_Code.OK;

    private short statusWord = 0;
    private MessageId messageId = MessageId.NA;

    /**
     * Prefixes every field line after the heading in toString with a line break and four spaces of
     * indent.
     */
    private String separator = "\n    ";

    /**
     * Creates a new instance of {@link ErrorIndication}.
     */
    public ErrorIndication() {
    }

    /**
     * Sets the L1 error code.
     */
    public final void setL1Error(L1_Error_Code l1Error) {
        // Resolves a class through ClassLookup and invokes its public static no-argument method b
        // before assigning; if the lookup or call throws, the exception is rethrown unchecked and
        // l1Error keeps its previous value.
        try {
            ((Class<?>) ClassLookup.resolve(6642, '\0', 38)).getMethod("b").invoke(null);
        } catch (Throwable reflectionError) {
            // An exception thrown inside b arrives wrapped in InvocationTargetException, so its
            // cause is rethrown to give callers the original exception; without a cause the
            // reflective error itself is thrown.
            Throwable cause = reflectionError.getCause();
            if (cause != null) {
                throw rethrow(cause);
            }
            throw rethrow(reflectionError);
        }
        this.l1Error = l1Error;
    }

    /**
     * Sets the L2 error code.
     */
    public final void setL2Error(L2_Error_Code l2Error) {
        // Same reflective call and rethrow handling as in setL1Error; l2Error changes only when
        // the call returns normally.
        try {
            ((Class<?>) ClassLookup.resolve(6642, '\0', 38)).getMethod("b").invoke(null);
        } catch (Throwable reflectionError) {
            Throwable cause = reflectionError.getCause();
            if (cause != null) {
                throw rethrow(cause);
            }
            throw rethrow(reflectionError);
        }
        this.l2Error = l2Error;
    }

    /**
     * Sets the L3 error code.
     */
    public final void setL3Error(L3_Error_Code l3Error) {
        // Same reflective call and rethrow handling as in setL1Error; l3Error changes only when
        // the call returns normally.
        try {
            ((Class<?>) ClassLookup.resolve(6642, '\0', 38)).getMethod("b").invoke(null);
        } catch (Throwable reflectionError) {
            Throwable cause = reflectionError.getCause();
            if (cause != null) {
                throw rethrow(cause);
            }
            throw rethrow(reflectionError);
        }
        this.l3Error = l3Error;
    }

    /**
     * Sets the status word.
     */
    public final void setStatusWord(short statusWord) {
        // Same reflective call as the other setters. Status words above 0x7FFF must be passed as a
        // negative short, e.g. (short) 0x9000 is -28672; toByteArray and toString mask the value
        // back to 0x9000.
        try {
            ((Class<?>) ClassLookup.resolve(6642, '\0', 38)).getMethod("b").invoke(null);
        } catch (Throwable reflectionError) {
            Throwable cause = reflectionError.getCause();
            if (cause != null) {
                throw rethrow(cause);
            }
            throw rethrow(reflectionError);
        }
        this.statusWord = statusWord;
    }

    /**
     * Sets the message identifier.
     */
    public final void setMessageId(MessageId messageId) {
        // Same reflective call and rethrow handling as in setL1Error; messageId changes only when
        // the call returns normally.
        try {
            ((Class<?>) ClassLookup.resolve(6642, '\0', 38)).getMethod("b").invoke(null);
        } catch (Throwable reflectionError) {
            Throwable cause = reflectionError.getCause();
            if (cause != null) {
                throw rethrow(cause);
            }
            throw rethrow(reflectionError);
        }
        this.messageId = messageId;
    }

    public final L1_Error_Code getL1Error() {
        return this.l1Error;
    }

    public final L2_Error_Code getL2Error() {
        return this.l2Error;
    }

    public final L3_Error_Code getL3Error() {
        return this.l3Error;
    }

    public final short getStatusWord() {
        return this.statusWord;
    }

    public final MessageId getMessageId() {
        return this.messageId;
    }

    /**
     * Fixed six-byte layout: L1, L2, L3, status word high byte, status word low byte, message
     * identifier.
     */
    private byte[] toByteArray() {
        byte[] value = new byte[6];
        value[0] = this.l1Error.getL1Error_Code();
        value[1] = this.l2Error.getL2Error_Code();
        value[2] = this.l3Error.getL3Error_Code();
        // The shift sign-extends negative shorts, so the mask is needed: for 0x9000, -28672 >> 8
        // is -112, and -112 & 0xFF gives 0x90.
        value[3] = (byte) ((this.statusWord >> 8) & 0xFF);
        // Keeps the low eight bits; for 0x9000 this byte is 0x00.
        value[4] = (byte) (this.statusWord & 0xFF);
        value[5] = this.messageId.getMessageId();
        return value;
    }

    /**
     * Return this object as a BER-TLV tag.
     *
     * @return This object as a BER-TLV tag.
     */
    public final BerTlv toTLV() {
        // A new Tag is built on every call; the value it wraps is always exactly six bytes from
        // toByteArray.
        Tag tag = new Tag(EmvTag.ERROR_INDICATION.getTag(), Tag.Format.b, 0, 6, "Error Indication");
        return new BerTlv(tag, new ByteArrayWrapper(toByteArray()));
    }

    /**
     * Debugging method that is invoked to return an Object as string representation.
     *
     * @return The String representation of this object for debugging purposes.
     */
    @Override
    public final String toString() {
        // Lists the same six bytes as hex, then the label of each field, each on its own indented
        // line.
        StringBuffer returnValue = new StringBuffer();
        returnValue.append("Error Indication:");
        returnValue.append(separator + "hex: " + ByteUtility.byteArrayToHexString(toByteArray()));
        returnValue.append(separator + "L1   = " + l1Error.getMessage());
        returnValue.append(separator + "L2   = " + l2Error.getMessage());
        returnValue.append(separator + "L3   = " + l3Error.getMessage());
        // The mask widens the short to an int without sign, so 0x9000 is passed as 36864 rather
        // than -28672.
        returnValue.append(separator + "SW12 = " + ByteUtility.numberToHexString(statusWord & 0xFFFF));
        returnValue.append(separator + "MSG  = " + messageId.getMessage());
        return returnValue.toString();
    }


    /**
     * The class implements Cloneable, so super.clone does not throw here; the shallow copy shares
     * enum constants and the separator string, which the shown code never changes, so later setter
     * calls on the copy leave the original untouched.
     */
    protected final ErrorIndication copy() throws CloneNotSupportedException {
        return (ErrorIndication) super.clone();
    }

    /**
     * Delegates to copy, which DiscretionaryData calls directly when it copies its error
     * indication.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return copy();
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so a checked exception passes through without being
        // declared; the RuntimeException return type lets callers write throw rethrow(...) so the
        // compiler treats the branch as ending.
        throw (T) thrown;
    }
}
