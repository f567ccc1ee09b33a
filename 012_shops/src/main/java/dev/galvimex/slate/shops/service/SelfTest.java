package dev.galvimex.slate.shops.service;

import dev.galvimex.slate.core.perm.Perms;
import dev.galvimex.slate.shops.ShopNodes;
import dev.galvimex.slate.shops.SlateShops;
import dev.galvimex.slate.shops.model.Offer;
import dev.galvimex.slate.shops.model.Shop;
import dev.galvimex.slate.shops.model.ShopRules;
import dev.galvimex.slate.shops.model.Wallet;
import dev.galvimex.slate.shops.storage.Saver;
import dev.galvimex.slate.shops.storage.ShopStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2371;
import net.minecraft.class_2561;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

/**
 * Checks the shop service against a throwaway store held in memory, with made-up
 * players, then writes that store to a temporary folder and reads it back.
 * Each failed check is logged by what it tested, and the totals are returned.
 */
public final class SelfTest {
    public record Outcome(int passed, int failed) {}

    private int passed;
    private int failed;
    private final List<String> failures = new ArrayList<>();

    public static Outcome run(MinecraftServer server) {
        SelfTest t = new SelfTest();
        try {
            // A throw part way counts as one failure and ends the run; the checks already made
            // still count.
            t.all(server);
        } catch (RuntimeException e) {
            t.failed++;
            t.failures.add("threw " + e);
            SlateShops.LOGGER.error("[Slate Shops] selftest threw", e);
        }
        for (String f : t.failures) SlateShops.LOGGER.warn("[Slate Shops] selftest failed: {}", f);
        SlateShops.LOGGER.info("[Slate Shops] selftest: {} passed, {} failed", t.passed, t.failed);
        return new Outcome(t.passed, t.failed);
    }

    private void check(String what, boolean ok) {
        if (ok) passed++;
        else {
            failed++;
            failures.add(what);
        }
    }

    private void code(String what, OpResult r, String expected) {
        check(what + " (" + r.code() + " " + r.args() + ", expected " + expected + ")", r.code().equals(expected));
    }

    /** A test player with 36 empty slots. */
    private static Actor player(String name, Set<Perms.Node> may) {
        return player(name, may, class_2371.method_10213(36, class_1799.field_8037));
    }

    private static Actor player(String name, Set<Perms.Node> may, class_2371<class_1799> slots) {
        // A name-based UUID gives each test player the same id on every run.
        return new Actor(UUID.nameUUIDFromBytes(("slate-shops-selftest:" + name).getBytes(StandardCharsets.UTF_8)),
                name, null, new Pocket(slots, () -> {}), may::contains);
    }

