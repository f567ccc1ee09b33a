package dev.galvimex.slate.quests.client;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.core.net.SlateNetwork;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateModal;
import dev.galvimex.slate.core.widget.SlateToasts;
import dev.galvimex.slate.quests.model.BookJson;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Ids;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.QuestBook;
import dev.galvimex.slate.quests.model.QuestState;
import dev.galvimex.slate.quests.model.Reward;
import dev.galvimex.slate.quests.net.QuestsNet;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Client side of the quests protocol. ONE send funnel:
 *
 * <ul>
 *   <li><b>Preview</b> answers locally through {@link PreviewQuests}.</li>
 *   <li><b>Live</b> sends a {@link QuestsNet.Action} to the server.</li>
 *   <li><b>Dark</b> (not connected, or the server lacks the channel)
 *       resolves as {@code disabled} synchronously.</li>
 * </ul>
 *
 * Requests carry ids so a callback lands on the call site that made it; failed
 * results without a waiter still surface as a toast.
 */
public final class QuestActions {

    /**
     * Request ids start at 1 and only grow; an id is handed out even when the op resolves locally,
     * so ids seen by the server can skip numbers.
     */
    private static int nextRequest = 1;
    /**
     * Live requests with a callback only, keyed by request id; an entry leaves when its result
     * arrives or on reset(), so a result that never comes leaves its entry here until then.
     */
    private static final Map<Integer, Consumer<QuestsNet.Result>> WAITING = new HashMap<>();

    // --- intents -------------------------------------------------------

    public static void claim(String questKey, int reward, int choice,
                             @Nullable Consumer<QuestsNet.Result> then) {
        var a = new CompoundTag();
        a.putString("quest", questKey);
        a.putInt("reward", reward);
        a.putInt("choice", choice);
        send("claim", a, then);
    }

    /**
     * Claim all rewards. {@code pick=true} also asks the server to settle the
     * unpicked {@code choice} rewards; {@code pick=false} leaves them out.
     */
    public static void claimAll(boolean pick, @Nullable Consumer<QuestsNet.Result> then) {
        var a = new CompoundTag();
        if (pick) a.putBoolean("pick", true);
        send("claim_all", a, then);
    }

    /**
     * What the button WILL hand over, so the dialog can say so before it does.
     *
     * @param quests quests with something claimable right now
     * @param plain  how many of those give up something with no choice attached
     * @param choices unclaimed, unexcluded {@code choice} rewards
     */
    public record Waiting(int quests, int plain, int choices) {}

    /** What sits unclaimed in the local copy of the book. */
    public static Waiting waiting() {
        var book = QuestsState.book();
        if (book == null) return new Waiting(0, 0, 0);
        int quests = 0, plain = 0, choices = 0;
        for (var c : book.chapters.values()) {
            if (c.readOnly) continue;
            for (var q : c.quests) {
                var key = Ids.key(c, q);
                // Only quests the progress copy reports claimable are counted; read-only chapters
                // were skipped above.
                if (!QuestsState.progress().claimable(key)) continue;
                var s = QuestsState.state(key);
                boolean gives = false, offers = false;
                for (int i = 0; i < q.rewards.size(); i++) {
                    var r = q.rewards.get(i);
                    // Excluded rewards and ones already claimed at this index give nothing and
                    // count toward no total.
                    if (r.excluded || s.claimed(i)) continue;
                    // A choice reward with an empty choice list counts as plain, since there is
                    // nothing to pick.
                    if (r.is("choice") && !r.choices.isEmpty()) { choices++; offers = true; }
                    else gives = true;
                }
                // One quest can add to both plain and choices; quests counts it once, so quests is
                // never more than plain plus choices.
                if (gives || offers) quests++;
                if (gives) plain++;
            }
        }
        return new Waiting(quests, plain, choices);
    }

    /**
     * Claim everything claimable, asking only if a choice reward is waiting.
     */
    public static void claimAllAsking(BiConsumer<Integer, QuestsNet.Result> then) {
        var w = waiting();
        // With no choice waiting there is nothing to ask, so the dialog is skipped and the
        // reported count is every claimable quest.
        if (w.choices() == 0) {
            // nothing to choose: claim straight away
            claimAll(false, r -> then.accept(w.quests(), r));
            return;
        }
        var m = new SlateModal(
                Component.translatable("slate_quests.claim_all"),
                Component.translatable(w.choices() == 1 ? "slate_quests.claim_all.pick.one"
                        : "slate_quests.claim_all.pick.many", w.choices()),
                Icon.QUESTION)
                .button(Component.translatable("gui.cancel"), SlateButton.Variant.SECONDARY, null);
        // only offer the skip when there is something it could actually claim
        if (w.plain() > 0) {
            // Skipping choices only claims quests with plain rewards, so the count handed on is
            // plain, not quests; the wider dialog makes room for the third button.
            m.width(300).button(Component.translatable("slate_quests.claim_all.pick.skip"),
                    SlateButton.Variant.SECONDARY, () -> claimAll(false, r -> then.accept(w.plain(), r)));
        }
        m.button(Component.translatable("slate_quests.claim_all.pick.ok"), SlateButton.Variant.PRIMARY,
                        () -> claimAll(true, r -> then.accept(w.quests(), r)))
                .show();
    }

