// Stand-in for EMI's EmiDrawContext: EMI's wrapper around the game's GuiGraphics.
package dev.emi.emi.runtime;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphics;

public class EmiDrawContext {
    private final GuiGraphics context;

    private EmiDrawContext(GuiGraphics context) {
        this.context = context;
    }

    public static EmiDrawContext wrap(GuiGraphics context) {
        return new EmiDrawContext(context);
    }

    public GuiGraphics raw() {
        return context;
    }

    public PoseStack matrices() {
        return context.pose();
    }

    public void push() {
        context.pose().pushPose();
    }

    public void pop() {
        context.pose().popPose();
    }

    public void translate(double x, double y) {
        context.pose().translate((float) x, (float) y, 0f);
    }
}
