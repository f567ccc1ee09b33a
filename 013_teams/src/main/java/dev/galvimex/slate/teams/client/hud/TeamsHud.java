package dev.galvimex.slate.teams.client.hud;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.client.render.SlateRenderEvents;
import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.event.SlateKeys;
import dev.galvimex.slate.teams.SlateTeams;
import dev.galvimex.slate.teams.client.TeamsState;
import dev.galvimex.slate.teams.model.PingData;

import java.util.function.Consumer;

import net.minecraft.class_287;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Entry point for the team HUD and in-world marks. Owns the once-only HUD key registration and thin
 * event handlers that delegate to the draw classes.
 *
 * <p>Frame model: {@link SlateEvents#CLIENT_TICK_END} steps the per-tick state (mates, ping wheel,
 * keys, land notice, claim borders). {@link SlateRenderEvents#AFTER_TRANSLUCENT} captures the world
 * view and draws waypoint beams, ping rings and claim borders through {@link WorldDraw}.
 * {@link SlateEvents#HUD_RENDER} draws the screen overlays: waypoint labels, mate markers, pings,
 * party frames, land notice and the ping wheel. The F1 hide turns off both outputs.
 *
 * <p>Any failure in these two outputs is contained: it is logged once and that half disables itself
 * for the session.
 */
public final class TeamsHud {
    private static boolean initialised;
    /** Set once an output throws, so a broken render path cannot spam the log every frame. */
    private static boolean hudFailed;
    private static boolean worldFailed;

    public static synchronized void init() {
        if (initialised) {
            return;
        }
        initialised = true;

        SlateKeys.register(HudKeys.BORDERS_KEY);
        SlateEvents.CLIENT_TICK_END.register(TeamsHud::tick);
        SlateEvents.HUD_RENDER.register(TeamsHud::hud);
        SlateRenderEvents.AFTER_TRANSLUCENT.register(TeamsHud::world);
        SlateEvents.CLIENT_JOINED_SERVER.register(TeamsHud::joined);
        SlateEvents.CLIENT_LEFT_SERVER.register(TeamsHud::left);
        TeamsState.NOTICE.register(Notices::show);
        TeamsState.PING.register(Pings::arrived);
        TeamsState.CLAIMS_CHANGED.register(ClaimBorders::claimsChanged);

        HudDemo.init();
    }

    /** Shows the claim borders. */
    public static void showClaimBorders() {
        ClaimBorders.show();
    }

    private static void tick() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null) {
            return;
        }
        Mates.tick();
        PingWheel.tick();
        HudKeys.tick();
        LandNotice.tick();
        ClaimBorders.tick();
    }

    /** The world-space half: beams, ping rings and claim borders. */
    private static void world(SlateRenderEvents.WorldRenderContext context) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) {
            return;
        }
        // Shader mods render the world again for their shadows; nothing is drawn in that pass.
        if (ShaderMods.shadowPass()) {
            return;
        }
        // The view is captured even when nothing is drawn, so the HUD can still project.
        WorldView.capture(context);
        if (worldFailed) {
            return;
        }
        // F1 hides the world marks.
        if (mc.field_1690.field_1842 || !TeamsState.available()) {
            return;
        }
        try {
            // The light buffer is filled by waypoints and then pings before a single draw call.
            // Restore runs in finally, so render state is put back even after a failure.
            class_287 buf = WorldDraw.begin();
            WaypointMarks.beams(buf);
            Pings.light(buf);
            WorldDraw.drawLight(buf);
            // Claim borders go in after the light pass.
            ClaimBorders.render();
        } catch (RuntimeException ex) {
            worldFailed = true;
            SlateTeams.LOGGER.error("[Slate Teams] drawing in the world failed; beams and borders are off for this session", ex);
        } finally {
            WorldDraw.restore();
        }
    }

    /** The screen-space half: marks, labels and panels. */
    private static void hud(class_332 gfx, float partialTick) {
        class_310 mc = class_310.method_1551();
        try {
            // The checks sit inside the try so that endFrame still runs when the HUD returns
            // early.
            if (hudFailed || mc.field_1724 == null || mc.field_1687 == null
                    || mc.field_1690.field_1842 || !TeamsState.available()) {
                return;
            }
            RenderSystem.enableDepthTest();
            // Use the captured world frame's partial tick when there is one, vanilla's otherwise.
            Mates.frame(WorldView.ready() ? WorldView.partialTick() : partialTick);
            // Labels claim space in call order, so the order below sets priority: land notice,
            // then waypoints, then mates, then pings.
            LabelStack.begin();
            // The land notice reserves its place first.
            LandNotice.reserve(gfx);
            // Then waypoints, which outrank mates and pings, then mates, then pings.
            WaypointMarks.labels(gfx);
            MateMarkers.render(gfx);
            Pings.marks(gfx);
            PartyFrames.render(gfx);
            LandNotice.render(gfx);
            PingWheel.render(gfx);
        } catch (RuntimeException ex) {
            hudFailed = true;
            SlateTeams.LOGGER.error("[Slate Teams] drawing the HUD failed; it is off for this session", ex);
        } finally {
            // The frame ends in finally, even on an early return or a failure, so the next world
            // frame starts from a fresh view.
            WorldView.endFrame();
        }
    }

    private static void joined() {
        LandNotice.joined();
        ClaimBorders.joined();
    }

    private static void left() {
        // The disconnect can fire off the render thread; the cleanup is moved onto it so render state
        // is only touched and freed there. Already there it runs inline.
        if (!RenderSystem.isOnRenderThread()) {
            // Deferring re-enters this method on the render thread, where the cleanup then runs
            // inline.
            class_310.method_1551().execute(TeamsHud::left);
            return;
        }
        Mates.clear();
        PartyFrames.clear();
        WaypointMarks.clear();
        Pings.clear();
        PingWheel.reset();
        LandNotice.clear();
        ClaimBorders.release();
        WorldDraw.release();
    }

    private TeamsHud() {
    }
}
