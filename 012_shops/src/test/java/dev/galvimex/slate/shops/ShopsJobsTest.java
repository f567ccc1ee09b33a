/*
 * Drives the shops' chat commands end to end and checks the lines each one prints, along with
 * inventories and balances. Game.in sends input as Dev and Game.bob sends it as Bob. saw is the
 * shared check, and serverShop builds a priced server shop for other tests. Tests that leave
 * shops, files or rules behind clean them up at the end, because the game state carries over into
 * later tests.
 */
package dev.galvimex.slate.shops;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.core.config.JsonConfig;
import dev.galvimex.slate.shops.api.ShopsApi;
import dev.galvimex.slate.shops.client.ShopsState;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The shops' server jobs, each started by its command as Dev (operator, shops on his client) or Bob (none). */
class ShopsJobsTest {

    /** Fails with what was printed unless one printed line holds the text. */
    static void saw(List<String> printed, String text) {
        // The check passes when any single line contains the text. On failure, the message lists
        // every printed line so the actual output can be read.
        assertTrue(printed.stream().anyMatch(l -> l.contains(text)), text + " not in " + printed);
    }

    /** A server shop named {@code name} offering what Dev is given, at the prices. */
    static void serverShop(String name, String id, String item, int count, String prices) {
        // Dev's hands are emptied first so the given items are the only stack the offer can take.
        // The prices string goes straight into the command: the first number is the buy price and
        // an optional second is the sell price.
        Game.emptyHands("Dev");
        Game.in("/shops admin create " + name, "give " + item + " " + count);
        // The confirmation repeats count and item, so this check fails if the offer picked up a
        // different stack.
        saw(Game.in("/shops admin offer " + id + " add " + prices), "now offers " + count + " × minecraft:" + item);
    }

    @Test
    void selfTestReportsNoFailure() {
        // The regex requires at least one passed check ([1-9]\d* rules out 0) and exactly 0
        // failed.
        List<String> printed = Game.in("/shops selftest");
        assertTrue(printed.stream().anyMatch(l -> l.matches("\\[system\\] Shops self test: [1-9]\\d* passed, 0 failed")),
                printed.toString());
    }

    @Test
    void listAndViewShops() {
        // Carrots are offered in lots of 3, bought for 4 and sold for 2.
        serverShop("Corner Market", "corner-market", "carrot", 3, "4 2");
        List<String> list = Game.bob("/shops");
        saw(list, "[Corner Market] server shop · 1 offer");
        List<String> view = Game.bob("/shops view corner-market");
        saw(view, "#1 3 × minecraft:carrot [buy for 4 Coins] [sell for 2 Coins]");
        // An unknown id gets an error line rather than an empty view.
        saw(Game.bob("/shops view nowhere"), "[error] There is no shop nowhere.");
    }

    @Test
    void buyAndSellInLots() {
        // Lots of 4 diamonds: 10 to buy a lot, 6 to sell one.
        serverShop("Lot Shop", "lot-shop", "diamond", 4, "10 6");
        Game.in("/shops money set Bob 100");
        int had = Game.count("Bob", Items.DIAMOND);
        // 3 lots come to 12 diamonds for 3 × 10 = 30 Coins.
        saw(Game.bob("/shops buy lot-shop 1 3"), "Bought 12 × minecraft:diamond for 30 Coins from Lot Shop.");
        // 2 lots come to 8 diamonds for 2 × 6 = 12 Coins.
        saw(Game.bob("/shops sell lot-shop 1 2"), "Sold 8 × minecraft:diamond for 12 Coins to Lot Shop.");
        // The net change is +12 − 8 = 4 diamonds.
        assertEquals(had + 4, Game.count("Bob", Items.DIAMOND));
        // The balance is 100 − 30 + 12 = 82.
        saw(Game.bob("/money"), "Your balance: 82 Coins");
        // The lot count argument tops out at 64, so 65 fails in the command parser before any
        // trade.
        saw(Game.bob("/shops buy lot-shop 1 65"), "[error] Integer must not be more than 64");
    }

