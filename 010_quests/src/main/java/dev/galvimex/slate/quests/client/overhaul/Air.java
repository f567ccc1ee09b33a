package dev.galvimex.slate.quests.client.overhaul;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.stage.Stage;
import dev.galvimex.slate.core.stage.StageBlend;
import dev.galvimex.slate.core.stage.StageFinish;
import dev.galvimex.slate.core.stage.StageLighting;
import dev.galvimex.slate.core.stage.StageRenderContext;
import dev.galvimex.slate.core.stage.node.FxNode;
import dev.galvimex.slate.core.stage.node.MotesNode;
import dev.galvimex.slate.core.stage.node.SkyNode;
import dev.galvimex.slate.core.stage.node.StageNode;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/** Everything above and around the islands: sky, clouds, motes, the blueprint floor.
 *  It knows when the theme changed and eases between the old look and the new one. */
final class Air {
    /** How long a change of theme takes to ease in, scaled by the motion setting. */
    private static final int TURN_MS = 520;

    private final Stage stage;

    private final SkyNode sky = new SkyNode(260, 31);
    private final FxNode glow;
    private final FxNode cloudsFar;
    private final FxNode cloudsNear;
    private final FxNode starsBelow;
    private final MotesNode motes;
    private final Blueprint grid = new Blueprint();
    private final StageFinish finish = StageFinish.cinematic();

    private @Nullable IslandTheme was, now;
    private long turnedAtMs;

    Air(Stage stage) {
        this.stage = stage;
        stage.add(sky);

        glow = stage.add(FxNode.glow(1f, 0xffffffff).fade(1.7f));
        cloudsFar = stage.add(FxNode.clouds(64, 380, 280, 0, 7.5f, 77, 0.45f));
        cloudsNear = stage.add(FxNode.clouds(30, 240, 170, 0, 4.4f, 78, 0.8f));
        starsBelow = stage.add(FxNode.sparkles(170, 300, 50, 240, 0.55f, 0xffdde4ff, 79));
        stage.add(grid);
        motes = stage.add(new MotesNode(110, 64, 13, 44, 0.06f, 0xffffffff, 80));
        stage.finish(finish);
    }

    /** Start turning towards a new theme. {@code atOnce} skips the ease, used on open. */
    void theme(IslandTheme theme, boolean atOnce) {
        if (now == theme) return;
        // With no earlier theme, motion off or atOnce, both ends are the new theme, so turned()
        // returns 1 and nothing eases in.
        was = atOnce || now == null || Theme.current().motion() <= 0 ? theme : now;
        now = theme;
        // Restarting the clock mid-turn eases from the previous target, not from the colour on
        // screen, so a quick second change can jump.
        turnedAtMs = Clock.nowMs();
        // Resets sun direction and ambient each turn; frame() then overwrites the key, fill and
        // rim every frame.
        stage.lighting().sun(-0.5f, 1f, 0.55f).ambient(0.5f);
    }

    /** Flat colour under the islands. The views paint it too, so the two always agree. */
    int below() {
        // Before any theme is set there is nothing to blend, so a fixed dark colour stands in.
        return was == null || now == null ? 0xff101010 : Colors.lerp(was.below, now.below, turned());
    }

    private float turned() {
        // Same instance at both ends means no turn is under way.
        if (was == now) return 1f;
        float m = Theme.current().motion();
        if (m <= 0) return 1f;
        // Motion scales the duration: at motion 0.5 a turn lasts 260 ms, and 130 ms in gives t =
        // 0.5.
        float t = Mth.clamp((Clock.nowMs() - turnedAtMs) / (TURN_MS * m), 0f, 1f);
        // Once finished, was becomes now, so later calls return 1 early without reading the clock.
        if (t >= 1f) was = now;
        // Smoothstep: it starts and ends slowly, so 0.25 becomes about 0.156 and 0.5 stays 0.5.
        t = t * t * (3f - 2f * t);
        return t;
    }

    private static float mix(float t, float a, float b) {
        return a + (b - a) * t;
    }

