package com.sylatix.terminalsdk.internal;

/**
 * Block decipher the given 32 bit block (two 16 bit words) in place using a
 * 64 bit key (four 16 bit words) over 16 rounds.
 *
 */
public class TeaCipher {

	public static void decipherBlock(char text[], char k0, char k1, char k2,
			char k3) {
		char y1 = text[0];
		char y2 = text[1];
		char DELTA = 0x9e37; // round constant
		char n = 16;
		// DELTA * 16 wraps modulo 2^16, so sum starts at the value the enciphering rounds would
		// have reached after sixteen additions of DELTA.
		char sum = (char)(DELTA * n);
		for (int i = 0; i < 16; i++) {
			// The rounds undo enciphering in reverse, so y2 is restored before y1, and each uses
			// the other half as it stood at that point.
			y2 -= (((y1 << 4) + k2) ^ (y1 + sum) ^ ((y1 >>> 5) + k3));
			y1 -= (((y2 << 4) + k0) ^ (y2 + sum) ^ ((y2 >>> 5) + k1));
			// adding the two's complement subtracts DELTA modulo 2^16
			sum += (char)(0xFFFF - DELTA + 1);
		}
		text[0] = y1;
		text[1] = y2;
	}

}
