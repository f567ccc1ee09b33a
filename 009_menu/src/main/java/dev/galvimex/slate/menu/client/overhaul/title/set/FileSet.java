package dev.galvimex.slate.menu.client.overhaul.title.set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.galvimex.slate.core.stage.builds.BuildCache;
import dev.galvimex.slate.core.stage.builds.BuildSpec;
import dev.galvimex.slate.core.stage.node.FxNode;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A title scene read from the scene's {@code title} section. Colours come as {@code #RRGGBB} / {@code #AARRGGBB}; a
 * {@code blocks} list is placed when the scene's build is cached and usable, otherwise a small stone floor stands in.
 */
final class FileSet extends TitleSet {

    private int pool = 788523464;

    private int dust = 1442834370;

    @Override
    public int pool() {
        return this.pool;
    }

    @Override
    public int dust() {
        return this.dust;
    }

    @Override
    protected void dress() {
        final var title = this.scene.section("title");
        if (title != null) {
            // A missing, null or unparsable colour keeps the current value, so the field
            // initialisers act as defaults.
            this.pool = color(title.get("pool"), this.pool);
            this.dust = color(title.get("dust"), this.dust);
        }

        this.scene.applyLook(this.stage);

        // the authored blocks only go down over a usable cached build; without one, a plain floor is placed instead
        final var build = this.scene.build();
        // All four checks must pass. A build that is merely named but not cached, or cached with a
        // problem, counts as unusable.
        final var here = build != null && build.available() && BuildCache.present(build) && BuildCache.problem(build) == null;
        // A usable build with no `blocks` array places nothing at all: neither authored cells nor
        // the floor.
        if (here && title != null && title.has("blocks") && title.get("blocks").isJsonArray()) {
            this.blocks(title.getAsJsonArray("blocks"));
        }
        // The floor depends only on the build check, so a scene without a usable build gets the
        // floor even if it lists blocks.
        if (!here) {
            this.floor();
        }
    }

    /// Plot the authored cells. Each carries either a single {@code at} position or two corners ({@code from}, {@code to}),
    /// and a {@code block} — either a plain state string or an array of them to mix.
    private void blocks(final JsonArray list) {
        final var boxes = new ArrayList<int[]>();
        final var names = new ArrayList<String[]>();
        int x0 = Integer.MAX_VALUE;
        int y0 = Integer.MAX_VALUE;
        int z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE;
        int y1 = Integer.MIN_VALUE;
        int z1 = Integer.MIN_VALUE;
        for (final var e : list) {
            if (!e.isJsonObject()) continue;
            final var o = e.getAsJsonObject();
            // `at` takes precedence over `from`/`to`, and gives a one-cell box because both
            // corners are the same point.
            final var a = ints(o.has("at") ? o.get("at") : o.get("from"));
            final var b = ints(o.has("at") ? o.get("at") : o.get("to"));
            // An entry missing a corner, or with fewer than three coordinates, is skipped
            // silently.
            if (a == null || b == null) continue;

            final String[] block;
            if (o.has("block") && o.get("block").isJsonArray()) {
                final var arr = o.getAsJsonArray("block");
                block = new String[arr.size()];
                for (int i = 0; i < block.length; i++) block[i] = arr.get(i).getAsString();
            } else {
                // A missing `block` fills the box with air, which lets an entry carve space out of
                // earlier entries.
                block = new String[] {
                    o.has("block") ? o.get("block").getAsString() : "minecraft:air"
                };
            }

            // Corners are normalised so they may be given in either order, e.g. from [2,0,5] to
            // [0,1,3] gives the box 0,0,3 to 2,1,5.
            final var box = new int[] {
                Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.min(a[2], b[2]),
                Math.max(a[0], b[0]), Math.max(a[1], b[1]), Math.max(a[2], b[2])
            };
            boxes.add(box);
            names.add(block);
            x0 = Math.min(x0, box[0]);
            y0 = Math.min(y0, box[1]);
            z0 = Math.min(z0, box[2]);
            x1 = Math.max(x1, box[3]);
            y1 = Math.max(y1, box[4]);
            z1 = Math.max(z1, box[5]);
        }
        // When no entry survives, no Plot is created, and the floor is not placed either, because
        // that depends only on the build check.
        if (boxes.isEmpty()) return;

        // The plot spans the union of all boxes, so every fill below lies inside it.
        final var plot = new Plot(this.stage, x0, y0, z0, x1, y1, z1);
        for (int i = 0; i < boxes.size(); i++) {
            final var b = boxes.get(i);
            plot.fill(b[0], b[1], b[2], b[3], b[4], b[5], names.get(i));
        }
        plot.done(this.stage);
    }

    private static @Nullable int[] ints(final @Nullable JsonElement el) {
        if (el == null || !el.isJsonArray() || el.getAsJsonArray().size() < 3) return null;
        final var a = el.getAsJsonArray();
        // Coordinates may be fractional and are rounded half up, e.g. 1.5 becomes 2 and -1.5
        // becomes -1. Elements past the third are ignored.
        return new int[] {Math.round(a.get(0).getAsFloat()), Math.round(a.get(1).getAsFloat()), Math.round(a.get(2).getAsFloat())};
    }

    /// A small stone floor (polished deepslate around a deepslate-tiled centre) for scenes without a usable build.
    private void floor() {
        final var plot = new Plot(this.stage, -3, -1, -2, 3, -1, 2);
        plot.fill(-3, -1, -2, 3, -1, 2, Pick.of("polished_deepslate"));
        plot.fill(-2, -1, -1, 2, -1, 1, Pick.of("deepslate_tiles"));
        plot.done(this.stage);

        // a soft glow over the floor
        final var doorway = this.stage.add(FxNode.glow(16F, -13948377).fade(2.6F));
        doorway.at(0F, -0.02F, 0.5F);
    }

    private static int color(final @Nullable JsonElement el, final int fallback) {
        if (el == null || el.isJsonNull()) return fallback;
        try {
            var s = el.getAsString().trim();
            if (s.startsWith("#")) s = s.substring(1);
            // Six digits get a fully opaque alpha. Parsing goes through long because eight hex
            // digits can exceed the int range, and the cast keeps the low 32 bits.
            if (s.length() == 6) return 0xFF_00_00_00 | (int) Long.parseLong(s, 16);
            if (s.length() == 8) return (int) Long.parseLong(s, 16);
            // Any other length, such as 3-digit shorthand, falls back.
            return fallback;
        } catch (final RuntimeException ignored) {
            return fallback;
        }
    }
}
