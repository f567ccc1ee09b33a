package dev.galvimex.slate.quests.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.core.screen.slot.Layout;
import dev.galvimex.slate.core.screen.slot.MenuSlots;
import dev.galvimex.slate.quests.Game;
import dev.galvimex.slate.quests.client.ui.QuestBookScreen;
import dev.galvimex.slate.quests.client.vanilla.VanillaBookScreen;
import dev.galvimex.slate.quests.client.view.QuestCanvas;

import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The quest book on the player's side: the book the server sent, opened by its key and in each layout. */
class BookJobsTest {
    @BeforeAll
    static void start() {
        Game.get();
        Game.in("tick 5");
    }

    @AfterEach
    void close() {
        MenuSlots.setLayoutOverride("slate_quests:book", null);
        Game.in("esc");
    }

    @Test
    void bookKeyOpensTheBookTheServerSent() {
        List<String> out = Game.in("key key.slate_quests.book");
        assertTrue(out.contains("[screen] QuestBookScreen \"Quests\""), out::toString);
        assertNotNull(QuestsState.book(), "the server's book reached the client");
        assertTrue(QuestsState.connected());
        QuestBookScreen book = assertInstanceOf(QuestBookScreen.class, Minecraft.getInstance().screen);
        assertInstanceOf(QuestCanvas.class, book.tree());
        assertNotNull(book.shown());
    }

    @Test
    void eachLayoutOpensItsOwnScreenAtTheAskedChapter() {
        MenuSlots.setLayoutOverride("slate_quests:book", Layout.VANILLA);
        QuestsClient.open("the_end", null);
        VanillaBookScreen vanilla = assertInstanceOf(VanillaBookScreen.class, Minecraft.getInstance().screen);
        Game.in("esc");

        MenuSlots.setLayoutOverride("slate_quests:book", Layout.OVERHAUL);
        QuestsClient.open("the_end", null);
        QuestBookScreen overhaul = assertInstanceOf(QuestBookScreen.class, Minecraft.getInstance().screen);
        assertEquals("IslandView", overhaul.tree().getClass().getSimpleName());
        assertEquals("the_end", overhaul.shown().id);
        assertNotNull(vanilla);
    }
}
