// Stand-in for NeoForge's RegisterGuiLayersEvent: lets mods add HUD layers above or below a known one, or wrap
// one; a layer id that is not there is refused with an IllegalArgumentException.
package net.neoforged.neoforge.client.event;

import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.gui.GuiLayerManager;

public class RegisterGuiLayersEvent extends Event {
    private final List<GuiLayerManager.NamedLayer> layers;

    public RegisterGuiLayersEvent(List<GuiLayerManager.NamedLayer> layers) {
        this.layers = layers;
    }

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        this.layers.add(index(other) + 1, named(id, layer));
    }

    public void registerBelow(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        this.layers.add(index(other), named(id, layer));
    }

    public void wrapLayer(ResourceLocation id, UnaryOperator<LayeredDraw.Layer> wrapper) {
        int at = index(id);
        this.layers.set(at, new GuiLayerManager.NamedLayer(id, wrapper.apply(this.layers.get(at).layer())));
    }

    private GuiLayerManager.NamedLayer named(ResourceLocation id, LayeredDraw.Layer layer) {
        for (GuiLayerManager.NamedLayer existing : this.layers) {
            if (existing.name().equals(id)) throw new IllegalArgumentException("Layer already registered: " + id);
        }
        return new GuiLayerManager.NamedLayer(id, layer);
    }

    private int index(ResourceLocation id) {
        for (int i = 0; i < this.layers.size(); i++) {
            if (this.layers.get(i).name().equals(id)) return i;
        }
        throw new IllegalArgumentException("No layer " + id);
    }
}
