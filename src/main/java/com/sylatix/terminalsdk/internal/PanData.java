/*
 * Holds one PAN and PSN pair read from JSON and pads or trims each to whole two-character hex
 * bytes.
 */
package com.sylatix.terminalsdk.internal;

import com.google.gson.annotations.SerializedName;

/**
 * Class for parsing entries of Exception File configuration
 * 
 */
final class PanData {

  @SerializedName("pan")
  private String mPan;
  @SerializedName("psn")
  private String mPanSeqNumber;

  /**
   * Get padded String of PAN
   */
  public final String getPaddedPan()
  {
    if ( this.mPan.length() % 2 != 0 )
    {
      // An odd digit count gets an F appended, e.g. a 15-digit PAN becomes 16 characters.
      return this.mPan + "F";
    }
    return this.mPan;
  }

  /**
   * Get padded String of PSN
   */
  public final String getPsnTwoDigits()
  {
    if ( this.mPanSeqNumber.length() == 0 || this.mPanSeqNumber.length() == 2 )
      return this.mPanSeqNumber;

    // A one-digit PSN gets a leading zero, e.g. 1 becomes 01; a longer one keeps only its first
    // two characters.
    if ( this.mPanSeqNumber.length() < 2 ) return "0" + this.mPanSeqNumber;

    return this.mPanSeqNumber.substring( 0, 2 );
  }

  @Override
  public final String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append( "PAN: " + this.getPaddedPan() );
    sb.append( "PSN" + this.getPsnTwoDigits() );
    return sb.toString();
  }

}
