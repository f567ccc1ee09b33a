package dev.galvimex.slate.config.neoforge;

import dev.galvimex.slate.config.ConfigPlatform;
import dev.galvimex.slate.config.doc.FileDocument;
import dev.galvimex.slate.config.mods.ModFacts;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.language.IModInfo;

/** NeoForge {@link ConfigPlatform}, over FML's mod list and config folder. */
public final class NeoForgeConfigPlatform implements ConfigPlatform {

  /** NeoForge keeps a mod's own client and common settings as {@code <modId>-client.toml} and {@code <modId>-common.toml}. */
  @Override
  public List<FileDocument> nativeConfigs(String modId) {
    // Client file before common; only names that exist as regular files in the config folder are
    // kept, so a mod with neither gives an empty list.
    return Stream.of(modId + "-client.toml", modId + "-common.toml")
        .map(name -> FMLPaths.CONFIGDIR.get().resolve(name))
        .filter(Files::isRegularFile)
        .map(FileDocument::new)
        .toList();
  }

  @Override
  public Optional<FileDocument> nativeConfig(String fileName) {
    // Resolved against FML's config folder on each call; a missing file or a directory gives
    // empty.
    Path file = FMLPaths.CONFIGDIR.get().resolve(fileName);
    return Files.isRegularFile(file) ? Optional.of(new FileDocument(file)) : Optional.empty();
  }

  /**
   * NeoForge itself is the one library; its mod list does not say which mods came inside another
   * mod's jar, so none counts as nested.
   */
  @Override
  public ModFacts modFacts() {
    var requires = new HashMap<String, Set<String>>();
    // Every loaded mod gets an entry, an empty set when nothing it lists is of type REQUIRED; any
    // other dependency type is dropped.
    for (IModInfo mod : ModList.get().getMods()) {
      // Only required dependencies count, as only Fabric's depends block does.
      requires.put(mod.getModId(), mod.getDependencies().stream()
          .filter(d -> d.getType() == IModInfo.DependencyType.REQUIRED)
          .map(IModInfo.ModVersion::getModId)
          .collect(Collectors.toSet()));
    }
    // NeoForge's own id is the only library, and the nested set is always empty.
    return new ModFacts(Set.of("neoforge"), Set.of(), requires);
  }
}
