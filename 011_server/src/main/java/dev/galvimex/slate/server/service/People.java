package dev.galvimex.slate.server.service;

import dev.galvimex.slate.core.perm.Perms;
import dev.galvimex.slate.core.stats.StatsLink;
import dev.galvimex.slate.server.Nodes;
import dev.galvimex.slate.server.SlateServer;
import dev.galvimex.slate.server.api.ServerApi;
import dev.galvimex.slate.server.model.Kit;
import dev.galvimex.slate.server.model.PlayerCard;
import dev.galvimex.slate.server.model.PlayerRecord;
import dev.galvimex.slate.server.model.Role;
import dev.galvimex.slate.server.model.ServerRules;
import dev.galvimex.slate.server.net.ServerNet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1277;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1707;
import net.minecraft.class_1714;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2522;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3914;
import net.minecraft.class_747;

import org.jetbrains.annotations.Nullable;

/**
 * Everything about a person rather than about the world they stand in: nicknames, away,
 * mail, kits, containers opened for a moment, and player cards.
 */
public final class People {

	private static final long MAIL_GAP_MS = 3_000;
	private static final long NICK_GAP_MS = 3_000;
	private static final long AFK_GAP_MS = 3_000;
	private static final long HIDE_GAP_MS = 3_000;

	/*
	 * What each idle sweep adds to an away player's tick count.
	 */
	static final int IDLE_STEP = 10;

	/*
	 * The statistic key for a player's play time.
	 */
	private static final String PLAY_TIME = StatsLink.key("minecraft:custom", "minecraft:play_time");

	private final ServerService s;

	People(ServerService s) {
		this.s = s;
	}


	void joined(Session session, boolean first) {
		ServerRules rules = s.rules();
		String shown = Text.shown(session.record);
		for (String raw : rules.joinMessage) {
			if (raw == null || raw.isBlank()) continue;
			s.say(session, "join_message", Text.styled(raw
					.replace("%player%", shown)
					.replace("%online%", Integer.toString(s.sessions.size()))));
		}
		if (first && rules.kits) {
			for (Kit kit : s.kits().kits) {
				if (!kit.firstJoin || kit.items.isEmpty()) continue;
				if (session.player != null && give(session.player, kit) > 0) {
					s.notice(session, "kit_received", 0,
							Msg.tr("slate_server.chat.kit_received", kit.name), kit.name);
				}
			}
		}
		int unread = session.record.unreadMail();
		if (rules.mail && unread > 0 && session.player != null && !ServerNet.has(session.player)) {
			s.say(session, "mail_unread", Msg.tr("slate_server.chat.mail_unread", unread)
					.method_27693(" ")
					.method_10852(Travel.button("slate_server.chat.button.read", "/mail")));
		}
	}

	/**
	 * A leaving player is no longer away; clear the flag and tell the listeners.
	 */
	void left(Session session) {
		if (!session.afk) return;
		session.afk = false;
		// The listeners are told only while live and with a player present; the flag is always
		// cleared.
		if (s.live && session.player != null) ServerApi.AFK_CHANGED.invoke(l -> l.changed(session.player, false));
	}

