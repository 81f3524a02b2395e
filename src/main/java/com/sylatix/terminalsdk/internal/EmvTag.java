/*
 * Lists the EMV data elements the library works with, each with its tag bytes, dictionary name,
 * value format and length range in bytes. The constructor decodes each hex tag once; getIntTag
 * packs the bytes into one int for comparing with BerTlv.getNTag, and toTag makes a new Tag with
 * no templates, block size 1 and no update sources. SessionController reads and writes its
 * transaction data by these ints.
 */
package com.sylatix.terminalsdk.internal;

import com.sylatix.terminalsdk.emv.Tag;
import com.sylatix.terminalsdk.utility.ByteUtility;

/**
 * The EMV data elements the library names: tag bytes, name, format and length range of each.
 */
public enum EmvTag {
    // Data record of an EMV-mode transaction
    AMOUNT_AUTHORIZED("9F02", "Amount, Authorised (Numeric)", Tag.Format.n, 6, 6),
    AMOUNT_OTHER("9F03", "Amount, Other (Numeric)", Tag.Format.n, 6, 6),
    APPLICATION_CRYPTOGRAM("9F26", "Application Cryptogram", Tag.Format.b, 8, 8),
    /**
     * YYMMDD in 3 bytes; the engine compares it with 9A to set the expiry bit of the TVR.
     */
    EXPIRY_DATE("5F24", "Application Expiration Date", Tag.Format.n, 3, 3),
    /**
     * The engine reads first-byte bits 0x40 SDA, 0x20 DDA and 0x01 CDA; a format 1 GPO response
     * gives these as its first 2 bytes.
     */
    APPLICATION_INTERCHANGE_PROFILE("82", "Application Interchange Profile", Tag.Format.b, 2, 2),
    APPLICATION_LABEL("50", "Application Label", Tag.Format.ans, 1, 16),
    APPLICATION_PAN("5A", "Application PAN", Tag.Format.cn, 1, 10),
    APPLICATION_PAN_SEQUENCE_NUMBER("5F34", "Application PAN Sequence Number", Tag.Format.n, 1, 1),
    APPLICATION_PREFERRED_NAME("9F12", "Application Preferred Name", Tag.Format.ans, 1, 16),
    APPLICATION_TRANSACTION_COUNTER("9F36", "Application Transaction Counter", Tag.Format.b, 2, 2),
    APPLICATION_USAGE_CONTROL("9F07", "Application Usage Control", Tag.Format.b, 2, 2),
    APPLICATION_VERSION_NUMBER_READER("9F09", "Application Version Number (Reader)", Tag.Format.b, 2, 2),
    /**
     * The engine's result comes from bits 0xC0: 0x40 approved, 0x80 online request, else declined.
     */
    CRYPTOGRAM_INFORMATION_DATA("9F27", "Cryptogram Information Data", Tag.Format.b, 1, 1),
    /**
     * Written as method rule, condition and result; before any CVM the engine stores 3F 00 00.
     */
    CVM_RESULTS("9F34", "CVM Results", Tag.Format.b, 3, 3),
    DF_NAME("84", "DF Name", Tag.Format.b, 5, 16),
    INTERFACE_DEVICE_SERIAL_NUMBER("9F1E", "Interface Device Serial Number", Tag.Format.an, 8, 8),
    ISSUER_APPLICATION_DATA("9F10", "Issuer Application Data", Tag.Format.b, 0, 32),
    ISSUER_CODE_TABLE_INDEX("9F11", "Issuer Code Table Index", Tag.Format.n, 1, 1),
    PAYMENT_ACCOUNT_REFERENCE("9F24", "Payment Account Reference", Tag.Format.an, 29, 29),
    /**
     * Byte 2 holds the CVM bits the engine checks (0x80, 0x40, 0x20, 0x08), byte 3 the
     * authentication bits (0x80 SDA, 0x40 DDA, 0x08 CDA).
     */
    TERMINAL_CAPABILITIES("9F33", "Terminal Capabilities", Tag.Format.b, 3, 3),
    TERMINAL_COUNTRY_CODE("9F1A", "Terminal Country Code", Tag.Format.n, 2, 2),
    /**
     * A low digit of 3 or 6 makes terminal action analysis choose between AAC and TC only.
     */
    TERMINAL_TYPE("9F35", "Terminal Type", Tag.Format.n, 1, 1),
    /**
     * Five bytes, the size of the engine's tvr array.
     */
    TERMINAL_VERIFICATION_RESULTS("95", "Terminal Verification Results", Tag.Format.b, 5, 5),
    THIRD_PARTY_DATA("9F6E", "Third Party Data", Tag.Format.b, 5, 32),
    TRANSACTION_CATEGORY_CODE("9F53", "Transaction Category Code", Tag.Format.an, 1, 1),
    TRANSACTION_CURRENCY_CODE("5F2A", "Transaction Currency Code", Tag.Format.n, 2, 2),
    /**
     * The engine writes the first six digits of the current yyMMddHHmmss here and the last six
     * into 9F21.
     */
    TRANSACTION_DATE("9A", "Transaction Date", Tag.Format.n, 3, 3),
    TRANSACTION_TYPE("9C", "Transaction Type", Tag.Format.n, 1, 1),
    /**
     * Four random bytes generated afresh for each run.
     */
    UNPREDICTABLE_NUMBER("9F37", "Unpredictable Number", Tag.Format.b, 4, 4),
    // Data record of a mag-stripe transaction
    MAG_STRIPE_APPLICATION_VERSION_NUMBER_READER("9F6D", "Mag-stripe Application Version Number (Reader)",
            Tag.Format.b, 2, 2),
    TRACK_1_DATA("56", "Track 1 Data", Tag.Format.ans, 0, 76),
    TRACK_2_DATA("9F6B", "Track 2 Data", Tag.Format.b, 0, 19),
    // Discretionary data
    LEADING_TAG("9F5D", "Application Capabilities Information", Tag.Format.b, 3, 3),
    PRIMARY_SECOND_TAG("9F42", "Application Currency Code", Tag.Format.n, 2, 2),
    PRIMARY_THIRD_TAG("DF8104", "Balance Read Before Gen AC", Tag.Format.n, 6, 6),
    PRIMARY_FOURTH_TAG("DF8105", "Balance Read After Gen AC", Tag.Format.n, 6, 6),
    PRIMARY_FIFTH_TAG("DF8102", "DS Summary 3", Tag.Format.b, 8, 16),
    PRIMARY_SIXTH_TAG("DF810B", "DS Summary Status", Tag.Format.b, 1, 1),
    /**
     * The engine writes 0x80 when every PUT DATA after GENERATE AC succeeded, else 0, and only
     * when there was something to write.
     */
    PRIMARY_SEVENTH_TAG("DF810E", "Post-Gen AC Put Data Status", Tag.Format.b, 1, 1),
    /**
     * The same status for the PUT DATA commands sent before GENERATE AC.
     */
    PRIMARY_EIGHTH_TAG("DF810F", "Pre-Gen AC Put Data Status", Tag.Format.b, 1, 1),
    SHARED_TAG("9F7C", "Customer Exclusive Data", Tag.Format.b, 0, 32),
    SECONDARY_SECOND_TAG("DF812A", "DD Card (Track1)", Tag.Format.ans, 0, 56),
    SECONDARY_THIRD_TAG("DF812B", "DD Card (Track2)", Tag.Format.b, 0, 8),
    TERTIARY_THIRD_TAG("9F5E", "DS ID", Tag.Format.n, 8, 11),
    TERTIARY_FOURTH_TAG("DF8101", "DS Summary 2", Tag.Format.b, 8, 16),
    TERTIARY_FIFTH_TAG("9F6F", "DS Slot Management Control", Tag.Format.b, 1, 1),
    // Torn record
    CURRENCY_CODE("9F3B", "Application Reference Currency", Tag.Format.n, 2, 8),
    AUTHORIZATION_CODE("89", "Authorisation Code", Tag.Format.ans, 6, 6),
    AUTHORIZATION_RESPONSE_CODE("8A", "Authorisation Response Code", Tag.Format.an, 2, 2),
    CDOL1_RELATED_DATA("DF8107", "CDOL1 Related Data", Tag.Format.b, 1, 255),
    DRDOL_RELATED_DATA("DF8113", "DRDOL Related Data", Tag.Format.b, 1, 255),
    DS_SUMMARY_1("9F7D", "DS Summary 1", Tag.Format.b, 8, 16),
    IDS_STATUS("DF8128", "IDS Status", Tag.Format.b, 1, 1),
    DATA_TO_BE_RETURNED("DF8106", "Data Needed", Tag.Format.b, 0, 255),
    DRDOL("9F51", "DRDOL", Tag.Format.b, 0, 255),
    /**
     * When absent, terminal action analysis counts every bit of the default and online codes as
     * set and none of the denial code.
     */
    ISSUER_ACTION_CODE_DEFAULT("9F0D", "Issuer Action Code - Default", Tag.Format.b, 5, 5),
    ISSUER_ACTION_CODE_DENIAL("9F0E", "Issuer Action Code - Denial", Tag.Format.b, 5, 5),
    ISSUER_ACTION_CODE_ONLINE("9F0F", "Issuer Action Code - Online", Tag.Format.b, 5, 5),
    ISSUER_SCRIPT_1("71", "Issuer Script Template 1", Tag.Format.b, 0, 255),
    DATA_RETRIEVAL_REQUEST_TAG_LIST("DF8112", "Tags To Read", Tag.Format.b, 0, 255),
    SHARED_HASHCODE_PRESENCE_INDICATOR("DF8110", "Proceed To First Write Flag", Tag.Format.b, 1, 1),
    TIME_AUTHORIZED("9F21", "Transaction Time", Tag.Format.n, 3, 3),
    RELATED_DATA_LENGTH("DF8111", "PDOL Related Data", Tag.Format.b, 0, 255),
    ERL("DF8114", "Reference Control Parameter", Tag.Format.b, 1, 1),
    // Text tags shown as ASCII
    ASCII_TEXT_TAG("5F20", "Cardholder Name", Tag.Format.ans, 2, 26),
    ASCII_VALUE_TAG("9F4E", "Merchant Name and Location", Tag.Format.ans, 0, 255),
    // Outcome
    DATA_RECORD("FF8105", "Data Record", Tag.Format.b, 0, 510),
    DISCRETIONARY_DATA("FF8106", "Discretionary Data", Tag.Format.b, 0, 510),
    OUTCOME_PARAMETER_SET("DF8129", "Outcome Parameter Set", Tag.Format.b, 8, 8),
    ERROR_INDICATION("DF8115", "Error Indication", Tag.Format.b, 6, 6),
    USER_INTERFACE_REQUEST_DATA("DF8116", "User Interface Request Data", Tag.Format.b, 22, 22),
    TORN_RECORD("FF8101", "Torn Record", Tag.Format.b, 0, 255);

    private final byte[] tag;
    private final String name;
    private final Tag.Format format;
    private final int minLen;
    private final int maxLen;

    /**
     * Tags of one to three bytes; DF8104 becomes bytes DF 81 04, and getIntTag gives 0xDF8104.
     */
    EmvTag(String tag, String name, Tag.Format format, int minLen, int maxLen) {
        this.tag = ByteUtility.hexStringToByteArray(tag);
        this.name = name;
        this.format = format;
        this.minLen = minLen;
        this.maxLen = maxLen;
    }

    /**
     * A copy each call, so callers can change it without touching the constant.
     */
    public final byte[] getTag() {
        return tag.clone();
    }

    public final int getIntTag() {
        return ByteUtility.byteArrayToInt(tag);
    }

    /** A tag object of this data element. */
    public final Tag toTag() {
        // getTag supplies a copy, so the new Tag never shares this constant's array.
        return new Tag(getTag(), format, minLen, maxLen, name);
    }
}
