// Stand-in for EMI's HelpLevel: how much help text the viewer shows.
package dev.emi.emi.config;

import java.util.Locale;

import net.minecraft.network.chat.Component;

public enum HelpLevel implements ConfigEnum {
    NONE,
    NORMAL,
    VERBOSE;

    /** Whether this level shows at least what the other one does. */
    public boolean has(HelpLevel level) {
        return ordinal() >= level.ordinal();
    }

    @Override
    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public Component getText() {
        return Component.translatable("emi.help_level." + getName());
    }
}
