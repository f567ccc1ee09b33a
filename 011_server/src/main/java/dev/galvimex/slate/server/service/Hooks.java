package dev.galvimex.slate.server.service;

import com.mojang.authlib.GameProfile;

import dev.galvimex.slate.server.Nodes;
import dev.galvimex.slate.server.SlateServer;
import dev.galvimex.slate.server.mixin.server.CommandSourceStackAccessor;
import dev.galvimex.slate.server.model.PlayerRecord;
import dev.galvimex.slate.server.model.Role;
import dev.galvimex.slate.server.model.ServerRules;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1657;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_2596;
import net.minecraft.class_268;
import net.minecraft.class_2703;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_5250;

import org.jetbrains.annotations.Nullable;

/**
 * The doors the service opens into the game. Every hook in this file is called from game code.
 *
 * <p>So every hook here reads the held service once, never assumes it is there, and every hook
 * here catches. A hook that broke falls back to the game's own behaviour.
 */
public final class Hooks {

    /** The held service, or nothing at all. */
    @Nullable
    private static ServerService service() {
        // May be null at any time, so each hook reads it once into a local and works with that one
        // value to the end.
        return ServerRuntime.service();
    }

    /** Said once, so a service that keeps failing does not fill the log. */
    private static boolean complained;

    /** Never rethrows: whatever a hook broke, the game's own behaviour is what runs instead. */
    private static void complain(String what, RuntimeException failure) {
        // A plain static flag shared by every hook. After the first failure anywhere, later
        // failures from any hook are not logged.
        if (complained) {
            return;
        }
        complained = true;
        SlateServer.LOGGER.error(
                "[Slate Server] {} failed; the game's own behaviour stands (said once)", what, failure);
    }

    private Hooks() {}

    // ---- chat: nicknames and listed prefixes --------------------------------

    /**
     * The name a player is shown by where the game decorates it with their team.
     *
     * @param player the player
     * @param name   what the game would have shown
     * @return {@code name}, changed only to show a nickname the rule allows
     */
    public static class_2561 nameForTeam(class_1657 player, class_2561 name) {
        // Only class_3222 players are touched. Any other player keeps the name the game built.
        if (!(player instanceof class_3222 p)) {
            return name;
        }
        try {
            ServerService s = service();
            // Any one of these leaves the game's name: no service, the nickname rule off, or the
            // method_18854 check failing.
            if (s == null || !s.rules().nicknames || !s.server.method_18854()) {
                return name;
            }
            PlayerRecord rec = record(s, p.method_5667());
            // An empty nick means no nickname, not a blank name.
            return rec == null || rec.nick.isEmpty() ? name : Text.styled(rec.nick);
        } catch (RuntimeException failure) {
            complain("a nickname", failure);
            return name;
        }
    }

    /**
     * The name a player is shown with in chat: their display name, with their role's prefix in
     * front of it.
     *
     * <pre>
     *   [Mod] ExamplePlayer
     * </pre>
     *
     * @param player    the player
     * @param chatTitle the display name the game built
     * @return the line to show, or nothing to leave the game's own name exactly as it is
     */
    @Nullable
    public static class_2561 displayName(class_1657 player, class_2561 chatTitle) {
        if (!(player instanceof class_3222 p)) {
            return null;
        }
        try {
            ServerService s = service();
            if (s == null || !s.rules().prefixInChat || !s.server.method_18854()) {
                return null;
            }
            class_5250 prefix = prefix(s, p);
            // The prefix already ends in a space, so the result reads "[Mod] " followed by the
            // game's name.
            return prefix == null ? null : prefix.method_10852(chatTitle);
        } catch (RuntimeException failure) {
            complain("a role's prefix", failure);
            return null;
        }
    }

