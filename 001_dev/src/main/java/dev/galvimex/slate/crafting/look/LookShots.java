/*
 * Turns screenshot ids from the slate.autoScreens and slate.autoWorldScreens properties into
 * screen factories that change one piece of UI state. init reads both properties, keeps only ids
 * under the prefix, and registers a factory in CoreActions.SCREEN_FACTORIES for each. When a
 * factory runs, it calls run with that id's verb and arg, then returns
 * class_310.method_1551().field_1755 unchanged. The verbs edit Slate and EMI config, the drag
 * state, a shared placeholder tree dock, or the reload status, which is set by reflection with its
 * real value remembered so that "real" can put it back.
 */
package dev.galvimex.slate.crafting.look;

import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.stack.EmiStackInteraction;
import dev.emi.emi.api.widget.Bounds;
import dev.emi.emi.config.EmiConfig;
import dev.emi.emi.config.HelpLevel;
import dev.emi.emi.config.SidebarPages;
import dev.emi.emi.config.SidebarSide;
import dev.emi.emi.config.SidebarType;
import dev.emi.emi.runtime.EmiDrawContext;
import dev.emi.emi.runtime.EmiReloadManager;
import dev.emi.emi.screen.EmiScreenManager;
import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.screen.Reskin;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.crafting.SlateCrafting;
import dev.galvimex.slate.crafting.tree.TreeDockSeam;

import java.lang.reflect.Field;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.class_1792;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/** Screenshot harness.
 *
 * <p>{@code -Dslate.autoScreens=id} (or {@code -Dslate.autoWorldScreens=id} with {@code -Dslate.autoWorld})
 * names screens to shoot. Each id under {@value #PREFIX} has the form {@code verb/arg} and puts the UI
 * into one state before the shot is taken, leaving the current screen in place. */
final class LookShots {
    private static final String PREFIX = "slate_crafting:look/";

    static void init() {
        // Nothing is registered unless slate.autoScreens is set or slate.autoWorld is true; if
        // only slate.autoWorld is set, slate.autoWorldScreens is still read below.
        if (System.getProperty("slate.autoScreens") == null && !Boolean.getBoolean("slate.autoWorld")) {
            return;
        }
        // The set drops an id named in both properties and keeps the order in which ids were first
        // seen.
        Set<String> line = new LinkedHashSet<>();
        for (String named : new String[]{"slate.autoScreens", "slate.autoWorldScreens"}) {
            // A missing property reads as "", which splits to one empty id that then fails the
            // prefix test.
            for (String id : System.getProperty(named, "").split(",")) {
                String home = id.trim();
                int sharp = home.indexOf('#');
                // The '#' cut runs before the '@' cut, so "slate_crafting:look/page/2#a@b" becomes
                // "slate_crafting:look/page/2".
                if (sharp >= 0) home = home.substring(0, sharp);
                /* Anything after the last '@' is not part of the id. */
                int at = home.lastIndexOf('@');
                // at > 0 keeps an id that starts with '@', which then fails the prefix test.
                if (at > 0)
                    home = home.substring(0, at);
                if (home.startsWith(PREFIX))
                    line.add(home);
            }
        }
        for (String section : line) {
            String rest = section.substring(PREFIX.length());
            // Only the first slash splits, so the arg may hold more slashes;
            // "drag/minecraft:stone" gives verb "drag" and arg "minecraft:stone". An id with no
            // slash after the prefix is skipped without a log.
            int slash = rest.indexOf('/');
            if (slash < 0) continue;
            String verb = rest.substring(0, slash);
            String arg = rest.substring(slash + 1);
            /* The factory applies the shot's state and hands back whatever screen is already open. */
            CoreActions.SCREEN_FACTORIES.put(section, parent -> {
                try {
                    run(verb, arg);
                } catch (RuntimeException failure) {
                    SlateCrafting.LOGGER.error("[Slate Crafting] harness: {} failed", section,
                            failure);
                }
                return class_310.method_1551().field_1755;
            });
        }
    }

