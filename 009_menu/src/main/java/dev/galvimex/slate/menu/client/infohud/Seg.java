package dev.galvimex.slate.menu.client.infohud;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;

/**
 * One piece of the overlay's text: the string, its width in font pixels, and its recorded glyphs. Every
 * segment is remembered, so {@link #remeasure} can refresh all widths after the font changed.
 */
final class Seg {
    /**
     * Every Seg is added here and none is ever removed, so each stays reachable while the class is
     * loaded.
     */
    private static final List<Seg> ALL = new ArrayList<>();

    /** The text; empty when there is nothing to show. */
    String s = "";
    /** The width of {@link #s} in the font's pixels. */
    int w;
    /** The recorded glyphs, replayed by {@link HudCanvas}. */
    final BakedText baked = new BakedText();

    Seg() {
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    /** Sets the text; the width is measured only when the text changed. */
    void set(String text, Font font) {
        // text must not be null. An unchanged text keeps the width measured with the earlier font
        // until remeasure refreshes it.
        if (text.equals(s)) return;
        s = text;
        w = text.isEmpty() ? 0 : font.width(text);
    }

    boolean empty() {
        return s.isEmpty();
    }

    /** Measures every segment again with the font as it is now. */
    static void remeasure(Font font) {
        synchronized (ALL) {
            for (Seg seg : ALL) seg.w = seg.s.isEmpty() ? 0 : font.width(seg.s);
        }
    }
}
