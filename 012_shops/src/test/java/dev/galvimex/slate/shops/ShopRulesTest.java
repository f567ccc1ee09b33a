/*
 * Tests the shop service by calling it directly, with no running game. Before each test, a fresh
 * store, a fresh set of rules and a fresh service are built, along with three actors whose pockets
 * are plain 36-slot item lists. Every call returns an OpResult, and the tests compare its code,
 * then check balances, pocket counts and offer stock. Op holds the admin and money nodes that
 * Alice and Bob lack, so only Op can set balances and open admin shops.
 */
package dev.galvimex.slate.shops;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.galvimex.slate.core.perm.Perms;
import dev.galvimex.slate.shops.model.Offer;
import dev.galvimex.slate.shops.model.ShopRules;
import dev.galvimex.slate.shops.service.Actor;
import dev.galvimex.slate.shops.service.OpResult;
import dev.galvimex.slate.shops.service.Pocket;
import dev.galvimex.slate.shops.service.ShopService;
import dev.galvimex.slate.shops.storage.ShopStore;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules the trades rest on: the wallet limit, stock and room, lot prices, the exchange item, the shop rules. */
class ShopRulesTest {
    /**
     * No balance may go past this ceiling; the first test pushes against it by 1 and by 5.
     */
    static final long LIMIT = ShopRules.MAX_BALANCE;

    ShopStore store;
    ShopRules rules;
    ShopService s;
    Actor op;
    Actor alice;
    Actor bob;

    @BeforeEach
    void shops() {
        store = new ShopStore(null);
        rules = new ShopRules();
        // The service runs on the wall clock. Its listener ignores every callback, so the tests
        // judge only by result codes and state.
        s = new ShopService(store, rules, VanillaRegistries.createLookup(), System::currentTimeMillis,
                new ShopService.Listener() {
                    @Override public void catalogueChanged() {}
                    @Override public void selfChanged(UUID player) {}
                    @Override public void notice(UUID player, String key, String... args) {}
                });
        op = actor("Op", Set.of(ShopNodes.USE, ShopNodes.CREATE, ShopNodes.PAY, ShopNodes.ADMIN, ShopNodes.MONEY));
        alice = actor("Alice", Set.of(ShopNodes.USE, ShopNodes.CREATE, ShopNodes.PAY));
        bob = actor("Bob", Set.of(ShopNodes.USE, ShopNodes.CREATE, ShopNodes.PAY));
    }

    static Actor actor(String name, Set<Perms.Node> may) {
        // The id comes from the name, so a name always maps to the same UUID. A permission check
        // is plain membership in the given set, and the pocket starts as 36 empty stacks.
        return new Actor(UUID.nameUUIDFromBytes(name.getBytes()), name, null,
                new Pocket(NonNullList.withSize(36, ItemStack.EMPTY), () -> {}), may::contains);
    }

    void code(String expected, OpResult r) {
        // On a mismatch, the failure message shows the result's arguments.
        assertEquals(expected, r.code(), r.args().toString());
    }

    /** Alice's shop with one offer of {@code count} of the item, stocked with {@code stock} more. */
    Offer aliceSells(Item item, int count, long price, long sellPrice, int stock) {
        s.joined(alice.id(), alice.name());
        // The shop is made as Stall but addressed as stall from here on.
        code("ok", s.create(alice, "Stall"));
        alice.pocket().give(new ItemStack(item), count);
        // The offer is built from the item just given, count included, so that count becomes the
        // lot.
        code("ok", s.offerAdd(alice, "stall", 0, price, sellPrice));
        alice.pocket().give(new ItemStack(item), stock);
        if (stock > 0) code("ok", s.stockAdd(alice, "stall", 0));
        return store.shop("stall").offers.get(0);
    }

    /**
     * Registers the actor, then has Op set the balance.
     */
    void balance(Actor a, long amount) {
        s.joined(a.id(), a.name());
        code("ok", s.money(op, a.name(), "set", amount));
    }

