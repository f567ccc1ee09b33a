package dev.galvimex.slate.server.service;

import com.mojang.authlib.GameProfile;

import dev.galvimex.slate.core.perm.Perms;
import dev.galvimex.slate.server.Nodes;
import dev.galvimex.slate.server.SlateServer;
import dev.galvimex.slate.server.api.ServerApi;
import dev.galvimex.slate.server.model.Place;
import dev.galvimex.slate.server.model.PlayerRecord;
import dev.galvimex.slate.server.model.Punishment;
import dev.galvimex.slate.server.model.ServerRules;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1934;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3335;
import net.minecraft.class_3336;
import net.minecraft.class_5134;
import net.minecraft.class_5250;
import net.minecraft.class_747;
import net.minecraft.class_8103;

import org.jetbrains.annotations.Nullable;

/**
 * Punishments, staff notes, the player actions staff carry out, broadcasts, staff chat, freezing and
 * maintenance.
 */
public final class Moderation {

  /** Commands that send text others read, so a muted player cannot use them. */
  static final Set<String> SPEAKING = Set.of("msg", "tell", "w", "me", "say", "teammsg", "tm",
      "staffchat", "sc", "broadcast", "bc", "tc");

  /** What a frozen player may still send: private messages stay possible. */
  static final Set<String> WHILE_FROZEN = Set.of("msg", "tell", "w");

  /** Least time between two "you are frozen" reminders to the same player. */
  private static final long TELL_GAP_MS = 2500;

  /** Punishments kept per player. Active ones are never trimmed, so the list may stay above this. */
  private static final int HISTORY_MAX = 400;

  /** Least time between two broadcasts from the same player. */
  private static final long BROADCAST_GAP_MS = 1000L;

  /** Insertion text set on staff chat lines. */
  static final String STAFF_INSERTION = "slate_server:staff";

  /** Shown as the length of a punishment without end. */
  static final String FOREVER = "\u221e";

  private final ServerService s;

  Moderation(ServerService s) {
    this.s = s;
  }

  static Perms.Node node(Punishment.Kind kind) {
    return switch (kind) {
      case BAN -> Nodes.MOD_BAN;
      case KICK -> Nodes.MOD_KICK;
      case MUTE -> Nodes.MOD_MUTE;
      case WARN -> Nodes.MOD_WARN;
      case FREEZE -> Nodes.MOD_FREEZE;
    };
  }

