// Stand-in for Fabric API's TriState: true, false or no answer.
package net.fabricmc.fabric.api.util;

import org.jetbrains.annotations.Nullable;

public enum TriState {
    FALSE, DEFAULT, TRUE;

    public static TriState of(boolean value) {
        return value ? TRUE : FALSE;
    }

    /** TRUE and FALSE as a Boolean, DEFAULT as null. */
    @Nullable
    public Boolean getBoxed() {
        return this == DEFAULT ? null : this == TRUE;
    }

    public boolean get() {
        return this == TRUE;
    }
}
