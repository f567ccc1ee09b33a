// Stand-in for brigadier's StringArgumentType: a one-word or rest-of-line text argument.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    /** A word, or a quoted phrase. */
    public static StringArgumentType string() {
        StringArgumentType phrase = new StringArgumentType(false);
        phrase.quotable = true;
        return phrase;
    }

    /** Whether a quoted phrase is read as well as a word. */
    private boolean quotable;

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (quotable) return reader.readString();
        if (!greedy) return reader.readUnquotedString();
        String rest = reader.getRemaining();
        reader.setCursor(reader.getTotalLength());
        return rest;
    }

    @Override
    public String toString() {
        // Brigadier returns "string()" for all three kinds; this stub names the kind.
        return greedy ? "greedyString()" : quotable ? "string()" : "word()";
    }
}
