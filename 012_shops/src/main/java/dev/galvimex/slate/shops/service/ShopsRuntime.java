/*
 * Runs the shop service for the life of a server. On start it loads the store and rules under the
 * world folder and builds the service; on stop it saves and drops them, and code that needs the
 * service checks it for null first. The service listener and walletChanged only mark state: a
 * version counter for the shop catalogue, and a set of players whose own state moved. The tick
 * loop, a join or the reply to an action turns those marks into packets. Client actions pass a
 * per-second rate check, then run routes each op name to one service call.
 */
package dev.galvimex.slate.shops.service;

import dev.galvimex.slate.core.config.JsonConfig;
import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.shops.ShopNodes;
import dev.galvimex.slate.shops.SlateShops;
import dev.galvimex.slate.shops.model.Catalogue;
import dev.galvimex.slate.shops.model.Hello;
import dev.galvimex.slate.shops.model.SelfState;
import dev.galvimex.slate.shops.model.Shop;
import dev.galvimex.slate.shops.model.ShopRules;
import dev.galvimex.slate.shops.model.Wallet;
import dev.galvimex.slate.shops.net.ShopsNet;
import dev.galvimex.slate.shops.storage.Saver;
import dev.galvimex.slate.shops.storage.ShopStore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_2487;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public final class ShopsRuntime {

    /** Packets one player may send a second. */
    private static final int MAX_PER_SECOND = 40;

    private static final int CATALOGUE_EVERY = 10; // ticks between pushes
    private static final int HELLO_EVERY = 100;    // ticks between hellos, to catch a rank change

    /**
     * Built lazily by rulesFile and kept across server restarts, unlike the three fields below,
     * which start sets and stop clears.
     */
    @Nullable private static JsonConfig<ShopRules> rulesFile;
    @Nullable private static MinecraftServer server;
    @Nullable private static ShopService service;
    @Nullable private static Saver saver;

    /** Bumped on every catalogue change; a player holding the last one gets a new push. */
    private static long catalogueVersion;
    /** The catalogue packed once, however many players are online. */
    @Nullable private static ShopsNet.State catalogueState;
    /**
     * The version the packed catalogueState was built for; -1 matches no version, so the first
     * send packs.
     */
    private static long catalogueStateVersion = -1;
    /**
     * Set the first time the packed catalogue passes the size limit, so the warning is logged once
     * per server start and not on every repack.
     */
    private static boolean catalogueTooBig;

    /**
     * The catalogue version last handed to each player's UUID; a missing entry, or one below
     * catalogueVersion, means that player is due a push.
     */
    private static final Map<UUID, Long> catalogueSent = new HashMap<>();
    /**
     * Players whose balance, history or own shop must be resent. The listener, walletChanged and
     * sync fill it; tick and onAction empty it.
     */
    private static final Set<UUID> selfDirty = new HashSet<>();
    /**
     * The may list last sent to each player, so a periodic hello is skipped when permissions have
     * not moved.
     */
    private static final Map<UUID, List<String>> helloSent = new HashMap<>();
    /**
     * Per player: [0] is the wall-clock second being counted, and [1] is the number of actions
     * seen in it.
     */
    private static final Map<UUID, long[]> rate = new HashMap<>();
    /**
     * Counts tick calls while a service exists; CATALOGUE_EVERY and HELLO_EVERY divide it.
     */
    private static int ticks;

    /**
     * Must run before the server starts, because start is what builds the service; until then the
     * other entry points see a null service.
     */
    public static void init() {
        SlateEvents.SERVER_STARTED.register((Consumer<MinecraftServer>) ShopsRuntime::start);
        SlateEvents.SERVER_STOPPING.register((Consumer<MinecraftServer>) ShopsRuntime::stop);
        SlateEvents.SERVER_TICK_END.register((Consumer<MinecraftServer>) ShopsRuntime::tick);
        SlateEvents.PLAYER_JOINED.register((Consumer<class_3222>) ShopsRuntime::joined);
        SlateEvents.PLAYER_LEFT.register((Consumer<class_3222>) ShopsRuntime::left);
    }

    /** Everything reads through here. Null until the world has loaded. */
    @Nullable public static ShopService service() {
        return service;
    }

    /** The rules file, created on first use. */
    public static synchronized JsonConfig<ShopRules> rulesFile() {
        if (rulesFile == null) {
            rulesFile = JsonConfig.of("shops", ShopRules.class, ShopRules::new);
        }
        return rulesFile;
    }

    private static ShopRules readRules() {
        var file = rulesFile();
        // Reads from disk on each call, so reload sees edits made since start; sanitize runs
        // before the rules reach the service.
        file.load();
        var rules = file.get();
        rules.sanitize();
        return rules;
    }

    // --- server lifecycle -------------------------------------------------

    private static void start(MinecraftServer s) {
        server = s;
        Path dir = s.method_27050(class_5218.field_24188)
                .resolve("slate").resolve("shops");
        ShopStore store = new ShopStore(dir);
        // Loaded before the service is built, so the service starts from the saved shops and
        // wallets.
        store.load();
        saver = new Saver();
        // The service reads time through the millisecond clock given here and reports changes to
        // LISTENER.
        service = new ShopService(store, readRules(), s.method_30611(),
                System::currentTimeMillis, LISTENER);

        // Raising the version makes any catalogue packed in an earlier run stale. Clearing the
        // per-player maps drops entries from that run, so each player who joins now gets full
        // state.
        catalogueVersion++;
        catalogueTooBig = false;
        catalogueSent.clear();
        selfDirty.clear();
        helloSent.clear();
        rate.clear();
    }

    private static void stop(MinecraftServer s) {
        var svc = service;
        var sv = saver;
        // Both must exist to save. The saver is closed after this final save, and the nulled
        // service makes tick and the handlers return early until the next start.
        if (svc != null && sv != null) {
            svc.store().save(sv);
            sv.close();
        }
        service = null;
        saver = null;
        server = null;
        catalogueState = null;
    }

    /** Called when the world is saved. */
    public static void worldSaved() {
        save();
    }

    /**
     * Unlike stop, this leaves the saver open for later saves.
     */
    private static void save() {
        var svc = service;
        var sv = saver;
        if (svc != null && sv != null) {
            svc.store().save(sv);
        }
    }

    /** Rereads the rules file and passes the new rules on. */
    public static OpResult reload() {
        var svc = service;
        if (svc == null) {
            return OpResult.fail("unavailable");
        }
        svc.rules(readRules());
        // Everyone's hello changes with the rules, exchange item above all.
        helloSent.clear();
        sendHellos();
        // Players then get the repacked catalogue on the next tenth tick or on their next action.
        catalogueVersion++; // a new exchange item means the shown values move
        return OpResult.DONE;
    }

    // --- players ----------------------------------------------------------

    private static void joined(class_3222 player) {
        var svc = service;
        if (svc == null) {
            return;
        }
        svc.joined(player.method_5667(), player.method_7334().getName());
        if (!ShopsNet.has(player)) {
            return; // no mod: notices come as chat, never a screen
        }
        // always is true, so a joining player gets a hello even if helloSent still held an equal
        // list.
        sendHello(player, true);
        sendCatalogue(player);
        sendSelf(player);
    }

    private static void left(class_3222 player) {
        var svc = service;
        // Saves only when the store reports unsaved changes; the per-player maps below are cleared
        // even with no service running.
        if (svc != null && svc.store().dirty()) {
            save(); // write what changed while they were online
        }
        catalogueSent.remove(player.method_5667());
        helloSent.remove(player.method_5667());
        selfDirty.remove(player.method_5667());
        rate.remove(player.method_5667());
    }

    private static void tick(MinecraftServer s) {
        if (service == null) {
            return;
        }
        ticks++;

        if (ticks % CATALOGUE_EVERY == 0) {
            // Only where the catalogue moved while the player had no screen
            // open to take it.
            for (class_3222 p : s.method_3760().method_14571()) {
                // Example: with catalogueVersion 7, seen 7 skips the player, while seen 6 or no
                // entry leads to a push, and sendCatalogue records 7. Players without the channel
                // keep no entry, so they are checked again on each tenth tick.
                Long seen = catalogueSent.get(p.method_5667());
                if (seen != null && seen >= catalogueVersion) {
                    continue;
                }
                if (ShopsNet.has(p)) {
                    sendCatalogue(p);
                }
            }
        }

        if (!selfDirty.isEmpty()) {
            // Iterates a copy and clears afterwards, so marks for players who went offline are
            // dropped with the rest.
            for (UUID id : List.copyOf(selfDirty)) {
                class_3222 p = s.method_3760().method_14602(id);
                if (p != null && ShopsNet.has(p)) {
                    sendSelf(p);
                }
            }
            selfDirty.clear();
        }

        if (ticks % HELLO_EVERY == 0) {
            // A rank changes while the player watches, not only at a login.
            sendHellos();
        }
    }

    /**
     * Used by tick and reload; with no server set, nothing is sent.
     */
    private static void sendHellos() {
        MinecraftServer s = server;
        if (s == null) {
            return;
        }
        for (class_3222 p : s.method_3760().method_14571()) {
            if (ShopsNet.has(p)) {
                sendHello(p, false);
            }
        }
    }

    private static void sendHello(class_3222 player, boolean always) {
        var svc = service;
        if (svc == null) {
            return;
        }
        Hello h = hello(svc.rules(), Actor.of(player));
        List<String> was = helloSent.get(player.method_5667());
        // Only the may list is compared, so a new currency name or exchange item reaches an online
        // player only through always, or after helloSent is cleared as reload does.
        if (!always && h.may.equals(was)) {
            return;
        }
        helloSent.put(player.method_5667(), h.may);
        ShopsNet.send(player, ShopsNet.State.of("hello", h));
    }

    /** What a player may open, as the screens need it. A pure function. */
    static Hello hello(ShopRules rules, Actor a) {
        Hello h = new Hello();
        h.currencyName = rules.currencyName;
        h.currencyPlural = rules.currencyPlural;
        h.currencySymbol = rules.currencySymbol;
        h.playerShops = rules.playerShops;
        h.maxOffers = rules.maxOffers;
        // Blank when the stack plain builds for the configured id is empty (blank, unparsable or
        // unregistered id), so the screens get "" and not an id that names no item.
        h.exchangeItem = Stacks.plain(rules.exchangeItem).method_7960() ? "" : rules.exchangeItem;
        h.exchangeValue = rules.exchangeValue;
        // Each granted node adds one word, always in this order, so two hellos for the same grants
        // give equal lists and sendHello can compare them.
        if (a.may(ShopNodes.USE)) {
            h.may.add("use");
        }
        if (a.may(ShopNodes.CREATE)) {
            h.may.add("create");
        }
        if (a.may(ShopNodes.PAY)) {
            h.may.add("pay");
        }
        if (a.may(ShopNodes.ADMIN)) {
            h.may.add("admin");
        }
        if (a.may(ShopNodes.MONEY)) {
            h.may.add("money");
        }
        return h;
    }

    // --- sending ----------------------------------------------------------

    private static void sendCatalogue(class_3222 player) {
        var svc = service;
        if (svc == null) {
            return;
        }
        // Packs at most once per catalogueVersion and reuses the bytes for every player; the shop
        // list is copied into the Catalogue before packing.
        if (catalogueState == null || catalogueStateVersion != catalogueVersion) {
            Catalogue c = new Catalogue();
            c.shops = new ArrayList<>(svc.store().shops());
            catalogueState = ShopsNet.State.of("catalogue", c);
            catalogueStateVersion = catalogueVersion;
            if (catalogueState.data().length > 1048576 && !catalogueTooBig) {
                catalogueTooBig = true;
                SlateShops.LOGGER.warn("[Slate Shops] the shops come to {} bytes packed, more than one payload carries ({}): the screens show them as they last were; the commands see them all",
                        catalogueState.data().length, 1048576);
            }
        }
        // Recorded even when the payload is withheld for size, so neither tick nor onAction
        // retries until the catalogue changes again.
        catalogueSent.put(player.method_5667(), catalogueVersion);
        if (catalogueState.data().length <= 1048576) {
            ShopsNet.send(player, catalogueState);
        }
    }

    private static void sendSelf(class_3222 player) {
        var svc = service;
        if (svc == null) {
            return;
        }
        // A player with no wallet gets the SelfState defaults, and one with no shop gets "" as the
        // shop id.
        SelfState self = new SelfState();
        Wallet w = svc.store().wallet(player.method_5667());
        if (w != null) {
            self.balance = w.balance;
            self.history = w.history;
        }
        Shop own = svc.store().shopOf(player.method_5667());
        self.shop = own == null ? "" : own.id;
        ShopsNet.send(player, ShopsNet.State.of("self", self));
    }

    /**
     * The catalogue and self callbacks only mark state; their packets go out from tick or
     * onAction, while notices are sent at once.
     */
    private static final ShopService.Listener LISTENER = new ShopService.Listener() {
        @Override
        public void catalogueChanged() {
            catalogueVersion++;
        }

        @Override
        public void selfChanged(UUID player) {
            // Null ids are ignored, as in walletChanged.
            if (player != null) {
                selfDirty.add(player);
            }
        }

        @Override
        public void notice(UUID player, String key, String... args) {
            MinecraftServer s = server;
            // The notice is dropped when the player is offline, or when no server is set.
            var p = s == null || player == null ? null : s.method_3760().method_14602(player);
            if (p == null) {
                return;
            }
            if (ShopsNet.has(p)) {
                ShopsNet.send(p, new ShopsNet.Notice(key, List.of(args)));
            } else {
                // Example: key "sold" becomes the translation key slate_shops.notice.sold.body,
                // with args as its arguments.
                p.method_43496(Msg.tr("slate_shops.notice." + key + ".body", (Object[]) args));
            }
        }
    };

    // --- money changed outside the shops ----------------------------------

    /** A player's balance changed elsewhere; their screen needs a redraw. */
    public static void walletChanged(UUID player) {
        // Ignored while no service runs; otherwise the next tick sends the new state.
        if (player != null && service != null) {
            selfDirty.add(player);
        }
    }

    // --- server to client -------------------------------------------------

    /** Asks the client to open a screen. */
    public static void open(class_3222 player, String what, String arg) {
        // Sent as it is, with no check that the client has the channel or that a service runs.
        ShopsNet.send(player, new ShopsNet.Open(what, arg));
    }

    // --- client to server -------------------------------------------------

    public static void onAction(class_3222 player, ShopsNet.Action action) {
        // Actions that are unavailable or too fast still get the state flush below and a reply
        // tagged with their request.
        OpResult result;
        var svc = service;
        if (svc == null) {
            result = OpResult.fail("unavailable");
        } else if (tooFast(player)) {
            result = OpResult.fail("too_fast");
        } else {
            result = run(svc, Actor.of(player), action.op(), action.args(), player);
        }

        // Whatever changed reaches the acting player now, before the result.
        if (ShopsNet.has(player)) {
            // Same version test as in tick, so the acting player gets a changed catalogue within
            // this call and tick skips them afterwards.
            Long seen = catalogueSent.get(player.method_5667());
            if (seen == null || seen < catalogueVersion) {
                sendCatalogue(player);
            }
            // remove both tests the mark and clears it, so tick does not send the same self state
            // a second time.
            if (selfDirty.remove(player.method_5667())) {
                sendSelf(player);
            }
        }

        // Last, so the client reads what its own op made.
        ShopsNet.send(player, result.payload(action.request()));
    }

    private static boolean tooFast(class_3222 player) {
        // Counts per wall-clock second. With r = {second, 40}, the next action makes 41 > 40 and
        // fails. Rejected actions count too, and the count starts again at zero when the second
        // changes.
        long second = System.currentTimeMillis() / 1000;
        long[] r = rate.computeIfAbsent(player.method_5667(), k -> new long[2]);
        if (r[0] != second) {
            r[0] = second;
            r[1] = 0;
        }
        return ++r[1] > MAX_PER_SECOND;
    }

    /** The op, read the fields it needs, and the call that serves it. */
    private static OpResult run(ShopService s, Actor a, String op, class_2487 args,
                                class_3222 player) {
        // shop and offer are read for every op; ops that need neither of them ignore them.
        String shop = args.method_10558("shop");
        int offer = args.method_10550("offer");
        return switch (op) {
            case "create" -> s.create(a, args.method_10558("name"));
            case "admin_create" -> s.adminCreate(a, args.method_10558("name"));
            // Passes null for each field that args lacks with the checked tag type, next to the
            // values that are present.
            case "edit" -> s.edit(a, shop,
                    args.method_10573("name", 8) ? args.method_10558("name") : null,
                    args.method_10573("description", 8) ? args.method_10558("description") : null,
                    args.method_10573("open", 1) ? Boolean.valueOf(args.method_10577("open")) : null);
            case "delete" -> s.delete(a, shop);
            case "offer_add" -> s.offerAdd(a, shop, args.method_10550("slot"),
                    args.method_10537("price"), args.method_10537("sell_price"));
            case "offer_edit" -> s.offerEdit(a, shop, offer,
                    args.method_10537("price"), args.method_10537("sell_price"));
            case "offer_remove" -> s.offerRemove(a, shop, offer);
            case "stock_add" -> s.stockAdd(a, shop, offer);
            case "stock_take" -> s.stockTake(a, shop, offer, args.method_10537("count"));
            case "buy" -> s.buy(a, shop, offer, args.method_10550("lots"));
            case "sell" -> s.sell(a, shop, offer, args.method_10550("lots"));
            case "pay" -> s.pay(a, args.method_10558("player"), args.method_10537("amount"));
            case "money" -> s.money(a, args.method_10558("player"), args.method_10558("what"),
                    args.method_10537("amount"));
            case "exchange" -> s.exchange(a, args.method_10558("what"), args.method_10537("count"));
            case "sync" -> {
                // The player thought they had the truth; send it anew.
                catalogueSent.remove(player.method_5667());
                selfDirty.add(player.method_5667());
                sendHello(player, true);
                yield OpResult.DONE;
            }
            // An unknown op name fails without any service call.
            default -> OpResult.fail("unknown");
        };
    }

    private ShopsRuntime() {
    }
}
