// Stand-in for EMI's EmiPersistentData: the favourites, kept in config/emi.json.
package dev.emi.emi.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.emi.emi.api.stack.serializer.EmiIngredientSerializer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public class EmiPersistentData {
    public static void save() {
        JsonObject out = new JsonObject();
        JsonArray favorites = new JsonArray();
        for (EmiFavorite f : EmiFavorites.favorites) {
            if (f instanceof EmiFavorite.Synthetic) continue;
            JsonObject o = new JsonObject();
            o.add("stack", EmiIngredientSerializer.getSerialized(f.getStack()));
            if (f.getRecipe() != null && f.getRecipe().getId() != null) o.addProperty("recipe", f.getRecipe().getId().toString());
            favorites.add(o);
        }
        out.add("favorites", favorites);
        Path file = FabricLoader.getInstance().getConfigDir().resolve("emi.json");
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, out.toString());
        } catch (IOException e) {
            EmiLog.error("Failed to write persistent data", e);
        }
    }
}
