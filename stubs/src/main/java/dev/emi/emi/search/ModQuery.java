// Stand-in for EMI's ModQuery: a search of the name or id of each stack's mod.
package dev.emi.emi.search;

import dev.emi.emi.EmiUtil;
import dev.emi.emi.api.stack.EmiStack;

import net.minecraft.resources.ResourceLocation;

public class ModQuery {
    private final String text;

    public ModQuery(String text) {
        this.text = text.toLowerCase();
    }

    public boolean matches(EmiStack stack) {
        ResourceLocation id = stack.getId();
        if (id == null) return false;
        return id.getNamespace().toLowerCase().contains(text)
                || EmiUtil.getModName(id.getNamespace()).toLowerCase().contains(text);
    }
}
