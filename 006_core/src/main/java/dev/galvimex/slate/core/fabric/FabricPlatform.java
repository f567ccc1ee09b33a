/*
 * Answers Slate's loader-neutral platform questions on Fabric by handing each one to the
 * FabricLoader singleton, except opening a URI, which goes to the game's own platform helper.
 * Nothing is cached, so every call asks the loader afresh; config and game folders come straight
 * from it.
 */
package dev.galvimex.slate.core.fabric;

import dev.galvimex.slate.core.platform.Loader;
import dev.galvimex.slate.core.platform.ModInfo;
import dev.galvimex.slate.core.platform.SlatePlatform;

import java.net.URI;
import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.minecraft.Util;

/** {@link SlatePlatform} on Fabric, answered by the Fabric loader. */
public final class FabricPlatform implements SlatePlatform {

  @Override
  public Loader loader() {
    return Loader.FABRIC;
  }

  /** Fabric lists itself among the mods it loads. */
  @Override
  public boolean running() {
    return FabricLoader.getInstance().isModLoaded("fabricloader");
  }

  @Override
  public boolean isModLoaded(String modId) {
    return FabricLoader.getInstance().isModLoaded(modId);
  }

  @Override
  public Optional<ModInfo> modInfo(String modId) {
    // An id the loader does not know gives an empty Optional; the version is the metadata's
    // friendly string, not a parsed version.
    return FabricLoader.getInstance().getModContainer(modId).map(c -> {
      ModMetadata m = c.getMetadata();
      return new ModInfo(m.getId(), m.getName(), m.getVersion().getFriendlyString());
    });
  }

  @Override
  public Path configDir() {
    return FabricLoader.getInstance().getConfigDir();
  }

  @Override
  public Path gameDir() {
    return FabricLoader.getInstance().getGameDir();
  }

  @Override
  public boolean isDevelopmentEnvironment() {
    return FabricLoader.getInstance().isDevelopmentEnvironment();
  }

  @Override
  public boolean isClient() {
    // Only the client environment answers true, so a dedicated server answers false here.
    return FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT;
  }

  @Override
  public void openUri(URI uri) {
    Util.getPlatform().openUri(uri);
  }
}
