package dev.galvimex.slate.server.service;

import com.mojang.authlib.GameProfile;

import dev.galvimex.slate.core.perm.Perms;
import dev.galvimex.slate.server.Nodes;
import dev.galvimex.slate.server.ServerConfigs;
import dev.galvimex.slate.server.SlateServer;
import dev.galvimex.slate.server.api.ServerApi;
import dev.galvimex.slate.server.model.AdminData;
import dev.galvimex.slate.server.model.Hello;
import dev.galvimex.slate.server.model.Kit;
import dev.galvimex.slate.server.model.KitBook;
import dev.galvimex.slate.server.model.OnlinePlayer;
import dev.galvimex.slate.server.model.Place;
import dev.galvimex.slate.server.model.PlayerRecord;
import dev.galvimex.slate.server.model.Role;
import dev.galvimex.slate.server.model.RoleBook;
import dev.galvimex.slate.server.model.SelfState;
import dev.galvimex.slate.server.model.ServerRules;
import dev.galvimex.slate.server.model.Warp;
import dev.galvimex.slate.server.model.WarpList;
import dev.galvimex.slate.server.net.ServerNet;
import dev.galvimex.slate.server.permission.RolePerms;
import dev.galvimex.slate.server.platform.ServerPlatform;
import dev.galvimex.slate.server.storage.AuditLog;
import dev.galvimex.slate.server.storage.Saver;
import dev.galvimex.slate.server.storage.StatsFiles;
import dev.galvimex.slate.server.storage.WorldStore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_2561;
import net.minecraft.class_2703;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * The server side engine. One instance wraps one MinecraftServer and is driven by the server tick and the player
 * lifecycle. It owns the online sessions, the record and audit stores, and the rule, role and kit books.
 *
 * Sessions are keyed by uuid and hold the live player entity. A respawned player gets a new entity with the same
 * uuid, and we just swap it into the session.
 */
public final class ServerService implements RolePerms.Source {

    /**
     * The service's access to the config books, one interface with two implementations.
     *
     * Live reads and saves the config files. Scratch keeps the books in memory for tests and saves nothing.
     */
    interface Books {
        ServerRules rules();
        RoleBook roles();
        KitBook kits();
        void saveRules();
        void saveRoles();
        void saveKits();
        void reload();
    }

    /** The live config books. */
    private static final class ConfigBooks implements Books {
        @Override public ServerRules rules() { return ServerConfigs.rules(); }
        @Override public RoleBook roles() { return ServerConfigs.roles(); }
        @Override public KitBook kits() { return ServerConfigs.kits(); }
        @Override public void saveRules() { ServerConfigs.rulesFile().save(); }
        @Override public void saveRoles() { ServerConfigs.rolesFile().save(); }
        @Override public void saveKits() { ServerConfigs.kitsFile().save(); }
        @Override public void reload() { ServerConfigs.reload(); }
    }

    /** Config books that live in memory. Saving and reloading do nothing, so a scratch service never touches the config files. */
    private static final class ScratchBooks implements Books {
        private final ServerRules rules;
        private final RoleBook roles;
        private final KitBook kits;

        ScratchBooks(ServerRules rules, RoleBook roles, KitBook kits) {
            this.rules = rules;
            this.roles = roles;
            this.kits = kits;
        }

        @Override public ServerRules rules() { return rules; }
        @Override public RoleBook roles() { return roles; }
        @Override public KitBook kits() { return kits; }
        @Override public void saveRules() { }
        @Override public void saveRoles() { }
        @Override public void saveKits() { }
        @Override public void reload() { }
    }

    /**
     * A resolved moderation target. Online means session is non-null.
     *
     * byNickname is true when the target was found through a nickname rather than a real name.
     */
    public record Target(UUID id, String name, @Nullable Session session, PlayerRecord record, boolean byNickname) {
        public boolean online() { return session != null; }

        /** The connected player, or null for a fake session or an offline person. */
        public @Nullable class_3222 player() { return session == null ? null : session.player; }

        public @Nullable Session session() { return session; }
    }

    /**
     * Names no account may take, because the console and RCON go by them.
     */
    private static final Set<String> CONSOLE_NAMES = Set.of("server", "console", "rcon");

    final MinecraftServer server;
    /**
     * True for the running server, false for a scratch service, which sends nothing to players and logs nothing.
     */
    final boolean live;
    final Books books;
    final WorldStore store;
    final AuditLog audit;
    final Saver saver;
    final StatsFiles statsFiles = new StatsFiles();

