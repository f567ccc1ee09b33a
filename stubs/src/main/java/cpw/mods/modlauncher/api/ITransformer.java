// Stand-in for modlauncher's ITransformer: a class transformer a transformation service hands the launcher.
package cpw.mods.modlauncher.api;

public interface ITransformer<T> {
}
