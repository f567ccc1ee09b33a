// Stand-in for Minecraft's I18n: the client's translations, read from the current Language.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public final class I18n {
    private I18n() {
    }

    /** The translation of {@code key} with the arguments filled in; the key itself when there is none. */
    public static String get(String key, Object... args) {
        String format = Language.getInstance().getOrDefault(key);
        try {
            // Unlike the game, text without arguments is not formatted, so %% stays.
            return args.length == 0 ? format : String.format(format, args);
        } catch (java.util.IllegalFormatException e) {
            return "Format error: " + format;
        }
    }

    public static boolean exists(String key) {
        return Language.getInstance().has(key);
    }
}
