// Stand-in for Minecraft's ClientboundCommandsPacket: the command tree the player may use, for the client's copy.
package net.minecraft.network.protocol.game;

import com.mojang.brigadier.tree.RootCommandNode;

import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.protocol.Packet;

public record ClientboundCommandsPacket(RootCommandNode<SharedSuggestionProvider> root) implements Packet<Object> {
}
