/*
 * Declares eight logging callbacks, one per category: crypto, internal operations, debug, info,
 * warning, error, APDU exchanges and TLV parsing. Each takes one message string and returns
 * nothing.
 */
package com.sylatix.terminalsdk.listeners;

public interface TransactionProcessLogger {
	public void logCryptoOperations (String message);
	public void logInternalOperation (String message);
	public void logDebug(String message);
	public void logInfo(String message);
	public void logWarning(String message);
	public void logError(String message);
	public void logApduExchange(String message);
	public void logTlvParsing(String message);
}