    final RolePerms perms;
    final Sync sync;
    final Teleports teleports;
    final Requests requests;
    final Travel travel;
    final People people;
    final Statistics statistics;
    final Moderation moderation;
    final Admin admin;
    final Vanish vanish;
    final Ops ops;

    /** Online sessions by uuid. */
    final Map<UUID, Session> sessions = Collections.synchronizedMap(new LinkedHashMap<>());

    // Time source for sessions, grants and audit. Real time unless replaced through clock(LongSupplier).
    private java.util.function.LongSupplier clock = System::currentTimeMillis;

    // Test capture. Null in normal play. Every notice and line said is traced as "name <- key" so tests can
    // assert what a player would have seen.
    @Nullable List<String> trace;

    int ticks;

    private final long startedAt;
    private long announcedAt;
    private int announcement;

    private ServerService(MinecraftServer server, boolean live, Books books, @Nullable Path dir) {
        this.server = server;
        this.live = live;
        this.books = books;
        this.saver = new Saver();
        this.store = new WorldStore(dir);
        // With no directory, the audit has no file.
        this.audit = new AuditLog(dir == null ? null : dir.resolve("audit.jsonl"), saver);
        this.perms = new RolePerms(this, live);
        this.sync = new Sync(this);
        this.teleports = new Teleports(this);
        this.requests = new Requests(this);
        this.travel = new Travel(this);
        this.people = new People(this);
        this.statistics = new Statistics(this);
        this.moderation = new Moderation(this);
        this.admin = new Admin(this);
        this.vanish = new Vanish(this);
        this.ops = new Ops(this);
        this.startedAt = System.currentTimeMillis();
        // Starting the rotation at startedAt makes the first announcement wait one full interval
        // after start.
        this.announcedAt = startedAt;
    }

    /**
     * Build and load from the live config files and the world's slate/server folder.
     */
    static ServerService start(MinecraftServer server) {
        Books books = new ConfigBooks();
        // The books are reloaded before the service is built, so everything below reads the
        // current files.
        books.reload();
        ServerService s = new ServerService(server, true, books,
                server.method_27050(class_5218.field_24188).resolve("slate").resolve("server"));
        long now = s.now();
        s.store.load(now);
        // Audit entries are kept for auditDays. A scratch service loads with 0.
        s.audit.load(books.rules().auditDays, now);
        // Runs after the store load, because restricted warps come from the store.
        s.declareNamedNodes();
        // Seed the statistics now rather than waiting for their first tick.
        s.statistics.refresh();
        // The startup line says where permissions are asked first when another permission system is present.
        String other = ServerPlatform.get().externalPermissions();
        SlateServer.LOGGER.info("[Slate Server] started: {} players known, {} warps, {} roles, {} kits{}", s.store.size(),
                s.store.warps().size(), books.roles().roles.size(), books.kits().kits.size(),
                other == null ? "" : "; permissions are asked of " + other + " first");
        return s;
    }

    /**
     * Build a service that is not live, with books held in memory.
     *
     * Loads the records and audit from the given directory. The books are never saved or reloaded.
     */
    static ServerService scratch(MinecraftServer server, @Nullable Path dir, ServerRules rules,
                                  RoleBook roles, KitBook kits) {
        ServerService s = new ServerService(server, false, new ScratchBooks(rules, roles, kits), dir);
        s.store.load(s.now());
        s.audit.load(0, s.now());
        return s;
    }

    // --- time ---

    /**
     * One clock for sessions, grants and audit alike. Real time by default.
     */
    @Override
    public long now() {
        return clock.getAsLong();
    }

    /**
     * Only now() reads this clock. Announcements and uptime always use wall time.
     */
    void clock(java.util.function.LongSupplier clock) {
        this.clock = clock;
    }

    // --- config and records ---

    @Override
    public ServerRules rules() {
        return books.rules();
    }

    @Override
    public RoleBook roles() {
        return books.roles();
    }

    public KitBook kits() {
        return books.kits();
    }

