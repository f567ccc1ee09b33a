/*
 * Runs the shop economy: shop lifecycle, the offer catalogue, owner stock, trades between players
 * and shops, and wallet money moves. Each public operation first runs a guard (mayEdit, mayStock,
 * mayTrade or inline permission checks), then validates its arguments, and changes shops or
 * wallets only after every refusal check has passed. After a change it calls store.touch() and
 * then the Listener hooks so viewers and affected players are refreshed. Offer items are kept as
 * serialized strings and parsed through the shared templates cache. Balances are kept at or below
 * one trillion by checks before each credit.
 */
package dev.galvimex.slate.shops.service;

import dev.galvimex.slate.shops.ShopNodes;
import dev.galvimex.slate.shops.model.Offer;
import dev.galvimex.slate.shops.model.Shop;
import dev.galvimex.slate.shops.model.ShopRules;
import dev.galvimex.slate.shops.model.Wallet;
import dev.galvimex.slate.shops.storage.ShopStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;

import net.minecraft.class_1799;
import net.minecraft.class_7225;

import org.jetbrains.annotations.Nullable;

/**
 * Shop, wallet and exchange operations. Each returns an {@link OpResult}
 * describing the outcome or why it was refused.
 */
public final class ShopService {
	/**
	 * Upper bound on lots per buy or sell call; with prices capped at one billion, 64 lots cost at
	 * most 64 billion, so the multiplication stays well inside a long.
	 */
	public static final int MAX_LOTS = 64;
	/**
	 * Longest shop name cleanName accepts, counted after control characters are stripped and the
	 * text is trimmed.
	 */
	public static final int NAME_MAX = 32;
	/**
	 * Descriptions longer than this are cut, not refused.
	 */
	public static final int DESCRIPTION_MAX = 120;

	private final ShopStore store;
	private final class_7225.class_7874 registries;
	private final LongSupplier clock;
	private final Listener listener;
	/**
	 * Not final: rules(ShopRules) can swap it at runtime, and every later check reads the new
	 * rules.
	 */
	private ShopRules rules;
	/** Parsed offer items, keyed by their serialized form; cleared once it grows past 4096 entries. */
	private final Map<String, class_1799> templates = new HashMap<>();

	public ShopService(ShopStore store, ShopRules rules, class_7225.class_7874 registries, LongSupplier clock, Listener listener) {
		this.store = store;
		this.rules = rules;
		this.registries = registries;
		this.clock = clock;
		this.listener = listener;
	}

	public ShopStore store() { return store; }

	public ShopRules rules() { return rules; }

	public void rules(ShopRules rules) { this.rules = rules; }

	public class_7225.class_7874 registries() { return registries; }

	/**
	 * The size check runs before the lookup, so the cache can reach 4097 entries before it is
	 * emptied on the next call. Callers must not change the returned object, since later calls for
	 * the same item string get it back from the cache.
	 */
	public class_1799 template(Offer offer) {
		if (templates.size() > 4096) templates.clear();
		return templates.computeIfAbsent(offer.item, s -> Stacks.read(s, registries));
	}

	// ----- accounts -------------------------------------------------------

	/** Open (once) the actor's wallet and put their name on the books. */
	public Wallet joined(UUID id, String name) {
		// A new wallet starts at rules.startingBalance. A known wallet only gets its stored name
		// replaced when the given name differs.
		var w = store.wallet(id);
		if (w == null) {
			w = new Wallet();
			w.name = name;
			w.balance = rules.startingBalance;
			store.wallets().put(id, w);
			store.touch();
		} else if (!w.name.equals(name)) {
			w.name = name;
			store.touch();
		}
		// Keeps the owner name shown on the player's own shop in step with their current name, and
		// pushes the catalogue because that name is visible to others.
		var own = store.shopOf(id);
		if (own != null && !own.ownerName.equals(name)) {
			own.ownerName = name;
			store.touch();
			listener.catalogueChanged();
		}
		return w;
	}

	public long balance(@Nullable UUID id) {
		var w = store.wallet(id);
		return w == null ? 0 : w.balance;
	}

