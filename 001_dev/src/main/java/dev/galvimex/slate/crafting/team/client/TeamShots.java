package dev.galvimex.slate.crafting.team.client;

import dev.emi.emi.api.EmiApi;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.VanillaEmiRecipeCategories;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.bom.BoM;
import dev.emi.emi.config.SidebarSide;
import dev.emi.emi.config.SidebarType;
import dev.emi.emi.runtime.EmiFavorite;
import dev.emi.emi.runtime.EmiFavorites;
import dev.emi.emi.runtime.EmiReloadManager;
import dev.emi.emi.screen.EmiScreenManager;
import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.mixin.MouseHandlerAccessor;
import dev.galvimex.slate.crafting.SlateCrafting;
import dev.galvimex.slate.crafting.team.Pin;
import dev.galvimex.slate.crafting.team.TeamPinsServer;
import dev.galvimex.slate.crafting.team.TeamSelfCheck;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1132;
import net.minecraft.class_1792;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Harness actions for the team features. Each queued id becomes a screen factory that keeps the
 * current screen and runs its action once EMI has loaded.
 */
final class TeamShots {
    /** The ids handled here start with this. */
    private static final String PREFIX = "slate_crafting:team.";

    /** Actions waiting for EMI to finish loading. */
    private static final List<Runnable> PENDING = new ArrayList<>();
    private static int ready;

    static void init() {
        // Without either harness property no shots are registered and no tick is added.
        if (System.getProperty("slate.autoScreens") == null
                && !Boolean.getBoolean("slate.autoWorld")) {
            return;
        }
        SlateEvents.CLIENT_TICK_END.register(TeamShots::tick);
        // A set so an id named in both properties is registered once.
        Set<String> ids = new LinkedHashSet<>(queued());
        for (var id : ids) {
            // Every queued id starts with the prefix, as queued keeps only those.
            var rest = id.substring(PREFIX.length());
            var eq = rest.indexOf('=');
            // "pin=minecraft:stick" gives the verb "pin" and the argument "minecraft:stick";
            // without '=' the argument is empty.
            var action = action(eq < 0 ? rest : rest.substring(0, eq), eq < 0 ? "" : rest.substring(eq + 1));
            if (action == null) {
                SlateCrafting.LOGGER.warn("[Slate Crafting] harness: no such shot: {}", id);
                continue;
            }
            CoreActions.SCREEN_FACTORIES.put(id, parent -> {
                // Run later, once EMI is ready, not while the screen is being made.
                PENDING.add(() -> {
                    try {
                        action.run();
                    } catch (RuntimeException e) {
                        // A failing shot is logged and the rest of the batch still runs.
                        SlateCrafting.LOGGER.error("[Slate Crafting] harness: {} failed", id, e);
                    }
                });
                // Keep whatever screen is open.
                return class_310.method_1551().field_1755;
            });
        }
    }

