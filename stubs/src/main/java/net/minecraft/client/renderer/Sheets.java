// Stand-in for Minecraft's Sheets: the atlases of block-entity textures; here the banner one.
package net.minecraft.client.renderer;

import net.minecraft.client.resources.model.Material;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BannerPattern;

public final class Sheets {
    public static final ResourceLocation BANNER_SHEET = ResourceLocation.withDefaultNamespace("textures/atlas/banner_patterns.png");

    private Sheets() {
    }

    /** A pattern's banner texture: its asset id under "entity/banner/" in the banner atlas. */
    public static Material getBannerMaterial(Holder<BannerPattern> pattern) {
        ResourceLocation asset = pattern.value().assetId();
        return new Material(BANNER_SHEET, asset.withPrefix("entity/banner/"));
    }
}