  /**
   * Applies a punishment and records it.
   *
   * @param t   null when the nick belongs to nobody
   * @param seconds 0 is forever; ignored for kinds that do not last
   */
  public OpResult punish(Actor a, @Nullable ServerService.Target t, String wanted, @Nullable Punishment.Kind kind,
      @Nullable String reason, int seconds) {
    if (kind == null || seconds < 0) return OpResult.fail("invalid");
    if (!s.may(a, node(kind))) return OpResult.fail("no_permission");
    // Capped at ten years.
    boolean lasts = kind.lasts();
    // Ten years is 315,360,000 seconds, inside int range. The later length * 1000L is done in long
    // so the millisecond value cannot overflow.
    int length = lasts ? Math.min(seconds, 10 * 365 * 86400) : 0;
    // A permanent ban needs its own permission.
    if (kind == Punishment.Kind.BAN && length == 0 && !s.may(a, Nodes.MOD_BAN_PERMANENT))
      return OpResult.fail("no_permission");
    if (t == null) return OpResult.fail("no_such_player", Text.line(wanted, 32));
    if (t.byNickname()) return s.nicknamed(t);
    if (t.id().equals(a.id())) return OpResult.fail("self");
    if (!s.outranks(a, t)) return OpResult.fail("outranked", t.name());
    Session session = t.session();
    // A kick needs the player online.
    if (kind == Punishment.Kind.KICK && session == null) return OpResult.fail("player_offline", t.name());

    PlayerRecord rec = t.record();
    long now = s.now();
    // Only lasting kinds are refused while one of the same kind is active. Warnings and kicks may
    // pile up.
    if (lasts && rec.active(kind, now) != null) return OpResult.fail("already_punished", t.name());

    Punishment p = new Punishment();
    // Id is the low 40 bits of a random UUID's high half, printed in hex: at most 10 hex digits,
    // with no leading zeros.
    p.id = Long.toHexString(UUID.randomUUID().getMostSignificantBits() & 0xFFFFFFFFFFL);
    p.kind = kind;
    p.reason = Text.line(reason, 160);
    p.by = a.console() ? Actor.NOBODY : a.id();
    p.byName = a.name();
    p.at = now;
    // Zero means no end, both for a permanent punishment and for kinds that do not last.
    p.expiresAt = lasts && length > 0 ? now + length * 1000L : 0;
    rec.punishments.add(p);
    // Trim oldest first. A punishment that is still active is never dropped to make room.
    for (int i = 0; rec.punishments.size() > HISTORY_MAX && i < rec.punishments.size();)
      if (rec.punishments.get(i).active(now)) i++;
      else rec.punishments.remove(i);
    s.touch(rec);

    String howLong = lasts ? (length > 0 ? Text.span(length) : FOREVER) : "";
    String why = p.reason.isEmpty() ? howLong : howLong.isEmpty() ? p.reason : howLong + ", " + p.reason;
    // Audited before acting.
    s.audit(a, "punish_" + kind.key(), t.id(), t.name(), why);
    switch (kind) {
      case MUTE -> {
        if (session != null) {
          session.wasMuted = true;
          s.notice(session, "muted", 0xE5484D, Msg.tr("slate_server.chat.muted", a.name(), why), why);
        }
      }
      case FREEZE -> {
        if (session != null) hold(session);
      }
      case WARN -> {
        if (session != null)
          s.notice(session, "warned", 0xE0A458,
              Msg.tr("slate_server.chat.warned", a.name(), p.reason.isEmpty() ? "-" : p.reason),
              p.reason.isEmpty() ? "-" : p.reason, a.name());
      }
      case KICK -> {
        // The session was checked non-null above for kicks, so only the player entity can be
        // missing here.
        if (s.live && session.player != null) session.player.field_13987.method_52396(kickMessage(p));
      }
      case BAN -> {
        if (s.live) {
          class_3335 bans = s.server.method_3760().method_14563();
          // A null expiry makes the game's entry permanent, and a null reason leaves the game's
          // default.
          bans.method_14633(new class_3336(new GameProfile(t.id(), t.name()), new Date(now), a.name(),
              p.expiresAt > 0 ? new Date(p.expiresAt) : null, p.reason.isEmpty() ? null : p.reason));
          // Added to the game's ban list even when the player is not connected.
          if (session != null && session.player != null) {
            session.player.field_13987.method_52396(banMessage(p));
          }
        }
      }
    }
    // Only a connected target's view is refreshed. An offline record changes without a sync.
    if (session != null) s.sync.mark(session.id, "self");
    if (s.live) ServerApi.PUNISHMENT_CHANGED.invoke(l -> l.changed(t.id(), p, true));
    return OpResult.ok(t.name(), kind.key(), length, p.reason);
  }

  private class_5250 kickMessage(Punishment p) {
    return p.reason.isEmpty() ? Msg.tr("slate_server.kick.kicked", p.byName)
        : Msg.tr("slate_server.kick.kicked.reason", p.byName, p.reason);
  }

  /** The ban text with its end, or "forever", on a second line. */
  private class_5250 banMessage(Punishment p) {
    class_5250 by = p.reason.isEmpty() ? Msg.tr("slate_server.kick.banned", p.byName)
        : Msg.tr("slate_server.kick.banned.reason", p.byName, p.reason);
    return by.method_27693("\n").method_10852(p.expiresAt > 0
        ? Msg.tr("slate_server.kick.banned.until", Text.date(p.expiresAt))
        : Msg.tr("slate_server.kick.banned.forever"));
  }

