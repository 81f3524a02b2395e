/*
 * Holds a record's data objects keyed by integer tag and turns them into one TORN_RECORD TLV.
 * setDataObject stores a clone of each incoming TLV, toByteArray concatenates the stored
 * encodings, and toTlv wraps that result. Records are ordered by the Date that getDateTime gets
 * from the stored transaction date and authorised time through a method resolved with ClassLookup.
 * Exceptions from the reflective calls reach the caller unwrapped.
 */
package com.sylatix.terminalsdk.objects;

import com.sylatix.terminalsdk.emv.Tag;
import com.sylatix.terminalsdk.internal.ClassLookup;
import com.sylatix.terminalsdk.internal.EmvTag;
import com.sylatix.terminalsdk.iso8825.BerTlv;
import com.sylatix.terminalsdk.utility.ByteArrayWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

@SuppressWarnings({"UnusedDeclaration", "RedundantThrows", "WeakerAccess"})
public final class TornRecord implements Cloneable, Comparable<TornRecord> {

    // setDataObject accepts any tag, whether or not it appears in this list.
    public static final EmvTag[] tags =
            {
                    EmvTag.AMOUNT_AUTHORIZED,
                    EmvTag.CURRENCY_CODE,
                    EmvTag.APPLICATION_PAN,
                    EmvTag.APPLICATION_PAN_SEQUENCE_NUMBER,
                    EmvTag.AUTHORIZATION_CODE,
                    EmvTag.AUTHORIZATION_RESPONSE_CODE,
                    EmvTag.CDOL1_RELATED_DATA,
                    EmvTag.DRDOL_RELATED_DATA,
                    EmvTag.DS_SUMMARY_1,
                    EmvTag.IDS_STATUS,
                    EmvTag.DATA_TO_BE_RETURNED,
                    EmvTag.DRDOL,
                    EmvTag.ISSUER_ACTION_CODE_DEFAULT,
                    EmvTag.ISSUER_ACTION_CODE_DENIAL,
                    EmvTag.ISSUER_ACTION_CODE_ONLINE,
                    EmvTag.ISSUER_APPLICATION_DATA,
                    EmvTag.ISSUER_SCRIPT_1,
                    EmvTag.DATA_RETRIEVAL_REQUEST_TAG_LIST,
                    EmvTag.SHARED_HASHCODE_PRESENCE_INDICATOR,
                    EmvTag.TRANSACTION_DATE,
                    EmvTag.TIME_AUTHORIZED,
                    EmvTag.TERMINAL_CAPABILITIES,
                    EmvTag.TERMINAL_COUNTRY_CODE,
                    EmvTag.TRANSACTION_CURRENCY_CODE,
                    EmvTag.TRANSACTION_TYPE,
                    EmvTag.RELATED_DATA_LENGTH,
                    EmvTag.TERMINAL_VERIFICATION_RESULTS,
                    EmvTag.UNPREDICTABLE_NUMBER,
                    EmvTag.EXPIRY_DATE,
                    EmvTag.ERL
            };

    // There is one entry per tag number, so storing a second object with the same tag replaces the
    // first.
    private HashMap<Integer, BerTlv> dataObjects = new HashMap<Integer, BerTlv>();

    // The map holds the result of BerTlv.clone, not the caller's object; a null argument leaves
    // the map unchanged.
    public final void setDataObject(BerTlv dataObject) {
        if (dataObject != null) {
            this.dataObjects.put(dataObject.getNTag(), dataObject.clone());
        }
    }

    // Returns the live map, so callers can add or remove entries directly and bypass the cloning
    // in setDataObject.
    public final HashMap<Integer, BerTlv> getDataObjects() {
        return dataObjects;
    }

    // This and the other tag getters return null when that tag was never stored.
    public final BerTlv getApplicationPAN() {
        return dataObjects.get(EmvTag.APPLICATION_PAN.getIntTag());
    }

    public final BerTlv getApplicationPSN() {
        return dataObjects.get(EmvTag.APPLICATION_PAN_SEQUENCE_NUMBER.getIntTag());
    }

