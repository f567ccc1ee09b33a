/*
 * Builds and registers the Brigadier command tree for shops, trading, stock and money. Most leaf
 * commands parse their arguments and call act, which passes the shop service and an Actor made
 * from the sender to a lambda, or own, which first looks up the sender's own shop. report then
 * turns the OpResult into success or error output and a result of 1 or 0. The browse, view, stock,
 * admin and balance commands open a screen through ShopsRuntime when the sender's player passes
 * ShopsNet.has, and print clickable text lines otherwise. Suggestion providers query
 * ShopsRuntime.service() each time they run, so they always reflect the current store.
 */
package dev.galvimex.slate.shops.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import dev.galvimex.slate.core.perm.Perms;
import dev.galvimex.slate.core.platform.ModInfo;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.shops.ShopNodes;
import dev.galvimex.slate.shops.SlateShops;
import dev.galvimex.slate.shops.model.Offer;
import dev.galvimex.slate.shops.model.Shop;
import dev.galvimex.slate.shops.service.Actor;
import dev.galvimex.slate.shops.service.Msg;
import dev.galvimex.slate.shops.service.OpResult;
import dev.galvimex.slate.shops.service.ShopService;
import dev.galvimex.slate.shops.service.ShopsRuntime;
import dev.galvimex.slate.shops.service.Stacks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2561;
import net.minecraft.class_5250;
import net.minecraft.class_7157;

/**
 * The /shops command tree. Players buy, sell, browse, and run their own shop; the admin branch,
 * reload and selftest are gated by their own permission nodes. The money, pay and balance
 * commands are also registered at top level when their word is free.
 */
public final class ShopCommands {

    /**
     * RGB colour that head and link apply to headers and clickable entries, so both share one
     * accent.
     */
    private static final int ACCENT = 0xE0A458;

