/*
 * Implements the HUD's platform hooks on NeoForge by handing each query to the loader's client
 * extensions or event hooks. Effect visibility and icon drawing go through the effect's client
 * extensions, while item names are styled here and then passed through the stack's highlight tip.
 * Heart state is chosen from the player's effects, offered to the heart-type event, then turned
 * into a small code. Boss bar drawing asks the loader's progress event for the step and stores
 * whether it was canceled in bossBarTaken, so that field describes the bar handled by the latest
 * bossBar call.
 */
package dev.galvimex.slate.hud.neoforge;

import dev.galvimex.slate.hud.client.HudPlatform;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.IClientMobEffectExtensions;
import net.neoforged.neoforge.event.EventHooks;

import org.jetbrains.annotations.Nullable;

/** NeoForge binding of {@link HudPlatform}. */
final class NeoForgeHudPlatform extends HudPlatform {
    @Override
    public boolean effectVisible(MobEffectInstance effect) {
        return IClientMobEffectExtensions.of(effect).isVisibleInGui(effect);
    }

    @Override
    public boolean effectIcon(MobEffectInstance effect, GuiGraphics g, int x, int y, float alpha) {
        return IClientMobEffectExtensions.of(effect)
                .renderGuiIcon(effect, Minecraft.getInstance().gui, g, x, y, 0.0F, alpha);
    }

    @Override
    public Component itemName(ItemStack stack) {
        MutableComponent name = Component.empty().append(stack.getHoverName());
        // Common rarity keeps the plain name; any other rarity adds its style modifier.
        if (stack.getRarity() != Rarity.COMMON) name.withStyle(stack.getRarity().getStyleModifier());
        // A custom-named stack is italicized on top of any rarity style.
        if (stack.has(DataComponents.CUSTOM_NAME)) name.withStyle(ChatFormatting.ITALIC);
        return stack.getHighlightTip(name);
    }

    @Override
    public @Nullable Font itemNameFont(ItemStack stack) {
        // A null result means the item supplies no font for its selected-name display.
        return IClientItemExtensions.of(stack).getFont(stack, IClientItemExtensions.FontContext.SELECTED_ITEM_NAME);
    }

    @Override
    public int heartKind(Player player) {
        // Checks run in order, so a player both poisoned and withered gets POISIONED.
        Gui.HeartType type = player.hasEffect(MobEffects.POISON) ? Gui.HeartType.POISIONED
                : player.hasEffect(MobEffects.WITHER) ? Gui.HeartType.WITHERED
                : player.isFullyFrozen() ? Gui.HeartType.FROZEN
                : Gui.HeartType.NORMAL;
        // Listeners may swap the type, so the mapping below applies to the event's result.
        type = EventHooks.firePlayerHeartTypeEvent(player, type);
        // Codes run 0 to 3 for normal, poisoned, withered and frozen.
        if (type == Gui.HeartType.NORMAL) return 0;
        if (type == Gui.HeartType.POISIONED) return 1;
        if (type == Gui.HeartType.WITHERED) return 2;
        if (type == Gui.HeartType.FROZEN) return 3;
        return -1; // heart type not known to this HUD
    }

    @Override
    public int bossBar(GuiGraphics g, LerpingBossEvent bar, int x, int y, int step) {
        var asked = ClientHooks.onCustomizeBossEventProgress(g, Minecraft.getInstance().getWindow(), bar, x, y, step);
        // Overwritten on every call, so a cancel for one bar never carries over to the next.
        bossBarTaken = asked.isCanceled();
        // Returns the step, which listeners may have changed from the one passed in.
        return asked.getIncrement();
    }
}
