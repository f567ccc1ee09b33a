/*
 * Builds an admin page that shows every public instance field of ServerRules as one row, reading
 * the field and choosing its control through reflection. buildPage lays out a reload button, a
 * search field and a scroll panel, and fill then draws rows from the cached rules, or a spinner
 * while ask fetches them. Each edit goes through set, which sends that one field to the server. On
 * success set writes the value into the cached copy, and settle re-sanitizes the rules and pushes
 * any clamped values back into the typed rows. On failure it shows a toast and fetches the rules
 * again.
 */
package dev.galvimex.slate.server.client.ui.admin;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.core.perm.Perms;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.core.widget.SlateSearchField;
import dev.galvimex.slate.core.widget.SlateSpinner;
import dev.galvimex.slate.core.widget.SlateToasts;
import dev.galvimex.slate.core.widget.SlateToggle;
import dev.galvimex.slate.server.Nodes;
import dev.galvimex.slate.server.client.ServerActions;
import dev.galvimex.slate.server.client.ServerState;
import dev.galvimex.slate.server.client.ui.ServerPage;
import dev.galvimex.slate.server.client.ui.dialog.AdminForms;
import dev.galvimex.slate.server.client.ui.dialog.Forms;
import dev.galvimex.slate.server.client.ui.kit.CommitField;
import dev.galvimex.slate.server.client.ui.kit.PaintedCard;
import dev.galvimex.slate.server.client.ui.kit.Txt;
import dev.galvimex.slate.server.client.ui.kit.Ui;
import dev.galvimex.slate.server.model.Hello;
import dev.galvimex.slate.server.model.ServerRules;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1074;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_339;

import org.jetbrains.annotations.Nullable;

/** Rules: every server rule as a typed row, grouped into parts. */
final class RulesPage extends ServerPage {
    /** First field of each part: a header above that field starts a new group. */
    private static final Map<String, String> PARTS = Map.of(
            "homes", "travel",
            "afk", "players",
            "stats", "statistics",
            "operatorsHaveEverything", "roles",
            "staffChat", "moderation"
    );

    /**
     * Cached rules; null until the first answer arrives, and null again whenever an answer carries
     * no rules, which makes fill show the spinner.
     */
    private @Nullable ServerRules rules;
    private SlateScrollPanel panel;
    /**
     * Trimmed, lower-cased search text; empty shows every row. It outlives page rebuilds because
     * buildPage writes it back into the new search field.
     */
    private String query = "";
    /** Typed number and text rows, reconciled whenever fresh values land. */
    private final Map<Field, CommitField> typed = new HashMap<>();

    RulesPage(AdminScreen screen) {
        super(screen, "rules", Txt.adminPage("rules"), Icon.SLIDERS);
    }

    @Override
    protected Perms.Node node() {
        return Nodes.ADMIN_RULES;
    }

    @Override
    public void stateChanged() {
    }

    @Override
    protected void buildPage(SidebarScreen s, Rect area) {
        // The search listener only refills when panel is non-null, so clearing it here keeps that
        // listener off the previous build's panel until the new one exists.
        panel = null;

        Bar bar = new Bar(s, area);
        // Reload asks for confirmation first, and after the server reloads it fetches the rules
        // again through ask.
        SlateButton reload = new SlateButton(0, 0, 110, Txt.t("dash.reload"),
                () -> Forms.confirm(Txt.t("rules.reload.title"), Txt.t("rules.reload.body"),
                        Txt.t("dash.reload"),
                        () -> ServerActions.rulesReload(AdminScreen.after(this::ask)))).icon(Icon.REFRESH);
        // Widens the button to its preferred width plus 12 of padding.
        reload.method_25358(reload.preferredWidth() + 12);
        reload.tip(Txt.t("dash.reload.tip"));
        bar.right(reload);
        // Typing that leaves the normalized query unchanged, such as adding a trailing space,
        // neither refills nor scrolls; a real change rebuilds the rows and jumps back to the top.
        SlateSearchField search = bar.fill(new SlateSearchField(0, 0, 160, q -> {
            String typed = q.trim().toLowerCase(Locale.ROOT);
            if (typed.equals(query)) return;
            query = typed;
            if (panel != null) {
                refill(panel, this::fill);
                panel.snapScroll(0);
            }
        }), 220);
        search.method_1852(query);
        search.placeholder(Txt.t("rules.search"));

        Rect r = under(area);
        panel = (SlateScrollPanel) s.addPageWidget(
                new SlateScrollPanel(r.x(), r.y(), r.w(), r.h()));
        fill();
        // Only the first build fetches; later rebuilds reuse the cached rules until reload or an
        // edit calls ask.
        if (rules == null) ask();
    }