    /**
     * The money and pay builders are built into nodes once, further down, so that the same node
     * objects can sit under /shops and also at the dispatcher root. The context parameter is
     * accepted but not read here.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher, class_7157 context) {
        // money and pay always live under /shops; they are claimed as top-level words only if free.
        com.mojang.brigadier.builder.LiteralArgumentBuilder<class_2168> moneyBranch = moneyTree("money");
        com.mojang.brigadier.builder.LiteralArgumentBuilder<class_2168> payBranch = payTree("pay");
        // Brigadier only reaches a child if the parent's requirement passes, so every branch here
        // needs ShopNodes.USE on top of its own node. When an optional trailing argument is
        // omitted, the code passes 0 instead: offer add and offer price send 0 as sellPrice, stock
        // add sends 0 as the offer id, and stock take sends 0 as the count. What 0 means in each
        // case is up to ShopService. rename, describe, open and close all call edit and pass null
        // for the fields they leave unchanged. Admin commands take a shop id as a single word
        // rather than resolving the sender's own shop.
        var root = class_2170.<class_2168>method_9247("shops")
            .requires(may(ShopNodes.USE))
            .executes(c -> browse(c.getSource()))
            .then(class_2170.<class_2168>method_9247("view")
                .then(class_2170.method_9244("shop", StringArgumentType.word())
                    .suggests(SHOPS)
                    .executes(c -> view(c.getSource(), StringArgumentType.getString(c, "shop")))))
            .then(class_2170.<class_2168>method_9247("buy").then(trade(true)))
            .then(class_2170.<class_2168>method_9247("sell").then(trade(false)))
            .then(class_2170.<class_2168>method_9247("create").requires(may(ShopNodes.CREATE))
                .then(class_2170.method_9244("name", StringArgumentType.greedyString())
                    .executes(c -> act(c, "create",
                        (s, a) -> s.create(a, StringArgumentType.getString(c, "name"))))))
            .then(class_2170.<class_2168>method_9247("rename").requires(may(ShopNodes.CREATE))
                .then(class_2170.method_9244("name", StringArgumentType.greedyString())
                    .executes(c -> own(c, "edit", (s, a, shop) ->
                        s.edit(a, shop.id, StringArgumentType.getString(c, "name"), null, null)))))
            .then(class_2170.<class_2168>method_9247("describe").requires(may(ShopNodes.CREATE))
                .then(class_2170.method_9244("text", StringArgumentType.greedyString())
                    .executes(c -> own(c, "edit", (s, a, shop) ->
                        s.edit(a, shop.id, null, StringArgumentType.getString(c, "text"), null)))))
            .then(class_2170.<class_2168>method_9247("open").requires(may(ShopNodes.CREATE))
                .executes(c -> own(c, "open", (s, a, shop) ->
                    s.edit(a, shop.id, null, null, true))))
            .then(class_2170.<class_2168>method_9247("close").requires(may(ShopNodes.CREATE))
                .executes(c -> own(c, "close", (s, a, shop) ->
                    s.edit(a, shop.id, null, null, false))))
            .then(class_2170.<class_2168>method_9247("delete").requires(may(ShopNodes.CREATE))
                .executes(c -> own(c, "delete", (s, a, shop) -> s.delete(a, shop.id))))
            .then(class_2170.<class_2168>method_9247("offer").requires(may(ShopNodes.CREATE))
                .then(class_2170.<class_2168>method_9247("add")
                    .then(class_2170.method_9244("price", LongArgumentType.longArg(0, 1_000_000_000))
                        .executes(c -> own(c, "offer_add", (s, a, shop) ->
                            s.offerAdd(a, shop.id, held(c), LongArgumentType.getLong(c, "price"), 0)))
                        .then(class_2170.method_9244("sellPrice",
                            LongArgumentType.longArg(0, 1_000_000_000))
                            .executes(c -> own(c, "offer_add", (s, a, shop) ->
                                s.offerAdd(a, shop.id, held(c), LongArgumentType.getLong(c, "price"),
                                    LongArgumentType.getLong(c, "sellPrice")))))))
                .then(class_2170.<class_2168>method_9247("price")
                    .then(class_2170.method_9244("offer", IntegerArgumentType.integer(1))
                        .suggests(OWN_OFFERS)
                        .then(class_2170.method_9244("price",
                            LongArgumentType.longArg(0, 1_000_000_000))
                            .executes(c -> own(c, "offer_edit", (s, a, shop) ->
                                s.offerEdit(a, shop.id, IntegerArgumentType.getInteger(c, "offer"),
                                    LongArgumentType.getLong(c, "price"), 0)))
                            .then(class_2170.method_9244("sellPrice",
                                LongArgumentType.longArg(0, 1_000_000_000))
                                .executes(c -> own(c, "offer_edit", (s, a, shop) ->
                                    s.offerEdit(a, shop.id, IntegerArgumentType.getInteger(c, "offer"),
                                        LongArgumentType.getLong(c, "price"),
                                        LongArgumentType.getLong(c, "sellPrice"))))))))
                .then(class_2170.<class_2168>method_9247("remove")
                    .then(class_2170.method_9244("offer", IntegerArgumentType.integer(1))
                        .suggests(OWN_OFFERS)
                        .executes(c -> own(c, "offer_remove", (s, a, shop) ->
                            s.offerRemove(a, shop.id, IntegerArgumentType.getInteger(c, "offer")))))))
            .then(class_2170.<class_2168>method_9247("stock").requires(may(ShopNodes.CREATE))
                .executes(c -> stock(c.getSource()))
                .then(class_2170.<class_2168>method_9247("add")
                    .executes(c -> own(c, "stock_add", (s, a, shop) ->
                        s.stockAdd(a, shop.id, 0)))
                    .then(class_2170.method_9244("offer", IntegerArgumentType.integer(1))
                        .suggests(OWN_OFFERS)
                        .executes(c -> own(c, "stock_add", (s, a, shop) ->
                            s.stockAdd(a, shop.id, IntegerArgumentType.getInteger(c, "offer"))))))
                .then(class_2170.<class_2168>method_9247("take")
                    .then(class_2170.method_9244("offer", IntegerArgumentType.integer(1))
                        .suggests(OWN_OFFERS)
                        .executes(c -> own(c, "stock_take", (s, a, shop) ->
                            s.stockTake(a, shop.id, IntegerArgumentType.getInteger(c, "offer"), 0)))
                        .then(class_2170.method_9244("count", LongArgumentType.longArg(1))
                            .executes(c -> own(c, "stock_take", (s, a, shop) ->
                                s.stockTake(a, shop.id, IntegerArgumentType.getInteger(c, "offer"),
                                    LongArgumentType.getLong(c, "count"))))))))
            .then(class_2170.<class_2168>method_9247("admin").requires(may(ShopNodes.ADMIN))
                .executes(c -> admin(c.getSource()))
                .then(class_2170.<class_2168>method_9247("create")
                    .then(class_2170.method_9244("name", StringArgumentType.greedyString())
                        .executes(c -> act(c, "create", (s, a) ->
                            s.adminCreate(a, StringArgumentType.getString(c, "name"))))))
                .then(class_2170.<class_2168>method_9247("delete")
                    .then(class_2170.method_9244("shop", StringArgumentType.word())
                        .suggests(SHOPS)
                        .executes(c -> act(c, "delete", (s, a) ->
                            s.delete(a, StringArgumentType.getString(c, "shop"))))))
                .then(class_2170.<class_2168>method_9247("open")
                    .then(class_2170.method_9244("shop", StringArgumentType.word())
                        .suggests(SHOPS)
                        .executes(c -> act(c, "open", (s, a) ->
                            s.edit(a, StringArgumentType.getString(c, "shop"), null, null, true)))))
                .then(class_2170.<class_2168>method_9247("close")
                    .then(class_2170.method_9244("shop", StringArgumentType.word())
                        .suggests(SHOPS)
                        .executes(c -> act(c, "close", (s, a) ->
                            s.edit(a, StringArgumentType.getString(c, "shop"), null, null, false)))))
                .then(class_2170.<class_2168>method_9247("offer")
                    .then(class_2170.method_9244("shop", StringArgumentType.word())
                        .suggests(SHOPS)
                        .then(class_2170.<class_2168>method_9247("add")
                            .then(class_2170.method_9244("price",
                                LongArgumentType.longArg(0, 1_000_000_000))
                                .executes(c -> act(c, "offer_add", (s, a) ->
                                    s.offerAdd(a, StringArgumentType.getString(c, "shop"), held(c),
                                        LongArgumentType.getLong(c, "price"), 0)))
                                .then(class_2170.method_9244("sellPrice",
                                    LongArgumentType.longArg(0, 1_000_000_000))
                                    .executes(c -> act(c, "offer_add", (s, a) ->
                                        s.offerAdd(a, StringArgumentType.getString(c, "shop"), held(c),
                                            LongArgumentType.getLong(c, "price"),
                                            LongArgumentType.getLong(c, "sellPrice")))))))
                        .then(class_2170.<class_2168>method_9247("remove")
                            .then(class_2170.method_9244("offer",
                                IntegerArgumentType.integer(1))
                                .executes(c -> act(c, "offer_remove", (s, a) ->
                                    s.offerRemove(a, StringArgumentType.getString(c, "shop"),
                                        IntegerArgumentType.getInteger(c, "offer")))))))))
            .then(class_2170.<class_2168>method_9247("reload").requires(may(ShopNodes.ADMIN))
                .executes(c -> {
                    // reload calls ShopsRuntime directly instead of going through act, so it does
                    // not first check ShopsRuntime.service(). Its OpResult is reported under the
                    // "reload" key.
                    var r = ShopsRuntime.reload();
                    return report(c.getSource(), "reload", r);
                }))
            .then(class_2170.<class_2168>method_9247("selftest").requires(may(ShopNodes.SELFTEST))
                .executes(c -> selfTest(c.getSource())))
            .then(class_2170.<class_2168>method_9247("version")
                .executes(c -> {
                    // The version is looked up under the mod id "slate_shops", and "?" is shown
                    // when the platform returns no ModInfo.
                    String version = SlatePlatform.get().modInfo("slate_shops")
                        .map(ModInfo::version).orElse("?");
                    c.getSource().method_9226(() -> Msg.tr("slate_shops.command.version", version), false);
                    return 1;
                }));

        // Register the tree; money and pay also go at top level when their word is free.
        java.util.List<String> taken = new java.util.ArrayList<>();
        // Each node is built once and reused, so /money and /shops money resolve to the very same
        // node object with the same children.
        com.mojang.brigadier.tree.LiteralCommandNode<class_2168> moneyNode = moneyBranch.build();
        com.mojang.brigadier.tree.LiteralCommandNode<class_2168> payNode = payBranch.build();
        // The nodes are attached to root before registration, so they are always reachable as
        // /shops money and /shops pay, whatever happens at the top level.
        root.then(moneyNode).then(payNode);
        // Brigadier's register builds the tree and adds it to the dispatcher root, merging it with
        // any "shops" literal that is already there.
        dispatcher.register(root);
        for (var node : java.util.List.of(moneyNode, payNode)) {
            // A null child means no other command owns the word yet. The node is then added as-is,
            // and at top level it is gated only by its own requirement (USE for money, PAY for
            // pay), not by the /shops root's requirement.
            if (dispatcher.getRoot().getChild(node.getLiteral()) == null) {
                dispatcher.getRoot().addChild(node);
            } else {
                // Collects words that could not be claimed, so a single log line can name them
                // all.
                taken.add(node.getLiteral());
            }
        }
        // balance has no separate /shops branch of its own. If the word is taken, the same output
        // is still reachable as a bare /shops money, because the money tree also executes balance.
        if (dispatcher.getRoot().getChild("balance") == null) {
            dispatcher.register(class_2170.<class_2168>method_9247("balance").requires(may(ShopNodes.USE))
                .executes(c -> balance(c.getSource())));
        } else {
            taken.add("balance");
        }
        // Logs only when at least one word was taken. For example, if money and balance already
        // exist, the message ends with "money, balance".
        if (!taken.isEmpty()) {
            SlateShops.LOGGER.info("[Slate Shops] these words were taken by the game or another mod"
                + " and are reached as /shops <word>: {}", String.join(", ", taken));
        }
    }

    /** The money tree under the given root word: balance, deposit, withdraw and the admin give/take/set. */
    private static com.mojang.brigadier.builder.LiteralArgumentBuilder<class_2168> moneyTree(String word) {
        // A bare word shows the balance. deposit without a count passes 0 to exchange, while
        // withdraw requires a count of at least 1, so a withdraw with no amount does not parse.
        // The three admin subcommands add ShopNodes.MONEY on top of this root's USE check.
        return class_2170.<class_2168>method_9247(word).requires(may(ShopNodes.USE))
            .executes(c -> balance(c.getSource()))
            .then(class_2170.<class_2168>method_9247("deposit")
                .executes(c -> act(c, "deposit", (s, a) -> s.exchange(a, "deposit", 0)))
                .then(class_2170.method_9244("count",
                    LongArgumentType.longArg(1))
                    .executes(c -> act(c, "deposit", (s, a) ->
                        s.exchange(a, "deposit", LongArgumentType.getLong(c, "count"))))))
            .then(class_2170.<class_2168>method_9247("withdraw")
                .then(class_2170.method_9244("count",
                    LongArgumentType.longArg(1))
                    .executes(c -> act(c, "withdraw", (s, a) ->
                        s.exchange(a, "withdraw", LongArgumentType.getLong(c, "count"))))))
            .then(adminMoney("give"))
            .then(adminMoney("take"))
            .then(adminMoney("set"));
    }

