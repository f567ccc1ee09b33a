/*
 * Builds the admin dialogs that punish a member, grant a role, create or edit a kit, edit a list
 * of lines and pick one option. Each one is a ServerDialog subclass laid out through the inherited
 * row, line and buttons helpers. Each form's update override recomputes field validity and the ok
 * button's field_22763 flag from the current input and the inherited waiting flag. The ok handler
 * hands a request to send along with a callback named then. The punish and grant forms share the
 * same span logic: a chip list of preset Span values plus a free-text field, where editing one
 * empties the other and non-blank typed text wins.
 */
package dev.galvimex.slate.server.client.ui.dialog;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateIconButton;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.core.widget.SlateTextField;
import dev.galvimex.slate.core.widget.SlateToggle;
import dev.galvimex.slate.server.Nodes;
import dev.galvimex.slate.server.client.ServerActions;
import dev.galvimex.slate.server.client.ServerState;
import dev.galvimex.slate.server.client.ui.kit.ChipChoice;
import dev.galvimex.slate.server.client.ui.kit.MarkChoice;
import dev.galvimex.slate.server.client.ui.kit.ServerDialog;
import dev.galvimex.slate.server.client.ui.kit.Txt;
import dev.galvimex.slate.server.model.Kit;
import dev.galvimex.slate.server.model.Punishment;
import dev.galvimex.slate.server.model.Role;
import dev.galvimex.slate.server.net.ServerNet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

/**
 * The reusable admin forms.
 */
public final class AdminForms {
    /**
     * Seconds per unit; the presets below are multiples of these, for example 7 * DAY is 604800.
     */
    private static final int MINUTE = 60;
    private static final int HOUR = 3600;
    private static final int DAY = 86400;

    /** One selectable term length; 0 seconds means no end. */
    public record Span(int seconds, class_2561 label) {
        /**
         * Labels the span with the text Txt.span gives for its seconds; the open-ended 0 span is
         * built directly with its own label instead.
         */
        static Span of(int seconds) {
            return new Span(seconds, class_2561.method_43470(Txt.span(seconds)));
        }
    }

    /** Punish a member — {@code kind} fixes the copy, node and terms. */
    public static final class PunishForm extends ServerDialog {
        private final Punishment.Kind kind;
        private final boolean mayForGood;
        /**
         * span and custom stay null for kinds whose lasts() is false, since those kinds build no
         * span rows.
         */
        @Nullable
        private ChipChoice<Span> span;
        @Nullable
        private SlateTextField custom;
        private final SlateTextField reason;
        private final SlateButton ok;
        private final Runnable done;

