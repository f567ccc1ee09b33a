package dev.galvimex.slate.veinminer.client;

import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.net.SlateNetwork;
import dev.galvimex.slate.veinminer.SlateVeinminer;
import dev.galvimex.slate.veinminer.VeinShape;
import dev.galvimex.slate.veinminer.config.VeinClientConfig;
import dev.galvimex.slate.veinminer.net.VeinNet;
import dev.galvimex.slate.veinminer.vein.VeinPlanner;
import dev.galvimex.slate.veinminer.vein.VeinRules;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The client side of the mod: keybinds, activation state, shape cycling, and
 * telling the server what the player wants.
 */
public final class VeinClient {

    // ---- transient state ----
    private static boolean toggled;
    /** The player holds (or has toggled) the activation key and is not spectating. */
    private static boolean wanted;
    /** {@link #wanted}, and the server has the mod and allows it. */
    private static boolean active;
    /**
     * The last state sent to the server, or null when nothing has been sent on this connection;
     * null never equals a fresh state, so the next send always goes out.
     */
    private static @Nullable VeinNet.State lastSent;

    /**
     * Fractional scroll carried between events, kept inside (-1, 1) by taking whole steps off it.
     */
    private static double scroll;
    /**
     * Zero until the first shape change; the HUD treats zero as never changed.
     */
    private static long shapeChangedMs;

    /**
     * Countdown, in ticks, to the next config save. -1 means nothing pending.
     * <p>
     * Shape changes can come in quick bursts, so the save is delayed until
     * they settle.
     */
    private static int saveIn = -1;

    /**
     * Guards against registering listeners twice if init runs more than once.
     */
    private static boolean initialised;

    public static synchronized void init() {
        if (initialised) return;
        initialised = true;

        VeinKeys.init();

        // ---- inbound ----
        VeinNet.onClientRules(ClientRules::accept);

        // ---- internal ticks ----
        SlateEvents.CLIENT_TICK_END.register(VeinClient::tick);
        SlateEvents.CLIENT_LEFT_SERVER.register(VeinClient::onLeave);

        // ---- hud ----
        SlateEvents.HUD_RENDER.register(VeinHud::render);
        OutlineRenderer.init();

        // ---- dev hooks ----
        String shape = SlateVeinminer.devProperty("forceShape");
        // An empty dev property means unset; an unparseable shape falls back to shapeless.
        if (!shape.isEmpty()) {
            VeinClientConfig.get().shape = VeinShape.parse(shape, VeinShape.SHAPELESS).id();
        }
        String style = SlateVeinminer.devProperty("forceStyle");
        if (!style.isEmpty()) VeinClientConfig.get().previewStyle = style;

        // Values may not have come from this client's own UI.
        VeinClientConfig.get().sanitize();
    }

    /** Dev override that keeps the vein miner active without the key. */
    static boolean forced() {
        // Read every tick, so changing the property takes effect without a restart.
        return "true".equalsIgnoreCase(SlateVeinminer.devProperty("forceActive"));
    }

    // ---------------------------------------------------------------------
    //  Queries
    // ---------------------------------------------------------------------

    /** The player wants it and the server allows it. */
    public static boolean active() { return active; }

    /** The player wants it, whether or not the server allows it. */
    public static boolean wanted() { return wanted; }

    public static VeinShape shape() {
        VeinShape s = VeinClientConfig.get().shape();

        // The server's mask is what actually applies. Show the shape that will
        // really happen, rather than one we would silently not do.
        @Nullable VeinRules rules = ClientRules.get();
        // Null rules means nothing has been heard from the server yet, so the configured shape is
        // shown unchanged.
        return rules == null ? s : rules.firstEnabledFrom(s);
    }

    /** When the shape last changed, for the HUD's name flash. */
    static long shapeChangedMs() { return shapeChangedMs; }

    /** Whether the vein outline is drawn in place of the vanilla outline of the hit block. */
    public static boolean replacesBlockOutline(@Nullable HitResult hit) {
        // The type check comes before the block lookup, so a miss or an entity hit never reaches
        // the renderer.
        return active
                && hit instanceof BlockHitResult block
                && hit.getType() == HitResult.Type.BLOCK
                && OutlineRenderer.drawsOutlineOf(block.getBlockPos());
    }

    // ---------------------------------------------------------------------

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        VeinClientConfig cfg = VeinClientConfig.get();

        boolean pressed = false;
        // Drain every key unconditionally, so a press that arrives while a
        // screen is open is not replayed the moment it closes.
        while (VeinKeys.ACTIVATE.consumeClick()) pressed = true;
        // In hold mode presses are drained but ignored; only isDown matters there.
        if (pressed && cfg.activation() == VeinClientConfig.Activation.TOGGLE) {
            toggled = !toggled;
        }

