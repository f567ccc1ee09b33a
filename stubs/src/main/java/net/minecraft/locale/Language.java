// Stand-in for Minecraft's Language: the current key -> text table that translatable components read.
package net.minecraft.locale;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Language {
    /**
     * This starts with an empty table, so every key reads as itself, while the game starts with
     * its English table.
     */
    private static volatile Language instance = fromMap(new ConcurrentHashMap<>());

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    /** A language answering from {@code table}; keys it lacks answer with their default. */
    public static Language fromMap(Map<String, String> table) {
        return new Language() {
            @Override
            public String getOrDefault(String key, String fallback) {
                return table.getOrDefault(key, fallback);
            }

            @Override
            public boolean has(String key) {
                return table.containsKey(key);
            }
        };
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);

    /** The text as styled characters in the order they are shown (left to right). */
    public net.minecraft.util.FormattedCharSequence getVisualOrder(net.minecraft.network.chat.FormattedText text) {
        java.util.List<net.minecraft.util.FormattedCharSequence> parts = new java.util.ArrayList<>();
        text.visit((style, s) -> {
            parts.add(net.minecraft.util.FormattedCharSequence.forward(s, style));
            return java.util.Optional.empty();
        }, net.minecraft.network.chat.Style.EMPTY);
        return net.minecraft.util.FormattedCharSequence.composite(parts);
    }
}