    /**
     * The literal word is also the operation handed to ShopService.money, so "give", "take" and
     * "set" arrive there unchanged. All three report under the single "money" key, and the amount
     * may be anywhere from 0 to 1_000_000_000_000.
     */
    private static com.mojang.brigadier.builder.LiteralArgumentBuilder<class_2168> adminMoney(String what) {
        return class_2170.<class_2168>method_9247(what).requires(may(ShopNodes.MONEY))
            .then(class_2170.method_9244("player", StringArgumentType.word())
                .suggests(PLAYERS)
                .then(class_2170.method_9244("amount",
                    LongArgumentType.longArg(0, 1_000_000_000_000L))
                    .executes(c -> act(c, "money", (s, a) ->
                        s.money(a, StringArgumentType.getString(c, "player"), what,
                            LongArgumentType.getLong(c, "amount"))))));
    }

    /**
     * The amount's lower bound of 1 means the parser rejects zero or negative payments before
     * ShopService.pay is called. When pay is registered at top level, only ShopNodes.PAY is
     * checked.
     */
    private static com.mojang.brigadier.builder.LiteralArgumentBuilder<class_2168> payTree(String word) {
        return class_2170.<class_2168>method_9247(word).requires(may(ShopNodes.PAY))
            .then(class_2170.method_9244("player", StringArgumentType.word())
                .suggests(PLAYERS)
                .then(class_2170.method_9244("amount",
                    LongArgumentType.longArg(1, 1_000_000_000_000L))
                    .executes(c -> act(c, "pay", (s, a) ->
                        s.pay(a, StringArgumentType.getString(c, "player"),
                            LongArgumentType.getLong(c, "amount"))))));
    }

