/*
 * Read-only description of one data element: tag, name, length bounds, format, template and update
 * lists, error text and block size. The class has no setters and no constructor that sets fields.
 */
package com.sylatix.terminalsdk.internal;

public final class DataElementSpec {
    /**
     * Starts at 1, while every other field starts at null or 0.
     */
    private int blockSize = 1;
    private String tag;
    private String name;
    private int minLen;
    private int maxLen;
    private String[] template;
    private String format;
    private String[] update;
    private String error;

    public final String getTag() {
        return this.tag;
    }

    public final String getName() {
        return this.name;
    }

    public final int getMinLen() {
        return this.minLen;
    }

    public final int getMaxLen() {
        return this.maxLen;
    }

    /**
     * Returns the internal array itself, so changes a caller makes to it also change this object;
     * the same holds for getUpdate.
     */
    public final String[] getTemplate() {
        return this.template;
    }

    public final String getFormat() {
        return this.format;
    }

    public final String[] getUpdate() {
        return this.update;
    }

    public final String getError() {
        return this.error;
    }

    public final int getBlockSize() {
        return this.blockSize;
    }
}
