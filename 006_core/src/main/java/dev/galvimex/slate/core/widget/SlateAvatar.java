package dev.galvimex.slate.core.widget;

import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** A player's face from their skin, with an optional presence dot in the corner. */
public final class SlateAvatar {

    /** Presence shown by the dot. */
    public enum Status {
        /**
         * NONE's colour is never drawn, because draw skips the dot for NONE.
         */
        ONLINE(0xFF5FB86A), AWAY(0xFFE0A33A), OFFLINE(0xFF6E6D6A), NONE(0);

        final int color;

        Status(int color) {
            this.color = color;
        }
    }

    /** The default skins a player without a known one is given, picked by their id. */
    private static final String[] DEFAULTS = {"steve", "alex", "ari", "efe", "kai", "makena", "noor", "sunny", "zuri"};

    private SlateAvatar() {}

    /** The skin texture to draw a face from: one of the default skins, chosen by the player's id (or name). */
    public static ResourceLocation skinFor(@Nullable UUID id, @Nullable String name) {
        // The id wins over the name. With neither, the hash is 0, which picks the first default
        // skin.
        int hash = id != null ? id.hashCode() : name != null ? name.hashCode() : 0;
        // floorMod keeps the index non-negative for negative hash codes, where % would not.
        // Reordering or resizing DEFAULTS reassigns players' skins.
        String skin = DEFAULTS[Math.floorMod(hash, DEFAULTS.length)];
        return ResourceLocation.withDefaultNamespace("textures/entity/player/wide/" + skin + ".png");
    }

    /** Draws the face (and hat layer) in the {@code size} square, then the status dot. */
    public static void draw(GuiGraphics g, ResourceLocation skin, int x, int y, int size, Status status, float alpha) {
        // Below about 0.004, scaled alpha rounds to at most 1 of 255, so nothing visible would be
        // drawn.
        if (alpha <= 0.004f) return;
        // The face is the 8×8 region at (8, 8) of the 64×64 skin, stretched to size.
        g.blit(skin, x, y, size, size, 8f, 8f, 8, 8, 64, 64);
        // The hat layer at (40, 8) is drawn over the face, so transparent hat pixels show the
        // face.
        g.blit(skin, x, y, size, size, 40f, 8f, 8, 8, 64, 64);
        if (status != Status.NONE) {
            // The dot is a quarter of size, but at least 3 px, so a 32 px face gets an 8 px dot.
            int dot = Math.max(3, size / 4);
            SlateDraw.rect(g, x + size - dot, y + size - dot, dot, dot, Colors.scaleAlpha(status.color, alpha));
        }
    }
}
