/*
 * Builds and drives the team settings tab. build creates text boxes for name, tag and motto with a
 * Save button, plus a two-column grid of controls: colour, banner, privacy, friendly fire, display
 * settings, and either owner actions or leave. The colour, privacy and friendly-fire controls send
 * their change as soon as they are cycled, passing screen::remake to TeamFlows.set. Text edits
 * wait for save, which sends only the fields that differ. update runs after every keystroke to
 * gate Save. refresh copies team data into unfocused boxes, layout positions everything, and
 * render draws labels and the colour swatch. With no team the nullable widget fields stay null,
 * and each of these methods checks for that.
 */
package dev.galvimex.slate.teams.client.vanilla;

import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.teams.client.TeamActions;
import dev.galvimex.slate.teams.client.ui.kit.TeamFlows;
import dev.galvimex.slate.teams.client.ui.kit.TeamsDraw;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;
import dev.galvimex.slate.teams.client.ui.kit.TeamsView;
import dev.galvimex.slate.teams.client.ui.settings.TeamsSettingsTab;
import dev.galvimex.slate.teams.model.Permission;
import dev.galvimex.slate.teams.model.Privacy;
import dev.galvimex.slate.teams.model.Rank;
import dev.galvimex.slate.teams.model.TeamData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_5676;
import net.minecraft.class_7919;
import net.minecraft.class_8030;

import org.jetbrains.annotations.Nullable;

/** The team settings tab. */
final class SettingsTab extends TeamsTab {

    /**
     * This is the width of one grid column. The form is at most 2 * 150 + 8 = 308 px wide.
     */
    private static final int COLUMN = 150;
    private static final int GAP = 8;

    private @Nullable class_342 name;
    private @Nullable class_342 tag;
    private @Nullable class_342 motto;
    private @Nullable class_4185 save;

    /** The team colour picker. */
    private @Nullable class_5676<Palette.AccentPreset> colour;

    /** The grid cells, placed two to a row by {@link #layout}. */
    private final List<class_339> grid = new ArrayList<>();
    /**
     * left and top are computed in layout and reused by render to place the field labels.
     */
    private int left;
    private int top;

    SettingsTab(VanillaTeamsScreen screen) {
        super(screen, "settings");
    }

    @Override
    protected @Nullable class_2561 message() {
        return null;
    }

    @Override
    protected void build() {
        // Everything is rebuilt from scratch. Nulling the fields makes update, refresh and render
        // skip the team widgets when there is no team.
        grid.clear();
        motto = tag = name = null;
        save = null;
        colour = null;

        TeamData t = TeamsView.team();
        if (t != null) {
            // Without the SETTINGS permission, every team control is disabled, and its tooltip
            // names the minimum rank needed instead of describing the control.
            boolean may = TeamsView.may(Permission.SETTINGS);
            class_2561 rank = may ? null
                    : TeamsText.t("settings.rank", TeamsText.rank(Permission.SETTINGS.min()));

            // The boxes are capped at 24, 5 and 96 characters.
            name = box(t.name, 24, "settings.name", may);
            tag = box(t.tag, 5, "settings.tag", may);
            motto = box(t.motto, 96, "settings.motto", may);

            // Only the low 24 bits are compared, so alpha is ignored. If no preset matches the
            // team's colour, the first preset is shown. If several match, the last one wins.
            Palette.AccentPreset current = Palette.ACCENTS.get(0);
            for (Palette.AccentPreset p : Palette.ACCENTS) {
                if ((p.color() & 0xFFFFFF) == (t.color & 0xFFFFFF)) current = p;
            }
            colour = class_5676.method_32606((Palette.AccentPreset p) -> class_2561.method_43470(p.name()))
                    .method_32620(Palette.ACCENTS)
                    .method_32619(current)
                    .method_32617(0, 0, COLUMN, 20, TeamsText.t("settings.colour"),
                            (b, value) -> {
                                // The picked colour is sent at once as a masked RGB int under
                                // "color". It does not wait for Save.
                                class_2487 nbt = new class_2487();
                                nbt.method_10569("color", value.color() & 0xFFFFFF);
                                TeamFlows.set("set_color", nbt, screen::remake);
                            });
            cell(colour, may, rank, "settings.colour.desc");

            class_4185 banner = class_4185.method_46430(TeamsText.t("vanilla.banner"),
                    b -> flows().dialogs().banner(t.banner, TeamActions::setBanner))
                    .method_46437(COLUMN, 20).method_46431();
            cell(banner, may, rank, "settings.banner.desc");

            cell(class_5676.method_32606((Privacy p) -> TeamsText.privacy(p))
                    .method_32624(Privacy.values())
                    .method_32619(t.privacy)
                    .method_32617(0, 0, COLUMN, 20, TeamsText.t("settings.privacy"),
                            (b, value) -> {
                                class_2487 nbt = new class_2487();
                                // Privacy is sent by its enum constant name.
                                nbt.method_10582("privacy", value.name());
                                TeamFlows.set("set_privacy", nbt, screen::remake);
                            }), may, rank, "settings.privacy.desc");

            cell(class_5676.method_32613(t.friendlyFire)
                    .method_32617(0, 0, COLUMN, 20, TeamsText.t("settings.friendly_fire"),
                            (b, value) -> {
                                class_2487 nbt = new class_2487();
                                nbt.method_10556("on", value);
                                TeamFlows.set("set_friendly_fire", nbt, screen::remake);
                            }), may, rank, "settings.friendly_fire.desc");
        }

        // Local display settings, for solo and teamed players alike: Slate Config when it is loaded,
        // the built-in screen otherwise.
        class_4185 display = class_4185.method_46430(TeamsText.t("vanilla.display"), b -> openDisplay())
                .method_46437(COLUMN, 20).method_46431();
        // Display settings are local, so this cell is always enabled and is added even without a
        // team.
        cell(display, true, null, "settings.display.config");

        if (t != null) {
            // Cells fill the grid in the order they are added, so the owner's transfer and disband
            // buttons take the slots that leave takes for everyone else.
            if (TeamsView.rank() == Rank.OWNER) {
                cell(class_4185.method_46430(TeamsText.t("vanilla.transfer"),
                        b -> flows().transferPick()).method_46437(COLUMN, 20).method_46431(),
                        true, null, "settings.transfer.desc");
                cell(class_4185.method_46430(TeamsText.t("vanilla.disband"),
                        b -> flows().disband()).method_46437(COLUMN, 20).method_46431(),
                        true, null, "settings.disband.desc");
            } else {
                cell(class_4185.method_46430(TeamsText.t("action.leave"),
                        b -> flows().leave()).method_46437(COLUMN, 20).method_46431(),
                        true, null, "settings.leave.desc");
            }

            // Save is created last. update then sets its starting state, which is disabled because
            // the boxes match the team.
            save = footButton(TeamsText.t("vanilla.save"), this::save);
            update();
        }
    }

