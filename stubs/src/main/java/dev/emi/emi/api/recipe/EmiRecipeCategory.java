// Stand-in for EMI's EmiRecipeCategory: a kind of recipe, known by its id, shown by an icon.
package dev.emi.emi.api.recipe;

import dev.emi.emi.api.stack.EmiStack;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class EmiRecipeCategory {
    public final ResourceLocation id;
    public final EmiStack icon;

    public EmiRecipeCategory(ResourceLocation id, EmiStack icon) {
        this.id = id;
        this.icon = icon;
    }

    public ResourceLocation getId() {
        return id;
    }

    public Component getName() {
        return Component.translatable("emi.category." + id.getNamespace() + "." + id.getPath().replace('/', '.'));
    }

    public void render(GuiGraphics draw, int x, int y, float delta) {
        icon.render(draw, x, y, delta, 0);
    }

    public void renderSimplified(GuiGraphics draw, int x, int y, float delta) {
        render(draw, x, y, delta);
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
