package dev.galvimex.slate.core.widget;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.widget.popup.MenuPopup;
import dev.galvimex.slate.core.widget.popup.Popups;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A button showing the chosen option; a click opens a menu of the options below it, and picking
 * one shows it and tells the listener.
 */
public class SlateDropdown<T> extends SlateButton {

    private final List<T> options;
    private final Function<T, Component> labeler;
    private final Consumer<T> onPick;
    @Nullable private Component label;
    private T selected;

    public SlateDropdown(int x, int y, int width, List<T> options, T selected, Function<T, Component> labeler,
                         Consumer<T> onPick) {
        // No action is passed, because this class's onClick opens the menu instead.
        super(x, y, width, labeler.apply(selected), null);
        // A copy, so later changes to the caller's list do not reach the menu.
        this.options = List.copyOf(options);
        this.labeler = labeler;
        this.onPick = onPick;
        this.selected = selected;
    }

    public T selected() {
        return selected;
    }

    /** Sets the chosen option without telling the listener. */
    public void select(T value) {
        this.selected = value;
        refreshMessage();
    }

    /** The chosen option (the same as {@link #selected()}). */
    public T value() {
        return selected();
    }

    /** Sets the chosen option without telling the listener (the same as {@link #select}). */
    public void setValue(T value) {
        select(value);
    }

    /** A caption shown before the chosen option ("Mode: Survival"). */
    public SlateDropdown<T> label(Component label) {
        this.label = label;
        refreshMessage();
        return this;
    }

    @Override
    public SlateDropdown<T> tip(@Nullable Component tip) {
        super.tip(tip);
        return this;
    }

    private void refreshMessage() {
        Component shown = labeler.apply(selected);
        // With a caption the message reads caption, ": ", then the option.
        setMessage(label == null ? shown : Component.empty().append(label).append(": ").append(shown));
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        List<MenuPopup.Item> items = new ArrayList<>();
        for (T option : options) {
            // Options are compared with equals to mark the current one, so no option may be null.
            items.add(new MenuPopup.Item(labeler.apply(option), null, true, option.equals(selected), false, false,
                    () -> pick(option)));
        }
        int w = getWidth();
        // The menu is at least as wide as the button, and gives each label the same 34 pixels of
        // room the context menu does.
        for (T option : options) w = Math.max(w, SlateDraw.width(labeler.apply(option)) + 34);
        // The menu opens 2 pixels below the button.
        Popups.open(new MenuPopup(getX(), getY() + getHeight() + 2, items, w));
    }

    /** Right and Left step to the next and the previous option, as a pick from the list does. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (active && visible && (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT || keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT)) {
            // When the selection is not among the options, indexOf gives -1, so Right picks the
            // first option and Left picks nothing.
            int at = options.indexOf(selected) + (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT ? 1 : -1);
            if (at >= 0 && at < options.size()) pick(options.get(at));
            // True even at either end, so Left and Right never fall through to the button's own
            // keys.
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void pick(T option) {
        selected = option;
        refreshMessage();
        // The message is updated before the listener runs, so the listener already sees the new
        // label.
        onPick.accept(option);
    }
}
