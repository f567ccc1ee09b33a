package dev.galvimex.slate.server.client.hud;

import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.server.ServerClientConfig;
import dev.galvimex.slate.server.SlateServer;
import dev.galvimex.slate.server.client.ServerActions;
import dev.galvimex.slate.server.client.ServerClient;
import dev.galvimex.slate.server.client.ServerState;
import dev.galvimex.slate.server.client.ui.kit.Travel;
import dev.galvimex.slate.server.client.ui.kit.Txt;
import dev.galvimex.slate.server.client.ui.kit.Ui;
import dev.galvimex.slate.server.model.SelfState;
import dev.galvimex.slate.server.model.TeleportRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4061;
import net.minecraft.class_408;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;

/**
 * The passive, in-world presence of the Slate Server integration: the warm-up
 * countdown, status chips by the hotbar, the muted note over chat and the
 * accept/deny keys for teleport requests.
 */
public final class ServerHud {

    private ServerHud() {}

    private static boolean initialised;

    /** Idempotent registration of the HUD layers, keys and toasts. */
    public static synchronized void init() {
        // Guarded and synchronized so a second call never registers the listeners twice, which
        // would draw every layer and answer every key twice.
        if (initialised) return;
        initialised = true;
        SlateEvents.HUD_RENDER.register(ServerHud::hud);
        SlateEvents.SCREEN_RENDER_POST.register(ServerHud::overScreen);
        InventoryRow.register();
        SlateEvents.KEY_PRESSED.register(ServerHud::key);
        SlateEvents.CLIENT_TICK_END.register(ServerHud::tick);
        ServerState.NOTICE.register(ServerToasts::notice);
        ServerState.REQUESTS_CHANGED.register(ServerToasts::requests);
        SlateEvents.CLIENT_LEFT_SERVER.register(ServerToasts::clear);
    }

    // fades the warm-up panel in and out
    private static final Anim WARMUP = new Anim(0f, 180, Ease.OUT_CUBIC);
    // kept so the panel can still show the destination while it fades out
    private static class_2561 lastTarget = class_2561.method_43473();
    private static Icon lastIcon = Icon.WORLD;
    // the last instant a key press answered a request, so the tick drain does not
    // answer the same press twice
    private static long answeredAt;

    // ── HUD layer ────────────────────────────────────────────────────────────

    private static void hud(class_332 graphics, float partialTick) {
        // Runs every frame; any runtime failure below is logged at debug and swallowed so one bad
        // frame does not break the rest of the HUD.
        class_310 mc = class_310.method_1551();
        // nothing while F1 hides the GUI
        if (mc.field_1724 == null || mc.field_1690.field_1842 || !ServerState.available()) return;
        try {
            ServerClientConfig config = ServerClientConfig.get();
            if (config.hudWarmup) warmup(graphics, graphics.method_51421(), graphics.method_51443());
            // no status chips while a screen is open
            if (config.hudStatus && mc.field_1755 == null) {
                status(graphics, mc, graphics.method_51421(), graphics.method_51443());
            }
        } catch (RuntimeException e) {
            SlateServer.LOGGER.debug("[Slate Server] could not draw the HUD: {}", e.toString());
        }
    }

    private static void warmup(class_332 graphics, int sw, int sh) {
        boolean pending = Travel.pending();
        // The animation is driven each frame even with nothing pending, so it can fade out before
        // the early return.
        WARMUP.set(pending);
        float alpha = WARMUP.get();
        if (alpha <= 0.01f) return;
        // Target and icon are captured only while pending, so the fading panel keeps the last
        // destination instead of blanking.
        if (pending) {
            lastTarget = Travel.pendingTarget();
            lastIcon = Travel.pendingIcon();
        }

        Theme t = Theme.current();
        Palette p = t.palette();
        class_2561 title = Txt.t("hud.warmup", lastTarget);
        class_2561 hint = Txt.t("hud.warmup.cancels");

        // Wide enough for the title past its icon and timer, or the hint past the icon, at least
        // 150 and never wider than the screen less 16. A 200 wide title on a 400 screen gives 262.
        int w = Math.min(sw - 16, Math.max(150,
                Math.max(SlateDraw.width(title) + 54 + 8, SlateDraw.width(hint) + 26 + 8)));
        int h = 30;
        int x = (sw - w) / 2;
        // sinks into place as it fades in
        int y = sh / 2 + 28 + Math.round((1f - alpha) * 6f);

        var pose = graphics.method_51448();
        pose.method_22903();
        // drawn above the rest of the HUD
        pose.method_46416(0f, 0f, 250f);
        if (t.isVanilla()) {
            graphics.method_25294(x, y, x + w, y + h, Colors.scaleAlpha(0xC0101010, alpha));
            SlateDraw.outline(graphics, x, y, w, h, Colors.scaleAlpha(0xFF8B8B8B, alpha), 0);
        } else {
            SlateDraw.floatingPanel(graphics, x, y, w, h, alpha);
        }
        // white in the vanilla theme, the accent ink otherwise
        int iColor = Colors.scaleAlpha(t.isVanilla() ? 0xFFFFFFFF : p.accentInk(), alpha);
        Icons.draw(graphics, lastIcon, x + 8, y + 7, 12, iColor);

        // seconds left, one decimal, right of the title
        String left = String.format(Locale.ROOT, "%.1f s", Travel.pendingLeftMs() / 1000f);
        if (pending) Ui.textRight(graphics, class_2561.method_43470(left), x + w - 8, y + 6, Ui.strong(), alpha);
        Ui.textFit(graphics, title, x + 26, y + 6,
                w - 34 - (pending ? SlateDraw.width(left) + 6 : 0), Ui.strong(), alpha);
        Ui.textFit(graphics, hint, x + 26, y + 16, w - 34, p.textMuted(), alpha);
        // progress of the warm-up; full once nothing is pending
        Ui.bar(graphics, x + 3, y + h - 4, w - 6, 2, pending ? Travel.pendingProgress() : 1f,
                t.isVanilla() ? 0xFFFFFFFF : p.accent(), alpha);
        pose.method_22909();
    }