    /** The test, run against a store held only in memory. */
    private void all(MinecraftServer server) {
        // With no folder the store only lives in memory, so the test never touches the real files.
        ShopStore store = new ShopStore(null);  // never touches the real files

        ShopRules rules = new ShopRules();
        rules.startingBalance = 100;
        // Each read returns a new time, so events in the test never share a timestamp.
        long[] now = {1_000_000L};              // a clock that ticks once per read
        List<String> notices = new ArrayList<>();  // notice keys sent to players
        ShopService s = new ShopService(store, rules, server.method_30611(),
                () -> now[0]++,
                new ShopService.Listener() {
                    @Override public void catalogueChanged() {}
                    @Override public void selfChanged(UUID player) {}
                    @Override public void notice(UUID player, String key, String... args) { notices.add(key); }
                });

        Set<Perms.Node> everyone = Set.of(ShopNodes.USE, ShopNodes.CREATE, ShopNodes.PAY);
        Set<Perms.Node> operator = Set.of(ShopNodes.USE, ShopNodes.CREATE, ShopNodes.PAY,
                ShopNodes.ADMIN, ShopNodes.MONEY);

        class_2371<class_1799> aliceSlots = class_2371.method_10213(36, class_1799.field_8037);
        aliceSlots.set(0, new class_1799(class_1802.field_20412, 16));
        aliceSlots.set(1, new class_1799(class_1802.field_20412, 48));

        Actor op = player("Opal", operator);
        Actor alice = player("Alice", everyone, aliceSlots);
        Actor bob = player("Bob", everyone);
        Actor carol = player("Carol", everyone);
        Actor dave = player("Dave", everyone);
        // Joining first is what gives each player the starting balance of 100.
        for (Actor a : List.of(op, alice, bob, carol, dave)) s.joined(a.id(), a.name());

        // A first join gets the starting balance.
        check("starting balance", s.balance(bob.id()) == 100);

        // Server shops, and only an operator makes them.
        code("a player makes no server shop", s.adminCreate(bob, "Bank"), "no_permission");
        OpResult made = s.adminCreate(op, "General Store");
        code("server shop", made, "ok");
        String store1 = made.arg(1);
        check("shop id from the name", "general-store".equals(store1));

        // The operator must carry a diamond in slot 0 for the offer to copy it.
        op.pocket().give(new class_1799(class_1802.field_8477), 1);
        // The server offer sells at 10 and buys at 6; the later sums depend on it: 100 minus 3 ×
        // 10 is 70, then 70 plus 2 × 6 is 82.
        code("server offer", s.offerAdd(op, store1, 0, 10, 6), "ok");
        Offer diamonds = store.shop(store1).offers.get(0);

        // Buying: the money and the item move together.
        code("buy three diamonds", s.buy(bob, store1, diamonds.id, 3), "ok");
        check("paid 30", s.balance(bob.id()) == 70);
        check("got three diamonds", bob.pocket().count(new class_1799(class_1802.field_8477)) == 3);

        // Selling back: taken from the carrier and paid for.
        code("sell two back", s.sell(bob, store1, diamonds.id, 2), "ok");
        check("was paid 12", s.balance(bob.id()) == 82);
        check("one diamond left", bob.pocket().count(new class_1799(class_1802.field_8477)) == 1);

        code("sell more than carried", s.sell(bob, store1, diamonds.id, 2), "not_enough");
        check("nothing moved on a refused sale", s.balance(bob.id()) == 82
                && bob.pocket().count(new class_1799(class_1802.field_8477)) == 1);

        // A buy that costs more than the buyer has is refused, and takes nothing.
        code("too poor", s.buy(carol, store1, diamonds.id, 11), "poor");
        check("nothing moved on a refused buy", s.balance(carol.id()) == 100
                && carol.pocket().count(new class_1799(class_1802.field_8477)) == 0);

        // An item with data survives being written as text and read back.
        {
            class_1799 named = new class_1799(class_1802.field_8371);
            named.method_57379(class_9334.field_49631,
                    class_2561.method_43470("Edge"));
            named.method_7974(5);
            class_1799 back = Stacks.read(
                    Stacks.write(named, server.method_30611()),
                    server.method_30611());
            check("an item with data survives as text", Stacks.same(named, back)
                    && back.method_7919() == 5);
            check("a plain item is not the named one",
                    !Stacks.same(named, new class_1799(class_1802.field_8371)));
        }

        // Player shops: one each, and they sell what they stock.
        code("open a shop", s.create(alice, "Alice's Cobble"), "ok");
        String shopA = store.shopOf(alice.id()).id;
        code("one shop each", s.create(alice, "Another"), "has_shop");

        class_1799 cobble = new class_1799(class_1802.field_20412, 16);
        code("an empty slot is no offer", s.offerAdd(alice, shopA, 5, 5, 3), "empty_slot");
        code("an offer for nothing", s.offerAdd(alice, shopA, 0, 0, 0), "bad_price");
        // Slot 0 holds 16 cobblestone, so a lot is 16 at a price of 5 to buy and 3 to sell.
        code("offer of 16", s.offerAdd(alice, shopA, 0, 5, 3), "ok");
        Offer cob = store.shop(shopA).offers.get(0);
        check("the lot is the stack's count", s.template(cob).method_7947() == 16);

        long carried = alice.pocket().count(cobble);
        code("stock in", s.stockAdd(alice, shopA, 0), "ok");
        // Both cobblestone stacks go in, 16 plus 48, which is 64.
        check("the stock is what was carried", carried == 64 && cob.stock == 64
                && alice.pocket().count(cobble) == 0);
        code("nobody else stocks it", s.stockAdd(bob, shopA, 0), "not_yours");

        // Buying from a shop.
        code("buy from own shop", s.buy(alice, shopA, cob.id, 1), "own_shop");

        long total0 = cob.stock + bob.pocket().count(cobble) + alice.pocket().count(cobble);
        long money0 = s.balance(alice.id()) + s.balance(bob.id());
        code("buy two lots", s.buy(bob, shopA, cob.id, 2), "ok");
        // Two lots at 5 move 10: Alice goes from 100 to 110 and Bob from 82 to 72.
        check("the owner earned it", s.balance(alice.id()) == 110 && s.balance(bob.id()) == 72);
        check("the stock went down by 32", cob.stock == carried - 32
                && bob.pocket().count(cobble) == 32);
        check("the owner was told", notices.contains("shop_sold"));

        // Two lots, 32, remain, so three lots are out of stock.
        code("more than the stock", s.buy(bob, shopA, cob.id, 3), "out_of_stock");

        // Selling to a shop, paid by the shop's owner.
        code("sell a lot to the shop", s.sell(bob, shopA, cob.id, 1), "ok");
        // Selling one lot at 3 moves Alice from 110 to 107 and Bob from 72 to 75.
        check("the shop paid from its owner", s.balance(alice.id()) == 107
                && s.balance(bob.id()) == 75 && cob.stock == carried - 16);

        check("no item made or lost", cob.stock + bob.pocket().count(cobble)
                + alice.pocket().count(cobble) == total0);
        // Totals are taken only between Alice and Bob, who are the only ones trading in this
        // stretch.
        check("no money made or lost", s.balance(alice.id()) + s.balance(bob.id()) == money0);

        // A carrier with no room keeps its money and takes nothing.
        class_2371<class_1799> full = class_2371.method_10213(36, class_1799.field_8037);
        for (int i = 0; i < full.size(); i++) full.set(i, new class_1799(class_1802.field_8831, 64));
        // Dave's identity with a pocket of 36 full stacks of another item, so there is no room for
        // cobblestone.
        Actor stuffed = new Actor(dave.id(), dave.name(), null, new Pocket(full, () -> {}), dave.may());
        long daveBefore = s.balance(dave.id());
        long stockBefore = cob.stock;
        code("no room", s.buy(stuffed, shopA, cob.id, 1), "no_room");
        check("nothing moved without room", s.balance(dave.id()) == daveBefore
                && cob.stock == stockBefore);

        // Money: an operator with the node, and the node is what decides.
        code("operator sets a balance", s.money(op, "Alice", "set", 2), "ok");
        // Alice now holds 2, less than the 3 the shop pays for a lot.
        code("shop cannot pay", s.sell(bob, shopA, cob.id, 1), "shop_poor");
        check("nothing moved when the shop could not pay",
                s.balance(bob.id()) == 75 && cob.stock == stockBefore
                        && s.balance(alice.id()) == 2);
        code("a player sets no balance", s.money(bob, "Bob", "set", 999), "no_permission");

        // Two buyers for the last lot: the first gets it, the second pays nothing.
        long lotsLeft = cob.stock / 16;
        // Carol buys all but the last lot, so the next two buys race for one lot.
        for (int i = 0; i < lotsLeft - 1; i++) code("buy down to the last lot", s.buy(carol, shopA, cob.id, 1), "ok");
        OpResult first = s.buy(carol, shopA, cob.id, 1);
        OpResult second = s.buy(dave, shopA, cob.id, 1);
        check("the first of two gets the last lot", first.ok() && second.code().equals("out_of_stock")
                && cob.stock == 0);
        check("the second paid nothing", s.balance(dave.id()) == daveBefore);

        // A sale of no lots is invalid; once its owner has money again the shop buys.
        code("no lots", s.sell(bob, shopA, cob.id, 0), "invalid");
        s.money(op, "Alice", "set", 100);
        // Bob still carries cobblestone from the earlier buy, so he can sell a lot back.
        code("the shop buys again", s.sell(bob, shopA, cob.id, 1), "ok");

        // Taking stock and offers down, and a shop that still has stock cannot go.
        code("an offer with stock stays", s.offerRemove(alice, shopA, cob.id), "has_stock");
        code("a shop with stock stays", s.delete(alice, shopA), "has_stock");
        long had = alice.pocket().count(cobble);
        // Slot 0 of the offer's shop; a count of 0 here takes all the stock, 16 after the sale
        // above.
        code("stock out", s.stockTake(alice, shopA, cob.id, 0), "ok");
        check("the stock came back", cob.stock == 0 && alice.pocket().count(cobble) == had + 16);
        code("the offer goes", s.offerRemove(alice, shopA, cob.id), "ok");
        code("the shop goes", s.delete(alice, shopA), "ok");

        // Paying a player, and who to.
        long bob0 = s.balance(bob.id());
        long carol0 = s.balance(carol.id());
        code("pay", s.pay(bob, "carol", 5), "ok");
        check("paid", s.balance(bob.id()) == bob0 - 5 && s.balance(carol.id()) == carol0 + 5);
        code("pay oneself", s.pay(bob, "Bob", 1), "self");
        // Twice the balance plus 10 can never be covered, whatever the balance is.
        code("pay more than one has", s.pay(bob, "Carol", bob0 * 2 + 10), "poor");
        code("pay nobody", s.pay(bob, "Nobody", 1), "no_such_player");

        // Exchanging for the item, carried in the player's own pocket.
        code("no exchange item", s.exchange(bob, "deposit", 1), "exchange_off");
        rules.exchangeItem = "minecraft:emerald";
        rules.exchangeValue = 10;
        bob.pocket().give(new class_1799(class_1802.field_8687), 5);
        long bob1 = s.balance(bob.id());
        // An amount of 0 deposits everything carried: five emeralds at 10 make 50.
        code("deposit", s.exchange(bob, "deposit", 0), "ok");
        check("five emeralds are 50", s.balance(bob.id()) == bob1 + 50
                && bob.pocket().count(new class_1799(class_1802.field_8687)) == 0);
        code("withdraw", s.exchange(bob, "withdraw", 3), "ok");
        // Withdrawing three costs 30, leaving the balance 20 above where it started.
        check("three emeralds back", s.balance(bob.id()) == bob1 + 20
                && bob.pocket().count(new class_1799(class_1802.field_8687)) == 3);

        // Persistence: the store the tests left behind is written out and read back.
        roundTrip(store);
    }

