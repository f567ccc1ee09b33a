/*
 * Builds and paints the team overview page of the camp screen. On build the panel reference is
 * cleared, the base page lays out the stage, and panel() creates a scroll panel that fill() stacks
 * top to bottom: caption, action row, figure cards, join requests and activity feed. fill() tracks
 * a running y offset and sets the content height from it. stateChanged refills that panel in place
 * and keeps the scroll position when both a panel and a team exist; otherwise it rebuilds the
 * page. Each frame, overlay paints the name, motto, level row and xp bar over the stage, faded and
 * raised by the title animation that build starts towards 1.
 */
package dev.galvimex.slate.teams.client.overhaul;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateContextMenu;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.core.widget.SlateSeparator;
import dev.galvimex.slate.core.widget.SlateTooltips;
import dev.galvimex.slate.core.widget.popup.MenuPopup;
import dev.galvimex.slate.teams.client.TeamActions;
import dev.galvimex.slate.teams.client.ui.kit.ActivityFeed;
import dev.galvimex.slate.teams.client.ui.kit.PaintedCard;
import dev.galvimex.slate.teams.client.ui.kit.TeamsDraw;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;
import dev.galvimex.slate.teams.client.ui.kit.TeamsView;
import dev.galvimex.slate.teams.model.Permission;
import dev.galvimex.slate.teams.model.ServerInfo;
import dev.galvimex.slate.teams.model.TeamData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

import org.jetbrains.annotations.Nullable;

/**
 * The team overview page: the camp scene with the team's name, motto and level
 * drawn over it, and below it a panel with the action row, four figures,
 * pending join requests and the activity feed.
 */
final class TeamCampPage extends CampPage {
    /**
     * Scroll panel holding the page content. It is null until panel() runs and is reset at every
     * build, so stateChanged only refills a panel made by the current build.
     */
    private @Nullable SlateScrollPanel panel;
    /** 0-1 fade/rise of the text drawn over the stage. */
    private final Anim title = new Anim(0f, 620, Ease.OUT_CUBIC);

    TeamCampPage(OverhaulTeamsScreen screen) {
        super(screen, "overview", Icon.TEAM);
    }

    /**
     * Tab badge count. Without a team it is the number of pending invitations; with one it is the
     * number of join requests, but only for members who may invite, otherwise 0.
     */
    public int badge() {
        TeamData t = TeamsView.team();
        if (t == null) return TeamsView.invites().size();
        return TeamsView.may(Permission.INVITE) ? t.requests.size() : 0;
    }

    @Override
    protected CampScene.View framing() {
        return CampScene.View.CAMP;
    }

    @Override
    protected void picked(CampScene.Person who) {
        // A lone camper opens the found-team dialog; anyone else is shown in Members.
        if (who.kind() == CampScene.Kind.ALONE) {
            flows().dialogs().foundTeam();
            return;
        }
        screen.roster().choose(who.id());
        screen.go("members");
    }

    @Override
    public void build(SidebarScreen s, Rect area) {
        // Cleared before super.build so a panel left over from an earlier build is never refilled
        // if this build creates none.
        panel = null;
        screen.headerInset(0);
        super.build(s, area);
        // Starts the title animation towards 1, so the overlay text fades and rises in after every
        // build.
        title.set(1f);
    }

    @Override
    protected void panel(SidebarScreen s, Rect area, TeamData team) {
        // The panel takes the whole area the base page hands over and is filled straight away.
        panel = s.addPageWidget(new SlateScrollPanel(area.x(), area.y(), area.w(), area.h()));
        fill(team);
    }

    @Override
    public void stateChanged() {
        TeamData t = TeamsView.team();
        if (panel != null && t != null) {
            populate(); // the stage follows the roster
            // Read before clear(), because the refill rebuilds the content that snapScroll then
            // restores this position over.
            double at = panel.scrollAmount();
            panel.clear();
            fill(t);
            panel.snapScroll(at); // keep the scroll position across the refill
        } else {
            super.stateChanged(); // no panel or no team: rebuild the page
        }
    }

