// Stand-in for Minecraft's ComponentUtils: small helpers that restyle or wrap components.
package net.minecraft.network.chat;

public final class ComponentUtils {
    private ComponentUtils() {
    }

    /** The component with the style laid under its own (its own settings win). */
    public static MutableComponent mergeStyles(MutableComponent component, Style style) {
        if (style.isEmpty()) return component;
        Style own = component.getStyle();
        if (own.isEmpty()) return component.setStyle(style);
        return own.equals(style) ? component : component.setStyle(own.applyTo(style));
    }

    /** {@code [component]}. */
    public static MutableComponent wrapInSquareBrackets(Component component) {
        // Literal brackets, where Minecraft uses the chat.square_brackets translation.
        return Component.literal("[").append(component).append("]");
    }
}
