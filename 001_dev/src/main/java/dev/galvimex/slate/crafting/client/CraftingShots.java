package dev.galvimex.slate.crafting.client;

import dev.emi.emi.api.EmiApi;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.handler.EmiCraftContext;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.bom.BoM;
import dev.emi.emi.config.SidebarType;
import dev.emi.emi.platform.EmiClient;
import dev.emi.emi.registry.EmiRecipeFiller;
import dev.emi.emi.runtime.EmiFavorites;
import dev.emi.emi.runtime.EmiReloadManager;
import dev.emi.emi.runtime.EmiSidebars;
import dev.emi.emi.screen.ConfigScreen;
import dev.emi.emi.screen.EmiScreenManager;
import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.crafting.SlateCrafting;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.class_1132;
import net.minecraft.class_1792;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3908;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_490;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Screenshot jobs for slate-crafting, active only when {@code slate.autoScreens} is set or
 * {@code slate.autoWorld} is true.
 *
 * <p>Registers screen factories for {@code slate_crafting:inventory}, {@code slate_crafting:config}
 * and {@code slate_crafting:crafting_table}, and one factory per queued id of the form
 * {@code slate_crafting:<verb>/<arg>} with the verbs {@code recipes}, {@code uses}, {@code tree},
 * {@code fill}, {@code favorite}, {@code search}, {@code click}, {@code rclick} and {@code key}.
 * These actions run once EMI has finished loading, after favorites, history, the recipe tree and
 * the search have been cleared once.
 */
public final class CraftingShots {
    /**
     * Every key in the screen factory map starts with this prefix, and the verb and argument are
     * read only from what follows it.
     */
    private static final String PREFIX = "slate_crafting:";

    /**
     * Actions that arrived before EMI finished loading, or while others were still waiting. They
     * run in arrival order on the next tick where EMI is loaded.
     */
    private static final List<Runnable> PENDING = new ArrayList<>();
    /**
     * Set once clearOnce has wiped EMI's state. It is never reset, so the wipe happens only once
     * per run.
     */
    private static boolean cleared;

    public static void init() {
        // The harness stays off unless some screens are queued or autoWorld is true. In that case
        // no tick hook or factory is registered.
        if (System.getProperty("slate.autoScreens") == null
                && !Boolean.getBoolean("slate.autoWorld")) {
            return;
        }

        SlateEvents.CLIENT_TICK_END.register(CraftingShots::tick);

        screen("inventory", parent -> {
            class_310 mc = class_310.method_1551();
            return mc.field_1724 == null ? parent : new class_490(mc.field_1724);
        });
        screen("config", parent -> new ConfigScreen(parent));
        screen("crafting_table", parent -> {
            openCraftingTable();
            return parent;
        });

        // One factory per queued id.
        Set<String> ids = new LinkedHashSet<>(queued());
        for (String id : ids) {
            // Every id from queued() starts with PREFIX, so cutting at its length is safe. For
            // example, "slate_crafting:search/stone" leaves "search/stone".
            String rest = id.substring(PREFIX.length());
            int slash = rest.indexOf('/');
            // Only the first slash splits the id, so the argument may itself contain slashes, for
            // example "minecraft:stone" or "0.5x0.5".
            if (slash < 0) continue; // malformed
            Runnable action = action(rest.substring(0, slash), rest.substring(slash + 1));
            if (action == null) {
                SlateCrafting.LOGGER.warn("[Slate Crafting] harness: no such shot: {}", id);
                continue;
            }
            // The factory does not open a screen. It schedules the action and returns the screen
            // already open, leaving the current view in place.
            CoreActions.SCREEN_FACTORIES.put(id, ignored -> {
                whenLoaded(id, action);
                return class_310.method_1551().field_1755;
            });
        }
    }

    private static void screen(String name, Function<class_437, class_437> factory) {
        CoreActions.SCREEN_FACTORIES.put(PREFIX + name, factory);
    }

