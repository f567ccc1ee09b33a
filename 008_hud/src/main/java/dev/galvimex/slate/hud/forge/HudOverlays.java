/*
 * Swaps Forge's overlay entries for the game's HUD layers with wrappers that first offer the frame
 * to a Slate part and only run the replaced overlay when that part declines. The table of overlays
 * is reached by reflection while the register event runs, and three more layers (pickups, damage
 * numbers, compass) are added through the event's own methods. Survival parts share ForgeGui's
 * leftHeight and rightHeight counters: each draws at the current height and then raises it, so
 * bars drawn later on the same side stack above it.
 */
package dev.galvimex.slate.hud.forge;

import com.mojang.blaze3d.systems.RenderSystem;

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

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.fluids.FluidType;

import org.jetbrains.annotations.Nullable;

/**
 * The HUD's parts as Forge's overlay-layer callbacks, wrapped around the game's own rather than
 * replacing them: a part that does not draw falls back to the overlay the game bound at the same
 * layer.
 */
final class HudOverlays {

  /**
   * One part's chance to draw, in the shape {@link IGuiOverlay} hands over: {@code true} when the
   * part drew, {@code false} to let the game's overlay draw instead.
   */
  @FunctionalInterface
  private interface Mine {
    boolean draw(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height);
  }

  private HudOverlays() {}

  /**
   * If the table cannot be reached, this returns early, which also skips the three new layers
   * below, not just the wrapping.
   */
  static void register(RegisterGuiOverlaysEvent event) {
    Map<ResourceLocation, IGuiOverlay> table = table(event);
    if (table == null) return;

    // Each call replaces one entry in place, and a missing entry only skips that one part.
    wrap(table, VanillaGuiOverlay.HOTBAR, HudOverlays::hotbar);
    wrap(table, VanillaGuiOverlay.PLAYER_HEALTH, HudOverlays::health);
    wrap(table, VanillaGuiOverlay.ARMOR_LEVEL, HudOverlays::armor);
    wrap(table, VanillaGuiOverlay.FOOD_LEVEL, HudOverlays::food);
    wrap(table, VanillaGuiOverlay.AIR_LEVEL, HudOverlays::air);
    wrap(table, VanillaGuiOverlay.MOUNT_HEALTH, HudOverlays::mountHealth);
    wrap(table, VanillaGuiOverlay.JUMP_BAR, HudOverlays::jumpBar);
    wrap(table, VanillaGuiOverlay.EXPERIENCE_BAR, HudOverlays::experience);
    wrap(table, VanillaGuiOverlay.ITEM_NAME, HudOverlays::itemName);
    wrap(table, VanillaGuiOverlay.POTION_ICONS, HudOverlays::effects);
    wrap(table, VanillaGuiOverlay.BOSS_EVENT_PROGRESS, HudOverlays::bossBars);
    wrap(table, VanillaGuiOverlay.CROSSHAIR, HudOverlays::crosshair);

    // New layers: one that cannot be placed is left out with a warning.
    try {
      event.registerAbove(VanillaGuiOverlay.BOSS_EVENT_PROGRESS.id(), "pickups",
          HudOverlays::pickups);
    } catch (RuntimeException e) {
      SlateHud.LOGGER.warn("[Slate HUD] no place for the pickup feed's overlay; there will be no feed ({})",
          e.toString());
    }
    try {
      event.registerBelow(VanillaGuiOverlay.CROSSHAIR.id(), "damage_numbers",
          HudOverlays::damageNumbers);
    } catch (RuntimeException e) {
      SlateHud.LOGGER.warn("[Slate HUD] no place for the damage numbers' overlay; there will be none ({})",
          e.toString());
    }
    try {
      event.registerAbove(VanillaGuiOverlay.BOSS_EVENT_PROGRESS.id(), "compass",
          HudOverlays::compass);
    } catch (RuntimeException e) {
      SlateHud.LOGGER.warn("[Slate HUD] no place for the compass' overlay; there will be no compass ({})",
          e.toString());
    }
  }

