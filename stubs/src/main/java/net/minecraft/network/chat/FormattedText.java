// Stand-in for Minecraft's FormattedText: text that can be walked piece by piece, with or without styles.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {

    /** Gets each plain piece; returning a value stops the walk. */
    @FunctionalInterface
    interface ContentConsumer<T> {
        Optional<T> accept(String text);
    }

    /** Gets each piece with its style; returning a value stops the walk. */
    @FunctionalInterface
    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }

    <T> Optional<T> visit(ContentConsumer<T> consumer);

    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    /** Plain text as one unstyled piece. */
    static FormattedText of(String text) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> visit(ContentConsumer<T> consumer) {
                return consumer.accept(text);
            }

            @Override
            public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) {
                return consumer.accept(style, text);
            }
        };
    }

    /** The pieces joined into one plain string. */
    default String getString() {
        StringBuilder out = new StringBuilder();
        visit(text -> {
            out.append(text);
            return Optional.empty();
        });
        return out.toString();
    }
}