    /**
     * The role ids a player holds, without expired grants.
     */
    @Override
    public List<String> grants(UUID player) {
        Session session = sessions.get(player);
        PlayerRecord rec = session == null ? null : session.record;
        if (rec == null) {
            // Offline: the known index carries the role list, so no record has to be opened.
            WorldStore.Known k = store.known(player);
            if (k == null || k.roles.isEmpty()) {
                return List.of();
            }
            // A rolesUntil of 0 means the index holds no expiring grant. Before rolesUntil the
            // index list is still current. Past it, the list is returned as it stands unless the
            // server check below allows opening the record.
            if (k.rolesUntil == 0 || now() < k.rolesUntil || !server.method_18854()) {
                return k.roles;
            }
            // A grant in the index has run out; on the server thread, read the record instead.
            rec = store.record(player);
        }
        if (rec == null || rec.roles.isEmpty()) {
            return List.of();
        }
        long now = now();
        List<String> out = new ArrayList<>(rec.roles.size());
        for (Role.Grant g : rec.roles) {
            if (!g.expired(now)) {
                out.add(g.role);
            }
        }
        return out;
    }

    /**
     * When this player's role set next changes (an expiring grant running out). Permission caches must not outlive
     * it.
     */
    @Override
    public long validUntil(UUID player) {
        Session session = sessions.get(player);
        if (session == null) {
            WorldStore.Known k = store.known(player);
            if (k == null || k.rolesUntil == 0) {
                return Long.MAX_VALUE;
            }
            if (now() < k.rolesUntil) {
                return k.rolesUntil;
            }
            if (!server.method_18854()) {
                // The index says a grant has lapsed but the record cannot be read here. Returning
                // a time one second ahead makes caches check again soon instead of keeping a stale
                // role list. With now at 5000 the result is 6000.
                return now() + 1000;
            }
        }
        PlayerRecord rec = session != null ? session.record : store.record(player);
        long until = Long.MAX_VALUE;
        long now = now();
        if (rec != null) {
            for (Role.Grant g : rec.roles) {
                // Only grant ends still ahead of now bound the result, and with none it stays
                // Long.MAX_VALUE. With grants ending at 9000 and 12000 and now at 10000, the
                // result is 12000.
                if (g.expiresAt > now) {
                    until = Math.min(until, g.expiresAt);
                }
            }
        }
        return until;
    }

    /** Whether actor may use node. */
    public boolean may(Actor actor, Perms.Node node) {
        return perms.may(actor, node);
    }

    /**
     * The number limit for node on actor: the value a role grants, else the rule.
     */
    int limit(Actor actor, Perms.Node node, int rule) {
        // The console never holds roles, so it goes straight to the rule.
        Integer byRole = actor.console() ? null : perms.number(actor.id(), actor.level(), node.id());
        if (byRole != null) {
            // A negative number from a role counts as 0.
            return Math.max(0, byRole.intValue());
        }
        // Only when no role sets a number. With rule 5 an operator gets 100 homes; with rule 250
        // they get 250.
        if (rules().operatorsHaveEverything && perms.rank(actor) == Integer.MAX_VALUE) {
            // Operators: at least 100 homes, every other limit reads as zero.
            return node == Nodes.HOMES_MAX ? Math.max(rule, 100) : 0;
        }
        return Math.max(0, rule);
    }

    /**
     * Whether actor may use a named node, such as the node of a restricted warp or kit.
     */
    boolean mayNamed(Actor actor, String node) {
        // Named nodes are asked at level 2, the same level they are declared with below.
        return perms.may(actor, node, 2);
    }

    /**
     * Declare the nodes of every restricted warp and kit.
     */
    void declareNamedNodes() {
        // A scratch service declares no nodes.
        if (!live) {
            return;
        }
        for (Warp w : store.warps()) {
            if (w.restricted) {
                Perms.declare(w.node(), 2);
            }
        }
        for (Kit k : kits().kits) {
            if (k.restricted) {
                Perms.declare(k.node(), 2);
            }
        }
    }

    /**
     * The operator level a player carries right now. A fake session keeps the level it was given.
     */
    int levelOf(UUID id, String name) {
        Session s = sessions.get(id);
        // A null player marks a session made by enter without a connected client.
        if (s != null && s.player == null) {
            return s.fakeLevel;
        }
        // A scratch service answers 0 for an id without a session instead of asking the server. A
        // live one always asks, with a profile built from the given id and name.
        return !live && s == null ? 0 : server.method_3835(new GameProfile(id, name));
    }

    /**
     * Whether this player owns the server. A fake session never does.
     */
    boolean ownerOf(UUID id, String name) {
        Session s = sessions.get(id);
        if (s != null && s.player == null) {
            return false;
        }
        // An empty name is never an owner. A scratch service only asks the server for players with
        // a session.
        return (live || s != null) && !name.isEmpty()
                && server.method_19466(new GameProfile(id, name));
    }

