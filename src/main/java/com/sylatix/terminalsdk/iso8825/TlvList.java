package com.sylatix.terminalsdk.iso8825;

import com.sylatix.terminalsdk.internal.ClassLookup;
import com.sylatix.terminalsdk.utility.ByteArrayWrapper;
import com.sylatix.terminalsdk.utility.ByteUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The Class TlvList.
 *
 */
public class TlvList implements Cloneable{
	
	/** The list of ber tlv. */
	private ArrayList<BerTlv> listOfBerTlv = null;
	
	/** The name of list. */
	private String nameOfList = null;
	
	/**
	 * Instantiates a new tlv list.
	 *
	 * @param nameOfList the name of list
	 * @param listOfTlv the list of tlv
	 */
	public TlvList(String nameOfList, ArrayList<BerTlv> listOfTlv){
		this.nameOfList = nameOfList;
		// The list is kept by reference, so changes made through this object or the caller are
		// seen by both.
		this.listOfBerTlv = listOfTlv;
	} 
	
	/**
	 * Gets the list of ber tlv.
	 *
	 * @return the list of ber tlv
	 */
	public final ArrayList<BerTlv> getListOfBerTlv() {
		return listOfBerTlv;
	}

	/**
	 * Gets the name of list.
	 *
	 * @return the name of list
	 */
	public final String getNameOfList() {
		return nameOfList;
	}

	/**
	 * Update tlv in Tlv list.
	 *
	 * @param tagName Tag name of object to be updated
	 * @param tagValue Tag value of object to be updated
	 */
	public final void updateTlv(String tagName, String tagValue) {
		if (tagName == null || tagValue == null) {
			// A null argument is logged and nothing changes.
			invokeLogMethod("a", "Null Object not being updated to TLV list " + nameOfList);
		}else{
			for (BerTlv tlvObject: listOfBerTlv){
				// Only the first tlv whose tag name matches, ignoring case, is updated, and the
				// value is read as hex.
				if(tlvObject.getTagObject().getName().equalsIgnoreCase(tagName)){
					tlvObject.setRawBytes(new ByteArrayWrapper(ByteUtility.hexStringToByteArray(tagValue)));
					break;
				}
			}			
		}		

	}
	
	/**
	 * Adds a berTlv object to berTlv List.
	 *
	 * @param tlvObject BerTlv object to be added
	 */
	public final void addTLVtoList(BerTlv tlvObject) {
		if (tlvObject == null) {
			invokeLogMethod("a", "Null Object not being added to TLV list " + nameOfList);
		} else {
			boolean found = false;
			for (BerTlv tag: listOfBerTlv) {
				// Tags are matched by nTag, which also includes the tag length, so an existing
				// entry is updated in place rather than duplicated.
				if (tag.getTagObject().getNTag() == tlvObject.getTagObject().getNTag()) {
					if (tlvObject.getRawBytes() == null) {
						invokeLogMethod("a", "No value to update for tag " + tlvObject.getTagObject().getName());
					} else {
						// The existing entry keeps its own tlv object and only takes the new
						// bytes, so its length encoding width is kept.
						tag.setRawBytes(tlvObject.getRawBytes());
					}
					found = true;
					break;
				}
			}
			if (!found) {
				// New tags go to the end, so output order follows order of first addition.
				listOfBerTlv.add(tlvObject);
			}
		}

	}
	
	/**
	 * Removes the tlv from tlv list.
	 *
	 * @param tlvObject the tlv object
	 */
	public final void removeTlvFromList(BerTlv tlvObject){
		if(tlvObject == null){
			invokeLogMethod("a", "Null Object not being removed to TLV list " + nameOfList);
		}else{
			BerTlv tempTlvToRemove = null;
			for(BerTlv tag: listOfBerTlv){
				// Only the first entry with the same nTag is removed.
				if(tag.getNTag() == tlvObject.getNTag()){
					tempTlvToRemove = tag;
					break;
				}
			}
			if(tempTlvToRemove != null){
				listOfBerTlv.remove(tempTlvToRemove);
			}
			
		}
	}
	
	/**
	 * To byte array.
	 *
	 * @return the byte[]
	 */
	public final byte[] toByteArray(){
		ByteArrayOutputStream tlvListArray = new ByteArrayOutputStream();
		try {
			for(BerTlv tlvObj: listOfBerTlv){
				// Entries are written one after another with no wrapping tag or length.
				tlvListArray.write(tlvObj.toByteArray());
			}
		} catch (IOException ioEx) {
			invokeLogMethod("d", "I/O Exception while converting TlvList to ByteArray");
		}
		return tlvListArray.toByteArray();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString() {
		return toIndentedString(0);
	}
	
	/**
	 * To indented string.
	 *
	 * @param level the level
	 * @return the string
	 */
	public final String toIndentedString(final int level) {
		StringBuffer indent = new StringBuffer();
		indent.append("Tlv List named : " + nameOfList + '\n');
		for(int i = 0; i < level; i++) {
		    indent.append("|-");
		}
		StringBuffer indentString = new StringBuffer();
		
		indentString.append(indent);
		for(BerTlv tlv : listOfBerTlv) {
			indentString.append(tlv.toIndentedString(level + 1));
		}
		
		return indentString.toString();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public final TlvList clone(){
		TlvList tlvList = null;
		try{
			// super.clone copies the name by reference, then the list is replaced so the copy owns
			// its own tlv clones.
			tlvList = (TlvList) super.clone();
			tlvList.listOfBerTlv = new ArrayList<BerTlv>(listOfBerTlv.size());
			for(BerTlv tlvObject: listOfBerTlv){
				tlvList.listOfBerTlv.add(tlvObject.clone());
			}
		}catch(CloneNotSupportedException cloneEx){
			invokeLogMethod("d", "TlvList: " + nameOfList + " CloneNotSupportedException: " + cloneEx.getMessage());
		}
		// If cloning is not supported this returns null after logging.
		return tlvList;
	}

	/**
	 * Invokes the static logging method with the given name on the class
	 * resolved at runtime, rethrowing whatever that method throws.
	 */
	private static void invokeLogMethod(String methodName, String message) {
		try {
			((Class<?>) ClassLookup.resolve(6642, '\0', 38)).getMethod(methodName, String.class).invoke(null, new Object[] {message});
		} catch (Throwable invocationError) {
			Throwable cause = invocationError.getCause();
			if (cause != null) {
				throw sneakyThrow(cause);
			}
			throw sneakyThrow(invocationError);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
