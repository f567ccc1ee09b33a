// Stand-in for EMI's EmiScreenManager, with this project's dockChanged(): the sidebars beside a
// container screen, their pages and stacks, the search box, and what the mouse holds. Nothing is
// drawn; the panels' places and stacks are kept and worked out as EMI lays them out.
package dev.emi.emi.screen;

import dev.emi.emi.api.EmiApi;
import dev.emi.emi.api.recipe.EmiPlayerInventory;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.stack.EmiStackInteraction;
import dev.emi.emi.api.widget.Bounds;
import dev.emi.emi.config.EmiConfig;
import dev.emi.emi.config.SidebarPages;
import dev.emi.emi.config.SidebarSide;
import dev.emi.emi.config.SidebarTheme;
import dev.emi.emi.config.SidebarType;
import dev.emi.emi.input.EmiBind;
import dev.emi.emi.runtime.EmiFavorites;
import dev.emi.emi.runtime.EmiSidebars;
import dev.emi.emi.search.EmiSearch;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class EmiScreenManager {
    public static final int ENTRY_SIZE = 18;
    private static final int COLUMNS = 8;

    public static EmiIngredient draggedStack = EmiStack.EMPTY;
    public static EmiIngredient pressedStack = EmiStack.EMPTY;
    public static int lastMouseX, lastMouseY;
    public static @Nullable EmiPlayerInventory lastPlayerInventory;
    public static final EditBox search = new EditBox(Minecraft.getInstance() == null ? null : Minecraft.getInstance().font,
            0, 0, 160, 18, Component.translatable("emi.search"));
    /** Bumped each time a dock beside the screen changes, so the panels lay themselves out again. */
    public static int dockRevision;
    private static boolean hidden;
    private static final List<SidebarPanel> panels = new ArrayList<>();

    public static boolean isDisabled() {
        return hidden || !EmiConfig.enabled;
    }

    /**
     * The notify argument is ignored here, and only a private flag flips, so EmiConfig.enabled and
     * the saved config stay as they were; EMI's own method toggles that setting instead.
     */
    public static void toggleVisibility(boolean notify) {
        hidden = !hidden;
    }

    public static @Nullable SidebarPanel getPanelFor(SidebarSide side) {
        if (panels.isEmpty()) forceRecalculate();
        for (SidebarPanel panel : panels) {
            if (panel.side == side) return panel;
        }
        return null;
    }

    /** Lays the panels out again for the window's current size. */
    public static void forceRecalculate() {
        panels.clear();
        Minecraft mc = Minecraft.getInstance();
        int width = mc == null ? 320 : mc.getWindow().getGuiScaledWidth();
        int height = mc == null ? 240 : mc.getWindow().getGuiScaledHeight();
        // Each panel gets a fixed eight columns at a fixed place, with rows taken from the window
        // height alone (a 240-high window gives (240 - 40) / 18 = 11 rows); EMI instead sizes its
        // sidebars to the room left beside the open container.
        int rows = Math.max(1, (height - 40) / ENTRY_SIZE);
        panels.add(new SidebarPanel(SidebarSide.LEFT, EmiConfig.leftSidebarPages, 2, 20, COLUMNS, rows));
        panels.add(new SidebarPanel(SidebarSide.RIGHT, EmiConfig.rightSidebarPages, width - 2 - COLUMNS * ENTRY_SIZE, 20, COLUMNS, rows));
        for (SidebarPanel panel : panels) panel.fill();
    }

    public static void dockChanged() {
        dockRevision++;
        forceRecalculate();
    }

    /** Fills again every panel whose current page lists the type. */
    public static void repopulatePanels(SidebarType type) {
        if (panels.isEmpty()) forceRecalculate();
        for (SidebarPanel panel : panels) {
            if (panel.getType() == type) panel.fill();
        }
    }

    /** Turns the first panel that has a page of the type to that page. */
    public static void focusSidebarType(SidebarType type) {
        if (panels.isEmpty()) forceRecalculate();
        for (SidebarPanel panel : panels) {
            for (int i = 0; i < panel.pages.pages.size(); i++) {
                if (panel.pages.pages.get(i).type == type) {
                    panel.sidebarPage = i;
                    panel.page = 0;
                    panel.fill();
                    return;
                }
            }
        }
    }

    /** The stacks a page of the type lists. */
    static List<? extends EmiIngredient> stacksOf(SidebarType type) {
        return switch (type) {
            case FAVORITES -> EmiFavorites.favorites;
            case LOOKUP_HISTORY -> EmiSidebars.lookupHistory;
            case CRAFT_HISTORY -> EmiSidebars.craftHistory;
            case INDEX -> EmiSearch.stacks;
            case CRAFTABLES -> lastPlayerInventory == null ? List.of()
                    : EmiSearch.stacks.stream().filter(s -> EmiApi.getRecipeManager().getRecipesByOutput(s).stream()
                            .anyMatch(lastPlayerInventory::canCraft)).toList();
            default -> List.of();
        };
    }

    /** Applies the binds the input matches to a stack: its recipes, or a favourite. */
    public static boolean stackInteraction(EmiStackInteraction stack, Function<EmiBind, Boolean> function) {
        if (stack == null || stack.isEmpty()) return false;
        EmiIngredient ingredient = stack.getStack();
        if (function.apply(EmiConfig.viewRecipes)) {
            EmiApi.displayRecipes(ingredient);
            return true;
        }
        if (function.apply(EmiConfig.favorite) && EmiFavorites.canFavorite(ingredient, stack.getRecipeContext())) {
            EmiFavorites.addFavorite(ingredient, stack.getRecipeContext());
            repopulatePanels(SidebarType.FAVORITES);
            return true;
        }
        return false;
    }

    /** Applies the binds the input matches to a recipe: a favourite of its first output. */
    public static boolean recipeInteraction(EmiRecipe recipe, Function<EmiBind, Boolean> function) {
        if (recipe == null || recipe.getOutputs().isEmpty()) return false;
        if (function.apply(EmiConfig.favorite)) {
            EmiFavorites.addFavorite(recipe.getOutputs().get(0), recipe);
            repopulatePanels(SidebarType.FAVORITES);
            return true;
        }
        return false;
    }

    public static @Nullable SidebarEmiStackInteraction getHoveredStack(double mouseX, double mouseY) {
        if (isDisabled()) return null;
        if (panels.isEmpty()) forceRecalculate();
        for (SidebarPanel panel : panels) {
            SidebarEmiStackInteraction found = panel.stackAt((int) mouseX, (int) mouseY);
            if (found != null) return found;
        }
        return null;
    }

    public static boolean mouseClicked(double mouseX, double mouseY, int button) {
        lastMouseX = (int) mouseX;
        lastMouseY = (int) mouseY;
        SidebarEmiStackInteraction hovered = getHoveredStack(mouseX, mouseY);
        if (hovered == null) return false;
        pressedStack = hovered.getStack();
        return true;
    }

    public static boolean mouseReleased(double mouseX, double mouseY, int button) {
        lastMouseX = (int) mouseX;
        lastMouseY = (int) mouseY;
        EmiIngredient pressed = pressedStack;
        pressedStack = EmiStack.EMPTY;
        draggedStack = EmiStack.EMPTY;
        SidebarEmiStackInteraction hovered = getHoveredStack(mouseX, mouseY);
        if (hovered == null || pressed.isEmpty() || hovered.getStack() != pressed) return false;
        return stackInteraction(hovered, bind -> bind.matchesMouse(button));
    }

    public static boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (EmiConfig.toggleVisibility.matchesKey(keyCode, scanCode)) {
            toggleVisibility(true);
            return true;
        }
        SidebarEmiStackInteraction hovered = getHoveredStack(lastMouseX, lastMouseY);
        return hovered != null && stackInteraction(hovered, bind -> bind.matchesKey(keyCode, scanCode));
    }

    /** A stack under the mouse in a sidebar, with the page it sits on. */
    public static class SidebarEmiStackInteraction extends EmiStackInteraction {
        private final SidebarType type;

        public SidebarEmiStackInteraction(EmiIngredient stack, SidebarType type) {
            super(stack, stack instanceof dev.emi.emi.runtime.EmiFavorite f ? f.getRecipe() : null, true);
            this.type = type;
        }

        public SidebarType getType() {
            return type;
        }
    }

    /** One sidebar: its pages, the page shown and the grid of stacks. */
    public static class SidebarPanel {
        public final SidebarSide side;
        public final SidebarPages pages;
        public SidebarTheme theme = EmiConfig.sidebarTheme;
        public final ScreenSpace space;
        public @Nullable AbstractWidget cycle;
        public int sidebarPage;
        public int page;

        SidebarPanel(SidebarSide side, SidebarPages pages, int x, int y, int columns, int rows) {
            this.side = side;
            this.pages = pages;
            this.space = new ScreenSpace(x, y, columns, rows, this);
        }

        public SidebarType getType() {
            if (pages.pages.isEmpty()) return SidebarType.NONE;
            return pages.pages.get(Math.min(sidebarPage, pages.pages.size() - 1)).type;
        }

        public boolean isSearch() {
            return getType() == SidebarType.INDEX || getType() == SidebarType.CRAFTABLES;
        }

        public List<ScreenSpace> getSpaces() {
            return List.of(space);
        }

        public Bounds getBounds() {
            int pad = theme.horizontalPadding;
            return new Bounds(space.tx - pad, space.ty - theme.verticalPadding,
                    space.tw * ENTRY_SIZE + pad * 2, space.th * ENTRY_SIZE + theme.verticalPadding * 2);
        }

        public int totalPages() {
            return space.pageSize == 0 ? 1 : Math.max(1, (space.stacks.size() + space.pageSize - 1) / space.pageSize);
        }

        public boolean hasMultiplePages() {
            return totalPages() > 1;
        }

        /** Moves by a number of pages, wrapping round. */
        public void scroll(int delta) {
            int total = totalPages();
            page = Math.floorMod(page + delta, total);
        }

        void fill() {
            space.stacks = new ArrayList<>(stacksOf(getType()));
            if (page >= totalPages()) page = 0;
        }

        @Nullable SidebarEmiStackInteraction stackAt(int x, int y) {
            if (x < space.tx || y < space.ty) return null;
            int col = (x - space.tx) / ENTRY_SIZE;
            int row = (y - space.ty) / ENTRY_SIZE;
            if (col >= space.tw || row >= space.th) return null;
            int i = page * space.pageSize + row * space.tw + col;
            return i < space.stacks.size() ? new SidebarEmiStackInteraction(space.stacks.get(i), getType()) : null;
        }
    }

    /** A grid of stacks: its top-left corner and size in cells. */
    public static class ScreenSpace {
        public final int tx, ty, tw, th;
        public final int pageSize;
        private final SidebarPanel panel;
        List<EmiIngredient> stacks = new ArrayList<>();

        ScreenSpace(int tx, int ty, int tw, int th, SidebarPanel panel) {
            this.tx = tx;
            this.ty = ty;
            this.tw = tw;
            this.th = th;
            this.pageSize = tw * th;
            this.panel = panel;
        }

        public List<? extends EmiIngredient> getStacks() {
            return stacks;
        }

        /** The cells in a row. */
        public int getWidth(int y) {
            return tw;
        }

        public int getRawX(int n) {
            return tx + (n % tw) * ENTRY_SIZE;
        }

        public int getRawY(int n) {
            return ty + (n / tw) * ENTRY_SIZE;
        }
    }
}
