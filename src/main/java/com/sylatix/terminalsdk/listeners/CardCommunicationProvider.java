package com.sylatix.terminalsdk.listeners;

import com.sylatix.terminalsdk.exception.L1RSPException;

/**
 * The Interface CardCommunicationProvider is used to override the default connectivity of the TerminalSDK for client specific requirements related to peripheral devices and peripheral device connectivity.
 *
 */
public interface CardCommunicationProvider {

	/**
	 * Identifies which card interface a provider connects through.
	 */
	public enum InterfaceType {
		MAGSTRIPE, CONTACT, CONTACTLESS
	}
	
	/**
	 * Connect to the reader.
	 *
	 * @return true, if successful
	 * @throws L1RSPException occurs in case of any problem connecting or initializing the reader.
	 */
	public boolean connectReader() throws L1RSPException;	
	
	/**
	 * Disconnect to the reader.
	 *
	 * @return true, if successful
	 */
	public boolean disconnectReader();
	
	/**
	 * Check, if the reader is currently connected.
	 *
	 * @return true, if successful
	 */
	public boolean isReaderConnected();
	
	/**
	 * Check, if the card is present.
	 *
	 * @return true, if the card is present
	 */
	public boolean isCardPresent();
	
	/**
	 * Connect the card.
	 *
	 * @return true, if card is connect
	 * @throws L1RSPException occurs in case of any problem connecting or initializing the card.
	 */
	public boolean connectCard() throws L1RSPException;
	
	/**
	 * Remove the card from reader.
	 *
	 * @return true, if successful
	 */
	public boolean removeCard();
	
	/**
	 * Send the command and receive the responses.
	 *
	 * @param command the command
	 * @return the byte[]
	 * @throws L1RSPException occurs in case of command failure.
	 */
	public byte[] sendReceive(final byte[] command) throws L1RSPException;
	
	/**
	 * Gets the interface type.
	 *
	 * @return the {@link InterfaceType}
	 */
	public InterfaceType getInterfaceType();
	
	/**
	 * Gets the timing information from the connected card.
	 * 
	 * @return the execution time milliseconds
	 */
	public long getPreviousCommandExecutionTime(); 
	
	/**
	 * Returns a text describing this provider.
	 */
	public String getDescription();
	
}