    private void ask() {
        ServerActions.adminRules(answer -> {
            // Answers are sanitized before they are cached, so rows show the same clamped values
            // that settle produces.
            rules = answer.map(ServerRules::sanitize).orElse(null);
            if (panel != null) refill(panel, this::fill);
        });
    }

    /** A rule's localized name; falls back to a readable split of the field name. */
    private static class_2561 label(String field) {
        // Without a translation the camel-case name is split at capitals: "staffChat" becomes
        // "Staff", then ' c' for the capital C, then "hat", giving "Staff chat".
        String key = "slate_server.ui.rule." + field;
        if (class_1074.method_4663(key)) return class_2561.method_43471(key);
        StringBuilder sb = new StringBuilder();
        for (char c : field.toCharArray()) {
            if (Character.isUpperCase(c)) sb.append(' ').append(Character.toLowerCase(c));
            else sb.append(sb.isEmpty() ? Character.toUpperCase(c) : c);
        }
        return class_2561.method_43470(sb.toString());
    }

    private void fill() {
        // Works on a local snapshot so a later answer replacing the field does not change the
        // rules halfway through the loop.
        ServerRules r = rules;
        int w = panel.innerWidth();
        // Rows are rebuilt from scratch, so old CommitFields are dropped and settle only syncs
        // rows that are on screen.
        typed.clear();
        if (r == null) {
            // The spinner card fills the visible panel minus 4, but is never shorter than 96.
            int h = Math.max(96, panel.method_25364() - 4);
            panel.add(new PaintedCard(w, h, (g, f) -> SlateSpinner.draw(g,
                            f.x() + f.w() / 2 - 6, f.y() + f.h() / 2 - 6, 12, Ui.soft()))
                    .bare(), 0, 0);
            panel.setContentHeight(h);
            return;
        }

        int y = 0;
        int shown = 0;
        String part = null;
        boolean headed = true;
        // Rows follow the order getFields returns, and that order decides which rows fall under
        // each PARTS header.
        for (Field field : ServerRules.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            // A PARTS key opens a new group, but its header is deferred until the first row that
            // passes the filter, so groups hidden entirely by the search get no header.
            if (PARTS.containsKey(field.getName())) {
                part = PARTS.get(field.getName());
                headed = false;
            }
            class_2561 label = label(field.getName());
            // A row matches when the query appears in either the localized label or the raw field
            // name.
            if (!query.isEmpty()
                    && !label.getString().toLowerCase(Locale.ROOT).contains(query)
                    && !field.getName().toLowerCase(Locale.ROOT).contains(query))
                continue;
            if (!headed && part != null) {
                // A 4-pixel gap comes before every header except one at the very top; section
                // returns the y below the header.
                y = section(panel, y + (shown == 0 ? 0 : 4), w, Txt.t("rules.part." + part));
                headed = true;
            }
            panel.add(row(r, field, label, w), 0, y);
            // Rows are 24 high plus a gap of 2; for example three rows and no header end at y 78,
            // giving a content height of 80.
            y += 26;
            shown++;
        }
        // Reached only when rules exist but the query filtered out every row.
        if (shown == 0) {
            panel.add(new PaintedCard(w, 100, (g, f) -> Ui.empty(g,
                            new Rect(f.x(), f.y(), f.w(), f.h()), Icon.SEARCH,
                            Txt.t("rules.no_match.title"),
                            Txt.t("rules.no_match", query), f.alpha())).bare(), 0, 0);
            y = 100;
        }
        panel.setContentHeight(y + 2);
    }

