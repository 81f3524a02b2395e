package com.sylatix.terminalsdk.listeners;

import com.sylatix.terminalsdk.objects.ErrorIndication;

/**
 * 
 * This is a listener interface for communication provider behaviours which are asynchronous in nature, allowing the 
 * caller to divert exceptions and partial responses easily.
 * 
 */
public interface CardResponseListener {
	  
	/**
	 * Receives a complete or partial card response.
	 */
	public void onResponse(byte[] response);
	  
	/**
	 * Receives the level 1 error code in place of a thrown exception.
	 */
	public void onL1RSPException(ErrorIndication.L1_Error_Code code);
	
}
