/*
 * Holds four tag tables, each loaded from its own configured resource, parsed by TagLoader and
 * then passed to verifyDigest, or left as an empty map when the inherited isValidLength check
 * fails. init builds the shared instance and must run before getInstance, which otherwise fails
 * with X6F30. The getters return the stored maps themselves, so a change made by one caller is
 * seen by every other user of the registry.
 */
package com.sylatix.terminalsdk.internal;

import com.sylatix.terminalsdk.emv.Tag;
import com.sylatix.terminalsdk.exception.ExceptionCode;
import com.sylatix.terminalsdk.exception.LibraryCheckedException;
import com.sylatix.terminalsdk.exception.LibraryUncheckedException;
import com.sylatix.terminalsdk.listeners.ResourceProvider;

import java.io.BufferedReader;
import java.util.HashMap;

public final class ResourceTagRegistry extends DigestVerifiedReader {

    private HashMap<Integer, Tag> tagsPrimary;
    private HashMap<Integer, Tag> tagsSecondary;
    private HashMap<Integer, Tag> tagsTertiary;
    private HashMap<Integer, Tag> tagsQuaternary;

    private static ResourceTagRegistry instance;

    /**
     * Reused for each load, so after construction it refers to whichever reader was opened last.
     */
    private BufferedReader reader;

    private static char[] encodedChars;
    private static long charKey;

    private ResourceTagRegistry(final ResourceProvider provider) throws LibraryUncheckedException, LibraryCheckedException {
        super(provider);
        this.initTagTables();
    }

    /**
     * Tables load in the order primary, tertiary, quaternary, secondary, and each resource is read
     * before verifyDigest is called on it. An exception from any step stops the remaining tables
     * from loading and propagates out of the constructor.
     */
    private void initTagTables() throws LibraryUncheckedException, LibraryCheckedException {

        if (this.isValidLength(ConfigKeys.primaryTagsResource)) {
            this.reader = openResourceReader(ConfigKeys.primaryTagsResource);
            this.tagsPrimary = TagLoader.loadTags(this.reader);
            verifyDigest(ConfigKeys.primaryTagsResource);
        } else {
            this.tagsPrimary = new HashMap<>();
        }

        if (this.isValidLength(ConfigKeys.tertiaryTagsResource)) {
            this.reader = openResourceReader(ConfigKeys.tertiaryTagsResource);
            this.tagsTertiary = TagLoader.loadTags(this.reader);
            verifyDigest(ConfigKeys.tertiaryTagsResource);
        } else {
            this.tagsTertiary = new HashMap<>();
        }

        if (this.isValidLength(ConfigKeys.quaternaryTagsResource)) {
            this.reader = openResourceReader(ConfigKeys.quaternaryTagsResource);
            this.tagsQuaternary = TagLoader.loadTags(this.reader);
            verifyDigest(ConfigKeys.quaternaryTagsResource);
        } else {
            this.tagsQuaternary = new HashMap<>();
        }

        if (this.isValidLength(ConfigKeys.secondaryTagsResource)) {
            this.reader = openResourceReader(ConfigKeys.secondaryTagsResource);
            this.tagsSecondary = TagLoader.loadTags(this.reader);
            verifyDigest(ConfigKeys.secondaryTagsResource);
        } else {
            this.tagsSecondary = new HashMap<>();
        }

    }

    /**
     * Every Throwable raised here, including the LibraryUncheckedException below, leaves through
     * rethrow unchanged, so checked exceptions from the reflective call escape without being
     * declared.
     */
    public static final ResourceTagRegistry getInstance() throws LibraryUncheckedException {
        try {
            if (instance == null) {
                String message = decodeString(34, 0, '\u4670').intern();
                // hands the decoded message to a reflectively resolved method before failing
                try {
                    Object[] args = {message};
                    ((Class) ClassLookup.resolve(6642, '\0', 38)).getMethod("e", String.class).invoke(null, args);
                } catch (Throwable e) {
                    // Reflection wraps a failure inside the invoked method in an
                    // InvocationTargetException, so throwing its cause surfaces the original
                    // exception instead of the wrapper.
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                // Reached only when the reflective call returns normally.
                throw new LibraryUncheckedException(ExceptionCode.X6F30);
            }

            return instance;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public static final void init(final ResourceProvider provider) throws LibraryUncheckedException, LibraryCheckedException {
        // Replaces any earlier instance. If the constructor throws, the field keeps its previous
        // value, which is null on first use.
        instance = new ResourceTagRegistry(provider);
    }

    public final HashMap<Integer, Tag> getTagsPrimary() {
        return this.tagsPrimary;
    }

    public final HashMap<Integer, Tag> getTagsTertiary() {
        return this.tagsTertiary;
    }

    public final HashMap<Integer, Tag> getTagsQuaternary() {
        return this.tagsQuaternary;
    }

    public final HashMap<Integer, Tag> getTagsSecondary() {
        return this.tagsSecondary;
    }

    /**
     * Each output char is the stored char XOR index times charKey XOR key. Multiplication binds
     * before XOR, the arithmetic is done in long, and the cast keeps only the low 16 bits. At
     * index 0 the product is zero, so only key is applied. offset plus length must not exceed the
     * table's 34 entries, or the array access throws.
     */
    private static String decodeString(int length, int offset, char key) {
        char[] chars = new char[length];
        int index = 0;
        while (index < length) {
            chars[index] = (char) (encodedChars[offset + index] ^ index * charKey ^ key);
            index++;
        }
        return new String(chars);
    }

    // throws a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // getInstance asks for 34 chars starting at offset 0, which covers the whole table below.
        charKey = 8788115294059129095L;
        encodedChars = new char[]{'\u4624', '\u2f1f', '\u941b', '\u7d45', '\ue218', '\u4b32', '\u303d', '\u9961', '\u0e3a', '\uf72a', '\u5c51', '\uc554', '\uaa57', '\u135f', '\uf860', '\u6160', '\ud620', '\ubf6e', '\u247d', '\u8dd5', '\u7292', '\udb8c', '\u409e', '\u29f1', '\u9eb4', '\u07b0', '\ueca7', '\u55a9', '\u3ad1', '\ua3df', '\u0882', '\uf1d0', '\u66f5', '\ucfe3'};
    }
}
