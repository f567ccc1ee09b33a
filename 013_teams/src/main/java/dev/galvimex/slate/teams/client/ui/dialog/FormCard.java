/*
 * Hosts a FormPart inline as a flat card. The constructor has the part build its widgets into the
 * card body, adds a Submit button below the body and sizes the card to fit. The button and the
 * Enter key both go through send, which does nothing while a reply is pending, while the card is
 * locked or while the part is not ready; otherwise it sets waiting and hands the card to the part
 * as its Host. done and fail clear waiting, and fail also records an error and its time, which
 * renderContent shows in the footer with a short shake. Unlike FormDialog, done keeps the card
 * open and cancel does nothing.
 */
package dev.galvimex.slate.teams.client.ui.dialog;

import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.gfx.Fonts;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateCard;

import net.minecraft.class_2561;
import net.minecraft.class_332;

import org.jetbrains.annotations.Nullable;

/**
 * The inline twin of {@link FormDialog}: the same form contract rendered as a flat card inside an
 * existing panel, with its own Submit button.
 */
public class FormCard extends SlateCard implements FormPart.Host {

	private static final int PAD = 8;
	private static final int TITLE_H = 16;
	private static final int FOOT_H = 20;

	private final FormPart form;
	private final SlateButton submit;
	private final int bodyY, bodyH;

	@Nullable private class_2561 error;
	private long errorAtMs;
	private boolean waiting;
	@Nullable private class_2561 locked;

	public FormCard(int width, FormPart form) {
		super(0, 0, width, 10);
		flat();
		this.form = form;
		this.bodyY = PAD + TITLE_H;
		// The part's body-relative positions are shifted by PAD horizontally and by bodyY
		// vertically into card coordinates.
		this.bodyH = form.build(width - PAD * 2, (w, x, y) -> add(w, PAD + x, this.bodyY + y));

		this.submit = new SlateButton(0, 0, 80, form.submitLabel(), this::send).variant(form.submitVariant());
		// The button is 14 pixels wider than its preferred width, and never narrower than 72.
		this.submit.method_25358(Math.max(72, this.submit.preferredWidth() + 14));
		add(this.submit, width - PAD - this.submit.method_25368(), this.bodyY + this.bodyH + 6);
		// The height adds padding, title, body, a 6-pixel gap, footer and padding: a 40-pixel body
		// gives 8 + 16 + 40 + 6 + 20 + 8 = 98.
		method_53533(this.bodyY + this.bodyH + 6 + FOOT_H + PAD);
	}

	/** Gate submission behind {@code why}: the card stays open to read, but Submit cannot fire. */
	public FormCard locked(@Nullable class_2561 why) { this.locked = why; return this; }

	private void send() {
		// While a reply is pending, a second press is dropped, so the part's submit runs at most
		// once per reply.
		if (this.waiting || this.locked != null || !this.form.ready()) return;
		this.error = null;
		this.waiting = true;
		this.form.submit(this);
	}

	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		// The part sees keys first, then the card's children; Enter is only treated as submit if
		// neither handled it.
		if (this.form.keyPressed(keyCode, scanCode, modifiers)) return true;
		if (super.method_25404(keyCode, scanCode, modifiers)) return true;
		// Enter or numpad Enter submits while a field other than the button has focus.
		if ((keyCode == 257 || keyCode == 335)
				&& method_25399() != null && method_25399() != this.submit) { send(); return true; }
		return false;
	}

	protected void renderContent(class_332 g, int x, int y, int w, int h, int mouseX, int mouseY, float partialTick) {
		var t = Theme.current();
		var p = t.palette();
		float a = this.field_22765 * enterProgress();
		// The button's field_22763 flag follows the same conditions send checks.
		this.submit.field_22763 = this.locked == null && this.form.ready() && !this.waiting;

		int tx = x + PAD;
		if (this.form.icon() != null) {
			Icons.draw(g, this.form.icon(), tx, y + PAD - 2, 12, Colors.scaleAlpha(p.accentInk(), a));
			tx += 16;
		}
		g.method_51430(SlateDraw.font(), SlateDraw.truncate(Fonts.heading(this.form.title()), x + w - PAD - tx), tx, y + PAD, Colors.scaleAlpha(t.isVanilla() ? 0xFFFFFFFF : p.text(), a), t.isVanilla());
		this.form.render(g, x + PAD, y + this.bodyY, w - PAD * 2, a, mouseX, mouseY);

		// Lock reason or error share the footer line; a fresh error shakes briefly.
		var note = this.locked != null ? this.locked : this.error;
		if (note == null) return;
		int color = this.locked != null ? p.textMuted() : p.danger();
		// A lock reason never shakes. An error shakes for 240 ms after fail, with since rising
		// from 0 to 1.
		float since = this.locked != null ? 1f : (Clock.nowMs() - this.errorAtMs) / 240f;
		// The offset swings three half-cycles with a fading 3-pixel amplitude: at since 0.5 it is
		// sin(1.5π) × 3 × 0.5 = −1.5, which rounds to −1. A theme motion of zero or less turns the
		// shake off.
		int nudge = t.motion() <= 0 || since >= 1f ? 0 : Math.round((float) Math.sin(since * Math.PI * 3) * 3 * (1f - since));
		// The 8-pixel icon is centred in the 20-pixel footer: (20 − 8) / 2 = 6.
		int ny = y + this.bodyY + this.bodyH + 6 + (FOOT_H - 8) / 2;
		Icons.draw(g, this.locked != null ? Icon.LOCK : Icon.WARNING, x + PAD + nudge, ny, 8, Colors.scaleAlpha(color, a));
		// The note is truncated to leave room for the Submit button, the icon and a gap.
		g.method_51430(SlateDraw.font(), SlateDraw.truncate(note, w - PAD * 2 - this.submit.method_25368() - 20), x + PAD + 11 + nudge, ny, Colors.scaleAlpha(color, a), t.isVanilla());
	}

	// --- Host ---
	@Override public void done() { this.waiting = false; }

	@Override
	public void fail(class_2561 reason) {
		this.waiting = false;
		// The error stays on screen until the next send clears it.
		this.error = reason;
		this.errorAtMs = Clock.nowMs();
	}

	/**
	 * An inline card has nothing to close, so a part giving up leaves it as it is.
	 */
	@Override public void cancel() {}
}
