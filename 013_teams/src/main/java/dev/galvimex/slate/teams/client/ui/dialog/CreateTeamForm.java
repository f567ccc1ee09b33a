/*
 * Collects a team name, a tag and an accent colour, previews the chosen banner and the tag, and
 * sends a create request followed by a banner update. build places the fields, the swatch row and
 * the banner picker through the Placer and records the caption rows in colorY and bannerY for
 * render. Picking a swatch stores the colour and rebuilds the shared presets list, which is handed
 * to the picker again; banner() maps the picker's selection into that list. render revalidates
 * both fields every frame, and submit checks them once more before calling TeamActions.create,
 * setting the banner only from its success callback.
 */
package dev.galvimex.slate.teams.client.ui.dialog;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateSwatches;
import dev.galvimex.slate.core.widget.SlateTextField;
import dev.galvimex.slate.teams.client.TeamActions;
import dev.galvimex.slate.teams.client.ui.kit.BannerArt;
import dev.galvimex.slate.teams.client.ui.kit.BannerChoice;
import dev.galvimex.slate.teams.client.ui.kit.HintField;
import dev.galvimex.slate.teams.client.ui.kit.TeamFlows;
import dev.galvimex.slate.teams.client.ui.kit.TeamsDraw;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;
import dev.galvimex.slate.teams.model.BannerData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1767;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;

import org.jetbrains.annotations.Nullable;

/**
 * Team creation form: a short name, a short tag, and an accent colour that drives both the swatch
 * row and the banner suggestions below it.
 */
public final class CreateTeamForm implements FormPart {

	private static final int PREVIEW_W = 36;

	private SlateTextField name;
	private SlateTextField tag;
	private BannerChoice banners;
	/**
	 * Starts on the first accent, the same value the swatch row is built with, so the first banner
	 * suggestions match the swatch that is shown as selected.
	 */
	private int color = Palette.ACCENTS.get(0).color();

	private final List<BannerData> presets = new ArrayList<>();
	private int colorY, bannerY, height;

	@Override public class_2561 title() { return TeamsText.t("create.title"); }

	@Override public Icon icon() { return Icon.TEAM; }

	@Override public int preferredWidth() { return 252; }

	@Override
	public int build(int width, Placer placer) {
		// The fields begin 36 pixels in, leaving a left column for the banner preview. For a body
		// width of 228 this gives 192 pixels, split into a 50-pixel tag and a 138-pixel name with
		// a 4-pixel gap.
		int fields = width - 36;
		int tagW = 50;
		int nameW = fields - tagW - 4;
		this.name = new HintField(0, 0, nameW, TeamsText.t("create.name")).maxLength(24);
		this.tag = new HintField(0, 0, tagW, TeamsText.t("create.tag")).maxLength(5);
		placer.place(this.name, 36, 0);
		placer.place(this.tag, 36 + nameW + 4, 0);

		int y = 26;
		// An 11-pixel caption row, drawn by render, sits above the swatches.
		this.colorY = y; y += 11;
		var swatches = new SlateSwatches(0, 0, fields, Palette.ACCENTS, this.color, c -> {
			this.color = c;
			presets();
		});
		placer.place(swatches, 36, y);
		y += swatches.method_25364() + 7;
		this.bannerY = y; y += 11;
		// At this point banners is still null, so presets() fills the list without pushing it to a
		// picker.
		presets();
		// The picker starts on index 1, the bordered preset. Its callback ignores changes because
		// banner() reads the selection when it is needed.
		this.banners = new BannerChoice(0, 0, this.presets, 1, i -> {});
		placer.place(this.banners, 36, y);
		y += this.banners.method_25364();

		// At least as tall as the banner preview with the tag chip beneath it.
		this.height = Math.max(y, TeamsDraw.bannerHeight(20) + 22);
		return this.height;
	}

	/** Banner suggestions for the current colour; rebuilt whenever the colour changes. */
	private void presets() {
		var dye = nearestDye(this.color);
		String c = dye.method_7792();
		// Pattern layers are black on light dyes (luminance above 0.55) and white on darker ones.
		String ink = Colors.luminance(BannerArt.rgb(dye)) > 0.55f ? "black" : "white";
		// The list is refilled in place with the same seven presets each time, so its order and
		// length do not depend on the colour.
		this.presets.clear();
		this.presets.add(new BannerData(c));
		this.presets.add(new BannerData(c).layer("minecraft:border", ink));
		this.presets.add(new BannerData(c).layer("minecraft:gradient_up", "black").layer("minecraft:border", ink));
		this.presets.add(new BannerData(c).layer("minecraft:straight_cross", ink));
		this.presets.add(new BannerData(c).layer("minecraft:rhombus", ink));
		this.presets.add(new BannerData(ink).layer("minecraft:stripe_center", c).layer("minecraft:border", c));
		this.presets.add(new BannerData("black").layer("minecraft:triangle_bottom", c).layer("minecraft:triangle_top", c));
		if (this.banners != null) this.banners.options(this.presets);
	}

