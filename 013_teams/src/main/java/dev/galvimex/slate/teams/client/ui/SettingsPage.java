/*
 * Builds the scrollable team settings page. When the viewer has a team, it shows editable rows for
 * name, tag, motto, colour, banner, privacy and friendly fire, then display preferences, then a
 * danger zone; with no team but personal state present, it shows a note instead of the team rows.
 * fill() stacks cards top to bottom using a running y offset. For each live control it also
 * records a closure in syncs that reloads that control from the current team. stateChanged()
 * reruns those closures while team presence, rank and personal state still match the snapshot
 * taken in fill(), and otherwise defers to the superclass.
 */
package dev.galvimex.slate.teams.client.ui;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.core.theme.Colors;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateDropdown;
import dev.galvimex.slate.core.widget.SlateIconButton;
import dev.galvimex.slate.core.widget.SlateLabel;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.core.widget.SlateSegmented;
import dev.galvimex.slate.core.widget.SlateSlider;
import dev.galvimex.slate.core.widget.SlateSwatches;
import dev.galvimex.slate.core.widget.SlateTextField;
import dev.galvimex.slate.core.widget.SlateToggle;
import dev.galvimex.slate.teams.client.TeamActions;
import dev.galvimex.slate.teams.client.ui.kit.PaintedCard;
import dev.galvimex.slate.teams.client.ui.kit.TeamFlows;
import dev.galvimex.slate.teams.client.ui.kit.TeamsDraw;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;
import dev.galvimex.slate.teams.client.ui.kit.TeamsView;
import dev.galvimex.slate.teams.client.ui.settings.TeamsSettings;
import dev.galvimex.slate.teams.client.ui.settings.TeamsSettingsTab;
import dev.galvimex.slate.teams.model.Permission;
import dev.galvimex.slate.teams.model.Privacy;
import dev.galvimex.slate.teams.model.Rank;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.net.TeamsNet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_339;

import org.jetbrains.annotations.Nullable;

/**
 * Team settings page: the team's own fields, display preferences and the danger zone.
 */
final class SettingsPage extends TeamsPage {

    /**
     * Standard card height; row spacing is ROW_H + 2, so each text row advances y by 26.
     */
    private static final int ROW_H = 24;
    /**
     * Left column reserved for a row's label: controls start at this x, label text is fitted into
     * 72 px and its tooltip zone spans LABEL_W - 4.
     */
    private static final int LABEL_W = 82;

    /**
     * Null until buildPage runs, which is why stateChanged checks it before trusting syncs.
     */
    private SlateScrollPanel panel;
    /**
     * One closure per control that copies the current team value back into it; cleared at the
     * start of every fill so closures of discarded controls are not kept.
     */
    private final List<Runnable> syncs = new ArrayList<>();
    /**
     * Snapshot of the rank, team presence and personal presence the page was laid out for,
     * compared in stateChanged.
     */
    @Nullable private Rank builtFor;
    private boolean builtWithTeam;
    private boolean builtPersonal;

    SettingsPage(TeamsHubScreen screen) {
        super(screen, "settings", Icon.SETTINGS);
    }

    @Override
    protected boolean needsServer() {
        return false;
    }

    @Override
    protected void buildPage(SidebarScreen s, Rect area) {
        // The panel covers the whole page area; rows are added at offsets relative to it, at x 0
        // or 2.
        panel = (SlateScrollPanel) s.addPageWidget(new SlateScrollPanel(area.x(), area.y(), area.w(), area.h()));
        fill();
    }

    @Override
    void stateChanged() {
        // When team, rank and personal state are as the page was built for, sync the
        // existing controls instead of rebuilding the page.
        if (panel != null && TeamsView.hasTeam() == builtWithTeam && TeamsView.rank() == builtFor
                && (TeamsView.personal() != null) == builtPersonal) {
            // Each closure reloads one control; text rows skip this while their field has focus.
            for (Runnable sync : syncs) {
                sync.run();
            }
            return;
        }
        // The set of rows depends on these three facts, so any change goes through the superclass
        // handling instead of a sync.
        super.stateChanged();
    }

