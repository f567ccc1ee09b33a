/*
 * Registers the HUD as a Slate module under one shared instance, giving its id, translated name
 * and heart icon. Common setup only starts the core, while client setup starts the HUD client and
 * adds a settings tab when the config mod is present.
 */
package dev.galvimex.slate.hud;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.module.SlateModule;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.hud.client.HudClient;
import dev.galvimex.slate.hud.client.HudSettingsTab;

import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Slate HUD: the hud around the crosshair.
 */
public final class SlateHud implements SlateModule {
	public static final String MOD_ID = "slate_hud";

	public static final Logger LOGGER = LoggerFactory.getLogger("Slate HUD");

	public static final SlateHud MODULE = new SlateHud();

	private SlateHud() {
	}

	/**
	 * A system property {@code slate.hud.<name>}, trimmed; empty when unset.
	 */
	public static String devProperty(String name) {
		// A value of " top " set for slate.hud.x returns "top"; an unset or blank property gives
		// an empty string.
		String v = System.getProperty("slate.hud." + name);
		return v == null ? "" : v.trim();
	}

	@Override
	public String id() {
		return MOD_ID;
	}

	@Override
	public Component displayName() {
		return Component.translatable("slate_hud.name");
	}

	@Override
	public Icon icon() {
		return Icon.HEART;
	}

	@Override
	public void init() {
		Slate.init();
	}

	@Override
	public void initClient() {
		ClientSide.init();
	}

	/**
	 * The client classes are referenced only from here, so they are reached only through
	 * initClient.
	 */
	private static final class ClientSide {
		static void init() {
			HudClient.init();
			// Without slate_config the HUD still runs, just with no settings tab.
			if (SlatePlatform.get().isModLoaded("slate_config")) {
				HudSettingsTab.register();
			}
		}
	}
}
