package dev.galvimex.slate.menu.client.creative;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.ItemBatch;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.platform.ModInfo;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.core.screen.Reskin;
import dev.galvimex.slate.core.screen.reskin.ContainerReskin;
import dev.galvimex.slate.core.screen.reskin.ReskinDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateContextMenu;
import dev.galvimex.slate.core.widget.SlateSounds;
import dev.galvimex.slate.core.widget.popup.MenuPopup;
import dev.galvimex.slate.core.widget.popup.Popups;
import dev.galvimex.slate.menu.mixin.CreativeScreenAccessor;
import dev.galvimex.slate.menu.mixin.SlotPositionAccessor;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_156;
import net.minecraft.class_1661;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1761;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_3544;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_481;
import net.minecraft.class_490;
import net.minecraft.class_746;
import net.minecraft.class_7699;
import net.minecraft.class_7706;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * The creative menu laid out to the window: a scrolling, reorderable tab column, a grid sized to the
 * free space, a search field in the header, and a hotbar dock with recently taken items beside it.
 *
 * <p>The vanilla container still does the work (real slots, real clicks); this screen moves its slots
 * and draws over it.
 */
public final class SlateCreativeScreen extends class_481 {

    private static final int CELL = 18;
    private static final int MAX_COLS = 24;
    private static final int MAX_ROWS = 12;
    private static final int SIDE_X = 6;
    private static final int SIDE_MIN = 96;
    private static final int SIDE_MAX = 120;
    private static final int ROW_H = 20;
    private static final int CAPTION_H = 14;
    private static final int DRAG_SLOP = 4; // px before a held tab stops being a click.
    private static final int DRAG_EDGE = 12; // px from the list's edge that keep turning it.
    private static final int DRAG_TURN = 160; // px of turning per second at the very edge, 0 in the middle.
    private static final int CHROME_W = 31;
    private static final int TOP = 7;
    private static final int HEAD_H = 16;
    private static final int GRID_Y = TOP + HEAD_H + 6;
    private static final int BAND_H = 33;
    private static final int BAND_ROW = 15;
    private static final int BOTTOM = 7;
    private static final int CHROME_H = 69;
    private static final int PARK = -4000; // off-screen spot for the picker's unused slots.

    private static @Nullable class_1761 lastTab; // leaving search returns here, not to the first tab.
    private static final List<class_1799> suggest = new ArrayList<>();
    private static WeakReference<Object> suggestWorld = new WeakReference<>(null);
    private static @Nullable Method pageOf;
    private static @Nullable Method slot;
    private static boolean looked;
    private static @Nullable Method neoTabs;  // NeoForge's sorted tab list, looked up once by reflection.
    private static boolean neoLooked;

    // Sidebar.
    private int sideW, sideH;
    private float sideTarget; // where turning is taking us; side chases, so steps never snap.
    private final Anim side = new Anim(0f, 220, Ease.OUT_CUBIC);
    // The lit tab glides between rows instead of vanishing from one and appearing in the next.
    private final Anim mark = new Anim(0f, 160, Ease.OUT_CUBIC);
    private boolean marked; // so the first frame after opening lands, not glides in.
    private @Nullable class_1761 tip; // the row under the pointer whose label is being cut.

    // Grid.
    private int cols, rows, barX;
    private int scrollRow;
    private @Nullable TabFlow flow;
    private double wheel;
    private boolean grabbed; // the scrollbar is being dragged.
    private @Nullable class_1761 shownTab; // what was laid out last, so a real change re-homes the scroll.
    private String shownQuery = "";

    private boolean rendering;
    private boolean widgetPass;     // widgets are painting on top of our background.
    private boolean aimed;          // the picker slot sits under the pointer this frame.

    private static final int FIELD_MIN_W = 72;
    private int fieldX, fieldW;
    private int gridX, gridW, gridBottom;

    // The band between the grid and the hotbar: armour, offhand, bin, the player figure and the main rows.
    private int mainY;
    private int midX, hotbarY, hotbarX;
    private int recentX, recentN;
    private int figX, figY, figW, figH;
    private int binX, binY, offX, offY;
    private final int[] armX = new int[4], armY = new int[4]; // head, chest, legs, feet.

    private @Nullable class_342 box;
    private boolean opened, armed;
    private boolean swallowChar;
    private boolean pressed;            // this click is ours to finish.
    private @Nullable class_1761 pressTab;
    private double pressY;
    private int pressInRow;
    private @Nullable class_1761 dragTab;
    private List<class_1761> dragFrom = List.of(); // the movable tabs in their order when the drag began.
    private @Nullable class_1761 dragHome;  // the tab after the held one when it was picked up.
    private @Nullable class_1761 dragBefore; // where it sits now; null is the end of the list.
    private @Nullable List<String> dragOrder; // the previewed order, null when the tab is at home.
    private long dragTurnMs;
    private boolean menuPress;          // this right-click began in the sidebar.
    private @Nullable class_1761 offered;
    private boolean taken;
    private final List<Entry> entries = new ArrayList<>();
    private List<class_1761> listed = List.of(); // what {@link #entries} was built from.

    private record Look(boolean vanilla, int text, int muted, int dim, int rule) {
        static Look current() {
            Theme t = Theme.current();
            if (t.isVanilla()) return new Look(true, 0xFFFFFFFF, 0xFFC0C0C0, 0xFFA0A0A0, 0x40FFFFFF);
            Palette p = t.palette();
            return new Look(false, p.text(), p.textMuted(), p.textDim(), p.border());
        }
    }

    // A tab row, or a caption naming the mod the following tabs belong to.
    private record Entry(@Nullable class_1761 tab, @Nullable class_2561 caption) {
        int height() { return tab != null ? ROW_H : CAPTION_H; }
    }

    public SlateCreativeScreen(class_746 player, class_7699 flags, boolean ops) {
        super(player, flags, ops);
    }

    /** This screen in place of a vanilla creative screen that is about to open, or null to keep it. */
    public static @Nullable class_437 replacing(@Nullable class_437 current) {
        // Not replacing another of these screens stops it from replacing itself.
        if (!(current instanceof class_481) || current instanceof SlateCreativeScreen) return null;
        class_310 mc = class_310.method_1551();
        // Only replaces the screen when the player and game mode are present and the game mode
        // allows creative.
        if (mc.field_1724 == null || mc.field_1761 == null || !mc.field_1761.method_2914()) return null;
        return new SlateCreativeScreen(mc.field_1724, mc.field_1724.field_3944.method_45735(), mc.field_1690.method_47395().method_41753());
    }

    private CreativeScreenAccessor access() {
        return (CreativeScreenAccessor) (Object) this;
    }

    public boolean laidOut() {
        return box != null;
    }

    /** Just past the end of the open tab's heading. */
    public int swapX() {
        return field_2776 + gridX + field_22793.method_27525(Fonts.heading(name(current()))) + 8;
    }

    public int swapY() {
        return field_2800 + TOP - 1;
    }

    /** While widgets paint over the inventory tab, the origin vanilla's inventory layout would give them. */
    public int getGuiLeft() {
        // Widgets on the inventory tab are placed against vanilla's inventory layout, so this
        // reports the origin that layout would have, derived from the figure or the main rows.
        if (widgetPass && inventoryTab()) return field_2776 + (figH > 0 ? figX - 73 : midX + 1 - 9);
        return field_2776;
    }

    public int getGuiTop() {
        if (widgetPass && inventoryTab()) return field_2800 + (figH > 0 ? figY - 6 : mainY + 1 - 54);
        return field_2800;
    }

    private static class_1761 current() {
        return CreativeScreenAccessor.slate_menu$selectedTab();
    }

    private static boolean inventoryTab() {
        return current().method_47312() == class_1761.class_7916.field_41053;
    }

    private static boolean searching() {
        return current().method_47312() == class_1761.class_7916.field_41055;
    }

