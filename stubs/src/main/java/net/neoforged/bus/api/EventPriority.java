// Stand-in for NeoForge's EventPriority: the order listeners of one event are called in, highest first.
package net.neoforged.bus.api;

public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
