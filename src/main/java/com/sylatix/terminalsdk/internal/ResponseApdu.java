package com.sylatix.terminalsdk.internal;

import com.sylatix.terminalsdk.utility.ByteUtility;

/**
 * Used to represent an ISO7816-4 Response APDU.
 * Its content is separated into data and status words.
 *
 */
public final class ResponseApdu {

	private boolean success; // to check state of apdu
	private byte[] data; // Apdu data without the status bytes
	private byte[] statusBytes; // apdu encoded status bytes
	private byte[] rawBytes;

	public ResponseApdu(byte[] rapdu) {
		// Input that is null or shorter than two bytes becomes a failed response with zeroed
		// status bytes, so the getters never return null.
		if (rapdu == null || rapdu.length < 2) {
			success = false;
			this.data = new byte[0];
			this.statusBytes = new byte[2];
			this.rawBytes = new byte[2];
			return;
		}

		// The caller's array is kept as it is and is not copied.
		this.rawBytes = rapdu;
		if (rapdu.length > 2) {
			data = new byte[rapdu.length - 2];
			System.arraycopy(rapdu, 0, data, 0, data.length);
		} else {
			data = new byte[0];
		}

		this.statusBytes = new byte[] { rapdu[rapdu.length - 2], rapdu[rapdu.length - 1] };

		// Success requires status bytes 0x90 0x00 exactly; the mask keeps the signed byte 0x90
		// from failing the comparison.
		if (((statusBytes[0] & 0xFF) == 0x90) && (statusBytes[1] == 0)) {
			success = true;
		}
	}

	/**
	 * @return Apdu data bytes
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * @return Status Word as short
	 */
	public short getStatusWord() {
		return ByteUtility.byteArrayToShort(statusBytes);
	}

	/**
	 * @return status bytes
	 */
	public byte[] getStatusBytes() {
		return statusBytes;
	}

	/**
	 * @return true if status is 0x9000
	 */
	public boolean isSuccess() {
		return success;
	}

}
