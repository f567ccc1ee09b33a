/*
 * Lays out and drives the advancement-tree picker: build() places a search field, three icon
 * buttons (tick shown, clear, refresh), a row list, and a footer holding the next-step and undo
 * buttons. tick() and sync() follow AdvClient's state, showing these widgets only when it is
 * READY, and rebuild the rows only when AdvClient's version or the search query changes. rows()
 * fills byMod, the namespace grouping that header drawing, ticked() and toggle() all read.
 * Selection is held in AdvClient.chosen() and changed only through AdvClient.choose, so rows read
 * it fresh on every draw. render() draws the list frame and chosen-count line, or a full-page
 * state message instead; it depends on the area, footer and widgets that build() sets.
 */
package dev.galvimex.slate.quests.client.dev;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateIconButton;
import dev.galvimex.slate.core.widget.SlateList;
import dev.galvimex.slate.core.widget.SlateSearchField;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.SlateSpinner;
import dev.galvimex.slate.core.widget.SlateToasts;
import dev.galvimex.slate.core.widget.SlateTooltips;
import dev.galvimex.slate.quests.client.view.QuestIcons;
import dev.galvimex.slate.quests.server.adv.AdvService;
import dev.galvimex.slate.quests.server.adv.AdvTrees;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/**
 * The tree-picker pane of the conversion screen: search, a mod-grouped tree list with one-click
 * checkboxes, the chosen-count line, and the next-step button.
 */
final class AdvTreesPanel {

    /** @param tree {@code null} marks a mod header */
    private record Row(@Nullable String namespace, @Nullable AdvTrees.Tree tree) {

        /**
         * A row is a header exactly when it has no tree; both kinds carry the namespace, which
         * headers use to look up their group in byMod.
         */
        boolean header() { return tree == null; }
    }

    /**
     * Row height in pixels, also the smallest height the list may shrink to.
     */
    private static final int ROW = 18;

    /**
     * Height of the search field, the icon buttons, the footer and the next-step button.
     */
    private static final int LINE = 20;

    private static final int GAP = 4;

    /**
     * Side of the checkbox square; rows centre it vertically with (h - BOX) / 2.
     */
    private static final int BOX = 10;

    /**
     * Every widget stays null until build() runs, and each use checks for null first.
     */
    @Nullable private SlateList<Row> list;
    @Nullable private SlateSearchField field;
    @Nullable private SlateButton convert;
    @Nullable private SlateIconButton undo;
    @Nullable private SlateIconButton all;
    @Nullable private SlateIconButton none;
    @Nullable private SlateIconButton again;
    /**
     * Zero-sized until build(); said() centres on area and render() lays the chosen-count line
     * into footer.
     */
    private Rect area = new Rect(0, 0, 0, 0);
    private Rect footer = new Rect(0, 0, 0, 0);
    /**
     * Handed to AdvConvertScreen by next() as the screen to come back to.
     */
    @Nullable private Screen host;
    /** Change-gating version of the last drawn set; -1 when not showing the list. */
    private int seen = -1;
    /**
     * Paired with seen: sync() rebuilds the rows when either the version or this query differs
     * from the current one.
     */
    private String seenSearch = "";
    /** Tree titles by root, cached per connection. */
    private final Map<String, Component> titles = new HashMap<>();
    /** The connection the cache was built on; a reconnect flushes it. */
    @Nullable private Object titlesOf;
    /** Trees grouped by mod namespace, rebuilt whenever the rows are. */
    private final Map<String, List<AdvTrees.Tree>> byMod = new LinkedHashMap<>();
    /** Staggered-entrance progress: each row eases in a few frames late, top first. */
    private final Anim appear = new Anim(0f, 220, Ease.OUT_CUBIC);
    /** Hover tooltip dwell: the tooltip shows only after the cursor rests on a row. */
    private long hoverSinceMs;
    /**
     * Root of the tree row under the cursor; render() clears it whenever the cursor leaves the
     * list, which restarts the tooltip dwell.
     */
    @Nullable private String hoverRoot;
    /** The column the tree-advancement counts right-align to: the widest one drawn. */
    private int countColumn;

    /** The search query, shared across instances. */
    private static String search = "";