    private void fill(TeamData t) {
        // Local copy of the field so the null check holds for the rest of the method.
        SlateScrollPanel panel = this.panel;
        if (panel == null) return;
        int w = panel.innerWidth();
        ServerInfo info = TeamsView.info();
        int y = 0;

        // The caption: privacy and founding credit.
        panel.add(caption(t, w), 0, y + 1);
        // The caption is 12 high and drawn at y + 1, so advancing 15 leaves a small gap below it.
        y += 15;

        // The four-button action row.
        int gap = 4;
        // The gaps are taken off before dividing; with w = 301, bw = (301 - 12) / 4 = 72, and the
        // invite button gets 301 - 3 * 76 = 73, which absorbs the division remainder.
        int bw = (w - gap * 3) / 4;
        panel.add(new SlateButton(0, 0, bw, TeamsText.t("overview.chat"),
                        () -> flows().teamChat())
                .icon(Icon.CHAT).tip(TeamsText.t("overview.chat.desc")), 0, y);
        SlateButton stash = new SlateButton(0, 0, bw, TeamsText.t("overview.stash"),
                () -> flows().stash()).icon(Icon.BACKUP);
        // The stash button is disabled when the server info reports the stash off, and its tooltip
        // then explains why.
        stash.tip(TeamsText.t(info.stash ? "overview.stash.desc" : "overview.stash.off"))
                .enabled(info.stash);
        panel.add(stash, bw + gap, y);
        // Home needs the button itself to anchor its menu (teleport / set / clear).
        SlateButton home = new SlateButton(0, 0, bw, TeamsText.t("overview.home"), null)
                .icon(Icon.HOME);
        // The press handler is set after construction because it needs the home button itself as
        // the menu anchor.
        home.onPress(() -> home(t, home));
        home.tip(TeamsText.t(t.home == null ? "overview.home.none" : "overview.home.desc"));
        panel.add(home, (bw + gap) * 2, y);
        boolean mayInvite = TeamsView.may(Permission.INVITE);
        SlateButton invite = new SlateButton(0, 0, w - (bw + gap) * 3,
                TeamsText.t("overview.invite"), () -> flows().dialogs().invite())
                .icon(Icon.INVITE).variant(SlateButton.Variant.PRIMARY);
        // Without the invite permission, the tooltip names the lowest rank that holds it.
        invite.tip(TeamsText.t(mayInvite ? "overview.invite.desc" : "members.invite.rank",
                TeamsText.rank(Permission.INVITE.min()))).enabled(mayInvite);
        panel.add(invite, (bw + gap) * 3, y);
        y += 24;

        // The four figures: online members, claimed land, quests and allies,
        // in one row of four or two rows of two.
        int across = (w - 3 * gap) / 4 >= 62 ? 4 : 2;
        // Two columns at w = 259 give tw = (259 - 4) / 2 = 127.
        int tw = (w - gap * (across - 1)) / across;
        List<PaintedCard> figures = List.of(
                figure(tw, Icon.FRIENDS, TeamsView.onlineCount(t), " / " + t.members.size(),
                        TeamsText.t("overview.online"), TeamsText.t("overview.online.desc"),
                        () -> screen.go("members")),
                figure(tw, Icon.MAP, TeamsView.held(), " / " + info.maxClaims,
                        TeamsText.t("overview.land"), TeamsText.t("overview.land.desc"),
                        () -> screen.go("land")),
                figure(tw, Icon.QUEST, (int) Math.min(Integer.MAX_VALUE, t.counter("quests")), "",
                        TeamsText.t("overview.quests"), TeamsText.t("overview.quests.desc"), null),
                figure(tw, Icon.SHIELD, t.allies.size(), "",
                        TeamsText.t("overview.allies"), TeamsText.t("overview.allies.desc"),
                        () -> screen.go("allies")));
        for (int i = 0; i < figures.size(); i++) {
            PaintedCard f = figures.get(i);
            // Stretch the last card of a row to meet the panel's right edge so
            // the row never leaves an unpainted strip.
            if (i % across == across - 1) f.method_25358(w - (tw + gap) * (across - 1));
            // Card i goes to column i % across and row i / across, with rows 32 apart: a 28-high
            // card plus a 4 gap.
            panel.add(f, (i % across) * (tw + gap), y + (i / across) * 32);
        }
        // 4 / across is the row count: one row of four advances 32, two rows of two advance 64.
        y += 32 * (4 / across);

        // The request list is shown under the same condition the badge uses: the invite permission
        // and at least one request.
        if (mayInvite && !t.requests.isEmpty()) {
            panel.add(new SlateSeparator(0, 0, w,
                    TeamsText.t("overview.requests", t.requests.size())), 0, y);
            y += 14;
            for (TeamData.Request r : t.requests) {
                panel.add(request(r, w), 0, y);
                // Each request card is 24 high, followed by a 4 gap.
                y += 28;
            }
            y += 2;
        }

        panel.add(new SlateSeparator(0, 0, w, TeamsText.t("overview.activity")), 0, y);
        y += 14;
        ActivityFeed feed = new ActivityFeed(0, 0, w, t.log);
        panel.add(feed, 0, y);
        // The content height ends 4 below the feed's own height, so the whole feed can be scrolled
        // into view.
        panel.setContentHeight(y + feed.method_25364() + 4);
    }

