/*
 * Converts quest happenings from QuestsState into on-screen toasts and sounds. Quest completions
 * enter through questDone, which either shows a vanilla advancement toast at once or queues them
 * in the shared DONE list. flush must then be called to drain that queue, producing up to three
 * separate toasts or one batch toast. Chapter completions, chapter unlocks and server notices are
 * shown directly. Every sound goes through chime, which checks both the config and the theme.
 */
package dev.galvimex.slate.quests.client.hud;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateToasts;
import dev.galvimex.slate.quests.QuestsConfig;
import dev.galvimex.slate.quests.SlateQuests;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.text.QuestText;
import dev.galvimex.slate.quests.client.ui.QuestsUi;
import dev.galvimex.slate.quests.client.view.QuestIcons;
import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.QuestBook;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementRequirements;
import net.minecraft.advancements.AdvancementRewards;
import net.minecraft.advancements.AdvancementType;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.AdvancementToast;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Turns quest happenings into toasts: one toast per quest, chapter or
 * unlock, and a single batch toast when more than three quests finish in
 * one sweep.
 *
 * <p>Your own advancement-framed completions show as vanilla advancement
 * toasts instead.
 */
final class QuestToasts {

    /** Above this many in one sweep, collate. */
    private static final int SEPARATE = 3;

    /**
     * Completions waiting for the next flush. Every access locks on the list itself, so add,
     * copy-and-clear and clear cannot interleave.
     */
    private static final List<QuestsState.Happening> DONE = new ArrayList<>();

    /** Drops the queued completions. */
    static void clear() {
        synchronized (DONE) {
            DONE.clear();
        }
    }

    /** A quest finished: own advancement-framed quests try a vanilla toast
     * first, everything else is queued for {@link #flush()}. */
    static void questDone(QuestsState.Happening h) {
        // Subjects with no index entry are dropped silently.
        BookIndex.Entry e = QuestsState.entry(h.subject());
        if (e == null) return;
        Quest q = e.quest();
        if (!QuestsConfig.get().toasts || q.silent) return;
        // The queue is skipped only when the quest is advancement-framed, the happening is the
        // local player's, and the vanilla toast was built. If advancement returns false, the
        // happening falls through and is queued like any other.
        if (q.isAdvancement() && mine(h.who()) && advancement(e)) return;
        synchronized (DONE) {
            DONE.add(h);
        }
    }

    /** End of a sweep: more than three collate to one batch toast; otherwise
     * one toast each, with the waiting-reward line when a claim is due. */
    static void flush() {
        List<QuestsState.Happening> done;
        synchronized (DONE) {
            if (DONE.isEmpty()) return;
            // Copying and clearing under the lock means each happening is shown once, and the
            // toasts are built outside the lock.
            done = new ArrayList<>(DONE);
            DONE.clear();
        }
        // e.g. three happenings give three say calls, while four give a single batch toast.
        if (done.size() <= SEPARATE) {
            for (QuestsState.Happening h : done) say(h);
            return;
        }
        // More than three finished in one sweep: one batch toast.
        String who = done.get(0).who();
        // mine stays true only if every happening is the local player's. oneTeam stays true only
        // if all share the first who; Objects.equals lets null match null.
        boolean mine = true;
        boolean oneTeam = true;
        for (QuestsState.Happening h : done) {
            mine &= mine(h.who());
            oneTeam &= Objects.equals(who, h.who());
        }
        // The variant that names a player is used only when every happening came from the same
        // non-local who.
        Component title = mine || !oneTeam
                ? Component.translatable("slate_quests.toast.many", done.size())
                : Component.translatable("slate_quests.toast.many.by", who, done.size());
        // Here size is above three, so indexes 0 and 1 exist. The body names the first two and
        // passes the remainder, e.g. five done passes 3. The body is null if either entry is
        // unknown.
        BookIndex.Entry a = QuestsState.entry(done.get(0).subject());
        BookIndex.Entry b = QuestsState.entry(done.get(1).subject());
        Component body = a == null || b == null ? null
                : Component.translatable("slate_quests.toast.many.body",
                QuestText.title(a), QuestText.title(b), done.size() - 2);
        // Clicking opens the first quest's chapter, or passes a null chapter when that entry is
        // unknown.
        String chapter = a == null ? null : a.chapter().id;
        SlateToasts.show(title, body, Icon.QUEST,
                () -> QuestsUi.show(chapter, null), 6500);
        // The batch plays the small chime only when every completion was the player's own.
        if (mine) chime(false);
    }

    private static void say(QuestsState.Happening h) {
        BookIndex.Entry e = QuestsState.entry(h.subject());
        if (e == null) return;
        Quest q = e.quest();
        boolean mine = mine(h.who());
        // Own completions pick their title by frame, while other players' completions all use one
        // key naming the player.
        Component title = mine
                ? Component.translatable(q.frame == Quest.Frame.CHALLENGE ? "slate_quests.toast.challenge"
                : q.frame == Quest.Frame.GOAL ? "slate_quests.toast.goal" : "slate_quests.toast.quest")
                : Component.translatable("slate_quests.toast.quest.by", h.who());
        // A quest is claimable when it has rewards, is not auto-claimed and is not
        // advancement-framed. Such toasts get the rewards body and stay 6500 instead of 5000.
        boolean claimable = !q.rewards.isEmpty() && !q.autoClaim && !q.isAdvancement();
        Component body = claimable
                ? Component.translatable("slate_quests.toast.quest.rewards", QuestText.title(e))
                : QuestText.title(e);
        String key = e.key();
        SlateToasts.show(title, body,
                q.frame == Quest.Frame.TASK ? Icon.QUEST : Icon.TROPHY,
                () -> QuestsUi.show(null, key), claimable ? 6500 : 5000);
        // Plain tasks make no sound; goals get the small chime and challenges the grand one.
        if (mine && q.frame != Quest.Frame.TASK) {
            chime(q.frame == Quest.Frame.CHALLENGE);
        }
    }

