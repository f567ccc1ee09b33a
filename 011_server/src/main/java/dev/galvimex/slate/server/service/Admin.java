package dev.galvimex.slate.server.service;

import com.google.gson.JsonParseException;
import com.mojang.authlib.GameProfile;

import dev.galvimex.slate.core.config.JsonConfig;
import dev.galvimex.slate.core.perm.Perms;
import dev.galvimex.slate.core.stats.StatsLink;
import dev.galvimex.slate.server.Nodes;
import dev.galvimex.slate.server.mixin.server.LevelTickersAccessor;
import dev.galvimex.slate.server.model.AdminData;
import dev.galvimex.slate.server.model.Home;
import dev.galvimex.slate.server.model.Kit;
import dev.galvimex.slate.server.model.KitBook;
import dev.galvimex.slate.server.model.PlayerRecord;
import dev.galvimex.slate.server.model.Punishment;
import dev.galvimex.slate.server.model.Role;
import dev.galvimex.slate.server.model.RoleBook;
import dev.galvimex.slate.server.model.ServerRules;
import dev.galvimex.slate.server.net.ServerNet;
import dev.galvimex.slate.server.permission.RolePerms;
import dev.galvimex.slate.server.platform.ServerPlatform;
import dev.galvimex.slate.server.storage.WorldStore;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.class_1267;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_1928;
import net.minecraft.class_2487;
import net.minecraft.class_2522;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/**
 * Staff administration: the server dashboard, the player browser, the role editor, kits, punishment browser,
 * the server rules, and the gamerule editor.
 */
public final class Admin {

    /**
     * A permission pattern: <code>*</code> alone, or dot-separated segments of lower-case letters, digits,
     * <code>_</code> (and <code>-</code> after the first), optionally ending in <code>.*</code>.
     */
    private static final Pattern PATTERN = Pattern.compile("\\*|[a-z0-9_]+(\\.[a-z0-9_-]+)*(\\.\\*)?");
    /** The most permission entries a single role may carry. */
    private static final int MAX_PATTERNS = 512;
    /** The most roles a server may define. */
    private static final int MAX_ROLES = 64;
    /** The most kits a server may define. */
    private static final int MAX_KITS = 128;
    /** The most items one kit may hold. */
    private static final int MAX_KIT_ITEMS = 64;
    /** The largest accepted serialized stack, in characters. */
    private static final int MAX_ITEM_CHARS = 30_000;
    /** The most punished accounts read for one punishment page. */
    private static final int PUNISHED_CAP = 100;
    /** Words no kit may take as its id. */
    static final Set<String> KIT_WORDS = Set.of("create", "delete", "give", "list", "info");

    private final ServerService s;

    /** Average milliseconds per tick for each of the last sixty seconds, oldest first. */
    private final float[] msptHistory = new float[60];
    /** The largest single tick inside each second of {@link #msptHistory}. */
    private final float[] msptWorst = new float[60];
    /** How many seconds {@link #msptHistory} ends with that hold real samples. */
    private int seconds;
    /** When each of the last twelve hundred ticks finished — what TPS is counted from. */
    private final long[] tickEnds = new long[1200];
    private int tickEnd;

    Admin(ServerService s) {
        this.s = s;
    }

    // —— the dashboard ——

    /** Turns dashboard updates for the caller's own screen on or off. */
    public OpResult watch(Actor a, boolean on) {
        if (!s.may(a, Nodes.ADMIN_DASHBOARD)) return OpResult.fail("no_permission");
        Session session = s.session(a);
        if (session == null) return OpResult.fail("player_only");
        session.watching = on;
        if (on && s.live && session.player != null) {
            ServerNet.send(session.player, ServerNet.State.of("dashboard", dashboard()));
        }
        return OpResult.OK;
    }

    /** Remembers a finished tick, for {@link #tps} to count. */
    void tickEnded() {
        tickEnds[tickEnd] = System.nanoTime();
        // The cursor always points at the oldest slot, so the next write overwrites the oldest
        // entry. 1200 slots hold a full minute at 20 TPS, which is the span tps(60) reads.
        tickEnd = (tickEnd + 1) % tickEnds.length;
    }

    /** Called once a second: pushes the dashboard to whoever is watching, and adds a sample to the MSPT history. */
    void tickDashboard() {
        if (!s.live) return;
        // The average and the worst of the last twenty ticks.
        long[] times = s.server.method_54835();
        double sum = 0, worst = 0;
        int n = Math.min(20, times.length);
        int at = s.server.method_3780();
        for (int i = 0; i < n; i++) {
            // The walk goes backward from the slot before method_3780's index, wrapping with
            // floorMod. If the index is 0 and the array holds 100 entries, i = 0 reads slot 99.
            // Values are nanoseconds, turned into milliseconds.
            double ms = times[Math.floorMod(at - 1 - i, times.length)] / 1_000_000.0;
            sum += ms;
            worst = Math.max(worst, ms);
        }
        // Both histories shift left by one, dropping the oldest second, so the newest sample
        // always sits in the last slot.
        System.arraycopy(msptHistory, 1, msptHistory, 0, msptHistory.length - 1);
        System.arraycopy(msptWorst, 1, msptWorst, 0, msptWorst.length - 1);
        // If no tick times were available, the average is 0 rather than the NaN that 0 / 0 would
        // give.
        msptHistory[msptHistory.length - 1] = n == 0 ? 0 : (float) (sum / n);
        msptWorst[msptWorst.length - 1] = (float) worst;
        // This counts the sampled seconds up to the history length. dashboard() uses it to leave
        // out the zero-filled seconds from before start-up.
        seconds = Math.min(msptHistory.length, seconds + 1);
        AdminData.Dashboard d = null;
        for (Session session : s.online()) {
            if (!session.watching || session.player == null) continue;
            // A watcher who has lost the dashboard permission is unsubscribed here, so losing the
            // node stops the updates without any further request.
            if (!s.may(session.actor(), Nodes.ADMIN_DASHBOARD)) { session.watching = false; continue; }
            // Built at most once a second and only when someone is watching it.
            if (d == null) d = dashboard();
            ServerNet.send(session.player, ServerNet.State.of("dashboard", d));
        }
    }