    /** Privacy chip followed by the team's age and, if known, its owner. */
    private static PaintedCard caption(TeamData t, int w) {
        TeamData.Member owner = t.owner();
        // Built once outside the painter, so the same text serves both the painted line and the
        // narration.
        class_2561 founded = owner == null
                ? TeamsText.t("overview.founded", TeamsText.ago(t.createdAt))
                : TeamsText.t("overview.founded.owner", TeamsText.ago(t.createdAt), owner.name);
        return new PaintedCard(w, 12, (g, f) -> {
            Palette p = Theme.current().palette();
            class_2561 privacy = TeamsText.privacy(t.privacy);
            // chip returns the width it drew. The tooltip covers only the chip, and the founded
            // line starts 6 past it within the remaining width.
            int chip = TeamsDraw.chip(g, privacy, f.x(), f.y(), p.textMuted(), f.alpha());
            f.tip(0, 0, chip, 12, TeamsText.privacyHint(t.privacy));
            TeamsDraw.textFit(g, founded, f.x() + chip + 6, f.y() + 2,
                    f.w() - chip - 6, TeamsDraw.caption(), f.alpha());
        }).bare().narrate(founded);
    }

    /** One figure card: a number over its label, clickable when given an action. */
    private static PaintedCard figure(int w, Icon icon, int value, String suffix,
                                      class_2561 label, class_2561 tip, @Nullable Runnable onClick) {
        PaintedCard card = new PaintedCard(w, 28, (g, f) -> {
            Theme th = Theme.current();
            Palette p = th.palette();
            float a = f.alpha();
            // The number counts up with the card's grow animation.
            class_2561 number = Fonts.heading(Math.round(value * f.grow()) + suffix);
            // Truncated 18 short of the card width, which leaves room for the 8-wide icon drawn 13
            // from the right edge. The vanilla theme draws white with a shadow; other themes use
            // the palette text colour without one.
            g.method_51430(SlateDraw.font(), SlateDraw.truncate(number, f.w() - 18),
                    f.x() + 5, f.y() + 4, Colors.scaleAlpha(th.isVanilla() ? 0xFFFFFFFF : p.text(), a),
                    th.isVanilla());
            TeamsDraw.textFit(g, label, f.x() + 5, f.y() + 16, f.w() - 8, p.textDim(), a);
            // The icon colour blends from dim to the accent as the card's hover value rises.
            Icons.draw(g, icon, f.x() + f.w() - 13, f.y() + 4, 8,
                    Colors.scaleAlpha(Colors.lerp(p.textDim(), th.accentInk(), f.hover()), a));
            f.tip(0, 0, f.w(), f.h(), tip);
        }).narrate(label);
        // Only cards with an action respond to clicks; the quests card has none.
        if (onClick != null) card.onClick(onClick);
        else card.flat(); // no action: drawn flat
        return card;
    }

    /** Without the home permission this teleports directly; otherwise it opens a go / set / clear menu. */
    private void home(TeamData t, SlateButton anchor) {
        ServerInfo info = TeamsView.info();
        // Without the home permission no menu opens: with no home set, TeamActions.goHome() is
        // called directly; with one, the call goes through flows().goHome().
        if (!TeamsView.may(Permission.HOME)) {
            if (t.home == null) TeamActions.goHome(); else flows().goHome();
            return;
        }
        List<MenuPopup.Item> items = new ArrayList<>();
        // Teleport is offered only when a home exists and the server allows it; otherwise a
        // disabled row shows which of the two is missing.
        if (t.home != null && info.homeTeleport) {
            items.add(MenuPopup.Item.of(TeamsText.t("overview.home.go"), Icon.HOME,
                    () -> flows().goHome()));
        } else {
            items.add(MenuPopup.Item.disabled(
                    TeamsText.t(t.home == null ? "overview.home.none" : "overview.home.off"),
                    Icon.HOME));
        }
        items.add(MenuPopup.Item.sep());
        items.add(MenuPopup.Item.of(TeamsText.t("action.set_home"), Icon.PIN, () -> flows().setHome()));
        // Clearing is offered only when there is a home to clear.
        if (t.home != null) {
            items.add(MenuPopup.Item.danger(TeamsText.t("action.clear_home"), Icon.TRASH, () -> flows().clearHome()));
        }
        // The menu opens at the button's left edge, 1 pixel below its bottom.
        SlateContextMenu.open(anchor.method_46426(), anchor.method_46427() + anchor.method_25364() + 1, items);
    }

