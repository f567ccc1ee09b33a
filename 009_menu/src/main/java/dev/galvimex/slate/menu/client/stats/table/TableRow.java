package dev.galvimex.slate.menu.client.stats.table;

import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.menu.client.stats.StatFmt;
import dev.galvimex.slate.menu.client.stats.data.StatKind;

import java.util.Locale;

import net.minecraft.class_2561;
import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

/**
 * One line of a table. {@code values} are raw ({@link #NONE} marks a blank
 * column); {@code keys} hold a key per column.
 */
public final class TableRow {
    /** Marks a column this row leaves blank. */
    public static final long NONE = Long.MIN_VALUE;

    /** Whether this row is a section header. */
    public final boolean section;

    /** The row's id; also searched. */
    public final String id;
    /** The entry's namespace. */
    public final String namespace;
    public final class_2561 name;
    /** {@code name}'s plain text, kept once. */
    public final String label;
    /** The lowercase text searched: the label, the id and any words added by {@link #found}. */
    public String search;
    public final RowIcon icon;
    public final long[] values;
    public final String[] keys;

    /** How the values are written out, or {@code null}. */
    @Nullable
    public StatKind kind;
    /** The underlying statistic. */
    @Nullable
    public class_2960 statId;
    /**
     * Extra text for the row; {@link #search} never sees it.
     */
    @Nullable
    public class_2561 note;

    /**
     * Whatever the supplier of the row wants to keep about it.
     */
    @Nullable
    public Object payload;

    /** The row's rank in the current ordering. */
    public int rank;
    /**
     * The row belongs to the viewer.
     */
    public boolean own;

    /**
     * Formatted readings, computed once per column and cleared when the kind
     * changes.
     */
    @Nullable
    private StatFmt.Shown[] written;

    /**
     * Compact readings, computed once per column.
     */
    @Nullable
    private String[] writtenShort;

    /**
     * -1 marks the width as not yet measured.
     */
    private int nameWidth = -1;

    private TableRow(boolean section, String id, String namespace, class_2561 name, RowIcon icon, long[] values,
                     String[] keys) {
        this.section = section;
        this.id = id;
        this.namespace = namespace;
        this.name = name;
        this.label = name.getString();
        // Lowercased with the root locale so search matching does not depend on the user's
        // language.
        this.search = (label + " " + id).toLowerCase(Locale.ROOT);
        this.icon = icon;
        this.values = values;
        this.keys = keys;
    }

    public static TableRow of(String id, String namespace, class_2561 name, RowIcon icon, long[] values, String[] keys) {
        return new TableRow(false, id, namespace, name, icon, values, keys);
    }

    /** A row keyed by a namespaced id. */
    public static TableRow of(class_2960 id, class_2561 name, RowIcon icon, long[] values, String[] keys) {
        return new TableRow(false, id.toString(), id.method_12836(), name, icon, values, keys);
    }

    /** A section header row with no values. */
    public static TableRow section(String id, class_2561 title) {
        // The "section:" prefix keeps header ids apart from stat ids; the empty arrays make
        // value() and key() report every column as absent.
        return new TableRow(true, "section:" + id, "", title, RowIcon.NONE, new long[0], new String[0]);
    }

    public TableRow kind(@Nullable StatKind k, @Nullable class_2960 stat) {
        this.kind = k;
        this.statId = stat;
        // Formatted readings depend on the kind and the stat, so they are dropped here; compact
        // readings do not depend on them and are kept.
        this.written = null;
        return this;
    }

    public TableRow note(@Nullable class_2561 text) {
        this.note = text;
        return this;
    }

    public TableRow payload(@Nullable Object o) {
        this.payload = o;
        return this;
    }

    /**
     * Appends {@code words} to what is searched, lowercased once here. For
     * text a column shows that the name does not, so the row can be found by
     * it.
     */
    public TableRow found(String words) {
        // Each call adds to the search text, so calling it twice with the same words adds them
        // twice.
        this.search = search + " " + words.toLowerCase(Locale.ROOT);
        return this;
    }

    /** The name's pixel width, measured once. */
    public int nameWidth() {
        if (nameWidth < 0) {
            nameWidth = SlateDraw.width(name);
        }
        return nameWidth;
    }

    /** The raw reading at {@code column}, or {@link #NONE} for an absent column. */
    public long value(int column) {
        // Out-of-range columns read as NONE rather than throwing, so rows of different lengths can
        // share a table.
        return column < 0 || column >= values.length ? NONE : values[column];
    }

    /** The key at {@code column}, or {@code null} for an absent column. */
    @Nullable
    public String key(int column) {
        return column < 0 || column >= keys.length ? null : keys[column];
    }

    /** The formatted reading for one column, computed once and cached. */
    StatFmt.Shown written(int column, StatKind kind) {
        if (written == null) {
            written = new StatFmt.Shown[values.length];
        }
        // Unlike value(), this does not check bounds: column must be within values. The kind
        // argument is used only on the first call for a column.
        StatFmt.Shown s = written[column];
        if (s == null) {
            written[column] = s = StatFmt.of(kind, values[column], statId);
        }
        return s;
    }

    /** The compact reading for one column, computed once and cached. */
    String writtenShort(int column) {
        if (writtenShort == null) {
            writtenShort = new String[values.length];
        }
        String s = writtenShort[column];
        if (s == null) {
            writtenShort[column] = s = StatFmt.compact(values[column]);
        }
        return s;
    }

    /** Whether every column is blank or zero. */
    public boolean empty() {
        // A row with no values, such as a section header, counts as empty.
        for (long v : values) {
            if (v != NONE && v != 0L) {
                return false;
            }
        }
        return true;
    }
}
