package dev.galvimex.slate.core.map;

import dev.galvimex.slate.core.gfx.Icon;

import java.util.UUID;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * One place a module shows on the map mods.
 *
 * @param id        stable id, unique among all points
 * @param group     the group it is shown and hidden with, e.g. "team"
 * @param label     its name on the map
 * @param dimension the dimension id, e.g. "minecraft:overworld"
 * @param x         block x
 * @param y         block y
 * @param z         block z
 * @param rgb       its colour, 0xRRGGBB
 * @param icon      its mark
 * @param owner     the player it belongs to, or null when it is nobody's
 */
public record MapPoint(
        String id,
        String group,
        Component label,
        String dimension,
        double x,
        double y,
        double z,
        int rgb,
        Icon icon,
        @Nullable UUID owner) {}