    /**
     * The search field gets the width left after three 22-pixel action slots and a GAP, never
     * under 60; for w = 300 that is 300 - 66 - 4 = 230.
     */
    void build(Rect area, Screen host, Consumer<AbstractWidget> add) {
        this.area = area;
        this.host = host;
        int x = area.x(), y = area.y(), w = area.w();

        int actions = 22 * 3;
        SlateSearchField f = new SlateSearchField(x, y, Math.max(60, w - actions - GAP), s -> search = s);
        f.placeholder(Component.translatable("slate_quests.adv.search"));
        // Seeds the field from the static query, so the filter survives a rebuild of the page.
        f.setValue(search);
        add.accept(f);
        field = f;

        // The first icon button starts 2 pixels inside its 22-pixel slot, and each later one moves
        // right by 22.
        int bx = area.right() - actions + 2;
        all = new SlateIconButton(bx, y, LINE, Icon.CHECK,
                Component.translatable("slate_quests.adv.all"), () -> tickShown(true));
        all.tip(Component.translatable("slate_quests.adv.all"));
        add.accept(all);
        bx += 22;
        none = new SlateIconButton(bx, y, LINE, Icon.CLOSE,
                Component.translatable("slate_quests.adv.none"), () -> tickShown(false));
        none.tip(Component.translatable("slate_quests.adv.none"));
        add.accept(none);
        bx += 22;
        again = new SlateIconButton(bx, y, LINE, Icon.REFRESH,
                Component.translatable("slate_quests.adv.refresh"), AdvClient::refresh);
        again.tip(Component.translatable("slate_quests.adv.refresh.tip"));
        add.accept(again);

        // The list fills the space between the top row and the footer, with a GAP on each side,
        // and is never shorter than one row.
        int listTop = y + LINE + GAP;
        int listBottom = area.bottom() - LINE - GAP;
        SlateList<Row> l = new SlateList<>(x, listTop, w, Math.max(ROW, listBottom - listTop),
                ROW, new Rows());
        l.gap(1);
        l.plainRows();
        // Activation from the list runs the same toggle as a left click in Rows.click.
        l.onActivate(this::toggle);
        add.accept(l);
        this.list = l;

        int footTop = area.bottom() - LINE;
        // The footer ends at clearRight's edge, so in dev mode it stops short of the corner pencil
        // button.
        footer = new Rect(x, footTop, clearRight(host, area.right(), area.bottom()) - x, LINE);
        // Footers at least 300 pixels wide get the long next-step label, narrower ones the short
        // key.
        boolean wide = footer.w() >= 300;
        Component label = Component.translatable(wide
                ? "slate_quests.adv.next" : "slate_quests.adv.next.short");
        // Created at x 0 and LINE wide only as a placeholder; the width and x are set below once
        // the preferred width is known.
        SlateButton c = new SlateButton(0, footer.y(), LINE, LINE, label, this::next)
                .variant(SlateButton.Variant.PRIMARY)
                .icon(Icon.ARROW_RIGHT);
        // Widen to the label, right-aligned to the footer's clear edge.
        c.setWidth(c.preferredWidth() + 6);
        c.setX(footer.right() - c.getWidth());
        add.accept(c);
        convert = c;

        // The undo button sits just left of the next-step button.
        undo = new SlateIconButton(c.getX() - LINE - GAP, footer.y(), LINE, Icon.UNDO,
                Component.translatable("slate_quests.adv.undo"), this::undoLast);
        undo.variant(SlateButton.Variant.GHOST);
        add.accept(undo);

        seen = -1; // a fresh widget tree: repopulate on the next load
        // With theme motion on, the entrance starts at 0 so rows ease in; with motion off it
        // starts at 1 and rows draw fully at once.
        appear.snap(Theme.current().motion() > 0f ? 0f : 1f);
        // Runs the same calls as tick() right away, so widget visibility matches the state before
        // the first tick.
        AdvClient.want();
        sync();
    }

    /**
     * In dev mode a pencil button occupies the bottom-right corner, so a footer reaching the
     * corner stops short of it. Returns {@code right} unchanged otherwise.
     */
    static int clearRight(Screen screen, int right, int bottom) {
        // Outside dev mode the edge is returned untouched.
        if (!Slate.config().devMode) return right;

        int pencilLeft = screen.width - 24;
        int pencilTop = screen.height - 24;

        // Example: a 400 by 300 screen gives pencilLeft 376 and pencilTop 276; right 390 with
        // bottom 290 clears both tests and returns 372, while right 370 comes back unchanged.
        return right > pencilLeft - 2 && bottom > pencilTop ? pencilLeft - 4 : right;
    }