  /**
   * Lifts a lasting punishment ahead of its end.
   *
   * @param t null when the nick belonged to nobody
   */
  public OpResult pardon(Actor a, @Nullable ServerService.Target t, String wanted, @Nullable Punishment.Kind kind) {
    if (kind == null || !kind.lasts()) return OpResult.fail("invalid");
    if (!s.may(a, node(kind))) return OpResult.fail("no_permission");
    if (t == null) return OpResult.fail("no_such_player", Text.line(wanted, 32));
    if (t.byNickname()) return s.nicknamed(t);
    // Pardoning yourself skips the rank test. The next check then allows it only when nothing is
    // active.
    if (!t.id().equals(a.id()) && !s.outranks(a, t)) return OpResult.fail("outranked", t.name());

    PlayerRecord rec = t.record();
    long now = s.now();
    // Nobody lifts an active punishment of their own.
    Punishment p = rec.active(kind, now);
    if (t.id().equals(a.id()) && p != null) return OpResult.fail("self");
    // The game's own ban list is cleared as well as the record.
    boolean gameBan = false;
    if (kind == Punishment.Kind.BAN && s.live) {
      class_3335 bans = s.server.method_3760().method_14563();
      GameProfile profile = new GameProfile(t.id(), t.name());
      // Removed only when present. The result also lets a game-list-only ban count as pardoned
      // when the record holds no active ban.
      if (gameBan = bans.method_14650(profile)) bans.method_14635(profile);
    }
    // Fails only when neither the record nor the game list held anything to lift.
    if (p == null && !gameBan) return OpResult.fail("not_punished", t.name());

    if (p != null) {
      p.liftedAt = now;
      p.liftedByName = a.name();
      s.touch(rec);
    }
    s.audit(a, "pardon_" + kind.key(), t.id(), t.name(), "");

    Session session = t.session();
    if (session != null) {
      if (kind == Punishment.Kind.MUTE) released(session, true);
      if (kind == Punishment.Kind.FREEZE) released(session, false);
    }
    // No event is sent when only the game's list held the ban, because no punishment record
    // changed.
    if (s.live && p != null) ServerApi.PUNISHMENT_CHANGED.invoke(l -> l.changed(t.id(), p, false));
    return OpResult.ok(t.name(), kind.key());
  }

  // ---- freeze & mute --------------------------------------------------------

  private void released(Session session, boolean mute) {
    if (mute) {
      session.wasMuted = false;
      s.notice(session, "unmuted", 0x5CB176, Msg.tr("slate_server.chat.unmuted"));
    } else {
      session.wasFrozen = false;
      session.frozenAt = null;
      s.notice(session, "unfrozen", 0x5CB176, Msg.tr("slate_server.chat.unfrozen"));
    }
    s.sync.mark(session.id, "self");
  }

  private void hold(Session session) {
    // The place is taken at freezing time. keepInPlace pulls the player back to it.
    session.wasFrozen = true; session.frozenAt = session.place();
    // A pending teleport would move a frozen player away, so it is cancelled.
    s.teleports.drop(session);
    if (s.live && session.player != null) session.player.method_7346();
    s.notice(session, "frozen", 0x5C7CFA, Msg.tr("slate_server.chat.frozen"));
    s.sync.mark(session.id, "self");
  }

  // ---- history & notes ------------------------------------------------------

  public record History(String name, List<Punishment> punishments, List<PlayerRecord.Note> notes) {
  }

  public OpResult history(Actor a, @Nullable ServerService.Target t, String wanted) {
    if (!s.may(a, Nodes.MOD_HISTORY)) return OpResult.fail("no_permission");
    if (t == null) return OpResult.fail("no_such_player", Text.line(wanted, 32));
    return OpResult.answer(new History(t.name(), List.copyOf(t.record().punishments), notesFor(a, t)));
  }

  /** A player does not read what the staff wrote about them; everyone else with access does. */

  List<PlayerRecord.Note> notesFor(Actor a, ServerService.Target t) {
    // Compared by id, so a staff member reading their own history sees no notes about themselves.
    return t.id().equals(a.id()) ? List.of() : List.copyOf(t.record().notes);
  }

  public OpResult noteAdd(Actor a, @Nullable ServerService.Target t, String wanted, String note) {
    if (!s.may(a, Nodes.MOD_HISTORY)) return OpResult.fail("no_permission");
    if (t == null) return OpResult.fail("no_such_player", Text.line(wanted, 32));
    if (t.byNickname()) return s.nicknamed(t);
    if (t.id().equals(a.id())) return OpResult.fail("self");
    if (!Text.fits(note, 256)) return OpResult.fail("text_invalid");
    PlayerRecord rec = t.record();
    // At most 100 notes: the oldest is dropped before a new one is added.
    if (rec.notes.size() >= 100) rec.notes.remove(0);
    PlayerRecord.Note n = new PlayerRecord.Note();
    n.by = a.console() ? Actor.NOBODY : a.id();
    n.byName = a.name();
    n.text = Text.line(note, 256);
    n.at = s.now();
    rec.notes.add(n);
    s.touch(rec);
    s.audit(a, "note_add", t.id(), t.name(), n.text);
    return OpResult.ok(t.name());
  }

