package dev.galvimex.slate.menu.port;

import net.minecraft.world.level.storage.LevelSummary;

/* Which world-list actions are available for a LevelSummary. */
public final class LevelSummaries {
    private LevelSummaries() {
    }

    /**
     * Edit and recreate follow this same flag, so changing it here changes those actions too.
     */
    public static boolean primaryActionActive(LevelSummary s) {
        return !s.m_164916_();
    }

    public static boolean canEdit(LevelSummary s) {
        return !s.m_164916_();          // mirrors primary action
    }

    public static boolean canRecreate(LevelSummary s) {
        return !s.m_164916_();          // mirrors primary action
    }

    /**
     * Deletion is offered whatever state the summary reports.
     */
    public static boolean canDelete(LevelSummary s) {
        return true;                    // always deletable
    }

    public static boolean hasCommands(LevelSummary s) {
        return s.m_78369_();
    }
}