        public PunishForm(UUID player, String playerName, Punishment.Kind kind, Runnable done) {
            super(Txt.t("punish." + kind.key() + ".title", playerName), Icon.WARNING, 320);
            this.kind = kind;
            // True for every kind except BAN; a ban needs Nodes.MOD_BAN_PERMANENT before the
            // open-ended chip is offered.
            this.mayForGood = kind != Punishment.Kind.BAN || ServerState.may(Nodes.MOD_BAN_PERMANENT);
            this.done = done;

            if (kind.lasts()) {
                // Bans offer longer presets than other timed kinds.
                int[] presets = kind == Punishment.Kind.BAN
                        ? new int[] {DAY, 3 * DAY, 7 * DAY, 30 * DAY}
                        : new int[] {10 * MINUTE, HOUR, 6 * HOUR, DAY, 7 * DAY};
                // Presets become chips in order, and the open-ended chip, when allowed, is
                // appended last.
                List<Span> opts = new ArrayList<>();
                for (int s : presets) opts.add(Span.of(s));
                if (mayForGood) {
                    opts.add(new Span(0, Txt.t(kind == Punishment.Kind.BAN
                            ? "punish.for_good" : "punish.until_lifted")));
                }
                // The default chip is 7 * DAY for bans (index 2) and HOUR for other kinds (index
                // 1); picking any chip writes an empty string into custom so the two inputs never
                // both hold a value.
                span = row(Txt.t("punish.span"), new ChipChoice<>(bodyWidth(), opts,
                        opts.get(kind == Punishment.Kind.BAN ? 2 : 1), Span::label,
                        s -> { if (custom != null) custom.method_1852(""); }));
                // A typed span overrides the chosen chip.
                custom = row(Txt.t("punish.span.custom"),
                        new SlateTextField(0, 0, 100, Txt.t("punish.span.custom"))
                                .maxLength(16)
                                .placeholder(Txt.t("punish.span.hint")));
                // Non-blank text clears the chip selection so seconds() reads the typed span;
                // blank text leaves the chip choice alone.
                custom.method_1863(t -> { if (!t.isBlank() && span != null) span.clear(); });
            }

            reason = row(Txt.t("punish.reason"), new SlateTextField(0, 0, 100, Txt.t("punish.reason"))
                    .maxLength(160)
                    .placeholder(Txt.t("punish.reason.hint")));
            // Quick reasons fill the reason field.
            List<String> quick = List.of("spam", "grief", "rude", "cheat", "ads");
            // No quick reason starts selected; choosing one replaces the reason text with the
            // localized string for that key rather than appending to it.
            line(new ChipChoice<>(bodyWidth(), quick, null,
                    k -> Txt.t("punish.quick." + k), k -> reason.method_1852(Txt.s("punish.quick." + k))));
            // Adds two more units of vertical space on the shared layout cursor after the
            // quick-reason chips.
            cursor += 2;

            // The reason is trimmed and seconds() is read at click time, so the request uses
            // whatever span is showing then.
            ok = buttons(Txt.t("punish." + kind.key() + ".ok"), SlateButton.Variant.DANGER,
                    () -> send(then -> ServerActions.punish(player, kind,
                            reason.method_1882().trim(), seconds(), then)));
            firstFocus(reason);
        }

        /** The chosen length in seconds: 0 for none or no end, negative when unset or unreadable. */
        private int seconds() {
            // Kinds that do not last always send 0.
            if (!kind.lasts() || span == null || custom == null) return 0;
            if (!custom.method_1882().isBlank()) {
                // Math.min caps oversized results at Integer.MAX_VALUE before the int cast;
                // negative results pass through unchanged and make update mark the field invalid.
                return (int) Math.min(Integer.MAX_VALUE, Txt.parseSpan(custom.method_1882()));
            }
            Span s = span.value();
            // With the custom field blank and no chip selected, the result is -1, which keeps the
            // ok button off.
            return s == null ? -1 : s.seconds();
        }

        @Override
        protected void update() {
            // Only typed input is flagged invalid, so an empty chip selection disables ok without
            // marking any field.
            int s = seconds();
            boolean typed = custom != null && !custom.method_1882().isBlank();
            if (custom != null) custom.setInvalid(typed && s < 0);
            // Warnings require a written reason.
            boolean reasoned = kind != Punishment.Kind.WARN || !reason.method_1882().isBlank();
            // field_22763 is true only while the span is 0 or more, a warning has a reason, and no
            // request is in flight.
            ok.field_22763 = s >= 0 && reasoned && !waiting;
        }

        @Override
        protected void onDone() {
            // Runs the caller's done callback from the base class's onDone hook.
            done.run();
        }
    }

    /** Grant a role to a member. */
    public static final class GrantForm extends ServerDialog {
        private final ChipChoice<Role> role;
        private final ChipChoice<Span> span;
        private final SlateTextField custom;
        private final SlateButton ok;
        private final Runnable done;

