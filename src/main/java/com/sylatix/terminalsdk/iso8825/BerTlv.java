package com.sylatix.terminalsdk.iso8825;

import com.sylatix.terminalsdk.emv.Tag;
import com.sylatix.terminalsdk.internal.ClassLookup;
import com.sylatix.terminalsdk.internal.EmvTag;
import com.sylatix.terminalsdk.objects.ContentType;
import com.sylatix.terminalsdk.utility.ByteArrayWrapper;
import com.sylatix.terminalsdk.utility.ByteUtility;
import com.sylatix.terminalsdk.utility.TLVUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public final class BerTlv implements Cloneable {
	/** The tag object. */
	private Tag tagObject = null;

	/** The numeric length. */
	private int numericLength = 0;

	/** The BER-encoded length bytes. */
	private ByteArrayWrapper encodedLengthBytes = null;

	/** The value. */
	private ByteArrayWrapper rawBytes = null;

	private Object value = null;

	/** Is constructed TLV Object. */
	private boolean constructed = false;
	
	/**
	 * Creates the Object.
	 *
	 * @param tag the tag
	 * @param value the value
	 */
	public BerTlv(final Tag tag, ByteArrayWrapper value) {
		tagObject = tag;
		rawBytes = value;
		this.value = value;
		// A null value gives length zero, and the encoded length then holds the encoding of zero.
		numericLength = (this.value == null) ? 0 : value.length();
		encodedLengthBytes = ByteUtility.intToBerEncodedLength(numericLength);
	}

	/**
	 * Creates BerTlv with the given tag and no value.
	 *
	 * @param tag the tag
	 */
	public BerTlv(final Tag tag) {
		tagObject = tag;
		// The value buffer is sized to the tag's maximum length while the length stays zero, so
		// getBytes returns that buffer and toByteArray emits only its first numericLength bytes.
		rawBytes = new ByteArrayWrapper(new byte[tagObject.getMaxLen()]);
		value = rawBytes;
		numericLength = 0;
		encodedLengthBytes = ByteUtility.intToBerEncodedLength(numericLength);
	}

	/** Instantiates a new ber tlv. */
	public BerTlv(Tag tag, ByteArrayWrapper rawBytes, byte[] lengthBytes, Object value, boolean constructed) {
		tagObject = tag;
		this.rawBytes = rawBytes;
		this.value = value;
		this.constructed = constructed;
		// The null check is on the parsed value, but the length is read from rawBytes, so a non-null
		// value with a null rawBytes throws.
		numericLength = (this.value == null) ? 0 : rawBytes.length();
		encodedLengthBytes = new ByteArrayWrapper(lengthBytes);
	}

	/**
	 * Get the tag object for this Tlv object.
	 * 
	 * @return tag object
	 */
	public final Tag getTagObject() {
		return tagObject;
	}

	/**
	 * getTag returns the tag bytes of BerTlv object..
	 * 
	 * @return the tag bytes as a byte array.
	 */
	public final byte[] getTag() {
		return tagObject.getTag();
	}

	/**
	 * getNTag is a unique tag generated using its tag bytes and length of tag.
	 * It includes length of tag to tag bytes in this tag for uniqueness
	 * 
	 * @return the ntag as an integer.
	 */
	public final int getNTag() {
		return tagObject.getNTag();
	}
	
	/**
	 * Getter method for Length
	 * @return the encoded length bytes
	 */
	public final ByteArrayWrapper getEncodedLengthBytes() {
		return encodedLengthBytes;
	}

	/**
	 * Returns the value as parsed, either the raw bytes or an arrayList of BerTlvs.
	 * 
	 * @return the parsed value
	 */
	public final Object getValue() {
		return value;
	}

	/**
	 * Get the raw data of the value.
	 * 
	 * @return the raw data, re-encoded from the child tags for a constructed tlv
	 */
	public final ByteArrayWrapper getRawBytes() {
		if (isConstructed()) {
			// For a constructed tlv the value holds a list of child BerTlvs, and the bytes are
			// rebuilt from it on every call, so changes to the children show up here.
			return new ByteArrayWrapper(TLVUtility.formByteArrayFromTlvList((ArrayList<BerTlv>)value, ContentType.TLV));
		} else {
			return (ByteArrayWrapper)value;
		}
	}

	/**
	 * Returns the raw value bytes, or an empty array if there are none.
	 *
	 * @return byte array containing the raw bytes of the tlv
	 */
	public final byte[] getBytes() {
		if (rawBytes == null) {
			return new byte[0];
		} else {
			return rawBytes.getBytes();
		}
	}

	/**
	 * checks whether its a constructed value.
	 * 
	 * @return true or false
	 */
	public final boolean isConstructed() {
		return constructed;
	}

	/**
	 * Getter method for NumericLength attribute.
	 * 
	 * @return the numericLength
	 */
	public final int getNumericLength() {
		return numericLength;
	}

	/**
	 * Setter method for NumericLength attribute.
	 * 
	 * @param numericLength
	 *            the numericLength to set
	 */
	public final void setNumericLength(int numericLength) {
		this.numericLength = numericLength;
	}

	/**
	 * Setter method for rawBytes attribute.
	 * 
	 * @param value
	 *            the value to set
	 */
	public final void setRawBytes(ByteArrayWrapper value) {
		rawBytes = value;
		int numericLength = value.length();
		// The new length is encoded in the same number of bytes as before, so a fixed-width length
		// field keeps its width.
		this.encodedLengthBytes = ByteUtility.intToBerEncodedFixedLength(numericLength, encodedLengthBytes.length());
		this.numericLength = numericLength;
		if (constructed){
			// A constructed tlv reparses the new bytes into children using the first template of
			// the tag, so getTemplate must not be empty.
			this.value = TLVUtility.conditionalTlvParsing(rawBytes.getBytes(), ContentType.TLV, tagObject.getTemplate()[0], false);
		} else {
			this.value = value;
		}
	}

	/**
	 * Encodes the BerTlv object as tag, length and value bytes.
	 * 
	 * @return BerTlv as byte array
	 */
	public final byte[] toByteArray() {

		ByteArrayOutputStream berTlvArray = new ByteArrayOutputStream();
		try {
			berTlvArray.write(tagObject.getTag());
			// A constructed tlv is encoded from its children as they are now, a primitive one from
			// its first numericLength value bytes; the length keeps the width of encodedLengthBytes.
			byte[] valueBytes = isConstructed() ? getRawBytes().getBytes() : Arrays.copyOf(getBytes(), numericLength);
			berTlvArray.write(ByteUtility.intToBerEncodedFixedLength(valueBytes.length, encodedLengthBytes.length()).getBytes());
			berTlvArray.write(valueBytes);
		} catch (IOException ioEx) {
			// A ByteArrayOutputStream does not throw on write, so this path is not expected, and
			// bytes written before it are still returned.
			invokeLogMethod("d", "I/O Exception while converting BerTlv to ByteArray");
		}
		return berTlvArray.toByteArray();
	}
	
	public final String toHexString(){
		return ByteUtility.byteArrayToHexString(toByteArray());
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString() {
		return toIndentedString(0);
	}

	/**
	 * Alternative toString implementation. Has a formated output and supports
	 * tlv hierarchy.
	 * 
	 * @param level
	 *            the level
	 * @return the string
	 */
	public final String toIndentedString(final int level) {
		StringBuffer indent = new StringBuffer();
		for (int i = 0; i < level; i++) {
			indent.append("| ");
		}
		StringBuffer indentString = new StringBuffer();

		/*
		 * Tag print
		 */
		indentString.append(tagObject.toIndentedString(level));
		indentString.append(indent);

		/*
		 * Length Print
		 */
		indentString.append("Length: " + encodedLengthBytes.toHexString() + '\n');
		
		// With no value or a zero length only the tag and length lines are printed.
		if(value == null || rawBytes == null || numericLength == 0) {
			return indentString.toString();
		}
		
		indentString.append(indent);
		indentString
		.append("Value : "
				+ ByteUtility.byteArrayToGroupedHexString(rawBytes.getBytes(), 32, indent.toString()) + '\n');
		
		// Only the two ASCII tags get a text line as well as the hex dump.
		if(tagObject.getNTag() == EmvTag.ASCII_VALUE_TAG.getIntTag() || tagObject.getNTag() == EmvTag.ASCII_TEXT_TAG.getIntTag()) {
			indentString.append(indent);
			indentString
			.append("ASCII : "
					+ ByteUtility.byteArrayToAsciiString(rawBytes.getBytes()) + '\n');
		}
		
		return indentString.toString();
	}

	/**
	 * clone implements clone() for BerTlv class.
	 * 
	 * @return the object
	 */
	@Override
	public final BerTlv clone() {
		// If cloning fails the log call runs and this same instance is returned, not a copy.
		BerTlv berTlv = this;
		try {
			
			if(rawBytes == null){
				 berTlv = new BerTlv(tagObject.clone(), null);
			}else {
				// The copy keeps the constructed flag, the length and its encoded width; a constructed
				// tlv gets copies of its children.
				ByteArrayWrapper bytesCopy = rawBytes.clone();
				Object valueCopy = bytesCopy;
				if (constructed) {
					ArrayList<BerTlv> children = new ArrayList<BerTlv>();
					for (BerTlv child : (ArrayList<BerTlv>) value) {
						children.add(child.clone());
					}
					valueCopy = children;
				}
				berTlv = new BerTlv(tagObject.clone(), bytesCopy, encodedLengthBytes.getBytes().clone(), valueCopy, constructed);
				berTlv.setNumericLength(numericLength);
			}
		} catch (Exception cloneException) {
			invokeLogMethod("d", "BerTlv clone failed: " + cloneException.getMessage());
		}
		return berTlv;
	}

	/**
	 * Invokes the static logging method with the given name on the class
	 * resolved at runtime, rethrowing whatever that method throws.
	 */
	private static void invokeLogMethod(String methodName, String message) {
		try {
			((Class<?>) ClassLookup.resolve(6642, '\0', 38)).getMethod(methodName, String.class).invoke(null, new Object[] {message});
		} catch (Throwable invocationError) {
			// A reflective call wraps what the target throws, so the cause is rethrown to surface
			// the logger's own exception.
			Throwable cause = invocationError.getCause();
			if (cause != null) {
				throw sneakyThrow(cause);
			}
			throw sneakyThrow(invocationError);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
