package dev.galvimex.slate.config;

import dev.galvimex.slate.config.doc.FileDocument;
import dev.galvimex.slate.config.mods.ModFacts;

import java.util.List;
import java.util.Optional;

/**
 * What slate_config asks of the mod loader it runs on. The loader's glue provides one through
 * {@code META-INF/services}; {@link SlateConfig#platform()} finds it.
 */
public interface ConfigPlatform {

  /** The loader's own config files of a mod, as documents; empty when the loader keeps none. */
  List<FileDocument> nativeConfigs(String modId);

  /** The loader's own config file with this file name, if there is one. */
  Optional<FileDocument> nativeConfig(String fileName);

  /** What the loader knows about the loaded mods: libraries, nested mods and hard dependencies. */
  ModFacts modFacts();
}
