package dev.galvimex.slate.quests.server;

import dev.galvimex.slate.quests.SlateQuests;
import dev.galvimex.slate.quests.compat.TeamsFounding;
import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.model.QuestBook;
import dev.galvimex.slate.quests.net.QuestsNet;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * what Slate Quests offers to other mods: the running engine, the book, imported progress and the founding of teams.
 */
public final class Foreign {

	private Foreign() {}

	/** a party handed over to be made into a team. */
	public record Party(UUID id, String name, int color, UUID owner, Map<UUID, Member> members) {}

	/** a member of a party, by name and rank. */
	public record Member(String name, boolean officer) {}

	/**
	 * makes the parties into teams of Slate Teams when that mod is installed. an empty map when there is nothing to make,
	 * the mod is missing, or the founding failed; progress then stays with each player.
	 */
	public static Map<UUID, UUID> foundTeams(MinecraftServer server, Collection<Party> parties) {
		// without Slate Teams this returns before TeamsSide is touched, so its classes are never
		// loaded.
		if (parties.isEmpty() || !Mods.has("slate_teams")) return Map.of();
		try {
			// TeamsSide is a nested class so that TeamsFounding is only resolved once the mod is
			// known to be present.
			return TeamsSide.found(server, parties);
		} catch (Throwable t) {
			// any failure, linkage errors included, is logged and turned into an empty map rather
			// than thrown to the caller.
			SlateQuests.LOGGER.warn("[Slate Quests] the parties could not be made into teams of Slate Teams; progress stays with each player ({})", t.toString());
			return Map.of();
		}
	}

	/** calls into the Slate Teams compat code. */
	private static final class TeamsSide {
		/**
		 * kept separate from Foreign so that loading Foreign never needs the Slate Teams classes.
		 */
		static Map<UUID, UUID> found(MinecraftServer server, Collection<Party> parties) {
			return TeamsFounding.found(server, parties);
		}
	}

	/** the progress of one quest, as imported from elsewhere. */
	public record Quest(String key, long[] tasks, boolean done, long startedAt, long doneAt,
			int times, Map<String, Long> claims, long teamClaims) {}

	/** whether the quest engine is running. */
	public static boolean running() {
		return QuestsServer.engine() != null;
	}

	/** the index of the loaded book, or null. */
	@Nullable
	public static BookIndex index() {
		return QuestsServer.index();
	}

	/** adds imported progress to a holder. 0 when the engine is not running. */
	public static int absorb(UUID holder, Collection<Quest> quests) {
		QuestEngine e = QuestsServer.engine();
		// the engine is read once into a local, so a stop between the check and the call cannot
		// give a null.
		return e == null ? 0 : e.absorb(holder, quests);
	}

	/** the holder of a player's progress. */
	public static UUID holderOf(UUID player) {
		return QuestsServer.holderOf(player);
	}

	/** moves stored progress from old quest keys to the new ones. */
	public static void renamed(Map<String, String> keys) {
		QuestEngine e = QuestsServer.engine();
		// keys not in the map keep their name; an empty map does nothing and touches no file.
		if (e != null && !keys.isEmpty()) e.store().rename(key -> keys.getOrDefault(key, key));
	}

	/** reloads the book while the engine is running. */
	public static void reload() {
		// nothing is reloaded while the engine is stopped.
		if (QuestsServer.engine() != null) QuestsServer.reload();
	}

	/** where the book is kept. */
	public static Path bookDir() {
		return QuestsServer.bookDir();
	}

	/** the loaded book, or null. */
	@Nullable
	public static QuestBook book() {
		return QuestsServer.book();
	}

	/** whether the player may edit the book. */
	public static boolean mayEdit(ServerPlayer player) {
		return QuestsServer.mayEdit(player);
	}

	/** sends the line to every online player who may edit; returns how many got it. */
	public static int tellEditors(MinecraftServer server, Component line) {
		int n = 0;
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			// players who may not edit are skipped and not counted.
			if (!QuestsServer.mayEdit(player)) continue;
			player.sendSystemMessage(line);
			n++;
		}
		return n;
	}

	/** whether the player has the mod on the client. */
	public static boolean hasClient(ServerPlayer player) {
		return QuestsNet.has(player);
	}

	/** a message of this mod by its key, with the English text to fall back on. */
	public static MutableComponent msg(String key, String english, Object... args) {
		return ServerText.msg(key, english, args);
	}
}