    @Override
    protected void method_25426() {
        // Without a game mode able to use creative this falls back entirely to vanilla, and box
        // stays null so every override passes through.
        if (field_22787 == null || field_22787.field_1761 == null || !field_22787.field_1761.method_2914()) {
            super.method_25426();
            return;
        }
        measure();
        super.method_25426();
        box = access().slate_menu$searchBox();
        if (box == null) return;

        // Page buttons belong to vanilla's paging, which this screen does not use.
        for (class_364 child : List.copyOf(method_25396())) {
            // The copy lets children be removed while iterating.
            if (child != box && pageButton(child)) method_37066(child);
        }

        if (!opened) {
            opened = true;
            Object world = field_22787.method_1562();
            // The recent items belong to one world; opening in another clears them. The weak
            // reference lets a closed world be collected.
            if (suggestWorld.get() != world) { suggest.clear(); suggestWorld = new WeakReference<>(world); }
            // Opening straight into search goes back to the last real tab.
            if (searching()) select(fallback());
        }

        // Clearing listed forces a rebuild, since init has replaced the screen's widgets and
        // layout.
        listed = List.of();
        listTabs();
        // Does not scroll during a drag, so a resize mid-drag leaves the held tab where it is.
        if (dragTab == null) reveal();

        placeSlots();
        placeBox();
    }

    private static boolean pageButton(class_364 child) {
        if (child.getClass().getName().startsWith("net.fabricmc.fabric.")) return true;
        if (child instanceof class_4185 b) {
            String label = b.method_25369().getString();
            return label.equals("<") || label.equals(">");
        }
        return false;
    }

    private void measure() {
        int roomW = field_22789 * 7 / 10;
        int roomH = field_22790 * 7 / 10;
        // The sidebar takes a quarter of 70% of the width, within 96-120 px.
        sideW = class_3532.method_15340(roomW / 4, SIDE_MIN, SIDE_MAX);
        // On a 640-wide window: room 448, sidebar 112, (448 - 112 - 31) / 18 = 16 columns.
        cols = class_3532.method_15340((roomW - sideW - CHROME_W) / CELL, 9, MAX_COLS);
        rows = class_3532.method_15340((roomH - CHROME_H) / CELL, 4, MAX_ROWS);

        // All relative to the panel's left edge.
        gridX = SIDE_X + sideW + 11;
        gridW = cols * CELL;
        gridBottom = GRID_Y + rows * CELL;
        barX = gridX + gridW + 2;
        hotbarY = gridBottom + BAND_ROW;
        // The nine-wide rows are centred in the grid by whole cells: 16 columns leave 7 spare, so
        // they start 3 cells in.
        midX = gridX + ((cols - 9) / 2) * CELL;

        // Recent items only get the spare columns right of the hotbar when there are at least four.
        recentN = (cols - 10) >= 4 ? cols - 10 : 0;
        recentX = gridX + 10 * CELL;
        // With a recent row the hotbar sits at the grid's left edge; without one it is centred.
        hotbarX = recentN > 0 ? gridX : midX;

        fieldW = class_3532.method_15340(gridW * 2 / 5, FIELD_MIN_W, 150);
        fieldX = barX + 4 - fieldW;

        // Right edge of the scrollbar plus a margin.
        field_2792 = barX + 4 + 8; // imageWidth
        field_2779 = hotbarY + CELL + 7; // imageHeight

        // Space above the three main rows for the armour, the figure, the offhand and the bin.
        final int room = hotbarY - BAND_ROW - GRID_Y - 6 - 3 * CELL;
        // Under 36 px of room there is no figure; over 96 px the figure stops growing.
        figH = room < 36 ? 0 : Math.min(room, 96);

        final int bandH = figH == 0 ? CELL : figH;
        // The band is centred in the room.
        final int bandY = GRID_Y + (room - bandH) / 2;
        final int bandBottom = bandY + bandH;
        // The main rows start 6 px below the band.
        mainY = bandBottom + CELL - 12;

        binX = midX + 8 * CELL;
        binY = offY = bandBottom - CELL;

        if (figH == 0) {
            // No figure: armour in one row, offhand after it.
            for (int i = 0; i < 4; i++) { armX[i] = midX + i * CELL; armY[i] = bandY; }
            offX = midX + 4 * CELL + CELL / 2;
            return;
        }

        // From 72 px (four cells) the armour fits in one column; below that it splits in two
        // pairs.
        if (figH >= 72) {
            // Tall enough for all four armour slots in one column left of the figure.
            figW = class_3532.method_15340(figH * 3 / 4, 30, 96);
            figX = midX + CELL + 4;
            figY = bandY;
            for (int i = 0; i < 4; i++) {
                armX[i] = midX;
                // The column is centred vertically in the band.
                armY[i] = bandY + (bandH - 72) / 2 + i * CELL; // head, chest, legs, feet from the top.
            }
            offX = figX + figW + 4;
            return;
        }

        // Two armour slots on each side of the figure.
        figW = class_3532.method_15340(figH * 3 / 4, 30, 64);
        figX = midX + CELL + 4;
        figY = bandY;
        final int pairY = bandY + (bandH - 2 * CELL) / 2, pairX = figX + figW + 4;
        armX[0] = armX[1] = midX; armY[0] = pairY; armY[1] = pairY + CELL;
        armX[2] = armX[3] = pairX; armY[2] = pairY; armY[3] = pairY + CELL;
        offX = pairX + CELL + 8;
    }

    private void listTabs() {
        List<class_1761> shown = class_7706.method_47335();
        // Rebuilt only when the game's tab list changes, or when listed was cleared to force it.
        if (shown.equals(listed)) return;
        listed = shown;
        entries.clear();
        Map<String, List<class_1761>> byMod = new LinkedHashMap<>();
        class_1761 inv = null, hotbar = null;
        for (class_1761 t : ordered(shown)) {
            switch (t.method_47312()) {
                case field_41053 -> inv = t;
                case field_41054 -> hotbar = t;
                case field_41055 -> {} // search is reached through the field, not a row.
                default -> {
                    class_2960 id = class_7923.field_44687.method_10221(t);
                    // A tab with no registry id falls in the group with an empty namespace.
                    byMod.computeIfAbsent(id == null ? "" : id.method_12836(), k -> new ArrayList<>()).add(t);
                }
            }
        }
        if (inv != null) entries.add(new Entry(inv, null));
        if (hotbar != null) entries.add(new Entry(hotbar, null));

        // Minecraft's tabs and mods with several tabs get their own caption; mods with a single tab
        // are gathered at the end under a shared one.
        List<class_1761> modTabs = new ArrayList<>();
        List<class_1761> modLone = new ArrayList<>();
        Map<class_1761, class_2561> caption = new IdentityHashMap<>();
        // Captions appear only when tabs come from more than one namespace.
        boolean several = byMod.size() > 1;
        boolean modded = false;
        for (Map.Entry<String, List<class_1761>> mod : byMod.entrySet()) {
            boolean game = mod.getKey().equals("minecraft");
            // Minecraft's tabs always keep their own group even if there is only one.
            if (!game && mod.getValue().size() < 2) {
                modLone.addAll(mod.getValue());
                continue;
            }
            modTabs.addAll(mod.getValue());
            if (several) {
                class_2561 name = modName(mod.getKey());
                for (class_1761 t : mod.getValue()) caption.put(t, name);
            }
            modded |= !game;
        }
        if (!modLone.isEmpty()) {
            modTabs.addAll(modLone);
            if (several) {
                // The label reads "other mods" when some mods already have their own caption, else
                // just "mods".
                class_2561 name = class_2561.method_43471(modded ? "slate_menu.creative.other_mods" : "slate_menu.creative.mods");
                for (class_1761 t : modLone) caption.put(t, name);
            }
        }

        // A caption is written whenever it changes from the row above.
        class_2561 over = null;
        // A drag's previewed order wins over the stored one while it lasts.
        for (class_1761 t : TabOrder.apply(modTabs, dragOrder != null ? dragOrder : TabOrder.stored())) {
            class_2561 cap = caption.get(t);
            // Captions are compared by identity, and every tab of a group shares one caption
            // object.
            if (cap != null && cap != over) entries.add(new Entry(null, cap));
            entries.add(new Entry(t, null));
            over = cap;
        }
        sideH = 0;
        for (Entry e : entries) sideH += e.height();
    }

