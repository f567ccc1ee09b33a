// Stand-in for Minecraft's LevelResource: a named place inside a world's save folder.
package net.minecraft.world.level.storage;

public final class LevelResource {
    public static final LevelResource PLAYER_STATS_DIR = new LevelResource("stats");
    public static final LevelResource ROOT = new LevelResource(".");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
