package com.sylatix.terminalsdk.utility;

import java.util.Arrays;

/**
 * PIN blocks for the VERIFY command.
 */
public final class PINUtility {

    /** PIN block formats. */
    public enum PINFormat {
        /** Plaintext PIN block of EMV offline PIN verification: 2, PIN length, PIN digits, F padding. */
        ISO_FORMAT_2
    }

    /** The eight-byte PIN block of the PIN (4 to 12 digits) in the format. */
    public static byte[] buildPinBlock(String pin, PINFormat format) {
        // Sixteen nibbles make the eight-byte block; example: PIN 1234 gives 241234FFFFFFFFFF.
        char[] block = new char[16];
        Arrays.fill(block, 'F');
        block[0] = '2';
        // The length is a single hex digit, so 10 to 12 become a to c.
        block[1] = Integer.toHexString(pin.length()).charAt(0);
        pin.getChars(0, pin.length(), block, 2);
        return ByteUtility.hexStringToByteArray(new String(block));
    }
}