    /**
     * The rank a moderation target carries.
     */
    int rankOf(Target t) {
        return perms.rank(t.id(), levelOf(t.id(), t.name()), ownerOf(t.id(), t.name()));
    }

    /**
     * May this actor moderate target? The console always may.
     */
    boolean outranks(Actor actor, Target t) {
        if (actor.console()) {
            return true;
        }
        // Nobody moderates themselves.
        if (actor.id().equals(t.id())) {
            return false;
        }
        return perms.outranks(actor, rankOf(t));
    }

    /**
     * Permissions changed for one player, or for everyone when player is null. Clears the permission caches and
     * refreshes what depends on them.
     */
    void permissionsChanged(@Nullable UUID player) {
        // A single player clears only that player's cache entries.
        if (player == null) {
            perms.changed();
        } else {
            perms.changed(player);
        }

        // The online list is refreshed for everyone, since what each viewer may see can change with it.
        if (player == null) {
            sync.markAll("hello", "self", "warps", "online");
        } else {
            sync.mark(player, "hello", "self", "warps");
            sync.markAll("online");
        }
        // Sync marks are still made on a scratch service, so tests see them. Command trees, tab
        // names and listeners are only touched on a live server.
        if (!live) {
            return;
        }

        for (Session s : sessions.values()) {
            if (s.player != null && (player == null || player.equals(s.id))) {
                server.method_3734().method_9241(s.player);
                refreshName(s.player);
            }
        }
        // Listeners get null when the change is for everyone.
        ServerApi.PERMISSIONS_CHANGED.invoke(l -> l.accept(player));
    }

    /**
     * Update the player's name in the tab list right away.
     */
    void refreshName(class_3222 player) {
        if (!live) {
            return;
        }
        server.method_3760()
                .method_14581(
                        new class_2703(class_2703.class_5893.field_29139,
                                player));
    }

    // --- sessions ---

    /**
     * The online session for a player, or null.
     */
    public @Nullable Session session(@Nullable UUID id) {
        return id == null ? null : sessions.get(id);
    }

    /**
     * The session behind an actor, or null for the console which has none.
     */
    @Nullable Session session(Actor actor) {
        return actor.console() ? null : sessions.get(actor.id());
    }

    Collection<Session> online() {
        return sessions.values();
    }

    /**
     * May viewer see this online player? Vanished players are hidden from anyone without see vanished.
     */
    boolean visible(Actor viewer, Session other) {
        // Vanish only hides a player from others. The console and the player themselves always see
        // them.
        return !other.record.vanished || viewer.console()
                || viewer.id().equals(other.id)
                || may(viewer, Nodes.MOD_SEE_VANISHED);
    }

    /**
     * A known player's last-seen time for this viewer. A hidden online player shows the time they were seen before
     * this session.
     */
    long lastSeen(Actor viewer, WorldStore.Known k) {
        Session session = sessions.get(k.id);
        // A hidden online player reports the time seen before this session, so last-seen does not
        // give away that they are on.
        return session != null && !visible(viewer, session) ? session.seenBefore : k.lastSeen;
    }

    /**
     * Resolve a target by uuid, else by online name, saved Minecraft name, then Slate's private nickname.
     */
    public @Nullable Target target(@Nullable UUID id, @Nullable String name) {
        UUID who = id;
        boolean byNickname = false;
        // Without an id, a null or blank name resolves to nobody. Online names match in join order
        // and ignore case.
        if (who == null && name != null && !name.isBlank()) {
            String wanted = name.trim();
            for (Session s : sessions.values()) {
                if (s.name.equalsIgnoreCase(wanted)) {
                    who = s.id;
                    break;
                }
            }
            if (who == null) {
                who = store.idOfAccount(wanted);
            }
            if (who == null) {
                // The nickname is tried last, after online and saved names.
                who = store.idOf(wanted);
                byNickname = who != null;
            }
        }
        if (who == null) {
            return null;
        }

        // A target given by uuid is never marked as found by nickname.
        Session s = sessions.get(who);
        if (s != null) {
            return new Target(who, s.name, s, s.record, byNickname);
        }

        PlayerRecord rec = store.record(who);
        // An id with no stored record resolves to nobody.
        if (rec == null) {
            return null;
        }

        // Lapsed grants must not count toward an offline target's rank.
        dropExpiredGrants(rec, null);
        return new Target(who, rec.name, null, rec, byNickname);
    }

