package dev.galvimex.slate.hud.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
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

import org.jetbrains.annotations.Nullable;

/**
 * Platform hooks for the HUD, with vanilla defaults; a replacement can be installed with {@link #set}.
 */
public class HudPlatform {
    /**
     * Volatile so a platform installed by set is seen by whatever thread renders next.
     */
    private static volatile HudPlatform instance = new HudPlatform();

    // heart kinds returned by heartKind
    public static final int HEARTS_NORMAL = 0;
    public static final int HEARTS_POISONED = 1;
    public static final int HEARTS_WITHERED = 2;
    public static final int HEARTS_FROZEN = 3;
    /**
     * The one negative kind, apart from the non-negative ones; the default heartKind never returns
     * it.
     */
    public static final int HEARTS_FOREIGN = -1;

    /** Set by the last {@link #bossBar} call. */
    protected boolean bossBarTaken;

    public static HudPlatform get() {
        return instance;
    }

    public static void set(HudPlatform platform) {
        instance = platform;
    }

    /**
     * The kind of heart the player shows: poisoned, withered, frozen or normal.
     */
    public int heartKind(Player player) {
        // The checks run in order, so poison wins over wither, and wither over freezing.
        if (player.hasEffect(MobEffects.POISON)) return HEARTS_POISONED;
        if (player.hasEffect(MobEffects.WITHER)) return HEARTS_WITHERED;
        return player.isFullyFrozen() ? HEARTS_FROZEN : HEARTS_NORMAL;
    }

    /**
     * Whether an effect should be shown; the default shows every effect.
     */
    public boolean effectVisible(MobEffectInstance effect) {
        return true;
    }

    /**
     * Draws an effect's icon itself and returns true, or returns false to leave it to the caller; the default draws
     * nothing.
     */
    public boolean effectIcon(MobEffectInstance effect, GuiGraphics g, int x, int y, float alpha) {
        return false;
    }

    /**
     * The item's display name, colored by rarity and italic when custom-named.
     */
    public Component itemName(ItemStack stack) {
        // The hover name is wrapped in a new component so styling it never changes the stack's own
        // name.
        MutableComponent name = Component.empty().append(stack.getHoverName());
        if (stack.getRarity() != Rarity.COMMON) {
            name.withStyle(stack.getRarity().color());
        }
        if (stack.has(DataComponents.CUSTOM_NAME)) {
            name.withStyle(ChatFormatting.ITALIC);
        }
        return name;
    }

    /** The font for the item's name, or null for the default. */
    @Nullable
    public Font itemNameFont(ItemStack stack) {
        return null;
    }

    /**
     * Gives the platform a chance to draw a boss bar itself; returns the row step to use. The default takes nothing
     * and returns {@code step} unchanged.
     */
    public int bossBar(GuiGraphics g, LerpingBossEvent bar, int x, int y, int step) {
        // The flag is reset on every call, so bossBarTaken only reflects the most recent bar; an
        // override that draws the bar itself sets it true.
        bossBarTaken = false;
        return step;
    }

    /** Whether the last {@link #bossBar} call took the bar. */
    public boolean bossBarTaken() {
        return bossBarTaken;
    }
}