    public static void submit(String questKey, int task, @Nullable Consumer<QuestsNet.Result> then) {
        var a = new CompoundTag();
        a.putString("quest", questKey);
        a.putInt("task", task);
        send("submit", a, then);
    }

    public static void sync() {
        // An empty callback marks the request as answered, so a failed sync is dropped without a
        // toast.
        send("sync", new CompoundTag(), r -> {});
    }

    // --- edit mode -----------------------------------------------------

    /** Save a whole chapter back to the world config. */
    public static void editChapter(Chapter chapter, @Nullable Consumer<QuestsNet.Result> then) {
        var a = new CompoundTag();
        a.putString("id", chapter.id);
        a.putByteArray("chapter", JsonWire.encode(BookJson.GSON, chapter));
        send("edit_chapter", a, then);
    }

    /** Delete a chapter from the world config. */
    public static void deleteChapter(String chapterId, @Nullable Consumer<QuestsNet.Result> then) {
        var a = new CompoundTag();
        a.putString("id", chapterId);
        send("delete_chapter", a, then);
    }

    /** Save the book head. */
    public static void editHead(QuestBook head, @Nullable Consumer<QuestsNet.Result> then) {
        var a = new CompoundTag();
        a.putByteArray("book", JsonWire.encode(BookJson.GSON, head));
        send("edit_head", a, then);
    }

    /** Move a chapter to another id. */
    public static void renameChapter(String chapterId, String to, @Nullable Consumer<QuestsNet.Result> then) {
        var a = new CompoundTag();
        a.putString("id", chapterId);
        a.putString("to", to);
        send("rename_chapter", a, then);
    }

    /** Move a quest to another key. */
    public static void renameQuest(String questKey, String to, @Nullable Consumer<QuestsNet.Result> then) {
        var a = new CompoundTag();
        a.putString("quest", questKey);
        a.putString("to", to);
        send("rename_quest", a, then);
    }

    /** Re-read the world config and push it out. */
    public static void reload(@Nullable Consumer<QuestsNet.Result> then) {
        send("reload", new CompoundTag(), then);
    }

    /** Reset progress of a target, for everyone or for one player. */
    public static void reset(String target, @Nullable String player,
                             @Nullable Consumer<QuestsNet.Result> then) {
        var a = new CompoundTag();
        a.putString("target", target);
        if (player != null) a.putString("player", player);
        send("reset", a, then);
    }

    /** Force-complete a quest, for everyone or for one player. */
    public static void complete(String questKey, @Nullable String player,
                                @Nullable Consumer<QuestsNet.Result> then) {
        var a = new CompoundTag();
        a.putString("quest", questKey);
        if (player != null) a.putString("player", player);
        send("complete", a, then);
    }

    // --- transport -----------------------------------------------------

    /**
     * Issue an op. {@code then} may be {@code null} — a failure still toasts.
     */
    public static void send(String op, CompoundTag args, @Nullable Consumer<QuestsNet.Result> then) {
        // The id is taken before the mode check so preview, live and dark all report a request
        // number.
        int request = nextRequest++;

        if (QuestsState.preview()) {
            // Preview answers inside this call, so the callback runs before send returns.
            deliver(PreviewQuests.play(request, op, args), then);
            return;
        }

        var net = SlateNetwork.get();
        // Live needs both a connection and the server's channel; if either is missing the op falls
        // through to the dark result.
        if (QuestsState.connected() && net.serverHasChannel(QuestsNet.Action.TYPE)) {
            // Register before sending so a quick reply can find its waiter; with no callback
            // nothing is stored and onResult toasts failures instead.
            if (then != null) WAITING.put(request, then);
            net.sendToServer(new QuestsNet.Action(request, op, args));
            return;
        }

        // dark: resolves now, so a waiting caller is never left hanging
        deliver(QuestsNet.Result.fail(request, "disabled"), then);
    }

    /** Hands a server result to the callback that asked for it. */
    public static void onResult(QuestsNet.Result result) {
        // An unknown or already answered id removes nothing, so the result goes the toast route.
        deliver(result, WAITING.remove(result.request()));
    }

    private static void deliver(QuestsNet.Result result, @Nullable Consumer<QuestsNet.Result> then) {
        // A given callback takes the result in full, failures included; no toast is shown for it.
        if (then != null) {
            then.accept(result);
            return;
        }
        if (!result.ok()) {
            SlateToasts.show(Component.translatable("slate_quests.result.failed"),
                    describe(result), Icon.WARNING);
        }
    }

    /** The wire code as the sentence a player reads. */
    public static Component describe(QuestsNet.Result result) {
        // The code picks the translation key, e.g. code disabled reads
        // slate_quests.result.disabled, with the result's args filling its slots.
        return Component.translatable("slate_quests.result." + result.code(), result.args().toArray());
    }

    /** Clears waiting callbacks. */
    static void reset() {
        // Called when the client leaves a server; results from that session can no longer arrive,
        // so their waiters are dropped unanswered.
        WAITING.clear();
    }

    private QuestActions() {
    }
}
