/*
 * Mixin accessor that reads two private fields of the client advancement tracker.
 */
package dev.galvimex.slate.quests.mixin.client;

import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.client.multiplayer.ClientAdvancements;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the client's advancement progress map and its selected tab. */
@Mixin(ClientAdvancements.class)
public interface ClientAdvancementsAccessor {
	/**
	 * Returns the tracker's own map field, not a copy, so any change through it changes the
	 * tracker.
	 */
	@Accessor("progress")
	Map<AdvancementHolder, AdvancementProgress> slateQuests$progress();

	/**
	 * Null while no tab is selected.
	 */
	@Accessor("selectedTab")
	@Nullable
	AdvancementHolder slateQuests$selectedTab();
}
