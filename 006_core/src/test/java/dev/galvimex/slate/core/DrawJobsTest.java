package dev.galvimex.slate.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import dev.galvimex.slate.core.compat.journeymap.JourneyMapDraw;
import dev.galvimex.slate.core.compat.journeymap.JourneyMapStyle;
import dev.galvimex.slate.core.compat.voicechat.VoicechatDraw;
import dev.galvimex.slate.core.compat.voicechat.VoicechatStyle;
import dev.galvimex.slate.core.compat.xaero.XaeroScreenDraw;
import dev.galvimex.slate.core.compat.xaero.XaeroStyle;
import dev.galvimex.slate.core.screen.Reskin;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateButton;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import javax.imageio.ImageIO;

import de.keksuccino.fancymenu.customization.layout.Layout;
import de.keksuccino.fancymenu.customization.layout.LayoutHandler;
import de.maxhenkel.voicechat.gui.VoiceChatScreen;
import journeymap.client.ui.component.buttons.AbstractSliderButton;
import journeymap.client.ui.fullscreen.Fullscreen;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * What core draws, read back from the stand-in's picture: the widget kit, and the restyles of the map and
 * voice mods, which their mixins start (here the handler each mixin calls is called as it would).
 */
class DrawJobsTest {
    @BeforeAll
    static void start() {
        // The game starts with those mods beside Slate, as when they are in the mods folder.
        for (String id : new String[] {"journeymap", "xaeroworldmap", "voicechat", "fancymenu"}) {
            // These mods are registered before Game.get(), so the game starts with them present
            // and the compat restyles see them loaded.
            FabricLoader.getInstance().registerMod(JsonParser.parseString("{\"id\":\"" + id + "\",\"version\":\"1\"}").getAsJsonObject());
        }
        Game.get();
    }

    @AfterEach
    void close() {
        // Each test ends with no screen, so the shown screen and the reskin state do not carry
        // over into the next test.
        Game.show(null);
    }

    /** The colour at GUI pixel (x, y), read in the middle of the image pixels it covers. */
    static int at(BufferedImage image, int x, int y) {
        // Worked example at GUI scale 2: GUI pixel (12, 20) is read at image pixel (25, 41), the
        // middle of its 2×2 block.
        int s = (int) Minecraft.getInstance().getWindow().getGuiScale();
        return image.getRGB(x * s + s / 2, y * s + s / 2);
    }

    static Palette palette() {
        return Theme.current().palette();
    }

    @Test
    void slateButtonIsShotWithItsDarkFaceAndRoundCorners() throws IOException {
        Game.show(new Game.Host(new SlateButton(10, 10, 80, Component.literal("Go"), null)));
        Path file = Game.dir.resolve("button.png");
        Game.in("shot " + file);
        BufferedImage shot = ImageIO.read(file.toFile());
        // getRGB returns alpha in the top byte, so the palette colour is compared as fully opaque.
        assertEquals(palette().surface() | 0xFF000000, at(shot, 12, 20));
        // (10, 10) is the button's corner. It differs from the face because the corner is rounded.
        assertNotEquals(at(shot, 12, 20), at(shot, 10, 10));
    }

    @Test
    void journeyMapSliderTrackIsDrawnOnSlateSurface() {
        // Only sliderValue matters to the track. The widget's own drawing and narration are empty,
        // so only the restyle paints.
        AbstractSliderButton slider = new AbstractSliderButton(10, 10, 100, 20, Component.literal("Zoom")) {
            { sliderValue = 0.5; }

            @Override protected void renderWidget(GuiGraphics g, int x, int y, float t) {}
            @Override protected void updateWidgetNarration(net.minecraft.client.gui.narration.NarrationElementOutput o) {}
        };
        // JourneyMap's fullscreen map is shown first, so the restyle sees its screen as current.
        Game.show(new Fullscreen());
        // The stand-in JourneyMap has every member the restyle holds on to (its preflight reads the class files)...
        assertTrue(JourneyMapStyle.screenDark());
        GuiGraphics g = new GuiGraphics(Minecraft.getInstance());
        // ...so JourneyMapButtonMixin draws an opaque slider rectangle.
        JourneyMapDraw.sliderTrack(g, slider, 10, 10, 100, 20, slider.getSliderValue());
        // Two points on the track differ, so it is not one flat fill. x = 100 shows the surface
        // colour.
        assertNotEquals(at(g.image(), 20, 20), at(g.image(), 100, 20));
        assertEquals(palette().surface() | 0xFF000000, at(g.image(), 100, 20));
    }

    @Test
    void fancyMenuKeepsTheMenusItHasALayoutFor() {
        Layout layout = new Layout(OptionsScreen.class.getName());
        // An image element gives the layout real content, so the menu counts as FancyMenu's.
        layout.serializedElements.add(new Layout.SerializedElement(Map.of("element_type", "image")));
        LayoutHandler.LAYOUTS.add(layout);
        Game.show(new OptionsScreen(null));
        // Options has a FancyMenu layout, so it is left as it is. Chat has none and is still
        // reskinned.
        assertFalse(Reskin.active());
        Game.show(new ChatScreen(""));
        assertTrue(Reskin.dark());
    }

    @Test
    void xaeroWorldMapButtonIsDrawnAsDarkGlass() {
        assertTrue(XaeroStyle.worldMap());
        Button button = new Button(10, 10, 40, 20, Component.literal("Waypoints"), b -> {}) {};
        Game.show(new Game.Host(button));
        assertTrue(Reskin.dark());
        GuiGraphics g = new GuiGraphics(Minecraft.getInstance());
        // XaeroTexturedButtonMixin: the glass button in place of theirs, their sprite as its glyph.
        XaeroScreenDraw.iconButton(g, button, ResourceLocation.fromNamespaceAndPath("xaeroworldmap", "gui/gui.png"),
                0, 0, 16, 16);
        assertEquals(palette().surface() | 0xFF000000, at(g.image(), 13, 20));
        assertNotEquals(at(g.image(), 13, 20), at(g.image(), 30, 20));
    }

    @Test
    void voiceChatWindowIsDrawnOnSlatePanel() {
        // Keep what show returns, since a swap may put a different screen up.
        Screen screen = Game.show(new VoiceChatScreen());
        GuiGraphics g = new GuiGraphics(Minecraft.getInstance());
        // VoicechatScreenMixin begins the frame, VoicechatScreenBaseMixin hands the bounds over and draws the window.
        VoicechatStyle.begin(screen);
        // end() sits in finally, so a failed assertion cannot leave painting switched on for later
        // tests.
        try {
            assertTrue(VoicechatStyle.painting());
            VoicechatDraw.frame(screen, 40, 30, 120, 80);
            VoicechatDraw.window(g);
        } finally {
            VoicechatStyle.end();
        }
        // The frame starts at x 40, so (100, 70) lies on the panel.
        assertEquals(Theme.current().panel(palette().bg()) | 0xFF000000, at(g.image(), 100, 70));
        // (20, 70) is left of the frame and stays 0: nothing was drawn there, not even alpha.
        assertEquals(0, at(g.image(), 20, 70));
    }
}
