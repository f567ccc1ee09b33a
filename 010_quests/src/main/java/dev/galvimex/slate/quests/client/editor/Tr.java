package dev.galvimex.slate.quests.client.editor;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Translation keys for the editor, namespaced under {@code slate_quests.editor.}.
 */
final class Tr {
    static final String PREFIX = "slate_quests.editor.";

    static MutableComponent t(final String key, final Object... args) {
        // Every key gets the slate_quests.editor. prefix; args are passed through as translation
        // arguments.
        return Component.translatable(PREFIX + key, args);
    }

    /** The label of a field: its translated name. */
    static MutableComponent field(final String name) {
        return t("f." + name);
    }

    /** A field's explanation, shown on hover. */
    static MutableComponent tip(final String name) {
        return t("f." + name + ".tip");
    }

    /** An enum value's label, namespaced per group. */
    static MutableComponent value(final String group, final Enum<?> word) {
        // Lower-cased with the root locale, so names like TITLE map to the same key under any
        // system locale.
        return t("v." + group + "." + word.name().toLowerCase(Locale.ROOT));
    }

    /** A value's label for a plain word. */
    static MutableComponent value(final String group, final String word) {
        // Same root-locale lower-casing as the enum form, so both forms can name the same key.
        return t("v." + group + "." + word.toLowerCase(Locale.ROOT));
    }

    private Tr() {
    }
}
