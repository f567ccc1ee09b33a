/*
 * Mixin hooks on the vanilla HUD class that offer each HUD element to a Slate HUD part first and
 * suppress the vanilla drawing only when that part reports it drew. Whole-element hooks run at the
 * method head and cancel it, while the air and crosshair hooks wrap single sprite calls and skip
 * just those calls. Most parts answer with a boolean; health and mount health return an int, where
 * any value of zero or more counts as drawn. Pickups and damage numbers are drawn in addition to
 * vanilla rather than replacing it. Every hook uses require = 0, so a target that fails to match
 * leaves that vanilla element as it was.
 */
package dev.galvimex.slate.hud.fabric.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;

import dev.galvimex.slate.hud.client.CrosshairPart;
import dev.galvimex.slate.hud.client.DamageNumbers;
import dev.galvimex.slate.hud.client.EffectsPart;
import dev.galvimex.slate.hud.client.ExperiencePart;
import dev.galvimex.slate.hud.client.HotbarPart;
import dev.galvimex.slate.hud.client.HudClient;
import dev.galvimex.slate.hud.client.ItemNamePart;
import dev.galvimex.slate.hud.client.Part;
import dev.galvimex.slate.hud.client.PickupsPart;
import dev.galvimex.slate.hud.client.StatusBars;

