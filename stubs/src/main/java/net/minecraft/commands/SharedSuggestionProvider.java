// Stand-in for Minecraft's SharedSuggestionProvider: the source type of a command tree on either side (the client's
// copy of the server's tree is typed with it).
package net.minecraft.commands;

public interface SharedSuggestionProvider {
}
