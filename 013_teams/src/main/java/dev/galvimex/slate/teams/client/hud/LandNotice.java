/*
 * Shows a centred banner-style notice naming whose land the player has just walked into. A tick
 * method compares the claim owner under the player, and the dimension, against the last recorded
 * values, and calls say when either changes. say builds the title, subtitle, icon or banner and
 * colour, and starts the animations. Each frame, reserve claims the notice's screen space in
 * LabelStack before other labels are stacked, and render draws the panel and fades it out after
 * the hold time. All state is static and shared; joined and clear reset it so the next tick only
 * records where the player is.
 */
package dev.galvimex.slate.teams.client.hud;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.teams.TeamsConfig;
import dev.galvimex.slate.teams.client.Banners;
import dev.galvimex.slate.teams.client.LandNames;
import dev.galvimex.slate.teams.client.TeamsState;
import dev.galvimex.slate.teams.model.BannerData;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.model.TeamSummary;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;

import org.jetbrains.annotations.Nullable;

final class LandNotice {
    /**
     * Time since the last say before render starts fading the notice out; a repeated say for the
     * same owner refreshes saidAt, so standing in new land keeps it up.
     */
    private static final int HOLD_MS = 3000;
    /**
     * After joined, ticks inside this window only record the owner and dimension, so arriving in a
     * world announces nothing.
     */
    private static final int QUIET_AFTER_JOIN_MS = 2500;

    /**
     * Owner seen on the last tick (null means unclaimed), as opposed to said, the owner last
     * announced.
     */
    private static @Nullable UUID current;
    private static @Nullable UUID said;
    /**
     * While false, the next valid tick records a baseline instead of announcing.
     */
    private static boolean known;
    private static boolean saidAnything;
    private static long quietUntil;
    private static String dimension = "";

    private static class_2561 title = class_2561.method_43473();
    private static @Nullable class_2561 sub;
    private static @Nullable BannerData banner;
    private static boolean server;
    private static boolean personalLand;
    private static int color;
    private static long saidAt;

    /**
     * IN drives the notice's fade and slide, SWAP re-fades the words when one notice replaces
     * another, and WIDTH eases the panel between text widths.
     */
    private static final Anim IN = new Anim(0.0F, 240, Ease.OUT_CUBIC);
    private static final Anim SWAP = new Anim(1.0F, 180, Ease.OUT_CUBIC);
    private static final Anim WIDTH = new Anim(0.0F, 200, Ease.OUT_CUBIC);

    static void joined() {
        known = false;
        quietUntil = Clock.nowMs() + QUIET_AFTER_JOIN_MS;
        IN.snap(0.0F);
        saidAnything = false;
    }

    static void tick() {
        class_310 mc = class_310.method_1551();
        // Without a player, a world or team state, known is reset so the next valid tick takes a
        // baseline instead of announcing stale changes.
        if (mc.field_1724 == null || mc.field_1687 == null || !TeamsState.available()) {
            known = false;
            return;
        }

        String dim = TeamsState.currentDimension();
        TeamsState.Claim claim = TeamsState.claimAt(dim, mc.field_1724.method_31476().field_9181,
                mc.field_1724.method_31476().field_9180);
        UUID owner = claim == null ? null : claim.team();

        // A first tick or one inside the quiet window records the baseline and stays silent.
        if (!known || Clock.nowMs() < quietUntil) {
            known = true;
            dimension = dim;
            current = owner;
            return;
        }

        boolean moved = !dim.equals(dimension);
        dimension = dim;
        // Same owner in the same dimension: nothing to announce.
        if (Objects.equals(owner, current) && !moved) return;

        current = owner;
        if (moved && owner == null) return; // arriving in another dimension's wilderness says nothing
        // current is updated even when the notice is turned off, so turning it back on does not
        // announce old changes.
        if (TeamsConfig.get().landNotice) say(owner);
    }

    private static void say(@Nullable UUID owner) {
        long now = Clock.nowMs();
        // A different place answers over the one still up instead of ducking out first.
        boolean up = saidAnything && now - saidAt < HOLD_MS && IN.target() > 0.0F;
        saidAt = now;
        // Already up for this owner: just keep it up longer.
        if (up && Objects.equals(owner, said)) return;
        said = owner;
        saidAnything = true;

        server = TeamsState.isServerLand(owner);
        personalLand = false;
        // Wilderness leaves color at 0; render draws it in the dim colour instead, because said is
        // null.
        if (owner == null) {
            title = Fonts.heading(class_2561.method_43471("slate_teams.hud.land.wilderness"));
            sub = null;
            banner = null;
            color = 0;
        } else if (server) {
            TeamSummary summary = TeamsState.summary(owner);
            // A server claim with no known or empty name falls back to the generic server-land
            // title.
            String name = summary != null ? summary.name : "";
            title = Fonts.heading(name.isEmpty()
                    ? class_2561.method_43471("slate_teams.hud.land.server_land")
                    : class_2561.method_43470(name));
            sub = class_2561.method_43471("slate_teams.hud.land.server");
            banner = null;
            color = summary != null ? summary.color : 0;
        } else {
            TeamData l = TeamsState.land();
            TeamSummary summary = TeamsState.summary(owner);
            boolean own = TeamsState.isOwn(owner);
            boolean personal = LandNames.isPersonal(owner);
            // Own land is named from the full team data, other land from its summary; if neither
            // exists the generic claimed title is used.
            class_2561 name = own && l != null ? LandNames.of(l) : summary != null ? LandNames.of(summary) : null;
            title = Fonts.heading(name == null || name.getString().isEmpty()
                    ? class_2561.method_43471("slate_teams.hud.land.claimed")
                    : name);
            sub = class_2561.method_43471(own
                    ? (personal ? "slate_teams.hud.land.own_personal" : "slate_teams.hud.land.own")
                    : TeamsState.isAlly(owner) ? "slate_teams.hud.land.ally"
                    : personal ? "slate_teams.hud.land.personal" : "slate_teams.hud.land.other");
            // Personal land never shows a banner, so render falls back to the user icon.
            banner = personal ? null : (own && l != null ? l.banner : summary != null ? summary.banner : null);
            color = own && l != null ? l.color : summary != null ? summary.color : 0;
            personalLand = personal;
        }

        if (up) {
            // The words fade in again instead of flipping there.
            SWAP.snap(0.0F);
            SWAP.set(1.0F);
        } else {
            // A fresh notice shows its words at full strength and jumps WIDTH to the new size,
            // rather than growing from the old one.
            SWAP.snap(1.0F);
            WIDTH.snap(width());
        }
        IN.set(1.0F, 240);
    }