	@Nullable
	private Wallet walletOf(Actor actor) {
		// Null only for an actor without an id. Otherwise a missing wallet is opened on the spot
		// through joined, so callers that have already required an id always get a wallet.
		if (actor.id() == null) return null;
		var w = store.wallet(actor.id());
		return w != null ? w : joined(actor.id(), actor.name());
	}

	// ----- shop lifecycle -------------------------------------------------

	/** Create the actor's own shop. */
	public OpResult create(Actor actor, String name) {
		if (store.unavailable()) return OpResult.fail("unavailable");
		if (!actor.may(ShopNodes.CREATE)) return OpResult.fail("no_permission");
		if (!rules.playerShops) return OpResult.fail("disabled");
		if (actor.id() == null) return OpResult.fail("player_only");
		// Each player may own one shop; the refusal carries the existing shop's name.
		var had = store.shopOf(actor.id());
		if (had != null) return OpResult.fail("has_shop", had.name);
		var clean = cleanName(name);
		if (clean == null) return OpResult.fail("bad_name", NAME_MAX);

		// The id comes from freeId, so two shops with the same display name get distinct ids.
		var shop = newShop(clean);
		shop.owner = actor.id();
		shop.ownerName = actor.name();
		store.put(shop);
		listener.catalogueChanged();
		listener.selfChanged(actor.id());
		return OpResult.ok(shop.name, shop.id);
	}

	/**
	 * Create a server shop: unlimited stock, pays no one. Requires
	 * {@link ShopNodes#ADMIN}.
	 */
	public OpResult adminCreate(Actor actor, String name) {
		if (store.unavailable()) return OpResult.fail("unavailable");
		if (!actor.may(ShopNodes.ADMIN)) return OpResult.fail("no_permission");
		var clean = cleanName(name);
		if (clean == null) return OpResult.fail("bad_name", NAME_MAX);
		// No owner is set; server shops skip the stock and payment steps in buy and sell.
		var shop = newShop(clean);
		shop.server = true;
		store.put(shop);
		listener.catalogueChanged();
		return OpResult.ok(shop.name, shop.id);
	}

	private Shop newShop(String name) {
		var shop = new Shop();
		shop.id = freeId(name);
		shop.name = name;
		// The creation time is read from the injected clock, not the system clock.
		shop.created = clock.getAsLong();
		return shop;
	}

	/** Edit a shop's presentation. Each field is applied only when present. */
	public OpResult edit(Actor actor, String shopId, @Nullable String name, @Nullable String description, @Nullable Boolean open) {
		var shop = store.shop(shopId);
		var refused = mayEdit(actor, shop, shopId);
		if (refused != null) return refused;
		String clean = null;
		// The name is validated before any field is written, so a bad name leaves the shop fully
		// unchanged. When all three arguments are null the call still touches the store and pushes
		// the catalogue.
		if (name != null) {
			clean = cleanName(name);
			if (clean == null) return OpResult.fail("bad_name", NAME_MAX);
		}
		if (clean != null) shop.name = clean;
		if (description != null) shop.description = cleanText(description, DESCRIPTION_MAX);
		if (open != null) shop.open = open;
		store.touch();
		listener.catalogueChanged();
		return OpResult.ok(shop.name);
	}

	/** Delete a shop. Refused while stock remains. */
	public OpResult delete(Actor actor, String shopId) {
		var shop = store.shop(shopId);
		var refused = mayEdit(actor, shop, shopId);
		if (refused != null) return refused;
		// Shops holding stock in any offer cannot be deleted; the refusal reports the total held.
		long held = shop.stockTotal();
		if (held > 0) return OpResult.fail("has_stock", held);
		store.remove(shop);
		listener.catalogueChanged();
		// Server shops have no owner, so only the catalogue is pushed for them.
		if (shop.owner != null) listener.selfChanged(shop.owner);
		return OpResult.ok(shop.name);
	}

	// ----- catalogue ------------------------------------------------------

