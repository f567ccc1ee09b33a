// Stand-in for Minecraft's MobEffectTextureManager: each effect's icon sprite on the mob effect atlas.
package net.minecraft.client.resources;

import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;

public class MobEffectTextureManager {
    private final TextureAtlas atlas = new TextureAtlas(
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("textures/atlas/mob_effects.png"));

    public TextureAtlasSprite get(Holder<MobEffect> effect) {
        // Always the missing sprite here, unlike the game.
        return this.atlas.getSprite(effect.unwrapKey().map(ResourceKey::location)
                .orElse(MissingTextureAtlasSprite.getLocation()));
    }
}