    /** Ticks per second over the last <em>spanSeconds</em>, counted from {@link #tickEnds} and capped at 20. */
    private double tps(int spanSeconds) {
        long now = System.nanoTime(), from = now - spanSeconds * 1_000_000_000L;
        int count = 0;
        long oldest = now;
        for (long end : tickEnds) {
            // A zero slot has never been written since start-up, so it is skipped rather than
            // counted as an ancient tick.
            if (end != 0 && end >= from) {
                count++;
                oldest = Math.min(oldest, end);
            }
        }
        // With fewer than two ticks in the window no rate can be measured, so the nominal 20 is
        // reported instead of 0 or a division by a zero span.
        if (count < 2) return 20;
        // The span runs from the oldest tick counted to now. Its floor of 50 ms, one nominal tick,
        // keeps a burst of ticks from dividing by almost nothing. For example, 100 ticks whose
        // oldest ended 5.2 s ago give 100 / 5.2 = 19.23, shown as 19.2.
        double span = Math.max((now - oldest) / 1_000_000_000.0, 0.05);
        // Rounded to one decimal place.
        return Math.min(20, Math.round(count / span * 10) / 10.0);
    }

    /** A snapshot for the dashboard, for those who may read it. */
    AdminData.Dashboard dashboard() {
        AdminData.Dashboard d = new AdminData.Dashboard();
        d.tps = tps(5);
        d.tpsMinute = tps(60);
        // Only the seconds that have been sampled so far.
        int shown = Math.max(1, seconds);
        d.msptHistory = new float[shown];
        // The newest shown seconds sit at the end of the history. With 60 slots and shown = 3,
        // slots 57 to 59 are copied.
        System.arraycopy(msptHistory, msptHistory.length - shown, d.msptHistory, 0, shown);
        d.mspt = Math.round(msptHistory[msptHistory.length - 1] * 100.0) / 100.0;
        double worst = 0;
        for (int i = msptWorst.length - shown; i < msptWorst.length; i++) worst = Math.max(worst, msptWorst[i]);
        d.msptWorst = Math.round(worst * 100) / 100.0;
        d.players = s.server.method_3788();
        d.maxPlayers = s.server.method_3802();
        Runtime rt = Runtime.getRuntime();
        // >> 20 turns bytes into whole mebibytes, rounding down.
        d.memoryTotal = rt.totalMemory() >> 20;
        d.memoryUsed = (rt.totalMemory() - rt.freeMemory()) >> 20;
        d.memoryMax = rt.maxMemory() >> 20;
        d.uptimeMs = s.uptimeMs();
        for (class_3218 level : s.server.method_3738()) {
            AdminData.Dimension dim = new AdminData.Dimension();
            dim.id = level.method_27983().method_29177().toString();
            dim.players = level.method_18456().size();
            int entities = 0;
            for (class_1297 ignored : level.method_27909()) entities++;
            dim.entities = entities;
            dim.chunks = level.method_14178().method_14151();
            // The block entity count is the size of the level's ticker list, read through the
            // mixin accessor.
            dim.blockEntities = ((LevelTickersAccessor) level).slateServer$blockEntityTickers().size();
            d.dimensions.add(dim);
        }
        d.maintenance = s.rules().maintenance;
        String other = ServerPlatform.get().externalPermissions();
        d.externalPermissions = other == null ? "" : other;
        return d;
    }

    // —— the player browser ——

    /** A page of every account the server remembers, searched by name and nickname and filtered by state. */
    public OpResult players(Actor a, @Nullable String query, @Nullable String filter, int page) {
        if (!s.may(a, Nodes.ADMIN_PLAYERS)) return OpResult.fail("no_permission");
        // The search is cut to 32 characters and lower-cased. It matches case-insensitively as a
        // substring of either the account name or the plain-text nickname.
        String q = query == null ? "" : Text.line(query, 32).toLowerCase(Locale.ROOT);
        String f = filter == null || filter.isBlank() ? "all" : filter.trim().toLowerCase(Locale.ROOT);
        if (!Set.of("all", "online", "offline", "muted", "banned", "frozen").contains(f)) {
            return OpResult.fail("invalid");
        }
        long now = s.now();
        List<WorldStore.Known> matching = new ArrayList<>();
        for (WorldStore.Known k : s.store.all()) {
            if (!q.isEmpty() && !k.name.toLowerCase(Locale.ROOT).contains(q)
                    && !Text.plainNick(k.nick).toLowerCase(Locale.ROOT).contains(q)) continue;
            // "Online" depends on what this viewer may see. A player hidden from the viewer is
            // filtered, sorted and shown as offline, so the filter does not reveal them.
            boolean online = shownOnline(a, k);
            boolean keep = switch (f) {
                case "online" -> online;
                case "offline" -> !online;
                case "muted" -> k.muted(now);
                case "banned" -> k.banned(now);
                case "frozen" -> k.frozen(now);
                default -> true;
            };
            if (keep) matching.add(k);
        }
        // Online first, then the most recently seen.
        matching.sort(Comparator.<WorldStore.Known, Boolean>comparing(k -> !shownOnline(a, k))
                .thenComparing(Comparator.<WorldStore.Known>comparingLong(k -> s.lastSeen(a, k))
                        .reversed()));
        AdminData.PlayerPage out = new AdminData.PlayerPage();
        out.page = Math.max(0, page);
        out.total = matching.size();
        // Pages hold 50 rows. A page beyond the end is clamped to an empty slice rather than
        // failing, and the requested page number is kept in the answer.
        int from = Math.min(matching.size(), out.page * 50);
        int to = Math.min(matching.size(), from + 50);
        for (int i = from; i < to; i++) out.rows.add(row(a, matching.get(i), now));
        return OpResult.answer(out);
    }

    /** Whether a viewer may see that an account is connected. */
    private boolean shownOnline(Actor viewer, WorldStore.Known k) {
        Session session = s.session(k.id);
        return session != null && s.visible(viewer, session);
    }

    private AdminData.PlayerRow row(Actor viewer, WorldStore.Known k, long now) {
        AdminData.PlayerRow row = new AdminData.PlayerRow();
        Session session = s.session(k.id);
        boolean shown = session != null && s.visible(viewer, session);
        row.id = k.id;
        row.name = k.name;
        row.nick = k.nick;
        // The role tag comes from the roles the account holds, resolved with its vanilla
        // permission level.
        row.role = Sync.tag(s.perms.held(k.id, s.levelOf(k.id, k.name)));
        row.online = shown;
        // The AFK and vanished flags are only set when the viewer may see the session. For a
        // hidden player both read false.
        row.afk = shown && session.afk;
        row.vanished = shown && session.record.vanished;
        row.muted = k.muted(now);
        row.banned = k.banned(now);
        row.frozen = k.frozen(now);
        row.lastSeen = s.lastSeen(viewer, k);
        class_3222 p = shown ? session.player : null;
        // The dimension stays empty for players the viewer cannot see, so it cannot show where a
        // hidden player is.
        row.dimension = p == null ? "" : p.method_37908().method_27983().method_29177().toString();
        return row;
    }

