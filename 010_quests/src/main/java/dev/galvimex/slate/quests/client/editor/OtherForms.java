/*
 * Builds the inspector forms for three selections: several quests and labels, one decoration, and
 * one dependency line. Each form reads the working chapter or quests from the session to fill its
 * widgets, and each widget's callback writes back through a session edit method rather than
 * touching the model directly. Decoration edits address the decoration by its index in the working
 * chapter and check that index again when the edit runs.
 */
package dev.galvimex.slate.quests.client.editor;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateIconButton;
import dev.galvimex.slate.core.widget.SlateToggle;
import dev.galvimex.slate.quests.client.QuestsState;
import dev.galvimex.slate.quests.client.text.QuestText;
import dev.galvimex.slate.quests.client.view.QuestIcons;
import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.model.Chapter;
import dev.galvimex.slate.quests.model.Quest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;

/**
 * The inspector forms of the other selections: several quests, one line, one label.
 */
final class OtherForms {

    /** Several selected quests and labels. */
    static void several(Form form, EditSession session) {
        // Without a working chapter nothing is drawn; selected ids with no quest in the chapter
        // are skipped.
        Chapter chapter = session.work();
        if (chapter == null) return;
        List<Quest> quests = new ArrayList<>();
        for (String id : session.selection.quests()) {
            Quest quest = chapter.quest(id);
            if (quest != null) quests.add(quest);
        }
        int labels = session.selection.decorations().size();

        // Alignment and spreading need two or more quests; the section's widgets are built only
        // when form.section returns true.
        if (quests.size() > 1 && form.section("several.place", Tr.t("section.several.place"), 0)) {
            // Glyphs are indexed by Align ordinal, so the six entries must follow the order of
            // EditorOps.Align's constants, and fewer glyphs than constants would throw.
            Icon[] glyphs = {Icon.ALIGN_LEFT, Icon.ALIGN_CENTER, Icon.ALIGN_RIGHT,
                    Icon.ALIGN_TOP, Icon.ALIGN_MIDDLE, Icon.ALIGN_BOTTOM};
            // Buttons are 18 wide and placed 20 apart in one row, leaving a 2 pixel gap;
            // form.advance(18) then moves below that row, and the first button becomes the form's
            // first widget only if none is set.
            int x = 0;
            for (EditorOps.Align side : EditorOps.Align.values()) {
                var b = new SlateIconButton(0, 0, 18, glyphs[side.ordinal()],
                        Tr.value("align", side), () -> EditorMenus.align(session, side));
                form.stop("align." + side.name(), b);
                form.at(b, x, 0);
                if (form.first() == null) form.first(b);
                x += 20;
            }
            form.advance(18);
            form.label(Tr.t("several.spread"));
            var rows = form.buttons("spread.across", Tr.t("several.across"), null,
                    () -> EditorMenus.spread(session, true),
                    "spread.down", Tr.t("several.down"), null,
                    () -> EditorMenus.spread(session, false), false);
            rows[0].tip(Tr.t("several.across.tip"));
            rows[1].tip(Tr.t("several.down.tip"));
            // Spreading needs three or more quests; with exactly two the buttons show but are
            // inactive.
            rows[0].active = rows[1].active = quests.size() > 2;
        }

        if (!quests.isEmpty() && form.section("several.fields",
                Tr.t("section.several.fields", quests.size()), 0)) {
            Quest lead = quests.get(0);
            // shape shows the lead's value only when every quest shares it, else null; size, frame
            // and visibility show the first quest's value even when the others differ, and any
            // change is written to all selected quests.
            form.shape("shape", same(quests, q -> q.shape == lead.shape) ? lead.shape : null, true,
                    chapter.shape, v -> session.editSelected(null, q -> q.shape = v));
            form.slider("size", 0.5, 4.0, 0.1, lead.size,
                    v -> "× " + EditorTool.fmt((float) v), null,
                    v -> session.editSelected(null, q -> q.size = (float) v));
            form.choice("frame", Arrays.asList(Quest.Frame.values()), lead.frame,
                    v -> Tr.value("frame", v), v -> session.editSelected(null, q -> q.frame = v));
            form.dropdown("visibility", Arrays.asList(Quest.Visibility.values()), lead.visibility,
                    v -> Tr.value("visibility", v), v -> session.editSelected(null, q -> q.visibility = v));
            flag(form, session, quests, "optional", q -> q.optional, (q, v) -> q.optional = v);
            flag(form, session, quests, "autoClaim", q -> q.autoClaim, (q, v) -> q.autoClaim = v);
            flag(form, session, quests, "silent", q -> q.silent, (q, v) -> q.silent = v);
            flag(form, session, quests, "hideLines", q -> q.hideLines, (q, v) -> q.hideLines = v);
            flag(form, session, quests, "looseDeps", q -> q.looseDeps, (q, v) -> q.looseDeps = v);
            form.note(Tr.t("several.note"));
        }

        // A selection of labels only gets a note with their count instead of the quest sections.
        if (quests.isEmpty() && labels > 0) form.note(Tr.t("several.labels", labels));
        form.gap(2);
        // Duplicate and delete are shown for any selection handled here.
        form.buttons("several.duplicate", Tr.t("menu.duplicate"), Icon.DUPLICATE, session::duplicateSelection,
                "several.delete", Tr.t("menu.delete"), Icon.TRASH, session::deleteSelection, true);
    }

