package dev.galvimex.slate.teams.client.ui.dialog;

import dev.galvimex.slate.core.widget.SlateButton;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * The dialog shell for a {@link FormPart}: a {@link TeamDialog} whose Submit button is enabled only
 * while the part is {@link FormPart#ready()} and no reply is pending; the part reports back through
 * the {@link FormPart.Host} calls.
 */
public class FormDialog extends TeamDialog implements FormPart.Host {

	private final FormPart form;
	private final SlateButton submit;
	private final int bodyHeight;
	private boolean waiting;

	public FormDialog(FormPart form) {
		super(form.title(), form.icon(), width(form));
		this.form = form;
		// The body gets the dialog width minus 24 pixels of side padding, matching the 24 added in
		// width().
		this.bodyHeight = form.build(width(form) - 24, this::add);
		this.submit = buttons(form.submitLabel(), form.submitVariant(), this::send);
	}

	private static int width(FormPart form) {
		int screen = class_310.method_1551().method_22683().method_4486();
		// The dialog is kept 12 pixels narrower than the scaled screen, so a small window shrinks
		// the form instead of clipping it.
		return Math.min(form.preferredWidth() + 24, screen - 12);
	}

	/** Build, show and return the dialog. */
	public static FormDialog open(FormPart form) {
		var d = new FormDialog(form);
		d.show();
		return d;
	}

	@Override
	public void show() {
		super.show();
		var first = this.form.firstFocus();
		// Focus is set after super.show(), so showing the dialog does not override the part's
		// first focus.
		if (first != null) focus(first);
	}

	private void send() {
		// The same gate as the enabled check in update(), so Enter cannot submit what the button
		// would refuse.
		if (this.waiting || !this.form.ready()) return;
		clearError();
		this.waiting = true;
		this.form.submit(this);
	}

	@Override protected void submit() { send(); }

	@Override protected int bodyHeight() { return this.bodyHeight; }

	@Override
	protected void update() {
		// This runs from the dialog's update, keeping the button in step with ready() and the
		// pending reply.
		this.submit.field_22763 = this.form.ready() && !this.waiting;
	}

	@Override
	protected void renderBody(class_332 g, int x, int y, int w, float alpha, int mouseX, int mouseY) {
		this.form.render(g, x, y, w, alpha, mouseX, mouseY);
	}

	/** Escape (256) always goes to the dialog; other keys are offered to the part first. */
	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// Escape skips the part so a field cannot swallow it and trap the dialog open.
		if (keyCode != 256 && this.form.keyPressed(keyCode, scanCode, modifiers)) return true;
		return super.keyPressed(keyCode, scanCode, modifiers);
	}

	// --- Host ---

	@Override
	public void done() {
		this.waiting = false;
		// waiting is cleared before closing, so the dialog is not left busy.
		close();
	}

	@Override
	public void fail(class_2561 reason) {
		this.waiting = false;
		// The dialog's error display is shown and the form remains editable for another try.
		super.fail(reason);
	}

	@Override public void cancel() { close(); }
}