    /**
     * Builds the shared shop, offer and lots argument chain for both buy and sell; the flag picks
     * s.buy or s.sell and the op key. Without lots, 1 is passed, and lots is capped at 64. For
     * example, /shops buy market 3 5 calls s.buy(actor, "market", 3, 5), while /shops sell market
     * 3 calls s.sell(actor, "market", 3, 1).
     */
    private static RequiredArgumentBuilder<class_2168, String> trade(boolean buy) {
        String op = buy ? "buy" : "sell";
        return class_2170.method_9244("shop", StringArgumentType.word())
            .suggests(SHOPS)
            .then(class_2170.method_9244("offer", IntegerArgumentType.integer(1))
                .suggests(OFFERS)
                .executes(c -> act(c, op, (s, a) ->
                    buy ? s.buy(a, StringArgumentType.getString(c, "shop"),
                            IntegerArgumentType.getInteger(c, "offer"), 1)
                        : s.sell(a, StringArgumentType.getString(c, "shop"),
                            IntegerArgumentType.getInteger(c, "offer"), 1)))
                .then(class_2170.method_9244("lots", IntegerArgumentType.integer(1, 64))
                    .executes(c -> act(c, op, (s, a) ->
                        buy ? s.buy(a, StringArgumentType.getString(c, "shop"),
                                IntegerArgumentType.getInteger(c, "offer"),
                                IntegerArgumentType.getInteger(c, "lots"))
                            : s.sell(a, StringArgumentType.getString(c, "shop"),
                                IntegerArgumentType.getInteger(c, "offer"),
                                IntegerArgumentType.getInteger(c, "lots"))))));
    }