    /** Everything the detail screen shows about one player. */
    public OpResult player(Actor a, @Nullable ServerService.Target t, String wanted) {
        if (!s.may(a, Nodes.ADMIN_PLAYERS)) return OpResult.fail("no_permission");
        if (t == null) return OpResult.fail("no_such_player", Text.line(wanted, 40));
        PlayerRecord rec = t.record();
        long now = s.now();
        Session session = t.session();
        boolean shown = session != null && s.visible(a, session);
        // Lift a ban the server's own ban list no longer holds before the record is read.
        reconcileBan(t);
        WorldStore.Known k = s.store.known(t.id());
        AdminData.PlayerDetail d = new AdminData.PlayerDetail();
        if (k != null) d.row = row(a, k, now);
        d.firstSeen = rec.firstSeen;
        d.sessions = rec.sessions;
        d.playTicks = s.statistics.value(t.id(), StatsLink.key("minecraft:custom", "minecraft:play_time"),
                session != null && !shown);
        d.afkTicks = rec.afkTicks;
        // A player the viewer may not see shows their last recorded place.
        d.place = shown ? session.place() : rec.lastPlace;
        d.death = rec.death;
        for (Home h : rec.homes) d.homes.add(Sync.copy(h));
        d.roles = new ArrayList<>(rec.roles);
        // Punishments and notes need the history permission.
        if (s.may(a, Nodes.MOD_HISTORY)) {
            d.punishments = new ArrayList<>(rec.punishments);
            d.notes = new ArrayList<>(s.moderation.notesFor(a, t));
        }
        class_3222 p = shown ? session.player : null;
        if (p != null) {
            d.health = p.method_6032();
            d.maxHealth = p.method_6063();
            d.food = p.method_7344().method_7586();
            d.level = p.field_7520;
            d.ping = p.field_13987.method_52405();
            d.gameMode = p.field_13974.method_14257().method_8381();
        }
        d.god = rec.god;
        d.fly = rec.fly;
        // Permission level 2 or higher is reported as operator.
        d.operator = s.levelOf(t.id(), t.name()) >= 2;
        d.mayActOn = s.outranks(a, t);
        return OpResult.answer(d);
    }

    /**
     * When the record says banned but the server's own ban list disagrees, the record's ban is lifted and
     * credited to <code>/pardon</code>. Only done while the server is live.
     */
    private void reconcileBan(ServerService.Target t) {
        if (!s.live) return;
        long now = s.now();
        Punishment ban = t.record().active(Punishment.Kind.BAN, now);
        // Nothing changes unless the record holds an active ban and the server's ban list no
        // longer lists the profile.
        if (ban == null || s.server.method_3760().method_14563()
                .method_14650(new GameProfile(t.id(), t.name()))) return;
        ban.liftedAt = now;
        ban.liftedByName = "/pardon";
        s.touch(t.record());
    }

    // —— the role editor ——

    /** The declared nodes, their defaults, every role with its holder count, and where the caller stands. */
    public OpResult roles(Actor a) {
        if (!s.may(a, Nodes.ADMIN_ROLES)) return OpResult.fail("no_permission");
        RoleBook book = s.roles();
        AdminData.RoleSet out = new AdminData.RoleSet();
        out.roles = new ArrayList<>(book.roles);
        for (Perms.Node node : Perms.declared()) {
            AdminData.NodeInfo info = new AdminData.NodeInfo();
            info.id = node.id();
            info.level = node.defaultLevel();
            info.number = node.number();
            info.defaultNumber = node.defaultNumber();
            info.description = describe(node);
            out.nodes.add(info);
        }
        Map<String, Integer> holders = new HashMap<>();
        // Holder counts come from every known account's role list, including expired grants. Roles
        // nobody holds report 0.
        for (WorldStore.Known k : s.store.all()) for (String id : k.roles) holders.merge(id, 1, Integer::sum);
        for (Role role : book.roles) out.holders.add(holders.getOrDefault(role.id, 0));
        // Roles at or above the caller's rank are outside the range this caller may edit.
        out.editableBelow = s.perms.rank(a);
        String other = ServerPlatform.get().externalPermissions();
        out.externalPermissions = other == null ? "" : other;
        return OpResult.answer(out);
    }

    /** The one-sentence explanation of a node, for the editor. */
    static String describe(Perms.Node node) {
        String key = node.descriptionKey();
        // Parameterised families share one description.
        if (node.id().startsWith("slate_server.warp.to.")) key = "slate_server.perm.warp.to";
        else if (node.id().startsWith("slate_server.kit.use.")) key = "slate_server.perm.kit.use.restricted";
        String english = Msg.english(key);
        // A key with no English text gives an empty description, not null.
        return english == null ? "" : english;
    }

