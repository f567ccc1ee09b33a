// Stand-in for Minecraft's StyledFormat: a score's number in a style.
package net.minecraft.network.chat.numbers;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

public record StyledFormat(Style style) implements NumberFormat {
    /** The number as it is. */
    public static final StyledFormat NO_STYLE = new StyledFormat(Style.EMPTY);
    /** The player list's yellow numbers. */
    public static final StyledFormat PLAYER_LIST_DEFAULT = new StyledFormat(Style.EMPTY.withColor(ChatFormatting.YELLOW));

    @Override
    public MutableComponent format(int number) {
        return Component.literal(Integer.toString(number)).withStyle(style);
    }
}
