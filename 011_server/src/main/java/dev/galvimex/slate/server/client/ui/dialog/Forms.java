/*
 * Builds the client dialogs for creating or editing homes and warps, a general one-field prompt
 * and a mail composer, plus two helpers that open danger confirmations. Each dialog lays out its
 * rows in its constructor, recomputes validity and the OK button's state in update, and submits
 * through send, which hands a callback to a ServerActions call. Home and warp creation share the
 * place-name rule and a case-insensitive lookup against the lists cached in ServerState. When a
 * new name matches an existing place, the dialog closes and a confirmation opens instead of
 * sending a create. Edits send a change set addressed by the place's original name.
 */
package dev.galvimex.slate.server.client.ui.dialog;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateModal;
import dev.galvimex.slate.core.widget.SlateSwatches;
import dev.galvimex.slate.core.widget.SlateTextField;
import dev.galvimex.slate.core.widget.SlateToggle;
import dev.galvimex.slate.server.ServerClientConfig;
import dev.galvimex.slate.server.client.ServerActions;
import dev.galvimex.slate.server.client.ServerState;
import dev.galvimex.slate.server.client.ui.kit.MarkChoice;
import dev.galvimex.slate.server.client.ui.kit.ServerDialog;
import dev.galvimex.slate.server.client.ui.kit.Txt;
import dev.galvimex.slate.server.client.ui.kit.Ui;
import dev.galvimex.slate.server.model.Home;
import dev.galvimex.slate.server.model.OnlinePlayer;
import dev.galvimex.slate.server.model.Warp;
import dev.galvimex.slate.server.net.ServerNet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.jetbrains.annotations.Nullable;

/**
 * Shared forms: place name validation, and the "create or move" resolution for homes and warps
 * (claiming a taken name asks before it overwrites the place).
 */
public final class Forms {
    /**
     * One to 24 ASCII letters, digits, underscores or hyphens, and matches() needs the whole
     * string to fit, so "my home" fails on the space and a 25-character name fails on length; the
     * name fields cap input at the same 24.
     */
    private static final Pattern PLACE_NAME = Pattern.compile("[A-Za-z0-9_-]{1,24}");

    /**
     * Callers pass trimmed text, and an empty string always fails because the pattern needs at
     * least one character.
     */
    public static boolean placeName(String s) {
        return PLACE_NAME.matcher(s).matches();
    }

    /** Create or edit a home: name, icon, color. */
    public static final class HomeForm extends ServerDialog {
        /**
         * Null means the form creates a new home; otherwise the home's original name addresses the
         * edit request.
         */
        private final @Nullable Home edit;
        private final SlateTextField name;
        private final MarkChoice mark;
        private final SlateButton ok;
        /**
         * Held as 24-bit RGB: the swatch callback keeps only the low 24 bits, so 0xFF6FA8DC is
         * stored as 0x6FA8DC.
         */
        private int color;

        public HomeForm(@Nullable Home edit) {
            super(Txt.t(edit == null ? "home.new.title" : "home.edit.title"), Icon.HOME, 300);
            this.edit = edit;
            this.color = edit == null ? 0xD9805E : edit.color;

            name = row(Txt.t("form.name"),
                new SlateTextField(0, 0, 100, Txt.t("form.name")).maxLength(24).placeholder(Txt.t("form.name.hint")));
            // A new home is prefilled with freeName(), which may be empty.
            name.method_1852(edit == null ? freeName() : edit.name);
            mark = row(Txt.t("form.icon"),
                new MarkChoice(bodyWidth(), edit == null ? "HOME" : edit.icon, Icon.HOME, () -> color, m -> {}));
            row(Txt.t("form.color"), new SlateSwatches(0, 0, bodyWidth(), Palette.ACCENTS, color,
                c -> color = c & 0xFFFFFF));
            ok = buttons(Txt.t(edit == null ? "home.new.ok" : "form.save"), SlateButton.Variant.PRIMARY, this::go);
            firstFocus(name);
        }

        /** The first free default name (home, home2, ...), or empty if none is free. */
        private static String freeName() {
            List<Home> homes = ServerState.self().homes;
            for (int i = 1; i < 100; i++) {
                String candidate = i == 1 ? "home" : "home" + i;
                if (homes.stream().noneMatch(h -> h.name.equalsIgnoreCase(candidate))) return candidate;
            }
            // An empty result leaves the field unflagged but the OK button disabled until a name
            // is typed.
            return "";
        }

