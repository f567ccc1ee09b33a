// Stand-in for Minecraft's EntitySelector: a player name or @a / @p / @r / @s / @e, without options.
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    private final String text;

    public EntitySelector(String text) {
        this.text = text;
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> all = new ArrayList<>(source.getServer().getPlayerList().getPlayers());
        switch (this.text) {
            case "@a", "@e" -> {
                return all;
            }
            case "@s" -> {
                return source.getEntity() instanceof ServerPlayer p ? List.of(p) : List.of();
            }
            case "@p" -> {
                var at = source.getPosition();
                return all.stream().min(Comparator.comparingDouble(p -> p.distanceToSqr(at.x, at.y, at.z)))
                        .map(List::of).orElse(List.of());
            }
            case "@r" -> {
                return all.isEmpty() ? List.of() : List.of(all.get(source.getServer().overworld().getRandom().nextInt(all.size())));
            }
            default -> {
                // Other text is looked up only as a player name, so a UUID finds nobody here;
                // Minecraft also finds players by UUID.
                ServerPlayer named = source.getServer().getPlayerList().getPlayerByName(this.text);
                return named == null ? List.of() : List.of(named);
            }
        }
    }
}
