package dev.galvimex.slate.core.stage;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.platform.SlatePlatform;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

/**
 * Reports failures inside a scene: each distinct failure is logged once,
 * naming the code it most likely came from. The full cause is only logged
 * when {@code -Dslate.stage.debug=true} is set.
 */
public final class StageTrouble {
	/**
	 * Read once when the class loads, so changing the property afterwards has no effect.
	 */
	private static final boolean DEBUG = Boolean.getBoolean("slate.stage.debug");
	/**
	 * Keys already logged; concurrent because failures may be reported from several threads at
	 * once, and it only ever grows.
	 */
	private static final Set<String> SAID = ConcurrentHashMap.newKeySet();

	/**
	 * Package prefixes of the platform's and the host's own code; a frame outside
	 * all of them is taken as the cause.
	 */
	private static final String[] OURS = {
			"java.", "javax.", "jdk.", "sun.", "com.sun.",
			"net.minecraft.", "com.mojang.", "com.google.", "it.unimi.", "org.joml.", "org.lwjgl.",
			"org.slf4j.", "org.apache.",
			"net.neoforged.", "net.minecraftforge.", "cpw.mods.", "net.fabricmc.",
			"org.spongepowered.", "com.llamalad7.",
			"dev.galvimex.slate.",
			"dev.emi.emi."
	};

	/**
	 * Name prefixes of the methods mixin merges into a target class —
	 * {@code handler$}, {@code redirect$}, {@code modify$} and kin.
	 */
	private static final String[] MERGED = {
			"handler$", "redirect$", "modify$", "localvar$", "constant$", "args$",
			"wrapOperation$", "wrapWithCondition$", "modifyExpressionValue$", "modifyReturnValue$",
			"modifyReceiver$", "wrapMethod$"
	};

	private StageTrouble() {
	}

	/**
	 * Logs the failure once per combination of what failed, what is done about
	 * it, and the type of its root cause.
	 */
	public static void once(String what, String outcome, Throwable cause) {
		var root = root(cause);
		// The key holds the root cause's type, not its message, so two failures differing only in
		// detail text log once.
		if (!SAID.add(what + '|' + outcome + '|' + root.getClass().getName())) return;
		// The culprit is looked up only after the duplicate check, so repeats skip the stack walk
		// and reflection.
		var from = culprit(cause);
		var message = "[Slate] scene: " + what + " failed"
				+ (from != null ? " in " + from : "")
				+ "; " + outcome + " (" + root + ')';
		if (DEBUG) Slate.LOGGER.warn(message, cause);
		else Slate.LOGGER.warn(message);
	}

	/** On when {@code -Dslate.stage.debug=true} is given. */
	public static boolean debug() {
		return DEBUG;
	}

	/** The innermost cause of an error, following at most 16 links. */
	public static Throwable root(Throwable t) {
		var r = t;
		// The self-cause check and the 16-link cap stop a looping cause chain from spinning
		// forever.
		for (var i = 0; i < 16 && r.getCause() != null && r.getCause() != r; i++) r = r.getCause();
		return r;
	}

	/**
	 * The code most likely to blame for the failure. Walks the cause chain from
	 * the innermost cause outwards and takes the first frame outside
	 * {@link #OURS}; a merged mixin method inside our code is blamed on the
	 * mixin that added it.
	 *
	 * <p>Null when every frame is ours.
	 */
	@Nullable
	public static String culprit(Throwable t) {
		var chain = new ArrayList<Throwable>();
		// Inserting at index 0 puts the innermost cause first, so its frames are searched before
		// those of its wrappers; a chain seen twice or longer than 16 links stops early.
		for (var c = t; c != null && !chain.contains(c) && chain.size() < 16; c = c.getCause())
			chain.add(0, c);
		for (var c : chain)
			for (var f : c.getStackTrace()) {
				// A frame outside our packages wins at once, even if a merged mixin frame of ours
				// appears later in the trace.
				if (!ours(f.getClassName())) return named(f);
				var merged = mergedFrom(f);
				if (merged != null) return "a mixin of " + merged;
			}
		return null;
	}

	private static boolean ours(String className) {
		for (var p : OURS) if (className.startsWith(p)) return true;
		return false;
	}

	/**
	 * The mixin a merged method came from, read from its {@link MixinMerged}
	 * annotation; null when that mixin is ours or the method isn't a merged
	 * one. Falls back to the frame's class and method name when the annotation
	 * can't be found.
	 */
	@Nullable
	private static String mergedFrom(StackTraceElement f) {
		var method = f.getMethodName();
		var merged = false;
		// Only the method name is matched against the prefixes; a plain method whose name happens
		// to start with one is still looked up.
		for (var p : MERGED) if (method.startsWith(p)) {
			merged = true;
			break;
		}
		if (!merged) return null;
		try {
			// Passing false looks the class up without running its static initialiser while an
			// error is being handled.
			var owner = Class.forName(f.getClassName(), false, StageTrouble.class.getClassLoader());
			// Overloads share a name, so the first declared method with that name and a
			// MixinMerged annotation is taken.
			for (var m : owner.getDeclaredMethods()) if (m.getName().equals(method)) {
				var info = m.getAnnotation(MixinMerged.class);
				if (info != null) return ours(info.mixin()) ? null : info.mixin();
			}
		} catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
			// Fall back to the frame's class and method name.
		}
		// Also reached when no same-named method carries the annotation, not only when reflection
		// throws.
		return f.getClassName() + '.' + method;
	}

	private static String named(StackTraceElement f) {
		var module = f.getModuleName();
		// Frames from the unnamed module or the classpath carry no module name, so only the class
		// name is given.
		if (module == null || module.isBlank()) return f.getClassName();
		try {
			var info = SlatePlatform.get().modInfo(module);
			return info.isEmpty() ? module : info.get().name() + " (" + module + ')';
		} catch (RuntimeException ignored) {
			// If the platform lookup fails, the bare module name is still worth reporting.
			return module;
		}
	}
}