    /** Called every frame by whichever view is on screen. */
    void frame(float radius, float far) {
        IslandTheme a = was, b = now;
        // Nothing is drawn until theme() has been called at least once.
        if (a == null || b == null) return;
        float t = turned();

        int below = Colors.lerp(a.below, b.below, t);
        stage.background(below);
        // Fog starts just past the farthest island and is fully in well beyond it, tinted with the
        // floor colour so the horizon melts into it.
        stage.fog(true, far + radius + 12f, far + radius * 2.4f + 150f, below);

        sky.colors(below,
                Colors.lerp(a.horizon, b.horizon, t),
                Colors.lerp(a.low,     b.low,     t),
                Colors.lerp(a.high,    b.high,    t),
                Colors.lerp(a.zenith,  b.zenith,  t));
        sky.sun(mix(t, a.sunYaw, b.sunYaw), mix(t, a.sunEl, b.sunEl),
                Colors.lerp(a.sunColor, b.sunColor, t),
                mix(t, a.sunGlow, b.sunGlow), mix(t, a.sunDisc, b.sunDisc), mix(t, a.sunReach, b.sunReach));
        sky.stars(mix(t, a.stars, b.stars));

        // The sea sits further down under a wider book.
        float deep = 9f + radius * 0.22f;

        int light = Colors.lerp(a.glow, b.glow, t);
        // The glow's alpha byte becomes its opacity and is forced opaque in the colour itself, so
        // it is not applied twice.
        glow.color(light | 0xff000000).opacity(Colors.alpha(light) / 255f);
        glow.at(0, -deep, 0).scale(radius * 2.6f + 30f);

        int cloud = Colors.lerp(a.clouds, b.clouds, t);
        float thick = mix(t, a.cloudOpacity, b.cloudOpacity);
        cloudsNear.color(cloud).opacity(thick * 0.85f);
        cloudsNear.at(0, -deep - 7f, 0);
        cloudsFar.color(cloud).opacity(thick * 0.7f);
        cloudsFar.at(0, -deep - 24f, 0);

        // A boolean theme flag becomes 0 or 1, so the stars and grid below fade in or out across a
        // turn instead of popping.
        starsBelow.opacity(mix(t, a.starsBelow ? 1f : 0f, b.starsBelow ? 1f : 0f));
        starsBelow.at(0, -deep - 44f, 0);
        grid.strength = mix(t, a.gridBelow ? 1f : 0f, b.gridBelow ? 1f : 0f);
        grid.at(0, -deep - 6f, 0);
        motes.color(Colors.lerp(a.motes, b.motes, t))
             .rise(mix(t, a.moteRise, b.moteRise))
             .grow(mix(t, a.moteSize, b.moteSize) / 0.06f);
        // The motes live in the air between the islands, so they have to reach the far
        // ones too, however far apart the chapters have pushed them.
        float wide = Math.max(1f, radius / 26f);
        motes.at(0, -1f, 0).scale(wide, 1f, wide);

        StageLighting l = stage.lighting();
        // The key light moves further out as the islands spread, so its shadows still
        // cross the whole landmass.
        float reach = radius + 22f;
        // Direction scales with reach, so at radius 28 the key sits at (-37.5, 57.5, 40).
        l.key(-0.75f * reach, 1.15f * reach, 0.8f * reach)
         .keyColor( mix(t, a.key[0],  b.key[0]),  mix(t, a.key[1],  b.key[1]),  mix(t, a.key[2],  b.key[2]))
         .ambientColor(mix(t, a.ambient[0], b.ambient[0]), mix(t, a.ambient[1], b.ambient[1]), mix(t, a.ambient[2], b.ambient[2]))
         .fill(mix(t, a.fillDir[0], b.fillDir[0]), mix(t, a.fillDir[1], b.fillDir[1]), mix(t, a.fillDir[2], b.fillDir[2]),
               mix(t, a.fill[0],    b.fill[0]),    mix(t, a.fill[1],    b.fill[1]),    mix(t, a.fill[2],    b.fill[2]))
         .rim(mix(t, a.rim[0], b.rim[0]), mix(t, a.rim[1], b.rim[1]), mix(t, a.rim[2], b.rim[2]), mix(t, a.rim[3], b.rim[3]))
         .wrap(mix(t, a.wrap, b.wrap))
         .brightness(mix(t, a.brightness, b.brightness));

        finish.bloom(mix(t, a.bloom, b.bloom))
              .vignette(mix(t, a.vignette, b.vignette))
              .warmth(mix(t, a.warmth, b.warmth))
              .saturation(mix(t, a.saturation, b.saturation))
              .contrast(mix(t, a.contrast, b.contrast));
    }

