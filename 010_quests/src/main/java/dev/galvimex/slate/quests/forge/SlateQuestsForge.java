/*
 * Wires the quest engine into Forge at mod construction: it registers the quest module with the
 * core module registry, attaches command registration to the game event bus, installs the
 * capability-based carried-item reader, and forwards block placements to the quest event handler.
 */
package dev.galvimex.slate.quests.forge;

import dev.galvimex.slate.core.module.Modules;
import dev.galvimex.slate.quests.SlateQuests;
import dev.galvimex.slate.quests.server.Carried;
import dev.galvimex.slate.quests.server.QuestCommands;
import dev.galvimex.slate.quests.server.QuestEvents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Forge entry for the quest engine.
 */
@Mod("slate_quests")
public final class SlateQuestsForge {

    public SlateQuestsForge() {
        FMLJavaModLoadingContext.get().getModEventBus();
        Modules.register(SlateQuests.MODULE);
        // The false argument means events cancelled by an earlier listener are not delivered;
        // command registration is attached to the game bus, where Forge posts this event.
        MinecraftForge.EVENT_BUS.addListener(
            EventPriority.NORMAL, false, RegisterCommandsEvent.class,
            e -> QuestCommands.register(e.getDispatcher()));

        // ── Fluids & energy ──────────────────────────────────────────────────
        // Carried items are read through Forge's capability system.
        Carried.install(new ForgeCarried());

        // ── Placement ────────────────────────────────────────────────────────
        // On Forge, placements are reported through BlockEvent.EntityPlaceEvent;
        // only server players count.
        QuestEvents.placesByLoader(true);
        // LOWEST priority plus not receiving cancelled events means a placement vetoed by any
        // other listener never reaches quest progress.
        MinecraftForge.EVENT_BUS.addListener(
            EventPriority.LOWEST, false,
            BlockEvent.EntityPlaceEvent.class,
            e -> {
                Entity entity = e.getEntity();
                if (entity instanceof ServerPlayer player) {
                    // The placed block's state is passed through unchanged.
                    QuestEvents.placed(player, e.getPlacedBlock());
                }
            });
    }
}