  /**
   * The event only exposes {@code registerAbove}/{@code registerBelow}, not something to <em>replace</em>
   * what occupies a layer, so the table is reached by reflection. It is checked to hold the game's
   * hotbar overlay first; if it does not, or cannot be reached, nothing is wrapped and the HUD stays
   * the game's.
   */
  @SuppressWarnings("unchecked")
  @Nullable
  private static Map<ResourceLocation, IGuiOverlay> table(RegisterGuiOverlaysEvent event) {
    try {
      // A missing field throws NoSuchFieldException, and a refused setAccessible throws a
      // RuntimeException; both end in the warning below and a null result.
      Field field = RegisterGuiOverlaysEvent.class.getDeclaredField("overlays");
      field.setAccessible(true);
      Object value = field.get(event);
      // The map is accepted only if the hotbar's id maps to an IGuiOverlay; the cast to the full
      // generic type is unchecked beyond that one entry.
      if (value instanceof Map<?, ?> map
          && map.get(VanillaGuiOverlay.HOTBAR.id()) instanceof IGuiOverlay) {
        return (Map<ResourceLocation, IGuiOverlay>) map;
      }
      SlateHud.LOGGER.warn("[Slate HUD] Forge's table of overlays is not what it was in 47: the HUD stays the game's");
    } catch (ReflectiveOperationException | RuntimeException e) {
      SlateHud.LOGGER.warn("[Slate HUD] Forge's table of overlays could not be reached; the HUD stays the game's ({})",
          e.toString());
    }
    return null;
  }

  private static void wrap(Map<ResourceLocation, IGuiOverlay> table, VanillaGuiOverlay overlay,
                           Mine mine) {
    // The game's overlay is read before the put, so the lambda keeps a reference to it even though
    // its table slot now holds the wrapper.
    IGuiOverlay game = table.get(overlay.id());
    if (game == null) {
      SlateHud.LOGGER.warn("[Slate HUD] no overlay {} to wrap; that part stays the game's", overlay.id());
      return;
    }
    table.put(overlay.id(), (gui, graphics, partialTick, width, height) -> {
      // A part that returns false leaves the whole frame for that layer to the game's overlay,
      // even after it has called setupOverlayRenderState.
      if (!mine.draw(gui, graphics, partialTick, width, height)) {
        game.render(gui, graphics, partialTick, width, height);
      }
    });
  }

  /**
   * True when f_91066_.f_92062_ is set or f_91074_ or f_91072_ is null; parts that pass this check
   * can then dereference f_91074_ and f_91072_ without a null check.
   */
  private static boolean hidden(Minecraft mc) {
    return mc.f_91066_.f_92062_ || mc.f_91074_ == null || mc.f_91072_ == null;
  }

  /** The player the survival bars describe, or {@code null} when the game is not drawing them. */
  @Nullable
  private static Player survivor(ForgeGui gui, Minecraft mc) {
    // Returns null in three cases: hidden(mc) holds, the gui declines survival elements, or
    // m_91288_ is not a Player.
    if (hidden(mc) || !gui.shouldDrawSurvivalElements()) return null;
    return mc.m_91288_() instanceof Player player ? player : null;
  }

  // --------------------------------------------------------------------- the parts

  private static boolean hotbar(ForgeGui gui, GuiGraphics g, float partialTick,
                                int width, int height) {
    Minecraft mc = gui.getMinecraft();
    if (!HudClient.draws(Part.HOTBAR) || hidden(mc)) return false;
    // In SPECTATOR mode the game's own hotbar overlay is run instead.
    if (mc.f_91072_.m_105295_() == GameType.SPECTATOR) return false;

    gui.setupOverlayRenderState(true, false);
    // The supplier ignores its argument and always yields this frame's partialTick.
    if (!HotbarPart.draw(g, runsNormally -> partialTick)) return false;
    RenderSystem.disableBlend();
    return true;
  }

  private static boolean jumpBar(ForgeGui gui, GuiGraphics g, float partialTick,
                                 int width, int height) {
    Minecraft mc = gui.getMinecraft();
    if (!HudClient.draws(Part.JUMP_BAR) || hidden(mc)) return false;

    // With no jumping mount, the game's jump bar overlay runs.
    PlayerRideableJumping mount = mc.f_91074_.m_245714_();
    if (mount == null) return false;

    gui.setupOverlayRenderState(true, false);
    // The x is 91 left of centre: a width of 320 gives 160 - 91 = 69, the same x the survival bars
    // on the left use.
    if (!ExperiencePart.jump(g, mount, width / 2 - 91)) return false;
    RenderSystem.enableBlend();
    return true;
  }