    private void fill() {
        syncs.clear();
        TeamData t = TeamsView.team();
        // The snapshot is taken before any row is built so it matches what this fill lays out.
        builtWithTeam = t != null;
        builtPersonal = TeamsView.personal() != null;
        builtFor = TeamsView.rank();
        // Every row is sized to the panel's inner width, so all x positions below derive from w.
        int w = panel.innerWidth();
        int y = 0;

        // A player with personal state but no team sees only an explanatory note under the team
        // heading.
        if (t == null && builtPersonal) {
            y = section(panel, y, w, TeamsText.t("settings.team"));
            SlateLabel note = new SlateLabel(0, 0, w - 4, TeamsText.t("solo.share.desc"))
                    .style(SlateLabel.Style.CAPTION).wrap(true);
            panel.add(note, 2, y);
            // The note wraps, so its actual height rather than a fixed step decides the next y.
            y += note.method_25364() + 8;
        }

        if (t != null) {
            // Permission is read once here and passed to every row, which greys its label and sets
            // the control flags from it.
            boolean may = TeamsView.may(Permission.SETTINGS);
            y = section(panel, y, w, TeamsText.t("settings.team"));
            if (!may) {
                // Tells the viewer the minimum rank that SETTINGS requires.
                SlateLabel note = new SlateLabel(0, 0, w - 4,
                                TeamsText.t("settings.rank", TeamsText.rank(Permission.SETTINGS.min())))
                        .style(SlateLabel.Style.CAPTION).wrap(true);
                panel.add(note, 2, y);
                y += note.method_25364() + 4;
            }

            // Suppliers read team() at call time, so draw callbacks and syncs always see the
            // latest team rather than t.
            panel.add(textRow(w, "name", () -> team().name, 24, TeamFlows::validName, may,
                    TeamActions::rename), 0, y);
            y += ROW_H + 2;
            // Tags are limited to 5 characters and checked by TeamFlows.validTag.
            panel.add(textRow(w, "tag", () -> team().tag, 5, TeamFlows::validTag, may,
                    TeamActions::setTag), 0, y);
            y += ROW_H + 2;
            // Any motto up to 96 characters is accepted; it is sent as set_motto with the text
            // under the key motto.
            panel.add(textRow(w, "motto", () -> team().motto, 96, v -> true, may, (v, then) -> {
                class_2487 nbt = new class_2487();
                nbt.method_10582("motto", v);
                TeamActions.send("set_motto", nbt, then);
            }), 0, y);
            y += ROW_H + 2;
            PaintedCard colour = colourRow(w, may);
            panel.add(colour, 0, y);
            y += colour.method_25364() + 2;
            panel.add(bannerRow(w, may), 0, y);
            // The banner card is 50 px tall, so this adds 50 plus the usual 2 px gap.
            y += 28 + 24;
            PaintedCard privacy = privacyRow(w, may);
            panel.add(privacy, 0, y);
            y += privacy.method_25364() + 2;
            panel.add(friendlyFireRow(w, may), 0, y);
            // An extra 8 px separates the team block from the display heading.
            y += ROW_H + 8;
        }

        // With the config mod loaded, display settings link to its screen; otherwise they are listed here.
        y = section(panel, y, w, TeamsText.t("settings.display"));
        if (SlatePlatform.get().isModLoaded("slate_config")) {
            SlateButton open = new SlateButton(0, 0, 92, TeamsText.t("settings.display.open"),
                    () -> ConfigSide.open(screen)).icon(Icon.SLIDERS);
            // Width is at least 84; e.g. a preferred width of 60 gives 84, one of 90 gives 100.
            open.method_25358(Math.max(84, open.preferredWidth() + 10));
            int openW = open.method_25368();
            // Both text lines stop openW + 18 px short of the right edge, leaving room for the
            // button placed at w - openW - 5.
            PaintedCard link = new PaintedCard(w, ROW_H + 6, (g, f) -> {
                Palette p = Theme.current().palette();
                TeamsDraw.textFit(g, TeamsText.t("settings.display.config"), f.x() + 6, f.y() + 6,
                        f.w() - openW - 18, Theme.current().isVanilla() ? 0xFFFFFFFF : p.text(), f.alpha());
                TeamsDraw.textFit(g, TeamsText.t("settings.display.config.desc", TeamsSettings.count()),
                        f.x() + 6, f.y() + 16, f.w() - openW - 18, p.textDim(), f.alpha());
            }).flat();
            link.add(open, w - openW - 5, 5);
            panel.add(link, 0, y);
            // Advances past the 30 px card plus a 4 px gap.
            y += ROW_H + 10;
        } else {
            // Each group gets a 14 px caption, one 26 px step per setting and 4 px after the
            // group.
            for (TeamsSettings.Group group : TeamsSettings.groups()) {
                SlateLabel caption = new SlateLabel(0, 0, w - 4, group.title()).style(SlateLabel.Style.CAPTION);
                panel.add(caption, 2, y + 2);
                y += 14;
                for (TeamsSettings.Setting setting : group.settings()) {
                    panel.add(preference(setting, w), 0, y);
                    y += ROW_H + 2;
                }
                y += 4;
            }
        }

        if (t != null) {
            // The extra 6 px sets the danger section apart from the preferences above it.
            y = section(panel, y + 6, w, TeamsText.t("settings.danger"));
            PaintedCard danger = dangerRow(t, w);
            panel.add(danger, 0, y);
            y += danger.method_25364() + 2;
        }

        // Tells the scroll panel how tall its content is, with a 2 px bottom margin.
        panel.setContentHeight(y + 2);
    }

