/*
 * On the client, cancels the opening of Create's radial toolbox screen while the building swap key
 * is held exclusively, so the two bindings do not both react.
 */
package dev.galvimex.slate.building.forge.compat;

import dev.galvimex.slate.building.client.input.BuildKeys;
import dev.galvimex.slate.building.client.input.ExclusiveKeys;

import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;

final class CreateToolbeltCompat {

    /**
     * The screen is matched by its class name string, so this class needs no compile-time
     * reference to Create's classes.
     */
    static final String RADIAL = "com.simibubi.create.content.equipment.toolbox.RadialToolboxMenu";

    /**
     * Volatile so a change from another thread is seen by the listener without locking; when
     * false, every screen opens normally.
     */
    static volatile boolean enabled = true;

    static void register() {
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ScreenEvent.Opening.class, CreateToolbeltCompat::onOpening);
    }

    private static void onOpening(ScreenEvent.Opening event) {
        Screen screen = event.getNewScreen();
        // A null new screen means a screen is closing, which is never cancelled.
        if (!enabled || screen == null || !RADIAL.equals(screen.getClass().getName())) {
            return;
        }
        if (ExclusiveKeys.isHeldExclusively(BuildKeys.SWAP)) {
            event.setCanceled(true);
        }
    }

    private CreateToolbeltCompat() {}
}
