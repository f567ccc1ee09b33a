/*
 * Registers a quest-book button with the shared inventory row. The button shows only while the
 * inventoryButton config flag is on and quest state is available, and clicking it opens the book
 * with no chapter or quest target. Its extra lines report how many rewards are waiting to be
 * claimed.
 */
package dev.galvimex.slate.quests.client.hud;

import dev.galvimex.slate.core.client.invrow.InventoryRow;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.quests.QuestsConfig;
import dev.galvimex.slate.quests.client.QuestsClient;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.view.BookStats;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * The quests button on the inventory screens, registered through
 * {@link InventoryRow}.
 */
final class InventoryButton {

    static void register() {
        InventoryRow.register(new InventoryRow.Entry("slate_quests:book",
                Icon.QUEST,
                () -> Component.translatable("slate_quests.hub.book"),
                () -> QuestsClient.BOOK_KEY, 200,
                () -> QuestsConfig.get().inventoryButton && QuestsState.available(),
                () -> QuestsClient.open(null, null),
                InventoryButton::waiting));
    }

    /**
     * Yields no lines when nothing is claimable (zero or below); otherwise it yields one line,
     * using the singular key only when exactly one is claimable, e.g. n=3 picks the plural key
     * with 3.
     */
    private static List<Component> waiting() {
        int n = BookStats.book().claimable();
        return n <= 0 ? List.of()
                : List.of(Component.translatable(n == 1
                        ? "slate_quests.rail.waiting.one" : "slate_quests.rail.waiting", n));
    }

    private InventoryButton() {}
}
