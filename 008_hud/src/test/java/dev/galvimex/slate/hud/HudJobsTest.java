package dev.galvimex.slate.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.config.hub.ConfigHubScreen;
import dev.galvimex.slate.config.ui.OptionPageBase;
import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.map.MapPoint;
import dev.galvimex.slate.core.map.MapPoints;
import dev.galvimex.slate.core.widget.SlateScrollPanel;
import dev.galvimex.slate.hud.client.BossBarPart;
import dev.galvimex.slate.hud.client.Combat;
import dev.galvimex.slate.hud.client.CompassPart;
import dev.galvimex.slate.hud.client.CrosshairPart;
import dev.galvimex.slate.hud.client.DamageNumbers;
import dev.galvimex.slate.hud.client.EffectsPart;
import dev.galvimex.slate.hud.client.ExperiencePart;
import dev.galvimex.slate.hud.client.HotbarPart;
import dev.galvimex.slate.hud.client.HudClient;
import dev.galvimex.slate.hud.client.HudPlatform;
import dev.galvimex.slate.hud.client.ItemNamePart;
import dev.galvimex.slate.hud.client.Part;
import dev.galvimex.slate.hud.client.PickupsPart;
import dev.galvimex.slate.hud.client.StandBack;
import dev.galvimex.slate.hud.client.StatusBars;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerHeartTypeEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import squeek.appleskin.api.event.HUDOverlayEvent;

