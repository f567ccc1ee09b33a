// Stand-in for NeoForge's TriState: true, false, or no answer (DEFAULT).
package net.neoforged.neoforge.common.util;

public enum TriState {
    TRUE, DEFAULT, FALSE;
}
