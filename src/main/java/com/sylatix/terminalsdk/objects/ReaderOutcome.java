/*
 * Gathers what a reader produces at the end of a transaction: an OutcomeParameterSet, a data
 * record, discretionary data, user interface data and a list of extra TLVs. The outcome parameter
 * set's flags decide which other parts count as present, and the guarded getters, toTlv and
 * toString consult them before touching a part. Setters ignore null, so a part keeps its earlier
 * value and the outcome parameter set is never null. A getter asked for a part whose flag is clear
 * passes a message to report and returns an empty placeholder instead.
 */
package com.sylatix.terminalsdk.objects;

import com.sylatix.terminalsdk.emv.Tag;
import com.sylatix.terminalsdk.internal.ClassLookup;
import com.sylatix.terminalsdk.internal.EmvTag;
import com.sylatix.terminalsdk.iso8825.BerTlv;
import com.sylatix.terminalsdk.iso8825.TlvList;
import com.sylatix.terminalsdk.utility.TLVUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

@SuppressWarnings({"UnusedDeclaration", "RedundantThrows", "WeakerAccess"})
public final class ReaderOutcome {

    private OutcomeParameterSet outcomeParameterSet = new OutcomeParameterSet();
    private BerTlv dataRecord;
    private DiscretionaryData discretionaryData;
    private UserInterfaceData userInterfaceData;
    // Extra TLVs sit outside the flag checks; toTlv and toString always include them, last.
    private TlvList extraData = new TlvList("Extra Data List", new ArrayList<BerTlv>());

    public final void setOutcomeParameterSet(OutcomeParameterSet outcomeParameterSet) {
        if (outcomeParameterSet != null)
            this.outcomeParameterSet = outcomeParameterSet;
    }

    public final void setDataRecord(BerTlv dataRecord) {
        if (dataRecord != null)
            this.dataRecord = dataRecord;
    }

    public final void setDiscretionaryData(DiscretionaryData discretionaryData) {
        if (discretionaryData != null)
            this.discretionaryData = discretionaryData;
    }

    public final void setUIRD(UserInterfaceData userInterfaceData) {
        if (userInterfaceData != null)
            this.userInterfaceData = userInterfaceData;
    }

    public final void addAdditionalData(BerTlv tlv) {
        extraData.addTLVtoList(tlv);
    }

    public final OutcomeParameterSet getOutcomeParameterSet() {
        return outcomeParameterSet;
    }

    // Re-parses the data record's raw bytes into its inner TLV objects; with the flag clear it
    // reports and returns a new empty list.
    public final ArrayList<BerTlv> getDataRecordContents() {
        if (outcomeParameterSet.isDataRecordPresent()) {
            return TLVUtility.conditionalTlvParsing(dataRecord.getRawBytes().getBytes(), ContentType.TLV, "-", false);
        } else {
            report("e", "Trying to get Data Record contents, when Data Record is not present");
        }
        return new ArrayList<BerTlv>();
    }

    public final BerTlv getDataRecordTlv() {
        if (outcomeParameterSet.isDataRecordPresent()) {
            return dataRecord;
        } else {
            report("e", "Trying to get Data Record, when Data Record is not present");
        }
        // The fallback is an empty TLV under the DATA_RECORD tag, so callers still get a tagged
        // object.
        return new BerTlv(new Tag(EmvTag.DATA_RECORD.getTag(), Tag.Format.b, 0, 1, "DataRecord"));
    }

    public final DiscretionaryData getDiscretionaryData() {
        if (outcomeParameterSet.isDiscretionaryDataPresent()) {
            return discretionaryData;
        }
        DiscretionaryData placeholder = new DiscretionaryData();
        placeholder.setErrorIndication(new ErrorIndication());
        report("e", "Trying to get Discretionary Data, when none is present");
        return placeholder;
    }