    /**
     * @param given the role to create or replace; its <code>id</code>, or failing that its name, names the role
     */
    public OpResult roleSave(Actor a, @Nullable Role given) {
        if (!s.may(a, Nodes.ADMIN_ROLES)) return OpResult.fail("no_permission");
        if (given == null) return OpResult.fail("invalid");
        given.sanitize();
        // With no id given, one is derived from the display name. A null result means neither gave
        // a valid id.
        String id = Text.id(given.id.isBlank() ? Role.idOf(given.name) : given.id);
        if (id == null) return OpResult.fail("name_invalid");
        RoleBook book = s.roles();
        Role old = book.get(id);
        // The role limit only stops new roles. Replacing an existing id is allowed even at the
        // limit.
        if (old == null && book.roles.size() >= MAX_ROLES) return OpResult.fail("invalid");

        Role role = new Role();
        role.id = id;
        role.name = Text.line(given.name, 24);
        if (role.name.isEmpty()) role.name = id;
        // Only the RGB bits are kept, and any alpha byte is dropped.
        role.color = given.color & 0x00FFFFFF;
        role.prefix = Text.line(given.prefix, 16);
        role.priority = Math.max(-1000, Math.min(1000, given.priority));
        role.everyone = given.everyone;
        role.operators = given.operators;
        for (String other : given.inherits) {
            String otherId = Text.id(other);
            // An inherit is skipped if its id is invalid, points to the role itself, names an
            // undefined role, or repeats an earlier entry. Skipping is silent, not a failure.
            if (otherId == null || otherId.equals(id) || book.get(otherId) == null
                    || role.inherits.contains(otherId)) continue;
            role.inherits.add(otherId);
        }
        // Deny patterns are only checked once the allow list has passed, so the first refused
        // pattern is the one reported.
        OpResult refused = patterns(given.allow, role.allow);
        if (refused == null) refused = patterns(given.deny, role.deny);
        if (refused != null) return refused;
        for (Map.Entry<String, Integer> e : given.numbers.entrySet()) {
            // Numeric entries share the per-role cap of 512 and must be exact node ids. Wildcards
            // are dropped, and values are clamped to between 0 and 1,000,000.
            if (role.numbers.size() >= MAX_PATTERNS) break;
            if (e.getKey() == null || !PATTERN.matcher(e.getKey()).matches()) continue;
            if (e.getKey().contains("*")) continue;
            role.numbers.put(e.getKey(), Math.max(0, Math.min(1_000_000, e.getValue())));
        }

        // The caller must outrank the role, its old version, and every role it inherits.
        if (!s.perms.outranks(a, role.priority) || old != null && !s.perms.outranks(a, old.priority)) {
            return OpResult.fail("role_too_high");
        }
        for (String inherited : role.inherits) {
            // book.get cannot be null here, because the inherit loop above only kept ids present
            // in the book.
            if (!s.perms.outranks(a, book.get(inherited).priority)) return OpResult.fail("role_too_high");
        }
        // Below the top rank, the role may not grant nodes the caller lacks, nor take nodes
        // from anyone the caller does not outrank.
        if (s.perms.rank(a) != Integer.MAX_VALUE) {
            String beyond = beyondOwn(a, RolePerms.withInherited(book, role),
                    old == null ? List.of() : RolePerms.withInherited(book, old));
            if (beyond != null) return OpResult.fail("role_beyond_own", beyond);
            // The save is judged against the whole book it would make.
            RoleBook after = new RoleBook();
            after.roles.addAll(book.roles);
            // The book is copied so the candidate can be judged before anything is changed. An
            // early return leaves the live book untouched.
            if (old != null) after.roles.set(after.roles.indexOf(old), role);
            else after.roles.add(role);
            String taken = takesFromAbove(a, after.sanitize());
            if (taken != null) return OpResult.fail("role_takes_from_above", taken);
        }

        if (old != null) book.roles.set(book.roles.indexOf(old), role);
        else book.roles.add(role);
        book.sanitize();
        s.books.saveRoles();
        s.audit(a, "role_save", null, "", role.id);
        // A changed role changes the permissions of everyone who holds it.
        s.permissionsChanged(null);
        return OpResult.ok(role.id);
    }

    /** The value the first role in order that speaks of a node gives it, or null if none does. */
    @Nullable
    private static Boolean says(List<Role> order, String node) {
        for (Role role : order) {
            Boolean b = role.says(node);
            if (b != null) return b;
        }
        return null;
    }

    /**
     * The first declared boolean node the new roles grant, that the old ones did not, and that the caller
     * does not hold, if any.
     */
    @Nullable
    private String beyondOwn(Actor a, List<Role> order, List<Role> before) {
        for (Perms.Node node : Perms.declared()) {
            // Only numeric nodes and nodes not explicitly allowed under the new order are skipped.
            // A node that is denied or never mentioned is not a grant.
            if (node.number() || !Boolean.TRUE.equals(says(order, node.id()))) continue;
            if (Boolean.TRUE.equals(says(before, node.id()))) continue;
            if (!s.may(a, node)) return node.id();
        }
        return null;
    }

    /**
     * The first boolean node that someone the caller does not outrank holds now but would lose under
     * {@code after}, if any.
     */
    @Nullable
    private String takesFromAbove(Actor a, RoleBook after) {
        // Resolves permissions as they would be under the new book.
        RolePerms then = new RolePerms(new RolePerms.Source() {
            public RoleBook roles() { return after; }
            public ServerRules rules() { return s.rules(); }
            public List<String> grants(UUID player) { return s.grants(player); }
            public long validUntil(UUID player) { return s.validUntil(player); }
            public long now() { return s.now(); }
        }, false);
        List<Perms.Node> nodes = Perms.declared();
        // A level 4 account with no roles and no owner flag is checked first, as the baseline for
        // anyone who relies on defaults.
        String taken = taken(a, then, Actor.NOBODY, 4, false, nodes);
        if (taken != null) return taken;
        // Accounts without roles decide alike per (permission level, owner): one of each answers for everyone.
        // Level 4 without owner was already asked above.
        boolean[] asked = new boolean[10];
        asked[8] = true;
        for (WorldStore.Known k : s.store.all()) {
            // The caller's own account is never checked, so a caller may take nodes away from
            // themselves.
            if (k.id.equals(a.id())) continue;
            int level = Math.max(0, Math.min(4, s.levelOf(k.id, k.name)));
            boolean owner = s.ownerOf(k.id, k.name);
            boolean plain = k.roles.isEmpty();
            if (plain) {
                int kind = level * 2 + (owner ? 1 : 0);
                if (asked[kind]) continue;
                asked[kind] = true;
            }
            // Accounts that hold roles are resolved by their own id, because their roles can
            // differ. Role-less accounts resolve as NOBODY with their level and owner flag.
            taken = taken(a, then, plain ? Actor.NOBODY : k.id, level, owner, nodes);
            if (taken != null) return taken;
        }
        return null;
    }

    @Nullable
    private String taken(Actor a, RolePerms then, UUID id, int level, boolean owner, List<Perms.Node> nodes) {
        // Anyone the caller outranks may lose nodes freely. Only equals and superiors are
        // protected.
        if (s.perms.outranks(a, s.perms.rank(id, level, owner))) return null;
        for (Perms.Node node : nodes) {
            // A boolean node held now but no longer under the new book.
            if (node.number() || !Boolean.TRUE.equals(s.perms.hasOffline(id, level, owner, node.id()))
                    || Boolean.TRUE.equals(then.hasOffline(id, level, owner, node.id()))) continue;
            return node.id();
        }
        return null;
    }

    /** Validates a pattern list into storage form, or names the first pattern that breaks the rules. */
    @Nullable
    private static OpResult patterns(List<String> from, List<String> to) {
        for (String raw : from) {
            String p = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
            // Blank entries and duplicates, counted after trimming and lower-casing, are dropped
            // silently rather than refused.
            if (p.isEmpty() || to.contains(p)) continue;
            if (p.length() > 96 || !PATTERN.matcher(p).matches()) {
                return OpResult.fail("pattern_invalid", Text.line(p, 96));
            }
            // Going past the limit refuses the whole save. The pattern limit applies to the allow
            // and deny lists each.
            if (to.size() >= MAX_PATTERNS) return OpResult.fail("invalid");
            to.add(p);
        }
        return null;
    }

