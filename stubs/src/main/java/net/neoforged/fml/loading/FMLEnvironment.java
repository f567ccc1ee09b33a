// Stand-in for NeoForge's FMLEnvironment: which side the game runs as; the stand-in game starts as a client.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;
}
