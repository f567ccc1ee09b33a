// Stand-in for Minecraft's StringUtil: checks on text the player types.
package net.minecraft.util;

public final class StringUtil {
    private StringUtil() {
    }

    /** Whether chat may hold the character: not the section sign, not a control character, not delete. */
    public static boolean isAllowedChatCharacter(char c) {
        return c != 167 && c >= ' ' && c != 127;
    }
}
