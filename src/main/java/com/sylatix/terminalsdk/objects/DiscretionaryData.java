package com.sylatix.terminalsdk.objects;

import com.sylatix.terminalsdk.emv.Tag;
import com.sylatix.terminalsdk.internal.ClassLookup;
import com.sylatix.terminalsdk.internal.EmvTag;
import com.sylatix.terminalsdk.iso8825.BerTlv;
import com.sylatix.terminalsdk.utility.ByteArrayWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This class contains the discretionary data: error indication, torn record and additional TLVs
 *
 */
public final class DiscretionaryData {
    private ErrorIndication errorIndication;
    private TornRecord tornRecord;
    /**
     * Holds extra TLVs in insertion order; serialize writes them out in that same order.
     */
    private ArrayList<BerTlv> additionalInformation = new ArrayList<BerTlv>();

    /**
     * Primary list of EMV tags for discretionary data
     */
    public static final EmvTag[] primaryTags = {
            EmvTag.LEADING_TAG,
            EmvTag.PRIMARY_SECOND_TAG,
            EmvTag.PRIMARY_THIRD_TAG,
            EmvTag.PRIMARY_FOURTH_TAG,
            EmvTag.PRIMARY_FIFTH_TAG,
            EmvTag.PRIMARY_SIXTH_TAG,
            EmvTag.PRIMARY_SEVENTH_TAG,
            EmvTag.PRIMARY_EIGHTH_TAG,
            EmvTag.SHARED_TAG
    };

    /**
     * Secondary list of EMV tags for discretionary data
     */
    public final static EmvTag[] secondaryTags = {
            EmvTag.LEADING_TAG,
            EmvTag.SECONDARY_SECOND_TAG,
            EmvTag.SECONDARY_THIRD_TAG,
            EmvTag.SHARED_TAG,
    };

    /**
     * Tertiary list of EMV tags for discretionary data
     */
    public final static EmvTag[] tertiaryTags = {
            EmvTag.PRIMARY_SECOND_TAG,
            EmvTag.SHARED_TAG,
            EmvTag.TERTIARY_THIRD_TAG,
            EmvTag.TERTIARY_FOURTH_TAG,
            EmvTag.TERTIARY_FIFTH_TAG
    };

    /**
     * Creates a new instance of {@link DiscretionaryData}.
     */
    public DiscretionaryData() {
    }

    public final void initialise() {
        // Drops all added TLVs by replacing the list, so a list obtained earlier from
        // getAdditionalInformation keeps its old content.
        additionalInformation = new ArrayList<BerTlv>();
    }

    public final void setErrorIndication(ErrorIndication errorIndication) {
        this.errorIndication = errorIndication;
    }

    public final void setTornRecord(TornRecord tornRecord) {
        this.tornRecord = tornRecord;
    }

    public final void addContent(BerTlv tlv) {
        // Duplicates are not checked; adding the same tag twice writes it twice.
        this.additionalInformation.add(tlv);
    }

    /**
     * Get the ErrorIndication
     *
     * @return The ErrorIndication if present, otherwise <code>null</code>
     */
    public final ErrorIndication getErrorIndication() {
        return errorIndication;
    }

    /**
     * Get the torn transaction record if present
     *
     * @return The torn transaction record if present, otherwise <code>null</code>
     */
    public final TornRecord getTornRecord() {
        return tornRecord;
    }

    /**
     * Get additional discretionary data, tags other than the ErrorIndication
     *
     * @return The additional discretionary data
     */
    public final ArrayList<BerTlv> getAdditionalInformation() {
        // Returns the live list, so changes made by the caller alter what is serialized.
        return additionalInformation;
    }

    private byte[] serialize() {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        try {
            // Output order is fixed: error indication first, then additional TLVs, then the torn
            // record; absent parts are skipped, so an empty object gives zero bytes.
            if (errorIndication != null) {
                outStream.write(errorIndication.toTLV().toByteArray());
            }

            for (BerTlv tag : additionalInformation) {
                outStream.write(tag.toByteArray());
            }

            if (tornRecord != null) {
                outStream.write(tornRecord.toTlv().toByteArray());
            }
            return outStream.toByteArray();
        } catch (IOException e) {
            // Log the failure through the reflectively loaded logger
            try {
                ((Class<?>) ClassLookup.resolve(6642, '\0', 38)).getMethod("d", String.class)
                        .invoke(null, "IoException encountered while invoking DiscretionaryData.toByteStream");
            } catch (Throwable reflectionError) {
                // The reflective call wraps failures; the underlying cause is rethrown unchecked
                // when present so the real error surfaces.
                Throwable cause = reflectionError.getCause();
                if (cause != null) {
                    throw rethrow(cause);
                }
                throw rethrow(reflectionError);
            }
            // If the write fails and the logging call returns normally, an empty value is produced
            // instead of partial data.
            return new byte[0];
        }
    }

    /**
     * Return this object as a BER-TLV tag.
     *
     * @return This object as a BER-TLV tag.
     */
    public final BerTlv toTLV() {
        // The tag allows a value length from 8 to 0x1FE bytes (510).
        Tag tag = new Tag(EmvTag.DISCRETIONARY_DATA.getTag(), Tag.Format.b, 8, 0x1FE, "Discretionary Data");
        return new BerTlv(tag, new ByteArrayWrapper(serialize()));
    }

    /**
     * Debugging method that is invoked to return an Object as string representation.
     *
     * @return The String representation of this object for debugging purposes.
     */
    @Override
    public final String toString() {
        StringBuffer returnValue = new StringBuffer();
        returnValue.append("Discretionary Data:\n");
        for (final BerTlv tag : additionalInformation) {
            returnValue.append(tag.toIndentedString(1));
        }

        if (errorIndication != null) {
            returnValue.append(errorIndication.toString() + "\n");
        }
        if (tornRecord != null) {
            returnValue.append(tornRecord.toString());
        }

        return returnValue.toString();
    }

    protected final DiscretionaryData copy() throws CloneNotSupportedException {
        DiscretionaryData dd = new DiscretionaryData();
        if (errorIndication != null) {
            dd.setErrorIndication(errorIndication.copy());
        }
        if (tornRecord != null) {
            dd.setTornRecord(tornRecord.clone());
        }
        for (BerTlv content : additionalInformation) {
            dd.addContent(content.clone());
        }
        return dd;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return copy();
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception escape without a throws clause; the declared
        // return type lets callers write "throw rethrow(...)".
        throw (T) thrown;
    }
}
