package com.sylatix.terminalsdk.objects;

import com.sylatix.terminalsdk.emv.Tag;
import com.sylatix.terminalsdk.internal.EmvTag;
import com.sylatix.terminalsdk.iso8825.BerTlv;
import com.sylatix.terminalsdk.utility.ByteArrayWrapper;
import com.sylatix.terminalsdk.utility.ByteUtility;

import java.util.Arrays;

/**
 * This class contains the User Interface Request Data object and formats the
 * hex code contained in the object.
 */
public final class UserInterfaceData implements Cloneable {

	/**
	 * This defines the Message Identifiers of the User Interface Request Data
	 * (UIRD).
	 */
	public static enum UIRDMessageID {

		/**
		 * Value for message id 3.
		 */
		APPROVED(0x03, "Approved"),

		/**
		 * Value for message id 7.
		 */
		NOT_AUTHORISED(0x07, "Not Authorised"),

		/**
		 * Value for message id 7.
		 */
		DECLINED(0x07, "Declined"),

		/**
		 * Value for message id 9.
		 */
		ENTER_PIN(0x09, "Please enter your PIN"),

		/**
		 * Value for message id 12.
		 */
		NOT_ACCEPTED(0x0C, "Not accepted"),

		/**
		 * Value for message id 15.
		 */
		PROCESSING_ERROR(0x0F, "Processing error"),

		/**
		 * Value for message id 16.
		 */
		REMOVE_CARD(0x10, "Please Remove card"),

		/**
		 * Value for message id 20.
		 */
		WELCOME(0x14, "Welcome"),

		/**
		 * Value for message id 21.
		 */
		PRESENT_CARD(0x15, "Present card"),

		/**
		 * Value for message id 22.
		 */
		PROCESSING(0x16, "Processing"),

		/**
		 * Value for message id 23.
		 */
		CARD_READ_OK_REMOVED_CARD(0x17, "Card read OK Please remove card"),

		/**
		 * Value for message id 24.
		 */
		PLEASE_INSERT_OR_SWIPE_CARD(0x18, "Please insert or swipe card"),

		/**
		 * Value for message id 25.
		 */
		PRESENT_ONLY_ONE_CARD(0x19, "Please present one card only"),

		/**
		 * Value for message id 26.
		 */
		APPROVED_PLEASE_SIGN(0x1A, "Approved Please sign"),

		/**
		 * Value for message id 27.
		 */
		AUTHORISING(0x1B, "Authorising Please Wait"),

		/**
		 * Value for message id 28.
		 */
		ERROR_OTHER_CARD(0x1C, "ERROR - OTHER CARD"),

		/**
		 * Value for message id 29.
		 */
		PLEASE_INSERT_CARD(0x1D, "Please insert card"),

		/**
		 * Value for message id 30.
		 */
		CLEAR_DISPLAY(0x1E, "CLEAR DISPLAY"),

		/**
		 * Value for message id 32.
		 */
		SEE_PHONE(0x20, "See Phone"),

		/**
		 * Value for message id 33.
		 */
		TRY_AGAIN(0x21, "TRY AGAIN"),

		/**
		 * Value for not available.
		 */
		NA(0xFF, ""),

		/* specific response IDs: 0x40 to 0x7F */
		/**
		 * Value for message id 64.
		 */
		IPS_SPECIFIC_START(0x40, "Specific Start"),

		/**
		 * Value for message id 64.
		 */
		IPS_SELECT_APP(0x40, "Select Application"),

		/**
		 * Value for message id 65.
		 */
		IPS_SELECTING_APP(0x41, "Selecting  Application"),

		/**
		 * Value for message id 66.
		 */
		IPS_PIN_ENTRY(0x42, "PIN Entry"),

		/**
		 * Value for message id 67.
		 */
		IPS_PIN_BYPASS(0x43, "PIN Bypass"),

		/**
		 * Value for message id 127.
		 */
		IPS_SPECIFIC_END(0x7F, "Specific End");

		/**
		 * The message identifier fields.
		 */
		private int code;
		private String message;

		/**
		 * Constructor.
		 * 
		 * @param code
		 *            the code for this Message ID.
		 * @param message
		 *            the message text for this Message ID.
		 */
		private UIRDMessageID(final int code, final String message) {
			this.code = code;
			this.message = message;
		}

		/**
		 * Gets the Message ID associated with this object.
		 * 
		 * @return the code.
		 */
		public int getUIRDMessageID() {
			return this.code;
		}

		/**
		 * Gets the Message name associated with this object.
		 * 
		 * @return the message.
		 */
		public String getUIRDMessage() {
			return this.message;
		}

	};

	/**
	 * This defines the User Interface Status values of the User Interface
	 * Request Data (UIRD) permitted by the specification.
	 */
	public static enum UIRDStatus {

		/**
		 * Value for NOT READY status.
		 */
		NOT_READY(0x00, "NOT READY"),

		/**
		 * Value for IDLE status.
		 */
		IDLE(0x01, "IDLE"),

