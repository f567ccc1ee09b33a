package dev.galvimex.slate.core.mixin;

import dev.galvimex.slate.core.client.setup.SlateSetupScreen;

import java.util.List;
import java.util.function.Function;

import net.minecraft.class_310;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Queues Slate's setup screen into the vanilla startup screen chain while
 * {@link SlateSetupScreen#wanted()} says it is needed. Each entry builds a screen
 * from the {@code Runnable} that continues to the next one.
 */
@Mixin(class_310.class)
public abstract class MinecraftSetupMixin {

    /**
     * At HEAD the setup entry goes into the list before anything the method body adds afterwards.
     */
    @Inject(method = "method_53525", at = @At("HEAD"))
    private void slate$setupScreen(List<Function<Runnable, class_437>> output, CallbackInfo ci) {
        if (SlateSetupScreen.wanted()) {
            // Each use of the entry builds a new screen, handing it the runnable that continues
            // the chain.
            output.add(next -> new SlateSetupScreen(null, next));
        }
    }
}