    /**
     * The cap is set before the value is written. The box is read-only without permission, and
     * every edit re-runs update.
     */
    private class_342 box(String value, int cap, String key, boolean may) {
        class_342 b = add(new class_342(mc.field_1772, 0, 0, 100, 20, TeamsText.t(key)));
        b.method_1880(cap);
        put(b, value);
        b.method_1888(may);
        b.method_47400(class_7919.method_47407(TeamsText.t(key + ".desc")));
        b.method_1863(s -> update());
        return b;
    }

    /** Writes the value into the box only when it differs from what the box already holds. */
    private static void put(class_342 box, String value) {
        // Equal text is left alone, so the box's existing contents are not rewritten.
        if (!box.method_1882().equals(value)) box.method_1852(value);
        box.method_1870(false);
    }

    /**
     * Permission decides whether a control is enabled; the tooltip gives the reason when it is not,
     * and the description otherwise.
     */
    private void cell(class_339 widget, boolean may, @Nullable class_2561 whyNot, String tipKey) {
        // field_22763 is the widget's active flag.
        widget.field_22763 = may;
        widget.method_47400(class_7919.method_47407(!may && whyNot != null ? whyNot : TeamsText.t(tipKey)));
        grid.add(add(widget));
    }

    /** Slate Config when it is loaded, the built-in preferences screen otherwise - see {@link ConfigSide}. */
    private void openDisplay() {
        if (SlatePlatform.get().isModLoaded("slate_config")) {
            ConfigSide.open(screen);
        } else {
            mc.method_1507(new VanillaPrefsScreen(screen));
        }
    }

    private boolean dirty(@Nullable class_342 box, String current) {
        // Values are compared after trimming, so "Foo " against "Foo" is not a change. A null box
        // never counts as dirty.
        return box != null && !box.method_1882().trim().equals(current);
    }

    private void update() {
        TeamData t = TeamsView.team();
        // This returns early before the widgets exist, and whenever there is no team. motto may
        // still be null here, because dirty handles that.
        if (t == null || save == null || name == null || tag == null) return;

        boolean valid = TeamFlows.validName(name.method_1882()) && TeamFlows.validTag(tag.method_1882());
        // Save is active only with the permission, a valid name and tag, and at least one changed
        // field.
        save.field_22763 = TeamsView.may(Permission.SETTINGS) && valid
                && (dirty(name, t.name) || dirty(tag, t.tag) || dirty(motto, t.motto));

        // Each box turns red on its own while invalid, independent of whether Save is enabled.
        name.method_1868(TeamFlows.validName(name.method_1882()) ? 0xFFE0E0E0 : 0xFFFF5555);
        tag.method_1868(TeamFlows.validTag(tag.method_1882()) ? 0xFFE0E0E0 : 0xFFFF5555);
    }

