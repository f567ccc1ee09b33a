// Stand-in for Minecraft's SoundEvents: the vanilla sounds the code plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds only these few sounds, each in a direct holder that no registry knows, whereas the game
 * registers every sound in its sound-event registry.
 */
public final class SoundEvents {
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = register("ui.button.click");
    public static final Holder<SoundEvent> NOTE_BLOCK_CHIME = register("block.note_block.chime");
    public static final Holder<SoundEvent> NOTE_BLOCK_BIT = register("block.note_block.bit");
    public static final Holder<SoundEvent> NOTE_BLOCK_HARP = register("block.note_block.harp");
    public static final Holder<SoundEvent> NOTE_BLOCK_BELL = register("block.note_block.bell");
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = register("block.note_block.pling");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = register("entity.experience_orb.pickup").value();
    public static final SoundEvent ITEM_PICKUP = register("entity.item.pickup").value();
    public static final SoundEvent PLAYER_LEVELUP = register("entity.player.levelup").value();
    public static final SoundEvent UI_TOAST_IN = register("ui.toast.in").value();
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = register("ui.toast.challenge_complete").value();

    private SoundEvents() {
    }

    private static Holder<SoundEvent> register(String name) {
        return Holder.direct(SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(name)));
    }
}
