package com.sylatix.terminalsdk.internal;

public class IntMath {

    /**
     * @param a Dividend
     * @param b Divisor
     * @return Quotient of A and B
     */
    public static int divide(int a, int b){
		return a/b;
	}

    /**
     * @param a Dividend
     * @param b Divisor
     * @return Modulo of A and B
     */
    public static int modulo(int a, int b){
		return a%b;
	}

    /**
     * @param a Multiplier
     * @param k Addend
     * @param b Multiplicand
     * @return Addition of the product of A and B and K
     */
    public static int multiplyAdd(int a, int k, int b){
		return a*b+k;
	}

    /**
     * @param a Current
     * @param b Max bound
     * @return Modulo of A - 1 and B
     */
    public static int previousIndex(int a, int b){
		return (a+b-1)%b;
	}
}
