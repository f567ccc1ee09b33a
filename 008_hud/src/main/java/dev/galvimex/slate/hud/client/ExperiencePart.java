package dev.galvimex.slate.hud.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.PlayerRideableJumping;

/**
 * The experience bar, the mount's jump bar and the level number above them.
 *
 * <p>The bars keep vanilla's sprites, drawn over a themed ground when there is one. Each
 * answers a call from {@link HudClient} with whether this part handled it.</p>
 */
public final class ExperiencePart {

    private static final ResourceLocation XP_BACKGROUND = ResourceLocation.withDefaultNamespace("hud/experience_bar_background");
    private static final ResourceLocation XP_PROGRESS = ResourceLocation.withDefaultNamespace("hud/experience_bar_progress");
    private static final ResourceLocation JUMP_BACKGROUND = ResourceLocation.withDefaultNamespace("hud/jump_bar_background");
    private static final ResourceLocation JUMP_COOLDOWN = ResourceLocation.withDefaultNamespace("hud/jump_bar_cooldown");
    private static final ResourceLocation JUMP_PROGRESS = ResourceLocation.withDefaultNamespace("hud/jump_bar_progress");

    /** The level number's green. */
    private static final int LEVEL = 0xff80ff20;
    private static final int LEVEL_GROUND = 0xff000000;

    // The number, remembered off the live level: measured once and rebuilt when it changes,
    // so the string is built once a level rather than once a frame.
    private static int textLevel = Integer.MIN_VALUE;
    private static int textWidth;
    private static String text = "";

    // Frame state the painter cannot be passed. Set again every draw.
    private static Font font;
    private static int x;
    private static int y;

    private static final Runnable PAINT_LEVEL = ExperiencePart::paintLevel;

    private ExperiencePart() {
    }

    /** Whether the experience bar takes the slot: no jumping mount and a game mode with experience. */
    public static boolean shown(Minecraft mc) {
        return mc.player != null && mc.gameMode != null
                && mc.player.jumpableVehicle() == null && mc.gameMode.hasExperience();
    }

    /** Draws the experience bar, answering whether this part handled it. */
    public static boolean bar(GuiGraphics g, int leftX) {
        if (!HudClient.draws(Part.EXPERIENCE)) {
            return false;
        }
        if (HudClient.hidden(Part.EXPERIENCE)) {
            // Hidden answers true so vanilla does not draw the bar either.
            return true;
        }
        try {
            LocalPlayer player = Minecraft.getInstance().player;
            // A zero need would mean no room to fill; the slot is still claimed.
            if (player == null || player.getXpNeededForNextLevel() <= 0) {
                return true;
            }
            int top = g.guiHeight() - 32 + 3;
            // 183 rather than 182 so full progress fills the whole 182-pixel sprite; the partial
            // blit crops to filled.
            int filled = (int) (player.experienceProgress * 183f);
            RenderSystem.enableBlend();
            if (!BarGround.EXPERIENCE.draw(g, HudInks.of(HudClient.theme()), leftX, top)) {
                g.blitSprite(XP_BACKGROUND, leftX, top, 182, 5);
            }
            if (filled > 0) {
                g.blitSprite(XP_PROGRESS, 182, 5, 0, 0, leftX, top, filled, 5);
            }
            RenderSystem.disableBlend();
            return true;
        } catch (RuntimeException e) {
            HudClient.fail("the experience bar", e);
            return false;
        }
    }

    /** The mount's jump charge, on vanilla's 182×5 sprites. */
    public static boolean jump(GuiGraphics g, PlayerRideableJumping mount, int leftX) {
        if (!HudClient.draws(Part.JUMP_BAR)) {
            return false;
        }
        if (HudClient.hidden(Part.JUMP_BAR)) {
            return true;
        }
        try {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player == null) {
                return true;
            }
            int top = g.guiHeight() - 32 + 3;
            int filled = (int) (player.getJumpRidingScale() * 183f);
            RenderSystem.enableBlend();
            if (!BarGround.JUMP.draw(g, HudInks.of(HudClient.theme()), leftX, top)) {
                g.blitSprite(JUMP_BACKGROUND, leftX, top, 182, 5);
            }
            // The cooldown sprite replaces the charge while the mount cannot jump.
            if (mount.getJumpCooldown() > 0) {
                g.blitSprite(JUMP_COOLDOWN, leftX, top, 182, 5);
            } else if (filled > 0) {
                g.blitSprite(JUMP_PROGRESS, 182, 5, 0, 0, leftX, top, filled, 5);
            }
            RenderSystem.disableBlend();
            return true;
        } catch (RuntimeException e) {
            HudClient.fail("the jump bar", e);
            return false;
        }
    }

    /**
     * The level number, outlined in black. No level, no number.
     */
    public static boolean level(GuiGraphics g) {
        if (!HudClient.draws(Part.EXPERIENCE)) {
            return false;
        }
        if (HudClient.hidden(Part.EXPERIENCE)) {
            return true;
        }
        try {
            Minecraft mc = Minecraft.getInstance();
            LocalPlayer player = mc.player;
            // Level 0 shows no number, as in vanilla.
            if (player == null || player.experienceLevel <= 0) {
                return true;
            }
            font = mc.font;
            // Caches the string and width by level, so only a level change rebuilds them.
            if (player.experienceLevel != textLevel) {
                textLevel = player.experienceLevel;
                text = Integer.toString(textLevel);
                textWidth = font.width(text);
            }
            x = (g.guiWidth() - textWidth) / 2;
            // 35 above the bottom, just over the bar's top at height - 29.
            y = g.guiHeight() - 31 - 4;
            batch(g, PAINT_LEVEL);
            return true;
        } catch (RuntimeException e) {
            HudClient.fail("the level", e);
            return false;
        }
    }

    private static void paintLevel() {
        try {
            GuiGraphics g = GuiCanvas.INSTANCE.g;
            // An outline rather than the font's shadow.
            g.drawString(font, text, x + 1, y, LEVEL_GROUND, false);
            g.drawString(font, text, x - 1, y, LEVEL_GROUND, false);
            g.drawString(font, text, x, y + 1, LEVEL_GROUND, false);
            g.drawString(font, text, x, y - 1, LEVEL_GROUND, false);
            g.drawString(font, text, x, y, LEVEL, false);
        } catch (RuntimeException e) {
            HudClient.fail("the level", e);
        }
    }

    private static void batch(GuiGraphics g, Runnable paint) {
        GuiCanvas.INSTANCE.g = g;
        g.drawManaged(paint);
    }
}
