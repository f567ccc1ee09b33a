// Stand-in for Minecraft's RegistrationInfo: what a registry records about how an entry came in.
// The stand-in game only has built-in entries.
package net.minecraft.core;

/**
 * Carries no fields in this stub; Minecraft's record holds known-pack info and a lifecycle.
 */
public record RegistrationInfo() {
    public static final RegistrationInfo BUILT_IN = new RegistrationInfo();
}
