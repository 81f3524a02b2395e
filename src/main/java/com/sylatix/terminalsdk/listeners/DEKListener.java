package com.sylatix.terminalsdk.listeners;

import com.sylatix.terminalsdk.iso8825.BerTlv;

import java.util.ArrayList;

/**
 * Supplied by the app: receives the library's data exchange requests; the app answers with
 * TransactionInterface.resumeTransactionProcessing or abortTransaction.
 */
public interface DEKListener {

	/**
	 * @param dataSent the card data read so far
	 * @param dataNeeded the data the library still lacks
	 */
	public void onDataExchangeRequest(ArrayList<BerTlv> dataSent, ArrayList<BerTlv> dataNeeded);
}
