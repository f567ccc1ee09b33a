// Stand-in for Forge 47's RegisterGuiOverlaysEvent: the table of HUD layers by id, in drawing order, to which
// mods add theirs above or below a known one (ids in the registering mod's namespace).
package net.minecraftforge.client.event;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

public class RegisterGuiOverlaysEvent extends Event {
    private final Map<ResourceLocation, IGuiOverlay> overlays;
    private final List<ResourceLocation> orderedOverlays;
    private final String namespace;

    public RegisterGuiOverlaysEvent(Map<ResourceLocation, IGuiOverlay> overlays, List<ResourceLocation> orderedOverlays,
                                    String namespace) {
        this.overlays = overlays;
        this.orderedOverlays = orderedOverlays;
        this.namespace = namespace;
    }

    public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) {
        register(other, 1, id, overlay);
    }

    public void registerBelow(ResourceLocation other, String id, IGuiOverlay overlay) {
        register(other, 0, id, overlay);
    }

    /**
     * Forge's event also has registerAboveAll and registerBelowAll; only placement next to a known
     * overlay exists here.
     */
    private void register(ResourceLocation other, int offset, String id, IGuiOverlay overlay) {
        int at = this.orderedOverlays.indexOf(other);
        if (at < 0) throw new IllegalStateException("No overlay " + other);
        ResourceLocation key = ResourceLocation.fromNamespaceAndPath(this.namespace, id);
        if (this.overlays.containsKey(key)) throw new IllegalStateException("Overlay already registered: " + key);
        this.orderedOverlays.add(at + offset, key);
        this.overlays.put(key, overlay);
    }
}
