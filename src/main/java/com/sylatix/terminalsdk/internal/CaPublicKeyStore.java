/*
 * Loads the CA public keys once from their JSON resource with Gson and answers lookups by RID and
 * key index. Each entry is keyed by its RID and Index strings joined, so a repeated pair keeps the
 * later entry; SessionController parses Modulus and Exponent as base-16 numbers when recovering an
 * issuer certificate.
 */
package com.sylatix.terminalsdk.internal;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.sylatix.terminalsdk.exception.ExceptionCode;
import com.sylatix.terminalsdk.exception.LibraryCheckedException;
import com.sylatix.terminalsdk.listeners.ResourceProvider;

import java.util.HashMap;

/**
 * The certification authority public keys, by RID followed by key index.
 */
final class CaPublicKeyStore extends ResourceModule {

	final class CaPublicKeyConfig {
		private CaPublicKey[] CA_PUBLIC_KEYS;
	}

	static final class CaPublicKey {
		@SerializedName("RID")
		String rid;
		@SerializedName("Index")
		String index;
		@SerializedName("Modulus")
		String modulus;
		@SerializedName("Exponent")
		String exponent;
	}

	private static CaPublicKeyStore instance;

	private final HashMap<String, CaPublicKey> keys = new HashMap<String, CaPublicKey>();

	private CaPublicKeyStore(ResourceProvider rp) throws LibraryCheckedException {
		super(rp);
		CaPublicKeyConfig config;
		try {
			config = new Gson().fromJson(readResource(ConfigKeys.CA_PUBLIC_KEYS), CaPublicKeyConfig.class);
			// A missing resource makes fromJson return null, and a missing key array leaves the
			// field null; either way the NullPointerException maps to X6F52.
			for (CaPublicKey key : config.CA_PUBLIC_KEYS) {
				keys.put(key.rid + key.index, key);
			}
		} catch (JsonIOException e) {
			SdkLog.d(e.getMessage());
			throw new LibraryCheckedException(ExceptionCode.X0132);
		} catch (JsonSyntaxException e) {
			SdkLog.d(e.getMessage());
			throw new LibraryCheckedException(ExceptionCode.X0133);
		} catch (NullPointerException e) {
			SdkLog.d(e.getMessage());
			throw new LibraryCheckedException(ExceptionCode.X6F52);
		}
		releaseResource(ConfigKeys.CA_PUBLIC_KEYS);
	}

	/** Only the first call loads the keys. */
	static void initialize(ResourceProvider rp) throws LibraryCheckedException {
		// A constructor that throws leaves instance null, so the next call tries again.
		if (instance == null) {
			instance = new CaPublicKeyStore(rp);
		}
	}

	/** The key of the RID and index (uppercase hex), null when none is loaded. */
	static CaPublicKey lookup(String rid, String index) {
		// Case matters: the joined string must match the file's hex exactly.
		return instance == null ? null : instance.keys.get(rid + index);
	}
}
