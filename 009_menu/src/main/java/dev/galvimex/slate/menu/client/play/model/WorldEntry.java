package dev.galvimex.slate.menu.client.play.model;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.storage.LevelSummary;

/** One world of the play screen's list: the game's summary of it, and what the list adds to it. */
public final class WorldEntry {

    /** The game's summary of the world. */
    public final LevelSummary summary;
    /** Whether the world is pinned to the top of the list. */
    public boolean favorite;
    /** The user's tags for the world. */
    public List<String> tags = new ArrayList<>();
    /** The world folder's size in bytes; 0 until measured. */
    public long size;

    /**
     * Only the summary is fixed here. favorite, tags and size start as false, empty and 0, and
     * stay so until set through the public fields.
     */
    public WorldEntry(LevelSummary summary) {
        this.summary = summary;
    }
}
