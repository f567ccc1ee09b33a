package dev.galvimex.slate.quests.client.ui;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.core.widget.SlateToasts;
import dev.galvimex.slate.quests.SlateQuests;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * An "Open guide" affordance straight into a Patchouli page, called by reflection so no Patchouli class is touched
 * while Patchouli is absent (the gate is {@link #available()}).
 */
public final class GuidePages {

    private GuidePages() {}

    /** {@code true} while Patchouli is loaded. */
    public static boolean available() {
        try {
            // Any runtime failure while asking the platform counts as Patchouli being absent, so
            // callers need not catch anything.
            return SlatePlatform.get().isModLoaded("patchouli");
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** A guide string is whitespace-separated words: book id, and an optional entry id and page. Turns the entry id
     *  (or, without one, the book id) into title-case words, e.g. {@code slate_mail:slate_mail} → {@code Slate Mail}. */
    public static String words(String guide) {
        // An empty or blank guide gives a single empty part, so the result is an empty string, not
        // an exception.
        String[] parts = guide.trim().split("\\s+");
        String entry = parts.length > 1 ? parts[1] : parts[0];
        // Drops the namespace, then any folder path: "ns:a/b_c" becomes "b_c", then "B C".
        if (entry.indexOf(':') >= 0) entry = entry.substring(entry.indexOf(':') + 1);
        if (entry.indexOf('/') >= 0) entry = entry.substring(entry.lastIndexOf('/') + 1);
        StringBuilder sb = new StringBuilder();
        for (String word : entry.split("[_.]")) {
            // Doubled or edge separators such as "a__b" make empty words; skipping them avoids
            // charAt on an empty string.
            if (word.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }

    /** Opens the page. A bad or uninstalled target fails with a toast, never a crash. */
    public static void open(String guide) {
        String[] parts = guide.trim().split("\\s+");
        ResourceLocation book = parts.length > 0 ? ResourceLocation.tryParse(parts[0]) : null;
        ResourceLocation entry = parts.length > 1 ? ResourceLocation.tryParse(parts[1]) : null;
        int page = 0;
        // A page that is missing, not a number or negative falls back to page 0.
        try { if (parts.length > 2) page = Math.max(0, Integer.parseInt(parts[2])); } catch (NumberFormatException ignored) {}
        try {
            // Throwing here sends a bad book id, or a missing Patchouli, down the same
            // log-and-toast path as a failed reflective call.
            if (book == null || !available()) throw new IllegalStateException("no such book");
            Object api = Class.forName("vazkii.patchouli.api.PatchouliAPI").getMethod("get").invoke(null);
            Class<?> type = Class.forName("vazkii.patchouli.api.PatchouliAPI$IPatchouliAPI");
            if (entry == null) {
                type.getMethod("openBookGUI", ResourceLocation.class).invoke(api, book);
            } else {
                type.getMethod("openBookEntry", ResourceLocation.class, ResourceLocation.class, int.class)
                        .invoke(api, book, entry, page);
            }
        } catch (Throwable t) {
            SlateQuests.LOGGER.warn("[Slate Quests] the guide page \"{}\" could not be opened: {}", guide, t.toString());
            SlateToasts.show(Component.translatable("slate_quests.sheet.guide.failed"),
                    Component.literal(guide), Icon.WARNING);
        }
    }
}
