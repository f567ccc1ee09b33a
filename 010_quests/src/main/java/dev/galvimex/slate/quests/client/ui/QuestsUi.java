package dev.galvimex.slate.quests.client.ui;

import dev.galvimex.slate.config.SlateConfigApi;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.core.screen.ScreenIds;
import dev.galvimex.slate.core.screen.slot.Layout;
import dev.galvimex.slate.core.screen.slot.MenuSlots;
import dev.galvimex.slate.quests.client.QuestsClient;
import dev.galvimex.slate.quests.client.view.BookStats;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

/**
 * Client boot for the dialog UI: touches the stats caches, registers the book screen id and its opener, and wires
 * the settings tab and the book extensions.
 */
public final class QuestsUi {

    private QuestsUi() {}

    /** Registers everything — screen id, opener, the settings tab, and the extensions. */
    public static void init() {
        // Loads the stats caches here so the first opening of the book does not pay for it.
        BookStats.revision(); // loads the stats caches up front.
        ScreenIds.register(QuestBookScreen.class, "slate_quests:book", "Quest book");
        // The book opens over its parent; opened from inside the book, it keeps the original parent.
        MenuSlots.provide("slate_quests:book", Layout.CUSTOM,
                p -> new QuestBookScreen(p instanceof QuestBookScreen swap ? swap.parentScreen() : p));
        // The settings tab needs Slate Config, so it is registered only where that mod is loaded.
        if (SlatePlatform.get().isModLoaded("slate_config")) ConfigSide.init();
        // The heart header button — registered always, but shows only while the pack defines emergency items.
        EmergencyItems.init();
        // Further book extensions are registered after EmergencyItems.
        StressBook.init();
        BookShots.init();
    }

    /** Opens the dialog on a quest (and optional chapter). */
    public static void show(@Nullable String chapter, @Nullable String quest) {
        // An already open book is moved to the target instead of stacking a second book screen on
        // top of it.
        if (Minecraft.getInstance().screen instanceof QuestBookScreen open) {
            open.show(chapter, quest);
            return;
        }
        QuestsClient.open(chapter, quest);
    }

    /** Whether the Quests settings can be opened: Slate Config is the place they live. */
    public static boolean hasSettings() { return SlatePlatform.get().isModLoaded("slate_config"); }

    /** Opens the Quests settings on Slate Config's configuration tree. A no-op without Slate Config. Lives here
     *  so callers can touch it without ever naming the optional module. */
    public static void openSettings(@Nullable Screen parent) {
        Screen screen = settingsScreen(parent);
        if (screen != null) Minecraft.getInstance().setScreen(screen);
    }

    @Nullable
    public static Screen settingsScreen(@Nullable Screen parent) {
        // Returns null without Slate Config, which openSettings treats as a no-op.
        return hasSettings() ? ConfigSide.screen(parent) : null;
    }

    // Everything that names Slate Config, reached only once we know Slate Config is present.
    private static final class ConfigSide {
        static void init() { QuestsSettingsTab.register(); }

        static Screen screen(@Nullable Screen parent) {
            return SlateConfigApi.hub(parent, QuestsSettingsTab.PATH);
        }
    }
}
