package dev.galvimex.slate.quests.neoforge;

import dev.galvimex.slate.core.module.Modules;
import dev.galvimex.slate.quests.SlateQuests;
import dev.galvimex.slate.quests.server.Carried;
import dev.galvimex.slate.quests.server.QuestCommands;
import dev.galvimex.slate.quests.server.QuestEvents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * NeoForge entry point for the quests module. It registers the commands, the carried-item reader
 * and the block-place hook with the NeoForge bus. All chapter logic stays in the common module.
 */
@Mod("slate_quests")
public final class SlateQuestsNeoForge {

    /**
     * Order matters: the reader and the placement mode are set before any place event can reach
     * QuestEvents.
     */
    public SlateQuestsNeoForge(IEventBus modBus, ModContainer container) {
        Modules.register(SlateQuests.MODULE);

        // /quests and its operator actions.
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, e -> QuestCommands.register(e.getDispatcher()));

        // read carried fluid/energy from real NeoForge capabilities.
        Carried.install(new NeoForgeCarried());

        // placements are reported by the loader event below.
        QuestEvents.placesByLoader(true);

        // gameplay (lowest priority, cancelled placements are skipped, so other mods run first).
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, BlockEvent.EntityPlaceEvent.class, e -> {
            // Only server players count, so fake or non-player placers never advance quests.
            Entity entity = e.getEntity();
            if (entity instanceof ServerPlayer player) {
                QuestEvents.placed(player, e.getPlacedBlock());
            }
        });
    }
}
