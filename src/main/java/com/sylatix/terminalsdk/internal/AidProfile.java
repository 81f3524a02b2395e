package com.sylatix.terminalsdk.internal;

import com.google.gson.annotations.SerializedName;
import com.sylatix.terminalsdk.iso8825.BerTlv;
import com.sylatix.terminalsdk.iso8825.TlvList;
import com.sylatix.terminalsdk.utility.ByteArrayWrapper;
import com.sylatix.terminalsdk.utility.ByteUtility;

import java.util.ArrayList;

/**
 * The Class AidProfile.
 * <p>
 * This class contains an AID Profile and associated TlvLists
 */
public final class AidProfile implements Cloneable {

    /**
     * The aid.
     */
    @SerializedName("aid")
    private String mAid;

    /**
     * The minimum length.
     */
    @SerializedName("minlen")
    private int mMinimumlength;

    /**
     * The product.
     */
    @SerializedName("product")
    private String mProduct;

    /**
     * The application selection indicator.
     */
    @SerializedName("asi")
    private boolean mApplicationSelectionIndicator;

    /**
     * The kernel ID.
     */
    @SerializedName("kernelID")
    private String mKernelID;
    
    /**
     * The names of the profiles.
     */
    @SerializedName("data")
    private String[] mData;

    /**
     * List of TLV tags with a format, including overridden values.
     */
    private TlvList dataTlvs;

    /**
     * List of TLV tags without a format.
     */
    private TlvList extraTlvs;

    /**
     * Builds the tlv lists from the current profile and map of profiles.
     */
    protected final void buildTlvLists() {
        ProfileManager profileManager = ProfileManager.getInstance();
        TlvList newDataTlvs =
            new TlvList(decodeString(0, 33, '\u6ee3').intern() + mAid,
                        new ArrayList<>());

        extraTlvs = new TlvList(decodeString(33, 26, '\u71be').intern(), new ArrayList<>());
        for (String profileName : mData) {
            if (!profileName.contains(decodeString(59, 1, '\0').intern())) { // Plain profile name
                TlvList profData = profileManager.getDataProfile(profileName);
                for (BerTlv item : profData.clone().getListOfBerTlv()) {
                    if (item.getTagObject().getFormat() == null) { // Tag without format
                        extraTlvs.addTLVtoList(item);
                    } else {
                        newDataTlvs.addTLVtoList(item);
                    }
                }
            } else { // Profile name with a hex value overriding its first tag
                String[] nameAndValue =
                    profileName.split(decodeString(59, 1, '\0').intern());

                TlvList profData = profileManager.getDataProfile(nameAndValue[0]);

                BerTlv profTlv = profData.getListOfBerTlv().get(0);

                BerTlv clone = profTlv.clone();
                ByteArrayWrapper byteArrayWrapper =
                    new ByteArrayWrapper(ByteUtility.hexStringToByteArray(
                        nameAndValue[1]));
                clone.setRawBytes(byteArrayWrapper);
                newDataTlvs.addTLVtoList(clone);


            }
        }
        dataTlvs = newDataTlvs;
    }

    /**
     * Copy's this object to another object.
     *
     * @return the aid profile, or this object if cloning is not supported
     */
    protected final AidProfile copyProfile() {
        AidProfile copy;
        try {
            copy = (AidProfile) super.clone();
            copy.dataTlvs = dataTlvs.clone();
            copy.extraTlvs = extraTlvs.clone();
        } catch (CloneNotSupportedException e) {
            String message = decodeString(60, 56, '\0').intern();
            try {
                // Passes the message to a reflectively resolved static method
                ((Class<?>) ClassLookup.resolve(6642, '\0', 38)).getMethod("e", String.class).invoke(null, new Object[]{message});
            } catch (Throwable reflectionError) {
                Throwable cause = reflectionError.getCause();
                if (cause != null) {
                    throw sneakyThrow(cause);
                }
                throw sneakyThrow(reflectionError);
            }
            return this;
        }
        return copy;
    }

    /**
     * Return AID of profile.
     *
     * @return the aid
     */
    public final String getAid() {
        return mAid;
    }

    /**
     * Returns the ApplicationSelectionIndicator of the AID Profile.
     *
     * @return true, if ASI is enabled, false otherwise
     */
    public final boolean getApplicationSelectionIndicator() {
        return mApplicationSelectionIndicator;
    }

    /**
     * Gets the kernel ID.
     *
     * @return the KernelID of the Profile
     */
    public final String getKernelID() {
        if(mKernelID == null) {

            return "";
        } else {

            return mKernelID;
        }
    }

    /**
     * Gets the data tlvs.
     *
     * @return the combined list of data tlvs for this profile
     */
    public final TlvList getDataTlvs() {
        if (dataTlvs == null) {

            return new TlvList(decodeString(0, 33, '\u6ee3').intern(), new ArrayList<>());
        } else {
            return dataTlvs;
        }
    }

