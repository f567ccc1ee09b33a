package dev.galvimex.slate.quests.mixin.client;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads where a container screen's panel sits and how wide it is. */
@Mixin(AbstractContainerScreen.class)
public interface ContainerScreenPlaceAccessor {
	/**
	 * Screen coordinates of the panel's left edge; together with imageWidth this places content
	 * beside the panel.
	 */
	@Accessor("leftPos")
	int slateQuests$leftPos();

	@Accessor("topPos")
	int slateQuests$topPos();

	@Accessor("imageWidth")
	int slateQuests$imageWidth();
}
