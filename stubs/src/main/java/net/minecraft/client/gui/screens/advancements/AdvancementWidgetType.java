// Stand-in for Minecraft's AdvancementWidgetType: whether an advancement is drawn as obtained or not, and the
// frame and box sprites that go with it.
package net.minecraft.client.gui.screens.advancements;

import java.util.Locale;

import net.minecraft.advancements.AdvancementType;
import net.minecraft.resources.ResourceLocation;

public enum AdvancementWidgetType {
    OBTAINED("obtained"),
    UNOBTAINED("unobtained");

    private final String name;

    AdvancementWidgetType(String name) {
        this.name = name;
    }

    /** The frame of an advancement of {@code type} in this state: {@code advancements/<type>_frame_<state>}. */
    public ResourceLocation frameSprite(AdvancementType type) {
        return ResourceLocation.withDefaultNamespace("advancements/" + type.name().toLowerCase(Locale.ROOT) + "_frame_" + name);
    }
}