    /**
     * The name a player is shown with on the tab list: their role's prefix and nickname where the
     * rules allow, and the AFK mark while they are away.
     *
     * @param player the player
     * @return the name to put on the tab list, or nothing to leave the game's own name alone
     */
    @Nullable
    public static class_2561 tabName(class_3222 player) {
        try {
            ServerService s = service();
            if (s == null || !s.server.method_18854()) {
                return null;
            }
            ServerRules rules = s.rules();
            Session session = s.session(player.method_5667());
            // The online session's record is used first, so the tab list follows it. Otherwise the
            // stored record is used, which may be null.
            PlayerRecord rec = session != null ? session.record : record(s, player.method_5667());
            boolean afk = session != null && session.afk;
            // A nickname reaches the tab list only when the nickname rule allows it.
            boolean nick = rec != null && !rec.nick.isEmpty() && rules.nicknames;
            class_5250 prefix = rules.prefixInTabList ? prefix(s, player) : null;
            if (!afk && !nick && prefix == null) {
                // Nothing to draw: the game's own name stands.
                return null;
            }
            // The name is built with the player's team, so the team's prefix and suffix stay around it.
            class_5250 name = class_268.method_1142(player.method_5781(), nick ? Text.styled(rec.nick) : player.method_5477());
            class_5250 line = prefix == null ? name : prefix.method_10852(name);
            if (!afk) {
                return line;
            }
            // The AFK line is plain text, grey and italic.
            return Msg.tr("slate_server.tab.afk", class_2561.method_43470(line.getString()))
                    .method_27695(new class_124[]{class_124.field_1080, class_124.field_1056});
        } catch (RuntimeException failure) {
            complain("a tab list name", failure);
            return null;
        }
    }

    /** The prefix of the first held role that has one, or nothing. */
    @Nullable
    private static class_5250 prefix(ServerService s, class_3222 player) {
        // The order of held decides which prefix wins: the first role with a non-empty prefix.
        List<Role> held = s.perms.held(player.method_5667(), player.field_13995.method_3835(player.method_7334()));
        for (Role role : held) {
            if (role.prefix.isEmpty()) {
                continue;
            }
            return prefix(role);
        }
        return null;
    }

    /**
     * The prefix a role draws in front of a name, from one code path.
     *
     * <p>A prefix that starts with a letter or digit, such as {@code Mod}, is bracketed. A prefix
     * that starts with anything else, such as {@code [Owner]}, is drawn as written.
     *
     * <p>The colour goes on the prefix alone, not on the space after it.
     */
    static class_5250 prefix(Role role) {
        String text = role.prefix.trim();
        // The test runs on the trimmed text, so "  Mod " becomes "[Mod] ". Text that trims to
        // empty is not plain and draws as just the trailing space.
        boolean plain = !text.isEmpty() && Character.isLetterOrDigit(text.codePointAt(0));
        // The colour is set on the inner literal only. The space is appended to the outer,
        // uncoloured component.
        return class_2561.method_43473().method_10852(class_2561.method_43470(plain ? "[" + text + "]" : text)
                .method_27694(style -> style.method_36139(role.color))).method_27693(" ");
    }

    /** The online session's record, or the stored one for a known player, or nothing. */
    @Nullable
    private static PlayerRecord record(ServerService s, UUID uuid) {
        Session session = s.session(uuid);
        if (session != null) {
            return session.record;
        }
        // The record is asked for only when the store knows the UUID. An unknown player gives
        // null.
        return s.store.known(uuid) == null ? null : s.store.record(uuid);
    }

    // ---- sleep ---------------------------------------------------------------

    /**
     * The players whose sleep the game waits for.
     *
     * <p>Players who are not in bed are left out when they vanished, or when they are away and the
     * rules let away players skip sleep.
     *
     * @param players the players the game was going to wait for
     * @return the players it should wait for instead; the same list when nobody is left out
     */
    public static List<class_3222> sleepers(List<class_3222> players) {
        try {
            ServerService s = service();
            if (s == null || players.isEmpty()) {
                return players;
            }
            // Away players are left out only when both AFK rules are on; vanished players always are.
            boolean skipIdle = s.rules().afk && s.rules().afkSkipsSleep;
            // Copy-on-write: out stays null until the first player is skipped, then starts as a
            // copy of everyone before them. For [A, B, C] with B skipped, out becomes [A], then
            // [A, C]. With no skips, the caller's own list is returned.
            List<class_3222> out = null;
            for (int i = 0; i < players.size(); i++) {
                class_3222 p = players.get(i);
                Session session = s.session(p.method_5667());
                // A player in bed, or one with no session, is always waited for.
                boolean skip = session != null && !p.method_6113()
                        && (skipIdle && session.afk || session.record.vanished);
                if (skip && out == null) {
                    out = new ArrayList<>(players.subList(0, i));
                } else if (!skip && out != null) {
                    out.add(p);
                }
            }
            return out == null ? players : out;
        } catch (RuntimeException failure) {
            complain("counting sleepers", failure);
            return players;
        }
    }

    // ---- movement freezes ----------------------------------------------------

