/*
 * Mirrors team tree pins into local trees in two ways. quick() keeps one entry per tree pin in a
 * private store, rebuilt when the pin version changes, and the click, menu and tooltip methods map
 * those entries back to their pin through BY_ENTRY. Opening a pin copies its tree into the main
 * Trees store and records the pairing in COPIES and LINKS. linked() maps a shown tree back to a
 * pin by that link or by equal JSON. sync(), press() and menuItems() drive the pin button and menu
 * from that lookup, pin() sends the shown tree through TeamPinsClient.ask, and forget() drops all
 * of this state.
 */
package dev.galvimex.slate.crafting.team.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.emi.emi.api.EmiApi;
import dev.emi.emi.api.stack.EmiStack;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateContextMenu;
import dev.galvimex.slate.core.widget.SlateIconButton;
import dev.galvimex.slate.core.widget.SlateToasts;
import dev.galvimex.slate.core.widget.popup.MenuPopup;
import dev.galvimex.slate.crafting.team.Pin;
import dev.galvimex.slate.crafting.team.PinRules;
import dev.galvimex.slate.crafting.tree.TreeCodec;
import dev.galvimex.slate.crafting.tree.TreeDockSeam;
import dev.galvimex.slate.crafting.tree.TreeEntry;
import dev.galvimex.slate.crafting.tree.TreeNode;
import dev.galvimex.slate.crafting.tree.TreeSession;
import dev.galvimex.slate.crafting.tree.TreeStore;
import dev.galvimex.slate.crafting.tree.Trees;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_2561;
import net.minecraft.class_332;

import org.jetbrains.annotations.Nullable;

public final class TeamTrees {
    /** Eigener Store fuer die Staende der Team-Pins. */
    private static final TreeStore STANDS = new TreeStore(null);

    /** Stand zu Pin, neu aufgebaut bei jeder neuen Pin-Version. */
    private static final Map<TreeEntry, Pin> BY_ENTRY = new IdentityHashMap<>();

    /**
     * quick holds the immutable list last returned, and builtAt holds the pin version it was built
     * for. A value of -1 marks "not built", which forget() sets again.
     */
    private static List<TreeEntry> quick = List.of();
    private static int builtAt = -1;

    /** Lokaler Baum zu Pin-Id, und Pin-Id zu seiner lokalen Kopie. */
    private static final Map<String, String> LINKS = new HashMap<>();
    /**
     * COPIES maps a pin id to the id of its copy in Trees.store(). That copy may since be gone,
     * which show() detects when byId yields null. LINKS maps the other way and also receives links
     * made by pin().
     */
    private static final Map<String, String> COPIES = new HashMap<>();

    /** Zwischenspeicher fuer linked(): Pin mit gleichem Inhalt wie der Baum. */
    @Nullable
    private static JsonObject sameAsJson;
    /**
     * Cache for linked(). The search runs again only when the entry's JSON object (compared by
     * reference) or the pin version changes.
     */
    @Nullable
    private static Pin sameAsPin;
    private static int sameAsVersion = -1;

    /** Die Pins als Baeume zum schnellen Anwaehlen. */
    public static List<TreeEntry> quick() {
        // When team pins are inactive, the result is empty and the cached state is left untouched.
        if (!TeamPinsClient.active()) return List.of();

        // Between version changes the same list object is returned without rebuilding.
        if (builtAt != TeamPinsClient.version()) {
            builtAt = TeamPinsClient.version();

            // Kopien ueber den Versionswechsel retten
            Map<String, TreeEntry> had = new HashMap<>();
            // Indexes the old entries by pin id. A pin that survives the version change keeps the
            // same entry object, and BY_ENTRY is keyed by identity, so an entry from the previous
            // list still resolves. A reused entry keeps its earlier json.
            for (Map.Entry<TreeEntry, Pin> e : BY_ENTRY.entrySet()) had.put(e.getValue().id, e.getKey());
            BY_ENTRY.clear();

            List<TreeEntry> out = new ArrayList<>();
            for (Pin pin : TeamPinsClient.pins()) {
                // Skips pins that are not trees and tree pins that have no tree body.
                if (!pin.isTree() || pin.tree == null) continue;
                // remove() takes reused entries out of had, so what is left afterwards belongs to
                // pins that disappeared and is dropped from STANDS.
                TreeEntry e = had.remove(pin.id);
                if (e == null) {
                    e = STANDS.create();
                    // A deep copy, so changes to the entry's JSON do not reach the pin's tree.
                    e.json = pin.tree.deepCopy();
                }
                BY_ENTRY.put(e, pin);
                out.add(e);
            }
            for (TreeEntry gone : had.values()) STANDS.remove(gone);
            quick = List.copyOf(out);
        }
        return quick;
    }