    /** The tabs in NeoForge's sorted order when it is present, otherwise as given. */
    private static List<class_1761> ordered(List<class_1761> shown) {
        if (!neoLooked) {
            neoLooked = true;
            try {
                // Looked up once; if the class or method is missing, or the lookup fails, the
                // order given is kept for good.
                neoTabs = Class.forName("net.neoforged.neoforge.common.CreativeModeTabRegistry")
                        .getMethod("getSortedCreativeModeTabs");
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                neoTabs = null;
            }
        }
        if (neoTabs == null) return shown;
        try {
            List<class_1761> out = new ArrayList<>(shown.size());
            for (var t : (List<?>) neoTabs.invoke(null)) {
                // Only tabs in the shown list are kept, once each, in the sorted order.
                if (shown.contains(t) && !out.contains(t)) out.add((class_1761) t);
            }
            for (var t : shown) if (!out.contains(t)) out.add(t); // tabs the sorted list lacks keep their place.
            return out;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A failing call falls back to the order given.
            return shown;
        }
    }

    /** The mod's display name, or its namespace when it has none. */
    private static class_2561 modName(String namespace) {
        String native_ = SlatePlatform.get().modInfo(namespace).map(ModInfo::name).orElse("");
        // A missing or blank display name falls back to the namespace.
        return class_2561.method_43470(native_.isBlank() ? namespace : native_);
    }

    /** Scrolls the tab list so the open tab's row is in view. */
    private void reveal() {
        int viewH = field_2779 - TOP - BOTTOM;
        class_1761 tab = current();
        int y = 0;
        for (Entry e : entries) {
            if (e.tab() != tab) { y += e.height(); continue; }
            // Scrolls only as far as needed to bring the open row into view, then clamps and snaps
            // without animation.
            if (y < sideTarget) sideTarget = y;
            else if (y + ROW_H > sideTarget + viewH) sideTarget = y + ROW_H - viewH;
            break;
        }
        sideTarget = class_3532.method_15363(sideTarget, 0, Math.max(0, sideH - viewH));
        side.snap(sideTarget);
    }

    @Override
    public void method_37432() {
        super.method_37432();
        if (box != null) listTabs();
    }

    private static class_1761 fallback() {
        class_1761 tab = lastTab;
        // Falls back to the default tab when none was remembered, it was search, or it is no
        // longer shown.
        return tab != null && tab.method_47312() != class_1761.class_7916.field_41055 && tab.method_47311()
                ? tab : class_7706.method_47328();
    }

    private void select(class_1761 tab) {
        turnPage(tab);
        access().slate_menu$selectTab(tab);
        if (box != null) sync(pointerX(), pointerY());
    }

    private void turnPage(class_1761 tab) {
        // The loader's paging methods are looked up once; when absent, turning the page does
        // nothing.
        if (!looked) {
            looked = true;
            try {
                // Paging methods added by a loader, when present.
                pageOf = class_481.class.getMethod("getPage", class_1761.class);
                slot = class_481.class.getMethod("switchToPage", int.class);
            } catch (ReflectiveOperationException | RuntimeException e) { slot = null; pageOf = null; }
        }
        if (pageOf == null || slot == null) return;
        // Vanilla only selects tabs on its current page, so the page is turned to the tab's before
        // selecting.
        try { slot.invoke(this, pageOf.invoke(this, tab)); } catch (ReflectiveOperationException | RuntimeException ignored) {}
    }

    private double pointerX() {
        class_310 mc = class_310.method_1551();
        // Converts the raw pointer position to GUI coordinates; the max(1) guards a zero-size
        // window.
        return mc.field_1729.method_1603() * mc.method_22683().method_4486() / Math.max(1, mc.method_22683().method_4480());
    }

    private double pointerY() {
        class_310 mc = class_310.method_1551();
        return mc.field_1729.method_1604() * mc.method_22683().method_4502() / Math.max(1, mc.method_22683().method_4507());
    }

    /** Brings the layout, the scroll and the picker slot up to date with the open tab and query. */
    private void sync(double mouseX, double mouseY) {
        if (box == null) return;
        class_1761 tab = current();
        String q = box.method_1882();
        // Both the tab and the query are compared, so typing a new search also returns the grid to
        // the top.
        if (tab != shownTab || !q.equals(shownQuery)) {
            shownTab = tab; shownQuery = q;
            scrollRow = 0; wheel = 0; grabbed = false; // a different grid starts at the top.
        }
        // The search tab is never remembered, so leaving search always has a real tab to go back
        // to.
        if (tab.method_47312() != class_1761.class_7916.field_41055) lastTab = tab;
        flow = tab.method_47312() == class_1761.class_7916.field_41052
                ? TabFlow.of(((class_481.class_483) (Object) field_2797).field_2897, cols, flow)
                : null;
        // The clamp comes after the flow is rebuilt, because maxScroll() reads the new flow's row
        // count.
        scrollRow = class_3532.method_15340(scrollRow, 0, maxScroll());
        placeSlots();
        placeBox();
        // aim() must run after placeSlots(), which would otherwise move the picker slot back to
        // its parked spot.
        aim(mouseX, mouseY); // last, once the slots are placed.
    }

    private static void move(class_1735 s, int x, int y) {
        // Comparing against the stored position first keeps an unmoved slot from being rewritten
        // every frame.
        if (s.field_7873 == x + 1 && s.field_7872 == y + 1) return;
        SlotPositionAccessor at = (SlotPositionAccessor) s;
        at.slate_menu$setX(x + 1);
        // Slot positions are stored one pixel inside the cell, so a cell at x is written as x + 1;
        // the check skips the write when the slot already sits there.
        at.slate_menu$setY(y + 1);
    }

    /**
     * Moves the container's slots into this layout. On the inventory tab: 5-8 armour, 9-35 the main
     * rows, 36-44 the hotbar, 45 the offhand, plus the bin. Elsewhere the hotbar moves to the dock and
     * the picker's slots are parked off-screen.
     */
    private void placeSlots() {
        List<class_1735> slots = ((class_481.class_483) (Object) field_2797).field_7761;
        if (inventoryTab()) {
            class_1735 bin = access().slate_menu$destroySlot();
            for (int i = 0; i < slots.size(); i++) {
                class_1735 s = slots.get(i);
                if (s == bin) move(s, binX, binY);
                else if (i >= 5 && i < 9) move(s, armX[i - 5], armY[i - 5]);
                else if (i >= 9 && i < 36) move(s, midX + ((i - 9) % 9) * CELL, mainY + ((i - 9) / 9) * CELL);
                else if (i >= 36 && i < 45) move(s, midX + (i - 36) * CELL, hotbarY);
                else if (i == 45) move(s, offX, offY);
            }
            return;
        }
        class_1661 inv = field_22787 != null && field_22787.field_1724 != null ? field_22787.field_1724.method_31548() : null;
        class_1263 container = pickerContainer();
        for (int i = 0; i < slots.size(); i++) {
            class_1735 s = slots.get(i);
            // Only player-inventory slots with an inventory index of 0-8 are the hotbar; -1 marks
            // everything else, including every slot when the player is missing.
            int hotbar = inv != null && s.field_7871 == inv ? s.method_34266() : -1;
            if (hotbar >= 0 && hotbar < 9) move(s, hotbarX + hotbar * CELL, hotbarY);
            else if (container != null && s.field_7871 == container) {
                move(s, PARK, PARK);
                // Index 0 is the picker slot that aim() places under the pointer, so it keeps its
                // stack; every other parked picker slot is emptied so nothing draws or clicks
                // off-screen.
                if (i > 0 && s.method_7681()) s.method_7673(class_1799.field_8037);
            }
        }
    }