    /**
     * The refusal for a target found by nickname, or null when the target was named by a real name.
     */
    @Nullable OpResult nicknamed(@Nullable Target t) {
        // A null target gives no refusal.
        return t != null && t.byNickname() ? OpResult.fail("nickname_given", Text.shown(t.record()), t.name()) : null;
    }

    /**
     * Whether a name is reserved: a console name, or a name on the server's operator or other name list.
     */
    boolean nameReserved(String name) {
        // Console names match in any case.
        if (CONSOLE_NAMES.contains(name.toLowerCase(Locale.ROOT))) {
            return true;
        }

        for (String operator : server.method_3760().method_14584()) {
            if (operator.equalsIgnoreCase(name)) {
                return true;
            }
        }

        for (String listed : server.method_3760().method_14560()) {
            if (listed.equalsIgnoreCase(name)) {
                return true;
            }
        }

        return false;
    }

    // --- records ---

    /**
     * Mark a record changed so the store writes it.
     */
    void touch(PlayerRecord rec) {
        store.touch(rec, now());
    }

    /**
     * Remove grants whose role no longer exists and grants that ran out.
     *
     * s is null when the player is not online; otherwise they are told about each expired role.
     */
    void dropExpiredGrants(PlayerRecord rec, @Nullable Session s) {
        if (rec.roles.isEmpty()) {
            return;
        }
        long now = now();
        RoleBook book = roles();

        // A grant of a role the book no longer has is dropped.
        if (rec.roles.removeIf(grant -> book.get(grant.role) == null)) {
            touch(rec);
            perms.changed(rec.id);
        }

        // Expired grants are collected first and removed afterwards, so the list is not changed
        // while it is being walked.
        List<Role.Grant> gone = null;
        for (Role.Grant g : rec.roles) {
            if (g.expired(now)) {
                if (gone == null) {
                    gone = new ArrayList<>(1);
                }
                gone.add(g);
            }
        }

        if (gone == null) {
            return;
        }

        rec.roles.removeAll(gone);
        touch(rec);
        // Offline, only the permission cache is cleared. There is no sync mark and no listener
        // call.
        if (s == null) {
            perms.changed(rec.id);
            return;
        }

        for (Role.Grant g : gone) {
            Role role = roles().get(g.role);
            // If the role is gone, the raw id is shown with color 0.
            String shown = role == null ? g.role : role.name;
            notice(s, "role_revoked", role == null ? 0 : role.color, null, shown);
        }

        // Called after the notices, so the client already knows why its state changes.
        permissionsChanged(rec.id);
    }

    // --- facets ---

    public Travel travel() {
        return travel;
    }

    public Requests requests() {
        return requests;
    }

    public People people() {
        return people;
    }

    public Statistics statistics() {
        return statistics;
    }

    public Moderation moderation() {
        return moderation;
    }

    public Admin admin() {
        return admin;
    }

    // === queries the net layer calls =========================================

    /**
     * Send pending sync updates now instead of waiting for the tick.
     */
    public void flush() {
        sync.flush();
    }

    /**
     * Whether actor has a session.
     */
    public boolean present(Actor actor) {
        return session(actor) != null;
    }

    /**
     * The actor's own state, or null without a session.
     */
    public @Nullable SelfState self(Actor actor) {
        Session session = session(actor);
        return session == null ? null : sync.self(session);
    }

    public Hello hello(Actor actor) {
        return sync.hello(actor);
    }

    public WarpList warps(Actor actor) {
        return sync.warps(actor);
    }

    /**
     * The actor's mail. Empty for the console; mail needs an account.
     */
    public PlayerRecord.Mail[] mail(Actor actor) {
        Session session = session(actor);
        // The console has no session, so it gets an empty array.
        return session == null ? new PlayerRecord.Mail[0] : Sync.mail(session.record);
    }

    public OnlinePlayer[] online(Actor actor) {
        return sync.online(actor);
    }

    /**
     * Names of players with requests pending to actor. Empty for the console.
     */
    public List<String> askers(Actor actor) {
        return actor.console() ? List.of() : requests.askers(actor.id());
    }

