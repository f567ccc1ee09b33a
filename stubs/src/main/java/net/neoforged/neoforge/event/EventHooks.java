// Stand-in for NeoForge's EventHooks: the hooks that post NeoForge's game events.
package net.neoforged.neoforge.event;

import net.minecraft.client.gui.Gui;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerHeartTypeEvent;

public class EventHooks {
    public static Gui.HeartType firePlayerHeartTypeEvent(Player player, Gui.HeartType type) {
        return NeoForge.EVENT_BUS.post(new PlayerHeartTypeEvent(player, type)).getType();
    }
}
