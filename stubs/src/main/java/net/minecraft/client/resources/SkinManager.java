// Stand-in for Minecraft's SkinManager: no skin textures are downloaded in the stand-in game, so a
// profile's skin is the default one for its id.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import java.util.function.Supplier;

public class SkinManager {
    public Supplier<PlayerSkin> lookupInsecure(GameProfile profile) {
        PlayerSkin skin = DefaultPlayerSkin.get(profile);
        return () -> skin;
    }
}
