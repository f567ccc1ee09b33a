// Stand-in for brigadier's IntegerArgumentType: a whole-number argument within bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

public class IntegerArgumentType implements ArgumentType<Integer> {
    private static final DynamicCommandExceptionType TOO_LOW = new DynamicCommandExceptionType(
            m -> new LiteralMessage("Integer must not be less than " + m));
    private static final DynamicCommandExceptionType TOO_HIGH = new DynamicCommandExceptionType(
            m -> new LiteralMessage("Integer must not be more than " + m));

    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer() {
        return integer(Integer.MIN_VALUE);
    }

    public static IntegerArgumentType integer(int min) {
        return integer(min, Integer.MAX_VALUE);
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, int.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int result = reader.readInt();
        if (result < minimum) {
            reader.setCursor(start);
            // Brigadier's message also gives the value it found ("less than 1, found 0"); this
            // stub names only the bound.
            throw TOO_LOW.createWithContext(reader, minimum);
        }
        if (result > maximum) {
            reader.setCursor(start);
            throw TOO_HIGH.createWithContext(reader, maximum);
        }
        return result;
    }

    @Override
    public String toString() {
        // Brigadier prints integer() or integer(min) when the bounds are the defaults; this stub
        // always prints both bounds.
        return "integer(" + minimum + ", " + maximum + ")";
    }
}