        public GrantForm(UUID player, String playerName, List<Role> roles, Runnable done) {
            super(Txt.t("grant.title", playerName), Icon.CROWN, 320);
            this.done = done;
            // The first role starts selected; with an empty list nothing is selected and ok stays
            // off.
            role = row(Txt.t("grant.role"), new ChipChoice<>(bodyWidth(), roles,
                    roles.isEmpty() ? null : roles.get(0), r -> class_2561.method_43470(r.name), r -> { }));
            // Unlike punishments, the open-ended span is listed first and is the default, with no
            // permission check on it.
            List<Span> opts = List.of(new Span(0, Txt.t("punish.for_good")), Span.of(DAY),
                    Span.of(7 * DAY), Span.of(30 * DAY), Span.of(90 * DAY));
            span = row(Txt.t("grant.span"), new ChipChoice<>(bodyWidth(), opts,
                    opts.get(0), Span::label, s -> clearCustom()));
            custom = row(Txt.t("punish.span.custom"),
                    new SlateTextField(0, 0, 100, Txt.t("punish.span.custom")).maxLength(16)
                            .placeholder(Txt.t("punish.span.hint")));
            // Same mutual clearing as the punish form: typing clears the chip, and picking a chip
            // calls clearCustom.
            custom.method_1863(t -> { if (!t.isBlank()) span.clear(); });
            ok = buttons(Txt.t("grant.ok"), SlateButton.Variant.PRIMARY, () -> {
                Role r = role.value();
                // The role is read again at click time and checked for null here as well as in
                // update.
                if (r != null) send(then -> ServerActions.roleGrant(player, r.id, seconds(), then));
            });
        }

        private void clearCustom() {
            custom.method_1852("");
        }

        /**
         * Same rules as PunishForm.seconds without the kind checks: typed text wins, else the
         * chip's seconds, else -1.
         */
        private int seconds() {
            if (!custom.method_1882().isBlank()) {
                return (int) Math.min(Integer.MAX_VALUE, Txt.parseSpan(custom.method_1882()));
            }
            Span s = span.value();
            return s == null ? -1 : s.seconds();
        }

        @Override
        protected void update() {
            custom.setInvalid(!custom.method_1882().isBlank() && seconds() < 0);
            // Requires a chosen role and a span of 0 or more; seconds() runs twice per update,
            // once here and once for the field check.
            ok.field_22763 = role.value() != null && seconds() >= 0 && !waiting;
        }

        @Override
        protected void onDone() {
            done.run();
        }
    }

    /** Brand-new or edited kit metadata. */
    public static final class KitForm extends ServerDialog {
        @Nullable
        private final Kit edit;
        /**
         * Ids of all given kits, used to reject a new kit whose derived id is already used.
         */
        private final Set<String> taken;
        private final SlateTextField name;
        private final SlateTextField wait;
        private final MarkChoice mark;
        private final SlateToggle once;
        private final SlateToggle first;
        private final SlateToggle restricted;
        private final SlateButton ok;
        private final Runnable done;
        /**
         * Last id reported as taken, or empty; lets update call fail or clearError only when the
         * clash changes, not on every pass.
         */
        private String clash = "";

        public KitForm(@Nullable Kit edit, Collection<Kit> kits, Runnable done) {
            super(edit == null ? Txt.t("kit.new.title") : Txt.t("kit.edit.title"), Icon.PACK, 320);
            this.edit = edit;
            this.done = done;
            this.taken = new HashSet<>();
            for (Kit k : kits) taken.add(k.id);

            if (edit == null) words(Txt.t("kit.new.words"));
            name = row(Txt.t("form.name"), new SlateTextField(0, 0, 100, Txt.t("form.name"))
                    .maxLength(32).placeholder(Txt.t("kit.name.hint")));
            name.method_1852(edit == null ? "" : edit.name);
            wait = row(Txt.t("kit.wait.caption"), new SlateTextField(0, 0, 100, Txt.t("kit.wait.caption"))
                    .maxLength(16).placeholder(Txt.t("kit.wait.hint")));
            // A cooldown of 0 shows as an empty field, which seconds() reads back as 0.
            wait.method_1852(edit == null || edit.cooldownSeconds == 0 ? ""
                    : Txt.spanTyped(edit.cooldownSeconds));
            mark = row(Txt.t("form.icon"), new MarkChoice(bodyWidth(), edit == null ? "" : edit.icon,
                    Icon.PACK, () -> 0xD9805E, m -> { }));

            once = line(new SlateToggle(0, 0, bodyWidth(), Txt.t("kit.once"),
                    edit != null && edit.oneTime, v -> { }));
            first = line(new SlateToggle(0, 0, bodyWidth(), Txt.t("kit.first_join"),
                    edit != null && edit.firstJoin, v -> { }));
            restricted = line(new SlateToggle(0, 0, bodyWidth(), Txt.t("kit.restricted"),
                    edit != null && edit.restricted, v -> { }));
            restricted.tip(Txt.t("kit.restricted.tip"));

            ok = buttons(Txt.t(edit == null ? "kit.new.ok" : "form.save"),
                    SlateButton.Variant.PRIMARY, this::go);
            firstFocus(name);
        }