    private static void run(String verb, String arg) {
        switch (verb) {
            case "style" -> {
                // Any arg other than "vanilla" (in any case) selects DARK, and only this verb also
                // calls Reskin.invalidate.
                Slate.config().skin = "vanilla".equalsIgnoreCase(arg) ? "VANILLA" : "DARK";
                Theme.reload();
                Reskin.invalidate();
            }
            case "panels" -> {
                // Only "glass" (in any case) turns translucent panels on; every other arg turns
                // them off.
                Slate.config().translucentPanels = "glass".equalsIgnoreCase(arg);
                Theme.reload();
            }
            case "motion" -> {
                Slate.config().motion = Double.parseDouble(arg);
                Theme.reload();
            }
            case "kind" -> EmiScreenManager.focusSidebarType(SidebarType.fromName(arg.toLowerCase(Locale.ROOT)));
            case "page" -> {
                var panel = EmiScreenManager.getPanelFor(SidebarSide.RIGHT);
                // Scrolls the right panel by the parsed amount; with no right panel, nothing
                // happens.
                if (panel != null) panel.scroll(Integer.parseInt(arg));
            }
            case "drag" -> {
                EmiStack grabbed = stack(arg);
                // An id that does not parse or resolve to an item yields null and leaves the drag
                // state alone.
                if (grabbed != null) EmiScreenManager.pressedStack = EmiScreenManager.draggedStack = grabbed;
            }
            case "drop" -> EmiScreenManager.pressedStack = EmiScreenManager.draggedStack = EmiStack.EMPTY;
            case "hide" -> {
                // The help level is VERBOSE only for the toggle call and is restored before
                // writeConfig, so the saved config keeps the earlier level.
                HelpLevel was = EmiConfig.helpLevel;
                EmiConfig.helpLevel = HelpLevel.VERBOSE;
                EmiScreenManager.toggleVisibility(true);
                EmiConfig.helpLevel = was;
                EmiConfig.writeConfig();
            }
            /* Opens the settings screen on the next client task; "now" opens it without a page. */
            case "settings" -> {
                class_310 client = class_310.method_1551();
                client.method_18858(() -> Look.openSettings(client.field_1755, "now".equals(arg) ? null : arg));
            }
            /* Installs a stand-in tree dock, open or shut. */
            case "dock" -> {
                // Any arg other than "open" leaves the dock shut; the flag is set before install
                // so the dock already holds the requested state when it is installed.
                StandInDock.INSTANCE.open = "open".equalsIgnoreCase(arg);
                TreeDockSeam.install(StandInDock.INSTANCE);
                TreeDockSeam.changed();
            }
            /* The reload banner, shown by posing the reload status rather than waiting on a reload. */
            case "status" -> status(arg);
            /* Widens the right sidebar and focuses a chess page, adding one if missing. */
            case "chess" -> {
                // Both entries of the right sidebar size become 8.
                EmiConfig.rightSidebarSize.values.set(0, 8);
                EmiConfig.rightSidebarSize.values.set(1, 8);
                if (EmiConfig.rightSidebarPages.pages.stream().noneMatch(page -> page.type == SidebarType.CHESS))
                    EmiConfig.rightSidebarPages.pages.add(new SidebarPages.SidebarPage(SidebarType.CHESS));
                // Recalculation runs after the size and page edits and before the chess page is
                // focused.
                EmiScreenManager.forceRecalculate();
                EmiScreenManager.focusSidebarType(SidebarType.CHESS);
            }
            // An unknown verb only logs a warning and changes nothing.
            default -> SlateCrafting.LOGGER.warn("[Slate Crafting] harness: no such look shot: {}/{}", verb, arg);
        }
    }

    /** Placeholder dock that reserves a fixed width when open and draws an icon in it. */
    private static final class StandInDock implements TreeDockSeam.Dock {
        /**
         * One shared instance, so its open flag carries over from one shot to the next.
         */
        static final StandInDock INSTANCE = new StandInDock();
        private static final int WIDTH = 160;
        boolean open;
        private Bounds at = Bounds.EMPTY;

