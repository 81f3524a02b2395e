package com.sylatix.terminalsdk.listeners;

import com.sylatix.terminalsdk.objects.CvmObject;
import com.sylatix.terminalsdk.objects.CvmType;

/**
 * Supplied by the app: performs the cardholder verification the card asks for.
 */
public interface VerificationMethodProvider {

	/**
	 * @param cvmType the method to perform
	 * @return the result, such as the PIN the cardholder entered
	 */
	public CvmObject getCvm(CvmType cvmType);
}