    /**
     * Name completions the actor may see, at most limit: visible online names first, then the rest by most
     * recently seen.
     */
    public List<String> knownNames(Actor actor, String typed, int limit) {
        // Matching is case-insensitive. An empty typed prefix matches every name.
        String prefix = typed.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();

        for (Session s : sessions.values()) {
            // The limit is checked before each add, so a limit of 0 returns an empty list.
            if (out.size() >= limit) {
                return out;
            }
            if (visible(actor, s) && s.name.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                out.add(s.name);
            }
        }

        List<WorldStore.Known> away = new ArrayList<>();
        for (WorldStore.Known k : store.all()) {
            // A hidden online player is listed with the offline names, as if away.
            Session on = sessions.get(k.id);
            // Online players this viewer can see were already listed above. Empty names never
            // match.
            if (on != null && visible(actor, on) || k.name.isEmpty() || !k.name.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                continue;
            }
            away.add(k);
        }
        // Newest first, using the viewer's own last-seen times, so hidden online players sort by
        // their earlier time.
        away.sort(java.util.Comparator.comparingLong((WorldStore.Known k) -> lastSeen(actor, k)).reversed());
        for (WorldStore.Known k : away) {
            if (out.size() >= limit) {
                break;
            }
            out.add(k.name);
        }

        return out;
    }

    /**
     * Ask a Slate client to open a screen. False when the player's client cannot.
     */
    public boolean open(class_3222 player, String what, String arg) {
        // Nothing is sent from a scratch service, or to a client without the Slate channel.
        if (!live || !ServerNet.has(player)) {
            return false;
        }
        ServerNet.send(player, new ServerNet.Open(what, arg));
        return true;
    }

    // --- effects ---

    /**
     * Deliver a notice packet, or the equivalent chat line to a vanilla client.
     *
     * At most 8 arguments are sent, each cut to 256 characters. chat, when given, replaces the translated line for a
     * vanilla client.
     */
    void notice(Session s, String key, int color, @Nullable class_2561 chat, Object... args) {
        List<String> strings = new ArrayList<>(args.length);
        for (Object arg : args) {
            // Arguments after the eighth are dropped.
            if (strings.size() >= 8) {
                break;
            }
            String text = String.valueOf(arg);
            // A 300-character argument is sent as its first 256 characters.
            strings.add(text.length() > 256 ? text.substring(0, 256) : text);
        }

        // The trace is written before the live check, so scratch services still record what would
        // be sent.
        if (trace != null) {
            trace.add(s.name + " <- " + key + strings);
        }
        class_3222 p = s.player;
        if (!live || p == null) {
            return;
        }

        if (ServerNet.has(p)) {
            // Only the low 24 bits of color are sent: 0xFF112233 goes out as 0x112233.
            ServerNet.send(p, new ServerNet.Notice(key, strings, color & 0xFFFFFF));
        } else {
            // The fallback key is "slate_server.notice." + key + ".body", filled with the same cut
            // arguments.
            p.method_43496(chat != null ? chat : Msg.tr("slate_server.notice." + key + ".body", strings.toArray()));
        }
    }

    /**
     * Send one line to a player.
     */
    void say(Session s, String what, class_2561 line) {
        if (trace != null) {
            trace.add(s.name + " <- " + what);
        }
        if (!live || s.player == null) {
            return;
        }
        s.player.method_43496(line);
    }

    /**
     * Send one line to every online player.
     */
    void sayAll(String what, class_2561 line) {
        if (trace != null) {
            trace.add("* <- " + what);
        }
        if (!live) {
            return;
        }
        for (Session s : sessions.values()) {
            if (s.player != null) {
                s.player.method_43496(line);
            }
        }
    }

    /**
     * Record an action and write one line to the console so there is a paper trail even before anyone opens the UI.
     */
    void audit(Actor actor, String action, @Nullable UUID target, String targetName, String detail) {
        AdminData.AuditEntry e = new AdminData.AuditEntry();
        e.at = now();
        // The console has no account id, so its entries are stored under Actor.NOBODY.
        e.actor = actor.console() ? Actor.NOBODY : actor.id();
        e.actorName = actor.name();
        e.action = action;
        e.target = target;
        // A null target name or detail is stored as an empty string. Detail is cut to 200
        // characters.
        e.targetName = targetName == null ? "" : targetName;
        e.detail = detail == null ? "" : Text.line(detail, 200);
        // The entry is stored even on a scratch service. Only the console line is skipped.
        audit.add(e);
        if (!live) {
            return;
        }

        // The console line uses the English audit text when there is one, else the raw fields.
        String english = Msg.english("slate_server.audit." + action);
        // String.format throws on a text whose placeholders do not fit three strings. The catch
        // then logs the raw fields instead.
        try {
            SlateServer.LOGGER.info("[Slate Server] audit: {}", english == null
                    ? action + " " + e.targetName + " " + e.detail
                    : String.format(english, e.actorName, e.targetName, e.detail));
        } catch (RuntimeException ignored) {
            SlateServer.LOGGER.info("[Slate Server] audit: {} {} {} {}", e.actorName, action, e.targetName, e.detail);
        }
    }

