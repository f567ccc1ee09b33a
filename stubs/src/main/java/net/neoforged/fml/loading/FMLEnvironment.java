// Stand-in for NeoForge's FMLEnvironment: which side the game runs as; the stand-in game starts as a client.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;

    /** Whether the game runs from a released install, not a development workspace; the system property
     *  fabric.development, which the stand-in's loader registry reads, says the latter. */
    public static boolean production = !Boolean.getBoolean("fabric.development");
}
