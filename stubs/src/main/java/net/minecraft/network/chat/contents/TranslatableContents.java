// Stand-in for Minecraft's TranslatableContents: a language key with arguments, filled in from the current Language when walked.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

import org.jetbrains.annotations.Nullable;

public class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT_PATTERN = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String key;
    @Nullable
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    @Nullable
    public String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    /** The translated pattern split into literal text and the arguments it names, in order. */
    private List<FormattedText> decompose() {
        String format = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
        List<FormattedText> parts = new ArrayList<>();
        Matcher matcher = FORMAT_PATTERN.matcher(format);
        int next = 0;
        int at = 0;
        while (matcher.find(at)) {
            if (matcher.start() > at) parts.add(literal(format.substring(at, matcher.start())));
            // Other letters stay in place here as written, unlike the game, which on any letter
            // but s gives up and shows the whole translated pattern as plain text.
            String type = matcher.group(2);
            if ("%".equals(type)) {
                parts.add(literal("%"));
            } else if ("s".equals(type) || "d".equals(type)) {
                String index = matcher.group(1);
                int i = index != null ? Integer.parseInt(index) - 1 : next++;
                if (i >= 0 && i < args.length) parts.add(argument(args[i]));
            } else {
                // Not a pattern we fill: keep it as written.
                parts.add(literal(matcher.group()));
            }
            at = matcher.end();
            if (matcher.end() == matcher.start()) break;
        }
        if (at < format.length()) parts.add(literal(format.substring(at)));
        return parts;
    }

    private static FormattedText literal(String text) {
        return Component.literal(text);
    }

    private static FormattedText argument(@Nullable Object arg) {
        return arg instanceof Component component ? component : Component.literal(String.valueOf(arg));
    }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        for (FormattedText part : decompose()) {
            Optional<T> result = part.visit(consumer);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (FormattedText part : decompose()) {
            Optional<T> result = part.visit(consumer, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && key.equals(t.key) && Objects.equals(fallback, t.fallback)
                && Arrays.equals(args, t.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
