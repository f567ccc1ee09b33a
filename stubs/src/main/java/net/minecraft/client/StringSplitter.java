// Stand-in for Minecraft's StringSplitter: breaks text into lines that fit a width, measured by its font.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class StringSplitter {
    private final Font font;

    public StringSplitter(Font font) {
        this.font = font;
    }

    /** The text broken at spaces (or mid-word when a word is too long) into lines no wider than the width. */
    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        List<FormattedText> lines = new ArrayList<>();
        // font.split drops the text's own styles, so every line carries only {@code style}; the
        // game's splitter keeps the style of each part.
        for (FormattedCharSequence line : font.split(text, maxWidth)) {
            // Runs of characters that share a style, each kept with that style.
            List<Style> styles = new ArrayList<>();
            List<StringBuilder> runs = new ArrayList<>();
            line.accept((index, charStyle, codePoint) -> {
                Style st = charStyle.applyTo(style);
                if (styles.isEmpty() || !styles.get(styles.size() - 1).equals(st)) {
                    styles.add(st);
                    runs.add(new StringBuilder());
                }
                runs.get(runs.size() - 1).appendCodePoint(codePoint);
                return true;
            });
            lines.add(styled(styles, runs));
        }
        return lines;
    }

    private static FormattedText styled(List<Style> styles, List<StringBuilder> runs) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> visit(ContentConsumer<T> consumer) {
                for (StringBuilder run : runs) {
                    Optional<T> r = consumer.accept(run.toString());
                    if (r.isPresent()) return r;
                }
                return Optional.empty();
            }

            @Override
            public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style outer) {
                for (int i = 0; i < runs.size(); i++) {
                    Optional<T> r = consumer.accept(styles.get(i).applyTo(outer), runs.get(i).toString());
                    if (r.isPresent()) return r;
                }
                return Optional.empty();
            }
        };
    }

    /** The style of the character at {@code width} pixels into the line, or null past its end. */
    @org.jetbrains.annotations.Nullable
    public Style componentStyleAtWidth(FormattedCharSequence line, int width) {
        Style[] found = {null};
        int[] x = {0};
        line.accept((index, style, codePoint) -> {
            x[0] += font.width(new String(Character.toChars(codePoint)));
            if (x[0] > width) {
                found[0] = style;
                return false;
            }
            return true;
        });
        return found[0];
    }
}
