package com.sylatix.terminalsdk.internal;

/**
 * Permutes chars based on a bit mask: chars whose bit is set fill the first four
 * slots, the remaining chars follow.
 */
public class CharPermutation {

    public static char[] permute(long bitMask, char[] a){
        char[] b = new char[a.length];

        long bit;
        int idxA=0, idxB=4;

        for(int i=0; i<a.length; i++){

            bit = bitMask >>> i;
            bit &= 1;

            if(bit==1 && idxA < 4 || idxB >= b.length) {
                b[idxA++] = a[i];
            } else {
                b[idxB++] = a[i];
            }
        }

        return b;
    }
}