    /** A join request, with accept and deny buttons beside it. */
    private static PaintedCard request(TeamData.Request r, int w) {
        PaintedCard card = new PaintedCard(w, 24, (g, f) -> {
            Palette p = Theme.current().palette();
            TeamsDraw.head(g, r.player, r.playerName, f.x() + 5, f.y() + 4, 16, null, f.alpha());
            int tx = f.x() + 27;
            // 27 covers the 16-pixel head and its margins, and 118 is kept free for the buttons.
            // The name gets this room, and the age text gets what the name leaves after a 6 gap.
            int room = f.w() - 27 - 118;
            int used = TeamsDraw.textFit(g, class_2561.method_43470(r.playerName),
                    tx, f.y() + 8, room, Theme.current().isVanilla() ? 0xFFFFFFFF : p.text(), f.alpha());
            TeamsDraw.textFit(g, TeamsText.t("overview.asked", TeamsText.ago(r.at)),
                    tx + used + 6, f.y() + 8, room - used - 6, p.textDim(), f.alpha());
        }).flat();
        // The button positions are relative to the card: accept spans w - 112 to w - 46, and deny
        // spans w - 44 to w - 4.
        card.add(new SlateButton(0, 0, 66, 16, TeamsText.t("action.accept"),
                () -> TeamActions.acceptRequest(r.player))
                .variant(SlateButton.Variant.PRIMARY).icon(Icon.CHECK).iconSize(8), w - 112, 4);
        card.add(new SlateButton(0, 0, 40, 16, TeamsText.t("action.deny"),
                () -> TeamActions.denyRequest(r.player)).variant(SlateButton.Variant.GHOST), w - 44, 4);
        return card;
    }

