/*
 * Adds a heart button to the quest book header that asks the server for the book's emergency
 * rewards. One shared instance is registered through init. header adds the button only when has()
 * finds a loaded book with a non-empty emergency list. The click runs fetch, which sends an
 * "emergency" action and shows one of three toasts: success, time left to wait, or a described
 * failure.
 */
package dev.galvimex.slate.quests.client.ui;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.widget.SlateIconButton;
import dev.galvimex.slate.core.widget.SlateToasts;
import dev.galvimex.slate.quests.client.QuestActions;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.text.QuestText;
import dev.galvimex.slate.quests.model.QuestBook;
import dev.galvimex.slate.quests.model.Reward;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * Emergency Items: a heart header button that appears only when the book defines at least one. Clicking it asks
 * the server to grant them (refused while on cooldown); the tooltip lists what you'd receive and the cooldown.
 */
public final class EmergencyItems implements BookExtensions.Extension {

    private static final EmergencyItems INSTANCE = new EmergencyItems();

    static void init() { BookExtensions.register(INSTANCE); }

    /** Whether the header button should show. */
    public static boolean has() {
        QuestBook book = QuestsState.book();
        return book != null && !book.emergency.isEmpty();
    }

    @Override
    public void header(QuestBookScreen screen, Consumer<AbstractWidget> add) {
        if (!has()) return;
        // tip() runs once here, when the button is built, so the tooltip shows the book as it was
        // when the header was laid out.
        add.accept(new SlateIconButton(0, 0, 20, Icon.HEART, Component.translatable("slate_quests.emergency"),
                EmergencyItems::fetch).tip(tip()));
    }

    /** The tooltip: up to a dozen items, then the cooldown. */
    public static List<Component> tip() {
        List<Component> out = new ArrayList<>();
        QuestBook book = QuestsState.book();
        out.add(Component.translatable("slate_quests.emergency"));
        if (book == null) return out;
        // Only the first 12 rewards are listed; a book with 20 shows rewards 0 to 11.
        for (int i = 0; i < book.emergency.size() && i < 12; i++) {
            Reward r = book.emergency.get(i);
            out.add(Component.literal("• ").append(QuestText.label(r)).withStyle(s -> s.withColor(0xA19F97)));
        }
        // The cooldown is in seconds, and span takes milliseconds; multiplying by 1000L keeps the
        // product a long, so 300 seconds becomes 300000L.
        out.add(Component.translatable("slate_quests.emergency.tip", QuestText.span(book.emergencyCooldownSeconds * 1000L))
                .withStyle(s -> s.withColor(0xA19F97)));
        return out;
    }

    public static void fetch() {
        QuestActions.send("emergency", new CompoundTag(), result -> {
            if (result.ok()) {
                SlateToasts.show(Component.translatable("slate_quests.emergency"),
                        Component.translatable("slate_quests.emergency.done"), Icon.HEART);
            } else if ("emergency_wait".equals(result.code()) && !result.args().isEmpty()) {
                long seconds = 0;
                try { seconds = Long.parseLong(result.args().get(0)); } catch (NumberFormatException ignored) {}
                SlateToasts.show(Component.translatable("slate_quests.emergency"),
                        Component.translatable("slate_quests.emergency.wait", QuestText.span(seconds * 1000L)), Icon.CLOCK);
            } else {
                // Any other failure lands here, including a wait code sent with no arguments.
                SlateToasts.show(Component.translatable("slate_quests.result.failed"), QuestActions.describe(result), Icon.WARNING);
            }
        });
    }

    private EmergencyItems() {}
}
