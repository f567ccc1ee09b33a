/*
 * Hooks Slate's HUD into NeoForge's GUI layer registration. register wraps thirteen game layers so
 * Slate's method runs first, and the game's renderer runs only when that method returns false. It
 * then adds three Slate-only layers for the pickup feed, damage numbers and compass. The
 * status-bar wrappers share the Gui's leftHeight and rightHeight counters. Each one that draws
 * adds the height it used, so later layers such as the item name sit above the stacked rows. Every
 * wrapper first checks that its part is enabled.
 */
package dev.galvimex.slate.hud.neoforge;

import dev.galvimex.slate.hud.SlateHud;
import dev.galvimex.slate.hud.client.BossBarPart;
import dev.galvimex.slate.hud.client.CompassPart;
import dev.galvimex.slate.hud.client.CrosshairPart;
import dev.galvimex.slate.hud.client.DamageNumbers;
import dev.galvimex.slate.hud.client.EffectsPart;
import dev.galvimex.slate.hud.client.ExperiencePart;
import dev.galvimex.slate.hud.client.HotbarPart;
import dev.galvimex.slate.hud.client.HudClient;
import dev.galvimex.slate.hud.client.ItemNamePart;
import dev.galvimex.slate.hud.client.Part;
import dev.galvimex.slate.hud.client.PickupsPart;
import dev.galvimex.slate.hud.client.StatusBars;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The game's HUD, wrapped. While Slate draws a part, the game's drawing of it is not run; when
 * Slate does not, the game's layer draws as usual.
 *
 * <p>Slate's own layers are added next to the game's. Layers that are missing where expected are
 * logged and skipped rather than crashing.
 */
final class HudLayers {
    /**
     * Ids of Slate's added layers, all in the slate_hud namespace.
     */
    private static final ResourceLocation PICKUPS = ResourceLocation.fromNamespaceAndPath("slate_hud", "pickups");
    private static final ResourceLocation DAMAGE_NUMBERS = ResourceLocation.fromNamespaceAndPath("slate_hud", "damage_numbers");
    private static final ResourceLocation COMPASS = ResourceLocation.fromNamespaceAndPath("slate_hud", "compass");

    private HudLayers() {}

    /**
     * Each wrap and each added layer is guarded on its own, so one failed registration leaves the
     * rest working.
     */
    static void register(RegisterGuiLayersEvent event) {
        wrap(event, VanillaGuiLayers.HOTBAR, HudLayers::hotbar);
        wrap(event, VanillaGuiLayers.JUMP_METER, HudLayers::jumpMeter);
        wrap(event, VanillaGuiLayers.EXPERIENCE_BAR, HudLayers::experienceBar);
        wrap(event, VanillaGuiLayers.PLAYER_HEALTH, HudLayers::health);
        wrap(event, VanillaGuiLayers.ARMOR_LEVEL, HudLayers::armor);
        wrap(event, VanillaGuiLayers.FOOD_LEVEL, HudLayers::food);
        wrap(event, VanillaGuiLayers.VEHICLE_HEALTH, HudLayers::vehicleHealth);
        wrap(event, VanillaGuiLayers.AIR_LEVEL, HudLayers::air);
        wrap(event, VanillaGuiLayers.SELECTED_ITEM_NAME, HudLayers::itemName);
        wrap(event, VanillaGuiLayers.EXPERIENCE_LEVEL, HudLayers::experienceLevel);
        wrap(event, VanillaGuiLayers.EFFECTS, HudLayers::effects);
        wrap(event, VanillaGuiLayers.BOSS_OVERLAY, HudLayers::bossBars);
        wrap(event, VanillaGuiLayers.CROSSHAIR, HudLayers::crosshair);

        // Both the pickups and compass layers are anchored above the boss overlay. Damage numbers
        // sit below the crosshair.
        try {
            event.registerAbove(VanillaGuiLayers.BOSS_OVERLAY, PICKUPS, HudLayers::pickups);
        } catch (IllegalArgumentException e) {
            SlateHud.LOGGER.warn("[Slate HUD] no place for the pickup feed's layer; there will be no feed ({})", e.toString());
        }
        try {
            event.registerBelow(VanillaGuiLayers.CROSSHAIR, DAMAGE_NUMBERS, HudLayers::damageNumbers);
        } catch (IllegalArgumentException e) {
            SlateHud.LOGGER.warn("[Slate HUD] no place for the damage numbers' layer; there will be none ({})", e.toString());
        }
        try {
            event.registerAbove(VanillaGuiLayers.BOSS_OVERLAY, COMPASS, HudLayers::compass);
        } catch (IllegalArgumentException e) {
            SlateHud.LOGGER.warn("[Slate HUD] no place for the compass' layer; there will be no compass ({})", e.toString());
        }
    }

