// Stand-in for EMI's WidgetGroup: one recipe's widgets placed at a point on screen.
package dev.emi.emi.screen;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.widget.Widget;
import dev.emi.emi.runtime.EmiLog;

import java.util.ArrayList;
import java.util.List;

public class WidgetGroup {
    public final EmiRecipe recipe;
    public final List<Widget> widgets = new ArrayList<>();
    private final int x, y, width, height;
    /** Set once a widget has thrown; the group then shows no widgets. */
    public Throwable failure;

    public WidgetGroup(EmiRecipe recipe, int x, int y, int width, int height) {
        this.recipe = recipe;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void error(Throwable e) {
        failure = e;
        widgets.clear();
        EmiLog.error("Recipe " + recipe.getId() + " threw while drawn", e);
    }
}