    /** Whether the search field holds focus — type keys then belong to the field, not the list. */
    boolean typing() { return field != null && field.isFocused(); }

    /** Focuses the search field when it is shown. */
    void focusSearch(Screen screen) {
        // The field is visible only in READY, so nothing is focused on a state page.
        if (field != null && field.visible) {
            screen.setFocused(field);
            field.setFocused(true);
        }
    }

    void tick() {
        AdvClient.want();
        sync();
    }

    /**
     * Every widget is visible only in READY, except refresh, which also shows on FAILED so a
     * failed load can be retried.
     */
    private void sync() {
        AdvClient.State s = AdvClient.state();
        boolean ready = s == AdvClient.State.READY;
        if (list != null) list.visible = ready;
        if (field != null) field.visible = ready;
        if (all != null) all.visible = ready;
        if (none != null) none.visible = ready;
        if (again != null) again.visible = ready || s == AdvClient.State.FAILED;
        if (convert != null) convert.visible = ready;
        if (undo != null) undo.visible = ready;
        // Resetting seen forces a full row rebuild as soon as the state returns to READY.
        if (!ready) {
            seen = -1;
            return;
        }
        appear.set(1f); // entrance runs once, on the load that built the page

        // Next-step is disabled with nothing chosen; next() makes the same check itself.
        int chosen = chosenCount();
        if (convert != null) {
            convert.active = chosen > 0;
            convert.tip(Component.translatable(chosen > 0
                    ? "slate_quests.adv.next.tip" : "slate_quests.adv.next.none"));
        }
        if (undo != null) {
            // The number of undoable conversions goes into the tooltip, and with none the button
            // is inactive.
            int n = AdvClient.undoable().size();
            undo.active = n > 0;
            undo.tip(n > 0
                    ? Component.translatable("slate_quests.adv.undo.tip", n)
                    : Component.translatable("slate_quests.adv.undo.none"));
        }
        // Ticking boxes needs no rebuild, because rows read the selection as they draw; only new
        // data or a new query does.
        if (seen == AdvClient.version() && seenSearch.equals(search)) return;
        seen = AdvClient.version();
        seenSearch = search;
        rows();
    }

    /** A tree's display title, cached per connection. */
    private Component title(AdvTrees.Tree tree) {
        // The cache is keyed to the connection object's identity, so any change, including to or
        // from null, empties it before the lookup.
        ClientPacketListener conn = Minecraft.getInstance().getConnection();
        if (titlesOf != conn) {
            titles.clear();
            titlesOf = conn;
        }
        // Cached by root, so two trees sharing a root share one title.
        return titles.computeIfAbsent(tree.root,
                r -> AdvText.component(tree.title, tree.root));
    }

    /** A tree's right-aligned advancement count, pluralized. */
    private static Component count(AdvTrees.Tree tree) {
        // Picks the singular key for exactly one advancement and the plural key otherwise,
        // including zero.
        return Component.translatable(tree.count == 1
                ? "slate_quests.adv.count.one" : "slate_quests.adv.count", tree.count);
    }

    /** Groups the search-filtered trees under mod headers; groups with no match are left out. */
    private void rows() {
        // The first pass groups every tree, unfiltered, in encounter order and measures the widest
        // count over all of them, so the count column keeps its width while the filter changes.
        AdvService.Trees trees = AdvClient.trees();
        List<Row> rows = new ArrayList<>();
        byMod.clear();
        countColumn = 0;
        if (trees != null) {
            for (AdvTrees.Tree t : trees.trees) {
                byMod.computeIfAbsent(t.namespace, k -> new ArrayList<>()).add(t);
                countColumn = Math.max(countColumn,
                        SlateDraw.width(count(t)));
            }
            // The trimmed, lowercased query is matched against the lowercased title and mod name
            // and against the root as stored; an empty query matches everything.
            String q = search.trim().toLowerCase(Locale.ROOT);
            for (Map.Entry<String, List<AdvTrees.Tree>> mod
                    : byMod.entrySet()) {
                List<AdvTrees.Tree> shown = new ArrayList<>();
                for (AdvTrees.Tree t : mod.getValue()) {
                    boolean match = q.isEmpty()
                            || title(t).getString().toLowerCase(Locale.ROOT).contains(q)
                            || t.mod.toLowerCase(Locale.ROOT).contains(q)
                            || t.root.contains(q);
                    if (!match) continue;
                    shown.add(t);
                }
                // A header is added only when its group has at least one match; a mod with three
                // trees and one match yields a header plus one row, but byMod still holds all
                // three.
                if (shown.isEmpty()) continue;
                rows.add(new Row(mod.getKey(), null));
                for (AdvTrees.Tree t : shown) rows.add(new Row(mod.getKey(), t));
            }
        }
        if (list != null) {
            list.items(rows);
            // "empty" shows when a tree list arrived with no trees; any other empty list,
            // including no data at all, shows "no_match".
            list.emptyText(Component.translatable(trees != null && trees.trees.isEmpty()
                    ? "slate_quests.adv.empty" : "slate_quests.adv.no_match"));
        }
    }

