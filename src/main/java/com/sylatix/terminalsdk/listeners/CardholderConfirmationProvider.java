package com.sylatix.terminalsdk.listeners;

import java.util.ArrayList;

/**
 * Supplied by the app: lets the cardholder choose one of several card applications.
 */
public interface CardholderConfirmationProvider {

	/**
	 * @param labels label of each candidate application
	 * @param aids AID of each candidate application, hexadecimal
	 * @return the index of the chosen application
	 */
	public int selectApplication(ArrayList<String> labels, ArrayList<String> aids);
}
