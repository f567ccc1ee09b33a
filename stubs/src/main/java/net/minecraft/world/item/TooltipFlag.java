// Stand-in for Minecraft's TooltipFlag: whether a tooltip is shown with its advanced lines (F3+H).
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;

    boolean isAdvanced();
}
