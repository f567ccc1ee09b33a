package dev.galvimex.slate.quests.client.editor;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateColorField;
import dev.galvimex.slate.core.widget.SlateDropdown;
import dev.galvimex.slate.core.widget.SlateIconButton;
import dev.galvimex.slate.core.widget.SlateLabel;
import dev.galvimex.slate.core.widget.SlateSectionHeader;
import dev.galvimex.slate.core.widget.SlateSegmented;
import dev.galvimex.slate.core.widget.SlateSlider;
import dev.galvimex.slate.core.widget.SlateToggle;
import dev.galvimex.slate.quests.client.view.QuestIcons;
import dev.galvimex.slate.quests.model.Quest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Lays out one editor tab: a vertical cursor over a fixed width, with a helper for each kind of
 * control that places it and advances the cursor.
 *
 * <p>Inputs and section headers are registered as named {@link #stop stops}; captions and notes
 * are only placed.
 */
final class Form {

    /** The space left below a row. */
    static final int GAP = 4;
    /** A control row's height. */
    static final int ROW = 18;

    /**
     * Fold state is static and shared by every form and tab, so folding a section carries over
     * rebuilds and new screens until foldOnly or unfoldAll changes it.
     */
    private static final Set<String> FOLDED = new HashSet<>(
            Set.of("place", "chapter.rules", "chapter.file"));

    /** Unfolds every section. */
    static void unfoldAll() {
        FOLDED.clear();
    }

    /**
     * Folds exactly the sections {@code ids} and unfolds the rest; with no ids, restores the
     * default folded sections.
     */
    static void foldOnly(String... ids) {
        FOLDED.clear();
        // This list must match the initial contents of FOLDED, otherwise "restore defaults" and a
        // fresh start would differ.
        FOLDED.addAll(ids.length == 0 ? List.of("place", "chapter.rules", "chapter.file")
                : List.of(ids));
    }

    /** Puts a widget at a position within the form. */
    @FunctionalInterface
    interface Placer {
        void place(AbstractWidget widget, int x, int y);
    }

    final int width;
    private final Placer placer;
    /** Rebuilds the form after a section folds or unfolds. */
    private final Runnable rebuild;
    private int y;
    private boolean live;
    /**
     * Order matters: stops() hands widgets back in the order they were added.
     */
    private final List<AbstractWidget> stops = new ArrayList<>();
    /** The name each stop was added under. */
    private final Map<AbstractWidget, String> names = new IdentityHashMap<>();
    @Nullable private AbstractWidget first;

    Form(int width, Placer placer, Runnable rebuild) {
        this.width = width;
        this.placer = placer;
        this.rebuild = rebuild;
    }

    /** Makes this form's inputs report changes while typing or dragging — see {@link EditField#typing}. */
    Form live() {
        this.live = true;
        return this;
    }

    int height() {
        return y;
    }

    /** Moves the cursor down by {@code px}. */
    void gap(int px) {
        this.y += px;
    }

    /** The form's stops, in the order they were added. */
    List<AbstractWidget> stops() {
        return stops;
    }

    /** The name a stop was added under, or {@code null}. */
    @Nullable String nameOf(@Nullable AbstractWidget widget) {
        return widget == null ? null : names.get(widget);
    }

    /** A stop added under {@code name}, or {@code null}. */
    @Nullable AbstractWidget named(@Nullable String name) {
        if (name == null) {
            return null;
        }
        // A linear search; when several stops share a name, which one is returned depends on map
        // order.
        for (Map.Entry<AbstractWidget, String> e : names.entrySet()) {
            if (e.getValue().equals(name)) {
                return e.getKey();
            }
        }
        return null;
    }

    @Nullable
    AbstractWidget first() {
        return first;
    }

    /** Remembers {@code widget} as this form's first control. */
    <T extends AbstractWidget> T first(T widget) {
        this.first = widget;
        return widget;
    }

    /** Commits whatever is typed into the form's fields and text areas. */
    void flush() {
        // Iterates a copy because a commit callback may rebuild the form and change stops.
        for (AbstractWidget w : new ArrayList<>(stops)) {
            if (w instanceof EditField f) {
                f.commit();
            } else if (w instanceof TextArea a) {
                a.commit();
            }
        }
    }

    // ---- Layout ----

    <T extends AbstractWidget> T row(T widget) {
        placer.place(widget, 0, y);
        y += widget.getHeight() + GAP;
        return widget;
    }

    /** Places a control at {@code x}, {@code dy} below the cursor, without advancing. */
    <T extends AbstractWidget> T at(T widget, int x, int dy) {
        placer.place(widget, x, y + dy);
        return widget;
    }

    void advance(int height) {
        y += height + GAP;
    }

    <T extends AbstractWidget> T stop(String name, T widget) {
        stops.add(widget);
        this.names.put(widget, name);
        return widget;
    }

    // ---- Passive content ----

    /** A quiet caption over a control. */
    void label(Component text) {
        placer.place(new SlateLabel(0, 0, width, text).style(SlateLabel.Style.MUTED), 1, y);
        y += 11;
    }

    /** A wrapped explanatory paragraph. */
    void note(Component text) {
        SlateLabel label = new SlateLabel(0, 0, width - 2, text).style(SlateLabel.Style.CAPTION).wrap(true);
        placer.place(label, 1, y);
        y += label.getHeight() + 4;
    }

    /**
     * A section header that folds and unfolds the section. Returns {@code true} when the section
     * is unfolded and its body should be built.
     */
    boolean section(String id, Component title, int count) {
        boolean folded = FOLDED.contains(id);
        // The 2 px gap is skipped for a header at the very top so the form starts flush.
        if (y > 0) {
            y += 2; // a little air above
        }
        SlateSectionHeader head = new SlateSectionHeader(0, 0, width, title, count, folded, () -> {
            // Toggle this section's fold.
            if (!FOLDED.remove(id)) {
                FOLDED.add(id);
            }
            rebuild.run();
        });
        stop("section." + id, head);
        placer.place(head, 0, y);
        y += 22;
        // The returned flag reflects the state before any click; a click rebuilds the form instead
        // of changing this build.
        return !folded;
    }

    // ---- Controls ----

    /** A single-line field under its {@linkplain Tr caption}. */
    EditField text(String name, @Nullable String value, int max, Consumer<String> change) {
        label(Tr.field(name));
        return field(name, width, value, max, change);
    }

    /** A single-line field on its own row, without a caption. */
    private EditField field(String name, int w, @Nullable String value, int max, Consumer<String> change) {
        EditField f = fieldAt(name, 0, w, value, max, change);
        y += f.getHeight() + GAP;
        return f;
    }

    /**
     * A field placed at {@code x} on the current row without advancing. It reports changes while
     * typing when the form is live, otherwise when it commits.
     */
    EditField fieldAt(String name, int x, int w, @Nullable String value, int max, Consumer<String> change) {
        EditField f = new EditField(w, Tr.field(name), value).max(max).tooltip(Tr.tip(name));
        if (live) {
            f.typing(change);
        } else {
            f.onCommit(change);
        }
        stop(name, f);
        placer.place(f, x, y);
        return f;
    }

    /**
     * Places {@code control} at the right end of one row with {@code name} as a caption to its
     * left. The control keeps its own width.
     */
    <T extends AbstractWidget> T inline(String name, T control) {
        int h = Math.max(ROW, control.getHeight());
        placer.place(new SlateLabel(0, 0, Math.max(10, width - control.getWidth() - 6), Tr.field(name))
                , 1, y + (h - 10) / 2 + 1);
        placer.place(control, width - control.getWidth(), y + (h - control.getHeight()) / 2);
        y += h + GAP;
        return control;
    }

    /** A whole-number field limited to {@code [min, max]}, captioned on the same row. */
    EditField number(String name, long value, long min, long max, Consumer<Long> change) {
        // Field width is half the form, capped at 64: 200 wide gives 64, 100 gives 50.
        EditField f = new EditField(Math.min(64, width / 2), Tr.field(name),
                Long.toString(value)).whole(min, max).tooltip(Tr.tip(name));
        // A blank or unreadable entry falls back to the original value, which is passed to
        // number().
        Consumer<String> to = text -> change.accept(Math.round(f.number(value)));
        if (live) {
            f.typing(to);
        } else {
            f.onCommit(to);
        }
        stop(name, f);
        return inline(name, f);
    }

    /** As {@link #number}, but for a decimal. */
    EditField decimal(String name, float value, float min, float max, Consumer<Float> change) {
        EditField f = new EditField(Math.min(64, width / 2), Tr.field(name),
                EditorTool.fmt(value)).decimal(min, max).tooltip(Tr.tip(name));
        Consumer<String> to = text -> change.accept((float) f.number(value));
        if (live) {
            f.typing(to);
        } else {
            f.onCommit(to);
        }
        stop(name, f);
        return inline(name, f);
    }

    /** Two decimal fields side by side, each with its caption in front of it. */
    void pair(String nameA, float a, Consumer<Float> changeA,
              String nameB, float b, Consumer<Float> changeB) {
        // Two halves with 6 px between: 200 wide gives 97 + 6 + 97.
        int half = (width - 6) / 2;
        half(nameA, 0, half, a, changeA);
        half(nameB, half + 6, half, b, changeB);
        y += ROW + GAP;
    }

    /** Three whole-number fields side by side, each with its caption in front of it. */
    void trio(String[] names, int[] values, List<Consumer<Integer>> changes) {
        // Three thirds with 4 px gaps: 200 wide gives (200 - 8) / 3 = 64 each, at x = 0, 68 and
        // 136.
        int third = (width - 8) / 3;
        for (int i = 0; i < 3; i++) {
            int x = i * (third + 4);
            int value = values[i];
            Consumer<Integer> change = changes.get(i);
            Component letter = Tr.field(names[i]);
            int lw = SlateDraw.width(letter) + 4;
            placer.place(new SlateLabel(0, 0, lw, letter).style(SlateLabel.Style.MUTED), x + 1, y + 5);
            // Coordinates are limited to plus or minus 30,000,000.
            EditField f = new EditField(third - lw, letter, Integer.toString(value))
                    .whole(-30_000_000L, 30_000_000L).tooltip(Tr.tip(names[i]));
            Consumer<String> to = text -> change.accept((int) Math.round(f.number(value)));
            if (live) {
                f.typing(to);
            } else {
                f.onCommit(to);
            }
            stop(names[i], f);
            placer.place(f, x + lw, y);
        }
        // Advances by a 4 px gap after the trio, the same as GAP, not by the field heights.
        y += ROW + 4;
    }

    /** One decimal field with its caption in front of it, for {@link #pair}. */
    private void half(String name, int x, int w, float value, Consumer<Float> change) {
        Component letter = Tr.field(name);
        int lw = SlateDraw.width(letter) + 4;
        placer.place(new SlateLabel(0, 0, lw, letter).style(SlateLabel.Style.MUTED), x + 1, y + 5);
        EditField f = new EditField(w - lw, letter, EditorTool.fmt(value))
                .decimal(-100_000.0, 100_000.0).tooltip(Tr.tip(name));
        Consumer<String> to = text -> change.accept((float) f.number(value));
        if (live) {
            f.typing(to);
        } else {
            f.onCommit(to);
        }
        stop(name, f);
        placer.place(f, x + lw, y);
    }

    /** A labelled on/off toggle filling the row. */
    SlateToggle toggle(String name, boolean value, Consumer<Boolean> change) {
        SlateToggle t = new SlateToggle(0, 0, width, Tr.field(name), value, change);
        t.setHeight(ROW);
        t.tip(Tr.tip(name));
        stop(name, t);
        return row(t);
    }

    /** A captioned segmented control. */
    <T> SlateSegmented<T> choice(String name, List<T> options, T value,
                                 Function<T, Component> words, Consumer<T> change) {
        label(Tr.field(name));
        SlateSegmented<T> seg = new SlateSegmented<>(0, 0, width, options, value, words, change);
        seg.setHeight(ROW);
        seg.tip(Tr.tip(name));
        stop(name, seg);
        return row(seg);
    }

    /** A labelled dropdown filling the row. */
    <T> SlateDropdown<T> dropdown(String name, List<T> options, T value,
                                  Function<T, Component> words, Consumer<T> change) {
        SlateDropdown<T> d = new SlateDropdown<>(0, 0, width, options, value, words, change)
                .label(Tr.field(name));
        d.setHeight(ROW);
        d.tip(Tr.tip(name));
        stop(name, d);
        return row(d);
    }

    /**
     * A compact slider over {@code [min, max]}. When live, {@code change} follows every move;
     * otherwise {@code moving} does and {@code change} gets the committed value.
     */
    SlateSlider slider(String name, double min, double max, double step, double value,
                       DoubleFunction<String> words, @Nullable DoubleConsumer moving,
                       DoubleConsumer change) {
        SlateSlider slider = new SlateSlider(0, 0, width, Tr.field(name), min, max, step,
                value, words, live ? change : moving).compact(true);
        if (!live) {
            slider.onCommit(change);
        }
        slider.tip(Tr.tip(name));
        stop(name, slider);
        return row(slider);
    }

    /** A captioned {@link Bits.ShapeRow}. */
    Bits.ShapeRow shape(String name, @Nullable Quest.Shape value, boolean inherits,
                        Quest.Shape inherited, Consumer<Quest.Shape> change) {
        label(Tr.field(name));
        Bits.ShapeRow shapes = new Bits.ShapeRow(width, value, inherits, inherited, change);
        stop(name, shapes);
        return row(shapes);
    }

    // ---- Icon pickers ----

    /** A captioned icon well beside a spec field; {@code shown} supplies what the well draws. */
    EditField icon(String name, String value, Pickers.What what,
                   Supplier<QuestIcons.Drawable> shown, Consumer<String> change) {
        label(Tr.field(name));
        // A one-slot array lets pick refer to the field before it is created; pick runs only on a
        // later click, after field[0] is set.
        EditField[] field = new EditField[1];
        // Shared by the well and the field's search button.
        Runnable pick = () -> Pickers.open(what, field[0].getValue(), picked -> {
            field[0].set(picked);
            change.accept(picked);
        });
        Bits.IconWell well = new Bits.IconWell(ROW, Tr.field(name), shown, pick);
        well.tip(Tr.t("pick.tip"));
        placer.place(well, 0, y);
        stop(name + ".well", well);
        // The field starts after the ROW-wide well and 3 px of space, taking the rest of the
        // width.
        field[0] = specField(name, ROW + 3, width - ROW - 3, value, what, pick, change);
        y += ROW + GAP;
        return field[0];
    }

    /** A captioned spec field with a search button that opens the picker for {@code what}. */
    EditField pick(String name, String value, Pickers.What what, Consumer<String> change) {
        label(Tr.field(name));
        EditField[] field = new EditField[1];
        Runnable pick = () -> Pickers.open(what, field[0].getValue(), picked -> {
            field[0].set(picked);
            change.accept(picked);
        });
        field[0] = specField(name, 0, width, value, what, pick, change);
        y += ROW + GAP;
        return field[0];
    }

    /** A field with a search button at its right end, checked against what {@code what} can read. */
    private EditField specField(String name, int x, int w, String value, Pickers.What what,
                                Runnable pick, Consumer<String> change) {
        // The text part is shortened by ROW + 2 so the search button fits in the last ROW px of
        // the w-wide slot.
        EditField f = fieldAt(name, x, w - ROW - 2, value, 2048, change);
        f.valid(text -> Pickers.readable(what, text));
        SlateIconButton more = new SlateIconButton(0, 0, ROW, Icon.SEARCH, Tr.t("pick.tip"), pick);
        stop(name + ".pick", more);
        placer.place(more, x + w - ROW, y);
        return f;
    }

    // ---- Colour ----

    /** A labelled colour field (88 wide) with a button beside it that clears the colour. */
    void color(String name, String hex, int fallback, Consumer<String> change) {
        // rowY holds the row's top, since y only moves at the end.
        int[] rowY = {y};
        // Declared before the field so its listener can flip the clear button; only fired later.
        SlateIconButton[] none = new SlateIconButton[1];
        SlateColorField color = new SlateColorField(0, 0, 88, Colors.fromHex(hex, fallback), c -> {
            change.accept(Colors.toHex(c));
            // Any pick enables the clear button; none[0] is set before the field can fire.
            none[0].active = true;
        });
        color.setHeight(ROW);
        color.tip(Tr.tip(name));
        stop(name, color);
        none[0] = new SlateIconButton(0, 0, ROW, Icon.CLOSE, Tr.t("color.none"), () -> {
            color.setColor(fallback);
            // An empty string means no colour; the field shows fallback and the clear button turns
            // off.
            change.accept("");
            none[0].active = false;
        });
        // Clear starts enabled only when a colour is stored.
        none[0].active = !hex.isEmpty();
        stop(name + ".none", none[0]);
        placer.place(new SlateLabel(0, 0, Math.max(10, width - 88 - ROW - 8), Tr.field(name)), 1, rowY[0] + 5);
        // Right-aligned: colour field 88 wide, a 2 px gap, then the ROW-wide clear button at the
        // edge.
        placer.place(color, width - 88 - ROW - 2, rowY[0]);
        placer.place(none[0], width - ROW, rowY[0]);
        y += ROW + GAP;
    }

    // ---- Actions ----

    /** A full-width button on its own row. */
    SlateButton button(String name, Component label, @Nullable Icon icon, Runnable press) {
        SlateButton b = new SlateButton(0, 0, width, ROW, label, press).icon(icon);
        b.iconSize(8);
        stop(name, b);
        return row(b);
    }

    /** Two buttons side by side; {@code dangerB} marks the second as dangerous. */
    SlateButton[] buttons(String nameA, Component labelA, @Nullable Icon iconA, Runnable pressA,
                          String nameB, Component labelB, @Nullable Icon iconB, Runnable pressB,
                          boolean dangerB) {
        // The second button takes the remainder so odd widths fill: 201 wide gives 98 + 4 + 99.
        int half = (width - GAP) / 2;
        SlateButton a = new SlateButton(0, 0, half, ROW, labelA, pressA).icon(iconA);
        a.iconSize(8);
        SlateButton b = new SlateButton(0, 0, width - half - GAP, ROW, labelB, pressB).icon(iconB);
        b.iconSize(8);
        if (dangerB) {
            b.variant(SlateButton.Variant.DANGER);
        }
        stop(nameA, a);
        stop(nameB, b);
        placer.place(a, 0, y);
        placer.place(b, half + GAP, y);
        y += ROW + GAP;
        return new SlateButton[] {a, b};
    }
}