  private static boolean experience(ForgeGui gui, GuiGraphics g, float partialTick,
                                    int width, int height) {
    Minecraft mc = gui.getMinecraft();
    if (!HudClient.draws(Part.EXPERIENCE) || hidden(mc)) return false;
    // The level number is drawn only once bar has returned true; if bar returns false, neither is
    // drawn and the game's overlay runs.
    if (!ExperiencePart.shown(mc)) return false;

    gui.setupOverlayRenderState(true, false);
    if (!ExperiencePart.bar(g, width / 2 - 91)) return false;
    ExperiencePart.level(g);
    RenderSystem.enableBlend();
    return true;
  }

  private static boolean health(ForgeGui gui, GuiGraphics g, float partialTick,
                                int width, int height) {
    if (!HudClient.draws(Part.HEALTH)) return false;
    Player player = survivor(gui, gui.getMinecraft());
    if (player == null) return false;

    gui.setupOverlayRenderState(true, false);
    // StatusBars.health returns the height it used, or a negative value when it did not draw; the
    // y is measured up from the bottom by leftHeight.
    int added = StatusBars.health(g, player, width / 2 - 91, height - gui.leftHeight);
    if (added < 0) return false;
    // Raising leftHeight by what health used keeps the armor row above it; if health used 10 and
    // leftHeight was 39, armor draws at height - 49.
    gui.leftHeight += added;
    RenderSystem.disableBlend();
    return true;
  }

  private static boolean armor(ForgeGui gui, GuiGraphics g, float partialTick,
                               int width, int height) {
    if (!HudClient.draws(Part.ARMOR)) return false;
    Player player = survivor(gui, gui.getMinecraft());
    if (player == null) return false;

    gui.setupOverlayRenderState(true, false);
    if (!StatusBars.armor(g, player, width / 2 - 91, height - gui.leftHeight)) return false;
    // Armor always takes a fixed 10 rows of pixels when it draws.
    gui.leftHeight += 10;
    RenderSystem.disableBlend();
    return true;
  }

  private static boolean food(ForgeGui gui, GuiGraphics g, float partialTick,
                              int width, int height) {
    if (!HudClient.draws(Part.HUNGER)) return false;
    Minecraft mc = gui.getMinecraft();
    Player player = survivor(gui, mc);
    if (player == null) return false;

    // A vehicle whose health is shown takes the hunger bar's place.
    Entity vehicle = mc.f_91074_.m_20202_();
    if (vehicle != null && vehicle.m_20152_()) return false;

    gui.setupOverlayRenderState(true, false);
    // Right-side bars anchor at 91 right of centre, so a width of 320 gives 251, and they stack
    // through rightHeight.
    if (!StatusBars.food(g, player, width / 2 + 91, height - gui.rightHeight)) return false;
    gui.rightHeight += 10;
    RenderSystem.disableBlend();
    return true;
  }

  private static boolean air(ForgeGui gui, GuiGraphics g, float partialTick,
                             int width, int height) {
    if (!HudClient.draws(Part.AIR)) return false;
    Player player = survivor(gui, gui.getMinecraft());
    if (player == null) return false;
    // Bubbles show only with the eyes in water or while air is short.
    if (!player.isEyeInFluidType(ForgeMod.WATER_TYPE.get())
        && player.m_20146_() >= 300) return false;

    gui.setupOverlayRenderState(true, false);
    if (!StatusBars.air(g, player, width / 2 + 91, height - gui.rightHeight)) return false;
    gui.rightHeight += 10;
    RenderSystem.disableBlend();
    return true;
  }