    public OpResult roleDelete(Actor a, String rawId) {
        if (!s.may(a, Nodes.ADMIN_ROLES)) return OpResult.fail("no_permission");
        RoleBook book = s.roles();
        Role role = rawId == null ? null : book.get(rawId.trim().toLowerCase(Locale.ROOT));
        if (role == null) return OpResult.fail("no_such_role", Text.line(rawId, 24));
        // The default role can never be deleted.
        if (role.id.equals("default")) return OpResult.fail("role_protected");
        if (!s.perms.outranks(a, role.priority)) return OpResult.fail("role_too_high");
        // Removing a role changes what its holders may; the same check as a save.
        if (s.perms.rank(a) != Integer.MAX_VALUE) {
            RoleBook after = new RoleBook();
            after.roles.addAll(book.roles);
            // The check runs against the book without the role. Other roles' inherits still name
            // it, which resolving is assumed to ignore.
            after.roles.remove(role);
            String taken = takesFromAbove(a, after);
            if (taken != null) return OpResult.fail("role_takes_from_above", taken);
        }
        book.roles.remove(role);
        // Every inherit pointing to the deleted role is removed. Players' grants of it stay in
        // their records.
        for (Role other : book.roles) other.inherits.remove(role.id);
        s.books.saveRoles();
        s.audit(a, "role_delete", null, "", role.id);
        // Online players drop grants that no longer apply.
        for (Session session : new ArrayList<>(s.online())) s.dropExpiredGrants(session.record, session);
        s.permissionsChanged(null);
        return OpResult.ok(role.id);
    }

    // —— role assignments ——

    /** Grants a role, for an optional duration in seconds, answering with the role's name. */
    public OpResult roleGrant(Actor a, @Nullable ServerService.Target t, String wanted,
                              String rawRole, int seconds) {
        if (!s.may(a, Nodes.ADMIN_ROLES)) return OpResult.fail("no_permission");
        if (seconds < 0) return OpResult.fail("invalid");
        if (t == null) return OpResult.fail("no_such_player", Text.line(wanted, 32));
        // Roles are granted to an account name, not a nickname.
        if (t.byNickname()) return s.nicknamed(t);
        Role role = rawRole == null ? null : s.roles().get(rawRole.trim().toLowerCase(Locale.ROOT));
        if (role == null) return OpResult.fail("no_such_role", Text.line(rawRole, 24));
        if (!s.perms.outranks(a, role.priority)) return OpResult.fail("role_too_high");
        if (!t.id().equals(a.id()) && !s.outranks(a, t)) return OpResult.fail("outranked", t.name());
        // Below the top rank, the role may not grant nodes the caller lacks, inherited ones included.
        if (s.perms.rank(a) != Integer.MAX_VALUE) {
            String beyond = beyondOwn(a, RolePerms.withInherited(s.roles(), role), List.of());
            if (beyond != null) return OpResult.fail("role_beyond_own", beyond);
        }

        PlayerRecord rec = t.record();
        long now = s.now();
        // The duration is capped at 315,360,000 seconds, ten 365-day years. It is multiplied as a
        // long, so it cannot overflow. An expiry of 0 means no expiry.
        long expiresAt = seconds > 0 ? now + Math.min(seconds, 315360000) * 1000L : 0;
        Role.Grant grant = null;
        // The last unexpired grant of this role is the one found, if the record holds several.
        for (Role.Grant g : rec.roles) if (g.role.equals(role.id) && !g.expired(now)) grant = g;
        // A grant with a different expiry replaces the current one's.
        if (grant != null && (role.everyone || grant.expiresAt == expiresAt
                || (grant.expiresAt == 0 && expiresAt == 0))) {
            return OpResult.fail("already_has_role", t.name());
        }
        if (grant == null && role.everyone) return OpResult.fail("already_has_role", t.name());
        if (grant == null) {
            grant = new Role.Grant();
            grant.role = role.id;
            rec.roles.add(grant);
        }
        grant.expiresAt = expiresAt;
        // Console grants are credited to the NOBODY id while keeping the console's name.
        grant.by = a.console() ? Actor.NOBODY : a.id();
        grant.byName = a.name();
        grant.at = now;
        s.touch(rec);
        String length = seconds > 0 ? Text.span(Math.min(seconds, 315360000)) : "";
        s.audit(a, "role_grant", t.id(), t.name(), length.isEmpty() ? role.id : role.id + " (" + length + ")");
        if (t.session() != null) {
            s.notice(t.session(), "role_granted", role.color, null, role.name);
        }
        s.permissionsChanged(t.id());
        return OpResult.ok(t.name(), role.name, length);
    }

    public OpResult roleRevoke(Actor a, @Nullable ServerService.Target t, String wanted, String rawRole) {
        if (!s.may(a, Nodes.ADMIN_ROLES)) return OpResult.fail("no_permission");
        if (t == null) return OpResult.fail("no_such_player", Text.line(wanted, 32));
        if (t.byNickname()) return s.nicknamed(t);
        String id = rawRole == null ? "" : rawRole.trim().toLowerCase(Locale.ROOT);
        Role role = s.roles().get(id);
        if (role != null && !s.perms.outranks(a, role.priority)) return OpResult.fail("role_too_high");
        if (!t.id().equals(a.id()) && !s.outranks(a, t)) return OpResult.fail("outranked", t.name());
        // A role no longer defined can still be revoked.
        PlayerRecord rec = t.record();
        // Every grant of the id is removed, expired ones included. The role does not have to
        // exist, so leftover grants of deleted roles can still be cleared.
        if (!rec.roles.removeIf(g -> g.role.equals(id))) {
            return role == null ? OpResult.fail("no_such_role", Text.line(rawRole, 24))
                    : OpResult.fail("role_not_held", t.name());
        }
        s.touch(rec);
        s.audit(a, "role_revoke", t.id(), t.name(), id);
        if (t.session() != null) {
            // With no role definition left, the notice uses colour 0 and the raw id as the name.
            s.notice(t.session(), "role_revoked", role == null ? 0 : role.color, null,
                    role == null ? id : role.name);
        }
        s.permissionsChanged(t.id());
        return OpResult.ok(t.name(), role == null ? id : role.name);
    }