    /** This mod's ids queued in either property, without their '#' and '@' suffixes. */
    private static List<String> queued() {
        List<String> ids = new ArrayList<>();
        for (String property : new String[] {"slate.autoScreens", "slate.autoWorldScreens"}) {
            // A missing property gives "", which splits into one empty entry. That entry lacks the
            // prefix and is dropped.
            for (String entry : System.getProperty(property, "").split(",")) {
                String id = entry.trim();
                // Anything from the first '#' onward is cut off.
                int hash = id.indexOf('#');
                if (hash >= 0) {
                    id = id.substring(0, hash);
                }
                // The id is cut at the last '@' only if it is past the first character. This means
                // an id that starts with '@' keeps it.
                int at = id.lastIndexOf('@');
                if (at > 0) {
                    id = id.substring(0, at);
                }
                if (id.startsWith(PREFIX)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    @Nullable
    private static Runnable action(String verb, String arg) {
        // An unknown verb gives null, and init logs it and skips it. The argument is parsed when
        // the action runs, not when it is registered.
        return switch (verb) {
            case "search" -> () -> EmiApi.setSearchText(arg);
            case "recipes" -> () -> {
                EmiStack stack = stack(arg);
                if (stack != null) {
                    EmiApi.displayRecipes(stack);
                }
            };
            case "uses" -> () -> {
                EmiStack stack = stack(arg);
                if (stack != null) {
                    EmiApi.displayUses(stack);
                }
            };
            case "tree" -> () -> tree(arg);
            case "fill" -> () -> fill(arg);
            case "favorite" -> () -> {
                EmiStack stack = stack(arg);
                if (stack == null) {
                    return;
                }
                EmiFavorites.addFavorite(stack);
                EmiScreenManager.repopulatePanels(SidebarType.FAVORITES);
            };
            case "click" -> () -> press(arg, 0);
            case "rclick" -> () -> press(arg, 1);
            case "key" -> () -> key(arg);
            default -> null;
        };
    }

    private static @Nullable EmiStack stack(String item) {
        // An id that cannot be parsed or is not registered gives null after a warning, so the
        // caller does nothing.
        class_2960 id = class_2960.method_12829(item.trim());
        class_1792 found = id == null ? null
                : class_7923.field_41178.method_17966(id).orElse(null);
        if (found == null) {
            SlateCrafting.LOGGER.warn("[Slate Crafting] harness: no such item: {}", item);
            return null;
        }
        return EmiStack.of(found);
    }

    /** The recipes returning {@code stack}: the recipe chosen in the BoM first, then the rest
     *  from the recipe manager. */
    private static List<EmiRecipe> recipesOf(EmiStack stack) {
        List<EmiRecipe> recipes = new ArrayList<>();
        EmiRecipe preferred = BoM.getRecipe(stack);
        if (preferred != null) {
            recipes.add(preferred);
        }
        for (EmiRecipe recipe : EmiApi.getRecipeManager().getRecipesByOutput(stack)) {
            // The preferred recipe is skipped here so it is not listed twice. Recipes whose
            // outputs do not include a stack equal to the target are also left out.
            if (recipe != preferred && recipe.getOutputs().stream().anyMatch(s -> s.isEqual(stack))) {
                recipes.add(recipe);
            }
        }
        return recipes;
    }

    private static void tree(String item) {
        EmiStack stack = stack(item);
        if (stack == null) {
            return;
        }
        List<EmiRecipe> recipes = recipesOf(stack);
        if (recipes.isEmpty()) {
            SlateCrafting.LOGGER.warn("[Slate Crafting] harness: nothing makes {}", item);
            return;
        }
        // The goal is the recipe chosen in the BoM if there is one, otherwise the recipe manager's
        // first.
        BoM.setGoal(recipes.get(0));
        EmiApi.viewRecipeTree();
    }

    /** Fills the first fillable recipe of {@code item} into the open container through EMI's own
     *  fill path: the server fills it by packet when EMI is on a server, otherwise the client
     *  clicks the slots. */
    private static void fill(String item) {
        EmiStack stack = stack(item);
        // The container is read before the stack check, but it is only used once both are present.
        var container = EmiApi.getHandledScreen();
        if (stack == null) {
            return;
        }
        if (container == null) {
            SlateCrafting.LOGGER.warn("[Slate Crafting] harness: fill/{} needs an open container", item);
            return;
        }
        for (EmiRecipe recipe : recipesOf(stack)) {
            // Recipes no handler accepts for this container are skipped. Only the first accepted
            // recipe is tried, even if that fill then fails.
            if (EmiRecipeFiller.getFirstValidHandler(recipe, container) == null) {
                continue;
            }
            boolean filled = EmiRecipeFiller.performFill(recipe, container,
                    EmiCraftContext.Type.FILL_BUTTON, EmiCraftContext.Destination.NONE, 1);
            SlateCrafting.LOGGER.info("[Slate Crafting] harness: fill {} ({}) into {}: {}, {}",
                    item, recipe.getId(), container.getClass().getSimpleName(),
                    filled ? "done" : "not possible (are the ingredients there?)",
                    EmiClient.onServer ? "the server fills it (packet)" : "the client fills it (clicks)");
            return;
        }
        SlateCrafting.LOGGER.warn("[Slate Crafting] harness: no recipe of {} can be filled into {}",
                item, container.getClass().getSimpleName());
    }

    /** Clicks at {@code at}, given as fractions of the scaled window size like {@code 0.5x0.5}. */
    private static void press(String at, int button) {
        class_310 mc = class_310.method_1551();
        // "0.25x0.75" on a 400x300 scaled window clicks at (100, 225). Input with anything other
        // than exactly one 'x' is ignored.
        String[] xy = at.trim().split("x");
        if (mc.field_1755 == null || xy.length != 2) return;
        double x;
        double y;
        try {
            x = Double.parseDouble(xy[0]) * mc.method_22683().method_4486();
            y = Double.parseDouble(xy[1]) * mc.method_22683().method_4502();
        } catch (NumberFormatException e) {
            SlateCrafting.LOGGER.warn("[Slate Crafting] harness: not a place on the screen: {}", at);
            return;
        }
        // On container screens EMI gets the press and release first; the screen gets what EMI
        // doesn't take.
        if (!(mc.field_1755 instanceof class_465)
                || !EmiScreenManager.mouseClicked(x, y, button)) {
            mc.field_1755.method_25402(x, y, button);
        }
        // The screen is read again after the press. If the press closed it, no release is sent.
        if (mc.field_1755 == null) return; // the click closed the screen
        if (!(mc.field_1755 instanceof class_465)
                || !EmiScreenManager.mouseReleased(x, y, button)) {
            mc.field_1755.method_25406(x, y, button);
        }
    }

    private static void key(String code) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1755 == null) return;
        int key;
        try {
            key = Integer.parseInt(code.trim());
        } catch (NumberFormatException e) {
            SlateCrafting.LOGGER.warn("[Slate Crafting] harness: not a key code: {}", code);
            return;
        }
        // Same order as press(): EMI first on container screens.
        if (!(mc.field_1755 instanceof class_465)
                || !EmiScreenManager.keyPressed(key, 0, 0)) {
            mc.field_1755.method_25404(key, 0, 0);
        }
    }

    /** Places a crafting table in front of the player in the integrated server's world, if none
     *  is there, and opens it. */
    private static void openCraftingTable() {
        class_310 mc = class_310.method_1551();
        class_1132 server = mc.method_1576();
        if (server == null || mc.field_1724 == null) {
            SlateCrafting.LOGGER.warn("[Slate Crafting] harness: crafting_table needs a world of this game's own (-PautoWorld=true)");
            return;
        }
        UUID who = mc.field_1724.method_5667();
        // The world is changed and the menu opened on the server thread. The player is looked up
        // by UUID there, because the client player object is not the server's.
        server.execute(() -> {
            class_3222 player = server.method_3760().method_14602(who);
            if (player == null) {
                return;
            }
            class_3218 level = player.method_51469();
            // The block is placed next to the player's feet, on the side the player faces.
            class_2338 pos = player.method_24515().method_10093(player.method_5735());
            // An existing crafting table is reused, and anything else in that spot is replaced.
            if (!level.method_8320(pos).method_27852(class_2246.field_9980)) {
                level.method_8501(pos, class_2246.field_9980.method_9564());
            }
            class_3908 provider = level.method_8320(pos).method_26196(level, pos);
            if (provider != null) {
                player.method_17355(provider);
            }
        });
    }

    /**
     * The action is wrapped so a failure is logged with its id. Without this, a throw from a
     * factory or tick would abort it and, in tick, drop the remaining due actions.
     */
    private static void whenLoaded(String id, Runnable action) {
        Runnable safe = () -> {
            // A failing action is logged instead of thrown.
            try {
                action.run();
            } catch (RuntimeException e) {
                SlateCrafting.LOGGER.error("[Slate Crafting] harness: {} failed", id, e);
            }
        };

        // Run now only when EMI is loaded and nothing is waiting; otherwise queue it behind the
        // waiting actions for the next loaded tick.
        if (EmiReloadManager.isLoaded() && PENDING.isEmpty()) {
            clearOnce();
            safe.run();
        } else {
            PENDING.add(safe);
        }
    }

    private static void tick() {
        if (!EmiReloadManager.isLoaded()) {
            return;
        }
        clearOnce();

        if (PENDING.isEmpty()) {
            return;
        }
        // PENDING is copied and then cleared before running, so an action that queues another adds
        // it for a later tick instead of changing the list being iterated.
        List<Runnable> due = new ArrayList<>(PENDING);
        PENDING.clear();
        for (Runnable action : due) {
            action.run();
        }
    }

    private static void clearOnce() {
        if (cleared) {
            return;
        }
        cleared = true;

        // Start from empty favorites, history, recipe tree and search.
        EmiFavorites.favorites.clear();
        EmiSidebars.lookupHistory.clear();
        EmiSidebars.craftHistory.clear();
        BoM.tree = null;
        EmiApi.setSearchText("");
        EmiScreenManager.repopulatePanels(SidebarType.FAVORITES);
    }

    private CraftingShots() {
    }
}
