package dev.galvimex.slate.quests;

import dev.galvimex.slate.core.config.JsonConfig;

public final class QuestsServerConfig {

    /** Install example chapters. */
    public boolean installExamples = true;

    /** Share quest progress within a team. False = strictly individual. */
    public boolean teamProgress = true;

    /** Merge progress into the team when a player joins it. */
    public boolean mergeOnJoin = true;

    /** Let a player who leaves the team keep the progress made while in it. */
    public boolean keepOnLeave = true;

    /* ---- announcements ---- */
    public boolean announceTeamQuests = true;
    public boolean announceAdvancementQuests = true;

    /* ---- quests ---- */
    public int editorPermissionLevel = 2; // permission level needed to edit the book
    public boolean ownerMayEdit = true;
    /** Server ticks between progress checks. */
    public int checkIntervalTicks = 20;

    /* ---- field defaults ---- */
    public int defaultTeamXp = 10;

    /* ---- FTB Quests migration ---- */
    /** Read FTB Quests' book alongside our own. */
    public boolean ftbConvert = true;
    /** Mirror Slate completions back onto FTB Quests. */
    public boolean ftbProgress = true;
    /** Don't chat-announce FTB-mirrored completions. */
    public boolean ftbQuiet = true;

    /**
     * Loaded lazily on first access, and kept separate from the client file under its own name.
     */
    private static JsonConfig<QuestsServerConfig> file;

    public static synchronized JsonConfig<QuestsServerConfig> file() {
        // Synchronized lazy creation keeps a single shared config object per process.
        if (file == null) file = JsonConfig.of("quests-server", QuestsServerConfig.class, QuestsServerConfig::new);
        return file;
    }

    public static QuestsServerConfig get() { return file().get(); }
    /**
     * Re-reads the file into the shared instance, so later get() calls see the new values.
     */
    public static void reload() { file().load(); }

}