  /** The console and the top rank may strike any note; staff may strike their own and those written
   *  by whoever they outrank. */

  public OpResult noteDelete(Actor a, @Nullable ServerService.Target t, String wanted, int index) {
    if (!s.may(a, Nodes.MOD_HISTORY)) return OpResult.fail("no_permission");
    if (t == null) return OpResult.fail("no_such_player", Text.line(wanted, 32));
    if (t.byNickname()) return s.nicknamed(t);
    if (t.id().equals(a.id())) return OpResult.fail("self");
    PlayerRecord rec = t.record();
    // Index is zero-based into the current note list. It can shift after another deletion.
    if (index < 0 || index >= rec.notes.size()) return OpResult.fail("invalid");
    PlayerRecord.Note n = rec.notes.get(index);
    if (!mayDelete(a, n)) return OpResult.fail("outranked", n.byName);
    rec.notes.remove(index);
    s.touch(rec);
    s.audit(a, "note_delete", t.id(), t.name(), n.text);
    return OpResult.ok(t.name());
  }

  private boolean mayDelete(Actor a, PlayerRecord.Note n) {
    // Rank Integer.MAX_VALUE is treated as the top rank and may delete any note.
    if (a.console() || n.by.equals(a.id()) || s.perms.rank(a) == Integer.MAX_VALUE) return true;
    // Notes written by the console carry NOBODY and can only be deleted by the console, the top
    // rank or, by an earlier check, their author.
    ServerService.Target by = n.by.equals(Actor.NOBODY) ? null : s.target(n.by, null);
    return by != null && s.outranks(a, by);
  }

  // ---- live player actions --------------------------------------------------

  /** The player actions /playerdo carries out. */
  public OpResult playerDo(Actor a, @Nullable ServerService.Target t, String wanted,
      @Nullable String what, @Nullable String value) {
    // A null action becomes "" so the switch cannot throw, and then falls to default and is
    // refused.
    Perms.Node need = switch (what == null ? "" : what) {
      case "heal", "feed", "drink" -> Nodes.MOD_HEAL;
      case "fly" -> Nodes.MOD_FLY;
      case "god" -> Nodes.MOD_GOD;
      case "speed" -> Nodes.MOD_SPEED;
      case "gamemode" -> Nodes.MOD_GAMEMODE;
      case "vanish" -> Nodes.MOD_VANISH;
      case "invsee", "endersee" -> Nodes.MOD_INVSEE;
      case "goto", "bring" -> Nodes.MOD_TELEPORT;
      default -> null;
    };
    if (need == null) return OpResult.fail("invalid");
    if (what.equals("drink") && !Thirst.present()) return OpResult.fail("disabled");
    if (!s.may(a, need)) return OpResult.fail("no_permission");
    if (t == null) return OpResult.fail("no_such_player", Text.line(wanted, 32));
    if (t.byNickname()) return s.nicknamed(t);
    // Acting on yourself needs no rank; anyone else must be outranked, except for /goto.
    boolean self = t.id().equals(a.id());
    // /goto only moves the actor, so it may target anyone the actor can see, including higher
    // ranks.
    if (!self && !what.equals("goto") && !s.outranks(a, t)) return OpResult.fail("outranked", t.name());
    Session session = t.session();
    String v = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);

    // Only /goto works on an offline player, going to their last known place.
    PlayerRecord rec = t.record();
    if (session == null && !what.equals("goto")) return OpResult.fail("player_offline", t.name());

