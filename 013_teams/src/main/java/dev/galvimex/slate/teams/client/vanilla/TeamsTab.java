package dev.galvimex.slate.teams.client.vanilla;

import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.teams.client.ui.kit.TeamFlows;
import dev.galvimex.slate.teams.client.ui.kit.TeamsDraw;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;
import dev.galvimex.slate.teams.client.ui.kit.TeamsView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_7919;
import net.minecraft.class_8030;
import net.minecraft.class_8087;

import org.jetbrains.annotations.Nullable;

/**
 * One page of the teams screen. A page owns its body widgets; buttons made with {@link #footButton} go to the
 * screen's foot row, which the screen lays out.
 */
abstract class TeamsTab implements class_8087 {
    protected final VanillaTeamsScreen screen;
    protected final class_310 mc = class_310.method_1551();
    private final String id;

    /** Body widgets, cleared and rebuilt with the page. */
    protected final List<class_339> widgets = new ArrayList<>();
    /** Foot-row buttons, cleared and rebuilt with the page and placed by the screen. */
    protected final List<class_339> foot = new ArrayList<>();

    /**
     * Stays empty until the screen hands over a rectangle through method_48611.
     */
    protected class_8030 area = class_8030.method_48248();
    private boolean built;

    TeamsTab(VanillaTeamsScreen screen, String id) {
        this.screen = screen;
        this.id = id;
    }

    String id() { return id; }

    protected TeamFlows flows() { return screen.flows(); }

    @Override
    public class_2561 method_48610() { return TeamsText.page(id); }

    @Override
    public void method_48612(Consumer<class_339> consumer) {
        // Body widgets come first, then the foot row.
        widgets.forEach(consumer);
        foot.forEach(consumer);
    }

    @Override
    public void method_48611(class_8030 rectangle) {
        area = rectangle;
        // Layout runs only for built pages. The foot row is still placed, and it is empty when the
        // page is unbuilt because rebuild() cleared it.
        if (built) layout(rectangle);
        screen.placeFoot(foot);
    }

    /** Rebuild from the current view. A page whose precondition is unmet shows a message, not widgets. */
    final void rebuild() {
        // Both lists are cleared before the check, so an unbuilt page contributes no widgets at
        // all.
        widgets.clear();
        foot.clear();
        built = message() == null;
        if (built) build();
    }

    protected boolean built() { return built; }

    protected abstract void build();

    protected abstract void layout(class_8030 bounds);

    /** The view changed; by default the whole screen is rebuilt. */
    void refresh() { screen.remake(); }

    /** Per-tick work; nothing by default. */
    void tick() {}

    /** Draws the page body; the base draws the unavailable message, if any. */
    void render(class_332 g, int mouseX, int mouseY, float partialTick) {
        class_2561 message = message();
        if (message == null) return;
        TeamsDraw.textCentered(g, message, area.method_49620() + area.comp_1196() / 2,
                area.method_49618() + area.comp_1197() / 2 - 4, Theme.current().palette().textMuted(), 1f);
    }

    /** Why this page cannot be used yet — null when it can. */
    protected @Nullable class_2561 message() {
        // Tells "no world loaded" apart from "in a world but no teams server".
        if (!TeamsView.available())
            return TeamsText.shared(mc.field_1687 == null ? "state.no_world" : "state.no_server");
        if (needsTeam() && !TeamsView.hasTeam())
            return TeamsView.personal() != null ? TeamsText.t("solo.share")
                    : TeamsText.shared("state.no_team");
        return null;
    }

    /** True for every page that presupposes a team. */
    protected boolean needsTeam() { return true; }

    protected <T extends class_339> T add(T widget) {
        widgets.add(widget);
        return widget;
    }

    /** A command button for the page's foot row, sized to fit its label. */
    protected class_4185 footButton(class_2561 label, Runnable action) {
        class_4185 b = class_4185.method_46430(label, button -> action.run())
                .method_46437(Math.max(60, mc.field_1772.method_27525(label) + 14), 20)
                .method_46431();
        foot.add(b);
        return b;
    }

    /** Enables or greys out a button, showing the reason as a tooltip when greyed out. */
    protected static void enable(class_4185 button, boolean on, @Nullable class_2561 whyNot) {
        button.field_22763 = on;
        // Enabling clears any earlier tooltip; a greyed button with no reason gets none.
        button.method_47400(!on && whyNot != null ? class_7919.method_47407(whyNot) : null);
    }

    /** One line of text fitted to its width, in the strong or the muted colour. */
    protected static void line(class_332 g, class_2561 text, int x, int y, int width, boolean strong) {
        Theme t = Theme.current();
        TeamsDraw.textFit(g, text, x, y, width,
                strong ? t.palette().text() : t.palette().textMuted(), 1f);
    }
}
