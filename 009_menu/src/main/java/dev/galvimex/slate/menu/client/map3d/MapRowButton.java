package dev.galvimex.slate.menu.client.map3d;

import dev.galvimex.slate.core.client.invrow.InventoryRow;
import dev.galvimex.slate.core.compat.xaero.XaeroStyle;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.menu.SlateMenu;

import journeymap.client.ui.UIManager;
import journeymap.client.ui.fullscreen.Fullscreen;

import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;

import xaero.map.WorldMapSession;
import xaero.map.gui.GuiMap;

/**
 * The map's button on the inventory screen's rail ({@link InventoryRow}), offered only while a
 * world is loaded and a map mod is installed.
 */
final class MapRowButton {
    static void register() {
        // Priority 300 orders this entry among the rail's other entries; the visibility check runs
        // each time, so the button appears and disappears with the world and the config switch.
        InventoryRow.register(new InventoryRow.Entry("slate_menu:map", Icon.MAP,
                () -> class_2561.method_43471("slate_map3d.inventory.button"), MapRowButton::key,
                300, () -> Map3dSwitch.config().inventoryButton
                        && class_310.method_1551().field_1687 != null
                        && (xaero() || journeymap()),
                MapRowButton::open, null));
    }

    private static boolean xaero() {
        return XaeroStyle.worldMapInstalled();
    }

    private static boolean journeymap() {
        return SlatePlatform.get().isModLoaded("journeymap");
    }

    /** The installed map mod's open-map key; Xaero's wins when both are installed. */
    @Nullable
    private static class_304 key() {
        // Xaero's key is looked up whenever World Map is installed, even with JourneyMap present,
        // matching open(), which also prefers Xaero.
        var name = xaero() ? "gui.xaero_open_map" : "key.journeymap.map_toggle_alt";
        for (class_304 k : class_310.method_1551().field_1690.field_1839) {
            if (name.equals(k.method_1431())) return k;
        }
        // No binding with that name: the entry is shown without a key.
        return null;
    }

    /** Opens whichever map is installed, guarded: the button is on every inventory screen, so a
     *  failure must never take the screen down with it. */
    private static void open() {
        try {
            // Each map mod's classes are touched only through its nested holder, so a missing mod
            // surfaces here as a LinkageError and not when this class loads.
            if (xaero()) Xaero.open();
            else if (journeymap()) Journey.open();
        } catch (LinkageError | RuntimeException e) {
            SlateMenu.LOGGER.warn("[Slate Menu] the map mod's map could not be opened from the inventory: {}",
                    e.toString());
        }
    }

    /** Keeps World Map's classes behind this boundary, so they are only resolved when the button is used. */
    private static final class Xaero {
        static void open() {
            var mc = class_310.method_1551();
            var session = WorldMapSession.getCurrentSession();
            // Without a map session or a camera entity, GuiMap has nothing to show, so the click
            // does nothing.
            if (session == null || mc.method_1560() == null) return;
            mc.method_1507(new GuiMap(null, null, session.getMapProcessor(), mc.method_1560()));
        }
    }

    /** All JourneyMap classes stay behind this boundary, for the same reason as Xaero's. */
    private static final class Journey {
        static void open() {
            // Releases every held key first, so a key still down from the inventory does not carry
            // into the fullscreen map.
            class_304.method_1437();
            UIManager.INSTANCE.open(Fullscreen.class);
        }
    }

    private MapRowButton() {}
}
