package com.sylatix.terminalsdk.objects;

/**
 * Content of data handed to the TLV parser: BER-TLV data objects, or a tag list (tags without
 * lengths or values).
 */
public enum ContentType {
    /**
     * TLV reads a tag, length and value per object; TDO reads tags only, with no lengths.
     */
    TLV, TDO
}
