// Stand-in for EMI's TooltipQuery: a search of each stack's tooltip lines (the item's tooltip, as the game
// writes it).
package dev.emi.emi.search;

import dev.emi.emi.EmiUtil;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.config.EmiConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TooltipFlag;

public class TooltipQuery {
    private final String text;

    public TooltipQuery(String text) {
        this.text = text.toLowerCase();
    }

    /** The stack's tooltip: the item's own tooltip lines, and its mod's name when the setting asks for it. */
    public static List<Component> getText(EmiStack stack) {
        List<Component> lines = new ArrayList<>();
        if (stack.isEmpty()) lines.add(stack.getName());
        else lines.addAll(stack.getItemStack().getTooltipLines(Item.TooltipContext.EMPTY, null, TooltipFlag.NORMAL));
        if (EmiConfig.appendItemModId && stack.getId() != null) {
            lines.add(Component.literal(EmiUtil.getModName(stack.getId().getNamespace())));
        }
        return lines;
    }

    public boolean matches(EmiStack stack) {
        for (Component line : getText(stack)) {
            if (line.getString().toLowerCase().contains(text)) return true;
        }
        return false;
    }

    /** The same search read off the tooltip lines each time, without any baked index. */
    public boolean matchesUnbaked(EmiStack stack) {
        return matches(stack);
    }
}
