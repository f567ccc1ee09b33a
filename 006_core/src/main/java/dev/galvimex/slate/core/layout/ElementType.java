package dev.galvimex.slate.core.layout;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.layout.ui.Rect;

import java.util.function.BiFunction;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/**
 * A kind of custom element a layout can add to a screen (see {@link ElementTypes}).
 *
 * @param id          the id elements name in {@link ScreenLayout.Element#type}
 * @param label       the name the editor shows
 * @param icon        the editor's icon for it
 * @param defaultSize width and height used when the element's placement gives none
 * @param create      makes the widget for an element at its resolved rect
 */
public record ElementType(String id, Component label, Icon icon, int[] defaultSize,
                          BiFunction<ScreenLayout.Element, Rect, AbstractWidget> create) {
}