    @Test
    void noBalanceGoesPastTheLimit() {
        Offer offer = aliceSells(Items.DIAMOND, 1, 10, 10, 5);
        balance(bob, LIMIT - 5);
        bob.pocket().give(new ItemStack(Items.DIAMOND), 1);
        // Selling for 10 would lift Bob from LIMIT-5 to LIMIT+5, so the sale is refused and the
        // diamond stays with him.
        code("too_rich", s.sell(bob, "stall", offer.id, 1));
        assertEquals(1, bob.pocket().count(new ItemStack(Items.DIAMOND)));
        balance(alice, LIMIT - 5);
        balance(bob, 100);
        // Alice already sits at LIMIT-5, so taking Bob's 10 would push her past the limit.
        code("shop_poor", s.buy(bob, "stall", offer.id, 1));
        // 6 more would take Alice to LIMIT+1, one over.
        code("too_rich", s.pay(bob, "Alice", 6));
        code("too_rich", s.money(op, "Alice", "give", 6));
        // Taking 1000 from a balance of 100 succeeds and stops at 0.
        code("ok", s.money(op, "Bob", "take", 1000));
        assertEquals(0, s.balance(bob.id()));
        assertEquals(LIMIT - 5, s.balance(alice.id()));
    }

    @Test
    void stockAndRoomBoundWhatMoves() {
        Offer offer = aliceSells(Items.COBBLESTONE, 64, 1, 0, 64);
        // 35 stacks of dirt leave just one free slot in the 36, and the 64 cobblestone taken back
        // fill it.
        for (int i = 0; i < 35; i++) alice.pocket().give(new ItemStack(Items.DIRT), 64);
        code("ok", s.stockTake(alice, "stall", offer.id, 0));
        assertEquals(64, alice.pocket().count(new ItemStack(Items.COBBLESTONE)));
        assertEquals(64, offer.stock);
        // With every slot full, nothing more can be taken.
        code("no_room", s.stockTake(alice, "stall", offer.id, 0));
        code("not_yours", s.stockAdd(bob, "stall", 0));

        code("ok", s.adminCreate(op, "Bank"));
        op.pocket().give(new ItemStack(Items.EMERALD), 1);
        code("ok", s.offerAdd(op, "bank", 0, 1, 1));
        // Even Op cannot stock an admin shop.
        code("not_yours", s.stockAdd(op, "bank", 0));
        Offer unlimited = store.shop("bank").offers.get(0);
        balance(bob, 100);
        code("ok", s.buy(bob, "bank", unlimited.id, 64));
        code("ok", s.sell(bob, "bank", unlimited.id, 10));
        // The admin shop trades without stock: Bob buys 64 and sells back 10, and the stock stays
        // 0. That leaves Bob with 54 emeralds and a balance of 100-64+10=46.
        assertEquals(0, unlimited.stock);
        assertEquals(54, bob.pocket().count(new ItemStack(Items.EMERALD)));
    }

    @Test
    void aLotIsTheOfferedStackAndPricesAreBounded() {
        Offer offer = aliceSells(Items.CARROT, 5, 7, 0, 50);
        balance(bob, 100);
        code("ok", s.buy(bob, "stall", offer.id, 3));
        // A lot is the offered stack of 5, so 3 lots give 15 carrots and cost 3*7=21, which leaves
        // 100-21=79.
        assertEquals(15, bob.pocket().count(new ItemStack(Items.CARROT)));
        assertEquals(79, s.balance(bob.id()));
        // Zero lots, or more lots than MAX_LOTS, are refused.
        code("invalid", s.buy(bob, "stall", offer.id, 0));
        code("invalid", s.buy(bob, "stall", offer.id, ShopService.MAX_LOTS + 1));
        // With a sell price of 0, the shop does not buy.
        code("not_bought", s.sell(bob, "stall", offer.id, 1));
        alice.pocket().give(new ItemStack(Items.CARROT), 1);
        // Setting both prices to 0 is refused, but one of them at 0 switches that side off, as the
        // edit to 0 and 3 followed by not_sold shows.
        code("bad_price", s.offerAdd(alice, "stall", 0, 0, 0));
        code("bad_price", s.offerAdd(alice, "stall", 0, ShopRules.MAX_PRICE + 1, 0));
        code("bad_price", s.offerEdit(alice, "stall", offer.id, -1, 5));
        code("ok", s.offerEdit(alice, "stall", offer.id, 0, 3));
        code("not_sold", s.buy(bob, "stall", offer.id, 1));
    }

