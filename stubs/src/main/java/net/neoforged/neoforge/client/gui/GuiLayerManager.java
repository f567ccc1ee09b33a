// Stand-in for NeoForge's GuiLayerManager: the HUD's layers by name, in drawing order, drawn one after another.
package net.neoforged.neoforge.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;

public class GuiLayerManager {
    private final List<NamedLayer> layers = new ArrayList<>();

    public GuiLayerManager add(ResourceLocation name, LayeredDraw.Layer layer) {
        this.layers.add(new NamedLayer(name, layer));
        return this;
    }

    /** The layers, which RegisterGuiLayersEvent adds to and wraps. */
    public List<NamedLayer> layers() {
        return this.layers;
    }

    public void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
        // No per-layer events or depth step between layers, unlike NeoForge's render.
        for (NamedLayer layer : this.layers) layer.layer().render(guiGraphics, deltaTracker);
    }

    public record NamedLayer(ResourceLocation name, LayeredDraw.Layer layer) {
    }
}
