package dev.galvimex.slate.teams.client.ui.kit;

import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateTooltips;
import dev.galvimex.slate.core.widget.SlateWidget;
import dev.galvimex.slate.teams.model.TeamData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1074;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_332;
import net.minecraft.class_5250;
import net.minecraft.class_6381;
import net.minecraft.class_6382;
import net.minecraft.class_8016;
import net.minecraft.class_8023;

/**
 * A widget that draws a team's recent log newest-first, each line reading like a sentence:
 * a small coloured sign badge in one lane then the line flush left, with its age right-aligned.
 * Hovering a row shows the full date in a tooltip.
 *
 * <p>When the feed is first drawn while entering, its rows fade and slide in one after another,
 * the newest first. A faint line runs down the badge lane to join the rows.
 */
public class ActivityFeed extends SlateWidget {
    /**
     * Height of one log row in pixels. The badge circle is centred 6 below a row's top and the
     * text sits 3 below it, so both fit inside 14.
     */
    public static final int ROW = 14;

    /** The log itself, newest first. */
    private final List<TeamData.LogEntry> entries = new ArrayList<>();

    /** Whether {@link #draw} has seen the feed yet, the one-shot I start the first-paint cascade from. */
    private boolean seen;
    /** True from the first paint until the last row has settled on its real slot. */
    private boolean cascade;
    /** When the feed first painted, the clock the cascade is reckoned from. 0 until then. */
    private long shownAtMs;

    /**
     * @param x the feed's left edge
     * @param y the top edge
     * @param width the width to lay the entries out to
     * @param log the entries, oldest first
     */
    public ActivityFeed(int x, int y, int width, List<TeamData.LogEntry> log) {
        // Height is one row per entry, floored at one row so an empty log still has room for the
        // placeholder line.
        super(x, y, width, Math.max(ROW, log.size() * ROW), TeamsText.t("overview.activity"));
        // Take the log reversed, so position 0 is the newest entry. An empty log still sizes to one row.
        for (int i = log.size() - 1; i >= 0; i--) entries.add(log.get(i));
        // The feed is display only.
        this.field_22763 = false;
    }