    /** The number of chosen trees. */
    private int chosenCount() {
        // Only chosen roots found among the current trees are counted, so stale entries in the
        // selection do not inflate the total.
        AdvService.Trees trees = AdvClient.trees();
        int n = 0;
        if (trees != null) for (AdvTrees.Tree t : trees.trees) if (AdvClient.chosen().contains(t.root)) n++;
        return n;
    }

    /**
     * A mod group's tri-state: 0 none chosen, 1 all chosen, 2 partly.
     */
    private int ticked(String namespace) {
        // Counted over the full group, filtered or not: 0 of 3 chosen gives 0, 3 of 3 gives 1, 2
        // of 3 gives 2, and an unknown or empty group gives 0.
        List<AdvTrees.Tree> trees = byMod.get(namespace);
        if (trees == null || trees.isEmpty()) return 0;

        int n = 0;
        for (AdvTrees.Tree t : trees) if (AdvClient.chosen().contains(t.root)) n++;

        return n == 0 ? 0 : n == trees.size() ? 1 : 2;
    }

    /**
     * One-click select: a header ticks its whole mod group, a tree row ticks itself.
     */
    private void toggle(Row row) {
        if (row.header()) {
            // A header clears its group only when fully ticked; an empty or partial group gets
            // every tree ticked, including trees the search hides.
            boolean on = ticked(row.namespace()) != 1;
            List<AdvTrees.Tree> trees = byMod.get(row.namespace());
            if (trees != null) for (AdvTrees.Tree t : trees) AdvClient.choose(t.root, on);
        } else {
            AdvClient.choose(row.tree().root, !AdvClient.chosen().contains(row.tree().root));
        }
        SlateSounds.tick();
    }

    /** Ticks every tree on screen (or clears the draft when {@code on} is false). */
    private void tickShown(boolean on) {
        // Ticking covers only the tree rows currently in the list, which respect the search;
        // headers are skipped.
        if (list == null) return;
        if (!on) {
            // Clear the whole draft, not just what is on screen.
            for (String root : new ArrayList<>(AdvClient.chosen())) AdvClient.choose(root, false);
        } else {
            for (Row row : list.items()) {
                if (!row.header()) AdvClient.choose(row.tree().root, true);
            }
        }
    }

    /** Moves to the review page with the chosen trees in hand. */
    private void next() {
        // Roots are collected in tree order; chosen roots missing from the current trees are
        // dropped, and nothing happens when none remain.
        AdvService.Trees trees = AdvClient.trees();
        if (trees == null) return;
        List<String> roots = new ArrayList<>();
        for (AdvTrees.Tree t : trees.trees) if (AdvClient.chosen().contains(t.root)) roots.add(t.root);
        if (roots.isEmpty()) return;
        Minecraft.getInstance().setScreen(new AdvConvertScreen(host, roots));
    }

    /** Takes back the last conversion and reports the outcome in a toast. */
    private void undoLast() {
        // The callback gets null on success, otherwise a Component that becomes the toast body.
        AdvClient.undo(problem -> {
            if (problem == null) {
                SlateToasts.show(
                        Component.translatable("slate_quests.adv.undone"),
                        Component.translatable("slate_quests.adv.undone.body"),
                        Icon.UNDO);
            } else {
                SlateToasts.show(
                        Component.translatable("slate_quests.adv.failed"),
                        problem,
                        Icon.WARNING);
            }
        });
    }