    // —— kits ——

    /** Every kit, for the kit editor. */
    public OpResult kits(Actor a) {
        if (!s.may(a, Nodes.ADMIN_KITS)) return OpResult.fail("no_permission");
        return OpResult.answer(s.kits().kits.toArray(new Kit[0]));
    }

    /**
     * @param given      the kit to create or replace
     * @param fromInventory take the items from the sender's own inventory instead of the screen's copy,
     *                      so a kit can be made in the usual way: arrange an inventory, then save it
     */
    public OpResult kitSave(Actor a, @Nullable Kit given, boolean fromInventory) {
        if (!s.may(a, Nodes.ADMIN_KITS)) return OpResult.fail("no_permission");
        if (given == null) return OpResult.fail("invalid");
        given.sanitize();
        String id = Text.id(given.id.isBlank() ? Role.idOf(given.name) : given.id);
        // Reserved words are refused as ids, because they would clash with the kit command's
        // subcommands.
        if (id == null || KIT_WORDS.contains(id)) return OpResult.fail("name_invalid");
        KitBook book = s.kits();
        Kit old = book.get(id);
        if (old == null && book.kits.size() >= MAX_KITS) return OpResult.fail("invalid");

        Kit kit = new Kit();
        kit.id = id;
        kit.name = Text.line(given.name, 32);
        if (kit.name.isEmpty()) kit.name = id;
        kit.icon = Travel.icon(given.icon);
        // The cooldown is clamped to between 0 seconds and ten 365-day years.
        kit.cooldownSeconds = Math.max(0, Math.min(315360000, given.cooldownSeconds));
        kit.oneTime = given.oneTime;
        kit.firstJoin = given.firstJoin;
        kit.restricted = given.restricted;
        Session session = s.session(a);
        class_3222 player = session == null ? null : session.player;
        if (fromInventory) {
            // The main inventory, armour and offhand, saved as they are held.
            if (player == null) return OpResult.fail("player_only");
            List<class_1799> carried = new ArrayList<>();
            // The order is main inventory, then armour, then offhand. Empty stacks are skipped,
            // and anything past 64 items is dropped silently.
            carried.addAll(player.method_31548().field_7547);
            carried.addAll(player.method_31548().field_7548);
            carried.addAll(player.method_31548().field_7544);
            for (class_1799 stack : carried) {
                if (stack.method_7960() || kit.items.size() >= MAX_KIT_ITEMS) continue;
                kit.items.add(stack.method_57358(player.method_56673()).toString());
            }
            if (kit.items.isEmpty()) return OpResult.fail("kit_empty");
        } else {
            for (String snbt : given.items) {
                if (kit.items.size() >= MAX_KIT_ITEMS) break;
                // Each submitted stack must be within 30,000 characters and parse. One bad entry
                // refuses the whole save. Items past 64 are dropped.
                if (snbt.length() > MAX_ITEM_CHARS || !readable(snbt, player)) {
                    return OpResult.fail("value_invalid");
                }
                kit.items.add(snbt);
            }
        }
        if (old != null) book.kits.set(book.kits.indexOf(old), kit);
        else book.kits.add(kit);
        s.books.saveKits();
        // Restricted kits declare their use node at default level 2. This only happens while live,
        // so it never runs before the server exists.
        if (kit.restricted && s.live) Perms.declare(kit.node(), 2);
        s.audit(a, "kit_save", null, "", kit.id);
        s.sync.markAll("self");
        return OpResult.ok(kit.id, kit.items.size());
    }

    private static boolean readable(String snbt, @Nullable class_3222 player) {
        try {
            class_2487 tag = class_2522.method_10718(snbt);
            // A tag with no id is refused outright. Without a player there is no registry lookup,
            // so only syntax and the id are checked.
            if (tag.method_10558("id").isEmpty()) return false;
            return player == null || class_1799.method_57360(player.method_56673(), tag).isPresent();
        } catch (Exception e) {
            return false;
        }
    }

    public OpResult kitDelete(Actor a, String id) {
        if (!s.may(a, Nodes.ADMIN_KITS)) return OpResult.fail("no_permission");
        Kit kit = id == null ? null : s.kits().get(id.trim());
        if (kit == null) return OpResult.fail("no_such_kit", Text.line(id, 24));
        s.kits().kits.remove(kit);
        s.books.saveKits();
        s.audit(a, "kit_delete", null, "", kit.id);
        s.sync.markAll("self");
        return OpResult.ok(kit.id);
    }

    /** Gives a kit to an online player, logged and without a cooldown. */
    public OpResult kitGive(Actor a, @Nullable ServerService.Target t, String wanted, String id) {
        if (!s.may(a, Nodes.ADMIN_KITS)) return OpResult.fail("no_permission");
        if (t == null) return OpResult.fail("no_such_player", Text.line(wanted, 32));
        if (t.byNickname()) return s.nicknamed(t);
        Kit kit = id == null ? null : s.kits().get(id.trim());
        if (kit == null) return OpResult.fail("no_such_kit", Text.line(id, 24));
        Session session = t.session();
        if (session == null) return OpResult.fail("player_offline", t.name());
        if (kit.items.isEmpty()) return OpResult.fail("kit_empty");
        // Giving only happens while live and with an entity present. A give that places 0 items
        // counts as an empty kit and is not logged.
        if (session.player != null && s.live && s.people.give(session.player, kit) == 0) {
            return OpResult.fail("kit_empty");
        }
        s.notice(session, "kit_received", 0,
                Msg.tr("slate_server.chat.kit_received", kit.name), kit.name);
        s.audit(a, "kit_give", t.id(), t.name(), kit.id);
        return OpResult.ok(t.name(), kit.name);
    }

    // —— the punishment browser ——

