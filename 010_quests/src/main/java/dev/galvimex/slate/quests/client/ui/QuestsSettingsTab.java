/*
 * Builds a Quests tab on the gameplay settings page and ties each row to a field of the live
 * QuestsConfig. register adds the tab and a reload hook, and sections builds three sections
 * through the row, bool and number factories. Every setter goes through set, which changes
 * QuestsConfig.get() and saves at once. Row defaults are read from a separate, untouched
 * QuestsConfig instance. Most tracker rows, and the preview-delay row, are enabled only while
 * their parent toggle is on.
 */
package dev.galvimex.slate.quests.client.ui;

import dev.galvimex.slate.config.SlateConfigApi;
import dev.galvimex.slate.config.api.SettingsTabs;
import dev.galvimex.slate.config.option.Binding;
import dev.galvimex.slate.config.option.Choice;
import dev.galvimex.slate.config.option.OptionType;
import dev.galvimex.slate.config.ui.Section;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.quests.QuestsConfig;
import dev.galvimex.slate.quests.client.QuestsClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

/**
 * Slate Quests' settings as their own tab in Slate Config's gameplay page, editing {@link QuestsConfig}.
 */
final class QuestsSettingsTab {

    static final String TAB_ID = "quests";
    /**
     * This path must combine the "gameplay" page used in register with TAB_ID; QuestsUi opens the
     * config hub at it.
     */
    static final String PATH = "gameplay/" + TAB_ID;

    static void register() {
        // sections is passed as a reference rather than called here, so no rows are built at
        // registration.
        SettingsTabs.register("gameplay", new SettingsTabs.Tab(
                TAB_ID, Component.translatable("slate_quests.settings.tab"), Icon.QUEST, QuestsSettingsTab::sections, 120));
        // Reload the config file when Slate Config asks for a reload.
        SlateConfigApi.registerReloadHook("quests", () -> QuestsConfig.file().load());
    }

    /**
     * Only read here, never passed to a setter, so its field values stay the defaults shown for
     * each row.
     */
    private static final QuestsConfig DEFAULTS = new QuestsConfig();

    private QuestsSettingsTab() {}