    private PaintedCard row(ServerRules r, Field field, class_2561 label, int w) {
        String name = field.getName();
        String tipKey = "slate_server.ui.rule." + name + ".tip";
        // Maintenance edits need the maintenance grant; without it the control is disabled.
        boolean locked = name.startsWith("maintenance")
                && !ServerState.may(Nodes.ADMIN_MAINTENANCE);
        class_339 control = control(r, field, label, w);
        // Keeps any disabled state the control already had, and also disables it when the
        // maintenance grant is missing.
        control.field_22763 = control.field_22763 && !locked;
        // Label width left after the control and the row's fixed margins; the tooltip area uses
        // the same width.
        int room = w - control.method_25368() - 22;
        PaintedCard card = new PaintedCard(w, 24, (g, f) -> {
            Ui.textFit(g, label, f.x() + 8, f.y() + 8, room,
                    locked ? Ui.caption() : Ui.strong(), f.alpha());
            // Tip: name, description if any, the raw field name, and the lock note.
            List<class_2561> tip = new ArrayList<>();
            tip.add(label);
            if (class_1074.method_4663(tipKey))
                tip.add(class_2561.method_43471(tipKey).method_27692(class_124.field_1080));
            tip.add(class_2561.method_43470(name).method_27692(class_124.field_1063));
            if (locked) tip.add(Txt.t("denied").method_27692(class_124.field_1061));
            f.tip(0, 0, room + 8, f.h(), tip);
        }).flat().narrate(label);
        // Control is right-aligned with an 8-pixel margin and centred vertically in the 24-high
        // row.
        card.add(control, w - 8 - control.method_25368(), (24 - control.method_25364()) / 2);
        return card;
    }

    private class_339 control(ServerRules r, Field field, class_2561 label, int w) {
        String name = field.getName();
        try {
            // A field that cannot be read falls to the catch below and shows as a disabled "?"
            // button.
            Object value = field.get(r);
            Class<?> type = field.getType();
            if (type == boolean.class) {
                SlateToggle toggle = new SlateToggle(0, 0, 26, class_2561.method_43473(),
                        (boolean) value, v -> set(field, v));
                // The maintenance toggle's changes also go through maintenance, which asks before
                // enabling.
                if (name.equals("maintenance"))
                    toggle.onChange(v -> maintenance(field, toggle, v));
                return toggle;
            }
            if (type == int.class || type == long.class) {
                // Ints and longs share one number field bounded 0 to 100,000,000; for int fields
                // the commit narrows to intValue so field.set in set gets the matching primitive.
                CommitField number = CommitField.number(64, label, ((Number) value).longValue(),
                        0L, 100_000_000L, v -> set(field, type == int.class ? (Object) v.intValue() : v));
                // Registered so settle can overwrite the shown text after the server-side value is
                // clamped.
                typed.put(field, number);
                return number;
            }
            if (type == String.class) {
                // Half the row width, capped at 220; a value longer than 256 characters is not
                // accepted.
                CommitField text = new CommitField(Math.min(220, w / 2), label, (String) value,
                        v -> v.length() <= 256, v -> set(field, v));
                typed.put(field, text);
                return text;
            }
            if (List.class.isAssignableFrom(type)
                    && field.getGenericType() instanceof ParameterizedType parameterized) {
                // Lists of ServerRules.Link are edited as "name | url" lines; any other list is
                // edited as the string form of each item.
                boolean links = parameterized.getActualTypeArguments()[0] == ServerRules.Link.class;
                @SuppressWarnings("unchecked")
                List<Object> list = value == null ? List.of() : (List<Object>) value;
                SlateButton edit = new SlateButton(0, 0, 80, 18,
                        Txt.t(list.isEmpty() ? "rules.list.empty" : "rules.list", list.size()), () -> {
                    List<String> lines = new ArrayList<>();
                    if (links) {
                        for (ServerRules.Link l : (List<ServerRules.Link>) (List<?>) list)
                            lines.add(l.name + " | " + l.url);
                    } else {
                        for (Object item : list) lines.add(String.valueOf(item));
                    }
                    new AdminForms.LinesForm(label,
                            Txt.t(links ? "rules.links.hint"
                                    : class_1074.method_4663("slate_server.ui.rule." + name + ".tip")
                                    ? "rule." + name + ".tip" : "rules.lines.hint"),
                            lines, 200,
                            links ? RulesPage::linkLine : v -> true,
                            (out, then) -> {
                                // The whole list is sent at once; the cached copy is not patched
                                // here, so a successful save fetches the rules again.
                                Object sent = links
                                        ? out.stream().map(RulesPage::link).toList() : out;
                                ServerActions.ruleSet(name, sent, res -> {
                                    then.accept(res);
                                    if (res.ok()) ask();
                                });
                            }).show();
                }).icon(Icon.EDIT).iconSize(8);
                edit.method_25358(edit.preferredWidth() + 12);
                return edit;
            }
            // Any other field type is shown read-only as its JSON text.
            SlateButton shown = new SlateButton(0, 0, 80, 18,
                    class_2561.method_43470(JsonWire.GSON.toJson(value)), () -> {});
            shown.field_22763 = false;
            return shown;
        } catch (IllegalAccessException e) {
            SlateButton none = new SlateButton(0, 0, 40, 18, class_2561.method_43470("?"), () -> {});
            none.field_22763 = false;
            return none;
        }
    }

