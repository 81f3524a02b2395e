package com.sylatix.terminalsdk.emv;

import com.sylatix.terminalsdk.utility.ByteUtility;

/**
 * An EMV data element: its tag bytes and the rules of its value (format, length range, the
 * templates it stands in, the block size of its length and the sources that may update it).
 */
public class Tag implements Cloneable {

    /** Value formats of the EMV data dictionary. */
    public enum Format {
        a, an, ans, b, cn, n
    }

    /** Sources that may update a data element. */
    public enum SourceSignal {
        ACT, DET, K, RA
    }

    /**
     * The array is kept as given and getTag returns it unchanged, so a caller that writes into it
     * changes this tag. clone is what copies it.
     */
    private final byte[] tag;
    private final Format format;
    private final int minLen;
    private final int maxLen;
    private final String name;
    private final String[] template;
    private final int blockSize;
    private final String error;
    /**
     * Never null: the setter turns null into an empty array, so clone can always copy it.
     */
    private SourceSignal[] updateSources = new SourceSignal[0];

    /**
     * No templates, a block size of 1, no update sources and no error.
     */
    public Tag(byte[] tag, Format format, int minLen, int maxLen, String name) {
        this(tag, format, minLen, maxLen, name, new String[0], 1, null);
    }

    public Tag(byte[] tag, Format format, int minLen, int maxLen, String name, String[] template, int blockSize,
            String error) {
        this.tag = tag;
        this.format = format;
        this.minLen = minLen;
        this.maxLen = maxLen;
        this.name = name;
        // Null becomes empty so that clone's template.clone() cannot fail.
        this.template = template == null ? new String[0] : template;
        this.blockSize = blockSize;
        this.error = error;
    }

    public Tag(byte[] tag, Format format, int minLen, int maxLen, String name, String[] template, int blockSize,
            SourceSignal[] updateSources, String error) {
        this(tag, format, minLen, maxLen, name, template, blockSize, error);
        setUpdateSources(updateSources);
    }

    public final byte[] getTag() {
        return tag;
    }

    /** The tag bytes as one number, 0xFF8111 for FF8111. */
    public final int getNTag() {
        return ByteUtility.byteArrayToInt(tag);
    }

    public final String getName() {
        return name;
    }

    public final Format getFormat() {
        return format;
    }

    public final int getMinLen() {
        return minLen;
    }

    public final int getMaxLen() {
        return maxLen;
    }

    public final String[] getTemplate() {
        return template;
    }

    public final void setUpdateSources(SourceSignal[] updateSources) {
        this.updateSources = updateSources == null ? new SourceSignal[0] : updateSources;
    }

    @Override
    public Tag clone() {
        // The arrays are copied; the format, strings and enum values are shared.
        return new Tag(tag.clone(), format, minLen, maxLen, name, template.clone(), blockSize,
                updateSources.clone(), error);
    }

    /** One line: the tag bytes and name, indented by level. */
    public String toIndentedString(int level) {
        // Each level adds "| ", so level 2 starts the line with "| | Tag: ". The line always ends
        // with a newline.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < level; i++) {
            builder.append("| ");
        }
        return builder.append("Tag: ").append(ByteUtility.byteArrayToHexString(tag)).append(' ').append(name)
                .append('\n').toString();
    }

    @Override
    public String toString() {
        return toIndentedString(0);
    }
}
