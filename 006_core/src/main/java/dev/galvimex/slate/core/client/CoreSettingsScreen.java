/*
 * Builds Slate's own settings screen as sidebar pages of rows that read from and write to the live
 * CoreConfig. Each page holds a callback that, when Page.build runs, makes its widgets and hands
 * them one by one to a consumer that stacks them down the page at a capped width. Every control
 * writes its field and then calls changed(), which saves the file and refreshes what draws from
 * it. The duration slider writes as it moves but calls changed() only on commit. The maps page is
 * added only when MapMenus gives rows.
 */
package dev.galvimex.slate.core.client;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.compat.maps.MapMenus;
import dev.galvimex.slate.core.config.CoreConfig;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.layout.ui.Rect;
import dev.galvimex.slate.core.screen.ContainerMotion;
import dev.galvimex.slate.core.screen.MenuBackdrop;
import dev.galvimex.slate.core.screen.Reskin;
import dev.galvimex.slate.core.screen.SidebarPage;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.core.screen.slot.MenuSlots;
import dev.galvimex.slate.core.screen.slot.Style;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateLabel;
import dev.galvimex.slate.core.widget.SlateSlider;
import dev.galvimex.slate.core.widget.SlateTextField;
import dev.galvimex.slate.core.widget.SlateToggle;

import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Slate's own settings (the fields of {@link CoreConfig}), opened from Mod Menu. Every change is
 * saved at once and shown at once.
 */
public final class CoreSettingsScreen extends SidebarScreen {

    /** Space between rows. */
    private static final int GAP = 4;
    /**
     * Inset, in GUI pixels, of the rows from the page area's left and top edges.
     */
    private static final int PAD = 8;
    /**
     * Widest a row gets; on a wide page, rows stop here rather than filling the width.
     */
    private static final int MAX_WIDTH = 280;

    public CoreSettingsScreen(@Nullable Screen parent) {
        super(Component.translatable("slate.settings.title"), parent, "slate:settings");
    }

    @Override
    protected void definePages(List<SidebarPage> pages) {
        pages.add(new Page("look", Icon.PALETTE, (screen, rows) -> {
            CoreConfig c = Slate.config();
            rows.accept(choice("style", Style.values(), c.style(),
                    s -> Component.translatable("slate.style." + s.name().toLowerCase(Locale.ROOT)),
                    s -> c.setStyle(s)));
            rows.accept(new SlateLabel(0, 0, 100, text("accent")));
            SlateTextField accent = new SlateTextField(0, 0, 100, 20, text("accent"));
            accent.setValue(c.accent);
            // Each keystroke is checked; text that is not yet six hex digits stays in the field
            // but is not stored or saved.
            accent.onChange(hex -> {
                // Only a whole colour is taken, as #RRGGBB.
                if (hex.matches("#?[0-9a-fA-F]{6}")) {
                    // A colour typed without its hash is stored with one, so "00ff00" becomes
                    // "#00ff00".
                    c.accent = hex.startsWith("#") ? hex : "#" + hex;
                    changed();
                }
            });
            rows.accept(accent);
            rows.accept(toggle("translucent_panels", c.translucentPanels, on -> c.translucentPanels = on));
            // The starting value shown comes from MenuBackdrop.kind() rather than the raw field,
            // while a press stores the kind's id back into the field.
            rows.accept(choice("menu_background", MenuBackdrop.Kind.values(), MenuBackdrop.kind(),
                    MenuBackdrop.Kind::title, k -> c.menuBackground = k.id()));
            rows.accept(choice("cursor", SlateCursor.Style.values(), SlateCursor.style(),
                    SlateCursor.Style::title, s -> c.cursor = s.key()));
        }));
        pages.add(new Page("screens", Icon.LAYERS, (screen, rows) -> {
            CoreConfig c = Slate.config();
            rows.accept(choice("container_open", ContainerMotion.Style.values(), ContainerMotion.Style.parse(c.containerOpen),
                    s -> Component.translatable("slate.container_open." + s.key()), s -> c.containerOpen = s.key()));
            // The setter writes containerOpenMs on every move, rounded to a whole number, but the
            // file is saved and the rest refreshed only through onCommit.
            rows.accept(new SlateSlider(0, 0, 100, text("container_open_ms"), ContainerMotion.MIN_MS, ContainerMotion.MAX_MS, 10,
                    c.containerOpenMs, v -> Math.round(v) + " ms", v -> c.containerOpenMs = (int) Math.round(v))
                    .onCommit(v -> changed()));
            rows.accept(toggle("quick_actions", c.quickActions, on -> c.quickActions = on));
        }));
        pages.add(new Page("developer", Icon.CODE, (screen, rows) -> {
            CoreConfig c = Slate.config();
            rows.accept(toggle("dev_mode", c.devMode, on -> c.devMode = on));
            rows.accept(choice("dev_pencil", DevModeButton.Place.values(), DevModeButton.place(),
                    DevModeButton.Place::title, p -> c.devPencil = p.key()));
        }));
        // The maps page is there while a map mod shows Slate's places.
        List<AbstractWidget> maps = MapMenus.settingRows(MAX_WIDTH);
        // MapMenus.settingRows is called here just to decide whether the page exists; the page's
        // build calls it again for fresh rows.
        if (!maps.isEmpty()) {
            pages.add(new Page("maps", Icon.MAP, MapMenus.settingsTitle(), (screen, rows) -> {
                for (AbstractWidget row : MapMenus.settingRows(MAX_WIDTH)) rows.accept(row);
            }));
        }
    }