    /** A page of punishment records across every known account, newest first, optionally one kind or only the active ones. */
    public OpResult punishments(Actor a, @Nullable String filter, @Nullable Punishment.Kind kind, int page) {
        if (!s.may(a, Nodes.MOD_HISTORY)) return OpResult.fail("no_permission");
        // A missing or blank filter means "active". Any value other than active or all is refused.
        boolean active = filter == null || filter.isBlank() || filter.trim().equalsIgnoreCase("active");
        if (!active && !filter.trim().equalsIgnoreCase("all")) return OpResult.fail("invalid");
        long now = s.now();

        // The known index picks the accounts with a history; each loaded record is still filtered on its own.
        List<WorldStore.Known> punished = new ArrayList<>();
        for (WorldStore.Known k : s.store.all()) {
            // Selection uses the known index's summary flags and counts, so the candidates can be
            // found without loading every record.
            if (active ? k.muted(now) || k.banned(now) || k.frozen(now) : k.punishments > 0) {
                punished.add(k);
            }
        }
        punished.sort(Comparator.comparingLong(
                (WorldStore.Known k) -> k.punishedAt).reversed());

        List<AdminData.PunishmentRow> rows = new ArrayList<>();
        // At most 100 accounts, taken most recently punished first, are loaded per request. Older
        // histories do not appear in this browser.
        for (int i = 0; i < punished.size() && i < PUNISHED_CAP; i++) {
            WorldStore.Known k = punished.get(i);
            PlayerRecord rec = s.store.record(k.id);
            // An account whose record cannot be loaded is skipped rather than failing the page.
            if (rec == null) continue;
            for (Punishment p : rec.punishments) {
                if (kind != null && p.kind != kind) continue;
                if (active && !p.active(now)) continue;
                AdminData.PunishmentRow row = new AdminData.PunishmentRow();
                row.player = k.id;
                row.playerName = k.name;
                row.punishment = p;
                rows.add(row);
            }
        }
        rows.sort(Comparator.comparingLong(
                (AdminData.PunishmentRow r) -> r.punishment.at).reversed());

        AdminData.PunishmentPage out = new AdminData.PunishmentPage();
        out.page = Math.max(0, page);
        out.total = rows.size();
        // Pages hold 50 rows and are clamped like the player browser. The subList is copied so the
        // answer does not hold a view of the list.
        int from = Math.min(rows.size(), out.page * 50);
        int to = Math.min(rows.size(), from + 50);
        out.rows = new ArrayList<>(rows.subList(from, to));
        return OpResult.answer(out);
    }

    // —— the audit log ——

    public OpResult audit(Actor a, @Nullable String query, int page) {
        if (!s.may(a, Nodes.ADMIN_AUDIT)) return OpResult.fail("no_permission");
        return OpResult.answer(s.audit.page(query == null ? "" : Text.line(query, 48), page));
    }

    // —— the server rules and the gamerules ——

    public OpResult rules(Actor a) {
        if (!s.may(a, Nodes.ADMIN_RULES)) return OpResult.fail("no_permission");
        return OpResult.answer(s.rules());
    }

    /** Every rule field, in declaration order, for naming one of them on the wire. */
    static Map<String, Field> ruleFields() {
        Map<String, Field> out = new LinkedHashMap<>();
        for (Field f : ServerRules.class.getFields()) {
            // Only public, non-static, non-final fields can be named. These are exactly the ones
            // field.set below can write.
            if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
            out.put(f.getName(), f);
        }
        return out;
    }

    /**
     * Sets one rule, given as JSON parsed as the field's own type. Fields starting with
     * <code>maintenance</code> need the maintenance permission, all others the rules permission.
     */
    public OpResult ruleSet(Actor a, @Nullable String rule, @Nullable String json) {
        // Either permission gets a caller this far. The check below then requires the right one
        // for the chosen field.
        if (!s.may(a, Nodes.ADMIN_RULES) && !s.may(a, Nodes.ADMIN_MAINTENANCE)) {
            return OpResult.fail("no_permission");
        }
        Field field = rule == null ? null : ruleFields().get(rule.trim());
        if (field == null) return OpResult.fail("no_such_rule", Text.line(rule, 40));
        boolean maintenance = field.getName().startsWith("maintenance");
        if (!s.may(a, maintenance ? Nodes.ADMIN_MAINTENANCE : Nodes.ADMIN_RULES)) {
            return OpResult.fail("no_permission");
        }
        if (json == null || json.length() > 16_384) return OpResult.fail("value_invalid");
        ServerRules rules = s.rules();
        Object value;
        try {
            // The JSON is parsed as the field's generic type, so list fields come back holding
            // their declared element type.
            value = JsonConfig.GSON.fromJson(json, field.getGenericType());
        } catch (JsonParseException | NumberFormatException e) {
            return OpResult.fail("value_invalid");
        }
        // A JSON null is refused, so no rule can be cleared to null.
        if (value == null || !acceptable(value)) return OpResult.fail("value_invalid");
        try {
            field.set(rules, value);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            return OpResult.fail("value_invalid");
        }
        // sanitize runs after the raw set and may change the stored value further.
        rules.sanitize();
        s.books.saveRules();
        // Values over 60 characters are cut to 60 plus "..." for both the audit log and the reply.
        String shown = json.length() <= 60 ? json : json.substring(0, 60) + "...";
        if (field.getName().equals("maintenance")) {
            // Logged as on or off rather than as the raw value.
            s.audit(a, "maintenance", null, "", rules.maintenance ? "on" : "off");
        } else {
            s.audit(a, "rule_set", null, "", field.getName() + " = " + shown);
        }
        s.rulesChanged();
        // Maintenance is enforced after the rules-changed broadcast, so the updated rules are
        // already in effect.
        if (field.getName().equals("maintenance")) s.moderation.enforceMaintenance();
        return OpResult.ok(field.getName(), shown);
    }

    /**
     * Whether this parsed value is within bounds: numbers from 0 to 100,000,000, strings of at most 256
     * characters, and lists of at most 64 strings or links.
     */
    private static boolean acceptable(Object value) {
        // Numbers are judged by their long value, so a fraction such as 0.5 passes as 0.
        if (value instanceof Number n) return n.longValue() >= 0 && n.longValue() <= 100_000_000;
        if (value instanceof String s) {
            // The text must come through Text.line unchanged in length: a control character or an edge
            // space is refused rather than cleaned.
            return s.length() <= 256
                    && Text.line(s, 256).length() == s.trim().length();
        }
        if (value instanceof List<?> list) {
            if (list.size() > 64) return false;
            for (Object o : list) {
                if (o instanceof String s) {
                    // Strings inside lists are only checked for length. Unlike top-level strings,
                    // they are not checked with Text.line.
                    if (s.length() > 256) return false;
                } else if (o instanceof ServerRules.Link l) {
                    // A link needs a name and an http or https address.
                    if (l.name == null || l.url == null || l.name.isBlank()
                            || l.name.length() > 48
                            || l.url.length() > 256) return false;
                    String url = l.url.toLowerCase(Locale.ROOT);
                    // The scheme check ignores case.
                    if (!url.startsWith("https://") && !url.startsWith("http://")) return false;
                } else {
                    return false;
                }
            }
        }
        // Values that are not numbers, strings or lists, such as booleans, are always accepted.
        return true;
    }

