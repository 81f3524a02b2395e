package com.sylatix.terminalsdk.internal;

import com.google.gson.annotations.SerializedName;

/**
 * Class holding configuration profile
 */
final class Profile {
	/**
	 * Name of the profile
	 */
	@SerializedName("name")
	String mName;
	/**
	 * Array of profile items to implement
	 */
	@SerializedName("data")
	ProfileItem[] mData;

	@Override
	public final String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Profile: " + this.mName + "\n");
		sb.append( "Data:\n" );
		// A missing "data" key leaves mData null and makes this loop throw.
		for ( ProfileItem item : this.mData )
			sb.append( item.formatIndented( 1 ) + "\n" );
		return sb.toString();
	}

}