    /** The team ids queued in the harness properties, without any '#' or '@' suffix. */
    private static List<String> queued() {
        var ids = new ArrayList<String>();
        for (var property : new String[] {"slate.autoScreens", "slate.autoWorldScreens"}) {
            for (var entry : System.getProperty(property, "").split(",")) {
                var id = entry.trim();
                var hash = id.indexOf('#');
                if (hash >= 0) id = id.substring(0, hash);
                var at = id.lastIndexOf('@');
                // Only an '@' after the first character is cut, so an id starting with '@' stays
                // whole.
                if (at > 0) id = id.substring(0, at);
                if (id.startsWith(PREFIX)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /**
     * @param arg the part of the id after '=', or empty
     */
    @Nullable
    private static Runnable action(String verb, String arg) {
        return switch (verb) {
            case "pin" -> () -> {
                var r = recipeOf(arg);
                if (r != null) {
                    TeamPinsClient.pinRecipe(r);
                }
            };
            // A pin as if by another member, without a second account.
            case "fakepin" -> () -> fakePin(arg);
            case "pintree" -> () -> TeamTrees.press();
            case "page" -> () -> EmiScreenManager.focusSidebarType(SidebarType.TEAM);
            case "favorites" -> () -> EmiScreenManager.focusSidebarType(SidebarType.FAVORITES);
            case "hover" -> () -> {
                // A bad or missing number becomes 0, the first stack.
                var at = stackAt(number(arg));
                if (at != null) pointAt(at[0], at[1]);
            };
            // A right click on the n-th stack of the left panel.
            case "menu" -> () -> menu(number(arg));
            // The team menu of the n-th favourite.
            case "favmenu" -> () -> favoriteMenu(number(arg));
            case "check" -> TeamSelfCheck::run;
            // The cursor on the pin button last drawn.
            case "hoverpin" -> () -> {
                if (PinButton.lastX >= 0) pointAt(PinButton.lastX, PinButton.lastY);
            };
            case "clear" -> TeamShots::clear;
            case "log" -> TeamShots::log;
            default -> null;
        };
    }

    private static void tick() {
        if (!EmiReloadManager.isLoaded()) {
            ready = 0;
            return;
        }
        // A different wait from the pins client: four ticks here against three there, so giving
        // runs first.
        if (ready < 4) {
            // Wait a few ticks after EMI has loaded.
            ready++;
            return;
        }
        if (PENDING.isEmpty()) {
            return;
        }
        // Actions queued while these run wait for the next tick.
        var due = new ArrayList<>(PENDING);
        // Cleared before running, so an action that queues another does not change the list being
        // run.
        PENDING.clear();
        for (var action : due) {
            action.run();
        }
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Nullable
    private static EmiRecipe recipeOf(String item) {
        class_2960 id = class_2960.method_12829(item.trim());
        class_1792 found = id == null ? null : class_7923.field_41178.method_17966(id).orElse(null);
        if (found == null) {
            SlateCrafting.LOGGER.warn("[Slate Crafting] harness: no such item: {}", item);
            return null;
        }
        var stack = EmiStack.of(found);
        // The recipe EMI's recipe tree has chosen for it, if any.
        var preferred = BoM.getRecipe(stack);
        if (preferred != null) {
            return preferred;
        }
        // Otherwise a crafting-table recipe, or else the first recipe that makes it.
        EmiRecipe first = null;
        for (var r : EmiApi.getRecipeManager().getRecipesByOutput(stack)) {
            // Recipes with no id, no outputs, or whose first output is not the item are skipped,
            // so pinning always names this item's recipe.
            if (r.getId() == null || r.getOutputs().isEmpty() || !r.getOutputs().get(0).isEqual(stack)) {
                continue;
            }
            // The first crafting-table recipe returns at once, even if another recipe came
            // earlier.
            if (r.getCategory() == VanillaEmiRecipeCategories.CRAFTING) {
                return r;
            }
            if (first == null) {
                first = r;
            }
        }
        if (first == null) {
            SlateCrafting.LOGGER.warn("[Slate Crafting] harness: nothing makes {}", item);
        }
        return first;
    }

    /** Asks to take off every pin of the team. */
    private static void clear() {
        // Copied because answers remove pins from the live collection.
        var pins = new ArrayList<>(TeamPinsClient.pins());
        for (var pin : pins) {
            TeamPinsClient.ask("unpin", pin.id, new byte[0], 0, null);
        }
        SlateCrafting.LOGGER.info("[Slate Crafting] harness: {} pin(s) of the team taken off", pins.size());
    }

    /** Pins a recipe on the integrated server as if by another player named "Alex". */
    private static void fakePin(String item) {
        var recipe = recipeOf(item);
        class_310 mc = class_310.method_1551();
        class_1132 server = mc.method_1576();
        // Needs an integrated server and a player; on a remote server the shot only warns.
        if (recipe == null || recipe.getId() == null || server == null || mc.field_1724 == null) {
            SlateCrafting.LOGGER.warn("[Slate Crafting] harness: fakepin needs a world of this game's own and a recipe of {}", item);
            return;
        }
        UUID player = mc.field_1724.method_5667();
        var id = recipe.getId().toString();
        // Run on the server thread, which owns the pin state, and logged with what the server
        // answered.
        server.execute(() -> SlateCrafting.LOGGER.info("[Slate Crafting] harness: Alex pins {}: {}", id,
                TeamPinsServer.devPin(player, id, "Alex")));
    }

    @Nullable
    private static int[] stackAt(int n) {
        var panel = EmiScreenManager.getPanelFor(SidebarSide.LEFT);
        // Only slots of the current page count; an index past it gives nothing.
        if (panel == null || panel.space == null || n < 0 || n >= panel.space.pageSize) {
            return null;
        }
        // Plus 9 aims near the middle of the slot, away from its edge.
        return new int[] {panel.space.getRawX(n) + 9, panel.space.getRawY(n) + 9};
    }

    private static void menu(int n) {
        var at = stackAt(n);
        if (at == null) {
            return;
        }
        pointAt(at[0], at[1]);
        // A right-button press and release.
        EmiScreenManager.mouseClicked(at[0], at[1], 1);
        EmiScreenManager.mouseReleased(at[0], at[1], 1);
    }

    /** Moves the mouse cursor to these gui-scaled coordinates. */
    private static void pointAt(int x, int y) {
        class_310 mc = class_310.method_1551();
        // Window pixels per gui unit; with a window 1920 wide and a scaled width of 480 the factor
        // is 4, so gui x 10 becomes pixel 40.
        var scale = (double) mc.method_22683().method_4480() / mc.method_22683().method_4486();
        ((MouseHandlerAccessor) mc.field_1729).slate$setXpos(x * scale);
        ((MouseHandlerAccessor) mc.field_1729).slate$setYpos(y * scale);
    }

    private static void favoriteMenu(int n) {
        var at = stackAt(n);
        // The slot index is assumed to be the favourite index, so the left panel must show
        // favourites from their first page.
        if (at == null || n >= EmiFavorites.favorites.size()) {
            return;
        }
        pointAt(at[0], at[1]);
        EmiFavorite fav = EmiFavorites.favorites.get(n);
        TeamMenus.favorite(fav, at[0], at[1]);
    }

    private static void log() {
        var pins = new ArrayList<String>();
        for (var pin : TeamPinsClient.pins()) {
            pins.add(pin.kind + " " + pin.recipe + " by " + pin.byName);
        }
        var favorites = new ArrayList<String>();
        for (var fav : EmiFavorites.favorites) {
            EmiIngredient stack = fav.getStack();
            // An empty stack logs "?"; otherwise the first stack's id stands for the favourite.
            favorites.add((stack.isEmpty() ? "?" : stack.getEmiStacks().get(0).getId().toString())
                    + (fav.getRecipe() == null || fav.getRecipe().getId() == null
                    ? "" : " (" + fav.getRecipe().getId() + ')'));
        }
        SlateCrafting.LOGGER.info("[Slate Crafting] harness: team {} of world {}: {} pin(s) {}; the Team page shows {}; favourites {}; quick access has {} of the team's tree(s)",
                TeamPinsClient.team(), TeamPinsClient.world(), pins.size(), pins,
                TeamPage.stacks().size(), favorites, TeamTrees.quick().size());
    }

    private TeamShots() {}
}
