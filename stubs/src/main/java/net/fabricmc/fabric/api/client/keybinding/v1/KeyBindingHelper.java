// Stand-in for Fabric API's KeyBindingHelper: keeps the key mappings mods register, for the game's options to list.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;

/** Registers mods' key mappings. */
public final class KeyBindingHelper {
    private static final List<KeyMapping> REGISTERED = new ArrayList<>();

    private KeyBindingHelper() {}

    /** Adds the mapping and returns it. */
    public static synchronized KeyMapping registerKeyBinding(KeyMapping keyBinding) {
        // Duplicates are kept here; Fabric throws when two mappings share a name.
        REGISTERED.add(keyBinding);
        // Registered after the options were made: added to their list as Fabric's mixin does.
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc != null) {
            KeyMapping[] had = mc.options.keyMappings;
            KeyMapping[] all = java.util.Arrays.copyOf(had, had.length + 1);
            all[had.length] = keyBinding;
            mc.options.keyMappings = all;
        }
        return keyBinding;
    }

    /** The stand-in game's hook: every mapping registered so far, in order (Fabric adds them to the options from a mixin). */
    public static synchronized List<KeyMapping> registered() {
        return List.copyOf(REGISTERED);
    }
}
