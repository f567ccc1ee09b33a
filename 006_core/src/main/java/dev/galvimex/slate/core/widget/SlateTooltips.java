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

    /**
     * Nothing is asked for when no screen is open or the list is empty. Each line is turned into
     * visual-order text here, once per request.
     */
    public static void request(List<Component> lines, Object owner) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null || lines.isEmpty()) return;
        List<FormattedCharSequence> text = new ArrayList<>(lines.size());
        for (Component line : lines) {
            text.add(line.getVisualOrderText());
        }
        screen.setTooltipForNextRenderPass(text);
    }

    /** Shows {@code lines} this frame with their top left at ({@code x}, {@code y}), kept on screen. */
    public static void requestAt(List<? extends Component> lines, int x, int y) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null || lines.isEmpty()) return;
        List<FormattedCharSequence> text = new ArrayList<>(lines.size());
        for (Component line : lines) {
            text.add(line.getVisualOrderText());
        }
        // Keeps the tooltip 4 pixels inside the screen. On a 320x240 screen, a 100x30 tooltip
        // asked at (300, 230) is drawn at (216, 206). One wider than the screen sits at x = 4,
        // since the max is applied last. The final true lets this request replace one already set
        // this frame.
        screen.setTooltipForNextRenderPass(text, (sw, sh, mx, my, w, h) ->
                new org.joml.Vector2i(Math.max(4, Math.min(x, sw - w - 4)), Math.max(4, Math.min(y, sh - h - 4))), true);
    }

    private SlateTooltips() {}
}