    /** Persistent session-affecting states as small chips right of the hotbar. */
    private static void status(class_332 graphics, class_310 mc, int sw, int sh) {
        SelfState self = ServerState.self();
        // Returns before allocating anything when no chip would be drawn.
        if (!self.afk && !self.vanished && !self.frozen && !self.god) return;
        Palette p = Theme.current().palette();
        List<class_2561> marks = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        if (self.frozen) { marks.add(Txt.t("flag.frozen")); colors.add(0xFF5BA8E0); }
        if (self.afk) { marks.add(Txt.t("flag.afk")); colors.add(p.warning()); }
        if (self.vanished) { marks.add(Txt.t("flag.vanished")); colors.add(p.textMuted()); }
        if (self.god) { marks.add(Txt.t("flag.god")); colors.add(p.success()); }

        // past the attack indicator when it sits beside the hotbar
        int x = sw / 2 + 91 + 8
              + (mc.field_1690.method_42565().method_41753() == class_4061.field_18153 ? 22 : 0);
        int y = sh - 17;
        for (int i = 0; i < marks.size(); i++) {
            // A dark backing strip behind each chip keeps it readable over the world.
            graphics.method_25294(x, y - 1, x + SlateDraw.width(marks.get(i)) + 8, y + 13, 0x90000000);
            x += Ui.chip(graphics, marks.get(i), x, y, colors.get(i), 1f) + 4;
        }
    }

    /** A notice over the chat screen while the player is muted. */
    private static void overScreen(class_437 screen,
                                   class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // solely the vanilla chat — the one screen a muted player can be talking in
        if (!(screen instanceof class_408) || !ServerState.available()
                || !ServerClientConfig.get().mutedNote) return;
        long until = ServerState.self().mutedUntil;
        // 0 is "not muted", a negative value has no end, and a moment that has
        // passed is over
        if (until == 0 || (until > 0 && until <= System.currentTimeMillis())) return;
        Theme t = Theme.current();
        Palette p = t.palette();
        class_2561 line = until < 0 ? Txt.t("hud.muted.open")
                : Txt.t("hud.muted", Txt.left(until), Txt.clock(until));
        // Width is the text plus room for the red bar and the icon on the left.
        int w = SlateDraw.width(line) + 22 + 4;
        int x = 2;
        // above the input box, which is at the bottom of the screen
        int y = screen.field_22790 - 30;
        var pose = graphics.method_51448();
        pose.method_22903();
        // above the chat screen
        pose.method_46416(0f, 0f, 300f);
        graphics.method_25294(x, y, x + w, y + 13, t.isVanilla() ? 0xC0000000
                : Colors.withAlpha(p.bg(), 0xe0));
        SlateDraw.rect(graphics, x, y, 2, 13, p.danger());
        Icons.draw(graphics, Icon.MIC_OFF, x + 6, y + 3, 8, p.danger());
        // shadowed text only in the vanilla theme
        graphics.method_51439(SlateDraw.font(), line, x + 18, y + 3,
                Ui.strong(), t.isVanilla());
        pose.method_22909();
    }

    // ── keybind ──────────────────────────────────────────────────────────────

    /** The request a key would answer — the newest one still on somebody's clock. */
    @Nullable
    static TeleportRequest newestAsked() {
        TeleportRequest newest = null;
        for (TeleportRequest r : ServerState.requests()) {
            // Only incoming requests whose toast is still live here count, so a key never answers
            // one the player was not shown.
            if (!r.incoming || !ServerToasts.asking(r.player)) continue;
            // The latest expiry wins; a tie keeps the first found.
            if (newest == null || r.expiresAt > newest.expiresAt) newest = r;
        }
        return newest;
    }

    /**
     * The accept/deny keys as key presses. The key is consumed only when it
     * answered a request.
     */
    private static boolean key(int key, int scancode, int modifiers) {
        if (!ServerState.available()) return false;
        boolean accept = ServerClient.ACCEPT_KEY.method_1417(key, scancode);
        boolean deny = ServerClient.DENY_KEY.method_1417(key, scancode);
        if (!accept && !deny) return false;
        // When nothing is asking, the press is passed on unconsumed so the key keeps its ordinary
        // use.
        if (!answer(accept)) return false;
        // Recorded so the tick drain skips the same press when the binding also reports it.
        answeredAt = System.currentTimeMillis();
        return true;
    }

    /**
     * The accept/deny keys as bindings drained each tick. Answers only when no
     * screen is open, and not within 400 ms of a key press that already answered.
     */
    private static void tick() {
        boolean accept = false;
        boolean deny = false;
        while (ServerClient.ACCEPT_KEY.method_1436()) accept = true;
        while (ServerClient.DENY_KEY.method_1436()) deny = true;
        if (!accept && !deny) return;
        // a key press already answered this moment
        if (System.currentTimeMillis() - answeredAt < 400L) return;
        if (class_310.method_1551().field_1755 != null) return; // a screen kept its key
        if (!ServerState.available()) return;
        // If both were pressed in the same tick, accept wins.
        answer(accept);
    }

    /** Answer the newest request still on somebody's clock. False = none is asking. */
    private static boolean answer(boolean accept) {
        TeleportRequest r = newestAsked();
        if (r == null) return false;
        if (accept) ServerActions.tpaAccept(r.player);
        else ServerActions.tpaDeny(r.player);
        return true;
    }
}
