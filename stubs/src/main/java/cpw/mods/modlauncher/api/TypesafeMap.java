// Stand-in for modlauncher's TypesafeMap: here only its typed key, by which the environment's properties are read.
package cpw.mods.modlauncher.api;

public final class TypesafeMap {
    private TypesafeMap() {
    }

    /** A property's name, typed by the value it holds. */
    public record Key<T>(String name, Class<T> type) {
    }
}
