/*
 * Builds the info page as a single scroll panel that fill() populates and stateChanged rebuilds
 * through refill. fill reads hello and self from ServerState once and stacks sections on a running
 * y: a rules card sized from pre-wrapped lines, link buttons that wrap into rows, a "you" card
 * with an optional nickname button, a grid of toggles, and a grid of tool buttons. The paint
 * lambdas capture those hello and self snapshots, so what they draw only changes on the next
 * refill.
 */
package dev.galvimex.slate.server.client.ui.hub;

import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.core.widget.SlateToggle;
import dev.galvimex.slate.server.Nodes;
import dev.galvimex.slate.server.client.ServerActions;
import dev.galvimex.slate.server.client.ServerState;
import dev.galvimex.slate.server.client.ui.ServerPage;
import dev.galvimex.slate.server.client.ui.ServerScreen;
import dev.galvimex.slate.server.client.ui.dialog.Forms;
import dev.galvimex.slate.server.client.ui.kit.PaintedCard;
import dev.galvimex.slate.server.client.ui.kit.Txt;
import dev.galvimex.slate.server.client.ui.kit.Ui;
import dev.galvimex.slate.server.model.Hello;
import dev.galvimex.slate.server.model.Role;
import dev.galvimex.slate.server.model.SelfState;
import dev.galvimex.slate.server.model.ServerRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_407;
import net.minecraft.class_5481;

/** Info — everything that describes the server and the player talking to it: the rules
 *  the server published in hello, the links, who you are here (avatar, nickname,
 *  roles, a mute if there is one), your own toggles, and the personal tools.
 *  Rules and links come from hello, toggle visibility from the feature flags, the tools
 *  from the permission nodes. */
final class InfoPage extends ServerPage {
    /**
     * Null until buildPage runs; stateChanged checks it before refilling.
     */
    private SlateScrollPanel panel;

    InfoPage(ServerScreen screen) {
        super(screen, "info", Txt.page("info"), Icon.INFO);
    }

    @Override
    protected void buildPage(SidebarScreen s, Rect area) {
        panel = s.addPageWidget(new SlateScrollPanel(area.x(), area.y(), area.w(), area.h()));
        fill();
    }

    @Override
    public void stateChanged() {
        // Before buildPage there is no panel yet, so the base class handles the change.
        if (panel == null) { super.stateChanged(); return; }
        refill(panel, this::fill);
    }