    /**
     * True only for entries in BY_ENTRY, that is, those of the most recent quick() rebuild.
     */
    public static boolean isTeam(@Nullable TreeEntry entry) {
        return entry != null && BY_ENTRY.containsKey(entry);
    }

    /** Team-Markierung oben rechts am Kreis. */
    public static void mark(class_332 g, int cx, int cy, int radius) {
        // Example: a circle centred at (100, 50) with radius 10 puts the mark at (107, 43).
        int x = cx + radius - 3;
        int y = cy - radius + 3;

        int ground = Theme.current().isVanilla() ? 0xFF101010 : Theme.current().palette().bg();
        g.method_51448().method_22903();
        // Drawn inside a pose shifted 260 along z, which is restored afterwards. This keeps the
        // mark above the circle it sits on.
        g.method_51448().method_46416(0f, 0f, 260f);
        // A radius-4 circle in the background colour under a radius-3 circle in the team colour
        // leaves a one-pixel ring around the dot.
        SlateDraw.pixelCircle(g, x, y, 4, ground);
        SlateDraw.pixelCircle(g, x, y, 3, TeamPinsClient.look().color());
        g.method_51448().method_22909();
    }

    /** Ersetzt die letzte Tipp-Zeile durch "gepinnt von" und den Tastenhinweis. */
    public static void tip(TreeEntry entry, List<class_2561> lines) {
        Pin pin = BY_ENTRY.get(entry);
        if (pin == null) return;

        // The last line is removed only if one exists. For entries that are not team entries, the
        // method has already returned and the lines stay unchanged.
        if (!lines.isEmpty()) lines.remove(lines.size() - 1);
        lines.add(TeamText.pinnedBy(pin));
        lines.add(TeamText.hint("slate_crafting.team.tip.chip_keys"));
    }

    /** Linksklick. Wahr, wenn es einer der unseren war. */
    public static boolean open(TreeEntry entry) {
        Pin pin = BY_ENTRY.get(entry);
        // False for entries that are not ours, and also when show() fails.
        return pin != null && show(pin);
    }

    /** Rechtsklick. */
    public static void menu(TreeEntry entry, double x, double y) {
        Pin pin = BY_ENTRY.get(entry);
        if (pin == null) return;

        List<MenuPopup.Item> items = new ArrayList<>();
        items.add(MenuPopup.Item.of(class_2561.method_43471("slate_crafting.team.menu.open_tree"),
                Icon.LAN, () -> show(pin)));
        items.add(MenuPopup.Item.of(class_2561.method_43471("slate_crafting.team.menu.open_planner"),
                Icon.FULLSCREEN, () -> {
            // Erst den Baum zeigen, dann den Planer oeffnen
            if (show(pin)) EmiApi.viewRecipeTree();
        }));
        items.add(MenuPopup.Item.sep());
        // Unpin is offered only when mayUnpin() allows it; otherwise a disabled entry names the
        // pin's author.
        if (TeamPinsClient.mayUnpin(pin)) {
            items.add(MenuPopup.Item.danger(class_2561.method_43471("slate_crafting.team.menu.unpin"),
                    Icon.PIN, () -> TeamPinsClient.unpin(pin)));
        } else {
            items.add(MenuPopup.Item.disabled(
                    class_2561.method_43469("slate_crafting.team.menu.pinned_by", pin.byName), Icon.LOCK));
        }
        SlateContextMenu.open(x, y, items);
    }

    /** Zeigt den Pin, im Planer oder im angedockten Baum. */
    static boolean open(Pin pin, boolean planner) {
        // Without the planner, the dock button is pressed only when the dock is not already open.
        if (!show(pin)) return false;
        if (planner) EmiApi.viewRecipeTree();
        else if (!TreeDockSeam.isOpen()) TreeDockSeam.buttonPressed();
        return true;
    }

