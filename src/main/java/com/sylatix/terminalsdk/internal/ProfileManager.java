package com.sylatix.terminalsdk.internal;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.sylatix.terminalsdk.emv.Tag;
import com.sylatix.terminalsdk.exception.ExceptionCode;
import com.sylatix.terminalsdk.exception.LibraryCheckedException;
import com.sylatix.terminalsdk.exception.LibraryUncheckedException;
import com.sylatix.terminalsdk.iso8825.BerTlv;
import com.sylatix.terminalsdk.iso8825.TlvList;
import com.sylatix.terminalsdk.listeners.ResourceProvider;
import com.sylatix.terminalsdk.objects.TransactionType;
import com.sylatix.terminalsdk.utility.ByteArrayWrapper;
import com.sylatix.terminalsdk.utility.ByteUtility;

import java.util.ArrayList;
import java.util.HashMap;

/** Reads JSON profile configuration files into java objects and provides read access to the profiles.
 *   Each configuration file is passed to verifyDigest after it is read; no other data checking is performed here
 *   Configuration is read from 5 files
 *   DefaultTerminalData - Terminal data profiles
 *   ProfileReaderInitialise - Tag list for initialising a reader
 *   ProfileReaderActivate - Tag list passed to a reader activate order
 *   ProfileData - Data profiles
 *   ProfileReader - General configuration of profiles to be used in a supported transaction.
 *
 */
public final class ProfileManager extends DigestVerifiedReader
{

	/**
	 * Gson fills these fields by matching JSON keys to field names. Each file supplies only its
	 * own array, so the other four stay null in that parse.
	 */
	final class ProfileConfig
	{
		private Profile[] 					TERMINAL_PROFILES;
		private Profile[] 					READER_INITIALISE_PROFILES;
		private Profile[] 					READER_ACTIVATE_PROFILES;
		private Profile[] 					DATA_PROFILES;
		private ReaderProfile[] 			READER_PROFILES;
	};

    /* A Map storing Terminal Data profile indexed by configured profile name */
    public HashMap<String, TlvList> terminalDataProfiles;
    /* A Map storing Reader Initilise profile indexed by configured profile name */
    public HashMap<String, TlvList> readerInitProfiles;
    /* A Map storing Reader Activation profile indexed by configured profile name*/
    public HashMap<String, TlvList> readerActivateProfiles;
    /* A Map storing Data profile indexed by configured profile name */
    public HashMap<String, TlvList> dataProfiles;
    /* A Map storing Reader profile indexed by configured profile name */
    public HashMap<String, ReaderProfile> readerProfiles;

    /* Static reference maintained for singleton access */
    static ProfileManager instance = null;
	
	/**
	 * @param resourceProvider Provides the configuration files
	 */
	private ProfileManager(ResourceProvider resourceProvider) throws LibraryCheckedException
	{	
		// The superclass keeps the provider. openResourceReader and verifyDigest below both come
		// from it.
		super(resourceProvider);

        try
        {
            Gson gson = new Gson();
            ProfileConfig config;

            // Files are handled in a fixed order: terminal data, reader initialise, reader
            // activate, data, then reader. For the first four, the map is built from the parsed
            // file before verifyDigest is called for it.
            config = gson.fromJson(this.openResourceReader(ConfigKeys.TERMINAL_DATA_FILE), ProfileConfig.class);
            terminalDataProfiles = buildTlvLists(config.TERMINAL_PROFILES);
            this.verifyDigest(ConfigKeys.TERMINAL_DATA_FILE);

            config = gson.fromJson(this.openResourceReader(ConfigKeys.READER_INITIALISE_FILE), ProfileConfig.class);
            readerInitProfiles  = buildTlvLists(config.READER_INITIALISE_PROFILES);
            this.verifyDigest(ConfigKeys.READER_INITIALISE_FILE);

            config = gson.fromJson(this.openResourceReader(ConfigKeys.READER_ACTIVATE_FILE), ProfileConfig.class);
            readerActivateProfiles = buildTlvLists(config.READER_ACTIVATE_PROFILES);
            this.verifyDigest(ConfigKeys.READER_ACTIVATE_FILE);

            config = gson.fromJson(this.openResourceReader(ConfigKeys.DATA_FILE), ProfileConfig.class);
            dataProfiles = buildTlvLists(config.DATA_PROFILES);
            this.verifyDigest(ConfigKeys.DATA_FILE);

            // For the reader file, verifyDigest runs before the name map is built.
            config = gson.fromJson(this.openResourceReader(ConfigKeys.READER_FILE), ProfileConfig.class);
            this.verifyDigest(ConfigKeys.READER_FILE);
            readerProfiles = new HashMap<String, ReaderProfile>();
            // If two reader profiles share a name, the later one in the file replaces the earlier.
            for(ReaderProfile profile : config.READER_PROFILES){
                readerProfiles.put(profile.getName(), profile);
            }

        }catch(JsonIOException ex){
            SdkLog.d(ex.getMessage());
            throw new LibraryCheckedException(ExceptionCode.X0132);
        }catch(JsonSyntaxException ex){
            SdkLog.d(ex.getMessage());
            throw new LibraryCheckedException(ExceptionCode.X0133);
        }catch(NullPointerException ex){
            SdkLog.d(ex.getMessage());
            throw new LibraryCheckedException(ExceptionCode.X6F52);
        }
	}