        private long seconds() {
            // Blank means no cooldown; otherwise the parsed value, and any negative result marks
            // wait invalid and disables ok.
            return wait.method_1882().isBlank() ? 0 : Txt.parseSpan(wait.method_1882());
        }

        @Override
        protected void update() {
            // The id is derived from the name by Role.idOf, so a name giving an empty id keeps ok
            // off.
            String id = Role.idOf(name.method_1882());
            // Only new kits check for clashes; an edited kit keeps edit.id, so its name is never
            // checked against taken.
            String now = edit == null && taken.contains(id) ? id : "";
            if (!now.equals(clash)) {
                clash = now;
                if (now.isEmpty()) clearError(); else fail(Txt.t("kit.name.taken", now));
            }
            name.setInvalid(!clash.isEmpty());
            wait.setInvalid(seconds() < 0);
            ok.field_22763 = !id.isEmpty() && clash.isEmpty() && seconds() >= 0 && !waiting;
        }

        private void go() {
            Kit kit = new Kit();
            // A new kit takes the id derived from the current name; an edit keeps the old id even
            // when the name changed.
            kit.id = edit == null ? Role.idOf(name.method_1882()) : edit.id;
            kit.name = name.method_1882().trim();
            kit.icon = mark.value();
            // The long cooldown is capped at Integer.MAX_VALUE to fit the int field.
            kit.cooldownSeconds = (int) Math.min(Integer.MAX_VALUE, seconds());
            kit.oneTime = once.value();
            kit.firstJoin = first.value();
            kit.restricted = restricted.value();
            if (edit != null) kit.items = edit.items; // keep the existing contents
            // The second argument tells kitSave whether this is a new kit.
            send(then -> ServerActions.kitSave(kit, edit == null, then));
        }

        @Override
        protected void onDone() {
            done.run();
        }
    }

    /**
     * Edits an ordered list of short lines: a scroll panel of one-line
     * fields, each with a remove button, and a button to add more. Order
     * is the line order; blank lines are dropped on save.
     */
    public static final class LinesForm extends ServerDialog {
        /**
         * Row pitch for each 18-high field plus spacing; MOST rows fit before scrolling, giving a
         * panel 22 * 6 + 12 = 144 high.
         */
        private static final int ROW = 22;
        private static final int MOST = 6;

        private final SlateScrollPanel panel;
        private final List<SlateTextField> fields = new ArrayList<>();
        private final Predicate<String> valid;
        private final SlateButton ok;