    @Test
    void runOwnShop() {
        Game.emptyHands("Bob");
        saw(Game.bob("/shops create Bobs Stall"), "Opened the shop Bobs Stall (bobs-stall).");
        saw(Game.bob("/shops rename Bob's Corner"), "Saved Bob's Corner.");
        saw(Game.bob("/shops describe Fresh dirt"), "Saved Bob's Corner.");
        // With empty hands the slot holds nothing, so the offer is refused.
        saw(Game.bob("/shops offer add 5"), "[error] There is no item in that slot.");
        Game.bob("give dirt 16");
        // 5 and 2 are the prices and the stack of 16 dirt becomes the offer. The dirt stays in the
        // inventory, as the 48 in the next stock step shows.
        saw(Game.bob("/shops offer add 5 2"), "Bob's Corner now offers 16 × minecraft:dirt (offer #1).");
        saw(Game.bob("/shops offer price 1 7 3"), "New prices for 16 × minecraft:dirt in Bob's Corner.");
        Game.bob("give dirt 32");
        // The 16 kept dirt plus the 32 given make 48, and all of it goes into stock.
        saw(Game.bob("/shops stock add"), "Put 48 items into the stock of Bob's Corner.");
        // Taking 8 from offer 1 leaves 48 − 8 = 40.
        saw(Game.bob("/shops stock take 1 8"), "Took 8 × minecraft:dirt out of stock; 40 left.");
        saw(Game.bob("/shops stock"), "Stock of Bob's Corner: 40 items");
        saw(Game.bob("/shops close"), "Bob's Corner is closed.");
        // Dev can't buy from Bob's shop while it is closed.
        saw(Game.in("/shops buy bobs-stall 1"), "[error] That shop is closed.");
        saw(Game.bob("/shops open"), "Bob's Corner is open.");
        saw(Game.bob("/shops view bobs-stall"), "Fresh dirt");
        // Neither deleting the shop nor removing the offer is allowed while stock remains.
        saw(Game.bob("/shops delete"), "[error] There are still 40 items in stock.");
        saw(Game.bob("/shops offer remove 1"), "[error] There are still 40 items in stock.");
        // With no amount, the whole stock of the offer is taken.
        saw(Game.bob("/shops stock take 1"), "Took 40 × minecraft:dirt out of stock; 0 left.");
        saw(Game.bob("/shops offer remove 1"), "Took 16 × minecraft:dirt off sale in Bob's Corner.");
        saw(Game.bob("/shops delete"), "Deleted Bob's Corner.");
        // Bob has 8 + 40 = 48 dirt back, so nothing was lost along the way.
        assertEquals(48, Game.count("Bob", Items.DIRT));
    }

    @Test
    void adminShopsAndReload() throws IOException {
        saw(Game.in("/shops admin create Depot"), "Opened the shop Depot (depot).");
        saw(Game.in("/shops admin close depot"), "Depot is closed.");
        saw(Game.bob("/shops"), "[Depot] server shop · 0 offers closed");
        saw(Game.in("/shops admin open depot"), "Depot is open.");
        Game.emptyHands("Dev");
        Game.in("give wheat 2");
        saw(Game.in("/shops admin offer depot add 3"), "Depot now offers 2 × minecraft:wheat (offer #1).");
        saw(Game.in("/shops admin offer depot remove 1"), "Took 2 × minecraft:wheat off sale in Depot.");
        saw(Game.in("/shops admin delete depot"), "Deleted Depot.");
        // Bob is not an operator, so the admin branch doesn't parse for him.
        saw(Game.bob("/shops admin create Mine"), "[error] Incorrect argument for command");

        // The rules are reread on /shops reload; an exchange item makes deposit and withdraw work.
        JsonConfig.dir().toFile().mkdirs();
        // exchangeValue 10 makes one emerald worth 10 Gems.
        Files.writeString(JsonConfig.dir().resolve("shops.json"),
                "{\"currencyName\":\"Gem\",\"currencyPlural\":\"Gems\",\"exchangeItem\":\"minecraft:emerald\",\"exchangeValue\":10}");
        try {
            // The rules take effect only on reload, not when the file is written.
            saw(Game.in("/shops reload"), "Reloaded the shop rules.");
            Game.in("/shops money set Bob 5");
            Game.emptyHands("Bob");
            Game.bob("give emerald 3");
            // Depositing 3 emeralds gives 3 × 10 = 30 Gems, so the balance goes from 5 to 35.
            saw(Game.bob("/money deposit"), "Deposited 3 × minecraft:emerald for 30 Gems.");
            // Withdrawing 2 emeralds costs 20 Gems, leaving 15, and returns 2 of the 3 emeralds
            // deposited.
            saw(Game.bob("/money withdraw 2"), "Withdrew 2 × minecraft:emerald for 20 Gems.");
            saw(Game.bob("/balance"), "Your balance: 15 Gems");
            assertEquals(2, Game.count("Bob", Items.EMERALD));
        } finally {
            // Deleting the file and reloading brings back the default Coins rules for the tests
            // that follow.
            Files.delete(JsonConfig.dir().resolve("shops.json"));
            Game.in("/shops reload");
        }
    }

