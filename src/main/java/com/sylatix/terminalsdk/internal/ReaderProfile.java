package com.sylatix.terminalsdk.internal;

import com.google.gson.annotations.SerializedName;
import com.sylatix.terminalsdk.exception.ExceptionCode;
import com.sylatix.terminalsdk.exception.LibraryUncheckedException;
import com.sylatix.terminalsdk.iso8825.TlvList;
import com.sylatix.terminalsdk.objects.TransactionType;
import com.sylatix.terminalsdk.utility.ByteUtility;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Set;

/** Configuration object for returning information relating to combinations supported for a terminal and the memory profile for the reader
 * Class is used to hold configuration details (the 'profile') for a particular reader and terminal combination.
 * The profile holds the supported combinations per transaction type. Transaction parameter tags are prefixed with the Tag name 'Transaction Type:'
 *
 */

public final class ReaderProfile  implements Cloneable {

    /**
     * JSON keys map to these fields. The "" initialisers remain as defaults when a key is absent
     * from the file.
     */
    @SerializedName("name")
	private      String                                                         mName;
    @SerializedName("contactProfile")
    private      String                                                         mContactProfile
            = "";
    @SerializedName("contactlessMCProfile")
    private      String                                                         mContactlessMCProfile
            = "";
    @SerializedName("contactlessMSProfile")
    private      String                                                         mContactlessMSProfile
            = "";
    @SerializedName("type")
	private      String                                                         mType;
    @SerializedName("basedOn")
    private      String                                                         mBasedOn = "";
    @SerializedName("initReaderData")
	private      String                                                         mInitReaderData
            = "";
    @SerializedName("transactionData")
	private      CombinationConfig[]                                              mTransactionData;
    @SerializedName("terminalTags")
    private      String[]                                                       mTerminalTags;

    /**
     * These three fields are derived at run time and are never read from JSON.
     */
    private      EnumMap<TransactionType,CombinationCache>                      transactionConfigs;
    private      TlvList                                                        readerInitTlvs;
    private      HashMap<String,byte[]>                                         terminalTagValues;

    /**
     * Returns the name of the reader profile
     * @return Name
     */
    public final String getName(){
        return this.mName;
    }

    /**
     * Returns type of the reader profile
     * @return Type
     */
    public final String getType(){
        return this.mType;
    }

    /**
     * Returns name of the profile this one derives from
     * @return Name of base profile
     */
    public final String getBasedOn(){
        return this.mBasedOn;
    }

    /**
     * Returns a Set of TransactionType objects this profile supports
     * @return Set of TransactionTypes
     */
    public final Set<TransactionType> getTransactionTypes(){
        return this.transactionConfigs.keySet();
    }

    /**
     * Returns a CombinationCache for filtering combinations and retrieving TlvLists for a given Transaction Type
     * @return CombinationCache
     */
    public final CombinationCache getTransactionConfig(TransactionType transactionType){
        return this.transactionConfigs.get(transactionType);
    }

    /**
     * Returns the name of the reader initialise profile to use
     * @return Name of the reader initialise profile
     */
    final String getInitReaderData(){
        return this.mInitReaderData;
    }

    public final HashMap<String, byte[]> getTerminalTagValues(){
        return this.terminalTagValues;
    }

    public final String getContactProfile(){
        return this.mContactProfile;
    }

    public final String getContactlessMCProfile(){
        return this.mContactlessMCProfile;
    }

    public final String getContactlessMSProfile(){
        return this.mContactlessMSProfile;
    }

