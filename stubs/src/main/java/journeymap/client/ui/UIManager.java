// Stand-in for JourneyMap's UIManager: opens its screens and holds the minimap.
package journeymap.client.ui;

import journeymap.client.JourneymapClient;
import journeymap.client.ui.dialog.GridEditorPopup;
import journeymap.client.ui.fullscreen.Fullscreen;
import journeymap.client.ui.minimap.MiniMap;

import net.minecraft.client.Minecraft;

/** JourneyMap's screens. */
public final class UIManager {
    public static final UIManager INSTANCE = new UIManager();

    private final MiniMap miniMap = new MiniMap(JourneymapClient.getInstance().getActiveMiniMapProperties());

    private UIManager() {}

    public MiniMap getMiniMap() {
        return miniMap;
    }

    /** The fullscreen map if it is open, else a new one, opened. */
    public Fullscreen getOrOpenFullscreenMap() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof Fullscreen open) return open;
        Fullscreen map = new Fullscreen();
        mc.setScreen(map);
        return map;
    }

    /** Opens the grid editor dialog. */
    public void openGridEditor() {
        new GridEditorPopup().display();
    }

    /** Opens one of JourneyMap's screens by its class; the fullscreen map is the one the project opens. */
    public void open(Class<? extends net.minecraft.client.gui.screens.Screen> type) {
        if (type == Fullscreen.class) {
            getOrOpenFullscreenMap();
            return;
        }
        try {
            Minecraft.getInstance().setScreen(type.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot open " + type.getName(), e);
        }
    }
}