    // === tick ===================================================================

    /** Runs every server tick; idle checks every 10 ticks, grants, levels and announcements every 20. */
    void tick() {
        ticks++;
        teleports.tick();
        moderation.tick();

        if (ticks % 10 == 0) {
            people.tickIdle();
        }

        if (ticks % 20 == 0) {
            requests.tick();

            // This walks a copy, so a session added or removed during the pass does not disturb
            // it.
            for (Session s : new ArrayList<>(sessions.values())) {
                dropExpiredGrants(s.record, s);

                // A session without a connected player keeps its last seen level, so it never
                // triggers a change here.
                int level = s.player == null ? s.levelSeen : server.method_3835(s.player.method_7334());
                if (level != s.levelSeen) {
                    s.levelSeen = level;
                    permissionsChanged(s.id);
                }
            }

            admin.tickDashboard();
            statistics.tick();
            announce();
        }

        // Every 6000 ticks, mark every online record changed so it is saved.
        if (ticks % 6000 == 0) {
            for (Session s : sessions.values()) {
                touch(s.record);
            }
        }
        // Runs every tick. The sync flush comes last, so marks made earlier in this tick are sent
        // in the same tick.
        store.tick(saver);
        sync.flush();
    }

    /**
     * Rotate the configured announcements. An empty list is no rotation.
     */
    private void announce() {
        ServerRules rules = rules();
        // With nobody online announcedAt is left alone, so the first player after a long quiet
        // spell can get an announcement at once.
        if (!live || rules.announcements.isEmpty() || sessions.isEmpty()) {
            return;
        }

        // This uses wall time, not now(), so replacing the clock never speeds up or stalls
        // announcements.
        long now = System.currentTimeMillis();
        // With announcementMinutes at 5 the gap is 300000 ms.
        if (now - announcedAt < rules.announcementMinutes * 60_000L) {
            return;
        }

        announcedAt = now;
        String line = rules.announcements.get(Math.floorMod(announcement++, rules.announcements.size()));
        if (line == null || line.isBlank()) {
            return;
        }

        sayAll("announcement", Msg.tr("slate_server.chat.announcement", Text.styled(line)));
    }

    // === player lifecycle =======================================================

    /**
     * A real player joined. A reconnect keeps the existing session and swaps the player in.
     */
    void joined(class_3222 player) {
        if (ServerPlatform.get().isFakePlayer(player)) {
            // Fake players get no session.
            return;
        }
        Session known = sessions.get(player.method_5667());
        // A reconnect keeps the old session. The session count, the join hooks and the sync join
        // are not run again.
        if (known != null) {
            known.player = player;
            return;
        }

        long now = now();
        UUID id = player.method_5667();
        PlayerRecord rec = store.open(id, player.method_7334().getName(), now);

        // Read before sessions is raised, so first is true only on the very first join.
        boolean first = rec.sessions == 0;
        // Taken before lastSeen is overwritten. lastSeen() shows it to viewers who cannot see a
        // hidden player.
        long seenBefore = rec.lastSeen;
        if (rec.firstSeen == 0) {
            rec.firstSeen = now;
        }
        rec.sessions++;
        rec.lastSeen = now;

        Session s = new Session(id, player.method_7334().getName(), player, rec, now, 0);
        s.seenBefore = seenBefore;
        // The session goes into the map before dropExpiredGrants. That way its notices reach the
        // player and permissionsChanged finds the session.
        sessions.put(id, s);
        perms.changed(id);
        dropExpiredGrants(rec, s);
        moderation.joined(s);
        people.joined(s, first);
        vanish.joined(s);
        touch(rec);

        sync.joined(s);
        sync.markAll("online");
        refreshName(player);
    }

    void left(class_3222 player) {
        Session s = sessions.get(player.method_5667());
        if (s == null) {
            return;
        }
        // leaving runs while the session is still in the map. The record is released only after
        // leaving has touched it.
        leaving(s);
        sessions.remove(s.id);
        store.release(s.id);
        sync.forget(s.id);
        sync.markAll("online");
    }

