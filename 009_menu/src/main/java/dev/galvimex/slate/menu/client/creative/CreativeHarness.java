package dev.galvimex.slate.menu.client.creative;

import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.mixin.MouseHandlerAccessor;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.menu.SlateMenu;
import dev.galvimex.slate.menu.client.options.SlateOptionsScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_156;
import net.minecraft.class_1761;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/// Drives the creative tab ordering through simulated mouse input. Each act is armed by opening its screen id and
/// carried out a quarter of a second later, on a frame rendered after that.
public final class CreativeHarness {

    /**
     * Only one act is pending at a time; arming another before the due time replaces it.
     */
    private static Act act = Act.NONE;
    private static long due;

    /// The pointer in GUI coordinates; [#point] scales it to window pixels.
    private static double pointerX, pointerY;
    private static double targetY;

    /// Frames left in the current carry.
    private static int steps;

    /// Where the context menu was opened, so the reset click can be placed relative to it.
    private static double menuX, menuY;

    private CreativeHarness() {
    }

    public static void register() {
        entry("click", Act.CLICK);
        entry("carry", Act.LIFT);
        entry("carry_far", Act.LIFT_FAR);
        entry("drop", Act.DROP);
        entry("menu", Act.MENU);
        entry("reset", Act.RESET);
        CoreActions.SCREEN_FACTORIES.put("slate_menu:creative/options", parent -> {
            act = Act.OPTIONS;
            // The options screen is opened first, so turning to its page waits until after it has
            // rendered.
            due = class_156.method_658() + 250;
            return new SlateOptionsScreen(parent);
        });
        SlateEvents.SCREEN_RENDER_POST.register((screen, graphics, mouseX, mouseY, partialTick) -> frame(screen));
    }

    private static void entry(String id, Act what) {
        // Opening the id arms the act and keeps the current screen open.
        CoreActions.SCREEN_FACTORIES.put("slate_menu:creative/" + id, parent -> {
            act = what;
            due = class_156.method_658() + 250;
            // Returning the parent leaves the screen unchanged; only the act and its due time are
            // set.
            return parent;
        });
    }

    private static void frame(class_437 screen) {
        // Until the due time every frame is skipped, so the act runs on the first frame rendered
        // at or after it.
        if (act == Act.NONE || class_156.method_658() < due) {
            return;
        }
        if (act == Act.OPTIONS) {
            // Cleared before the check, so the act is dropped if a different screen is showing.
            act = Act.NONE;
            if (screen instanceof SlateOptionsScreen options) {
                turnTo(options);
            }
            return;
        }
        if (!(screen instanceof SlateCreativeScreen creative) || !creative.laidOut()) {
            SlateMenu.LOGGER.warn("[Slate Menu] harness: the creative inventory is not open, nothing is moved");
            act = Act.NONE;
            return;
        }
        var rows = rows(creative);
        switch (act) {
            case CLICK -> {
                // With fewer than four rows the click does nothing, but the act is still cleared.
                if (rows.size() > 3) {
                    pointerX = rows.get(3)[0];
                    pointerY = rows.get(3)[1];
                    point();
                    button(GLFW.GLFW_MOUSE_BUTTON_LEFT, true);
                    button(GLFW.GLFW_MOUSE_BUTTON_LEFT, false);
                }
                act = Act.NONE;
            }
            case LIFT, LIFT_FAR -> {
                if (rows.size() < 4) {
                    SlateMenu.LOGGER.warn("[Slate Menu] harness: too few tabs in sight to move one");
                    act = Act.NONE;
                    return;
                }
                // far: from the first tab to just below the last one; otherwise from the second tab to the third.
                boolean far = act == Act.LIFT_FAR;
                double[] from = rows.get(far ? 0 : 1);
                double[] last = rows.get(rows.size() - 1);
                pointerX = from[0];
                pointerY = from[1];
                // The far target lies four pixels past the last row's centre; the near one two
                // pixels past the third row's centre, so the drop lands just past that tab's
                // middle.
                targetY = far ? last[1] + 4 : rows.get(2)[1] + 2;
                steps = 10;
                point();
                button(GLFW.GLFW_MOUSE_BUTTON_LEFT, true);
                // The drag itself happens over the following frames.
                act = Act.CARRY;
            }
            case CARRY -> {
                // Each frame covers the remaining distance divided by the frames left, so the last
                // step lands on the target exactly; from 0 to 20 over 10 frames every step is 2.
                double step = (targetY - pointerY) / steps;
                pointerY += step;
                point();
                // The drag is also sent to the screen directly, with the step as its vertical
                // delta.
                creative.method_25403(pointerX, pointerY, 0, 0.0, step);
                // The button stays down after the carry; a separate drop act releases it.
                if (--steps <= 0) {
                    act = Act.NONE;
                }
            }
            case DROP -> {
                button(GLFW.GLFW_MOUSE_BUTTON_LEFT, false);
                act = Act.NONE;
            }
            case MENU -> {
                if (rows.isEmpty()) {
                    act = Act.NONE;
                    return;
                }
                // The menu position is kept so that a later reset act can click relative to it.
                menuX = pointerX = rows.get(0)[0];
                menuY = pointerY = rows.get(0)[1];
                point();
                button(GLFW.GLFW_MOUSE_BUTTON_RIGHT, true);
                button(GLFW.GLFW_MOUSE_BUTTON_RIGHT, false);
                act = Act.NONE;
            }
            case RESET -> {
                pointerX = menuX + 30;
                // Offset of the reset entry inside the context menu.
                pointerY = menuY + 3 + 14 + 5 + 7;
                point();
                button(GLFW.GLFW_MOUSE_BUTTON_LEFT, true);
                button(GLFW.GLFW_MOUSE_BUTTON_LEFT, false);
                act = Act.NONE;
            }
            default -> {
            }
        }
    }