    /**
     * Falls back to an empty TeamData so suppliers and draw callbacks still work if the team
     * disappears while controls remain on screen.
     */
    private static TeamData team() {
        TeamData t = TeamsView.team();
        return t == null ? new TeamData() : t;
    }

    /**
     * Shared label drawing: the text is muted when the viewer cannot edit, and a tooltip with the
     * key's description covers the label column for the full row height.
     */
    private static void label(class_332 g, PaintedCard.Frame f, String key, boolean may) {
        Theme th = Theme.current();
        Palette p = th.palette();
        TeamsDraw.textFit(g, TeamsText.t("settings." + key), f.x() + 6, f.y() + 8, 72,
                may ? (th.isVanilla() ? 0xFFFFFFFF : p.text()) : p.textMuted(), f.alpha());
        f.tip(0, 0, LABEL_W - 4, ROW_H, TeamsText.t("settings." + key + ".desc"));
    }

    /** A named text value with its own save button. */
    private PaintedCard textRow(int w, String key, Supplier<String> current, int maxLength,
                                Predicate<String> valid, boolean may, BiConsumer<String, Consumer<TeamsNet.Result>> send) {
        // The field fills the space between the label column and a 26 px strip kept for the save
        // button at w - 22.
        SlateTextField field = new SlateTextField(0, 0, w - LABEL_W - 26, 20, TeamsText.t("settings." + key));
        field.maxLength(maxLength).text(current.get());
        field.field_22763 = may;
        SlateIconButton save = new SlateIconButton(0, 0, 18, Icon.CHECK, TeamsText.t("settings.save"), null);
        // Enter and the save button share this: trimmed text that is unchanged or fails valid is
        // dropped, and only a failed result is acted on, through TeamFlows.refused.
        Runnable commit = () -> {
            String v = field.method_1882().trim();
            if (v.equals(current.get()) || !valid.test(v)) {
                return;
            }
            send.accept(v, result -> {
                if (!result.ok()) {
                    TeamFlows.refused(result);
                }
            });
        };
        field.onEnter(commit);
        save.onPress(commit);
        // Skipping the focused field keeps a sync from overwriting text the user is typing.
        syncs.add(() -> {
            if (!field.method_25370()) {
                field.method_1852(current.get());
            }
        });
        // Runs every frame: the field is marked invalid only when it differs from the current
        // value and fails valid, and save is enabled only when may, dirty and valid all hold.
        PaintedCard card = new PaintedCard(w, ROW_H, (g, f) -> {
            label(g, f, key, may);
            String v = field.method_1882().trim();
            boolean dirty = !v.equals(current.get());
            field.setInvalid(dirty && !valid.test(v));
            save.field_22763 = may && dirty && valid.test(v);
            // This second flag follows may alone, unlike the dirty-dependent one above.
            save.field_22764 = may;
        }).flat().narrate(TeamsText.t("settings." + key));
        card.add(field, LABEL_W, 2);
        card.add(save, w - 22, 3);
        return card;
    }

