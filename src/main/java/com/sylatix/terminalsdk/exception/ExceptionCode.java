/*
 * Lists the library's error codes, each paired with a numeric value. getCode turns that value into
 * hex text, which the library exception classes use as their message.
 */
package com.sylatix.terminalsdk.exception;

public enum ExceptionCode {

    /**
     * Declaration order does not follow the numeric values, since X0105 comes before x0104, so
     * ordinal() and compareTo cannot be used to compare code values.
     */
    X0101 (0x0101), X0102 (0x0102), X0103 (0x0103), X0105 (0x0105), x0104 (0x0104), X0111(0x0111),
    X0120 (0x0120), X0121 (0x0121), X0122 (0x0122), X0123 (0x0123), X0124(0x0124), X0125 (0x0125),X0126 (0x0126), X0127(0x0127),X0128 (0x0128), X0129 (0x0129), X012A(0x012A),
    X012B(0X012B),X012C(0X012C),X012D(0X012D),X012E(0X012E),X012F(0X012F), X0132(0X0132),X0133(0X0133),x0142(0X0142),x0143(0X0143),X1DD1(0X1DD1), X1DD2(0X1DD2), XCA00(0xCA00), XCA01(0xCA01), XCA02(0xCA02), XCA03(0xCA03),
    XCA04(0xCA04),XCA05(0xCA05), XCA11(0xCA11), XCA12(0xCA12), XCA13(0xCA13), XCA14(0xCA14), XCA15(0xCA15),
    XCA16(0xCA16), XCA17(0xCA17), XCA21(0xCA21), XCA22(0xCA22), XCA23(0xCA23), XCA24(0xCA24),
    XCA25(0xCA25), XCA26(0xCA26), XCA27(0xCA27), XCA31(0xCA31), XCA32(0xCA32), XCA33(0xCA33),
    XCA34(0XCA34), XCA35(0XCA35), XCA36(0XCA36), XCA37(0XCA37), XCE11(0xCE11), XCE12(0xCE12),
    XCE13(0xCE13), XCE14(0xCE14), XCE21(0xCE21), XCE22(0xCE22), XCE23(0xCE23), XCE24(0xCE24),
    X6F30(0x6F30), X6F31(0x6F31), X6F32(0x6F32), X6F41(0x6F41), X6F42(0x6F42), X6F43(0x6F43), X6F44(0x6F44),
    X6F45(0x6F45),
    X6F46(0x6F46), X6F47(0x6F47), X6F48(0x6F48), X6F49(0x6F49), X6F4A(0x6F4A), X6F52(0x6F52), X6F62(0x6F62),
    X6F63(0x6F63),
    X6F64(0x6F64), X6F65(0x6F65), X6F66(0x6F66), X6F67(0x6F67), X6F68(0x6F68), X6F00(0x6F00);

    int mNumericalCode;


    ExceptionCode(int numericalCode) {
        this.mNumericalCode = numericalCode;
    }

    /**
     *
     * @return the hexa display of code
     */
    public String getCode(){
        // Integer.toHexString gives lowercase digits with no prefix and no leading zeros. For
        // example, X0101 yields "101", XCA00 yields "ca00" and X1DD1 yields "1dd1".
        return Integer.toHexString(this.mNumericalCode);
    }
}
