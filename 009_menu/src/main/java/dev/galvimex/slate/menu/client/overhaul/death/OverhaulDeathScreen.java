package dev.galvimex.slate.menu.client.overhaul.death;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.stage.Stage;
import dev.galvimex.slate.core.stage.StageFinish;
import dev.galvimex.slate.core.stage.StageWidget;
import dev.galvimex.slate.core.stage.anim.IdleMotion;
import dev.galvimex.slate.core.stage.node.FxNode;
import dev.galvimex.slate.core.stage.node.MotesNode;
import dev.galvimex.slate.core.stage.node.PivotNode;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.menu.SlateMenu;
import dev.galvimex.slate.menu.client.death.DeathScreenBase;
import dev.galvimex.slate.menu.client.pause.PauseActions;
import dev.galvimex.slate.menu.mixin.DeathScreenAccessor;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_418;
import net.minecraft.class_437;
import net.minecraft.class_5481;

import org.jetbrains.annotations.Nullable;

/**
 * The respawn screen: world name, title, cause, stats and the two choices in one column, with the fallen
 * player on a stage beside them. A narrow window drops the stage and keeps only the column. Everything is
 * themed: fonts from {@link Fonts}, surfaces from the palette, motion from {@code Theme.motion()}.
 */
public final class OverhaulDeathScreen extends DeathScreenBase {
    /** Camera field of view, in degrees. */
    private static final float FOV = 26f;

    /** Breathing room past the framed box. */
    private static final float AIR = 1.08f;

    /** Camera angles around and above the scene, in degrees. */
    private static final float ROUND = 25f;
    private static final float OVER = 20f;

    private static final int LEAVE_GAP = 8;

    /**
     * The scene's pop-in scale. OUT_BACK overshoots past 1 briefly before settling.
     */
    private final Anim pop = new Anim(0f, 620, Ease.OUT_BACK);

    private @Nullable Stage stage;
    private boolean sceneBroken;

    /** Where the fallen player is drawn, set in {@link #build}. */
    private Rect stageRect = new Rect(0, 0, 0, 0);

    // The box the camera frames around the fallen player.
    private static final float BOX_SIDE = 1.3f;
    private static final float BOX_BACK = -1.3f;
    private static final float BOX_FRONT = 1.3f;
    private static final float BOX_BOTTOM = -0.3f;
    private static final float BOX_TOP = 1.3f;

    private int margin;
    private int colW;
    /** The width the world name and title may run to: the column plus a quarter of the stage, if any.
        Computed per build and read by {@link #renderContent}. */
    private int room;
    private int headTop;
    /** The title's display scale (doubled when it fits, else 1:1). */
    private float scale = 2f;

    public OverhaulDeathScreen(@Nullable class_2561 causeOfDeath, boolean hardcore, boolean preview) {
        super(causeOfDeath, hardcore, preview);
    }

    /**
     * Returns the themed replacement for a vanilla death screen, or null when there is nothing to
     * replace.
     */
    @Nullable
    public static class_437 replacing(@Nullable class_437 vanilla) {
        // Screens that are already replaced are left alone.
        if (vanilla instanceof class_418 && !(vanilla instanceof DeathScreenBase)) {
            DeathScreenAccessor opened = (DeathScreenAccessor) vanilla;
            return new OverhaulDeathScreen(opened.slate$causeOfDeath(),
                    opened.slate$hardcore(), false);
        }
        return null;
    }

    public static class_437 preview(boolean hardcore) {
        return new OverhaulDeathScreen(sampleCause(), hardcore, true);
    }