    /** Zeigt die lokale Kopie des Pins und legt sie bei Bedarf an. */
    private static boolean show(Pin pin) {
        if (pin.tree == null) return false;

        // If the recorded copy was removed from the store, byId gives null and a fresh copy is
        // made, overwriting both map entries.
        String had = COPIES.get(pin.id);
        TreeEntry copy = had == null ? null : Trees.store().byId(had);
        boolean made = copy == null;
        if (made) {
            copy = Trees.store().create();
            copy.json = pin.tree.deepCopy();
            COPIES.put(pin.id, copy.id);
            LINKS.put(copy.id, pin.id);
        }
        // The copy is already on screen, so nothing more is done.
        if (copy == Trees.shown()) return true;

        if (!Trees.show(copy)) {
            // Baum laesst sich nicht zeigen: eine eben angelegte Kopie wieder verwerfen
            if (made) {
                // Only a copy created in this call is removed; an older copy stays.
                Trees.store().remove(copy);
                COPIES.remove(pin.id);
            }
            SlateToasts.show(class_2561.method_43471("slate_crafting.team.refused"),
                    class_2561.method_43471("slate_crafting.team.unknown_tree"), Icon.WARNING);
            return false;
        }
        if (made) Trees.store().trimRecent(copy);
        return true;
    }

    /** Name des Baums, sonst der Name des Ziels, sonst die Rezept-Id. */
    static class_2561 name(Pin pin) {
        // The fallback runs from the tree name to the goal's name to the recipe id. A name of "  "
        // counts as blank and falls through to the goal.
        JsonElement name = pin.tree == null ? null : pin.tree.get("name");
        if (name != null && name.isJsonPrimitive() && !name.getAsString().isBlank())
            return class_2561.method_43470(name.getAsString());
        EmiStack goal = pin.tree == null ? null : TreeCodec.goal(pin.tree);
        return goal != null ? goal.getName() : class_2561.method_43470(pin.recipe);
    }

    /** Der Pin zu einem Baum: ueber die Verknuepfung, sonst ueber gleichen Inhalt. */
    @Nullable
    static Pin linked(TreeEntry entry) {
        String id = LINKS.get(entry.id);
        Pin pin = id == null ? null : TeamPinsClient.pin(id);
        if (pin != null) return pin;

        JsonObject json = entry.json;
        if (json == null) return null;
        // The JSON is compared by reference, not by content, to decide whether the cached answer
        // still holds.
        if (json != sameAsJson || sameAsVersion != TeamPinsClient.version()) {
            sameAsJson = json;
            sameAsVersion = TeamPinsClient.version();
            sameAsPin = null;
            for (Pin p : TeamPinsClient.pins()) {
                // JsonObject.equals compares structure. The first matching tree pin in pins()
                // order wins.
                if (p.isTree() && json.equals(p.tree)) {
                    sameAsPin = p;
                    break;
                }
            }
        }
        return sameAsPin;
    }

    /** Der Pin-Knopf, anfangs unsichtbar; sync() stellt ihn ein. */
    public static SlateIconButton button(int size) {
        SlateIconButton b = new SlateIconButton(0, 0, size, Icon.PIN, class_2561.method_43473(), TeamTrees::press);
        b.field_22764 = false;
        return b;
    }

    /** Letzter Zustand je Knopf, damit der Tipp nur bei Aenderung neu gebaut wird. */
    private static final Map<SlateIconButton, String> SHOWS = new WeakHashMap<>();

    /**
     * Returns whether the button is visible. The state string is "pin", "cannot", "unpin:<id>" or
     * "theirs:<id>", and the tooltip and toggle are rebuilt only when it changes. SHOWS.put
     * returns the previous state, which is null on the first call, so the first sync always builds
     * the tip.
     */
    public static boolean sync(SlateIconButton b) {
        TreeEntry entry = TeamPinsClient.active() ? Trees.shown() : null;
        if (entry == null) {
            b.field_22764 = false;
            return false;
        }
        Pin pin = linked(entry);
        String state = pin == null ? (entry.writable() ? "pin" : "cannot")
                : (TeamPinsClient.mayUnpin(pin) ? "unpin:" : "theirs:") + pin.id;

        b.field_22764 = true;
        // The second flag uses the same rule as press() can act on: the unpin right for a linked
        // pin, and writability otherwise.
        b.field_22763 = pin != null ? TeamPinsClient.mayUnpin(pin) : entry.writable();
        if (!state.equals(SHOWS.put(b, state))) {
            b.toggled(pin != null);
            List<class_2561> tip = new ArrayList<>();
            if (pin == null) {
                tip.add(class_2561.method_43471(entry.writable()
                        ? "slate_crafting.team.tree.pin" : "slate_crafting.team.tree.cannot"));
                tip.add(TeamText.hint(entry.writable()
                        ? "slate_crafting.team.tree.pin.tip" : "slate_crafting.team.tree.cannot.tip"));
            } else {
                tip.add(class_2561.method_43471("slate_crafting.team.tree.pinned"));
                tip.add(TeamText.pinnedBy(pin));
                tip.add(TeamText.hint(TeamPinsClient.mayUnpin(pin)
                        ? "slate_crafting.team.tree.unpin.tip" : "slate_crafting.team.tree.theirs.tip"));
            }
            b.tip(tip);
        }
        return true;
    }