        @Override public Bounds layout(class_437 screen, Bounds room, List<Bounds> exclusion) {
            // When open, the dock sits at the origin with width min(160, max(0, room.width - 4)):
            // a room 100 wide gives 96 and a room 2 wide gives 0. Its height is the screen's
            // field_22790 minus 24. When shut, the bounds are EMPTY.
            at = open ? new Bounds(0, 0, Math.min(WIDTH,
                    Math.max(0, room.width() - 4)), screen.field_22790 - 24) : Bounds.EMPTY;
            return at;
        }
        /**
         * Draws into the bounds stored by the last layout call, which are EMPTY until layout has
         * run with the dock open.
         */
        @Override public void render(EmiDrawContext context, int mouseX, int mouseY, float delta) {
            /* Falls back to a flat fill when Look draws no plate. */
            if (!Look.plate(context.raw(), at.x(), at.y(), at.width(), at.height()))
                context.raw().method_25294(at.x(), at.y(), at.x() + at.width(), at.y() + at.height(), 0xc0101010);
            // Centres the 16-pixel icon; with a width of 96 the icon starts 40 pixels in.
            Icons.draw(context.raw(), Icon.LAN, at.x() + (at.width() - 16) / 2, at.y() + (at.height() - 16) / 2, 16,
                    Look.palette().textDim());
        }
        /**
         * The dock handles no input: every event handler returns false, and hovering yields EMPTY.
         */
        @Override public EmiStackInteraction hovered(int mouseX, int mouseY) { return EmiStackInteraction.EMPTY; }
        @Override public boolean mouseClicked(double mouseX, double mouseY, int button) { return false; }
        @Override public boolean mouseReleased(double mouseX, double mouseY, int button) { return false; }
        @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX,
                double deltaY) { return false; }
        @Override public boolean mouseScrolled(double mouseX, double mouseY, double amount) { return false; }
        @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) { return false; }
        @Override public boolean charTyped(char chr, int modifiers) { return false; }
        @Override public int reserve(class_437 screen) {
            // Reserves the full 160 even when layout has clamped the drawn width below it.
            return open ? WIDTH : 0;
        }
        @Override public void buttonPressed() {
            // Toggling notifies the seam in the same way that the "dock" verb does after install.
            open = !open;
            TreeDockSeam.changed();
        }
        @Override public boolean isOpen() { return open; }
    }

    /** The viewer's real reload status, saved while a posed one is shown. */
    private static @Nullable Integer realStatus;

    /** Poses the viewer's reload status through its private field; "real" restores the saved value. */
    private static void status(String arg) {
        try {
            Field status = EmiReloadManager.class.getDeclaredField("status");
            // The field is static, so the reads and writes below pass null as the target.
            status.setAccessible(true);
            if ("real".equals(arg)) {
                // "real" writes back only a saved value, then clears it, so the next pose saves
                // afresh.
                if (realStatus != null)
                    status.setInt(null, realStatus);
                realStatus = null;
                return;
            }
            if (realStatus == null) realStatus = status.getInt(null);
            // "slow" sets reloadWorry to 0; every other pose sets it to the current time plus 60
            // seconds.
            EmiReloadManager.reloadWorry = "slow".equals(arg) ? 0 : System.currentTimeMillis() + 60_000;
            // "waiting" writes 0, "error" writes -1, and any other arg writes 1.
            status.setInt(null, "waiting".equals(arg) ? 0 : "error".equals(arg) ? -1 : 1);
        } catch (ReflectiveOperationException e) {
            SlateCrafting.LOGGER.warn("[Slate Crafting] harness: the viewer's state cannot be put on: {}",
                    e.toString());
        }
    }

    private static @Nullable EmiStack stack(String id) {
        // A null name from method_12829 or an empty lookup both lead to a null return.
        class_2960 name = class_2960.method_12829(id.trim());
        class_1792 item = name == null ? null : class_7923.field_41178.method_17966(name).orElse(null);
        return item == null ? null : EmiStack.of(item);
    }

    /**
     * Private constructor: the class only holds static members.
     */
    private LookShots() {}
}
