package com.sylatix.terminalsdk.internal;

/**
 * The S-boxes of {@link KeyedBlockCipher}: four tables of 256 entries, all zero.
 */
final class CipherState {

    /**
     * One shared instance. Its tables are mutable arrays that every user sees.
     */
    static final CipherState instance = new CipherState();

    final int[][] tables = new int[4][256];
}
