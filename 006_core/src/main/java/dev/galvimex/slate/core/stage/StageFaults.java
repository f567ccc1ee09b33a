package dev.galvimex.slate.core.stage;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.platform.SlatePlatform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1163;
import net.minecraft.class_1926;
import net.minecraft.class_1933;
import net.minecraft.class_2246;
import net.minecraft.class_310;

/// Deliberate faults for development runs (-Dslate.stage.faults) that throw the
/// way other mods' hooks throw in a pack, so a scene's handling of them can be tried.
public final class StageFaults {
	/**
	 * Read once when the class loads, so changing the property later has no effect.
	 */
	private static final boolean ASKED = Boolean.getBoolean("slate.stage.faults");

	private static Boolean on;

	private static boolean installed;

	/// The fault and caller pairs already logged.
	private static final Set<String> FIRED = ConcurrentHashMap.newKeySet();

	private StageFaults() {
	}

	/// Whether the faults were asked for and this is a development environment.
	public static boolean on() {
		var o = on;
		if (o == null) {
			// Worked out on the first call and then cached; the warning is logged only on that
			// first call.
			o = ASKED && SlatePlatform.get().isDevelopmentEnvironment();
			if (ASKED && !o) {
				Slate.LOGGER.warn("[Slate] -Dslate.stage.faults is only honoured in a development environment; ignored");
			}
			on = o;
		}
		return o;
	}

	/// Registers grass and leaf colour providers that throw when there is no player.
	public static void install() {
		// ASKED is tested before on(), so runs that never asked for faults never reach the
		// platform check.
		if (installed || !ASKED || !on()) {
			return;
		}
		installed = true;
		var colors = class_310.method_1551().method_1505();
		colors.method_1690((state, level, pos, tint) -> {
			noPlayer("the colour of grass");
			// Falls back to the default colour when there is no world or position, just as it
			// would without the fault.
			return level != null && pos != null ? class_1163.method_4962(level, pos) : class_1933.method_49724();
		}, class_2246.field_10219, class_2246.field_10479, class_2246.field_10214, class_2246.field_10112, class_2246.field_10313);
		colors.method_1690((state, level, pos, tint) -> {
			noPlayer("the colour of leaves");
			return level != null && pos != null ? class_1163.method_4966(level, pos) : class_1926.method_8341();
		}, class_2246.field_10503, class_2246.field_10335, class_2246.field_10098, class_2246.field_10035, class_2246.field_37551, class_2246.field_10597);
		colors.method_1690((state, level, pos, tint) -> {
			noPlayer("the colour of birch leaves");
			return class_1926.method_8343();
		}, class_2246.field_10539);
		colors.method_1690((state, level, pos, tint) -> {
			noPlayer("the colour of spruce leaves");
			return class_1926.method_8342();
		}, class_2246.field_9988);
		Slate.LOGGER.warn("[Slate] stage faults are on (-Dslate.stage.faults): "
				+ "a fluid's layer and the colours of grass and leaves throw without a player, "
				+ "and the light double chests and beds ask of a scene's world throws, "
				+ "as other mods' hooks make them throw in a pack");
	}

	/// Throws when there is no player, as a hook reading the player would.
	public static void noPlayer(String what) {
		// Only throws while there is no player, as happens in menus or before a world has loaded.
		if (class_310.method_1551().field_1724 != null) {
			return;
		}
		fired(what);
		// The message copies a typical null-player error, so the scene's handling of the fault
		// looks like the real failure.
		throw new NullPointerException("Slate's fault for " + what + " (-Dslate.stage.faults): "
				+ "Cannot invoke \"LocalPlayer.level()\" because \"Minecraft.getInstance().player\" is null");
	}

	/// Always throws, as a hook reading a light engine the scene's world lacks would.
	public static void noWorldOfItsOwn(String what) {
		fired(what);
		throw new NullPointerException("Slate's fault for " + what + " (-Dslate.stage.faults): "
				+ "Cannot invoke \"ColoredLightEngine.sampleLightColorInt(BlockPos)\" because "
				+ "the return value of \"LevelAttachments.getColoredLightEngine()\" is null");
	}

	private static void fired(String what) {
		// The caller is the first frame outside this class, the game and the libraries.
		var stack = new Throwable().getStackTrace();
		String caller = "?";
		// Index 0 is this method itself, so the search starts at 1.
		for (int i = 1; i < stack.length; i++) {
			var c = stack[i].getClassName();
			if (!c.startsWith(StageFaults.class.getName()) && !c.startsWith("net.minecraft.")
					&& !c.startsWith("com.mojang.") && !c.startsWith("it.unimi.") && !c.startsWith("java.")) {
				caller = c + "." + stack[i].getMethodName();
				break;
			}
		}
		// Each pair of fault and caller is logged only once; the set is concurrent because hooks
		// may fire on several threads.
		if (FIRED.add(what + "|" + caller)) {
			Slate.LOGGER.info("[Slate] stage fault: {} thrown, asked by {}", what, caller);
		}
	}
}