    /** The text over the stage: name, tag and motto above the level row, with the xp bar at the bottom. */
    @Override
    protected void overlay(class_332 g, int mouseX, int mouseY) {
        // The base overlay runs first so this text is painted on top of it.
        super.overlay(g, mouseX, mouseY);
        TeamData t = TeamsView.team();
        if (t == null) return;
        Theme th = Theme.current();
        Palette p = th.palette();
        boolean van = th.isVanilla();
        class_327 font = SlateDraw.font();
        float a = title.get();
        // Nothing is drawn while the text is effectively faded out.
        if (a <= 0.01f) return;
        // At a = 0.6 the text sits round(0.4 * 5) = 2 pixels lower and reaches its resting place
        // at a = 1.
        int slide = Math.round((1f - a) * 5); // the text rises as it fades in
        int ink = TeamsDraw.ink(t.color);
        int pad = 8;
        int left = view.x() + pad;
        int right = view.right() - pad;

        // Shade the foot of the stage behind the text; tall stages get a
        // taller shade and a double-size name.
        boolean large = view.h() >= 150;
        // Stages at least 150 high draw the name at double size.
        float scale = large ? 2.0f : 1.0f;
        SceneFrame.footShade(g, view, large ? 70 : 46, a);

        // level progress bar, the level on the left and the xp on the right
        int barY = view.bottom() - 8;
        // The bar fill is also scaled by a, so it grows in with the fade.
        TeamsDraw.bar(g, left, barY, right - left, 3, t.levelProgress() * a, ink, a);
        class_2561 level = TeamsText.t("overview.level", t.level);
        long need = TeamData.xpForLevel(t.level);
        // The shown xp counts up with the fade, while the required amount stays fixed.
        class_2561 xp = TeamsText.t("overview.xp", TeamsText.number(Math.round(t.xp * a)),
                TeamsText.number(need));
        // The level row sits 12 above the bar and is shifted down by slide.
        int rowY = barY - 12 + slide;
        g.method_51439(font, level, left, rowY,
                Colors.scaleAlpha(van ? 0xFFFFFFFF : p.text(), a), true);
        int xpW = font.method_27525(xp);
        // Right-aligned by subtracting the text's own width from the right edge.
        g.method_51439(font, xp, right - xpW, rowY,
                Colors.scaleAlpha(van ? 0xFFD0D0D0 : p.textMuted(), a), true);

        // the camp's stage between them when there is room; hovering the row
        // shows the xp still needed and what the next stage brings.
        CampBuild.Tier tier = CampBuild.Tier.of(t.level);
        class_2561 stage = OverhaulTeams.t("camp." + tier.name().toLowerCase(Locale.ROOT));
        int levelW = font.method_27525(level);
        // This is the space left between the level and xp texts with 10 on each side; with left 8,
        // right 292, a level 40 wide and xp 60 wide, it is 292 - 60 - 10 - 58 = 164.
        int stageRoom = right - xpW - 10 - (left + levelW + 10);
        if (stageRoom > 40) {
            class_5481 seq = SlateDraw.truncate(stage, stageRoom);
            g.method_51430(font, seq, left + levelW + 10, rowY,
                    Colors.scaleAlpha(van ? 0xFFB0B0B0 : p.textDim(), a), true);
        }
        // The hover zone runs from 2 above the level row to 2 above the stage bottom, covering
        // both the row and the bar.
        if (mouseX >= left && mouseX < right && mouseY >= rowY - 2 && mouseY < view.bottom() - 2) {
            List<class_2561> tip = new ArrayList<>();
            // Clamped at 0 so the remaining xp never shows as negative.
            tip.add(TeamsText.t("overview.xp.desc", t.level + 1,
                    TeamsText.number(Math.max(0L, need - t.xp))));
            // The last tier has no next tier, and its tooltip line reports the camp as fully grown
            // instead.
            CampBuild.Tier next = tier.next();
            tip.add((next == null
                    ? OverhaulTeams.t("camp.grown")
                    : OverhaulTeams.t("camp.next", next.level,
                            OverhaulTeams.t("camp." + next.name().toLowerCase(Locale.ROOT) + ".gains")))
                    .method_27692(class_124.field_1080));
            SlateTooltips.request(tip, null);
        }

        // the motto sits over the level row, the team name over it in the team colour
        int mottoY = rowY - 13;
        class_2561 motto = t.motto.isEmpty() ? null : class_2561.method_43470(t.motto);
        if (motto != null) {
            g.method_51430(font, SlateDraw.truncate(motto, right - left), left, mottoY,
                    Colors.scaleAlpha(van ? 0xFFE0E0E0 : p.textMuted(), a), true);
        }
        // The name sits above the motto if there is one, otherwise above the level row. It is
        // raised by the scaled font height plus 4, for example 18 + 4 = 22 at double size.
        int nameY = (motto != null ? mottoY : rowY) - Math.round(9f * scale) - 4;
        class_2561 name = Fonts.heading(t.name);
        // Room is kept for the tag chip plus a 6 gap when the team has a tag.
        int tagW = t.tag.isEmpty() ? 0 : TeamsDraw.chipWidth(class_2561.method_43470(t.tag)) + 6;
        // Divided by scale because truncation measures unscaled text; with 284 across, a 30-wide
        // tag and scale 2, the name gets 127.
        int nameRoom = Math.round((right - left - tagW) / scale);
        class_5481 cut = SlateDraw.truncate(name, nameRoom);
        // The push/translate/scale/pop sequence draws the name at 0,0 in scaled space, then
        // restores the matrix so later drawing is unaffected.
        g.method_51448().method_22903();
        g.method_51448().method_46416(left, nameY, 0f);
        g.method_51448().method_22905(scale, scale, 1f);
        g.method_51430(font, cut, 0, 0, Colors.scaleAlpha(ink, a), true);
        g.method_51448().method_22909();
        if (!t.tag.isEmpty()) {
            // The chip starts 6 past the scaled name width and is shifted by round(7 * scale) - 9
            // to line up with the name at either size.
            TeamsDraw.chip(g, class_2561.method_43470(t.tag), left + Math.round(font.method_30880(cut) * scale) + 6,
                    nameY + Math.round(7f * scale) - 9, ink, a);
        }
    }
}
