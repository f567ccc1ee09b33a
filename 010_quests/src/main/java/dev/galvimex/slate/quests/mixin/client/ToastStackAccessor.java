/*
 * Reads the toast component's private visible list, typed with a wildcard so callers need not name
 * its element type.
 */
package dev.galvimex.slate.quests.mixin.client;

import java.util.List;

import net.minecraft.client.gui.components.toasts.ToastComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The visible toast stack. */
@Mixin(ToastComponent.class)
public interface ToastStackAccessor {
	@Accessor("visible")
	List<?> slateQuests$visible();
}