    /**
     * Returns a predicate that Brigadier evaluates against each source, so permission checks
     * happen when a command is parsed or suggested, not once at registration.
     */
    private static java.util.function.Predicate<class_2168> may(Perms.Node node) {
        return source -> Perms.has(source, node);
    }

    /**
     * Returns -1 when the sender has no player, for example the console. Otherwise it returns the
     * int read from the player's method_31548() object; offerAdd receives it as the item argument.
     */
    private static int held(CommandContext<class_2168> c) {
        var p = c.getSource().method_44023();
        return p == null ? -1 : p.method_31548().field_7545;
    }

    /** Runs the op against the shop service as the command's sender and reports the result. */
    private static int act(CommandContext<class_2168> c, String op,
                           java.util.function.BiFunction<ShopService, Actor, OpResult> action) {
        // The service is looked up on every call, so when the runtime has no service yet, the
        // command fails with "unavailable" instead of throwing. An Actor is made for any sender,
        // players or not.
        ShopService s = ShopsRuntime.service();
        if (s == null) return report(c.getSource(), op, OpResult.fail("unavailable"));
        return report(c.getSource(), op, action.apply(s, Actor.of(c.getSource())));
    }

    /** An act that requires the sender to run a shop: resolves their own shop first. */
    private static int own(CommandContext<class_2168> c, String op, OnOwn action) {
        ShopService s = ShopsRuntime.service();
        if (s == null) return report(c.getSource(), op, OpResult.fail("unavailable"));
        Actor a = Actor.of(c.getSource());
        // Checks run in this order: service, then a player identity, then an owned shop. A sender
        // without an Actor id gets "player_only" before any store lookup.
        if (a.id() == null) return report(c.getSource(), op, OpResult.fail("player_only"));
        // The shop always comes from the sender's own id, never from command input, so owner
        // commands cannot target another player's shop. A sender who owns no shop gets "no_shop".
        Shop own = s.store().shopOf(a.id());
        if (own == null) return report(c.getSource(), op, OpResult.fail("no_shop"));
        return report(c.getSource(), op, action.run(s, a, own));
    }

    /**
     * Like the BiFunction used by act, but it also receives the shop that own has already
     * resolved.
     */
    @FunctionalInterface
    private interface OnOwn {
        OpResult run(ShopService s, Actor a, Shop own);
    }

    /**
     * r.message(op) chooses the text by operation key. Success is sent as feedback through a
     * supplier, failure through method_9213. The 1 or 0 return becomes the command's Brigadier
     * result.
     */
    private static int report(class_2168 source, String op, OpResult r) {
        if (r.ok()) source.method_9226(() -> r.message(op), false);
        else source.method_9213(r.message(op));
        return r.ok() ? 1 : 0;
    }

