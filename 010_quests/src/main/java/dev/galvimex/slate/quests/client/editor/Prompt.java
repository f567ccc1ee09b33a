package dev.galvimex.slate.quests.client.editor;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.widget.SlateButton;

import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A titled single-field dialog. The value is checked as it is typed, and the confirm
 * button stays inactive while the check names a problem or the value is blank.
 */
final class Prompt extends EditorDialog {
    private final Component about;
    private final String initial;
    private final Function<String, Component> wrong;
    private final Consumer<String> onOk;
    private final SlateButton ok;
    private String value;

    Prompt(
        final Component title,
        @Nullable final Icon icon,
        final Component about,
        final String initial,
        final Component okLabel,
        final Function<String, Component> wrong,
        final Consumer<String> onOk
    ) {
        super(title, icon, 240);
        this.about = about;
        this.initial = initial;
        this.value = initial;
        this.wrong = wrong;
        this.onOk = onOk;
        button(Component.translatable("gui.cancel"), SlateButton.Variant.SECONDARY, this::close);
        this.ok = button(okLabel, SlateButton.Variant.PRIMARY, this::submit);
        // Runs once here so the button state is set before the first keystroke.
        check();
    }

    /** Names any problem with the value and gates the confirm button against it. */
    private void check() {
        // The check always runs on the trimmed value, matching what submit hands on.
        final Component problem = this.wrong.apply(this.value.trim());
        // No problem is shown for a blank or unchanged value, so the dialog opens without an error
        // even when the initial value fails the check.
        fail(this.value.trim().isEmpty() || this.value.equals(this.initial) ? null : problem);
        // Unlike the message, the button ignores whether the value changed: an invalid initial
        // value keeps confirm inactive.
        this.ok.active = problem == null && !this.value.trim().isEmpty();
    }

    @Override
    protected void fill(final Form form) {
        form.note(this.about);
        final EditField value = new EditField(form.width, this.about, this.value).max(128);
        value.typing(text -> {
            this.value = text;
            check();
        });
        form.stop("value", value);
        form.first(form.row(value));

        // Cursor at the end, with the whole value selected.
        value.moveCursorToEnd(false);
        value.setHighlightPos(0);
    }

    @Override
    protected void submit() {
        // Guards Enter-key submission as well as the button, so a blocked value can never reach
        // onOk.
        if (!this.ok.active) {
            return;
        }
        // Closes before handing on the value, so onOk may open another dialog without this one
        // still showing.
        close();
        this.onOk.accept(this.value.trim());
    }
}