    /**
     * Returns singleton instance
     * @return singleton instance; throws if not yet initialised
     */
	public static final ProfileManager getInstance(){
        // initialise must have completed successfully before any access.
        if(instance == null){
            SdkLog.d("Terminal Module is not initialised");
            throw new LibraryUncheckedException(ExceptionCode.X0120);
        }
        return instance;
    }

    /** Called during initialisation of module
     *
     */
    public final static void initialise(ResourceProvider resourceProvider) throws LibraryCheckedException {
        // Only the first successful call builds the instance; later calls are ignored, even with a
        // different provider. If the constructor throws, instance stays null and initialise can be
        // called again.
        if(instance == null)
        {
            instance = new ProfileManager(resourceProvider);
        }
    }

    /**
     * Read values from Profile array into useful data structures.
     * Map of Profile name to a populated TlvList of tag value pairs
     */
    private final HashMap<String, TlvList> buildTlvLists(Profile[] input){
        HashMap<String, TlvList> profiles = new HashMap<String, TlvList>();

        // A null input throws NullPointerException here, which the constructor converts to X6F52.
        for(Profile profile : input)
        {
            ArrayList<BerTlv> tlvs = new ArrayList<BerTlv>();
            for(ProfileItem item : profile.mData)
            {
                Tag tag;
                // The tag id is given in the JSON as a hex string.
                byte[] id = ByteUtility.hexStringToByteArray(item.mTag);
                // Removal items get no format and a 0..0 length range. All other items are binary
                // with a length range of 1 to 255.
                if(item.mRemove)
                    tag = new Tag(id, null, 0, 0, item.mName + " Remove");
                else
                    tag = new Tag(id, Tag.Format.b, 1, 255, item.mName);
                if(item.mUpdate!= "")
                {
                    // A colon-separated list; for example "ACT:K" yields [ACT, K]. Empty segments
                    // such as those from "ACT::K" are skipped.
                    String[] conditions = item.mUpdate.split(":");
                    ArrayList<Tag.SourceSignal> list = new ArrayList<Tag.SourceSignal>();
                    for(String s : conditions)
                    {
                        switch(s)
                        {
                            case "":
                                break;
                            case "ACT":
                                list.add(Tag.SourceSignal.ACT);
                                break;
                            case "DET":
                                list.add(Tag.SourceSignal.DET);
                                break;
                            case "K":
                                list.add(Tag.SourceSignal.K);
                                break;
                            case "RA":
                                list.add(Tag.SourceSignal.RA);
                                break;
                            // An unknown condition is logged and dropped, so the item still loads
                            // with the remaining sources.
                            default:
                                StringBuffer buffer = new StringBuffer()
                                        .append("Unkown update condition ")
                                        .append(s)
                                        .append(" read from profile: ")
                                        .append(profile.mName)
                                        .append(" : ")
                                        .append(item.mName);
                                SdkLog.e(buffer.toString());
                        }
                    }
                    tag.setUpdateSources(list.toArray(new Tag.SourceSignal[0]));
                }

                BerTlv tlv;

                if(item.mValue != null || item.mDefaultValue != null)
                {
                    byte[] value;

                    // When both are present, the default value wins over the value.
                    if(item.mDefaultValue == null)
                        value = ByteUtility.hexStringToByteArray(item.mValue);
                    else
                        value = ByteUtility.hexStringToByteArray(item.mDefaultValue);

                    tlv = new BerTlv(tag, new ByteArrayWrapper(value));
                }else
                    tlv = new BerTlv(tag, null);

                tlvs.add(tlv);
            }

            // If two profiles share a name, the later one replaces the earlier.
            profiles.put(profile.mName, new TlvList(profile.mName, tlvs));
        }
        return profiles;
    }
	