	/**
	 * There is no event that says somebody has walked off, so compare each player's last
	 * action time and view angles with the previous sweep, and set a player away once idle
	 * for the configured time. Away players gain {@link #IDLE_STEP} ticks per sweep and are
	 * kicked after the configured number of minutes unless exempt.
	 */
	void tickIdle() {
		ServerRules rules = s.rules();
		long now = s.now();
		// The sweep works on a copy, so a kick or a change made during the loop does not alter the
		// list being walked.
		for (Session session : new ArrayList<>(s.online())) {
			class_3222 p = session.player;
			if (p == null) continue;
			long action = p.method_14219();
			float yaw = p.method_36454();
			float pitch = p.method_36455();
			// Any change in the last action time or either view angle counts as activity; the new
			// values are stored before the grace check, so movement made during the grace is not
			// seen again on the next sweep.
			boolean active = action != session.actionSeen
					|| yaw != session.yaw || pitch != session.pitch;
			session.actionSeen = action;
			session.yaw = yaw;
			session.pitch = pitch;
			if (session.afkGrace > 0) {
				// Right after a manual /afk, activity is ignored for a few sweeps so the
				// command itself does not end the away state.
				session.afkGrace--;
				active = false;
			}
			if (active) {
				session.lastActive = now;
				if (session.afk) setAfk(session, false, false);
			} else if (!session.afk && rules.afk
					&& now - session.lastActive >= rules.afkSeconds * 1000L) {
				setAfk(session, true, false);
			}
			if (!session.afk) continue;
			if (!rules.afk) {
				// Switched off while somebody was away: they are back as far as the server is
				// concerned, so say so properly rather than freeze them in a state nobody can
				// change.
				setAfk(session, false, false);
				continue;
			}
			// Vanished players stay away but gain no away ticks; each sweep adds IDLE_STEP, so
			// twelve sweeps add 120 ticks.
			if (!session.record.vanished) session.record.afkTicks += IDLE_STEP;
			// The kick deadline counts from afkSince, which setAfk resets on every change, so
			// going back and away again restarts it. With afkKickMinutes at 5 the player goes
			// after 300,000 ms away.
			if (s.live && rules.afkKickMinutes > 0
					&& now - session.afkSince >= rules.afkKickMinutes * 60_000L
					&& !s.may(session.actor(), Nodes.AFK_EXEMPT)) {
				// Setting a manual tag does not keep somebody seated.
				p.field_13987.method_52396(Msg.tr("slate_server.kick.afk", rules.afkKickMinutes));
			}
		}
	}

	/**
	 * Set the caller away or back, or toggle it when no state is given.
	 */
	public OpResult afk(Actor a, @Nullable Boolean on) {
		if (!s.rules().afk) return OpResult.fail("disabled");
		if (!s.may(a, Nodes.AFK_USE)) return OpResult.fail("no_permission");
		Session session = s.session(a);
		if (session == null) return OpResult.fail("player_only");
		boolean afk = on == null ? !session.afk : on;
		boolean said = false;
		if (afk != session.afk) {
			if (!session.allow("afk", AFK_GAP_MS, s.now())) return OpResult.fail("too_fast");
			said = setAfk(session, afk, true);
		}
		// The grace is set even when the state did not change, so a repeated "/afk on" also
		// restarts the three sweeps of ignored activity that keep the command itself from counting
		// as movement.
		if (afk) session.afkGrace = 3;
		return OpResult.ok(afk, said);
	}

	boolean setAfk(Session session, boolean afk, boolean manual) {
		// Returns false with no change made when the state already matches.
		if (session.afk == afk) return false;
		long now = s.now();
		session.afk = afk;
		session.afkManual = afk && manual;
		session.afkSince = now;
		if (!afk) session.lastActive = now;
		s.sync.mark(session.id, "self");
		s.sync.markAll("online");
		// Vanished or muted players change state without any announcement, and the caller learns
		// this from the return value.
		boolean said = s.rules().afkAnnounce && !session.record.vanished && !s.moderation.muted(session);
		if (said) {
			s.sayAll(afk ? "afk_on" : "afk_off", Msg.tr(afk ? "slate_server.chat.afk_on" : "slate_server.chat.afk_off",
							Text.shown(session.record))
					.method_27694(style -> style.method_36139(0xAAAAAA)));
		}
		class_3222 p = session.player;
		if (s.live && p != null) {
			s.refreshName(p);
			p.method_51469().method_8448();
			ServerApi.AFK_CHANGED.invoke(l -> l.changed(p, afk));
		}
		return said;
	}

