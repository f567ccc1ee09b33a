package dev.galvimex.slate.crafting.team.client;

import dev.emi.emi.api.EmiApi;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.bom.BoM;
import dev.emi.emi.config.SidebarType;
import dev.emi.emi.runtime.EmiFavorites;
import dev.emi.emi.runtime.EmiReloadManager;
import dev.emi.emi.screen.EmiScreenManager;
import dev.galvimex.slate.core.config.JsonConfig;
import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.core.net.SlateNetwork;
import dev.galvimex.slate.core.widget.SlateToasts;
import dev.galvimex.slate.crafting.SlateCrafting;
import dev.galvimex.slate.crafting.team.Pin;
import dev.galvimex.slate.crafting.team.TeamPinsNet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;

/**
 * The team's pins as this client sees them, the requests sent to the server about them, and the
 * favourites that pinned recipes are given as.
 */
public final class TeamPinsClient {
    private static String world = "";
    @Nullable
    private static UUID team;
    private static final Map<String, Pin> PINS = new LinkedHashMap<>();

    /** Bumped whenever the pins or the loaded recipes change. */
    private static int version;

    /**
     * Which pinned recipes were already given to the favourites. Under the harness it is kept in
     * memory only; otherwise it is saved whenever this client leaves a world.
     */
    private static GivenOnce given = new GivenOnce(null);
    private static boolean givenPending;
    private static int loadedTicks;
    private static int generation = -1;

    private static int nextRequest = 1;
    private static final Map<Integer, Consumer<Boolean>> WAITING = new HashMap<>();

    /** Pins by other members since the last batch, to name them in toasts. */
    private static final List<Pin> FRESH = new ArrayList<>();
    /**
     * Recipes that came with a sync rather than with a new pin, counted into one toast instead of
     * one toast each.
     */
    private static final Set<String> SYNCED = new HashSet<>();

    public static void init() {
        // Under the harness, what was given is kept in memory only.
        boolean harness = System.getProperty("slate.autoScreens") != null
                || Boolean.getBoolean("slate.autoWorld");
        given = new GivenOnce(harness ? null : JsonConfig.dir().resolve("crafting-team.json"));
        given.load();
        SlateEvents.CLIENT_TICK_END.register(TeamPinsClient::tick);
        SlateEvents.CLIENT_LEFT_SERVER.register(TeamPinsClient::left);
        TeamShots.init();
    }

    public static boolean active() {
        return team != null;
    }

    /** The open world's team, or null. */
    @Nullable
    public static UUID team() {
        return team;
    }

    public static String world() {
        return world;
    }

    public static Collection<Pin> pins() {
        return PINS.values();
    }

    @Nullable
    public static Pin pin(String id) {
        return PINS.get(id);
    }

    public static int version() {
        return version;
    }

    static UUID self() {
        return class_310.method_1551().method_1548().method_44717();
    }

    /** The team's look, or a plain one when the teams code cannot be linked. */
    static TeamsView.Look look() {
        try {
            return TeamsView.look(team);
        } catch (LinkageError e) {
            // The fallback name is empty and the colour is an opaque orange.
            return new TeamsView.Look("", 0xFFD9805E);
        }
    }

    /** Whether this player may take the pin off: their own pin, or any as an officer of the team. */
    public static boolean mayUnpin(Pin pin) {
        if (pin.by.equals(self())) {
            return true;
        }
        try {
            // Checked only after the own-pin test, so a player can always take off their own pins
            // even when the teams code cannot be linked.
            return TeamsView.officer(team);
        } catch (LinkageError e) {
            return false;
        }
    }

    /** The pin of this recipe this client knows of, or null. */
    @Nullable
    public static Pin recipePin(@Nullable EmiRecipe recipe) {
        if (recipe == null || recipe.getId() == null) return null;
        var id = recipe.getId().toString();
        for (var pin : PINS.values()) {
            if (!pin.isTree() && pin.recipe.equals(id)) {
                return pin;
            }
        }
        return null;
    }

    /** The loaded recipe a pin names, or null if this game does not know how to make it. */
    @Nullable
    static EmiRecipe recipe(String id) {
        class_2960 key = class_2960.method_12829(id);
        return key == null || !EmiReloadManager.isLoaded() ? null : EmiApi.getRecipeManager().getRecipe(key);
    }

