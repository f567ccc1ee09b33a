package dev.galvimex.slate.quests.client.vanilla;

import dev.galvimex.slate.core.screen.ScreenIds;
import dev.galvimex.slate.core.screen.slot.Layout;
import dev.galvimex.slate.core.screen.slot.MenuSlots;
import dev.galvimex.slate.quests.client.QuestsClient;
import dev.galvimex.slate.quests.client.ui.BookExtensions;
import dev.galvimex.slate.quests.client.ui.QuestBookScreen;
import dev.galvimex.slate.quests.mixin.client.AdvancementsScreenAccessor;
import dev.galvimex.slate.quests.model.Chapter;

import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

/**
 * Client setup for the vanilla-styled quest book: registers the book screen, lets the
 * advancements screen's custom slot open the book when there is a start chapter, and
 * reports the shown chapter to the advancement chapters.
 */
public final class VanillaQuests {

	public static void init() {
		AdvancementChapters.init();
		ScreenIds.register(VanillaBookScreen.class, "slate_quests:book", "Quest book");
		// If the book is opened from the book itself, it keeps that book's parent, so back doesn't
		// return to the old book.
		MenuSlots.provide(
				"slate_quests:book",
				Layout.VANILLA,
				parent -> new VanillaBookScreen(parent instanceof VanillaBookScreen open ? open.parentScreen() : parent));

		// The advancements screen's custom slot opens the quest book (null when there is
		// no start chapter or quests are closed).
		MenuSlots.provide("minecraft:advancements", Layout.CUSTOM, VanillaQuests::bookForAdvancements);

		BookExtensions.register(new BookExtensions.Extension() {
			@Override
			public void chapterShown(QuestBookScreen screen, @Nullable Chapter chapter) {
				AdvancementChapters.looking(chapter);
			}
		});

		VanillaShots.init();
	}

	private VanillaQuests() {}

	@Nullable
	private static Screen bookForAdvancements(Screen advancements) {
		// Without a start chapter, or with quests closed, the advancements slot gets no screen.
		String chapter = AdvancementChapters.startChapter();
		if (chapter == null || QuestsClient.closed(false)) return null;
		// The screen the advancements screen was opened from, read off its accessor.
		Screen below = advancements instanceof AdvancementsScreenAccessor accessor ? accessor.slateQuests$lastScreen() : null;
		// Open the book with a one-shot target; take the target back if no book was created.
		QuestsClient.target(chapter, null);
		Screen book = MenuSlots.create("slate_quests:book", below);
		if (book == null) QuestsClient.takeTarget();
		return book;
	}
}
