package dev.galvimex.slate.crafting.tree;

import dev.emi.emi.api.EmiApi;
import dev.emi.emi.api.recipe.EmiPlayerInventory;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.bom.BoM;
import dev.emi.emi.bom.MaterialTree;
import dev.emi.emi.config.SidebarType;
import dev.emi.emi.runtime.EmiFavorites;
import dev.emi.emi.runtime.EmiReloadManager;
import dev.emi.emi.screen.EmiScreenManager;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.widget.SlateToasts;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_465;

import org.jetbrains.annotations.Nullable;

/** The facade EMI and Slate both call. */
public final class Trees {
    /** How often the inventory is re-read, in milliseconds. */
    private static final int LOOK_EVERY = 250;

    /** The store writes once it has been quiet this long. */
    private static final int WRITE_AFTER = 1500;

    private static TreeStore store;
    /** The session in {@link BoM#tree}, when the tree there was adopted by ours. */
    @Nullable private static TreeEntry shown;
    private static int generation = -1;

    /** Cached inventory; `inventoryVersion` moves only on change. */
    @Nullable private static EmiPlayerInventory inventory;
    private static int inventoryVersion;
    private static long lookedAt;
    private static long lookSoonUntil;

    /** What sync() last looked at, so repeated reads do not look again. */
    private static int seenInventory = -1;
    @Nullable private static TreeSession seenSession;
    @Nullable private static class_465<?> seenContainer;
    private static long seenCelebrated;

    private static long dirtySince;

    private Trees() {}

    public static TreeStore store() {
        if (store == null) {
            // The test harness must not read, and must not write, the developer's real
            // planner files — autoScreens always; autoWorld unless it asks to keep them
            boolean harness = (System.getProperty("slate.autoScreens") != null
                    || Boolean.getBoolean("slate.autoWorld"))
                    && !Boolean.getBoolean("slate.crafting.keepTrees");
            store = new TreeStore(harness ? null : TreeStore.defaultFile());
            store.load();
        }
        return store;
    }

    // ── The session EMI and the screen share ─────────────────────────────────

    /**
     * The session currently in {@link BoM#tree}, adopting EMI's when there is one EMI
     * built and starting a fresh one growing when there is not.
     */
    @Nullable
    public static TreeSession active() {
        reloaded();
        MaterialTree tree = BoM.tree;
        if (tree == null) {
            if (shown != null) {
                shown = null;
                store().shown = null;
                store().touch();
            }
            return null;
        }
        // The tree we already show
        if (shown != null && shown.session != null && shown.session.tree == tree) {
            return shown.session;
        }
        for (TreeEntry e : store().all()) {
            if (e.session != null && e.session.tree == tree) return take(e);
        }
        // There is a tree and we do not know it: EMI built it
        TreeEntry e = store().create();
        e.adopt(new TreeSession(tree, new TreeMarks()).grown());
        e.write();
        store().trimRecent(e);
        return take(e);
    }

    private static TreeSession take(TreeEntry e) {
        shown = e;
        e.lastUsed = System.currentTimeMillis();
        store().shown = e.id;
        store().touch();
        // Clearing seenSession makes the next sync() look again instead of reusing another tree's
        // numbers.
        seenSession = null;
        return e.session;
    }

    /** The entry behind {@link BoM#tree}, adopting it, or null with no tree. */
    @Nullable
    public static TreeEntry shown() {
        return active() == null ? null : shown;
    }

    /** Show a stored tree by putting its session into EMI. */
    public static boolean show(TreeEntry entry) {
        active();
        // Keep the tree we leave — what you were crafting is not erased by looking at another
        if (shown != null) shown.write();
        TreeSession s = entry.session();
        if (s == null) return false;
        BoM.tree = s.tree;
        BoM.craftingMode = false;
        take(entry);
        synthetic();
        return true;
    }

    /** Grow a tree toward a recipe, on the interface EMI is running. */
    public static TreeSession start(EmiRecipe recipe) {
        active();
        if (shown != null) shown.write();
        BoM.setGoal(recipe);
        synthetic();
        return active();
    }