    /**
     * Stop a frozen player, and tell them why.
     *
     * @return {@code true} when the movement was stopped
     */
    public static boolean held(class_3222 player) {
        try {
            ServerService s = service();
            Session session = s == null ? null : s.session(player.method_5667());
            // s cannot be null here, because a non-null session was only obtained from a non-null
            // s.
            if (session == null || !s.moderation.frozen(session)) {
                return false;
            }
            s.moderation.tellHeld(session);
            return true;
        } catch (RuntimeException failure) {
            complain("a freeze", failure);
            return false;
        }
    }

    /** A player moved; moderation checks it against a freeze. */
    public static void moved(class_3222 player) {
        try {
            ServerService s = service();
            Session session = s == null ? null : s.session(player.method_5667());
            // Acts only when the session holds this very object. Another player object with the
            // same UUID is ignored.
            if (session != null && session.player == player) {
                s.moderation.moved(session, session.place());
            }
        } catch (RuntimeException failure) {
            complain("a freeze", failure);
        }
    }

    /**
     * Whether a frozen player's command must be stopped before it runs.
     *
     * @return {@code true} when the command must not run
     */
    public static boolean commandRefused(class_2168 source, String command) {
        try {
            ServerService s = service();
            // Only commands the player sent themselves are checked; one run as them by something
            // else is not.
            if (s == null
                    || !(source.method_9228() instanceof class_3222 p)
                    || ((CommandSourceStackAccessor) source).slateServer$source() != p) {
                return false;
            }
            Session session = s.session(p.method_5667());
            return session != null && s.moderation.commandRefused(session, command);
        } catch (RuntimeException failure) {
            complain("a command's check", failure);
            return false;
        }
    }

    /** Hold a frozen player's hunger and thirst before they tick again. */
    public static void beforeTick(class_3222 player) {
        try {
            ServerService s = service();
            Session session = s == null ? null : s.session(player.method_5667());
            if (session != null && session.player == player) {
                s.moderation.steady(session);
            }
        } catch (RuntimeException failure) {
            complain("holding hunger and thirst", failure);
        }
    }

    // ---- maintenance ---------------------------------------------------------

    /** The reason a player is refused the server, or {@code null} to wave them in. */
    @Nullable
    public static class_2561 loginRefusal(GameProfile profile) {
        try {
            ServerService s = service();
            return s == null ? null : s.moderation.loginRefusal(profile);
        } catch (RuntimeException failure) {
            complain("the maintenance check", failure);
            return null;
        }
    }

    /** The game saved the world; the service saves along with it. */
    public static void worldSaved() {
        try {
            ServerService s = service();
            // Only while the service is live, and only on the server thread.
            if (s != null && s.live && s.server.method_18854()) {
                s.worldSaved();
            }
        } catch (RuntimeException failure) {
            complain("saving with the world", failure);
        }
    }

    // ---- vanish ----------------------------------------------------------------

    /**
     * The player whose arrival is being broadcast right now, read by {@link #hideBroadcast} and
     * {@link #hideTabEntry}.
     */
    @Nullable
    private static class_3222 joining;

    /** Remember who is arriving, or forget it with {@code null}. */
    public static void joining(@Nullable class_3222 player) {
        // Callers must reset this with null after the broadcast. Otherwise a later join or tab
        // packet reads a stale player.
        joining = player;
    }

    /**
     * @param subject the player who may be hidden
     * @param viewer  the player who may not see them
     * @return {@code true} to hide {@code subject} from {@code viewer}
     */
    public static boolean hiddenFrom(class_3222 subject, class_3222 viewer) {
        try {
            ServerService s = service();
            return s != null && s.vanish.hiddenFrom(subject, viewer);
        } catch (RuntimeException failure) {
            complain("vanish", failure);
            return false;
        }
    }

    /**
     * Keep the join and leave messages of a vanished player from everyone they are hidden from.
     *
     * @return {@code true} when the message was sent here instead of broadcast
     */
    public static boolean hideBroadcast(class_3324 list, class_2561 message) {
        try {
            ServerService s = service();
            if (s == null || !(message.method_10851() instanceof class_2588 line)) {
                return false;
            }
            String key = line.method_11022();
            class_3222 subject;
            // Every key beginning this way counts as a join. A leave must match exactly.
            if (key.startsWith("multiplayer.player.joined")) {
                subject = joining;
            } else if (key.equals("multiplayer.player.left")) {
                // A leave message carries only a name, so the player is found by matching display
                // names.
                subject = leaving(s, line);
            } else {
                return false;
            }
            if (subject == null || !s.vanish.is(subject.method_5667())) {
                return false;
            }
            for (class_3222 viewer : list.method_14571()) {
                // The vanished player is skipped and never sees their own join or leave message.
                if (viewer != subject && !s.vanish.hiddenFrom(subject, viewer)) {
                    viewer.method_43496(message);
                }
            }
            // Returns true even when no viewer received the message, so the game never broadcasts
            // it itself.
            return true;
        } catch (RuntimeException failure) {
            complain("vanish", failure);
            return false;
        }
    }

