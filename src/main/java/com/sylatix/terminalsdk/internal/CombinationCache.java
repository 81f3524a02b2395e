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
            String message = decodeString("\u4009\ub374\u43c9\u6260\ud322\u05d1\u9345\u953f\u7a56\u2eaa\ubb17\uc7e7\uf4f0\u0810\u1ece\u4cfd\uf874\ub838\ud644\u3295\ubd16\u8a26\uec33\ua83c\u9602\u6e7e\u0ca3\u05b6\u61a3\ue0cb\u97b9\u1450\ue9d2\uc842").intern() + aid + decodeString("\u7264\udd51\u7a56\u2eaa\udbc1\u8b71\uaae0\u8398\u160b\uce2f\u4380\u0ad5\u6a5e\ua61c\u6972\ue28e\ud6f2\u63ae\u959b\u5529\u1610\u038c\uf874\ub838\u9898\ubd18").intern();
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
            String message = decodeString("\udb1f\u750f\u43c9\u6260\uf1d9\u4394\ucc40\u27f1\u070b\u3749\u1b66\ub5e8\u6cfd\uf9cd\u55ac\u4bc0\u1610\u038c\ua791\u3042\ud184\u76ac\u4b77\u97d7\uf4de\u7504\u167e\u19b1\udbc1\u8b71\uaae0\u8398\u1610\u038c\u959b\u5529\ua73e\uc9b8\u99a6\udfd7\u505d\u9036\uee7d\u1664\ud6f2\u63ae\ue6d3\u3b01\ubf79\u36c3\ubb17\uc7e7\u4798\uafdd\uea52\ubb1f\uea3f\u6fec\u97b9\u1450\ue9d2\uc842").intern() + aid;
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
                String message = decodeString("\u6b04\ub383\u227a\u6f67\uc88d\ud701\u070b\u3749\ufe8a\u3e0f\u94da\u2c6f\u4c4b\uaa8b\u116e\ue0bb\u4c4b\uaa8b\ud322\u05d1\u9345\u953f\u7a56\u2eaa\ubb17\uc7e7\uf4f0\u0810\u1ece\u4cfd\u0ca3\u05b6\u61a3\ue0cb\u97b9\u1450\ue9d2\uc842").intern() + profile.getAid() + decodeString("\ubff5\u4597\ud225\uc4fe\ua936\u8070\u2ea5\u48de\ua2d4\uc5cf\ua936\u8070\uc88d\ud701\u070b\u3749\u7a56\u2eaa\udbc1\u8b71\u30d6\u74a5\ua936\u8070\u04eb\u85a0\u99a6\udfd7\u6073\u2595").intern();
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
        char[] block = new char[2];
        for (int j = 0; j < chars.length; j += 2) {
            block[0] = chars[j];
            block[1] = chars[j + 1];
            TeaCipher.decipherBlock(block, key0, key1, key2, key3);
            v[j] = block[0];
            v[j + 1] = block[1];
        }
        return new String(v, 1, v[0]);
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
