package dev.galvimex.slate.bridge.discord;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * What the bridge knows about Discord, shared by the gateway reader and the
 * command/chat paths.
 *
 * <p>Role records carry a {@code position} so the highest-positioned coloured
 * role wins. Members are mapped by id and can also be looked up by the names
 * people type (username, global name or nick).
 */
public final class DiscordCache
{
    public record Role(String id, String name, int color, int position) {}

    public record Channel(String id, String name, String guildId, int type) {}

    public record Member(String id, String username, String globalName, String nick)
    {
        public String display()
        {
            return !nick.isEmpty() ? nick : !globalName.isEmpty() ? globalName : username;
        }
    }

    private final Map<String, String> guildNames = new ConcurrentHashMap<>();
    private final Map<String, Role> roles = new ConcurrentHashMap<>();
    private final Map<String, Channel> channels = new ConcurrentHashMap<>();
    /** LRU in access order, capped at {@link #MEMBERS} entries. */
    private final LinkedHashMap<String, Member> members = new LinkedHashMap<>(64, 0.75f, true);
    /**
     * When a put takes the map past this size, the least recently put or read member is dropped,
     * so the map never holds more than 300.
     */
    private static final int MEMBERS = 300;

    // -- population -----------------------------------------------------------

    public void guild(JsonObject g)
    {
        String id = Js.str(g, "id");
        if (id.isEmpty()) return;
        // An unavailable guild carries only its id, so nothing it holds replaces what is already
        // cached.
        if (Js.bool(g, "unavailable")) return;
        String name = Js.str(g, "name");
        if (!name.isEmpty()) guildNames.put(id, name);
        if (g.has("roles"))
        {
            // A full role list replaces the guild's old roles, so roles deleted while away do not
            // linger. The pruning goes through roleGuild.
            roles.keySet().removeIf(r -> id.equals(roleGuild.get(r)));
            for (var e : Js.arr(g, "roles")) role(id, Js.obj(e));
        }
        // Threads are stored as channels under the same guild, so one lookup serves both.
        for (var e : Js.arr(g, "channels")) channel(id, Js.obj(e));
        for (var e : Js.arr(g, "threads")) channel(id, Js.obj(e));
    }

    /** role id -> guild, so a guild's roles can be pruned together. */
    private final Map<String, String> roleGuild = new ConcurrentHashMap<>();

    public void guildDeleted(JsonObject g)
    {
        String id = Js.str(g, "id");
        // An unavailable guild keeps its cached data.
        if (Js.bool(g, "unavailable")) return;
        guildNames.remove(id);
        // Roles and channels of the guild go with it; cached members stay, since they are not kept
        // per guild.
        channels.values().removeIf(c -> c.guildId().equals(id));
        roles.keySet().removeIf(r -> id.equals(roleGuild.get(r)));
    }

    public void roleEvent(JsonObject d)
    {
        role(Js.str(d, "guild_id"), Js.obj(d, "role"));
    }

    public void roleDeleted(JsonObject d)
    {
        // Only the id comes with this event.
        String id = Js.str(d, "role_id");
        // roleGuild is cleared too, or a later guild prune would look up a role that is already
        // gone.
        roles.remove(id);
        roleGuild.remove(id);
    }

    private void role(String guild, @Nullable JsonObject r)
    {
        if (r == null) return;
        String id = Js.str(r, "id");
        if (id.isEmpty()) return;
        roles.put(id, new Role(id, Js.str(r, "name"),
            (int) Js.num(r, "color", 0), (int) Js.num(r, "position", 0)));
        // An empty guild id is stored as it stands, and a role stored that way is never pruned by
        // guild.
        roleGuild.put(id, guild);
    }

    public void channelEvent(JsonObject c)
    {
        channel(Js.str(c, "guild_id"), c);
    }

    public void channelDeleted(JsonObject c)
    {
        channels.remove(Js.str(c, "id"));
    }