    /** The server's word that the team or the world has (re)started; all known pins are dropped. */
    public static void onReset(TeamPinsNet.Reset p) {
        var now = parse(p.team());
        // Computed before the fields are overwritten; a new team or a new world id both count as
        // another team for the page.
        var other = !Objects.equals(now, team) || !p.world().equals(world);
        world = p.world();
        team = now;
        // A reset keeps no pins, not even those of the same team; the server sends them again with
        // a put.
        PINS.clear();
        FRESH.clear();
        SYNCED.clear();
        changed();
        TeamPage.teamChanged(other);
    }

    public static void onPut(TeamPinsNet.Put p) {
        var team = TeamPinsClient.team;
        if (team == null) {
            return;
        }
        // A put that does not decode is dropped whole, without bumping the version.
        var pins = JsonWire.decode(p.pins(), Pin[].class);
        if (pins == null) {
            return;
        }
        var me = self();
        for (var pin : pins) {
            // Pins that fail their own sanitize are neither stored nor announced.
            if (pin != null && pin.sanitize()) {
                // Keyed by id, so a pin sent again replaces the known one instead of adding a
                // second.
                PINS.put(pin.id, pin);
                if (p.sync()) {
                    SYNCED.add(pin.recipe);
                } else if (!pin.by.equals(me)) {
                    // Your own pins are not news.
                    FRESH.add(pin);
                }
            }
        }
        // Favourites are given on a later tick, when EMI has its recipes, not here while the
        // packet is handled.
        givenPending = true;
        changed();
    }

    public static void onGone(TeamPinsNet.Gone p) {
        if (PINS.remove(p.id()) != null) {
            changed();
        }
    }

    public static void onAnswer(TeamPinsNet.Answer p) {
        // Removed before the callback runs, so each request is answered at most once.
        var then = WAITING.remove(p.request());
        if (then != null) {
            then.accept(p.ok());
        }
        if (!p.ok()) {
            // The reason key is built from the server's code; any refusal shows a toast even when
            // a callback took the answer.
            SlateToasts.show(class_2561.method_43471("slate_crafting.team.refused"),
                    class_2561.method_43471("slate_crafting.team.refused." + p.code()), Icon.WARNING);
        }
    }

    private static void changed() {
        version++;
        TeamPage.changed();
    }

    /** Asks the server to pin this recipe for the team. */
    public static void pinRecipe(EmiRecipe recipe) {
        if (recipe.getId() == null) {
            return;
        }
        ask("pin_recipe", recipe.getId().toString(), new byte[0], 0, null);
    }

    /**
     * Asks the server to take this pin off; refused here already when it is not this player's to
     * remove.
     */
    public static void unpin(Pin pin) {
        if (!mayUnpin(pin)) {
            SlateToasts.show(class_2561.method_43471("slate_crafting.team.refused"),
                    class_2561.method_43471("slate_crafting.team.refused.not_yours"), Icon.WARNING);
            return;
        }
        ask("unpin", pin.id, new byte[0], 0, null);
    }

    /** A request to the server; {@code then} hears whether it was accepted. */
    static void ask(String op, String subject, byte[] tree, int steps, @Nullable Consumer<Boolean> then) {
        var team = TeamPinsClient.team;
        if (team == null) {
            return;
        }
        // Ids only grow within a session; without a callback nothing is kept for the answer.
        var request = nextRequest++;
        if (then != null) {
            WAITING.put(request, then);
        }
        SlateNetwork.get().sendToServer(new TeamPinsNet.Ask(request, op, team.toString(), subject, tree, steps));
    }

    // ---- the favourites -------------------------------------------------------------------------

    private static void tick() {
        TeamPage.tick();
        // Any reload of EMI starts the count again, so giving waits until the reload has settled.
        if (!EmiReloadManager.isLoaded()) {
            loadedTicks = 0;
            return;
        }
        // Wait a few ticks after EMI has loaded its recipes.
        if (loadedTicks < 3) {
            loadedTicks++;
            return;
        }
        // Starts at -1, so the first loaded look always counts as a change.
        if (generation != BoM.generation) {
            // EMI's recipe tree has changed since the last look.
            generation = BoM.generation;
            givenPending = true;
            changed();
        }
        // The flag is kept while there is no team, so giving happens once a team is known.
        if (givenPending && team != null) {
            givenPending = false;
            give();
        }
    }

