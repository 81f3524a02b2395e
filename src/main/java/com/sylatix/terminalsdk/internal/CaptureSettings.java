package com.sylatix.terminalsdk.internal;

import com.google.gson.annotations.SerializedName;

/**
 * Elementary class to hold contents of "captureCommand" and "captureResponse"
 * sections of capture configuration
 */
class CaptureSettings {
    /**
     * JSON value of the "GENERATE AC" field
     */
    @SerializedName("generateAc")
    protected String mGenerateAc = "";
    /**
     * Parsed integer value of the "GENERATE AC" field JSON value
     */
    protected int generateAcValue;
    /**
     * JSON value of the "GPO" field
     */
    @SerializedName("gpo")
    protected String mGpo = "";
    /**
     * Parsed integer value of the "GPO" field JSON value
     */
    protected int gpoValue;

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("\nX-APDU to capture\n\t");
        // Shows the raw JSON string only when the parsed value is non-zero.
        sb.append("GenerateAc: " + (this.generateAcValue != 0 ? this.mGenerateAc : "!Requested"));
        sb.append("\n\tGPO: " + (this.gpoValue != 0 ? this.mGpo : "!Requested"));
        return sb.toString();
    }

    /**
     * Populate integer values of fields, invoked internally for initializing the
     * class
     */
    protected final void parseValues() {
        // An empty string means "not requested" and maps to 0, so a hex value of "0" also reads as
        // not requested.
        if (this.mGenerateAc.length() != 0) {
            // The value is parsed as hex, e.g. "AE" gives 174; non-hex text throws
            // NumberFormatException.
            this.generateAcValue = Integer.parseInt(this.mGenerateAc, 16);
        } else {
            this.generateAcValue = 0;
        }
        if (this.mGpo.length() != 0) {
            this.gpoValue = Integer.parseInt(this.mGpo, 16);
        } else {
            this.gpoValue = 0;
        }
    }
}
