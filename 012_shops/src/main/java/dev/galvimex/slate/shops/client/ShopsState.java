package dev.galvimex.slate.shops.client;

import dev.galvimex.slate.core.event.Event;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.core.net.SlateNetwork;
import dev.galvimex.slate.core.widget.SlateToasts;
import dev.galvimex.slate.shops.SlateShops;
import dev.galvimex.slate.shops.model.Catalogue;
import dev.galvimex.slate.shops.model.Hello;
import dev.galvimex.slate.shops.model.Offer;
import dev.galvimex.slate.shops.model.SelfState;
import dev.galvimex.slate.shops.model.Shop;
import dev.galvimex.slate.shops.net.ShopsNet;
import dev.galvimex.slate.shops.service.Stacks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_7225;

import org.jetbrains.annotations.Nullable;

/**
 * The catalogue and the player's standing, as the client knows it.
 *
 * <p>The screens read from here and never keep their own copy.
 */
public final class ShopsState {

    /** Fires whenever there is something new to show. */
    public static final Event<Runnable> CHANGED = new Event<>("slate_shops:changed");

    /** The server's account of itself. {@code null} before the handshake. */
    @Nullable
    private static Hello hello;

    /** The shops that exist. */
    private static Catalogue catalogue = new Catalogue();

    /** The player's own standing. */
    private static SelfState self = new SelfState();

    /** Display stacks by item text. Cleared when it grows past 2048 entries. */
    private static final Map<String, class_1799> STACKS = new HashMap<>();

    /** What to show before the handshake has arrived. */
    private static final Hello NONE = new Hello();

    /** Accept a piece of state. */
    public static void onState(ShopsNet.State p) {
        switch (p.kind()) {
            case "hello" -> {
                Hello h = JsonWire.decode(p.data(), Hello.class);
                // A payload that fails to decode leaves the previous state in place; listeners are
                // still told below.
                if (h != null) {
                    hello = h;
                }
            }
            case "catalogue" -> {
                Catalogue c = JsonWire.decode(p.data(), Catalogue.class);
                if (c != null) {
                    for (Shop s : c.shops) {
                        // Each shop is sanitized before the catalogue is swapped in, so readers
                        // never see an unsanitized one.
                        s.sanitize();
                    }
                    catalogue = c;
                }
            }
            case "self" -> {
                SelfState s = JsonWire.decode(p.data(), SelfState.class);
                if (s != null) {
                    self = s;
                }
            }
            default -> SlateShops.LOGGER.debug("[Slate Shops] state of an unknown kind: {}", p.kind());
        }
        // Fires for every message, an unknown kind included.
        CHANGED.invoke(Runnable::run);
    }

    /** Say something that happened, as a toast. */
    public static void onNotice(ShopsNet.Notice n) {
        SlateToasts.show(
                class_2561.method_43471("slate_shops.notice." + n.key()),
                class_2561.method_43469("slate_shops.notice." + n.key() + ".body", n.args().toArray()),
                Icon.TAG);
    }

    /** Forget everything, leaving the server. */
    public static void clear() {
        hello = null;
        catalogue = new Catalogue();
        self = new SelfState();
        STACKS.clear();
        CHANGED.invoke(Runnable::run);
    }

    // ---------------------------------------------------------------- getters

    /** Whether the server has the shops and is connected with the channel. */
    public static boolean available() {
        // All three must hold: a handshake, a live connection and a server that has the action
        // channel.
        return hello != null
                && class_310.method_1551().method_1562() != null
                && SlateNetwork.get().serverHasChannel(ShopsNet.Action.TYPE);
    }

    /** True when the server speaks a newer protocol than ours. */
    public static boolean newerServer() {
        // Protocol 1 is ours; anything higher counts as newer.
        return hello != null && hello.protocol > 1;
    }

    public static Hello hello() {
        // Never null: before the handshake the empty NONE stands in.
        return hello == null ? NONE : hello;
    }

    public static boolean may(String what) {
        // Nothing is permitted before the handshake.
        return hello != null && hello.may.contains(what);
    }

    public static List<Shop> shops() {
        return catalogue.shops;
    }

    /** The shop with this id, or null. */
    @Nullable
    public static Shop shop(@Nullable String id) {
        // Null or empty ids, e.g. a player with no shop, give null without a search.
        if (id == null || id.isEmpty()) {
            return null;
        }
        for (Shop s : catalogue.shops) {
            if (s.id.equals(id)) {
                return s;
            }
        }
        return null;
    }

    /** The shop the local player holds, or null. */
    @Nullable
    public static Shop mine() {
        return shop(self.shop);
    }

    /** The wallet balance. */
    public static long balance() {
        return self.balance;
    }

    public static SelfState self() {
        return self;
    }

    /** The local player's uuid, or null without a player. */
    @Nullable
    public static UUID me() {
        class_310 mc = class_310.method_1551();
        return mc.field_1724 == null ? null : mc.field_1724.method_5667();
    }

    /** {@code amount} the way the server writes money. */
    public static String money(long amount) {
        return hello().format(amount);
    }

    // ------------------------------------------------------------------ items

    /** The display stack for an offer's item. Cached; empty when there is no world. */
    public static class_1799 stack(Offer offer) {
        String text = offer.item;
        class_1799 known = STACKS.get(text);
        if (known != null) {
            return known;
        }
        class_310 mc = class_310.method_1551();
        class_7225.class_7874 registries = mc.field_1687 != null ? mc.field_1687.method_30349() : null;
        // Without a world the empty stack is returned and not cached, so a later call with a world
        // reads it properly.
        if (registries == null) {
            return class_1799.field_8037;
        }
        class_1799 stack = Stacks.read(text, registries);
        // The whole cache is dropped once past 2048 entries rather than evicting one, keeping
        // memory bounded.
        if (STACKS.size() > 2048) {
            STACKS.clear();
        }
        STACKS.put(text, stack);
        return stack;
    }

    private ShopsState() {
    }
}
