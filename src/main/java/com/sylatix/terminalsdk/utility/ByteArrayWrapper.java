package com.sylatix.terminalsdk.utility;

import com.sylatix.terminalsdk.internal.ClassLookup;
import com.sylatix.terminalsdk.internal.MixFunction;

import java.util.Arrays;

/**
 * This class wraps a byte array.
 * 
 * Some classes in the system need to pass byte arrays around. But byte arrays
 * are not an Object in java, and so there is no way to put them in collections,
 * whereas an object of this class can be stored in a collection. These same
 * classes also often need very similar behaviours on the arrays - such as being
 * able to return a hex string of the contents, or being able to compare one
 * array with another.
 */
public class ByteArrayWrapper implements Cloneable {

	// Data fields
	private byte[] bytes;

	private boolean empty;

	private static long keyLong;

	private static int keyInt;

	private static char keyChar;

	static {
		keyInt = 0;
		keyLong = 0L;
		keyChar = '\ub520';
	}

	/**
	 * Constructor
	 * 
	 * @param bytes
	 *            the array of bytes to wrap
	 */
	public ByteArrayWrapper(final byte[] bytes) {
		super();

		// Is the byte array provided null or empty?
		if (bytes == null || bytes.length == 0) {
			this.empty = true;
			this.bytes = new byte[0];
		} else {
			final int len = bytes.length;
			this.bytes = new byte[len];
			System.arraycopy(bytes, 0, this.bytes, 0, len);
		}

	}

	/**
	 * Constructor
	 * 
	 * @param hexString
	 *            the hex string of the bytes to wrap
	 */
	public ByteArrayWrapper(final String hexString) {
		super();

		// Is the string provided null or empty?
		if (hexString == null || hexString.length() == 0) {
			this.empty = true;
			this.bytes = new byte[0];
		} else {
			this.bytes = ByteUtility.hexStringToByteArray(hexString);
		}

	}

	/**
	 * Returns the array of bytes.
	 * 
	 * @return bytes the array of byte
	 */
	public final byte[] getBytes() {
		return this.bytes;
	}

	/**
	 * Method length
	 * 
	 * @return len
	 */
	public final int length() {
		return this.bytes.length;
	}

	/**
	 * Appends the argument byte array to contents field
	 * 
	 * @param newContent
	 *            the byte array to append
	 */
	public final void append(final byte[] newContent) {
		final byte[] combined = new byte[this.bytes.length + newContent.length];
		System.arraycopy(this.bytes, 0, combined, 0, this.bytes.length);
		System.arraycopy(newContent, 0, combined, this.bytes.length, newContent.length);
		this.bytes = combined;
	}

	/**
	 * This method compares the bytes of this ByteArrayWrapper object with the
	 * passed in object.
	 * 
	 * @param obj
	 *            The passed in object to be compared with this object
	 * 
	 * @return True if they are the same, false otherwise.
	 */
	@Override
	public final boolean equals(final Object obj) {
		boolean same = true;

		// The same instance is always equal
		if (obj == this) {
			same = true;
		} else {
			same = obj instanceof ByteArrayWrapper;

			if (same) {
				// Cast the argument to this class type
				final ByteArrayWrapper other = (ByteArrayWrapper) obj;

				same = Arrays.equals(this.getBytes(), other.getBytes());
			}
		}

		return same;
	}

	/**
	 * Calculates the hash code for this object.
	 * 
	 * @return the calculated hash code for this object.
	 */
	@Override
	public int hashCode() {
		return Arrays.hashCode(this.bytes);
	}
	
	/**
	 * This method returns a flag which identifies if the content of the bytes is
	 * empty. This means that the array or string given to the constructor was
	 * empty or null.
	 * 
	 * @return True if empty, false otherwise.
	 */
	public final boolean isEmpty() {
		return this.empty;
	}

	/**
	 * Clones this object and returns clone
	 * 
	 * @return the clone
	 */
	public final ByteArrayWrapper clone_2() {
		ByteArrayWrapper wrapperClone;

		try {
			wrapperClone = (ByteArrayWrapper) super.clone();
			wrapperClone.bytes = this.bytes.clone();
		} catch (final CloneNotSupportedException exc) {
			final String errMsg = decode('\0', "", -1650333005, "", "").intern()
					+ exc.getMessage();
			try {
				((Class<?>) ClassLookup.resolve(6642, '\0', 38))
						.getMethod("", String.class).invoke(null, new Object[] { errMsg });
			} catch (final Throwable failure) {
				// Report the exception raised by the invoked method itself
				final Throwable cause = failure.getCause();
				throw sneakyThrow(cause != null ? cause : failure);
			}
			wrapperClone = this;
		}

		return wrapperClone;
	}

	/**
	 * This method returns hex string representing the byte array.
	 * 
	 * @return The hex string representation of the bytes in this object.
	 */
	public final String toHexString() {
		return ByteUtility.byteArrayToHexString(this.getBytes());
	}

	/**
	 * Returns a string representation of this object.
	 *
	 * @return string representation of this object.
	 */
	@Override
	public final String toString() {
		return this.toHexString();
	}

	/**
	 * Clones this object
	 *
	 * @return clone of this object
	 */
	@Override
	public ByteArrayWrapper clone() throws CloneNotSupportedException {
		return clone_2();
	}

	/**
	 * Decodes an encoded string by mixing the two key arrays for each
	 * character and combining the result with the static key fields.
	 */
	private static String decode(final char seed, final String data, final int offset,
			final String key2, final String key1) {
		final char[] key1Chars = key1 != null ? key1.toCharArray() : null;
		final char[] key2Chars = key2 != null ? key2.toCharArray() : null;
		final char[] dataChars = data != null ? data.toCharArray() : null;

		final char[] state1 = (char[]) key1Chars.clone();
		final char[] state2 = (char[]) key2Chars.clone();
		state1[0] ^= seed;
		state2[2] += (char) offset;

		final int length = dataChars.length;
		final char[] result = new char[length];
		for (int index = 0; index < length; index++) {
			MixFunction.mixState(state1, state2, index);
			result[index] = (char) (int) (dataChars[index] ^ state1[(index + 3) % 4]
					^ keyLong ^ keyInt ^ keyChar);
		}

		return new String(result);
	}

	/**
	 * Throws the given throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}

}
