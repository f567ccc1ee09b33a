package dev.galvimex.slate.core.compat.xaero;

import dev.galvimex.slate.core.Slate;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Checks that the Xaero classes and members Slate's restyle relies on are
 * present, and warns when some are not.
 *
 * <p>The Minimap's and the World Map's lists are checked only when asked for;
 * the library's list is always checked. A class that is missing is reported
 * as gone, whatever the reason.
 */
final class XaeroPreflight {

	/** What the list was written against, quoted whenever it does not match. */
	private static final String WRITTEN_AGAINST = "Minimap 26.4, World Map 1.44";

	private static final String[][] MINIMAP = {
		{"xaero/common/minimap/render/MinimapRenderer", "renderMinimap"},
		{"xaero/common/minimap/render/MinimapRendererHelper",
			"drawMyTexturedModalRectPre", "drawTexturedElipseInsideRectangle"},
		{"xaero/hud/minimap/common/config/option/MinimapProfiledConfigOptions", "FRAME"},
		{"xaero/hud/minimap/common/config/MinimapConfigConstants", "FRAME_NAMES"},
		{"xaero/hud/minimap/compass/render/CompassRenderer", "drawCompass"},
		{"xaero/hud/minimap/info/render/InfoDisplayRenderer", "render"},
		{"xaero/hud/minimap/waypoint/render/world/WaypointWorldRenderer", "renderWaypointLabel"},
		{"xaero/common/misc/Misc", "drawNormalText"},
		{"xaero/hud/render/util/RenderBufferUtil", "addColoredRect"},
	};

	private static final String[][] WORLD_MAP = {
		{"xaero/map/gui/GuiTexturedButton",
			"textureX", "textureY", "textureW", "textureH", "texture"},
		{"xaero/map/graphics/MapRenderHelper",
			"drawStringWithBackground", "fillIntoExistingBuffer"},
		{"xaero/map/element/MapElementMenuRenderer", "renderMenuElement", "renderScroll"},
		{"xaero/map/gui/message/render/MessageBoxRenderer", "render"},
	};

	private static final String[][] LIBRARY = {
		{"xaero/lib/client/gui/widget/Tooltip", "drawBox"},
		{"xaero/lib/client/gui/widget/dropdown/DropDownWidget",
			"drawSlot", "drawMenu", "closed"},
		{"xaero/lib/client/config/ClientConfigManager", "getEffective"},
	};

	private XaeroPreflight() {}

	static void run(final boolean minimap, final boolean worldMap) {
		try {
			final List<String> missing = missing(minimap, worldMap);
			if (missing.isEmpty()) return;
			// A single warning lists every missing name together, formatted as class Name or
			// Name.member.
			Slate.LOGGER.warn("[Slate] Xaero's maps here are not the versions Slate's "
				+ "restyle was written against ({}): there is no {}. What hangs on that "
				+ "keeps Xaero's own look.", WRITTEN_AGAINST, String.join(", ", missing));
		} catch (final Throwable t) {
			// A failed check is only logged and never stops the game.
			Slate.LOGGER.debug("[Slate] could not look through Xaero's classes: {}", t.toString());
		}
	}

	/** The expected classes and members that are not found, as they would be written. */
	static List<String> missing(final boolean minimap, final boolean worldMap) throws Exception {
		final List<String> out = new ArrayList<>();
		if (minimap) missing(MINIMAP, out);
		if (worldMap) missing(WORLD_MAP, out);
		missing(LIBRARY, out);
		return out;
	}

	private static void missing(final String[][] expected, final List<String> out) throws Exception {
		for (final String[] entry : expected) {
			// Only the simple name after the last slash is reported.
			final String simple = entry[0].substring(entry[0].lastIndexOf('/') + 1);
			final Set<String> members = members(entry[0]);
			// A missing class is listed once, and its members are not listed on their own.
			if (members == null) {
				out.add("class " + simple);
				continue;
			}
			for (int i = 1; i < entry.length; i++) {
				if (!members.contains(entry[i])) out.add(simple + "." + entry[i]);
			}
		}
	}

	/**
	 * The names of every method and field a class declares, or null when the
	 * class is not found. The class is read through the mixin plugin's class
	 * loader, without its code.
	 */
	private static Set<String> members(final String name) throws Exception {
		// Reading the bytes as a resource does not load or initialize the class.
		try (final InputStream in = XaeroMixinPlugin.class.getClassLoader()
			.getResourceAsStream(name + ".class")) {
			if (in == null) return null;
			final Set<String> names = new HashSet<>();
			new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {

				@Override
				public MethodVisitor visitMethod(final int access, final String method, final String descriptor,
						final String signature, final String[] exceptions) {
					// Names are kept without descriptors, so any overload of a name counts as
					// present.
					names.add(method);
					return null;
				}

				@Override
				public FieldVisitor visitField(final int access, final String field, final String descriptor,
						final String signature, final Object value) {
					names.add(field);
					return null;
				}
			}, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
			return names;
		}
	}
}
