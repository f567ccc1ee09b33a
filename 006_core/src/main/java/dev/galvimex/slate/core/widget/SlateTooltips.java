package dev.galvimex.slate.core.widget;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Tooltips for Slate's widgets. A request hands the lines to the open screen, which draws them
 * at the pointer after everything else this frame; a widget asks again each frame it wants one.
 */
public final class SlateTooltips {

    /**
     * Shows {@code lines} at the pointer this frame. {@code owner} is the widget asking; when
     * several ask in one frame, the last one's lines show.
     */
    /** Asks for a one-line tooltip this frame. */
    public static void request(Component line, Object owner) {
        request(List.of(line), owner);
    }

    public static void request(List<Component> lines, Object owner) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null || lines.isEmpty()) return;
        List<FormattedCharSequence> text = new ArrayList<>(lines.size());
        for (Component line : lines) {
            text.add(line.getVisualOrderText());
        }
        screen.setTooltipForNextRenderPass(text);
    }

    private SlateTooltips() {}
}
