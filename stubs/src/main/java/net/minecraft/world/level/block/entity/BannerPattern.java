// Stand-in for Minecraft's BannerPattern: one pattern a banner layer can show, by its texture id and the key
// of its name.
package net.minecraft.world.level.block.entity;

import net.minecraft.resources.ResourceLocation;

public record BannerPattern(ResourceLocation assetId, String translationKey) {
}
