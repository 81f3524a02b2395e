/*
 * Turns a JSON tag dictionary, read with Gson, into a map from an integer form of each tag's bytes
 * to a Tag object. parseDictionary parses the reader into a TagDictionary, whose getDataDictionary
 * rejects a missing or empty entry list, and loadTags then builds one Tag per entry. Gson I/O and
 * syntax failures become LibraryUncheckedException codes X0132 and X0133.
 */
package com.sylatix.terminalsdk.internal;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.sylatix.terminalsdk.emv.Tag;
import com.sylatix.terminalsdk.exception.ExceptionCode;
import com.sylatix.terminalsdk.exception.LibraryUncheckedException;
import com.sylatix.terminalsdk.utility.ByteUtility;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

final class TagLoader {
    /**
     * Entries are handled in list order, so if two entries give the same integer key, only the
     * later one stays in the map.
     */
    protected static final HashMap<Integer, Tag> loadTags(final BufferedReader reader) throws LibraryUncheckedException {
        HashMap tags = new HashMap();
        Iterator iterator = parseDictionary(reader).iterator();

        while (iterator.hasNext()) {
            DataElementSpec spec = (DataElementSpec) iterator.next();
            byte[] tagBytes = ByteUtility.hexStringToByteArray(spec.getTag());
            // Enum valueOf throws IllegalArgumentException for a format name that matches no
            // constant, and NullPointerException for a null name.
            Tag.Format format = Tag.Format.valueOf(spec.getFormat());
            String[] update = spec.getUpdate();
            Tag tag;
            // The update list is optional. When it is present, its strings are mapped onto
            // SourceSignal constants and passed to the longer constructor; otherwise the signals
            // argument is left out.
            if (update != null) {
                Tag.SourceSignal[] signals = ByteUtility.stringArrayToEnums(update, Tag.SourceSignal.class);
                tag = new Tag(tagBytes, format, spec.getMinLen(), spec.getMaxLen(), spec.getName(), spec.getTemplate(), spec.getBlockSize(), signals, spec.getError());
            } else {
                tag = new Tag(tagBytes, format, spec.getMinLen(), spec.getMaxLen(), spec.getName(), spec.getTemplate(), spec.getBlockSize(), spec.getError());
            }

            tags.put(ByteUtility.byteArrayToInt(tagBytes), tag);
        }

        return tags;
    }

    private static final ArrayList<DataElementSpec> parseDictionary(final BufferedReader reader) throws LibraryUncheckedException {
        TagLoader.TagDictionary dictionary;
        try {
            // Gson fills the public dataDictionary field from the JSON member of the same name and
            // skips members that match no field.
            dictionary = (new Gson()).fromJson(reader, TagLoader.TagDictionary.class);
        } catch (JsonIOException e) {
            e.getMessage();
            throw new LibraryUncheckedException(ExceptionCode.X0132);
        } catch (JsonSyntaxException e) {
            e.getMessage();
            throw new LibraryUncheckedException(ExceptionCode.X0133);
        }

        // An empty document parses to null and is reported as a dictionary without entries.
        return (dictionary == null ? new TagLoader.TagDictionary() : dictionary).getDataDictionary();
    }

    /**
     * Serves as the Gson target. A fresh instance has a null list, so an empty document ends in
     * the X6F31 failure below.
     */
    static class TagDictionary {
        public ArrayList<DataElementSpec> dataDictionary;
        /**
         * Eighteen ints that are passed as a fresh copy to KeyedBlockCipher each time decodeString
         * runs.
         */
        private static int[] cipherKey;
        static {
            cipherKey = new int[]{0x42d6f50e, 0xf8a161fc, 0xe3d4f797, 0x8d4a6be2, 0x552f837e, 0xdb654027, 0xcf05bdf6, 0x6aca01a7, 0xda21e67e, 0xff3e9041, 0x99efac8f, 0x9299f2b6, 0xc129ee52, 0x4bf5b144, 0x2fe80788, 0x8e56f578, 0x4e7d3f5f, 0xee70830c};
        }

        /**
         * The null check comes before the size check, so an absent list fails with X6F31 and a
         * present but empty list fails with X6F32. In both cases a message is first passed to the
         * reflectively resolved method, and anything thrown leaves through rethrow unchanged.
         */
        public ArrayList<DataElementSpec> getDataDictionary() throws LibraryUncheckedException {
            try {
                if (this.dataDictionary == null) {
                    String message = decodeString(new int[]{0x8257ee79, 0xd80ea004, 0x8253ee2d, 0xd83ea00c, 0x825eee38, 0xd833a00a, 0x8210ee30, 0xd828a01c, 0x8251ee3b, 0xd829a045, 0x825eee2d, 0xd829a000}, 24).intern();
                    // hands the decoded message to a reflectively resolved method before failing
                    try {
                        Object[] args = {message};
                        ((Class) ClassLookup.resolve(6642, '\0', 38)).getMethod("e", String.class).invoke(null, args);
                    } catch (Throwable e) {
                        // Throwing the cause gives callers the exception raised inside the invoked
                        // method instead of the reflection wrapper.
                        Throwable cause = e.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e;
                    }
                    throw new LibraryUncheckedException(ExceptionCode.X6F31);
                }

                if (this.dataDictionary.size() == 0) {
                    String message = decodeString(new int[]{0x8257ee79, 0xd80ea004, 0x8253ee2d, 0xd83ea00c, 0x825eee38, 0xd833a00a, 0x8210ee3c, 0xd828a01c, 0x8244ee20, 0xd837a015, 0x8210ee79, 0xd874a045}, 21).intern();
                    try {
                        Object[] args = {message};
                        ((Class) ClassLookup.resolve(6642, '\0', 38)).getMethod("e", String.class).invoke(null, args);
                    } catch (Throwable e) {
                        Throwable cause = e.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e;
                    }
                    throw new LibraryUncheckedException(ExceptionCode.X6F32);
                }

                return this.dataDictionary;
            } catch (Throwable undeclared) {
                throw rethrow(undeclared);
            }
        }

        /**
         * Each int yields two chars, its high and low 16 bits. Each pair of ints forms a four-char
         * block that is run through processBlock with the false flag and then copied out in place.
         * data.length must be even, since each step reads data[index + 1]. Twelve ints give 24
         * chars: length 24 keeps all of them, and length 21 drops the last three.
         */
        private static String decodeString(int[] data, int length) {
            char[] block = new char[4];
            char[] chars = new char[data.length << 1];
            // Cloning gives processBlock its own array, so cipherKey stays as set whatever the
            // call does to the key it receives.
            int[] key = cipherKey.clone();
            int index = 0;
            while (index < data.length) {
                block[0] = (char) (data[index] >> 16);
                block[1] = (char) data[index];
                block[2] = (char) (data[index + 1] >> 16);
                block[3] = (char) data[index + 1];
                KeyedBlockCipher.processBlock(block, key, false);
                chars[index << 1] = block[0];
                chars[(index << 1) + 1] = block[1];
                chars[(index << 1) + 2] = block[2];
                chars[(index << 1) + 3] = block[3];
                index += 2;
            }
            return new String(chars, 0, length);
        }

        // throws a checked throwable without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