    /** The list frame and the chosen-count line, or the state page when not ready. */
    void render(GuiGraphics g, int mouseX, int mouseY) {
        Theme t = Theme.current();
        Palette p = t.palette();
        boolean van = t.isVanilla();

        AdvClient.State state = AdvClient.state();
        if (state != AdvClient.State.READY) {
            said(g, state, van, p);
            return;
        }

        // Leaving the list drops the hovered root, so re-entering starts a new 350 ms dwell.
        if (list == null || !list.contains(mouseX, mouseY)) hoverRoot = null;

        // A frame around the list.
        if (list != null) {
            // The frame sits one pixel outside the list on every side.
            int lx = list.getX() - 1, ly = list.getY() - 1;
            int lw = list.getWidth() + 2, lh = list.getHeight() + 2;
            if (van) {
                // Vanilla themes get a translucent dark fill with a faint square outline; other
                // themes get a panel colour 18% darker than the background, rounded to the theme
                // radius.
                g.fill(lx, ly, lx + lw, ly + lh, 0x70000000);

                SlateDraw.outline(g, lx, ly, lw, lh, 0x40FFFFFF, 0);
            } else {
                SlateDraw.pixelRound(g, lx, ly, lw, lh,
                        t.panel(Colors.mix(p.bg(), 0xFF000000, 0.18f)), t.radius());
                SlateDraw.outline(g, lx, ly, lw, lh, p.border(), t.radius());
            }
        }

        AdvService.Trees trees = AdvClient.trees();
        // Sums the chosen trees and their advancements: chosen counts of 4 and 7 give 2 trees and
        // 11 advancements with the plural key; none chosen shows the total tree count instead.
        int trees_n = 0, adv = 0;
        if (trees != null) for (AdvTrees.Tree tree : trees.trees) {
            if (!AdvClient.chosen().contains(tree.root)) continue;
            trees_n++;
            adv += tree.count;
        }
        Component line = trees_n == 0
                ? Component.translatable("slate_quests.adv.chosen.none", trees == null ? 0 : trees.trees.size())
                : Component.translatable(trees_n == 1
                        ? "slate_quests.adv.chosen.one" : "slate_quests.adv.chosen", trees_n, adv);
        // Stop the line short of the undo button.
        int room = (undo != null ? undo.getX() : footer.right()) - footer.x() - 6;
        // Text is bright when anything is chosen and muted otherwise, in both theme kinds.
        g.drawString(SlateDraw.font(),
                SlateDraw.truncate(line, room),
                footer.x() + 1, SlateDraw.textY(footer.y(), footer.h()),
                van ? (trees_n > 0 ? 0xFFFFFFFF : 0xFFA0A0A0) : (trees_n > 0 ? p.text() : p.textMuted()),
                van);
    }

    /** The whole-page state renderer for anything but READY. */
    private void said(GuiGraphics g, AdvClient.State state, boolean van,
            Palette p) {
        int cx = area.centerX();
        // The message centres a little above the middle, but never closer than 24 pixels to the
        // top: a height of 200 gives y + 78, a height of 60 gives y + 24.
        int cy = area.y() + Math.max(24, area.h() / 2 - 22);
        if (state == AdvClient.State.LOADING) {
            SlateSpinner.draw(g, cx - 6, cy - 6, 12, van ? 0xFFFFFFFF : p.accentInk());
            SlateDraw.textCentered(g, Component.translatable("slate_quests.adv.state.loading"),
                    cx, cy + 14, van ? 0xFFA0A0A0 : p.textMuted(), van);
            return;
        }
        // Every non-READY state other than LOADING and the three named ones, FAILED among them,
        // uses the "failed" keys.
        String key = switch (state) {
            case NO_WORLD -> "no_world";
            case NO_SERVER -> "no_server";
            case NO_PERMISSION -> "no_permission";
            default -> "failed";
        };
        // A lock for NO_PERMISSION, a warning for FAILED, a trophy for the rest.
        Icon icon = state == AdvClient.State.NO_PERMISSION ? Icon.LOCK
                : state == AdvClient.State.FAILED ? Icon.WARNING : Icon.TROPHY;
        Icons.draw(g, icon, cx - 8, cy - 8, 16, van ? 0xFFFFFFFF : p.textDim());
        SlateDraw.textCentered(g, Fonts.heading(Component.translatable(
                "slate_quests.adv.state." + key)), cx, cy + 14, van ? 0xFFFFFFFF : p.text(), van);
        int y = cy + 28;
        // The body wraps to the area width minus 24, at least 60, with each line centred and
        // spaced 10 pixels apart.
        for (FormattedCharSequence line : SlateDraw.font().split(
                Component.translatable("slate_quests.adv.state." + key + ".body"),
                Math.max(60, area.w() - 24))) {
            g.drawString(SlateDraw.font(), line, cx - SlateDraw.width(line) / 2, y,
                    van ? 0xFFA0A0A0 : p.textMuted(), van);
            y += 10;
        }
    }