        public LinesForm(class_2561 title, @Nullable class_2561 hint, List<String> lines, int maxLength,
                Predicate<String> valid,
                BiConsumer<List<String>, Consumer<ServerNet.Result>> sender) {
            super(title, Icon.LIST, 360);
            this.valid = valid;
            if (hint != null) words(hint);
            this.panel = new SlateScrollPanel(0, 0, bodyWidth(), ROW * MOST + 12);
            panel.background(false);
            add(panel, 0, cursor);
            // Moves the layout cursor past the panel plus a 4-unit gap, 144 + 4 = 148.
            cursor += ROW * MOST + 16;

            for (String l : lines) addLine(l, maxLength);
            // An empty list still starts with one blank field to type into.
            if (lines.isEmpty()) addLine("", maxLength);

            SlateButton more = new SlateButton(0, 0, 90, 18, Txt.t("lines.add"), () -> {
                addLine("", maxLength);
                // Scrolls to the end so the newly added blank row is visible.
                panel.scrollTo(panel.maxScroll());
            }).icon(Icon.PLUS).iconSize(8);
            more.method_25358(more.preferredWidth() + 12);
            add(more, 0, cursor);
            cursor += ROW + 3;

            ok = buttons(Txt.t("form.save"), SlateButton.Variant.PRIMARY,
                    () -> send(then -> sender.accept(values(), then)));
        }

        private void addLine(String value, int maxLength) {
            // Fields leave 22 units at the right of the panel for the remove button, which relay
            // places at innerWidth - 20.
            SlateTextField f = new SlateTextField(0, 0, panel.innerWidth() - 22, 18, Txt.t("lines.line"))
                    .maxLength(maxLength);
            f.method_1852(value);
            f.method_1870(false);
            fields.add(f);
            relay();
        }

        /** Rebuilds the rows inside the panel and fits its content height. */
        private void relay() {
            panel.clear();
            // Row i sits at y = i * 22 + 1, so the third row (i = 2) is at 45.
            for (int i = 0; i < fields.size(); i++) {
                SlateTextField f = fields.get(i);
                panel.add(f, 0, i * ROW + 1);
                panel.add(new SlateIconButton(0, 0, 18,
                        Icon.CLOSE, Txt.t("lines.remove"), () -> {
                    // The lambda holds the field itself, not its index, so removal still hits the
                    // right row after earlier removals rebuilt the list.
                    fields.remove(f);
                    relay();
                }), panel.innerWidth() - 20, i * ROW + 1);
            }
            // Content height grows with the line count; 8 lines give 176, more than the 144-high
            // panel, so it scrolls.
            panel.setContentHeight(fields.size() * ROW);
        }

        private List<String> values() {
            List<String> out = new ArrayList<>();
            // Blank lines are dropped and kept lines trimmed, preserving field order.
            for (SlateTextField f : fields) if (!f.method_1882().isBlank()) out.add(f.method_1882().trim());
            return out;
        }

        @Override
        protected void update() {
            boolean good = true;
            for (SlateTextField f : fields) {
                // Blank lines are never flagged since values() drops them; other lines are tested
                // trimmed, matching what is sent.
                boolean bad = !f.method_1882().isBlank() && !valid.test(f.method_1882().trim());
                f.setInvalid(bad);
                good &= !bad;
            }
            ok.field_22763 = good && !waiting;
        }
    }

    /**
     * Pick one of a few options with a chip picker and hand the chosen
     * value to the sender.
     */
    public static final class PickForm<T> extends ServerDialog {
        private final ChipChoice<T> choice;
        private final SlateButton ok;

        public PickForm(class_2561 title, Icon icon, class_2561 caption, List<T> options,
                Function<T, class_2561> labeler, class_2561 okLabel,
                BiConsumer<T, Consumer<ServerNet.Result>> sender) {
            super(title, icon, 300);
            choice = row(caption, new ChipChoice<>(bodyWidth(), options,
                    options.isEmpty() ? null : options.get(0), labeler, v -> { }));
            ok = buttons(okLabel, SlateButton.Variant.PRIMARY, () -> {
                T v = choice.value();
                if (v != null) send(then -> sender.accept(v, then));
            });
        }

        @Override
        protected void update() {
            ok.field_22763 = choice.value() != null && !waiting;
        }
    }

    private AdminForms() {
    }
}
