/*
 * Registers Simple Voice Chat's screens, style switches and a sample filler as screen factories
 * under "voicechat:" ids in CoreActions.SCREEN_FACTORIES. Every factory goes through put, which
 * turns any failure into a logged warning and returns the parent screen. The switch and sample
 * factories change state and then return the parent, so they act as actions rather than opening a
 * screen. Samples writes made-up groups and players straight into Simple Voice Chat's client
 * managers through reflection on their private fields.
 */
package dev.galvimex.slate.core.compat.voicechat;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.gui.CreateGroupScreen;
import de.maxhenkel.voicechat.gui.EnterPasswordScreen;
import de.maxhenkel.voicechat.gui.VoiceChatScreen;
import de.maxhenkel.voicechat.gui.VoiceChatSettingsScreen;
import de.maxhenkel.voicechat.gui.audiodevice.SelectMicrophoneScreen;
import de.maxhenkel.voicechat.gui.audiodevice.SelectSpeakerScreen;
import de.maxhenkel.voicechat.gui.group.GroupScreen;
import de.maxhenkel.voicechat.gui.group.JoinGroupScreen;
import de.maxhenkel.voicechat.gui.onboarding.ActivationOnboardingScreen;
import de.maxhenkel.voicechat.gui.onboarding.FinalOnboardingScreen;
import de.maxhenkel.voicechat.gui.onboarding.IntroductionOnboardingScreen;
import de.maxhenkel.voicechat.gui.onboarding.MicOnboardingScreen;
import de.maxhenkel.voicechat.gui.onboarding.PttOnboardingScreen;
import de.maxhenkel.voicechat.gui.onboarding.SkipOnboardingScreen;
import de.maxhenkel.voicechat.gui.onboarding.SpeakerOnboardingScreen;
import de.maxhenkel.voicechat.gui.onboarding.VoiceActivationOnboardingScreen;
import de.maxhenkel.voicechat.gui.volume.AdjustVolumesScreen;
import de.maxhenkel.voicechat.voice.client.ClientManager;
import de.maxhenkel.voicechat.voice.common.ClientGroup;
import de.maxhenkel.voicechat.voice.common.PlayerState;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.config.CoreConfig;
import dev.galvimex.slate.core.screen.Reskin;
import dev.galvimex.slate.core.screen.slot.MenuSlots;
import dev.galvimex.slate.core.screen.slot.Style;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.class_437;

/**
 * Registers Simple Voice Chat's screens, and a few style switches, as screen
 * factories so they can be opened for testing, and logs what the restyle relies
 * on that is missing from the installed version.
 *
 * The groups and players it can put in are made up; they only go into Simple
 * Voice Chat's client state.
 */
final class VoicechatHarness {
	private VoicechatHarness() {
	}

	static void register() {
		// Factories built from constructor references are handed the parent screen. The lambdas
		// open their screen without it.
		put("voicechat:menu", parent -> new VoiceChatScreen());
		put("voicechat:settings", VoiceChatSettingsScreen::new);
		put("voicechat:microphone", SelectMicrophoneScreen::new);
		put("voicechat:speaker", SelectSpeakerScreen::new);
		put("voicechat:volumes", parent -> new AdjustVolumesScreen());
		put("voicechat:join_group", parent -> new JoinGroupScreen());
		put("voicechat:create_group", parent -> new CreateGroupScreen());
		// The first reference to Samples initialises its three groups. If that throws, put's
		// wrapper catches it like any other failure.
		put("voicechat:enter_password", parent -> new EnterPasswordScreen(Samples.LOCKED));
		put("voicechat:group", parent -> new GroupScreen(Samples.OPEN));
		put("voicechat:onboarding_intro", IntroductionOnboardingScreen::new);
		put("voicechat:onboarding_skip", SkipOnboardingScreen::new);
		put("voicechat:onboarding_mic", MicOnboardingScreen::new);
		put("voicechat:onboarding_speaker", SpeakerOnboardingScreen::new);
		put("voicechat:onboarding_activation", ActivationOnboardingScreen::new);
		put("voicechat:onboarding_voice", VoiceActivationOnboardingScreen::new);
		put("voicechat:onboarding_ptt", PttOnboardingScreen::new);
		put("voicechat:onboarding_final", FinalOnboardingScreen::new);
		// fills the client state with made-up groups and players
		put("voicechat:sample", Samples::fill);
		// the voice chat menu's own style: pinned to one, or following the global one
		put("voicechat:style_vanilla", parent -> style(parent, Style.VANILLA));
		put("voicechat:style_slate", parent -> style(parent, Style.SLATE));
		put("voicechat:style_follow", parent -> style(parent, null));
		// the global style, set the way the setting sets it
		put("voicechat:global_vanilla", parent -> global(parent, Style.VANILLA));
		put("voicechat:global_slate", parent -> global(parent, Style.SLATE));
		Slate.LOGGER.info("[Slate] Simple Voice Chat's screens are registered for the harness");
		// Only logged: a failure here cannot undo the registrations already made above.
		try {
			Slate.LOGGER.info("[Slate] harness: of what the restyle holds on to in Simple Voice Chat's classes, missing here: {}", VoicechatPreflight.missing());
		} catch (Throwable t) {
			Slate.LOGGER.warn("[Slate] harness: Simple Voice Chat's classes could not be looked through: {}", t.toString());
		}
	}