    /**
     * Shared leave work: teleports, requests, people, lastSeen and lastPlace. Does not remove the session;
     * callers do.
     */
    private void leaving(Session s) {
        teleports.drop(s);
        requests.left(s.id);
        people.left(s);
        s.record.lastSeen = now();
        // The place is taken at the moment of leaving.
        s.record.lastPlace = s.place();
        // Statistics are only written for a connected player on a live server.
        if (s.player != null && live) {
            statistics.left(s.player);
        }
        touch(s.record);
    }

    /**
     * A session without a connected client entered, at the given level and place.
     */
    Session enter(UUID id, String name, int level, @Nullable Place at, @Nullable class_3222 player) {
        // Unlike joined, an existing session is not checked. A second enter with the same id
        // replaces the session and counts one more session.
        long now = now();
        PlayerRecord rec = store.open(id, name, now);
        if (rec.firstSeen == 0) {
            rec.firstSeen = now;
        }
        long seenBefore = rec.lastSeen;
        rec.sessions++;
        rec.lastSeen = now;

        // The given level is stored in the session, and levelOf returns it for this session while
        // player is null.
        Session s = new Session(id, name, player, rec, now, level);
        s.seenBefore = seenBefore;
        s.fakePlace = at;
        sessions.put(id, s);
        perms.changed(id);
        moderation.joined(s);
        touch(rec);
        sync.markAll("online");
        return s;
    }

    /**
     * A session started by enter left.
     */
    void leave(UUID id) {
        Session s = sessions.get(id);
        if (s == null) {
            return;
        }
        leaving(s);
        sessions.remove(id);
        store.release(id);
        sync.forget(id);
        sync.markAll("online");
    }

    /**
     * The player entity was replaced but the uuid stays; swap the new entity into the session.
     */
    void copied(class_3222 from, class_3222 to, boolean alive) {
        // The session is found by the new entity's uuid, so the old entity is never looked up.
        Session s = sessions.get(to.method_5667());
        if (s == null) {
            return;
        }
        s.player = to;
        moderation.copied(s, to);
    }

    /**
     * A player died; travel notes it.
     */
    void died(class_3222 player) {
        Session s = sessions.get(player.method_5667());
        if (s != null) {
            travel.died(s);
        }
    }

    // === discipline hooks ======================================================

    /**
     * Chat gate. Players without a session always pass.
     */
    boolean chat(class_3222 player, String message) {
        Session s = sessions.get(player.method_5667());
        // Players with no session, such as fake players, always pass.
        return s == null || moderation.chatAllowed(s);
    }

    /**
     * Damage gate plus combat tag. Players without a session always pass.
     */
    boolean damage(class_3222 player, class_1282 source, float amount) {
        Session s = sessions.get(player.method_5667());
        if (s == null) {
            return true;
        }
        if (!moderation.damageAllowed(s, player, source)) {
            return false;
        }
        // Zero damage never tags combat.
        if (amount > 0) {
            // Only damage that passed every gate and is above zero counts as combat.
            teleports.hurt(s);
        }
        return true;
    }

    // === lifecycle ==============================================================

    /**
     * Reload the books and refresh anything that reads them.
     */
    void reload() {
        // Named nodes are declared again after the books reload, since kits may have changed.
        // Warps come from the store.
        books.reload();
        declareNamedNodes();
        rulesChanged();
    }

    /** Apply changed rules to everyone online. */
    void rulesChanged() {
        permissionsChanged(null);
        sync.markAll("hello", "self", "warps");
        if (live) {
            for (Session s : sessions.values()) {
                if (s.player != null) {
                    s.player.method_51469().method_8448();
                }
            }
        }
    }

    /**
     * The world was saved; save the online records with it.
     */
    void worldSaved() {
        // Every online record is marked so this save includes them.
        for (Session s : sessions.values()) {
            touch(s.record);
        }
        store.save(saver);
    }

    /**
     * Finish every session, then save everything and close the saver.
     */
    void stop() {
        // Each session finishes its leave work first, so lastSeen and lastPlace are saved. The
        // records are not released one by one, and sync is not told before clear.
        for (Session s : new ArrayList<>(sessions.values())) {
            leaving(s);
        }
        sessions.clear();
        store.save(saver);
        // The saver is closed only after the final save has been handed to it.
        saver.close();
    }

    /** Milliseconds since the service started. */
    long uptimeMs() {
        // Wall time since construction, so it does not follow a replaced clock.
        return System.currentTimeMillis() - startedAt;
    }
}
