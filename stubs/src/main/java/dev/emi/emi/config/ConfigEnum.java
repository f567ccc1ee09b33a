// Stand-in for EMI's ConfigEnum: a setting's choices, each with a saved name and a shown text.
package dev.emi.emi.config;

import net.minecraft.network.chat.Component;

public interface ConfigEnum {
    String getName();

    Component getText();
}