	/** Activate Profiles
	 * 
	 * @param profileName Name of the profile to return
	 * @return a copy of the TlvList of the named profile
	 */
	public final TlvList getActivateProfile(String profileName)
	{
	    if(readerActivateProfiles.containsKey(profileName))
        {
            // Returns a clone, so callers can change the list without altering the stored profile.
            return readerActivateProfiles.get(profileName).clone();
        }
        SdkLog.d("Activate profile Requested " + profileName + " is not present in ProfileReaderActivate.json");
        throw new LibraryUncheckedException(ExceptionCode.X0121);
	}
	

	
	/** Reader Profile
	 * 
	 * Returns a profile by name from the configuration file.
	 * If no profile with the given name could be found or the contents of the profile cannot be validated then an error is reported.
	 * The profile with its set of terminal tags and fully configured combinations supported for different card applications is parsed and returned.
	 * 
	 * @param profileName Name of the profile to return fully configured
	 * @return a reference to the fully configured profile
	 */
	public final ReaderProfile getReaderProfile(String profileName)
	{
	    if(readerProfiles.containsKey(profileName)){
            // Resolution runs on every call and works on the stored object, so repeated calls
            // rebuild and change the same instance.
            return resolveReaderProfile(profileName);
        }

        SdkLog.d("Could not locate Reader profile named " + profileName + " in ProfileReader.json");
        throw new LibraryUncheckedException(ExceptionCode.X0122);
	}

    /**
     * Retrieves profile from the map and returns a fully configured ReaderProfile object with initReaderTlvs and TransactionData initialised
     */
    private final ReaderProfile resolveReaderProfile(String name){

        ReaderProfile profile = readerProfiles.get(name);

        // The type is matched ignoring case.
        if (profile.getType().equalsIgnoreCase("Multi")){
            if(!"".equals(profile.getBasedOn())){
                SdkLog.d("Invalid Profile; Multi Profile: " + profile.getName() + " cannot be based on another profile ");
                throw new LibraryUncheckedException(ExceptionCode.X0123);
            }
            // An empty key means that interface is not used. Referenced profiles are only checked
            // for existence here; they are not resolved.
            String contactlessMCKey = profile.getContactlessMCProfile();
            String contactlessMSKey = profile.getContactlessMSProfile();
            String contactKey = profile.getContactProfile();


            if(!contactlessMCKey.equalsIgnoreCase("") && !readerProfiles.containsKey(contactlessMCKey))
            {
                SdkLog.d("For Multi Profile named :" +profile.getName() + ", could not locate contactless M/Chip profile named "+ contactlessMCKey + " in ProfileReader.json");
                throw new LibraryUncheckedException(ExceptionCode.X0124);
            }

            if(!contactlessMSKey.equalsIgnoreCase("") && !readerProfiles.containsKey(contactlessMSKey))
            {
                SdkLog.d("For Multi Profile named :" +profile.getName() + ", Could not locate contactless MS profile named " + contactlessMSKey + " in ProfileReader.json");
                throw new LibraryUncheckedException(ExceptionCode.X0125);
            }

            if(!contactKey.equalsIgnoreCase("") && !readerProfiles.containsKey(contactKey))
            {
                SdkLog.d("For Multi Profile named :" +profile.getName() + ", could not locate contact profile named " + contactKey + " in ProfileReader.json");
                throw new LibraryUncheckedException(ExceptionCode.X0126);
            }

            // A Multi profile gets terminal tags only. No transaction configs or reader initialise
            // list are set.
            profile.parseTerminalTags();

        }else if(profile.getType().equalsIgnoreCase("Single")){
            if(!"".equals(profile.getBasedOn())){
                // A derived profile is resolved through its base. The result is a renamed copy of the
                // base, not this one.
                profile = resolveDerivedProfile(profile);
            }else{
               /*
                    1. Build TransactionConfigs
                    2. Populate TerminalTag values
                    3. Retrieve Reader Initialise Profile
                    4. Set it as the Reader Initialise TlvList of the profile
                */
                profile.buildTransactionConfigs();

                profile.parseTerminalTags();

                // The reader initialise name must be non-empty and present in
                // ProfileReaderInitialise.json.
                String key = profile.getInitReaderData();

                if("".equals(key)){
                    SdkLog.d("Profile : " + profile.getName() + ", does not have a reader initialize profile" );
                    throw new LibraryUncheckedException(ExceptionCode.X0128);
                }

                if(readerInitProfiles.containsKey(key) == false)
                {
                    SdkLog.d("Could not locate reader Initialise profile named " + key + " in ProfileReaderInitialise.json");
                    throw new LibraryUncheckedException(ExceptionCode.X0129);
                }
                // The stored list is attached by reference, not copied.
                profile.setReaderInitTlvs(readerInitProfiles.get(key));
            }
        }else{
            SdkLog.d("Invalid profile type: " + profile.getType() + " for profile: " + profile.getName() + " in ProfileReader.json");
            throw new LibraryUncheckedException(ExceptionCode.X0127);
        }

        return profile;
    }

