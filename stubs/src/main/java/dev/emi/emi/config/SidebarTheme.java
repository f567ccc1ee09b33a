// Stand-in for EMI's SidebarTheme: how a sidebar's background is drawn.
package dev.emi.emi.config;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public enum SidebarTheme implements ConfigEnum {
    TRANSPARENT,
    VANILLA,
    MODERN;

    @Override
    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public Component getText() {
        return Component.translatable("emi.sidebar.theme." + getName());
    }
}
