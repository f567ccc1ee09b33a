// Stand-in for EMI's EmiUtil: small helpers the viewer shares.
package dev.emi.emi;

import java.util.Random;

import net.fabricmc.loader.api.FabricLoader;

public class EmiUtil {
    public static final Random RANDOM = new Random();

    /** The mod's name as its loader knows it, or the namespace itself. */
    public static String getModName(String namespace) {
        return FabricLoader.getInstance().getModContainer(namespace)
                .map(c -> c.getMetadata().getName()).orElse(namespace);
    }
}
