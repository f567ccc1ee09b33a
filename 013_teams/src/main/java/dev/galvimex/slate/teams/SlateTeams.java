/*
 * Plugs the teams module into the core module system. init sets up core, networking and the server
 * side, and initClient sets up the client side. Hub entries and actions come from the client only
 * when the platform reports a client; otherwise they are empty lists.
 */
package dev.galvimex.slate.teams;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.layout.action.ActionType;
import dev.galvimex.slate.core.module.SlateModule;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.teams.client.TeamsClient;
import dev.galvimex.slate.teams.net.TeamsNet;
import dev.galvimex.slate.teams.server.TeamsServer;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Slate Teams: multiplayer teams with a party HUD, waypoints with home
 * teleport, team-shared claims and a team level.
 */
public final class SlateTeams implements SlateModule {

	public static final String MOD_ID = "slate_teams";
	public static final Logger LOGGER = LoggerFactory.getLogger("Slate Teams");

	/**
	 * The constructor is private, so this instance is the only one.
	 */
	public static final SlateTeams MODULE = new SlateTeams();

	private SlateTeams() {
	}

	/**
	 * Builds an identifier in this module's namespace, e.g. id("x") gives slate_teams:x.
	 */
	public static class_2960 id(String path) {
		return class_2960.method_60655(MOD_ID, path);
	}

	@Override
	public String id() {
		return MOD_ID;
	}

	@Override
	public class_2561 displayName() {
		return class_2561.method_43471("slate_teams.name");
	}

	@Override
	public Icon icon() {
		return Icon.TEAM;
	}

	@Override
	public void init() {
		Slate.init();
		// Runs after Slate.init() and before TeamsServer.init(), keeping core setup first.
		TeamsNet.register();
		TeamsServer.init();
		LOGGER.info("[Slate Teams] init");
	}

	@Override
	public void initClient() {
		ClientSide.init();
	}

	@Override
	public List<HubEntry> hubEntries() {
		// The isClient check keeps ClientSide, and with it TeamsClient, from loading on a server.
		return SlatePlatform.get().isClient() ? ClientSide.hubEntries() : List.of();
	}

	@Override
	public List<ActionType> actions() {
		return SlatePlatform.get().isClient() ? ClientSide.actions() : List.of();
	}

	/** Kept separate so a dedicated server never loads client classes. */
	private static final class ClientSide {
		static void init() {
			TeamsClient.init();
		}

		static List<HubEntry> hubEntries() {
			return TeamsClient.hubEntries();
		}

		static List<ActionType> actions() {
			return TeamsClient.actions();
		}
	}
}
