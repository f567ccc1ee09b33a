// Stand-in for Minecraft's BannerBlock: the standing banners, one block per dye colour.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;

public final class BannerBlock {
    private BannerBlock() {
    }

    /** The standing banner of a colour, as registered ("minecraft:<colour>_banner"; air when there is none). */
    public static Block byColor(DyeColor color) {
        // Minecraft falls back to the white banner instead.
        return BuiltInRegistries.BLOCK.get(ResourceLocation.withDefaultNamespace(color.getName() + "_banner"));
    }
}
