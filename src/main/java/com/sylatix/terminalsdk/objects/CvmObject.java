package com.sylatix.terminalsdk.objects;

import com.sylatix.terminalsdk.utility.PINUtility;

/**
 * General class to provide common methods of getting data and other details regarding the particular CVM Method.
 * These will be expanded in subsequent extensions of this class.
 *
 */
public abstract class CvmObject {

    /**
     * Basic common class getter method for CVM Type
     *
     * @return CVM Type defined by this object
     */
    public CvmType getCvmType() {
        return cvmType;
    }

    /**
     * Set once by the constructor and never changed, as no setter is provided.
     */
    private CvmType cvmType;

    /**
     * Subclasses fix their CVM type here; PIN and PIN format come from the subclass and may not
     * apply to every type.
     */
    public CvmObject(CvmType cvmType) {
        this.cvmType = cvmType;
    }

    /**
     * Basic common class getter method for Pin
     *
     * @return the entered pin if applicable for the CVMType
     */
    public abstract String getPin();

    /**
     * Basic common class getter method for Pin Format
     *
     * @return the pin format if applicable for the CVMType
     */
    public abstract PINUtility.PINFormat getPinFormat();
}
