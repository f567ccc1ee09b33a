package dev.galvimex.slate.crafting.team;

import com.google.gson.JsonObject;

import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.crafting.SlateCrafting;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps the world's team pins and guards them.
 */
public final class TeamPinsServer {
	/// Pins sent in one sync message.
	private static final int PER_PAYLOAD = 16;
	/// Ticks the store waits, while it wants saving, before it is saved.
	private static final int SAVE_AFTER = 40;

	private static @Nullable PinStore store;
	private static @Nullable MinecraftServer server;
	private static TeamsLink teams;
	/// Ticks waited since the store wanted saving.
	private static int saveIn;

	static void init(TeamsLink teamsLink) {
		teams = teamsLink;

		SlateEvents.SERVER_STARTED.register(TeamPinsServer::started);
		SlateEvents.SERVER_STOPPING.register(TeamPinsServer::stopping);
		SlateEvents.SERVER_TICK_END.register(TeamPinsServer::tick);
		SlateEvents.PLAYER_JOINED.register(TeamPinsServer::sync);
		teamsLink.listen((team, player) -> sync(player), (team, player) -> sync(player),
				TeamPinsServer::disbanded);
	}

	private static void started(MinecraftServer started) {
		server = started;
		store = new PinStore(started.method_27050(class_5218.field_24188)
				.resolve("slate").resolve("crafting").resolve("team-pins.json"));
		store.load();
	}

	private static void stopping(MinecraftServer ignored) {
		// The store is taken out of the field before saving, so a tick or request that runs after
		// this finds no store and does nothing.
		var writing = store;
		store = null;
		server = null;
		if (writing != null) {
			writing.save();
		}
	}

	private static void tick(MinecraftServer ignored) {
		var writing = store;
		if (writing == null || !writing.dirty()) {
			return;
		}

		// Saving waits until the store has wanted saving for SAVE_AFTER ticks in a row; at 40
		// ticks that is two seconds at the usual twenty ticks a second.
		if (++saveIn < SAVE_AFTER) {
			return;
		}

		saveIn = 0;
		writing.save();
	}

	/// Syncs the player, if they are online now.
	private static void sync(UUID player) {
		var current = server;
		var online = current == null ? null : current.method_3760().method_14602(player);
		if (online != null) {
			sync(online);
		}
	}

	/// Sends a player what their team has pinned.  A client that cannot read
	/// the payloads is sent none of them.
	private static void sync(class_3222 player) {
		var writing = store;
		if (writing == null || !TeamPinsNet.has(player)) {
			return;
		}

		var team = teams.teamOf(player.method_5667());
		// The reset goes out even to a player in no team, with an empty team id, so a client that
		// has left a team drops the pins it held.
		TeamPinsNet.send(player, new TeamPinsNet.Reset(writing.world(),
				team == null ? "" : team.id().toString()));

		if (team == null) {
			return;
		}

		var teamId = team.id();
		var pins = writing.pins(teamId);
		// Pins go out PER_PAYLOAD at a time: 35 pins make three messages of 16, 16 and 3, each
		// marked as part of a full sync.
		for (int from = 0; from < pins.size(); from += PER_PAYLOAD) {
			var part = pins.subList(from, Math.min(pins.size(), from + PER_PAYLOAD));
			TeamPinsNet.send(player,
					new TeamPinsNet.Put(true, JsonWire.encode(part.toArray(new Pin[0]))));
		}
	}

	/// Sends a payload to every member of a team who is online.
	private static void tell(TeamsLink.TeamInfo team, class_8710 payload) {
		var current = server;
		if (current == null) {
			return;
		}

		for (var id : team.members()) {
			var online = current.method_3760().method_14602(id);
			if (online != null) {
				TeamPinsNet.send(online, payload);
			}
		}
	}

	private static void disbanded(UUID team) {
		var writing = store;
		if (writing != null) {
			writing.drop(team);
		}
	}

	/// Carries out one request of a client.  Every refusal comes back by name,
	/// a request that fails on the way is answered as invalid.
	static void onAsk(class_3222 player, TeamPinsNet.Ask ask) {
		String refusal;
		try {
			refusal = act(player, ask);
		} catch (RuntimeException e) {
			SlateCrafting.LOGGER.error("[Slate Crafting] the team pin request {} of {} failed",
					ask.op(), player.method_7334().getName(), e);
			refusal = "invalid";
		}

		TeamPinsNet.send(player, new TeamPinsNet.Answer(ask.request(),
				refusal == null, refusal == null ? "ok" : refusal));
	}

