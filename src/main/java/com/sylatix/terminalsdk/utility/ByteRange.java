package com.sylatix.terminalsdk.utility;

/**
 * Range check and DES padding that {@link ByteUtility} reaches by reflection.
 */
public final class ByteRange {

    /** ISO 9797-1 method 2 padding: 0x80 followed by zeros. */
    public static final byte[] b = {(byte) 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /** True when data holds length bytes from offset. */
    public static boolean a(byte[] data, int offset, int length) {
        // Example: with 16-byte data, offset 8 and length 8 give true, but length 9 gives false.
        return data != null && offset >= 0 && length >= 0 && offset + length <= data.length;
    }
}