	/** Nearest dye by weighted RGB distance, with green weighted most. */
	public static class_1767 nearestDye(int rgb) {
		// This starting value is only a fallback: the first dye examined always replaces it, since
		// every distance is below Long.MAX_VALUE.
		class_1767 best = class_1767.field_7952;
		long nearest = Long.MAX_VALUE;
		for (var d : class_1767.values()) {
			int c = d.method_7787();
			long dr = Colors.red(c) - Colors.red(rgb);
			long dg = Colors.green(c) - Colors.green(rgb);
			long db = Colors.blue(c) - Colors.blue(rgb);
			// For differences of 10 in red, green and blue, the distance is 300 + 400 + 200 = 900.
			// Because the test below is a strict less-than, a tie keeps the dye that comes earlier
			// in values().
			long dist = dr * dr * 3 + dg * dg * 4 + db * db * 2;
			if (dist < nearest) { nearest = dist; best = d; }
		}
		return best;
	}

	private BannerData banner() {
		// The selection is capped at the last preset: a selection of 9 with seven presets picks
		// index 6.
		return this.presets.get(Math.min(this.presets.size() - 1, this.banners.selected()));
	}

	@Override
	public void render(class_332 g, int x, int y, int width, float alpha, int mouseX, int mouseY) {
		Theme.current().palette();
		// A blank name is not flagged while the user is typing, but the tag is checked even when
		// it is blank.
		this.name.setInvalid(!this.name.method_1882().isBlank() && !TeamFlows.validName(this.name.method_1882()));
		this.tag.setInvalid(!TeamFlows.validTag(this.tag.method_1882()));

		// Live preview of the banner and the tag.
		TeamsDraw.banner(g, banner(), x + 4, y + 2, 20, 1f, 1.2f, alpha);
		String t = this.tag.method_1882().trim();
		// The chip is upper-cased with Locale.ROOT so that the user's locale cannot change the
		// letters, and it is centred on x + 14 by subtracting half its width.
		if (!t.isEmpty() && TeamFlows.validTag(t)) {
			var chip = class_2561.method_43470(t.toUpperCase(Locale.ROOT));
			int cw = SlateDraw.width(chip);
			// The colour is masked to its RGB bits before TeamsDraw.ink picks a text colour from
			// it.
			g.method_51439(SlateDraw.font(), chip, x + 14 - cw / 2, y + 48, Colors.scaleAlpha(TeamsDraw.ink(this.color & 0xFFFFFF), alpha), Theme.current().isVanilla());
		}
		TeamsDraw.text(g, TeamsText.t("create.colour"), x + 36, y + this.colorY, TeamsDraw.caption(), alpha);
		TeamsDraw.text(g, TeamsText.t("create.banner"), x + 36, y + this.bannerY, TeamsDraw.caption(), alpha);
	}

	@Override public class_2561 submitLabel() { return TeamsText.t("create.submit"); }

	@Override public boolean ready() {
		return TeamFlows.validName(this.name.method_1882()) && TeamFlows.validTag(this.tag.method_1882());
	}

	@Override
	public void submit(Host host) {
		// These checks repeat ready() so that a call that bypasses the host's gate still fails
		// with a specific reason and leaves the form editable.
		if (!TeamFlows.validName(this.name.method_1882())) { host.fail(TeamsText.shared("result.name_invalid")); return; }
		if (!TeamFlows.validTag(this.tag.method_1882())) { host.fail(TeamsText.shared("result.tag_invalid")); return; }
		// The banner is captured before the request, so changing the picker while the request is
		// pending does not change what is set afterwards.
		var banner = banner();
		TeamActions.create(this.name.method_1882().trim(), this.tag.method_1882().trim(), this.color & 0xFFFFFF, result -> {
			// On a refusal the banner is never sent, and the host shows the reason from
			// TeamFlows.reason.
			if (!result.ok()) { host.fail(TeamFlows.reason(result)); return; }
			// The banner can only be set once the team exists.
			TeamActions.setBanner(banner);
			host.done();
		});
	}

	@Override public @Nullable class_339 firstFocus() { return this.name; }
}
