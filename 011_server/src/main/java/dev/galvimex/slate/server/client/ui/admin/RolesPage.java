/*
 * Runs an admin page for editing server roles: a hand-drawn, scrollable list of roles on the left
 * that can be reordered by dragging, and a tabbed editor on the right that works on a private copy
 * of the selected role. ask() fetches the role set, settles any pending jump and the selection,
 * and asks the screen to rebuild. buildPage() lays out the widgets for the current tab, while
 * render() polls the mouse each frame to drive dragging, the scrollbar, the editor header and the
 * tooltips. Edits change the draft and mark it dirty. save() and move() send whole roles through
 * ServerActions.roleSave and then reload through ask() instead of patching the local set.
 * Selecting another role or starting a new one goes through leave(), which asks before dropping
 * unsaved edits.
 */
package dev.galvimex.slate.server.client.ui.admin;

import dev.galvimex.slate.core.gfx.Anim;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Ease;
import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.module.KnownModules;
import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.core.perm.Perms;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateColorField;
import dev.galvimex.slate.core.widget.SlateDropdown;
import dev.galvimex.slate.core.widget.SlateLabel;
import dev.galvimex.slate.core.widget.SlateList;
import dev.galvimex.slate.core.widget.SlateModal;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.core.widget.SlateSearchField;
import dev.galvimex.slate.core.widget.SlateSegmented;
import dev.galvimex.slate.core.widget.SlateSpinner;
import dev.galvimex.slate.core.widget.SlateTextField;
import dev.galvimex.slate.core.widget.SlateToggle;
import dev.galvimex.slate.core.widget.SlateTooltips;
import dev.galvimex.slate.server.Nodes;
import dev.galvimex.slate.server.client.ServerActions;
import dev.galvimex.slate.server.client.ui.ServerPage;
import dev.galvimex.slate.server.client.ui.dialog.Forms;
import dev.galvimex.slate.server.client.ui.kit.PaintedCard;
import dev.galvimex.slate.server.client.ui.kit.Txt;
import dev.galvimex.slate.server.client.ui.kit.Ui;
import dev.galvimex.slate.server.model.AdminData;
import dev.galvimex.slate.server.model.Role;
import dev.galvimex.slate.server.net.ServerNet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_1074;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_7919;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Admin → Roles.
 *
 * <ul>
 *   <li>A priority-ordered list on the left. Drag a row (or hold Alt and
 *       press ↑/↓) to reorder.</li>
 *   <li>The editor on the right: <b>General</b> for who a role is and
 *       what it inherits, <b>Permissions</b> for what it does, <b>Limits</b>
 *       for its numbers.</li>
 * </ul>
 *
 * <p>A role is saved whole ({@link ServerActions#roleSave}); after a save the
 * page asks the server again rather than patching its own list.
 *
 * <p>Roles at or above the viewer's editable rank are shown read-only.
 */
final class RolesPage extends ServerPage {

    /**
     * One row in the permission list: a branch header ({@link #info} null) or a
     * node.
     */
    private record Line(String group, String pattern, @Nullable AdminData.NodeInfo info) {

        /** The node's info, or {@code null} for a branch header. */
        public @Nullable AdminData.NodeInfo info() {
            // Hands back the stored value unchanged; drawLine and the list tooltips treat null
            // here as the header case.
            return info;
        }

    }

    /**
     * Tab keys, compared by the segmented control and the switch in buildPage; any other value in
     * tab falls through to the General layout.
     */
    private static final String GENERAL = "general";
    private static final String PERMISSIONS = "permissions";
    private static final String LIMITS = "limits";

    /** Row pitch of the left list. */
    private static final int ROW = 24;
    /** Role and tab to open once the next load arrives. */
    @Nullable
    static String pendingRole;
    /**
     * Consumed and cleared by the next ask() answer; a value that matches no tab key still shows
     * the General tab through the switch's default branch.
     */
    @Nullable
    static String pendingTab;

    /**
     * The last sanitized role set from the server. It stays null until the first answer, and
     * buildPage treats null as still loading, showing a spinner and calling ask().
     */
    @Nullable
    private AdminData.RoleSet set;
    /**
     * Id of the highlighted role; while fresh is set it names the new draft, which is not in set
     * yet.
     */
    @Nullable
    private String selected;
    /** The working copy on the right. {@code null} until selection applies. */
    @Nullable
    private Role draft;
    /** The draft has edits that were never saved. */
    private boolean dirty;
    /** {@link #draft} is new and not on the server yet. */
    private boolean fresh;

    /**
     * Current editor tab; changing it rebuilds the page, so each tab builds its widgets from
     * scratch.
     */
    private String tab = GENERAL;
    /** Case-folded permission filter. */
    private String nodeQuery = "";
    /** Trimmed to the nodes a role actually says something about. */
    private boolean onlySet;
    /** The grouped permission list the renderer draws — see {@link #lines}. */
    @Nullable
    private SlateList<Line> nodes;
    /** Where the left list was last laid out; the mouse handlers read it. */
    private Rect listArea = new Rect(0, 0, 0, 0);
    /**
     * Set in buildPage; render draws the editor header and the empty-state message inside it.
     */
    private Rect editorArea = new Rect(0, 0, 0, 0);
    /** Live handles so {@link #render} can grey save/revert without a rebuild. */
    @Nullable
    private SlateButton save;
    @Nullable
    private SlateButton revert;

    /** Row under a press that has not yet moved far enough to count as a drag. */
    private int pressRow = -1;
    /** Drop slot while dragging: the gap index a release would insert at. */
    private int dropRow = -1;
    /**
     * Mouse Y at the press, used by render to tell a click from a drag once the pointer moves more
     * than 4 px.
     */
    private double pressY;
    /**
     * Last mouse Y seen by render, so the carried row follows the cursor.
     */
    private double dragY;
    /**
     * True only after a held press on an editable row has moved past the threshold; the release
     * then calls move().
     */
    private boolean dragging;

    /** Scroll offset of the hand-drawn left list. */
    private final Anim scroll = new Anim(0.0f, 180, Ease.OUT_CUBIC);
    /**
     * Scrollbar thumb is being held; cleared by render as soon as the polled button is up.
     */
    private boolean grabbed;
    /**
     * grabY and grabScroll record the mouse Y and scroll target at the grab, so the thumb moves
     * relative to where it was picked up instead of jumping.
     */
    private double grabY;
    private double grabScroll;
    /**
     * One-shot request, consumed by the next render, to scroll the selected row (or the unsaved
     * draft row) into view.
     */
    private boolean reveal = true;

    RolesPage(AdminScreen screen) {
        super(screen, "roles", Txt.adminPage("roles"), Icon.CROWN);
    }

    @Override
    protected Perms.Node node() {
        return Nodes.ADMIN_ROLES;
    }

    @Override
    public void stateChanged() {
    }

    /**
     * Requests the role set and applies the answer in a fixed order: a pending role replaces the
     * selection and drops the draft, a pending tab is taken, a missing selection falls back to the
     * first role, and only then is a draft copied. For example, after a delete sets selected to
     * null, the fallback picks roles[0] and the copy step gives it a fresh draft. The callback
     * ends with a page rebuild so the widgets match the new state.
     */
    private void ask() {
        ServerActions.adminRoles(answer -> {
            // No answer shows an empty set.
            set = answer.map(AdminData.RoleSet::sanitize).orElseGet(AdminData.RoleSet::new);
            if (pendingRole != null) {
                selected = pendingRole;
                pendingRole = null;
                // Wins over a draft that merely survived a refresh: the jump
                // promised to show *that* role, not the one left selected.
                draft = null;
            }
            if (pendingTab != null) {
                tab = pendingTab;
                pendingTab = null;
            }
            // Fall back to the first role unless a new draft is being made.
            if (!fresh && (selected == null || role(selected) == null)) {
                // An empty set leaves both selection and draft null, so render shows the
                // empty-editor message.
                selected = set.roles.isEmpty() ? null : set.roles.get(0).id;
                draft = null;
            }
            // An existing draft survives a refresh untouched.
            if (draft == null && selected != null) {
                // The editor never touches the role inside set; it works on this copy until a
                // save.
                draft = copy(role(selected));
            }
            reveal = true;
            screen.refreshPage();
        });
    }

    /**
     * Linear search by id. Gives null for a null id, before the first load, or for an unknown id;
     * if ids repeat, the first match wins.
     */
    private @Nullable Role role(@Nullable String id) {
        if (set == null || id == null) {
            return null;
        }
        for (Role r : set.roles) {
            if (r.id.equals(id)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Deep copy by a Gson round trip followed by sanitize, so the draft's lists and maps are
     * separate objects from the set's role. A null role passes through as null.
     */
    private static @Nullable Role copy(@Nullable Role role) {
        return role == null ? null : JsonWire.GSON.fromJson(JsonWire.GSON.toJson(role), Role.class).sanitize();
    }

    /** Whether the role sits below the viewer's editable rank. */
    private boolean editable(Role role) {
        // Strictly below: with editableBelow 100, priority 99 is editable and 100 is not. Before
        // the first load nothing is editable.
        return set != null && role.priority < set.editableBelow;
    }

    private boolean mayEdit() {
        // New drafts, and drafts whose id is not in the set, are always editable. Otherwise the
        // saved role's priority decides, not the draft's own, whose priority edits are already
        // limited at the priority field.
        return draft != null && (fresh || role(draft.id) == null || editable(role(draft.id)));
    }

    /**
     * Only raises the flag; render reads it each frame to enable save and revert and to show the
     * unsaved note.
     */
    private void touch() {
        dirty = true;
    }

    // ---- layout ------------------------------------------------------------

    @Override
    protected void buildPage(SidebarScreen s, Rect area) {
        // Cleared on every build; only the permissions tab assigns it again, so on the other tabs
        // the filter callbacks and tooltips see null.
        nodes = null;

        // First build with no data: a centred spinner fills the area, and ask()'s callback
        // rebuilds the page once the answer lands.
        if (set == null) {
            s.addPageWidget(new PaintedCard(area.w(), area.h(),
                            (g, f) -> SlateSpinner.draw(g, f.x() + f.w() / 2 - 6, f.y() + f.h() / 2 - 6, 12, Ui.soft())).bare())
                    .method_48229(area.x(), area.y());
            ask();
            return;
        }

        // Left column is 32% of the width, clamped to 120..176 px. For a 400 px area that gives
        // 128, a 700 px area gives 224 clamped to 176, and a 300 px area gives 96 raised to 120.
        int leftW = Math.max(120, Math.min(176, area.w() * 32 / 100));
        // The list stops 26 px short of the bottom to leave room for the new-role button, which
        // sits 20 px above the bottom edge.
        listArea = new Rect(area.x(), area.y(), leftW, area.h() - 26);
        editorArea = new Rect(area.x() + leftW + 8, area.y(), area.w() - leftW - 8, area.h());

        SlateButton add = new SlateButton(listArea.x(), area.bottom() - 20, leftW, Txt.t("roles.new"), this::newRole)
                .icon(Icon.PLUS);
        s.addPageWidget(add);

        // Without a draft, only the list and the new-role button are built; render draws the
        // empty-editor message in the right-hand area.
        Role d = draft;
        if (d == null) {
            return;
        }
        Rect e = editorArea;
        boolean may = mayEdit();

        // Save is anchored to the editor's bottom-right corner and revert sits 4 px to its left.
        // Both take their widths from preferredWidth plus padding before they are positioned.
        save = new SlateButton(0, 0, 70, Txt.t("form.save"), this::save)
                .variant(SlateButton.Variant.PRIMARY).icon(Icon.CHECK);
        save.method_25358(save.preferredWidth() + 14);
        save.method_48229(e.right() - save.method_25368(), e.bottom() - 20);
        s.addPageWidget(save);

        // Revert asks no question. A new draft is abandoned and the selection falls back to the
        // first role; otherwise the selected role is copied again from the set, which gives null
        // if it has vanished.
        revert = new SlateButton(0, 0, 70, Txt.t("roles.revert"), () -> {
            if (fresh) {
                fresh = false;
                selected = set == null || set.roles.isEmpty() ? null : set.roles.get(0).id;
            }
            draft = copy(role(selected));
            dirty = false;
            screen.refreshPage();
        }).variant(SlateButton.Variant.GHOST);
        revert.method_25358(revert.preferredWidth() + 10);
        revert.method_48229(save.method_46426() - revert.method_25368() - 4, e.bottom() - 20);
        s.addPageWidget(revert);

        // Delete appears only for an editable role that is already saved and whose id is not
        // "default". newRole makes every new role inherit "default".
        if (may && !fresh && !"default".equals(d.id)) {
            SlateButton delete = new SlateButton(0, 0, 70, Txt.t("form.delete"),
                    () -> Forms.confirm(Txt.t("roles.delete.title", d.name), Txt.t("roles.delete.body"),
                            Txt.t("form.delete"), () -> ServerActions.roleDelete(d.id,
                                    AdminScreen.after(() -> {
                                        // After the server confirms, selection and draft are
                                        // cleared so ask() falls back to the first remaining role.
                                        selected = null;
                                        draft = null;
                                        dirty = false;
                                        ask();
                                    })))).variant(SlateButton.Variant.DANGER);
            delete.method_25358(delete.preferredWidth() + 10);
            delete.method_48229(e.x(), e.bottom() - 20);
            s.addPageWidget(delete);
        }

        // Tab control sits 222 px wide at the editor's top right; choosing the tab already shown
        // does nothing, and any other choice rebuilds the page.
        List<String> tabs = List.of(GENERAL, PERMISSIONS, LIMITS);
        s.addPageWidget(new SlateSegmented<>(e.right() - 222, e.y() + 2, 222, tabs, tab,
                t -> Txt.t("roles.tab." + t), t -> {
            if (!t.equals(tab)) {
                tab = t;
                screen.refreshPage();
            }
        }));

        // Tab body starts 28 px down, below the header and the tab control, and ends 26 px above
        // the bottom to leave the button row free.
        Rect body = new Rect(e.x(), e.y() + 28, e.w(), e.h() - 28 - 26);
        switch (tab) {
            case PERMISSIONS -> permissions(s, body, d, may);
            case LIMITS -> limits(s, body, d, may);
            default -> general(s, body, d, may);
        }
    }

    /**
     * Lays out the General tab in a scroll panel with a running y. Each row is a caption and, 11
     * px lower, its field, with most rows 38 px apart. Every field writes straight into the draft
     * and calls touch(); when the viewer may not edit, a notice comes first and each field is
     * added with the may flag.
     */
    private void general(SidebarScreen s, Rect body, Role d, boolean may) {
        SlateScrollPanel p = s.addPageWidget(new SlateScrollPanel(body.x(), body.y(), body.w(), body.h()));
        int w = p.innerWidth();
        // Two columns with an 8 px gap: an inner width of 300 gives half = 146, and the second
        // column starts at x 154.
        int half = (w - 8) / 2;
        int y = 2;

        if (!may) {
            p.add(new SlateLabel(0, 0, w, Txt.t("roles.readonly")).style(SlateLabel.Style.MUTED).wrap(true), 0, y);
            y += SlateLabel.heightFor(Txt.t("roles.readonly"), w, SlateLabel.Style.MUTED) + 6;
        }

        p.add(caption(Txt.t("form.name"), half), 0, y);
        p.add(caption(Txt.t("roles.prefix"), half), half + 8, y);
        SlateTextField name = new SlateTextField(0, 0, half, Txt.t("form.name")).maxLength(24);
        name.method_1852(d.name);
        name.onChange(v -> {
            // Trimmed on every keystroke; save() refuses a blank name, and render greys save while
            // the name is blank.
            d.name = v.trim();
            touch();
        });
        SlateTextField prefix = new SlateTextField(0, 0, half, Txt.t("roles.prefix"))
                .maxLength(16).placeholder(Txt.t("roles.prefix.hint"));
        prefix.method_1852(d.prefix);
        prefix.onChange(v -> {
            d.prefix = v.trim();
            touch();
        });
        p.add(name, 0, y + 11).field_22763 = may;
        p.add(prefix, half + 8, y + 11).field_22763 = may;
        y += 38;

        p.add(caption(Txt.t("form.color"), half), 0, y);
        p.add(caption(Txt.t("roles.priority"), half), half + 8, y);
        SlateColorField color = new SlateColorField(0, 0, half, Ui.opaque(d.color), c -> {
            // Keeps only the 24-bit RGB part, so 0xFF336699 is stored as 0x336699.
            d.color = c & 0xFFFFFF;
            touch();
        });
        p.add(color, 0, y + 11).field_22763 = may;
        SlateTextField priority = new SlateTextField(0, 0, half, Txt.t("roles.priority"))
                .maxLength(9);
        // Filter allows an optional minus and at most 8 digits, so any accepted text fits an int.
        // An empty field or a lone "-" fails to parse and is marked invalid.
        priority.method_1890(v -> v.matches("-?[0-9]{0,8}"));
        priority.method_1852(Integer.toString(d.priority));
        priority.onChange(v -> {
            try {
                int n = Integer.parseInt(v);
                // Priorities at or above the editable rank are refused at the
                // field, before a save is attempted.
                boolean ok = set == null || n < set.editableBelow;
                priority.setInvalid(!ok);
                // A refused or unparsable value leaves d.priority at its last accepted number, so
                // the draft never holds a priority the viewer could not edit.
                if (ok) {
                    d.priority = n;
                    touch();
                }
            } catch (NumberFormatException ignored) {
                priority.setInvalid(true);
            }
        });
        priority.method_47400(class_7919.method_47407(Txt.t("roles.priority.tip")));
        p.add(priority, half + 8, y + 11).field_22763 = may;
        y += 38;

        // Only the first parent is edited here; any further ones are kept.
        p.add(caption(Txt.t("roles.parent"), w), 0, y);
        // Options are "" for none, then every other role except those whose own inherits list
        // names this role directly.
        List<String> parents = new ArrayList<>();
        parents.add("");
        if (set != null) {
            for (Role r : set.roles) {
                if (!r.id.equals(d.id) && !r.inherits.contains(d.id)) {
                    parents.add(r.id);
                }
            }
        }
        // The current first parent is added as an option even when it was filtered out or is
        // unknown, so the dropdown can still show it.
        String parent = d.inherits.isEmpty() ? "" : d.inherits.get(0);
        if (!parents.contains(parent)) {
            parents.add(parent);
        }
        SlateDropdown<String> inherits = new SlateDropdown<String>(0, 0, w, parents, parent,
                id -> {
                    Role r = role(id);
                    // Labels: "" shows the none text, a known id shows the role's name, and an
                    // unknown id shows the raw id.
                    return id.isEmpty() ? Txt.t("roles.parent.none")
                            : class_2561.method_43470(r == null ? id : r.name);
                }, id -> {
            // Only index 0 is replaced. With inherits [a, b], choosing c gives [c, b], and
            // choosing none gives [b], which promotes b to first parent.
            if (!d.inherits.isEmpty()) {
                d.inherits.remove(0);
            }
            if (!id.isEmpty()) {
                d.inherits.add(0, id);
            }
            touch();
        });
        inherits.tip(Txt.t("roles.parent.tip"));
        p.add(inherits, 0, y + 11).field_22763 = may;
        y += 40;

        // The everyone and operators flags are written into the draft as toggled; their meaning is
        // left to the server, and the list row shows ∞ for an everyone role.
        SlateToggle everyone = new SlateToggle(0, 0, w, Txt.t("roles.everyone"), d.everyone,
                v -> {
                    d.everyone = v;
                    touch();
                });
        everyone.tip(Txt.t("roles.everyone.tip"));
        p.add(everyone, 0, y).field_22763 = may;
        y += 22;

        SlateToggle operators = new SlateToggle(0, 0, w, Txt.t("roles.operators"),
                d.operators, v -> {
            d.operators = v;
            touch();
        });
        operators.tip(Txt.t("roles.operators.tip"));
        p.add(operators, 0, y).field_22763 = may;
        y += 24;

        // Final running y becomes the scroll height, so the panel scrolls only when the rows
        // overflow the body.
        p.setContentHeight(y);
    }

    private static SlateLabel caption(class_2561 text, int w) {
        return new SlateLabel(0, 0, w, text).style(SlateLabel.Style.MUTED);
    }

    /**
     * Lists every numeric node from the set as a label and a 70 px field at the right edge. An
     * empty field means the role sets no value of its own for that node.
     */
    private void limits(SidebarScreen s, Rect body, Role d, boolean may) {
        SlateScrollPanel p = s.addPageWidget(new SlateScrollPanel(body.x(), body.y(), body.w(), body.h()));
        int w = p.innerWidth();
        int y = 2;

        p.add(new SlateLabel(0, 0, w, Txt.t("roles.limits.about"))
                .style(SlateLabel.Style.MUTED).wrap(true), 0, y);
        y += SlateLabel.heightFor(Txt.t("roles.limits.about"), w, SlateLabel.Style.MUTED) + 8;

        if (set != null) {
            for (AdminData.NodeInfo info : set.nodes) {
                if (!info.number) {
                    continue;
                }
                // The field holds this role's own value; the placeholder shows
                // what applies without it (inherited, else the default).
                Integer own = d.numbers.get(info.id);
                // A fresh seen set per node; the first ancestor in inheritance order that stores a
                // value supplies it.
                Integer inherited = inheritedNumber(d, info.id, new HashSet<>());

                p.add(new SlateLabel(0, 0, w - 78, describe(info)).style(SlateLabel.Style.BODY), 0, y + 5);
                SlateTextField field = new SlateTextField(0, 0, 70, describe(info))
                        .maxLength(7)
                        .placeholder(class_2561.method_43470(Integer.toString(inherited != null ? inherited : info.defaultNumber)));
                // At most six digits, so parseInt in the change handler cannot fail or overflow;
                // the text stays non-negative.
                field.method_1890(v -> v.matches("[0-9]{0,6}"));
                field.method_1852(own == null ? "" : Integer.toString(own));
                field.onChange(v -> {
                    // Clearing the field removes the key, so the role falls back to what an
                    // ancestor or the default gives.
                    if (v.isEmpty()) {
                        d.numbers.remove(info.id);
                    } else {
                        d.numbers.put(info.id, Integer.parseInt(v));
                    }
                    touch();
                });
                // Tooltip: the node id on the first line, then whether the fallback comes from an
                // ancestor or from the default, with that number.
                field.method_47400(class_7919.method_47407(
                        class_2561.method_43470(info.id + "\n")
                                .method_10852(Txt.t(inherited != null ? "roles.limits.inherited" : "roles.limits.default",
                                                inherited != null ? inherited : info.defaultNumber)
                                        .method_27692(class_124.field_1080))));
                p.add(field, w - 70, y).field_22763 = may;
                y += 24;
            }
        }

        p.setContentHeight(y);
    }

    /**
     * Builds the Permissions tab: an only-set toggle at the top right, a search field filling the
     * rest of that row, and the grouped list 24 px below. Both filters rebuild the list's items in
     * place through lines(d), without rebuilding the page, so search focus and text survive.
     */
    private void permissions(SidebarScreen s, Rect body, Role d, boolean may) {
        SlateToggle only = new SlateToggle(0, 0, 80, Txt.t("roles.only_set"), onlySet,
                v -> {
                    onlySet = v;
                    if (nodes != null) {
                        nodes.items(lines(d));
                    }
                });
        // Toggle width is its label's width plus 36 px; the search field takes what is left, but
        // never less than 60 px.
        only.method_25358(SlateDraw.width(Txt.t("roles.only_set")) + 36);
        only.method_48229(body.right() - only.method_25368(), body.y());
        s.addPageWidget(only);

        SlateSearchField search = new SlateSearchField(body.x(), body.y(),
                Math.max(60, body.w() - only.method_25368() - 6), q -> {
            String typed = q.trim().toLowerCase(Locale.ROOT);
            // Trimming and lower-casing happen before the comparison, so typing a space or
            // changing case does not reset the scroll.
            if (typed.equals(nodeQuery)) {
                return;
            }
            nodeQuery = typed;
            if (nodes != null) {
                nodes.items(lines(d));
                // A new query jumps back to the top, because the old offset may point past the
                // shorter list.
                nodes.snapScroll(0);
            }
        });
        search.method_1852(nodeQuery);
        search.placeholder(Txt.t("roles.search"));
        s.addPageWidget(search);

        // Rows are 22 px high; drawing goes through drawLine, and the accent bar marks the
        // selected row only under the extra condition checked here.
        SlateList<Line> list = new SlateList<>(body.x(), body.y() + 24, body.w(), body.h() - 24, 22,
                new SlateList.RowRenderer<>() {
                    @Override
                    public void render(class_332 g, Line line, int index, int x, int y, int w, int h,
                                       boolean hovered, boolean sel, int mouseX, int mouseY) {
                        drawLine(g, d, line, x, y, w, h, hovered, mouseX, mouseY, may);
                        if (sel && nodes != null && nodes.method_25370()) {
                            SlateDraw.rect(g, x, y + 3, 2, h - 6, Theme.current().palette().accent());
                        }
                    }

                    @Override
                    public boolean click(Line line, int index, int x, int y, int w, int h,
                                         double mouseX, double mouseY, int button) {
                        if (!may || button != 0) {
                            return false;
                        }
                        // Only the 48 px state strip reacts; a click elsewhere in the row returns
                        // false and is not consumed here.
                        int cell = cellAt(x, w, mouseX);
                        if (cell < 0) {
                            return false;
                        }
                        set(d, line.pattern(), cell == 0 ? Boolean.TRUE : cell == 2 ? Boolean.FALSE : null);
                        return true;
                    }
                });
        list.plainRows().emptyText(Txt.t("roles.no_match"));
        // Activation cycles the exact pattern: unset becomes allow, allow becomes deny, deny
        // becomes unset, with read-only roles ignored.
        list.onActivate(line -> {
            if (!may) {
                return;
            }
            // Cycles unset → allow → deny → unset.
            Boolean now = own(d, line.pattern());
            set(d, line.pattern(), now == null ? Boolean.TRUE : now ? Boolean.FALSE : null);
        });
        // Items are filled before the list is added to the page, and nodes keeps the returned
        // handle that the filter callbacks update later.
        list.items(lines(d));
        nodes = s.addPageWidget(list);
    }

    // ---- permissions -------------------------------------------------------

    /** A permission's module: the word before the first dot. */
    private static String module(String node) {
        // "slate_server.warp.to.spawn" gives "slate_server"; a node with no dot, such as "fly", is
        // its own module.
        int dot = node.indexOf('.');
        return dot < 0 ? node : node.substring(0, dot);
    }

    /**
     * What a permission is browsed by: its module, except {@code slate_server}
     * splits further on its second segment.
     */
    private static String groupOf(String node) {
        // Only the mod's own nodes are split one level deeper. "slate_server.warp.to.spawn" groups
        // as "slate_server.warp", "slate_server.kit" stays as it is, and "foo.bar.baz" groups as
        // "foo".
        String module = module(node);
        if (!module.equals("slate_server")) {
            return module;
        }
        int second = node.indexOf('.', module.length() + 1);
        return second < 0 ? node : node.substring(0, second);
    }

    /** The group's heading: a known module's, or this mod's own section key. */
    private static class_2561 groupName(String group) {
        // For the mod's own groups the word after the first dot picks a translation key. For
        // example, "slate_server.warp" uses "slate_server.ui.perm.group.warp" if that is
        // translated, and otherwise shows "Warp".
        String module = module(group);
        if (!module.equals("slate_server")) {
            return KnownModules.name(module);
        }
        String word = group.substring(module.length() + 1);
        String key = "slate_server.ui.perm.group." + word;
        return class_1074.method_4663(key) ? class_2561.method_43471(key)
                : class_2561.method_43470(Character.toUpperCase(word.charAt(0)) + word.substring(1));
    }

    /**
     * What a permission does, in a sentence: a local translation keyed by the
     * id where one exists, else the server's description, else the raw path.
     */
    private static class_2561 describe(AdminData.NodeInfo info) {
        // Key is module + ".perm." + the rest of the id: "slate_server.warp.to.spawn" looks up
        // "slate_server.perm.warp.to.spawn". An id with no dot uses the whole id as its path.
        String module = module(info.id);
        String path = info.id.length() > module.length() ? info.id.substring(module.length() + 1) : info.id;
        String key = module + ".perm." + path;
        if (class_1074.method_4663(key)) {
            return class_2561.method_43471(key);
        }
        // Per-target nodes share one description.
        if (info.id.startsWith("slate_server.warp.to.")) {
            return class_2561.method_43471("slate_server.perm.warp.to");
        }
        if (info.id.startsWith("slate_server.kit.use.")) {
            return class_2561.method_43471("slate_server.perm.kit.use.restricted");
        }
        return class_2561.method_43470(info.description.isEmpty() ? path : info.description);
    }

    /**
     * The flat permission list — group headers with their nodes under them,
     * rebuilt whenever the filter, the only-set toggle or the draft changes.
     */
    private List<Line> lines(Role d) {
        // Builds the flat list. Numeric nodes are dropped because the Limits tab owns them, the
        // mod's own nodes are moved first, groups are collected in first-seen order, and each
        // group contributes a header followed by the nodes that pass the only-set and search
        // filters. The group pass rescans every node for each group, so the work grows with groups
        // times nodes.
        List<Line> out = new ArrayList<>();
        if (set == null) {
            return out;
        }

        String group = null;
        List<AdminData.NodeInfo> sorted = new ArrayList<>(set.nodes);
        sorted.removeIf(n -> n.number);
        // This mod's own nodes first.
        sorted.sort((a, b) -> {
            boolean oa = module(a.id).equals("slate_server");
            boolean ob = module(b.id).equals("slate_server");
            return oa != ob ? (oa ? -1 : 1) : 0;
        });
        // Groups in first-seen order.
        List<String> groups = new ArrayList<>();
        for (AdminData.NodeInfo n : sorted) {
            if (!groups.contains(groupOf(n.id))) {
                groups.add(groupOf(n.id));
            }
        }

        for (String g : groups) {
            // A header only heads rows that survive the filters.
            List<Line> members = new ArrayList<>();
            for (AdminData.NodeInfo n : sorted) {
                if (!groupOf(n.id).equals(g)) {
                    continue;
                }
                // Only-set asks Role.says on the draft, so a node counts as set even when only a
                // wider pattern of the draft covers it.
                if (onlySet && d.says(n.id) == null) {
                    continue;
                }
                // Search matches either the lower-cased id or the lower-cased description text, so
                // both "warp" and words from the translated sentence find a node.
                if (!nodeQuery.isEmpty()
                        && !n.id.toLowerCase(Locale.ROOT).contains(nodeQuery)
                        && !describe(n).getString().toLowerCase(Locale.ROOT).contains(nodeQuery)) {
                    continue;
                }
                members.add(new Line(g, n.id, n));
            }
            if (members.isEmpty()) {
                continue;
            }
            // Header pattern is the group plus ".*", for example "slate_server.warp.*" or "foo.*";
            // a click on the header writes that pattern.
            out.add(new Line(g, g + ".*", null));
            out.addAll(members);
        }
        return out;
    }

    /**
     * This role's own say on a pattern: what clicking the row writes.
     * A deny wins over an allow.
     */
    private static @Nullable Boolean own(Role d, String pattern) {
        // Exact pattern only, with no wildcard matching. A pattern present in both lists reads as
        // deny because deny is checked first.
        if (d.deny.contains(pattern)) {
            return Boolean.FALSE;
        }
        if (d.allow.contains(pattern)) {
            return Boolean.TRUE;
        }
        return null;
    }

    /** Writes one state, always dropping whatever pattern was there first. */
    private void set(Role d, String pattern, @Nullable Boolean value) {
        // Removing from both lists first keeps a pattern in at most one of them; null leaves it in
        // neither, which clears the role's say.
        d.allow.remove(pattern);
        d.deny.remove(pattern);
        if (Boolean.TRUE.equals(value)) {
            d.allow.add(pattern);
        } else if (Boolean.FALSE.equals(value)) {
            d.deny.add(pattern);
        }
        touch();
    }

    /**
     * What an inherited role says about a node, and which role said it.
     * Depth-first in the role's own inheritance order.
     */
    private @Nullable Boolean inherited(Role d, String node, Set<String> seen, String[] from) {
        // The seen set is shared across the whole walk, so each role is visited once even with
        // diamonds or cycles. With d inheriting [a, b] and a inheriting [c], the order is a, c, b,
        // and the first role that says anything wins and writes its name into from[0].
        for (String id : d.inherits) {
            if (!seen.add(id)) {
                continue;
            }
            Role r = role(id);
            if (r == null) {
                continue;
            }
            Boolean says = r.says(node);
            if (says != null) {
                from[0] = r.name;
                return says;
            }
            Boolean deeper = inherited(r, node, seen, from);
            if (deeper != null) {
                return deeper;
            }
        }
        return null;
    }

    /** The limit an ancestor caps this node at, if anyone above caps it. */
    private @Nullable Integer inheritedNumber(Role d, String node, Set<String> seen) {
        // Same depth-first walk as inherited(), but it tests whether the numbers map has the key.
        // The first ancestor storing the node wins, even over a deeper one with a different value.
        for (String id : d.inherits) {
            if (!seen.add(id)) {
                continue;
            }
            Role r = role(id);
            if (r == null) {
                continue;
            }
            if (r.numbers.containsKey(node)) {
                return r.numbers.get(node);
            }
            Integer deeper = inheritedNumber(r, node, seen);
            if (deeper != null) {
                return deeper;
            }
        }
        return null;
    }

    /** The three-state toggle under the cursor. Thirds of the right column. */
    private static int cellAt(int x, int w, double mouseX) {
        // Strip is 48 px wide and ends 6 px before the row's right edge, split into 16 px thirds.
        // With x 0 and w 300, left is 246: mouse x 250 gives 0, 270 gives 1, 290 gives 2, and 294
        // or 240 gives -1.
        int left = x + w - 6 - 48;
        if (mouseX < left || mouseX >= left + 48) {
            return -1;
        }
        return (int) ((mouseX - left) / CELL);
    }

    /**
     * Width of one state cell; three cells fill the 48 px strip that cellAt and drawLine both
     * measure from the same left edge.
     */
    private static final int CELL = 16;

    private void drawLine(class_332 g, Role d, Line line, int x, int y, int w, int h,
                               boolean hovered, int mouseX, int mouseY, boolean may) {
        Theme t = Theme.current();
        Palette p = t.palette();
        // Header rows carry no info; they show the branch's own exact state but never an inherited
        // one.
        boolean head = line.info() == null;
        Boolean own = own(d, line.pattern());
        // Where this role has no exact entry: what a wider pattern of its own,
        // or else a parent, says — drawn as a grey state.
        String[] from = {""};
        Boolean wider = null;
        // Inherited state is worked out only for nodes. Role.says on the draft is asked first,
        // then the inheritance walk; from[0] stays empty when nothing applies.
        if (own == null && !head) {
            Boolean says = d.says(line.pattern());
            if (says != null) {
                wider = says;
                from[0] = d.name;
            } else {
                wider = inherited(d, line.pattern(), new HashSet<>(), from);
            }
        }

        int left = x + w - 6 - 48;

        if (head) {
            // The section weight: a filled band and the heading word.
            SlateDraw.rect(g, x, y + 2, w, h - 3, t.isVanilla()
                    ? 0x40000000 : Colors.withAlpha(p.surfaceActive(), 0x90));
            g.method_51430(SlateDraw.font(), SlateDraw.truncate(
                    Fonts.heading(groupName(line.group())), left - x - 12), x + 6, y + 7, Ui.strong(), t.isVanilla());
        } else {
            AdminData.NodeInfo info = line.info();
            class_2561 about = describe(info);
            // Description may use up to left - x - 14 px; the returned width places the raw path
            // after it.
            int used = Ui.textFit(g, about, x + 6, y + 7, left - x - 14,
                    own != null ? Ui.strong() : Ui.soft(), 1.0f);
            // The raw path after the description, shown only where there is room.
            String path = info.id.substring(Math.min(info.id.length(), module(info.id).length() + 1));
            // Path after the module is shown only with more than 40 px to spare. With x 0 and left
            // 246, a 150 px description leaves 246 - 26 - 150 = 70 px, so the path is drawn.
            if (left - x - 26 - used > 40) {
                Ui.textFit(g, class_2561.method_43470(path), x + 12 + used, y + 7, left - x - 20 - used,
                        Ui.caption(), 1.0f);
            }
        }

        // 0 allow · 1 unset · 2 deny. Under the cursor the box that a click
        // there writes wears a colour before it is pressed.
        int hot = hovered && may ? cellAt(x, w, mouseX) : -1;
        // Index order matches cellAt and the click handler: 0 allow, 1 unset, 2 deny.
        Icon[] glyphs = {Icon.CHECK, Icon.MINUS, Icon.CLOSE};
        int[] colors = {p.success(), p.textMuted(), p.danger()};
        // Exact own state picks the active cell; with no entry the middle unset cell is on.
        int state = own == null ? 1 : own ? 0 : 2;
        for (int c = 0; c < 3; c++) {
            int cx = left + c * CELL;
            int cy = y + (h - 14) / 2;
            boolean on = c == state;
            // The state that applies through a wider pattern or a parent,
            // shown as an outline only.
            boolean ghost = !on && wider != null && c == (wider ? 0 : 2);
            // Active cell: alpha 0x30 for unset, 0x70 for allow or deny. A hovered inactive cell
            // gets 0x40. Anything else has no fill, and the zero check skips drawing it.
            int fill = on ? Colors.withAlpha(colors[c], c == 1 ? 0x30 : 0x70)
                    : c == hot ? Colors.withAlpha(colors[c], 0x40) : 0;
            if (fill != 0) {
                SlateDraw.pixelRound(g, cx + 1, cy, 14, 14, fill, t.isVanilla() ? 0 : 2);
            }
            SlateDraw.outline(g, cx + 1, cy, 14, 14,
                    on ? colors[c] : ghost ? Colors.withAlpha(colors[c], 0x90)
                            : t.isVanilla() ? 0x60FFFFFF : p.border(),
                    t.isVanilla() ? 0 : 2);
            Icons.draw(g, glyphs[c], cx + 4, cy + 3, 8,
                    on ? c == 1 ? p.textMuted() : Colors.brighten(colors[c], 0.3f)
                            : ghost ? Colors.withAlpha(colors[c], 0xC0)
                            : Colors.withAlpha(p.textDim(), may ? 0xA0 : 0x50));
        }

        // Tooltips only for the hovered row, and they are requested fresh every frame.
        if (!hovered) {
            return;
        }
        // Tip: the branch line or the description plus the grey id, then exactly one state line —
        // own, inherited with the source role's name, or, for nodes only, the fallback default.
        List<class_2561> tip = new ArrayList<>();
        if (head) {
            tip.add(Txt.t("roles.branch", line.pattern()));
        } else {
            tip.add(describe(line.info()));
            tip.add(class_2561.method_43470(line.info().id).method_27692(class_124.field_1063));
        }
        if (own != null) {
            tip.add(Txt.t(own ? "roles.state.allow" : "roles.state.deny")
                    .method_27692(own ? class_124.field_1060 : class_124.field_1061));
        } else if (wider != null) {
            tip.add(Txt.t(wider ? "roles.state.inherit.allow" : "roles.state.inherit.deny", from[0])
                    .method_27692(class_124.field_1080));
        } else if (!head) {
            // What applies while no role says anything about the node.
            tip.add(Txt.t(line.info().level <= 0 ? "roles.state.default.everyone" : "roles.state.default.level",
                    line.info().level).method_27692(class_124.field_1080));
        }
        SlateTooltips.request(tip, nodes);
    }

    // ---- roles left list ---------------------------------------------------

    /** Drawn rows plus the draft, if it has none yet. */
    private int rows() {
        // Saved roles plus one for an unsaved draft: 5 roles and a new draft give 6 rows.
        return set == null ? 0 : set.roles.size() + (fresh && draft != null ? 1 : 0);
    }

    private int maxScroll() {
        // Content is rows × 24 px plus 2 px padding. For 6 rows in a 100 px list that is 146 - 100
        // = 46; it never goes below 0.
        return Math.max(0, rows() * ROW + 2 - listArea.h());
    }

    /**
     * Target is clamped to 0..maxScroll. atOnce snaps for dragging and grabbing; otherwise the 180
     * ms cubic animation runs.
     */
    private void scrollTo(double y, boolean atOnce) {
        float to = (float) Math.max(0, Math.min(maxScroll(), y));
        if (atOnce) {
            scroll.snap(to);
        } else {
            scroll.set(to);
        }
    }

    private int thumbHeight() {
        int h = listArea.h() - 4;
        // Thumb scales with the visible fraction of the content, clamped to 12 px at least. With h
        // 100 and content 146: 96 * 100 / 146 = 65 px. The long arithmetic keeps the product from
        // overflowing.
        return Math.max(12, Math.min(h, (int) ((long) h * listArea.h() / Math.max(1, rows() * ROW + 2))));
    }

    private int thumbY() {
        // Thumb offset is proportional to the current scroll over maxScroll; the max(1) keeps an
        // unscrollable list from dividing by zero.
        return listArea.y() + 2 + (int) ((listArea.h() - 4 - thumbHeight()) * (scroll.get() / Math.max(1, maxScroll())));
    }

    /** Over the list's scrollbar strip — only while the list scrolls at all. */
    private boolean onBar(double mx, double my) {
        // Rightmost 8 px of the list, so a press there is taken by the scrollbar before rowAt sees
        // it.
        return maxScroll() > 0 && mx >= listArea.right() - 8 && mx < listArea.right()
                && my >= listArea.y() && my < listArea.bottom();
    }

    /** Brings {@code index} into view, leaving already-visible rows alone. */
    private void show(int index) {
        // Compares against the animation's target, not its current value, so a second call in the
        // same frame sees the first. In a 100 px list at target 0, index 5 needs 6 * 24 + 2 = 146
        // > 100, so it scrolls to 46.
        float at = scroll.target();
        if (index * ROW < at) {
            scrollTo(index * ROW, false);
        } else if ((index + 1) * ROW + 2 > at + listArea.h()) {
            scrollTo((index + 1) * ROW + 2 - listArea.h(), false);
        }
    }

    private int rowAt(double mx, double my) {
        if (set == null || !listArea.contains(mx, my) || onBar(mx, my)) {
            return -1;
        }
        // Only saved roles are hit; the unsaved draft row below them gives -1 and cannot be
        // pressed or dragged.
        int i = (int) ((my - listArea.y() + scroll.get()) / ROW);
        return i < 0 || i >= set.roles.size() ? -1 : i;
    }

    /**
     * Runs then at once when nothing is unsaved. Otherwise a danger confirmation runs it only on
     * OK, after clearing dirty and fresh; cancelling leaves everything as it was.
     */
    private void leave(Runnable then) {
        if (!dirty) {
            then.run();
            return;
        }
        SlateModal.confirmDanger(Txt.t("roles.discard.title"),
                Txt.t("roles.discard.body", draft == null ? "" : draft.name),
                Txt.t("roles.discard.ok"), () -> {
            dirty = false;
            fresh = false;
            then.run();
        });
    }

    private void select(String id) {
        // Clicking the already-selected saved role does nothing, but while a new draft is open the
        // same click leaves the draft through leave().
        if (id.equals(selected) && !fresh) {
            return;
        }
        leave(() -> {
            selected = id;
            fresh = false;
            draft = copy(role(id));
            reveal = true;
            screen.refreshPage();
        });
    }

    /**
     * The prompt accepts a name only when Role.idOf gives a non-empty id that no saved role uses.
     * The new role exists only as the local draft, marked fresh and dirty, until save().
     */
    private void newRole() {
        leave(() -> new Forms.Prompt(Txt.t("roles.new.title"), Icon.CROWN,
                Txt.t("form.name"), "", 24, Txt.t("roles.new.ok"),
                v -> !Role.idOf(v).isEmpty() && role(Role.idOf(v)) == null, (v, then) -> {
            Role r = new Role();
            r.id = Role.idOf(v);
            r.name = v.trim();
            r.color = 0x9AA5B4;
            r.inherits.add("default");
            // Just above the highest role everyone holds.
            int lowest = 0;
            if (set != null) {
                for (Role other : set.roles) {
                    if (other.everyone) {
                        lowest = Math.max(lowest, other.priority);
                    }
                }
            }
            r.priority = lowest + 5;
            draft = r;
            selected = r.id;
            fresh = true;
            dirty = true;
            reveal = true;
            // Reports success to the prompt's callback before the page rebuilds to show the new
            // draft.
            then.accept(new ServerNet.Result(0, true, "ok", List.of()));
            screen.refreshPage();
        }).hint(Txt.t("roles.new.hint")).show());
    }

    /**
     * Sends the whole draft. On success the draft is dropped so ask() copies the role back exactly
     * as the server stored it; a missing draft or a blank name sends nothing.
     */
    private void save() {
        Role d = draft;
        if (d == null || d.name.isBlank()) {
            return;
        }
        ServerActions.roleSave(d, AdminScreen.after(() -> {
            dirty = false;
            fresh = false;
            selected = d.id;
            draft = null;
            ask();
        }));
    }

    // ---- ordering ----------------------------------------------------------

    /**
     * Moves a role in the priority list. Where its new neighbours leave room,
     * only the moved role gets a new priority (the midpoint of the gap);
     * otherwise every editable role is spaced out again.
     */
    private void move(int from, int to) {
        // Out-of-range sources and no-op moves return early; the list runs from highest priority
        // down, and the gap math below depends on that order.
        if (set == null || from == to || from < 0 || from >= set.roles.size()) {
            return;
        }
        List<Role> order = new ArrayList<>(set.roles);
        Role moved = order.remove(from);
        // Locked roles never move, whether by drag or by Alt+arrow.
        if (!editable(moved)) {
            return;
        }
        int first = 0;
        // Locked roles sit at the head of the list, so the target is clamped below the last of
        // them and within the list's end.
        while (first < order.size() && !editable(order.get(first))) {
            first++;
        }
        to = Math.max(first, Math.min(order.size(), to));
        order.add(to, moved);

        // New rank for the moved role only: the midpoint of the gap it landed in.
        int above = to == 0 ? Math.min(set.editableBelow, order.size() > 1 ? order.get(1).priority + 21 : 11)
                : order.get(to - 1).priority;
        // At the bottom, the floor is 20 under the previous role but at most -1, or 0 for a single
        // role. Moving A (50) below C (30) gives above 30, below -1, and priority -1 + 31 / 2 =
        // 14.
        int below = to == order.size() - 1
                ? (to == 0 ? 0 : Math.min(order.get(to - 1).priority - 20, -1))
                : order.get(to + 1).priority;

        List<Role> changed = new ArrayList<>();
        // A gap of at least 2 is needed to fit a distinct integer strictly between. Neighbours at
        // 41 and 40 leave no room and trigger respacing.
        if (above - below >= 2) {
            Role c = copy(moved);
            c.priority = below + (above - below) / 2;
            changed.add(c);
        } else {
            // No room between the neighbours: respace the editable roles,
            // saving only those whose priority changes.
            List<Role> mine = new ArrayList<>();
            for (Role r : order) {
                if (editable(r)) {
                    mine.add(r);
                }
            }
            // Step is (editableBelow - 1) / count, clamped to 1..10 and worked in long so the
            // subtraction cannot wrap. With editableBelow 100 and 4 roles the step is 10, giving
            // 30, 20, 10, 0; with editableBelow 20 the step is 4, giving 12, 8, 4, 0.
            int step = Math.max(1, Math.min(10, (int) Math.min(Integer.MAX_VALUE,
                    (set.editableBelow - 1L) / Math.max(1, mine.size()))));
            for (int i = 0; i < mine.size(); i++) {
                int priority = (mine.size() - 1 - i) * step;
                if (mine.get(i).priority != priority) {
                    Role c = copy(mine.get(i));
                    c.priority = priority;
                    changed.add(c);
                }
            }
        }
        if (changed.isEmpty()) {
            return;
        }

        // Counts down across the callbacks, so ask() runs once, after the last save reports back,
        // rather than once per role.
        int[] left = {changed.size()};
        for (Role c : changed) {
            ServerActions.roleSave(c, AdminScreen.after(() -> {
                if (--left[0] == 0) {
                    // An unsaved edit survives the reorder and takes its new priority; otherwise
                    // the draft is dropped so ask() copies the role again with its new priority.
                    if (!dirty) {
                        draft = null;
                    } else {
                        for (Role r : changed) {
                            if (draft != null && r.id.equals(draft.id)) {
                                draft.priority = r.priority;
                            }
                        }
                    }
                    ask();
                }
            }));
        }
    }

    // ---- chrome ------------------------------------------------------------

    public void render(SidebarScreen s, class_332 g, Rect area, int mouseX, int mouseY, float partialTick) {
        AdminData.RoleSet rs = set;
        if (rs == null || listArea.w() <= 0) {
            return;
        }
        Theme t = Theme.current();
        Palette p = t.palette();

        Rect l = listArea;
        Ui.well(g, l.x(), l.y(), l.w(), l.h(), 1.0f);

        // The button is polled, so a release anywhere ends the press.
        boolean down = GLFW.glfwGetMouseButton(class_310.method_1551().method_22683().method_4490(), GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
        boolean held = pressRow >= 0 && down;
        if (pressRow >= 0 && !held) {
            if (dragging && dropRow >= 0) {
                // dropRow is a gap index counted with the carried row still in the list, so gaps
                // after it shift down by one. Pressing row 1 and dropping at gap 4 moves it to 3,
                // and gap 1 or 2 maps back to 1, which move ignores.
                move(pressRow, dropRow > pressRow ? dropRow - 1 : dropRow);
            }
            pressRow = -1;
            dragging = false;
        }
        // Dragging starts only after more than 4 px of vertical travel with the button held, and
        // only for an editable row still inside the list.
        if (held && !dragging && Math.abs(mouseY - pressY) > 4
                && pressRow < rs.roles.size() && editable(rs.roles.get(pressRow))) {
            dragging = true;
        }
        dragY = mouseY;

        int max = maxScroll();
        // After a reload shrinks the list, the scroll target is pulled back inside the new range
        // at once.
        if (scroll.target() > max) {
            scroll.snap(max);
        }
        // The first frame after a load or selection scrolls the selected row, or the draft row at
        // index size, into view.
        if (reveal) {
            reveal = false;
            // An unsaved draft is a row too and is brought into view like one.
            if (fresh && draft != null) {
                show(rs.roles.size());
            } else {
                for (int i = 0; i < rs.roles.size(); i++) {
                    if (rs.roles.get(i).id.equals(selected)) {
                        show(i);
                    }
                }
            }
        }
        if (grabbed && !down) {
            grabbed = false;
        }
        if (grabbed) {
            // Thumb travel maps onto the whole scroll range.
            scrollTo(grabScroll + (mouseY - grabY) * max / Math.max(1, l.h() - 4 - thumbHeight()), true);
        }
        if (dragging && max > 0) {
            // Auto-scroll while a drag is near an edge.
            int edge = mouseY < l.y() + 12 ? -1 : mouseY > l.bottom() - 12 ? 1 : 0;
            if (edge != 0) {
                // Within 12 px of either edge during a drag the list scrolls at 0.2 px per unit of
                // frame delta, snapped so it keeps pace with the cursor.
                scrollTo(scroll.get() + edge * Clock.frameDelta() * 0.2, true);
            }
        }
        int sy = Math.round(scroll.get());
        // Rows lose 6 px on the right while a scrollbar is shown, keeping the holder counts clear
        // of it.
        int rowW = l.w() - 4 - (max > 0 ? 6 : 0);
        // Nearest gap to the cursor: with a content offset of 50 px, 50 / 24 rounds to gap 2. The
        // gap is clamped to 0..size, so the bottom gap is allowed.
        dropRow = dragging
                ? Math.max(0, Math.min(rs.roles.size(), (int) Math.round((mouseY - l.y() + sy) / (double) ROW)))
                : -1;

        // Hover and its tooltip are suppressed while dragging or holding the thumb.
        int hover = dragging || grabbed ? -1 : rowAt(mouseX, mouseY);
        // Clips 1 px inside the well so rows scrolled past the edges do not spill out.
        SlateDraw.scissor(g, l.x() + 1, l.y() + 1, l.w() - 2, l.h() - 2);
        for (int i = 0; i < rs.roles.size(); i++) {
            // The carried row is drawn separately, under the cursor.
            if (dragging && i == pressRow) {
                continue;
            }
            int y = l.y() + 2 + i * ROW - sy;
            // Only rows that overlap the visible band are drawn.
            if (y + ROW > l.y() && y < l.bottom()) {
                roleRow(g, rs, i, l.x() + 2, y, rowW, i == hover, 1.0f);
            }
        }
        // The unsaved draft is drawn after the saved rows with its colour dot and an unsaved chip;
        // rowAt never returns it.
        if (fresh && draft != null) {
            int y = l.y() + 2 + rs.roles.size() * ROW - sy;
            // The unsaved draft's row, after the saved ones.
            SlateDraw.pixelRound(g, l.x() + 2, y, rowW, 22, p.surfaceActive(), t.isVanilla() ? 0 : 2);
            SlateDraw.pixelCircle(g, l.x() + 17, y + 11, 3, Ui.opaque(draft.color));
            Ui.textFit(g, class_2561.method_43470(draft.name), l.x() + 26, y + 7,
                    rowW - 66, Ui.strong(), 1.0f);
            Ui.chipRight(g, Txt.t("roles.unsaved"), l.x() + rowW - 2, y + 5, p.warning(), 1.0f);
        }

        // The drop slot and the carried row: on release this lands at dropRow.
        if (dragging && dropRow >= 0) {
            // A 2 px accent line marks the gap, and the carried row is drawn at 92% alpha with its
            // top 12 px above the cursor so it stays near the pointer.
            SlateDraw.rect(g, l.x() + 4, l.y() + 1 + dropRow * ROW - sy,
                    rowW - 4, 2, p.accent());
            g.method_51448().method_22903();
            g.method_51448().method_46416(0, 0, 100);
            roleRow(g, rs, pressRow, l.x() + 6, (int) dragY - 12, rowW - 4, true, 0.92f);
            g.method_51448().method_22909();
        }
        SlateDraw.unscissor(g);

        // Scrollbar only when the list scrolls: a black track with a bevelled grey thumb on the
        // vanilla theme, otherwise rounded palette colours with the accent while grabbed.
        if (max > 0) {
            int bx = l.right() - 4 - 2;
            int th = thumbHeight();
            int ty = thumbY();
            boolean lit = grabbed || (!dragging && onBar(mouseX, mouseY));
            if (t.isVanilla()) {
                g.method_25294(bx, l.y() + 2, bx + 4, l.bottom() - 2, 0xFF000000);
                g.method_25294(bx, ty, bx + 4, ty + th, lit ? 0xFFA0A0A0 : 0xFF808080);
                g.method_25294(bx, ty, bx + 4 - 1, ty + th - 1, lit ? 0xFFE0E0E0 : 0xFFC0C0C0);
            } else {
                SlateDraw.pixelRound(g, bx, l.y() + 2, 4, l.h() - 4,
                        Colors.withAlpha(p.surface(), 0x80), 1);
                SlateDraw.pixelRound(g, bx, ty, 4, th,
                        grabbed ? p.accent() : lit ? p.textMuted() : p.borderStrong(), 1);
            }
        }

        // Holder counts are read by index alongside roles; a missing entry shows as 0.
        if (hover >= 0 && hover < rs.roles.size()) {
            Role r = rs.roles.get(hover);
            List<class_2561> tip = new ArrayList<>();
            tip.add(class_2561.method_43470(r.name).method_27694(st -> st.method_36139(Ui.ink(r.color) & 0xFFFFFF)));
            tip.add(Txt.t("roles.tip.priority", r.priority).method_27692(class_124.field_1080));
            tip.add(Txt.t(r.everyone ? "roles.tip.everyone" : "roles.tip.holders",
                    hover < rs.holders.size() ? rs.holders.get(hover) : 0)
                    .method_27692(class_124.field_1080));
            tip.add(Txt.t(editable(r) ? "roles.tip.drag" : "roles.tip.locked").method_27692(class_124.field_1063));
            SlateTooltips.request(tip, null);
        }

        // ---- the editor ----
        Role d = draft;
        // With no draft the editor shows only the empty message, and save and revert are not
        // updated.
        if (d == null) {
            Ui.empty(g, editorArea, Icon.CROWN, Txt.t("roles.none.title"), Txt.t("roles.none"), 1.0f);
            return;
        }
        Rect e = editorArea;
        SlateDraw.pixelCircle(g, e.x() + 6, e.y() + 11, 4, Ui.opaque(d.color));
        // Heading shows the name, or the id when the name is empty, leaving 250 px at the right
        // for the tab control. The prefix chip follows only when 60 px more fit.
        int used = Ui.textFit(g, Fonts.heading(d.name.isEmpty() ? d.id : d.name),
                e.x() + 16, e.y() + 7, e.w() - 250, Ui.ink(d.color), 1.0f);
        if (!d.prefix.isEmpty() && used + 60 < e.w() - 250) {
            Ui.chip(g, class_2561.method_43470(d.prefix), e.x() + 22 + used, e.y() + 5, Ui.ink(d.color), 1.0f);
        }

        // save is null until a build with a draft has run. Both buttons' enabled state is
        // recomputed every frame, so typing never needs a rebuild.
        if (save != null) {
            save.field_22763 = dirty && mayEdit() && !d.name.isBlank();
            revert.field_22763 = dirty;
            if (dirty) {
                Ui.textRight(g, Txt.t("roles.unsaved"), revert.method_46426() - 8,
                        e.bottom() - 14, p.warning(), 1.0f);
            }
        }
        Ui.rule(g, e.x(), e.y() + 25, e.w(), 1.0f);
    }

    /**
     * Draws one saved role row. The alpha a fades everything for the carried copy. No saved row is
     * highlighted while a new draft is open, and locked roles show a dimmed lock instead of a drag
     * handle.
     */
    private void roleRow(class_332 g, AdminData.RoleSet rs, int index, int x, int y, int w, boolean hot, float a) {
        Theme t = Theme.current();
        Palette p = t.palette();
        Role r = rs.roles.get(index);
        boolean sel = r.id.equals(selected) && !fresh;
        if (sel || hot) {
            if (t.isVanilla()) {
                SlateDraw.rect(g, x, y, w, 22, Colors.scaleAlpha(sel ? 0x60FFFFFF : 0x30FFFFFF, a));
                if (sel) {
                    SlateDraw.outline(g, x, y, w, 22, Colors.scaleAlpha(-1, a), 0);
                }
            } else {
                SlateDraw.pixelRound(g, x, y, w, 22,
                        Colors.scaleAlpha(sel ? p.surfaceActive() : p.surfaceHover(), a), 2);
                // The accent mark shows the selection.
                if (sel) {
                    SlateDraw.rect(g, x, y + 4, 2, 14, Colors.scaleAlpha(p.accent(), a));
                }
            }
        }

        // A drag handle for what may move; a lock for what may not.
        boolean can = editable(r);
        Icons.draw(g, can ? Icon.DRAG : Icon.LOCK, x + 4, y + 7, 8,
                Colors.scaleAlpha(hot && can ? p.textMuted() : p.textDim(), a * (can ? 1.0f : 0.7f)));

        SlateDraw.pixelCircle(g, x + 20, y + 11, 3, Colors.scaleAlpha(Ui.opaque(r.color), a));

        // Right edge: how many hold it, or ∞ for a role everyone has.
        String count = r.everyone ? "∞"
                : Txt.number(index < rs.holders.size() ? rs.holders.get(index) : 0L);
        Ui.textRight(g, class_2561.method_43470(count), x + w - 6, y + 7, sel ? Ui.soft() : Ui.caption(), a);

        Ui.textFit(g, class_2561.method_43470(r.name), x + 29, y + 7,
                w - 40 - SlateDraw.width(count), sel ? Ui.strong() : Ui.ink(r.color), a);
    }

    boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The bar runs *through* the rows, so it must be tested first — else
        // picking the scrollbar up selects whatever role is under its knob.
        if (button == 0 && set != null && onBar(mouseX, mouseY)) {
            int th = thumbHeight();
            int ty = thumbY();
            // Track click: page to it first, then it is grabbed exactly where
            // the knob now sits.
            if (mouseY < ty || mouseY >= ty + th) {
                // Track click centres the thumb on the pointer: with a 96 px track, a 65 px thumb
                // and max 46, a click 50 px down maps to (50 - 2 - 32.5) / 31 * 46 ≈ 23.
                scrollTo((mouseY - listArea.y() - 2 - th / 2.0) / Math.max(1, listArea.h() - 4 - th) * maxScroll(), true);
            }
            grabbed = true;
            grabY = mouseY;
            // Scroll target after any paging, so the grab starts exactly where the thumb now sits.
            grabScroll = scroll.target();
            return true;
        }
        int row = rowAt(mouseX, mouseY);
        if (row < 0 || button != 0 || set == null) {
            return false;
        }
        // The press is recorded before select(), which may open a discard confirmation. render
        // decides later whether the press becomes a drag.
        pressRow = row;
        pressY = mouseY;
        dragging = false;
        select(set.roles.get(row).id);
        return true;
    }

    boolean mouseScrolled(double mouseX, double mouseY, double scrollY) {
        if (set == null || !listArea.contains(mouseX, mouseY) || maxScroll() <= 0) {
            return false;
        }
        // One wheel notch scrolls one 24 px row, animated and clamped.
        scrollTo(scroll.target() - scrollY * ROW, false);
        return true;
    }

    /** Alt + arrows reorder the selected role; Ctrl + arrows change the selection. */
    boolean keyPressed(int keyCode, int modifiers) {
        boolean alt = (modifiers & GLFW.GLFW_MOD_ALT) != 0;
        boolean ctrl = (modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
        // Exactly one of Alt or Ctrl must be held, and a new unsaved draft ignores both.
        if (set == null || selected == null || fresh || alt == ctrl
                || (keyCode != GLFW.GLFW_KEY_UP && keyCode != GLFW.GLFW_KEY_DOWN)) {
            return false;
        }
        for (int i = 0; i < set.roles.size(); i++) {
            if (!set.roles.get(i).id.equals(selected)) {
                continue;
            }
            // Up means the row above, which has higher priority. Alt moves the role, and move
            // clamps targets past either end; Ctrl moves the selection only within the list's
            // bounds.
            int to = keyCode == GLFW.GLFW_KEY_UP ? i - 1 : i + 1;
            if (alt) {
                move(i, to);
            } else if (to >= 0 && to < set.roles.size()) {
                select(set.roles.get(to).id);
            }
            return true;
        }
        return false;
    }

}