  private static boolean mountHealth(ForgeGui gui, GuiGraphics g, float partialTick,
                                     int width, int height) {
    if (!HudClient.draws(Part.MOUNT_HEALTH)) return false;
    Player player = survivor(gui, gui.getMinecraft());
    // The pattern binds mount only when the vehicle is a LivingEntity, and m_20152_ must also hold
    // before anything is drawn.
    if (player == null || !(player.m_20202_() instanceof LivingEntity mount)) return false;
    if (!mount.m_20152_()) return false;

    gui.setupOverlayRenderState(true, false);
    int rows = StatusBars.mount(g, mount, width / 2 + 91, height - gui.rightHeight);
    if (rows < 0) return false;
    // Each row the mount's bar returns takes 10 pixels, so 2 rows raise rightHeight by 20.
    gui.rightHeight += 10 * rows;
    RenderSystem.disableBlend();
    return true;
  }

  private static boolean itemName(ForgeGui gui, GuiGraphics g, float partialTick,
                                  int width, int height) {
    Minecraft mc = gui.getMinecraft();
    if (!HudClient.draws(Part.ITEM_NAME) || hidden(mc)) return false;
    if (mc.f_91072_.m_105295_() == GameType.SPECTATOR) return false;
    gui.setupOverlayRenderState(true, false);
    // The item name gets the taller of the two stacks, so with 49 on the left and 39 on the right
    // it is given 49.
    return ItemNamePart.draw(g, Math.max(gui.leftHeight, gui.rightHeight));
  }

  private static boolean effects(ForgeGui gui, GuiGraphics g, float partialTick,
                                 int width, int height) {
    if (!HudClient.draws(Part.EFFECTS)) return false;
    // Unlike the other wrapped parts, only f_91074_ is checked here, not hidden(mc), and no
    // overlay render state is set up.
    if (gui.getMinecraft().f_91074_ == null) return false;
    return EffectsPart.draw(g);
  }

  private static boolean bossBars(ForgeGui gui, GuiGraphics g, float partialTick,
                                  int width, int height) {
    if (!HudClient.draws(Part.BOSS_BAR) || hidden(gui.getMinecraft())) return false;

    gui.setupOverlayRenderState(true, false);
    // The bars are drawn pushed back 90 in depth.
    g.m_280168_().m_85836_();
    // The translate is undone in the finally block, so an exception from BossBarPart.draw still
    // pops the pose and leaves the stack balanced for the later layers.
    g.m_280168_().m_252880_(0, 0, -90);
    boolean drawn;
    try {
      drawn = BossBarPart.draw(g);
    } finally {
      g.m_280168_().m_85849_();
    }
    if (!drawn) return false;
    RenderSystem.enableBlend();
    return true;
  }

  private static boolean crosshair(ForgeGui gui, GuiGraphics g, float partialTick,
                                  int width, int height) {
    Minecraft mc = gui.getMinecraft();
    if (!HudClient.draws(Part.CROSSHAIR) || hidden(mc)) return false;
    // The game draws its crosshair only in first person.
    if (!mc.options.getCameraType().isFirstPerson()) return false;
    gui.setupOverlayRenderState(true, false);
    // Where the game places its 15-pixel crosshair sprite.
    return CrosshairPart.draw(g, (width - 15) / 2, (height - 15) / 2);
  }

  // --------------------------------------------------------------------- new layers

  /** Hidden along with the rest of the GUI. */
  private static void damageNumbers(ForgeGui gui, GuiGraphics g, float partialTick,
                                    int width, int height) {
    // New layers have no game overlay to fall back on, so a skipped frame draws nothing at all.
    if (gui.getMinecraft().f_91066_.f_92062_) return;
    gui.setupOverlayRenderState(true, false);
    DamageNumbers.draw(g);
  }

  private static void pickups(ForgeGui gui, GuiGraphics g, float partialTick,
                              int width, int height) {
    if (gui.getMinecraft().f_91066_.f_92062_) return;
    gui.setupOverlayRenderState(true, false);
    PickupsPart.draw(g);
  }

  private static void compass(ForgeGui gui, GuiGraphics g, float partialTick,
                              int width, int height) {
    if (gui.getMinecraft().f_91066_.f_92062_) return;
    gui.setupOverlayRenderState(true, false);
    // These layers return void, so whatever CompassPart.draw decides cannot bring in any other
    // overlay.
    CompassPart.draw(g);
  }
}
