package dev.galvimex.slate.menu.client.death;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.LayoutBackground;
import dev.galvimex.slate.core.screen.SlateScreen;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateToasts;
import dev.galvimex.slate.core.widget.popup.Popups;
import dev.galvimex.slate.menu.client.pause.PauseActions;
import dev.galvimex.slate.menu.mixin.ScreenRenderablesAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2338;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3532;
import net.minecraft.class_364;
import net.minecraft.class_4068;
import net.minecraft.class_418;
import net.minecraft.class_424;
import net.minecraft.class_442;
import net.minecraft.class_5244;
import net.minecraft.class_5250;
import net.minecraft.class_5481;
import net.minecraft.class_6379;
import net.minecraft.class_746;

import org.jetbrains.annotations.Nullable;

/** Shared base for the themed death screens:
 * <ul>
 *   <li>The cause message is wrapped, drawn and hit-tested here, so its hover and click styles keep
 *       working.</li>
 *   <li>Arming ({@link #ARM_TICKS}): the exits stay disabled for a moment after death.</li>
 *   <li>A facts line with score, level and, when available, a copyable place link or the
 *       dimension.</li>
 * </ul>
 * In preview mode the respawn and leave actions only close the screen. */
public abstract class DeathScreenBase extends class_418 {
    /** Ticks before the exits accept clicks. */
    public static final int ARM_TICKS = 20;
    /** Line height of the wrapped cause. */
    protected static final int LINE = 10;
    /** Offset of the place link below the facts line when they take two rows. */
    protected static final int FACT_ROW = 12;
    /** Preview: ticks the mock respawn stays busy before the screen closes. */
    private static final int PREVIEW_BUSY_TICKS = 60;
    private static final int SHADE = 0x0e0607;
    private static final int EDGE = 0x420b0d;
    private static final String DOT = " \u00b7 ";

    /** The death message, or null when there is none or it is empty. */
    @Nullable protected final class_2561 cause;
    protected final boolean hardcore;
    protected final boolean preview;
    @Nullable private final class_2338 diedAt;
    @Nullable private final class_2561 dimension;

    /** Backdrop fade-in. */
    protected final Anim veil = new Anim(0.0f, 520, Ease.OUT_CUBIC);
    /** Rise of the title and cause; see {@link #slide()}. */
    protected final Anim rise = new Anim(0.0f, 300, Ease.OUT_CUBIC);

    private final List<class_4068> own = new ArrayList<>();
    private boolean entered;
    private int ticks; // arming gate
    private boolean respawning; // set once a respawn was requested
    private int busyTicks;
    @Nullable private class_339 respawnControl;
    @Nullable private class_339 leaveControl;

    // placed cause block
    private List<class_5481> causeLines = List.of();
    private int causeX;
    private int causeY;
    private int causeW;
    private boolean causeCentred;

    // facts line and place link
    @Nullable private class_2561 said; // score and level, or the dimension
    @Nullable private class_2561 place; // translated coordinates
    @Nullable private String coordinates; // the same, clipboard-ready
    private int saidX;
    private int saidY;
    private int saidW;
    private int dotX;
    private boolean dot;

    protected DeathScreenBase(@Nullable class_2561 cause, boolean hardcore, boolean preview) {
        super(cause, hardcore);
        // Storing null for an empty message lets every later check test only for null.
        this.cause = cause == null || cause.getString().isEmpty() ? null : cause; // an empty message counts as none
        this.hardcore = hardcore;
        this.preview = preview;
        // The position is captured at construction, so it records where the player was when the
        // screen opened rather than after respawn.
        class_746 falling = class_310.method_1551().field_1724; // null outside a world
        this.diedAt = falling == null ? null : falling.method_24515();
        this.dimension = PauseActions.dimension();
    }

    /** A sample mob-kill cause with a hoverable killer name, used for previews. */
    public static class_2561 sampleCause() {
        class_310 client = class_310.method_1551();
        class_2561 victim = client.field_1724 != null
                ? client.field_1724.method_5476()
                : class_2561.method_43470(client.method_1548().method_1676());
        class_2561 hoverUrl = class_2561.method_43471("entity.minecraft.zombie").method_27693("\n")
                .method_10852(class_2561.method_43470("minecraft:zombie").method_27692(class_124.field_1080));
        class_2561 killer = class_2561.method_43471("entity.minecraft.zombie")
                .method_27694(style -> style.method_10949(new class_2568(class_2568.class_5247.field_24342, hoverUrl)));
        return class_2561.method_43469("death.attack.mob", victim, killer);
    }