	/** Offer the stack in the actor's given slot at a price. */
	public OpResult offerAdd(Actor actor, String shopId, int slot, long price, long sellPrice) {
		var shop = store.shop(shopId);
		var refused = mayEdit(actor, shop, shopId);
		if (refused != null) return refused;
		if (actor.pocket() == null) return OpResult.fail("player_only");
		var stack = actor.pocket().slot(slot);
		if (stack.method_7960()) return OpResult.fail("empty_slot");
		if (!prices(price, sellPrice)) return OpResult.fail("bad_price");
		// The offer cap from rules applies only to player shops.
		if (!shop.server && shop.offers.size() >= rules.maxOffers) {
			return OpResult.fail("too_many_offers", rules.maxOffers);
		}

		var offer = new Offer();
		// Offer ids come from a per-shop counter that only rises, so an id is not handed out again
		// after its offer is removed.
		offer.id = shop.nextOffer++;
		// One lot is a copy of the whole stack.
		offer.item = Stacks.write(stack.method_7972(), registries);
		offer.price = price;
		offer.sellPrice = sellPrice;
		shop.offers.add(offer);
		store.touch();
		listener.catalogueChanged();
		// The copied stack's method_7947 value later sets the lot size: a template holding 16
		// makes one lot 16 items.
		return OpResult.ok(Stacks.named(stack, stack.method_7947()).getString(), shop.name, offer.id);
	}

	public OpResult offerEdit(Actor actor, String shopId, int offerId, long price, long sellPrice) {
		var shop = store.shop(shopId);
		var refused = mayEdit(actor, shop, shopId);
		if (refused != null) return refused;
		var offer = shop.offer(offerId);
		if (offer == null) return OpResult.fail("no_such_offer", offerId);
		// Price and sell price are replaced together; see prices for the allowed ranges.
		if (!prices(price, sellPrice)) return OpResult.fail("bad_price");
		offer.price = price;
		offer.sellPrice = sellPrice;
		store.touch();
		listener.catalogueChanged();
		return OpResult.ok(name(offer), shop.name);
	}

	/** Take an item off sale. Refused while stock remains. */
	public OpResult offerRemove(Actor actor, String shopId, int offerId) {
		var shop = store.shop(shopId);
		var refused = mayEdit(actor, shop, shopId);
		if (refused != null) return refused;
		var offer = shop.offer(offerId);
		if (offer == null) return OpResult.fail("no_such_offer", offerId);
		// Stock must first be taken back with stockTake before the offer can go.
		if (offer.stock > 0) return OpResult.fail("has_stock", offer.stock);
		shop.offers.remove(offer);
		store.touch();
		listener.catalogueChanged();
		return OpResult.ok(name(offer), shop.name);
	}

	// ----- stock ----------------------------------------------------------

	/**
	 * Move matching items from the pocket into the shop's back room.
	 * A non-positive {@code offerId} restocks every offer from whatever is in
	 * the pocket.
	 */
	public OpResult stockAdd(Actor actor, String shopId, int offerId) {
		var shop = store.shop(shopId);
		var refused = mayStock(actor, shop, shopId);
		if (refused != null) return refused;
		List<Offer> which = new ArrayList<>();
		// An offerId of 0 or below selects every offer in the shop.
		if (offerId > 0) {
			var o = shop.offer(offerId);
			if (o == null) return OpResult.fail("no_such_offer", offerId);
			which.add(o);
		} else which.addAll(shop.offers);

		long moved = 0;
		for (var o : which) {
			var like = template(o);
			if (like.method_7960()) continue;
			// All matching items the pocket holds are moved, not a single lot. Offers whose
			// template reports method_7960 true are skipped.
			long have = actor.pocket().count(like);
			if (have <= 0) continue;
			long taken = actor.pocket().take(like, have);
			o.stock += taken;
			moved += taken;
		}
		// Nothing moved across all selected offers counts as a refusal, and the store is not
		// touched.
		if (moved == 0) return OpResult.fail("not_enough", 0);
		store.touch();
		listener.catalogueChanged();
		return OpResult.ok(moved, shop.name);
	}

