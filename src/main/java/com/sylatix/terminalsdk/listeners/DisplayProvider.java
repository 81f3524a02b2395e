package com.sylatix.terminalsdk.listeners;

import com.sylatix.terminalsdk.objects.UserInterfaceData;

/**
 * Supplied by the app: shows the messages the library has for the cardholder.
 */
public interface DisplayProvider {

	/**
	 * Shows the cardholder the message that the data describes.
	 */
	public void displayMessage(UserInterfaceData data);
}
