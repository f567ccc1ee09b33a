package dev.galvimex.slate.menu.client.creative;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.List;

import net.minecraft.class_1799;

import org.jetbrains.annotations.Nullable;

/// Lays a creative tab's entries out in rows. A run of blank entries pads the current row, or, when it crosses a
/// nine-wide row boundary, becomes heading rows.
final class TabFlow {

    final int cols;
    final int stacks;
    private final int size;
    private final int blanks;

    /**
     * Row-major, cols per row; -1 marks a padding or heading cell.
     */
    private final int[] cells;
    /**
     * One per row: -1 for an ordinary row, or otherwise the nine-wide source row index that the
     * heading stands for.
     */
    private final int[] headings;

    private TabFlow(int cols, int stacks, int size, int blanks, int[] cells, int[] headings) {
        this.cols = cols;
        this.stacks = stacks;
        this.size = size;
        this.blanks = blanks;
        this.cells = cells;
        this.headings = headings;
    }

    /// Null when there are no blank entries. `last` is returned again when it was laid out over the same column count,
    /// entry count and blank positions.
    @Nullable
    static TabFlow of(List<class_1799> entries, int cols, @Nullable TabFlow last) {
        int n = entries.size(), blanks = 0;
        boolean any = false;
        // A hash of the blank positions.
        for (int i = 0; i < n; i++)
            if (entries.get(i).method_7960()) {
                // A collision makes of return a stale layout; the entry count and column count are
                // compared as well.
                blanks = blanks * 31 + i;
                any = true;
            }
        if (!any) return null;
        if (last != null && last.cols == cols && last.size == n && last.blanks == blanks) return last;
        boolean[] blank = new boolean[n];
        for (int i = 0; i < n; i++) blank[i] = entries.get(i).method_7960();
        return lay(blank, cols, blanks);
    }

    static TabFlow lay(boolean[] blank, int cols, int blanks) {
        int n = blank.length;
        var cells = new IntArrayList();
        var headings = new IntArrayList();
        int stacks = 0, col = 0;
        for (int i = 0; i < n; ) {
            if (!blank[i]) {
                col = put(cells, headings, cols, col, i++);
                stacks++;
                continue;
            }
            int end = i;
            while (end < n && blank[end]) end++;
            // Trailing blanks are dropped.
            if (end == n) break;
            // The blanks cross a row boundary when they end in a later nine-wide row than the one
            // they start in.
            if (end / 9 > i / 9) {
                col = 0;
                // One heading row for each nine-wide source row that the run covers entirely;
                // blanks 5 through 22 give rows 1 and 2, as indices 9 to 17 and 18 to 21.
                for (int row = (i + 9 - 1) / 9; row < end / 9; row++) {
                    headings.add(row);
                    for (int c = 0; c < cols; c++) cells.add(-1);
                }
            } else for (int gap = i; gap < end; gap++) col = put(cells, headings, cols, col, -1);
            i = end;
        }
        return new TabFlow(cols, stacks, n, blanks, cells.toIntArray(), headings.toIntArray());
    }

    private static int put(IntArrayList cells, IntArrayList headings, int cols, int col, int entry) {
        // At the start of a row a new empty row is opened, marked as no heading.
        if (col == 0) {
            headings.add(-1);
            for (int c = 0; c < cols; c++) cells.add(-1);
        }
        cells.set(cells.size() - cols + col, entry);
        return (col + 1) % cols;
    }

    int rows() {
        return headings.length;
    }

    /// -1 for padding cells and for positions outside the layout.
    int entry(int row, int col) {
        return row >= 0 && row < headings.length && col >= 0 && col < cols ? cells[row * cols + col] : -1;
    }

    int heading(int row) {
        return row >= 0 && row < headings.length ? headings[row] : -1;
    }
}