    private static int width() {
        // Left padding 7, icon 16, gap 6, the wider text line, right padding 9; a title 80 px wide
        // with a 60 px subtitle gives 118.
        return 7 + 16 + 6 + Math.max(SlateDraw.width(title), sub == null ? 0 : SlateDraw.width(sub)) + 9;
    }

    static void reserve(class_332 g) {
        if (!saidAnything || IN.get() <= 0.01F) return;
        int w = Math.round(WIDTH.get());
        // 22 px with only a title, 28 px with a subtitle; render uses the same sizes.
        int h = sub == null ? 22 : 28;
        // Reserves the notice's space so other labels stack around it.
        LabelStack.place((g.method_51421() - w) / 2, Math.round(g.method_51443() * 0.15F), w, h, false);
    }

    static void render(class_332 g) {
        if (!saidAnything) return;

        // Checked every frame: once the hold time has passed, IN is sent towards 0 over 320 ms.
        if (Clock.nowMs() - saidAt >= HOLD_MS) IN.set(0.0F, 320);
        float in = IN.get();
        if (in <= 0.01F) return;
        // Re-targeted every frame so the panel follows the width of the current text.
        WIDTH.set(width());

        int w = Math.round(WIDTH.get());
        int h = sub == null ? 22 : 28;
        int sw = g.method_51421();
        int sh = g.method_51443();
        int x = (sw - w) / 2;
        // The panel rests at 15% of screen height and sits up to 8 px lower while fading; at in =
        // 0.5 it is 4 px down.
        int y = Math.round(sh * 0.15F) - Math.round((1.0F - in) * 8.0F);
        float a = class_3532.method_15363(in, 0.0F, 1.0F);
        // The words never drop below 20% of the panel's alpha during a swap: with SWAP at 0 they
        // are drawn at 0.2 × a.
        float words = a * (0.2F + 0.8F * SWAP.get());
        boolean wild = said == null;
        int mark = wild ? HudDraw.dimColor() : HudDraw.readable(color);

        int textX = x + 7 + 16 + 6;
        HudDraw.batch(g, () -> {
            HudDraw.notice(g, x, y, w, h, a);
            // The underline grows with the eased fade, up to w − 12 px wide.
            int line = Math.round((w - 12) * Ease.OUT_CUBIC.apply(a));
            SlateDraw.rect(g, x + (w - line) / 2, y + h - 3, line, 1, Colors.scaleAlpha(mark, a * (wild ? 0.5F : 0.9F)));

            HudDraw.text(g, title, textX, y + (sub == null ? 7 : 5),
                    wild ? HudDraw.textColor() : mark, words);
            if (sub != null) HudDraw.text(g, sub, textX, y + 15, HudDraw.mutedColor(), words);
        });

        int ix = x + 7;
        int iy = y + (h - 16) / 2 - 1;
        if (wild || banner == null) {
            Icons.draw(g, wild ? Icon.WORLD : server ? Icon.SHIELD : personalLand ? Icon.USER : Icon.TEAM, ix, iy, 16,
                    Colors.scaleAlpha(mark, words));
        } else {
            // The banner item scales from 0.6 to 1.0 with the words' alpha, about the centre of
            // the 16 px icon box at (ix + 8, iy + 8).
            float s = 0.6F + 0.4F * words;
            g.method_51448().method_22903();
            g.method_51448().method_46416(ix + 8.0F, iy + 8.0F, 0.0F);
            g.method_51448().method_22905(s, s, 1.0F);
            g.method_51448().method_46416(-8.0F, -8.0F, 0.0F);
            g.method_51427(Banners.stack(banner), 0, 0);
            g.method_51448().method_22909();
        }
    }

    /**
     * Unlike joined, sets no quiet window; clearing saidAnything makes reserve and render draw
     * nothing at once.
     */
    static void clear() {
        known = false;
        saidAnything = false;
        IN.snap(0.0F);
    }

    /**
     * Announces directly, skipping tick's change checks and the config toggle.
     */
    static void demo(@Nullable UUID owner) { say(owner); }

    private LandNotice() {}
}