    /**
     * A tri-state selection box: 0 empty, 1 fully ticked (accent fill + check), 2 partly ticked
     * (accent fill + dash).
     */
    static void box(GuiGraphics g, int x, int y, int state, float hover, float alpha) {
        Theme t = Theme.current();
        Palette p = t.palette();

        if (t.isVanilla()) {
            // The vanilla checkbox draws ticked only for state 1; state 2 lays a 2-pixel bar
            // across an unticked box.
            SlateDraw.vanillaCheckbox(g, x, y, BOX, state == 1, hover, alpha);

            if (state == 2) g.fill(x + 3, y + 4, x + BOX - 3, y + 6,
                    Colors.scaleAlpha(0xFFFFFFFF, alpha));

            return;
        }

        // k works as a switch: any non-zero state takes the accent fill and edge, while hover only
        // blends the unticked colours.
        float k = state == 0 ? 0f : 1f;
        int base = Colors.lerp(p.surface(), p.surfaceHover(), hover);
        int fill = Colors.lerp(base, p.accent(), k);
        int edge = Colors.lerp(Colors.lerp(p.borderStrong(), p.textDim(), hover), p.accentHover(), k);

        SlateDraw.pixelRound(g, x, y, BOX, BOX, Colors.scaleAlpha(fill, alpha), 2);
        SlateDraw.outline(g, x, y, BOX, BOX, Colors.scaleAlpha(edge, alpha), 2);

        if (state == 1) {
            // The 8-pixel check sits 1 pixel inside the 10-pixel box.
            Icons.draw(g, Icon.CHECK, x + 1, y + 1, 8, Colors.scaleAlpha(p.accentText(), alpha));
        } else if (state == 2) g.fill(x + 3, y + 4, x + BOX - 3, y + 6,
                Colors.scaleAlpha(p.accentText(), alpha));
    }

    /** Mod headers plus the tree rows under them. */
    private final class Rows implements SlateList.RowRenderer<Row> {