    /** Sends only the fields that changed. */
    private void save() {
        TeamData t = TeamsView.team();
        // Re-checking the active flag means Enter or a stale click does nothing while Save is
        // disabled.
        if (t == null || save == null || !save.field_22763 || name == null || tag == null || motto == null) return;

        if (dirty(name, t.name)) {
            // Name and tag are sent as separate requests, so one may be applied while the other is
            // refused. Only these two report a refusal, and the motto has no callback.
            TeamActions.rename(name.method_1882().trim(), r -> {
                if (!r.ok()) TeamFlows.refused(r);
            });
        }
        if (dirty(tag, t.tag)) {
            TeamActions.setTag(tag.method_1882().trim(), r -> {
                if (!r.ok()) TeamFlows.refused(r);
            });
        }
        if (dirty(motto, t.motto)) TeamActions.setMotto(motto.method_1882().trim());
    }

    /**
     * Returns true only when a save was actually sent.
     */
    boolean enter() {
        if (save != null && save.field_22763) {
            save();
            return true;
        }
        return false;
    }

    @Override
    void refresh() {
        TeamData t = TeamsView.team();
        // With no team, or before build made the boxes, the base refresh is used instead.
        if (t == null || name == null || tag == null || motto == null) {
            super.refresh();
            return;
        }
        // Focused boxes are skipped so that an edit in progress is not overwritten by incoming
        // team data.
        if (!name.method_25370()) put(name, t.name);
        if (!tag.method_25370()) put(tag, t.tag);
        if (!motto.method_25370()) put(motto, t.motto);
        if (colour != null) {
            // Follow the team's current colour.
            for (Palette.AccentPreset p : Palette.ACCENTS) {
                // If no preset matches, the picker keeps its current value.
                if ((p.color() & 0xFFFFFF) == (t.color & 0xFFFFFF)) colour.method_32605(p);
            }
        }
        // The team's values may have changed, so dirtiness and Save are recomputed.
        update();
    }

    @Override
    protected void layout(class_8030 area) {
        // The form is centred. For an area 400 px wide, width is 308 and left is the area's x plus
        // 46.
        int width = Math.min(2 * COLUMN + GAP, area.comp_1196() - 20);
        left = area.method_49620() + (area.comp_1196() - width) / 2;
        top = area.method_49618() + 8;
        int y = top;

        if (name != null && tag != null && motto != null) {
            // A 44 px label column precedes the name and tag boxes. The motto box starts after the
            // 54 px tag box and another 44 px, where render draws its label 40 px to the left.
            int label = 44;
            place(name, left + label, y, width - label);
            y += 24;
            place(tag, left + label, y, 54);
            place(motto, left + label + 54 + 44, y, width - label - 54 - 44);
            y += 28;
        }

        // Item i goes to column i % 2 and row i / 2, with a 24 px row pitch. With width 308,
        // column is 150, so item 3 lands in the right column of the second row.
        int column = (width - GAP) / 2;
        for (int i = 0; i < grid.size(); i++) {
            class_339 w = grid.get(i);
            place(w, left + (i % 2) * (column + GAP), y + (i / 2) * 24, column);
        }
    }

    private static void place(class_339 w, int x, int y, int width) {
        w.method_46421(x);
        w.method_46419(y);
        w.method_25358(width);
    }

    @Override
    void render(class_332 g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        var p = Theme.current().palette();
        TeamData t = TeamsView.team();

        if (t == null) {
            // With no team, a player who has personal data gets the solo-share hint and anyone
            // else gets the no-team text. Either is drawn 20 px above the area's bottom, and only
            // while the view is available.
            class_2561 none = TeamsView.personal() != null
                    ? TeamsText.t("solo.share") : TeamsText.shared("state.no_team");
            if (TeamsView.available()) {
                TeamsDraw.textCentered(g, none, area.method_49620() + area.comp_1196() / 2, area.method_49619() - 20,
                        p.textMuted(), 1.0f);
            }
            return;
        }

        if (name == null || tag == null || motto == null) return;

        // The + 6 lines the labels up with the text inside the 20 px boxes.
        TeamsDraw.text(g, TeamsText.t("settings.name"), left, name.method_46427() + 6, p.text(), 1.0f);
        TeamsDraw.text(g, TeamsText.t("settings.tag"), left, tag.method_46427() + 6, p.text(), 1.0f);
        TeamsDraw.text(g, TeamsText.t("settings.motto"), motto.method_46426() - 40, motto.method_46427() + 6,
                p.text(), 1.0f);

        // The chosen colour, as a swatch.
        if (colour != null) {
            // The swatch is 8 px square with a 1 px black border, inset 14 px from the picker's
            // right edge. Its alpha is forced opaque.
            int sx = colour.method_46426() + colour.method_25368() - 14;
            int sy = colour.method_46427() + 6;
            g.method_25294(sx - 1, sy - 1, sx + 9, sy + 9, 0xFF000000);
            g.method_25294(sx, sy, sx + 8, sy + 8, TeamsDraw.opaque(colour.method_32603().color() & 0xFFFFFF));
        }
    }

    /** Keeps the reference to the Slate Config screen in its own class, reached only when that mod is loaded. */
    private static final class ConfigSide {

        /** Opens the Slate Config settings tab. */
        static void open(VanillaTeamsScreen from) {
            TeamsSettingsTab.open(from);
        }
    }
}
