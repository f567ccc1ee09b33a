// Stand-in for EMI's SidebarType, with this project's TEAM and EMPTY pages: what a sidebar page
// lists.
package dev.emi.emi.config;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public enum SidebarType implements ConfigEnum {
    NONE,
    INDEX,
    CRAFTABLES,
    FAVORITES,
    LOOKUP_HISTORY,
    CRAFT_HISTORY,
    CHESS,
    TEAM,
    EMPTY;

    @Override
    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public Component getText() {
        return Component.translatable("emi.sidebar.type." + getName());
    }

    public Component getDescription() {
        return Component.translatable("emi.sidebar.type." + getName() + ".description");
    }

    public static SidebarType fromName(String name) {
        for (SidebarType type : values()) {
            if (type.getName().equals(name)) return type;
        }
        return NONE;
    }
}
