package com.sylatix.terminalsdk.objects;

import com.sylatix.terminalsdk.emv.Tag;
import com.sylatix.terminalsdk.internal.ClassLookup;
import com.sylatix.terminalsdk.iso8825.BerTlv;
import com.sylatix.terminalsdk.utility.ByteArrayWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;

/**
 * DataRecord stores each record of data from tags from the card.
 * <br/>
 * The following is a summary of calls
 * <br/>
 * <ul>
 * <li>getContents() - returns a list of Berlv Tlvs that make up the contents of this record. <br> </li>
 * <li>addContent(BerTlv tlv) - adds a new BerTLV to the record.<br></li>
 * <li>initialise() - initialises <br></li>
 * <li>toTLV() - returns record as a TLV. <br></li>
 * <li>copy() - returns a duplicate object of DataRecord holding copies of its TLVs. <br></li>
 * <li>clone() - returns a duplicate object of DataRecord holding copies of its TLVs. <br></li>
 * </ul>
 */
public final class DataRecord 
{
	/**
	 * Both arrays are filled once when the class loads, and their order is fixed by the
	 * assignments below.
	 */
	public static final Enum[] primaryEnums;
	
	public static final Enum[] secondaryEnums;

	// The enum constants are looked up by name on a class resolved at run time
	static {
		// Any failure while resolving the class or its fields is rethrown unchecked, so class
		// initialisation fails.
		try {
			Object[] primary = (Enum[]) Array.newInstance((Class) ClassLookup.resolve(148, '\u82b6', 37), 29);
			primary[0] = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("AMOUNT_AUTHORIZED").get(null);
			primary[1] = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("AMOUNT_OTHER").get(null);
			primary[2] = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("APPLICATION_CRYPTOGRAM").get(null);
			primary[3] = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("EXPIRY_DATE").get(null);
			primary[4] = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("APPLICATION_INTERCHANGE_PROFILE").get(null);
			primary[5] = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("APPLICATION_LABEL").get(null);
			primary[6] = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("APPLICATION_PAN").get(null);
			primary[7] = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("APPLICATION_PAN_SEQUENCE_NUMBER").get(null);
			primary[8] = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("APPLICATION_PREFERRED_NAME").get(null);
			primary[9] = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("APPLICATION_TRANSACTION_COUNTER").get(null);
			primary[10] = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("APPLICATION_USAGE_CONTROL").get(null);
			primary[11] = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("APPLICATION_VERSION_NUMBER_READER").get(null);
			primary[12] = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("CRYPTOGRAM_INFORMATION_DATA").get(null);
			primary[13] = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("CVM_RESULTS").get(null);
			primary[14] = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("DF_NAME").get(null);
			primary[15] = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("INTERFACE_DEVICE_SERIAL_NUMBER").get(null);
			primary[16] = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("ISSUER_APPLICATION_DATA").get(null);
			primary[17] = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("ISSUER_CODE_TABLE_INDEX").get(null);
			primary[18] = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("PAYMENT_ACCOUNT_REFERENCE").get(null);
			primary[19] = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("TERMINAL_CAPABILITIES").get(null);
			primary[20] = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("TERMINAL_COUNTRY_CODE").get(null);
			primary[21] = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("TERMINAL_TYPE").get(null);
			primary[22] = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("TERMINAL_VERIFICATION_RESULTS").get(null);
			primary[23] = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("THIRD_PARTY_DATA").get(null);
			primary[24] = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("TRANSACTION_CATEGORY_CODE").get(null);
			primary[25] = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("TRANSACTION_CURRENCY_CODE").get(null);
			primary[26] = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("TRANSACTION_DATE").get(null);
			primary[27] = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("TRANSACTION_TYPE").get(null);
			primary[28] = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("UNPREDICTABLE_NUMBER").get(null);
			primaryEnums = (Enum[]) primary;
			// Eight constants, most of which also appear in primaryEnums.
			Object[] secondary = (Enum[]) Array.newInstance((Class) ClassLookup.resolve(148, '\u82b6', 37), 8);
			secondary[0] = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("APPLICATION_LABEL").get(null);
			secondary[1] = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("APPLICATION_PREFERRED_NAME").get(null);
			secondary[2] = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("DF_NAME").get(null);
			secondary[3] = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("ISSUER_CODE_TABLE_INDEX").get(null);
			secondary[4] = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("MAG_STRIPE_APPLICATION_VERSION_NUMBER_READER").get(null);
			secondary[5] = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("PAYMENT_ACCOUNT_REFERENCE").get(null);
			secondary[6] = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("TRACK_1_DATA").get(null);
			secondary[7] = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("TRACK_2_DATA").get(null);
			secondaryEnums = (Enum[]) secondary;
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}
	
	
	private ArrayList<BerTlv> tlvList;

	public DataRecord()
	{
		initialise();
	}

	/**
	 * Initialise.
	 */
	public final void initialise()
	{
		tlvList = new ArrayList<BerTlv>();
	}

	/**
	 * Add a content Berlv TLV to The record.
	 * 
	 * @param tlv TLV to content
	 */
	public final void addContent(BerTlv tlv)
	{
		tlvList.add(tlv);
	}

	/**
	 * Returns all the Tags of data stored within the record.
	 * 
	 * @return ArrayList<BerTlv> containing all the record data
	 */
	public final ArrayList<BerTlv> getContents()
	{
		// Returns the live list, so changes made by the caller change this record.
		return tlvList;
	}

	/**
	 * The TLVs are concatenated in insertion order. An empty record gives an empty array.
	 */
	private byte[] toByteArray()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			for (BerTlv tlv : tlvList) {
				baos.write(tlv.toByteArray());
			}
			return baos.toByteArray();
		} catch (IOException e) {
			return new byte[0];
		}
	}

	@Override
	public final String toString()
	{
		return super.toString();
	}

	/**
	 * Returns a tag <code>TLV</code> object of the data read from the card.
	 * 
	 * @return <code>TLV</code>
	 */
	public final BerTlv toTLV()
	{
		try {
			// The record tag's bytes come from constant DATA_RECORD through its no-argument method getTag.
			Object recordTagKey = ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getField("DATA_RECORD").get(null);
			byte[] tagBytes;
			try {
				tagBytes = (byte[]) ((Class) ClassLookup.resolve(148, '\u82b6', 37)).getMethod("getTag", (Class[]) null).invoke(recordTagKey, (Object[]) null);
			} catch (Throwable e) {
				// Unwraps the cause of the reflective call failure, so the caller sees the
				// original exception.
				Throwable cause = e.getCause();
				if (cause != null) {
					throw cause;
				}
				throw e;
			}
			// The tag is given format b, a length range of 0 to 510 and an empty name.
			Tag tag = new Tag(tagBytes, Tag.Format.b, 0, 510, "");
			return new BerTlv(tag, new ByteArrayWrapper(toByteArray()));
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}

	/**
	 * Returns a <code>DataRecord</code> duplicate of this object.
	 * 
	 * @return <code>DataRecord</code>
	 */
	protected final DataRecord copy()
	{
		DataRecord record = new DataRecord();
		for (BerTlv tlv : tlvList) {
			// Each TLV is cloned, so the copy and the original do not share entries.
			record.addContent(tlv.clone());
		}
		return record;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {

		return copy();

	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
