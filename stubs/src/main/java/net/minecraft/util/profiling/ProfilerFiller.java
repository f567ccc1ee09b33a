// Stand-in for Minecraft's ProfilerFiller: a profiler that sections of work report to (nothing in the project reports).
package net.minecraft.util.profiling;

public interface ProfilerFiller {

    /** Starts a named section of work. */
    void push(String name);

    /** Ends the section last started. */
    void pop();
}
