package com.sylatix.terminalsdk.internal;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

/**
 * A profile entry as parsed by Gson. The field initialisers give the defaults for keys missing
 * from the JSON, except mTag, which stays null.
 */
final class ProfileItem {

  /**
   * Name of config item
   */
  @SerializedName("name")
  String mName = "";
  /**
   * Identifying tag of config item
   */
  @SerializedName("tag")
  String mTag;
  /**
   * Array of profile item implementations
   */
  @SerializedName("implementations")
  String[] mImplementations = new String[] {};
  /**
   * "update" setting of the field
   */
  @SerializedName("update")
  String mUpdate = "";
  /**
   * Value of the field
   */
  @SerializedName("value")
  String mValue = null;
  /**
   * Default value of the field
   */
  @SerializedName("defaultValue")
  String mDefaultValue = null;
  /**
   * true if the field shall be removed
   */
  @SerializedName("remove")
  boolean mRemove = false;

  @Override
  public final String toString() {
    return formatIndented(0);
  }

  /**
   * Method to output pretty-printed ProfileItem object
   * @param nestingLevel to prepend to string
   * @return prepared String
   */
  public final String formatIndented(int nestingLevel) {
    // Each nesting level adds one "|--" prefix to every output line.
    StringBuffer padding = new StringBuffer();
    for (int i = 0; i < nestingLevel; i++) {
      padding.append("|--");
    }

    StringBuffer sb = new StringBuffer();
    sb.append(padding);
    sb.append("Name: " + this.mName + "\n");
    sb.append(padding);
    sb.append("Tag: " + this.mTag + "\n");
    sb.append(padding);
    // Arrays.toString renders the implementations as "[a, b]", or "null" if the JSON set the field
    // to null.
    sb.append("Implementations: " + Arrays.toString(this.mImplementations) + "\n");
    sb.append(padding);
    sb.append("Update: " + this.mUpdate + "\n");
    sb.append(padding);
    sb.append("Value: " + this.mValue + "\n");
    sb.append(padding);
    sb.append("Default Value: " + this.mDefaultValue + "\n");
    sb.append(padding);
    sb.append("Remove: " + this.mRemove + "\n");

    return sb.toString();
  }
}