    private static void give() {
        // What was given is tracked per world and team, so the same recipe pinned in another world
        // is given again there.
        var key = GivenOnce.key(world, String.valueOf(team));
        // The pinned recipes this game still knows.
        var known = new LinkedHashMap<String, EmiRecipe>();
        for (var pin : PINS.values()) {
            // Trees do not become favourites.
            if (pin.isTree()) {
                continue;
            }
            var recipe = recipe(pin.recipe);
            if (recipe != null && !recipe.getOutputs().isEmpty()) {
                // Two pins of one recipe give one favourite.
                known.putIfAbsent(pin.recipe, recipe);
            }
        }
        var added = new ArrayList<String>();
        // Only recipes not yet given under this key come back, so a favourite the player removed
        // is not put back on the next look.
        for (var id : given.due(key, known.keySet())) {
            var recipe = known.get(id);
            // Skip recipes already among the favourites.
            if (favorite(recipe)) {
                continue;
            }
            EmiFavorites.addFavorite(recipe.getOutputs().get(0), recipe);
            added.add(id);
        }
        // Saved even when nothing was added, since due may have recorded the ids.
        given.save();
        if (!added.isEmpty()) {
            EmiScreenManager.repopulatePanels(SidebarType.FAVORITES);
            SlateCrafting.LOGGER.info("[Slate Crafting] team pins: {} given to the favourites: {}",
                    added.size(), added);
        }
        tell(added);
    }

    private static boolean favorite(EmiRecipe recipe) {
        for (var fav : EmiFavorites.favorites) {
            // By identity: a recipe object from another EMI reload is not matched.
            if (fav.getRecipe() == recipe) {
                return true;
            }
        }
        return false;
    }

    private static void tell(List<String> added) {
        var told = 0;
        for (var pin : FRESH) {
            // Pins taken off again before the batch are not announced.
            if (!PINS.containsKey(pin.id)) continue;
            // At most three toasts by name per batch.
            if (++told > 3) {
                continue;
            }
            var mine = !pin.isTree() && added.contains(pin.recipe);
            class_2561 what = pin.isTree() ? TeamTrees.name(pin) : name(pin);
            var title = class_2561.method_43469("slate_crafting.team.toast.pinned", pin.byName);
            var body = mine ? class_2561.method_43469("slate_crafting.team.toast.favourite", what) : what;
            SlateToasts.show(title, body, Icon.PIN);
        }
        FRESH.clear();
        int synced = 0;
        for (var r : added) {
            // Only recipes that were actually given count into the sync toast; synced ones already
            // favourite are left out.
            if (SYNCED.contains(r)) synced++;
        }
        SYNCED.clear();
        if (synced > 0) {
            SlateToasts.show(class_2561.method_43471("slate_crafting.team.toast.given_title"),
                    class_2561.method_43469(synced == 1 ? "slate_crafting.team.toast.given.one"
                            : "slate_crafting.team.toast.given", synced), Icon.PIN);
        }
    }

    /** What the pin's output is called, or the recipe id if the recipe is not loaded. */
    static class_2561 name(Pin pin) {
        var recipe = recipe(pin.recipe);
        return recipe == null || recipe.getOutputs().isEmpty()
                ? class_2561.method_43470(pin.recipe)
                : recipe.getOutputs().get(0).getName();
    }

    private static void left() {
        world = "";
        team = null;
        PINS.clear();
        FRESH.clear();
        SYNCED.clear();
        WAITING.clear();
        givenPending = false;
        changed();
        TeamPage.teamChanged(true);
        TeamTrees.forget();
        // Saved on leaving even under the harness, where the path is null.
        given.save();
    }

    @Nullable
    private static UUID parse(String id) {
        // A blank or malformed team id from the server means no team.
        if (id == null || id.isBlank()) return null;
        try {
            return UUID.fromString(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static GivenOnce given() {
        return given;
    }

    private TeamPinsClient() {}
}
