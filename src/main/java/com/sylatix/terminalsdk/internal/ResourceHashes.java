package com.sylatix.terminalsdk.internal;

import com.sylatix.terminalsdk.utility.ByteArrayWrapper;
import com.sylatix.terminalsdk.utility.ByteUtility;

import java.util.HashMap;

/**
 * The manifest's MANIFEST object: the SHA-1 digest (hexadecimal) of each configuration resource,
 * by resource name.
 */
public final class ResourceHashes extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    /** The expected digest of the resource; empty when the manifest has none. */
    public final ByteArrayWrapper getDigest(ConfigKeys key) {
        // A name the manifest lacks gives an empty wrapper, never null.
        String digest = get(key.getResourceName());
        // 40 hex digits of a SHA-1 digest become 20 bytes.
        return new ByteArrayWrapper(digest == null ? new byte[0] : ByteUtility.hexStringToByteArray(digest));
    }
}
