// Stand-in for modlauncher's IEnvironment: the launch's properties (the launch target and the like), read by key.
package cpw.mods.modlauncher.api;

import java.util.Optional;
import java.util.function.Supplier;

public interface IEnvironment {
    <T> Optional<T> getProperty(TypesafeMap.Key<T> key);

    /** The keys of the properties the launcher sets. */
    final class Keys {
        /** The launch target's name: forgeclient, forgeserver and the like. */
        public static final Supplier<TypesafeMap.Key<String>> LAUNCHTARGET = keyOf("launchtarget");

        private Keys() {
        }

        private static Supplier<TypesafeMap.Key<String>> keyOf(String name) {
            TypesafeMap.Key<String> key = new TypesafeMap.Key<>(name, String.class);
            return () -> key;
        }
    }
}