    /**
     * Returns true for an empty list.
     */
    private static boolean same(List<Quest> quests, Predicate<Quest> as) {
        for (Quest quest : quests) if (!as.test(quest)) return false;
        return true;
    }

    private static void flag(Form form, EditSession session, List<Quest> quests, String key,
                             Predicate<Quest> get, BiConsumer<Quest, Boolean> set) {
        // Callers reach this only inside the fields section, which needs at least one quest.
        boolean lead = get.test(quests.get(0));
        boolean differ = !same(quests, q -> get.test(q) == lead);
        SlateToggle toggle = form.toggle(key, lead, v -> session.editSelected(null, q -> set.accept(q, v)));
        // For example two quests, one optional and one not: the toggle shows the first quest's
        // value with " *" after its label, and flipping it sets that flag on both.
        if (differ) toggle.setMessage(Component.empty().append(Tr.field(key)).append(" *"));
    }

    /** One decoration: a text label or an image. */
    static void decoration(Form form, EditSession session, int index) {
        Chapter chapter = session.work();
        // An index outside the decoration list gives an empty form.
        if (chapter == null || index < 0 || index >= chapter.decorations.size()) return;
        Chapter.Decoration label = chapter.decorations.get(index);
        boolean image = "image".equals(label.type);

        // Switching to image with no image set fills a default texture at 1.07 by 1.07; switching
        // back to label keeps the image fields, and this is the one edit passed as structural.
        form.choice("deco.type", List.of("label", "image"), image ? "image" : "label",
                v -> Tr.value("deco", v), v -> change(session, index, x -> {
                    x.type = v;
                    if (v.equals("image") && x.image.isBlank()) {
                        x.image = "minecraft:textures/item/compass_00.png";
                        x.w = x.h = 1.07f;
                    }
                }, true));

        if (image) {
            form.first(form.pick("deco.image", label.image, Pickers.What.IMAGE,
                    v -> change(session, index, x -> x.image = v.trim(), false)));
            // Width and height are floored at 0.1.
            form.pair("deco.w", label.w, v -> change(session, index, x -> x.w = Math.max(0.1f, v.floatValue()), false),
                    "deco.h", label.h, v -> change(session, index, x -> x.h = Math.max(0.1f, v.floatValue()), false));
        } else {
            form.first(form.text("deco.text", label.text, 512,
                    v -> change(session, index, x -> x.text = v, false)));
            form.toggle("deco.heading", label.heading, v -> change(session, index, x -> x.heading = v, false));
            form.slider("deco.scale", 0.5, 4.0, 0.1, label.scale,
                    v -> "× " + EditorTool.fmt((float) v), null,
                    v -> change(session, index, x -> x.scale = (float) v, false));
            // Colour edits go through session.soon under the key "deco.color" instead of being
            // applied at once.
            form.color("deco.color", label.color, Theme.current().palette().textMuted(),
                    hex -> session.soon("deco.color", () -> change(session, index, x -> x.color = hex, false)));
        }

        form.slider("deco.alpha", 0.1, 1.0, 0.05, label.alpha,
                a -> Math.round(a * 100.0) + "%", null,
                a -> change(session, index, x -> x.alpha = (float) a, false));
        form.pair("x", label.x, v -> change(session, index, x -> x.x = EditorOps.tidy(v), false),
                "y", label.y, v -> change(session, index, x -> x.y = EditorOps.tidy(v), false));
        form.slider("deco.rotation", -180.0, 180.0, 5.0, label.rotation,
                r -> Math.round(r) + "°", null, r -> change(session, index, x -> x.rotation = (float) r, false));
        form.number("deco.order", label.order, -1000L, 1000L,
                v -> change(session, index, x -> x.order = v.intValue(), false));

        // Hover lines are shown joined by " | " and split back only on a pipe with whitespace on
        // both sides, so "Gold | Iron" gives two lines while "a|b" stays one; blank pieces are
        // dropped and each line is trimmed.
        form.text("deco.hover", String.join(" | ", label.hover), 2048, v -> change(session, index, x -> {
            x.hover = new ArrayList<>();
            for (String line : v.split("\\s\\|\\s")) if (!line.isBlank()) x.hover.add(line.trim());
        }, false));
        form.text("deco.link", label.link, 1024,
                v -> change(session, index, x -> x.link = v.trim(), false)).hint(Tr.t("deco.link.hint"));
        form.pick("deco.requires", label.requires, Pickers.What.QUEST,
                v -> change(session, index, x -> x.requires = v.trim(), false));
        form.toggle("deco.editorOnly", label.editorOnly,
                v -> change(session, index, x -> x.editorOnly = v, false));
        form.gap(2);
        form.buttons("deco.duplicate", Tr.t("menu.duplicate"), Icon.DUPLICATE, session::duplicateSelection,
                "deco.delete", Tr.t("menu.delete"), Icon.TRASH, session::deleteSelection, true);
    }

