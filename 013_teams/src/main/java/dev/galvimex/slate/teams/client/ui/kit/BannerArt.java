package dev.galvimex.slate.teams.client.ui.kit;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.teams.client.Banners;
import dev.galvimex.slate.teams.model.BannerData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.class_1047;
import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1074;
import net.minecraft.class_1767;
import net.minecraft.class_2561;
import net.minecraft.class_2582;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4722;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_6880;
import net.minecraft.class_7225;
import net.minecraft.class_757;
import net.minecraft.class_7924;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * How a team's banner is painted, the one drawing of it the screens share.
 *
 * <p>A banner is a base dye and a few pattern layers, which the client resolves against the
 * banner sprites in its atlas and paints as base cloth with each layer tinted over it.
 *
 * <p>A layer names its pattern by registry id, and the {@code banner_pattern} registry carries the
 * asset each id renders; the atlas is keyed by that asset with an {@code entity/banner/} prefix. So
 * painting a layer means looking up the pattern's asset and then asking the atlas for that.
 *
 * <p>The atlas is vanilla's banner atlas ({@link class_4722#field_21706}). A flag can sway: it is
 * split into horizontal strips that are pushed sideways more the further they hang from the top.
 *
 * <p>Tints are built from {@link class_1767#method_7787()} with the alpha byte forced to 255.
 */
public final class BannerArt {

    /** The flag's texel crop within the banner sprite, as fractions of the sprite's size. */
    private static final float U0 = 0.015625F, U1 = 0.328125F, V0 = 0.015625F, V1 = 0.640625F;
    /** How many horizontal strips a swaying flag is split into. */
    private static final int STRIPS = 40;

    private static final class_2960 BASE = class_2960.method_60656("entity/banner_base");

    /**
     * The order the loom lists vanilla patterns. Patterns missing from it sort after it by id.
     */
    private static final List<String> LOOM_ORDER = List.of(
            "square_bottom_left", "square_bottom_right", "square_top_left", "square_top_right",
            "stripe_bottom", "stripe_top", "stripe_left", "stripe_right", "stripe_center", "stripe_middle",
            "stripe_downright", "stripe_downleft", "small_stripes", "cross", "straight_cross",
            "triangle_bottom", "triangle_top", "triangles_bottom", "triangles_top",
            "diagonal_left", "diagonal_up_right", "diagonal_up_left", "diagonal_right",
            "circle", "rhombus", "half_vertical", "half_horizontal", "half_vertical_right",
            "half_horizontal_bottom", "border", "curly_border", "gradient", "gradient_up",
            "bricks", "globe", "creeper", "skull", "flower", "mojang", "piglin", "flow", "guster");

    /**
     * Each pattern's asset id, looked up once per id rather than every frame. Cleared when the
     * client's registries change.
     */
    private static final Map<class_2960, class_2960> ASSETS = new HashMap<>();
    private static @Nullable class_5455 assetsFor;

    private BannerArt() {}

    /**
     * Paints a whole team banner, base cloth plus its layers, standing still. A null banner paints
     * plain cloth. The flag is twice as tall as it is wide.
     *
     * @param graphics the GUI graphics to draw with
     * @param banner the banner to paint, or null for plain cloth
     * @param x the banner's left edge
     * @param y the banner's top edge
     * @param w the banner's on-screen width in pixels
     * @param alpha the opacity to draw it at, 0 to 1
     */
    public static void flag(class_332 graphics, @Nullable BannerData banner, float x, float y, float w, float alpha) {
        flag(graphics, banner, x, y, w, w * 2F, alpha, 0F);
    }

    /**
     * Paints a team banner at an explicit size, optionally swaying. The sway is dropped when the
     * theme turns motion off.
     *
     * @param graphics the GUI graphics to draw with
     * @param banner the banner to paint, or null for plain cloth
     * @param x the banner's left edge
     * @param y the banner's top edge
     * @param w the banner's on-screen width in pixels
     * @param h the banner's on-screen height in pixels
     * @param alpha the opacity to draw it at, 0 to 1
     * @param sway how much it waves in the wind, 0 for still
     */
    public static void flag(class_332 graphics, @Nullable BannerData banner, float x, float y, float w, float h, float alpha, float sway) {
        if (alpha <= 0.004F || w <= 0 || h <= 0) return;
        BannerData data = banner == null ? new BannerData() : banner;
        class_1059 atlas = atlas();
        List<class_1058> sprites = new ArrayList<>(1 + data.layers.size());
        List<Integer> tints = new ArrayList<>(1 + data.layers.size());

        // The base cloth, tinted by the banner's base dye.
        sprites.add(atlas.method_4608(BASE));
        tints.add(rgb(Banners.dye(data.base)));

        for (BannerData.Layer layer : data.layers) {
            class_1058 sprite = sprite(atlas, class_2960.method_12829(layer.pattern));
            // A layer whose pattern has no sprite is skipped, so its tint is never added and
            // sprites and tints keep the same length.
            if (sprite == null) continue;
            sprites.add(sprite);
            // Patterns are cut as luminance, so the dye is what colours them.
            tints.add(rgb(Banners.dye(layer.color)));
        }
        // Sway is dropped when motion is off, and draw then uses one still strip.
        draw(graphics, atlas, sprites, tints, x, y, w, h, alpha, Theme.current().motion() <= 0 ? 0F : sway);
    }

    /**
     * Paints one pattern in a chosen colour over a chosen cloth, standing still.
     *
     * @param graphics the GUI graphics to draw with
     * @param pattern the pattern's registry id
     * @param color the pattern's dye (it is cut as luminance, so this is what colours it)
     * @param base the cloth the pattern sits on
     * @param x the sample's left edge
     * @param y the sample's top edge
     * @param w the sample's on-screen width in pixels
     * @param h the sample's on-screen height in pixels
     * @param alpha the opacity to draw it at, 0 to 1
     */
    public static void pattern(class_332 graphics, class_2960 pattern, class_1767 color, class_1767 base,
                               float x, float y, float w, float h, float alpha) {
        if (alpha <= 0.004F) return;
        class_1059 atlas = atlas();
        List<class_1058> sprites = new ArrayList<>(2);
        List<Integer> tints = new ArrayList<>(2);
        sprites.add(atlas.method_4608(BASE));
        tints.add(rgb(base));
        class_1058 sprite = sprite(atlas, pattern);
        if (sprite != null) {
            sprites.add(sprite);
            tints.add(rgb(color));
        }
        draw(graphics, atlas, sprites, tints, x, y, w, h, alpha, 0F);
    }

    /**
     * The one walk over the cloth both drawings share: split into strips, bend, tint, blend. The
     * sideways push grows from zero at the top edge to its widest at the bottom.
     */
    private static void draw(class_332 graphics, class_1059 atlas, List<class_1058> sprites, List<Integer> tints,
                             float x, float y, float w, float h, float alpha, float sway) {
        // Flushes the graphics' pending draws first, so earlier GUI content is underneath this
        // immediate-mode draw.
        graphics.method_51452();
        RenderSystem.setShaderTexture(0, atlas.method_24106());
        RenderSystem.setShader(class_757::method_34543);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        Matrix4f pose = graphics.method_51448().method_23760().method_23761();
        // All layers go into one quad buffer and are drawn in a single call. List order is paint
        // order, so the base cloth, added first, always sits beneath its layers.
        class_287 buf = class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1575);
        // Still flags need not bend, so they are drawn as a single strip.
        int strips = sway > 0.01F ? STRIPS : 1;
        double time = Clock.nowMs() / 1000.0;
        // Alpha is clamped to 1 before scaling so the vertex alpha stays within 0 to 255.
        int argbAlpha = Math.round(255F * Math.min(1F, alpha));

        for (int layer = 0; layer < sprites.size(); layer++) {
            class_1058 sprite = sprites.get(layer);
            int tint = tints.get(layer);
            // The flag's texel window inside the sprite rectangle.
            float su0 = sprite.method_4594() + (sprite.method_4577() - sprite.method_4594()) * U0;
            float su1 = sprite.method_4594() + (sprite.method_4577() - sprite.method_4594()) * U1;
            float sv0 = sprite.method_4593() + (sprite.method_4575() - sprite.method_4593()) * V0;
            float sv1 = sprite.method_4593() + (sprite.method_4575() - sprite.method_4593()) * V1;
            for (int i = 0; i < strips; i++) {
                float f0 = (float) i / strips;
                float f1 = (float) (i + 1) / strips;
                float dx0 = offset(f0, time, sway);
                float dx1 = offset(f1, time, sway);
                // Light follows the fold: the strip's sideways slope stands in for its tilt.
                float lean = strips == 1 ? 0 : (dx1 - dx0) / Math.max(0.01F, h / strips);
                // Shade stays between 0.8 and 1.1, and is exactly 1 at rest.
                float shade = Math.max(0.8F, Math.min(1.1F, 1F - 0.7F * lean));
                int r = Math.min(255, Math.round(Colors.red(tint) * shade));
                int g = Math.min(255, Math.round(Colors.green(tint) * shade));
                int b = Math.min(255, Math.round(Colors.blue(tint) * shade));
                float y0 = y + h * f0, y1 = y + h * f1;
                float v0 = sv0 + (sv1 - sv0) * f0, v1 = sv0 + (sv1 - sv0) * f1;
                // Vertex order: top-left, bottom-left, bottom-right, top-right.
                buf.method_22918(pose, x + dx0, y0, 0F).method_22913(su0, v0).method_1336(r, g, b, argbAlpha);
                buf.method_22918(pose, x + dx1, y1, 0F).method_22913(su0, v1).method_1336(r, g, b, argbAlpha);
                buf.method_22918(pose, x + w + dx1, y1, 0F).method_22913(su1, v1).method_1336(r, g, b, argbAlpha);
                buf.method_22918(pose, x + w + dx0, y0, 0F).method_22913(su1, v0).method_1336(r, g, b, argbAlpha);
            }
        }
        class_286.method_43433(buf.method_60800());
        RenderSystem.disableBlend();
    }

    /**
     * The horizontal push on one strip at vertical fraction {@code vRepeat} (0 at the top, 1 at
     * the bottom), as two overlaid sine waves. Zero at the top and zero-slope there, so the bottom
     * swings widest and the top never moves.
     */
    private static float offset(float vRepeat, double time, float sway) {
        if (sway <= 0.01F) return 0F;
        double wave = Math.sin(time * 1.7 - vRepeat * 3.4) * 0.65 + Math.sin(time * 2.9 - vRepeat * 6.1) * 0.35;
        // Multiplying by the square of vRepeat makes both the push and its slope zero at the top.
        // Worked example: halfway down the push is a quarter of its bottom value.
        return (float) wave * sway * vRepeat * vRepeat;
    }

    /** Vanilla's banner atlas. */
    private static class_1059 atlas() {
        return class_310.method_1551().method_1554().method_24153(class_4722.field_21706);
    }

    /**
     * The pattern's sprite, resolved through its asset id, or null when the pattern is null or
     * the atlas only has the missing sprite for it.
     */
    private static @Nullable class_1058 sprite(class_1059 atlas, @Nullable class_2960 pattern) {
        if (pattern == null) return null;
        class_1058 sprite = atlas.method_4608(asset(pattern).method_45138("entity/banner/"));
        // A lookup that lands on the atlas's missing sprite is treated as absent, so an unknown
        // pattern is skipped rather than painted as the missing texture.
        return sprite.method_45851().method_45816().equals(class_1047.method_4539()) ? null : sprite;
    }

    /** The banner asset a pattern renders, remembered, cleared whenever the client's registries change. */
    private static class_2960 asset(class_2960 pattern) {
        class_5455 registries = Banners.registries();
        // The cache is compared by identity, so any new registry access object, including a change
        // to or from null, drops every cached asset.
        if (registries != assetsFor) {
            ASSETS.clear();
            assetsFor = registries;
        }
        // With no registries the pattern id itself is used as its asset path, and nothing is
        // cached.
        if (registries == null) return pattern;
        return ASSETS.computeIfAbsent(pattern, id -> registries
                .method_46759(class_7924.field_41252)
                .flatMap(pats -> pats.method_46746(class_5321.method_29179(class_7924.field_41252, id)))
                .map(ref -> ref.comp_349().comp_2456())
                .orElse(id));
    }

    /**
     * Every banner pattern the client knows except the base, in loom order.
     *
     * <p>When the client has no pattern list, the {@code .png} files directly inside
     * {@code textures/entity/banner} of the loaded resources are used instead.
     *
     * @return banner patterns available to the client
     */
    public static List<class_2960> patterns() {
        List<class_2960> all = Banners.patterns();
        if (all.isEmpty()) all = fromResources();
        List<class_2960> out = new ArrayList<>(all);
        // The list is copied first because the source may be the cached immutable list.
        out.removeIf(id -> id.method_12832().equals("base")); // a base layer is the cloth, not a pick
        out.sort(Comparator.comparingInt(BannerArt::loomIndex).thenComparing(id -> id.toString()));
        return out;
    }

    private static int loomIndex(class_2960 id) {
        // Only minecraft patterns have a place in the loom order; other namespaces sort after
        // the vanilla ones.
        if (!id.method_12836().equals("minecraft")) return LOOM_ORDER.size() + 1;
        int i = LOOM_ORDER.indexOf(id.method_12832());
        return i < 0 ? LOOM_ORDER.size() : i;
    }

    private static @Nullable List<class_2960> resourcePatterns;

    private static List<class_2960> fromResources() {
        if (resourcePatterns == null) {
            List<class_2960> found = new ArrayList<>();
            String dir = "textures/entity/banner";
            for (class_2960 file : class_310.method_1551().method_1478()
                    .method_14488(dir, candidate -> candidate.method_12832().endsWith(".png"))
                    .keySet()) {
                String path = file.method_12832();
                // Strips the directory plus its slash and the 4-character ".png", so
                // "textures/entity/banner/cross.png" gives "cross".
                String name = path.substring(dir.length() + 1, path.length() - 4);
                // Only files sitting directly in the folder count. Nested paths are skipped.
                if (!name.contains("/")) found.add(class_2960.method_60655(file.method_12836(), name));
            }
            // Scanned once and kept for the rest of the session, so resources loaded later are not
            // picked up here.
            resourcePatterns = List.copyOf(found);
        }
        return resourcePatterns;
    }

    /**
     * What a pattern is called, in words: its translation under its own namespace where the game
     * knows one, otherwise its path made readable.
     *
     * @param pattern the pattern's id
     * @param color the pattern's dye (translations are per dye)
     * @return the pattern's display name
     */
    public static class_2561 patternName(class_2960 pattern, class_1767 color) {
        String key = "block." + pattern.method_12836() + ".banner." + pattern.method_12832() + "." + color.method_7792();
        if (class_1074.method_4663(key)) return class_2561.method_43471(key);
        return class_2561.method_43470(TeamsText.readable(pattern.method_12832()));
    }

    /**
     * What a dye is called, in words: its vanilla colour translation.
     *
     * @param color the dye
     * @return the dye's display name
     */
    public static class_2561 dyeName(class_1767 color) {
        return class_2561.method_43471("color.minecraft." + color.method_7792());
    }

    /** A dye's colour as the opaque RGB a sprite is tinted by. */
    public static int rgb(class_1767 color) {
        // Forcing the top byte to 0xFF makes the tint fully opaque. Per-vertex alpha comes from
        // the caller's alpha instead.
        return 0xFF000000 | color.method_7787();
    }
}
