// Stand-in for Minecraft's LerpingBossEvent: a boss bar as the client shows it. The real one eases its
// progress over 100 ms; here the progress set is the progress shown.
package net.minecraft.client.gui.components;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class LerpingBossEvent extends BossEvent {
    public LerpingBossEvent(UUID id, Component name, float progress, BossEvent.BossBarColor color,
                            BossEvent.BossBarOverlay overlay, boolean darkenScreen, boolean bossMusic,
                            boolean createWorldFog) {
        // Flag arguments ignored; Minecraft keeps them.
        super(id, name, color, overlay);
        this.progress = progress;
    }
}
