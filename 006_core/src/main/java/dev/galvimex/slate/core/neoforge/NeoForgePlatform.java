/*
 * Answers Slate's platform questions on NeoForge by asking FML each time: the mod list for loaded
 * mods and their metadata, FML paths for the config and game folders, and the FML environment for
 * the physical side and development mode. Nothing is cached, so each call reads FML's current
 * state.
 */
package dev.galvimex.slate.core.neoforge;

import dev.galvimex.slate.core.platform.Loader;
import dev.galvimex.slate.core.platform.ModInfo;
import dev.galvimex.slate.core.platform.SlatePlatform;

import java.net.URI;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.Util;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.language.IModInfo;

/** {@link SlatePlatform} on NeoForge, answered by FML. */
public final class NeoForgePlatform implements SlatePlatform {

  @Override
  public Loader loader() {
    return Loader.NEOFORGE;
  }

  /** NeoForge lists itself among the mods it loads. */
  @Override
  public boolean running() {
    return ModList.get().isLoaded("neoforge");
  }

  @Override
  public boolean isModLoaded(String modId) {
    return ModList.get().isLoaded(modId);
  }

  @Override
  public Optional<ModInfo> modInfo(String modId) {
    // Copies the container's id, display name and version (as text) into Slate's ModInfo; an id
    // with no mod container gives an empty Optional.
    return ModList.get().getModContainerById(modId).map(ModContainer::getModInfo)
        .map((IModInfo m) -> new ModInfo(m.getModId(), m.getDisplayName(), m.getVersion().toString()));
  }

  @Override
  public Path configDir() {
    return FMLPaths.CONFIGDIR.get();
  }

  @Override
  public Path gameDir() {
    return FMLPaths.GAMEDIR.get();
  }

  @Override
  public boolean isDevelopmentEnvironment() {
    return !FMLEnvironment.production;
  }

  @Override
  public boolean isClient() {
    return FMLEnvironment.dist.isClient();
  }

  @Override
  public void openUri(URI uri) {
    Util.getPlatform().openUri(uri);
  }
}
