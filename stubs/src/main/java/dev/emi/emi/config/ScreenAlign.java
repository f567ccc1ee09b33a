// Stand-in for EMI's ScreenAlign: where in its space a panel sits, across and down.
package dev.emi.emi.config;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public class ScreenAlign {
    public Horizontal horizontal;
    public Vertical vertical;

    public ScreenAlign(Horizontal horizontal, Vertical vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    public enum Horizontal implements ConfigEnum {
        LEFT,
        CENTER,
        RIGHT;

        @Override
        public String getName() {
            return name().toLowerCase(Locale.ROOT);
        }

        @Override
        public Component getText() {
            return Component.translatable("emi.align.horizontal." + getName());
        }

        public static Horizontal fromName(String name) {
            for (Horizontal h : values()) if (h.getName().equals(name)) return h;
            return CENTER;
        }
    }

    public enum Vertical implements ConfigEnum {
        TOP,
        CENTER,
        BOTTOM;

        @Override
        public String getName() {
            return name().toLowerCase(Locale.ROOT);
        }

        @Override
        public Component getText() {
            return Component.translatable("emi.align.vertical." + getName());
        }

        public static Vertical fromName(String name) {
            for (Vertical v : values()) if (v.getName().equals(name)) return v;
            return CENTER;
        }
    }
}
