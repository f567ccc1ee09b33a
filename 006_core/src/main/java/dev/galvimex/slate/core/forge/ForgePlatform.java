/*
 * Answers the same platform questions on Forge through FML: the mod list for loaded mods and their
 * details, FML's paths for the config and game folders, and FML's environment for the side and
 * production flags. Each call reads these afresh.
 */
package dev.galvimex.slate.core.forge;

import dev.galvimex.slate.core.platform.Loader;
import dev.galvimex.slate.core.platform.ModInfo;
import dev.galvimex.slate.core.platform.SlatePlatform;

import java.net.URI;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.Util;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.forgespi.language.IModInfo;

/** {@link SlatePlatform} on Forge, answered by FML. */
public final class ForgePlatform implements SlatePlatform {

  @Override
  public Loader loader() {
    return Loader.FORGE;
  }

  /** Forge lists itself among the mods it loads. */
  @Override
  public boolean running() {
    return ModList.get().isLoaded("forge");
  }

  @Override
  public boolean isModLoaded(String modId) {
    return ModList.get().isLoaded(modId);
  }

  @Override
  public Optional<ModInfo> modInfo(String modId) {
    // An unknown id gives an empty Optional; the id, display name and the version's string form
    // fill the ModInfo.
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
    // Development is taken as the inverse of FML's production flag.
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
