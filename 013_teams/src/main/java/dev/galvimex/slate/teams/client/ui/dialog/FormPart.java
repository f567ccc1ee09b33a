package dev.galvimex.slate.teams.client.ui.dialog;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.widget.SlateButton;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;

import org.jetbrains.annotations.Nullable;

/**
 * The content of a form dialog or card: its title, how wide it wants to be, how its widgets are
 * laid out, and what Submit does.
 *
 * <p>Parts describe, hosts orchestrate: the host owns the Submit button, Enter-to-submit and the
 * busy state, and the part reports its outcome through {@link Host}.
 */
public interface FormPart {

	/** The header line. */
	class_2561 title();

	/** The header icon; {@code null} for none. */
	default @Nullable Icon icon() { return null; }

	/** Preferred body width in pixels. */
	int preferredWidth();

	/** Preferred width, never wider than the room given. */
	default int widthFor(int roomWidth, int roomHeight) { return Math.min(this.preferredWidth(), roomWidth); }

	/**
	 * Lay out the body and return its height in pixels. Widgets go through {@code placer} at
	 * positions relative to the body; {@code bodyWidth} is the usable width.
	 */
	int build(int bodyWidth, Placer placer);

	/** Paint what widgets cannot, such as labels. */
	default void render(class_332 g, int bodyX, int bodyY, int bodyWidth, float alpha, int mouseX, int mouseY) {}

	/** The Submit button's label. */
	class_2561 submitLabel();

	/**
	 * The Submit button style; DANGER marks destructive actions.
	 */
	default SlateButton.Variant submitVariant() { return SlateButton.Variant.PRIMARY; }

	/** May Submit be pressed right now? */
	boolean ready();

	/** Whether the submit can be refused; parts whose submit always succeeds return {@code false}. */
	default boolean mayBeRefused() { return true; }

	/**
	 * Called when Submit is pressed while {@link #ready()} holds. Do the work the part exists for,
	 * then report through {@link Host#done()} or {@link Host#fail(class_2561)}.
	 */
	void submit(Host host);

	/** Focused when the dialog opens; {@code null} for none. */
	default @Nullable class_339 firstFocus() { return null; }

	/** Offered keys before the host handles them. Return {@code true} only when the key was handled. */
	default boolean keyPressed(int keyCode, int scanCode, int modifiers) { return false; }

	/** Registers a widget the part constructed into the host and positions it. */
	@FunctionalInterface
	interface Placer {
		void place(class_339 widget, int bodyX, int bodyY);
	}

	/** What a part reports back to its host. */
	interface Host {
		/** Succeeded. */
		void done();
		/** Refused: show the reason and keep the form editable. */
		void fail(class_2561 reason);
		/** The part gave up without a request. */
		void cancel();
	}
}
