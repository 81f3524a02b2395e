package com.sylatix.terminalsdk.internal;

/**
 * Used to prepare an APDU command for the card. After parameterization, the
 * APDU object can be converted to a real byte array using the method <i>toBytes</i>
 *
 */
public abstract class CommandApdu {

	/**
	 * The length and the byte array of the APDU header.
	 */
	private final int headerLength = 4;
	private byte[] header;
	
	/**
	 * Used to store data to be sent to the card, after setting properly Lc and Le
	 */
	private byte dataLength;
	private byte[] data;
	private byte expectedLength;

	private String label = "";
	
	private boolean hasLe = false;

	/**
	 * Command with Le and no data, so toBytes produces 5 bytes: the header followed by Le.
	 */
	public CommandApdu(byte cla, byte ins, byte p1, byte p2, byte le) {
		setHeader(cla, ins, p1, p2);
		expectedLength = le;
		hasLe = true;
	}

	public CommandApdu(byte cla, byte ins, byte p1, byte p2, byte[] data) {
		setHeader(cla, ins, p1, p2);
		this.setData(data);
	}

	public CommandApdu(byte cla, byte ins, byte p1, byte p2, byte[] data, byte le) {
		setHeader(cla, ins, p1, p2);
		this.setData(data);
		expectedLength = le;
		hasLe = true;
	}

	@Override
	public final String toString() {
		return super.toString();
	}
	
	private void setData(byte[] data) {
		// Lc is a single byte, so data longer than 255 bytes is truncated to its low 8 bits; a
		// null array throws NullPointerException here.
		this.dataLength = (byte)data.length;
		this.data = data;
	}
	
	private final void setHeader(byte cla, byte ins, byte p1, byte p2) {
		this.header = new byte[headerLength];
		this.header[0] = cla;
		this.header[1] = ins;
		this.header[2] = p1;
		this.header[3] = p2;
	}
	
	/**
	 * used to get bytes of command Apdu into a byte array
	 */
	public final byte[] toBytes() {
		int commandLength = headerLength;
		
		if (data != null) {
			// Example: 3 data bytes with Le give 4 + 1 + 3 + 1 = 9 bytes.
			commandLength += 1 + data.length; // +1 for Lc
		}
		if (hasLe) {
			commandLength += 1;
		}
		byte[] apduBytes = new byte[commandLength];
		System.arraycopy(header, 0, apduBytes, 0, headerLength);

		if (data != null) {
			apduBytes[headerLength] = dataLength;
			// The copy uses Lc read as unsigned, so lengths from 128 to 255 still copy the full
			// data.
			System.arraycopy(data, 0, apduBytes, headerLength + 1, dataLength & 0xFF);
		}

		if (hasLe)
			apduBytes[commandLength - 1] = expectedLength;
		return apduBytes;
	}
}