    public final UserInterfaceData getUserInterfaceData() {
        // Either UI flag is enough to return the stored object as it is.
        if (outcomeParameterSet.isUIRequestedOnOutcome() || outcomeParameterSet.isUIRequestedOnRestart()) {
            return userInterfaceData;
        } else {
            report("e", "Tried to get User Interface Data when none present");
        }
        return new UserInterfaceData();
    }

    public final ArrayList<BerTlv> getAdditionalInformation() {
        return extraData.getListOfBerTlv();
    }

    public final byte[] getAdditionalInformationBytes() {
        return extraData.toByteArray();
    }

    // OutputStream declares write(byte[]) as throwing IOException. If it does throw, the partial
    // output is dropped and, after report, an empty array is returned.
    public final byte[] toByteArray() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            for (BerTlv tlv : toTlv()) {
                baos.write(tlv.toByteArray());
            }
        } catch (IOException e) {
            report("d", "I/O Exception encountered while invoking ReaderOutcome.toByteArray");
            return new byte[0];
        }
        return baos.toByteArray();
    }

    // The order is fixed: the outcome parameter set first, then the data record and discretionary
    // data only when each is both flagged and set, then every extra TLV; user interface data is
    // never part of this list.
    public final ArrayList<BerTlv> toTlv() {
        ArrayList<BerTlv> contents = new ArrayList<BerTlv>();

        contents.add(outcomeParameterSet.toTlv());
        if (outcomeParameterSet.isDataRecordPresent() && dataRecord != null) {
            contents.add(dataRecord);
        }
        if (outcomeParameterSet.isDiscretionaryDataPresent() && discretionaryData != null) {
            contents.add(discretionaryData.toTLV());
        }
        contents.addAll(extraData.getListOfBerTlv());
        return contents;
    }

    @Override
    public final String toString() {
        StringBuffer sbDebugStr = new StringBuffer();

        // Each section below is printed only when its flag is set; a part that is flagged but
        // unset produces a report call instead of text.
        sbDebugStr.append(outcomeParameterSet.toString() + "\n");
        if (outcomeParameterSet.isDataRecordPresent()) {
            if (dataRecord != null) {
                sbDebugStr.append("Data Record:\n");
                for (BerTlv tlv : getDataRecordContents()) {
                    sbDebugStr.append(tlv.toIndentedString(1));
                }
            } else {
                report("e", "Data Record is not populated in Reader Outcome");
            }
        }

        if (outcomeParameterSet.isDiscretionaryDataPresent()) {
            if (discretionaryData != null) {
                sbDebugStr.append(discretionaryData.toString() + "\n");
            } else {
                report("e", "Discretionary Data is not populated in Reader Outcome");
            }
        }

        if (outcomeParameterSet.isUIRequestedOnOutcome() ||
                outcomeParameterSet.isUIRequestedOnRestart()) {
            if (userInterfaceData != null) {
                sbDebugStr.append(userInterfaceData.toString() + "\n");
            } else {
                report("e", "User Interface Request Data is not populated in Reader Outcome");
            }
        }
        sbDebugStr.append(extraData.toString());
        return sbDebugStr.toString();
    }

    // Gives only the outcome parameter set's text, without the record, discretionary, UI or extra
    // data that toString adds.
    public final String getTransactionSummary() {
        return outcomeParameterSet.toString();
    }

    /**
     * Invokes the named static String method of the class resolved through ClassLookup,
     * rethrowing the original exception of the invoked method.
     */
    @SuppressWarnings("unchecked")
    private static void report(String methodName, String message) {
        // Anything thrown here propagates into the getter that called report, so that getter's
        // placeholder return is skipped.
        try {
            ((Class) ClassLookup.resolve(6642, '\0', 38)).getMethod(methodName, String.class)
                    .invoke(null, new Object[]{message});
        } catch (Throwable e) {
            Throwable cause = e.getCause();
            throw sneakyThrow(cause != null ? cause : e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
