/*
 * Shows a title, a centred body text and one submit button, with the danger flag choosing both the
 * warning icon and the DANGER button variant. build and render both wrap the body through
 * balanced, so the height build reports matches the lines render draws when both get the same
 * width. Submitting releases the host before the callback runs.
 */
package dev.galvimex.slate.teams.client.ui.dialog;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.teams.client.ui.kit.TeamsDraw;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_5481;

import org.jetbrains.annotations.Nullable;

/**
 * Plain-language confirmation with a single submit button. The body is wrapped at the narrowest
 * width that keeps its line count, so the lines come out evenly wide.
 */
public final class ConfirmForm implements FormPart {

	private final class_2561 title;
	private final class_2561 body;
	private final class_2561 ok;
	private final boolean danger;
	private final Runnable onOk;
	private int height;

	public ConfirmForm(class_2561 title, class_2561 body, class_2561 ok, boolean danger, Runnable onOk) {
		this.title = title;
		this.body = body;
		this.ok = ok;
		this.danger = danger;
		this.onOk = onOk;
	}

	@Override public class_2561 title() { return this.title; }

	@Override public @Nullable Icon icon() { return this.danger ? Icon.WARNING : null; }

	@Override public int preferredWidth() { return 228; }

	@Override
	public int build(int width, Placer placer) {
		// Ten pixels per line plus two, counting at least one line: an empty body still reserves
		// 12 pixels, and three lines give 32.
		this.height = Math.max(1, balanced(this.body, width).size()) * 10 + 2;
		return this.height;
	}

	/** Binary-search the narrowest wrap width that still needs only the original line count. */
	private static List<class_5481> balanced(class_2561 text, int width) {
		var font = SlateDraw.font();
		int lines = font.method_1728(text, width).size();
		// A body that fits on one line, or an empty one, has nothing to balance and keeps the full
		// width.
		if (lines <= 1) return font.method_1728(text, width);
		// high starts at a width known to give the original count and only moves to widths that
		// still do, so it always fits; width/2 is the narrowest width tried. For width 200, the
		// first probe is 150.
		int low = width / 2, high = width;
		while (low < high) {
			int mid = (low + high) / 2;
			// This relies on the method_1728 list growing no shorter as the width shrinks.
			if (font.method_1728(text, mid).size() <= lines) high = mid;
			else low = mid + 1;
		}
		return font.method_1728(text, low);
	}

	@Override
	public void render(class_332 g, int x, int y, int width, float alpha, int mouseX, int mouseY) {
		var lines = balanced(this.body, width);
		int ly = y + 1;
		for (var line : lines) {
			// Each line is centred by adding half the width left over after its method_30880
			// width, and lines sit 10 pixels apart as build assumed.
			TeamsDraw.text(g, line, x + (width - SlateDraw.font().method_30880(line)) / 2, ly,
				Theme.current().palette().text(), alpha);
			ly += 10;
		}
	}

	@Override public class_2561 submitLabel() { return this.ok; }

	@Override public SlateButton.Variant submitVariant() { return this.danger ? SlateButton.Variant.DANGER : SlateButton.Variant.PRIMARY; }

	@Override public boolean ready() { return true; }

	/**
	 * submit never calls fail, so the host never has to expect a refusal.
	 */
	@Override public boolean mayBeRefused() { return false; }

	@Override
	public void submit(Host host) {
		// The host leaves its waiting state before onOk runs; a FormDialog host is also closed by
		// then.
		host.done();
		this.onOk.run();
	}
}