	/** Move {@code count} of one offer out of the back room and into the pocket. */
	public OpResult stockTake(Actor actor, String shopId, int offerId, long count) {
		var shop = store.shop(shopId);
		var refused = mayStock(actor, shop, shopId);
		if (refused != null) return refused;
		var offer = shop.offer(offerId);
		if (offer == null) return OpResult.fail("no_such_offer", offerId);
		if (offer.stock <= 0) return OpResult.fail("out_of_stock", 0);

		var like = template(offer);
		if (like.method_7960()) return OpResult.fail("invalid");
		// A count of 0 or below asks for all stock; otherwise the request is clamped to stock and
		// then to pocket room. Example: stock 50, count 80, room 30 moves 30.
		long want = count <= 0 ? offer.stock : Math.min(count, offer.stock);
		long n = Math.min(want, actor.pocket().room(like));
		if (n <= 0) return OpResult.fail("no_room", 0);
		long given = actor.pocket().give(like, n);
		// Stock drops by what give reports, which may be less than n.
		offer.stock -= given;
		store.touch();
		listener.catalogueChanged();
		return OpResult.ok(Stacks.named(like, given).getString(), offer.stock);
	}

	// ----- trade ----------------------------------------------------------

	/**
	 * Buy {@code lots} lots: charge the buyer, credit the shop's owner, fill
	 * the buyer's pocket.
	 */
	public OpResult buy(Actor actor, String shopId, int offerId, int lots) {
		var shop = store.shop(shopId);
		var refused = mayTrade(actor, shop, shopId);
		if (refused != null) return refused;
		var offer = shop.offer(offerId);
		if (offer == null) return OpResult.fail("no_such_offer", offerId);
		if (!offer.sells()) return OpResult.fail("not_sold");
		// Lots outside 1..MAX_LOTS are refused before any lookup of wallets or stock.
		if (lots < 1 || lots > MAX_LOTS) return OpResult.fail("invalid");

		var like = template(offer);
		if (like.method_7960()) return OpResult.fail("invalid");
		// Example: a template of 16 and 3 lots means 48 items. Server shops skip the stock check,
		// and stock is never reduced for them.
		long items = (long) like.method_7947() * lots;
		if (!shop.server && offer.stock < items) return OpResult.fail("out_of_stock", offer.stock);

		// Example: price 5 and 3 lots costs 15.
		long cost = (long) offer.price * lots;
		var buyer = walletOf(actor);
		if (buyer.balance < cost) {
			return OpResult.fail("poor", rules.format(cost), rules.format(buyer.balance));
		}
		var owner = shop.server ? null : store.wallet(shop.owner);
		if (!shop.server && owner == null) return OpResult.fail("closed");
		// The owner's credit must stay at or below one trillion, so the sale is refused rather
		// than letting the owner's balance pass the cap.
		if (owner != null && owner.balance + cost > 1000000000000L) {
			return OpResult.fail("shop_poor", shop.name);
		}

		// Room is checked before anything changes so the trade is all or nothing on the pocket
		// side.
		long room = actor.pocket().room(like);
		if (room < items) return OpResult.fail("no_room", room);

		long given = actor.pocket().give(like, items);
		long now = clock.getAsLong();
		var what = Stacks.named(like, given).getString();
		// The buyer is charged for whole lots. The owner is credited only for player shops; at a
		// server shop the cost leaves the buyer and no one receives it.
		buyer.balance -= cost;
		buyer.note("bought", -cost, what, shop.name, now);
		// Counts lots, not items.
		offer.sold += lots;
		if (owner != null) {
			offer.stock -= given;
			owner.balance += cost;
			owner.note("shop_sold", cost, what, actor.name(), now);
			listener.selfChanged(shop.owner);
			// The owner gets a notice in addition to the account refresh.
			listener.notice(shop.owner, "shop_sold", actor.name(), what, rules.format(cost), shop.name);
		}
		store.touch();
		listener.selfChanged(actor.id());
		listener.catalogueChanged();
		return OpResult.ok(what, rules.format(cost), shop.name);
	}

