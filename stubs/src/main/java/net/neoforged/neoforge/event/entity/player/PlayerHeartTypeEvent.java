// Stand-in for NeoForge's PlayerHeartTypeEvent: which kind of hearts the player's health shows; listeners may change it.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.client.gui.Gui;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

public class PlayerHeartTypeEvent extends Event {
    private final Player player;
    private Gui.HeartType type;

    public PlayerHeartTypeEvent(Player player, Gui.HeartType type) {
        this.player = player;
        this.type = type;
    }

    public Player getEntity() {
        return this.player;
    }

    public Gui.HeartType getType() {
        return this.type;
    }

    public void setType(Gui.HeartType type) {
        this.type = type;
    }
}
