/*
 * Builds the body of a waypoint add or edit form. build creates and places the name field, three
 * coordinate fields with a button that fills them from the player, a dimension dropdown, color
 * swatches and a glyph picker, then returns the body height. render paints the glyph tile and the
 * X/Y/Z captions and re-marks unparsable coordinates each frame. ready requires a non-blank name
 * and three parsable numbers. submit sends a full add, or for an edit only the changed fields, and
 * closes or fails the host from the result; color and icon are shared state written by the swatch
 * and glyph callbacks.
 */
package dev.galvimex.slate.teams.client.ui.dialog;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateDropdown;
import dev.galvimex.slate.core.widget.SlateSwatches;
import dev.galvimex.slate.core.widget.SlateTextField;
import dev.galvimex.slate.teams.client.TeamActions;
import dev.galvimex.slate.teams.client.WaypointIcons;
import dev.galvimex.slate.teams.client.ui.kit.GlyphChoice;
import dev.galvimex.slate.teams.client.ui.kit.HintField;
import dev.galvimex.slate.teams.client.ui.kit.TeamFlows;
import dev.galvimex.slate.teams.client.ui.kit.TeamsDraw;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;
import dev.galvimex.slate.teams.client.ui.kit.TeamsView;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.net.TeamsNet;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;

/**
 * Waypoint add/edit as a form part: name, XYZ with a "here" autofill,
 * dimension, color, and a glyph. Editing sends only the changed fields.
 */
public final class WaypointForm implements FormPart {

    /** Length cap for waypoint names. */
    public static final int NAME_MAX = 32;
    /**
     * Side of the glyph tile drawn at the body's top-left corner. The name field starts TILE + 6
     * px to its right, and every row below is offset from it.
     */
    private static final int TILE = 20;

    @Nullable
    private final TeamData.Waypoint existing;

    private SlateTextField name;
    private SlateTextField fx;
    private SlateTextField fy;
    private SlateTextField fz;
    private SlateDropdown<String> dimension;
    /**
     * Held as a 24-bit RGB value; the swatch callback masks off the alpha byte.
     */
    private int color;
    private String icon;
    /**
     * Y of the coordinate row, set in build and reused by render to place the X/Y/Z captions.
     */
    private int placeY;
    /**
     * Width of the here button as measured in build. render uses the same value so the captions
     * line up with the fields.
     */
    private int hereW = 46;

    public WaypointForm(@Nullable TeamData.Waypoint existing) {
        this.existing = existing;
        TeamData team = TeamsView.team();
        // An edit keeps the waypoint's own color. A new waypoint takes the team color, or a fixed
        // default when there is no team.
        this.color = existing != null ? existing.color
            : (team != null ? team.color : 14722136);
        this.icon = existing != null ? existing.icon : "flag";
    }

    @Override
    public class_2561 title() {
        return TeamsText.t(existing == null ? "waypoint.add.title" : "waypoint.edit.title");
    }

    @Override
    public Icon icon() {
        return Icon.PIN;
    }

    @Override
    public int preferredWidth() {
        return 236;
    }

