package dev.galvimex.slate.quests.client.hud;

import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.quests.SlateQuests;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.view.BookStats;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Wires the HUD to the engine: what should be said when something happens, and where the
 * tracker is drawn.
 */
public final class QuestsHud {

    private static boolean initialised;

    /** While set, quest events show no toasts. */
    private static boolean quiet;

    public static synchronized void init() {
        if (initialised) return;
        // The guard keeps repeat calls from registering every listener twice.
        initialised = true;

        // Read the starting revision up front.
        BookStats.revision();

        QuestsState.HAPPENED.register(QuestsHud::happened);
        QuestsState.NOTICE.register(n -> { if (!quiet) QuestToasts.notice(n); });
        QuestsState.PROGRESS_CHANGED.register(QuestTracker::progress);
        SlateEvents.CLIENT_TICK_END.register(QuestsHud::tick);
        SlateEvents.HUD_RENDER.register(QuestsHud::hud);
        SlateEvents.SCREEN_RENDER_POST.register((s, g, mx, my, pt) -> ChapterBanner.render(g, s.width));
        InventoryButton.register();
        // Leaving a server drops the banner, tracker rows and queued toasts, so nothing from one
        // world carries into the next.
        SlateEvents.CLIENT_LEFT_SERVER.register(() -> { ChapterBanner.clear(); QuestTracker.clear(); QuestToasts.clear(); });
    }

    /** Turns quest toasts off while set; see {@link #quiet}. */
    public static void quiet(boolean on) { quiet = on; }

    private static void happened(QuestsState.Happening h) {
        // Quiet mode drops these events without queuing them, so they are not shown once quiet
        // ends.
        if (quiet) return;
        // A failure in one toast is logged and swallowed so the rest of the event listeners still
        // run.
        try {
            switch (h.kind()) {
                case "quest" -> QuestToasts.questDone(h);
                case "chapter" -> QuestToasts.chapterDone(h);
                case "unlocked" -> QuestToasts.unlocked(h);
                default -> { }
            }
        } catch (Exception e) {
            SlateQuests.LOGGER.warn("[Slate Quests] could not show what happened ({} {}): {}", h.kind(), h.subject(), e.toString());
        }
    }

    private static void tick() {
        try {
            QuestToasts.flush();
        } catch (Exception e) {
            // Drop the queued toasts so a bad one does not fail every tick after this one.
            QuestToasts.clear();
            SlateQuests.LOGGER.warn("[Slate Quests] could not say what was done: {}", e.toString());
        }
    }

    private static void hud(GuiGraphics g, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) return;
        QuestTracker.render(g);
        // The chapter banner is drawn here only with no screen open; with a screen open it is
        // drawn after that screen instead.
        if (mc.screen == null) ChapterBanner.render(g, g.guiWidth());
    }

    private QuestsHud() {}
}
