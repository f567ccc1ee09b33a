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

    private static final RenderType SOLID_BLOCK_SHEET = sheet("entity_solid");
    private static final RenderType CUTOUT_BLOCK_SHEET = sheet("entity_cutout");
    private static final RenderType TRANSLUCENT_CULL_BLOCK_SHEET = sheet("item_entity_translucent_cull");
    private static final RenderType TRANSLUCENT_ITEM_SHEET = sheet("item_entity_translucent_cull");

    private static RenderType sheet(String name) {
        // No atlas is bound here, unlike the game's sheet types, which bind the block atlas.
        return new RenderType(name, com.mojang.blaze3d.vertex.DefaultVertexFormat.NEW_ENTITY,
                com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, 1536, true, false, () -> {}, () -> {});
    }

    /** The render types block-like items and block entities are drawn with, over the block atlas. */
    public static RenderType solidBlockSheet() {
        return SOLID_BLOCK_SHEET;
    }

    public static RenderType cutoutBlockSheet() {
        return CUTOUT_BLOCK_SHEET;
    }

    public static RenderType translucentCullBlockSheet() {
        return TRANSLUCENT_CULL_BLOCK_SHEET;
    }

    public static RenderType translucentItemSheet() {
        return TRANSLUCENT_ITEM_SHEET;
    }

    /** A pattern's banner texture: its asset id under "entity/banner/" in the banner atlas. */
    public static Material getBannerMaterial(Holder<BannerPattern> pattern) {
        ResourceLocation asset = pattern.value().assetId();
        return new Material(BANNER_SHEET, asset.withPrefix("entity/banner/"));
    }
}