    /**
     * Rebuilt on every layout. The stage object lives across rebuilds and is only recreated once
     * it has been closed.
     */
    @Override
    protected void build() {
        margin = class_3532.method_15340(field_22789 / 22, 12, 40);
        // The stage needs room to frame the player; below it (or after it fails once) the stack keeps the
        // whole screen instead.
        boolean scene = field_22789 >= 380 && field_22790 >= 170 && !sceneBroken;
        // A scene failure sets sceneBroken, so later rebuilds never try to create it again.
        if (scene && (stage == null || stage.isClosed())) {
            try {
                createScene();
            } catch (RuntimeException e) {
                SlateMenu.LOGGER.warn("[Slate Menu] the respawn screen's scene could not be made, left out: {}",
                        e.toString());
                sceneBroken = true;
                scene = false;
            }
        }
        // Beside a stage, the column takes 34% of the width, clamped to 150-250. Alone, it fills
        // the width inside the margins, up to 250.
        colW = scene ? class_3532.method_15340(Math.round(field_22789 * 0.34f), 150, 250)
                : Math.min(field_22789 - margin * 2, 250);
        Stage shown = scene ? stage : null;
        if (shown != null) {
            int sx = margin + colW + LEAVE_GAP;
            // The stage fills everything right of the column, at least 60 px tall, leaving a
            // bottom margin of at least 10 px.
            stageRect = new Rect(sx, 0, field_22789 - sx, Math.max(60, field_22790 - Math.max(10, margin / 2)));
            frame(shown);
            method_37060(new StageWidget(
                    stageRect.x(), stageRect.y(), stageRect.w(), stageRect.h(), shown, method_25440()));
        } else {
            stageRect = new Rect(0, 0, 0, 0);
            // When the stage is not shown, it is closed and dropped, so it is not kept alive while
            // hidden.
            if (stage != null) {
                stage.close();
                stage = null;
            }
        }

        room = stageRect.w() > 0 ? colW + stageRect.w() / 4 : colW;
        // The title is drawn at double size only if the doubled width fits in room.
        scale = field_22793.method_27525(Fonts.heading(method_25440())) * 2 <= room ? 2f : 1f;

        int titleH = Math.round(9 * scale);
        int facts = factRows(colW);
        int below = field_22790 >= 300 ? 14 : 8;
        int fixed = 14 + titleH + 6 + facts * 12 + below;
        // The cause shoves the whole stack down when it's wrapping, so cap the lines against what's left.
        List<class_5481> lines = wrapCause(colW,
                class_3532.method_15340((field_22790 - 12 - fixed - 6 - 30 - LEAVE_GAP) / 10, 0, 5));
        int headH = fixed + (lines.isEmpty() ? 0 : lines.size() * 10 + 6);
        // Each button row splits the remaining height evenly, clamped to 15-24 px.
        int rowH = class_3532.method_15340((field_22790 - headH - margin - LEAVE_GAP) / 2, 15, 24);
        // Centres the header plus both rows vertically, but never closer than 6 px to the top.
        headTop = Math.max(6, (field_22790 - headH - 2 * rowH - LEAVE_GAP) / 2);

        int y = headTop + 14 + titleH + 6;
        if (!lines.isEmpty()) {
            placeCause(lines, margin, y, colW, false);
            y += lines.size() * 10 + 6;
        }
        int factsY = y;
        y += facts * 12 + below;
        // The rows start 9 px left of the margin and are 9 px wider, so the icon lines up with the
        // text column.
        DeathRow respawn = add(new DeathRow(this, margin - 9, y, colW + 9, rowH,
                respawnLabel(), respawnIcon(), true, () -> respawn()));
        y += rowH + LEAVE_GAP;
        DeathRow leave = add(new DeathRow(this, margin - 9, y, colW + 9, rowH,
                class_2561.method_43471("deathScreen.titleScreen"), Icon.EXIT, false, () -> leave()));
        exits(respawn, leave);
        // The facts are placed last, at the y that was reserved before the rows were added.
        if (facts > 0) placeFacts(margin, factsY, colW, false);
    }

    /** Places the camera so the whole box fits the stage at its aspect ratio. */
    private void frame(Stage s) {
        float aspect = stageRect.w() / (float) Math.max(1, stageRect.h());
        float round = (float) Math.toRadians(ROUND);
        float over = (float) Math.toRadians(OVER);
        float ex = class_3532.method_15362(over) * class_3532.method_15374(round);
        float ey = class_3532.method_15374(over);
        float ez = class_3532.method_15362(over) * class_3532.method_15362(round);
        float rx = class_3532.method_15362(round), rz = -class_3532.method_15374(round);
        float ux = -ey * class_3532.method_15374(round), uy = class_3532.method_15362(over),
                uz = -ey * class_3532.method_15362(round);

        float cx = 0f, cy = (BOX_BOTTOM + BOX_TOP) * 0.5f, cz = (BOX_BACK + BOX_FRONT) * 0.5f;
        float across = 0f, up = 0f, near = 0f;
        for (int i = 0; i < 8; i++) {
            float x = ((i & 1) == 0 ? -BOX_SIDE : BOX_SIDE) - cx;
            float y = ((i & 2) == 0 ? BOX_BOTTOM : BOX_TOP) - cy;
            float z = ((i & 4) == 0 ? BOX_BACK : BOX_FRONT) - cz;
            across = Math.max(across, Math.abs(x * rx + z * rz));
            up = Math.max(up, Math.abs(x * ux + y * uy + z * uz));
            near = Math.max(near, x * ex + y * ey + z * ez);
        }
        float tan = (float) Math.tan(Math.toRadians(FOV * 0.5f));
        // Whichever of the vertical and horizontal extents needs more distance wins. The aspect is
        // floored at 0.2 so a very tall, narrow stage can't push the camera off to infinity. Half
        // the nearest corner depth is added so front corners don't clip.
        float dist = Math.max(up / tan, across / (tan * Math.max(0.2f, aspect))) * AIR + near * 0.5f;

        s.camera()
                .at(cx + dist * ex, cy + dist * ey, cz + dist * ez)
                .lookAt(cx, cy, cz)
                .fov(FOV)
                .clip(0.1f, dist + 60f);
    }