    /**
     * A layer name the event rejects is logged, and the game's layer for that part stays
     * unwrapped.
     */
    private static void wrap(RegisterGuiLayersEvent event, ResourceLocation layer, Mine mine) {
        try {
            // The wrapper receives the game's layer, so falling back is simply calling it with the
            // same graphics and delta.
            event.wrapLayer(layer, game -> (graphics, delta) -> {
                if (!mine.draw(graphics, delta)) {
                    game.render(graphics, delta);
                }
            });
        } catch (IllegalArgumentException e) {
            SlateHud.LOGGER.warn("[Slate HUD] no GUI layer {} to wrap; that part stays the game's ({})", layer, e.toString());
        }
    }

    /** True when Slate drew this part, so the game's layer is skipped. */
    @FunctionalInterface
    private interface Mine {
        boolean draw(GuiGraphics graphics, DeltaTracker delta);
    }

    /**
     * True when the GUI is toggled off or the world is not yet set up. The later wrappers rely on
     * this to make mc.player and mc.gameMode safe to use.
     */
    private static boolean hidden(Minecraft mc) {
        return mc.options.hideGui || mc.player == null || mc.gameMode == null;
    }

    private static boolean hotbar(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (!HudClient.draws(Part.HOTBAR) || hidden(mc)) {
            return false;
        }
        // In spectator mode the game's layer keeps its own spectator drawing.
        if (mc.gameMode.getPlayerMode() == GameType.SPECTATOR) {
            return false;
        }
        return HotbarPart.draw(g, delta);
    }

    private static boolean jumpMeter(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (!HudClient.draws(Part.JUMP_BAR) || hidden(mc)) {
            return false;
        }
        // Null when not riding a jumpable mount, so the game layer runs. The x is 91 pixels left
        // of centre, centring a 182-wide bar; width 480 gives 149.
        PlayerRideableJumping mount = mc.player.jumpableVehicle();
        return mount != null && ExperiencePart.jump(g, mount, g.guiWidth() / 2 - 91);
    }

    private static boolean experienceBar(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (!HudClient.draws(Part.EXPERIENCE) || hidden(mc) || !ExperiencePart.shown(mc)) {
            return false;
        }
        return ExperiencePart.bar(g, g.guiWidth() / 2 - 91);
    }

    private static boolean experienceLevel(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (!HudClient.draws(Part.EXPERIENCE) || hidden(mc) || !ExperiencePart.shown(mc)) {
            return false;
        }
        return ExperiencePart.level(g);
    }

    /**
     * Drawn upward from guiHeight minus leftHeight. A negative count means Slate did not draw;
     * otherwise the count is added so rows above move up.
     */
    private static boolean health(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (!HudClient.draws(Part.HEALTH) || hidden(mc) || !mc.gameMode.canHurtPlayer()) {
            return false;
        }
        Player player = HudClient.cameraPlayer();
        if (player == null) {
            return false;
        }
        Gui gui = mc.gui;
        int added = StatusBars.health(g, player, g.guiWidth() / 2 - 91, g.guiHeight() - gui.leftHeight);
        if (added < 0) {
            return false;
        }
        gui.leftHeight += added;
        return true;
    }

    private static boolean armor(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (!HudClient.draws(Part.ARMOR) || hidden(mc) || !mc.gameMode.canHurtPlayer()) {
            return false;
        }
        Player player = HudClient.cameraPlayer();
        if (player == null) {
            return false;
        }
        Gui gui = mc.gui;
        if (!StatusBars.armor(g, player, g.guiWidth() / 2 - 91, g.guiHeight() - gui.leftHeight)) {
            return false;
        }
        // A full row is reserved only when the player has armour. With none, Slate still claims
        // the layer but the next row is not pushed up.
        if (player.getArmorValue() > 0) {
            gui.leftHeight += 10;
        }
        return true;
    }

