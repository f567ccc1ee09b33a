package dev.galvimex.slate.menu.client.stats.table;

import dev.galvimex.slate.core.gfx.Icon;

import java.util.UUID;

import net.minecraft.class_1299;
import net.minecraft.class_1799;

import org.jetbrains.annotations.Nullable;

/**
 * A row's leading icon; {@link RowIcons} draws it.
 */
public sealed interface RowIcon {
    /**
     * A shared instance, so rows with no icon need not each make their own.
     */
    RowIcon NONE = new None();

    /** No icon - the row carries its name alone. */
    record None() implements RowIcon {
    }

    /** An item stack drawn as it would appear in an inventory. */
    record Stack(class_1799 stack) implements RowIcon {
    }

    /**
     * A creature: drawn with its spawn egg when there is one, otherwise with a
     * model of the mob where it can be built.
     */
    record Mob(@Nullable class_1299<?> type, class_1799 egg) implements RowIcon {
    }

    /**
     * A player: drawn with their skin. {@code online} picks the status shown;
     * {@code null} shows none.
     */
    record Face(UUID id, String name, @Nullable Boolean online) implements RowIcon {
    }

    /** A 12px art icon. */
    record Glyph(Icon icon) implements RowIcon {
    }
}
