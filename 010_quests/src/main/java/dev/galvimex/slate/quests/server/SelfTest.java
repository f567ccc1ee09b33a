package dev.galvimex.slate.quests.server;

import dev.galvimex.slate.quests.server.ftb.FtbAuto;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * {@code /slatequests selftest}: runs the module's offline checks (the FTB conversion and
 * progress carry-over of {@link FtbAuto#selfCheck}) and reports how many passed and which failed.
 */
final class SelfTest {

    /** How a run went: the checks that passed, and a line per check that failed. */
    record Report(int passed, List<String> failures) {}

    private SelfTest() {}

    /** The player may be null (a console run); the checks need neither. */
    static Report run(MinecraftServer server, @Nullable ServerPlayer player) {
        int[] passed = {0};
        List<String> failures = FtbAuto.selfCheck(ok -> {
            if (ok) passed[0]++;
        });
        return new Report(passed[0], List.copyOf(failures));
    }
}
