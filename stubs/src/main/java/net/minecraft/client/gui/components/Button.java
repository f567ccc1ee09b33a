// Stand-in for Minecraft's Button: a button that calls its OnPress when pressed.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class Button extends AbstractButton {
    protected final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    @Override
    public void onPress() {
        onPress.onPress(this);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    /** Makes a button: 150 by 20 at (0, 0) unless told otherwise. */
    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private Tooltip tooltip;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        public Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder bounds(int x, int y, int width, int height) {
            return pos(x, y).size(width, height);
        }

        public Builder tooltip(Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Button build() {
            Button button = new Button(x, y, width, height, message, onPress);
            button.setTooltip(tooltip);
            return button;
        }
    }

    /** What pressing a button does. */
    public interface OnPress {
        void onPress(Button button);
    }

    /** How a button's narration is made from its default text. */
    public interface CreateNarration {
        net.minecraft.network.chat.MutableComponent createNarrationMessage(java.util.function.Supplier<net.minecraft.network.chat.MutableComponent> defaultNarration);
    }

    /** The default text as it is. */
    public static final CreateNarration DEFAULT_NARRATION = java.util.function.Supplier::get;

    protected final CreateNarration createNarration;

    {
        createNarration = DEFAULT_NARRATION;
    }

    /**
     * Ignores the narration argument and keeps DEFAULT_NARRATION, whereas the game's Button stores
     * it and uses it for its narration message.
     */
    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
        this(x, y, width, height, message, onPress);
    }
}
