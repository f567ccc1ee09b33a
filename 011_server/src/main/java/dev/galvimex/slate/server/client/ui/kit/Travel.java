package dev.galvimex.slate.server.client.ui.kit;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.server.Nodes;
import dev.galvimex.slate.server.client.ServerState;
import dev.galvimex.slate.server.model.Place;
import dev.galvimex.slate.server.model.SelfState;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.jetbrains.annotations.Nullable;

/**
 * The client's read of where you are, where the proxy is taking you and how long until you may travel
 * again - shared by every surface that shows a journey.
 */
public final class Travel {
    /** The pending journey last tracked, as {@code pending@pendingAt}. */
    private static String seenPending;
    private static long seenAt;
    private static long endsAt;
    public static final String TP = "tp";
    public static final String RTP = "rtp";

    private Travel() {
    }

    /** The dimension the player is standing in, or null between worlds. */
    public static @Nullable String dimension() {
        class_310 mc = class_310.method_1551();
        // The dimension is the world key's id as text, such as minecraft:overworld.
        return mc.field_1687 == null ? null : mc.field_1687.method_27983().method_29177().toString();
    }

    /**
     * Blocks away, or -1 when the place is in another dimension or there is no player to measure from.
     */
    public static double distance(Place place) {
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) {
            // No player: the preview measures overworld places from the world origin.
            return ServerState.preview() && place.dimension.equals("minecraft:overworld")
                    ? Math.sqrt(place.x * place.x + place.z * place.z) : -1;
        }
        if (!place.dimension.equals(dimension())) return -1;

        double dx = place.x - player.method_23317();
        double dy = place.y - player.method_23318();
        double dz = place.z - player.method_23321();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * How far away something is: the distance where there is one, the dimension where there is not.
     */
    public static class_2561 far(Place place) {
        double d = distance(place);
        return d < 0 ? Txt.dimension(place.dimension) : class_2561.method_43470(Txt.distance(d));
    }

    /** Coordinates plus how far away. */
    public static class_2561 where(Place place) {
        double d = distance(place);
        return class_2561.method_43470(Txt.coords(place) + "  ·  ")
                .method_10852(d < 0 ? Txt.dimension(place.dimension) : class_2561.method_43470(Txt.distance(d)));
    }

    /** Whether a journey is in flight. */
    public static boolean pending() {
        SelfState self = ServerState.self();
        return self.pending != null && !self.pending.isEmpty();
    }

    /** Where the player is going, named the way they would say it. */
    public static class_2561 pendingTarget() {
        String raw = ServerState.self().pending;
        // An empty pending string still falls through to the generic place label.
        if (raw == null) return class_2561.method_43473();

        int at = raw.indexOf(':');
        String kind = at < 0 ? raw : raw.substring(0, at);
        // The text after the first colon is the label, so pending home:base gives kind home and
        // label base.
        String label = at < 0 ? "" : raw.substring(at + 1);

        return switch (kind) {
            case "home" -> Txt.t("travel.to.home", label);
            case "warp" -> Txt.t("travel.to.warp", label);
            case "player" -> Txt.t("travel.to.player", label);
            case "spawn" -> Txt.t("travel.to.spawn");
            case "back" -> Txt.t("travel.to.back");
            case "rtp" -> Txt.t("travel.to.random");
            default -> Txt.t("travel.to.place");
        };
    }

    public static Icon pendingIcon() {
        String raw = ServerState.self().pending;
        if (raw == null) return Icon.WORLD;
        if (raw.startsWith("home")) return Icon.HOME;
        if (raw.startsWith("warp")) return Icon.PIN;
        if (raw.startsWith("player")) return Icon.USER;
        if (raw.startsWith("back")) return Icon.UNDO;
        return Icon.WORLD;
    }

    /** How far through the wait we are, 0..1. */
    public static float pendingProgress() {
        track();
        // The span is at least 1 ms so the division never divides by zero.
        long span = Math.max(1, endsAt - seenAt);
        return Math.max(0f, Math.min(1f, (System.currentTimeMillis() - seenAt) / (float) span));
    }

    public static long pendingLeftMs() {
        track();
        return Math.max(0, endsAt - System.currentTimeMillis());
    }

    private static void track() {
        SelfState self = ServerState.self();
        // The key combines the target and the server's stamp, so a new journey to the same place
        // restarts the count.
        String key = self.pending + '@' + self.pendingAt;
        if (key.equals(seenPending)) return;
        seenPending = key;
        long now = System.currentTimeMillis();
        // Believe the server's stamp only when it fits the configured warmup plus some slack;
        // otherwise count the full configured warmup from now.
        long warmup = Math.max(1, ServerState.number(Nodes.TP_WARMUP)) * 1000L;
        long stamped = self.pendingAt - now;
        seenAt = now;
        // With a 3 s warmup, a stamp 2500 ms ahead is used as is; one 9 s ahead, or under 200 ms,
        // gives a full 3000 ms from now.
        endsAt = now + (stamped >= 200 && stamped <= warmup + 2000 ? stamped : warmup);
    }

    // ----------------------------------------------- cooldowns

    // When each known cooldown ends, measured from when it was first heard.
    private record Wait(long until, long endsAt) {
    }
    private static final Map<String, Wait> WAITS = new HashMap<>();

    /** Learn any cooldown that began since we last looked. */
    public static void heard() {
        SelfState self = ServerState.self();
        long now = System.currentTimeMillis();
        for (String key : new String[]{"tp", "rtp"}) {
            long until = self.cooldown(key);
            // A zero or negative end means no cooldown, and any remembered one is dropped.
            if (until <= 0) { WAITS.remove(key); continue; }
            Wait known = WAITS.get(key);
            // A cooldown already known by the same end time keeps its first computed end, so the
            // countdown does not jump.
            if (known != null && known.until() == until) continue;
            // As with the journey: cap the remainder at the configured length plus some slack.
            long span = Math.max(0, ServerState.number("tp".equals(key)
                    ? Nodes.TP_COOLDOWN
                    : Nodes.RTP_COOLDOWN)) * 1000L;
            long left = until - now;
            // With a 10 s cooldown, 15 s left is trimmed to 10 s; an end already past gives a wait
            // ending now.
            WAITS.put(key, new Wait(until, now + (left > span + 2000 ? span : Math.max(0, left))));
        }
    }

    public static long cooldownLeft(String key) {
        long until = ServerState.self().cooldown(key);
        if (until <= 0) return 0;
        Wait w = WAITS.get(key);
        // An end time not yet seen is learnt on demand before reading.
        if (w == null || w.until() != until) { heard(); w = WAITS.get(key); }
        // Adding 999 rounds up to whole seconds, so 1 ms left reads as 1, not 0.
        return w == null ? 0 : Math.max(0, (w.endsAt() - System.currentTimeMillis() + 999) / 1000);
    }

}