    @Override
    public int build(int width, FormPart.Placer placer) {
        class_243 at = TeamsView.position();

        name = new HintField(0, 0, width - TILE - 6, TeamsText.t("waypoint.name"))
                .maxLength(NAME_MAX);
        if (existing != null) {
            name.method_1852(existing.name);
        }
        placer.place(name, TILE + 6, 0);
        placeY = TILE + 6;

        // "Here": autofills the coordinate fields from your position.
        SlateButton here = new SlateButton(0, 0, 46, TeamsText.t("waypoint.here"), this::here)
                .icon(Icon.COMPASS);
        // The button grows to fit its label but never narrows below 46 px.
        here.method_25358(Math.max(46, here.preferredWidth() + 4));
        hereW = here.method_25368();
        here.tip(TeamsText.t(TeamsView.inWorld() ? "waypoint.here.desc" : "waypoint.here.no_world"));
        // Outside a world the button is inactive, and its tooltip explains why.
        here.field_22763 = TeamsView.inWorld();

        // Splits the space left of the button, minus a 4 px gap and 8 px, into three equal groups.
        // Each field is 10 px narrower than its group to leave room for its axis caption. With
        // width 236 and a 46 px button, group is 59 and fields are 49 wide at x 10, 73 and 136,
        // with the button at 190.
        int group = (width - hereW - 4 - 8) / 3;
        int fieldW = group - 10;
        // A new waypoint starts at the floored current position, or at 0, 64, 0 when no position
        // is known.
        fx = number(fieldW, "X", existing != null ? existing.x
            : (at == null ? 0 : class_3532.method_15357(at.field_1352)));
        fy = number(fieldW, "Y", existing != null ? existing.y
            : (at == null ? 64 : class_3532.method_15357(at.field_1351)));
        fz = number(fieldW, "Z", existing != null ? existing.z
            : (at == null ? 0 : class_3532.method_15357(at.field_1350)));
        placer.place(fx, 10, placeY);
        placer.place(fy, group + 4 + 10, placeY);
        placer.place(fz, (group + 4) * 2 + 10, placeY);
        placer.place(here, width - hereW, placeY);

        // Known dimensions as the dropdown's option list.
        Set<String> dims = new LinkedHashSet<>();
        // The ordered set removes duplicates while keeping the existing waypoint's dimension
        // first, then the current one, then the three standard dimensions.
        if (existing != null) {
            dims.add(existing.dimension);
        }
        // The current dimension is listed when in a world, or always for a new waypoint, where it
        // is also the dropdown's initial value.
        if (TeamsView.inWorld() || existing == null) {
            dims.add(TeamsView.dimension());
        }
        dims.add("minecraft:overworld");
        dims.add("minecraft:the_nether");
        dims.add("minecraft:the_end");
        List<String> options = new ArrayList<>(dims);
        dimension = new SlateDropdown<>(0, 0, width, options,
                existing != null ? existing.dimension : TeamsView.dimension(),
                TeamsText::dimension, d -> { });
        dimension.label(TeamsText.t("waypoint.dimension"));
        placer.place(dimension, 0, TILE + 32);

        // The swatch widget gets the color with a fully opaque alpha byte, and its callback strips
        // the alpha back off.
        SlateSwatches swatches = new SlateSwatches(0, 0, width, Palette.ACCENTS,
            0xFF000000 | color, c -> color = (c & 0xFFFFFF));
        placer.place(swatches, 0, TILE + 58);

        // The glyph row sits 6 px below the swatches, whose height is only known once they exist.
        // The form's total height ends at the glyph picker's bottom.
        int glyphY = TILE + 58 + swatches.method_25364() + 6;
        GlyphChoice glyphs = new GlyphChoice(0, 0, width, icon, () -> color, i -> icon = i);
        placer.place(glyphs, 0, glyphY);
        return glyphY + glyphs.method_25364();
    }

    private static SlateTextField number(int width, String axis, int value) {
        SlateTextField f = new SlateTextField(0, 0, width, class_2561.method_43470(axis));
        f.maxLength(9);
        // Accepts an empty field, a lone minus, or an optional minus with 1 to 8 digits, so at
        // most 9 characters such as -99999999 fit the cap. parse still rejects the empty and
        // lone-minus states.
        f.method_1890(s -> s.isEmpty() || s.equals("-") || s.matches("-?\\d{1,8}"));
        f.method_1852(Integer.toString(value));
        return f;
    }

    private void here() {
        class_310 mc = class_310.method_1551();
        // Without a player there is nothing to copy, so the fields keep what was typed.
        if (mc.field_1724 == null) {
            return;
        }
        fx.method_1852(Integer.toString(mc.field_1724.method_31477()));
        fy.method_1852(Integer.toString(mc.field_1724.method_31478()));
        fz.method_1852(Integer.toString(mc.field_1724.method_31479()));
        // Also switches the dropdown to the current dimension, so the coordinates and dimension
        // agree.
        dimension.setValue(TeamsView.dimension());
    }