    /** Der Befehl des Knopfes und seiner Spiegelung im Menue. */
    public static void press() {
        TreeEntry entry = Trees.shown();
        if (entry == null || !TeamPinsClient.active()) return;

        // Toggles: a linked pin is unpinned, an unlinked tree is pinned.
        Pin pin = linked(entry);
        if (pin != null) TeamPinsClient.unpin(pin);
        else pin(entry);
    }

    /** Haengt die Pin-Eintraege fuer den gezeigten Baum ans Menue. */
    public static void menuItems(List<MenuPopup.Item> items) {
        // Offers the same three cases as sync(): pin, unpin, or a disabled entry naming the
        // author.
        TreeEntry entry = TeamPinsClient.active() ? Trees.shown() : null;
        if (entry == null) return;

        Pin pin = linked(entry);
        items.add(MenuPopup.Item.sep());
        if (pin == null) {
            items.add(MenuPopup.Item.of(class_2561.method_43471("slate_crafting.team.tree.pin"),
                    Icon.PIN, TeamTrees::press));
        } else if (TeamPinsClient.mayUnpin(pin)) {
            items.add(MenuPopup.Item.of(class_2561.method_43471("slate_crafting.team.menu.unpin"),
                    Icon.PIN, TeamTrees::press));
        } else {
            items.add(MenuPopup.Item.disabled(
                    class_2561.method_43469("slate_crafting.team.menu.pinned_by", pin.byName), Icon.LOCK));
        }
    }

    static void pin(TreeEntry entry) {
        TreeSession s = entry.session();
        if (s == null) return;
        JsonObject json = TreeCodec.write(s.tree, s.marks);
        String recipe = PinRules.goalRecipe(json);
        // Both a failed encoding and a tree without a goal recipe are refused as "cannot".
        if (json == null || recipe == null) {
            refused("cannot");
            return;
        }

        // Counts step nodes in the outline, with a floor of 1. An outline with no step nodes still
        // reports 1.
        int steps = (int) Math.max(1, s.outline().all.stream().filter(TreeNode::step).count());

        // Grenzen fuer Schritte und kodierte Groesse
        byte[] packed = JsonWire.encode(json);
        // Refused when there are more than 2000 steps or the encoded JSON is over 30,000 bytes.
        if (steps > 2000 || packed.length > 30_000) {
            refused("too_big");
            return;
        }

        // On success, the pins are scanned for a tree pin by the local player with equal JSON. The
        // loop does not break, so the last match is the one linked.
        TeamPinsClient.ask("pin_tree", recipe, packed, steps, ok -> {
            if (!ok) return;
            Pin made = null;
            for (Pin p : TeamPinsClient.pins())
                if (p.isTree() && p.by.equals(TeamPinsClient.self()) && json.equals(p.tree)) made = p;

            // Den neuen Pin mit dem gezeigten Baum verknuepfen
            if (made != null) LINKS.put(entry.id, made.id);
        });
    }

    /** Meldet eine Ablehnung als Toast. */
    private static void refused(String code) {
        // The code selects the message key suffix, e.g. "too_big" or "cannot".
        SlateToasts.show(class_2561.method_43471("slate_crafting.team.refused"),
                class_2561.method_43471("slate_crafting.team.refused." + code), Icon.WARNING);
    }

    /** Vergisst alle Team-Baeume und Verknuepfungen. */
    static void forget() {
        // Copies already in Trees.store() stay there; only the mappings to them are cleared.
        LINKS.clear();
        COPIES.clear();

        // Iterates a snapshot of STANDS.all() so that removing entries does not change the
        // collection being iterated.
        for (TreeEntry e : new ArrayList<>(STANDS.all())) STANDS.remove(e);
        BY_ENTRY.clear();
        quick = List.of();
        // Resetting builtAt makes the next quick() call rebuild.
        builtAt = -1;
    }

    private TeamTrees() {}
}
