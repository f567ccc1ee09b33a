/*
 * Gives the config system its Fabric-side facts by scanning every mod that the Fabric loader
 * reports. modFacts makes one pass and builds three collections: ids that declaresLibrary judges
 * to be libraries, ids of mods nested inside another mod, and each mod's hard dependency ids.
 * nativeConfigs and nativeConfig report no files on this platform.
 */
package dev.galvimex.slate.config.fabric;

import dev.galvimex.slate.config.ConfigPlatform;
import dev.galvimex.slate.config.doc.FileDocument;
import dev.galvimex.slate.config.mods.ModFacts;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.CustomValue;
import net.fabricmc.loader.api.metadata.ModDependency;
import net.fabricmc.loader.api.metadata.ModMetadata;

import org.jetbrains.annotations.Nullable;

/** Fabric {@link ConfigPlatform}, over {@link FabricLoader}. */
public final class FabricConfigPlatform implements ConfigPlatform {

  @Override
  public List<FileDocument> nativeConfigs(String modId) {
    // Returns an empty list for every mod id, so no Fabric-native config files are offered.
    return List.of();
  }

  @Override
  public Optional<FileDocument> nativeConfig(String fileName) {
    // Returns empty for any file name.
    return Optional.empty();
  }

  @Override
  public ModFacts modFacts() {
    var libraries = new HashSet<String>();
    var nested = new HashSet<String>();
    var requires = new HashMap<String, Set<String>>();
    // Every loaded mod gets an entry in requires, even when its set is empty, so a lookup of any
    // loaded id finds a set.
    for (var container : FabricLoader.getInstance().getAllMods()) {
      ModMetadata meta = container.getMetadata();
      if (declaresLibrary(meta)) libraries.add(meta.getId());
      // A mod that has a containing mod counts as nested; only its own id is recorded, not the id
      // of its parent.
      if (container.getContainingMod().isPresent()) nested.add(meta.getId());
      var dependencies = new HashSet<String>();
      for (ModDependency dependency : meta.getDependencies()) {
        // Only DEPENDS entries count; recommends, suggests, conflicts and breaks entries are
        // dropped.
        if (dependency.getKind() == ModDependency.Kind.DEPENDS) {
          dependencies.add(dependency.getModId());
        }
      }
      requires.put(meta.getId(), dependencies);
    }
    return new ModFacts(libraries, nested, requires);
  }

  /**
   * Whether this mod is a library: it carries a Mod Menu {@code library} badge, is marked as
   * {@code modmenu:api} or {@code fabric-loom:generated}, is {@code java}, or is a Fabric loader or
   * Fabric API module.
   */
  private static boolean declaresLibrary(ModMetadata meta) {
    // Wrong types at any level fall through to the id checks instead of throwing: modmenu not
    // being an object, badges not being an array, or a badge not being a string.
    CustomValue modMenu = meta.getCustomValue("modmenu");
    if (modMenu != null && modMenu.getType() == CustomValue.CvType.OBJECT) {
      CustomValue badges = modMenu.getAsObject().get("badges");
      if (badges != null && badges.getType() == CustomValue.CvType.ARRAY) {
        for (CustomValue badge : badges.getAsArray()) {
          if (badge.getType() == CustomValue.CvType.STRING
              && "library".equals(badge.getAsString())) {
            return true;
          }
        }
      }
    }

    String id = meta.getId();
    if (isTrue(meta.getCustomValue("modmenu:api"))
        || isTrue(meta.getCustomValue("fabric-loom:generated"))
        || id.equals("java")) {
      return true;
    }
    // From here only ids that begin with fabric can qualify: fabric-rendering-v1 goes on to the
    // module checks, while examplemod returns false.
    if (!id.startsWith("fabric")) {
      return false;
    }
    Collection<String> provides = meta.getProvides();
    return meta.containsCustomValue("fabric-api:module-lifecycle")
        || id.equals("fabricloader")
        || id.equals("fabric")
        || id.equals("fabric-api")
        || id.equals("fabric-language-kotlin")
        || provides.contains("fabricloader")
        || provides.contains("fabric")
        || provides.contains("fabric-api");
  }

  /**
   * A missing value, a non-boolean value such as the string "true", and false all give false.
   */
  private static boolean isTrue(@Nullable CustomValue value) {
    return value != null && value.getType() == CustomValue.CvType.BOOLEAN && value.getAsBoolean();
  }
}
