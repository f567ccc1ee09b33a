package dev.galvimex.slate.quests.compat;

import dev.galvimex.slate.quests.SlateQuests;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Checks, once, that the FTB Quests on the classpath has the methods Slate Quests'
 * hooks were written against, and logs what it finds.
 */
public final class FtbPreflight {

    /** The edition the hooks were written against. */
    private static final String WRITTEN_AGAINST = "FTB Quests 2101.1.33";

    /** Class, and the methods the hooks call on it; checked on the client only. */
    private static final String[][] CLIENT = {
            {"dev/ftb/mods/ftbquests/client/ClientQuestFile", "openQuestGui", "canEdit"},
            {"dev/ftb/mods/ftbquests/client/FTBQuestsNetClient", "notifyPlayerOfCompletion"},
    };

    /** Class, and the methods the hooks call on it; checked on both sides. */
    private static final String[][] BOTH = {
            {"dev/ftb/mods/ftbquests/quest/TeamData", "setProgress", "isLocked", "claimReward"},
    };

    /**
     * Set before the checks run, so a check that throws is still never retried.
     */
    private static boolean ran;

    /** Runs the checks the first time only. */
    public static synchronized void run(boolean client) {
        // Later calls, from either side, return at once, so only the first call's client flag is
        // ever checked.
        if (ran) return;
        ran = true;
        try {
            // Nothing of FTB Quests here: no hooks will ever run.
            if (members(BOTH[0][0]) == null && members(CLIENT[0][0]) == null) return;
            List<String> missing = new ArrayList<>();
            missing(BOTH, missing);
            // Client-only classes are asked for only on the client; on a server those names would
            // all read as missing.
            if (client) missing(CLIENT, missing);
            if (missing.isEmpty()) {
                SlateQuests.LOGGER.info("[Slate Quests] FTB Quests is installed beside Slate Quests: with a book converted from it, its key and buttons open Slate's book and its own counting rests");
            } else {
                SlateQuests.LOGGER.warn("[Slate Quests] FTB Quests here is not the version Slate Quests' hooks were written against ({}): there is no {}. What hangs on that is left out: FTB Quests' own book and counting go on as that mod has them.",
                        WRITTEN_AGAINST, String.join(", ", missing));
            }
        } catch (Throwable t) {
            // Any failure while reading class bytes is only logged at debug, so a missing or odd
            // FTB Quests never stops start-up.
            SlateQuests.LOGGER.debug("[Slate Quests] could not look through FTB Quests' classes: {}", t.toString());
        }
    }

    /**
     * Each entry is a class path followed by method names. A missing class is reported once, and
     * its methods are not listed.
     */
    private static void missing(String[][] expected, List<String> out) throws Exception {
        for (String[] entry : expected) {
            // The simple name, for example "TeamData" from
            // "dev/ftb/mods/ftbquests/quest/TeamData".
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
    }

    /** The method names of a class, read off its bytes; null when it is not there. */
    private static Set<String> members(String name) throws Exception {
        // Reads the class file as a resource, so the class is never loaded or initialised.
        try (InputStream in = FtbPreflight.class.getClassLoader().getResourceAsStream(name + ".class")) {
            if (in == null) return null;
            Set<String> names = new HashSet<>();
            // Only method names are gathered, with no descriptors, so any overload with that name
            // counts as present.
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public MethodVisitor visitMethod(int access, String method, String descriptor, String signature, String[] exceptions) {
                    names.add(method);
                    // Returning null skips each method's body, since only the names are needed.
                    return null;
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            return names;
        }
    }

    private FtbPreflight() {}
}
