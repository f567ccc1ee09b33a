package dev.galvimex.slate.crafting.tree;

import dev.galvimex.slate.core.widget.SlateIconButton;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_2561;

/**
 * Updates the tree's icon buttons — toggled state and tooltip — only when the state behind them
 * has changed, instead of rebuilding the tooltip every frame.
 */
final class TreeChrome {

    /** The state each button's tip was last built for; weakly keyed so buttons are not kept alive. */
    private static final Map<SlateIconButton, Integer> SHOWS = new WeakHashMap<>();

    /** Records the state and says whether it differs from the last one recorded. */
    private static boolean changed(SlateIconButton button, int state) {
        Integer was = SHOWS.put(button, state);
        // A button seen for the first time always counts as changed, so its tip is built on first
        // use.
        return was == null || was != state;
    }

    static void foldMode(SlateIconButton button, TreeSession session) {
        if (!changed(button, session.foldMode ? 1 : 0)) return;
        button.toggled(session.foldMode);
        button.tip(List.of(
            class_2561.method_43471("slate_crafting.tree.fold_mode"),
            class_2561.method_43471(session.foldMode
                ? "slate_crafting.tree.fold_mode.on" : "slate_crafting.tree.fold_mode.tip")
                .method_27694(s -> s.method_36139(TreePaint.dim() & 0xFFFFFF))));
    }

    static void keep(SlateIconButton button, TreeEntry entry) {
        // 2: cannot be kept, 1: kept, 0: not kept.
        int state = !entry.writable() ? 2 : entry.saved ? 1 : 0;
        if (!changed(button, state)) return;
        button.toggled(entry.saved);
        button.tip(List.of(
            class_2561.method_43471(state == 2 ? "slate_crafting.tree.keep.cannot"
                : state == 1 ? "slate_crafting.tree.keep.kept" : "slate_crafting.tree.keep"),
            class_2561.method_43471(state == 2 ? "slate_crafting.tree.keep.cannot.tip"
                : state == 1 ? "slate_crafting.tree.keep.kept.tip" : "slate_crafting.tree.keep.tip")
                .method_27694(s -> s.method_36139(TreePaint.dim() & 0xFFFFFF))));
    }

    static void panel(SlateIconButton button, boolean open) {
        if (!changed(button, open ? 1 : 0)) return;
        button.toggled(open);
        button.tip(List.of(
            class_2561.method_43471(open ? "slate_crafting.planner.panel.hide" : "slate_crafting.planner.panel.show"),
            class_2561.method_43471("slate_crafting.planner.panel.tip")
                .method_27694(s -> s.method_36139(TreePaint.dim() & 0xFFFFFF))));
    }

    private TreeChrome() {}
}