    /**
     * A faint drawing grid laid under the islands instead of a plain floor. It fades
     * out with distance from the centre. One batched pass.
     */
    private static final class Blueprint extends StageNode {
        /**
         * Lines run from -132 to 132 every 4 units, each cut into 12 pieces of 22 units.
         */
        private static final int REACH = 132, STEP = 4, PIECES = 6;
        /** 0..1, eased from the theme in {@link Air#frame}. */
        float strength;

        Blueprint() {
            pickable(false);
            // hoverFeel(0, 1) leaves the grid unmoved by hovering.
            hoverFeel(0, 1);
            named("sheet");
        }

        // Everything the grid draws lands in the translucent pass.
        @Override protected void draw(StageRenderContext ctx) {}

        @Override public boolean hasTranslucentPass() { return true; }

        @Override
        protected void drawTranslucent(StageRenderContext ctx) {
            float a = strength * alpha();
            // Almost invisible: skip the whole pass rather than build an empty-looking mesh.
            if (a <= 0.01f) return;

            Matrix4f m = ctx.pose.last().pose();
            RenderSystem.setShader(GameRenderer::getPositionColorShader);
            RenderSystem.enableBlend();
            StageBlend.over();
            RenderSystem.enableDepthTest();
            // The grid is drawn depth-tested but without writing depth, so translucent lines never
            // hide what lies beyond them.
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();

            BufferBuilder bb = Tesselator.getInstance()
                    .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

            // Two crossed families of thin quads, one per line. Major lines are drawn a
            // shade heavier so the grid keeps its scale at a glance.
            for (int i = -REACH; i <= REACH; i += STEP) {
                // floorMod keeps negative positions on the same 16-unit rhythm, so -16 is major as
                // well as 16.
                boolean major = Math.floorMod(i, 16) == 0;
                float w = major ? 0.20f : 0.11f;
                float base = (major ? 0.30f : 0.13f) * a;

                // Each line is cut into short pieces so its brightness can fall off with
                // distance from the centre.
                for (int k = 0; k < PIECES * 2; k++) {
                    // k counts from the -REACH end: k = 0 spans -132..-110, k = 11 spans 110..132.
                    float from = -REACH + k * REACH / (float) PIECES;
                    float to = from + REACH / (float) PIECES;
                    float a0 = base * fade(i, from), a1 = base * fade(i, to);
                    // Pieces that have faded out at both ends are dropped, which trims the grid's
                    // corners.
                    if (a0 <= 0.004f && a1 <= 0.004f) continue;

                    int c0 = Math.round(255 * a0), c1 = Math.round(255 * a1);

                    // Lines running north-south (the value varies along z), then east-west.
                    bb.addVertex(m, i - w, 0, from).setColor(150, 196, 255, c0);
                    bb.addVertex(m, i + w, 0, from).setColor(150, 196, 255, c0);
                    bb.addVertex(m, i + w, 0, to).setColor(150, 196, 255, c1);
                    bb.addVertex(m, i - w, 0, to).setColor(150, 196, 255, c1);

                    bb.addVertex(m, from, 0, i - w).setColor(150, 196, 255, c0);
                    bb.addVertex(m, from, 0, i + w).setColor(150, 196, 255, c0);
                    bb.addVertex(m, to, 0, i + w).setColor(150, 196, 255, c1);
                    bb.addVertex(m, to, 0, i - w).setColor(150, 196, 255, c1);
                }
            }

            MeshData mesh = bb.build();
            // build() may give no mesh when every piece was skipped.
            if (mesh != null) BufferUploader.drawWithShader(mesh);
            RenderSystem.enableCull();
            // Restores cull and depth writes that this pass switched off, for the nodes drawn
            // after it.
            RenderSystem.depthMask(true);
        }

        /** 1 near the origin, 0 out at the edge of the built grid. */
        private static float fade(float across, float along) {
            // Radial falloff: at the point (66, 0) it is halfway, so fade is 0.5; the corners drop
            // to 0.
            float far = Mth.sqrt(across * across + along * along) / REACH;
            return Mth.clamp(1f - far, 0f, 1f);
        }
    }
}
