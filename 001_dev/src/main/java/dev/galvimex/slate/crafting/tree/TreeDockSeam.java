/*
 * Static switchboard that forwards layout, drawing, input and the dock button from callers to
 * whichever Dock was installed, falling back to NONE. layout() stores the returned bounds in
 * taken. render, hovered and all mouse and character input pass only while taken is non-empty, so
 * a dock must be laid out before it draws or receives them. keyPressed, buttonPressed, isOpen and
 * reserve reach the dock regardless, and install swaps the dock and clears taken.
 */
package dev.galvimex.slate.crafting.tree;

import dev.emi.emi.api.EmiApi;
import dev.emi.emi.api.stack.EmiStackInteraction;
import dev.emi.emi.api.widget.Bounds;
import dev.emi.emi.runtime.EmiDrawContext;
import dev.emi.emi.screen.EmiScreenManager;

import java.util.List;

import net.minecraft.class_437;

/**
 * Lets the core reach the dock without depending on it: where it is, its input, and its
 * button.
 *
 * Inert until a dock is installed.
 */
public final class TreeDockSeam {

	/**
	 * Used while no dock is installed: its layout returns Bounds.EMPTY, which keeps every gated
	 * call blocked, and the other handlers report nothing.
	 */
	private static final Dock NONE = new Dock() {
		@Override
		public Bounds layout(class_437 screen, Bounds room, List<Bounds> exclusion) {
			return Bounds.EMPTY;
		}
		@Override
		public void render(EmiDrawContext context, int mouseX, int mouseY, float delta) {}
		@Override
		public EmiStackInteraction hovered(int mouseX, int mouseY) {
			return EmiStackInteraction.EMPTY;
		}
		@Override
		public boolean mouseClicked(double mouseX, double mouseY, int button) { return false; }
		@Override
		public boolean mouseReleased(double mouseX, double mouseY, int button) { return false; }
		@Override
		public boolean mouseDragged(double mouseX, double mouseY, int button,
				double deltaX, double deltaY) { return false; }
		@Override
		public boolean mouseScrolled(double mouseX, double mouseY, double amount) { return false; }
		@Override
		public boolean keyPressed(int keyCode, int scanCode, int modifiers) { return false; }
		@Override
		public boolean charTyped(char chr, int modifiers) { return false; }
		@Override
		public int reserve(class_437 screen) { return 0; }
		@Override
		public void buttonPressed() {
			EmiApi.viewRecipeTree(); // without a dock, EMI's own recipe tree opens
		}
		@Override
		public boolean isOpen() { return false; }
	};

	/**
	 * Never null, because install maps null to NONE.
	 */
	private static Dock dock = NONE;
	/**
	 * The last layout result, with null turned into Bounds.EMPTY; most delegated calls are gated
	 * on it.
	 */
	private static Bounds taken = Bounds.EMPTY;

	public static void install(Dock installed) {
		dock = installed == null ? NONE : installed;
		// Clearing taken means a newly installed dock gets no drawing or gated input until its
		// first layout.
		taken = Bounds.EMPTY;
	}

	/** The dock appeared, vanished, or changed size: EMI's screen manager is told. */
	public static void changed() {
		EmiScreenManager.dockChanged();
	}

	// --- delegation; most calls pass only while the dock takes space ------------------------

	public static Bounds layout(class_437 screen, Bounds room, List<Bounds> exclusion) {
		Bounds b = dock.layout(screen, room, exclusion);
		taken = b == null ? Bounds.EMPTY : b;
		return taken;
	}

	public static Bounds bounds() { return taken; }

	/**
	 * Not gated, so a dock can report open even when it took no space in the last layout.
	 */
	public static boolean isOpen() { return dock.isOpen(); }

	public static void render(EmiDrawContext context, int mouseX, int mouseY, float delta) {
		if (!taken.empty()) dock.render(context, mouseX, mouseY, delta);
	}

	public static EmiStackInteraction hovered(int mouseX, int mouseY) {
		if (taken.empty()) return EmiStackInteraction.EMPTY;
		EmiStackInteraction hovered = dock.hovered(mouseX, mouseY);
		// A null from the dock reads as EMPTY, so callers never see null.
		return hovered == null ? EmiStackInteraction.EMPTY : hovered;
	}

	public static boolean mouseClicked(double mouseX, double mouseY, int button) {
		return !taken.empty() && dock.mouseClicked(mouseX, mouseY, button);
	}

	public static boolean mouseReleased(double mouseX, double mouseY, int button) {
		return !taken.empty() && dock.mouseReleased(mouseX, mouseY, button);
	}

	public static boolean mouseDragged(double mouseX, double mouseY, int button,
			double deltaX, double deltaY) {
		return !taken.empty() && dock.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
	}

	public static boolean mouseScrolled(double mouseX, double mouseY, double amount) {
		return !taken.empty() && dock.mouseScrolled(mouseX, mouseY, amount);
	}

	public static boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		// keys reach the dock even while it takes no space, so its key can open it
		return dock.keyPressed(keyCode, scanCode, modifiers);
	}

	public static boolean charTyped(char chr, int modifiers) {
		return !taken.empty() && dock.charTyped(chr, modifiers);
	}

	/**
	 * Not gated, so the button can open a dock that currently takes no space.
	 */
	public static void buttonPressed() {
		dock.buttonPressed();
	}

	/** Horizontal space the dock asks the screen to keep free; never negative. */
	public static int reserve(class_437 screen) {
		// A negative answer from the dock is raised to 0; for example, -5 becomes 0.
		return Math.max(0, dock.reserve(screen));
	}

	private TreeDockSeam() {}

	/**
	 * Implemented by TreeDock. The bounds layout returns gate the seam's drawing and most input,
	 * and the boolean handlers report whether they consumed the event.
	 */
	public interface Dock {

		Bounds layout(class_437 screen, Bounds room, List<Bounds> exclusion);

		void render(EmiDrawContext context, int mouseX, int mouseY, float delta);

		EmiStackInteraction hovered(int mouseX, int mouseY);

		boolean mouseClicked(double mouseX, double mouseY, int button);

		boolean mouseReleased(double mouseX, double mouseY, int button);

		boolean mouseDragged(double mouseX, double mouseY, int button,
				double deltaX, double deltaY);

		boolean mouseScrolled(double mouseX, double mouseY, double amount);

		boolean keyPressed(int keyCode, int scanCode, int modifiers);

		boolean charTyped(char chr, int modifiers);

		int reserve(class_437 screen);

		void buttonPressed();

		boolean isOpen();
	}
}
