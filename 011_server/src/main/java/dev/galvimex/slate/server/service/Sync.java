package dev.galvimex.slate.server.service;

import dev.galvimex.slate.core.perm.Perms;
import dev.galvimex.slate.server.Nodes;
import dev.galvimex.slate.server.model.Hello;
import dev.galvimex.slate.server.model.Home;
import dev.galvimex.slate.server.model.OnlinePlayer;
import dev.galvimex.slate.server.model.PlayerRecord;
import dev.galvimex.slate.server.model.Punishment;
import dev.galvimex.slate.server.model.Role;
import dev.galvimex.slate.server.model.SelfState;
import dev.galvimex.slate.server.model.ServerRules;
import dev.galvimex.slate.server.model.TeleportRequest;
import dev.galvimex.slate.server.model.Warp;
import dev.galvimex.slate.server.model.WarpList;
import dev.galvimex.slate.server.net.ServerNet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/**
 * Sends the server-side state snapshots to connected clients.
 *
 * <p>Changes are <b>coalesced</b>: {@link #mark} records what a session's snapshot needs and
 * {@link #flush} sends each marked snapshot once, so a burst of edits becomes one resend.
 *
 * <p><b>Join order.</b> {@link #joined(Session)} marks every snapshot in
 * {@code [hello, self, warps, requests, online, mail]} and flushes immediately, so a joining player
 * receives snapshots in that order.
 */
final class Sync {
  /** Send order of the snapshot kinds. */
  private static final List<String> ORDER
      = List.of("hello", "self", "warps", "requests", "online", "mail");

  private static final String NAMED_WARP = "slate_server.warp.to.";
  private static final String NAMED_KIT = "slate_server.kit.use.";

  private final ServerService service;
  /** Pending snapshot kinds per player. */
  private final Map<UUID, Set<String>> dirty = new HashMap<>();

  /** Snapshots sent so far. */
  int sent;

  Sync(ServerService service) {
    this.service = service;
  }

  // <editor-fold desc="marking">

  /** Wants fresh snapshots of {@code kinds} sent to {@code player} at the next {@link #flush()}. */
  void mark(UUID player, String... kinds) {
    // Players without a session get no marks, so dirty only holds ids that were online when
    // marked.
    if (!this.service.sessions.containsKey(player)) return;
    Set<String> set = this.dirty.computeIfAbsent(player, _p -> new HashSet<>());
    for (String kind : kinds) set.add(kind);
  }

  /** Marks {@code kinds} for every online player. */
  void markAll(String... kinds) {
    for (UUID id : this.service.sessions.keySet()) this.mark(id, kinds);
  }

  /** Drops a player's pending marks. */
  void forget(UUID player) {this.dirty.remove(player);}

  /** Whether {@code player}'s pending marks include {@code kind}. */
  boolean marked(UUID player, String kind) {
    Set<String> set = this.dirty.get(player);
    return set != null && set.contains(kind);
  }

  // </editor-fold>

  // <editor-fold desc="flush">

  /** Marks a whole snapshot set and sends it immediately, in canonical {@link #ORDER order}. */
  void joined(Session session) {
    // Marks add to any pending set, so earlier marks for this player go out in this same flush.
    this.mark(session.id, ORDER.toArray(new String[0]));
    this.flush(session);
  }

  /**
   * Sends every marked snapshot. Marks held for a player without a session are dropped.
   */
  void flush() {
    if (this.dirty.isEmpty()) return;
    // Iterates over a copy because the loop removes entries from dirty, and flush(Session) removes
    // each visited key too.
    for (UUID id : new ArrayList<>(this.dirty.keySet())) {
      Session session = this.service.sessions.get(id);
      if (session == null) {
        this.dirty.remove(id);
        continue;
      }
      this.flush(session);
    }
  }