        /** The home already claiming this name, if any. */
        private static @Nullable Home existing(String name) {
            // Returns the first match in list order, ignoring case, so "Base" finds a home stored
            // as "base".
            for (Home h : ServerState.self().homes) if (h.name.equalsIgnoreCase(name)) return h;
            return null;
        }

        @Override protected void update() {
            String n = name.method_1882().trim();
            boolean valid = placeName(n);
            // The flag tests the untrimmed text, so a field of only spaces is marked invalid while
            // an empty field is not, although both keep OK disabled.
            name.setInvalid(!valid && !name.method_1882().isEmpty());
            // OK also stays disabled while a request is waiting for its reply.
            ok.field_22763 = valid && !waiting;
            // For a new home the button label warns about a move as soon as the typed name is
            // taken.
            if (edit == null) ok.method_25355(Txt.t(existing(n) != null ? "home.move" : "home.new.ok"));
        }

        private void go() {
            String n = name.method_1882().trim();
            if (edit == null) {
                Home taken = existing(n);
                if (taken != null) {
                    // Closing first leaves only the confirmation open. The confirm action uses the
                    // taken home's stored name and passes no icon, a color of -1 and no callback,
                    // so nothing reports back to this closed dialog.
                    close();
                    Forms.confirm(Txt.t("home.move.title", taken.name), Txt.t("home.move.body", taken.name),
                        Txt.t("home.move"), () -> ServerActions.homeSet(taken.name, null, -1, null));
                    return;
                }
                // send supplies the callback that homeSet reports its result to.
                send(then -> ServerActions.homeSet(n, mark.value(), color, then));
                return;
            }
            // Editing always sends icon and color but adds rename only when the text differs.
            // equals is case-sensitive, so changing only the case counts as a rename.
            class_2487 changes = new class_2487();
            if (!n.equals(edit.name)) changes.method_10582("rename", n);
            changes.method_10582("icon", mark.value());
            changes.method_10569("color", color & 0xFFFFFF);
            // Addressed by edit.name, the name before any rename in this change set.
            send(then -> ServerActions.homeEdit(edit.name, changes, then));
        }
    }

    /** Create or edit a warp: name, description, icon, color, restricted. */
    public static final class WarpForm extends ServerDialog {
        private final @Nullable Warp edit;
        private final SlateTextField name;
        private final SlateTextField description;
        private final MarkChoice mark;
        private final SlateToggle restricted;
        private final SlateButton ok;
        private int color;

        public WarpForm(@Nullable Warp edit) {
            super(Txt.t(edit == null ? "warp.new.title" : "warp.edit.title"), Icon.PIN, 300);
            this.edit = edit;
            this.color = edit == null ? 0x6FA8DC : edit.color;

            name = row(Txt.t("form.name"),
                new SlateTextField(0, 0, 100, Txt.t("form.name")).maxLength(24).placeholder(Txt.t("form.name.hint")));
            // Unlike homes, a new warp starts with an empty name, so OK starts disabled.
            name.method_1852(edit == null ? "" : edit.name);
            description = row(Txt.t("form.description"),
                new SlateTextField(0, 0, 100, Txt.t("form.description")).maxLength(120)
                    .placeholder(Txt.t("form.description.hint")));
            description.method_1852(edit == null ? "" : edit.description);
            mark = row(Txt.t("form.icon"),
                new MarkChoice(bodyWidth(), edit == null ? "PIN" : edit.icon, Icon.PIN, () -> color, m -> {}));
            row(Txt.t("form.color"), new SlateSwatches(0, 0, bodyWidth(), Palette.ACCENTS, color,
                c -> color = c & 0xFFFFFF));
            // Starts on only when editing a warp that is already restricted; the callback does
            // nothing because the value is read at submit.
            restricted = line(new SlateToggle(0, 0, bodyWidth(), Txt.t("warp.restricted"),
                edit != null && edit.restricted, v -> {}));
            restricted.tip(Txt.t("warp.restricted.tip"));
            ok = buttons(Txt.t(edit == null ? "warp.new.ok" : "form.save"), SlateButton.Variant.PRIMARY, this::go);
            firstFocus(name);
        }

        private static @Nullable Warp existing(String name) {
            // Checks the cached warp list, ignoring case, and returns the first match.
            for (Warp w : ServerState.warps().warps) if (w.name.equalsIgnoreCase(name)) return w;
            return null;
        }

        @Override protected void update() {
            String n = name.method_1882().trim();
            boolean valid = placeName(n);
            name.setInvalid(!valid && !name.method_1882().isEmpty());
            ok.field_22763 = valid && !waiting;
            if (edit == null) ok.method_25355(Txt.t(existing(n) != null ? "home.move" : "warp.new.ok"));
        }