	/** Sell {@code lots} lots to the shop, out of the pocket, into the back room. */
	public OpResult sell(Actor actor, String shopId, int offerId, int lots) {
		var shop = store.shop(shopId);
		var refused = mayTrade(actor, shop, shopId);
		if (refused != null) return refused;
		var offer = shop.offer(offerId);
		if (offer == null) return OpResult.fail("no_such_offer", offerId);
		if (!offer.buys()) return OpResult.fail("not_bought");
		if (lots < 1 || lots > MAX_LOTS) return OpResult.fail("invalid");

		var like = template(offer);
		if (like.method_7960()) return OpResult.fail("invalid");
		long items = (long) like.method_7947() * lots;
		long have = actor.pocket().count(like);
		// The seller must hold the full lot count; the refusal reports how many they have.
		if (have < items) return OpResult.fail("not_enough", have);
		long pay = (long) offer.sellPrice * lots;

		var seller = walletOf(actor);
		// The seller's balance after payment may not exceed one trillion.
		if (seller.balance + pay > 1000000000000L) {
			return OpResult.fail("too_rich", rules.format(seller.balance + pay));
		}
		var owner = shop.server ? null : store.wallet(shop.owner);
		if (!shop.server && owner == null) return OpResult.fail("closed");
		// A player shop's owner must afford the whole payout up front.
		if (owner != null && owner.balance < pay) return OpResult.fail("shop_poor", shop.name);

		// Items are taken before money moves. For a server shop, payment is created from nothing
		// and the taken items are not added to stock.
		long given = actor.pocket().take(like, items);
		long now = clock.getAsLong();
		var what = Stacks.named(like, given).getString();
		seller.balance += pay;
		seller.note("sold", pay, what, shop.name, now);
		// Counts lots the shop has bought.
		offer.bought += lots;
		if (owner != null) {
			offer.stock += given;
			owner.balance -= pay;
			owner.note("shop_bought", -pay, what, actor.name(), now);
			listener.selfChanged(shop.owner);
			listener.notice(shop.owner, "shop_bought", actor.name(), what, rules.format(pay), shop.name);
		}
		store.touch();
		listener.selfChanged(actor.id());
		listener.catalogueChanged();
		return OpResult.ok(what, rules.format(pay), shop.name);
	}

	// ----- money ----------------------------------------------------------

	/** Move money between two players: {@code /shop pay}. */
	public OpResult pay(Actor actor, String to, long amount) {
		if (store.unavailable()) return OpResult.fail("unavailable");
		if (!actor.may(ShopNodes.PAY)) return OpResult.fail("no_permission");
		if (actor.id() == null) return OpResult.fail("player_only");
		// Amounts must be 1..one trillion; zero is refused here, unlike money.
		if (amount < 1 || amount > 1000000000000L) return OpResult.fail("bad_price");
		var target = store.byName(to);
		if (target == null) return OpResult.fail("no_such_player", to);
		// Paying oneself is refused before any wallet is read.
		if (target.equals(actor.id())) return OpResult.fail("self");

		var from = walletOf(actor);
		var into = store.wallet(target);
		if (from.balance < amount) {
			return OpResult.fail("poor", rules.format(amount), rules.format(from.balance));
		}
		// Both the sender's funds and the receiver's cap are checked before either balance
		// changes.
		if (into.balance + amount > 1000000000000L) {
			return OpResult.fail("too_rich", rules.format(into.balance + amount));
		}
		long now = clock.getAsLong();
		from.balance -= amount;
		into.balance += amount;
		// Both wallets get a history entry: negative for the sender, positive for the receiver.
		from.note("paid", -amount, "", into.name, now);
		into.note("received", amount, "", actor.name(), now);
		store.touch();
		listener.selfChanged(actor.id());
		listener.selfChanged(target);
		listener.notice(target, "paid", actor.name(), rules.format(amount));
		return OpResult.ok(rules.format(amount), into.name);
	}

	/**
	 * Set, give or take another player's balance.
	 *
	 * @param verb {@code set}, {@code give} or {@code take}
	 */
	public OpResult money(Actor actor, String who, String verb, long amount) {
		if (store.unavailable()) return OpResult.fail("unavailable");
		if (!actor.may(ShopNodes.MONEY)) return OpResult.fail("no_permission");
		// Zero is allowed so set can empty a balance.
		if (amount < 0 || amount > 1000000000000L) return OpResult.fail("bad_price");
		var target = store.byName(who);
		if (target == null) return OpResult.fail("no_such_player", who);
		var w = store.wallet(target);
		long before = w.balance;
		// take never goes below zero: balance 100 take 250 gives 0. An unknown verb yields -1,
		// which the next check turns into invalid.
		long after = switch (verb) {
			case "give" -> before + amount;
			case "take" -> Math.max(0, before - amount);
			case "set" -> amount;
			default -> -1;
		};
		if (after < 0) return OpResult.fail("invalid");
		if (after > 1000000000000L) return OpResult.fail("too_rich", rules.format(after));
		w.balance = after;
		// The history entry records the real change: in the take example above it is -100, not
		// -250.
		w.note("admin", after - before, "", actor.name(), clock.getAsLong());
		store.touch();
		listener.selfChanged(target);
		listener.notice(target, "balance_set", rules.format(after));
		return OpResult.ok(w.name, rules.format(after));
	}

