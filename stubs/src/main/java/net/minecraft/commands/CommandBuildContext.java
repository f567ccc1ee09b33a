// Stand-in for Minecraft's CommandBuildContext: what command arguments look registries up in while the command
// tree is built; the callers only pass it on.
package net.minecraft.commands;

public class CommandBuildContext {
}