    /**
     * The recently used tree for this goal, saved first: open the screen twice and the
     * second open is the tree you built, not a second empty one
     */
    @Nullable
    static TreeEntry of(EmiRecipe recipe) {
        if (recipe.getId() == null) return null;
        String id = recipe.getId().toString();
        TreeEntry recent = null;
        for (TreeEntry e : store().all()) {
            // Live entries read the goal from the session; unloaded ones read it from their stored
            // JSON without rebuilding.
            String goal = e.session != null
                    ? e.session.tree.goal.recipe != null && e.session.tree.goal.recipe.getId() != null
                            ? e.session.tree.goal.recipe.getId().toString() : null
                    : TreeCodec.goalRecipe(e.json);
            if (!id.equals(goal)) continue;
            // A saved tree wins outright; otherwise the most recently used matching entry is
            // returned.
            if (e.saved) return e;
            if (recent == null || e.lastUsed > recent.lastUsed) recent = e;
        }
        return recent;
    }

    /** Close it for real — EMI forgets too. */
    public static void clear() {
        TreeEntry was = shown();
        BoM.tree = null;
        BoM.craftingMode = false;
        shown = null;
        store().shown = null;
        // Only unsaved trees are dropped on close; saved ones stay in the store.
        if (was != null && !was.saved) store().remove(was);
        store().touch();
        synthetic();
    }

    /** The star: keeps the tree apart from the ones that come and go. */
    public static void save(TreeEntry entry, boolean saved) {
        if (entry.saved == saved) return;
        entry.saved = saved;
        // Saving and pinning move together, so a starred tree appears in the quick row.
        entry.pinned = saved;
        entry.write();
        store().trimRecent(shown);
        store().touch();
        store().save();
    }

    public static void delete(TreeEntry entry) {
        // Clearing first resets BoM and the shown pointer before the entry leaves the store.
        if (entry == shown) clear();
        store().remove(entry);
        store().save();
    }

    // ── Bridge plumbing ──────────────────────────────────────────────────────

    /** Refreshes EMI's synthetic favourites and repopulates the favourites side. */
    static void synthetic() {
        if (!EmiReloadManager.isLoaded()) return;
        try {
            if (EmiScreenManager.lastPlayerInventory != null) {
                EmiFavorites.updateSynthetic(EmiScreenManager.lastPlayerInventory);
            }
            EmiScreenManager.repopulatePanels(SidebarType.FAVORITES);
        } catch (RuntimeException ignored) {}
    }

    /** The reload that destroyed the tree leaves the entry to say what it was. */
    private static void reloaded() {
        // Runs once per BoM generation and only after EMI has loaded; generation starts at -1 so
        // the first call always passes.
        if (generation == BoM.generation || !EmiReloadManager.isLoaded()) {
            return;
        }
        generation = BoM.generation;
        // Our tree survived in BoM, so the entry is asked to rebuild its session against the
        // reloaded data; if it cannot, nothing is shown.
        if (shown != null && shown.session != null && BoM.tree == shown.session.tree) {
            TreeSession s = shown.session();
            if (s != null) BoM.tree = s.tree;
            else {
                BoM.tree = null;
                shown = null;
            }
        } else if (BoM.tree == null) {
            // EMI forgot the tree across the reload — bring back the one we showed last,
            // saved or not
            TreeEntry last = store().byId(store().shown);
            TreeSession s = last == null ? null : last.session();
            if (s != null) {
                BoM.tree = s.tree;
                shown = last;
            }
        }
        seenSession = null;
    }

    /** Once per client tick: follow what the panel shows; write when the writes settle. */
    static void tick() {
        if (!EmiReloadManager.isLoaded()) return;
        TreeSession s = active();
        // write() reports a change, which marks the store dirty for the delayed save.
        if (s != null && shown != null && shown.write()) store().touch();
        long now = Clock.nowMs();
        if (!store().dirty()) {
            dirtySince = 0;
            return;
        }
        // dirtySince marks the first dirty tick; the store saves only after 1500 ms of dirtiness,
        // and resets when clean.
        if (dirtySince == 0) dirtySince = now;
        if (now - dirtySince >= WRITE_AFTER) {
            store().save();
            dirtySince = 0;
        }
    }

