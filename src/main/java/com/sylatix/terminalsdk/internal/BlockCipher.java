/*
 * Runs a Feistel network on a 64-bit block held as two ints, each round mixing through four S-box
 * lookups; decryption reverses the caller's subkey array in place and restores it afterwards.
 */
package com.sylatix.terminalsdk.internal;

public class BlockCipher {
	public static void crypt(int p1, int p2, boolean encrypt, int rounds, int[] subkeys, int[][] sBoxes, int[] output) {
		if (!encrypt) {
			reverseArray(subkeys);
		}
		
		for (int i = 0; i < rounds; i++) {
			int xor = p1 ^ subkeys[i];
			
			p1 = roundFunction(xor, sBoxes) ^ p2;
			p2 = xor;
		}

		// The final two subkeys whiten the halves, so subkeys needs at least rounds + 2 entries.
		p1 = p1 ^ subkeys[subkeys.length - 2];
		p2 = p2 ^ subkeys[subkeys.length - 1];

		if (!encrypt) {
			reverseArray(subkeys);
		}

		// Halves are stored swapped, undoing the last round's swap.
		output[0] = p2;
		output[1] = p1;
	}
	
	private static void reverseArray(int[] keysArray) {
		for (int i = 0; i < keysArray.length / 2; i++) {
			int tmp = keysArray[i];
			
			keysArray[i] = keysArray[keysArray.length - i - 1];
			keysArray[keysArray.length - i - 1] = tmp;
		}
	}

	private static int roundFunction(int p1, int[][] sBoxes) {
		return ((sBoxes[0][p1 >>> 24] + sBoxes[1][(p1 >>> 16) & 0xff] ^ sBoxes[2][(p1 >>> 8) & 0xff]) + sBoxes[3][(p1 & 0xff)]);
	}
}