    @Override
    protected final void method_25426() {
        // Init may run again on resize. Every tracked widget and placed layout is dropped here
        // before build() places them anew.
        own.clear();
        leaveControl = null;
        respawnControl = null;
        causeLines = List.of();
        // Fades start only on the first init. A resize re-runs init and must not restart them.
        if (veil.target() == 0.0f) {
            veil.set(1.0f);
            rise.set(1.0f);
        }
        gatherFacts();
        build();
        if (!entered) { // entrance animation only on the first build
            entered = true;
            int i = 0;
            // Each call returns the next stagger index, so widgets enter one after another in
            // insertion order.
            for (class_4068 r : own) i = SlateScreen.entrance(r, i);
        }
        // Controls rebuilt after arming or mid-respawn get the right active state at once, not
        // only on the next state change.
        sync();
    }

    // --- subclass seams & helpers ---

    protected abstract void build();

    protected abstract void renderContent(class_332 g, int mouseX, int mouseY, float partialTick);

    /** Adds a widget and tracks it for the entrance animation. */
    protected final <T extends class_364 & class_4068 & class_6379> T add(T widget) {
        own.add(widget);
        return method_37063(widget);
    }

    /** The two exits whose activity follows arming and the busy state. */
    protected final void exits(class_339 respawn, class_339 leave) {
        this.respawnControl = respawn;
        this.leaveControl = leave;
    }

    private void sync() {
        // Respawn stays disabled once requested, so a second click cannot send another request.
        // Leave only waits for arming.
        if (respawnControl != null) respawnControl.field_22763 = armed() && !respawning;
        if (leaveControl != null) leaveControl.field_22763 = armed();
    }

    @Override
    protected void method_56131() { /* intentionally empty */ }

    /** Whether the arming delay has passed. */
    public final boolean armed() {
        return ticks >= ARM_TICKS;
    }

    /** Arming progress from 0 to 1, interpolated within the tick when motion is enabled. */
    public final float arming() {
        if (ticks >= ARM_TICKS) return 1.0f;
        // Without motion, or without a client, arming advances in whole ticks.
        float partial = field_22787 != null && Theme.current().motion() > 0.0f
                ? field_22787.method_60646().method_60637(true) : 0.0f;
        // At tick 10 with partial 0.5 this gives 10.5 / 20 = 0.525.
        return class_3532.method_15363((ticks + partial) / ARM_TICKS, 0.0f, 1.0f);
    }

    /** Whether the respawn triggered by this death is still in flight. */
    public final boolean respawning() {
        return respawning;
    }

    protected final class_2561 respawnLabel() {
        return class_2561.method_43471(hardcore ? "deathScreen.spectate" : "deathScreen.respawn");
    }

    protected final Icon respawnIcon() {
        return hardcore ? Icon.SPECTATOR : Icon.REFRESH;
    }

    // --- lifecycle ---

    @Override
    public void method_25393() {
        super.method_25393();
        // The pre-increment makes sync fire exactly once, on the tick arming completes. After that
        // the counter stops at ARM_TICKS.
        if (ticks < ARM_TICKS && ++ticks == ARM_TICKS) sync();
        // Only the preview counts busy ticks. A real respawn leaves the screen when the game
        // replaces it.
        if (preview && respawning && ++busyTicks >= PREVIEW_BUSY_TICKS && field_22787 != null) {
            field_22787.method_1507(null); // preview: the mock respawn is done
        }
    }

    /** Once armed, requests a respawn and marks the screen busy; preview only shows the busy state. */
    protected final void respawn() {
        // Guards against repeat clicks and clicks before arming. respawning is never reset on this
        // screen.
        if (respawning || !armed()) return;
        respawning = true;
        if (!preview && field_22787 != null && field_22787.field_1724 != null) field_22787.field_1724.method_7331();
        sync();
    }

    /** Once armed, lets the draft-report check run before confirming the leave. */
    protected final void leave() {
        if (!armed() || field_22787 == null) return;
        // The report manager may intercept with its own screen. confirmLeave runs only once the
        // player proceeds.
        field_22787.method_44377().method_46552(field_22787, this, this::confirmLeave, true);
    }

