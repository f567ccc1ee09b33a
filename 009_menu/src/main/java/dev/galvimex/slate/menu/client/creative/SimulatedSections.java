/*
 * Finds another mod's creative tab and its section banners by reflection, then draws those banners
 * in place of its headings. `look` resolves every class, field and method once; each lookup group
 * that fails nulls its handles and logs, so the other methods return early instead of throwing.
 * `owns` tells whether an open tab is that tab, and `quiet` pushes the tab's own section drawing
 * off screen. `banner` maps a heading row to a cached `Banner`, and `draw` renders it. All handles
 * and caches are shared static state.
 */
package dev.galvimex.slate.menu.client.creative;

import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.menu.SlateMenu;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1761;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.jetbrains.annotations.Nullable;

/// Reads Create Simulated's section banners by reflection so the headings of its creative tab can be drawn as
/// banners. Whatever cannot be found leaves those headings as plain rules.
final class SimulatedSections {

    /// Written to the tab's current row to keep its own section drawing out of sight.
    private static final int FAR = 1 << 20;

    /**
     * Drawn size of a banner sprite; the name plate sits 2 pixels inside it on every side but the
     * right.
     */
    static final int WIDTH = 162;
    static final int HEIGHT = 18;

    /// A section banner, read once from its section object.
    record Banner(class_2960 sprite, class_2561 title, int plate, int colour, int shade, boolean playsOnHover) {
    }

    /**
     * Keyed by identity, so two equal but distinct section objects are read separately.
     */
    private static final Map<Object, Banner> READ = new IdentityHashMap<>();

    /**
     * Set before any lookup, so a failed lookup is never retried.
     */
    private static boolean looked;

    @Nullable
    private static Object service;
    @Nullable
    private static Method serviceTab;
    @Nullable
    private static class_1761 tab;
    @Nullable
    private static Field currentRow;
    @Nullable
    private static Object2IntMap<?> rows;
    @Nullable
    private static Field sections;
    @Nullable
    private static Method section, sprite, title, playsOnHover, text, colour, shade, plate, argb, playing;

    private SimulatedSections() {
    }

    private static void look() {
        if (looked) return;
        looked = true;
        // Without the mod every handle stays null: `owns` returns false, `quiet` does nothing and
        // `banner` returns null.
        if (!SlatePlatform.get().isModLoaded("simulated")) return;
        String tabs = "dev.simulated_team.simulated.registrate.simulated_tab.SimulatedCreativeTab";
        try {
            Class<?> type = Class.forName("dev.simulated_team.simulated.service.SimTabService");
            service = type.getField("INSTANCE").get(null);
            serviceTab = type.getMethod("getCreativeTab");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // A null service stops `owns` from ever invoking `serviceTab`.
            service = null;
            SlateMenu.LOGGER.warn("[Slate Menu] Create Simulated's tab is not where it was looked for ({}): its headings are plain rules", e.toString());
        }
        try {
            currentRow = Class.forName(tabs).getField("CURRENT_ROW");
            // `quiet` writes the field with `setInt`, so any other type is discarded.
            if (currentRow.getType() != int.class) currentRow = null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            currentRow = null;
        }
        try {
            // If any lookup in this group fails, `rows` is reset to null. `banner` checks `rows`
            // first, so the handles left partly set are never used.
            rows = (Object2IntMap<?>) Class.forName(tabs).getField("SECTION_Y_VALUES").get(null);
            sections = Class.forName("dev.simulated_team.simulated.index.SimResourceManagers").getField("SIMULATED_SECTION");
            section = Class.forName("dev.simulated_team.simulated.api.SimpleResourceManager").getMethod("get", class_2960.class);
            Class<?> one = Class.forName("dev.simulated_team.simulated.client.sections.SimulatedSection");
            sprite = one.getMethod("sprite");
            title = one.getMethod("title");
            playsOnHover = one.getMethod("animateOnHover");
            // The name's accessors are looked up on whatever type `title()` returns, and `argb` on
            // whatever type `color()` returns.
            Class<?> name = title.getReturnType();
            text = name.getMethod("text");
            colour = name.getMethod("color");
            shade = name.getMethod("secondaryColor");
            plate = name.getMethod("background");
            argb = colour.getReturnType().getMethod("argb");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            rows = null;
            SlateMenu.LOGGER.warn("[Slate Menu] Create Simulated's section banners cannot be read ({}): its tab's headings are plain rules", e.toString());
        }
        // Optional: without it, `draw` still renders the banners but never starts their hover
        // animation.
        try {
            playing = Class.forName(tabs).getMethod("setPlaying", class_2960.class, boolean.class);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            playing = null;
        }
    }

