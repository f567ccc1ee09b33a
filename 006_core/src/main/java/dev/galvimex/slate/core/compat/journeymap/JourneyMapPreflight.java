package dev.galvimex.slate.core.compat.journeymap;

import dev.galvimex.slate.core.Slate;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * What the restyle holds on to in JourneyMap's classes, and what of it the classes here actually have:
 * the restyle mixes into JourneyMap's own code (not a published interface) and was written against one
 * release, so a renamed member is reported, and the halves of the restyle that need it are handed to
 * {@link JourneyMapStyle#lacking}.
 *
 * What is read is the class files themselves, so JourneyMap's classes are never loaded by this.
 */
final class JourneyMapPreflight {

    private JourneyMapPreflight() {}

    /** The release the restyle was written against, named in the log when the classes here differ. */
    private static final String WRITTEN_AGAINST = "JourneyMap 6.0.9";

    private static final String UI = "journeymap/client/ui/";
    private static final String DRAW = "journeymap/client/render/draw/";

    /** Members expected in one class file, and the halves of the restyle that need them (bit 1 the screens, bit 2 the minimap). */
    private record Held(int half, String file, String... members) {}

    /** Members both halves need. */
    private static Held both(String file, String... members) { return new Held(3, file, members); }

    /** Members the screens half needs. */
    private static Held screens(String file, String... members) { return new Held(1, file, members); }

    /** Members the minimap half needs. */
    private static Held minimap(String file, String... members) { return new Held(2, file, members); }

    /** Members only single pieces need: their loss switches no half off. */
    private static Held piece(String file, String... members) { return new Held(0, file, members); }

    /** Every member the restyle holds on to, against the release it was written for. */
    private static final Held[] EXPECTED = {
            // The theme pipeline itself: the loader, the default preset, the theme's fields, and the
            // drawing and colour helpers both halves use.
            both("journeymap/client/io/ThemeLoader", "getCurrentTheme", "GSON"),
            both(UI + "theme/ThemePresets", "getDefault"),
            both(UI + "theme/Theme", "name", "container", "control", "fullscreen", "minimap"),
            both(UI + "theme/Theme$ColorSpec", "color", "alpha"),
            both(UI + "theme/Theme$LabelSpec", "background", "foreground", "highlight", "shadow"),
            both(UI + "theme/Theme$Control$ButtonSpec",
                    "useThemeImages", "iconOn", "iconOff", "iconHoverOn", "iconHoverOff",
                    "iconDisabled", "tooltipOnStyle", "tooltipOffStyle", "tooltipDisabledStyle"),
            both(UI + "theme/Theme$Container$Toolbar$ToolbarSpec", "useThemeImages"),
            both(UI + "theme/Theme$Minimap$MinimapSpec",
                    "labelTop", "labelBottom", "compassLabel", "compassPoint",
                    "reticle", "reticleHeading", "frame"),
            both(DRAW + "DrawUtil", "drawLabel", "drawLabels", "drawBatchLabel", "drawRectangle"),
            both("journeymap/client/cartography/color/RGB", "toArbg", "toArgb"),

            // The screens half.
            screens("journeymap/client/ui/fullscreen/Fullscreen", "initButtons"),
            screens(UI + "theme/ThemeButton", "drawNativeButton", "buttonSpec"),
            screens(UI + "theme/ThemeToggle"),
            screens(UI + "component/buttons/OnOffButton", "getToggled"),
            screens(DRAW + "DrawUtil", "drawColoredImage"),

            // The minimap half: its display state, the map and its frame, the compass points, and the
            // text passes.
            minimap("journeymap/client/ui/minimap/DisplayVars"),
            minimap("journeymap/client/ui/minimap/MiniMap", "drawMap", "reset"),
            minimap("journeymap/client/ui/UIManager", "INSTANCE", "getMiniMap"),
            minimap(UI + "theme/ThemeMinimapFrame", "drawFrame", "drawMask", "x", "y", "width", "height", "isSquare", "frameAlpha"),
            minimap(UI + "theme/ThemeCompassPoints", "drawLabels", "drawPoints", "textNorth"),
            minimap(DRAW + "DrawStep$Pass", "TextBG", "Text"),
            minimap(DRAW + "DrawUtil", "drawQuad"),

            // Single pieces of the screens' chrome.
            piece("journeymap/client/ui/fullscreen/Fullscreen", "layoutButtons", "drawLogo"),
            piece("journeymap/client/ui/fullscreen/FullscreenThemeDropdownButton"),
            piece(UI + "fullscreen/layer/BlockInfoLayer$BlockInfoStep", "update", "draw"),
            piece(UI + "fullscreen/layer/BlockInfoLayer$PlayerInfoStep", "update", "draw"),
            piece(UI + "fullscreen/layer/KeybindingInfoLayer$KeybindingInfoStep", "updateLayout"),
            piece(UI + "component/screens/JmUI", "renderWrappedToolTip", "drawGradientRect"),
            piece(UI + "component/screens/JmUILegacy", "renderWrappedToolTip", "drawGradientRect", "drawTitle", "renderBottomBar"),
            piece(UI + "option/OptionScreen", "renderBottomBar"),
            piece(UI + "component/screens/AbstractPopupScreen", "renderPopupScreenBackground"),
            piece(UI + "waypointmanager/waypoint/WaypointEditor", "renderPopupScreenBackground"),
            piece(UI + "dialog/GridEditorPopup", "renderPopupScreenBackground"),
            piece(UI + "component/popupscreenbutton/colorpicker/ColorPickerScreen", "renderPopupScreenBackground"),
            piece(UI + "component/popupscreenbutton/imageselect/WaypointIconSelectionScreen", "renderPopupScreenBackground"),
            piece(UI + "dialog/about/WhatsNew", "render"),
            // The controls.
            piece(UI + "component/buttons/Button", "drawUnderline", "isDrawBackground", "isDrawBackgroundOnDisable", "setVisible"),
            piece(UI + "component/buttons/CheckBox"),
            piece(UI + "component/buttons/AbstractSliderButton", "renderBg", "getSliderValue"),
            piece(UI + "component/ScrollPane", "renderBackground"),
            piece(UI + "component/dropdown/DropDownItem", "renderSpecialDecoration"),
            // Remaining drawing helpers and the waypoint manager's group panel.
            piece(DRAW + "DrawUtil", "drawCenteredLabel", "drawGradientRect"),
            piece(UI + "waypointmanager/group/GroupSlot", "selected"),
            piece(UI + "waypointmanager/group/GroupPanel"),
    };

    /** Logs one warning when something is missing, nothing when all is there, and never throws. */
    static void run() {
        try {
            Set<String> missing = new LinkedHashSet<>();
            // The halves bitmask only switches halves off; pieces (half 0) still get reported but
            // change nothing.
            int halves = look(missing);
            if (missing.isEmpty()) return;
            JourneyMapStyle.lacking(halves);
            // With only pieces missing, no half is switched off and only the affected pieces keep
            // JourneyMap's look.
            String then = halves == 0
                    ? "What hangs on that keeps JourneyMap's own look."
                    : "Slate's theme hangs on some of that: JourneyMap's " + JourneyMapStyle.keeps(halves) + " its own look as a whole.";
            Slate.LOGGER.warn("[Slate] The JourneyMap here is not the version Slate's restyle was written against ({}): there is no {}. {}",
                    WRITTEN_AGAINST, String.join(", ", missing), then);
        } catch (Throwable t) {
            // Kept at debug, since the preflight is advisory and the restyle goes on either way.
            Slate.LOGGER.debug("[Slate] could not look through JourneyMap's classes: {}", t.toString());
        }
    }

    /** What is missing here, against {@link #EXPECTED}, read straight from the class files. */
    static List<String> missing() throws Exception {
        Set<String> missing = new LinkedHashSet<>();
        look(missing);
        return new ArrayList<>(missing);
    }

    /** The shared look-through: fills {@code missing} and returns the halves whose members were lost. */
    static int look(Collection<String> missing) throws Exception {
        int halves = 0;
        for (Held held : EXPECTED) {
            // The simple name keeps inner-class markers, e.g. "Theme$ColorSpec.alpha".
            String simple = held.file().substring(held.file().lastIndexOf('/') + 1);
            // A class listed more than once, as DrawUtil is, is read once per entry.
            Set<String> members = members(held.file());
            if (members == null) {
                missing.add("class " + simple);
                halves |= held.half();
                continue;
            }
            for (String member : held.members()) {
                if (!members.contains(member)) {
                    missing.add(simple + "." + member);
                    halves |= held.half();
                }
            }
        }
        return halves;
    }

    /** Every method and field name in one class file, or null when the class isn't there at all. */
    private static Set<String> members(String name) throws Exception {
        // Looked up as a resource through the mixin plugin's loader, so the class bytes are read
        // without defining the class.
        try (InputStream in = JourneyMapMixinPlugin.class.getClassLoader().getResourceAsStream(name + ".class")) {
            if (in == null) return null;
            Set<String> names = new HashSet<>();
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public MethodVisitor visitMethod(int access, String method, String descriptor, String signature, String[] exceptions) {
                    // Only names are gathered, not descriptors, so a member whose signature
                    // changed but whose name stayed counts as present.
                    names.add(method);
                    return null;
                }

                @Override
                public FieldVisitor visitField(int access, String field, String descriptor, String signature, Object value) {
                    names.add(field);
                    return null;
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            return names;
        }
    }
}