    /** The container behind the item picker's slots, if this tab has one. */
    private @Nullable class_1263 pickerContainer() {
        if (inventoryTab() || ((class_481.class_483) (Object) field_2797).field_7761.isEmpty()) return null;
        class_1263 c = ((class_1735) ((class_481.class_483) (Object) field_2797).field_7761.get(0)).field_7871;
        return c instanceof class_1277 ? c : null;
    }

    private void placeBox() {
        if (box == null) return;
        box.method_46421(field_2776 + fieldX + 15);
        box.method_46419(field_2800 + TOP + 4);
        box.method_25358(fieldW - 20);
        box.method_1868(Look.current().text());
    }

    // -- input ----------------------------------------------------------------------------------

    /** The hotbars tab is nine columns wide, under the dock's hotbar. */
    private int gridCols() {
        // The hotbars tab is laid out nine wide under the hotbar, unlike the other tabs.
        return current().method_47312() == class_1761.class_7916.field_41054 ? 9 : cols;
    }

    private int gridLeft() {
        return current().method_47312() == class_1761.class_7916.field_41054 ? hotbarX : gridX;
    }

    private int maxScroll() {
        if (inventoryTab()) return 0;
        TabFlow laid = flow;
        // The inventory tab never scrolls; without a flow, rows are the item count divided by
        // columns, rounded up.
        return Math.max(0, (laid != null ? laid.rows() : class_3532.method_38788(((class_481.class_483) (Object) field_2797).field_2897.size(), gridCols())) - rows);
    }

    /** The stack in the grid or recent row under the pointer; null when there is no cell there. */
    private @Nullable class_1799 stackAt(double mouseX, double mouseY) {
        int x = class_3532.method_15357(mouseX) - field_2776;
        int y = class_3532.method_15357(mouseY) - field_2800;
        int left = gridLeft(), across = gridCols();
        if (x >= left && x < left + across * CELL && y >= GRID_Y && y < gridBottom) {
            int c = (x - left) / CELL, r = (y - GRID_Y) / CELL;
            TabFlow laid = flow;
            // A section heading row holds no stacks, so it answers null and the picker slot stays
            // empty there.
            if (laid != null && laid.heading(scrollRow + r) >= 0) return null;
            aimX = left + c * CELL;
            aimY = GRID_Y + r * CELL;
            // Without a flow the grid is plain row-major: with 9 columns, scrolled 2 rows, row 1
            // column 3 is index (2 + 1) * 9 + 3 = 30.
            int i = laid != null ? laid.entry(scrollRow + r, c) : (scrollRow + r) * across + c;
            return i >= 0 && i < ((class_481.class_483) (Object) field_2797).field_2897.size()
                    ? ((class_481.class_483) (Object) field_2797).field_2897.get(i) : class_1799.field_8037;
        }
        if (recentN > 0 && x >= recentX && x < recentX + recentN * CELL && y >= hotbarY && y < hotbarY + CELL) {
            int c = (x - recentX) / CELL;
            // A recent cell with no stored item yet counts as no cell.
            if (c >= suggest.size()) return null;
            aimX = recentX + c * CELL;
            aimY = hotbarY;
            return suggest.get(c);
        }
        return null;
    }

    /**
     * Puts the picker's first slot under the pointer, holding the stack drawn there, so vanilla's
     * hover and click handling work on it.
     */
    private void aim(double mouseX, double mouseY) {
        aimed = false;
        if (pickerContainer() == null) return;
        class_1735 slot = (class_1735) ((class_481.class_483) (Object) field_2797).field_7761.get(0);
        // While a tab is held the picker slot is emptied, so a drag never shows or takes a stack
        // from the grid.
        class_1799 stack = dragTab != null ? null : stackAt(mouseX, mouseY);
        if (stack == null) {
            if (slot.method_7681()) slot.method_7673(class_1799.field_8037);
            return;
        }
        // The stack is set only when it differs by identity, so the same cell does not reset the
        // slot every frame.
        if (slot.method_7677() != stack) slot.method_7673(stack);
        move(slot, aimX, aimY);
        aimed = true;
    }

    /** Vanilla's tab hit test answers only for the tab {@link #click} is offering it. */
    protected boolean method_2463(class_1761 tab, double relativeX, double relativeY) {
        // Returns true only while click() is offering this exact tab, and records that vanilla
        // took it; at any other time vanilla's own tab hit test never matches.
        if (offered != null && tab == offered) { taken = true; return true; }
        return false;
    }

    /** Vanilla's tab tooltips are not drawn; the sidebar has its own. */
    protected boolean method_2471(class_332 g, class_1761 tab, int mouseX, int mouseY) {
        return false;
    }

    /** Vanilla's tab icons are not drawn. */
    protected void method_2468(class_332 g, class_1761 tab) {
    }

    /** Vanilla's scrollbar is not used; the grid has its own. */
    protected boolean method_2467(double mouseX, double mouseY) {
        return false;
    }

    private boolean inField(int x, int y) {
        return x >= fieldX && x < fieldX + fieldW && y >= TOP && y < TOP + 16;
    }

    private void startSearch() {
        armed = false;
        select(class_7706.method_47344());
    }

    private void leaveSearch(boolean keepKeyboard) {
        select(fallback());
        armed = keepKeyboard;
    }