import net.minecraft.class_1309;
import net.minecraft.class_1316;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Fabric hooks that hand vanilla HUD elements over to the Slate HUD parts. */
@Mixin(value = class_329.class, priority = 1500)
public abstract class GuiMixin {
    /**
     * Result of the last custom air draw at the rightmost bubble. It is kept between wrapped calls
     * so the other bubble calls can be skipped or allowed to match it.
     */
    @Unique
    private boolean slateHud$airDrawn;
    @Inject(method = "method_1759", at = @At("HEAD"), cancellable = true,
            require = 0)
    private void slateHud$hotbar(class_332 graphics,
                                 class_9779 deltaTracker, CallbackInfo ci) {
        // A false result leaves the vanilla hotbar to draw as normal.
        if (HotbarPart.draw(graphics, deltaTracker)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_1752", at = @At("HEAD"), cancellable = true, require = 0)
    private void slateHud$jumpMeter(class_1316 mount,
                                    class_332 graphics, int left, CallbackInfo ci) {
        // The mount and the left x are passed through unchanged, so the part positions the jump
        // meter where vanilla would.
        if (ExperiencePart.jump(graphics, mount, left)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_1754", at = @At("HEAD"), cancellable = true, require = 0)
    private void slateHud$experienceBar(class_332 graphics, int left, CallbackInfo ci) {
        if (ExperiencePart.bar(graphics, left)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_56136", at = @At("HEAD"), cancellable = true, require = 0)
    private void slateHud$experienceLevel(class_332 graphics,
                                          class_9779 deltaTracker,
                                          CallbackInfo ci) {
        // The short circuit means level is never called unless the experience part is shown for
        // the current client.
        if (ExperiencePart.shown(class_310.method_1551()) && ExperiencePart.level(graphics)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_37298", at = @At("HEAD"), cancellable = true, require = 0)
    private void slateHud$hearts(class_332 graphics, class_1657 player, int left, int top,
                                 int heartSpacing, int unused, float maxHealth, int health,
                                 int lastHealth, int absorption, boolean blinking, CallbackInfo ci) {
        // A negative result from health means the part did not draw, so vanilla hearts stay.
        if (StatusBars.health(graphics, player, left, top) >= 0) {
            ci.cancel();
        }
    }

    @Inject(method = "method_58478", at = @At("HEAD"), cancellable = true, require = 0)
    private static void slateHud$armor(class_332 graphics, class_1657 player, int regenRow,
                                       int healthRows, int healthRowHeight, int adjacentBarWidth,
                                       CallbackInfo ci) {
        // The y is derived from the regeneration row: with regenRow 200, healthRows 2 and
        // healthRowHeight 10 it is 200 - 10 - 10 = 180.
        if (StatusBars.armor(graphics, player, adjacentBarWidth,
                regenRow - (healthRows - 1) * healthRowHeight - 10)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_58477", at = @At("HEAD"), cancellable = true, require = 0)
    private void slateHud$food(class_332 graphics, class_1657 player, int row, int right,
                               CallbackInfo ci) {
        // The food part takes the right edge before the row, the reverse of the vanilla parameter
        // order.
        if (StatusBars.food(graphics, player, right, row)) ci.cancel();
    }

    @Inject(method = "method_1741", at = @At("HEAD"), cancellable = true,
            require = 0)
    private void slateHud$vehicleHealth(class_332 graphics, CallbackInfo ci) {
        class_1309 mount = StatusBars.mountOf(HudClient.cameraPlayer());
        // With no mount, the method returns without cancelling, so vanilla keeps control.
        if (mount == null) return;
        int center = graphics.method_51421() / 2;
        // Right edge of the bar, 91 px right of screen centre: on a 400 px wide screen, centre 200
        // gives right 291, with y 39 px above the bottom.
        int right = center + 91;
        if (StatusBars.mount(graphics, mount, right, graphics.method_51443() - 39) >= 0) ci.cancel();
    }

    @WrapWithCondition(method = "method_1760", require = 0,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_332;method_52706" +
                            "(Lnet/minecraft/class_2960;IIII)V"))
    private boolean slateHud$air(class_332 graphics, class_2960 sprite, int x, int y,
                                 int width, int height) {
        // With the air part turned off, every bubble sprite is drawn by vanilla.
        if (!HudClient.draws(Part.AIR)) return true;
        // Despite its name this is the right edge, centre + 91; on a 400 px screen it is 291, so
        // the rightmost bubble is at x 282.
        int center = graphics.method_51421() / 2 + 91;
        // Only the rightmost bubble triggers the custom bar; the other vanilla bubbles are skipped
        // only when it drew.
        if (x != center - 9) return !slateHud$airDrawn;
        class_1657 player = HudClient.cameraPlayer();
        // A missing camera player sets the flag false, so vanilla bubbles draw.
        slateHud$airDrawn = player != null && StatusBars.air(graphics, player, center, y);
        return !slateHud$airDrawn;
    }

    /** Lets the item name part replace the vanilla held item name. */
    @Inject(method = "method_1749", at = @At("HEAD"), cancellable = true,
            require = 0)
    private void slateHud$itemName(class_332 graphics, CallbackInfo ci) {
        if (ItemNamePart.draw(graphics, 0)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_1765", at = @At("HEAD"), cancellable = true, require = 0)
    private void slateHud$effects(class_332 graphics, class_9779 d, CallbackInfo ci) {
        if (EffectsPart.draw(graphics)) {
            ci.cancel();
        }
    }

    /** Pickup notifications are drawn at the end of this pass. */
    @Inject(method = "method_55805", at = @At("TAIL"), require = 0)
    private void slateHud$pickups(class_332 graphics, class_9779 d, CallbackInfo ci) {
        // At TAIL the notifications are drawn after the rest of this pass and are never cancelled.
        PickupsPart.draw(graphics);
    }

    /** Lets the crosshair part replace the vanilla crosshair sprite, where the game draws it. */
    @WrapWithCondition(method = "method_1736", require = 0,
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_332;method_52706" +
                            "(Lnet/minecraft/class_2960;IIII)V"))
    private boolean slateHud$crosshair(class_332 graphics, class_2960 sprite, int x, int y,
                                       int width, int height) {
        // Only the crosshair sprite itself; the attack indicator's sprites still draw.
        return !sprite.equals(CrosshairPart.SPRITE) || !CrosshairPart.draw(graphics, x, y);
    }

    /** Damage numbers are drawn before the vanilla element. */
    @Inject(method = "method_1736", at = @At("HEAD"), require = 0)
    private void slateHud$damageNumbers(class_332 graphics, class_9779 d,
                                        CallbackInfo ci) {
        // Runs on every call and never cancels, so the vanilla crosshair logic still follows.
        DamageNumbers.draw(graphics);
    }
}