  /** Sends {@code session}'s marked snapshots in send order and clears its marks. */
  private void flush(Session session) {
    // Removing before sending means a mark added while building a snapshot waits for the next
    // flush instead of being lost or sent twice.
    Set<String> kinds = this.dirty.remove(session.id);
    if (kinds == null || kinds.isEmpty()) return;
    class_3222 player = session.player;
    // Marks were already removed above, so a player who is not live, has no player entity or lacks
    // the channel loses them; they are not retried on a later flush.
    if (!this.service.live || player == null || !ServerNet.has(player)) return;
    Actor actor = session.actor();
    for (String kind : ORDER) {
      if (!kinds.contains(kind)) continue;
      // Any kind not named here, including a stray unknown kind, builds the mail snapshot, but
      // only kinds in ORDER reach this switch.
      Object value = switch (kind) {
        case "hello" -> this.hello(actor);
        case "self" -> this.self(session);
        case "warps" -> this.warps(actor);
        case "requests" -> this.service.requests.view(session.id);
        case "online" -> this.online(actor);
        default -> mail(session.record);
      };
      ServerNet.send(player, ServerNet.State.of(kind, value));
      this.sent++;
    }
  }

  // </editor-fold>

  // <editor-fold desc="snapshot builders">

  /**
   * The {@code hello} snapshot: features, what the actor may, numeric limits, roles, rules,
   * links, featured rankings, and maintenance. Only non-numeric nodes of this module are listed,
   * leaving out the per-warp and per-kit nodes.
   */
  Hello hello(Actor actor) {
    ServerRules rules = this.service.rules();
    Hello hello = new Hello();
    hello.features = rules.features();
    // This adds to the list returned by rules.features(), so that list must be one the caller may
    // change.
    if (Thirst.present()) hello.features.add("thirst");

    for (Perms.Node node : Perms.declared()) {
      // Numeric nodes are sent through numbers below instead of may.
      if (node.number() || !node.module().equals("slate_server")) continue;
      // Per-warp and per-kit nodes are left out here; warp visibility is decided in the warps
      // snapshot instead.
      if (node.id().startsWith(NAMED_WARP) || node.id().startsWith(NAMED_KIT)) continue;
      if (this.service.may(actor, node)) hello.may.add(node.id());
    }

    // Each limit is the actor's node value, with the rule value passed as the fallback.
    hello.numbers.put(Nodes.HOMES_MAX.id(), this.service.limit(actor, Nodes.HOMES_MAX, rules.maxHomes));
    hello.numbers.put(Nodes.TP_WARMUP.id(), this.service.limit(actor, Nodes.TP_WARMUP, rules.warmupSeconds));
    hello.numbers.put(Nodes.TP_COOLDOWN.id(), this.service.limit(actor, Nodes.TP_COOLDOWN, rules.cooldownSeconds));
    hello.numbers.put(Nodes.RTP_COOLDOWN.id(), this.service.limit(actor, Nodes.RTP_COOLDOWN, rules.randomCooldownSeconds));

    // The console gets no roles.
    if (!actor.console())
      for (Role role : this.service.perms.held(actor.id(), actor.level()))
        hello.roles.add(new Role.Tag(role));

    // Rule lists are copied so the snapshot does not share lists with the live rules.
    hello.rules = new ArrayList<>(rules.rules);
    hello.links = new ArrayList<>(rules.links);
    hello.featuredRankings = new ArrayList<>(rules.featuredRankings);
    hello.maintenance = rules.maintenance;
    return hello;
  }

  /** The {@code self} snapshot from the player's record. */
  SelfState self(Session session) {
    ServerRules rules = this.service.rules();
    PlayerRecord rec = session.record;
    Actor actor = session.actor();
    long now = this.service.now();

    SelfState st = new SelfState();
    st.nick = rec.nick;
    st.homes = new ArrayList<>(rec.homes);

    // A back point set by death also needs the back-to-death rule and permission.
    if (rules.back && rec.back != null && (!rec.backIsDeath || rules.backToDeath && this.service.may(actor, Nodes.BACK_DEATH))) {
      st.back = rec.back;
      st.backIsDeath = rec.backIsDeath;
    }
    if (rules.deathPlace && rec.death != null) {
      st.death = rec.death;
      st.deathAt = rec.deathAt;
    }

    st.afk = session.afk;
    st.vanished = rec.vanished;
    st.god = rec.god;
    st.fly = rec.fly;
    st.frozen = rec.active(Punishment.Kind.FREEZE, now) != null;
    // 0 when not muted, -1 for a mute without expiry.
    Punishment mute = rec.active(Punishment.Kind.MUTE, now);
    // A stored expiresAt of 0 means the mute never ends; mutedUntil uses -1 for that so 0 can mean
    // not muted.
    st.mutedUntil = mute == null ? 0 : mute.expiresAt == 0 ? -1 : mute.expiresAt;
    st.acceptsRequests = rec.acceptsRequests;
    st.statsHidden = rec.statsHidden;
    st.unreadMail = rec.unreadMail();

    // Only cooldowns still running.
    for (String key : new String[] {"tp", "rtp"}) {
      // Entries whose time has passed are kept in the record but not sent; e.g. now 1000 and until
      // 900 leaves "tp" out.
      Long until = rec.cooldowns.get(key);
      if (until != null && until > now) st.cooldowns.put(key, until);
    }

    Teleports.Pending pending = session.pending;
    if (pending != null) {
      st.pending = pending.label;
      st.pendingAt = pending.at;
    }

    st.kits = this.service.people.kitViews(session);
    return st;
  }