    /** An emptied search goes back to the last tab, keeping the field armed for typing. */
    private void settle() {
        // Emptying a search returns to the last tab but keeps the field armed for more typing.
        if (box != null && searching() && box.method_1882().isEmpty()) leaveSearch(true);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (box == null) return super.method_25402(mouseX, mouseY, button);
        sync(mouseX, mouseY);
        int x = class_3532.method_15357(mouseX) - field_2776, y = class_3532.method_15357(mouseY) - field_2800;
        boolean field = inField(x, y);
        if (!field) armed = false;

        if (button == 0) {
            pressed = false;
            // Any drag or pressed tab left from an earlier press is ended before this one is
            // handled.
            putBack();
            if (field) {
                // When the real field is active the click goes to it; otherwise the field only
                // arms, and the next typed key starts a search.
                if (box.method_1885()) box.method_25402(mouseX, mouseY, button);
                else armed = true;
                pressed = true;
                return true;
            }
            // A press on a tab only arms it: release selects, movement drags.
            pressTab = tabAt(x, y);
            if (pressTab != null) {
                pressed = true;
                pressY = mouseY;
                pressInRow = y - rowTop(pressTab);
                return true;
            }
            // The grid's scrollbar.
            if (x >= barX - 2 && x < barX + 6 && y >= GRID_Y && y < gridBottom && maxScroll() > 0) {
                grabbed = true;
                dragTo(y);
                pressed = true;
                return true;
            }
        } else if (button == 1 && dragTab == null && ((class_481.class_483) (Object) field_2797).method_34255().method_7960()
                && inSidebar(x, y)) {
            menuPress = true;
            orderMenu(mouseX, mouseY);
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (box == null) return super.method_25406(mouseX, mouseY, button);
        if (button == 0) {
            grabbed = false;
            if (pressed) {
                pressed = false;
                class_1761 t = pressTab, carried = dragTab;
                boolean moved = carried != null && drop(carried, mouseX, mouseY);
                putBack();
                // A release selects only if it lands on the same tab that was pressed, it is not
                // the open tab, and no drag was stored.
                if (!moved && t != null && t != current() && tabAt(class_3532.method_15357(mouseX) - field_2776,
                        class_3532.method_15357(mouseY) - field_2800) == t) click(t, mouseX, mouseY);
                return true;
            }
        } else if (button == 1 && menuPress) {
            menuPress = false;
            return true;
        }
        sync(mouseX, mouseY);
        return super.method_25406(mouseX, mouseY, button);
    }

    /** Offers the tab to vanilla's own click handling first, and selects it directly if that did not take it. */
    private void click(class_1761 tab, double mouseX, double mouseY) {
        SlateSounds.tick();
        turnPage(tab);
        offered = tab;
        taken = false;
        try {
            // Vanilla's release handling runs with offered set, so its tab hit test accepts only
            // this tab; the finally clears offered even if that call throws.
            super.method_25406(mouseX, mouseY, 0);
        } finally {
            offered = null;
        }
        // When vanilla took the tab it has done the selecting, so only the layout is brought up to
        // date; otherwise this screen selects the tab itself.
        if (taken) sync(mouseX, mouseY);
        else select(tab);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (box == null) return super.method_25403(mouseX, mouseY, button, dragX, dragY);
        if (grabbed) {
            dragTo(class_3532.method_15357(mouseY) - field_2800);
            return true;
        }
        if (pressed) {
            if (button == 0 && dragTab == null && pressTab != null && TabOrder.movable(pressTab)
                    && Math.abs(mouseY - pressY) >= DRAG_SLOP) takeUp(pressTab);
            return true;
        }
        sync(mouseX, mouseY);
        return super.method_25403(mouseX, mouseY, button, dragX, dragY);
    }

    private void takeUp(class_1761 tab) {
        List<class_1761> from = new ArrayList<>();
        class_1761 home = null;
        boolean passed = false;
        for (Entry e : entries) {
            class_1761 t = e.tab();
            if (t == null || !TabOrder.movable(t)) continue;
            // home becomes the first movable tab after the held one, or stays null when the held
            // tab is last.
            if (passed && home == null) home = t;
            passed |= t == tab;
            from.add(t);
        }
        dragTab = tab;
        dragFrom = from;
        dragBefore = home; // the tab lands where it stood unless moved.
        dragHome = home;
        dragOrder = null;
        dragTurnMs = class_156.method_658();
    }

    /** Previews the held tab in the gap under the pointer; off the list it goes back home. */
    private void carry(class_1761 carried, double mouseX, double mouseY) {
        class_1761 before = dragHome;
        if (atList(mouseX)) {
            int y = class_3532.method_15357(mouseY) - field_2800 - TOP + Math.round(side.get());
            before = null;
            int ry = 0;
            for (Entry e : entries) {
                int h = e.height();
                class_1761 t = e.tab();
                // The held tab and fixed tabs are passed over; a movable tab takes the gap once
                // the pointer is above its middle, and past every row the gap is the end of the
                // list.
                if (t != null && t != carried && TabOrder.movable(t) && y < ry + h / 2) { before = t; break; }
                ry += h;
            }
        }
        if (before == dragBefore) return;
        dragBefore = before;
        // A gap equal to the tab's starting place previews nothing, so dropping there stores no
        // order.
        dragOrder = before == dragHome ? null : TabOrder.moved(dragFrom, carried, before);
        // Clearing listed makes listTabs() rebuild even though the game's tab list is unchanged.
        listed = List.of();
        listTabs();
    }

    /** Stores the previewed order; false when the tab was dropped back where it came from. */
    private boolean drop(class_1761 carried, double mouseX, double mouseY) {
        carry(carried, mouseX, mouseY);
        List<String> order = dragOrder;
        if (order == null) return false;
        dragOrder = null;
        TabOrder.store(order);
        SlateSounds.tick();
        return true;
    }

    private boolean atList(double mouseX) {
        int x = class_3532.method_15357(mouseX) - field_2776;
        // The list counts as under the pointer from 6 px left of the panel to just past the
        // sidebar's rule.
        return x >= -6 && x < SIDE_X + sideW + 12;
    }

    /** Ends any press or drag, dropping a previewed order. */
    private void putBack() {
        pressTab = null;
        dragTab = null;
        dragFrom = List.of();
        if (dragOrder != null) {
            dragOrder = null;
            listed = List.of();
            listTabs();
        }
    }

    private void orderMenu(double mouseX, double mouseY) {
        List<MenuPopup.Item> items = new ArrayList<>();
        items.add(MenuPopup.Item.disabled(class_2561.method_43471("slate_menu.creative.order.hint"), Icon.MOVE));
        items.add(MenuPopup.Item.sep());
        items.add(TabOrder.custom()
                ? MenuPopup.Item.of(class_2561.method_43471("slate_menu.creative.order.reset"), Icon.REFRESH, this::resetOrder)
                : MenuPopup.Item.disabled(class_2561.method_43471("slate_menu.creative.order.reset"), Icon.REFRESH));
        SlateContextMenu.open(mouseX, mouseY, items);
    }

    private void resetOrder() {
        TabOrder.reset();
        listed = List.of();
        listTabs();
        reveal();
    }

    /** Over the list the wheel turns the list; elsewhere it scrolls the grid. */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (box == null) return super.method_25401(mouseX, mouseY, scrollX, scrollY);
        int x = class_3532.method_15357(mouseX) - field_2776, y = class_3532.method_15357(mouseY) - field_2800;
        // Two rows a notch.
        if (x >= 0 && x < gridX - 6 && y >= 0 && y < field_2779) {
            // Turning only moves the target; side chases it each frame and the sidebar clamps it,
            // so values past either end settle back.
            sideTarget -= (float) scrollY * ROW_H * 2;
            return true;
        }
        int max = maxScroll();
        if (max <= 0) return false;
        // Fractional notches accumulate until they make a whole row.
        wheel += scrollY * Math.max(1, rows / 3);
        // The cast truncates toward zero, so the leftover fraction keeps its sign and carries into
        // the next notch in either direction.
        int whole = (int) wheel;
        wheel -= whole;
        // A positive wheel value scrolls up, hence the subtraction.
        scrollRow = class_3532.method_15340(scrollRow - whole, 0, max);
        sync(mouseX, mouseY);
        return true;
    }

    // -- scrollbar ------------------------------------------------------------------------------

    /** Thumb height in proportion to the visible share of the rows. */
    private int thumbH(int max) {
        int track = rows * CELL;
        // The thumb is the track times rows over all rows, at least 12 px: 12 rows of 18 px with
        // 36 hidden rows give 216 * 12 / 48 = 54.
        return Math.max(12, track * rows / (rows + max));
    }