    /**
     * The chapter is fetched again inside the session change and the index checked against its
     * current size, since the list may have shrunk since the form was built.
     */
    private static void change(EditSession session, int index,
                               Consumer<Chapter.Decoration> edit, boolean structural) {
        session.change(null, () -> {
            Chapter chapter = session.work();
            if (index < chapter.decorations.size()) edit.accept(chapter.decorations.get(index));
        }, structural);
    }

    /** The pair of quests behind one line. */
    static void line(Form form, EditSession session, String from, String to) {
        // Both quests must exist, or no form is drawn.
        Quest a = session.quest(from);
        Quest b = session.quest(to);
        if (a == null || b == null) return;
        form.label(Tr.t("line.from"));
        var fromRow = new Bits.ListRow(form.width, icon(session, from), QuestText.title(a), null,
                () -> EditorMenus.choose(session, from));
        form.stop("line.from", fromRow);
        form.first(form.row(fromRow));
        form.label(Tr.t("line.to"));
        var toRow = new Bits.ListRow(form.width, icon(session, to), QuestText.title(b), null,
                () -> EditorMenus.choose(session, to));
        form.stop("line.to", toRow);
        form.row(toRow);
        // hideLines and looseDeps are edited on the target quest, the one the line points to.
        form.toggle("hideLines", b.hideLines, v -> session.edit(to, null, x -> x.hideLines = v, false));
        form.toggle("looseDeps", b.looseDeps, v -> session.edit(to, null, x -> x.looseDeps = v, false));
        form.gap(2);
        form.button("line.remove", Tr.t("menu.unlink"), Icon.TRASH, () -> session.unlink(from, to))
                .variant(SlateButton.Variant.DANGER);
    }

    private static QuestIcons.Drawable icon(EditSession session, String questId) {
        // A quest whose key has no index entry falls back to the plain quest glyph.
        BookIndex.Entry indexed = QuestsState.entry(session.key(questId));
        return indexed == null ? QuestIcons.glyph(Icon.QUEST) : QuestIcons.of(indexed);
    }

    private OtherForms() {}
}