	/**
	 * Turn the configured exchange item into money and back.
	 *
	 * @param verb {@code deposit} (count 0 or less = everything held) or {@code withdraw}
	 */
	public OpResult exchange(Actor actor, String verb, long count) {
		if (store.unavailable()) return OpResult.fail("unavailable");
		if (!actor.may(ShopNodes.USE)) return OpResult.fail("no_permission");
		if (actor.id() == null || actor.pocket() == null) return OpResult.fail("player_only");
		// The exchange item comes from rules; when method_7960 reports true for it, exchange is
		// switched off.
		var like = Stacks.plain(rules.exchangeItem);
		if (like.method_7960()) return OpResult.fail("exchange_off");
		var w = walletOf(actor);
		long value = rules.exchangeValue;
		long now = clock.getAsLong();

		if ("deposit".equals(verb)) {
			long have = actor.pocket().count(like);
			// A count of 0 or below deposits everything held. An explicit count larger than what
			// is held is refused, not clamped.
			long n = count <= 0 ? have : count;
			if (n <= 0 || have < n) return OpResult.fail("not_enough", have);
			// Example: value 10, balance 999,999,999,990 and 2 items would make one trillion plus
			// ten, so it is refused.
			if (w.balance + n * value > 1000000000000L) {
				return OpResult.fail("too_rich", rules.format(w.balance + n * value));
			}
			long taken = actor.pocket().take(like, n);
			// Credit uses what take reports, not the requested count.
			w.balance += taken * value;
			w.note("exchange", taken * value, Stacks.named(like, taken).getString(), "", now);
			store.touch();
			listener.selfChanged(actor.id());
			return OpResult.ok(Stacks.named(like, taken).getString(), rules.format(taken * value));
		}
		if ("withdraw".equals(verb)) {
			// Bounding count by one trillion divided by value keeps count times value from
			// overflowing and from exceeding the cap; with value 10 the most is 100 billion.
			if (count < 1 || count > 1000000000000L / value) return OpResult.fail("invalid");
			long cost = count * value;
			if (w.balance < cost) return OpResult.fail("poor", rules.format(cost), rules.format(w.balance));
			long room = actor.pocket().room(like);
			// Room must fit the whole count before anything is given.
			if (room < count) return OpResult.fail("no_room", room);
			long given = actor.pocket().give(like, count);
			// The debit uses given, so a partial give is charged only for what arrived.
			w.balance -= given * value;
			w.note("exchange", -given * value, Stacks.named(like, given).getString(), "", now);
			store.touch();
			listener.selfChanged(actor.id());
			return OpResult.ok(Stacks.named(like, given).getString(), rules.format(given * value));
		}
		return OpResult.fail("invalid");
	}

	// ----- guards ---------------------------------------------------------

	@Nullable
	private OpResult mayEdit(Actor actor, @Nullable Shop shop, String shopId) {
		if (store.unavailable()) return OpResult.fail("unavailable");
		if (shop == null) return OpResult.fail("no_such_shop", shopId);
		// Admins pass regardless of ownership; everyone else must own the shop and still hold
		// CREATE.
		if (actor.may(ShopNodes.ADMIN)) return null;
		if (!shop.ownedBy(actor.id())) return OpResult.fail("not_yours");
		if (!actor.may(ShopNodes.CREATE)) return OpResult.fail("no_permission");
		return null;
	}

