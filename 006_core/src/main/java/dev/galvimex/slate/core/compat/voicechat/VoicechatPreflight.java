package dev.galvimex.slate.core.compat.voicechat;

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
 * Checks that the Simple Voice Chat classes and members the restyle holds on to are there,
 * and tells the log what is missing.
 */
final class VoicechatPreflight {

    /** The Simple Voice Chat version these names were written against. */
    private static final String WRITTEN_AGAINST = "2.6.22";

    /** Package path of Voice Chat's screen classes. */
    private static final String GUI = "de/maxhenkel/voicechat/gui/";
    // Each entry: the class, then the names of the fields and methods expected on it.
    private static final String[][] EXPECTED = {
        {GUI + "VoiceChatScreenBase",
            "guiLeft", "guiTop", "xSize", "ySize", "renderForeground"},
        {GUI + "widgets/ListScreenBase"},
        {GUI + "onboarding/OnboardingScreenBase"},
        {GUI + "widgets/ImageButton", "renderImage", "texture"},
        {GUI + "widgets/ToggleImageButton", "renderImage", "stateSupplier"},
        {GUI + "widgets/VoiceActivationSlider"},
        {GUI + "audiodevice/AudioDeviceEntry", "BG_FILL", "BG_FILL_HOVERED", "BG_FILL_SELECTED"},
        {GUI + "group/JoinGroupEntry", "BG_FILL", "BG_FILL_SELECTED"},
        {GUI + "group/GroupEntry", "BG_FILL"},
        {GUI + "volume/VolumeEntry", "BG_FILL"},
    };

    private VoicechatPreflight() {}

    static void run() {
        try {
            // A missing class is reported once, without its members, since none of them can be
            // checked.
            List<String> missing = missing();
            if (missing.isEmpty()) {
                Slate.LOGGER.info("[Slate] Simple Voice Chat: everything its restyle holds on to is there (written against {})", WRITTEN_AGAINST);
            } else {
                // Only a warning: the hooks that depend on a missing name fail on their own and
                // fall back to the mod's look.
                Slate.LOGGER.warn("[Slate] Simple Voice Chat here is not the version Slate's restyle was written against ({}): there is no {}. What hangs on that keeps the mod's own look.", WRITTEN_AGAINST, String.join(", ", missing));
            }
        } catch (Throwable t) {
            // Nothing here keeps the game from starting.
            Slate.LOGGER.debug("[Slate] could not look through Simple Voice Chat's classes: {}", t.toString());
        }
    }

    /** the expected members that are not there, as {@code Class.member}; {@code class Class} when the class itself is missing */
    static List<String> missing() throws Exception {
        List<String> out = new ArrayList<>();
        for (String[] entry : EXPECTED) {
            // The short class name used in the log, taken after the last slash of the package
            // path.
            String simple = entry[0].substring(entry[0].lastIndexOf('/') + 1);
            Set<String> members = members(entry[0]);
            if (members == null) {
                out.add("class " + simple);
                continue;
            }
            for (int i = 1; i < entry.length; i++) {
                if (!members.contains(entry[i])) out.add(simple + "." + entry[i]);
            }
        }
        return out;
    }

    /** the fields and methods that a class declares, by name — itself only; not what it inherits; null when the class is not found */
    private static Set<String> members(String name) throws Exception {
        // The bytes are read as a resource rather than loaded, so no class of the other mod is
        // initialised here.
        try (InputStream in = VoicechatMixinPlugin.class.getClassLoader()
                .getResourceAsStream(name + ".class")) {
            if (in == null) return null;
            Set<String> names = new HashSet<>();
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public MethodVisitor visitMethod(int access, String method, String descriptor,
                                                 String signature, String[] exceptions) {
                    names.add(method);
                    return null;
                }

                @Override
                public FieldVisitor visitField(int access, String field, String descriptor,
                                               String signature, Object value) {
                    names.add(field);
                    return null;
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            return names;
        }
    }
}