		/**
		 * Value for READY TO READ status.
		 */
		READY_TO_READ(0x02, "READY TO READ"),

		/**
		 * Value for PROCESSING status.
		 */
		PROCESSING(0x03, "PROCESSING"),

		/**
		 * Value for CARD READ SUCCESSFULLY status.
		 */
		CARD_READ_SUCCESSFULLY(0x04, "CARD READ SUCCESSFULLY"),

		/**
		 * Value for PROCESSING ERROR status.
		 */
		PROCESSING_ERROR(0x05, "PROCESSING ERROR"),

		/**
		 * Value for undefined status.
		 */
		NA(0xFF, "");

		/**
		 * The USIRD status fields.
		 */
		private int code;
		private String text;

		/**
		 * Constructor.
		 * 
		 * @param code
		 *            the code for this status.
		 * @param text
		 *            the text for this status.
		 */
		private UIRDStatus(final int code, final String text) {
			this.code = code;
			this.text = text;
		}

		/**
		 * Gets the USIRD Status associated with this object.
		 * 
		 * @return the code.
		 */
		public int getUIRDStatus() {
			return this.code;
		}

		/**
		 * Returns the string value for this object.
		 *
		 * @return String String value.
		 */
		public String getValue() {
			return this.text;
		}
	};

	/**
	 * This defines the Value Qualifiers of the User Interface Request Data
	 * (UIRD) permitted by the specification.
	 * 
	 */
	public static enum ValueQualifier {

		/**
		 * Undefined Value Qualifiers.
		 */
		NONE(0),

		/**
		 * Amount Value Qualifier.
		 */
		AMOUNT(0x10),

		/**
		 * Balance Value Qualifier.
		 */
		BALANCE(0x20);

		/**
		 * The value field.
		 */
		private int value;

		/**
		 * Constructor.
		 * 
		 * @param value
		 *            the value for this value qualifier.
		 */
		private ValueQualifier(final int value) {
			this.value = value;
		}

		/**
		 * Gets the Value Qualifier associated with this enum.
		 * 
		 * @return the code.
		 */
		public int getValueQualifier() {
			return this.value;
		}
	};

	private UIRDMessageID messageIdentifier;

	private UIRDStatus status;

	private int holdTime;

	private byte[] langPreference;

	private ValueQualifier valueQualifier;

	private byte[] value;

	/**
	 * Currency code default value is 0.
	 */
	private short currencyCode;

	/**
	 * Constructor.
	 */
	public UserInterfaceData() {
		this.messageIdentifier = UIRDMessageID.NA;
		this.status = UIRDStatus.NA;
		this.holdTime = 13;
		this.langPreference = new byte[8];
		this.valueQualifier = ValueQualifier.NONE;
		this.value = new byte[6];
		this.currencyCode = 0;
	}

	/**
	 * Sets the Message identifier.
	 * 
	 * @param msgID
	 *            the Message Identifier value.
	 */
	public final void setMessageIdentifier(final UIRDMessageID msgID) {
		this.messageIdentifier = msgID;
	}

	/**
	 * Sets the status.
	 * 
	 * @param status
	 *            the USIRD status value.
	 */
	public final void setStatus(final UIRDStatus status) {
		this.status = status;
	}

	/**
	 * Sets the Hold Time.
	 * 
	 * @param holdTime
	 *            the Hold Time value.
	 */
	public final void setHoldTime(final int holdTime) {
		this.holdTime = holdTime;
	}

	/**
	 * Sets the Value Qualifier.
	 * 
	 * @param valueQualifier
	 *            the Value Qualifier value.
	 */
	public final void setValueQualifier(final ValueQualifier valueQualifier) {
		this.valueQualifier = valueQualifier;
	}

	/**
	 * Sets the Value.
	 * 
	 * @param value
	 *            the Value value, right-aligned into the 6 byte field.
	 */
	public final void setValue(final byte[] value) {
		if (value != null && value.length <= this.value.length) {
			Arrays.fill(this.value, (byte) 0);
			System.arraycopy(value, 0, this.value, this.value.length
					- value.length, value.length);
		}
	}

	/**
	 * Sets the Currency code.
	 * 
	 * @param currency
	 *            the Currency code value.
	 */
	public final void setCurrencyCode(final short currency) {
		this.currencyCode = currency;
	}

	/**
	 * Sets the LangPreference value.
	 * 
	 * @param langPreference
	 *            the langPreference value, right-aligned into the 8 byte
	 *            field.
	 */
	public final void setLangPreference(final byte[] langPreference) {
		if (langPreference != null
				&& langPreference.length <= this.langPreference.length) {
			Arrays.fill(this.langPreference, (byte) 0);
			System.arraycopy(langPreference, 0, this.langPreference,
					this.langPreference.length - langPreference.length,
					langPreference.length);
		}
	}

	/**
	 * Returns the Message Identifier.
	 * 
	 * @return the Message identifier
	 */
	public final UIRDMessageID getMessageIdentifier() {
		return this.messageIdentifier;
	}

