package dev.galvimex.slate.quests.client.dev;

import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.core.net.SlateNetwork;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.model.BookJson;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.QuestBook;
import dev.galvimex.slate.quests.server.adv.AdvAccount;
import dev.galvimex.slate.quests.server.adv.AdvNet;
import dev.galvimex.slate.quests.server.adv.AdvOptions;
import dev.galvimex.slate.quests.server.adv.AdvService;
import dev.galvimex.slate.quests.server.adv.AdvTrees;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * <p>The browser's view of the server's advancement trees, and the
 * questions the browser asks about them. It holds what it asked for last,
 * and holds on to it until it asks again.</p>
 *
 * <p>A change of connection forgets that copy, and leaving a world
 * forgets it as well.</p>
 */
public final class AdvClient {
    /**
     * Where the browser stands; checked in this order, so a missing world hides every later cause.
     */
    public enum State {
        /** Not in a world. */
        NO_WORLD,
        /** In a world, but the server has no book or does not offer this channel. */
        NO_SERVER,
        /** On the server, but not allowed to edit the book. */
        NO_PERMISSION,
        /** The trees are not here yet. */
        LOADING,
        /** The last request for the trees failed. */
        FAILED,
        /** The trees are here. */
        READY
    }

    /**
     * Ids start at 1 and are never reused while the game runs, so a late answer cannot reach a
     * newer request.
     */
    private static int nextId = 1;
    /**
     * Callbacks by request id, removed when their answer lands or when the connection is
     * forgotten.
     */
    private static final Map<Integer, Consumer<AdvNet.Answer>> WAITING = new HashMap<>();

    /** The trees, as last sent; {@code null} until an answer arrives. */
    private static @Nullable AdvService.Trees trees;

    /** Which connection the trees belong to. */
    private static @Nullable Object treesOf;

    /**
     * True while a trees request is out; keeps refresh from sending a second one.
     */
    private static boolean asking;
    /**
     * Set only by a trees answer that could not be read, and cleared by the next request.
     */
    private static boolean failed;

    /** Bumped whenever what the screen is showing changed. */
    private static int version;

    /** The roots marked for the next batch. */
    private static final Set<String> CHOSEN = new LinkedHashSet<>();

    /** The options the next conversion is written with. */
    private static AdvOptions options = new AdvOptions();

    /** What the last Convert wrote: chapter id to the chapter's JSON at that time. */
    private record Last(Object server, Map<String, String> written) {}

    /**
     * Kept only while its connection lasts; undo and forget both clear it.
     */
    private static @Nullable Last last;

    private AdvClient() {}

    /** {@code -Dslate.quests.advTick=<namespace|root|*>}: mark that batch as soon as the first answer lands. */
    private static final @Nullable String TICK = System.getProperty("slate.quests.advTick");
    /**
     * Makes the property act on the first answer only, even after later refreshes or reconnects.
     */
    private static boolean ticked;

    // ------------------------------------------------------------------
    //  Reading the state
    // ------------------------------------------------------------------

    /**
     * @return where the browser stands, from the server's answers; the
     * individual trees are not part of this.
     */
    public static State state() {
        // Read once, so the comparison with treesOf below checks the same connection that passed
        // the world check.
        var connection = Minecraft.getInstance().getConnection();
        if (connection == null || Minecraft.getInstance().level == null) {
            return State.NO_WORLD;
        }
        if (!QuestsState.connected() || !SlateNetwork.get().serverHasChannel(AdvNet.Ask.TYPE)) {
            return State.NO_SERVER;
        }
        if (!QuestsState.canEdit()) {
            return State.NO_PERMISSION;
        }
        // Identity, not equality: any new connection object drops the old trees, callbacks and
        // last Convert.
        if (treesOf != connection) {
            forget();   // a different connection: the trees are not this one's
        }
        if (trees != null) {
            return State.READY;
        }
        return failed ? State.FAILED : State.LOADING;
    }

    /** @return the trees, when there are trees to show. */
    public static @Nullable AdvService.Trees trees() {
        return state() == State.READY ? trees : null;
    }

    public static @Nullable AdvTrees.Tree tree(String root) {
        var t = trees();
        if (t == null) {
            return null;
        }
        for (var tree : t.trees) {
            if (tree.root.equals(root)) {
                return tree;
            }
        }
        return null;
    }

    /** Bumped whenever anything the screen is showing changed. */
    public static int version() {
        return version;
    }

    // ------------------------------------------------------------------
    //  What is marked, and what the next Apply writes with
    // ------------------------------------------------------------------

    public static Set<String> chosen() {
        // The live set, not a copy; a change made through it does not bump the version.
        return CHOSEN;
    }