  /** The {@code warps} snapshot: the warps the actor may see plus the spawn. */
  WarpList warps(Actor actor) {
    ServerRules rules = this.service.rules();
    WarpList out = new WarpList();
    if (rules.warps && (this.service.may(actor, Nodes.WARP_USE) || this.service.may(actor, Nodes.WARP_SET))) {
      // Holders of WARP_SET see every warp, restricted or not; others see unrestricted warps and
      // restricted ones whose named node they hold.
      boolean all = this.service.may(actor, Nodes.WARP_SET);
      for (Warp w : this.service.store.warps())
        if (all || !w.restricted || this.service.mayNamed(actor, w.node())) out.warps.add(w);
    }
    // Spawn is null when the spawn rule is off, whatever the warp rule says.
    out.spawn = rules.spawn ? this.service.travel.spawn() : null;
    return out;
  }

  /** The {@code online} snapshot, leaving out players the viewer cannot see. */
  OnlinePlayer[] online(Actor viewer) {
    List<OnlinePlayer> out = new ArrayList<>(this.service.sessions.size());
    for (Session other : this.service.sessions.values()) {
      // The viewer's own session is listed too when visible, since it is not skipped.
      if (!this.service.visible(viewer, other)) continue;
      OnlinePlayer entry = new OnlinePlayer();
      entry.id = other.id;
      entry.name = other.name;
      entry.nick = other.record.nick;
      entry.role = this.tag(other);
      entry.afk = other.afk;
      entry.vanished = other.record.vanished;
      entry.acceptsRequests = other.record.acceptsRequests;
      entry.joinedAt = other.joinedAt;
      out.add(entry);
    }
    return out.toArray(new OnlinePlayer[0]);
  }

  /** The role tag for {@code session}: its first held role, or {@code null}. */
  @Nullable
  Role.Tag tag(Session session) {return tag(this.service.perms.held(session.id, session.actor().level()));}

  /** The tag a role list renders as. */
  @Nullable
  static Role.Tag tag(List<Role> held) {
    if (held.isEmpty()) return null;
    // Only the first held role counts, so the order of held decides which role shows.
    Role top = held.get(0);
    // An "everyone" role without a prefix gets no tag.
    return top.everyone && top.prefix.isEmpty() ? null : new Role.Tag(top);
  }

  /** The mail snapshot, in reverse of the record's order. */
  static PlayerRecord.Mail[] mail(PlayerRecord rec) {
    PlayerRecord.Mail[] out = new PlayerRecord.Mail[rec.mail.size()];
    // Index i takes element size-1-i; with mail [a, b, c] the result is [c, b, a].
    for (int i = 0; i < out.length; i++) out[i] = rec.mail.get(out.length - 1 - i);
    return out;
  }

  /** A copy of a home with its own copy of the place. */
  static Home copy(Home home) {
    Home copy = new Home();
    copy.name = home.name;
    // The place is copied so edits to the copy do not change the original home.
    copy.place = home.place.copy();
    copy.icon = home.icon;
    copy.color = home.color;
    copy.createdAt = home.createdAt;
    return copy;
  }

  /** The teleport requests view for {@code viewer}. */
  TeleportRequest[] requests(UUID viewer) {return this.service.requests.view(viewer);}

  // </editor-fold>
}
