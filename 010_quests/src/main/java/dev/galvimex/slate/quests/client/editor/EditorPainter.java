package dev.galvimex.slate.quests.client.editor;

import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.quests.client.view.NodeView;
import dev.galvimex.slate.quests.client.view.QuestPainter;
import dev.galvimex.slate.quests.client.view.SlateQuestPainter;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * The painter the editor draws with.
 *
 * <p>Locked quests are not dimmed here; they are drawn in plain surface tones
 * so they stay readable while being edited.
 */
final class EditorPainter extends SlateQuestPainter {

    @Override
    public void empty(GuiGraphics g, QuestPainter.View view, Component message) {
        // Nothing is drawn for an empty chapter.
    }

    @Override
    protected void tones(QuestPainter.View view, NodeView node) {
        super.tones(view, node);
        if (!node.locked()) return;

        Theme theme = Theme.current();
        // The super call's dimming is undone for locked quests.
        dim = 0f;
        if (theme.isVanilla()) {
            // Vanilla theme: a fixed grey fill with untinted contents instead of palette colours.
            fill = 0xFF585858;
            tint = 0xFFFFFFFF;
            return;
        }

        Palette p = theme.palette();
        float h = node.hover.get();

        fill = Colors.lerp(p.surface(), p.surfaceHover(), h);
        // Hover fades the rim halfway toward the view's accent colour.
        rim = Colors.lerp(p.borderStrong(), Colors.mix(p.borderStrong(), view.accent(), 0.5f), h);

        tint = p.text();
    }
}
