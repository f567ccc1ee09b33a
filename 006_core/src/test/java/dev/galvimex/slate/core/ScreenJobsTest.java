/*
 * Drives core's screen hooks in the launched game by calling the handlers its mixins call, through
 * Game.show() and Game.in(). Every test shares one game, and after each test dev mode is turned
 * off and the screen cleared, so a test starts from no screen. The tests cover reskinning, the
 * title backdrop, container motion, screen swaps, popup input, the layout editor key and pencil,
 * compact GUI scale, the pointer, inventory row and quick action buttons, and keybind capture.
 */
package dev.galvimex.slate.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.core.client.CompactAutoScale;
import dev.galvimex.slate.core.client.CoreSettingsScreen;
import dev.galvimex.slate.core.client.DevModeButton;
import dev.galvimex.slate.core.client.KeyBinds;
import dev.galvimex.slate.core.client.ScreenInput;
import dev.galvimex.slate.core.client.SlateClient;
import dev.galvimex.slate.core.client.invrow.InventoryRow;
import dev.galvimex.slate.core.client.quick.QuickActions;
import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.layout.editor.LayoutEditor;
import dev.galvimex.slate.core.screen.ContainerMotion;
import dev.galvimex.slate.core.screen.MenuBackdrop;
import dev.galvimex.slate.core.screen.Reskin;
import dev.galvimex.slate.core.screen.ScreenSwaps;
import dev.galvimex.slate.core.widget.SlateKeybindButton;
import dev.galvimex.slate.core.widget.popup.MenuPopup;
import dev.galvimex.slate.core.widget.popup.Popups;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Core's screen jobs: each started by calling the handler its mixin calls, in the stand-in game. */
class ScreenJobsTest {
    @BeforeAll
    static void start() {
        Game.get();
    }

    @AfterEach
    void close() {
        // Tests that turn dev mode on rely on this reset so it does not carry over to later tests.
        Slate.config().devMode = false;
        Game.show(null);
    }

    @Test
    void vanillaScreensAreReskinnedUnlessDeniedOrClaimed() {
        Screen screen = Game.show(new Game.Inventory());
        assertTrue(Reskin.dark());
        // After a config change, invalidate() must run so the cached verdict is worked out again.
        // A denylist naming the screen's class turns the reskin off.
        Slate.config().reskinDenylist = new String[] {"net.minecraft.", Game.Inventory.class.getName()};
        Reskin.invalidate();
        assertFalse(Reskin.active());
        // The test expects a list holding only an empty string to deny nothing.
        Slate.config().reskinDenylist = new String[] {""};
        Reskin.invalidate();
        assertTrue(Reskin.active());
        // A leave target that matches the current screen turns the reskin off.
        Reskin.leaveTo(s -> s == screen);
        assertFalse(Reskin.active());
    }

    @Test
    void titleBackdropIsPaintedWithNoWorldAndDropsAFailingPainter() {
        List<MenuBackdrop.Kind> asked = new ArrayList<>();
        MenuBackdrop.painter((kind, g, w, h, t) -> asked.add(kind));
        GuiGraphics g = new GuiGraphics(Minecraft.getInstance());
        // The backdrop stays inactive while a world is loaded.
        assertFalse(MenuBackdrop.active());
        // Removing Dev leaves no world, so the backdrop is expected to become active.
        Game.in("leave Dev");
        try {
            assertTrue(MenuBackdrop.active() && MenuBackdrop.paint(g, 427, 240, 0f));
            // A 427 by 240 paint asks the painter for the "sky" kind once.
            assertEquals(List.of(MenuBackdrop.Kind.of("sky")), asked);
            MenuBackdrop.painter((kind, gg, w, h, t) -> { throw new IllegalStateException("broken scene"); });
            assertFalse(MenuBackdrop.paint(g, 427, 240, 0f));
            // A painter that throws makes paint() return false and turns the backdrop off from
            // then on.
            assertFalse(MenuBackdrop.active());
        } finally {
            // Dev rejoins in finally so later tests have a player again.
            Game.in("as Dev");
        }
    }