    /**
     * Runs the self-test with the value from source.method_9211() and reports passed and failed
     * counts on one line. A clean run is sent with the true flag, any failure goes to error
     * output, and the result is 1 only when failed is 0.
     */
    private static int selfTest(class_2168 source) {
        var outcome = dev.galvimex.slate.shops.service.SelfTest.run(source.method_9211());
        var line = Msg.tr("slate_shops.command.selftest", outcome.passed(), outcome.failed());
        if (outcome.failed() == 0) source.method_9226(() -> line, true);
        else source.method_9213(line);
        return outcome.failed() == 0 ? 1 : 0;
    }

    /** Whether the sender is a player who can be shown the shop screen; otherwise text output is used. */
    private static boolean screen(class_2168 source) {
        // Requires both a player and a positive ShopsNet.has check; the console and players
        // lacking it get text output.
        var p = source.method_44023();
        return p != null && dev.galvimex.slate.shops.net.ShopsNet.has(p);
    }

    /**
     * Returns the number of shops listed, which is 0 for an empty store, or 1 when a screen was
     * opened.
     */
    private static int browse(class_2168 source) {
        // Players who can see the screen get it; console and other players
        // fall through to the text listing.
        if (screen(source)) {
            ShopsRuntime.open(source.method_44023(), "browse", "");
            return 1;
        }
        ShopService s = ShopsRuntime.service();
        if (s == null) return report(source, "list", OpResult.fail("unavailable"));
        // The store's collection is copied into a new list before sorting, so the sort only
        // reorders this local list.
        List<Shop> shops = new ArrayList<>(s.store().shops());
        // Server shops come before player shops; within each group, names sort case-insensitively.
        // For example, server "Zed" comes first, then player shops "apple" before "Bob".
        shops.sort((x, y) -> x.server != y.server ? (x.server ? -1 : 1)
            : x.name.compareToIgnoreCase(y.name));
        source.method_9226(() -> head(Msg.tr("slate_shops.command.list_header", shops.size())), false);
        if (shops.isEmpty()) {
            source.method_9226(() -> Msg.tr("slate_shops.command.list_empty")
                .method_27692(class_124.field_1080), false);
        }
        for (Shop shop : shops) {
            // The visible name links to /shops view with the shop id, since view takes a
            // single-word id rather than the display name.
            var line = class_2561.method_43470(" ")
                .method_10852(link(class_2561.method_43470(shop.name), "/shops view " + shop.id));
            line.method_10852(class_2561.method_43470(" ")
                .method_10852(shop.server ? Msg.tr("slate_shops.command.server_shop")
                    : Msg.tr("slate_shops.command.by", shop.ownerName))
                .method_27692(class_124.field_1080));
            // The singular key is used only when the offer count is exactly 1; 0 and 2 or more use
            // the plural key.
            line.method_10852(class_2561.method_43470(" · ")
                .method_10852(Msg.tr(shop.offers.size() == 1 ? "slate_shops.command.offers.one"
                    : "slate_shops.command.offers", shop.offers.size()))
                .method_27692(class_124.field_1063));
            if (!shop.open) line.method_10852(class_2561.method_43470(" ")
                .method_10852(Msg.tr("slate_shops.command.closed")).method_27692(class_124.field_1061));
            source.method_9226(() -> line, false);
        }
        // The count includes closed shops, since they are listed with a marker rather than left
        // out.
        return shops.size();
    }

