package dev.galvimex.slate.quests;

import dev.galvimex.slate.core.config.JsonConfig;

import java.util.ArrayList;
import java.util.List;

/** Client-side quest UI preferences (tracker position/scale/content, toast toggle). */
public final class QuestsConfig {

    /* ---- quest tracker ---- */
    public boolean tracker = true;
    public String trackerAnchor = "TOP_RIGHT";   // corner the tracker is anchored to
    /**
     * Measured from the anchored corner, so positive values always move the tracker inward
     * whichever corner is chosen.
     */
    public int trackerX = 6, trackerY = 40;      // offset from the anchored corner
    public double trackerScale = 1.0;
    public int trackerMax = 4;                   // rows shown at most

    /** Auto-track a quest the moment you start it. Off = nothing tracked until you pin one. */
    public boolean trackerAuto = false;

    /** Pinned entries shown in the tracker. */
    public List<String> pinned = new ArrayList<>();

    /* ---- reward & state feedback ---- */
    public boolean toasts = true;             // quest/chapter-complete toasts
    public boolean chapterBanner = true;      // banner on chapter completion
    public boolean celebrations = true;

    /* ---- sounds ---- */
    public boolean sounds = true;

    /* ---- map ---- */
    public boolean flowingLines = true;

    /** Hover-preview the subtree a gateway opens, the delay before it shows (ms), and whether
     *  zooming heads toward the pointer. */
    public boolean subtreePreview = true;
    /**
     * Milliseconds the pointer must rest on a gateway before its subtree preview appears.
     */
    public int subtreePreviewDelayMs = 220;
    public boolean zoomToPointer = true;

    /** Draw finished cards muted. */
    public boolean dimCompleted = false;

    /** Integration switches. */
    public boolean inventoryButton = true;   // open-book button in the inventory
    public boolean advancements = true;
    public boolean overview = false;
    public boolean turnTallTrees = true;
    public boolean ftbTakeover = true;       // present Slate's UI in place of FTB Quests' own (see FtbTakeover)

    /* ---- the book's memory ---- */
    public String lastChapter = "";                              // reopen where you left off
    public List<String> seenChapters = new ArrayList<>();
    /** Trees left open in the side dock. */
    public List<String> openTrees = new ArrayList<>();

    /**
     * Created on first use and then shared, so every caller reads and saves the same loaded
     * instance.
     */
    private static JsonConfig<QuestsConfig> file;

    /**
     * Synchronized so two threads asking at once cannot each create their own file object.
     */
    public static synchronized JsonConfig<QuestsConfig> file() {
        if (file == null) file = JsonConfig.of("quests", QuestsConfig.class, QuestsConfig::new);
        return file;
    }

    /**
     * Returns the shared live instance; edits to its fields reach disk only through save().
     */
    public static QuestsConfig get() { return file().get(); }
    public static void save() { file().save(); }

}
