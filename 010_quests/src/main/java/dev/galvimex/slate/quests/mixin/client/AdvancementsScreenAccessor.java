/*
 * Generated Mixin accessor that reads the advancements screen's private lastScreen field, the
 * screen it was opened from; the value may be null.
 */
package dev.galvimex.slate.quests.mixin.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the screen the advancements screen was opened from. */
@Mixin(AdvancementsScreen.class)
public interface AdvancementsScreenAccessor {
	@Accessor("lastScreen")
	@Nullable
	Screen slateQuests$lastScreen();
}