    @Test
    void theExchangeTakesOnlyWhatIsCarriedAndGivesOnlyWhatFits() {
        // An item id the registry does not know turns the exchange off.
        rules.exchangeItem = "minecraft:no_such_thing";
        code("exchange_off", s.exchange(bob, "deposit", 0));
        rules.exchangeItem = "minecraft:emerald";
        rules.exchangeValue = 1000;
        balance(bob, 0);
        bob.pocket().give(new ItemStack(Items.EMERALD), 3);
        // Depositing 4 while carrying 3 takes nothing.
        code("not_enough", s.exchange(bob, "deposit", 4));
        assertEquals(3, bob.pocket().count(new ItemStack(Items.EMERALD)));
        // One more than LIMIT/1000 withdrawn would already exceed the limit, so the request is
        // invalid.
        code("invalid", s.exchange(bob, "withdraw", LIMIT / 1000 + 1));
        balance(bob, LIMIT - 2000);
        // 3 emeralds at 1000 each would lift LIMIT-2000 to LIMIT+1000.
        code("too_rich", s.exchange(bob, "deposit", 3));
        for (int i = 0; i < 35; i++) bob.pocket().give(new ItemStack(Items.DIRT), 64);
        // The 3 emeralds kept plus these 61 make one full stack of 64, so all 36 slots are full
        // and one more emerald has nowhere to go.
        bob.pocket().give(new ItemStack(Items.EMERALD), 61);
        code("no_room", s.exchange(bob, "withdraw", 1));
        assertEquals(LIMIT - 2000, s.balance(bob.id()));
    }

    @Test
    void shopRulesLimitShops() {
        rules.maxOffers = 1;
        aliceSells(Items.WHEAT, 1, 1, 0, 0);
        alice.pocket().give(new ItemStack(Items.CARROT), 1);
        // maxOffers stops Alice's second offer, yet the admin shop below takes two.
        code("too_many_offers", s.offerAdd(alice, "stall", 0, 1, 0));
        code("ok", s.adminCreate(op, "Bank"));
        op.pocket().give(new ItemStack(Items.WHEAT), 1);
        code("ok", s.offerAdd(op, "bank", 0, 1, 0));
        code("ok", s.offerAdd(op, "bank", 0, 2, 0));

        rules.playerShops = false;
        code("disabled", s.create(bob, "Mine"));
        // With player shops off, buying from Alice's stall is refused too, while the admin shop
        // still trades.
        code("disabled", s.buy(bob, "stall", 1, 1));
        code("ok", s.buy(bob, "bank", 1, 1));

        ShopRules loose = new ShopRules();
        loose.maxOffers = 99;
        loose.currencyPlural = " ";
        loose.currencySymbol = "$";
        // sanitize brings maxOffers down from 99 to 54.
        loose.sanitize();
        assertEquals(54, loose.maxOffers);
        // The minus sign comes before the symbol, and thousands are grouped with commas.
        assertEquals("-$1,500", loose.format(-1500));
        loose.currencySymbol = "";
        // With no symbol, the amount is written with the currency name, and the blank plural
        // leaves 2 written as Coin.
        assertEquals("2 Coin", loose.format(2));
    }
}