/** The HUD's jobs, each drawn the way the game's hook calls it, checked on the stand-in GuiGraphics' picture. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HudJobsTest {
    private static final int SPRITE = 0xFF8B8B8B;

    /**
     * Game.start returns at once when a launcher already exists, so this is cheap if another class
     * started the game; it must run before order 0, which reads what the start did to hud.json.
     */
    @BeforeAll
    static void start() throws Exception {
        Game.start();
    }

    @Test
    @Order(0)
    void aSettingsFileFromBeforeFormatHasTheFiveBarsSwitchedOffOnFirstLoad() {
        // Game wrote hud.json with the five bars on and no format; the start read it once.
        HudConfig c = HudConfig.get();
        // Game wrote all five bars as true with no format key, so seeing all five false proves the
        // first load switched them off.
        assertFalse(c.health || c.armor || c.hunger || c.air || c.mountHealth);
        // Order 12 relies on this kept width of 200 when it finds the compass ribbon's left edge.
        assertEquals(200, c.compassWidth, "the rest of the file is kept");
        // The format key in the saved file is what stops the switch-off from running again on the
        // next start.
        assertTrue(HudConfig.file().fileHas("format"), "written back, so it runs once");
    }

    @Test
    @Order(1)
    void hotbarDrawsItsPlateAndTheItemsInTheirSlots() {
        // Slot 0 gets a stack of three wheat so the first slot has an item sprite to find.
        Game.player.getInventory().items.set(0, new ItemStack(Items.WHEAT, 3));
        GuiGraphics g = Game.frame();
        assertTrue(HotbarPart.draw(g, Game.DELTA));
        // The plate spans the bottom 22 rows, 182 wide, centred; the first item (a grey box) sits in slot 0.
        int left = g.guiWidth() / 2 - 91;
        // With the plate 182 wide and centred, left is half the GUI width minus 91; for example, a
        // 400-wide GUI gives left 109, and one pixel in from there is inside the plate's bottom 22
        // rows.
        assertNotEquals(0, Game.at(g, left + 1, g.guiHeight() - 11) >>> 24);
        // Slot 0's item starts 4 in from the plate's left and 19 up from the bottom; adding 8 to
        // both reaches the middle of its 16-pixel sprite.
        assertEquals(SPRITE, Game.at(g, left + 4 + 8, g.guiHeight() - 19 + 8));
        // Forty pixels left of the plate must be fully transparent, so the plate is not drawn
        // wider than 182.
        assertEquals(0, Game.at(g, left - 40, g.guiHeight() - 11) >>> 24);
        // The ninth slot is empty: its well shows, no item box.
        assertNotEquals(SPRITE, Game.at(g, left + 4 + 8 * 20 + 8, g.guiHeight() - 19 + 8));
    }

    @Test
    @Order(2)
    void healthRowFillsHeartsUpToTheHealth() {
        // The health row draws only when switched on; at 10 of 20 health, half the ten cells
        // should be full.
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
        // Cells 4 and 5 sit on either side of the boundary: the fifth cell matches full and the
        // sixth matches empty, which pins the count at exactly five.
        assertEquals(full, Game.at(g, left + 1 + 8 * 4 + 3, top + 4));
        assertEquals(empty, Game.at(g, left + 1 + 8 * 5 + 3, top + 4));
    }

    @Test
    @Order(3)
    void armourRowShowsOnlyWithArmour() {
        // The player starts with no armour, yet armor still returns true; the first frame must
        // stay blank at the row, so the part claims the slot without drawing.
        HudConfig.edit(c -> c.armor = true);
        GuiGraphics g = Game.frame();
        int left = g.guiWidth() / 2 - 91;
        int top = g.guiHeight() - 49;
        assertTrue(StatusBars.armor(g, Game.player, left, top));
        assertEquals(0, Game.at(g, left + 4, top + 4) >>> 24, "no armour, no row");
        // A base armour of 20 makes the row appear; this value is left on the player for the rest
        // of the session.
        Game.player.getAttribute(Attributes.ARMOR).setBaseValue(20);
        g = Game.frame();
        assertTrue(StatusBars.armor(g, Game.player, left, top));
        assertNotEquals(0, Game.at(g, left + 4, top + 4) >>> 24);
    }

    @Test
    @Order(4)
    void experienceBarAndLevelDrawOverTheHotbar() {
        // Level 7 at half progress gives the bar a filled left half and a one-digit level to look
        // for.
        Game.player.experienceLevel = 7;
        Game.player.experienceProgress = 0.5F;
        GuiGraphics g = Game.frame();
        int left = g.guiWidth() / 2 - 91;
        assertTrue(ExperiencePart.shown(Game.mc));
        assertTrue(ExperiencePart.bar(g, left));
        assertTrue(ExperiencePart.level(g));
        int barY = g.guiHeight() - 29 + 2;
        // x = left + 40 is within the first half of the 182-wide bar (91), so at 0.5 progress it
        // falls on the filled sprite.
        assertEquals(SPRITE, Game.at(g, left + 40, barY));
        // The level's digit: green ink somewhere on its line above the bar.
        boolean green = false;
        // Scans a 9-pixel-wide column band around the centre, over the 8 rows from 35 to 28 above
        // the bottom; the alpha is masked off before comparing with the level's green.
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
        // A half-full purple bar is put straight into the overlay's event map through the
        // accessor, as a server packet would put it; the map is cleared after the test so later
        // frames have no bar.
        var bar = new LerpingBossEvent(UUID.randomUUID(), Component.literal("Wither"), 0.5F,
                BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS, false, false, false);
        ((Game.MixedBosses) Game.mc.gui.getBossOverlay()).slateHud$events().put(bar.getId(), bar);
        GuiGraphics g = Game.frame();
        assertTrue(BossBarPart.draw(g));
        boolean drawn = false;
        // Any opaque pixel in the centre column within the top 40 rows counts as the bar having
        // been drawn.
        for (int y = 0; y < 40; y++) drawn |= Game.at(g, g.guiWidth() / 2, y) >>> 24 != 0;
        assertTrue(drawn);
        ((Game.MixedBosses) Game.mc.gui.getBossOverlay()).slateHud$events().clear();
    }

    @Test
    @Order(7)
    void partsDrawOnlyWhenSwitchedOnAndTheHudIsOn() {
        // With hunger off, food returns false so the game draws its own row.
        HudConfig.edit(c -> c.hunger = false);
        assertFalse(HudClient.draws(Part.HUNGER));
        assertFalse(StatusBars.food(Game.frame(), Game.player, 300, 200), "off: vanilla draws its own");
        HudConfig.edit(c -> c.hidden.add("hunger"));
        assertTrue(HudClient.hidden(Part.HUNGER));
        GuiGraphics g = Game.frame();
        // A part that is hidden returns true, which keeps the game's row out, yet it leaves the
        // sampled spot at (260, 204) transparent.
        assertTrue(StatusBars.food(g, Game.player, 300, 200), "hidden: vanilla's is kept out");
        assertEquals(0, Game.at(g, 260, 204) >>> 24, "and nothing is drawn");
        HudConfig.edit(c -> c.enabled = false);
        // Switching the whole HUD off makes even the hotbar return false.
        assertFalse(HotbarPart.draw(Game.frame(), Game.DELTA));
        // Turns the HUD back on and clears hidden, so later tests draw normally.
        HudConfig.edit(c -> {
            c.enabled = true;
            c.hidden.clear();
        });
    }

    @Test
    @Order(8)
    void effectsStripPutsHelpfulEffectsTopRightAndHarmfulOnesBelow() {
        // One helpful and one harmful effect, each lasting 600 ticks; the tick lets the client
        // take them in before the frame is drawn.
        Game.player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 600));
        Game.player.addEffect(new MobEffectInstance(MobEffects.HUNGER, 600));
        Game.in("tick");
        GuiGraphics g = Game.frame();
        assertTrue(EffectsPart.draw(g));
        // The strip's column starts 25 from the right edge; each plate is 24 wide, and the helpful
        // row's plate starts at y 1 and the harmful row's 26 lower, at 27.
        int x = g.guiWidth() - 25;
        // Each effect: a 24-pixel plate, its icon (a grey box) inside; helpful at the top, harmful 26 below.
        assertEquals(SPRITE, Game.at(g, x + 12, 1 + 11));
        assertEquals(SPRITE, Game.at(g, x + 12, 27 + 11));
        assertTrue(Game.inked(g, x, 1, x + 3, 25));
        // The column to the left must be empty, showing that one effect of each kind takes one
        // column and not two.
        assertFalse(Game.inked(g, x - 25, 1, x - 1, 60), "one of each kind, one column");
        // Clearing the effects keeps them out of later frames.
        Game.player.getActiveEffects().clear();
    }

    @Test
    @Order(9)
    void heldItemNameRisesOverTheHotbarAndTheDevFlagKeepsItThere() throws Exception {
        // Slot 0 is selected and holds an iron axe; the tick registers the change of held item.
        Game.player.getInventory().selected = 0;
        Game.player.getInventory().items.set(0, new ItemStack(Items.IRON_AXE));
        Game.in("tick");
        Consumer<GuiGraphics> name = g -> assertTrue(ItemNamePart.draw(g, 0));
        // Game.settled draws eight frames 60 ms apart, so the eased rise has finished by the last
        // frame, which is the one returned.
        GuiGraphics g = Game.settled(name);
        // The plate sits centred, 59 up from the bottom edge (it is 13 high and starts 3 above that line).
        int line = g.guiHeight() - 59;
        assertTrue(Game.inked(g, g.guiWidth() / 2 - 3, line - 1, g.guiWidth() / 2 + 3, line + 8));
        // Nothing may be drawn far to the left on the name's line, so the name is centred and not
        // left-aligned.
        assertFalse(Game.inked(g, 0, line - 1, g.guiWidth() / 2 - 100, line + 8));
        // The game's own timer runs out after 40 ticks; -Dslate.hud.holdItemName=true (Game) keeps the name.
        Game.in("tick 100");
        g = Game.settled(name);
        assertTrue(Game.inked(g, g.guiWidth() / 2 - 3, line - 1, g.guiWidth() / 2 + 3, line + 8));
    }

    @Test
    @Order(10)
    void pickupFeedNotesWhatThePlayerPicksUp() throws Exception {
        // The carrots are spawned on the player, as a real pickup would have them, so the
        // take-item report refers to a live entity id.
        HudConfig.edit(c -> c.pickups = true);
        ItemEntity carrots = new ItemEntity(Game.mc.level, Game.player.getX(), Game.player.getY(), Game.player.getZ(),
                new ItemStack(Items.CARROT, 5));
        Game.mc.level.addFreshEntity(carrots);
        // As ClientPacketListenerMixin hands on the take-item packet; the feed sums what it heard a tick later.
        PickupsPart.taken(carrots.getId(), Game.player.getId(), 5);
        // Two ticks give the feed the tick it waits for before it sums what it heard.
        Game.in("tick 2");
        GuiGraphics g = Game.settled(PickupsPart::draw);
        // The note's plate ends 6 from the right edge, above the hotbar's line; the item (a grey box) leads it.
        int y = g.guiHeight() - 62 - 4 - 18;
        assertTrue(Game.inked(g, g.guiWidth() - 9, y + 2, g.guiWidth() - 7, y + 16));
        // The last two columns stay blank because the plate stops 6 short of the right edge.
        assertFalse(Game.inked(g, g.guiWidth() - 2, y, g.guiWidth(), y + 18));
        boolean item = false;
        // Scans the right half of the note's middle row for the item's grey sprite.
        for (int x = g.guiWidth() / 2; x < g.guiWidth(); x++) item |= Game.at(g, x, y + 9) == SPRITE;
        assertTrue(item);
    }

    @Test
    @Order(11)
    void damageNumbersShowTheHurtTakenOnceAWorldFrameHasBeenSeen() throws Exception {
        HudConfig.edit(c -> c.damageNumbers = true);
        // Full health and a tick set the baseline, and the drop to 16 after the hit report is the
        // 4 the number should show.
        Game.player.setHealth(20);
        Game.in("tick");
        // As the damage-event packet's handler reports it: the player was hit, and lost 4.
        Combat.damaged(Game.player.getId(), -1);
        Game.player.setHealth(16);
        Game.in("tick");
        GuiGraphics g = Game.frame();
        DamageNumbers.draw(g);
        // The spot expected for the player's own number is 28 left of and 18 below the screen
        // centre.
        int x = g.guiWidth() / 2 - 28, y = g.guiHeight() / 2 + 18;
        // Until a world frame has run, the number has nothing to be placed by, so the whole frame
        // stays blank.
        assertFalse(Game.inked(g, 0, 0, g.guiWidth(), g.guiHeight()), "no world frame yet to place it by");
        // Fabric's world-render END reaches the HUD through core's AFTER_LEVEL.
        Game.worldFrame();
        g = Game.frame();
        // The pause lets the number rise a little from its start before it is drawn.
        Thread.sleep(150);
        DamageNumbers.draw(g);
        // Your own hurt sits below and left of the crosshair, rising a little.
        assertTrue(Game.inked(g, x - 4, y - 14, x + 4, y + 6));
        // The whole right half stays blank, so the number is on the left side only.
        assertFalse(Game.inked(g, g.guiWidth() / 2, 0, g.guiWidth(), g.guiHeight()));
    }

    @Test
    @Order(12)
    void compassShowsAWaypointAheadInItsColourAndNamesIt() throws Exception {
        HudConfig.edit(c -> c.compass = true);
        // A yaw of 180 faces north (negative z), so a point 40 blocks lower in z is dead ahead.
        Game.player.moveTo(Game.player.getX(), Game.player.getY(), Game.player.getZ(), 180F, 0F); // facing north
        String dimension = Game.mc.level.dimension().location().toString();
        MapPoint camp = new MapPoint("camp", "homes", Component.literal("Camp"), dimension, Game.player.getX(),
                Game.player.getY(), Game.player.getZ() - 40, 0xFF0000, Icon.HOME, null);
        // Registering a provider that returns only the camp point makes it the only mark the
        // compass can show.
        MapPoints.register(new MapPoints.Provider() {
            public String id() { return "test"; }
            public List<MapPoint> points() { return List.of(camp); }
        });
        // The world frame gives the compass its camera, and the tick lets it pick up the new
        // point.
        Game.worldFrame();
        Game.in("tick");
        GuiGraphics g = Game.frame();
        CompassPart.draw(g);
        int middle = g.guiWidth() / 2, top = 3;
        // The ribbon, 200 wide (the file's compassWidth) at the top; the mark dead ahead is its glyph tinted red.
        assertTrue(Game.inked(g, middle - 99, top, middle - 97, top + 13));
        assertFalse(Game.inked(g, middle - 103, top, middle - 101, top + 13));
        // The grey 0x8B sprite tinted by 0xFF0000 keeps 0x8B in red and zero in green and blue,
        // giving 0xFF8B0000 at the centre.
        assertEquals(0xFF8B0000, Game.at(g, middle, top + 7));
        // Under it, the caption plate naming the nearest mark.
        assertTrue(Game.inked(g, middle - 2, top + 15, middle + 2, top + 28));
    }

    @Test
    @Order(13)
    void floatingHealthBarsAreDrawnOverAHurtMonsterAfterTheLevel() throws Exception {
        // The zombie stands 6 blocks ahead with 12 health, below its maximum, so it counts as hurt
        // and gets a bar.
        HudConfig.edit(c -> c.healthBars = true);
        Zombie zombie = new Zombie(EntityType.ZOMBIE, Game.mc.level);
        zombie.moveTo(Game.player.getX(), Game.player.getY(), Game.player.getZ() - 6, 0F, 0F);
        Game.mc.level.addFreshEntity(zombie);
        zombie.setHealth(12);
        Game.in("tick");
        // The bars go into the world's buffers (no pixels here); the pass sets up its shader only for a bar it draws.
        RenderSystem.setShader(() -> null);
        Game.worldFrame();
        // Two world frames 60 ms apart give any easing time to move between them.
        Thread.sleep(60);
        Game.worldFrame();
        assertSame(GameRenderer.getPositionColorShader(), RenderSystem.getShader());
        assertTrue(HudClient.draws(Part.HEALTH_BARS), "drawn without failing");
        // The zombie is discarded and a tick follows, so later tests have no extra entity in the
        // level.
        zombie.discard();
        Game.in("tick");
    }

    @Test
    @Order(14)
    void crosshairIsDrawnInPlaceOfTheGamesWhenOn() {
        // With yieldToMods off, the crosshair mod installed by Game.start does not count, so only
        // the crosshair switch decides the result.
        HudConfig.edit(c -> {
            c.yieldToMods = false;
            c.crosshair = false;
        });
        // GuiMixin keeps the game's sprite when the part says it did not draw.
        assertFalse(CrosshairPart.draw(Game.frame(), 206, 113));
        HudConfig.edit(c -> c.crosshair = true);
        assertTrue(CrosshairPart.draw(Game.frame(), 206, 113));
    }

    @Test
    @Order(15)
    void partsAnotherHudModDrawsAreLeftToIt() {
        // Game installed a mod that StandBack knows to draw the crosshair.
        HudConfig.edit(c -> c.yieldToMods = true);
        // StandBack reports the name that Game.start registered for the dynamiccrosshair mod id.
        assertEquals("Crosshair Mod", StandBack.ownerName(Part.CROSSHAIR));
        assertFalse(HudClient.draws(Part.CROSSHAIR));
        assertFalse(CrosshairPart.draw(Game.frame(), 206, 113));
        assertTrue(HudClient.draws(Part.HOTBAR), "the others stay");
        // Turning yieldToMods off again gives the crosshair back, showing that the yield follows
        // the setting each time and is not cached.
        HudConfig.edit(c -> c.yieldToMods = false);
        assertTrue(HudClient.draws(Part.CROSSHAIR));
    }

    /**
     * Read by the heart-type listener on the event bus; null makes the listener leave the type as
     * it is, which keeps its registration harmless in later tests.
     */
    private static volatile Gui.HeartType hearts;

    @Test
    @Order(16)
    void neoForgePlatformAsksItsHeartAndBossBarEvents() {
        // Game.neoForge does its work only once, so the appleskin registration and the entry's
        // construction happen a single time even though order 17 calls it too.
        Game.neoForge();
        NeoForge.EVENT_BUS.addListener(PlayerHeartTypeEvent.class, e -> {
            if (hearts != null) e.setType(hearts);
        });
        // This listener cancels every boss bar's progress event and stays registered for the rest
        // of the session.
        NeoForge.EVENT_BUS.addListener(CustomizeGuiOverlayEvent.BossEventProgress.class, e -> e.setCanceled(true));
        HudConfig.edit(c -> c.health = true);
        GuiGraphics normal = Game.frame(), withered = Game.frame();
        StatusBars.health(normal, Game.player, 100, 100);
        hearts = Gui.HeartType.WITHERED;
        StatusBars.health(withered, Game.player, 100, 100);
        // Both frames are drawn at (100, 100), so the pixel at (104, 104) differs only by the
        // heart kind the listener chose.
        assertNotEquals(Game.at(normal, 104, 104), Game.at(withered, 104, 104), "the listener's kind is drawn");
        hearts = Gui.HeartType.CONTAINER;
        // A heart kind the part cannot draw makes health return -1, leaving the row to the game.
        assertEquals(-1, StatusBars.health(Game.frame(), Game.player, 100, 100), "a kind unknown here: the game's");
        hearts = null;
        // A listener that takes the boss bar draws it itself.
        var bar = new LerpingBossEvent(UUID.randomUUID(), Component.literal("Wither"), 0.5F,
                BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS, false, false, false);
        ((Game.MixedBosses) Game.mc.gui.getBossOverlay()).slateHud$events().put(bar.getId(), bar);
        GuiGraphics g = Game.frame();
        assertTrue(BossBarPart.draw(g));
        // The part still returns true but draws nothing in the top 40 rows, because the cancelling
        // listener has taken the bar.
        assertFalse(Game.inked(g, 0, 0, g.guiWidth(), 40));
        ((Game.MixedBosses) Game.mc.gui.getBossOverlay()).slateHud$events().clear();
        // Putting back a plain HudPlatform keeps the NeoForge platform out of the later tests.
        HudPlatform.set(new HudPlatform());
    }

    @Test
    @Order(17)
    void foodReadoutsOfTheOtherModAreDrawnOnTheHungerRow() {
        Game.neoForge();
        // Food readouts count as present because Game.neoForge registered the appleskin mod id.
        assertTrue(HudClient.foodReadouts());
        HudConfig.edit(c -> c.hunger = false);
        GuiGraphics g = Game.frame();
        // With hunger off, the saturation event is left uncancelled so the other mod draws its own
        // readout.
        assertFalse(NeoForge.EVENT_BUS.post(new HUDOverlayEvent.Saturation(8F, 300, 200, g)).isCanceled(),
                "hunger off: the mod draws its own");
        HudConfig.edit(c -> c.hunger = true);
        HUDOverlayEvent.Saturation saturation = NeoForge.EVENT_BUS.post(new HUDOverlayEvent.Saturation(8F, 300, 200, g));
        assertTrue(saturation.isCanceled());
        // Eight saturation rules four of the row's ten cells, from its right end, along its foot.
        assertTrue(Game.inked(g, 269, 199, 299, 209));
        assertFalse(Game.inked(g, 200, 190, 260, 215));
    }

    @Test
    @Order(18)
    void settingsTabOpensFromTheHubWritesTheConfigAndPreviewsTheCrosshair() throws Exception {
        // The screen factory for the HUD's hub path is passed null, opens the hub, and its leaf is
        // the HUD option page.
        Game.mc.setScreen(CoreActions.SCREEN_FACTORIES.get("slate_config:hub/interface/hud").apply(null));
        OptionPageBase page = (OptionPageBase) ((ConfigHubScreen) Game.mc.screen).leaf();
        assertEquals("interface/hud", page.id());
        assertTrue(page.bindings().stream().anyMatch(b -> b.id().equals("slate_hud:appleSkin")));
        boolean compass = HudConfig.get().compass;
        AbstractWidget toggle = row(page, "slate_hud:compass", "Compass");
        // Clicking the centre of the toggle, after row has scrolled it into view, must flip the
        // saved compass setting.
        Game.in("click " + (toggle.getX() + toggle.getWidth() / 2) + " " + (toggle.getY() + toggle.getHeight() / 2));
        assertEquals(!compass, HudConfig.get().compass);
        // The preview: a red dot at the middle of each ground, the first ground sky blue around it.
        HudConfig.edit(c -> {
            c.crosshairStyle = "dot";
            c.crosshairColor = "#FF0000";
        });
        // The preview widget is found through the compassDown row, with focusRow scrolling it into
        // view.
        AbstractWidget preview = row(page, "slate_hud:compassDown", "Crosshair preview");
        Path shot = Path.of("target", "hud-tab.png").toAbsolutePath();
        Game.in("shot " + shot);
        BufferedImage image = ImageIO.read(shot.toFile());
        // Each of the five tiles is (width - 16) / 5, clamped to between 24 and 52; for example, a
        // 216-wide preview gives tiles of 40.
        int tile = Math.max(24, Math.min(52, (preview.getWidth() - 16) / 5));
        // With that width, the leftover (216 - 200 - 16) / 2 is 0, so the first tile's centre is
        // 20 in from the preview's left; y is 20 below its top.
        int x = preview.getX() + (preview.getWidth() - tile * 5 - 16) / 2 + tile / 2, y = preview.getY() + 3 + 17;
        // The screenshot is at GUI scale 2, so a GUI pixel is read at twice its coordinates plus
        // one, as Game.at does.
        assertEquals(0xFFFF0000, image.getRGB(x * 2 + 1, y * 2 + 1));
        assertEquals(0xFF86AEE9, image.getRGB((x + 4) * 2 + 1, y * 2 + 1));
        // Closing the screen keeps the hub out of the final test's frames.
        Game.mc.setScreen(null);
    }

    /** The widget labelled {@code label} in the page's list, brought into view by the row of {@code id}. */
    private static AbstractWidget row(OptionPageBase page, String id, String label) {
        // focusRow scrolls the list so the row's widgets are laid out where the click and the
        // screenshot can reach them.
        page.focusRow(id);
        for (GuiEventListener c : Game.mc.screen.children()) {
            if (c instanceof SlateScrollPanel list) {
                for (GuiEventListener w : list.children()) {
                    // Every child of the scroll panel is cast to AbstractWidget so its label can
                    // be read.
                    if (((AbstractWidget) w).getMessage().getString().equals(label)) return (AbstractWidget) w;
                }
            }
        }
        // Reaching this point means no visible widget had the label, which fails the test.
        throw new AssertionError("no " + label);
    }

    @Test
    @Order(19)
    void aFailingPartGivesTheWholeHudBackToTheGameForTheSession() {
        // A platform whose itemName throws makes the item-name part fail while it draws.
        HudPlatform.set(new HudPlatform() {
            @Override
            public Component itemName(ItemStack stack) {
                throw new IllegalStateException("a broken name hook");
            }
        });
        Game.player.getInventory().items.set(0, new ItemStack(Items.CARROT));
        Game.in("tick");
        // The failing part returns false, which leaves the name to the game.
        assertFalse(ItemNamePart.draw(Game.frame(), 0), "the game draws the name");
        HudPlatform.set(new HudPlatform());
        // Even after a working platform is back, the hotbar and health stay off, so one failure
        // ends the HUD for the whole session; this is why this test runs last.
        assertFalse(HotbarPart.draw(Game.frame(), Game.DELTA), "and the hotbar, and every other part");
        assertFalse(HudClient.draws(Part.HEALTH));
    }
}