    /**
     * Gets the extra tlvs.
     *
     * @return the extra tlvs
     */
    public final TlvList getExtraTlvs() {
        if (extraTlvs == null) {
           
            return new TlvList(decodeString(116, 12, '\u5ac2').intern(), new ArrayList<>());
        } else {

            return extraTlvs;
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString() {

        String newLine = decodeString(133, 1, '\0').intern();

        StringBuilder builder = new StringBuilder();
        builder.append(decodeString(128, 5, '\0').intern() + mAid + newLine);
        builder.append(decodeString(134, 32, '\0').intern() + mMinimumlength + newLine);
        builder.append(decodeString(166, 17, '\ufac7').intern() + mProduct + newLine);
        builder.append(decodeString(183, 5, '\ubd24').intern() + mApplicationSelectionIndicator + newLine);
        builder.append(decodeString(188, 11, '\u0e4c').intern() + mKernelID + newLine);
        builder.append(getDataTlvs().toIndentedString(0) + newLine);
        builder.append(getExtraTlvs().toIndentedString(0) + newLine);

        return builder.toString();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return copyProfile();
    }

    /**
     * Decodes obfuscated string.
     *
     * @param startpos the startpos
     * @param size the size
     * @param key the key
     * @return the string
     */
    private static String decodeString(int startpos, int size, char key) {
        char[] chararray = new char[size];
        for (int i = 0; i < size; i++) {
            char encoded = decodeTable[startpos + i];
            long asLong = encoded ^ (i * decodeMultiplier);
            chararray[i] = (char) (asLong ^ key);
        }
        return new String(chararray);
    }

    /**
     * Rethrows any throwable without declaring it.
     *
     * @param thrown the throwable to rethrow
     * @return never returns normally
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The table of encoded characters.
     */
    private static char decodeTable[];

    /**
     * The multiplier used when decoding.
     */
    private static long decodeMultiplier;
    static {
        com.sylatix.terminalsdk.internal.AidProfile.decodeMultiplier = -161460792282175049L;
        com.sylatix.terminalsdk.internal.AidProfile.decodeTable =
            new char[]{'\u6ea7', '\u4735', '\u3df9', '\u13a7', '\uc81f', '\ube1f', '\u94cb', '\u4a88', '\u233e', '\u19ef', '\ucfb1', '\ua44d', '\u9a57', '\u70df', '\u2688', '\u1f2e', '\uf5fb', '\uabe4', '\u805b', '\u7619', '\u2cdd', '\u028d', '\ufb38', '\ud1e6', '\u87eb', '\u7c5a', '\u521a', '\u08dc', '\ufec7', '\ud719', '\u8dd8', '\u638e', '\u5823', '\u71f1', '\u586b', '\u22ba', '\u0cfe', '\ud701', '\ua159', '\u8b87', '\u559f', '\u3c71', '\u06b8', '\ud0ec', '\ubb0b', '\u8545', '\u6f80', '\u39c8', '\'', '\ueaaf', '\ub4f7', '\u9f19', '\u690b', '\u3394', '\u1dd2', '\ue476', '\ucea2', '\u98f7', '\u6315', '\u003a', '\u0054', '\u29df', '\u530b', '\u7d05', '\ua6ac', '\ud0e1', '\ufa25', '\u2467', '\u4dd1', '\u7703', '\ua143', '\ucafd', '\uf4f7', '\u1e24', '\u4877', '\u71d5', '\u9b14', '\uc507', '\ueeb0', '\u18fa', '\u4238', '\u6c23', '\u95d8', '\ubf14', '\ue908', '\u12bc', '\u3cf9', '\u663d', '\u906d', '\ub9de', '\ue316', '\u0d12', '\u36c0', '\u60e3', '\u8a26', '\ub460', '\udd9c', '\u071c', '\u3158', '\u5a88', '\u84ff', '\uae26', '\ud868', '\u01dc', '\u2b18', '\u550b', '\u7e8b', '\ua8ea', '\ud270', '\ufc6e', '\u25d0', '\u4f55', '\u7959', '\ua290', '\uccff', '\uf67f', '\u5a87', '\u7318', '\u09dc', '\u2793', '\ufc67', '\u8a71', '\ua0ed', '\u7ebb', '\u170e', '\u2ddf', '\ufb85', '\u906c', '\u0041', '\u29fe', '\u532a', '\u7d1f', '\ua6fc', '\n', '\u004d', '\u29de', '\u5300', '\u7d4c', '\ua6b1', '\ud0e6', '\ufa27', '\u2421', '\u4dd4', '\u770a', '\ua148', '\ucaba', '\uf4e0', '\u1e23', '\u4822', '\u71df', '\u9b1f', '\uc555', '\ueefe', '\u18e5', '\u422d', '\u6c71', '\u95ce', '\ubf18', '\ue949', '\u12b3', '\u3cb6', '\u660c', '\u904d', '\ub9ff', '\ue348', '\u0d09', '\ufa97', '\ud311', '\ua9d0', '\u878f', '\u5c7e', '\u2a3a', '\u00f9', '\udee6', '\ub70f', '\u8dda', '\u5b8e', '\u307e', '\u0e26', '\ue4ef', '\ub2b1', '\u8b44', '\u6197', '\ubd65', '\u94c0', '\uee03', '\uc03b', '\u1bd8', '\u0e07', '\u279e', '\u5d50', '\u7307', '\ua8f5', '\udeb3', '\uf426', '\u2a04', '\u43b0', '\u7919', '\uaf4a'};
    }
}
