package com.sylatix.terminalsdk.internal;

import com.google.gson.annotations.SerializedName;

/**
 * Class to hold a revoked certificate entry (CAP Key index (PKI),
 * Certificate Serial Number and Additional Data)
 */
public final class CapPublicKey {

  /**
   * CAP Public Key Index
   */
  @SerializedName( "CA_Public_Key_Index" )
  private String mPki;
  /**
   * CAP Revoked Certificate Serial Number
   */
  @SerializedName( "Certificate_Serial_Number" )
  private String mCertSerialNumber;
  /**
   * Additional Data in human-readable format
   */
  @SerializedName( "Additional_Data" )
  private String mAdditionalData;

  /**
   * CAP Key index followed by Certificate Serial Number as String identificator
   * 
   * @return String representation of identificator
   */
  public final String getKeyIdentifier()
  {
    // Plain concatenation, e.g. PKI "F1" and serial "123456" give "F1123456"; a null part appears
    // as "null".
    return this.mPki + this.mCertSerialNumber;
  }

  @Override
  public final String toString()
  {
    return formatIndented( 0 );
  }

  /**
   * Each level adds the prefix "|--" to every line; level 0 adds no prefix.
   */
  public final String formatIndented( int level )
  {
    StringBuffer padding = new StringBuffer();
    for ( int i = 0; i < level; i++ )
      padding.append( "|--" );

    StringBuffer sb = new StringBuffer();
    sb.append( padding );
    sb.append( "CAP Key Index: " + this.mPki + "\n" );
    sb.append( padding );
    sb.append( "Certificate Serial Number: " + this.mCertSerialNumber + "\n" );
    sb.append( padding );
    sb.append( "Additional Data: " + this.mAdditionalData + "\n" );

    return sb.toString();
  }

}