    private PaintedCard colourRow(int w, boolean may) {
        // Team colour is kept as 24-bit RGB, so alpha is forced opaque for the swatches (0x3366CC
        // becomes 0xFF3366CC) and masked back off before sending.
        SlateSwatches swatches = new SlateSwatches(0, 0, w - LABEL_W - 6, Palette.ACCENTS,
                0xFF000000 | team().color,
                c -> {
                    class_2487 nbt = new class_2487();
                    nbt.method_10569("color", c & 0xFFFFFF);
                    // The callback passed to TeamFlows.set reruns every sync closure, not just
                    // this control's.
                    TeamFlows.set("set_color", nbt, () -> { for (Runnable s : syncs) s.run(); });
                });
        swatches.field_22763 = may;
        syncs.add(() -> swatches.setSelectedColor(0xFF000000 | team().color));
        // Row height is at least 24, otherwise the swatch height plus 10, and the swatches are
        // centred vertically in it.
        int h = Math.max(24, swatches.method_25364() + 10);
        PaintedCard card = new PaintedCard(w, h, (g, f) -> label(g, f, "colour", may)).flat()
                .narrate(TeamsText.t("settings.colour"));
        card.add(swatches, LABEL_W, (h - swatches.method_25364()) / 2);
        return card;
    }

