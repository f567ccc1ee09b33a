// Stand-in for EMI's SidebarTheme: how a sidebar's background is drawn.
package dev.emi.emi.config;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public enum SidebarTheme implements ConfigEnum {
    TRANSPARENT(1, 1),
    VANILLA(4, 4),
    MODERN(3, 3);

    public final int horizontalPadding;
    public final int verticalPadding;

    SidebarTheme(int horizontalPadding, int verticalPadding) {
        this.horizontalPadding = horizontalPadding;
        this.verticalPadding = verticalPadding;
    }

    @Override
    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public Component getText() {
        return Component.translatable("emi.sidebar.theme." + getName());
    }
}