    @Test
    void containerOpenedOntoNoScreenMovesInOnlyThen() {
        Screen inventory = Game.show(new Game.Inventory());
        List<Boolean> moving = new ArrayList<>();
        // The listener records ContainerMotion during the frame that the shot draws.
        ScreenEvents.afterRender(inventory).register((s, g, x, y, t) -> moving.add(ContainerMotion.active()));
        Game.in("shot " + Game.dir.resolve("open.png"));
        Game.show(new CoreSettingsScreen(null));
        Screen next = Game.show(new Game.Inventory());
        ScreenEvents.afterRender(next).register((s, g, x, y, t) -> moving.add(ContainerMotion.active()));
        Game.in("shot " + Game.dir.resolve("switch.png"));
        // The first container opened onto no screen moves in. The second, reached from the
        // settings screen, does not.
        assertEquals(List.of(true, false), moving);
    }

    @Test
    void swapsReplaceAScreenBeforeItIsShown() {
        List<Screen> opened = new ArrayList<>();
        SlateEvents.SCREEN_OPENED.register((Consumer<Screen>) opened::add);
        // A swap keyed by the class name; it is removed in finally so it does not change later
        // tests.
        ScreenSwaps.registerByName(Game.Inventory.class.getName(), s -> new CoreSettingsScreen(s));
        try {
            Game.show(new Game.Inventory());
        } finally {
            ScreenSwaps.unregisterByName(Game.Inventory.class.getName());
        }
        assertInstanceOf(CoreSettingsScreen.class, Minecraft.getInstance().screen);
        // SCREEN_OPENED hears only the replacement, and only once.
        assertEquals(List.of(Minecraft.getInstance().screen), opened);
    }