    /**
     * Writes the store to a scratch folder and reads it into a fresh one.
     * Checks that the shops, the balances, the wallet histories and the offers
     * survive; the folder is deleted afterwards.
     */
    private void roundTrip(ShopStore memory) {
        Path dir = null;
        try {
            dir = Files.createTempDirectory("slate-shops-selftest");
            ShopStore disk = new ShopStore(dir);
            disk.load();

            // The disk store is filled from memory so the written files hold exactly what the
            // tests left behind.
            for (Shop shop : memory.shops()) disk.put(shop);
            disk.wallets().putAll(memory.wallets());

            Saver saver = new Saver();
            disk.save(saver);
            // Saving is asynchronous; waiting for it makes sure the files are there before they
            // are read back.
            check("files written", saver.await());
            saver.close();

            ShopStore again = new ShopStore(dir);
            again.load();

            check("shops read back", again.shops().size() == memory.shops().size() && !again.unavailable());

            boolean same = again.wallets().size() == memory.wallets().size();
            for (Map.Entry<UUID, Wallet> e : memory.wallets().entrySet()) {
                Wallet w = again.wallet(e.getKey());
                same &= w != null && w.balance == e.getValue().balance
                        && w.history.size() == e.getValue().history.size();
            }
            check("balances read back", same);

            Shop general = again.shop("general-store");
            check("offers read back", general != null && general.offers.size() == 1
                    && general.offers.get(0).sold == 3);
        } catch (IOException e) {
            check("a scratch folder for the round trip (" + e + ")", false);
        } finally {
            if (dir != null) {
                try (Stream<Path> walk = Files.walk(dir)) {
                    // Reverse order deletes files before the folders that contain them.
                    for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                        Files.deleteIfExists(p);
                    }
                } catch (IOException ignored) {}
            }
        }
    }
}
