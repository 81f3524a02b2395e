package com.sylatix.terminalsdk.internal;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.sylatix.terminalsdk.exception.ExceptionCode;
import com.sylatix.terminalsdk.exception.LibraryCheckedException;
import com.sylatix.terminalsdk.exception.LibraryUncheckedException;
import com.sylatix.terminalsdk.listeners.ResourceProvider;

import java.util.HashMap;

/**
 * Class to hold Revocation Lists container (CAP Public Key Extensions (RIDs,
 * PKIs and Certificate Serial Numbers))
 * 
 */
public final class RevocationListModule extends ResourceModule {

	/**
	 * class to convert the revocation list config file items
	 */
	class RevocationListConfig
	{
		/**
		 * The field name is the JSON key Gson maps; if the key is missing, the array stays null.
		 */
		private RevocationList[] CERTIFICATION_REVOCATION_LIST_K;RevocationListConfig()
		{
		}
	}
	/**
	 * Instance to preserve singleton behaviour
	 */
	private static RevocationListModule instance;

	private HashMap<String, RevocationList> revocationLists = new HashMap<String, RevocationList>();

	/**
	 * Private constructor
	 *
	 */
	private RevocationListModule(ResourceProvider rp)
			throws LibraryCheckedException {
		super(rp);
		RevocationListConfig config;
		try {
			final Gson gson = new Gson();
			// The NullPointerException catch below turns a missing resource into X6F52.
			final String configString = readResource(ConfigKeys.REVOCATION_LIST);
			config =
			 gson.fromJson(configString, RevocationListConfig.class);
		}
		catch (final JsonIOException e) {
			log(e.getMessage());
			throw new LibraryCheckedException(ExceptionCode.X0132);
		}
		catch (final JsonSyntaxException e) {
			log(e.getMessage());
			throw new LibraryCheckedException(ExceptionCode.X0133);
		}
		catch (NullPointerException e)
		{
			log( e.getMessage());
			throw new LibraryCheckedException( ExceptionCode.X6F52 );
		}
		// Release comes only after a successful parse. An empty resource or one without the list
		// key is refused; addLists runs outside the try, so a null entry surfaces as an unchecked
		// NullPointerException.
		releaseResource(ConfigKeys.REVOCATION_LIST);
		if (config == null || config.CERTIFICATION_REVOCATION_LIST_K == null) {
			throw new LibraryCheckedException(ExceptionCode.X6F52);
		}
		addLists( config.CERTIFICATION_REVOCATION_LIST_K );
	}


	private final void addLists( RevocationList[] lists )
	{
		for ( RevocationList list : lists )
		{
			list.buildList();
			// Lists are keyed by RID; a later list with the same RID replaces the earlier one.
			this.revocationLists.put( list.getRid(), list );
		}
	}

	public static final RevocationListModule getInstance() {
		if (instance == null) {
			log("Revocation List Module is not initialised");
			throw new LibraryUncheckedException(ExceptionCode.X0120);
		}
		return instance;
	}

	/**
	 * Only the first call builds the instance; later calls ignore their provider. There is no
	 * synchronisation.
	 */
	public static final void setup(ResourceProvider rp)
			throws LibraryCheckedException {
		if (instance == null) {
			instance = new RevocationListModule(rp);
		}
	}

	/**
	 * Look up if RID followed by PKI and PSN hex values represent revoked
	 * Certificate
	 * @param rid For which to perform lookup (uppercase HEX-encoded string)
	 * @param pki For which to perform lookup (uppercase HEX-encoded string)
	 * @param psn For which to perform lookup (uppercase HEX-encoded string)
	 * @return true if combination of RID, PKI and PSN represent revoked Certificate
	 */
	public final boolean isRevoked( String rid, String pki, String psn )
	{
		// Keys are 10 hex characters, the 5-byte RID, so a longer AID-style value is cut to its
		// RID prefix before lookup. A null rid throws.
		if ( rid.length() > 10 )
		{
			rid = rid.substring( 0, 10 );
		}

		final RevocationList list = this.revocationLists.get( rid );
		// An unknown RID is treated as not revoked.
		if ( list == null ) return false;

		return list.isRevoked( pki, psn );
	}

	/** Passes the message to a static method resolved by reflection. */
	private static void log(String message) {
		try {
			((Class<?>) ClassLookup.resolve(6642, '\0', 38)).getMethod("d", String.class).invoke(null, new Object[] { message });
		}
		catch (Throwable t) {
			Throwable cause = t.getCause();
			throw rethrow(cause != null ? cause : t);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
