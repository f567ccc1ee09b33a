// Stand-in for Minecraft's NarratedElementType: the parts of a narration.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE,
    POSITION,
    HINT,
    USAGE
}