	/**
	 * Set or clear your nickname. Blank clears it; colour is kept only with the colour node,
	 * and the plain name may not be one somebody else owns or a reserved one, except your own
	 * name in another case.
	 */
	public OpResult nick(Actor a, @Nullable String raw) {
		if (!s.rules().nicknames) return OpResult.fail("disabled");
		if (!s.may(a, Nodes.NICK_USE)) return OpResult.fail("no_permission");
		Session session = s.session(a);
		if (session == null) return OpResult.fail("player_only");
		PlayerRecord rec = session.record;
		OpResult muted = s.moderation.mutedResult(session);
		if (muted != null) return muted;

		String nick = "";
		if (raw != null && !raw.isBlank()) {
			nick = Text.nick(raw, s.may(a, Nodes.NICK_COLOR));
			if (nick == null) return OpResult.fail("nick_invalid");
			String plain = Text.plainNick(nick);
			// The plain text is compared with the stored name case-sensitively, so a nick
			// differing only in case, or in colour, is kept as a real nickname.
			if (plain.equals(rec.name) && plain.equals(nick)) {
				// A nickname that is only your own name, unformatted, is no nickname at all.
				nick = "";
			} else if (s.store.nameTaken(plain, rec.id) || (!plain.equalsIgnoreCase(rec.name) && s.nameReserved(plain))) {
				return OpResult.fail("nick_taken");
			}
		}
		// An unchanged nick returns before the rate limit, so repeating it never uses up the
		// cooldown.
		if (nick.equals(rec.nick)) return OpResult.ok(Text.shown(rec));
		if (!session.allow("nick", NICK_GAP_MS, s.now())) return OpResult.fail("too_fast");

		rec.nick = nick;
		s.touch(rec);
		s.sync.mark(rec.id, "self");
		s.sync.markAll("online");
		if (session.player != null) s.refreshName(session.player);
		return OpResult.ok(Text.shown(rec));
	}


	/** Send a letter; when the box is full, the oldest read letter makes room for it. */
	public OpResult mailSend(Actor a, @Nullable ServerService.Target target, String wanted, String text) {
		ServerRules rules = s.rules();
		if (!rules.mail) return OpResult.fail("disabled");
		if (!s.may(a, Nodes.MAIL_USE)) return OpResult.fail("no_permission");
		Session from = s.session(a);
		if (from == null && !a.console()) return OpResult.fail("player_only");
		if (from != null) {
			OpResult muted = s.moderation.mutedResult(from);
			if (muted != null) return muted;
		}
		if (target == null) return OpResult.fail("no_such_player", Text.line(wanted, 32));
		if (target.id().equals(a.id())) return OpResult.fail("self");
		if (!Text.fits(text, 256)) return OpResult.fail("text_invalid");
		if (from != null && !from.allow("mail", MAIL_GAP_MS, s.now())) return OpResult.fail("too_fast");

		PlayerRecord rec = target.record();
		// Read letters are taken from the front of the list, oldest first, until there is room; if
		// none has been read the box is full and nothing is removed. A box size of zero or less
		// still needs at least one read letter per pass, so a box holding only unread letters
		// always refuses.
		while (rec.mail.size() >= rules.mailBoxSize) {
			PlayerRecord.Mail oldestRead = null;
			for (PlayerRecord.Mail m : rec.mail) if (m.read) { oldestRead = m; break; }
			if (oldestRead == null) return OpResult.fail("mail_full", Text.shown(rec));
			rec.mail.remove(oldestRead);
		}

		PlayerRecord.Mail mail = new PlayerRecord.Mail();
		// The id is the low 40 bits of a random UUID as hex, at most ten digits, short enough to
		// type; a clash with another letter's id is not checked.
		mail.id = Long.toHexString(UUID.randomUUID().getLeastSignificantBits() & 0xFF_FFFF_FFFFL);
		// Letters from the console carry Actor.NOBODY as sender, so the sender can't be replied to
		// as a player.
		mail.from = a.console() ? Actor.NOBODY : a.id();
		mail.fromName = from == null ? a.name() : Text.shown(from.record);
		mail.text = Text.line(text, 256);
		mail.at = s.now();
		rec.mail.add(mail);
		s.touch(rec);

		Session to = target.session();
		if (to != null) {
			s.sync.mark(to.id, "mail", "self");
			s.notice(to, "mail_received", 0, Msg.tr("slate_server.chat.mail_received", mail.fromName)
					.method_27693(" ")
					.method_10852(Travel.button("slate_server.chat.button.read", "/mail")), mail.fromName);
		}
		return OpResult.ok(Text.shown(rec));
	}