    /** The vanished player a leave message names, matched by display name, or nothing. */
    @Nullable
    private static class_3222 leaving(ServerService s, class_2588 line) {
        // Only a message whose first argument is text can name a player.
        if (line.method_11023().length == 0 || !(line.method_11023()[0] instanceof class_2561 who)) {
            return null;
        }
        String name = who.getString();
        for (Session session : s.online()) {
            class_3222 p = session.player;
            // The first online vanished player with that display name is taken.
            if (p != null && session.record.vanished && p.method_5476().getString().equals(name)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Keep vanished players out of the tab-list entries the game sends to those who may not see
     * them.
     *
     * @param packet the packet being broadcast
     * @return {@code true} when the packet was sent here, once per viewer, instead of broadcast
     */
    public static boolean hideTabEntry(class_3324 list, class_2596<?> packet) {
        try {
            ServerService s = service();
            if (s == null || !(packet instanceof class_2703 info)) {
                return false;
            }
            List<UUID> hidden = null;
            for (class_2703.class_2705 entry : info.method_46329()) {
                if (s.vanish.is(entry.comp_1106())) {
                    if (hidden == null) {
                        // Sized for the usual case of one hidden entry.
                        hidden = new ArrayList<>(1);
                    }
                    hidden.add(entry.comp_1106());
                }
            }
            if (hidden == null) {
                return false;
            }
            // The player joining right now may not be on the list yet.
            class_3222 coming = joining;
            for (class_3222 viewer : list.method_14571()) {
                // Viewers with the permission get the original packet as it is.
                if (s.may(Actor.of(viewer), Nodes.MOD_SEE_VANISHED)) {
                    viewer.field_13987.method_14364(packet);
                    continue;
                }
                // One packet per viewer, without the hidden entries except their own.
                List<class_3222> shown = new ArrayList<>(info.method_46329().size());
                for (class_2703.class_2705 entry : info.method_46329()) {
                    UUID id = entry.comp_1106();
                    // A vanished viewer always keeps their own entry.
                    if (hidden.contains(id) && !id.equals(viewer.method_5667())) {
                        continue;
                    }
                    // The arriving player is taken from joining, because the list may not hold
                    // them yet. Entries whose player is not found are dropped from the rebuilt
                    // packet.
                    class_3222 p = coming != null && coming.method_5667().equals(id) ? coming : list.method_14602(id);
                    if (p != null) {
                        shown.add(p);
                    }
                }
                // No packet is sent when every entry was filtered out.
                if (!shown.isEmpty()) {
                    // The new packet reuses the original's method_46327 value with the remaining
                    // players.
                    viewer.field_13987.method_14364(new class_2703(info.method_46327(), shown));
                }
            }
            // True tells the game not to broadcast the original packet.
            return true;
        } catch (RuntimeException failure) {
            complain("vanish", failure);
            return false;
        }
    }

    // ---- list hiding -----------------------------------------------------------

    /** The players to show {@code viewer}, or {@code players} when nothing is concealed from them. */
    public static List<class_3222> shown(List<class_3222> players, @Nullable class_3222 viewer) {
        try {
            ServerService s = service();
            return s == null ? players : s.vanish.shown(players, viewer);
        } catch (RuntimeException failure) {
            complain("vanish", failure);
            return players;
        }
    }

    /** The player names offered to {@code source}, with whoever is hidden from them taken out. */
    public static List<String> shownNames(class_2168 source, List<String> names) {
        try {
            ServerService s = service();
            if (s == null || names.isEmpty()) {
                return names;
            }
            // A source that is not a player, such as the console, gets the names unchanged.
            class_3222 viewer = source.method_9228() instanceof class_3222 p ? p : null;
            if (viewer == null) {
                return names;
            }
            List<String> out = null;
            for (Session session : s.online()) {
                if (session.record.vanished
                        && session.player != null
                        && s.vanish.hiddenFrom(session.player, viewer)) {
                    if (out == null) {
                        out = new ArrayList<>(names);
                    }
                    // Removes one matching entry by session.name. The copy is made only once, on
                    // the first removal.
                    out.remove(session.name);
                }
            }
            return out == null ? names : out;
        } catch (RuntimeException failure) {
            complain("vanish", failure);
            return names;
        }
    }
}
