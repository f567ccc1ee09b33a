/*
 * Tests the shops screen on Dev's client: the ways it can be opened, which page each command lands
 * on, and the trade, money and shop dialogs. Buttons are found by walking the screen's widgets,
 * including those nested in panels and cards, and are clicked at their centre through Game. Typing
 * and key presses go through ScreenInput to whatever dialog is on top. Server results are then
 * checked after a fixed run of ticks.
 */
package dev.galvimex.slate.shops;

import static dev.galvimex.slate.shops.ShopsJobsTest.saw;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import dev.galvimex.slate.core.client.ScreenInput;
import dev.galvimex.slate.core.client.invrow.InventoryRow;
import dev.galvimex.slate.core.screen.SidebarScreen;
import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateCard;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.core.widget.popup.Popups;
import dev.galvimex.slate.server.client.ui.admin.AdminScreen;
import dev.galvimex.slate.shops.api.ShopsApi;
import dev.galvimex.slate.shops.client.ShopsClient;
import dev.galvimex.slate.shops.client.ui.ShopsScreen;
import dev.galvimex.slate.shops.client.ui.dialog.MoneyForm;
import dev.galvimex.slate.shops.client.ui.dialog.ShopForm;
import dev.galvimex.slate.shops.client.ui.dialog.TradeDialog;
import dev.galvimex.slate.shops.service.ShopsRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * The shops screen on Dev's client: its ways to open, its pages, and its dialogs. Keys and text reach the dialogs
 * through {@link ScreenInput}, as core's keyboard mixin hands them over.
 */
class ShopsScreenTest {

    static Screen screen() {
        // Returns the screen the client currently shows, or null when none is open.
        return Minecraft.getInstance().screen;
    }

    /** Runs the way to open and returns the screen it opened, closing it again. */
    static Screen opens(Runnable way) {
        // Escape first closes any screen left open, so the screen captured afterwards can only
        // have been opened by this way.
        Game.in("esc");
        way.run();
        // A tick passes before the screen is read, so an opening that lands on the next tick is
        // still seen.
        Game.in("tick");
        Screen opened = screen();
        Game.in("esc");
        return opened;
    }

    /** Every widget of the open screen, those inside panels and cards too. */
    static List<AbstractWidget> widgets() {
        List<AbstractWidget> out = new ArrayList<>();
        // Only the top-level children are listed by the screen, so each one is walked for nested
        // widgets.
        for (GuiEventListener l : screen().children()) collect(l, out);
        return out;
    }

    static void collect(GuiEventListener l, List<AbstractWidget> out) {
        // A panel or card that is itself a widget is added, and then its contents are added as
        // well.
        if (l instanceof AbstractWidget w) out.add(w);
        if (l instanceof SlateScrollPanel p) p.children().forEach(c -> collect(c, out));
        if (l instanceof SlateCard c) c.widgets().forEach(w -> collect(w, out));
    }

    /** Clicks the middle of the button whose label starts with the text. */
    static void click(String label) {
        // The first match wins, so a label that is a prefix of another label should be made
        // unique. The error lists every widget's label.
        AbstractWidget b = widgets().stream().filter(w -> w instanceof SlateButton
                && w.getMessage().getString().startsWith(label)).findFirst().orElseThrow(() -> new AssertionError(
                        label + " not among " + widgets().stream().map(w -> w.getMessage().getString()).toList()));
        // For example, a button at x 100 with width 40 is clicked at x 120.
        Game.in("click " + (b.getX() + b.getWidth() / 2) + " " + (b.getY() + b.getHeight() / 2));
    }

    static void type(String text) {
        // Each character is sent with modifiers 0.
        text.chars().forEach(c -> ScreenInput.charTyped((char) c, 0));
    }

    static void press(int key) {
        // The scancode and modifiers are both sent as 0.
        ScreenInput.keyPressed(key, 0, 0);
    }

    /** Ticks until the shops' answer is in. */
    static List<String> settle() {
        // 25 ticks give the request time to reach the server and the answer time to come back.
        return Game.in("tick 25");
    }

    @Test
    void waysToOpen() {
        Game.in("tick 20");
        // The open key is bound to K here, and resetMapping rebuilds the key table so that a K
        // press finds the binding.
        ShopsClient.OPEN_KEY.setKey(InputConstants.getKey("key.keyboard.k"));
        KeyMapping.resetMapping();
        assertInstanceOf(ShopsScreen.class, opens(() -> Game.in("key K")));
        assertInstanceOf(ShopsScreen.class, opens(() -> SlateShops.MODULE.hubEntries().get(0).onClick().run()));
        InventoryRow.Entry row = InventoryRow.entries().stream()
                .filter(e -> e.id().equals(ShopsClient.SCREEN)).findFirst().orElseThrow();
        // The inventory row entry is shown for Dev, whose client has the shops.
        assertTrue(row.shown().getAsBoolean());
        assertInstanceOf(ShopsScreen.class, opens(row.action()));
        Supplier<String> page = () -> ((SidebarScreen) screen()).currentPage().id();
        Game.in("/balance", "tick");
        // /balance opens the wallet page and /shops opens the browse page.
        assertEquals("wallet", page.get());
        Game.in("/shops", "tick");
        assertEquals("browse", page.get());
        // The admin page lives in Slate Server's admin screen when that is there.
        Game.in("/shops admin", "tick");
        assertInstanceOf(AdminScreen.class, screen());
        assertEquals("shops", page.get());
        Game.in("esc");
    }

    @Test
    void buyThroughTheTradeDialog() {
        ShopsJobsTest.serverShop("Screen Shop", "screen-shop", "iron_axe", 1, "7");
        Game.emptyHands("Dev");
        Game.in("/shops money set Dev 50", "tick 20", "/shops view screen-shop", "tick");
        // The button label carries the buy price of 7.
        click("Buy 7 Coins");
        assertInstanceOf(TradeDialog.class, Popups.top());
        // Enter confirms the trade dialog.
        press(GLFW.GLFW_KEY_ENTER);
        saw(settle(), "[toast]");
        assertEquals(1, Game.count("Dev", Items.IRON_AXE));
        // 50 − 7 = 43.
        assertEquals(43, ShopsApi.balance(Game.player("Dev").getUUID()));
        Game.in("esc");
    }

    @Test
    void myShopAndWalletDialogs() {
        Game.in("/shops money set Dev 30", "/balance", "tick 20");
        click("Pay");
        assertInstanceOf(MoneyForm.class, Popups.top());
        type("Bob");
        // Tab moves from the name field to the amount field.
        press(GLFW.GLFW_KEY_TAB);
        type("12");
        press(GLFW.GLFW_KEY_ENTER);
        List<String> paid = settle();
        saw(paid, "[system @Bob] Dev paid you 12 Coins.");
        // 30 − 12 = 18.
        assertEquals(18, ShopsApi.balance(Game.player("Dev").getUUID()));

        ((SidebarScreen) screen()).showPage("mine");
        click("Open a shop");
        assertInstanceOf(ShopForm.class, Popups.top());
        type("Dev Goods");
        press(GLFW.GLFW_KEY_ENTER);
        settle();
        // The name "Dev Goods" becomes the id dev-goods, the same lowercase hyphenated form as
        // corner-market.
        assertNotNull(ShopsRuntime.service().store().shop("dev-goods"));
        // The shop is deleted so later tests don't see it.
        Game.in("/shops delete", "esc");
    }
}
