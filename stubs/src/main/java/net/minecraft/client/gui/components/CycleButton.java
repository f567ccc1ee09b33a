// Stand-in for Minecraft's CycleButton: a button showing "label: value" that steps through its values when
// pressed (backwards with Shift) and tells its listener of the new value.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractButton {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueText;
    private final OnValueChange<T> onValueChange;
    private final Function<T, Tooltip> tooltip;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component name, List<T> values, T value,
                        Function<T, Component> valueText, OnValueChange<T> onValueChange, Function<T, Tooltip> tooltip) {
        super(x, y, width, height, Component.empty());
        this.name = name;
        this.values = values;
        this.value = value;
        this.valueText = valueText;
        this.onValueChange = onValueChange;
        this.tooltip = tooltip;
        setMessage(message());
        setTooltip(tooltip.apply(value));
    }

    public static <T> Builder<T> builder(Function<T, Component> valueText) {
        return new Builder<>(valueText);
    }

    /** A button over true and false, shown as On and Off. */
    public static Builder<Boolean> onOffBuilder(boolean initial) {
        return new Builder<Boolean>(CommonComponents::optionStatus).withValues(Boolean.TRUE, Boolean.FALSE).withInitialValue(initial);
    }

    private Component message() {
        // This stub joins the name, a literal colon and the value text, where Minecraft builds the
        // label through a translatable option text.
        return Component.empty().append(name).append(": ").append(valueText.apply(value));
    }

    public T getValue() {
        return value;
    }

    /** Shows another value without telling the listener. */
    public void setValue(T value) {
        this.value = value;
        setMessage(message());
        setTooltip(tooltip.apply(value));
    }

    @Override
    public void onPress() {
        // This stub looks the current value up on each press, where Minecraft keeps an index. A
        // value missing from the list gives -1 here, so a forward press lands on the first value.
        int at = values.indexOf(value);
        int step = Screen.hasShiftDown() ? -1 : 1;
        setValue(values.get(Math.floorMod(at + step, values.size())));
        onValueChange.onValueChange(this, value);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

    /** Told of each new value. */
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> valueText;
        private List<T> values = List.of();
        private T initial;
        private Function<T, Tooltip> tooltip = value -> null;

        Builder(Function<T, Component> valueText) {
            this.valueText = valueText;
        }

        public Builder<T> withValues(Collection<T> values) {
            this.values = List.copyOf(values);
            return this;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            return withValues(Arrays.asList(values));
        }

        /** The tooltip shown for each value. */
        public Builder<T> withTooltip(Function<T, Tooltip> tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Builder<T> withInitialValue(T initial) {
            this.initial = initial;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            List<T> list = new ArrayList<>(values);
            if (list.isEmpty()) throw new IllegalStateException("No values for cycle button");
            T start = initial != null && list.contains(initial) ? initial : list.get(0);
            return new CycleButton<>(x, y, width, height, name, list, start, valueText, onValueChange, tooltip);
        }
    }
}
