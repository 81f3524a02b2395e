package com.sylatix.terminalsdk.objects;

import com.sylatix.terminalsdk.emv.Tag;
import com.sylatix.terminalsdk.internal.ClassResolver;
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
			Object[] primary = (Enum[]) Array.newInstance((Class) ClassResolver.resolve(37, 148, '\u82b6'), 29);
			primary[0] = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("I").get(null);
			primary[1] = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("L").get(null);
			primary[2] = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("bB").get(null);
			primary[3] = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("ac").get(null);
			primary[4] = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("x").get(null);
			primary[5] = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("cs").get(null);
			primary[6] = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("aU").get(null);
			primary[7] = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("aT").get(null);
			primary[8] = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("cr").get(null);
			primary[9] = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("by").get(null);
			primary[10] = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("Y").get(null);
			primary[11] = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("X").get(null);
			primary[12] = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("bz").get(null);
			primary[13] = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("f").get(null);
			primary[14] = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("m").get(null);
			primary[15] = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("bn").get(null);
			primary[16] = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("bA").get(null);
			primary[17] = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("cj").get(null);
			primary[18] = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("co").get(null);
			primary[19] = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("h").get(null);
			primary[20] = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("ab").get(null);
			primary[21] = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("O").get(null);
			primary[22] = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("ax").get(null);
			primary[23] = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("bH").get(null);
			primary[24] = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("br").get(null);
			primary[25] = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("Q").get(null);
			primary[26] = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("ah").get(null);
			primary[27] = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("K").get(null);
			primary[28] = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("j").get(null);
			primaryEnums = (Enum[]) primary;
			// Eight constants, most of which also appear in primaryEnums.
			Object[] secondary = (Enum[]) Array.newInstance((Class) ClassResolver.resolve(37, 148, '\u82b6'), 8);
			secondary[0] = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("cs").get(null);
			secondary[1] = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("cr").get(null);
			secondary[2] = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("m").get(null);
			secondary[3] = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("cj").get(null);
			secondary[4] = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("cq").get(null);
			secondary[5] = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("co").get(null);
			secondary[6] = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("bO").get(null);
			secondary[7] = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("bM").get(null);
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
			// The record tag's bytes come from constant cY through its no-argument method b.
			Object recordTagKey = ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getField("cY").get(null);
			byte[] tagBytes;
			try {
				tagBytes = (byte[]) ((Class) ClassResolver.resolve(37, 148, '\u82b6')).getMethod("b", (Class[]) null).invoke(recordTagKey, (Object[]) null);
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
		for (BerTlv reg : tlvList) {
			// Each TLV is cloned, so the copy and the original do not share entries.
			record.addContent(reg.clone());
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
