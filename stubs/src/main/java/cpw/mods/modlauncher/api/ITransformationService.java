// Stand-in for modlauncher's ITransformationService: a service found through META-INF/services that the launcher
// names, initialises and loads before the game's classes, and asks for its class transformers.
package cpw.mods.modlauncher.api;

import java.util.List;
import java.util.Set;

public interface ITransformationService {
    String name();

    void initialize(IEnvironment environment);

    /**
     * Declares no IncompatibleEnvironmentException, unlike modlauncher's onLoad.
     */
    void onLoad(IEnvironment env, Set<String> otherServices);

    @SuppressWarnings("rawtypes")
    List<ITransformer> transformers();
}
