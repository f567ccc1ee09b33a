// Stand-in for Forge's FMLEnvironment: which side the game runs as; the stand-in game starts as a client.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;

    /** Whether the game runs from a released install, not a development workspace; the system property
     *  fabric.development, which the stand-in's loader registry reads, says the latter. */
    public static boolean production = !Boolean.getBoolean("fabric.development");
}