    /** Settle the marks and write now. */
    static void flush() {
        if (shown != null && shown.session != null && shown.write()) store().touch();
        store().save();
    }

    // ── The inventory, looked at rarely ──────────────────────────────────────

    /**
     * The cached inventory, snapshotted again only on its own cadence. Version-diffed so
     * a look that changed nothing counts nothing.
     */
    public static EmiPlayerInventory inventory() {
        long now = Clock.nowMs();
        // Shortly after lookSoon(), look more often
        if (inventory == null || now - lookedAt >= (now < lookSoonUntil ? 50 : LOOK_EVERY)) {
            lookedAt = now;
            EmiPlayerInventory is = EmiPlayerInventory.of(class_310.method_1551().field_1724);
            // The version moves only when the new snapshot differs, so readers keyed on it skip
            // unchanged looks.
            if (inventory == null || !is.isEqual(inventory)) {
                inventory = is;
                inventoryVersion++;
            }
        }
        return inventory;
    }

    public static int inventoryVersion() {
        return inventoryVersion;
    }

    /** Something changed where you can see it changing: look more often for a while. */
    static void lookSoon() {
        lookSoonUntil = Clock.nowMs() + 1200;
    }

    // ── Reading it out ───────────────────────────────────────────────────────

    /**
     * Push the inventory through the active session, at most once per session per actual
     * change per screen — and report which session was looked at, so the surfaces then
     * read the number instead of each paying for their own walk.
     */
    @Nullable
    public static TreeSession sync() {
        TreeSession s = active();
        if (s == null) return null;
        EmiPlayerInventory inv = inventory();
        class_465<?> container = EmiApi.getHandledScreen();
        boolean sameTree = seenSession == s && !s.stale();
        // The early return needs all three unchanged: same live session, same inventory version
        // and same container; any change forces a fresh look.
        if (sameTree && seenInventory == inventoryVersion && seenContainer == container) return s;
        // Same tree and same screen: only the inventory moved
        boolean moved = sameTree && seenContainer == container;
        s.look(inv, container, moved);
        seenSession = s;
        seenInventory = inventoryVersion;
        seenContainer = container;
        // seenCelebrated is kept even when no toast shows, so one completion toasts at most once.
        if (s.celebrated != seenCelebrated) {
            seenCelebrated = s.celebrated;
            if (moved && s.celebrated != 0 && TreeConfig.get().doneToast) {
                SlateToasts.show(class_2561.method_43471("slate_crafting.tree.toast.done"),
                        s.displayName(), Icon.CHECK);
            }
        }
        return s;
    }

    /**
     * What one tree says of what is in hand — off the live instance when that one is
     * showing, looked once when it is not and never twice.
     */
    public static float fraction(TreeEntry entry) {
        TreeSession s = entry.session();
        // -1 marks an entry whose session cannot be rebuilt, apart from any real fraction.
        if (s == null) return -1f;
        // The shown session was just looked at by sync() for the current screen, so its fraction
        // is read without a second walk.
        if (entry == shown && s == seenSession) return s.fraction();
        EmiPlayerInventory inv = inventory();
        // Other trees are looked at with no container, once per inventory version, unless the
        // session reports itself stale.
        if (entry.looked != inventoryVersion || s.stale()) {
            s.look(inv, null, false);
            entry.looked = inventoryVersion;
        }
        return s.fraction();
    }

    /** The quick row, capped by config. */
    public static List<TreeEntry> quick() {
        List<TreeEntry> pinned = store().pinned();
        // At least one chip is always allowed, even if config sets zero or less.
        int max = Math.max(1, TreeConfig.get().chips);
        return pinned.size() > max ? pinned.subList(0, max) : pinned;
    }

    /** The rail's "previous" — the tree before this one, when there is one. */
    @Nullable
    public static TreeEntry recent() {
        TreeEntry now = shown();
        for (TreeEntry e : store().recent()) {
            // Skips the shown tree, so "previous" is the most recent other one.
            if (e != now) return e;
        }
        return null;
    }
}
