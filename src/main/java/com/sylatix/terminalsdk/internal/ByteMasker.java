/*
 * XORs input bytes with xorValue wherever the matching mask bit is set.
 */
package com.sylatix.terminalsdk.internal;

public class ByteMasker {
	public static void applyBitMask(byte[] input, byte xorValue, long mask) {
		for (int i = 0; i < input.length; i++) {
			// Long shifts use only the low six bits of i, so byte 64 reuses bit 0.
			if ((mask & (1L << i)) != 0L) {
				input[i] = (byte)(input[i] ^ xorValue);
			}
		}
	}
}
