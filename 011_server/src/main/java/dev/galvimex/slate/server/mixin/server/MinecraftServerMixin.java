package dev.galvimex.slate.server.mixin.server;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.galvimex.slate.server.service.Hooks;

import java.util.List;

import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MinecraftServer.class)
public abstract class MinecraftServerMixin {

    // A vanished player stays out of the server's own roster too. There is no
    // viewer here, so null is passed.
    @WrapOperation(
            method = "method_49386",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_3324;method_14571()Ljava/util/List;"))
    private List<class_3222> slateServer$withoutTheVanished(class_3324 list,
                                                            Operation<List<class_3222>> original) {
        // A null viewer asks Hooks for the list as nobody in particular sees it. It does not mean
        // "show everything".
        return Hooks.shown(original.call(list), null);
    }

    // Runs once the world's data has been saved.
    @Inject(method = "method_39218", at = @At("RETURN"))
    private void slateServer$savedWithTheWorld(boolean suppressLog, boolean flush, boolean forced,
                                               CallbackInfoReturnable<Boolean> cir) {
        Hooks.worldSaved();
    }
}