    private void confirmLeave() {
        if (field_22787 == null) return;
        if (hardcore) {
            exitToTitle(); // hardcore leaves without asking
            return;
        }
        // The draft-report step may have shown another screen, so this one is reinstated before
        // the confirmation popup opens over it.
        if (field_22787.field_1755 != this) field_22787.method_1507(this);
        // Releases the leave button and clears dragging, so no held press leaks into the popup.
        if (leaveControl != null) leaveControl.method_25406(0.0, 0.0, 0);
        method_25398(false);
        // Cancelling the leave offers respawn instead. respawn() keeps its own arming and
        // duplicate guards.
        LeaveConfirm.show(() -> PauseActions.afterClick(this::exitToTitle), this::respawn);
    }

    /** Disconnects and opens the title screen; in preview just closes. */
    private void exitToTitle() {
        if (field_22787 == null) return;
        if (preview) {
            field_22787.method_1507(null);
            return;
        }
        // The world is disconnected first, then the saving screen shows while it closes, and the
        // title screen follows.
        if (field_22787.field_1687 != null) field_22787.field_1687.method_8525();
        field_22787.method_56134(new class_424(class_2561.method_43471("menu.savingLevel")));
        field_22787.method_1507(new class_442());
    }

    @Override
    public boolean method_25422() {
        return preview; // only the preview closes on Escape
    }

    /** Closes the preview; a real death screen stays open. */
    @Override
    public void method_25419() {
        if (preview && field_22787 != null) field_22787.method_1507(null);
    }

    /** Narrates the title followed by the cause. */
    @Override
    public class_2561 method_25435() {
        return cause == null ? method_25440() : class_5244.method_37111(method_25440(), cause);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        class_2583 where = causeStyleAt(mouseX, mouseY); // a clicked URL in the cause opens
        // Only OPEN_URL clicks are handled here and the click is not consumed. Other click actions
        // in the cause are ignored.
        if (where != null && where.method_10970() != null
                && where.method_10970().method_10845() == class_2558.class_2559.field_11749) {
            method_25430(where);
            return false;
        }
        // Children are dispatched by hand so any child may take the click. A left click also
        // starts dragging.
        for (class_364 child : method_25396()) {
            if (child.method_25402(mouseX, mouseY, button)) {
                method_25395(child);
                if (button == 0) method_25398(true);
                return true;
            }
        }
        return false;
    }

    // --- rendering ---