    private static boolean food(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (!HudClient.draws(Part.HUNGER) || hidden(mc) || !mc.gameMode.canHurtPlayer()) {
            return false;
        }
        Player player = HudClient.cameraPlayer();
        // Returns false while riding a mount whose hearts count is non-zero, so the game's layer
        // handles food then.
        if (player == null || StatusBars.mountHearts(StatusBars.mountOf(player)) != 0) {
            return false;
        }
        Gui gui = mc.gui;
        if (!StatusBars.food(g, player, g.guiWidth() / 2 + 91, g.guiHeight() - gui.rightHeight)) {
            return false;
        }
        gui.rightHeight += 10;
        return true;
    }

    private static boolean vehicleHealth(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (!HudClient.draws(Part.MOUNT_HEALTH) || hidden(mc)) {
            return false;
        }
        LivingEntity mount = StatusBars.mountOf(HudClient.cameraPlayer());
        if (mount == null) {
            return false;
        }
        Gui gui = mc.gui;
        // Ten pixels per row of mount hearts; two rows push the right stack up by 20. Zero rows
        // returns true but adds nothing.
        int rows = StatusBars.mount(g, mount, g.guiWidth() / 2 + 91, g.guiHeight() - gui.rightHeight);
        if (rows < 0) {
            return false;
        }
        gui.rightHeight += 10 * rows;
        return true;
    }

    private static boolean air(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (!HudClient.draws(Part.AIR) || hidden(mc) || !mc.gameMode.canHurtPlayer()) {
            return false;
        }
        Player player = HudClient.cameraPlayer();
        // While air is not shown, the game's layer is left to run.
        if (player == null || !StatusBars.airShown(player)) {
            return false;
        }
        Gui gui = mc.gui;
        if (!StatusBars.air(g, player, g.guiWidth() / 2 + 91, g.guiHeight() - gui.rightHeight)) {
            return false;
        }
        gui.rightHeight += 10;
        return true;
    }

    private static boolean itemName(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (!HudClient.draws(Part.ITEM_NAME) || hidden(mc) || mc.gameMode.getPlayerMode() == GameType.SPECTATOR) {
            return false;
        }
        // Passes the taller of the two stacks, so the name sits above whichever side's bars reach
        // higher.
        return ItemNamePart.draw(g, Math.max(mc.gui.leftHeight, mc.gui.rightHeight));
    }

    private static boolean effects(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // Short-circuit order makes EffectsPart.draw run only when the part is enabled and the GUI
        // is shown.
        return HudClient.draws(Part.EFFECTS) && !hidden(mc) && EffectsPart.draw(g);
    }

    private static boolean bossBars(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // Same gating as effects, for the boss bars.
        return HudClient.draws(Part.BOSS_BAR) && !hidden(mc) && BossBarPart.draw(g);
    }

    private static boolean crosshair(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // The game draws its crosshair only in first person.
        if (!HudClient.draws(Part.CROSSHAIR) || hidden(mc) || !mc.options.getCameraType().isFirstPerson()) {
            return false;
        }
        // Where the game places its 15-pixel crosshair sprite.
        return CrosshairPart.draw(g, (g.guiWidth() - 15) / 2, (g.guiHeight() - 15) / 2);
    }

    /**
     * Checks only hideGui; this layer has no game drawing to fall back to.
     */
    private static void pickups(GuiGraphics g, DeltaTracker delta) {
        if (!Minecraft.getInstance().options.hideGui) {
            PickupsPart.draw(g);
        }
    }

    /**
     * Draws every frame with no checks of its own here.
     */
    private static void damageNumbers(GuiGraphics g, DeltaTracker delta) {
        DamageNumbers.draw(g);
    }

    /**
     * Draws every frame with no checks of its own here.
     */
    private static void compass(GuiGraphics g, DeltaTracker delta) {
        CompassPart.draw(g);
    }
}
