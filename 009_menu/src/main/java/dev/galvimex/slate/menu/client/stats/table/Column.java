package dev.galvimex.slate.menu.client.stats.table;

import dev.galvimex.slate.menu.client.stats.data.StatKind;

import net.minecraft.class_2561;
import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

/**
 * One column of a stats screen table.
 *
 * @param width the cell width
 */
public record Column(class_2561 title, @Nullable class_2561 tip, StatKind kind, boolean bar, int width,
                     @Nullable class_2960 sprite) {
    /**
     * A plain count column: no bar and no sprite.
     */
    public static Column count(class_2561 title, @Nullable class_2561 tip, int width) {
        return new Column(title, tip, StatKind.COUNT, false, width, null);
    }

    /**
     * A count column that also carries a sprite, given as a path in the
     * default namespace.
     */
    public static Column count(class_2561 title, @Nullable class_2561 tip, int width, String sprite) {
        // The sprite path is resolved into the default namespace, so a string carrying its own
        // namespace prefix is not read as one.
        return new Column(title, tip, StatKind.COUNT, false, width, class_2960.method_60656(sprite));
    }
}