    public OpResult rulesReload(Actor a) {
        if (!s.may(a, Nodes.ADMIN_RULES)) return OpResult.fail("no_permission");
        s.reload();
        s.audit(a, "rules_reload", null, "", "");
        return OpResult.OK;
    }

    // —— the world ——

    public OpResult world(Actor a) {
        if (!s.may(a, Nodes.ADMIN_WORLD)) return OpResult.fail("no_permission");
        AdminData.WorldInfo out = new AdminData.WorldInfo();
        out.difficulty = s.server.method_27728().method_207().method_5460();
        out.difficultyLocked = s.server.method_27728().method_197();
        out.hardcore = s.server.method_3754();
        for (class_3218 level : s.server.method_3738()) {
            AdminData.DimensionTime t = new AdminData.DimensionTime();
            t.id = level.method_27983().method_29177().toString();
            t.dayTime = level.method_8532();
            t.raining = level.method_8419();
            t.thundering = level.method_8546();
            out.dimensions.add(t);
        }
        class_1928 rules = s.server.method_3767();
        // The visitor calls the first method for boolean rules and the second for integer rules.
        // Values come as strings, and the bool flag tells the two apart.
        class_1928.method_20744(new class_1928.class_4311() {
            public void method_27329(class_1928.class_4313<class_1928.class_4310> key,
                                     class_1928.class_4314<class_1928.class_4310> type) {
                out.gameRules.add(rule(key, true, Boolean.toString(rules.method_8355(key))));
            }

            public void method_27330(class_1928.class_4313<class_1928.class_4312> key,
                                     class_1928.class_4314<class_1928.class_4312> type) {
                out.gameRules.add(rule(key, false, Integer.toString(rules.method_8356(key))));
            }
        });
        // Rules are sorted by category key and then by id, so the order does not depend on the
        // registry.
        out.gameRules.sort(Comparator
                .comparing((AdminData.GameRule g) -> g.categoryKey).thenComparing(g -> g.id));
        return OpResult.answer(out);
    }

    private static AdminData.GameRule rule(class_1928.class_4313<?> key, boolean bool, String value) {
        AdminData.GameRule g = new AdminData.GameRule();
        g.id = key.method_20771();
        g.nameKey = key.method_27334();
        g.categoryKey = key.method_27335().method_27328();
        g.bool = bool;
        g.value = value;
        return g;
    }

    /** Changes world time, weather or difficulty, or a gamerule by id. */
    public OpResult worldSet(Actor a, @Nullable String what, @Nullable String key,
                             @Nullable String rawValue, @Nullable String dimension) {
        if (!s.may(a, Nodes.ADMIN_WORLD)) return OpResult.fail("no_permission");
        // Values are lower-cased before use, so both named times and gamerule values are matched
        // without regard to case.
        String value = rawValue == null ? "" : rawValue.trim().toLowerCase(Locale.ROOT);
        if (what == null || value.isEmpty() || value.length() > 32) {
            return OpResult.fail("value_invalid");
        }
        String detail = what + " " + value;
        switch (what) {
            case "time" -> {
                long time = switch (value) {
                    case "day" -> 1_000;
                    case "noon" -> 6_000;
                    case "night" -> 13_000;
                    case "midnight" -> 18_000;
                    default -> {
                        try {
                            yield Long.parseLong(value);
                        } catch (NumberFormatException e) {
                            yield -1;
                        }
                    }
                };
                // Numeric times must be between 0 and 24,000,000, and a parse failure yields -1.
                // The named times are fixed tick values.
                if (time < 0 || time > 24_000_000) return OpResult.fail("value_invalid");
                // Every dimension is set to the same time.
                for (class_3218 level : s.server.method_3738()) level.method_29199(time);
            }
            case "weather" -> {
                // Weather is only set on the level from method_30002, and the dimension parameter
                // is not used.
                class_3218 level = s.server.method_30002();
                switch (value) {
                    case "clear" -> level.method_27910(class_3218.field_41749.method_35008(level.method_8409()),
                            0, false, false);
                    case "rain" -> level.method_27910(0, class_3218.field_41750.method_35008(level.method_8409()),
                            true, false);
                    case "thunder" -> level.method_27910(0, class_3218.field_41751.method_35008(level.method_8409()),
                            true, true);
                    default -> {
                        return OpResult.fail("value_invalid");
                    }
                }
            }
            case "difficulty" -> {
                class_1267 difficulty = class_1267.method_16691(value);
                if (difficulty == null) return OpResult.fail("value_invalid");
                // The true argument forces the change, regardless of whether difficulty is locked.
                s.server.method_3776(difficulty, true);
            }
            case "gamerule" -> {
                if (key == null || key.isBlank()) return OpResult.fail("no_such_rule", "");
                String id = key.trim();
                // Every registered rule is visited to find the one with this id;
                // found[0]: the rule exists, found[1]: the value was applied.
                boolean[] found = new boolean[2];
                class_1928.method_20744(new class_1928.class_4311() {
                    public void method_27329(class_1928.class_4313<class_1928.class_4310> k,
                                             class_1928.class_4314<class_1928.class_4310> type) {
                        if (!k.method_20771().equals(id)) return;
                        found[0] = true;
                        // Boolean rules only take true or false. Anything else leaves found[1]
                        // false, which becomes value_invalid.
                        if (!(value.equals("true") || value.equals("false"))) return;
                        s.server.method_3767().method_20746(k).method_20758(Boolean.parseBoolean(value), s.server);
                        found[1] = true;
                    }

                    public void method_27330(class_1928.class_4313<class_1928.class_4312> k,
                                             class_1928.class_4314<class_1928.class_4312> type) {
                        if (!k.method_20771().equals(id)) return;
                        found[0] = true;
                        class_1928.class_4312 read = type.method_20773();
                        // Integer values must pass the rule type's own validation before they are
                        // applied.
                        if (!read.method_27332(value)) return;
                        s.server.method_3767().method_20746(k).method_35236(read.method_20763(), s.server);
                        found[1] = true;
                    }
                });
                if (!found[0]) return OpResult.fail("no_such_rule", Text.line(id, 48));
                if (!found[1]) return OpResult.fail("value_invalid");
                detail = id + " = " + value;
            }
            default -> {
                return OpResult.fail("invalid");
            }
        }
        s.audit(a, "world_set", null, "", detail);
        return OpResult.ok(what, value);
    }
}