    public static void choose(String root, boolean on) {
        // Bumps the version only when the set really changed, so choosing an already chosen root
        // redraws nothing.
        if (on ? CHOSEN.add(root) : CHOSEN.remove(root)) {
            version++;
        }
    }

    public static AdvOptions options() {
        return options;
    }

    /** The roots the server offers to take a Convert back from. */
    public static List<String> undoable() {
        var t = trees();
        // Empty, not null, while no trees are ready.
        return t == null ? List.of() : t.undo;
    }

    // ------------------------------------------------------------------
    //  The server
    // ------------------------------------------------------------------

    /** Asks, if nothing is in hand and nothing is on its way. */
    public static void want() {
        // Only when nothing was asked yet; a failed answer stays FAILED until refresh is called
        // directly.
        if (state() == State.LOADING && !asking) {
            refresh();
        }
    }

    /** Asks for the trees again, whether known or not. */
    public static void refresh() {
        var connection = Minecraft.getInstance().getConnection();
        if (connection == null || asking) {
            return;
        }
        State s = state();
        // state() runs first and may forget a stale connection, so treesOf below is set after
        // that.
        if (s == State.NO_WORLD || s == State.NO_SERVER || s == State.NO_PERMISSION) {
            return;
        }
        asking = true;
        failed = false;
        // Binds the coming answer to this connection; a reconnect before it lands clears WAITING
        // and drops it.
        treesOf = connection;

        ask("trees", new CompoundTag(), answer -> {
            // Cleared first so that any answer, readable or not, lets the next refresh go out.
            asking = false;
            var got = answer.ok()
                    ? JsonWire.decode(BookJson.GSON, answer.data(), AdvService.Trees.class) : null;
            if (got == null) {
                failed = true;
                version++;
                return;
            }
            // Missing lists in the JSON become empty, so readers never meet null.
            if (got.trees == null) {
                got.trees = new ArrayList<>();
            }
            if (got.groups == null) {
                got.groups = new LinkedHashMap<>();
            }
            if (got.undo == null) {
                got.undo = new ArrayList<>();
            }
            // Nameless trees go before anything matches on root, and tree() expects every root to
            // be set.
            got.trees.removeIf(tree -> tree == null || tree.root == null || tree.root.isEmpty());
            trees = got;

            // A root that is gone must not stay marked.
            var there = new LinkedHashSet<String>();
            for (var t : got.trees) {
                there.add(t.root);
            }
            // Marks survive a refresh only for roots the server still offers; a root that is gone
            // drops out here.
            CHOSEN.retainAll(there);

            // The developer shortcut: mark a batch once, on the first answer.
            if (TICK != null && !ticked) {
                ticked = true;
                for (var t : got.trees) {
                    // "*" marks every tree; otherwise a namespace or a single root matches.
                    if (TICK.equals("*") || TICK.equals(t.namespace) || TICK.equals(t.root)) {
                        CHOSEN.add(t.root);
                    }
                }
            }

            version++;
        });
    }

    /**
     * Asks the server for one tree converted with the given options.
     *
     * @param then receives the preview, or {@code null} with why it was not.
     */
    public static void preview(String root, AdvOptions with, BiConsumer<AdvService.Preview, Component> then) {
        var args = new CompoundTag();
        args.putString("root", root);
        args.putString("options", BookJson.GSON.toJson(with));

        ask("preview", args, answer -> {
            var p = answer.ok()
                    ? JsonWire.decode(BookJson.GSON, answer.data(), AdvService.Preview.class) : null;
            // A preview without a chapter counts as a failure even when the answer was ok.
            if (p == null || p.chapter == null) {
                then.accept(null, describe(answer));
                return;
            }
            p.chapter.sanitize();
            if (p.account == null) {
                p.account = new AdvAccount();
            }
            then.accept(p, null);
        });
    }

    /**
     * Writes the roots, on the server. {@code then} receives what was
     * written, or why nothing was.
     */
    public static void convert(List<String> roots, AdvOptions with, BiConsumer<AdvService.Done, Component> then) {
        var args = new CompoundTag();
        var list = new ListTag();
        for (var root : roots) {
            list.add(StringTag.valueOf(root));
        }
        args.put("roots", list);
        args.putString("options", BookJson.GSON.toJson(with));

        ask("convert", args, answer -> {
            var done = answer.ok()
                    ? JsonWire.decode(BookJson.GSON, answer.data(), AdvService.Done.class) : null;
            // Sent before the result is handed on, whether the Convert worked or not.
            refresh();   // the trees may have changed

            // Without accounts there is nothing to remember, so last is left as it was.
            if (done == null || done.accounts == null) {
                then.accept(null, describe(answer));
                return;
            }
            remember(done);
            then.accept(done, null);
        });
    }

