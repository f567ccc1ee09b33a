/*
 * Answers the api's read and action requests by passing them to the parts of one ServerService:
 * store, travel, teleports, vanish, perms and statistics. Where a player has a live session, it is
 * read first. Otherwise the world store's stored summary and the full player record answer, so
 * offline players get answers too.
 */
package dev.galvimex.slate.server.service;

import dev.galvimex.slate.server.api.ServerApi;
import dev.galvimex.slate.server.model.Home;
import dev.galvimex.slate.server.model.Place;
import dev.galvimex.slate.server.model.PlayerRecord;
import dev.galvimex.slate.server.model.Punishment;
import dev.galvimex.slate.server.model.Role;
import dev.galvimex.slate.server.model.Warp;
import dev.galvimex.slate.server.storage.WorldStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/** What the logic tells the api. Offline reads included — a player's homes are answered without them being online. */
final class Backend implements ServerApi.Backend {

    private final ServerService s;

    Backend(final ServerService s) {
        this.s = s;
    }

    @Override
    public List<Home> homes(final UUID player) {
        // A player with no stored record gets an empty list. Otherwise the caller gets a read-only
        // view of the record's own list, not a copy.
        final PlayerRecord rec = this.s.store.record(player);
        return rec == null ? List.of() : Collections.unmodifiableList(rec.homes);
    }

    @Override
    public List<Warp> warps() {
        return Collections.unmodifiableList(this.s.store.warps());
    }

    @Override
    public @Nullable Warp warp(final String name) {
        return this.s.store.warp(name);
    }

    @Override
    public Place spawn() {
        return this.s.travel.spawn();
    }

    @Override
    public boolean teleport(final class_3222 player, final Place place, final ServerApi.Cause cause) {
        return this.s.teleports.now(player, place, cause);
    }

    @Override
    public boolean afk(final UUID player) {
        // No session means the player is offline, and an offline player never counts as afk.
        final Session s = this.s.session(player);
        return s != null && s.afk;
    }

    @Override
    public boolean vanished(final UUID player) {
        return this.s.vanish.is(player);
    }

    @Override
    public @Nullable Punishment active(final UUID player, final Punishment.Kind kind) {
        final Session s = this.s.session(player);
        // An online player's live record answers directly, against the service clock.
        if (s != null) return s.record.active(kind, this.s.now());

        // Check the stored flags first, so a player with nothing active needs no record read.
        final WorldStore.Known k = this.s.store.known(player);
        final long now = this.s.now();
        // Only MUTE, BAN and FREEZE have stored flags. Any other kind makes the condition false,
        // so it returns null without reading a record.
        if (k == null || !(kind == Punishment.Kind.MUTE ? k.muted(now)
                : kind == Punishment.Kind.BAN ? k.banned(now)
                : kind == Punishment.Kind.FREEZE && k.frozen(now))) return null;
        final PlayerRecord rec = this.s.store.record(player);
        return rec == null ? null : rec.active(kind, now);
    }

    @Override
    public List<Role.Tag> roles(final UUID player) {
        final WorldStore.Known k = this.s.store.known(player);
        final Session s = this.s.session(player);
        // The name fed to the level lookup comes from the session, else the stored summary, else
        // an empty string for an unknown player.
        final String name = s != null ? s.name : k == null ? "" : k.name;

        final List<Role.Tag> out = new ArrayList<>();
        // perms.held lists only roles the player holds directly, so inherited roles get no tag
        // here.
        for (final Role role : this.s.perms.held(player, this.s.levelOf(player, name))) {
            out.add(new Role.Tag(role));
        }
        return out;
    }

    @Override
    public @Nullable String nick(final UUID player) {
        final Session s = this.s.session(player);
        final String nick = s != null ? s.record.nick : (this.s.store.known(player) == null
                ? "" : this.s.store.known(player).nick);
        // A stored nick that is null or empty both come out as null, meaning no nickname.
        return nick == null || nick.isEmpty() ? null : nick;
    }

    @Override
    public long extra(final UUID player, final String key) {
        return this.s.statistics.value(player, key);
    }

    @Override
    public void audit(final @Nullable class_3222 actor, final String action,
                      final @Nullable UUID target, final String targetName, final String detail) {
        // A call with no player is audited as the console named "Server".
        this.s.audit(actor == null ? Actor.console("Server") : Actor.of(actor), action, target, targetName, detail);
    }
}
