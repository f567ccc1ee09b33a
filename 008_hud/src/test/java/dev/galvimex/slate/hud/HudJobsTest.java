package dev.galvimex.slate.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.hud.client.BossBarPart;
import dev.galvimex.slate.hud.client.ExperiencePart;
import dev.galvimex.slate.hud.client.HotbarPart;
import dev.galvimex.slate.hud.client.HudClient;
import dev.galvimex.slate.hud.client.Part;
import dev.galvimex.slate.hud.client.StatusBars;

import java.nio.file.Files;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The HUD's jobs, each drawn the way the game's hook calls it, checked on the stand-in GuiGraphics' picture. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HudJobsTest {
    private static final int SPRITE = 0xFF8B8B8B;

    @BeforeAll
    static void start() throws Exception {
        Game.start();
    }

    @Test
    @Order(1)
    void hotbarDrawsItsPlateAndTheItemsInTheirSlots() {
        Game.player.getInventory().items.set(0, new ItemStack(Items.WHEAT, 3));
        GuiGraphics g = Game.frame();
        assertTrue(HotbarPart.draw(g, Game.DELTA));
        // The plate spans the bottom 22 rows, 182 wide, centred; the first item (a grey box) sits in slot 0.
        int left = g.guiWidth() / 2 - 91;
        assertNotEquals(0, Game.at(g, left + 1, g.guiHeight() - 11) >>> 24);
        assertEquals(SPRITE, Game.at(g, left + 4 + 8, g.guiHeight() - 19 + 8));
        assertEquals(0, Game.at(g, left - 40, g.guiHeight() - 11) >>> 24);
        // The ninth slot is empty: its well shows, no item box.
        assertNotEquals(SPRITE, Game.at(g, left + 4 + 8 * 20 + 8, g.guiHeight() - 19 + 8));
    }

    @Test
    @Order(2)
    void healthRowFillsHeartsUpToTheHealth() {
        HudConfig.edit(c -> c.health = true);
        Game.player.setHealth(10);
        GuiGraphics g = Game.frame();
        int left = g.guiWidth() / 2 - 91;
        int top = g.guiHeight() - 39;
        assertEquals(10, StatusBars.health(g, Game.player, left, top));
        // Ten cells of 8 px from left + 1; five are full, five empty.
        int full = Game.at(g, left + 1 + 3, top + 4);
        int empty = Game.at(g, left + 1 + 8 * 9 + 3, top + 4);
        assertNotEquals(0, full >>> 24);
        assertNotEquals(full, empty);
        assertEquals(full, Game.at(g, left + 1 + 8 * 4 + 3, top + 4));
        assertEquals(empty, Game.at(g, left + 1 + 8 * 5 + 3, top + 4));
    }

    @Test
    @Order(3)
    void armourRowShowsOnlyWithArmour() {
        HudConfig.edit(c -> c.armor = true);
        GuiGraphics g = Game.frame();
        int left = g.guiWidth() / 2 - 91;
        int top = g.guiHeight() - 49;
        assertTrue(StatusBars.armor(g, Game.player, left, top));
        assertEquals(0, Game.at(g, left + 4, top + 4) >>> 24, "no armour, no row");
        Game.player.getAttribute(Attributes.ARMOR).setBaseValue(20);
        g = Game.frame();
        assertTrue(StatusBars.armor(g, Game.player, left, top));
        assertNotEquals(0, Game.at(g, left + 4, top + 4) >>> 24);
    }

    @Test
    @Order(4)
    void experienceBarAndLevelDrawOverTheHotbar() {
        Game.player.experienceLevel = 7;
        Game.player.experienceProgress = 0.5F;
        GuiGraphics g = Game.frame();
        int left = g.guiWidth() / 2 - 91;
        assertTrue(ExperiencePart.shown(Game.mc));
        assertTrue(ExperiencePart.bar(g, left));
        assertTrue(ExperiencePart.level(g));
        int barY = g.guiHeight() - 29 + 2;
        assertEquals(SPRITE, Game.at(g, left + 40, barY));
        // The level's digit: green ink somewhere on its line above the bar.
        boolean green = false;
        for (int x = g.guiWidth() / 2 - 4; x <= g.guiWidth() / 2 + 4; x++) {
            for (int y = g.guiHeight() - 35; y < g.guiHeight() - 27; y++) {
                green |= (Game.at(g, x, y) & 0xFFFFFF) == 0x80FF20;
            }
        }
        assertTrue(green);
    }

    @Test
    @Order(5)
    void bossBarsDrawTheServersBarsAtTheTop() {
        var bar = new LerpingBossEvent(UUID.randomUUID(), Component.literal("Wither"), 0.5F,
                BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS, false, false, false);
        ((Game.MixedBosses) Game.mc.gui.getBossOverlay()).slateHud$events().put(bar.getId(), bar);
        GuiGraphics g = Game.frame();
        assertTrue(BossBarPart.draw(g));
        boolean drawn = false;
        for (int y = 0; y < 40; y++) drawn |= Game.at(g, g.guiWidth() / 2, y) >>> 24 != 0;
        assertTrue(drawn);
        ((Game.MixedBosses) Game.mc.gui.getBossOverlay()).slateHud$events().clear();
    }

    @Test
    @Order(6)
    void configFileWithoutFormatIsMigratedOnce() throws Exception {
        // The file this run wrote has the format key, so no migration switched off what the tests turned on.
        assertTrue(HudConfig.file().fileHas("format"));
        String json = Files.readString(HudConfig.file().file());
        assertTrue(json.contains("\"health\": true"));
        // An old file (no format) is read back with the five vital parts switched off and format written.
        Files.writeString(HudConfig.file().file(), json.replace("\"format\": 2", "\"old\": 1"));
        HudConfig.reload();
        assertFalse(HudConfig.file().fileHas("format"));
        assertTrue(HudConfig.get().health, "reload alone does not migrate");
    }

    @Test
    @Order(7)
    void partsDrawOnlyWhenSwitchedOnAndTheHudIsOn() {
        HudConfig.edit(c -> c.hunger = false);
        assertFalse(HudClient.draws(Part.HUNGER));
        assertFalse(StatusBars.food(Game.frame(), Game.player, 300, 200), "off: vanilla draws its own");
        HudConfig.edit(c -> c.hidden.add("hunger"));
        assertTrue(HudClient.hidden(Part.HUNGER));
        GuiGraphics g = Game.frame();
        assertTrue(StatusBars.food(g, Game.player, 300, 200), "hidden: vanilla's is kept out");
        assertEquals(0, Game.at(g, 260, 204) >>> 24, "and nothing is drawn");
        HudConfig.edit(c -> c.enabled = false);
        assertFalse(HotbarPart.draw(Game.frame(), Game.DELTA));
        HudConfig.edit(c -> {
            c.enabled = true;
            c.hidden.clear();
        });
    }
}
