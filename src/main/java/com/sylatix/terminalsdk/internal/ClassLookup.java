package com.sylatix.terminalsdk.internal;

import com.sylatix.terminalsdk.utility.ByteRange;
import com.sylatix.terminalsdk.utility.DateUtility;
import com.sylatix.terminalsdk.utility.FormatCase;

/**
 * Resolves the numbered classes that the library calls by reflection, from a plain table. The key
 * and length arguments of the calls are not needed to find a class.
 */
public final class ClassLookup {

    /**
     * Only id selects the class; key and length are ignored. An unknown id throws instead of
     * returning null.
     */
    public static Object resolve(int id, char key, int length) {
        switch (id) {
            case 6642:
                return SdkLog.class;
            case 6526:
                return DateUtility.class;
            case 6756:
                return ByteRange.class;
            case 148:
                return EmvTag.class;
            case 38:
                return FormatCase.class;
            default:
                throw new IllegalArgumentException("No class for id " + id);
        }
    }
}
