package com.sylatix.terminalsdk.internal;

public class SeedGenerator {
	// up to S[3]
	static long[] createSeedState(int p1, int p2) {
		long[] siv = new long[4];
		// The two ints are joined as unsigned values into one 64-bit seed, with p1 in the high
		// half.
		siv[0] = ((p1 & 0xffffffffL) << 32) | (p2 & 0xffffffffL);
		
		for (int i = 1; i < siv.length; i++) {
			// Each following entry depends on the previous one and on its index, so the four
			// values differ even when the seed is zero.
			siv[i] = nextSeed(siv[i - 1], i);
		}
		
		return siv;
	}

	private static long nextSeed(long seedBase, int seedBasePos) {
		return mixSeed(seedBase, 0x6C078965, 30, seedBasePos);
	}
	
	private static long mixSeed(long seedBase, long multiplier, int shift, int i) {
		return multiplier * (seedBase ^ seedBase >> shift) + i;
	}
	
	static void advanceState(long[] iv, long[] xi, int pos) {
		// The ring of four words is indexed modulo 4, so pos may grow without bound; newWord is the
		// remainder modulo 0x7FFFFFFF.
		long seedState = (0x7FFFFDCDL * iv[pos % 4]) + xi[(pos + 2) % 4];
		
		long newWord = seedState % 0x7FFFFFFF;
		
		// The carry uses iv at (pos + 3) % 4 before that slot is overwritten on the next line, so
		// these two lines must stay in this order.
		xi[(pos + 3) % 4] = ((0x7FFFFDCDL * iv[(pos + 3) % 4]) + xi[(pos + 2) % 4]) / 0x7FFFFFFF;
		iv[(pos + 3) % 4] = newWord;
	}
}
