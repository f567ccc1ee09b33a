package dev.galvimex.slate.menu.client.loading.scene;

import org.jetbrains.annotations.Nullable;

/** Where the start-up scenes read their pictures from, by name, before the game's resources are up. */
public interface Assets {

    /** The file's bytes, or null where there is no such file. */
    @Nullable
    byte[] read(String name);
}
