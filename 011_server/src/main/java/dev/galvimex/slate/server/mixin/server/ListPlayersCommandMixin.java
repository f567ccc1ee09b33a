/*
 * Filters the player list that method_13434 of class_3078 works from, keeping only the players
 * Hooks.shown lets the command's source see, and only when that source's entity is a class_3222.
 */
package dev.galvimex.slate.server.mixin.server;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.slate.server.service.Hooks;

import java.util.List;
import java.util.function.Function;

import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_3078;
import net.minecraft.class_3222;
import net.minecraft.class_3324;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_3078.class)
public abstract class ListPlayersCommandMixin {

    // /list leaves out the players hidden from whoever runs it.
    @WrapOperation(
            method = "method_13434",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_3324;method_14571()Ljava/util/List;"))
    private static List<class_3222> slateServer$withoutTheVanished(class_3324 list,
                                                                   Operation<List<class_3222>> original,
                                                                   class_2168 source,
                                                                   Function<class_3222, class_2561> nameExtractor) {
        // The wrapped method_14571 call still runs first, so the filter starts from the same list
        // vanilla would have used.
        List<class_3222> players = original.call(list);
        // A source whose entity is not a class_3222, including one with no entity at all, gets the
        // list back unfiltered; nameExtractor is only taken to match the wrapped method's
        // parameters.
        return source.method_9228() instanceof class_3222 viewer
                ? Hooks.shown(players, viewer)
                : players;
    }
}
