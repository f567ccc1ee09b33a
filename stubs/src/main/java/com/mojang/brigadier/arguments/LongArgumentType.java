// Stand-in for brigadier's LongArgumentType: a long whole-number argument within bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

public class LongArgumentType implements ArgumentType<Long> {
    private static final DynamicCommandExceptionType TOO_LOW = new DynamicCommandExceptionType(
            m -> new LiteralMessage("Long must not be less than " + m));
    private static final DynamicCommandExceptionType TOO_HIGH = new DynamicCommandExceptionType(
            m -> new LiteralMessage("Long must not be more than " + m));

    private final long minimum;
    private final long maximum;

    private LongArgumentType(long minimum, long maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static LongArgumentType longArg() {
        return longArg(Long.MIN_VALUE);
    }

    public static LongArgumentType longArg(long min) {
        return longArg(min, Long.MAX_VALUE);
    }

    public static LongArgumentType longArg(long min, long max) {
        return new LongArgumentType(min, max);
    }

    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, long.class);
    }

    @Override
    public Long parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        long result = reader.readLong();
        if (result < minimum) {
            reader.setCursor(start);
            // Brigadier's message also gives the value it found; this stub names only the bound.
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
        // Brigadier prints longArg() or longArg(min) when the bounds are the defaults; this stub
        // always prints both bounds.
        return "longArg(" + minimum + ", " + maximum + ")";
    }
}
