// Stand-in for Minecraft's PlayerSkin: the textures a player is drawn with and the model shape.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public record PlayerSkin(ResourceLocation texture, @Nullable String textureUrl, @Nullable ResourceLocation capeTexture,
                         @Nullable ResourceLocation elytraTexture, Model model, boolean secure) {

    /** The two arm widths a skin is made for. */
    public enum Model {
        SLIM,
        WIDE
    }
}