    private PaintedCard bannerRow(int w, boolean may) {
        // The banner preview sits just right of the label column; the layer text and edit button
        // start 30 px further right, and the count is shown against 6.
        PaintedCard card = new PaintedCard(w, 50, (g, f) -> {
            label(g, f, "banner", may);
            TeamData t = team();
            TeamsDraw.banner(g, t.banner, f.x() + LABEL_W + 4, f.y() + 4, 20, 1.0f, 1.2f, f.alpha());
            Palette p = Theme.current().palette();
            TeamsDraw.textFit(g, TeamsText.t("settings.banner.layers", t.banner.layers.size(), 6),
                    f.x() + LABEL_W + 34, f.y() + 8, f.w() - LABEL_W - 42, p.textMuted(), f.alpha());
        }).flat().narrate(TeamsText.t("settings.banner"));
        SlateButton edit = new SlateButton(0, 0, 96, 18, TeamsText.t("settings.banner.edit"),
                () -> flows().dialogs().banner(team().banner, TeamActions::setBanner)).icon(Icon.BRUSH);
        edit.method_25358(Math.max(84, edit.preferredWidth() + 10));
        edit.field_22763 = may;
        card.add(edit, LABEL_W + 34, 24);
        return card;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private PaintedCard privacyRow(int w, boolean may) {
        // When fewer than 190 px remain beside the label, the control moves below it. For example,
        // w = 260 leaves 172, so the row stacks, the control is 248 wide at (6, 23) and the row is
        // 46 tall; w = 300 leaves 212 and stays inline.
        boolean stacked = w - LABEL_W - 6 < 190;
        int controlW = stacked ? w - 12 : w - LABEL_W - 6;
        SlateSegmented<Privacy> choice = new SlateSegmented<>(0, 0, controlW, List.of(Privacy.values()), team().privacy,
                TeamsText::privacy,
                v -> {
                    class_2487 nbt = new class_2487();
                    // The privacy value is sent as its enum constant name.
                    nbt.method_10582("privacy", v.name());
                    TeamFlows.set("set_privacy", nbt, () -> { for (Runnable s : syncs) s.run(); });
                });
        choice.optionTip(TeamsText::privacyHint);
        choice.field_22763 = may;
        syncs.add(() -> choice.setValue(team().privacy));
        int h = stacked ? 46 : ROW_H;
        PaintedCard card = new PaintedCard(w, h, (g, f) -> {
            label(g, f, "privacy", may);
            // Only the stacked layout has room for the selected option's hint on the label line.
            if (stacked) {
                Palette p = Theme.current().palette();
                TeamsDraw.textFit(g, TeamsText.privacyHint(choice.value()), f.x() + LABEL_W + 4, f.y() + 8,
                        f.w() - LABEL_W - 10, p.textDim(), f.alpha());
            }
        }).flat().narrate(TeamsText.t("settings.privacy"));
        card.add(choice, stacked ? 6 : LABEL_W, stacked ? 23 : 2);
        return card;
    }

    private PaintedCard friendlyFireRow(int w, boolean may) {
        // The 22 px toggle sits 6 px from the right edge; the label text is fitted to f.w() - 40
        // and the tooltip stops 34 px short of the right edge.
        SlateToggle toggle = new SlateToggle(0, 0, 22, class_2561.method_43473(), team().friendlyFire, v -> {
            class_2487 nbt = new class_2487();
            // The boolean travels under the key on.
            nbt.method_10556("on", v);
            TeamFlows.set("set_friendly_fire", nbt, () -> { for (Runnable s : syncs) s.run(); });
        });
        toggle.field_22763 = may;
        syncs.add(() -> toggle.setValue(team().friendlyFire));
        PaintedCard card = new PaintedCard(w, ROW_H, (g, f) -> {
            Theme th = Theme.current();
            Palette p = th.palette();
            TeamsDraw.textFit(g, TeamsText.t("settings.friendly_fire"), f.x() + 6, f.y() + 8,
                    f.w() - 40, may ? (th.isVanilla() ? 0xFFFFFFFF : p.text()) : p.textMuted(), f.alpha());
            f.tip(0, 0, f.w() - 34, ROW_H, TeamsText.t("settings.friendly_fire.desc"));
        }).flat().narrate(TeamsText.t("settings.friendly_fire"));
        card.add(toggle, w - 22 - 6, 2);
        return card;
    }

    /** One preference, built to its type's control. */
    private static PaintedCard preference(TeamsSettings.Setting s, int w) {
        class_339 control;
        switch (s.type()) {
            case BOOL -> control = new SlateToggle(0, 0, 22, class_2561.method_43473(),
                    Boolean.TRUE.equals(s.get().get()), v -> s.set().accept(v));
            case CHOICE -> control = new SlateDropdown<String>(0, 0, Math.min(112, w / 2), s.choices(),
                    String.valueOf(s.get().get()), s::choiceLabel, v -> s.set().accept(v));
            default -> control = new SlateSlider(0, 0, Math.min(112, w / 2 - 8), class_2561.method_43473(),
                    s.min(), s.max(), s.step(), ((Number) s.get().get()).doubleValue(),
                    v -> s.format() != null
                            ? s.format().apply(v).getString()
                            : (s.type() == TeamsSettings.Type.INT
                            ? Integer.toString((int) Math.round(v)) : String.format(Locale.ROOT, "%.2f", v)),
                    v -> { })
                    .compact(true).onCommit(v -> s.set().accept(v));
        }
        int controlW = control.method_25368();
        PaintedCard card = new PaintedCard(w, ROW_H, (g, f) -> {
            Theme th = Theme.current();
            TeamsDraw.textFit(g, s.label(), f.x() + 6, f.y() + 8, f.w() - controlW - 18,
                    th.isVanilla() ? 0xFFFFFFFF : th.palette().text(), f.alpha());
            f.tip(0, 0, f.w() - controlW - 10, ROW_H, s.tooltip());
        }).flat().narrate(s.label());
        // Right-aligned with a 6 px margin and vertically centred in the row.
        card.add(control, w - controlW - 6, (ROW_H - control.method_25364()) / 2);
        return card;
    }

    private PaintedCard dangerRow(TeamData t, int w) {
        // Only the owner gets transfer and disband; every other rank gets only leave.
        boolean owner = TeamsView.rank() == Rank.OWNER;
        List<SlateButton> buttons = new ArrayList<>();
        if (owner) {
            buttons.add(new SlateButton(0, 0, 80, 18, TeamsText.t("action.transfer"),
                    () -> flows().transferPick()).icon(Icon.CROWN)
                    .tip(TeamsText.t("settings.transfer.desc")));
            buttons.add(new SlateButton(0, 0, 80, 18, TeamsText.t("action.disband"),
                    () -> flows().disband()).variant(SlateButton.Variant.DANGER).icon(Icon.TRASH)
                    .tip(TeamsText.t("settings.disband.desc")));
        } else {
            buttons.add(new SlateButton(0, 0, 80, 18, TeamsText.t("action.leave"),
                    () -> flows().leave()).variant(SlateButton.Variant.DANGER).icon(Icon.EXIT)
                    .tip(TeamsText.t("settings.leave.desc")));
        }
        int total = 0;
        for (SlateButton b : buttons) {
            // Buttons are at least 72 px wide, and total counts each one plus a 4 px gap.
            b.method_25358(Math.max(72, b.preferredWidth() + 10));
            total += b.method_25368() + 4;
        }
        // The row stacks when the buttons plus 100 px of text do not fit. For example, two 80 px
        // buttons give 168, so w = 250 stacks: the row is 46 tall and the buttons move to y 22.
        boolean stacked = total + 100 > w;
        int h = stacked ? 46 : 30;
        PaintedCard card = new PaintedCard(w, h, (g, f) -> {
            Palette p = Theme.current().palette();
            SlateDraw.rect(g, f.x(), f.y() + 3, 2, f.h() - 6, Colors.scaleAlpha(p.danger(), f.alpha()));
            Icons.draw(g, Icon.WARNING, f.x() + 8, f.y() + 7, 8, Colors.scaleAlpha(p.danger(), f.alpha()));
            class_2561 words = TeamsText.t(owner ? "settings.danger.owner" : "settings.danger.member", t.name);
            // Inline, the text stops before the buttons; stacked, it can use the full width
            // because the buttons sit below.
            TeamsDraw.textFit(g, words, f.x() + 20, f.y() + 7, stacked ? f.w() - 28 : f.w() - 28 - buttonsWidth(buttons), p.textMuted(), f.alpha());
            if (!stacked) {
                TeamsDraw.textFit(g, TeamsText.t("settings.danger.asked"), f.x() + 20, f.y() + 17,
                        f.w() - 28 - buttonsWidth(buttons), p.textDim(), f.alpha());
            }
        }).flat();
        // Buttons are placed right to left from w - 6 with 4 px gaps, so they still read in list
        // order from left to right.
        int x = w - 6;
        for (int i = buttons.size() - 1; i >= 0; i--) {
            SlateButton b = buttons.get(i);
            x -= b.method_25368();
            card.add(b, x, stacked ? 22 : 6);
            x -= 4;
        }
        return card;
    }

    /**
     * Starts at 4 and adds each width plus 4, so two 80 px buttons give 172.
     */
    private static int buttonsWidth(List<SlateButton> buttons) {
        int t = 4;
        for (SlateButton b : buttons) {
            t += b.method_25368() + 4;
        }
        return t;
    }

    /** Opens the settings tab of the config mod. */
    private static final class ConfigSide {
        static void open(TeamsHubScreen from) {
            TeamsSettingsTab.open(from);
        }
    }
}
