// Stand-in for EMI's SidebarSide: the four places around a screen a sidebar can take.
package dev.emi.emi.config;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public enum SidebarSide implements ConfigEnum {
    LEFT,
    RIGHT,
    TOP,
    BOTTOM;

    @Override
    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public Component getText() {
        return Component.translatable("emi.sidebar.side." + getName());
    }
}