	private static @Nullable String act(class_3222 player, TeamPinsNet.Ask ask) {
		var writing = store;
		if (writing == null) {
			return "no_team";
		}

		var me = player.method_5667();
		var team = teams.teamOf(me);
		return switch (ask.op()) {
			case "pin_recipe" -> {
				var pin = new Pin();
				pin.kind = "recipe";
				pin.recipe = ask.subject();
				yield add(writing, team, ask.team(), pin, player);
			}
			case "pin_tree" -> {
				// The byte size is checked before decoding, so an empty or oversized tree is never
				// parsed.
				if (ask.tree().length == 0
						|| ask.tree().length > 30000) {
					yield "too_big";
				}

				// The tree OBJECT lands in the store; the wire stays JSON bytes.
				var body = JsonWire.decode(ask.tree(), JsonObject.class);
				if (body == null) {
					yield "invalid";
				}

				var pin = new Pin();
				pin.kind = "tree";
				// What the tree is about, as the client names it.
				pin.recipe = ask.subject();
				pin.tree = body;
				pin.steps = ask.steps();
				yield add(writing, team, ask.team(), pin, player);
			}
			case "unpin" -> {
				var pin = team == null ? null : find(writing.pins(team.id()), ask.subject());
				var refusal = PinRules.refuseUnpin(team, ask.team(), me, pin);
				if (refusal != null) {
					yield refusal;
				}

				// Reaching here means refuseUnpin found the team and the pin, so neither is null.
				writing.remove(team.id(), pin);
				// A change restarts the wait, so a run of quick changes is written once,
				// SAVE_AFTER ticks after the last of them.
				saveIn = 0;
				tell(team, new TeamPinsNet.Gone(pin.id));
				yield null;
			}
			default -> "invalid";
		};
	}

	private static @Nullable String add(PinStore writing, @Nullable TeamsLink.TeamInfo team,
			String askedTeam, Pin pin, class_3222 player) {
		var current = server;
		if (current == null) {
			return "no_team";
		}

		var pins = team == null ? List.<Pin>of() : writing.pins(team.id());

		var refusal = PinRules.refusePin(team, askedTeam, pins, pin,
				id -> recipeOfServer(current, id));
		if (refusal != null) {
			return refusal;
		}

		// The server stamps who and when, a client says neither of it.
		pin.id = UUID.randomUUID().toString();
		pin.by = player.method_5667();
		pin.byName = player.method_7334().getName();
		pin.at = System.currentTimeMillis();

		// PinRules.refusePin gives "no_team" for a missing team, so team is set once the refusal
		// is null.
		writing.add(team.id(), pin);
		saveIn = 0;
		tell(team, new TeamPinsNet.Put(false, JsonWire.encode(new Pin[] {pin})));
		return null;
	}

	/// Whether the server's own recipe manager knows the recipe.
	private static boolean recipeOfServer(MinecraftServer current, class_2960 id) {
		return current.method_3772().method_8130(id).isPresent();
	}

	private static @Nullable Pin find(List<Pin> pins, String id) {
		for (var pin : pins) {
			if (pin.id.equals(id)) {
				return pin;
			}
		}

		return null;
	}

	/**
	 * Pins {@code recipe} for the player's team as if another member named
	 * {@code byName} had, for harness runs.  It only works when a harness
	 * property is set, and it goes through the same rules.
	 *
	 * @return {@code "pinned"} when it is pinned, else the reason it is not
	 */
	public static String devPin(UUID player, String recipe, String byName) {
		var writing = store;
		var current = server;
		if (writing == null || current == null) {
			return "no server";
		}

		// Either the autoScreens property being set at all, or autoWorld being "true", counts as a
		// harness run.
		if (System.getProperty("slate.autoScreens") == null
				&& !Boolean.getBoolean("slate.autoWorld")) {
			return "not a harness run";
		}

		var holds = teams.teamOf(player);
		var pin = new Pin();
		pin.recipe = recipe;

		var refusal = holds == null ? "no_team"
				: PinRules.refusePin(holds, holds.id().toString(), writing.pins(holds.id()), pin,
			id -> recipeOfServer(current, id));
		if (refusal != null) {
			return refusal;
		}

		pin.id = UUID.randomUUID().toString();
		// A made-up member of its own, derived from the name.
		pin.by = UUID.nameUUIDFromBytes(("slate-dev-member:" + byName).getBytes(StandardCharsets.UTF_8));
		pin.byName = byName;
		// Seven minutes ago.
		pin.at = System.currentTimeMillis() - 7 * 60_000L;

		writing.add(holds.id(), pin);
		tell(holds, new TeamPinsNet.Put(false, JsonWire.encode(new Pin[] {pin})));
		return "pinned";
	}

	private TeamPinsServer() {}
}