    /// Whether `open` is Create Simulated's creative tab.
    static boolean owns(class_1761 open) {
        look();
        // The tab is fetched on the first call after the service is found. A failure clears
        // `service`, so `tab` stays null and every later call returns false.
        if (tab == null && service != null && serviceTab != null) {
            try {
                tab = (class_1761) serviceTab.invoke(service);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                service = null;
            }
        }
        return tab != null && tab == open;
    }

    /// Moves the tab's current row far out of view.
    static void quiet() {
        look();
        if (currentRow == null) return;
        try {
            // A static field, hence the null receiver. The value written is 1 << 20 = 1048576.
            currentRow.setInt(null, FAR);
        } catch (ReflectiveOperationException | RuntimeException e) {
            currentRow = null;
        }
    }

    /// The banner of the section that starts at `row`, or null.
    @Nullable
    static Banner banner(int row) {
        look();
        // A local copy, because the catch below may null `rows` while the loop is using it.
        Object2IntMap<?> known = rows;
        if (known == null || sections == null) return null;
        try {
            Object all = sections.get(null);
            if (all == null) return null;
            for (Object2IntMap.Entry<?> entry : known.object2IntEntrySet()) {
                // Entries whose y value differs are skipped. The first matching entry whose
                // section resolves gives the banner; an unresolved match lets the scan go on.
                if (entry.getIntValue() != row) continue;
                Object one = section.invoke(all, entry.getKey());
                if (one != null) return read(one);
            }
            return null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            rows = null;
            SlateMenu.LOGGER.warn("[Slate Menu] Create Simulated's section banners cannot be read ({}): its tab's headings are plain rules", e.toString());
            return null;
        }
    }

    private static Banner read(Object one) throws ReflectiveOperationException {
        // Cached per section object.
        Banner seen = READ.get(one);
        if (seen != null) return seen;
        Object name = title.invoke(one);
        int light = (int) argb.invoke(colour.invoke(name));
        var given = (Optional<?>) shade.invoke(name);
        // For example, light 0xFF6496C8 has channels 100, 150 and 200, which become 80, 120 and
        // 160, giving 0xFF5078A0.
        int dark = given.isPresent()
                ? (int) argb.invoke(given.get())
                // Without a secondary colour the shade is the colour at four fifths.
                : light & 0xff000000 | fifthDarker(light >> 16) << 16 | fifthDarker(light >> 8) << 8 | fifthDarker(light);
        var banner = new Banner((class_2960) sprite.invoke(one), (class_2561) text.invoke(name),
                (int) argb.invoke(plate.invoke(name)), light, dark, (boolean) playsOnHover.invoke(one));
        // The whole cache is dropped once it passes 256 entries; later calls read their sections
        // again.
        if (READ.size() > 256) READ.clear();
        READ.put(one, banner);
        return banner;
    }

    /**
     * The mask keeps only the low byte, so the sign-extended result of shifting an opaque colour
     * does no harm.
     */
    private static int fifthDarker(int channel) {
        return (channel & 0xff) * 4 / 5;
    }

    /// The banner sprite, a plate behind the name, and the name in its shade with its top rows drawn over in its colour.
    static void draw(class_332 graphics, class_327 font, Banner banner, int x, int y, boolean pointed) {
        // Called on every draw, so the animation follows whether the banner is pointed at.
        if (banner.playsOnHover() && playing != null) {
            try {
                playing.invoke(null, banner.sprite(), pointed);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                playing = null;
            }
        }
        graphics.method_52706(banner.sprite(), x, y, WIDTH, HEIGHT);
        int nameX = x + 5, nameY = y + 5;
        int nameW = font.method_27525(banner.title());
        // The plate runs from 2 pixels inside the banner to 3 pixels past the end of the name.
        graphics.method_25294(x + 2, y + 2, nameX + nameW + 3, y + HEIGHT - 2, banner.plate());
        graphics.method_51439(font, banner.title(), nameX, nameY, banner.shade(), true);
        // The clip covers only the top 5 pixel rows of the name, so the second, unshadowed pass
        // recolours just that band. It is turned off afterwards so later drawing is not cut.
        graphics.method_44379(nameX, nameY, nameX + nameW, nameY + 5);
        graphics.method_51439(font, banner.title(), nameX, nameY, banner.colour(), false);
        graphics.method_44380();
    }
}
