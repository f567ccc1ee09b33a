/*
 * Exposes the boss health overlay's private map of boss bars, keyed by UUID, so Slate can read the
 * bars the game is currently tracking.
 */
package dev.galvimex.slate.hud.mixin;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.LerpingBossEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * The boss bars the game keeps.
 */
@Mixin(BossHealthOverlay.class)
public interface BossOverlayAccessor {
    /**
     * Mixin generates this getter for the overlay's "events" field, so it hands back that field's
     * map itself.
     */
    @Accessor("events")
    Map<UUID, LerpingBossEvent> slateHud$events();
}
