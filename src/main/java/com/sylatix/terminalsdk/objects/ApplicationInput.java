package com.sylatix.terminalsdk.objects;

import com.sylatix.terminalsdk.iso8825.BerTlv;

import java.util.ArrayList;

/**
 * Application Input Object
 * <br/><br/>
 * Supplies the additional tags to be read, the additional TLVs and the TLVs
 * to be written around the GENERATE AC commands, and whether the
 * transaction continues.
 */
public interface ApplicationInput
{
	/**
	 * Additional Tags to be read
	 * @return list of required Tags to be read
	 */
	public byte[] tagsToRead();

	/**
	 * Additional Tags
	 * @return list of Tags
	 */
	public ArrayList<BerTlv> additionalTlvs();

    /**
     * TLVs to be written before the GENERATE AC command
     *
     * @return list of TLVs
     */
    public ArrayList<BerTlv> tlvsToWriteBeforeGenAC();

    /**
     * TLVs to be written after the GENERATE AC command
     *
     * @return list of TLVs
     */
    public ArrayList<BerTlv> tlvsToWriteAfterGenAC();
	
	/**
	 * true to continue the transaction, false otherwise.
	 * @return boolean indicating whether the transaction should continue.
	 */
	public boolean continueWithTransaction();

}