    /** A log has nothing to press, so a click passes straight through. */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Returning false lets the click reach whatever lies beneath the feed.
        return false;
    }

    @Override
    public class_8016 method_48205(class_8023 event) {
        // Returning no focus path keeps keyboard navigation from stopping on a display-only
        // widget.
        return null;
    }

    /**
     * Each log type wears its own icon, so the eye tells a join from a chapter without reading.
     *
     * @param type the log entry's type ({@code "level"}, {@code "quest"}, ...)
     * @return the sign for that type, or the plain dot for a type I do not know
     */
    private static Icon sign(String type) {
        return switch (type) {
            case "created" -> Icon.SPARKLE;
            case "joined" -> Icon.INVITE;
            case "left" -> Icon.EXIT;
            case "kicked" -> Icon.BLOCKED;
            case "promoted" -> Icon.ARROW_UP;
            case "demoted" -> Icon.ARROW_DOWN;
            case "transferred" -> Icon.CROWN;
            case "ally", "unally" -> Icon.SHIELD;
            case "claimed", "unclaimed" -> Icon.MAP;
            case "expired" -> Icon.CLOCK;
            case "home" -> Icon.HOME;
            case "waypoint" -> Icon.PIN;
            case "quest" -> Icon.QUEST;
            case "chapter" -> Icon.TROPHY;
            case "level" -> Icon.STAR_FILLED;
            case "renamed" -> Icon.EDIT;
            default -> Icon.DOT;
        };
    }

    /**
     * Each type wears its own tone too, so a level-up reads warm and a departure reads red at a
     * glance; a colour-blind reader still has the icon and the words to go on.
     *
     * @param type the log entry's type
     * @param palette the theme palette to read the tones from
     * @return the tone for that type, or the muted grey for a type I do not know
     */
    private static int tone(String type, Palette palette) {
        return switch (type) {
            case "joined", "created", "ally" -> palette.success();
            case "kicked", "left", "expired", "unclaimed", "unally" -> palette.danger();
            case "level", "chapter", "quest", "transferred" -> palette.warning();
            default -> palette.textMuted();
        };
    }

    /**
     * Builds the line as words: localised templates take the actor and the subject as their two
     * arguments, so translators can reorder the parts. Missing keys fall back to
     * {@link TeamsText#log}.
     *
     * @param entry the log entry
     * @param strong the RGB colour the actor and subject are drawn in
     * @return the line composed from the entry's parts
     */
    private static class_2561 words(TeamData.LogEntry entry, int strong) {
        // Only the RGB bits are kept, because a style colour carries no alpha.
        class_2583 dim = class_2583.field_24360.method_36139(strong & 0xFFFFFF);
        // Null parts become empty strings so the template still has both arguments.
        String actor = entry.actorName == null ? "" : entry.actorName;
        String subject = entry.subject == null ? "" : entry.subject;
        String key = "slate_teams.log." + entry.type;
        // The translation key must exist before the parts are built. Otherwise the untranslated
        // key would show as the line.
        if (!class_1074.method_4663(key)) return TeamsText.log(entry);
        class_5250 who = class_2561.method_43470(actor).method_27696(dim);
        class_5250 what = class_2561.method_43470(subject).method_27696(dim);
        return class_2561.method_43469(key, who, what);
    }

    /**
     * Draws the feed with dark-theme colors. An empty log draws a dim placeholder instead.
     *
     * @param graphics the GUI graphics to draw with
     * @param mouseX the cursor X in screen pixels
     * @param mouseY the cursor Y in screen pixels
     * @param partialTick the frame's partial tick (unused)
     */
    @Override
    protected void renderDark(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        draw(graphics, mouseX, mouseY, false);
    }

    /**
     * The same rows for the vanilla theme, with fixed vanilla colors.
     */
    @Override
    protected void renderVanilla(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        draw(graphics, mouseX, mouseY, true);
    }

    /**
     * The two drawings share the work so they cannot drift, so the choice arrives as {@code van}.
     *
     * @param graphics the GUI graphics to draw with
     * @param mouseX the cursor X in screen pixels
     * @param mouseY the cursor Y in screen pixels
     * @param van whether to draw the vanilla-theme colors rather than the dark theme
     */
    private void draw(class_332 graphics, int mouseX, int mouseY, boolean van) {
        float alpha = effectiveAlpha();
        // On the first frame, decide once whether the rows cascade in: only while entering and
        // only when the theme allows motion.
        if (!seen) {
            seen = true;
            cascade = isEntering() && Theme.current().motion() > 0.0F;
        }
        // The one-shot decision above runs even on an invisible frame, so a feed that fades in
        // from zero still remembers it was entering.
        if (alpha <= 0.004F) return;
        // The cascade clock starts on the first visible frame, not the first call, so rows do not
        // finish before anyone sees them.
        if (shownAtMs == 0L) shownAtMs = Clock.nowMs();
        Palette palette = Theme.current().palette();
        int x = method_46426();
        int y = method_46427() + enterOffset();
        int width = method_25368();
        if (entries.isEmpty()) {
            TeamsDraw.text(graphics, TeamsText.t("overview.activity.empty"), x + 2, y + 3, palette.textDim(), alpha);
            return;
        }
        // A faint line down the badge lane joins the rows.
        int laneX = x + 6;
        // The lane runs from the first badge centre to the last, spanning (n-1) rows. With one
        // entry its length is 0.
        SlateDraw.vline(graphics, laneX, y + 6, (entries.size() - 1) * ROW, Colors.scaleAlpha(van ? 0x60FFFFFF : palette.border(), alpha));
        boolean over = graphics.method_58135(mouseX, mouseY);
        // Floored at 0.01 so the division below can never be by zero when motion is off. In that
        // case the cascade was never enabled anyway.
        float motion = Math.max(0.01F, Theme.current().motion());
        for (int i = 0; i < entries.size(); i++) {
            int rowY = y + i * ROW;
            float rowAlpha = alpha;
            int slide = 0;
            if (cascade) {
                // Each row starts 26ms (scaled by motion) after the one above, capped at row 14,
                // then fades in and slides a few pixels into place over 200ms.
                float t = (Clock.nowMs() - shownAtMs - Math.min(i, 14) * 26.0F * motion) / (200.0F * motion);
                // A row whose turn has not come yet is skipped entirely, so neither its badge nor
                // its tooltip is drawn.
                if (t <= 0.0F) continue;
                float eased = Ease.OUT_CUBIC.apply(Math.min(1.0F, t));
                rowAlpha = alpha * eased;
                slide = Math.round((1.0F - eased) * 5.0F);
                // The cascade only ends once the last row has fully arrived. Earlier rows start
                // sooner, so by then every row has settled and later frames draw without the
                // per-row timing.
                if (i == entries.size() - 1 && t >= 1.0F) cascade = false;
            }
            TeamData.LogEntry entry = entries.get(i);
            int tone = tone(entry.type, palette);
            // The filled spot sits in the lane, ringed in its own tone, and carries the sign in the
            // same tone so the two read as one mark.
            SlateDraw.pixelCircle(graphics, laneX, rowY + 6, 5, Colors.scaleAlpha(van ? 0xFF202020 : palette.bg2(), rowAlpha));
            SlateDraw.pixelRing(graphics, laneX, rowY + 6, 5, Colors.scaleAlpha(Colors.withAlpha(tone, 176), rowAlpha));
            Icons.draw(graphics, sign(entry.type), x + 2, rowY + 2, 8, Colors.scaleAlpha(tone, rowAlpha));

            class_2561 when = TeamsText.agoShort(entry.at);
            int whenW = SlateDraw.width(when);
            class_2561 words = words(entry, van ? 0xFFFFFF : palette.text());
            // Text room is the width minus the 18px badge lane, the age's width and an 8px gap
            // before the age. Worked example: width 200 with a 20px age leaves 154px.
            int room = width - 18 - whenW - 8;
            TeamsDraw.textFit(graphics, words, x + 18 + slide, rowY + 3, room, palette.textMuted(), rowAlpha);
            // The age is right-aligned against the widget's right edge.
            TeamsDraw.text(graphics, when, x + width - whenW - 2, rowY + 3, palette.textDim(), rowAlpha);

            // Hovering a settled row shows its line and full date as a tooltip.
            if (over && mouseX >= x && mouseX < x + width && mouseY >= rowY && mouseY < rowY + ROW && rowAlpha > 0.9F) {
                List<class_2561> lines = new ArrayList<>();
                lines.add(words(entry, 0xFFFFFF));
                lines.add(class_2561.method_43470(TeamsText.dateTime(entry.at)).method_27692(class_124.field_1080));
                SlateTooltips.request(lines, this);
            }
        }
    }

    /** Narrates the feed's title. */
    @Override
    protected void method_47399(class_6382 out) {
        // Only the title is narrated, not the entries.
        out.method_37034(class_6381.field_33788, method_25369());
    }
}
