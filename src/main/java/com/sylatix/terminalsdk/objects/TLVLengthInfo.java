/*
 * Keeps the raw length bytes of a TLV and the length value they encode, and prints both for TLV
 * dumps, with one "| " marker per indent level.
 */
package com.sylatix.terminalsdk.objects;

import com.sylatix.terminalsdk.utility.ByteUtility;

@SuppressWarnings({"WeakerAccess", "UnusedDeclaration"})
public final class TLVLengthInfo {

    private byte[] lengthBytes;
    private int expectedNumberOfBytes;

    public TLVLengthInfo(byte[] tlvlength) {
        lengthBytes = tlvlength;
        // With more than one byte the first is skipped and the rest are read as the length; a
        // single byte is read as it is.
        byte[] lengthValue = ByteUtility.getSubByteArray(lengthBytes, lengthBytes.length > 1 ? 1 : 0);
        expectedNumberOfBytes = ByteUtility.byteArrayToInt(lengthValue);
    }

    public final byte[] getLengthBytes() {
        return lengthBytes;
    }

    public final int getExpectedNumberOfBytes() {
        return expectedNumberOfBytes;
    }

    @Override
    public final String toString() {
        return toIndentedString(0);
    }

    public final String toIndentedString(final int indentLevel) {
        final String DATA_INDICATOR = "Length: 0x";
        final String INDIVIDUAL_INDENT_MARKER = "| ";

        StringBuffer indenter = new StringBuffer();
        for (int i = 0; i < indentLevel; i++) {
            indenter.append(INDIVIDUAL_INDENT_MARKER);
        }

        StringBuffer lengthInfo = new StringBuffer();
        lengthInfo.append(indenter);
        lengthInfo.append(DATA_INDICATOR + ByteUtility.byteArrayToHexString(lengthBytes) +
                " - n:" + expectedNumberOfBytes);
        // The note appears when three or more bytes encode a value below 128.
        if (lengthBytes.length > 2 && expectedNumberOfBytes < 128) {
            lengthInfo.append(" (Note: initial length byte not required)");
        }
        lengthInfo.append("\n");
        return lengthInfo.toString();
    }
}// End of class TLVLengthInfo
