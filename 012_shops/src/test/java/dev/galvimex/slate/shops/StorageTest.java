/*
 * Tests the shop and wallet files in the world's slate/shops folder end to end. Files are written
 * before the server reads them, an edit is then checked to have been saved after Bob leaves, and a
 * ShopStore is driven directly against temporary folders to cover damaged and unreadable files.
 */
package dev.galvimex.slate.shops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.shops.model.Wallet;
import dev.galvimex.slate.shops.storage.Saver;
import dev.galvimex.slate.shops.storage.ShopStore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The shops and wallets kept in {@code <world>/slate/shops}: read when the server starts, written as players leave. */
class StorageTest {
    /**
     * This is the name-based UUID an offline-mode server gives the player Bob, so the wallet
     * written below belongs to the Bob in the game.
     */
    static final UUID BOB = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes(StandardCharsets.UTF_8));

    static void write(Path file, String text) {
        try {
            // The parent folders are created first because slate/shops may not exist yet.
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    void theWorldsShopsAreReadAtStartAndWrittenWhenAPlayerLeaves() throws IOException {
        Game.get(world -> {
            Path dir = world.resolve("slate").resolve("shops");
            // The one offer has a price of 3 and 8 in stock but no sell price, so the view shows
            // only a buy button.
            write(dir.resolve("shops.json"), "{\"version\":1,\"shops\":[{\"id\":\"old-mill\",\"name\":\"Old Mill\","
                    + "\"owner\":\"" + BOB + "\",\"ownerName\":\"Bob\",\"offers\":[{\"id\":1,"
                    + "\"item\":\"{id:\\\"minecraft:wheat\\\",count:4}\",\"price\":3,\"stock\":8}]}]}");
            write(dir.resolve("wallets.json"), "{\"version\":1,\"wallets\":{\"" + BOB + "\":{\"name\":\"Bob\",\"balance\":321}}}");
        });
        ShopsJobsTest.saw(Game.in("as Bob", "/shops view old-mill"), "#1 4 × minecraft:wheat [buy for 3 Coins] 8 in stock");
        ShopsJobsTest.saw(Game.in("/money"), "Your balance: 321 Coins");
        Game.in("/shops describe Flour and grain", "leave Bob");
        Path shops = Game.world.resolve("slate/shops/shops.json");
        // The store writes on its own thread: give the write time to land.
        for (int i = 0; i < 100 && !Files.readString(shops).contains("Flour and grain"); i++) {
            Game.in("tick");
            java.util.concurrent.locks.LockSupport.parkNanos(50_000_000L);
        }
        // The matched text includes the spaced key and value as the store writes them.
        assertTrue(Files.readString(shops).contains("\"description\": \"Flour and grain\""), Files.readString(shops));
        // Bob's wallet of 321, read at start, is written back unchanged.
        assertTrue(Files.readString(shops.resolveSibling("wallets.json")).contains("\"balance\": 321"));
    }

    @Test
    void aSpoiltFileIsSetAsideAndAnUnreadableOneStopsSaving() throws IOException {
        Path dir = Files.createTempDirectory("slate-shops-store");
        write(dir.resolve("wallets.json"), "{ not json");
        ShopStore spoilt = new ShopStore(dir);
        spoilt.load();
        // The damaged text is kept in wallets.json.broken, and the store goes on without it.
        assertEquals("{ not json", Files.readString(dir.resolve("wallets.json.broken")));
        assertFalse(spoilt.unavailable());
        spoilt.wallets().put(BOB, new Wallet());
        // touch marks the store as needing a save. The saver writes on its own thread, and await
        // reports whether it finished.
        spoilt.touch();
        Saver saver = new Saver();
        spoilt.save(saver);
        assertTrue(saver.await());
        // wallets.json is rewritten in place with Bob's new wallet.
        assertTrue(Files.readString(dir.resolve("wallets.json")).contains(BOB.toString()));

        Path locked = Files.createTempDirectory("slate-shops-store");
        // A folder named shops.json can't be read as a file, so the store counts it as unavailable
        // instead of setting it aside.
        Files.createDirectories(locked.resolve("shops.json"));
        ShopStore unreadable = new ShopStore(locked);
        unreadable.load();
        assertTrue(unreadable.unavailable());
        unreadable.touch();
        unreadable.save(saver);
        assertTrue(saver.await());
        saver.close();
        // Even after touch and save, the folder holds only the shops.json directory: no wallets
        // file and no .broken copy were written.
        assertEquals(List.of(locked.resolve("shops.json")), Files.list(locked).toList());
    }
}
