/*
 * Holds the outcome fields of a transaction as enum choices, five flags and two one-byte timers,
 * and packs them into an eight-byte value. Setters fill the fields. toBytes lays them out one byte
 * per field, with the five flags sharing byte 4. toTlv and toString both call toBytes, so the tag
 * value and the debug hex are built the same way. Each nested enum pairs the code written into its
 * byte with the text toString prints, and report forwards a message to a static method resolved
 * through ClassLookup.
 */
package com.sylatix.terminalsdk.objects;

import com.sylatix.terminalsdk.emv.Tag;
import com.sylatix.terminalsdk.internal.ClassLookup;
import com.sylatix.terminalsdk.internal.EmvTag;
import com.sylatix.terminalsdk.iso8825.BerTlv;
import com.sylatix.terminalsdk.utility.ByteArrayWrapper;
import com.sylatix.terminalsdk.utility.ByteUtility;

/**
 * This class represents an Outcome Parameter Set object.
 */
@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public final class OutcomeParameterSet implements Cloneable {

    // Every enum field starts at its NA constant, whose code 0xF0 is what toBytes writes until a
    // setter picks another value.
    private Status status = Status.NA;
    private Start start = Start.NA;
    private CVM cvm = CVM.NA;
    private OnlineResponseData onlineResponseData = OnlineResponseData.NA;
    private boolean uiRequestedOnOutcomeStatus = false;
    private boolean uiRequestedOnRestartStatus = false;
    private boolean dataRecordStatus = false;
    private boolean discretionaryDataStatus = false;
    private boolean receiptStatus = false;
    private AlternateInterfacePreference alternateInterfacePreference = AlternateInterfacePreference.NA;
    // A short holds 0 to 255 without sign; the default 0xFF is printed as N/A by toString.
    private short fieldOffRequestHoldTime = 0xFF;
    // toString reads this in 100 ms units; the default 0 prints as 00, since only 0xFF prints as
    // N/A.
    private short removalTimeout = 0;

    public final void setStatus(Status status) {
        this.status = status;
    }

    public final void setStart(Start start) {
        this.start = start;
    }

    public final void setOnlineResponseData(OnlineResponseData onlineResponseData) {
        this.onlineResponseData = onlineResponseData;
    }

    public final void setUIRequestedOnOutcomeStatus(boolean status) {
        uiRequestedOnOutcomeStatus = status;
    }

    public final void setUIRequestedOnRestartStatus(boolean status) {
        uiRequestedOnRestartStatus = status;
    }

    public final void setDataRecordStatus(boolean status) {
        dataRecordStatus = status;
    }

    public final void setDiscretionaryDataStatus(boolean status) {
        this.discretionaryDataStatus = status;
    }

    public final void setReceiptStatus(boolean status) {
        this.receiptStatus = status;
    }

    // Only the low eight bits are kept, so 300 becomes 300 & 0xFF = 44 and -1 becomes 255, which
    // toString then shows as N/A.
    public final void setFieldOffRequestHoldTime(int holdTime) {
        fieldOffRequestHoldTime = (short) (holdTime & 0xFF);
    }

    public final void setCvm(CVM cvm) {
        this.cvm = cvm;
    }

    public final void setAlternateInterfacePreference(AlternateInterfacePreference alternateInterfacePreference) {
        this.alternateInterfacePreference = alternateInterfacePreference;
    }

    // Masked to the low eight bits like the hold time, so 256 is stored as 0.
    public final void setRemovalTimeout(int timeout) {
        removalTimeout = (short) (timeout & 0xff);
    }

    public final Status getStatus() {
        return status;
    }

    public final Start getStart() {
        return start;
    }

    public final OnlineResponseData getOnlineResponseData() {
        return onlineResponseData;
    }

    public final boolean isUIRequestedOnOutcome() {
        return uiRequestedOnOutcomeStatus;
    }

    public final boolean isUIRequestedOnRestart() {
        return uiRequestedOnRestartStatus;
    }

    public final boolean isDataRecordPresent() {
        return dataRecordStatus;
    }

    public final boolean isDiscretionaryDataPresent() {
        return discretionaryDataStatus;
    }

    public final boolean isReceiptRequired() {
        return receiptStatus;
    }

    public final int getFieldOffRequestHoldTime() {
        return fieldOffRequestHoldTime;
    }

    public final CVM getCvm() {
        return cvm;
    }

    public final AlternateInterfacePreference getAlternateInterfacePreference() {
        return alternateInterfacePreference;
    }

    public final int getRemovalTimeout() {
        return removalTimeout;
    }

    // Bytes 0 to 3 hold the status, start, online response data and CVM codes, byte 4 packs the
    // flags from bit 0x80 down to 0x08, and bytes 5 to 7 hold the interface preference, hold time
    // and removal timeout; with all defaults the result is F0 F0 F0 F0 00 F0 FF 00.
    private byte[] toBytes() {

        byte[] oPS = new byte[8];

        oPS[0] = (byte) (status.getStatus() & 0xFF);
        oPS[1] = (byte) (start.getStart() & 0xFF);
        oPS[2] = (byte) (onlineResponseData.getOnlineResponseData() & 0xFF);
        oPS[3] = (byte) (cvm.getCVM() & 0xFF);

        // The new array starts at zero, so OR-ing in each bit builds byte 4; UI on outcome plus
        // receipt gives 0x80 | 0x08 = 0x88, and the low three bits stay 0.
        oPS[4] |= uiRequestedOnOutcomeStatus ? 0x80 : 0x00;
        oPS[4] |= uiRequestedOnRestartStatus ? 0x40 : 0x00;
        oPS[4] |= dataRecordStatus ? 0x20 : 0x00;
        oPS[4] |= discretionaryDataStatus ? 0x10 : 0x00;
        oPS[4] |= receiptStatus ? 0x8 : 0x00;

        oPS[5] = (byte) (alternateInterfacePreference.getAlternateInterfacePreference() & 0xFF);
        if (fieldOffRequestHoldTime > 0xFF) {
            oPS[6] = (byte) 0xFF;
        } else {
            oPS[6] = (byte) (fieldOffRequestHoldTime & 0xFF);
        }
        oPS[7] = (byte) (removalTimeout & 0xFF);

        return oPS;
    }

    // Wraps the eight bytes from toBytes in a BerTlv under the OUTCOME_PARAMETER_SET tag with
    // binary format.
    public final BerTlv toTlv() {
        Tag t = new Tag(EmvTag.OUTCOME_PARAMETER_SET.getTag(), Tag.Format.b, 8, 8, "OutCome Parameter Set");
        return new BerTlv(t, new ByteArrayWrapper(toBytes()));
    }

    /**
     * Human readable description of the outcome parameters, for debugging.
     *
     * @return String form of the object
     */
    @Override
    public final String toString() {
        String separator = "\n    ";
        StringBuffer sbDebugStr = new StringBuffer();

        sbDebugStr.append("OutcomeParameterSet:");
        sbDebugStr.append(separator + "hex: " + ByteUtility.byteArrayToHexString(toBytes()));
        sbDebugStr.append(separator + "Status = " + status.getMessage());
        sbDebugStr.append(separator + "Start = " + start.getEntryPoint());
        sbDebugStr.append(separator + "Online Response Data = " + onlineResponseData.getDataType());
        sbDebugStr.append(separator + "CVM = " + cvm.message);

        sbDebugStr.append(separator + "UI Request On Outcome " + (uiRequestedOnOutcomeStatus ? "" : "Not ")
                + "Present");
        sbDebugStr.append(separator + "UI Request On Restart " + (uiRequestedOnRestartStatus ? "" : "Not ")
                + "Present");
        sbDebugStr.append(separator + "Data Record " + (dataRecordStatus ? "" : "Not ")
                + "Present");
        sbDebugStr.append(separator + "Discretionary Data " + (discretionaryDataStatus ? "" : "Not ")
                + "Present");
        sbDebugStr.append(separator + "Receipt = " + ((receiptStatus) ? "YES" : "N/A"));
        sbDebugStr.append(separator + "Alternative Interface Preference  = " + alternateInterfacePreference.label);

        // %02d prints the value in decimal padded to two digits, so 5 shows as 05; only 0xFF is
        // printed as N/A.
        sbDebugStr.append(separator
                + "Field Off Request = "
                + ((fieldOffRequestHoldTime == 0xFF) ? "N/A" : String.format("%02d", fieldOffRequestHoldTime)));
        sbDebugStr.append(separator
                + "Removal Timeout (in 100ms units) = "
                + ((removalTimeout == 0xFF) ? "N/A" : String.format("%02d", removalTimeout)));

        return sbDebugStr.toString();
    }

    // super.clone copies field by field; as every field is a primitive or an enum constant, the
    // copy shares no mutable state with this object.
    protected final OutcomeParameterSet copy() throws CloneNotSupportedException {
        return (OutcomeParameterSet) super.clone();
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * Invokes the named static String method of the class resolved through ClassLookup,
     * rethrowing the original exception of the invoked method.
     */
    @SuppressWarnings("unchecked")
    private static void report(String methodName, String message) {
        // A failure inside the invoked method arrives wrapped with the real exception as its
        // cause, which is unwrapped and rethrown; lookup errors without a cause, such as a missing
        // method, are rethrown as they are, so a caller never carries on after a failed report.
        try {
            ((Class) ClassLookup.resolve(6642, '\0', 38)).getMethod(methodName, String.class)
                    .invoke(null, new Object[]{message});
        } catch (Throwable e) {
            Throwable cause = e.getCause();
            throw sneakyThrow(cause != null ? cause : e);
        }
    }

    // T is inferred as an unchecked type at the call site, so any Throwable, checked or not,
    // leaves without a throws clause; the RuntimeException return type only lets callers write
    // throw sneakyThrow(...) so the compiler sees the path end, and the method never returns
    // normally.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // getStatus supplies the byte that toBytes writes at position 0, and getMessage the text for
    // toString.
    public enum Status {
        APPROVED(0x10, "APPROVED"),
        DECLINED(0x20, "DECLINED"),
        ONLINE_REQUEST(0x30, "ONLINE REQUEST"),
        END_APPLICATION(0x40, "END_APPLICATION"),
        SELECT_NEXT(0x50, "SELECT NEXT"),
        TRY_ANOTHER_INTERFACE(0x60, "TRY ANOTHER INTERFACE"),
        TRY_AGAIN(0x70, "TRY AGAIN"),
        NA(0xf0, "N/A");

        private final int code;
        private final String message;

        Status(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getStatus() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

    public enum Start {
        A(0x00, "A"),
        B(0x10, "B"),
        C(0x20, "C"),
        D(0x30, "D"),
        NA(0xf0, "N/A");

        private final int code;
        private final String entryPoint;

        Start(int code, String entryPoint) {
            this.code = code;
            this.entryPoint = entryPoint;
        }

        public int getStart() {
            return code;
        }

        public String getEntryPoint() {
            return entryPoint;
        }
    }

    public enum OnlineResponseData {
        EMV_DATA(0x10, "EMV DATA"),
        ANY(0x20, "ANY"),
        NA(0xf0, "N/A");

        private final int code;
        private final String dataType;

        OnlineResponseData(int code, String dataType) {
            this.code = code;
            this.dataType = dataType;
        }

        public int getOnlineResponseData() {
            return code;
        }

        public String getDataType() {
            return dataType;
        }
    }

    // Its code fills byte 3; the message field has no getter and is read directly by the outer
    // toString, as is the label of AlternateInterfacePreference.
    public enum CVM {
        NO_CVM(0x00, "NO CVM"),
        OBTAIN_SIGNATURE(0x10, "OBTAIN SIGNATURE"),
        ONLINE_PIN(0x20, "ONLINE PIN"),
        CONFIRMATION_CODE_VERIFIED(0x30, "CONFIRMATION CODE VERIFIED"),
        NA(0xf0, "N/A");

        private final int code;
        private final String message;

        CVM(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCVM() {
            return code;
        }

        /**
         * Returns the first constant whose code equals the byte, so (byte) 0x20 yields ONLINE_PIN.
         * The byte is sign-extended before comparing, so 0xF0 becomes -16 and matches no code.
         * Like any unknown value, it goes through report before NA is returned, and if report
         * throws, nothing is returned.
         */
        public static CVM cvmCodeOf(byte cvmCode) {
            for (CVM cvm : CVM.values()) {
                if (cvmCode == cvm.getCVM()) {
                    return cvm;
                }
            }
            report("e", "CVM: Requested CVM Code " + cvmCode + " not found. Returning CVM.NA");
            return NA;
        }
    }

    public enum AlternateInterfacePreference {
        CONTACT_CHIP(0x10, "CONTACT CHIP"),
        NA(0xf0, "N/A");

        private final int code;
        private final String label;

        AlternateInterfacePreference(int code, String label) {
            this.code = code;
            this.label = label;
        }

        public int getAlternateInterfacePreference() {
            return code;
        }
    }
}
