package com.sylatix.terminalsdk.utility;

import com.sylatix.terminalsdk.emv.Tag;
import com.sylatix.terminalsdk.exception.ExceptionCode;
import com.sylatix.terminalsdk.exception.LibraryUncheckedException;
import com.sylatix.terminalsdk.internal.ResourceTagRegistry;
import com.sylatix.terminalsdk.internal.SdkLog;
import com.sylatix.terminalsdk.iso8825.BerTlv;
import com.sylatix.terminalsdk.objects.ContentType;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Parses BER-TLV data and tag lists, and encodes TLV lists.
 */
public final class TLVUtility {

    /**
     * Parses data into a list: BerTlvs for {@link ContentType#TLV} (constructed ones hold their
     * parsed children), Tags for {@link ContentType#TDO}. No data gives null.
     *
     * @param template name of the template the data stands in
     */
    public static <T> ArrayList<T> parseTlv(byte[] data, ContentType type, String template) {
        // Parses nested templates all the way down.
        return conditionalTlvParsing(data, type, template, true);
    }

    /**
     * As {@link #parseTlv}; with parseChildren false the children of a constructed tlv are kept
     * as primitive tlvs and not parsed further.
     */
    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> conditionalTlvParsing(byte[] data, ContentType type, String template,
            boolean parseChildren) {
        // Null data gives null, while an empty array gives an empty list.
        if (data == null) {
            return null;
        }
        SdkLog.logTlvParsing(template + " " + ByteUtility.byteArrayToHexString(data));
        ArrayList<Object> result = new ArrayList<Object>();
        // The position is held in a one-element array so readTag and readLength can advance it.
        int[] position = {0};
        while (position[0] < data.length) {
            // Padding between data objects
            if (data[position[0]] == 0x00) {
                position[0]++;
                continue;
            }
            byte[] tagBytes = readTag(data, position);
            Tag tag = lookupTag(tagBytes);
            // A tag list has no lengths or values, so the next byte starts the next tag.
            if (type == ContentType.TDO) {
                result.add(tag);
                continue;
            }
            byte[] lengthBytes = readLength(data, position);
            int length = lengthOf(lengthBytes);
            // A length beyond the remaining bytes throws X6F45; example: 5A08 followed by only
            // four bytes.
            if (length > data.length - position[0]) {
                throw new LibraryUncheckedException(ExceptionCode.X6F45);
            }
            byte[] value = ByteUtility.getSubByteArray(data, position[0], length);
            position[0] += length;
            ByteArrayWrapper raw = new ByteArrayWrapper(value);
            // Bit 6 (0x20) of the first tag byte marks a constructed object, whose value is itself
            // TLV data.
            if ((tagBytes[0] & 0x20) != 0) {
                ArrayList<BerTlv> children = new ArrayList<BerTlv>();
                if (parseChildren) {
                    children = conditionalTlvParsing(value, ContentType.TLV, tag.getName(), true);
                } else {
                    // The children are still parsed fully, then rebuilt from their tag and bytes
                    // alone, so they carry no children.
                    for (Object child : conditionalTlvParsing(value, ContentType.TLV, tag.getName(), true)) {
                        BerTlv childTlv = (BerTlv) child;
                        children.add(new BerTlv(childTlv.getTagObject(), new ByteArrayWrapper(childTlv.getBytes())));
                    }
                }
                result.add(new BerTlv(tag, raw, lengthBytes, children, true));
            } else {
                // For a primitive object the raw value also serves as its content.
                result.add(new BerTlv(tag, raw, lengthBytes, raw, false));
            }
        }
        return (ArrayList<T>) result;
    }

    /** Encodes the tlvs one after another; for TDO only their tags. */
    public static byte[] formByteArrayFromTlvList(ArrayList<BerTlv> tlvs, ContentType type) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (BerTlv tlv : tlvs) {
            byte[] bytes = type == ContentType.TDO ? tlv.getTag() : tlv.toByteArray();
            out.write(bytes, 0, bytes.length);
        }
        return out.toByteArray();
    }

    private static byte[] readTag(byte[] data, int[] position) {
        int start = position[0];
        int end = start + 1;
        // When the low five bits of the first byte are all ones, the tag number continues in the
        // following bytes.
        if ((data[start] & 0x1F) == 0x1F) {
            // Subsequent bytes follow while bit 8 is set
            while (end < data.length && (data[end] & 0x80) != 0) {
                end++;
            }
            // This takes in the last subsequent byte, the one with bit 8 clear; example: 9F 17
            // ends after 17.
            end++;
        }
        // A tag that runs past the data or exceeds four bytes throws X6F43.
        if (end > data.length || end - start > 4) {
            throw new LibraryUncheckedException(ExceptionCode.X6F43);
        }
        position[0] = end;
        return ByteUtility.getSubByteArray(data, start, end - start);
    }

    private static byte[] readLength(byte[] data, int[] position) {
        if (position[0] >= data.length) {
            throw new LibraryUncheckedException(ExceptionCode.X6F44);
        }
        int start = position[0];
        // Below 0x80 the byte is the length itself; otherwise its low seven bits count the length
        // bytes that follow.
        int size = (data[start] & 0x80) == 0 ? 1 : 1 + (data[start] & 0x7F);
        // At most three length bytes follow the first one.
        if (size > 4 || start + size > data.length) {
            throw new LibraryUncheckedException(ExceptionCode.X6F44);
        }
        position[0] = start + size;
        return ByteUtility.getSubByteArray(data, start, size);
    }

    private static int lengthOf(byte[] lengthBytes) {
        if (lengthBytes.length == 1) {
            // The value is masked, so 0x7F gives 127 and the sign is never negative.
            return lengthBytes[0] & 0xFF;
        }
        return ByteUtility.byteArrayToInt(ByteUtility.getSubByteArray(lengthBytes, 1));
    }

    /** The tag of the dictionaries when one holds it, else a plain binary tag. */
    public static Tag lookupTag(byte[] tagBytes) {
        // The tag bytes read as one int are the key into the dictionaries; four bytes fit.
        int number = ByteUtility.byteArrayToInt(tagBytes);
        try {
            ResourceTagRegistry registry = ResourceTagRegistry.getInstance();
            // The dictionaries are searched in this order, and the first match wins.
            for (HashMap<Integer, Tag> tags : new HashMap[] {registry.getTagsPrimary(), registry.getTagsSecondary(),
                    registry.getTagsTertiary(), registry.getTagsQuaternary()}) {
                if (tags.containsKey(number)) {
                    // A clone is returned instead of the dictionary's own Tag.
                    return tags.get(number).clone();
                }
            }
        } catch (LibraryUncheckedException notInitialised) {
            // the dictionaries are read by initializeLibrary; before it every tag is plain
        }
        // A tag found in no dictionary gets format b and an empty name.
        return new Tag(tagBytes, Tag.Format.b, 0, 0xFFFF, "");
    }
}