    public final BerTlv getDRDOLRelatedData() {
        return dataObjects.get(EmvTag.DRDOL_RELATED_DATA.getIntTag());
    }

    public final BerTlv getDSSummary1() {
        return dataObjects.get(EmvTag.DS_SUMMARY_1.getIntTag());
    }

    public final BerTlv getIDSStatus() {
        return dataObjects.get(EmvTag.IDS_STATUS.getIntTag());
    }

    private BerTlv getDateTlv() {
        return dataObjects.get(EmvTag.TRANSACTION_DATE.getIntTag());
    }

    private BerTlv getTimeTlv() {
        return dataObjects.get(EmvTag.TIME_AUTHORIZED.getIntTag());
    }

    @SuppressWarnings("unchecked")
    public final Date getDateTime() {
        BerTlv dateTlv = getDateTlv();
        BerTlv timeTlv = getTimeTlv();

        byte[] rawDate = null;
        byte[] rawTime = null;
        // Raw bytes are taken only when both date and time are stored; if either is missing, both
        // arguments stay null.
        if (dateTlv != null && timeTlv != null) {
            rawDate = dateTlv.getRawBytes().getBytes();
            rawTime = timeTlv.getRawBytes().getBytes();
        }
        // Date and time are combined by a static method of the class resolved through ClassLookup
        try {
            // The invoked method's exception comes wrapped with the real one as its cause, which
            // is rethrown unwrapped, so getDateTime, and with it compareTo, may throw checked
            // exceptions.
            return (Date) ((Class) ClassLookup.resolve(6526, '\0', 38))
                    .getMethod("d", byte[].class, byte[].class)
                    .invoke(null, new Object[]{rawDate, rawTime});
        } catch (Throwable e) {
            Throwable cause = e.getCause();
            throw sneakyThrow(cause != null ? cause : e);
        }
    }

    public final byte[] toByteArray() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Bytes follow HashMap iteration order, not the order objects were stored; an element
        // whose encoding fails is reported and skipped while the rest are still written.
        for (BerTlv tlv : dataObjects.values()) {
            try {
                baos.write(tlv.toByteArray());
            } catch (IOException e) {
                report("e", "Failed to process some of the elements of Torn Record");
            }
        }
        return baos.toByteArray();
    }

    // The value is the concatenation from toByteArray, so a record with no objects gives an empty
    // value.
    public final BerTlv toTlv() {
        Tag t = new Tag(EmvTag.TORN_RECORD.getTag(), Tag.Format.b, 0, 255, "Torn Record");
        return new BerTlv(t, new ByteArrayWrapper(this.toByteArray()));
    }

    @Override
    public final String toString() {
        StringBuffer sbDebugStr = new StringBuffer();
        sbDebugStr.append("Torn Record : \n");
        for (BerTlv tlv : dataObjects.values()) {
            sbDebugStr.append(tlv.toIndentedString(1));
        }
        return sbDebugStr.toString();
    }

    @Override
    @SuppressWarnings("unchecked")
    public final TornRecord clone() {
        try {
            TornRecord clonedObject = (TornRecord) super.clone();
            // The map is copied so entries can change independently, but both records share the
            // same BerTlv objects.
            clonedObject.dataObjects = (HashMap<Integer, BerTlv>) dataObjects.clone();
            return clonedObject;
        } catch (CloneNotSupportedException e) {
            // This will never happen as Cloneable Interface is implemented
            report("d", "Cloning of Torn Record Failed: Returing uncloned object reference");
        }
        return this;
    }

    @Override
    public final int compareTo(TornRecord other) {
        // Sorting with this comparison puts records in ascending Date order, earliest first.
        return this.getDateTime().compareTo(other.getDateTime());
    }

    /**
     * Invokes the named static String method of the class resolved through ClassLookup,
     * rethrowing the original exception of the invoked method.
     */
    @SuppressWarnings("unchecked")
    private static void report(String methodName, String message) {
        // Anything thrown here escapes from toByteArray or clone, ending their loop or fallback at
        // that point.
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