    private void fill() {
        Hello hello = ServerState.hello();
        SelfState me = ServerState.self();
        int w = panel.innerWidth();
        int y = 0;

        /* Rules. The server wrote them; we number and wrap them, never edit them. */
        y = section(panel, y, w, Txt.t("info.rules"));
        if (hello.rules.isEmpty()) {
            panel.add(new PaintedCard(w, 24, (g, f) ->
                    Ui.textFit(g, Txt.t("info.rules.none"), f.x() + 8, f.y() + 8,
                            f.w() - 16, Ui.caption(), f.alpha())).flat(), 0, y);
            y += 30;
        } else {
            /* Wrap once, size to the lines, rather than guessing a height. */
            List<List<class_5481>> lines = new ArrayList<>();
            // Height starts at 10 and adds 10 per wrapped line plus 5 per rule. Two rules wrapping
            // to 1 and 3 lines give 10 + 15 + 35 = 60, and 63 with the extra 3.
            int h = 10;
            for (String rule : hello.rules) {
                // Null or blank rules are skipped, so they take no height and get no number; a
                // list holding only blank rules still draws a card, 13 high.
                if (rule == null || rule.isBlank()) continue;
                var wrapped = SlateDraw.font().method_1728(
                        class_2561.method_43470(rule), Math.max(60, w - 44));
                lines.add(wrapped);
                h += wrapped.size() * 10 + 5;
            }
            int height = h + 3;
            panel.add(new PaintedCard(w, height, (g, f) -> {
                Palette p = Theme.current().palette();
                int ly = f.y() + 8;
                for (int i = 0; i < lines.size(); i++) {
                    // Numbers come from the position in lines, not in hello.rules, so skipped
                    // blank rules leave no gaps; each number is right-aligned to end at x + 26,
                    // with the text starting at x + 32.
                    Ui.textRight(g, class_2561.method_43470((i + 1) + "."), f.x() + 26, ly,
                            p.accentInk(), f.alpha());
                    for (var line : lines.get(i)) {
                        /* A rule is one paragraph; extra lines do not get a number. */
                        Ui.text(g, line, f.x() + 32, ly, p.text(), f.alpha());
                        ly += 10;
                    }
                    ly += 5;
                }
            }).flat(), 0, y);
            // The card height plus a 6-pixel gap.
            y += height + 6;
        }

        /* Links the server published, each opened through the link confirmation screen. */
        if (!hello.links.isEmpty()) {
            y = section(panel, y, w, Txt.t("info.links"));
            int x = 0;
            for (ServerRules.Link link : hello.links) {
                var b = new SlateButton(0, 0, 100, class_2561.method_43470(link.name),
                        () -> class_407.method_60866(
                                screen, link.url, false))
                        .icon(Icon.EXTERNAL);
                // Capped at the panel width, so a long link name cannot make a button wider than
                // the row.
                b.method_25358(Math.min(w, b.preferredWidth() + 16));
                b.tip(class_2561.method_43470(link.url));
                // A button moves to a new row only if it is not first in its row. With w = 300 and
                // 120-wide buttons, they land at x = 0 and 126; the third would end at 372, so it
                // starts a new row 24 lower.
                if (x > 0 && x + b.method_25368() > w) {
                    x = 0;
                    y += 24;
                }
                panel.add(b, x, y);
                x += b.method_25368() + 6;
            }
            // Steps past the last row of buttons.
            y += 28;
        }

        /* You, here. */
        y = section(panel, y, w, Txt.t("info.you"));
        boolean nick = ServerState.feature("nicknames") && ServerState.may(Nodes.NICK_USE);
        var you = new PaintedCard(w, 44, (g, f) -> {
            Palette p = Theme.current().palette();
            float a = f.alpha();
            class_310 mc = class_310.method_1551();
            Ui.head(g, ServerState.selfId(), mc.method_1548().method_1676(),
                    f.x() + 8, f.y() + 8, 28, null, a);
            // With no nickname set, the name shown is the client's own account name from
            // class_310.
            class_2561 shown = me.nick.isEmpty()
                    ? class_2561.method_43470(mc.method_1548().method_1676())
                    : Txt.nick(me.nick);
            // textFit returns the width it used, so the "nick of" caption starts 6 pixels after
            // the drawn name.
            int used = Ui.textFit(g, Fonts.heading(shown), f.x() + 44, f.y() + 9,
                    f.w() - 160, Ui.strong(), a);
            if (!me.nick.isEmpty()) {
                Ui.textFit(g, Txt.t("info.nick.of", mc.method_1548().method_1676()),
                        f.x() + 50 + used, f.y() + 9, f.w() - 210 - used, Ui.caption(), a);
            }
            int cx = f.x() + 44;
            if (hello.roles.isEmpty()) {
                Ui.text(g, Txt.t("info.roles.none"), cx, f.y() + 25, Ui.caption(), a);
            }
            // Role chips are added left to right and stop at the first one that would pass 8
            // pixels from the right edge; any mute chip follows the last chip drawn.
            for (Role.Tag role : hello.roles) {
                if (cx + Ui.roleChipWidth(role) > f.x() + f.w() - 8) break;
                cx += Ui.roleChip(g, role, cx, f.y() + 23, a) + 4;
            }
            /* A negative mute end means muted with no end time. */
            if (me.mutedUntil != 0) {
                Ui.chip(g, me.mutedUntil < 0 ? Txt.t("flag.muted")
                        : Txt.t("flag.muted.until", Txt.left(me.mutedUntil)),
                        cx, f.y() + 23, p.danger(), a);
            }
        }).flat();
        if (nick) {
            boolean colours = ServerState.may(Nodes.NICK_COLOR);
            // With colour permission the field allows 64 characters, otherwise 16. Either way the
            // validator requires 3 to 16 letters, digits or underscores, checked after
            // Txt.plainNick strips the value when colours are allowed. allowEmpty lets an empty
            // value be submitted.
            SlateButton change = new SlateButton(0, 0, 100, 18, Txt.t("info.nick.change"), () -> {
                var prompt = new Forms.Prompt(Txt.t("info.nick.title"), Icon.EDIT,
                        Txt.t("info.nick.caption"), me.nick, colours ? 64 : 16,
                        Txt.t("form.save"),
                        v -> (colours ? Txt.plainNick(v) : v).matches("[A-Za-z0-9_]{3,16}"),
                        ServerActions::nick)
                        .allowEmpty()
                        .hint(Txt.t("info.nick.hint"));
                if (colours) {
                    prompt.hint(Txt.t("info.nick.hint.colours"));
                }
                prompt.show();
            }).icon(Icon.EDIT).iconSize(8);
            change.method_25358(change.preferredWidth() + 12);
            // Right-aligned with an 8-pixel margin, 13 pixels down the 44-high card.
            you.add(change, w - 8 - change.method_25368(), 13);
        }
        panel.add(you, 0, y);
        // The 44-high card plus a 6-pixel gap.
        y += 50;

        /* Your toggles — only the ones whose feature is switched on server-side. */
        List<SlateToggle> toggles = new ArrayList<>();
        if (ServerState.feature("afk") && ServerState.may(Nodes.AFK_USE)) {
            toggles.add(new SlateToggle(0, 0, 100, Txt.t("info.afk"), me.afk, ServerActions::afk)
                    .tip(Txt.t("info.afk.tip")));
        }
        if (ServerState.feature("stats") && ServerState.may(Nodes.STATS_HIDE)) {
            toggles.add(new SlateToggle(0, 0, 100, Txt.t("info.stats_hide"), me.statsHidden,
                    ServerActions::statsHide).tip(Txt.t("info.stats_hide.tip")));
        }
        // Unlike the other two toggles, this one depends only on the feature flag, with no
        // permission node.
        if (ServerState.feature("requests")) {
            toggles.add(new SlateToggle(0, 0, 100, Txt.t("players.accept"), me.acceptsRequests,
                    ServerActions::tpaToggle).tip(Txt.t("players.accept.tip")));
        }
        if (!toggles.isEmpty()) {
            // Toggle cells are at least 200 wide and 20 high, and each toggle is stretched to the
            // chosen cell width.
            y = grid(panel, y, w, toggles.size(), 200, 20, (i, cw) -> {
                toggles.get(i).method_25358(cw);
                return toggles.get(i);
            });
            y += 4;
        }

        /* Personal tools — Trash/Enderchest/Workbench as buttons, only usable
         * while in a world. */
        List<SlateButton> tools = new ArrayList<>();
        // Decided once per fill, so the tools' enabled state only follows joining or leaving a
        // world on the next refill.
        boolean inGame = class_310.method_1551().field_1724 != null;
        if (ServerState.may(Nodes.TRASH_USE)) {
            tools.add(tool(Icon.TRASH, "info.tool.trash", "trash", inGame));
        }
        if (ServerState.may(Nodes.ENDERCHEST_USE)) {
            tools.add(tool(Icon.LOCK, "info.tool.enderchest", "enderchest", inGame));
        }
        if (ServerState.may(Nodes.WORKBENCH_USE)) {
            tools.add(tool(Icon.GRID, "info.tool.workbench", "workbench", inGame));
        }
        if (!tools.isEmpty()) {
            y = section(panel, y, w, Txt.t("info.tools"));
            // Tool cells are at least 130 wide and 20 high.
            y = grid(panel, y, w, tools.size(), 130, 20, (i, cw) -> {
                tools.get(i).method_25358(cw);
                return tools.get(i);
            });
        }
        panel.setContentHeight(y + 2);
    }

    /**
     * Builds a tool button that asks ServerActions.open for what. Outside a world it is disabled
     * and its tip switches from key + ".tip" to the no-world message.
     */
    private static SlateButton tool(Icon icon, String key, String what, boolean inGame) {
        SlateButton b = new SlateButton(0, 0, 100, Txt.t(key),
                () -> ServerActions.open(what)).icon(icon);
        b.enabled(inGame);
        b.tip(Txt.t(inGame ? key + ".tip" : "state.no_world.short"));
        return b;
    }
}
