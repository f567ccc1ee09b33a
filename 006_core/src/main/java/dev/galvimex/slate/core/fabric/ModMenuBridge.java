package dev.galvimex.slate.core.fabric;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.minecraft.class_437;

/**
 * Resolves ModMenu config screen factories for a mod id, either from the mod's own ModMenu
 * entrypoint or from factories provided by other entrypoints.
 */
final class ModMenuBridge {

  static Optional<Function<class_437, class_437>> factoryFor(String modId) {
    // Scans every ModMenu entrypoint; the first match wins, whether it is the mod's own factory or
    // one provided by another mod.
    for (EntrypointContainer<ModMenuApi> c : FabricLoader.getInstance().getEntrypointContainers("modmenu", ModMenuApi.class)) {
      try {
        ModMenuApi api = c.getEntrypoint();
        if (c.getProvider().getMetadata().getId().equals(modId)) {
          ConfigScreenFactory<?> f = api.getModConfigScreenFactory();
          // A null factory from the mod itself falls through to that same entrypoint's provided
          // map.
          if (f != null) return Optional.of((Function<class_437, class_437>) parent -> f.create(parent));
        }
        Map<String, ConfigScreenFactory<?>> provided = api.getProvidedConfigScreenFactories();
        if (provided != null && provided.containsKey(modId)) {
          ConfigScreenFactory<?> f = provided.get(modId);
          return Optional.of((Function<class_437, class_437>) parent -> f.create(parent));
        }
      } catch (Throwable ignored) {
        // ModMenu API missing or provider error — skip.
      }
    }
    return Optional.empty();
  }

  private ModMenuBridge() {}
}