    @Nullable
    private static Integer parse(SlateTextField f) {
        try {
            // Returns null for anything that is not an int after trimming, including an empty
            // field or a lone minus.
            return Integer.parseInt(f.method_1882().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public void render(class_332 g, int x, int y, int width, float alpha,
            int mouseX, int mouseY) {
        Theme.current().palette();
        TeamsDraw.glyphTile(g, WaypointIcons.get(icon), x, y, TILE, color, alpha);

        // The invalid flags are recomputed every frame from the current text, so they follow
        // typing without a change listener.
        fx.setInvalid(parse(fx) == null);
        fy.setInvalid(parse(fy) == null);
        fz.setInvalid(parse(fz) == null);

        // Same split as in build, so each caption lands 1 px right of its group's start, inside
        // the 10 px gap before the field.
        int group = (width - hereW - 4 - 8) / 3;
        TeamsDraw.text(g, class_2561.method_43470("X"), x + 1, y + placeY + 6, TeamsDraw.caption(), alpha);
        TeamsDraw.text(g, class_2561.method_43470("Y"), x + group + 4 + 1, y + placeY + 6, TeamsDraw.caption(),
                alpha);
        TeamsDraw.text(g, class_2561.method_43470("Z"), x + (group + 4) * 2 + 1, y + placeY + 6,
                TeamsDraw.caption(), alpha);
    }

    @Override
    public class_2561 submitLabel() {
        return TeamsText.t(existing == null ? "waypoint.add.submit" : "waypoint.edit.submit");
    }

    @Override
    public boolean ready() {
        return !name.method_1882().isBlank()
            && parse(fx) != null && parse(fy) != null && parse(fz) != null;
    }

    @Override
    public void submit(FormPart.Host host) {
        Integer x = parse(fx);
        Integer y = parse(fy);
        Integer z = parse(fz);
        // Any unparsable coordinate stops the submit with a placement error instead of sending.
        if (x == null || y == null || z == null) {
            host.fail(TeamsText.t("waypoint.bad_place"));
            return;
        }
        String n = name.method_1882().trim();
        String dim = dimension.value();
        // Shared result handler for both paths: success closes the host, and failure shows the
        // reason derived from the result as the inline error.
        Consumer<TeamsNet.Result> then = result -> {
            if (result.ok()) {
                host.done();
            } else {
                host.fail(TeamFlows.reason(result));
            }
        };
        if (existing == null) {
            TeamActions.addWaypoint(n, x, y, z, dim, color, icon, then);
            return;
        }
        // Editing builds a compound holding only the fields that differ from the existing
        // waypoint.
        class_2487 data = new class_2487();
        if (!n.equals(existing.name)) {
            data.method_10582("name", n);
        }
        if (x != existing.x) {
            data.method_10569("x", x);
        }
        if (y != existing.y) {
            data.method_10569("y", y);
        }
        if (z != existing.z) {
            data.method_10569("z", z);
        }
        // A null dropdown value leaves the dimension unchanged.
        if (dim != null && !dim.equals(existing.dimension)) {
            data.method_10582("dimension", dim);
        }
        // Colors are compared on their RGB bits only, so a differing alpha byte alone does not
        // count as an edit.
        if ((color & 0xFFFFFF) != (existing.color & 0xFFFFFF)) {
            data.method_10569("color", color & 0xFFFFFF);
        }
        if (!icon.equals(existing.icon)) {
            data.method_10582("icon", icon);
        }
        // An edit with no changes closes the form without any network request.
        if (data.method_33133()) {
            host.done();
            return;
        }
        TeamActions.editWaypoint(existing.id, data, then);
    }

    @Override
    @Nullable
    public class_339 firstFocus() {
        return name;
    }
}