	/** Mark one letter, or every letter, as read without deleting it. */
	public OpResult mailRead(Actor a, @Nullable String id) {
		if (!s.rules().mail) return OpResult.fail("disabled");
		if (!s.may(a, Nodes.MAIL_USE)) return OpResult.fail("no_permission");
		Session session = s.session(a);
		if (session == null) return OpResult.fail("player_only");
		PlayerRecord rec = session.record;
		boolean one = id != null && !id.isEmpty();
		int n = 0;
		// With no id every letter is visited and "found" starts true, so an empty box still
		// succeeds with a count of zero.
		boolean found = !one;
		for (PlayerRecord.Mail m : rec.mail) {
			if (one && !m.id.equals(id)) continue;
			found = true;
			if (!m.read) { m.read = true; n++; }
			if (one) break;
		}
		if (!found) return OpResult.fail("no_such_mail");
		if (n > 0) {
			s.touch(rec);
			s.sync.mark(rec.id, "mail", "self");
		}
		return OpResult.ok(n);
	}

	/** Delete one letter, or so much of the box as has been read. */
	public OpResult mailDelete(Actor a, @Nullable String id) {
		if (!s.rules().mail) return OpResult.fail("disabled");
		if (!s.may(a, Nodes.MAIL_USE)) return OpResult.fail("no_permission");
		Session session = s.session(a);
		if (session == null) return OpResult.fail("player_only");
		PlayerRecord rec = session.record;
		boolean one = id != null && !id.isEmpty();
		int n = 0;
		Iterator<PlayerRecord.Mail> it = rec.mail.iterator();
		while (it.hasNext()) {
			PlayerRecord.Mail m = it.next();
			// Without an id only read letters are removed; unread ones always stay.
			if (one ? !m.id.equals(id) : !m.read) continue;
			it.remove();
			n++;
			if (one) break;
		}
		if (one && n == 0) return OpResult.fail("no_such_mail");
		if (n > 0) {
			s.touch(rec);
			s.sync.mark(rec.id, "mail", "self");
		}
		return OpResult.ok(n);
	}


	/** The cooldown key for a kit, shared by the view and the claim. */
	static String kitCooldown(String kitId) {
		return "kit:" + kitId.toLowerCase(Locale.ROOT);
	}

	/** The kit named, if the actor may use it, otherwise null. */
	@Nullable
	Kit kitFor(Actor a, @Nullable String id) {
		Kit kit = id == null ? null : s.kits().get(id.trim());
		if (kit == null) return null;
		// ADMIN_KITS lets a player claim restricted kits, though kitViews does not list them
		// without the kit's own node.
		return kit.restricted && !s.mayNamed(a, kit.node()) && !s.may(a, Nodes.ADMIN_KITS) ? null : kit;
	}

	/** Take the kit, if the viewer can do so at this time. */
	public OpResult kitClaim(Actor a, String id) {
		if (!s.rules().kits) return OpResult.fail("disabled");
		if (!s.may(a, Nodes.KIT_USE)) return OpResult.fail("no_permission");
		Session session = s.session(a);
		if (session == null) return OpResult.fail("player_only");
		Kit kit = kitFor(a, id);
		if (kit == null) return OpResult.fail("no_such_kit", Text.line(id, 24));
		if (kit.items.isEmpty()) return OpResult.fail("kit_empty");
		PlayerRecord rec = session.record;
		long now = s.now();
		String key = kit.id.toLowerCase(Locale.ROOT);
		if (kit.oneTime && rec.kitsTaken.contains(key)) return OpResult.fail("kit_taken");
		Long until = rec.cooldowns.get(kitCooldown(kit.id));
		if (until != null && until > now) return OpResult.fail("kit_cooldown", Text.until(until, now));

		// Nothing is recorded when no entry could be read, so a broken kit neither uses up a
		// one-time claim nor starts a cooldown. Without a live player the claim is recorded with
		// nothing given.
		if (session.player != null && give(session.player, kit) == 0) return OpResult.fail("kit_empty");
		if (kit.oneTime) rec.kitsTaken.add(key);
		// The cooldown is stored as an absolute time: claimed at 1,000,000 ms with 60 seconds, it
		// is ready at 1,060,000.
		if (kit.cooldownSeconds > 0) rec.cooldowns.put(kitCooldown(kit.id), now + kit.cooldownSeconds * 1_000L);
		s.touch(rec);
		s.sync.mark(rec.id, "self");
		return OpResult.ok(kit.name);
	}

