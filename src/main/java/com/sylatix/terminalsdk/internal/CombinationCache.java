package com.sylatix.terminalsdk.internal;

import com.sylatix.terminalsdk.exception.ExceptionCode;
import com.sylatix.terminalsdk.exception.LibraryCheckedException;
import com.sylatix.terminalsdk.iso8825.BerTlv;
import com.sylatix.terminalsdk.iso8825.TlvList;

import java.util.Collection;
import java.util.LinkedHashMap;

public final class CombinationCache {

    /**
     * Database of all application combinations supported by the device.
     */
    final LinkedHashMap<String, AidProfile> combinations = new LinkedHashMap<>();

    /**
     * Add a combination into the database of supported combinations.
     * @param aidProfile New AidProfile to be added in the database.
     */
    public final void addCombination(AidProfile aidProfile) {
        aidProfile.buildTlvLists();
        combinations.put(aidProfile.getAid(), aidProfile);
    }

    /**
     * Searches database for matching combination
     * @param aid AID in hexadecimal
     * @return AidProfile of matching combination
     * @throws LibraryCheckedException Exception
     */
    public final AidProfile getCombination(String aid) throws LibraryCheckedException {

        if (!combinations.containsKey(aid)) {
            String message = decodeString("").intern() + aid + decodeString("").intern();
            // Pass the message to the method resolved by reflection
            try {
                Object[] args = {message};
                ((Class<?>) ClassLookup.resolve(6642, '\0', 38)).getMethod("d", String.class).invoke(null, args);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw sneakyThrow(cause);
                }
                throw sneakyThrow(e);
            }
            throw new LibraryCheckedException(ExceptionCode.X0102);
        }

        return combinations.get(aid);
    }

    /**
     * Searches in database for an AidProfile partially matching an AID.
     * @param aid AID in hexadecimal
     * @return Matching AidProfile
     * @throws LibraryCheckedException Exception
     */
    public final AidProfile findCombination(String aid) throws LibraryCheckedException {

        // Do an exact search
        try {
            return this.getCombination(aid).copyProfile();
        } catch (LibraryCheckedException ex) {

            // Exact search failed. Try a partial AID search instead.
            String message = decodeString("").intern() + aid;
            // Pass the message to the method resolved by reflection
            try {
                Object[] args = {message};
                ((Class<?>) ClassLookup.resolve(6642, '\0', 38)).getMethod("d", String.class).invoke(null, args);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw sneakyThrow(cause);
                }
                throw sneakyThrow(e);
            }
            String aidBase = "";
            for (String s : combinations.keySet()) {
                if (!aid.startsWith(s)) continue;

                if (aidBase.length() < s.length()) {
                    aidBase = s;
                }
            }

            return this.getCombination(aidBase).copyProfile();
        }
    }

    /**
     * Get the list of combinations present in the database.
     * @return List of AIDs present in the database.
     */
    public final Collection<AidProfile> getCombinations() {
        return combinations.values();
    }

    /**
     * Merge another instance of CombinationCache into this.
     * @param other CombinationCache to be merged
     */
    public final void mergeFrom(CombinationCache other) {

        for (AidProfile profile : other.getCombinations()) {
            try {
                AidProfile mergedProfile = this.getCombination(profile.getAid());
                TlvList mergedDataTlvs = mergedProfile.getDataTlvs();

                for (BerTlv berTlvSave : profile.getDataTlvs().getListOfBerTlv()) {
                    mergedDataTlvs.addTLVtoList(berTlvSave);
                }

                TlvList mergedExtraTlvs = mergedProfile.getExtraTlvs();

                for (BerTlv berTlvSave : profile.getExtraTlvs().getListOfBerTlv()) {
                    mergedExtraTlvs.addTLVtoList(berTlvSave);
                    mergedDataTlvs.removeTlvFromList(berTlvSave);
                }
            } catch (LibraryCheckedException ex) {
                String message = decodeString("").intern() + profile.getAid() + decodeString("").intern();
                // Pass the message to the method resolved by reflection
                try {
                    Object[] args = {message};
                    ((Class<?>) ClassLookup.resolve(6642, '\0', 38)).getMethod("d", String.class).invoke(null, args);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw sneakyThrow(cause);
                    }
                    throw sneakyThrow(e);
                }
            }
        }
    }

    /**
     * Represent this CombinationCache object by a human-readable String.
      * @return String summarizing the current CombinationCache object
     */
    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        for (AidProfile app : combinations.values()) {
            builder.append(app.toString());
        }
        return builder.toString();
    }

    /**
     * Key for the string decoder.
     */
    private static char key0, key1, key2, key3;

    static {
        key0 = '\u90da';
        key1 = '\u6166';
        key2 = '\u9887';
        key3 = '\uba9b';
    }

    /**
     * @param s Encrypted String
     * @return clear String
     */
    private static String decodeString(String s) {
        char[] chars = (s == null ? null : s.toCharArray());
        char[] v = new char[chars.length];
        char[] key = new char[2];
        for (int j = 0; j < chars.length; j += 2) {
            key[0] = chars[j];
            key[1] = chars[j + 1];
            TeaCipher.decipherBlock(key, key0, key1, key2, key3);
            v[j] = key[0];
            v[j + 1] = key[1];
        }
        char o = v[0];
        return new String(v, 1, o);
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
