// Stand-in for Forge's FMLEnvironment: which side the game runs as; the stand-in game starts as a client.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;
}
