package com.sylatix.terminalsdk.internal;

import com.sylatix.terminalsdk.exception.ExceptionCode;
import com.sylatix.terminalsdk.exception.LibraryCheckedException;
import com.sylatix.terminalsdk.listeners.ResourceProvider;
import com.sylatix.terminalsdk.utility.ByteArrayWrapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The Class DigestVerifiedReader.
 * <p>
 * This class is responsible for wrapping resource providers, ensuring calculation of digest of resource
 * can be checked on subsequent call.
 */
public abstract class DigestVerifiedReader {

    /**
     * The resource provider that is being wrapped in digest calculation stream.
     */
    private ResourceProvider resourceProvider;

    /**
     * The digest input stream that has digest calculation function.
     */
    private DigestInputStream digestStream;

    /**
     * Instantiates a new digest verified reader.
     *
     * @param resourceProvider the resource provider that is to be wrapped.
     */
    protected DigestVerifiedReader(ResourceProvider resourceProvider) {
        this.resourceProvider = resourceProvider;
    }

    /**
     * Checks the length of the digest entry for the key against expected length of 20 bytes.
     *
     * @param configKey the key for which to lookup the length of digest
     * @return true if the digest entry is 20 bytes long
     */
    protected final boolean isValidLength(ConfigKeys configKey) {
        return LibraryConfiguration.manifest.getDigest(configKey).length() == 20;
    }

    /**
     * Opens a buffered reader on the resource provider with supplied key after wrapping
     * the provided resource provider in a digest calculating stream.
     *
     * @param configKey the key for which to lookup the resource provider
     * @return the BufferedReader that is wrapping the digest calculation stream, call {@link #verifyDigest(ConfigKeys) verifyDigest}
     * to validate the stream at completion
     * @throws LibraryCheckedException the library checked exception
     */
    protected final BufferedReader openResourceReader(ConfigKeys configKey) throws LibraryCheckedException {
        try {
            digestStream = new DigestInputStream(resourceProvider.getResource(configKey.getResourceName()),
                    MessageDigest.getInstance(decodeString(0, 5, '\ucb22').intern()));
        } catch (NoSuchAlgorithmException e) {
            throw new LibraryCheckedException(ExceptionCode.XCE14);
        }
        return new BufferedReader(new InputStreamReader(digestStream));
    }

    /**
     * Verify digest of resource stream against the expected digest for the key.
     *
     * @param configKey the key for which to lookup the digest
     * @throws LibraryCheckedException the library checked exception thrown if digests do not match
     */
    protected final void verifyDigest(ConfigKeys configKey) throws LibraryCheckedException {
        ByteArrayWrapper expectedDigest = LibraryConfiguration.manifest.getDigest(configKey);
        byte actual[] = digestStream.getMessageDigest().digest();
        ByteArrayWrapper calculatedDigest = new ByteArrayWrapper(actual);
        if (!expectedDigest.toHexString().equalsIgnoreCase(calculatedDigest.toHexString())) {
            throw new LibraryCheckedException(ExceptionCode.XCE24);
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString() {
        return super.toString();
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
            long asLong = decodeTable[startpos + i] ^ (i * decodeMultiplier);
            chararray[i] = (char) (asLong ^ key);
        }
        return new String(chararray);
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
        com.sylatix.terminalsdk.internal.DigestVerifiedReader.decodeMultiplier = -8972446474055207403L;
        com.sylatix.terminalsdk.internal.DigestVerifiedReader.decodeTable =
            new char[]{'\ucb71', '\u7d7f', '\ua749', '\ue930', '\u1347'};
    }
}
