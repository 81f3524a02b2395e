package com.sylatix.terminalsdk.internal;

import com.google.gson.annotations.SerializedName;

import java.util.HashSet;

/**
 * The revoked certificates of one RID, as read from the revocation list file.
 */
final class RevocationList {

	@SerializedName("RID")
	private String mRid;

	@SerializedName("REVOKED_CERTIFICATES")
	private CapPublicKey[] mRevokedCertificates;

	/**
	 * Gson skips transient fields, so this stays null until buildList runs. isRevoked before that
	 * throws NullPointerException.
	 */
	private transient HashSet<String> keyIdentifiers;

	/** Builds the set of key identifiers (key index followed by serial number). */
	final void buildList() {
		keyIdentifiers = new HashSet<String>();
		// A list without REVOKED_CERTIFICATES throws here.
		for (CapPublicKey key : mRevokedCertificates) {
			keyIdentifiers.add(key.getKeyIdentifier());
		}
	}

	final String getRid() {
		return mRid;
	}

	final boolean isRevoked(String pki, String serialNumber) {
		// The key index and serial number are joined without a separator and must match the case
		// of the file's values.
		return keyIdentifiers.contains(pki + serialNumber);
	}
}