    /**
     * Takes the last Convert back. {@code then} receives {@code null} when
     * it was taken, or why it could not be.
     */
    public static void undo(Consumer<Component> then) {
        ask("undo", new CompoundTag(), answer -> {
            if (answer.ok()) {
                // Only an accepted undo clears the last Convert; a refused one keeps it for
                // another try.
                last = null;
            }
            refresh();
            then.accept(answer.ok() ? null : describe(answer));
        });
    }

    // ------------------------------------------------------------------
    //  The answers
    // ------------------------------------------------------------------

    private static void ask(String op, CompoundTag args, Consumer<AdvNet.Answer> then) {
        // Used even when nothing is sent, so the synthetic answer still carries its own id.
        int id = nextId++;
        var net = SlateNetwork.get();
        if (Minecraft.getInstance().getConnection() == null
                || !net.serverHasChannel(AdvNet.Ask.TYPE)) {
            // No connection or no channel: answer at once as disabled.
            then.accept(new AdvNet.Answer(id, false, "disabled", List.of(), new byte[0]));
            return;
        }
        WAITING.put(id, then);
        net.sendToServer(new AdvNet.Ask(id, op, args));
    }

    /** Hands an answer from the server to whoever asked for it. */
    public static void onAnswer(AdvNet.Answer answer) {
        // Removing hands each id's answer on at most once; a late or unknown id is ignored.
        var then = WAITING.remove(answer.id());
        if (then != null) {
            then.accept(answer);
        }
    }

    /**
     * The text of an answer's code. Codes of this screen's own are found
     * under {@code slate_quests.adv.result.}, the rest under the shared
     * {@code slate_quests.result.}.
     */
    public static Component describe(AdvNet.Answer answer) {
        String code = answer.code();
        // These codes get this screen's own prefix; any other code goes under the shared one.
        boolean own = code.equals("no_tree") || code.equals("nothing_to_undo")
                || code.equals("edited_since") || code.equals("bad_id")
                || code.equals("id_twice") || code.equals("too_big");
        var key = (own ? "slate_quests.adv.result." : "slate_quests.result.") + code;
        return Component.translatable(key, answer.args().toArray());
    }

    /** Remembers what a Convert wrote, so {@link #undoes} can tell whether it was touched since. */
    private static void remember(AdvService.Done done) {
        var book = QuestsState.book();
        var written = new LinkedHashMap<String, String>();
        if (book != null) {
            for (var a : done.accounts) {
                // Null accounts and chapters missing from the local book are skipped, not
                // recorded.
                var c = a == null ? null : book.chapter(a.chapter);
                if (c != null) {
                    // Snapshot as JSON, so any later edit to the chapter shows up as a changed
                    // string.
                    written.put(c.id, BookJson.GSON.toJson(c));
                }
            }
        }
        // When nothing could be recorded, no undo is offered rather than an empty one.
        last = written.isEmpty() ? null
                : new Last(Minecraft.getInstance().getConnection(), written);
    }

    /**
     * @return {@code true} when this chapter is among what the last Convert
     * wrote and none of it has been touched since. Connection-scoped like
     * the trees.
     */
    public static boolean undoes(@Nullable Chapter shown) {
        var prev = last;
        var book = QuestsState.book();
        // Only for the connection that made the Convert, and only for a chapter that Convert
        // wrote.
        if (prev == null || shown == null || book == null
                || prev.server() != Minecraft.getInstance().getConnection()
                || !prev.written().containsKey(shown.id)) {
            return false;
        }
        // Looked up by the chapter ids that were written.
        for (var e : prev.written().entrySet()) {
            var now = book.chapter(e.getKey());
            if (now == null || !BookJson.GSON.toJson(now).equals(e.getValue())) {
                return false;   // missing or touched since
            }
        }
        return true;
    }

    /** How many chapters the last Convert wrote. */
    public static int lastSize() {
        return last == null ? 0 : last.written().size();
    }

    // ------------------------------------------------------------------
    //  Forgetting
    // ------------------------------------------------------------------

    private static void forget() {
        trees = null;
        // Set to the current connection so the next state() call does not forget again at once.
        treesOf = Minecraft.getInstance().getConnection();
        asking = false;
        failed = false;
        // Answers still on their way are dropped; their callbacks never run.
        WAITING.clear();
        last = null;   // the connection it belonged to is over
        version++;
    }

    /** Leaving a world forgets everything, the marked roots included. */
    static void left() {
        forget();
        // Cleared after forget() sets it, so the next world always counts as a new connection.
        treesOf = null;
        CHOSEN.clear();
    }
}