    private void channel(String guild, @Nullable JsonObject c)
    {
        if (c == null) return;
        String id = Js.str(c, "id");
        if (id.isEmpty()) return;
        // An empty guild argument falls back to the channel's own guild_id, which is how
        // channelEvent reaches this.
        channels.put(id, new Channel(id, Js.str(c, "name"),
            guild.isEmpty() ? Js.str(c, "guild_id") : guild,
            (int) Js.num(c, "type", 0)));
    }

    /** Seed a channel we already know the metadata for without a network call. */
    public void channel(Channel c)
    {
        channels.put(c.id(), c);
    }

    public Member author(@Nullable JsonObject user, @Nullable JsonObject member)
    {
        // A null or id-less user still gives back a Member, but only members with an id are
        // cached.
        String id = Js.str(user, "id");
        Member m = new Member(id, Js.str(user, "username"), Js.str(user, "global_name"),
            Js.str(member, "nick"));
        if (!id.isEmpty())
        {
            synchronized (members)
            {
                members.put(id, m);
                if (members.size() > MEMBERS)
                {
                    // In access order the first key is the least recently used, so that is the one
                    // evicted.
                    String eldest = members.keySet().iterator().next();
                    members.remove(eldest);
                }
            }
        }
        return m;
    }

    // -- read side ------------------------------------------------------------

    public @Nullable Role role(String id) { return roles.get(id); }
    public @Nullable Channel channel(String id) { return channels.get(id); }
    public String guildName(String id) { return guildNames.getOrDefault(id, ""); }
    public int guildCount() { return guildNames.size(); }

    /** Highest-positioned role with a colour, or 0. */
    public int color(Iterable<String> roleIds)
    {
        Role best = null;
        for (String id : roleIds)
        {
            Role r = roles.get(id);
            // Colour 0 means no colour, so such roles never win; if none has a colour the result
            // is 0.
            if (r == null || r.color() == 0) continue;
            // Strict greater-than: on equal positions the first role in iteration order stays.
            if (best == null || r.position() > best.position()) best = r;
        }
        return best == null ? 0 : best.color();
    }

    /** Highest role of any kind other than {@code @everyone}. */
    public @Nullable Role topRole(Iterable<String> roleIds)
    {
        Role best = null;
        for (String id : roleIds)
        {
            Role r = roles.get(id);
            // @everyone is skipped by name; unknown ids are skipped as well.
            if (r == null || r.name().equals("@everyone")) continue;
            if (best == null || r.position() > best.position()) best = r;
        }
        return best;
    }

    /**
     * Resolve a member from the name someone typed. Accepts a username, a global
     * name, or a server nick, case-insensitively. Returns null if no cached
     * member answers to it, or if more than one does.
     */
    public @Nullable Member memberNamed(String name)
    {
        String want = name.toLowerCase(Locale.ROOT);
        Member found = null;
        synchronized (members)
        {
            for (Member m : members.values())
            {
                // Lower-casing uses Locale.ROOT so matching does not change with the default
                // locale. Empty names never match, because an empty input is never wanted here.
                if (want.equals(m.username().toLowerCase(Locale.ROOT))
                    || want.equals(m.globalName().toLowerCase(Locale.ROOT))
                    || want.equals(m.nick().toLowerCase(Locale.ROOT)))
                {
                    // Two distinct members answering to the same name make the lookup ambiguous,
                    // so nothing is returned rather than a guess.
                    if (found != null && !found.id().equals(m.id())) return null; // ambiguous
                    found = m;
                }
            }
        }
        return found;
    }

    public @Nullable Member member(String id)
    {
        synchronized (members) { return members.get(id); }
    }

    public List<String> memberNames()
    {
        synchronized (members)
        {
            // The list is built under the lock so it is a snapshot that callers can use after the
            // lock is released.
            List<String> out = new ArrayList<>();
            for (Member m : members.values()) out.add(m.display());
            return out;
        }
    }
}
