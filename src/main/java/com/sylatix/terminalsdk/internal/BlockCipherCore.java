package com.sylatix.terminalsdk.internal;

public class BlockCipherCore {

  /**
    ROUND FUNCTION
 **/

    /**
     * Round function that will be applied once per round to half the input.
     * @param value half-sized input data
     * @param a the four S-boxes
     * @return output of the round function
     */
    private static int round(int value, int[][] a) {
        return ((0
                + a[0][value >>> 24]
                + a[1][0xff & (value >>> 16)])
                ^ a[2][0xff & (value >>> 8)])
                + a[3][0xff & (value)];
    }

    /**
     * Encrypt or decrypt a 64-bit input via the given number of rounds of a Feistel network
     *
     * @param a 32-bit half of the input
     * @param b 32-bit half of the input
     * @param encrypt True if encrypting, False if decrypting
     * @param rounds Number of rounds
     * @param key Key for encryption.
     * @param s_boxes S-boxes for round function
     * @param result the output will be written here
     */
    public static void feistelCrypt(int a, int b, boolean encrypt, int rounds, int key[], int[][]s_boxes, int result[]) {

        //if decrypting, key must be reversed
        if(!encrypt) reverseKey(key);

        //actual operation of a feistel network over the given rounds
        for(int n=0; n<rounds; n++){
            int saveA = a ^ key[n];

            a = round(saveA, s_boxes) ^ b;

            b = saveA;
        }

        //finish the swap and the whitening
        int resultA = a ^ key[key.length-2];
        int resultB = b ^ key[key.length-1];

        // if decrypting the reversed key is put back in its initial state
        if(!encrypt) reverseKey(key);

        result[0]=resultB;
        result[1]=resultA;
    }

    private static void reverseKey(int key[]){
        for(int i=0; i<key.length/2; i++){
            int temp = key[i];
            key[i] = key[key.length - i - 1];
            key[key.length - i - 1] = temp;
        }
    }
}