    /**
     * Populates the TransactionConfig map for each transaction type in configuration
     */
    final void buildTransactionConfigs(){

        // A missing transactionData key leaves the array null and throws NullPointerException
        // here.
        if(this.mTransactionData.length == 0 && this.mType.equalsIgnoreCase("Single")){
            SdkLog.d("Empty Transaction data for profile: " + this.mName + " in ProfileReader.json");
            throw new LibraryUncheckedException(ExceptionCode.X012E);
        }

        // The map is kept across calls, so rebuilding overwrites entries type by type and does not
        // clear the map.
        if(this.transactionConfigs == null){
            this.transactionConfigs = new EnumMap<TransactionType,CombinationCache>(TransactionType.class);
        }

        for(CombinationConfig item : mTransactionData)
        {
            // One cache is shared by every transaction type listed in the same group.
            CombinationCache cache = new CombinationCache();

            for(AidProfile combination : item.getSupportedCombinations()){
                cache.addCombination(combination);
            }

            for(TransactionType t : item.getTransactionTypes()){
                if(transactionConfigs.containsKey(t)){
                    StringBuffer buffer = new StringBuffer()
                            .append("Duplicate transaction type entry in ")
                            .append(this.mName)
                            .append(". Overwriting initial value");
                    SdkLog.e(buffer.toString());
                }
                // When a type appears in several groups, the last group wins.
                transactionConfigs.put(t, cache);
            }
        }
    }

    /**
     * Sets the reader initialise TlvList of this profile
     */
    final void setReaderInitTlvs(TlvList list){
        this.readerInitTlvs = list;
    }

    public final TlvList getReaderInitTlvs(){ return this.readerInitTlvs; }
    /**
     * Parses terminalTags field in configuration and places all terminal tag values in a map keyed by tag name. Transaction Type entries are stored as the code of the named transaction type
     */
    final void parseTerminalTags(){

        // The map is reset on every call. A profile with no terminalTags ends up with an empty
        // map, not null.
        terminalTagValues = new HashMap<String,byte[]>();

        if(mTerminalTags == null)
            return;

        for(String s : mTerminalTags){
            // Each entry has the form "name:hex". For example, "Terminal Country Code:0056" stores
            // key "Terminal Country Code" with bytes {0x00, 0x56}. An entry with no colon throws
            // ArrayIndexOutOfBoundsException when params[1] is read.
            String[] params = s.split(":");
            if(params[0].equalsIgnoreCase("Transaction Type")){
                // Enum.valueOf needs the exact constant name; an unknown one is reported below.
                TransactionType t;
                try {
                    t = TransactionType.valueOf(params[1]);
                } catch (IllegalArgumentException e) {
                    t = null;
                }
                if(t == null){
                    StringBuffer buffer = new StringBuffer()
                            .append("Unknown transaction type ")
                            .append(params[1])
                            .append("in Reader Profile")
                            .append(this.mName);
                    SdkLog.d(buffer.toString());
                    throw new LibraryUncheckedException(ExceptionCode.X012F);
                }
                // The type's code replaces its name, so the hex conversion below stores the code
                // bytes.
                params[1] = t.getCode();
            }
            this.terminalTagValues.put(params[0],ByteUtility.hexStringToByteArray(params[1]));
        }
    }

    public final void setName(String s){
        this.mName = s;
    }

    /** Returns a shallow copy of this object with the transaction configurations rebuilt
     *
     * @return A copy of this, or null if cloning failed
     */

    public final ReaderProfile copy(){
        ReaderProfile retVal = null;
        try {
            // The copy is shallow, so the arrays, readerInitTlvs and terminalTagValues are shared
            // with the original. Only transactionConfigs is replaced, and it is rebuilt from the
            // shared mTransactionData, giving fresh caches.
            retVal = (ReaderProfile) super.clone();
            retVal.transactionConfigs = new EnumMap<TransactionType, CombinationCache>(TransactionType.class);
            retVal.buildTransactionConfigs();
        }catch(CloneNotSupportedException e){
            SdkLog.d("Cloning ReaderProfile failed: " + e.getMessage());
        }

        return retVal;
    }

    @Override
    public final String toString()
    {
        StringBuffer retVal = new StringBuffer();
        retVal.append("Name " + mName);
        retVal.append("TransactionData " + transactionConfigs.toString());

        return retVal.toString();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to copy, which returns null instead of throwing when cloning fails.
        return copy();
    }
}