    /** Scrolls so the thumb's middle sits at y. */
    private void dragTo(int y) {
        int max = maxScroll();
        if (max <= 0) return;
        int track = rows * CELL, thumb = thumbH(max);
        // The thumb's centre maps across the track less one thumb; the max(1) keeps a thumb that
        // fills the track from dividing by zero.
        float t = (y - GRID_Y - thumb / 2f) / Math.max(1, track - thumb);
        scrollRow = class_3532.method_15340(Math.round(t * max), 0, max);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (box == null) return super.method_25404(keyCode, scanCode, modifiers);
        // 256 is Escape.
        if (dragTab != null && keyCode == 256) { putBack(); return true; }
        swallowChar = false;
        sync(pointerX(), pointerY());
        if (box.method_1885()) {
            // Escape in an active search leaves search rather than closing the screen, and the
            // keyboard is not re-armed.
            if (keyCode == 256 && searching()) { leaveSearch(false); return true; }
            boolean handled = super.method_25404(keyCode, scanCode, modifiers);
            settle();
            return handled;
        }
        // Armed: the field is drawn focused and the next typed key starts a search.
        if (armed) {
            if (keyCode == 256) { armed = false; return true; }
            // Only a key that counts as typeable starts a search; other keys are swallowed while
            // armed.
            if (class_437.method_25437(keyCode)) {
                startSearch();
                boolean handled = super.method_25404(keyCode, scanCode, modifiers);
                settle();
                return handled;
            }
            return true;
        }
        // The inventory key arms the field instead of closing the screen.
        if (field_22787 != null && field_22787.field_1690.field_1890.method_1417(keyCode, scanCode)) {
            armed = true;
            swallowChar = true; // without this the same press would also be typed.
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_16803(int keyCode, int scanCode, int modifiers) {
        // A key release clears swallowChar, so only the character from the arming press is
        // dropped.
        swallowChar = false;
        return super.method_16803(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (box == null || swallowChar) return false;
        if (!box.method_1885()) {
            // An unarmed inactive field ignores typing; while armed, only a character Minecraft
            // allows in text starts a search.
            if (!armed || !class_3544.method_57175(chr)) return false;
            startSearch();
            // startSearch() may fail to make the field active, and then there is nowhere to send
            // the character.
            if (!box.method_1885()) return false; // search could not start: nothing to type into.
        }
        boolean handled = super.method_25400(chr, modifiers);
        settle();
        return handled;
    }

    @Override
    protected void method_2383(@Nullable class_1735 slot, int slotId, int button, class_1713 type) {
        if (box != null && aimed && slot != null && !inventoryTab() && !((class_481.class_483) (Object) field_2797).field_7761.isEmpty()
                && slot == ((class_481.class_483) (Object) field_2797).field_7761.get(0)) {
            remember(slot, type);
        }
        super.method_2383(slot, slotId, button, type);
    }

    /** Adds a stack taken from the picker to the front of the recent items, at most 24 kept. */
    private void remember(class_1735 slot, class_1713 type) {
        class_1799 stack = slot.method_7677();
        if (stack.method_7960() || field_22787 == null || field_22787.field_1724 == null || !slot.method_7674(field_22787.field_1724)) return;
        boolean empty = ((class_481.class_483) (Object) field_2797).method_34255().method_7960();
        // Only clicks that take the stack count: a throw always, and a pick-up, quick-move or
        // clone only with an empty cursor.
        boolean taken = type == class_1713.field_7791
                || empty && (type == class_1713.field_7790 || type == class_1713.field_7794 || type == class_1713.field_7796);
        if (!taken) return;
        // Identical items are kept once; an item already in the list stays where it was instead of
        // moving to the front.
        for (class_1799 r : suggest) if (class_1799.method_31577(r, stack)) return;
        // One copy of the item is kept, so the recent row never shows a count.
        suggest.add(0, stack.method_46651(1));
        while (suggest.size() > 24) suggest.remove(suggest.size() - 1);
    }

    // -- sidebar --------------------------------------------------------------------------------

    private boolean inSidebar(int x, int y) {
        return x >= SIDE_X && x < SIDE_X + sideW && y >= TOP && y < field_2779 - BOTTOM;
    }

    private int rowTop(class_1761 tab) {
        // Rows are measured from the top minus the scroll offset.
        int ry = TOP - Math.round(side.get());
        for (Entry e : entries) {
            if (e.tab() == tab) break;
            ry += e.height();
        }
        return ry;
    }

    @Nullable class_1761 tabAt(int x, int y) {
        if (!inSidebar(x, y)) return null;
        int ry = TOP - Math.round(side.get());
        for (Entry e : entries) {
            int h = e.height();
            if (y >= ry && y < ry + h) return e.tab();
            ry += h;
        }
        return null;
    }

    // -- paint ----------------------------------------------------------------------------------

    /** Under a popup the screen is drawn as if the pointer were away. */
    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        if (box == null) {
            super.method_25394(g, mouseX, mouseY, partialTick);
            return;
        }
        boolean covered = Popups.any();
        // Under a popup, the screen is drawn with the pointer at -1 so nothing hovers.
        int pointX = covered ? -1 : mouseX, pointY = covered ? -1 : mouseY;
        sync(pointX, pointY);
        if (flow != null) SimulatedSections.quiet();
        Reskin.beginOwnTooltip();
        rendering = true;
        try {
            super.method_25394(g, pointX, pointY, partialTick);
            // The tooltip for a cut label is drawn only when the cursor holds no item.
            if (tip != null && ((class_481.class_483) (Object) field_2797).method_34255().method_7960()) g.method_51438(field_22793, name(tip), pointX, pointY);
        } finally {
            // Always clears both flags, even if drawing throws, so later frames do not think
            // widgets are painting.
            widgetPass = false;
            rendering = false;
            Reskin.endOwnTooltip();
        }
    }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float partialTick) {
        super.method_25420(g, mouseX, mouseY, partialTick);
        if (box != null) {
            paint(g, partialTick, mouseX, mouseY);
        }
        // Widgets drawn after the background see the inventory origin that getGuiLeft() gives.
        widgetPass = rendering && box != null;
    }

    /** Replaces vanilla's background; the panel is drawn in {@link #paint}. */
    @Override
    protected void method_2389(class_332 g, float partialTick, int mouseX, int mouseY) {
        ContainerReskin.ownBackground();
    }

    /** Vanilla's labels are not drawn. */
    @Override
    protected void method_2388(class_332 g, int mouseX, int mouseY) {
        // Once labels or slots draw, widgets are done painting over the background.
        widgetPass = false;
    }

    @Override
    protected void method_2385(class_332 g, class_1735 slot) {
        widgetPass = false;
        super.method_2385(g, slot);
    }

    private void paint(class_332 g, float pt, int mouseX, int mouseY) {
        Look look = Look.current();
        class_1761 tab = current();
        int x = field_2776, y = field_2800, w = field_2792, h = field_2779;
        if (look.vanilla()) {
            SlateDraw.vanillaPanel(g, x, y, w, h, true);
            SlateDraw.outline(g, x, y, w, h, 0xFF000000, 0);
            SlateDraw.outline(g, x + 1, y + 1, w - 2, h - 2, 0x48FFFFFF, 0);
        } else {
            SlateDraw.floatingPanel(g, x, y, w, h, 1f);
        }

        sidebar(g, look, tab, mouseX, mouseY);
        header(g, look, tab, mouseX, mouseY, pt);

        if (tab.method_47312() == class_1761.class_7916.field_41053) inventory(g, look, mouseX, mouseY);
        else grid(g, look, tab, mouseX, mouseY);
        dock(g, look, tab);
    }

    private static class_2561 name(class_1761 tab) {
        return tab.method_47312() == class_1761.class_7916.field_41053
                ? class_2561.method_43471("container.inventory")
                : tab.method_7737();
    }

    private void sidebar(class_332 g, Look look, class_1761 open, int mouseX, int mouseY) {
        Theme t = Theme.current();
        Palette p = t.palette();
        int x = field_2776 + SIDE_X, top = field_2800 + TOP, viewH = field_2779 - TOP - BOTTOM;
        SlateDraw.vline(g, x + sideW + 4, top, viewH, look.rule());

        // A held tab that left the list ends the drag.
        class_1761 held = dragTab;
        if (held != null) {
            boolean there = false;
            // The held tab can vanish when the tab list is rebuilt; the drag then ends instead of
            // carrying a row that no longer exists.
            for (Entry e : entries) there |= e.tab() == held;
            if (!there) { held = null; putBack(); }
        }
        if (held != null) {
            carry(held, mouseX, mouseY);
            // Holding near the list's top or bottom edge turns it.
            long now = class_156.method_658();
            // The step is scaled by the time since the last frame, capped at 50 ms, so a stalled
            // frame turns at most 8 px instead of jumping.
            float turn = atList(mouseX) ? DRAG_TURN * Math.min(50, now - dragTurnMs) / 1000f : 0f;
            // The time is reset every frame, so turning resumes from now when the pointer returns
            // to an edge.
            dragTurnMs = now;
            if (mouseY < top + DRAG_EDGE) sideTarget -= turn;
            else if (mouseY >= top + viewH - DRAG_EDGE) sideTarget += turn;
        }

        int max = Math.max(0, sideH - viewH);
        sideTarget = class_3532.method_15363(sideTarget, 0, max);
        side.set(sideTarget);
        int offset = Math.round(side.get());

        boolean over = held == null && mouseX >= x && mouseX < x + sideW && mouseY >= top && mouseY < top + viewH;
        // While searching, the tab search returns to is shown lit.
        class_1761 back = open.method_47312() == class_1761.class_7916.field_41055 ? fallback() : null;
        tip = null;

        SlateDraw.scissor(g, x, top, sideW, viewH);
        int chosen = -1, at = 0;
        for (Entry e : entries) {
            if (e.tab() == open) { chosen = at; break; }
            at += e.height();
        }
        if (chosen >= 0) {
            // After the first frame the mark glides; on the first frame, or after the open tab had
            // no row, it snaps.
            if (marked) mark.set(chosen);
            else mark.snap(chosen);
            int my = top - offset + Math.round(mark.get());
            if (open != held) {
                if (look.vanilla()) { g.method_25294(x, my, x + sideW, my + ROW_H, 0x60FFFFFF); SlateDraw.outline(g, x, my, sideW, ROW_H, 0xFFFFFFFF, 0); }
                else {
                    SlateDraw.pixelRound(g, x, my, sideW, ROW_H, p.surfaceActive(), t.radius());
                    SlateDraw.rect(g, x, my + 3, 2, ROW_H - 6, p.accent());
                }
            }
        }
        marked = chosen >= 0;

        int ry = top - offset;
        for (Entry e : entries) {
            int h = e.height();
            if (ry + h > top && ry < top + viewH) {
                class_1761 tab2 = e.tab();
                if (tab2 == null) {
                    if (e.caption() != null) {
                        g.method_51430(field_22793, SlateDraw.truncate(e.caption(), sideW - 8), x + 4, ry + 4, look.dim(), look.vanilla());
                    }
                } else if (tab2 == held) {
                    // The gap the held tab left.
                    if (look.vanilla()) g.method_25294(x, ry, x + sideW, ry + ROW_H, 0x18FFFFFF);
                    else SlateDraw.pixelRound(g, x, ry, sideW, ROW_H, Colors.withAlpha(p.surfaceHover(), 128), t.radius());
                } else {
                    boolean sel = tab2 == open;
                    boolean hov = over && mouseY >= ry && mouseY < ry + ROW_H;
                    if (!sel && (hov || tab2 == back)) {
                        if (look.vanilla()) g.method_25294(x, ry, x + sideW, ry + ROW_H, 0x30FFFFFF);
                        else SlateDraw.pixelRound(g, x, ry, sideW, ROW_H, tab2 == back ? p.surfaceActive() : p.surfaceHover(), t.radius());
                    }
                    g.method_51427(tab2.method_7747(), x + 4, ry + 2);
                    class_2561 name2 = name(tab2);
                    // Leaves room for the 16 px icon, its margins and a small right gutter.
                    int room = sideW - 20 - 4 - 3;
                    g.method_51430(field_22793, SlateDraw.truncate(name2, room), x + 23, SlateDraw.textY(ry, ROW_H),
                            !sel && !hov ? look.muted() : look.text(), look.vanilla());
                    // A cut label gets its full name as a tooltip.
                    if (hov && field_22793.method_27525(name2) > room) tip = tab2;
                }
            }
            ry += h;
        }
        SlateDraw.unscissor(g);

        // Fades at the edges that have more rows beyond them.
        if (max > 0 && !look.vanilla()) {
            int ground = t.panel(p.bg()), clear = ground & 0x00FFFFFF;
            // The fades are drawn at depth 300, above the items in the rows.
            if (offset > 0) g.method_33284(x, top, x + sideW, top + DRAG_EDGE, 300, ground, clear);
            if (offset < max) g.method_33284(x, top + viewH - DRAG_EDGE, x + sideW, top + viewH, 300, clear, ground);
        }
        if (max > 0) {
            // The thumb is the visible share of the list's height, at least 12 px; max > 0 means
            // sideH exceeds viewH, so it never fills the track.
            int thumb = Math.max(12, viewH * viewH / sideH);
            int ty = top + Math.round((viewH - thumb) * (offset / (float) max));
            SlateDraw.rect(g, x + sideW + 1, ty, 2, thumb, look.vanilla() ? 0xFF8B8B8B : p.borderStrong());
        }

        // Last, so the held tab floats over the list.
        if (held != null) carriedRow(g, look, held, held == open, x,
                class_3532.method_15340(mouseY - pressInRow, top, top + viewH - ROW_H));
    }

    /** The held tab, drawn raised above everything else. */
    private void carriedRow(class_332 g, Look look, class_1761 tab, boolean open, int x, int y) {
        Theme t = Theme.current();
        Palette p = t.palette();
        g.method_51448().method_22903();
        // Depth 350 lifts the held row above the list's items and the fades drawn at 300.
        g.method_51448().method_46416(0f, 0f, 350f);
        if (look.vanilla()) {
            g.method_25294(x, y, x + sideW, y + ROW_H, 0xF0202020);
            SlateDraw.outline(g, x, y, sideW, ROW_H, 0xFFFFFFFF, 0);
        } else {
            int r = t.radius();
            SlateDraw.pixelRound(g, x, y + 2, sideW, ROW_H, p.shadow(), r); // the shadow.
            SlateDraw.pixelRound(g, x, y, sideW, ROW_H, p.surfaceActive(), r);
            SlateDraw.outline(g, x, y, sideW, ROW_H, p.borderStrong(), r);
            if (open) {
                SlateDraw.rect(g, x, y + 3, 2, ROW_H - 6, p.accent());
            }
        }
        g.method_51427(tab.method_7747(), x + 4, y + 2);
        g.method_51430(field_22793, SlateDraw.truncate(name(tab), sideW - 20 - 4 - 3), x + 23, SlateDraw.textY(y, ROW_H), look.text(), look.vanilla());
        g.method_51448().method_22909();
    }

    private void header(class_332 g, Look look, class_1761 tab, int mouseX, int mouseY, float pt) {
        class_342 f = box;
        if (f == null) return;
        int x = field_2776, y = field_2800, textY = y + TOP + 4;
        class_2561 title = Fonts.heading(name(tab));
        int titleRoom = fieldX - 8 - gridX;
        g.method_51430(field_22793, SlateDraw.truncate(title, titleRoom), x + gridX, textY, look.text(), look.vanilla());
        class_2561 line = line(tab);
        if (line != null) {
            int used = Math.min(field_22793.method_27525(title), titleRoom) + 8;
            int room = titleRoom - used;
            if (field_22793.method_27525(line) <= room) g.method_51439(field_22793, line, x + gridX + used, textY, look.dim(), look.vanilla());
            else if (room >= 60) g.method_51430(field_22793, SlateDraw.truncate(line, room), x + gridX + used, textY, look.dim(), look.vanilla());
        }

        int fx = x + fieldX, fy = y + TOP;
        boolean live = f.method_1885();
        boolean focused = live ? f.method_25370() : armed;
        boolean hovered = inField(mouseX - x, mouseY - y);
        if (look.vanilla()) SlateDraw.vanillaTextField(g, fx, fy, fieldW, 16, focused);
        else ReskinDraw.textField(g, fx, fy, fieldW, 16, focused, hovered ? 1f : 0f, true);
        Icons.draw(g, Icon.SEARCH, fx + 4, fy + 4, 8, focused ? look.text() : look.dim());

        if (live) f.method_25394(g, mouseX, mouseY, pt);
        else if (armed) {
            if (class_156.method_658() / 300 % 2 == 0) g.method_51433(field_22793, "_", fx + 15, textY, look.text(), look.vanilla()); // blinking cursor.
        } else g.method_51430(field_22793, SlateDraw.truncate(class_2561.method_43471("gui.recipebook.search_hint"), fieldW - 20),
                fx + 15, textY, look.dim(), false);
    }

    /** The note after the title: the hotbar hint, or the item count. */
    private @Nullable class_2561 line(class_1761 tab) {
        return switch (tab.method_47312()) {
            case field_41053 -> null;
            case field_41054 -> field_22787 == null ? null : class_2561.method_43469("inventory.hotbarInfo",
                    field_22787.field_1690.field_1879.method_16007(), class_2561.method_43470("1-9"));
            default -> {
                TabFlow laid = flow;
                int n = laid != null ? laid.stacks : ((class_481.class_483) (Object) field_2797).field_2897.size();
                yield class_2561.method_43469(n == 1 ? "slate_menu.creative.item" : "slate_menu.creative.items", n);
            }
        };
    }

    // -- the grid -------------------------------------------------------------------------------

    private static void well(class_332 g, Look look, int x, int y) {
        if (!look.vanilla()) { ReskinDraw.containerSlot(g, x, y); return; }
        g.method_25294(x, y, x + CELL, y + CELL, 0xFF8B8B8B);
        g.method_25294(x, y, x + CELL - 1, y + 1, 0xFF373737);
        g.method_25294(x, y, x + 1, y + CELL - 1, 0xFF373737);
        g.method_25294(x + 1, y + CELL - 1, x + CELL, y + CELL, 0xFFFFFFFF);
        g.method_25294(x + CELL - 1, y + 1, x + CELL, y + CELL, 0xFFFFFFFF);
    }

    private final ItemBatch batch = new ItemBatch();
    private int aimX, aimY; // the cell the picker slot was moved to.

    /** Queues a stack for drawing, skipping the cell the picker slot draws itself. */
    private void item(class_1799 stack, int cellX, int cellY) {
        // The picker slot draws its own stack, so the cell under it is skipped to avoid drawing
        // the item twice.
        if (stack.method_7960() || (aimed && cellX == field_2776 + aimX && cellY == field_2800 + aimY)) return;
        batch.add(stack, cellX + 1, cellY + 1);
    }

    private void grid(class_332 g, Look look, class_1761 tab, int mouseX, int mouseY) {
        int across = gridCols();
        int gx = field_2776 + gridLeft(), gy = field_2800 + GRID_Y;
        TabFlow laid = flow;

        g.method_51741(() -> {
            for (int r = 0; r < rows; r++) {
                // Heading rows get no wells.
                if (laid == null || laid.heading(scrollRow + r) < 0)
                    for (int c = 0; c < across; c++) well(g, look, gx + c * CELL, gy + r * CELL);
            }
        });

        List<class_1799> items = ((class_481.class_483) (Object) field_2797).field_2897;
        if (laid == null) {
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < across; c++) {
                    int i = (scrollRow + r) * across + c;
                    // Past the last stack the rest of the row is empty.
                    if (i >= items.size()) break;
                    item(items.get(i), gx + c * CELL, gy + r * CELL);
                }
            }
        } else {
            boolean sections = SimulatedSections.owns(tab);
            for (int r = 0; r < rows; r++) {
                int heading = laid.heading(scrollRow + r);
                if (heading >= 0) heading(g, look, sections ? SimulatedSections.banner(heading) : null, gx, gy + r * CELL, across * CELL, mouseX, mouseY);
                else for (int c = 0; c < across; c++) {
                    int i = laid.entry(scrollRow + r, c);
                    if (i >= 0 && i < items.size()) item(items.get(i), gx + c * CELL, gy + r * CELL);
                }
            }
        }
        batch.draw(g, field_22793);

