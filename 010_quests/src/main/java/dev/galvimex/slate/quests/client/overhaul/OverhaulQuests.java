package dev.galvimex.slate.quests.client.overhaul;

import dev.galvimex.slate.core.screen.slot.Layout;
import dev.galvimex.slate.core.screen.slot.MenuSlots;
import dev.galvimex.slate.quests.client.ui.QuestBookScreen;

/**
 * The overhaul client's contribution: one provider that builds the book with the island
 * view, and the developer-only capture paths in {@link IslandShots}.
 */
public final class OverhaulQuests {
    public static void init() {
        // Plugs this layout into the mod: under the overhaul layout the book slot opens
        // the quest screen with the island view.
        MenuSlots.provide("slate_quests:book", Layout.OVERHAUL, parent ->
                new QuestBookScreen(parent instanceof QuestBookScreen open ? open.parentScreen() : parent,
                        IslandView::new));
        IslandShots.init();
    }

    private OverhaulQuests() {}
}