        private void go() {
            String n = name.method_1882().trim();
            if (edit == null) {
                Warp taken = existing(n);
                if (taken != null) {
                    close();
                    // The confirm action keeps the existing warp's restricted flag and passes a
                    // null icon and description, a color of -1 and no callback.
                    Forms.confirm(Txt.t("warp.move.title", taken.name), Txt.t("warp.move.body", taken.name),
                        Txt.t("home.move"), () -> ServerActions.warpSet(taken.name, null, -1, null,
                            taken.restricted, null));
                    return;
                }
                // The description is trimmed and never validated, so it may be empty.
                send(then -> ServerActions.warpSet(n, mark.value(), color, description.method_1882().trim(),
                    restricted.value(), then));
                return;
            }
            class_2487 changes = new class_2487();
            if (!n.equals(edit.name)) changes.method_10582("rename", n);
            changes.method_10582("icon", mark.value());
            changes.method_10569("color", color & 0xFFFFFF);
            // Description and restricted are always sent on edit, while rename is added only when
            // the name changed.
            changes.method_10582("description", description.method_1882().trim());
            changes.method_10556("restricted", restricted.value());
            send(then -> ServerActions.warpEdit(edit.name, changes, then));
        }
    }

    /** A simple one-field prompt whose value is validated and sent trimmed. */
    public static final class Prompt extends ServerDialog {
        private final SlateTextField field;
        private final SlateButton ok;
        /**
         * Applied only to trimmed, non-empty text; emptiness is decided by allowEmpty instead.
         */
        private final Predicate<String> valid;
        /**
         * Receives the trimmed value and the result callback that send provides.
         */
        private final BiConsumer<String, Consumer<ServerNet.Result>> sender;
        /**
         * Also decides whether renderBody draws a character counter.
         */
        private final int max;
        /**
         * False until allowEmpty() is called, so by default an empty value keeps OK disabled.
         */
        private boolean allowEmpty;

        public Prompt(class_2561 title, Icon icon, class_2561 caption, String initial, int maxLength,
                      class_2561 okLabel, Predicate<String> valid,
                      BiConsumer<String, Consumer<ServerNet.Result>> sender) {
            super(title, icon, 280);
            this.valid = valid;
            this.sender = sender;
            this.max = maxLength;
            field = row(caption, new SlateTextField(0, 0, 100, caption).maxLength(maxLength));
            // A null initial value becomes an empty field.
            field.method_1852(initial == null ? "" : initial);
            ok = buttons(okLabel, SlateButton.Variant.PRIMARY,
                () -> send(then -> sender.accept(field.method_1882().trim(), then)));
            firstFocus(field);
        }

        /** A caption under the field. */
        public Prompt hint(class_2561 text) {
            // Places the caption from the current layout cursor, then advances the cursor by 11,
            // so call it right after the field row and before adding anything below it.
            hint(text, 0, cursor - 7 + 2);
            cursor += 11;
            return this;
        }

        /** Lets an empty value pass validation. */
        public Prompt allowEmpty() {
            allowEmpty = true;
            return this;
        }

        @Override protected void update() {
            String v = field.method_1882().trim();
            // With only spaces typed, the trimmed value is empty and allowEmpty alone decides;
            // otherwise the predicate decides, and the invalid mark appears only for non-empty
            // text.
            boolean good = v.isEmpty() ? allowEmpty : valid.test(v);
            field.setInvalid(!good && !v.isEmpty());
            ok.field_22763 = good && !waiting;
        }

        // Right-aligned character counter for longer fields.
        @Override protected void renderBody(class_332 g, int x, int y, int w,
                                            float alpha, int mouseX, int mouseY) {
            // A maxLength of 24 shows no counter, while 120 shows "n / 120"; the count uses the
            // untrimmed length.
            if (max < 64) return; // short fields don't need a counter
            Ui.textRight(g,
                class_2561.method_43470(field.method_1882().length() + " / " + max),
                x + w, y, Ui.caption(), alpha);
        }
    }

    /** Write a mail: recipient (with quick suggestions of online players) and text. */
    public static final class MailForm extends ServerDialog {
        private final SlateTextField to;
        private final SlateTextField text;
        private final SlateButton ok;
        /**
         * Rebuilt on every update call and read by both renderBody and mouseClicked, so drawing
         * and hit-testing use the same names.
         */
        private final List<String> suggestions = new ArrayList<>();
        private int suggestY;

