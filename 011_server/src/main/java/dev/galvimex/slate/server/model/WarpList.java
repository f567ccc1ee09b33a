package dev.galvimex.slate.server.model;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/** Every warp, and the spawn. */
public final class WarpList {

    public List<Warp> warps = new ArrayList<>();
    /** The spawn, if one is set. */
    public @Nullable Place spawn;

    /**
     * Drops null warps before sanitizing the rest; a null spawn stays null because that means none
     * is set.
     */
    public WarpList sanitize() {
        if (warps == null) warps = new ArrayList<>();
        warps.removeIf(w -> w == null);
        for (Warp w : warps) w.sanitize();
        if (spawn != null) spawn.sanitize();
        return this;
    }
}
