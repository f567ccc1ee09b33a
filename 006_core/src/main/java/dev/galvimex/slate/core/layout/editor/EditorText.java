package dev.galvimex.slate.core.layout.editor;

import net.minecraft.network.chat.Component;

/**
 * The layout editor's texts, under {@code slate.layout.editor.}.
 */
final class EditorText {

    static Component t(String key) {
        // Example: t("hint") uses the key slate.layout.editor.hint.
        return Component.translatable("slate.layout.editor." + key);
    }

    private EditorText() {
    }
}
