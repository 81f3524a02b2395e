package com.sylatix.terminalsdk.internal;

/**
 * Feistel cipher over four 16-bit chars, using the S-boxes held by {@link CipherState}.
 */
public class KeyedBlockCipher {

    /**
     * Will encrypt or decrypt a block. This function performs 16 rounds of the Feistel Network
     * @param block 4 - 16 bit values that represent the input text
     * @param key Key for bit operations
     * @param encrypt True if encrypting, False if decrypting
     * @return The two transcoded 32-bit halves
     */
    public static int[] processBlock(char[] block, int[] key, boolean encrypt) {
        //combine text blocks into a 32-bit int
        int a = (block[0] << 16) + block[1];
        int b = (block[2] << 16) + block[3];

        //if decrypting, key must be reversed
        if(!encrypt) reverseKey(key);

        //actual operation of a feistel network over 16 rounds
        for(int n=0; n<16; n++){
            int saveA = a ^ key[n];

            a = roundFunction(saveA) ^ b;

            b = saveA;
        }

        //finish the swap and the whitening
        int resultA = a ^ key[16];
        int resultB = b ^ key[17];

        // store the outputs to the array
        int[] output = {resultB, resultA};
        block[0] = (char)(resultB >>> 16);
        block[1] = (char)(resultB);
        block[2] = (char)(resultA >>> 16);
        block[3] = (char)(resultA);

        // reverse the key back to its initial state for next usage
        if(!encrypt) reverseKey(key);

		return output;
    }

    private static void reverseKey(int[] key){
        for(int i=0; i<key.length/2; i++){
            int temp = key[i];
            key[i] = key[key.length - i - 1];
            key[key.length - i - 1] = temp;
        }
    }

    private static int roundFunction(int value) {

        //S-box lookup tables
        CipherState cipherState = CipherState.instance;
        return ((0
                    +cipherState.tables[0][value >>> 24]
                    +cipherState.tables[1][0xff & (value >>> 16)])
                    ^cipherState.tables[2][0xff & (value >>> 8)])
                    +cipherState.tables[3][0xff & (value)];
    }
}
