// Stand-in for Minecraft's StringTag: an NBT string, written as modified UTF-8.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

public final class StringTag implements Tag {
    private static final StringTag EMPTY = new StringTag("");

    private final String data;

    private StringTag(String data) {
        Objects.requireNonNull(data, "Null string not allowed");
        this.data = data;
    }

    public static StringTag valueOf(String data) {
        return data.isEmpty() ? EMPTY : new StringTag(data);
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeUTF(this.data);
    }

    @Override
    public byte getId() {
        return TAG_STRING;
    }

    @Override
    public StringTag copy() {
        return this;
    }

    @Override
    public int sizeInBytes() {
        return 36 + 2 * this.data.length();
    }

    @Override
    public String getAsString() {
        return this.data;
    }

    @Override
    public String toString() {
        return quoteAndEscape(this.data);
    }

    /** The string in double quotes with quotes and backslashes escaped, as SNBT writes it. */
    public static String quoteAndEscape(String text) {
        // The stub always quotes with double quotes, unlike Minecraft, which switches to single
        // quotes when the text holds a double quote before any single one, so output for such text
        // differs.
        StringBuilder out = new StringBuilder("\"");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == '"') {
                out.append('\\');
            }
            out.append(c);
        }
        return out.append('"').toString();
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof StringTag that && this.data.equals(that.data);
    }

    @Override
    public int hashCode() {
        return this.data.hashCode();
    }
}