    private static List<Section> sections() {
        List<Section> out = new ArrayList<>();

        Section tracker = new Section("tracker", text("section.tracker"), text("section.tracker.about"));
        tracker.add(bool("tracker", c -> c.tracker, (c, v) -> c.tracker = v));
        List<Choice> corners = new ArrayList<>();
        // The upper-case names are the values stored in trackerAnchor, while labels use
        // lower-cased keys; TOP_LEFT reads slate_quests.settings.corner.top_left.
        for (String corner : new String[] {"TOP_LEFT", "TOP_RIGHT", "BOTTOM_LEFT", "BOTTOM_RIGHT"})
            corners.add(new Choice(corner, text("corner." + corner.toLowerCase(Locale.ROOT))));
        // String.valueOf stores the string form of whatever value the choice row hands back.
        tracker.add(row("trackerAnchor", OptionType.CHOICE).choices(corners)
                .getter(() -> QuestsConfig.get().trackerAnchor)
                .setter(v -> set(c -> c.trackerAnchor = String.valueOf(v))).def(DEFAULTS.trackerAnchor)
                .enabledIf(() -> QuestsConfig.get().tracker));
        tracker.add(number("trackerX", 0, 400, 1, c -> c.trackerX, (c, v) -> c.trackerX = v.intValue()).enabledIf(() -> QuestsConfig.get().tracker));
        tracker.add(number("trackerY", 0, 400, 1, c -> c.trackerY, (c, v) -> c.trackerY = v.intValue()).enabledIf(() -> QuestsConfig.get().tracker));
        // The scale runs from 0.5 to 2.0 in 0.05 steps and is shown as a rounded percentage, so
        // 1.25 reads "125%".
        tracker.add(row("trackerScale", OptionType.DOUBLE).range(0.5, 2.0, 0.05)
                .getter(() -> QuestsConfig.get().trackerScale)
                .setter(v -> set(c -> c.trackerScale = ((Number) v).doubleValue())).def(DEFAULTS.trackerScale)
                .format(v -> Component.literal(Math.round(((Number) v).doubleValue() * 100) + "%"))
                .enabledIf(() -> QuestsConfig.get().tracker));
        tracker.add(number("trackerMax", 1, 10, 1, c -> c.trackerMax, (c, v) -> c.trackerMax = v.intValue()).enabledIf(() -> QuestsConfig.get().tracker));
        tracker.add(bool("trackerAuto", c -> c.trackerAuto, (c, v) -> c.trackerAuto = v).enabledIf(() -> QuestsConfig.get().tracker));
        out.add(tracker);

        Section notices = new Section("notices", text("section.notices"), text("section.notices.about"));
        notices.add(bool("toasts", c -> c.toasts, (c, v) -> c.toasts = v));
        notices.add(bool("chapterBanner", c -> c.chapterBanner, (c, v) -> c.chapterBanner = v));
        notices.add(bool("celebrations", c -> c.celebrations, (c, v) -> c.celebrations = v));
        notices.add(bool("sounds", c -> c.sounds, (c, v) -> c.sounds = v));
        out.add(notices);

        Section book = new Section("book", text("section.book"), text("section.book.about"));
        book.add(bool("flowingLines", c -> c.flowingLines, (c, v) -> c.flowingLines = v));
        book.add(bool("subtreePreview", c -> c.subtreePreview, (c, v) -> c.subtreePreview = v));
        // The delay runs from 0 to 1500 ms in steps of 20 and is shown through the ms translation
        // key. It is editable only while subtreePreview is on.
        book.add(number("subtreePreviewDelayMs", 0, 1500, 20, c -> c.subtreePreviewDelayMs,
                (c, v) -> c.subtreePreviewDelayMs = v.intValue()).format(v -> Component.translatable("slate_quests.settings.ms", ((Number) v).intValue()))
                .enabledIf(() -> QuestsConfig.get().subtreePreview));
        book.add(bool("zoomToPointer", c -> c.zoomToPointer, (c, v) -> c.zoomToPointer = v));
        book.add(bool("overview", c -> c.overview, (c, v) -> c.overview = v));
        book.add(bool("turnTallTrees", c -> c.turnTallTrees, (c, v) -> c.turnTallTrees = v));
        book.add(bool("dimCompleted", c -> c.dimCompleted, (c, v) -> c.dimCompleted = v));
        book.add(bool("inventoryButton", c -> c.inventoryButton, (c, v) -> c.inventoryButton = v));
        book.add(bool("advancements", c -> c.advancements, (c, v) -> c.advancements = v));
        book.add(bool("ftbTakeover", c -> c.ftbTakeover, (c, v) -> c.ftbTakeover = v));
        // A button row that opens the quest book.
        book.add(Binding.of("slate_quests:open", OptionType.ACTION, text("open")).tooltip(text("open.tip"))
                .action(Component.translatable("slate_quests.settings.open.button"), () -> QuestsClient.open(null, null))
                .actionIcon(Icon.QUEST).searchWords("quests slate_quests book"));
        out.add(book);

        return out;
    }

    private static Component text(String key) {
        return Component.translatable("slate_quests.settings." + key);
    }

    /**
     * The change goes to the live config first and is then saved, so each edit in the tab is
     * written out at once.
     */
    private static void set(Consumer<QuestsConfig> change) {
        change.accept(QuestsConfig.get());
        QuestsConfig.save();
    }

    /** A row keyed and searchable by its config field name. */
    private static Binding row(String field, OptionType type) {
        // The id and search words come from the config field name, and so do the label and tooltip
        // keys; trackerX uses slate_quests.settings.trackerX and
        // slate_quests.settings.trackerX.tip.
        return Binding.of("slate_quests:" + field, type, text(field)).tooltip(text(field + ".tip"))
                .searchWords("quests slate_quests " + field);
    }

    private static Binding bool(String field, Function<QuestsConfig, Boolean> get,
            BiConsumer<QuestsConfig, Boolean> put) {
        // Boolean.TRUE.equals turns null, or any value that is not a Boolean, into false instead
        // of throwing.
        return row(field, OptionType.BOOLEAN).getter(() -> get.apply(QuestsConfig.get()))
                .setter(v -> set(c -> put.accept(c, Boolean.TRUE.equals(v)))).def(get.apply(DEFAULTS));
    }

    private static Binding number(String field, int min, int max, int step, Function<QuestsConfig, Number> get,
            BiConsumer<QuestsConfig, Number> put) {
        // A value that is not a Number is dropped, with no change and no save. The callers'
        // intValue truncates any fraction, so 12.7 stores 12.
        return row(field, OptionType.INT).range(min, max, step).getter(() -> get.apply(QuestsConfig.get()))
                .setter(v -> { if (v instanceof Number n) set(c -> put.accept(c, n)); }).def(get.apply(DEFAULTS));
    }
}