	@Nullable
	private OpResult mayStock(Actor actor, @Nullable Shop shop, String shopId) {
		if (store.unavailable()) return OpResult.fail("unavailable");
		if (shop == null) return OpResult.fail("no_such_shop", shopId);
		if (actor.pocket() == null) return OpResult.fail("player_only");
		// Only the owner of a player shop may stock it. Server shops are never stockable here,
		// even by admins, since their stock is not tracked in trades.
		if (!shop.server && shop.ownedBy(actor.id())) return null;
		return OpResult.fail("not_yours");
	}

	@Nullable
	private OpResult mayTrade(Actor actor, @Nullable Shop shop, String shopId) {
		if (store.unavailable()) return OpResult.fail("unavailable");
		if (!actor.may(ShopNodes.USE)) return OpResult.fail("no_permission");
		if (actor.id() == null || actor.pocket() == null) return OpResult.fail("player_only");
		if (shop == null) return OpResult.fail("no_such_shop", shopId);
		// Owners cannot trade with their own shop. Server shops have no owner, so this check
		// passes for them.
		if (shop.ownedBy(actor.id())) return OpResult.fail("own_shop");
		if (!shop.open) return OpResult.fail("closed");
		// Turning player shops off blocks trading at existing player shops, while server shops
		// keep trading.
		if (!shop.server && !rules.playerShops) return OpResult.fail("disabled");
		return null;
	}

	/**
	 * Both prices must lie in 0..one billion and at least one must be above zero, so an offer with
	 * price 0 and sell price 0 is refused.
	 */
	private static boolean prices(long price, long sellPrice) {
		return price >= 0 && sellPrice >= 0
				&& price <= 1000000000L && sellPrice <= 1000000000L
				&& price + sellPrice > 0;
	}

	private String name(Offer offer) {
		var like = template(offer);
		// Falls back to the offer number, such as #3, when its template reports method_7960 true.
		return like.method_7960() ? "#" + offer.id : Stacks.named(like, like.method_7947()).getString();
	}

	// ----- text -----------------------------------------------------------

	/** A trimmed, single-line shop name, or {@code null} if it will not do. */
	@Nullable
	static String cleanName(@Nullable String name) {
		// No length cut happens here; an overlong name is refused instead. Null becomes empty and
		// is refused too.
		var s = cleanText(name, Integer.MAX_VALUE);
		return s.isEmpty() || s.length() > NAME_MAX ? null : s;
	}

	/** Strip control characters (and the section sign), trim, and cut to {@code max}. */
	static String cleanText(@Nullable String text, int max) {
		if (text == null) return "";
		var b = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Drops every character below space (tabs and newlines included), DEL, and the section
			// sign. Example: "  Hi\nthere " becomes "Hithere".
			if (c < ' ' || c == 0x7f || c == '§') continue;
			b.append(c);
		}
		var s = b.toString().strip();
		// Strips again after cutting so the result does not end in the spaces the cut exposed.
		if (s.length() > max) s = s.substring(0, max).strip();
		return s;
	}

	private String freeId(String name) {
		var b = new StringBuilder();
		// Runs of other characters become one dash, and leading ones are skipped because the
		// builder is still empty. Example: "My Shop!" becomes "my-shop-", then "my-shop" after the
		// trailing dash is removed.
		for (char c : name.toLowerCase(Locale.ROOT).toCharArray()) {
			if (c >= 'a' && c <= 'z' || c >= '0' && c <= '9') b.append(c);
			else if (b.length() > 0 && b.charAt(b.length() - 1) != '-') b.append('-');
		}
		var base = b.toString();
		while (base.endsWith("-")) base = base.substring(0, base.length() - 1);
		// The cut to 24 happens after trailing dashes are removed; a name with no letters or
		// digits becomes "shop".
		if (base.length() > 24) base = base.substring(0, 24);
		if (base.isEmpty()) base = "shop";
		var id = base;
		int i = 2;
		while (store.shop(id) != null) id = base + "-" + i++;
		return id;
	}

	/** Side-effect hooks wired up by the platform layer. */
	public interface Listener {
		/** The catalogue changed — push it to everyone looking. */
		void catalogueChanged();

		/** {@code player}'s own account changed — push it to them. */
		void selfChanged(UUID player);

		/** Poke {@code player} with a translated notice, if they are on. */
		void notice(UUID player, String key, String... args);
	}
}