    class_3222 p = session == null ? null : session.player;
    String done = "";
    switch (what) {
      case "heal" -> {
        if (p != null && s.live) {
          p.method_6033(p.method_6063()); p.method_5646(); p.method_5855(p.method_5748());
        }
      }
      case "feed" -> {
        if (p != null && s.live) {
          p.method_7344().method_7580(20); p.method_7344().method_7581(20f);
          p.method_7344().method_35218(0f); Thirst.fill(p);
        }
      }
      case "drink" -> { if (p != null && s.live) Thirst.fill(p); }
      case "fly", "god" -> {
        boolean fly = what.equals("fly");
        // An empty value or "toggle" flips the stored state. The stored record, not the live
        // ability, is what counts.
        Boolean nue = onOff(v, fly ? rec.fly : rec.god);
        if (nue == null) return OpResult.fail("value_invalid");
        if (fly) rec.fly = nue; else rec.god = nue;
        s.touch(rec);
        if (fly && p != null && s.live) applyFly(p, nue);
        done = nue ? "on" : "off";
        s.sync.mark(t.id(), "self");
        // Tell the player when someone else changed it.
        if (!self) s.say(session, what + ":" + done, Msg.tr("slate_server.chat." + what + "_" + done, a.name()));
      }
      case "speed" -> {
        int level;
        try { level = Integer.parseInt(v); }
        catch (NumberFormatException e) { return OpResult.fail("value_invalid"); }
        if (level < 0 || level > 10) return OpResult.fail("value_invalid");
        // So speed 0 and 1 give the same result: walk 0.1, fly 0.05. Level 10 gives walk 1.0, fly
        // 0.5.
        if (level == 0) level = 1; // 0 counts as 1
        // Walking and flying speed both scale with the level.
        if (p != null && s.live) {
          var walk = p.method_5996(class_5134.field_23719);
          if (walk != null) walk.method_6192(0.1 * level);
          p.method_31549().method_7248(0.05f * level);
          p.method_7355();
        }
        done = Integer.toString(level);
      }
      case "gamemode" -> {
        var mode = class_1934.method_8378(v, null);
        if (mode == null) return OpResult.fail("value_invalid");
        // Changing gamemode can reset flight, so a recorded fly flag is applied again afterwards.
        if (p != null && s.live) { p.method_7336(mode); if (rec.fly) this.applyFly(p, true); }
        done = mode.method_8381();
      }
      case "vanish" -> {
        Boolean nue = onOff(v, rec.vanished);
        if (nue == null) return OpResult.fail("value_invalid");
        s.vanish.set(session, nue); done = nue ? "on" : "off";
      }
      case "invsee", "endersee" -> {
        Session viewer = s.session(a);
        if (viewer == null) return OpResult.fail("player_only");
        boolean ender = what.equals("endersee");
        // Your own ender chest may be opened, but your own inventory may not.
        if (self && !ender) return OpResult.fail("self");
        if (viewer.player != null && p != null && s.live) {
          boolean edit = self || s.may(a, Nodes.MOD_INVSEE_EDIT);
          String subject = Text.shown(rec);
          viewer.player.method_17355(new class_747(
              (id, inventory, player) -> ender
                  ? Peek.enderChest(id, inventory, p, edit) : Peek.inventory(id, inventory, p, edit),
              Msg.tr(ender ? "slate_server.container.enderchest" : "slate_server.container.inventory",
                  subject)));
        }
      }
      case "goto", "bring" -> {
        if (self) return OpResult.fail("self");
        Session actor = s.session(a);
        if (actor == null) return OpResult.fail("player_only");
        boolean bring = what.equals("bring");
        // /goto to an offline player uses their last recorded place. If there is none, it fails as
        // offline.
        var to = bring ? actor.place() : (session != null ? session.place() : rec.lastPlace);
        if (to == null) return OpResult.fail("player_offline", t.name());
        // The place is copied so the plan cannot change the session's or record's stored Place.
        var plan = new Teleports.Plan(ServerApi.Cause.STAFF, "player:" + (bring ? actor.name : t.name()), to.copy());
        plan.staff = true;
        var traveller = bring ? session : actor;
        // Any pending teleport of the traveller is dropped first.
        s.teleports.drop(traveller);
        OpResult r = s.teleports.begin(traveller, plan);
        if (!r.ok()) return r;
        if (bring) s.say(session, "brought", Msg.tr("slate_server.chat.brought", a.name()));
      }
      default -> { return OpResult.fail("invalid"); }
    }
    // Acting on yourself is audited only for gamemode and vanish.
    if (!self || what.equals("gamemode") || what.equals("vanish"))
      s.audit(a, "player_" + what, t.id(), t.name(), done);
    return OpResult.ok(t.name(), done);
  }

  /** Whether thirst is present on this server. */
  public static boolean thirstHere() { return Thirst.present(); }

  @Nullable private static Boolean onOff(String v, boolean current) {
    return switch (v) {
      case "on", "true", "1" -> true;
      case "off", "false", "0" -> false;
      case "toggle", "" -> !current;
      default -> null;
    };
  }

  void applyFly(class_3222 p, boolean value) {
    // Creative and spectator players keep their flight either way.
    p.method_31549().field_7478 = value || p.method_7337() || p.method_7325();
    // Stops an active flight when flight is no longer allowed, so the player falls.
    if (!p.method_31549().field_7478) p.method_31549().field_7479 = false;
    p.method_7355();
  }

  private static boolean mayFly(class_3222 p) {
    return p.method_31549().field_7478;
  }

  private void tellFlight(Session session) {
    if (s.trace != null) s.trace.add(session.name + " <- flight");
    var p = session.player;
    if (p != null && s.live) applyFly(p, true);
  }

  // ---- broadcasts -----------------------------------------------------------

  public OpResult broadcast(Actor a, String text) {
    if (!s.may(a, Nodes.MOD_BROADCAST)) return OpResult.fail("no_permission");
    if (!Text.fits(text, 256)) return OpResult.fail("text_invalid");
    // Only players are held to mutes and the rate limit.
    Session session = s.session(a);
    if (session != null) {
      OpResult muted = mutedResult(session);
      if (muted != null) return muted;
      // Per-session limit of one broadcast each BROADCAST_GAP_MS (1 s). The console is not
      // limited.
      if (!session.allow("broadcast", BROADCAST_GAP_MS, s.now())) return OpResult.fail("too_fast");
    }
    String line = Text.line(text, 256);
    s.sayAll("broadcast", Msg.tr("slate_server.chat.broadcast", Text.styled(line)).method_27694(st -> st.method_36139(0xE0A458)));
    s.audit(a, "broadcast", null, "", line);
    return OpResult.OK;
  }

  public OpResult staffChat(Actor a, String raw) {
    if (!s.rules().staffChat) return OpResult.fail("disabled");
    if (!s.may(a, Nodes.MOD_STAFF_CHAT)) return OpResult.fail("no_permission");
    if (!Text.fits(raw, 256)) return OpResult.fail("text_invalid");
    Session from = s.session(a);
    if (from != null) {
      OpResult muted = mutedResult(from);
      if (muted != null) return muted;
    }
    String who = from == null ? a.name() : Text.shown(from.record);
    class_2561 msg = Msg.tr("slate_server.chat.staff", who, Text.line(raw, 256))
        .method_27694(st -> st.method_36139(0x55C8E8).method_10975(STAFF_INSERTION));
    int n = 0;
    for (var other : s.online()) {
      // The permission is checked per recipient on each send, so the sender gets the line only if
      // they hold it too.
      if (!s.may(other.actor(), Nodes.MOD_STAFF_CHAT)) continue;
      s.say(other, "staff", msg);
      n++;
    }
    if (s.live) SlateServer.LOGGER.info("[Slate Server] staff chat: {}: {}", who, Text.line(raw, 256));
    return OpResult.ok(n);
  }

  // ---- chat & command filters -----------------------------------------------

  private boolean exempt(Session session) {
    // Holders of the exempt node are not held by mutes or freezes.
    return s.may(session.actor(), Nodes.MOD_EXEMPT);
  }

  boolean frozen(Session session) {
    // Uses the live record, not wasFrozen, so an exempt holder counts as not frozen even while a
    // freeze is on record.
    return session.record.active(Punishment.Kind.FREEZE, s.now()) != null && !exempt(session);
  }

  boolean muted(Session session) {
    return session.record.active(Punishment.Kind.MUTE, s.now()) != null && !exempt(session);
  }

  /** The refusal for a muted player, or null when they may speak. */

  @Nullable
  public OpResult mutedResult(Session session) {
    long now = s.now();
    Punishment mute = session.record.active(Punishment.Kind.MUTE, now);
    // Exempt players get null, the same as unmuted ones, even with an active mute.
    if (mute == null || exempt(session)) return null;
    String howLong = mute.expiresAt == 0 ? FOREVER : Text.until(mute.expiresAt, now);
    return OpResult.fail("muted", mute.reason.isEmpty() ? howLong : mute.reason + ", " + howLong);
  }

  /** Returns false, and tells the player why, while they are muted. */

  boolean chatAllowed(Session session) {
    OpResult muted = mutedResult(session);
    if (muted == null) return true;
    s.say(session, "muted", muted.message().method_27694(st -> st.method_36139(0xE5484D)));
    return false;
  }

  /** True when the command must not run: anything but private messages while frozen, speaking
   *  commands while muted. */

  boolean commandRefused(Session session, String raw) {
    String command = raw.startsWith("/") ? raw.substring(1) : raw;
    int cut = command.indexOf(' ');
    String name = (cut < 0 ? command : command.substring(0, cut));
    // Drops a namespace prefix, so "minecraft:msg" is matched as "msg". Without a colon, indexOf
    // gives -1 and the whole name is kept.
    name = name.substring(name.indexOf(':') + 1).toLowerCase(Locale.ROOT);
    // Frozen is checked first, so a frozen and muted player is told only that they are frozen.
    if (frozen(session) && !WHILE_FROZEN.contains(name)) { tellHeld(session); return true; }
    if (SPEAKING.contains(name)) {
      OpResult muted = mutedResult(session);
      if (muted != null) {
        s.say(session, "muted", muted.message().method_27694(st -> st.method_36139(0xE5484D)));
        return true;
      }
    }
    return false;
  }

  void tellHeld(Session session) {
    // Wall-clock time, not s.now(), so reminders are rate-limited in real time.
    long now = System.currentTimeMillis();
    if (now - session.toldAt < TELL_GAP_MS) return;
    session.toldAt = now;
    s.say(session, "frozen", OpResult.fail("frozen").message().method_27694(st -> st.method_36139(0x5C7CFA)));
  }

  /** An invulnerable player takes only damage of the tagged types. */

  boolean damageAllowed(Session session, class_3222 p, class_1282 source) {
    if (!invulnerable(session, p)) return true;
    // Only damage sources carrying that tag get through while invulnerable.
    return source.method_48789(class_8103.field_42242);
  }

  boolean god(class_3222 p) {
    Session session = s.session(p.method_5667());
    return session != null && session.record.god;
  }

  /** God mode or the player's own invulnerable ability. */
  boolean invulnerable(Session session, class_3222 p) {
    return session.record.god || p.method_31549().field_7480;
  }

  void steady(Session session) {
    class_3222 p = session.player;
    if (p == null || !s.live) return;
    // A dead or vulnerable player drops the saved vitals, so a fresh picture is taken next time
    // they become invulnerable.
    if (!invulnerable(session, p) || p.method_29504()) {
      session.steady = null; // nothing held while vulnerable or dead
      return;
    }
    if (session.steady == null) session.steady = Vitals.of(p);
    session.steady.hold(p);
  }

  // ---- attach & move --------------------------------------------------------

  void joined(Session session) {
    PlayerRecord rec = session.record;
    long now = s.now();
    Punishment ban = rec.active(Punishment.Kind.BAN, now);
    if (ban != null && s.live) {
      // The player got in, so the ban was lifted from the game's list; the record follows.
      ban.liftedAt = now; ban.liftedByName = "/pardon";
    }
    session.wasMuted = rec.active(Punishment.Kind.MUTE, now) != null;
    session.wasFrozen = rec.active(Punishment.Kind.FREEZE, now) != null;
    // The freeze point is reset on each join to where the player logged in.
    if (session.wasFrozen) session.frozenAt = session.place();
    if (rec.fly && session.player != null && s.live) applyFly(session.player, true);
    if (session.wasMuted && !exempt(session))
      { OpResult muted = mutedResult(session); if (muted != null) s.say(session, "muted", muted.message().method_27694(st -> st.method_36139(0xE5484D))); }
    if (session.wasFrozen && !exempt(session))
      s.say(session, "frozen", Msg.tr("slate_server.chat.frozen").method_27694(st -> st.method_36139(0x5C7CFA)));
  }

  void copied(Session session, @Nullable class_3222 to) {
    // The new body gets the recorded flight back.
    if (to != null && session.record.fly && s.live) applyFly(to, true);
    session.replaced = true;
    session.steady = null; // the old body's picture means nothing for this one
    // frozenAt described the old body's place.
    session.frozenAt = null;
  }

  void moved(Session session, @Nullable Place to) {
    // A frozen player is held where they arrived.
    if (session.wasFrozen && to != null) session.frozenAt = to.copy();
  }

  // ---- clock ----------------------------------------------------------------

  void tick() {
    if (s.sessions.isEmpty()) return;
    // Runs every tick; the mute-expiry and flight checks below run once every 20 ticks.
    boolean second = s.ticks % 20 == 0;
    long now = s.now();
    for (var session : s.online()) {
      // An expired freeze is released; an active one keeps the player in place.
      if (session.wasFrozen) {
        if (session.record.active(Punishment.Kind.FREEZE, now) == null) {
          released(session, false); s.touch(session.record); announceExpiry(session, Punishment.Kind.FREEZE);
        }
        else if (!exempt(session)) keepInPlace(session);
      }
      // A replaced body gets its recorded flight back.
      if (session.replaced) { session.replaced = false; if (session.record.fly) tellFlight(session); }
      if (!second) continue;
      if (session.wasMuted && session.record.active(Punishment.Kind.MUTE, now) == null) {
        released(session, true); s.touch(session.record); announceExpiry(session, Punishment.Kind.MUTE);
      }
      var p = session.player;
      // Once a second, restore flight if something took it away while the record wants it.
      if (p != null && s.live && session.record.fly && !mayFly(p)) applyFly(p, true);
    }
  }

  private void announceExpiry(Session session, Punishment.Kind kind) {
    if (!s.live) return; Punishment last = null;
    for (var p : session.record.punishments) if (p.kind == kind) last = p;
    // Sent only if the latest punishment of that kind was not lifted by hand, so pardons are not
    // announced twice.
    if (last != null && last.liftedAt == 0) { final Punishment ended = last; ServerApi.PUNISHMENT_CHANGED.invoke(l -> l.changed(session.id, ended, false)); }
  }

  /** Pulls a frozen player back to where they were frozen. */
  private void keepInPlace(Session session) {
    var p = session.player;
    Place at = session.frozenAt, here = session.place();
    if (here == null) return;
    // With no saved point, the current place becomes the freeze point and the player is not moved.
    if (at == null) { session.frozenAt = here; return; }
    if (!at.dimension.equals(here.dimension)) { session.frozenAt = here; return; } // another dimension: held there instead
    // Falling is allowed: the held height follows the player down.
    if (here.y < at.y) at.y = here.y;
    double dx = here.x - at.x, dz = here.z - at.z;
    // Within 0.1 blocks horizontally (squared 0.01) and under 0.3 blocks above the held height,
    // the player is left alone.
    if (dx * dx + dz * dz < 0.01 && here.y - at.y < 0.3) return;
    if (p == null) { session.fakePlace = at.copy(); return; } // no player entity: only record where they belong
    if (!s.live) return;
    // Dismounts first, so the vehicle cannot carry the player away again.
    if (p.method_5765()) p.method_5848();
    p.field_13987.method_14363(at.x, at.y, at.z, p.method_36454(), p.method_36455());
    tellHeld(session);
  }

  // ---- maintenance ----------------------------------------------------------

  /**
   * A reason for turning the player away during maintenance, or null to let them in.
   */
  @Nullable
  class_2561 loginRefusal(GameProfile profile) {
    ServerRules rules = s.rules();
    if (!rules.maintenance || profile.getId() == null) return null;
    // Players for whom method_19466 holds are let in before the permission check.
    if (s.server.method_19466(profile)) return null;
    Boolean bypass = s.perms.hasOffline(profile.getId(), s.server.method_3835(profile), false,
        Nodes.MAINTENANCE_BYPASS.id());
    // A null answer is treated as no bypass.
    if (bypass != null && bypass) return null;
    return maintenanceMessage();
  }

  private class_2561 maintenanceMessage() {
    String own = s.rules().maintenanceMessage;
    return own != null && !own.isBlank() ? Text.styled(own) : Msg.tr("slate_server.kick.maintenance");
  }

  /** Kicks the players already online who may not stay during maintenance. */
  void enforceMaintenance() {
    if (!s.live || !s.rules().maintenance) return;
    // Copies the list first, because kicking can remove sessions while the loop runs.
    for (var session : new ArrayList<>(s.online())) {
      var p = session.player;
      if (p == null || s.server.method_19466(p.method_7334()) || s.may(session.actor(), Nodes.MAINTENANCE_BYPASS)) continue;
      p.field_13987.method_52396(maintenanceMessage());
    }
  }
}