    /**
     *  Retrieves the Profile which this profile is based on and merges the changes detailed in the extension into it
     */
    private final ReaderProfile resolveDerivedProfile(ReaderProfile profile){

        if(!readerProfiles.containsKey(profile.getBasedOn())){
            SdkLog.d("For derived profile: " +profile.getName() + ", could not locate base reader profile named "+ profile.getBasedOn() + " in ProfileReader.json");
            throw new LibraryUncheckedException(ExceptionCode.X012A);
        }

        // The base is resolved recursively, so chains of basedOn are followed down to a profile
        // with no base.
        ReaderProfile base = resolveReaderProfile(profile.getBasedOn());

        profile.buildTransactionConfigs();

        // ret is a copy of base with its own transaction configs, so the merges and the rename
        // below leave the base's stored entry in readerProfiles as it is.
        ReaderProfile ret = base.copy();

        // Every transaction type in the derived profile must already exist in the base. Only those
        // types are merged; all other base types are kept as they are.
        for(TransactionType t : profile.getTransactionTypes()){
            if(base.getTransactionConfig(t) == null){
                SdkLog.d("Derived profile :" +profile.getName() + " has a transaction type :" + t + " not supported in base profile :" + base.getName());
                throw new LibraryUncheckedException(ExceptionCode.X012B);
            }
            ret.getTransactionConfig(t).mergeFrom(profile.getTransactionConfig(t));
        }
        ret.setName(profile.getName());

        return ret;

    }
	
	/** Retrieve Data Profile
	 * 
	 * @param profileName Name of the profile to return
	 */
	public final TlvList getDataProfile(String profileName)
	{
        if(dataProfiles.containsKey(profileName))
        {
            // Returns the stored list itself, unlike getActivateProfile, so changes by the caller
            // affect later lookups.
            return dataProfiles.get(profileName);
        }

        SdkLog.d("Could not locate requested Data profile " + profileName + " in ProfileData.json.");
        throw new LibraryUncheckedException(ExceptionCode.X012C);
	}
	

	/** Retrieve Terminal Data Profile
	 * 
	 * @param profileName Name of the profile to return
	 */
	public final TlvList getTerminalDataProfile(String profileName)
	{
	    if(terminalDataProfiles.containsKey(profileName))
        {
            // Returns the stored list itself, not a copy.
            return terminalDataProfiles.get(profileName);
        }

        SdkLog.d("Could not locate requested Terminal Data profile " + profileName + " in DefaultTerminalData.json.");
        throw new LibraryUncheckedException(ExceptionCode.X012D);
	}
}