    private void createScene() {
        class_310 mc = class_310.method_1551();
        Stage s = stage = new Stage().bind(this);
        s.background(0);
        s.soft(true);

        s.finish(StageFinish.glow()
                .saturation(0.94f).warmth(-0.012f)
                .shadows(0.03f, -0.004f, 0f)
                .highlights(-0.004f, 0f, 0.014f));
        // Renders at 2x supersampling on framebuffers up to 2048 px wide, and 1.5x on larger ones
        // to limit cost.
        s.resolutionScale(mc.method_22683().method_4489() <= 2048 ? 2f : 1.5f);

        // A slow camera sway.
        s.camera().idle(IdleMotion.sway(26000f, 5f, 0.4f, 0.03f));

        s.lighting()
                .sun(0.55f, 0.85f, 0.45f)
                .ambient(0.56f)
                .key(6f, 8f, 9f).keyColor(0.52f, 0.54f, 0.62f)
                .ambientColor(0.31f, 0.32f, 0.38f)
                .fill(-1f, 0.3f, 0.3f, 0.34f, 0.08f, 0.08f)
                .rim(1f, 0.38f, 0.32f, 0.3f);

        PivotNode root = s.add(new PivotNode());
        float feet = 0f;
        // Ground glow under the player.
        s.add(FxNode.glow(1.7f, 0x66B02A2A).fade(1.6f)).at(0f, feet + 0.01f, 0f).attachTo(root);
        s.add(FxNode.glow(0.62f, 0x78000000).fade(1.5f)).at(0f, feet + 0.02f, 0f)
                .scale(1.9f, 1f, 0.9f).attachTo(root);

        // The player, lying where they fell.
        s.add(new FallenNode())
                .at(0f, feet, 0f)
                .tint(0xFFCFC8CE)
                .attachTo(root);

        // A warm lamp beside the player, and motes drifting above.
        s.lighting().lamp(0.3f, feet + 1.1f, 1.6f, 0.7f, 0.13f, 0.1f, 5.5f);
        s.add(new MotesNode(18, 7f, 5f, 7f, 0.03f, 0x40FF9C8C, 12L))
                .at(0f, feet + 2.2f, -1f).attachTo(root);

        // The scene pops in on open and rocks gently; both stop with motion off.
        pop.snap(0f);
        pop.set(1f);
        root.onFrame(ctx -> {
            boolean moving = Theme.current().motion() > 0f;
            // The scale is floored at 0.001 so the root never collapses to a zero scale at the
            // start of the pop.
            root.scale(moving ? Math.max(0.001f, pop.get()) : 1f);
            root.rotate(moving ? 7f * class_3532.method_15374(ctx.seconds() * 0.35f) : 0f, 0f, 0f);
        });
    }

    /**
     * Closes the stage when the screen is removed, so its resources don't outlive it.
     */
    @Override
    public void method_25432() {
        super.method_25432();
        if (stage != null) {
            stage.close();
            stage = null;
        }
    }

    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float partialTick) {
        float over = veil.get();
        if (Theme.current().isVanilla()) {
            vanillaVeil(g, over);
            return;
        }
        shade(g, over, 112);
        // Darken the column side so the text stays readable.
        int scrim = Math.round(160f * over);
        // The scrim fades from left to right across 62% of the width and follows the veil's
        // opacity.
        SlateDraw.hgradient(g, 0, 0, Math.round(field_22789 * 0.62f), field_22790,
                Colors.withAlpha(0, scrim), 0);
        edges(g, over);
    }

    @Override
    protected void renderContent(class_332 g, int mouseX, int mouseY, float partialTick) {
        Theme t = Theme.current();
        Palette p = t.palette();
        boolean van = t.isVanilla();
        float a = rise.get();
        // Nothing is drawn until the content has risen past this alpha.
        if (a <= 0.03f) return;
        int dy = slide();
        int ink = Colors.scaleAlpha(van ? 0xFFFFFFFF : p.text(), a);
        int y = headTop + dy;
        class_2561 world = class_2561.method_43470(PauseActions.worldName().toUpperCase(Locale.ROOT));
        text(g, SlateDraw.truncate(world, room), margin, y,
                Colors.scaleAlpha(van ? 0xFFC8C8C8 : p.textMuted(), a), true);
        y += 14;
        // The title at the chosen scale.
        class_5481 title = SlateDraw.truncate(Fonts.heading(method_25440()),
                Math.max(40, Math.round(room / scale)));
        g.method_51448().method_22903();
        g.method_51448().method_46416(margin, y, 0f);
        g.method_51448().method_22905(scale, scale, 1f);
        text(g, title, 0, 0, ink, true);
        g.method_51448().method_22909();
        drawCause(g, dy, ink, true);
        drawFacts(g, dy, a, true);
    }
}
