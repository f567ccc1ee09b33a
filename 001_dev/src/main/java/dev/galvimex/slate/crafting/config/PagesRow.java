/*
 * Shows the sidebar pages setting as a row of icon cells, one per offered page kind, backed by
 * EMI's live SidebarPages object. kind maps each cell to a page kind: the shown pages come first
 * in their current order, then the hidden kinds in KINDS order. A cell counts as lit when its
 * index falls among the shown pages. Pressing a cell removes or appends a page and runs the
 * changed callback. Hover time is tracked in two fields so the kind's tooltip appears only after a
 * short delay.
 */
package dev.galvimex.slate.crafting.config;

import dev.emi.emi.config.SidebarPages;
import dev.emi.emi.config.SidebarType;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.widget.SlateTooltips;
import dev.galvimex.slate.crafting.look.LookButtons;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;

import org.jetbrains.annotations.Nullable;

/**
 * The sidebar pages setting: one cell per page kind - lit = the kind is a shown page,
 * pressing toggles it.
 */
final class PagesRow extends SettingLine {
    /** The page kinds offered as cells, in order. */
    private static final SidebarType[] KINDS = {
            SidebarType.INDEX, SidebarType.CRAFTABLES, SidebarType.FAVORITES,
            SidebarType.LOOKUP_HISTORY, SidebarType.CRAFT_HISTORY,
            SidebarType.EMPTY, SidebarType.CHESS,
    };

    /**
     * Edited in place; the game reads this same object.
     */
    private final SidebarPages pages;
    private final List<SidebarType> defaults;
    private final Runnable changed;
    /**
     * The cell being hovered, or -1; tipSince is when hovering of that cell began.
     */
    private int tipCell = -1;
    private long tipSince;

    PagesRow(int width, class_2561 label, @Nullable class_2561 tooltip, SidebarPages pages,
             List<SidebarType> defaults, Runnable changed) {
        super(width, label, tooltip);
        this.pages = pages;
        this.defaults = defaults;
        this.changed = changed;
    }

    private List<SidebarType> shown() {
        List<SidebarType> out = new ArrayList<>();
        for (SidebarPages.SidebarPage page : pages.pages) out.add(page.type);
        return out;
    }

    /** Cell -> kind: shown pages first, in their order, then the hidden kinds in KINDS order. */
    private SidebarType kind(int index) {
        List<SidebarType> shown = shown();
        // With shown [FAVORITES, INDEX], cells 0 and 1 are those, cell 2 is CRAFTABLES, cell 3 is
        // LOOKUP_HISTORY, and so on.
        if (index < shown.size()) return shown.get(index);
        int i = index - shown.size();
        for (SidebarType type : KINDS) {
            if (shown.contains(type)) continue;
            if (i-- == 0) return type;
        }
        // Reached when shown pages include kinds outside KINDS, which leaves fewer hidden kinds
        // than cells.
        return SidebarType.NONE;
    }

    @Override
    protected int cellCount() {
        // Always one cell per offered kind, however many pages are shown.
        return KINDS.length;
    }

    @Override
    protected int cellWidth(int index) {
        return 16; // icon-only cells
    }

    @Override
    protected void drawCell(class_332 g, SettingLine.Cell cell, int y, boolean hovered,
                            int mouseX, int mouseY) {
        SidebarType type = kind(cell.index());
        // Matches kind's mapping: the shown pages fill the first cells.
        boolean on = cell.index() < pages.pages.size();
        int fg = face(g, cell.x(), y, cell.width(), hovered, on, !on);
        Icons.draw(g, LookButtons.kindIcon(type), cell.x() + (cell.width() - 8) / 2, y + 4, 8, fg);
        // The tooltip names the kind after the cell has been hovered a moment.
        if (!hovered) {
            // Leaving the cell restarts the delay for the next hover.
            if (tipCell == cell.index()) tipCell = -1;
            return;
        }
        if (tipCell != cell.index()) {
            tipCell = cell.index();
            tipSince = Clock.nowMs();
        }
        // The tooltip waits until the cell has been hovered for more than 350 ms.
        if (Clock.nowMs() - tipSince > 350) {
            SlateTooltips.request(List.of(type.getText(), type.getDescription(),
                    LookButtons.hint(on ? "slate_crafting.settings.pages.remove"
                            : "slate_crafting.settings.pages.add")), this);
        }
    }

    /** Toggles the page kind on or off. */
    @Override
    protected void pressCell(int index, int button) {
        if (button != 0) return;
        SidebarType type = kind(index);
        if (type == SidebarType.NONE) return;
        // Removing by index works because shown cell i is page i; adding appends, so a newly shown
        // kind moves to the end of the lit cells.
        if (index < pages.pages.size()) pages.pages.remove(index);
        else pages.pages.add(new SidebarPages.SidebarPage(type));
        pages.unique();
        changed.run();
    }

    @Override
    protected boolean isDefault() {
        // Order counts: the same kinds in another order are not the default.
        return shown().equals(defaults);
    }

    @Override
    protected void reset() {
        // Rebuilt from the defaults in their order, then saved through the callback.
        pages.pages.clear();
        for (SidebarType type : defaults) pages.pages.add(new SidebarPages.SidebarPage(type));
        pages.unique();
        changed.run();
    }
}
