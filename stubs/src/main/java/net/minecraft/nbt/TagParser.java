// Stand-in for Minecraft's TagParser: reads stringified NBT ("{id:\"minecraft:bread\",count:4}") into tags.
package net.minecraft.nbt;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

public class TagParser {
    private static final DynamicCommandExceptionType INVALID = new DynamicCommandExceptionType(
            m -> new LiteralMessage("Invalid NBT: " + m));

    private final StringReader reader;

    public TagParser(StringReader reader) {
        this.reader = reader;
    }

    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(new StringReader(text));
        CompoundTag tag = parser.readStruct();
        parser.reader.skipWhitespace();
        if (parser.reader.canRead()) throw INVALID.createWithContext(parser.reader, "trailing data");
        return tag;
    }

    public CompoundTag readStruct() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            reader.skipWhitespace();
            String key = reader.canRead() && StringReader.isQuotedStringStart(reader.peek())
                    ? reader.readQuotedString() : reader.readUnquotedString();
            if (key.isEmpty()) throw INVALID.createWithContext(reader, "expected a key");
            expect(':');
            tag.put(key, readValue());
            if (!separator()) break;
        }
        expect('}');
        return tag;
    }

    public Tag readValue() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw INVALID.createWithContext(reader, "expected a value");
        char c = reader.peek();
        if (c == '{') return readStruct();
        // Typed arrays such as [I;1,2] fail here, because the type letter is read as a list
        // element and the ';' ends the list early, unlike Minecraft, which parses them into array
        // tags.
        if (c == '[') return readList();
        if (StringReader.isQuotedStringStart(c)) return StringTag.valueOf(reader.readQuotedString());
        String word = reader.readUnquotedString();
        if (word.isEmpty()) throw INVALID.createWithContext(reader, "expected a value");
        return typed(word);
    }

    private Tag readList() throws CommandSyntaxException {
        expect('[');
        ListTag list = new ListTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            list.add(readValue());
            if (!separator()) break;
        }
        expect(']');
        return list;
    }

    private static Tag typed(String word) {
        // Only these exact lowercase words become bytes here, unlike Minecraft, which matches true
        // and false ignoring case.
        if (word.equals("true")) return ByteTag.valueOf(true);
        if (word.equals("false")) return ByteTag.valueOf(false);
        try {
            char last = Character.toLowerCase(word.charAt(word.length() - 1));
            String number = word.substring(0, word.length() - 1);
            switch (last) {
                case 'b': return ByteTag.valueOf(Byte.parseByte(number));
                case 's': return ShortTag.valueOf(Short.parseShort(number));
                case 'l': return LongTag.valueOf(Long.parseLong(number));
                case 'f': return FloatTag.valueOf(Float.parseFloat(number));
                case 'd': return DoubleTag.valueOf(Double.parseDouble(number));
                default:
                    if (word.matches("[-+]?\\d+")) return IntTag.valueOf(Integer.parseInt(word));
                    // Only an optional sign, digits, a dot and at least one fraction digit count
                    // as an unsuffixed double here, unlike Minecraft, which also accepts forms
                    // such as 1. and exponents such as 1e5; this stub turns those into strings.
                    if (word.matches("[-+]?\\d*\\.\\d+")) return DoubleTag.valueOf(Double.parseDouble(word));
            }
        } catch (NumberFormatException e) {
            // not a number: a plain string
        }
        return StringTag.valueOf(word);
    }

    private boolean separator() {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == ',') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }

    private void expect(char c) throws CommandSyntaxException {
        reader.skipWhitespace();
        reader.expect(c);
    }
}
