package com.sylatix.terminalsdk.objects;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * This enum contains the transaction types supported by the terminal.
 */
public enum TransactionType {

	/**
	 * Has transaction type code 0x01.
	 */
	TRANSACTION_TYPE_UNATTENDED_CASH("01", 1),

	/**
	 * Has transaction type code 0x00.
	 */
	TRANSACTION_TYPE_PURCHASE("00", 0),

	/**
	 * Has transaction type code 0x17.
	 */
	TRANSACTION_TYPE_CASH_DISBURSEMENT("17", 23),

	/**
	 * Has transaction type code 0x09.
	 */
	TRANSACTION_TYPE_PURCHASE_WITH_CASHBACK("09", 9),

	/**
	 * Has transaction type code 0x20.
	 */
	TRANSACTION_TYPE_REFUND("20", 32),

	/**
	 * Has transaction type code 0x88.
	 */
	TRANSACTION_TYPE_88("88", 136),

	/**
	 * Has transaction type code 0x21.
	 */
	TRANSACTION_TYPE_CASH_DEPOSIT("21", 33),

	/**
	 * Has transaction type code 0x12.
	 */
	TRANSACTION_TYPE_12("12", 18),

	/**
	 * Has transaction type code 0x30.
	 */
	TRANSACTION_TYPE_INQUIRY("30", 48),

	/**
	 * Has transaction type code 0x31.
	 */
	TRANSACTION_TYPE_BALANCE_INQUIRY("31", 49),

	/**
	 * Has transaction type code 0x40.
	 */
	TRANSACTION_TYPE_TRANSFER("40", 64),

	/**
	 * Has transaction type code 0x50.
	 */
	TRANSACTION_TYPE_PAYMENT("50", 80),

	/**
	 * Has transaction type code 0x93.
	 */
	TRANSACTION_TYPE_ADMINISTRATIVE("93", 147),

	/**
	 * PIN unblock transaction type. Has transaction type code 0x91.
	 */
	TRANSACTION_TYPE_PINUNBLOCK("91", 145),

	/**
	 * PIN change transaction type. Has transaction type code 0x92.
	 */
	TRANSACTION_TYPE_PINCHANGE("92", 146);

	/**
	 * The code fields.
	 */
	private final String code;
	private final int intCode;

	private static final Map<Integer, TransactionType> codeLookup = new HashMap<Integer, TransactionType>();

	static {
		for (final TransactionType type : EnumSet.allOf(TransactionType.class))
			codeLookup.put(type.getIntCode(), type);
	}

	/**
	 * Constructor.
	 * 
	 * @param code
	 *            the code for this transaction type.
	 * @param intCode
	 *            the numeric code for this transaction type.
	 */
	private TransactionType(final String code, final int intCode) {
		this.code = code;
		this.intCode = intCode;
	}

	/**
	 * Gets the code associated with this transaction type.
	 * 
	 * @return the code.
	 */
	public String getCode() {
		return this.code;
	}

	/**
	 * @return the intCode
	 */
	public int getIntCode() {
		return intCode;
	}

	/**
	 * Returns the corresponding TransactionType Enum for the int value.
	 * 
	 * @param intCode
	 *            the numeric code to look up.
	 * @return the corresponding TransactionType Enum.
	 */
	public static TransactionType get(final int intCode) {
		return codeLookup.get(intCode);
	}

}
