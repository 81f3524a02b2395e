package com.sylatix.terminalsdk.internal;

public class MixFunction {

    /**
     * Mixes the cipher state with the key chars.
     * @param state Current Cipher State
     * @param key Key chars
     * @param i State Index
     */
    public static void mixState(char[] state, char[] key, int i){
        int op1;

        //Mix state & key together, reduced mod 65535
        op1 = state[i%4]*32718;

        //Mix again
        op1 += key[(i+2)%4];
        op1 %= 65535;

        //Update key
        key[(i+3)%4] = (char)((state[(i+3)%4]*32718 + key[(i+2)%4]) / 65535);

        //Update state
        state[(i+3)%4] = (char)op1;
    }
}