	/**
	 * Returns the status.
	 * 
	 * @return the status
	 */
	public final UIRDStatus getStatus() {
		return this.status;
	}

	/**
	 * Returns the hold time.
	 * 
	 * @return the hold time
	 */
	public final int getHoldTime() {
		return this.holdTime;
	}

	/**
	 * Returns the Qualifier.
	 * 
	 * @return the Qualifier
	 */
	public final ValueQualifier getValueQualifier() {
		return this.valueQualifier;
	}

	/**
	 * Returns the value.
	 * 
	 * @return the value
	 */
	public final String getValue() {
		return ByteUtility.byteArrayToHexString(this.value);
	}

	/**
	 * Returns the Currency Code.
	 * 
	 * @return the currency code
	 */
	public final short getCurrencyCode() {

		return this.currencyCode;

	}

	/**
	 * Returns language preference data.
	 * 
	 * @return the byte array of the language preference data
	 */
	public final byte[] getLangPreference() {
		return this.langPreference;
	}

	/**
	 * Convert to byte array from all fields.
	 * 
	 * @return this object as byte array all fields.
	 */
	private final byte[] toBytes() {
		// Set up the return value
		byte[] bytes = new byte[22];

		/*
		 * Add field data to byte array.
		 */
		int offset = 0;

		bytes[offset++] = (byte) (this.messageIdentifier.getUIRDMessageID() & 0xff);
		bytes[offset++] = (byte) (this.status.getUIRDStatus() & 0xff);

		final byte[] bcd = ByteUtility.padData(
				ByteUtility.longToBcd(this.holdTime), 3, Tag.Format.n);

		System.arraycopy(bcd, 0, bytes, offset, bcd.length);
		offset += 3;

		if (this.langPreference != null) {
			System.arraycopy(this.langPreference, 0, bytes, offset,
					this.langPreference.length);
		}

		offset += 8;

		bytes[offset++] = (byte) (this.valueQualifier.getValueQualifier() & 0xff);

		System.arraycopy(this.value, 0, bytes, offset, 6);
		offset += 6;

		bytes[offset++] = (byte) (this.currencyCode >> 8 & 0xff);
		bytes[offset++] = (byte) (this.currencyCode & 0xff);

		return bytes;

	}

	/**
	 * Returns this object embedded in a TLV object.
	 * 
	 * @return TLV object
	 */
	public final BerTlv toTlv() {
		final Tag tag = new Tag(EmvTag.USER_INTERFACE_REQUEST_DATA.getTag(), Tag.Format.b, 22, 22,
				"User Interface Request Data");

		return new BerTlv(tag, new ByteArrayWrapper(this.toBytes()));
	}

	/**
	 * Returns a description of the User Interface Request Data.
	 * 
	 * @return the fields of this object as text
	 */
	@Override
	public final String toString() {
		final String NEW_LINE = "\n    ";
		final StringBuffer strBuff = new StringBuffer();

		strBuff.append("User Interface Request Data:");

		strBuff.append(NEW_LINE + "hex: "
				+ ByteUtility.byteArrayToHexString(this.toBytes()));

		strBuff.append(NEW_LINE + "Message Identifier  = "
				+ this.messageIdentifier.getUIRDMessage());

		strBuff.append(NEW_LINE + "Status              = "
				+ this.status.getValue());

		String holdTimeHex = "000000"
				+ ByteUtility.byteArrayToHexString(ByteUtility
						.longToBcd(this.holdTime));

		holdTimeHex = holdTimeHex.substring(holdTimeHex.length() - 6,
				holdTimeHex.length());

		strBuff.append(NEW_LINE + "Hold Time           = " + holdTimeHex);

		strBuff.append(NEW_LINE + "Language Preference = "
				+ ByteUtility.byteArrayToHexString(this.langPreference));

		strBuff.append(NEW_LINE + "Value Qualifier     = "
				+ this.valueQualifier);

		strBuff.append(NEW_LINE + "Value               = " + this.getValue());

		String currHex = "0000" + ByteUtility.numberToHexString(
				this.currencyCode);

		currHex = currHex.substring(currHex.length()
				- 4, currHex.length());

		strBuff.append(NEW_LINE + "Currency Code       = " + currHex);

		// format the return value
		return strBuff.toString();

	}

	/**
	 * Clone object from base class.
	 *
	 * @return the clone of this instance.
	 * @throws CloneNotSupportedException
	 *             could not be cloned
	 */
	protected final UserInterfaceData cloneInstance()
			throws CloneNotSupportedException {
		UserInterfaceData copy = (UserInterfaceData) super.clone();
		copy.langPreference = this.langPreference.clone();
		copy.value = this.value.clone();
		return copy;
	}

	/**
	 * Returns copy of the object
	 * 
	 * @return the clone
	 * @throws CloneNotSupportedException
	 *             could not be cloned
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return this.cloneInstance();
	}
}