	/** Pins the voice chat menu's style, or with null lets it follow the global one, and stays on the parent screen. */
	private static class_437 style(class_437 parent, Style style) {
		CoreConfig config = Slate.config();
		// Null removes the menu's override so the global style applies. The screens map may itself
		// be null, in which case there is nothing to remove.
		if (style == null) {
			if (config.screens != null) config.screens.remove("voicechat:menu");
		} else {
			config.overrideOrCreate("voicechat:menu").style = style.name();
		}
		// Refreshed after the config change so the slots take up the new style. The parent is
		// returned so the same screen stays open.
		MenuSlots.refresh();
		return parent;
	}

	/** Sets the global style, refreshes the slots and reskinned screens, and stays on the parent screen. */
	private static class_437 global(class_437 parent, Style style) {
		// Unlike style, this also invalidates Reskin so screens already reskinned are redone with
		// the new global style.
		Slate.config().setStyle(style);
		MenuSlots.refresh();
		Reskin.invalidate();
		return parent;
	}

	private static void put(String id, java.util.function.Function<class_437, class_437> factory) {
		// Catches any Throwable, including errors from Samples' static setup, logs the id and
		// hands back the parent.
		CoreActions.SCREEN_FACTORIES.put(id, parent -> {
			try {
				return factory.apply(parent);
			} catch (Throwable t) {
				// a screen that fails to open leaves the parent screen up
				Slate.LOGGER.warn("[Slate] harness: {} could not be opened: {}", id, t.toString());
				return parent;
			}
		});
	}

	/** The made-up groups and players. */
	private static final class Samples {
		/**
		 * Group ids are name-based UUIDs of each group's name, so every run produces the same ids.
		 */
		static final ClientGroup OPEN = group("Builders", false, Group.Type.NORMAL);
		static final ClientGroup LOCKED = group("Mining trip", true, Group.Type.OPEN);
		static final ClientGroup ISOLATED = group("Redstone lab", false, Group.Type.ISOLATED);

		private static ClientGroup group(String name, boolean password, Group.Type type) {
			return new ClientGroup(id("group:" + name), name, password, false, false, type);
		}

		private static java.util.UUID id(String of) {
			// The fixed prefix plus kind and name are hashed, so "slate-harness:player:Alex"
			// always yields the same version 3 UUID.
			return java.util.UUID.nameUUIDFromBytes(("slate-harness:" + of).getBytes(java.nio.charset.StandardCharsets.UTF_8));
		}

		static class_437 fill(class_437 parent) {
			try {
				// A renamed field makes this throw, and the rest of the fill is abandoned with a
				// warning. Entries put before the failure stay in place.
				Object groupManager = ClientManager.getGroupManager();
				Object stateManager = ClientManager.getPlayerStateManager();
				@SuppressWarnings("unchecked")
				Map<java.util.UUID, ClientGroup> groups = (Map<java.util.UUID, ClientGroup>) field(groupManager, "groups");
				@SuppressWarnings("unchecked")
				Map<java.util.UUID, PlayerState> states = (Map<java.util.UUID, PlayerState>) field(stateManager, "states");
				// Entries are keyed by their own ids, so running the sample again replaces them
				// rather than adding copies.
				for (ClientGroup group : new ClientGroup[]{OPEN, LOCKED, ISOLATED}) groups.put(group.getId(), group);
				player(states, "Alex", OPEN, false);
				player(states, "Steve", OPEN, true);
				player(states, "Noor", OPEN, false);
				player(states, "Kai", LOCKED, false);
				// Efe is given no group.
				player(states, "Efe", null, false);
				// The state manager's own group field is set to the Builders group's id.
				Field own = stateManager.getClass().getDeclaredField("group");
				own.setAccessible(true);
				own.set(stateManager, OPEN.getId());
				Slate.LOGGER.info("[Slate] harness: {} made-up groups and {} player states are in Simple Voice Chat's client state", groups.size(), states.size());
			} catch (Throwable t) {
				Slate.LOGGER.warn("[Slate] harness: the made-up groups could not be put in: {}", t.toString());
			}
			return parent;
		}

		private static void player(Map<java.util.UUID, PlayerState> states, String name, ClientGroup group, boolean disabled) {
			PlayerState state = new PlayerState(id("player:" + name), name, disabled, false);
			// A null group leaves the state's group unset.
			if (group != null) state.setGroup(group.getId());
			states.put(state.getUuid(), state);
		}

		private static Object field(Object owner, String name) throws ReflectiveOperationException {
			// getDeclaredField sees only fields declared on the runtime class itself, not
			// inherited ones.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		}
	}
}