        int max = maxScroll();
        if (max <= 0) return;
        int bx = field_2776 + barX, track = rows * CELL;
        int thumb = thumbH(max);
        int ty = gy + Math.round((track - thumb) * (scrollRow / (float) max));
        if (look.vanilla()) {
            g.method_25294(bx, gy, bx + 4, gy + track, 0x80000000);
            g.method_25294(bx, ty, bx + 4, ty + thumb, grabbed ? 0xFFFFFFFF : 0xFFC0C0C0);
        } else {
            Palette p = Theme.current().palette();
            SlateDraw.pixelRound(g, bx, gy, 4, track, Colors.withAlpha(p.surface(), 128), 1);
            SlateDraw.pixelRound(g, bx, ty, 4, thumb, grabbed ? p.textDim() : p.borderStrong(), 1);
        }
    }

    /** A section heading row: the banner, if any, then a rule to the row's end. */
    private void heading(class_332 g, Look look, @Nullable SimulatedSections.Banner banner, int x, int y, int w, int mouseX, int mouseY) {
        int from = x;
        if (banner != null) {
            // The banner is 162 px wide; the rule starts 6 px after it.
            boolean pointed = mouseX >= x && mouseX < x + 162 && mouseY >= y && mouseY < y + CELL;
            SimulatedSections.draw(g, field_22793, banner, x, y, pointed);
            from = x + 162 + 6;
        }
        if (from < x + w) SlateDraw.hline(g, from, y + 9, x + w - from, look.rule());
    }

    // -- your inventory -------------------------------------------------------------------------

    private void inventory(class_332 g, Look look, int mouseX, int mouseY) {
        int x = field_2776, y = field_2800;
        g.method_51741(() -> {
            for (int i = 0; i < 4; i++) well(g, look, x + armX[i], y + armY[i]);
            well(g, look, x + offX, y + offY);
            well(g, look, x + binX, y + binY);
            for (int i = 0; i < 27; i++) well(g, look, x + midX + (i % 9) * CELL, y + mainY + (i / 9) * CELL);
        });
        Icons.draw(g, Icon.TRASH, x + binX + 3, y + binY + 3, 12, look.dim());
        if (figH <= 0 || field_22787 == null || field_22787.field_1724 == null) return;
        int fx = x + figX, fy = y + figY;
        if (look.vanilla()) {
            g.method_25294(fx, fy, fx + figW, fy + figH, 0xFF000000);
            SlateDraw.outline(g, fx, fy, figW, figH, 0xFF8B8B8B, 0);
        } else ReskinDraw.containerInset(g, fx, fy, figW, figH);
        // The figure scales with the box, at least 8, limited by whichever side is smaller.
        int scale = Math.max(8, Math.min(Math.round(figH * 0.46f), Math.round(figW * 0.62f)));
        class_490.method_2486(g, fx + 1, fy + 1, fx + figW - 1, fy + figH - 1, scale, 0.0625f, mouseX, mouseY, field_22787.field_1724);
    }

    // -- the band -------------------------------------------------------------------------------

    private void dock(class_332 g, Look look, class_1761 tab) {
        boolean inv = tab.method_47312() == class_1761.class_7916.field_41053;
        int x = field_2776, y = field_2800 + hotbarY;
        int hx = x + (inv ? midX : hotbarX);

        g.method_51439(field_22793, class_2561.method_43471("slate_menu.creative.hotbar"), hx, y - 11, look.dim(), look.vanilla());
        g.method_51741(() -> {
            for (int c = 0; c < 9; c++) well(g, look, hx + c * CELL, y);
        });

        if (recentN > 0 && !inv) {
            g.method_51439(field_22793, class_2561.method_43471("slate_menu.creative.recent"), x + recentX, y - 11, look.dim(), look.vanilla());
            g.method_51741(() -> {
                for (int c = 0; c < recentN; c++) well(g, look, x + recentX + c * CELL, y);
            });
            for (int c = 0; c < recentN && c < suggest.size(); c++) item(suggest.get(c), x + recentX + c * CELL, y);
            batch.draw(g, field_22793);
            return;
        }

    }
}