    private static int view(class_2168 source, String id) {
        ShopService s = ShopsRuntime.service();
        if (s == null) return report(source, "view", OpResult.fail("unavailable"));
        // The id is resolved before the screen check, so an unknown id reports "no_such_shop" even
        // for players who could see the screen.
        Shop shop = s.store().shop(id);
        if (shop == null) return report(source, "view", OpResult.fail("no_such_shop", id));
        if (screen(source)) {
            ShopsRuntime.open(source.method_44023(), "shop", shop.id);
            return 1;
        }
        var title = class_2561.method_43470(shop.name).method_27693(" ")
            .method_10852(shop.server ? Msg.tr("slate_shops.command.server_shop")
                : Msg.tr("slate_shops.command.by", shop.ownerName));
        if (!shop.open) title.method_27693(" ")
            .method_10852(Msg.tr("slate_shops.command.closed").method_27692(class_124.field_1061));
        source.method_9226(() -> head(title), false);
        if (!shop.description.isEmpty())
            source.method_9226(() -> class_2561.method_43470(shop.description)
                .method_27692(class_124.field_1080), false);
        if (shop.offers.isEmpty())
            source.method_9226(() -> Msg.tr("slate_shops.command.no_offers")
                .method_27692(class_124.field_1080), false);
        for (Offer o : shop.offers) {
            // An empty template stack is shown as "?" instead of an item name.
            var like = s.template(o);
            var line = class_2561.method_43470(" #" + o.id + " ").method_27692(class_124.field_1063)
                .method_10852(like.method_7960() ? class_2561.method_43470("?")
                    : Stacks.named(like, like.method_7947()).method_27692(class_124.field_1068));
            // sells() yields a "buy" link and buys() yields a "sell" link, named from the player's
            // side. Clicking runs /shops buy <shop> <offer> with lots left out, so it buys one
            // lot.
            if (o.sells()) line.method_27693(" ").method_10852(link(
                Msg.tr("slate_shops.command.buy_for", s.rules().format(o.price)),
                "/shops buy " + shop.id + " " + o.id));
            if (o.buys()) line.method_27693(" ").method_10852(link(
                Msg.tr("slate_shops.command.sell_for", s.rules().format(o.sellPrice)),
                "/shops sell " + shop.id + " " + o.id));
            // Stock is shown only for player shops; server shops print no stock count.
            if (!shop.server) line.method_10852(class_2561.method_43470(" ")
                .method_10852(Msg.tr("slate_shops.command.in_stock", o.stock))
                .method_27692(class_124.field_1080));
            source.method_9226(() -> line, false);
        }
        return 1;
    }

    private static int stock(class_2168 source) {
        ShopService s = ShopsRuntime.service();
        if (s == null) return report(source, "stock", OpResult.fail("unavailable"));
        var p = source.method_44023();
        if (p == null) return report(source, "stock", OpResult.fail("player_only"));
        // The player and their owned shop are checked before the screen test, so the "mine" screen
        // only opens for an actual owner.
        Shop own = s.store().shopOf(p.method_5667());
        if (own == null) return report(source, "stock", OpResult.fail("no_shop"));
        if (screen(source)) {
            ShopsRuntime.open(p, "mine", "");
            return 1;
        }
        // The header shows the shop name and the total from own.stockTotal(), followed by one line
        // per offer.
        source.method_9226(() -> head(Msg.tr("slate_shops.command.stock_header",
            own.name, own.stockTotal())), false);
        for (Offer o : own.offers) {
            var like = s.template(o);
            var line = class_2561.method_43470(" #" + o.id + " ").method_27692(class_124.field_1063)
                .method_10852(like.method_7960() ? class_2561.method_43470("?")
                    : like.method_7964().method_27661().method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470(" ")
                    .method_10852(Msg.tr("slate_shops.command.in_stock", o.stock))
                    .method_27692(class_124.field_1080))
                .method_27693(" ").method_10852(link(Msg.tr("slate_shops.command.add"),
                    "/shops stock add " + o.id));
            // The add link appears on every offer, but take appears only when stock is above 0.
            // Its command leaves out the count, so take runs with count 0.
            if (o.stock > 0) line.method_27693(" ").method_10852(link(
                Msg.tr("slate_shops.command.take"), "/shops stock take " + o.id));
            source.method_9226(() -> line, false);
        }
        return 1;
    }

    /**
     * Without a screen, admin falls back to the same text listing as a bare /shops.
     */
    private static int admin(class_2168 source) {
        if (screen(source)) {
            ShopsRuntime.open(source.method_44023(), "admin", "");
            return 1;
        }
        return browse(source);
    }

    private static int balance(class_2168 source) {
        ShopService s = ShopsRuntime.service();
        if (s == null) return report(source, "balance", OpResult.fail("unavailable"));
        var p = source.method_44023();
        if (p == null) return report(source, "balance", OpResult.fail("player_only"));
        if (screen(source)) {
            ShopsRuntime.open(p, "wallet", "");
            return 1;
        }
        // A player with no wallet sees a balance of 0 and no history lines.
        var w = s.store().wallet(p.method_5667());
        long balance = w == null ? 0 : w.balance;
        source.method_9226(() -> Msg.tr("slate_shops.command.balance",
            s.rules().format(balance)), false);
        if (w != null) {
            // Shows at most the first five history entries. For example, with eight entries only
            // indices 0 to 4 are printed, and with three entries all three are.
            for (int i = 0; i < Math.min(5, w.history.size()); i++) {
                var l = w.history.get(i);
                // A "+" is added only for non-negative amounts, and the colour is picked by the
                // same sign test. The message key is "slate_shops.history." followed by the
                // entry's kind, with what and who as its arguments.
                var line = class_2561.method_43470(" "
                        + (l.amount >= 0 ? "+" : "") + s.rules().format(l.amount) + " ")
                    .method_27692(l.amount >= 0 ? class_124.field_1060 : class_124.field_1061)
                    .method_10852(Msg.tr("slate_shops.history." + l.kind, l.what, l.who)
                        .method_27692(class_124.field_1080));
                source.method_9226(() -> line, false);
            }
        }
        return 1;
    }