	/** Give each item of the kit, dropping what does not fit; returns how many entries could be read. */
	int give(class_3222 player, Kit kit) {
		int given = 0;
		for (String snbt : kit.items) {
			class_1799 stack = stack(player, snbt);
			// The stack is checked before it is added to the inventory, because adding it shrinks
			// the same object and an empty stack afterwards means it all fitted.
			if (stack.method_7960()) {
				SlateServer.LOGGER.warn("[Slate Server] the kit {} holds an item this server cannot read: {}",
						kit.id, snbt.length() > 120 ? snbt.substring(0, 120) + "..." : snbt);
				continue;
			}
			given++;
			player.method_31548().method_7394(stack);
			if (stack.method_7960()) continue;
			// What did not fit into the inventory is dropped for the player to pick up.
			class_1542 dropped = player.method_7328(stack, false);
			if (dropped != null) {
				// The pickup delay is cleared and the owner set so the dropped rest can be picked
				// up at once by the player it belongs to.
				dropped.method_6975();
				dropped.method_48349(player.method_5667());
			}
		}
		// Only a kit that gave something sends the open screen's contents to the client again.
		if (given > 0) player.field_7512.method_7623();
		return given;
	}

	private static class_1799 stack(class_3222 player, String snbt) {
		try {
			return class_1799.method_57360(player.method_56673(), class_2522.method_10718(snbt)).orElse(class_1799.field_8037);
		} catch (Exception e) {
			return class_1799.field_8037;
		}
	}

	/** The kits this player may see, with their contents and when each is ready (-1 once a one-time kit is taken). */
	List<Kit.View> kitViews(Session session) {
		List<Kit.View> out = new ArrayList<>();
		Actor a = session.actor();
		if (!s.rules().kits || !s.may(a, Nodes.KIT_USE)) return out;
		long now = s.now();
		for (Kit kit : s.kits().kits) {
			if (kit.restricted && !s.mayNamed(a, kit.node())) continue;
			Kit.View v = new Kit.View();
			v.id = kit.id;
			v.name = kit.name;
			v.icon = kit.icon;
			v.contents = contents(kit);
			Long until = session.record.cooldowns.get(kitCooldown(kit.id));
			// A taken one-time kit shows -1 whatever its cooldown; otherwise an unexpired cooldown
			// shows its end time and anything else shows 0 for ready now.
			v.readyAt = kit.oneTime && session.record.kitsTaken.contains(kit.id.toLowerCase(Locale.ROOT))
					? -1L : until != null && until > now ? until : 0L;
			out.add(v);
		}
		return out;
	}

	/**
	 * A kit's first twelve items by id and count, read from the stored text. Cached by the
	 * kit's id and the hash of its items, so a kit edited in place shows its new contents.
	 */
	List<Kit.View.Entry> contents(Kit kit) {
		// The key holds the hash of the items list, so an edited kit gets a new entry; two lists
		// with the same hash would share one.
		String key = kit.id + "#" + kit.items.hashCode();
		List<Kit.View.Entry> known = contents.get(key);
		if (known != null) return known;
		known = new ArrayList<>();
		for (String snbt : kit.items) {
			if (known.size() >= 12) break;
			try {
				class_2487 tag = class_2522.method_10718(snbt);
				Kit.View.Entry e = new Kit.View.Entry();
				e.item = tag.method_10558("id");
				// A missing or non-positive count is shown as 1.
				e.count = tag.method_10545("count") ? Math.max(1, tag.method_10550("count")) : 1;
				if (!e.item.isEmpty()) known.add(e);
			} catch (Exception e) {}
		}
		// The whole cache is dropped once it passes 256 entries, which bounds the entries left by
		// edited kits.
		if (contents.size() > 256) contents.clear();
		contents.put(key, known);
		return known;
	}

	private final Map<String, List<Kit.View.Entry>> contents = new HashMap<>();