    @Test
    void popupsTakeInputBeforeTheScreen() {
        Screen screen = Game.show(new CoreSettingsScreen(null));
        // With no popup open, Escape on this screen is not handled here.
        assertFalse(ScreenInput.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0));
        MenuPopup popup = new MenuPopup(20, 20, List.of(new MenuPopup.Item(Component.literal("One"), null, true,
                false, false, false, () -> {})), 80);
        Popups.open(popup);
        // An open popup takes typed characters ahead of the screen.
        assertTrue(ScreenInput.charTyped('x', 0));
        assertTrue(ScreenInput.keyPressed(GLFW.GLFW_KEY_ESCAPE, 0, 0));
        assertFalse(Popups.isOpen(popup));
        // Escape closes the popup and leaves the screen open.
        assertEquals(screen, Minecraft.getInstance().screen);
    }

    @Test
    void editorKeyOpensTheLayoutEditorInDevModeOnly() {
        SlateClient.EDITOR_KEY.setKey(com.mojang.blaze3d.platform.InputConstants.getKey("key.keyboard.f8"));
        Game.show(new Game.Inventory());
        // F8 does nothing outside dev mode.
        assertFalse(ScreenInput.keyPressed(GLFW.GLFW_KEY_F8, 0, 0));
        Slate.config().devMode = true;
        assertTrue(ScreenInput.keyPressed(GLFW.GLFW_KEY_F8, 0, 0));
        assertTrue(LayoutEditor.isEditing());
        // While the editor is open it takes typed characters.
        assertTrue(ScreenInput.charTyped('x', 0));
    }

    @Test
    void compactAutoScaleLeavesRoomButKeepsAChosenScale() {
        var options = Minecraft.getInstance().options;
        // With the scale on auto (0), asking for 2 gives 1 to leave room.
        assertEquals(1, CompactAutoScale.apply(2, options));
        options.guiScale().set(3);
        try {
            assertEquals(3, CompactAutoScale.apply(3, options));
        } finally {
            // Restores the auto scale so other tests are not affected.
            options.guiScale().set(0);
        }
    }

    @Test
    void slatePointerIsHandedToTheWindowOnlyWhenAsked() {
        List<String> glfw = new ArrayList<>();
        // Collects GLFW error codes to show whether a pointer was handed to the window.
        GLFW.glfwSetErrorCallback((code, text) -> glfw.add("" + code));
        Game.show(new CoreSettingsScreen(null));
        // With the default pointer, opening a screen makes no GLFW call that errors.
        assertEquals(List.of(), glfw);
        Slate.config().cursor = "slate";
        try {
            Game.show(new Game.Inventory());
        } finally {
            // Restored in finally so later screens keep the system pointer.
            Slate.config().cursor = "system";
        }
        // No window here: GLFW refuses each pointer it is handed, as not initialised.
        assertFalse(glfw.isEmpty());
        assertTrue(glfw.stream().allMatch(code -> code.equals("" + GLFW.GLFW_NOT_INITIALIZED)));
    }

    @Test
    void devPencilOpensTheEditorAndHidesWhileEditing() {
        Slate.config().devMode = true;
        Screen screen = Game.show(new Game.Inventory());
        DevModeButton.Pencil pencil = (DevModeButton.Pencil) screen.children().stream()
                .filter(c -> c instanceof DevModeButton.Pencil).findFirst().orElseThrow();
        // The pencil sits 24 pixels in from the screen's right edge.
        assertEquals(screen.width - 24, pencil.getX());
        // Clicks 5 pixels inside the pencil's top-left corner.
        Game.in("click " + (pencil.getX() + 5) + " " + (pencil.getY() + 5));
        assertTrue(LayoutEditor.isEditing());
        assertFalse(pencil.visible);
        Game.show(null);
        // Closing the screen also ends editing.
        assertFalse(LayoutEditor.isEditing());
    }

    @Test
    void inventoryRowButtonsRunTheirAction() {
        List<String> ran = new ArrayList<>();
        InventoryRow.register(new InventoryRow.Entry("slate_test:row", Icon.EDIT, () -> Component.literal("Row"),
                null, 0, () -> true, () -> ran.add("row"), null));
        Screen screen = Game.show(new Game.Inventory());
        // bounds() gives the row's x and y first; the click lands 4 pixels inside that corner.
        int[] row = InventoryRow.bounds(screen);
        assertNotNull(row);
        Game.in("click " + (row[0] + 4) + " " + (row[1] + 4));
        assertEquals(List.of("row"), ran);
    }

    @Test
    void quickActionToggleRunsItsCommandOnTheServer() {
        Screen screen = Game.show(new Game.Inventory());
        int[] bar = QuickActions.bounds(screen);
        assertNotNull(bar);
        List<String> printed = Game.in("click " + (bar[0] + 4) + " " + (bar[1] + 4));
        // The printed output is passed as the failure message, so a miss shows what the server
        // printed.
        assertTrue(printed.stream().anyMatch(l -> l.startsWith("[system] Set the time to")), printed.toString());
    }

    @Test
    void keybindButtonCapturesAKeyWithTheHeldModifier() {
        KeyMapping mapping = new KeyMapping("key.slate_test.capture", GLFW.GLFW_KEY_G, "key.categories.slate");
        SlateKeybindButton button = new SlateKeybindButton(10, 10, 100, mapping, null);
        Game.show(new Game.Host(button));
        // The point (20, 15) falls inside the button at (10, 10), 100 wide, and starts capture.
        Game.in("click 20 15");
        Game.in("key J");
        // A plain key is saved without a modifier.
        assertEquals("key.keyboard.j", mapping.saveString());
        Game.in("click 20 15");
        Game.in("key left.control+K");
        // Holding left control while pressing K saves the binding with "ctrl".
        assertEquals("key.keyboard.k:ctrl", KeyBinds.save(mapping));
    }
}
