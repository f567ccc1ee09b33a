package dev.galvimex.slate.teams.server;

import dev.galvimex.slate.teams.SlateTeams;
import dev.galvimex.slate.teams.model.TeamData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1262;
import net.minecraft.class_1264;
import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1707;
import net.minecraft.class_1799;
import net.minecraft.class_2371;
import net.minecraft.class_2487;
import net.minecraft.class_2505;
import net.minecraft.class_2507;
import net.minecraft.class_3222;
import net.minecraft.class_3917;
import net.minecraft.class_747;

import org.jetbrains.annotations.Nullable;

/** Team stashes: vanilla container menus kept in memory while loaded and persisted as vanilla NBT.
 *  Read errors degrade only the stash: it opens empty and the unreadable file is left on disk. */
final class Stashes {
    private static final long SAVE_AFTER_MS = 5_000;

    private final TeamService teams;
    // loaded stashes by team; one inventory may have several open viewers
    private final Map<UUID, Stash> loaded = new HashMap<>();

    private final class Stash extends class_1277 {
        final UUID team;
        boolean dirty;
        long dirtySince;

        /**
         * size is always whole rows, 9 to 54, so open() gets 1 to 6 rows.
         */
        Stash(UUID team, int size) {
            super(size);
            this.team = team;
        }

        @Override
        public boolean method_5443(class_1657 player) {
            TeamData t = teams.store.ofPlayer(player.method_5667());
            // re-resolved on every check: leaving the team or disabling stashes cuts access immediately
            return t != null && t.id.equals(team) && teams.cfg().stash;
        }

        @Override
        public void method_5431() {
            super.method_5431();
            // This override marks the stash dirty on each change, keeping the time of the first
            // unsaved change, so tick() writes within SAVE_AFTER_MS of it however often items
            // move.
            if (!dirty) dirtySince = System.currentTimeMillis();
            dirty = true;
        }
    }

    Stashes(TeamService teams) {
        this.teams = teams;
    }

    void open(class_3222 player, TeamData team) {
        Stash s = stash(team);
        int rows = s.method_5439() / 9;
        player.method_17355(new class_747((id, inv, p) -> new class_1707(menuType(rows), id, inv, s, rows),
                Msg.tr("slate_teams.stash.title", team.name)));
    }

    // Closes the player's menu if it shows this team's stash.
    void closeFor(class_3222 player, TeamData team) {
        Stash s = loaded.get(team.id);
        // Closes only when the open menu shows this exact inventory instance, not just any chest
        // menu.
        if (s != null && player.field_7512 instanceof class_1707 handler && handler.method_7629() == s) {
            player.method_7346();
        }
    }

    // Disband cleanup. With a player (`at`): open stash menus close, the contents are dropped at that
    // player, and the persisted file is deleted. Without one, the data FILE is kept and logged.
    void dissolve(TeamData team, @Nullable class_3222 at) {
        // Live-gated: a disband after shutdown must not delete the persisted file.
        if (!teams.live) return;
        Path file = file(team.id);
        boolean onDisk = file != null && Files.isRegularFile(file);
        // A team whose stash was never loaded and has no file needs no cleanup and no log line.
        if (!loaded.containsKey(team.id) && !onDisk) return; // never opened, never written
        if (at == null) {
            // No player: nothing is dropped; pending changes are saved so the kept file holds what
            // players saw.
            Stash s = loaded.remove(team.id);
            if (s != null && s.dirty) save(s);
            if (onDisk || s != null) {
                SlateTeams.LOGGER.info("[Slate Teams] the stash of the disbanded team {} was kept as {}", team.name, file);
            }
            return;
        }
        Stash s = stash(team); // loads from disk if it was never opened this session
        // Removed before dropping, so a later open() for this id builds a fresh stash instead of
        // reusing the emptied one.
        loaded.remove(team.id);
        // close every open view first: nobody may place items back into an inventory about to be deleted
        for (class_3222 p : teams.server.method_3760().method_14571()) {
            if (p.field_7512 instanceof class_1707 handler && handler.method_7629() == s) {
                p.method_7346();
            }
        }
        // drop the contents at the player's feet (nothing silently vanishes)
        class_1264.method_5452(at.method_37908(), at, s);
        // Without a data dir or saver the file is left untouched.
        if (file != null && teams.saver != null) teams.saver.delete(file);
    }

    void tick() {
        if (loaded.isEmpty()) return;
        long now = System.currentTimeMillis();
        for (Stash s : loaded.values()) {
            if (s.dirty && now - s.dirtySince >= SAVE_AFTER_MS) save(s);
        }
    }

    void saveAll() {
        for (Stash s : loaded.values()) {
            if (s.dirty) save(s);
        }
    }

    // configured size, extended as needed so an existing, larger file's items are never hidden
    private Stash stash(TeamData team) {
        Stash existing = loaded.get(team.id);
        if (existing != null) return existing;

        // Config rows are clamped to 1..6, e.g. 0 gives 9 slots and 8 gives 54.
        int wanted = Math.max(1, Math.min(6, teams.cfg().stashRows)) * 9;
        // A read/parse failure degrades this stash only; the file stays on disk.
        class_2487 tag = null;
        Path file = file(team.id);
        if (file != null && Files.isRegularFile(file)) {
            try {
                tag = class_2507.method_30613(file, class_2505.method_53898());
            } catch (Exception e) {
                SlateTeams.LOGGER.error("[Slate Teams] the stash {} could not be read; it opens empty and the file is left alone until something is put in", file, e);
            }
        }
        // Rounds the stored size up to whole rows, e.g. Size 28 gives 36, capped at 54, never
        // below the configured size.
        int size = Math.max(wanted, tag == null ? 0
                : Math.min(54, (tag.method_10550("Size") + 8) / 9 * 9)); // whole rows, at most 54

        Stash s = new Stash(team.id, size);
        if (tag != null) {
            // Read into a list of the final size, then copied slot by slot into the stash.
            class_2371<class_1799> items = class_2371.method_10213(size, class_1799.field_8037);
            class_1262.method_5429(tag, items, teams.server.method_30611());
            for (int i = 0; i < size; i++) s.method_54454().set(i, items.get(i));
        }
        loaded.put(team.id, s);
        return s;
    }

    private void save(Stash s) {
        // Cleared before the write; with no file or saver the stash stays in memory only and is
        // not retried.
        s.dirty = false;
        Path file = file(s.team);
        if (file == null || teams.saver == null) return;
        class_2487 value = new class_2487();
        // Size is stored so a later smaller stashRows still shows every saved slot.
        value.method_10569("Size", s.method_5439());
        class_1262.method_5426(value, s.method_54454(), teams.server.method_30611());
        teams.saver.write(file, tmp -> class_2507.method_30614(value, tmp));
    }

    @Nullable
    private Path file(UUID team) {
        // Null without a data dir: stashes then live only in memory. Files are named "<team
        // uuid>.nbt".
        return teams.dir == null ? null : teams.dir.resolve("stash").resolve(team + ".nbt");
    }

    private static class_3917<?> menuType(int rows) {
        return switch (rows) {
            case 1 -> class_3917.field_18664;
            case 2 -> class_3917.field_18665;
            case 3 -> class_3917.field_17326;
            case 4 -> class_3917.field_18666;
            case 5 -> class_3917.field_18667;
            // Also covers 6 rows, the largest size stash() produces.
            default -> class_3917.field_17327;
        };
    }
}