	/** Open one of the server's own containers (trash, ender chest or workbench) for a player. */
	public OpResult open(Actor a, String what) {
		Perms.Node node = switch (what == null ? "" : what) {
			case "enderchest" -> Nodes.ENDERCHEST_USE;
			case "workbench" -> Nodes.WORKBENCH_USE;
			case "trash" -> Nodes.TRASH_USE;
			default -> null;
		};
		if (node == null) return OpResult.fail("invalid");
		if (!s.may(a, node)) return OpResult.fail("no_permission");
		Session session = s.session(a);
		class_3222 player = session == null ? null : session.player;
		if (player == null) return OpResult.fail("player_only");
		// Frozen players may not open containers.
		if (s.moderation.frozen(session)) return OpResult.fail("frozen");
		// With the server not live the command succeeds without opening anything.
		if (!s.live) return OpResult.ok(what);

		switch (what) {
			case "enderchest" -> player.method_17355(new class_747(
					(syncId, inventory, p) -> class_1707.method_19245(syncId, inventory, player.method_7274()),
					class_2561.method_43471("container.enderchest")
			));
			case "workbench" -> player.method_17355(new class_747(
					(syncId, inventory, p) -> new class_1714(syncId, inventory, class_3914
							.method_17392(player.method_37908(), player.method_24515())) {
						// The workbench stays usable wherever the player stands, since no crafting
						// table block is there to check.
						public boolean method_7597(class_1657 who) { return true; } },
					class_2561.method_43471("container.crafting")));
			default -> player.method_17355(new class_747(
					(syncId, inventory, p) -> class_1707.method_19245(syncId, inventory, new class_1277(27)),
					Msg.tr("slate_server.container.trash")
			));
		}
		return OpResult.ok(what);
	}


	/** A player's card, as /seen answers it. */
	public OpResult card(Actor a, @Nullable ServerService.Target t, String wanted) {
		if (!s.may(a, Nodes.SEEN_USE)) return OpResult.fail("no_permission");
		if (t == null) return OpResult.fail("no_such_player", Text.line(wanted, 32));
		return OpResult.answer(card(a, t));
	}

	/**
	 * A player's card as the viewer may see it: a player hidden from the viewer shows as
	 * offline, with the last-seen time from before the current session.
	 */
	PlayerCard card(Actor viewer, ServerService.Target t) {
		PlayerRecord rec = t.record();
		Session session = t.session();
		// A player hidden from the viewer is shown as offline, not away, and with play time from
		// before this session.
		boolean shown = session != null && s.visible(viewer, session);
		PlayerCard c = new PlayerCard();
		c.id = t.id();
		c.name = t.name();
		c.nick = rec.nick;
		// Roles held, taking the player's operator level into account.
		for (Role role : s.perms.held(t.id(), s.levelOf(t.id(), t.name()))) c.roles.add(new Role.Tag(role));
		c.online = shown;
		c.afk = shown && session.afk;
		c.firstSeen = rec.firstSeen;
		// For a hidden online player, lastSeen comes from before the current session, so the card
		// doesn't give away that they are on.
		c.lastSeen = session != null && !shown ? session.seenBefore : rec.lastSeen;
		c.sessions = rec.sessions;
		c.playTicks = s.statistics.value(t.id(), PLAY_TIME, session != null && !shown);
		c.afkTicks = rec.afkTicks;
		c.statsHidden = rec.statsHidden;
		return c;
	}

	/** Hide your statistics from others, or show them again. */
	public OpResult statsHide(Actor a, boolean on) {
		if (!s.may(a, Nodes.STATS_HIDE)) return OpResult.fail("no_permission");
		Session session = s.session(a);
		if (session == null) return OpResult.fail("player_only");
		// A request for the current state changes nothing and uses up no cooldown.
		if (session.record.statsHidden != on) {
			if (!session.allow("stats_hide", HIDE_GAP_MS, s.now())) return OpResult.fail("too_fast");
			session.record.statsHidden = on;
			s.touch(session.record);
			s.statistics.changed();
			s.sync.mark(session.id, "self");
		}
		return OpResult.ok(on);
	}
}