        @Override
        public void render(GuiGraphics g, Row row, int i, int x, int y, int w, int h,
                boolean hover, boolean selected, int mx, int my) {
            Theme t = Theme.current();
            Palette p = t.palette();
            boolean van = t.isVanilla();
            // Each row lags the shared progress by 0.05 per index, capped at 12 rows: at appear
            // 0.5 row 0 gets 0.8, row 4 gets 0.6 and row 12 onward 0.2; at appear 1 even the
            // capped rows reach 1.6 - 0.6 = 1.
            float in = Math.max(0f, Math.min(1f, appear.get() * 1.6f - Math.min(i, 12) * 0.05f));
            // Nearly invisible rows are skipped entirely, so late rows cost no drawing early in
            // the entrance.
            if (in <= 0.01f) return;
            int ty = SlateDraw.textY(y, h);

            if (hover || selected) {
                if (van) {
                    g.fill(x, y, x + w, y + h, selected ? 0x40000000 : 0x20FFFFFF);
                } else {
                    SlateDraw.pixelRound(g, x, y, w, h,
                            Colors.scaleAlpha(t.panel(selected ? p.surfaceActive() : p.surfaceHover()), in),
                            t.radius());
                }
                // The focus outline goes only on the selected row, and only while the list holds
                // focus and focus is being shown.
                if (selected && list != null && list.isFocused() && SlateDraw.focusShown()) {
                    SlateDraw.outline(g, x, y, w, h,
                            van ? 0xFFFFFFFF : Colors.withAlpha(p.accent(), 160), van ? 0 : t.radius());
                }
            }

            if (row.header()) {
                // A header counts its whole group, not just filtered matches, and shows the first
                // tree's mod name, falling back to the namespace when the group is empty.
                List<AdvTrees.Tree> trees = byMod.get(row.namespace());
                int n = trees == null ? 0 : trees.size();
                box(g, x + 4, y + (h - BOX) / 2, ticked(row.namespace()), hover ? 1f : 0f, in);
                Component count = Component.translatable(n == 1
                        ? "slate_quests.adv.trees.one" : "slate_quests.adv.trees", n);
                int cw = SlateDraw.width(count);
                Component name = Fonts.heading(Component.literal(n == 0
                        ? row.namespace() : trees.get(0).mod));
                // The name is truncated to leave room for the count plus 34 pixels for the box and
                // margins.
                g.drawString(SlateDraw.font(),
                        SlateDraw.truncate(name, w - cw - 34),
                        x + 20, ty, Colors.scaleAlpha(van ? 0xFFFFFFFF : p.text(), in), van);
                g.drawString(SlateDraw.font(), count, x + w - cw - 6, ty,
                        Colors.scaleAlpha(van ? 0xFFA0A0A0 : p.textDim(), in), van);
                return;
            }

            AdvTrees.Tree tree = row.tree();
            boolean on = AdvClient.chosen().contains(tree.root);
            // Tree rows indent the box to x + 14, against x + 4 for headers, with the icon centred
            // at x + 37 and the title starting at x + 48.
            box(g, x + 14, y + (h - BOX) / 2, on ? 1 : 0, hover ? 1f : 0f, in);
            QuestIcons.of(
                    tree.icon.isEmpty() ? "icon:trophy" : tree.icon)
                    .draw(g, x + 37f, y + h / 2f, 14f, Colors.scaleAlpha(van ? 0xFFFFFFFF : p.textMuted(), in));

            Component count = count(tree);
            int right = x + w - 6;
            int cw = SlateDraw.width(count);
            g.drawString(SlateDraw.font(), count, right - cw, ty,
                    Colors.scaleAlpha(van ? 0xFFA0A0A0 : p.textMuted(), in), van);
            // Steps left by the wider of this count and countColumn, so chips and titles end at
            // the same x on every row.
            right -= Math.max(cw, countColumn) + 8;

            // The "in the book" chip marks an already converted tree; it is left out on narrow rows.
            if (!tree.converted.isEmpty() && w >= 240) {
                Component there = Component.translatable("slate_quests.adv.in_book");
                // The chip is 8 pixels wider than its label, and 6 more pixels separate it from
                // the title.
                int bw = SlateDraw.width(there) + 8;
                SlateDraw.chip(g, there, right - bw, y + (h - 12) / 2,
                        van ? 0xFF80FF80 : p.success(), in);
                right -= bw + 6;
            }
            // Chosen rows use full text colour; unchosen ones sit 45% of the way from muted to
            // full, or reach full on hover.
            int ink = van ? (on ? 0xFFFFFFFF : 0xFFE0E0E0)
                    : (on ? p.text() : Colors.lerp(p.textMuted(), p.text(), hover ? 1f : 0.45f));
            // The title fills the space from x + 48 to the chip or count, truncated but never
            // narrower than 20 pixels.
            g.drawString(SlateDraw.font(),
                    SlateDraw.truncate(title(tree), Math.max(20, right - (x + 48))),
                    x + 48, ty, Colors.scaleAlpha(ink, in), van);
            if (hover) {
                // The first frame on a new root only records the time; the tooltip shows once the
                // same root stays hovered for more than 350 ms.
                if (!tree.root.equals(hoverRoot)) {
                    hoverRoot = tree.root;
                    hoverSinceMs = Clock.nowMs();
                } else if (Clock.nowMs() - hoverSinceMs > 350) {
                    // Title first, then the description when not blank, the root, the hidden count
                    // when above zero, and the converted note for trees already in the book.
                    List<Component> lines = new ArrayList<>();
                    lines.add(title(tree));
                    Component about = AdvText.component(tree.description, "");
                    if (!about.getString().isBlank()) lines.add(about.copy().withStyle(ChatFormatting.GRAY));
                    lines.add(Component.literal(tree.root).withStyle(ChatFormatting.DARK_GRAY));
                    if (tree.hidden > 0) lines.add(Component.translatable("slate_quests.adv.hidden", tree.hidden)
                                    .withStyle(ChatFormatting.DARK_GRAY));
                    if (!tree.converted.isEmpty()) {
                        lines.add(Component.translatable("slate_quests.adv.in_book.tip", tree.converted)
                                .withStyle(ChatFormatting.DARK_GRAY));
                    }
                    SlateTooltips.requestAt(lines, mx, my);
                }
            }
        }

        @Override
        public boolean click(Row row, int i, int x, int y, int w, int h, double mx, double my, int button) {
            // Only the left button toggles; other buttons return false, leaving them to the list.
            if (button != 0) return false;
            toggle(row);
            return true;
        }
    }
}