    /** A valid {@code name | url} link line. */
    private static boolean linkLine(String line) {
        // A bar at index 0 or no bar at all fails; for "Map|x" the bar is at 3, so "Map" must be
        // non-blank and "x" must pass Hello.web.
        int bar = line.indexOf('|');
        if (bar <= 0) return false;
        return !line.substring(0, bar).isBlank() && Hello.web(line.substring(bar + 1));
    }

    /** Parses a validated {@code name | url} line into a link. */
    private static ServerRules.Link link(String line) {
        // Relies on the line having passed linkLine, so a bar exists; both parts are trimmed.
        ServerRules.Link l = new ServerRules.Link();
        int bar = line.indexOf('|');
        l.name = line.substring(0, bar).trim();
        l.url = line.substring(bar + 1).trim();
        return l;
    }

    /** Turning maintenance on goes through a confirm dialog. */
    private void maintenance(Field field, SlateToggle toggle, boolean on) {
        if (!on) {
            set(field, false);
            return;
        }
        // The toggle snaps back to off until the dialog is confirmed; if it is dismissed nothing
        // is sent and the toggle stays off.
        toggle.setValue(false);
        Forms.confirm(Txt.t("dash.maintenance.title"), Txt.t("dash.maintenance.body"),
                Txt.t("dash.maintenance.on"), () -> {
                    toggle.setValue(true);
                    set(field, true);
                });
    }

    private void set(Field field, Object value) {
        // On success the value is written into the cached copy instead of fetching all rules
        // again.
        ServerActions.ruleSet(field.getName(), value, r -> {
            if (r.ok()) {
                try {
                    if (rules != null) {
                        // A value whose type does not fit the field makes field.set throw, and the
                        // page falls back to a full fetch.
                        field.set(rules, value);
                        settle();
                    }
                } catch (IllegalAccessException | IllegalArgumentException ignored) {
                    ask();
                }
            } else {
                // A rejected change is reported, and a fetch restores the server's real values in
                // the rows.
                SlateToasts.show(class_2561.method_43471(
                        "slate_server.result.failed"), ServerActions.describe(r), Icon.WARNING);
                ask();
            }
        });
    }

    /** Reconciles typed rows with the (possibly clamped) rules after a commit. */
    private void settle() {
        ServerRules r = this.rules;
        if (r == null) return;
        // Sanitizing may clamp the value just written, for example a number over its rule's limit,
        // so each typed row is re-synced from the result.
        r.sanitize();
        for (Map.Entry<Field, CommitField> row : typed.entrySet()) {
            try {
                row.getValue().sync(String.valueOf(row.getKey().get(r)));
            } catch (IllegalAccessException ignored) {
            }
        }
    }
}