    private enum Act {NONE, CLICK, LIFT, LIFT_FAR, CARRY, DROP, MENU, RESET, OPTIONS}

    /// Shows the menu page and scrolls the reset button into view.
    private static void turnTo(SlateOptionsScreen options) {
        options.showPage("menu");
        // The button is found by its translated label, so it has to match the text that
        // CreativeOptions gives it.
        String reset = class_2561.method_43471("slate_menu.creative.order.reset").getString();
        for (var child : options.method_25396())
            if (child instanceof SlateScrollPanel panel)
                for (var row : panel.method_25396())
                    if (row instanceof class_339 widget && widget.method_25369().getString().equals(reset))
                        panel.ensureVisible(widget);
    }

    /// Each movable tab's run of screen rows, as {x, centre y, first y}.
    private static List<double[]> rows(SlateCreativeScreen screen) {
        var out = new ArrayList<double[]>();
        int left = screen.getGuiLeft(), top = screen.getGuiTop();
        class_1761 last = null;
        int start = 0;
        // The loop runs one step past the screen height, where the tab is forced to null, so the
        // run at the bottom edge is still closed.
        for (int y = 0; y <= screen.field_22790; y++) {
            // Column 14 and y minus the top are in GUI-relative coordinates, as the screen's tab
            // lookup takes them.
            class_1761 tab = y < screen.field_22790 ? screen.tabAt(14, y - top) : null;
            if (tab != last) {
                if (last != null && TabOrder.movable(last))
                    out.add(new double[]{left + 40, (start + y) / 2.0, start});
                last = tab;
                start = y;
            }
        }
        return out;
    }

    /// Sets the mouse handler's position to the pointer, scaled from GUI to window coordinates.
    private static void point() {
        class_310 mc = class_310.method_1551();
        var mouse = (MouseHandlerAccessor) mc.field_1729;
        // With a GUI width of 480 and a window width of 960, a pointer at x 100 becomes 200 window
        // pixels.
        mouse.slate$setXpos(pointerX * mc.method_22683().method_4480() / mc.method_22683().method_4486());
        mouse.slate$setYpos(pointerY * mc.method_22683().method_4507() / mc.method_22683().method_4502());
    }

    private static void button(int button, boolean down) {
        class_310 mc = class_310.method_1551();
        ((MouseHandlerAccessor) mc.field_1729).slate$onPress(mc.method_22683().method_4490(), button, down ? 1 : 0, 0);
    }
}
