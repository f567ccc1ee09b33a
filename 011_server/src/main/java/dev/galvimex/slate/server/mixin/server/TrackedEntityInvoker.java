/*
 * Exposes method_18729 of the nested class_3898$class_3208 as an interface method, so other code
 * can call it with a list of players.
 */
package dev.galvimex.slate.server.mixin.server;

import java.util.List;

import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(targets = "net/minecraft/class_3898$class_3208")
public interface TrackedEntityInvoker {

    @Invoker("method_18729")
    void slateServer$updatePlayers(List<class_3222> players);
}