    @Test
    void moneyCommandsAndNotices() {
        List<String> set = Game.in("/shops money set Bob 50");
        // Setting a balance both answers the operator and notifies the player.
        saw(set, "[system] Bob now has 50 Coins.");
        saw(set, "[system @Bob] Your balance is now 50 Coins.");
        saw(Game.in("/shops money give Bob 25"), "Bob now has 75 Coins.");
        // Taking 100 from 75 ends at 0, not at a negative balance.
        saw(Game.in("/shops money take Bob 100"), "Bob now has 0 Coins.");
        // A payment larger than the balance is refused, and the error names both amounts.
        saw(Game.bob("/pay Dev 5"), "[error] That costs 5 Coins and you have 0 Coins.");
        saw(Game.bob("/shops money set Bob 9"), "[error] Incorrect argument for command");
        Game.in("/shops money set Bob 40");
        // Dev's starting balance is recorded because other tests may already have changed it.
        long dev = ShopsApi.balance(Game.player("Dev").getUUID());
        saw(Game.bob("/pay Dev 15"), "Paid 15 Coins to Dev.");
        saw(Game.bob("/shops pay Dev 5"), "Paid 5 Coins to Dev.");
        // Both payment forms, /pay and /shops pay, reached Dev: 15 + 5 = 20.
        assertEquals(dev + 20, ShopsApi.balance(Game.player("Dev").getUUID()));
        List<String> balance = Game.bob("/balance");
        saw(balance, "Your balance: 20 Coins");
        // The balance view also lists past movements, with the amount, reason and other party.
        saw(balance, "-5 Coins paid Dev");
        // Dev's client has the shops: his notice comes as a toast, his state follows.
        saw(Game.in("tick 20"), "Payment");
        // After the ticks, the client-side mirror matches the server balance.
        assertEquals(dev + 20, ShopsState.balance());
    }

    @Test
    void ownerIsToldOfASale() {
        Game.emptyHands("Bob");
        // Bob sets up Seeds with one offer of 8 seeds at a buy price of 2 and stocks those 8.
        Game.bob("/shops create Seeds", "give wheat_seeds 8", "/shops offer add 2", "/shops stock add");
        Game.in("/shops money set Dev 100");
        List<String> bought = Game.in("/shops buy seeds 1");
        saw(bought, "Bought 8 × minecraft:wheat_seeds for 2 Coins from Seeds.");
        saw(bought, "[system @Bob] Dev bought 8 × minecraft:wheat_seeds for 2 Coins at Seeds.");
        Game.in("tick 20");
        assertNotNull(ShopsState.shop("seeds"), "the catalogue reached Dev's client");
        // The stock is emptied before the offer is removed and the shop deleted, since the jobs
        // refuse to do these in any other order.
        Game.bob("/shops stock take 1", "/shops offer remove 1", "/shops delete");
    }

    @Test
    void shopsApiMovesMoney() {
        UUID bob = Game.player("Bob").getUUID();
        Game.in("/shops money set Bob 10");
        assertTrue(ShopsApi.available());
        // 10 + 5 = 15.
        assertTrue(ShopsApi.give(bob, 5, "quest"));
        // 16 is more than the 15 held, so the take fails and the balance stays as it is.
        assertFalse(ShopsApi.take(bob, 16, "too much"));
        assertTrue(ShopsApi.take(bob, 15, "all of it"));
        // Giving to a UUID that belongs to no player fails.
        assertFalse(ShopsApi.give(UUID.randomUUID(), 5, "nobody"));
        assertEquals(0, ShopsApi.balance(bob));
        // Amounts are formatted with thousands separators and the currency's plural name.
        assertEquals("1,234 Coins", ShopsApi.format(1234));
        // The reason passed to take shows up in the balance history.
        saw(Game.bob("/balance"), "-15 Coins all of it");
    }
}
