package dev.galvimex.slate.teams.mixin.client;

import dev.galvimex.slate.teams.client.hud.HudKeys;

import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets a key that the screen itself did not handle close the Teams menu, as
 * decided by {@link HudKeys#closesTeamsMenu}. {@code require = 0} keeps a
 * missing target from failing the mixin.
 */
@Mixin(class_437.class)
public abstract class TeamsScreenMixin {

    /**
     * At RETURN so the screen's own handling runs first; a key the screen consumed never closes
     * the menu.
     */
    @Inject(method = "method_25404", at = @At("RETURN"), cancellable = true, require = 0)
    private void slateTeams$menuKeyCloses(int keyCode, int scanCode, int modifiers,
            CallbackInfoReturnable<Boolean> cir) {
        if (cir.getReturnValueZ()) {
            return;
        }
        // The cast through Object is needed because the mixin class is not a subtype of the target
        // at compile time.
        if (HudKeys.closesTeamsMenu((class_437) (Object) this, keyCode, scanCode)) {
            cir.setReturnValue(true);
        }
    }
}
