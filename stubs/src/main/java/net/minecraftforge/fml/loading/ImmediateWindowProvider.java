// Stand-in for FML's ImmediateWindowProvider: a start-up window offered through META-INF/services, known by its name.
package net.minecraftforge.fml.loading;

public interface ImmediateWindowProvider {
    String name();
}
