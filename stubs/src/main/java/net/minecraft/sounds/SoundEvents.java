// Stand-in for Minecraft's SoundEvents: the vanilla sounds the code plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = register("ui.button.click");
    public static final Holder<SoundEvent> NOTE_BLOCK_CHIME = register("block.note_block.chime");
    public static final Holder<SoundEvent> EXPERIENCE_ORB_PICKUP = register("entity.experience_orb.pickup");

    private SoundEvents() {
    }

    private static Holder<SoundEvent> register(String name) {
        return Holder.direct(SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(name)));
    }
}
