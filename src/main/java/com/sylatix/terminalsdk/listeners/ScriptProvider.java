package com.sylatix.terminalsdk.listeners;

import com.sylatix.terminalsdk.iso8825.BerTlv;
import com.sylatix.terminalsdk.objects.ApplicationInput;

import java.util.ArrayList;

/**
 * Supplied by the app: exchanges data with the card during a transaction.
 */
public interface ScriptProvider {

	/**
	 * @param dataSent the card data read so far
	 * @param dataNeeded the data the library still lacks
	 * @return what to read, add and write, and whether to go on
	 */
	public ApplicationInput exchangeData(ArrayList<BerTlv> dataSent, ArrayList<BerTlv> dataNeeded);
}
