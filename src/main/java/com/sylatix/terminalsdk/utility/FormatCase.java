package com.sylatix.terminalsdk.utility;

import com.sylatix.terminalsdk.emv.Tag;

/**
 * Case numbers of {@link ByteUtility#padData} and {@link ByteUtility#truncateData}, indexed by
 * {@link Tag.Format#ordinal()}: 1 for n (right-justified, zero-padded left), 3 for cn (F-padded
 * right), 0 for the rest.
 */
public final class FormatCase {

    /**
     * Sized from Tag.Format, so every format has an entry; formats not set below stay 0.
     */
    public static final int[] a = new int[Tag.Format.values().length];

    static {
        a[Tag.Format.n.ordinal()] = 1;
        a[Tag.Format.cn.ordinal()] = 3;
    }
}