    static void chapterDone(QuestsState.Happening h) {
        QuestBook book = QuestsState.book();
        Chapter c = book == null ? null : book.chapter(h.subject());
        if (c == null) return;
        QuestsConfig config = QuestsConfig.get();
        boolean mine = mine(h.who());
        // The banner takes precedence over a toast. A blank who gives ChapterBanner its caption
        // without a name. chime checks config.sounds again, together with the theme setting.
        if (config.chapterBanner) {
            ChapterBanner.show(c, mine ? "" : h.who());
            if (config.sounds) chime(true);
        } else if (config.toasts) {
            SlateToasts.show(Component.translatable("slate_quests.toast.chapter"),
                    QuestText.title(c), Icon.TROPHY, () -> QuestsUi.show(c.id, null));
        }
    }

    static void unlocked(QuestsState.Happening h) {
        // Only subjects without '/' that resolve to a chapter which is not a subtree produce an
        // unlock toast.
        if (!QuestsConfig.get().toasts || h.subject().indexOf('/') >= 0) return;
        QuestBook book = QuestsState.book();
        Chapter c = book == null ? null : book.chapter(h.subject());
        if (c == null || c.isSubtree()) return;
        SlateToasts.show(Component.translatable("slate_quests.toast.unlocked"),
                QuestText.title(c), Icon.UNLOCK, () -> QuestsUi.show(c.id, null));
    }

    /** Shows a server notice as a toast; an {@code icon:NAME} icon picks a
     * logical icon. */
    static void notice(QuestsState.Note note) {
        // There is nothing to show when both title and text are blank.
        if (note.title().isBlank() && note.text().isBlank()) return;
        Icon icon = Icon.QUEST;
        if (note.icon().startsWith("icon:")) {
            try {
                // e.g. "icon: trophy" becomes TROPHY after trimming and upper-casing with
                // Locale.ROOT, which keeps case mapping independent of the user's locale.
                icon = Icon.valueOf(note.icon().substring("icon:".length()).trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                // An unknown logical icon degrades to the default.
            }
        }
        // When both parts are present, the title heads the toast and the text is its body. When
        // only one is present, it becomes the title and the body is null.
        boolean both = !note.title().isBlank() && !note.text().isBlank();
        // This effectively final copy exists for the lambda, because icon is reassigned above.
        Icon shown = icon;
        // Notices can arrive off the client thread; show the toast on it.
        Minecraft.getInstance().execute(() -> SlateToasts.show(
                QuestText.text(both ? note.title() : note.title().isBlank() ? note.text() : note.title()),
                both ? QuestText.text(note.text()) : null, shown,
                () -> QuestsUi.show(null, null), 6500));
    }

    /** Is this happening my own? */
    private static boolean mine(String who) {
        // A null or blank who counts as the local player, as does a name equal to the session
        // user's name.
        return who == null || who.isBlank()
                || who.equals(Minecraft.getInstance().getUser().getName());
    }

    /**
     * Shows a vanilla advancement toast for the quest; false if it could not
     * be built. The id carries the quest key.
     */
    private static boolean advancement(BookIndex.Entry e) {
        // Builds a display-only advancement with no criteria, requirements or rewards. Its
        // DisplayInfo has showToast on and both chat announcement and hidden off.
        try {
            Quest q = e.quest();
            ItemStack icon = QuestIcons.of(e).stack();
            // The writable book stands in when the quest icon yields an empty stack.
            if (icon.isEmpty()) icon = new ItemStack(Items.WRITABLE_BOOK);
            AdvancementType type = switch (q.frame) {
                case GOAL -> AdvancementType.GOAL;
                case CHALLENGE -> AdvancementType.CHALLENGE;
                default -> AdvancementType.TASK;
            };
            DisplayInfo display = new DisplayInfo(icon, QuestText.title(e), QuestText.text(q.subtitle),
                    Optional.empty(), type, true, false, false);
            AdvancementHolder holder = new AdvancementHolder(SlateQuests.id("quest/" + e.key()),
                    new Advancement(Optional.empty(), Optional.of(display), AdvancementRewards.EMPTY,
                            Map.of(), AdvancementRequirements.EMPTY, false));
            Minecraft mc = Minecraft.getInstance();
            // The toast is added on the client thread, so returning true means it was scheduled
            // rather than already shown.
            mc.execute(() -> mc.getToasts().addToast(new AdvancementToast(holder)));
            return true;
        } catch (Exception ex) {
            // Any failure while building is logged at debug level and reported as false, so
            // questDone queues a normal toast instead.
            SlateQuests.LOGGER.debug("[Slate Quests] no advancement toast for {}: {}",
                    e.key(), ex.toString());
            return false;
        }
    }

    private static void chime(boolean grand) {
        // Sound plays only when both the quests sound setting and the theme's UI sounds are on.
        if (!QuestsConfig.get().sounds || !Theme.current().uiSounds()) return;
        Minecraft mc = Minecraft.getInstance();
        // The grand chime is the challenge-complete sound at pitch 1.0 and volume 0.6; otherwise
        // it is the level-up sound at pitch 1.3 and volume 0.35.
        mc.getSoundManager().play(grand
                ? SimpleSoundInstance.forUI(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 0.6f)
                : SimpleSoundInstance.forUI(SoundEvents.PLAYER_LEVELUP, 1.3f, 0.35f));
    }

    private QuestToasts() {}
}