    /**
     * Wraps the text between dashes and sets the accent colour on the outer component through its
     * style.
     */
    private static class_5250 head(class_2561 text) {
        return class_2561.method_43470("— ").method_10852(text).method_27693(" —")
            .method_27694(s -> s.method_36139(ACCENT));
    }

    /**
     * Puts the text in square brackets and sets the accent colour. It attaches command to the
     * style twice: through a class_2558 object, and as the text carried by a class_2568 object.
     */
    private static class_5250 link(class_2561 text, String command) {
        return class_2561.method_43470("[").method_10852(text).method_27693("]")
            .method_27694(s -> s.method_36139(ACCENT)
                .method_10958(new net.minecraft.class_2558(net.minecraft.class_2558.class_2559.field_11750, command))
                .method_10949(new net.minecraft.class_2568(net.minecraft.class_2568.class_5247.field_24342,
                    class_2561.method_43470(command))));
    }

    // --- Suggestions read the live store: shop ids, offer ids ---

    private static final SuggestionProvider<class_2168> SHOPS = (c, b) -> {
        // Suggests every shop id in the store, or nothing when no service is running.
        ShopService s = ShopsRuntime.service();
        if (s == null) return b.buildFuture();
        List<String> ids = new ArrayList<>();
        for (Shop shop : s.store().shops()) ids.add(shop.id);
        return class_2172.method_9265(ids, b);
    };

    private static final SuggestionProvider<class_2168> OFFERS = (c, b) -> {
        ShopService s = ShopsRuntime.service();
        // Reads the "shop" argument already parsed in this context, so an unknown shop id simply
        // leads to no suggestions.
        Shop shop = s == null ? null
            : s.store().shop(StringArgumentType.getString(c, "shop"));
        if (shop == null) return b.buildFuture();
        List<String> ids = new ArrayList<>();
        for (Offer o : shop.offers) ids.add(Integer.toString(o.id));
        return class_2172.method_9265(ids, b);
    };

    /** The sender's own shop offers only — edit/remove must never suggest foreign ids. */
    private static final SuggestionProvider<class_2168> OWN_OFFERS = (c, b) -> {
        // The console, or a player who owns no shop, gets an empty suggestion list.
        ShopService s = ShopsRuntime.service();
        var p = c.getSource().method_44023();
        Shop shop = s == null || p == null ? null : s.store().shopOf(p.method_5667());
        if (shop == null) return b.buildFuture();
        List<String> ids = new ArrayList<>();
        for (Offer o : shop.offers) ids.add(Integer.toString(o.id));
        return class_2172.method_9265(ids, b);
    };

    /** Online players plus the names of known wallets. */
    private static final SuggestionProvider<class_2168> PLAYERS = (c, b) -> {
        // Starts from the name collection that the source's method_9262 returns, then adds wallet
        // names below.
        List<String> names = new ArrayList<>(c.getSource().method_9262());
        ShopService s = ShopsRuntime.service();
        if (s != null) {
            for (var w : s.store().wallets().values()) {
                // Checked before each addition, so the list can reach at most 201 names through
                // wallets. If the starting list already has more than 200 names, no wallet names
                // are added.
                if (names.size() > 200) break;
                // Skips empty names and any name already present, ignoring case, by scanning the
                // whole list on each check.
                if (!w.name.isEmpty() && names.stream()
                        .noneMatch(n -> n.equalsIgnoreCase(w.name))) names.add(w.name);
            }
        }
        // Sorted case-insensitively after merging, so online and wallet-only names are interleaved
        // alphabetically.
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return class_2172.method_9265(names, b);
    };

    /**
     * The class has only static members, so construction is blocked.
     */
    private ShopCommands() {}
}
