/*
 * Puts HudPlatform's hooks onto Forge's client extensions and events. Effect visibility and icons
 * go through IClientMobEffectExtensions, the selected item's font through IClientItemExtensions,
 * and boss bars through Forge's boss-progress event, whose cancellation is stored in bossBarTaken.
 */
package dev.galvimex.slate.hud.forge;

import dev.galvimex.slate.hud.client.HudPlatform;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;

import org.jetbrains.annotations.Nullable;

/** What the shared HUD asks of Forge: whether an effect is shown and how its icon is drawn,
 *  the selected item's name and font, and whether a Forge mod has taken over a boss bar. */
final class ForgeHudPlatform extends HudPlatform {

  @Override
  public boolean effectVisible(MobEffectInstance effect) {
    return IClientMobEffectExtensions.of(effect).isVisibleInGui(effect);
  }

  @Override
  public boolean effectIcon(MobEffectInstance effect, GuiGraphics g, int x, int y, float alpha) {
    // The game's Gui comes from f_91065_ with a blit offset of 0, and the extension's boolean is
    // returned unchanged.
    return IClientMobEffectExtensions.of(effect)
        .renderGuiIcon(effect, Minecraft.m_91087_().f_91065_, g, x, y, 0, alpha);
  }

  @Override
  public Component itemName(ItemStack stack) {
    // The name is appended to a new empty component, so the styles below are set on that wrapper
    // rather than on the component m_41786_ returned.
    MutableComponent name = Component.m_237119_().m_7220_(stack.m_41786_());
    // Only a rarity other than COMMON adds its style modifier; getHighlightTip then gets the final
    // say on the styled name.
    if (stack.m_41791_() != Rarity.COMMON) name.m_130938_(stack.m_41791_().getStyleModifier());
    if (stack.m_41788_()) name.m_130940_(ChatFormatting.ITALIC);
    return stack.getHighlightTip(name);
  }

  @Nullable
  @Override
  public Font itemNameFont(ItemStack stack) {
    return IClientItemExtensions.of(stack)
        .getFont(stack, IClientItemExtensions.FontContext.SELECTED_ITEM_NAME);
  }

  @Override
  public int bossBar(net.minecraft.client.gui.GuiGraphics g, LerpingBossEvent bar,
                     int x, int y, int step) {
    CustomizeGuiOverlayEvent.BossEventProgress asked =
        ForgeHooksClient.onCustomizeBossEventProgress(g,
            Minecraft.m_91087_().m_91268_(), bar, x, y, step);
    // A cancelled event is kept in bossBarTaken, and the event's increment replaces step whether
    // or not it was cancelled.
    bossBarTaken = asked.isCanceled();
    return asked.getIncrement();
  }
}
