/*
 * Sets up the client half of the quests module once and routes every way of opening the book
 * through one shared pending Target. init registers the key, the book screen factory, the tick and
 * connection listeners and each UI subsystem, then adds per-chapter and per-quest screen factories
 * in preview. open and target store a Target, and the book screen picks it up with takeTarget,
 * which clears it so a jump applies once. closed gates opening whenever the book is closed to
 * players who cannot edit it.
 */
package dev.galvimex.slate.quests.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.event.SlateKeys;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.layout.action.ActionType;
import dev.galvimex.slate.core.module.SlateModule;
import dev.galvimex.slate.core.screen.slot.MenuSlots;
import dev.galvimex.slate.core.widget.SlateToasts;
import dev.galvimex.slate.quests.QuestsConfig;
import dev.galvimex.slate.quests.SlateQuests;
import dev.galvimex.slate.quests.client.dev.DevTools;
import dev.galvimex.slate.quests.client.editor.QuestEditor;
import dev.galvimex.slate.quests.client.hud.QuestsHud;
import dev.galvimex.slate.quests.client.overhaul.OverhaulQuests;
import dev.galvimex.slate.quests.client.ui.QuestsUi;
import dev.galvimex.slate.quests.client.vanilla.VanillaQuests;
import dev.galvimex.slate.quests.client.view.QuestIcons;
import dev.galvimex.slate.quests.model.Ids;
import dev.galvimex.slate.quests.model.QuestBook;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Client wiring of the quests module.
 */
public final class QuestsClient {

    /**
     * Where to take the player when the book opens.
     *
     * @param chapter optional chapter id
     * @param quest optional quest key
     */
    public record Target(@Nullable String chapter, @Nullable String quest) {
        /**
         * Accessors restated so the nullable annotation shows on the getters too.
         */
        @Nullable
        public String chapter() { return chapter; }
        @Nullable
        public String quest() { return quest; }
    }

    /** Opens the quest book. */
    public static final KeyMapping BOOK_KEY = new KeyMapping(
            "key.slate_quests.book", InputConstants.Type.KEYSYM,
            74, "key.categories.slate");

    /**
     * Guards init; it is set under the synchronized lock so a second call returns at once.
     */
    private static boolean initialised;
    /**
     * Set by open and target, consumed and cleared by takeTarget; null means open without jumping.
     */
    @Nullable
    private static Target pending;

    /** Idempotent. */
    public static synchronized void init() {
        if (initialised) return;
        initialised = true;

        QuestsConfig.file();
        SlateKeys.register(BOOK_KEY);

        // the book screen; stays on the parent when the book is closed
        CoreActions.SCREEN_FACTORIES.put("slate_quests:book",
                parent -> closed(true) ? parent : MenuSlots.create("slate_quests:book", parent));

        SlateEvents.CLIENT_TICK_END.register(QuestsClient::tick);
        SlateEvents.CLIENT_JOINED_SERVER.register(QuestIcons::clear);
        // Leaving a server drops waiting result callbacks, so a late reply cannot reach a caller
        // from the old session, and marks the state disconnected.
        SlateEvents.CLIENT_LEFT_SERVER.register(() -> {
            QuestActions.reset();
            QuestIcons.clear();
            QuestsState.disconnected();
        });

        QuestsUi.init();
        VanillaQuests.init();
        OverhaulQuests.init();
        DevTools.init();
        QuestEditor.init();
        QuestsHud.init();

        // Runs before harnessScreens, which reads the book and the preview flag.
        QuestsState.ensurePreview();

        // one screen factory per chapter and quest
        harnessScreens();

        SlateQuests.LOGGER.info("[Slate Quests] client ready");
    }

    /**
     * Registers {@code slate_quests:book/<chapterId>} and
     * {@code slate_quests:quest/<key>} per chapter/quest, in preview only.
     */
    private static void harnessScreens() {
        var book = QuestsState.book();
        // With no book, or outside preview, nothing is registered; this runs only from init, so
        // chapters that appear later get no factory of their own.
        if (book == null || !QuestsState.preview()) return;
        for (var c : book.chapters.values()) {
            CoreActions.SCREEN_FACTORIES.put("slate_quests:book/" + c.id,
                    parent -> {
                // Each factory stores its target first, so the book screen it creates can take it
                // and jump there.
                target(c.id, null);
                return MenuSlots.create("slate_quests:book", parent);
            });
            for (var q : c.quests) {
                var key = Ids.key(c, q);
                CoreActions.SCREEN_FACTORIES.put("slate_quests:quest/" + key,
                        parent -> {
                    target(c.id, key);
                    return MenuSlots.create("slate_quests:book", parent);
                });
            }
        }
    }

    private static void tick() {
        // Drains every queued press in one tick; presses while any screen is open are consumed
        // without opening the book.
        while (BOOK_KEY.consumeClick()) {
            if (Minecraft.getInstance().screen != null) continue;
            open(null, null);
        }
    }

    /** Open the book, jumping to {@code quest} (and its chapter) when given. */
    public static void open(@Nullable String chapter, @Nullable String quest) {
        // Toasts the reason and leaves the pending target untouched.
        if (closed(true)) return;
        // A chapter given wins; otherwise it is derived from the quest, so open(null, key) fills
        // the chapter with Ids.chapterOf(key), and both null gives an empty target.
        pending = new Target(chapter != null ? chapter
                : quest != null ? Ids.chapterOf(quest) : null, quest);
        MenuSlots.open("slate_quests:book", Minecraft.getInstance().screen);
    }

    /**
     * Is the book off-limits right now? {@code true} when the book is closed
     * and the player cannot edit it.
     *
     * @param say toast the reason
     */
    public static boolean closed(boolean say) {
        var book = QuestsState.book();
        // No loaded book counts as open, and a player who can edit is never locked out.
        if (book == null || !book.closed || QuestsState.canEdit()) return false;
        if (say) SlateToasts.show(Component.translatable("slate_quests.closed"),
                Component.translatable("slate_quests.closed.body"), Icon.LOCK);
        return true;
    }

    @Nullable
    public static Target takeTarget() {
        // Take-once: a second call returns null until open or target sets a new one.
        var t = pending;
        pending = null;
        return t;
    }

    public static void target(@Nullable String chapter, @Nullable String quest) {
        pending = new Target(chapter, quest);
    }

    public static List<SlateModule.HubEntry> hubEntries() {
        return List.of(new SlateModule.HubEntry(
                Component.translatable("slate_quests.hub.book"), Icon.QUEST,
                () -> open(null, null)));
    }

    /** Macro actions this module offers. */
    public static List<ActionType> actions() {
        return List.of(new ActionType(
                "slate_quests:open", Component.translatable("slate_quests.action.open"),
                List.of(ActionType.Arg
                        .text("chapter", Component.translatable("slate_quests.action.arg.chapter"), "")),
                args -> {
                    // A blank or missing chapter argument becomes null, so the macro opens the
                    // book without a jump.
                    var c = args.getOrDefault("chapter", "");
                    open(c.isBlank() ? null : c, null);
                }));
    }

    private QuestsClient() {
    }
}