    private static Component text(String key) {
        return Component.translatable("slate.settings." + key);
    }

    /** Saves the settings and lets everything that draws from them know. */
    private static void changed() {
        // Saves first, then refreshes slot styling, invalidates reskins and reloads the theme from
        // the updated config.
        CoreConfig.file().save();
        MenuSlots.refresh();
        Reskin.invalidate();
        Theme.reload();
    }

    private static SlateToggle toggle(String key, boolean value, Consumer<Boolean> set) {
        return new SlateToggle(0, 0, 100, text(key), value, on -> {
            set.accept(on);
            changed();
        });
    }

    /** A button showing "name: value" that steps to the next value on each press. */
    private static <E> SlateButton choice(String key, E[] values, E current, Function<E, Component> name, Consumer<E> set) {
        // Starts at the current value's index; a current value not in the array gives -1 from
        // indexOf and so starts at the first value. Presses wrap around, so with three values,
        // index 2 steps to 0.
        int[] at = {Math.max(0, List.of(values).indexOf(current))};
        // The press callback needs its own button to change the label, so the button is kept in a
        // one-slot array that the lambda reads after construction.
        SlateButton[] self = new SlateButton[1];
        self[0] = new SlateButton(0, 0, 100, line(key, name.apply(values[at[0]])), () -> {
            at[0] = (at[0] + 1) % values.length;
            set.accept(values[at[0]]);
            self[0].setMessage(line(key, name.apply(values[at[0]])));
            changed();
        });
        return self[0];
    }

    private static Component line(String key, Component value) {
        // copy() gives a mutable component to append to, since text returns a plain Component.
        return text(key).copy().append(": ").append(value);
    }

    /** A page of rows, one under the other, as wide as the page allows. */
    private static final class Page extends SidebarPage {
        private final BiConsumer<SidebarScreen, Consumer<AbstractWidget>> rows;

        Page(String id, Icon icon, BiConsumer<SidebarScreen, Consumer<AbstractWidget>> rows) {
            // Pages without an explicit title take "slate.settings.page." plus their id, such as
            // "slate.settings.page.look".
            this(id, icon, text("page." + id), rows);
        }

        Page(String id, Icon icon, Component title, BiConsumer<SidebarScreen, Consumer<AbstractWidget>> rows) {
            super(id, title, icon);
            this.rows = rows;
        }

        @Override
        public void build(SidebarScreen screen, Rect area) {
            int x = area.x() + PAD;
            // Rows are as wide as the area less both pads, up to MAX_WIDTH: an area 400 wide gives
            // min(384, 280) = 280.
            int width = Math.min(area.w() - PAD * 2, MAX_WIDTH);
            // The running y lives in a one-element array so the consumer lambda can advance it.
            int[] y = {area.y() + PAD};
            rows.accept(screen, row -> {
                row.setX(x);
                row.setY(y[0]);
                row.setWidth(width);
                screen.addPageWidget(row);
                // Each row's own height decides where the next one starts, so rows of different
                // heights stack with GAP between them.
                y[0] += row.getHeight() + GAP;
            });
        }
    }
}
