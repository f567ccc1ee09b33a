// Stand-in for Minecraft's DefaultPlayerSkin: the eighteen built-in skins, one picked from a player's id.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private static final List<PlayerSkin> DEFAULT_SKINS = new ArrayList<>();

    static {
        for (PlayerSkin.Model model : new PlayerSkin.Model[] {PlayerSkin.Model.SLIM, PlayerSkin.Model.WIDE}) {
            String folder = model == PlayerSkin.Model.SLIM ? "slim" : "wide";
            for (String name : new String[] {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"}) {
                DEFAULT_SKINS.add(new PlayerSkin(
                        ResourceLocation.withDefaultNamespace("textures/entity/player/" + folder + "/" + name + ".png"),
                        null, null, null, model, true));
            }
        }
    }

    public static PlayerSkin get(UUID uuid) {
        return DEFAULT_SKINS.get(Math.floorMod(uuid.hashCode(), DEFAULT_SKINS.size()));
    }

    public static PlayerSkin get(GameProfile profile) {
        return get(profile.getId());
    }
}