        while (VeinKeys.NEXT_SHAPE.consumeClick()) cycle(+1);
        while (VeinKeys.PREVIOUS_SHAPE.consumeClick()) cycle(-1);

        // Debounced save of the selected shape.
        if (saveIn >= 0 && --saveIn < 0) VeinClientConfig.file().save();

        // The key drain and the save countdown above run even with no world, so queued presses and
        // a pending save are not stuck.
        if (player == null || mc.level == null) {
            wanted = false;
            active = false;
            VeinPreview.clear();
            return;
        }

        boolean held = cfg.activation() == VeinClientConfig.Activation.HOLD
                ? VeinKeys.ACTIVATE.isDown()
                : toggled;
        // A spectator never wants it, even with the dev override.
        wanted = (held || forced()) && !player.isSpectator();
        // Wanted but not active is the state the HUD explains as no server, waiting, or not
        // allowed.
        active = wanted && ClientRules.serverHasMod() && ClientRules.allowed();

        send(player);
        VeinPreview.tick(mc, active);
    }

    /**
     * Tells the server, and only when that changed something.
     * Without the server there is nobody to tell.
     */
    private static void send(LocalPlayer player) {
        // Forgetting what was sent makes the first state after the server gains the mod always go
        // out.
        if (!ClientRules.serverHasMod()) {
            lastSent = null;
            return;
        }

        VeinClientConfig cfg = VeinClientConfig.get();
        // Inactive states are all zeros, so they compare equal and an idle player sends only once.
        VeinNet.State now = active
                ? new VeinNet.State(
                        true,
                        shape().ordinal(),
                        cfg.diagonals,
                        cfg.treeDiagonals,
                        player.getDirection().get3DDataValue(),
                        VeinPlanner.lookingUp(player))
                : new VeinNet.State(false, 0, false, false, 0, false);

        // Relies on State having value equality; a new object each tick would otherwise send every
        // tick.
        if (Objects.equals(now, lastSent)) return;
        lastSent = now;
        SlateNetwork.get().sendToServer(now);
    }

    /**
     * Toggle state does not carry over to the next server, and cached rules are dropped so the
     * next server's rules are heard afresh.
     */
    private static void onLeave() {
        toggled = false;
        wanted = false;
        active = false;
        lastSent = null;
        ClientRules.clear();
        VeinPreview.clear();
    }

    // ---------------------------------------------------------------------
    //  Shape cycling
    // ---------------------------------------------------------------------

    /**
     * Cycles the shape with the scroll wheel, only while active and enabled
     * in the config.
     *
     * @return whether to take the scroll
     */
    public static boolean onScroll(double yOffset) {
        // Returning false lets the scroll reach the hotbar as usual.
        if (!active || !VeinClientConfig.get().scrollCycles) return false;

        Minecraft mc = Minecraft.getInstance();

        // Accumulate partial scrolls so that one step is one whole notch.
        double notches = mc.options.discreteMouseScroll().get()
                ? Math.signum(yOffset)
                : yOffset;
        // With sensitivity 0.5, two notches add up to one step; the cast below truncates toward
        // zero, so -1.4 gives one step back and keeps -0.4.
        scroll += notches * mc.options.mouseWheelSensitivity().get();

        int steps = (int) scroll;
        if (steps != 0) {
            scroll -= steps;
            // Scrolling down moves forward through the shapes.
            cycle(-steps);
        }
        return true;
    }

    static void cycle(int steps) {
        // Zero steps would still reset the HUD flash through setShape, so it returns first.
        if (steps == 0) return;

        @Nullable VeinRules rules = ClientRules.get();
        int n = VeinShape.count();
        int dir = steps > 0 ? 1 : -1;

        VeinShape s = shape();
        // Starts from the shape the server would apply, not the raw config value.
        for (int i = 0; i < Math.abs(steps); i++) {
            // Skip the shapes the server masked out, so cycling never selects
            // something that will not happen.
            for (int tries = 0; tries < n; tries++) {
                // floorMod keeps the index in range when stepping back from ordinal 0.
                s = VeinShape.byOrdinal(Math.floorMod(s.ordinal() + dir, n));
                // If every other shape is masked, the inner loop runs n times and comes back to
                // the start.
                if (rules == null || rules.shapeEnabled(s)) break;
            }
        }
        setShape(s);
    }

    public static void setShape(VeinShape shape) {
        VeinClientConfig cfg = VeinClientConfig.get();

        if (!shape.id().equals(cfg.shape)) {
            cfg.shape = shape.id();
            // Not instantly: the HUD already reads shape(), only the disk write waits.
            saveIn = 40;
        }
        // Set regardless, so the HUD flashes the name even if the shape did not change.
        shapeChangedMs = Clock.nowMs();
    }

    /**
     * Static only.
     */
    private VeinClient() {}
}