        public MailForm(@Nullable String toName) {
            super(Txt.t("mail.write.title"), Icon.SEND, 320);
            to = row(Txt.t("mail.to"),
                new SlateTextField(0, 0, 100, Txt.t("mail.to")).maxLength(32).placeholder(Txt.t("mail.to.hint")));
            to.method_1852(toName == null ? "" : toName);
            // Records where the suggestion chips are drawn and reserves 14 units of layout space
            // for them before the text row.
            suggestY = cursor - 7 + 2;
            cursor += 14;
            text = row(Txt.t("mail.text"),
                new SlateTextField(0, 0, 100, Txt.t("mail.text")).maxLength(256)
                    .placeholder(Txt.t("mail.text.hint")));
            ok = buttons(Txt.t("mail.send"), SlateButton.Variant.PRIMARY, () -> send(then ->
                ServerActions.mailSend(to.method_1882().trim(), text.method_1882().trim(), then)));
            ok.icon(Icon.SEND);
            // When a recipient is preset, focus goes straight to the message field.
            firstFocus(toName == null ? to : text);
        }

        @Override protected void update() {
            // Both fields must contain non-whitespace text before sending is allowed.
            ok.field_22763 = !to.method_1882().isBlank() && !text.method_1882().isBlank() && !waiting;
            suggestions.clear();
            String typed = to.method_1882().trim().toLowerCase(Locale.ROOT);
            String self = class_310.method_1551().method_1548().method_1676();
            for (OnlinePlayer p : ServerState.online()) {
                // Skips the local player and any player whose name already equals the typed text
                // exactly.
                if (p.name.equalsIgnoreCase(self) || p.name.equalsIgnoreCase(typed)) continue;
                // An empty recipient lists any online players; otherwise matching is a
                // case-insensitive prefix, so "al" with Alex, alice and Bob online gives Alex and
                // alice.
                if (typed.isEmpty() || p.name.toLowerCase(Locale.ROOT).startsWith(typed))
                    suggestions.add(p.name);
                // At most five suggestions are kept.
                if (suggestions.size() >= 5) break;
            }
        }

        // The text counter and the quick-pick names of online players.
        @Override protected void renderBody(class_332 g, int x, int y, int w,
                                            float alpha, int mouseX, int mouseY) {
            // The 256 matches the message field's maximum length.
            Ui.textRight(
                g, class_2561.method_43470(text.method_1882().length() + " / 256"),
                x + w, y + suggestY + 14 + 7 - 2, Ui.caption(), alpha);
            int cx = x;
            for (String name : suggestions) {
                class_2561 label =
                    class_2561.method_43470(name);
                int cw = Ui.chipWidth(label);
                // Stops at the first chip that would overflow the body width, so later names are
                // not drawn.
                if (cx + cw > x + w) break;
                // A chip under the mouse is drawn in the stronger style.
                boolean hot = mouseX >= cx && mouseX < cx + cw
                    && mouseY >= y + suggestY && mouseY < y + suggestY + 12;
                Ui.chip(g, label, cx, y + suggestY,
                    hot ? Ui.strong() : Ui.soft(), alpha);
                cx += cw + 4;
            }
        }

        /**
         * Walks the chips with the same widths and 4-unit gaps as renderBody. A hit fills the
         * recipient, moves focus to the message field and consumes the click.
         */
        @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
            int cx = x + 12;
            int top = y + 12 + 18 + suggestY;
            for (String name : suggestions) {
                int cw = Ui.chipWidth(class_2561.method_43470(name));
                if (mouseX >= cx && mouseX < cx + cw && mouseY >= top && mouseY < top + 12) {
                    to.method_1852(name);
                    focus(text);
                    return true;
                }
                cx += cw + 4;
            }
            // Clicks that miss every chip go to the normal dialog handling.
            return super.mouseClicked(mouseX, mouseY, button);
        }
    }

    /** Deletes respect the confirm-deletes option. */
    public static void confirmDelete(class_2561 title, class_2561 body, Runnable delete) {
        // With the option off, the delete runs at once and no modal opens.
        if (!ServerClientConfig.get().confirmDeletes) {
            delete.run();
            return;
        }
        // Otherwise the delete runs only if the danger modal is confirmed with the delete label.
        SlateModal.confirmDanger(title, body, Txt.t("form.delete"), delete);
    }

    /**
     * A destructive question that always opens, even when individual deletes run without asking.
     */
    public static void confirm(class_2561 title, class_2561 body,
                               class_2561 ok, Runnable run) {
        // Ignores confirmDeletes, so this modal opens even when the option is off.
        SlateModal.confirmDanger(title, body, ok, run);
    }

    /**
     * Private, so Forms is never instantiated and only holds static helpers and the nested
     * dialogs.
     */
    private Forms() {
    }
}
