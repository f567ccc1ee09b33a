package dev.galvimex.slate.menu.client.creative;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.core.screen.ScreenSwaps;
import dev.galvimex.slate.menu.SlateMenu;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.util.Mth;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

/** The creative inventory, opened as the game opens it in creative, on the stand-in game. */
class CreativeJobTest {

    @Test
    void theCreativeSlotShowsTheSlateScreenWhichSearchesAndHandsOutItems() throws Exception {
        Path dir = Files.createTempDirectory("slate-menu-creative");
        Launcher game = Launcher.launch("--world", dir.resolve("world").toString());
        Minecraft mc = Minecraft.getInstance();
        // Creative mode is set before the screen is built, as the game would have it when the key
        // is pressed.
        mc.gameMode.setLocalMode(GameType.CREATIVE);
        // The inventory key in creative opens the game's creative screen; MinecraftMixin swaps it as it shows.
        Screen vanilla = new CreativeModeInventoryScreen(mc.player, mc.player.connection.enabledFeatures(),
                mc.options.operatorItemsTab().get());
        // ScreenSwaps.apply does here what the mixin does when the screen is shown.
        mc.setScreen(ScreenSwaps.apply(vanilla));
        SlateCreativeScreen screen = assertInstanceOf(SlateCreativeScreen.class, mc.screen);
        assertTrue(screen.laidOut());
        // The chat key (T) arms the search field; typing searches.
        game.input("key t");
        game.input("type diamond");
        List<ItemStack> found = screen.getMenu().items;
        assertFalse(found.isEmpty());
        // Every match has "diamond" in its display name, with case ignored.
        assertTrue(found.stream().allMatch(s -> s.getHoverName().getString().toLowerCase().contains("diamond")));
        assertTrue(game.input("shot " + dir.resolve("creative.png")).get(0).startsWith("[shot]"));
        // A click on the grid's first cell takes a copy of its stack.
        int side = Mth.clamp(screen.width * 7 / 10 / 4, 96, 120);
        game.input("click " + (screen.getGuiLeft() + 6 + side + 11 + 9) + " " + (screen.getGuiTop() + 29 + 9));
        // The carried stack has the same item and components as the cell, and it is a copy.
        assertTrue(ItemStack.isSameItemSameComponents(found.get(0), screen.getMenu().getCarried()));
        // Tab order: a tab dropped before the first one is stored and leads the list.
        List<CreativeModeTab> tabs = CreativeModeTabs.tabs().stream().filter(TabOrder::movable).toList();
        CreativeModeTab first = tabs.get(0), last = tabs.get(tabs.size() - 1);
        // Moves the last tab to just before the first one.
        List<String> order = TabOrder.moved(tabs, last, first);
        assertEquals(TabOrder.id(last), order.get(0));
        assertEquals(last, TabOrder.apply(tabs, order).get(0));
        // Dropped past every tab, it goes behind the others.
        assertEquals(TabOrder.id(first), TabOrder.moved(tabs, first, null).get(tabs.size() - 1));
        TabOrder.store(order);
        // Storing writes the order into the menu config.
        assertEquals(order, SlateMenu.config().creativeTabOrder);
        TabOrder.reset();
        // After reset no custom order remains.
        assertFalse(TabOrder.custom());
        mc.setScreen(null);
    }
}