    @Override
    public final void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        // while a popup is open the screen underneath sees no mouse
        final boolean covered = Popups.any();
        // -9999 is far off any widget, so nothing underneath reports hover while a popup covers
        // it.
        final int mx = covered ? -9999 : mouseX;
        final int my = covered ? -9999 : mouseY;
        if (!LayoutBackground.render(this, g, partialTick, this.field_49509)) {
            // With no world loaded nothing sits behind the screen, so it first fills with the
            // theme background.
            if (field_22787 != null && field_22787.field_1687 == null) {
                g.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF000000 | Theme.current().bg());
            }
            method_25420(g, mx, my, partialTick);
        }

        // Renderables are drawn through the accessor, so they paint before renderContent and the
        // subclass can draw on top.
        for (class_4068 renderable : ((ScreenRenderablesAccessor) this).slate_menu$renderables()) {
            renderable.method_25394(g, mx, my, partialTick);
        }
        renderContent(g, mx, my, partialTick);
        if (!covered) {
            class_2583 where = causeStyleAt(mx, my); // hover tooltips from the cause text
            if (where != null) g.method_51441(this.field_22793, where, mx, my);
        }
    }

    // --- staging primitives ---

    /** Draws text unless it is nearly transparent. */
    protected final void text(class_332 g, class_5481 text, int x, int y, int color, boolean shadow) {
        if (color >>> 24 < 4) return;
        g.method_51430(this.field_22793, text, x, y, color, shadow);
    }

    /** Downward offset of the rise animation, up to 6 pixels. */
    protected final int slide() {
        // rise at 0 gives 6 pixels, at 0.5 gives 3, and at 1 gives 0.
        return Math.round((1.0f - rise.get()) * 6.0f);
    }

    /** Full-screen dark tint, its alpha scaled by {@code amount}. */
    protected final void shade(class_332 g, float amount, int alpha) {
        if (amount <= 0.01f) return;
        g.method_25294(0, 0, this.field_22789, this.field_22790, Colors.withAlpha(SHADE, Math.round(alpha * amount)));
    }

    /** Dark-red gradients fading inward from all four edges. */
    protected final void edges(class_332 g, float amount) {
        if (amount <= 0.01f) return;
        int strong = Colors.withAlpha(EDGE, Math.round(196.0f * amount));
        int soft = Colors.withAlpha(EDGE, Math.round(122.0f * amount));
        int clear = Colors.withAlpha(EDGE, 0);
        // Edge bands are a third of the height and a sixth of the width, never thinner than 8
        // pixels.
        int vh = Math.max(8, this.field_22790 / 3);
        int hw = Math.max(8, this.field_22789 / 6);
        SlateDraw.vgradient(g, 0, 0, this.field_22789, vh, strong, clear);
        SlateDraw.vgradient(g, 0, this.field_22790 - vh, this.field_22789, vh, clear, strong);
        SlateDraw.hgradient(g, 0, 0, hw, this.field_22790, soft, clear);
        SlateDraw.hgradient(g, this.field_22789 - hw, 0, hw, this.field_22790, clear, soft);
    }

    /** Vanilla-style red gradient overlay, faded by {@code amount}. */
    protected final void vanillaVeil(class_332 g, float amount) {
        if (amount <= 0.01f) return;
        g.method_25296(0, 0, this.field_22789, this.field_22790,
                Colors.scaleAlpha(0x60500000, amount), Colors.scaleAlpha(0xA0803030, amount));
    }

    /** Wrap the cause to {@code width}, keeping at most {@code maxLines} lines. */
    protected final List<class_5481> wrapCause(int width, int maxLines) {
        if (cause == null || maxLines <= 0) return List.of();
        // Wrapping never goes narrower than 40 pixels, so a tiny width still yields readable
        // lines.
        List<class_5481> lines = this.field_22793.method_1728(cause, Math.max(40, width));
        return lines.size() <= maxLines ? lines : lines.subList(0, maxLines);
    }

    protected final void placeCause(List<class_5481> lines, int x, int y, int w, boolean centred) {
        this.causeLines = lines;
        this.causeX = x;
        this.causeY = y;
        this.causeW = w;
        this.causeCentred = centred;
    }

    private int causeLeft(class_5481 line) {
        return causeCentred ? causeX + (causeW - this.field_22793.method_30880(line)) / 2 : causeX;
    }

    /** Paints the placed lines {@code dy} below their anchor. */
    protected final void drawCause(class_332 g, int dy, int color, boolean shadow) {
        int y = causeY + dy;
        for (class_5481 line : causeLines) {
            text(g, line, causeLeft(line), y, color, shadow);
            y += LINE;
        }
    }

    /** The text style of the placed cause under the mouse, or null. Row geometry matches
     * {@link #drawCause} without its offset. */
    @Nullable
    private class_2583 causeStyleAt(double mouseX, double mouseY) {
        // Rows are LINE tall, but only the first 9 pixels count as text. Points in the gap below a
        // row hit nothing.
        if (causeLines.isEmpty() || mouseY < causeY) return null;
        int row = (int) ((mouseY - causeY) / LINE);
        if (row >= causeLines.size() || mouseY - causeY - row * LINE >= 9.0) {
            return null; // the gap between cause rows
        }
        class_5481 line = causeLines.get(row);
        int left = causeLeft(line);
        if (mouseX < left || mouseX > left + this.field_22793.method_30880(line)) return null;
        // mouseX is floored to a column relative to the line start before the style lookup.
        return this.field_22793.method_27527().method_30876(line, class_3532.method_15357(mouseX - left));
    }

    // --- the facts line & the place link ---

    private void gatherFacts() {
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        Theme theme = Theme.current();
        class_5250 words = class_2561.method_43473();
        boolean any = false;
        if (player != null) {
            // score number in yellow on vanilla, the theme's text colour otherwise
            class_2583 points = theme.isVanilla()
                    ? class_2583.field_24360.method_10977(class_124.field_1054)
                    : class_2583.field_24360.method_36139(theme.palette().text() & 0xFFFFFF);
            words.method_10852(class_2561.method_43469("deathScreen.score.value",
                    class_2561.method_43470(Integer.toString(player.method_7272())).method_27696(points)));
            if (player.field_7520 > 0) {
                words.method_27693(DOT).method_10852(
                        class_2561.method_43469("slate_menu.pause.level", player.field_7520));
            }
            any = true;
        }
        // When the debug-info reduction flag is on, coordinates are left out, and the dimension
        // then stands in on the facts line.
        if (diedAt != null && !client.method_1555()) {
            place = class_2561.method_43469("chat.coordinates",
                    diedAt.method_10263(), diedAt.method_10264(), diedAt.method_10260());
            // A plain "x y z" string is kept separately because the translated place is not meant
            // for the clipboard.
            coordinates = diedAt.method_10263() + " " + diedAt.method_10264() + " " + diedAt.method_10260();
        } else {
            place = null;
            coordinates = null;
            if (dimension != null) { // without a place, the dimension joins the facts line
                if (any) words.method_27693(DOT);
                words.method_10852(dimension);
                any = true;
            }
        }
        said = any ? words : null;
    }

    /** The place, with the dimension appended when it fits in {@code w}. */
    @Nullable
    private class_2561 placeWords(int w) {
        if (place == null) return null;
        if (dimension == null) return place;
        class_2561 full = class_2561.method_43473().method_10852(place).method_27693(DOT).method_10852(dimension);
        // Falls back to the bare place when the dimension would overflow the width.
        return WhereLink.width(this.field_22793, full) <= w ? full : place;
    }

    /** Rows the facts block occupies at {@code w}: one when the line and place fit together, else two. */
    protected final int factRows(int w) {
        class_2561 linked = placeWords(w);
        if (said == null && linked == null) return 0;
        if (said == null || linked == null) return 1;
        // One row needs the facts text, the dot separator and the link to fit together within w.
        int joined = this.field_22793.method_27525(said) + this.field_22793.method_1727(DOT)
                + WhereLink.width(this.field_22793, linked);
        return joined <= w ? 1 : 2;
    }

    /** Lays out the facts line and adds the place link, centred or left-aligned in (x, y, w). */
    protected final void placeFacts(int x, int y, int w, boolean centred) {
        class_2561 linked = placeWords(w);
        // Both widths are capped at w, so a long line never pushes centring negative.
        int placeW = linked == null ? 0 : Math.min(w, WhereLink.width(this.field_22793, linked));
        int dotW = this.field_22793.method_1727(DOT);
        this.saidW = said == null ? 0 : Math.min(w, this.field_22793.method_27525(said));
        this.saidY = y;
        this.dot = false;

        int placeX = x;
        int placeY = y;
        if (said != null && linked != null && factRows(w) == 1) {
            this.saidX = centred ? x + (w - saidW - dotW - placeW) / 2 : x;
            this.dotX = saidX + saidW;
            this.dot = true;
            placeX = dotX + dotW;
        } else {
            this.saidX = centred ? x + (w - saidW) / 2 : x;
            if (linked != null) {
                placeX = centred ? x + (w - placeW) / 2 : x;
                // When two rows are used the link drops FACT_ROW below the facts line. With the
                // link alone it stays on the first row.
                if (said != null) placeY = y + FACT_ROW;
            }
        }
        // The link is added as a widget during build, so it joins the entrance animation. It is
        // nudged up 1 pixel to line up with the text baseline.
        if (linked != null) add(new WhereLink(placeX, placeY - 1, placeW, linked, this::copyPlace));
    }

    /** Paints the facts line {@code dy} below its anchor. */
    protected final void drawFacts(class_332 g, int dy, float alpha, boolean shadow) {
        if (said == null) return;
        Theme theme = Theme.current();
        int color = Colors.scaleAlpha(theme.isVanilla() ? 0xFFC8C8C8 : theme.palette().textMuted(), alpha);
        if (color >>> 24 < 4) return;
        // The facts line is truncated to the width measured in placeFacts, so it never runs under
        // the link.
        g.method_51430(this.field_22793, SlateDraw.truncate(said, saidW), saidX, saidY + dy, color, shadow);
        if (dot) g.method_51433(this.field_22793, DOT, dotX, saidY + dy, color, shadow);
    }

    private void copyPlace() {
        if (coordinates == null || field_22787 == null) return;
        field_22787.field_1774.method_1455(coordinates);
        SlateToasts.show(class_2561.method_43471("slate.copied"), class_2561.method_43470(coordinates), Icon.COPY);
    }
}
