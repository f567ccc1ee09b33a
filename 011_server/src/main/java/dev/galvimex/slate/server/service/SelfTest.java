package dev.galvimex.slate.server.service;

import com.mojang.authlib.GameProfile;

import dev.galvimex.slate.core.net.JsonWire;
import dev.galvimex.slate.core.perm.Perms;
import dev.galvimex.slate.core.stats.StatsLink;
import dev.galvimex.slate.server.Nodes;
import dev.galvimex.slate.server.SlateServer;
import dev.galvimex.slate.server.model.AdminData;
import dev.galvimex.slate.server.model.Hello;
import dev.galvimex.slate.server.model.Home;
import dev.galvimex.slate.server.model.Kit;
import dev.galvimex.slate.server.model.KitBook;
import dev.galvimex.slate.server.model.OnlinePlayer;
import dev.galvimex.slate.server.model.Place;
import dev.galvimex.slate.server.model.PlayerCard;
import dev.galvimex.slate.server.model.PlayerRecord;
import dev.galvimex.slate.server.model.Punishment;
import dev.galvimex.slate.server.model.Role;
import dev.galvimex.slate.server.model.RoleBook;
import dev.galvimex.slate.server.model.SelfState;
import dev.galvimex.slate.server.model.ServerRules;
import dev.galvimex.slate.server.model.TeleportRequest;

import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2818;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public final class SelfTest {
    public record Outcome(int passed, int failed) {}

    private static final String OVERWORLD = "minecraft:overworld";
    private static final String NETHER = "minecraft:the_nether";
    private static final String PLAY = StatsLink.key("minecraft:custom", "minecraft:play_time");

    private final MinecraftServer server;
    private final Path dir;
    private final ServerRules rules = new ServerRules();
    private final RoleBook roles = RoleBook.defaults();
    private final KitBook kits = new KitBook();
    private final List<String> trace = new ArrayList<>();
    private final ServerService s;
    private long time = 1_800_000_000_000L;
    private int passed, failed;

    private final Actor alice, bob, carol, dave, erin, frank, gina, hank;

    private SelfTest(MinecraftServer server) {
        this.server = server;
        this.dir = server.method_27050(class_5218.field_24188).resolve("slate").resolve("server")
                .resolve("selftest-" + Long.toHexString(System.nanoTime()));

        rules.maxHomes = 2;
        rules.warmupSeconds = 0;
        rules.cooldownSeconds = 0;
        rules.requestSeconds = 30;
        rules.mailBoxSize = 3;
        rules.randomMinDistance = 64;
        rules.randomMaxDistance = 128;
        rules.afkSeconds = 1000000;

        role("vip", 20, r -> {
            r.inherits.add("default");
            r.numbers.put(Nodes.HOMES_MAX.id(), 4);
            r.allow.add(Nodes.NICK_COLOR.id());
            r.deny.add(Nodes.RTP_USE.id());
        });
        role("jailed", 30, r -> r.deny.add(Nodes.HOME_USE.id()));
        role("helper", 40, r -> {
            r.inherits.add("default");
            r.allow.add(Nodes.ADMIN_ROLES.id());
        });
        role("both", 5, r -> {
            r.allow.add(Nodes.TRASH_USE.id());
            r.deny.add(Nodes.TRASH_USE.id());
        });
        roles.sanitize();

        kit("starter", "Starter", k -> {
            k.items.add("{id:\"minecraft:bread\",count:4}");
            k.cooldownSeconds = 60;
        });
        kit("once", "Once", k -> {
            k.items.add("{id:\"minecraft:apple\",count:1}");
            k.oneTime = true;
        });
        kit("secret", "Secret", k -> {
            k.items.add("{id:\"minecraft:diamond\",count:1}");
            k.restricted = true;
        });
        kit("empty", "Empty", k -> { });

        s = ServerService.scratch(server, dir, rules, roles, kits);
        s.clock(() -> time);
        s.trace = trace;

        alice = enter("Alice", 0, 0);    // gets vip + jailed
        bob   = enter("Bob", 0, 100);    // gets both
        carol = enter("Carol", 0, 200);  // gets moderator
        dave  = enter("Dave", 0, 300);   // gets admin
        erin  = enter("Erin", 4, 400);   // a real operator
        frank = enter("Frank", 2, 500);  // an operator of level 2
        gina  = enter("Gina", 0, 600);   // leaves later
        hank  = enter("Hank", 0, 700);   // dies, leaves
    }

    private void role(String id, int priority, Consumer<Role> fill) {
        Role r = new Role();
        r.id = id;
        r.name = id;
        r.priority = priority;
        fill.accept(r);
        roles.roles.add(r);
    }

    private void kit(String id, String name, Consumer<Kit> fill) {
        Kit k = new Kit();
        k.id = id;
        k.name = name;
        fill.accept(k);
        kits.kits.add(k);
    }

    private Actor enter(String name, int level, int x) {
        UUID id = UUID.nameUUIDFromBytes(("slate-server-selftest:" + name).getBytes(StandardCharsets.UTF_8));
        return s.enter(id, name, level, place(x, 0), null).actor();
    }

    /* --- the script --- */

    public static Outcome run(MinecraftServer server, @Nullable class_3222 player) {
        SelfTest t = new SelfTest(server);
        try {
            t.words();
            t.permissions();
            t.homes();
            t.machine();
            t.places();
            t.requests();
            t.people();
            t.statistics();
            t.moderation();
            t.administration();
            t.door();
            t.persistence();
            if (player != null) {
                t.inTheWorld(player);
            } else {
                SlateServer.LOGGER.info("[Slate Server] selftest: run by the console, so the"
                        + " teleport machine and the game's hooks were not tried on a player");
            }
        } catch (RuntimeException e) {
            t.failed++;
            SlateServer.LOGGER.error("[Slate Server] selftest FAILED: the script itself broke", e);
        } finally {
            t.cleanUp();
        }
        SlateServer.LOGGER.info("[Slate Server] selftest: {} passed, {} failed", t.passed, t.failed);
        return new Outcome(t.passed, t.failed);
    }

    /* --- expectations --- */

    private void check(String what, boolean ok) {
        if (ok) {
            passed++;
        } else {
            failed++;
            SlateServer.LOGGER.error("[Slate Server] selftest FAILED: {}", what);
        }
    }

    private void expect(String what, OpResult r, String code) {
        if (r.code().equals(code)) {
            passed++;
        } else {
            failed++;
            SlateServer.LOGGER.error("[Slate Server] selftest FAILED: {}: expected {}, got {} {}", what, code, r.code(), r.args());
        }
    }

    private void expect(String what, OpResult r, String code, String firstArg) {
        if (r.code().equals(code) && r.arg(0).equals(firstArg)) {
            passed++;
        } else {
            failed++;
            SlateServer.LOGGER.error("[Slate Server] selftest FAILED: {}: expected {} [{}], got {} {}",
                    what, code, firstArg, r.code(), r.args());
        }
    }

    private static Place place(double x, double z) {
        return new Place(OVERWORLD, x, 64, z, 0f, 0f);
    }

    private ServerService.Target t(Actor a) {
        return s.target(a.id(), null);
    }

    private Session at(Actor a) {
        return s.session(a.id());
    }

    private void put(Actor a, Place p) {
        at(a).fakePlace = p.copy();
    }

    private Place where(Actor a) {
        return at(a).fakePlace;
    }

    private static boolean same(@Nullable Place a, @Nullable Place b) {
        return a != null && b != null && a.dimension.equals(b.dimension)
                && Math.abs(a.x - b.x) < 0.01 && Math.abs(a.y - b.y) < 0.01 && Math.abs(a.z - b.z) < 0.01;
    }

    private int told(String who, String what) {
        String prefix = who + " <- " + what;
        int n = 0;
        for (String line : trace) {
            if (line.startsWith(prefix)) n++;
        }
        return n;
    }

    private void second() {
        time += 1000;
        for (int i = 0; i < 20; i++) s.tick();
    }

    private String lastAudit() {
        AdminData.AuditEntry e = s.audit.last();
        return e == null ? "" : e.action;
    }

    private OpResult grant(Actor who, String role, int seconds) {
        return s.admin.roleGrant(erin, t(who), who.name(), role, seconds);
    }

    /* --- words --- */

    private void words() {
        check("a time is read with its units", Text.seconds("1d12h") == 86400 + 43200
                && Text.seconds("30s") == 30 && Text.seconds("1w") == 604800);
        check("a number without a unit is no time", Text.seconds("10") == -1
                && Text.seconds("5x") == -1 && Text.seconds("") == -1 && Text.seconds("h") == -1);
        check("a time is written in its two largest units", Text.span(7500).equals("2h 5m")
                && Text.span(45).equals("45s") && Text.span(86400).equals("1d"));
        check("a name has no spaces and no more than 24 characters", Text.name("a b") == null
                && Text.name("x".repeat(25)) == null && "base-2".equals(Text.name(" base-2 ")));
        check("an id is lower case", "builder".equals(Text.id("Builder")) && Text.id("bad id!") == null);
        check("a line loses its formatting codes and control characters",
                Text.line("a\u00A7cb\u0007c", 10).equals("abc") && Text.line("abcdef", 3).equals("abc"));
        check("a nickname without the permission has no colours", Text.nick("&aAlly", false) == null
                && "&aAlly".equals(Text.nick("&aAlly", true)) && Text.nick("ab", true) == null);
        check("a nickname is compared without its colours", Text.plainNick("&a&lAlly").equals("Ally")
                && Text.plainNick("Tom&Jerry").equals("Tom&Jerry"));
        check("a colour is a name or six hex digits", Text.color("#ff0000") == 0xFF0000
                && Text.color("red") == 0xFF5555 && Text.color("reddish") == -1);
        check("an icon is a glyph's name or an item's id", Travel.icon("HOME").equals("HOME")
                && Travel.icon("minecraft:red_bed").equals("minecraft:red_bed")
                && Travel.icon("<b>x</b>").isEmpty());
        check("a pattern covers its branch and nothing beside it",
                Role.matches("slate_server.mod.*", "slate_server.mod.mute")
                        && !Role.matches("slate_server.mod.*", "slate_server.modx")
                        && Role.matches("*", "anything.at.all")
                        && !Role.matches("slate_server.mod", "slate_server.mod.mute"));
    }

    /* --- permissions --- */

    private void permissions() {
        // defaults for those with nothing at all
        check("everyone has what asks no rank", s.may(alice, Nodes.HOME_USE));
        check("a player has not what asks operator level 2", !s.may(alice, Nodes.WARP_SET));
        check("an operator of level 2 has it, and not what asks level 3",
                s.may(frank, Nodes.WARP_SET) && !s.may(frank, Nodes.SPAWN_SET));
        check("an operator of level 4 has everything",
                s.may(erin, Nodes.ADMIN_RULES) && s.may(erin, Nodes.ADMIN_SELFTEST));
        check("the console has everything", s.may(Actor.console("Server"), Nodes.ADMIN_RULES));

        // roles deal out access without the game's op list changing
        expect("giving the moderator role", grant(carol, "moderator", 0), "ok");
        expect("giving the admin role", grant(dave, "admin", 0), "ok");
        check("a branch allows what is below it",
                s.may(carol, Nodes.MOD_MUTE) && s.may(carol, Nodes.MOD_FREEZE));
        check("within a role a denial beats an allowance", !s.may(carol, Nodes.MOD_BAN_PERMANENT));
        check("a role that says nothing leaves it to the operator level", !s.may(carol, Nodes.ADMIN_ROLES));
        check("the higher role speaks first: the admin's * before the moderator's denial",
                s.may(dave, Nodes.MOD_BAN_PERMANENT) && s.may(dave, Nodes.ADMIN_RULES));

        // a limit is the best of the roles, else the rule
        check("a limit is the best role's",
                s.perms.number(carol, Nodes.HOMES_MAX, rules.maxHomes) == 10
                        && s.perms.number(dave, Nodes.HOMES_MAX, rules.maxHomes) == 50);
        check("a limit no role sets is the rule", s.perms.number(alice, Nodes.HOMES_MAX, rules.maxHomes) == 2);
        check("an inherited limit holds: the admin has the moderator's warm-up",
                s.perms.number(dave, Nodes.TP_WARMUP, 3) == 0);
        // whoever stands above every role waits for nothing and has room for a hundred homes
        check("whoever stands above every role waits for nothing and has room for a hundred homes",
                s.limit(erin, Nodes.TP_WARMUP, 3) == 0 && s.limit(erin, Nodes.RTP_COOLDOWN, 300) == 0
                        && s.limit(erin, Nodes.HOMES_MAX, 2) == 100
                        && s.limit(Actor.console("Server"), Nodes.TP_COOLDOWN, 5) == 0);
        // everyone else has the rule, or their role's number
        check("everyone else has the rule, or their role's number",
                s.limit(bob, Nodes.TP_WARMUP, 3) == 3 && s.limit(frank, Nodes.HOMES_MAX, 2) == 2
                        && s.limit(carol, Nodes.HOMES_MAX, 2) == 10);
        rules.operatorsHaveEverything = false;
        check("and without the rule so do operators", s.limit(erin, Nodes.TP_WARMUP, 3) == 3);
        rules.operatorsHaveEverything = true;

        // the same node in deny and allow of one role denies
        expect("giving a role that both allows and denies", grant(bob, "both", 0), "ok");
        check("deny beats allow in the same role", !s.may(bob, Nodes.TRASH_USE));
        expect("taking it back", s.admin.roleRevoke(erin, t(bob), "Bob", "both"), "ok");
        check("without it the node is everyone's again", s.may(bob, Nodes.TRASH_USE));

        // the higher role speaks first
        expect("giving vip", grant(alice, "vip", 0), "ok");
        check("vip sets a limit, allows and denies", s.perms.number(alice, Nodes.HOMES_MAX, rules.maxHomes) == 4
                && s.may(alice, Nodes.NICK_COLOR) && !s.may(alice, Nodes.RTP_USE));
        expect("giving a higher role that denies", grant(alice, "jailed", 0), "ok");
        check("the higher of two roles decides", !s.may(alice, Nodes.HOME_USE));
        expect("taking the higher role", s.admin.roleRevoke(erin, t(alice), "Alice", "jailed"), "ok");
        check("and the lower one is heard again", s.may(alice, Nodes.HOME_USE));

        // being an operator never buys a role past its own denials
        roles.get("default").deny.add(Nodes.TRASH_USE.id());
        s.permissionsChanged(null);
        check("what a role expressly denies it denies an operator of level 4 too", !s.may(erin, Nodes.TRASH_USE));
        roles.get("default").deny.clear();
        s.permissionsChanged(null);
        check("and with the denial gone they have it back", s.may(erin, Nodes.TRASH_USE));

        // rank is the highest role's priority
        check("rank is the highest role's priority", s.perms.rank(carol) == 50
                && s.perms.rank(dave) == 100 && s.perms.rank(alice) == 20 && s.perms.rank(bob) == 0);
        // an operator of level 4, the console, stands above any role
        check("an operator of level 4 and the console stand above every role",
                s.perms.rank(erin) == Integer.MAX_VALUE && s.perms.rank(Actor.console("Server")) == Integer.MAX_VALUE);
        check("the higher rank outranks the lower",
                s.outranks(carol, t(alice)) && s.outranks(erin, t(dave)) && s.outranks(Actor.console("Server"), t(erin)));
        check("an equal or lower rank does not", !s.outranks(carol, t(dave)) && !s.outranks(dave, t(dave))
                && !s.outranks(frank, t(alice)) && !s.outranks(bob, t(gina)));

        // a role given for a time runs out by itself
        expect("giving a role for a minute", grant(bob, "jailed", 60), "ok");
        check("a role given for a time holds", !s.may(bob, Nodes.HOME_USE));
        time += 61_000;
        check("and stops holding the moment its time is up", s.may(bob, Nodes.HOME_USE));
        int revoked = told("Bob", "role_revoked");
        second();
        check("the grant that ran out is dropped and its player told",
                at(bob).record.roles.isEmpty() && told("Bob", "role_revoked") == revoked + 1);

        // what a client is told of it
        Hello hello = s.sync.hello(alice);
        check("a client is told what its player may", hello.may(Nodes.HOME_USE.id())
                && hello.may(Nodes.NICK_COLOR.id()) && !hello.may(Nodes.WARP_SET.id())
                && !hello.may(Nodes.RTP_USE.id()));
        check("and their limits, roles and what is switched on", hello.number(Nodes.HOMES_MAX.id(), 0) == 4
                && hello.feature("homes") && !hello.roles.isEmpty() && hello.roles.get(0).id.equals("vip"));
        // a request for somebody who is away: the roles and the node's own level
        UUID stranger = UUID.randomUUID();
        check("somebody who is away is answered from their roles and the node's level",
                Boolean.TRUE.equals(s.perms.hasOffline(stranger, Nodes.HOME_USE.id()))
                        && Boolean.FALSE.equals(s.perms.hasOffline(stranger, Nodes.WARP_SET.id()))
                        && s.perms.hasOffline(stranger, "nobody.declared.this") == null);
        s.leave(gina.id());
        check("the roles of somebody who left are still theirs",
                Boolean.TRUE.equals(s.perms.hasOffline(carol.id(), Nodes.MOD_MUTE.id()))
                        && s.target(gina.id(), null) != null && !s.target(gina.id(), null).online());
    }

    /* --- homes --- */

    private void homes() {
        expect("setting the first home", s.travel.homeSet(bob, null, null, null), "ok", "home");
        check("a change marks the player's own state to be sent", s.sync.marked(bob.id(), "self"));
        s.sync.flush();
        check("and sending clears the mark", !s.sync.marked(bob.id(), "self"));

        expect("setting a second home", s.travel.homeSet(bob, "base", "minecraft:red_bed", 0x112233), "ok", "base");
        expect("a third is one too many", s.travel.homeSet(bob, "third", null, null), "home_limit", "2");

        put(bob, place(120, 0));
        expect("setting an existing home again moves it", s.travel.homeSet(bob, "BASE", null, null), "ok", "base");
        check("it moved, and kept its icon and colour", same(at(bob).record.home("base").place, place(120, 0))
                && at(bob).record.home("base").icon.equals("minecraft:red_bed")
                && at(bob).record.home("base").color == 0x112233
                && at(bob).record.homes.size() == 2);

        expect("a name with a space is none", s.travel.homeSet(alice, "my home", null, null), "name_invalid");
        expect("a name that is too long is none", s.travel.homeSet(alice, "x".repeat(25), null, null), "name_invalid");
        expect("renaming onto another home", s.travel.homeEdit(bob, "base", "home", null, null), "name_taken");
        expect("renaming", s.travel.homeEdit(bob, "base", "camp", "<script>", null), "ok", "camp");
        check("an icon that is none is dropped", at(bob).record.home("camp") != null
                && at(bob).record.home("camp").icon.isEmpty());
        expect("editing a home that is not there", s.travel.homeEdit(bob, "nope", "x", null, null), "no_such_home", "nope");
        expect("deleting a home that is not there", s.travel.homeDelete(bob, "nope", null), "no_such_home", "nope");

        // going home remembers where the player stood
        put(bob, place(150, 0));
        expect("going home without a name", s.travel.homeGo(bob, null, null), "ok", "home");
        check("the player stands at the home", same(where(bob), place(100, 0)));
        check("and where they stood is where /back leads",
                same(at(bob).record.back, place(150, 0)) && !at(bob).record.backIsDeath);
        expect("going back", s.travel.back(bob), "ok");
        check("back is where they came from", same(where(bob), place(150, 0)));
        expect("going back again", s.travel.back(bob), "ok");
        check("which is the home again", same(where(bob), place(100, 0)));
        expect("somebody who went nowhere has no way back", s.travel.back(hank), "no_back");

        // the only home is meant when none is named
        expect("a first home under a name of its own", s.travel.homeSet(carol, "den", null, null), "ok", "den");
        put(carol, place(250, 0));
        expect("the only home is meant when none is named", s.travel.homeGo(carol, null, null), "ok", "den");
        expect("no home at all", s.travel.homeGo(dave, null, null), "no_such_home", "home");

        // another player's homes need the permission
        expect("another's home without the permission", s.travel.homeGo(alice, "home", t(bob)), "no_permission");
        int before = s.audit.size();
        expect("another's home as a moderator", s.travel.homeGo(carol, "home", t(bob)), "ok", "home");
        check("the moderator stands there and the log says so",
                same(where(carol), place(100, 0)) && s.audit.size() == before + 1
                        && lastAudit().equals("home_go"));
        expect("listing another's homes without the permission", s.travel.homes(alice, t(bob)), "no_permission");
        check("listing them as a moderator", s.travel.homes(carol, t(bob)).data(Home[].class) != null
                && s.travel.homes(carol, t(bob)).data(Home[].class).length == 2);
        expect("deleting another's home as a moderator", s.travel.homeDelete(carol, "camp", t(bob)), "ok", "camp");
        check("it is gone and logged", at(bob).record.homes.size() == 1 && lastAudit().equals("home_delete"));

        // outranking: a higher role's home is not ours to delete, though ours to go to
        expect("a home of somebody higher", s.travel.homeSet(dave, "keep", null, null), "ok", "keep");
        expect("is theirs to go to, which does nothing to its owner", s.travel.homeGo(carol, "keep", t(dave)), "ok", "keep");
        expect("and not theirs to delete", s.travel.homeDelete(carol, "keep", t(dave)), "outranked", "Dave");
        expect("its owner deletes it", s.travel.homeDelete(dave, "keep", null), "ok", "keep");

        // homes in dimensions the rules do not allow, for anyone who may not bypass them
        rules.noHomeDimensions.add(OVERWORLD);
        expect("no home where the rules allow none", s.travel.homeSet(bob, "x", null, null), "dimension_closed");
        expect("unless one may teleport anywhere", s.travel.homeSet(frank, "x", null, null), "ok", "x");
        rules.noHomeDimensions.clear();

        // the switch
        rules.homes = false;
        expect("homes switched off", s.travel.homeGo(bob, null, null), "disabled");
        check("and a client is told so", !s.sync.hello(bob).feature("homes"));
        rules.homes = true;

        // death: the place is kept and becomes the way back
        Session session = at(hank);
        s.travel.died(session);
        check("dying keeps the place, tells the player and makes it the way back",
                same(session.record.death, place(700, 0)) && session.record.backIsDeath
                        && told("Hank", "death_place") == 1);
        put(hank, place(710, 0));
        expect("going back to where one died", s.travel.back(hank), "ok");
        check("having been back, the place of death is no longer kept",
                same(where(hank), place(700, 0)) && session.record.death == null);

        s.travel.died(session);
        rules.backToDeath = false;
        s.travel.died(session);
        check("without the rule a death is not a way back",
                !session.record.backIsDeath || s.travel.back(hank).code().equals("no_back"));
        rules.backToDeath = true;
    }

    /* --- the machine: warm-up, cancellation, cool-down, dimensions --- */

    private void machine() {
        Session b = at(bob);
        put(bob, place(160, 0));

        // --- warm-up ---
        rules.warmupSeconds = 3;
        expect("a teleport with a warm-up is taken, not done", s.travel.homeGo(bob, null, null), "warmup", "3");
        SelfState pending = s.sync.self(b);
        check("the player's client is told what is pending and when",
                "home:home".equals(pending.pending) && pending.pendingAt == time + 3000
                        && same(where(bob), place(160, 0)));
        expect("a second teleport meanwhile", s.travel.spawnGo(bob), "already_pending");

        // teleports.tick carries out what is due
        s.teleports.tick();
        check("standing still, it waits", b.pending != null);
        put(bob, place(162, 0));
        s.teleports.tick();
        check("moving gives it up, and the player is told", b.pending == null
                && told("Bob", "cancelled_moved") == 1 && same(where(bob), place(162, 0)));

        // --- cool-down ---
        rules.cooldownSeconds = 10;
        expect("taking it again", s.travel.homeGo(bob, null, null), "warmup", "3");
        time += 2999;
        s.teleports.tick();
        check("a moment before its time it still waits", b.pending != null);
        time += 1;
        s.teleports.tick();
        check("when its time has come it happens", b.pending == null
                && same(where(bob), place(100, 0)) && same(b.record.back, place(162, 0)));
        check("and the client is told the cool-down", s.sync.self(b).cooldown("tp") == time + 10_000
                && s.sync.self(b).pending == null);
        expect("the next teleport has to wait", s.travel.back(bob), "cooldown", "10");
        time += 10_000;
        expect("after the cool-down it is taken", s.travel.back(bob), "warmup", "3");
        s.teleports.hurt(b);
        check("being hurt gives it up, and the player is told",
                b.pending == null && told("Bob", "cancelled_hurt") == 1);
        expect("a warm-up given up starts no cool-down", s.travel.back(bob), "warmup", "3");
        expect("giving it up oneself", s.travel.cancel(bob), "ok");
        expect("with nothing to give up", s.travel.cancel(bob), "nothing_pending");

        // a role's zero warm-up overrides the rules
        put(carol, place(260, 0));
        expect("a role's warm-up of nothing: at once, whatever the rules say",
                s.travel.homeGo(carol, "den", null), "ok", "den");
        check("the moderator is there", same(where(carol), place(200, 0)));

        rules.warmupSeconds = 0;
        rules.cooldownSeconds = 0;

        // --- dimensions ---
        put(bob, new Place(NETHER, 5, 70, 5, 0, 0));
        expect("a home in another dimension", s.travel.homeSet(bob, "hell", null, null), "ok", "hell");
        put(bob, place(160, 0));
        rules.noTeleportDimensions.add(NETHER);
        expect("no teleport into a closed dimension", s.travel.homeGo(bob, "hell", null), "dimension_closed");
        rules.noTeleportDimensions.clear();
        rules.noTeleportDimensions.add(OVERWORLD);
        expect("nor out of one", s.travel.homeGo(bob, "hell", null), "dimension_closed");
        rules.noTeleportDimensions.clear();

        rules.crossDimension = false;
        expect("no teleport across dimensions where the rules forbid it",
                s.travel.homeGo(bob, "hell", null), "no_cross_dimension");
        put(frank, new Place(NETHER, 9, 70, 9, 0, 0));
        expect("a home for somebody who may teleport anywhere", s.travel.homeSet(frank, "far", null, null), "ok", "far");
        put(frank, place(500, 0));
        expect("whom the dimensions' rules do not bind", s.travel.homeGo(frank, "far", null), "ok", "far");
        check("they crossed", NETHER.equals(where(frank).dimension));
        put(frank, place(500, 0));
        rules.crossDimension = true;
        expect("and with the rule back everyone crosses", s.travel.homeGo(bob, "hell", null), "ok", "hell");
        put(bob, place(160, 0));

        // --- random teleport ---
        rules.randomDimensions.clear();
        rules.randomDimensions.add(OVERWORLD);
        expect("a random teleport", s.travel.random(bob, null), "ok");
        check("lands on the ring and starts its own cool-down",
                Math.abs(where(bob).x - (160 + rules.randomMinDistance)) < 0.01
                        && b.record.cooldowns.containsKey("rtp"));
        expect("the next has to wait", s.travel.random(bob, null), "cooldown", "300");
        // a home is allowed while the other runs
        expect("a home is not held up by the random teleport's cool-down", s.travel.homeGo(bob, null, null), "ok", "home");

        expect("a dimension the rules do not name", s.travel.random(hank, "minecraft:the_end"), "dimension_closed");
        expect("a role that denies it", s.travel.random(alice, null), "no_permission");
        expect("a role without a cool-down", s.travel.random(dave, null), "ok");
        expect("teleports again at once", s.travel.random(dave, null), "ok");

        // --- the switch and position ---
        rules.randomTeleport = false;
        expect("random teleports switched off", s.travel.random(hank, null), "disabled");
        rules.randomTeleport = true;

        expect("a place on a map without the permission", s.travel.position(alice, 10, null, 10, null), "no_permission");
        expect("a place on a map", s.travel.position(frank, 10, null, 10, null), "ok");
        s.teleports.tick();
        check("is gone to on the next tick (its height has to be looked up)",
                Math.abs(where(frank).x - 10) < 0.01 && Math.abs(where(frank).z - 10) < 0.01);
        expect("a place that is no place", s.travel.position(frank, Double.NaN, null, 0, null), "invalid");
        expect("a place beyond the world", s.travel.position(frank, 40_000_000, 64.0, 0, null), "invalid");
        put(frank, place(500, 0));
    }

    /* --- stored places --- */

    private void places() {
        put(dave, place(300, 0));
        expect("a warp needs the permission", s.travel.warpSet(alice, "market", null, null, null, null), "no_permission");
        expect("creating a warp", s.travel.warpSet(dave, "market", "COMPASS", 0xFF00, "Trade\u00A7c here", false), "ok", "market");
        check("its description is tidied and it is logged", s.store.warp("market").description.equals("Trade here")
                && lastAudit().equals("warp_set"));
        expect("a warp's name is checked like a home's", s.travel.warpSet(dave, "the market", null, null, null, null), "name_invalid");

        // a test's restricted warp must not declare its node in the game's list of permissions
        put(dave, place(310, 0));
        boolean declared = Perms.node("slate_server.warp.to.vault") != null;
        expect("creating a restricted warp", s.travel.warpSet(dave, "vault", null, null, null, true), "ok", "vault");
        check("a restricted warp has a node of its own, and a test's warp does not put it into the"
                        + " game's list of permissions", s.store.warp("vault").node().equals("slate_server.warp.to.vault")
                        && (Perms.node("slate_server.warp.to.vault") != null) == declared);

        // the warp list every client is sent is filtered by the node
        check("a player is told only the warps they may use", s.sync.warps(alice).warps.size() == 1
                && s.sync.warps(dave).warps.size() == 2 && s.sync.warps(alice).spawn != null);

        expect("going to a warp", s.travel.warpGo(alice, "MARKET"), "ok", "market");
        check("the player stands there and the visit is counted", same(where(alice), place(300, 0))
                && s.store.warp("market").visits == 1);
        expect("a restricted warp is not there for those who may not use it", s.travel.warpGo(alice, "vault"), "no_such_warp", "vault");
        expect("a warp that is not there", s.travel.warpGo(alice, "nowhere"), "no_such_warp", "nowhere");
        // through a role: the role is given the warp's own node
        Role vip = JsonWire.GSON.fromJson(JsonWire.GSON.toJson(roles.get("vip")), Role.class);
        vip.allow.add(s.store.warp("vault").node());
        expect("a role is given the warp's own node", s.admin.roleSave(erin, vip), "ok", "vip");
        expect("and its holders may use it", s.travel.warpGo(alice, "vault"), "ok", "vault");

        expect("renaming a warp onto another", s.travel.warpEdit(dave, "market", "vault", null, null, null, null), "name_taken");
        expect("renaming a warp", s.travel.warpEdit(dave, "market", "bazaar", null, null, null, null), "ok", "bazaar");
        check("it is found under its new name only", s.store.warp("bazaar") != null && s.store.warp("market") == null);
        expect("deleting a warp", s.travel.warpDelete(dave, "bazaar"), "ok", "bazaar");
        expect("deleting it again", s.travel.warpDelete(dave, "bazaar"), "no_such_warp", "bazaar");

        rules.warps = false;
        expect("warps switched off", s.travel.warpGo(alice, "vault"), "disabled");
        check("and nobody is told any", s.sync.warps(dave).warps.isEmpty());
        rules.warps = true;

        // the spawn
        expect("moving the spawn needs the permission", s.travel.spawnSet(frank), "no_permission");
        put(dave, place(333, 3));
        expect("moving the spawn", s.travel.spawnSet(dave), "ok");
        check("it is kept, logged, and what /spawn leads to", same(s.store.spawn(), place(333, 3))
                && lastAudit().equals("spawn_set") && same(s.travel.spawn(), place(333, 3)));
        expect("going to the spawn", s.travel.spawnGo(alice), "ok");
        check("the player stands there", same(where(alice), place(333, 3)));
        rules.spawn = false;
        expect("the spawn switched off", s.travel.spawnGo(alice), "disabled");
        check("and no client is told where it is", s.sync.warps(alice).spawn == null);
        rules.spawn = true;
    }

    /* --- requests --- */

    private void requests() {
        put(alice, place(0, 0));
        put(bob, place(100, 0));

        // alice asks to go to bob; both are told, each from their own side
        expect("asking to come", s.requests.ask(alice, t(bob), "Bob", false), "ok", "Bob");
        TeleportRequest[] bobs = s.requests.view(bob.id());
        TeleportRequest[] alices = s.requests.view(alice.id());
        check("both are told of the request, each from their side", bobs.length == 1 && bobs[0].incoming
                && !bobs[0].here && alices.length == 1 && !alices[0].incoming
                && told("Bob", "tpa_received") == 1 && bobs[0].expiresAt == time + 30_000);

        expect("asking the same player again", s.requests.ask(alice, t(bob), "Bob", false), "already_requested", "Bob");
        expect("asking oneself", s.requests.ask(alice, t(alice), "Alice", false), "self");
        expect("asking nobody", s.requests.ask(alice, null, "Zed", false), "no_such_player", "Zed");
        expect("asking somebody who is away", s.requests.ask(alice, t(gina), "Gina", false), "player_offline", "Gina");

        // accepting: whoever asked is who is standing with the other
        expect("saying yes", s.requests.accept(bob, null), "ok", "Alice");
        check("whoever asked travels and is told",
                same(where(alice), place(100, 0)) && told("Alice", "tpa_accepted") == 1 && s.requests.size() == 0);
        expect("with nothing to answer", s.requests.accept(bob, null), "no_request");

        // throttle and "here" direction
        put(alice, place(0, 0));
        expect("asking too fast", s.requests.ask(alice, t(carol), "Carol", false), "too_fast");
        time += 2000;
        expect("asking somebody to come", s.requests.ask(alice, t(bob), "Bob", true), "ok", "Bob");
        check("they are told it is them who would travel",
                told("Bob", "tpahere_received") == 1 && s.requests.view(bob.id())[0].here);
        expect("saying yes to that", s.requests.accept(bob, alice.id()), "ok", "Alice");
        check("whoever said yes travels", same(where(bob), place(0, 0)));
        put(bob, place(100, 0));

        // denial
        time += 2000;
        expect("asking once more", s.requests.ask(alice, t(bob), "Bob", false), "ok", "Bob");
        expect("saying no", s.requests.deny(bob, null), "ok", "Alice");
        check("whoever asked is told, and stays", told("Alice", "tpa_denied") == 1
                && same(where(alice), place(0, 0)));

        // cancelling
        time += 2000;
        expect("asking and", s.requests.ask(alice, t(bob), "Bob", false), "ok", "Bob");
        expect("taking it back", s.requests.cancel(alice, null), "ok", "1");
        expect("with nothing to take back", s.requests.cancel(alice, null), "no_request");

        // a player who takes no requests refuses them
        expect("switching requests off for oneself", s.requests.toggle(bob, false), "ok", "false");
        time += 2000;
        expect("asking somebody who takes none", s.requests.ask(alice, t(bob), "Bob", false), "requests_off", "Bob");
        expect("switching them back the other way round", s.requests.toggle(bob, null), "ok", "true");
        // every change goes to every client
        expect("and not off again at once: every change is told to every client", s.requests.toggle(bob, false), "too_fast");
        expect("asking for what is so already is no change", s.requests.toggle(bob, true), "ok", "true");
        time += 2000;

        // expiry, and the asked player leaving
        expect("a request that nobody answers", s.requests.ask(alice, t(bob), "Bob", false), "ok", "Bob");
        time += 31_000;
        s.requests.tick();
        check("runs out, and whoever asked is told", s.requests.size() == 0 && told("Alice", "tpa_expired") == 1);

        time += 2000;
        expect("a request to somebody who then leaves", s.requests.ask(alice, t(hank), "Hank", false), "ok", "Hank");
        s.leave(hank.id());
        check("is gone with them", s.requests.size() == 0);
        s.enter(hank.id(), "Hank", 0, place(700, 0), null);

        // the switch
        rules.requests = false;
        expect("requests switched off", s.requests.ask(alice, t(bob), "Bob", false), "disabled");
        rules.requests = true;
    }

    /* --- people: idle, nicknames, mail, kits --- */

    private void people() {
        // idle: each change goes to every client, and everybody's chat
        expect("going idle by hand", s.people.afk(alice, true), "ok", "true");
        boolean shownIdle = false;
        for (OnlinePlayer o : s.sync.online(bob)) {
            if (o.id.equals(alice.id())) shownIdle = o.afk;
        }
        check("everyone is told, in chat and in the list of who is on",
                at(alice).afk && told("*", "afk_on") == 1 && shownIdle && s.sync.self(at(alice)).afk);

        expect("coming back at once is too fast: each change is a line in everybody's chat",
                s.people.afk(alice, null), "too_fast");
        check("and nothing was told", at(alice).afk && told("*", "afk_off") == 0);
        time += 3000;
        expect("and coming back the other way round", s.people.afk(alice, null), "ok", "false");
        check("is told as well", !at(alice).afk && told("*", "afk_off") == 1);

        rules.afk = false;
        expect("idle switched off", s.people.afk(alice, true), "disabled");
        rules.afk = true;

        // nicknames
        expect("a nickname that is too short", s.people.nick(alice, "ab"), "nick_invalid");
        expect("a nickname that is somebody's name", s.people.nick(alice, "bob"), "nick_taken");
        expect("a nickname", s.people.nick(alice, "Ally"), "ok", "Ally");
        check("the player is found by it", alice.id().equals(s.store.idOf("ally"))
                && s.target(null, "ALLY") != null && s.sync.self(at(alice)).nick.equals("Ally"));
        // whoever finds a player by a nickname is told so
        check("and whoever finds them so knows it was by a nickname",
                s.target(null, "ally").byNickname()
                        && !s.target(null, "alice").byNickname() && !t(alice).byNickname());
        // a name you cannot trust is not a name you may punish by
        expect("which is not enough to do something to them",
                s.moderation.punish(carol, s.target(null, "Ally"), "Ally", Punishment.Kind.WARN, "", 0), "nickname_given", "Ally");
        expect(
                "or to give them a role",
                s.admin.roleGrant(erin, s.target(null, "Ally"), "Ally", "helper", 0),
                "nickname_given",
                "Ally");
        check(
                "nothing came of either",
                at(alice).record.punishments.isEmpty() && at(alice).record.roles.size() == 1);
        expect("a nickname that is somebody's nickname", s.people.nick(bob, "Ally"), "nick_taken");
        expect("a nickname that is the console's name", s.people.nick(bob, "Server"), "nick_taken");
        expect("colours without the permission", s.people.nick(bob, "&aBobby"), "nick_invalid");
        expect("changing it again at once", s.people.nick(alice, "&aAlly"), "too_fast");
        time += 3000;
        expect("colours with the permission", s.people.nick(alice, "&aAlly"), "ok", "Ally");
        // the colours are styles, not names
        check("the colours do not change what the player is found by", alice.id().equals(s.store.idOf("Ally")));
        time += 3000;
        expect("giving the nickname up", s.people.nick(alice, ""), "ok", "Alice");
        check("it is nobody's any more", s.store.idOf("Ally") == null && at(alice).record.nick.isEmpty());

        rules.nicknames = false;
        expect("nicknames switched off", s.people.nick(alice, "Ally"), "disabled");
        rules.nicknames = true;

        // mail: the box is bounded
        expect("a letter", s.people.mailSend(alice, t(bob), "Bob", "hello \u00A7cthere"), "ok", "Bob");
        check("arrives tidied, unread, and its receiver is told", at(bob).record.mail.size() == 1
                && at(bob).record.mail.get(0).text.equals("hello there") && at(bob).record.unreadMail() == 1
                && told("Bob", "mail_received") == 1 && s.sync.self(at(bob)).unreadMail == 1);

        expect("a second letter at once", s.people.mailSend(alice, t(bob), "Bob", "again"), "too_fast");
        time += 3000;
        expect("a letter to nobody", s.people.mailSend(alice, null, "Zed", "hello"), "no_such_player", "Zed");
        expect("a letter to oneself", s.people.mailSend(alice, t(alice), "Alice", "hello"), "self");
        expect("a letter that is too long", s.people.mailSend(alice, t(bob), "Bob", "x".repeat(257)), "text_invalid");
        expect("a letter that says nothing", s.people.mailSend(alice, t(bob), "Bob", "   "), "text_invalid");

        // the box: three are kept, the first is read, and the box is full
        expect("a second letter", s.people.mailSend(alice, t(bob), "Bob", "two"), "ok", "Bob");
        time += 3000;
        expect("a third letter", s.people.mailSend(alice, t(bob), "Bob", "three"), "ok", "Bob");
        time += 3000;
        expect("a box full of unread letters takes no more", s.people.mailSend(alice, t(bob), "Bob", "four"), "mail_full", "Bob");
        String first = at(bob).record.mail.get(0).id;
        expect("reading one letter", s.people.mailRead(bob, first), "ok", "1");
        expect("reading a letter that is not there", s.people.mailRead(bob, "nope"), "no_such_mail");
        time += 3000;
        // now the oldest READ letter makes way
        expect("a full box gives way from its oldest read letter", s.people.mailSend(alice, t(bob), "Bob", "four"), "ok", "Bob");
        check("the read one went, the box is as full as before", at(bob).record.mail.size() == 3
                && at(bob).record.mail.stream().noneMatch(m -> m.id.equals(first)));

        expect("reading them all", s.people.mailRead(bob, null), "ok", "3");
        check("the letters are sent newest first", Sync.mail(at(bob).record)[0].text.equals("four")
                && at(bob).record.unreadMail() == 0);
        expect("deleting one letter", s.people.mailDelete(bob, at(bob).record.mail.get(0).id), "ok", "1");
        expect("deleting every read one", s.people.mailDelete(bob, null), "ok", "2");
        expect("deleting a letter that is not there", s.people.mailDelete(bob, "nope"), "no_such_mail");

        // mail for somebody who is away waits in their record
        time += 3000;
        expect("a letter to somebody who is away", s.people.mailSend(alice, t(gina), "Gina", "see you"), "ok", "Gina");
        check("waits in their record", s.target(gina.id(), null).record().mail.size() == 1);
        // mail as the console
        expect("the console writes too", s.people.mailSend(Actor.console("Server"), t(bob), "Bob", "from above"), "ok", "Bob");
        rules.mail = false;
        expect("mail switched off", s.people.mailSend(alice, t(bob), "Bob", "hello"), "disabled");
        rules.mail = true;

        // kits: cool-down, one-time, restricted, empty
        expect("taking a kit", s.people.kitClaim(alice, "STARTER"), "ok", "Starter");
        expect("taking it again before its time", s.people.kitClaim(alice, "starter"), "kit_cooldown", "1m");
        List<Kit.View> views = s.people.kitViews(at(alice));
        check("a player is told the kits they may take, what is in them and when",
                views.size() == 3 && views.get(0).id.equals("starter") && views.get(0).readyAt == time + 60_000
                        && views.get(0).contents.size() == 1 && views.get(0).contents.get(0).item.equals("minecraft:bread")
                        && views.get(0).contents.get(0).count == 4);

        time += 60_000;
        expect("taking it when its time has come", s.people.kitClaim(alice, "starter"), "ok", "Starter");
        expect("a kit for once", s.people.kitClaim(alice, "once"), "ok", "Once");
        expect("is for once", s.people.kitClaim(alice, "once"), "kit_taken");
        check("and its player is told so", s.people.kitViews(at(alice)).get(1).readyAt == -1);
        expect("a restricted kit is not there for those who may not take it", s.people.kitClaim(alice, "secret"), "no_such_kit", "secret");
        expect("and is for those who may", s.people.kitClaim(dave, "secret"), "ok", "Secret");
        expect("a kit with nothing in it", s.people.kitClaim(alice, "empty"), "kit_empty");
        expect("a kit that is not there", s.people.kitClaim(alice, "nope"), "no_such_kit", "nope");

        rules.kits = false;
        expect("kits switched off", s.people.kitClaim(alice, "starter"), "disabled");
        check("and no client is told any", s.people.kitViews(at(alice)).isEmpty());
        rules.kits = true;

        // open: the trash needs a player in the world
        expect("the trash needs somebody in the world", s.people.open(alice, "trash"), "player_only");
        expect("the ender chest needs its permission", s.people.open(alice, "enderchest"), "no_permission");
        expect("something that cannot be opened", s.people.open(alice, "bank"), "invalid");

        // cards
        PlayerCard card = s.people.card(alice, t(bob), "Bob").data(PlayerCard.class);
        check("anybody may read anybody's card",
                card != null && card.online && card.name.equals("Bob") && card.sessions >= 1 && card.firstSeen > 0);
        expect("a card of nobody", s.people.card(alice, null, "Zed"), "no_such_player", "Zed");
        PlayerCard away = s.people.card(alice, t(gina), "Gina").data(PlayerCard.class);
        check("the card of somebody who is away says so",
                away != null && !away.online && away.lastSeen > 0);

        expect("hiding one's statistics", s.people.statsHide(carol, true), "ok", "true");
        check("is kept, and told to their client", at(carol).record.statsHidden && s.sync.self(at(carol)).statsHidden);
        expect("and not shown again at once: each change throws the kept rankings away", s.people.statsHide(carol, false), "too_fast");
    }

    /* --- statistics --- */

    private void statistics() {
        // gather from stats files without touching a world: put the totals straight in
        count(alice, 100);
        count(bob, 300);
        count(carol, 500);

        StatsLink.Board board = s.statistics.board(alice, PLAY, 0, 10).data(StatsLink.Board.class);
        // a player who hides their statistics is left out of a ranking,
        // but always takes their own place in it
        check("a ranking leaves out who hides their statistics",
                board != null && board.total() == 2 && board.rows().get(0).name().equals("Bob")
                        && board.rows().get(0).value() == 300 && board.rows().get(0).rank() == 1);
        check("and always has the asker's own line", board != null && board.self() != null
                && board.self().rank() == 2 && board.self().value() == 100);
        // somebody who may see the hidden, see everybody
        StatsLink.Board all = s.statistics.board(dave, PLAY, 0, 10).data(StatsLink.Board.class);
        check("whoever may see hidden statistics is shown everyone",
                all != null && all.total() == 3 && all.rows().get(0).name().equals("Carol"));
        // who is left out still has their own line, at the place it would be
        StatsLink.Board own = s.statistics.board(carol, PLAY, 0, 10).data(StatsLink.Board.class);
        check("whoever is left out still has their own line, where it would stand",
                own != null && own.total() == 2 && own.self() != null
                        && own.self().rank() == 1 && own.self().value() == 500);
        StatsLink.Board page = s.statistics.board(dave, PLAY, 1, 1).data(StatsLink.Board.class);
        check("a ranking is paged",
                page != null && page.rows().size() == 1 && page.rows().get(0).rank() == 2 && page.total() == 3);

        expect("a key that is none", s.statistics.board(alice, "playtime", 0, 10), "invalid");
        StatsLink.Board none = s.statistics.board(alice, "nomod:custom|nomod:thing", 0, 10).data(StatsLink.Board.class);
        check("a statistic nobody has is an empty ranking", none != null && none.total() == 0 && none.self() == null);

        // what this module counts is ranked too
        StatsLink.Board visits = s.statistics.board(alice, "sessions", 0, 100).data(StatsLink.Board.class);
        check("what only this module counts is ranked too", visits != null && visits.total() >= 6 && visits.self() != null);

        rules.rankings = false;
        expect("rankings switched off", s.statistics.board(alice, PLAY, 0, 10), "disabled");
        rules.rankings = true;

        StatsLink.Snapshot snap = s.statistics.stats(alice, t(bob), "Bob").data(StatsLink.Snapshot.class);
        check("another player's statistics", snap != null && snap.stat(PLAY) == 300
                && snap.extra("sessions") >= 1 && snap.name().equals("Bob"));
        expect("hidden statistics", s.statistics.stats(alice, t(carol), "Carol"), "stats_hidden", "Carol");
        check("are shown to who may see them, and to their owner",
                s.statistics.stats(dave, t(carol), "Carol").ok() && s.statistics.stats(carol, t(carol), "Carol").ok());
        expect("statistics of nobody", s.statistics.stats(alice, null, "Zed"), "no_such_player", "Zed");

        rules.stats = false;
        expect("statistics switched off", s.statistics.stats(alice, t(bob), "Bob"), "disabled");
        check("one's own are always there", s.statistics.stats(alice, t(alice), "Alice").ok());

        expect("and so is the list of players", s.statistics.players(alice), "disabled");
        rules.stats = true;
        StatsLink.PlayerRef[] refs = s.statistics.players(alice).data(StatsLink.PlayerRef[].class);
        check("everyone the server knows is listed, those who are on first",
                refs != null && refs.length == 8 && refs[0].online() && !refs[refs.length - 1].online());
    }

    private void count(Actor a, long ticks) {
        Object2LongOpenHashMap<String> map = new Object2LongOpenHashMap<>();
        map.put(PLAY, ticks);
        s.statsFiles.put(a.id(), map);
    }

    /* --- moderation --- */

    private void moderation() {
        Session a = at(alice);

        // carol, a moderator: may act below herself, and on nobody else
        expect("punishing needs the permission", s.moderation.punish(alice, t(carol), "Carol", Punishment.Kind.MUTE, "", 60), "no_permission");
        expect("nothing can be used on a higher role", s.moderation.punish(carol, t(dave), "Dave", Punishment.Kind.MUTE, "", 60), "outranked", "Dave");
        expect("nor on oneself", s.moderation.punish(carol, t(carol), "Carol", Punishment.Kind.MUTE, "", 60), "self");
        expect("nor on nobody", s.moderation.punish(carol, null, "Zed", Punishment.Kind.MUTE, "", 60), "no_such_player", "Zed");
        expect("a punishment of no kind", s.moderation.punish(carol, t(alice), "Alice", null, "", 60), "invalid");

        // a mute: told, kept, logged, and it stops chat, mail, nicknames and the talking commands
        expect("muting", s.moderation.punish(carol, t(alice), "Alice", Punishment.Kind.MUTE, "spam \u00A7cplease", 60), "ok", "Alice");
        AdminData.AuditEntry muted = s.audit.last();
        check("the log says who, whom, for how long and why", muted != null && muted.action.equals("punish_mute")
                && muted.actorName.equals("Carol") && muted.targetName.equals("Alice") && muted.detail.equals("1m, spam please")
                && alice.id().equals(muted.target));

        OpResult why = s.moderation.mutedResult(a);
        check("the muted player is told why and until when", told("Alice", "muted") == 1 && why != null
                && why.code().equals("muted") && why.arg(0).equals("spam please, 1m") && s.sync.self(a).mutedUntil == time + 60_000);

        int saidMuted = told("Alice", "muted");
        check("a mute stops chat, and says so",
                !s.moderation.chatAllowed(a) && told("Alice", "muted") == saidMuted + 1);
        expect("and mail", s.people.mailSend(alice, t(bob), "Bob", "psst"), "muted", "spam please, 1m");
        expect("and nicknames", s.people.nick(alice, "Quiet"), "muted");
        // a mute is not a gag: going idle is still theirs, but it is not told to everybody
        int saidAway = told("*", "afk_on");
        expect("going idle is still theirs", s.people.afk(alice, true), "ok", "true");
        check("but is not told to everybody: a mute takes their name out of the others' chat",
                a.afk && told("*", "afk_on") == saidAway);
        s.people.setAfk(a, false, false);

        // the chat commands are stopped by command, whatever they are prefixed with
        check("and the commands that speak, whatever they are prefixed with",
                s.moderation.commandRefused(a, "msg Bob hi") && s.moderation.commandRefused(a, "/minecraft:me waves")
                        && s.moderation.commandRefused(a, "TELL Bob hi"));
        check("and no other command", !s.moderation.commandRefused(a, "home") && !s.moderation.commandRefused(a, "message"));

        // the index knows who is muted, without opening their files
        check("the index knows who is muted without opening their file",
                s.store.known(alice.id()).muted(time) && !s.store.known(bob.id()).muted(time));
        // one active mute at a time
        expect("muting twice", s.moderation.punish(carol, t(alice), "Alice", Punishment.Kind.MUTE, "", 60),
                "already_punished", "Alice");
        expect("lifting needs the higher rank too", s.moderation.pardon(bob, t(alice), "Alice", Punishment.Kind.MUTE), "no_permission");
        expect("lifting a mute", s.moderation.pardon(carol, t(alice), "Alice", Punishment.Kind.MUTE), "ok", "Alice");
        check("the player is told, may speak, and the log has it", told("Alice", "unmuted") == 1
                && s.moderation.mutedResult(a) == null && s.moderation.chatAllowed(a)
                && lastAudit().equals("pardon_mute") && s.sync.self(a).mutedUntil == 0);
        expect("lifting what is not there", s.moderation.pardon(carol, t(alice), "Alice", Punishment.Kind.MUTE), "not_punished", "Alice");
        expect("a warning cannot be lifted", s.moderation.pardon(carol, t(alice), "Alice", Punishment.Kind.WARN), "invalid");

        // a mute for a time ends by itself, and the player is told once
        expect("muting for ten seconds", s.moderation.punish(carol, t(alice), "Alice", Punishment.Kind.MUTE, "", 10), "ok", "Alice");
        for (int i = 0; i < 9; i++) second();
        check("it holds for as long", s.moderation.mutedResult(a) != null && told("Alice", "unmuted") == 1);
        second();
        second();
        check("and ends by itself, the player told once", s.moderation.mutedResult(a) == null
                && told("Alice", "unmuted") == 2 && !s.store.known(alice.id()).muted(time));

        // until lifted (0): expiresAt -1, told as such
        expect("muting until lifted", s.moderation.punish(carol, t(alice), "Alice", Punishment.Kind.MUTE, "", 0), "ok", "Alice");
        check("is told as such", s.sync.self(a).mutedUntil == -1 && s.moderation.mutedResult(a).arg(0).equals("\u221E"));
        expect("and lifted", s.moderation.pardon(carol, t(alice), "Alice", Punishment.Kind.MUTE), "ok", "Alice");

        // the record is kept, the exemption keeps it from the player
        expect("muting somebody a role exempts", s.moderation.punish(erin, t(dave), "Dave", Punishment.Kind.MUTE, "", 0), "ok", "Dave");
        check("is on the record and does not bind them", at(dave).record.active(Punishment.Kind.MUTE, time) != null
                && s.moderation.mutedResult(at(dave)) == null);
        expect("and lifted again", s.moderation.pardon(erin, t(dave), "Dave", Punishment.Kind.MUTE), "ok", "Dave");

        // a ban for good needs its own permission
        expect("a ban for good needs its own permission", s.moderation.punish(carol, t(alice), "Alice", Punishment.Kind.BAN, "", 0), "no_permission");
        expect("a ban for a time", s.moderation.punish(carol, t(alice), "Alice", Punishment.Kind.BAN, "griefing", 3600), "ok", "Alice");
        check("is kept with its expiry", s.store.known(alice.id()).banned(time)
                && a.record.active(Punishment.Kind.BAN, time).expiresAt == time + 3_600_000
                && lastAudit().equals("punish_ban"));
        expect("lifting a ban", s.moderation.pardon(dave, t(alice), "Alice", Punishment.Kind.BAN), "ok", "Alice");
        expect("a ban for good by who may", s.moderation.punish(dave, t(bob), "Bob", Punishment.Kind.BAN, "", 0), "ok", "Bob");
        check("has no expiry", at(bob).record.active(Punishment.Kind.BAN, time).expiresAt == 0
                && s.store.known(bob.id()).bannedUntil == -1);
        expect("and is lifted", s.moderation.pardon(dave, t(bob), "Bob", Punishment.Kind.BAN), "ok", "Bob");
        expect("banning somebody who is away", s.moderation.punish(dave, t(gina), "Gina", Punishment.Kind.BAN, "alt", 60), "ok", "Gina");
        expect("and lifting it", s.moderation.pardon(dave, t(gina), "Gina", Punishment.Kind.BAN), "ok", "Gina");

        // a warning is told and kept, and nothing must follow from it
        expect("warning", s.moderation.punish(carol, t(alice), "Alice", Punishment.Kind.WARN, "be nice", 0), "ok", "Alice");
        check("the player is told, and it is history, not something that holds",
                told("Alice", "warned") == 1 && a.record.active(Punishment.Kind.WARN, time) == null
                        && lastAudit().equals("punish_warn"));
        // somebody who is away is not kicked
        expect("kicking somebody who is away", s.moderation.punish(carol, t(gina), "Gina", Punishment.Kind.KICK, "", 0), "player_offline", "Gina");
        expect("kicking", s.moderation.punish(carol, t(alice), "Alice", Punishment.Kind.KICK, "out", 0), "ok", "Alice");

        // freeze: told, held, the commands stopped, and back where they were standing
        put(alice, place(0, 0));
        expect("freezing", s.moderation.punish(carol, t(alice), "Alice", Punishment.Kind.FREEZE, "wait", 0), "ok", "Alice");
        check("the player is told and held", told("Alice", "frozen") == 1 && s.moderation.frozen(a)
                && s.sync.self(a).frozen && s.store.known(alice.id()).frozen(time));
        // a frozen player does not teleport either
        expect("a frozen player does not teleport", s.travel.spawnGo(alice), "frozen");
        expect("or ask to", s.requests.ask(alice, t(bob), "Bob", false), "frozen");
        // frozen gets no command but the private message
        check("and has no command but the private message", s.moderation.commandRefused(a, "home")
                && s.moderation.commandRefused(a, "spawn") && !s.moderation.commandRefused(a, "msg Carol sorry")
                && told("Alice", "frozen") >= 1);
        put(alice, place(4, 0));
        s.moderation.tick();
        check("walking away puts them back", same(where(alice), place(0, 0)));

        // a moderator fetches a frozen player: held where they were taken
        put(carol, place(200, 0));
        expect("a moderator fetches somebody who is frozen", s.moderation.playerDo(carol, t(alice), "Alice", "bring", null), "ok", "Alice");
        s.moderation.tick();
        check("who is held where they were taken, not taken back", same(where(alice), place(200, 0)));
        put(alice, place(203, 0));
        s.moderation.tick();
        check("and put back there when they walk away", same(where(alice), place(200, 0)));

        // a player who dies while frozen is not pulled back to where they fell
        s.moderation.copied(a, null);
        put(alice, place(50, 0));
        s.moderation.tick();
        put(alice, place(53, 0));
        s.moderation.tick();
        check("coming back to life, they are held where they come to stand and not where they died",
                same(where(alice), place(50, 0)));
        put(alice, place(0, 0));
        s.moderation.copied(a, null);

        // unfreezing
        expect("unfreezing", s.moderation.pardon(carol, t(alice), "Alice", Punishment.Kind.FREEZE), "ok", "Alice");
        check("the player is told and free", told("Alice", "unfrozen") == 1 && !s.moderation.frozen(a)
                && !s.moderation.commandRefused(a, "home"));
        put(alice, place(4, 0));
        s.moderation.tick();
        check("and stays where they walk", same(where(alice), place(4, 0)));

        // notes
        expect("a note needs the permission", s.moderation.noteAdd(alice, t(bob), "Bob", "hm"), "no_permission");
        expect("a note", s.moderation.noteAdd(carol, t(alice), "Alice", "watch \u00A7cthis one"), "ok", "Alice");
        expect("a note that says nothing", s.moderation.noteAdd(carol, t(alice), "Alice", ""), "text_invalid");
        check("is kept tidied and logged", a.record.notes.size() == 1 && a.record.notes.get(0).text.equals("watch this one")
                && lastAudit().equals("note_add"));
        expect("deleting a note that is not there", s.moderation.noteDelete(carol, t(alice), "Alice", 5), "invalid");

        // the history is all of it
        Moderation.History history = s.moderation.history(carol, t(alice), "Alice").data(Moderation.History.class);
        check("a player's history is all of it", history != null && history.punishments().size() == 7
                && history.notes().size() == 1);

        expect("deleting a note", s.moderation.noteDelete(carol, t(alice), "Alice", 0), "ok", "Alice");
        expect("the history needs the permission", s.moderation.history(alice, t(bob), "Bob"), "no_permission");
        // a note by somebody higher is not ours to delete
        expect("a note written by somebody higher", s.moderation.noteAdd(dave, t(alice), "Alice", "mine"), "ok", "Alice");
        expect("is not a moderator's to delete", s.moderation.noteDelete(carol, t(alice), "Alice", 0), "outranked", "Dave");
        expect("but its writer's", s.moderation.noteDelete(dave, t(alice), "Alice", 0), "ok", "Alice");

        // a note about a moderator is never shown to them
        expect("a note about a moderator", s.moderation.noteAdd(dave, t(carol), "Carol", "keen"), "ok", "Carol");
        Moderation.History own = s.moderation.history(carol, t(carol), "Carol").data(Moderation.History.class);
        Moderation.History others = s.moderation.history(dave, t(carol), "Carol").data(Moderation.History.class);
        check("is never shown to them, in their own history either",
                own != null && own.notes().isEmpty() && others != null && others.notes().size() == 1);
        expect("nor is it theirs to delete", s.moderation.noteDelete(carol, t(carol), "Carol", 0), "self");
        // about themself: nobody writes that
        expect("and nobody writes one about themself", s.moderation.noteAdd(carol, t(carol), "Carol", "fine"), "self");
        expect("it goes as it came", s.moderation.noteDelete(dave, t(carol), "Carol", 0), "ok", "Carol");

        // healing and feeding
        expect("healing needs the permission, oneself too", s.moderation.playerDo(alice, t(alice), "Alice", "heal", null), "no_permission");
        expect("healing", s.moderation.playerDo(carol, t(alice), "Alice", "heal", null), "ok", "Alice");
        check("is logged", lastAudit().equals("player_heal"));
        expect("not on a higher role", s.moderation.playerDo(carol, t(dave), "Dave", "feed", null), "outranked", "Dave");
        // a drink only when a thirst mod is present
        if (Thirst.present()) {
            expect("a drink, with a thirst mod here", s.moderation.playerDo(carol, t(alice), "Alice", "drink", null), "ok", "Alice");
            check("is logged", lastAudit().equals("player_drink"));
        } else {
            expect("no drink without a thirst mod", s.moderation.playerDo(carol, t(alice), "Alice", "drink", null), "disabled");
        }

        // flying: kept and told to the player's client
        expect("flying on", s.moderation.playerDo(carol, t(alice), "Alice", "fly", "on"), "ok", "Alice");
        check(
                "is kept and told to the player's client",
                a.record.fly && s.sync.self(a).fly && told("Alice", "fly:on") == 1);
        int flight = told("Alice", "flight");
        // after a death the flight is told again, once
        s.moderation.copied(a, null);
        s.moderation.tick();
        s.moderation.tick();
        check("and told once more after a death, to the new player their client makes itself", told("Alice", "flight") == flight + 1);
        expect("flying the other way round", s.moderation.playerDo(carol, t(alice), "Alice", "fly", null), "ok", "Alice");
        check("is off", !a.record.fly);
        s.moderation.copied(a, null);
        s.moderation.tick();
        check("and a death tells their client nothing of it", told("Alice", "flight") == flight + 1);
        expect("flying maybe", s.moderation.playerDo(carol, t(alice), "Alice", "fly", "maybe"), "value_invalid");

        // god mode, speed and game mode
        expect("god mode for oneself", s.moderation.playerDo(carol, t(carol), "Carol", "god", "on"), "ok", "Carol");
        check("is kept", at(carol).record.god && s.sync.self(at(carol)).god);
        expect("and off", s.moderation.playerDo(carol, t(carol), "Carol", "god", "off"), "ok", "Carol");
        expect("a speed beyond ten", s.moderation.playerDo(carol, t(alice), "Alice", "speed", "11"), "value_invalid");
        expect("a speed", s.moderation.playerDo(carol, t(alice), "Alice", "speed", "3"), "ok", "Alice");
        expect("a game mode that is none", s.moderation.playerDo(carol, t(alice), "Alice", "gamemode", "xyz"), "value_invalid");
        expect("a game mode", s.moderation.playerDo(carol, t(alice), "Alice", "gamemode", "creative"), "ok", "Alice");
        expect("something that is not done to players", s.moderation.playerDo(carol, t(alice), "Alice", "tickle", null), "invalid");
        expect("something done to somebody who is away", s.moderation.playerDo(carol, t(gina), "Gina", "heal", null), "player_offline", "Gina");

        // go to / bring
        put(alice, place(40, 40));
        put(carol, place(200, 0));
        expect("going to a player", s.moderation.playerDo(carol, t(alice), "Alice", "goto", null), "ok", "Alice");
        check("the moderator stands with them, and may go back", same(where(carol), place(40, 40))
                && same(at(carol).record.back, place(200, 0)) && lastAudit().equals("player_goto"));
        put(carol, place(200, 0));
        int brought = told("Alice", "brought");
        expect("bringing a player", s.moderation.playerDo(carol, t(alice), "Alice", "bring", null), "ok", "Alice");
        check("they stand with the moderator and are told", same(where(alice), place(200, 0))
                && told("Alice", "brought") == brought + 1);

        // somebody who is away is the place they left
        expect("going to where somebody who is away last was", s.moderation.playerDo(carol, t(gina), "Gina", "goto", null), "ok", "Gina");
        check("which is where they left", same(where(carol), place(600, 0)));

        // going to somebody higher is no offence, bringing one is
        expect("going to a higher role is no offence", s.moderation.playerDo(carol, t(dave), "Dave", "goto", null), "ok", "Dave");
        expect("bringing one is", s.moderation.playerDo(carol, t(dave), "Dave", "bring", null), "outranked", "Dave");
        expect("going to oneself", s.moderation.playerDo(carol, t(carol), "Carol", "goto", null), "self");

        expect("looking into an inventory", s.moderation.playerDo(carol, t(alice), "Alice", "invsee", null), "ok", "Alice");
        expect("looking into one's own", s.moderation.playerDo(carol, t(carol), "Carol", "invsee", null), "self");
        expect("looking into an ender chest", s.moderation.playerDo(carol, t(alice), "Alice", "endersee", null), "ok", "Alice");

        // a vanished player
        expect("vanishing", s.moderation.playerDo(carol, t(carol), "Carol", "vanish", "on"), "ok", "Carol");
        boolean aliceSees = false, daveSees = false;
        for (OnlinePlayer o : s.sync.online(alice)) {
            if (o.id.equals(carol.id())) aliceSees = true;
        }
        for (OnlinePlayer o : s.sync.online(dave)) {
            if (o.id.equals(carol.id())) daveSees = o.vanished;
        }
        check(
                "a vanished player is on only for those who may see them",
                !aliceSees && daveSees && !s.visible(alice, at(carol)) && s.visible(dave, at(carol)) && s.visible(carol, at(carol)));
        PlayerCard hidden = s.people.card(alice, t(carol), "Carol").data(PlayerCard.class);
        check("their card reads as away", hidden != null && !hidden.online
                && s.people.card(dave, t(carol), "Carol").data(PlayerCard.class).online);
        // a request to them finds nobody, as though they had left
        time += 2000;
        expect("and a request to them finds nobody", s.requests.ask(alice, t(carol), "Carol", false), "player_offline", "Carol");
        check("the index knows, for when they come back in", s.store.known(carol.id()).vanished
                && s.vanish.is(carol.id()) && lastAudit().equals("player_vanish"));
        expect("appearing again", s.moderation.playerDo(carol, t(carol), "Carol", "vanish", null), "ok", "Carol");
        check("they are on for everyone", s.visible(alice, at(carol)) && !s.vanish.is(carol.id()));

        // whoever is on was last seen now
        StatsLink.Board seen = s.statistics.board(alice, "last_seen_ms", 0, 100).data(StatsLink.Board.class);
        check("whoever is on was last seen now", seen != null
                && seen.rows().stream().anyMatch(r -> r.player().equals(frank.id()) && r.value() == time));

        // a vanished player's "last seen" stays where it was before they vanished, in the rankings
        expect("an operator vanishes", s.moderation.playerDo(frank, t(frank), "Frank", "vanish", "on"), "ok", "Frank");
        long before = at(frank).seenBefore;
        StatsLink.Board unseen = s.statistics.board(alice, "last_seen_ms", 0, 100).data(StatsLink.Board.class);
        check("and no ranking tells that they are still here", unseen != null
                && unseen.rows().stream().noneMatch(r -> r.player().equals(frank.id()) && r.value() > before)
                && s.statistics.value(frank.id(), "last_seen_ms", true) == before
                && s.statistics.value(frank.id(), "last_seen_ms") == time);
        // ...in their statistics, but to those who may see them
        StatsLink.Snapshot hiddenStats = s.statistics.stats(alice, t(frank), "Frank").data(StatsLink.Snapshot.class);
        StatsLink.Snapshot shownStats = s.statistics.stats(dave, t(frank), "Frank").data(StatsLink.Snapshot.class);
        check("nor do their statistics, but to those who may see them", hiddenStats != null
                && hiddenStats.extra("last_seen_ms") == before
                && shownStats != null && shownStats.extra("last_seen_ms") == time);
        // ...and in the list of players, where they stand among those who are away
        StatsLink.PlayerRef[] listed = s.statistics.players(alice).data(StatsLink.PlayerRef[].class);
        check("in the list of players they stand among those who are away",
                listed != null && Stream.of(listed).anyMatch(r -> r.id().equals(frank.id()) && !r.online()));
        expect("and appears again", s.moderation.playerDo(frank, t(frank), "Frank", "vanish", "off"), "ok", "Frank");

        // broadcast
        expect("telling everyone needs the permission", s.moderation.broadcast(alice, "hello all"), "no_permission");
        expect("telling everyone nothing", s.moderation.broadcast(carol, "  "), "text_invalid");
        expect("telling everyone", s.moderation.broadcast(carol, "The server restarts soon"), "ok");
        check("everyone hears it and the log has it", told("*", "broadcast") == 1
                && lastAudit().equals("broadcast") && s.audit.last().detail.equals("The server restarts soon"));

        // the staff chat reaches those who may read it, and nobody else
        expect("the staff chat needs the permission", s.moderation.staffChat(alice, "psst"), "no_permission");
        int daveHeard = told("Dave", "staff");
        int aliceHeard = told("Alice", "staff");
        expect("the staff chat", s.moderation.staffChat(carol, "look at Alice"), "ok", "4");
        check("is heard by staff and nobody else", told("Dave", "staff") == daveHeard + 1
                && told("Carol", "staff") >= 1 && told("Alice", "staff") == aliceHeard);

        rules.staffChat = false;
        expect("the staff chat switched off", s.moderation.staffChat(carol, "hello"), "disabled");
        rules.staffChat = true;
    }

    /* --- administration --- */

    private void administration() {
        // the players list
        expect("the players list needs the permission", s.admin.players(alice, "", "all", 0), "no_permission");
        AdminData.PlayerPage everyone = s.admin.players(dave, "", "all", 0).data(AdminData.PlayerPage.class);
        check("the players list has everyone, those who are on first", everyone != null
                && everyone.total == 8 && everyone.rows.size() == 8
                && everyone.rows.get(0).online && !everyone.rows.get(7).online);
        AdminData.PlayerPage on = s.admin.players(dave, null, "online", 0).data(AdminData.PlayerPage.class);
        check("it filters", on != null && on.total == 7
                && s.admin.players(dave, "", "offline", 0).data(AdminData.PlayerPage.class).total == 1);
        AdminData.PlayerPage found = s.admin.players(dave, "ALI", "all", 0).data(AdminData.PlayerPage.class);
        check("it searches", found != null && found.total == 1 && found.rows.get(0).name.equals("Alice")
                && found.rows.get(0).role != null && found.rows.get(0).role.id.equals("vip"));
        check("a page beyond the last is empty", s.admin.players(dave, "", "all", 9).data(AdminData.PlayerPage.class).rows.isEmpty());
        expect("a filter that is none", s.admin.players(dave, "", "sleepy", 0), "invalid");
        // a player who is muted is found by it, and without opening their files
        expect("muting for the list", s.moderation.punish(carol, t(bob), "Bob", Punishment.Kind.MUTE, "list", 600), "ok", "Bob");
        AdminData.PlayerPage mutedOnes = s.admin.players(dave, "", "muted", 0).data(AdminData.PlayerPage.class);
        check(
                "the muted are found without opening files",
                mutedOnes != null && mutedOnes.total == 1 && mutedOnes.rows.get(0).muted
                        && mutedOnes.rows.get(0).name.equals("Bob"));

        // the detail is a player's whole record
        AdminData.PlayerDetail detail = s.admin.player(dave, t(alice), "Alice").data(AdminData.PlayerDetail.class);
        check("a player's detail is their whole record", detail != null && detail.row.name.equals("Alice")
                && detail.mayActOn && detail.punishments.size() == 7 && detail.roles.size() == 1
                && detail.homes.isEmpty() && detail.place != null && detail.sessions >= 1);
        AdminData.PlayerDetail higher = s.admin.player(carol, t(dave), "Dave").data(AdminData.PlayerDetail.class);
        check("and says whether the asker may act on them", higher != null && !higher.mayActOn);
        expect("the detail of nobody", s.admin.player(dave, null, "Zed"), "no_such_player", "Zed");

        // the role editor is told what the node set is and what the asker may give
        expect("the roles need the permission", s.admin.roles(carol), "no_permission");
        AdminData.RoleSet set = s.admin.roles(dave).data(AdminData.RoleSet.class);
        check("the role editor is told every role, every node and how far the asker reaches",
                set != null && set.roles.size() == roles.roles.size() && set.holders.size() == set.roles.size()
                        && set.editableBelow == 100
                        && set.nodes.stream().anyMatch(n -> n.id.equals(Nodes.HOME_USE.id()) && !n.description.isEmpty())
                        && set.nodes.stream().anyMatch(n -> n.id.equals(Nodes.HOMES_MAX.id()) && n.number && n.defaultNumber == 3)
                        && set.roles.get(0).id.equals("admin"));
        // a warp's or a kit's own node is described by its family's line; another mod's node is not described
        check("a warp's or a kit's own node is described by its family's line",
                !Admin.describe(new Perms.Node("slate_server.warp.to.vault", 2, false, 0)).isEmpty()
                        && !Admin.describe(new Perms.Node("slate_server.kit.use.secret", 2, false, 0)).isEmpty()
                        && Admin.describe(new Perms.Node("some_mod.thing", 2, false, 0)).isEmpty());

        // a role is checked as a whole before anything is kept
        Role builder = new Role();
        builder.id = "Builder";
        builder.name = "Builder \u00A7cX";
        builder.priority = 10;
        builder.prefix = "Build";
        builder.allow.addAll(List.of("slate_server.home.*", "NOT A NODE", "x y", "slate_server.home.*"));
        builder.inherits.addAll(List.of("default", "nope", "builder"));
        builder.numbers.put(Nodes.HOMES_MAX.id(), 6);
        expect("a role with a line that is no permission is refused, and the line named", s.admin.roleSave(dave, builder), "pattern_invalid", "not a node");
        check("nothing of it is kept", roles.get("builder") == null);
        builder.allow.removeIf(line -> line.contains(" "));
        builder.deny.add("slate_server.*.use");
        expect(
                "a denial that is none is not answered as though it were kept",
                s.admin.roleSave(dave, builder),
                "pattern_invalid",
                "slate_server.*.use");
        builder.deny.clear();
        // at last a valid one: it is tidied, kept and logged
        expect("creating a role", s.admin.roleSave(dave, builder), "ok", "builder");
        Role saved = roles.get("builder");
        check("it is kept tidied: an id, a clean name, each pattern once, only roles that are roles",
                saved != null && saved.name.equals("Builder X") && saved.allow.equals(List.of("slate_server.home.*"))
                        && saved.inherits.equals(List.of("default")) && saved.numbers.get(Nodes.HOMES_MAX.id()) == 6
                        && lastAudit().equals("role_save"));

        // outranking, from both sides
        builder.priority = 100;
        expect("a role as high as one's own", s.admin.roleSave(dave, builder), "role_too_high");
        Role admin = JsonWire.GSON.fromJson(JsonWire.GSON.toJson(roles.get("admin")), Role.class);
        admin.name = "Boss";
        expect("one's own role", s.admin.roleSave(dave, admin), "role_too_high");
        expect("is for somebody above it to change", s.admin.roleSave(erin, admin), "ok", "admin");

        // a role without an id is none
        Role bad = new Role();
        bad.id = "bad id!";
        expect("a role without an id", s.admin.roleSave(dave, bad), "name_invalid");
        expect("no role at all", s.admin.roleSave(dave, null), "invalid");

        // a role may edit roles, but not above its own force
        expect("a role that may edit roles", grant(hank, "helper", 0), "ok");
        Role more = JsonWire.GSON.fromJson(JsonWire.GSON.toJson(roles.get("builder")), Role.class);
        more.allow.add(Nodes.ADMIN_RULES.id());
        expect("cannot give a role what its holder has not", s.admin.roleSave(hank, more), "role_beyond_own", Nodes.ADMIN_RULES.id());
        more.allow.remove(Nodes.ADMIN_RULES.id());
        more.allow.add(Nodes.BACK_USE.id());
        expect("and can give it what they have", s.admin.roleSave(hank, more), "ok", "builder");
        more.inherits.add("admin");
        expect("nor let it inherit a role above them", s.admin.roleSave(hank, more), "role_too_high");
        expect("nor delete one", s.admin.roleDelete(hank, "moderator"), "role_too_high");

        // the role everybody has: nothing may be taken through it from those above
        Role everybodys = JsonWire.GSON.fromJson(JsonWire.GSON.toJson(roles.get("default")), Role.class);
        everybodys.deny.add("*");
        expect("nor take everything from those above them through the role everybody has", s.admin.roleSave(hank, everybodys), "role_takes_from_above");
        everybodys.deny.clear();
        everybodys.deny.add(Nodes.ADMIN_ROLES.id());
        expect(
                "or the one permission it would take to undo that",
                s.admin.roleSave(hank, everybodys),
                "role_takes_from_above",
                Nodes.ADMIN_ROLES.id());
        check(
                "the role is as it was, and those above every role have what they had",
                roles.get("default").deny.isEmpty()
                        && s.may(erin, Nodes.ADMIN_ROLES)
                        && s.may(erin, Nodes.HOME_USE));
        // what takes nothing from anybody above may be changed
        everybodys.deny.clear();
        everybodys.prefix = "P";
        expect(
                "what takes nothing from anybody above is theirs to change there",
                s.admin.roleSave(hank, everybodys),
                "ok",
                "default");
        everybodys.prefix = "";
        expect("and to change back", s.admin.roleSave(hank, everybodys), "ok", "default");
        expect(
                "nor hand out a role that allows what they have not themself",
                s.admin.roleGrant(hank, t(bob), "Bob", "vip", 0),
                "role_beyond_own",
                Nodes.NICK_COLOR.id());
        expect(
                "to themself least of all",
                s.admin.roleGrant(hank, t(hank), "Hank", "vip", 0),
                "role_beyond_own",
                Nodes.NICK_COLOR.id());
        expect("the default role cannot be deleted", s.admin.roleDelete(erin, "default"), "role_protected");
        expect("deleting a role that is not there", s.admin.roleDelete(erin, "nope"), "no_such_role", "nope");

        // grants: rank, the role's existence, and what is already held
        expect("giving roles needs the permission", s.admin.roleGrant(carol, t(bob), "Bob", "builder", 0), "no_permission");
        expect("giving one's own role", s.admin.roleGrant(dave, t(bob), "Bob", "admin", 0), "role_too_high");
        expect("giving a role to somebody higher", s.admin.roleGrant(dave, t(erin), "Erin", "builder", 0), "outranked", "Erin");
        expect("giving a role that is not there", s.admin.roleGrant(dave, t(bob), "Bob", "nope", 0), "no_such_role", "nope");
        expect("giving the role everyone has", s.admin.roleGrant(dave, t(bob), "Bob", "default", 0), "already_has_role", "Bob");
        int granted = told("Bob", "role_granted");
        expect("giving a role for a time", s.admin.roleGrant(dave, t(bob), "Bob", "builder", 60), "ok", "Bob");
        check("the player is told, has its limit, and the log has it", told("Bob", "role_granted") == granted + 1
                && s.perms.number(bob, Nodes.HOMES_MAX, 2) == 6
                && lastAudit().equals("role_grant") && s.audit.last().detail.equals("builder (1m)")
                && s.store.known(bob.id()).roles.contains("builder"));
        expect("giving it for good replaces the time", s.admin.roleGrant(dave, t(bob), "Bob", "builder", 0), "ok", "Bob");
        expect("giving it for good twice", s.admin.roleGrant(dave, t(bob), "Bob", "builder", 0), "already_has_role", "Bob");
        expect("taking a role that is not held", s.admin.roleRevoke(dave, t(alice), "Alice", "builder"), "role_not_held", "Alice");

        // deleting a role takes it from everybody
        expect("deleting a role that is held", s.admin.roleDelete(dave, "builder"), "ok", "builder");
        check("takes it from its holders", at(bob).record.roles.isEmpty()
                && roles.get("builder") == null && s.perms.number(bob, Nodes.HOMES_MAX, 2) == 2);

        // kits
        expect("the kits need the permission", s.admin.kits(carol), "no_permission");
        check("the kits are listed whole", s.admin.kits(dave).data(Kit[].class) != null
                && s.admin.kits(dave).data(Kit[].class).length == 4);
        Kit tools = new Kit();
        tools.id = "Tools";
        tools.name = "Tools";
        tools.items.add("{id:\"minecraft:stick\",count:2}");
        tools.cooldownSeconds = -5;
        expect("saving a kit", s.admin.kitSave(dave, tools, false), "ok", "tools");
        check("it is kept tidied and logged", kits.get("tools") != null && kits.get("tools").cooldownSeconds == 0
                && kits.get("tools").items.size() == 1 && lastAudit().equals("kit_save"));
        tools.items.add("this is {{ not an item");
        expect("a kit with something that is no item", s.admin.kitSave(dave, tools, false), "value_invalid");
        // and a kit whose id is a subcommand of this mod's own command is no kit
        tools.id = "create";
        expect("a kit called like a command", s.admin.kitSave(dave, tools, false), "name_invalid");
        tools.id = "tools";
        expect("a kit from an inventory needs somebody in the world", s.admin.kitSave(dave, tools, true), "player_only");

        // gifting
        int received = told("Alice", "kit_received");
        expect("handing a kit over", s.admin.kitGive(dave, t(alice), "Alice", "tools"), "ok", "Alice");
        check("the player is told", told("Alice", "kit_received") == received + 1 && lastAudit().equals("kit_give"));
        expect("handing one to somebody who is away", s.admin.kitGive(dave, t(gina), "Gina", "tools"), "player_offline", "Gina");

        expect("deleting a kit", s.admin.kitDelete(dave, "tools"), "ok", "tools");
        expect("deleting it again", s.admin.kitDelete(dave, "tools"), "no_such_kit", "tools");

        // the punishments list is a moderator tool
        expect("the punishments need the permission", s.admin.punishments(alice, "all", null, 0), "no_permission");
        AdminData.PunishmentPage every = s.admin.punishments(carol, "all", null, 0).data(AdminData.PunishmentPage.class);
        check("every punishment there was, newest first", every != null && every.total == 11
                && every.rows.get(0).playerName.equals("Bob") && every.rows.get(0).punishment.kind == Punishment.Kind.MUTE);
        AdminData.PunishmentPage mutes = s.admin.punishments(carol, "all", Punishment.Kind.MUTE, 0).data(AdminData.PunishmentPage.class);
        check("of one kind", mutes != null && mutes.total == 5
                && mutes.rows.stream().allMatch(r -> r.punishment.kind == Punishment.Kind.MUTE));
        AdminData.PunishmentPage active = s.admin.punishments(carol, null, null, 0).data(AdminData.PunishmentPage.class);
        check("or only those that hold", active != null && active.total == 1 && active.rows.get(0).playerName.equals("Bob"));
        expect("a filter that is none", s.admin.punishments(carol, "old", null, 0), "invalid");
        expect("lifting the mute again", s.moderation.pardon(carol, t(bob), "Bob", Punishment.Kind.MUTE), "ok", "Bob");

        // the audit log is paged and searched
        expect("the audit log needs the permission", s.admin.audit(carol, "", 0), "no_permission");
        AdminData.AuditPage log = s.admin.audit(dave, "", 0).data(AdminData.AuditPage.class);
        check("the audit log is paged, newest first", log != null && log.total == s.audit.size()
                && log.rows.size() == Math.min(50, log.total) && log.rows.get(0).action.equals("pardon_mute"));
        AdminData.AuditPage search = s.admin.audit(dave, "PUNISH_MUTE", 0).data(AdminData.AuditPage.class);
        check("and searched", search != null && search.total == 5
                && search.rows.stream().allMatch(e -> e.action.equals("punish_mute")));

        // the rules are set by name, and what is set is told to clients
        expect("the rules need the permission", s.admin.rules(carol), "no_permission");
        check("the rules are sent whole", s.admin.rules(dave).data(ServerRules.class) == rules);

        expect("setting a rule", s.admin.ruleSet(dave, "maxHomes", "5"), "ok", "maxHomes");
        check("it holds at once, is logged, and clients are told again",
                rules.maxHomes == 5 && lastAudit().equals("rule_set") && s.sync.marked(alice.id(), "hello")
                        && s.perms.number(bob, Nodes.HOMES_MAX, rules.maxHomes) == 5);
        expect("a rule that is not there", s.admin.ruleSet(dave, "maxDragons", "5"), "no_such_rule", "maxDragons");
        expect("a value of the wrong kind", s.admin.ruleSet(dave, "maxHomes", "\"many\""), "value_invalid");
        expect("a value out of range", s.admin.ruleSet(dave, "maxHomes", "-4"), "value_invalid");
        expect("no value", s.admin.ruleSet(dave, "maxHomes", "null"), "value_invalid");
        expect("a list", s.admin.ruleSet(dave, "rules", "[\"Be kind\", \"No griefing\"]"), "ok", "rules");
        check("is a list", rules.rules.size() == 2 && s.sync.hello(alice).rules.size() == 2);
        // a link that is no web link is refused
        expect(
                "a link that is no link",
                s.admin.ruleSet(dave, "links", "[{\"name\":\"Map\",\"url\":\"javascript:alert(1)\"}]"),
                "value_invalid");
        expect(
                "a link",
                s.admin.ruleSet(dave, "links", "[{\"name\":\"Map\",\"url\":\"https://example.org/map\"}]"),
                "ok",
                "links");
        // some values are sanitised into their range
        expect("a rule sanitised into its range", s.admin.ruleSet(dave, "afkSeconds", "1"), "ok", "afkSeconds");
        check("is within it", rules.afkSeconds == 30);
        rules.afkSeconds = 1_000_000;
        expect("an operator of level 2 does not set rules", s.admin.ruleSet(frank, "maxHomes", "9"), "no_permission");
        rules.maxHomes = 2;

        // maintenance shuts the door, and it is set like any other rule
        expect("maintenance by who may", s.admin.ruleSet(dave, "maintenance", "true"), "ok", "maintenance");
        check("is on, logged as such, and told to clients", rules.maintenance && lastAudit().equals("maintenance")
                && s.audit.last().detail.equals("on") && s.sync.hello(alice).maintenance);
        expect("and off", s.admin.ruleSet(dave, "maintenance", "false"), "ok", "maintenance");
        // a role may hold the maintenance switch alone
        Role keeper = new Role();
        keeper.id = "keeper";
        keeper.priority = 15;
        keeper.allow.add(Nodes.ADMIN_MAINTENANCE.id());
        expect("a role for maintenance alone", s.admin.roleSave(erin, keeper), "ok", "keeper");
        expect("is given", grant(bob, "keeper", 0), "ok");
        expect("its holder switches maintenance", s.admin.ruleSet(bob, "maintenance", "true"), "ok", "maintenance");
        expect("and its message", s.admin.ruleSet(bob, "maintenanceMessage", "\"Back soon\""), "ok", "maintenanceMessage");
        expect("and no other rule", s.admin.ruleSet(bob, "maxHomes", "9"), "no_permission");
        expect("maintenance off again", s.admin.ruleSet(bob, "maintenance", "false"), "ok", "maintenance");
        rules.maintenanceMessage = "";

        expect("reading the files again", s.admin.rulesReload(dave), "ok");
        expect("needs the permission", s.admin.rulesReload(carol), "no_permission");

        // the world: read whole, and changed one thing at a time
        expect("the world needs the permission", s.admin.world(carol), "no_permission");
        AdminData.WorldInfo world = s.admin.world(dave).data(AdminData.WorldInfo.class);
        check("the world is described: difficulty, dimensions, game rules", world != null
                && !world.difficulty.isEmpty() && !world.dimensions.isEmpty() && world.gameRules.size() > 20
                        && world.gameRules.stream().anyMatch(g -> g.id.equals("doDaylightCycle")
                                && g.bool && g.nameKey.equals("gamerule.doDaylightCycle")));

        expect("changing the world needs the permission", s.admin.worldSet(carol, "time", null, "day", null), "no_permission");
        expect("changing something that is not the world's", s.admin.worldSet(dave, "gravity", null, "1", null), "invalid");
        expect("a time that is none", s.admin.worldSet(dave, "time", null, "soon", null), "value_invalid");
        expect("a weather that is none", s.admin.worldSet(dave, "weather", null, "frogs", null), "value_invalid");
        expect("a difficulty that is none", s.admin.worldSet(dave, "difficulty", null, "brutal", null), "value_invalid");
        expect("a game rule that is not there", s.admin.worldSet(dave, "gamerule", "doDragons", "true", null), "no_such_rule", "doDragons");
        expect("a game rule's value of the wrong kind", s.admin.worldSet(dave, "gamerule", "doDaylightCycle", "sometimes", null),
                "value_invalid");
        // an integer game rule takes only a number within its range
        expect(
                "a number beyond what the rule itself takes",
                s.admin.worldSet(dave, "gamerule", "spawnChunkRadius", "100000000", null),
                "value_invalid");
        expect("a number that is none", s.admin.worldSet(dave, "gamerule", "randomTickSpeed", "3 or so", null), "value_invalid");
        // setting a game rule to what it is now is logged with its value
        if (world != null) {
            String now = world.gameRules.stream().filter(g -> g.id.equals("doDaylightCycle")).findFirst().map(g -> g.value)
                    .orElse("true");
            expect("a game rule", s.admin.worldSet(dave, "gamerule", "doDaylightCycle", now, null), "ok");
            check("is logged", lastAudit().equals("world_set") && s.audit.last().detail.equals("doDaylightCycle = " + now));
        }

        // the dashboard is watched while wanted, and read whole
        expect("the dashboard needs the permission", s.admin.watch(alice, true), "no_permission");
        expect("watching the dashboard", s.admin.watch(dave, true), "ok");
        AdminData.Dashboard dash = s.admin.dashboard();
        check("the dashboard is filled", at(dave).watching && dash.tps > 0 && dash.tps <= 20
                && dash.memoryMax > 0 && dash.memoryUsed > 0 && !dash.dimensions.isEmpty()
                && dash.maxPlayers > 0 && dash.msptHistory.length >= 1);
        expect("and no longer", s.admin.watch(dave, false), "ok");
    }

    /* --- the one door --- */

    private void door() {
        String[] ops = { "home_set", "home_edit", "home_delete", "home_go", "back",
                "spawn_go", "spawn_set", "warp_go", "warp_set", "warp_edit", "warp_delete",
                "tpa", "tpa_accept", "tpa_deny", "tpa_cancel", "tpa_toggle",
                "rtp", "tp_cancel", "tp_position",
                "afk", "nick", "mail_send", "mail_read", "mail_delete",
                "kit_claim", "stats_hide", "open",
                "staff_chat",
                "sync", "players", "stats", "board", "card",
                "punish", "pardon", "note_add", "note_delete", "player_do",
                "broadcast",
                "admin_watch",
                "admin_players", "admin_player", "admin_roles", "role_save", "role_delete",
                "role_grant", "role_revoke", "admin_kits", "kit_save", "kit_delete", "kit_give",
                "admin_punishments", "admin_audit",
                "admin_rules", "rule_set", "rules_reload",
                "admin_world", "world_set" };
        int known = 0;
        StringBuilder unknown = new StringBuilder();
        for (String op : ops) {
            OpResult low = s.ops.run(hank, op, new class_2487());   // a player with (almost) nothing
            OpResult high = s.ops.run(erin, op, new class_2487());  // an operator of level 4
            // either may be refused; what must never happen is "unknown"
            if (low.code().equals("unknown") || high.code().equals("unknown")) {
                unknown.append(op).append(' ');
            } else {
                known++;
            }
        }
        check("every op of the contract is answered (" + unknown.toString().trim() + ")", known == ops.length);
        // the ops tried may have left a teleport pending
        s.teleports.drop(at(hank));
        s.teleports.drop(at(erin));

        expect("an op nobody knows", s.ops.run(alice, "make_coffee", new class_2487()), "unknown");
        expect("no op at all", s.ops.run(alice, null, null), "unknown");

        // a field of the wrong kind is as good as not there
        class_2487 wrong = new class_2487();
        wrong.method_10569("name", 7);
        wrong.method_10582("color", "red");
        OpResult typed = s.ops.run(dave, "home_set", wrong);
        check("a value of the wrong kind is not there: the default home is set", typed.ok() && typed.arg(0).equals("home"));

        // a place without an x is no place
        class_2487 nowhere = new class_2487();
        nowhere.method_10549("z", 4.0);
        expect("a place without an x", s.ops.run(frank, "tp_position", nowhere), "invalid");

        // a role that is not JSON, and a kit that is not a kit
        class_2487 role = new class_2487();
        role.method_10582("role", "{\"id\": \"x\", \"allow\": 5");
        expect("a role that is not JSON", s.ops.run(dave, "role_save", role), "invalid");
        class_2487 kit = new class_2487();
        kit.method_10582("kit", "[1, 2, 3]");
        expect("a kit that is not a kit", s.ops.run(dave, "kit_save", kit), "invalid");

        // a punishment of a kind that is none
        class_2487 kind = new class_2487();
        kind.method_25927("id", alice.id());
        kind.method_10582("kind", "TICKLE");
        expect("a punishment of a kind that is none", s.ops.run(carol, "punish", kind), "invalid");

        // a player is named by id or by name; a stranger's id is nobody
        class_2487 byId = new class_2487();
        byId.method_25927("id", bob.id());
        check("a player is named by id", s.ops.run(alice, "card", byId).data(PlayerCard.class) != null);
        class_2487 byName = new class_2487();
        byName.method_10582("player", "bob");
        check("or by name, whatever the case", s.ops.run(alice, "card", byName).data(PlayerCard.class) != null);
        class_2487 stranger = new class_2487();
        stranger.method_25927("id", UUID.randomUUID());
        expect("an id of nobody", s.ops.run(alice, "card", stranger), "no_such_player");

        // text beyond any limit
        class_2487 longText = new class_2487();
        longText.method_10582("player", "Bob");
        longText.method_10582("text", "x".repeat(5000));
        expect("text beyond any limit", s.ops.run(erin, "mail_send", longText), "text_invalid");

        // how often one asks is limited on the wire too
        time += 1000;
        check("one's own statistics need no id", s.ops.run(alice, "stats", new class_2487()).data(StatsLink.Snapshot.class) != null);
        expect("asked for again at once", s.ops.run(alice, "stats", new class_2487()), "too_fast");

        Session session = at(alice);
        check("a limit on how often holds, and passes", session.allow("test", 1000, time)
                && !session.allow("test", 1000, time + 500) && session.allow("test", 1000, time + 1600));

        // a result goes onto the wire as it is
        OpResult warm = OpResult.warmup(3);
        OpResult fail = OpResult.fail("cooldown", 5);
        OpResult answer = OpResult.answer("x");
        check("a result goes onto the wire as it is", warm.payload(7).ok() && warm.payload(7).request() == 7
                && warm.payload(7).code().equals("warmup") && !fail.payload(1).ok()
                && fail.payload(1).args().equals(List.of("5")) && answer.ok() && "x".equals(answer.data(String.class))
                && answer.data(Integer.class) == null);

        class_2561 words = fail.message();
        check("and into words, with English for a client without the mod",
                words.getString().contains("5") && !words.getString().startsWith("slate_server."));
    }

    /* --- records on disk --- */

    private void persistence() {
        s.store.save(s.saver);
        check("everything is written in time", s.saver.await() && !s.store.pending());

        Path players = dir.resolve("players");
        check("each player has a file named by their id, and the index, the warps and the log are there",
                Files.isRegularFile(players.resolve(alice.id() + ".json"))
                        && Files.isRegularFile(dir.resolve("names.json"))
                        && Files.isRegularFile(dir.resolve("warps.json"))
                        && Files.isRegularFile(dir.resolve("audit.jsonl")));
        // no temporary file left behind
        try (Stream<Path> files = Files.list(players)) {
            check("no temporary file is left behind", files.noneMatch(f -> f.getFileName().toString().endsWith(".tmp")));
        } catch (IOException e) {
            check("the players' folder can be listed", false);
        }

        // a restart reads it all back
        ServerService again = ServerService.scratch(server, dir, new ServerRules(), roles, kits);
        try {
            PlayerRecord a = again.store.record(alice.id());
            PlayerRecord b = again.store.record(bob.id());
            PlayerRecord g = again.store.record(gina.id());
            check("after a restart the players are known", again.store.size() == s.store.size()
                    && again.store.known(alice.id()).name.equals("Alice")
                    && alice.id().equals(again.store.idOf("alice")));
            check("their records are whole: homes, roles, history, letters",
                    a != null && b != null && g != null
                            && a.roles.size() == 1 && a.roles.get(0).role.equals("vip")
                            && a.punishments.size() == at(alice).record.punishments.size()
                            && b.homes.size() == at(bob).record.homes.size()
                            && b.home("hell") != null && NETHER.equals(b.home("hell").place.dimension)
                            && g.mail.size() == 1 && g.mail.get(0).text.equals("see you")
                            && a.kitsTaken.contains("once"));
            check("the warps and the spawn are back", again.store.warps().size() == 1
                    && again.store.warp("vault") != null && again.store.warp("vault").restricted
                    && same(again.store.spawn(), s.store.spawn()));
            check("the audit log is back, line for line",
                    again.audit.size() == s.audit.size()
                            && again.audit.last() != null
                            && again.audit.last().action.equals(lastAudit()));
            check("permissions hold from the files alone",
                    Boolean.TRUE.equals(again.perms.hasOffline(carol.id(), Nodes.MOD_MUTE.id()))
                            && !Boolean.TRUE.equals(again.perms.hasOffline(alice.id(), Nodes.RTP_USE.id())));

            // a record that is not in memory is read for whoever asks, but not one right after another
            again.clock(() -> time);
            Actor visitor = again.enter(hank.id(), "Hank", 0, place(700, 0), null).actor();
            class_2487 one = new class_2487();
            class_2487 other = new class_2487();
            one.method_25927("id", carol.id());
            other.method_25927("id", dave.id());
            check("a record that is not in memory is read for whoever asks",
                    !again.store.inMemory(carol.id())
                            && again.ops.run(visitor, "card", one).ok() && again.store.inMemory(carol.id()));
            expect("but not one after another as fast as a client can ask",
                    again.ops.run(visitor, "card", other), "too_fast");
            check("what is in memory is theirs to ask about as often as they like",
                    again.ops.run(visitor, "card", one).ok() && !again.store.inMemory(dave.id()));
            time += 100;
            check("and a moment later the next is read",
                    again.ops.run(visitor, "card", other).ok() && again.store.inMemory(dave.id()));
        } finally {
            again.saver.close();
        }

        // spoilt files are set aside, and what can be read is kept
        SlateServer.LOGGER.info("[Slate Server] selftest: three files of the test's own folder are"
                + " spoilt on purpose now; the errors about unreadable files that follow are what is"
                + " being tested");
        try {
            Files.writeString(players.resolve(bob.id() + ".json"), "{ this is not a record", StandardCharsets.UTF_8);
            Files.delete(dir.resolve("names.json"));
            Files.writeString(dir.resolve("warps.json"), "[[[", StandardCharsets.UTF_8);
            Files.writeString(dir.resolve("audit.jsonl"),
                    Files.readString(dir.resolve("audit.jsonl"), StandardCharsets.UTF_8) + "not a line\n",
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            check("the files can be spoilt for the next check", false);
            return;
        }
        ServerService mended = ServerService.scratch(server, dir, new ServerRules(), roles, kits);
        try {
            check("a missing index is made again from the players' files",
                    mended.store.size() == s.store.size() - 1 && mended.store.known(alice.id()) != null
                            && alice.id().equals(mended.store.idOf("Alice")));
            check("a file that cannot be read is set aside, not fatal",
                    Files.isRegularFile(players.resolve(bob.id() + ".json.broken"))
                            && Files.isRegularFile(dir.resolve("warps.json.broken"))
                            && mended.store.warps().isEmpty() && mended.store.record(alice.id()) != null);
            check("a line of the log that cannot be read is left out and the file kept",
                    mended.audit.size() == s.audit.size()
                            && Files.isRegularFile(dir.resolve("audit.jsonl.broken")));
            // and bob, whose own file is unreadable, starts over
            PlayerRecord fresh = mended.store.open(bob.id(), "Bob", time);
            check("and its player starts with a new record", fresh != null && fresh.homes.isEmpty()
                    && fresh.name.equals("Bob"));
            // a second spoilt copy does not overwrite the first
            check("a second copy is put beside the first, not over it",
                    Files.isRegularFile(players.resolve(bob.id() + ".json.broken.2")));
        } finally {
            mended.saver.close();
        }
    }

    /* --- in the world: the hooks and the machine, against a real player --- */

    private void inTheWorld(class_3222 player) {
        class_3218 level = player.method_51469();
        class_243 origin = player.method_19538();
        float yaw = player.method_36454();
        float pitch = player.method_36455();

        Session me = s.enter(player.method_5667(), player.method_7334().getName(), 0, null, player);
        Actor actor = me.actor();
        try {
            rules.warmupSeconds = 0;
            rules.cooldownSeconds = 0;

            // who a command belongs to
            Place start = me.place();
            Actor typed = Actor.of(player.method_5671());
            check(
                    "a command a player types is theirs",
                    typed.player() == player && typed.id().equals(player.method_5667()) && !typed.console());
            check("the console's is the console's", Actor.of(server.method_3739()).console());
            // a command block has what an operator of its level has, and outranks nobody
            Actor block = Actor.of(server.method_3739().method_9206(2));
            check("a command block's has what an operator of its level has, and stands above nobody",
                    !block.console() && block.level() == 2 && s.may(block, Nodes.MOD_MUTE)
                            && !s.may(block, Nodes.ADMIN_ROLES) && s.perms.rank(block) != Integer.MAX_VALUE
                            && !s.outranks(block, t(dave)));
            // a command that only runs as a player is not that player's, nor the console's
            Actor puppet = Actor.of(server.method_3739().method_9206(2).method_9232(player));
            check("one that only runs as a player is not that player's: nobody's roles, nobody's homes",
                    !puppet.console() && puppet.player() == null && puppet.id().equals(Actor.NOBODY)
                            && puppet.level() == 2 && s.session(puppet) == null
                            && s.travel.homeGo(puppet, null, null).code().equals("player_only"));
            check("nor the console's, whatever its level",
                    !Actor.of(server.method_3739().method_9232(player)).console());

            // --- homes, and the place carries the direction ---
            expect("a real player sets a home", s.travel.homeSet(actor, "selftest", null, null), "ok", "selftest");
            player.method_14251(level, origin.field_1352 + 3, origin.field_1351 + 12, origin.field_1350 + 3, yaw, pitch);
            Place away = me.place();

            expect("and goes back to it from somewhere else", s.travel.homeGo(actor, "selftest", null), "ok", "selftest");
            check("the game moved them there", player.method_19538().method_1025(origin) < 4.0
                    && same(me.record.back, away));
            check("looking the way they looked when the home was set",
                    Math.abs(player.method_36454() - start.yaw) < 0.5f);

            // --- the safe landing ---
            class_2818 chunk = level.method_14178().method_21730(player.method_24515().method_10263() >> 4,
                    player.method_24515().method_10260() >> 4);
            check("the chunk they stand in is in memory", chunk != null);
            if (chunk != null) {
                // a player who cannot fall keeps the height
                boolean carefree = player.method_7337() || player.method_7325()
                        || player.method_31549().field_7480 || player.method_31549().field_7479;
                Place high = new Place(start.dimension, origin.field_1352, origin.field_1351 + 5, origin.field_1350, 0, 0);
                class_243 landing = s.teleports.landing(level, chunk, high, player);
                check(
                        "a place in the air is landed below it (or kept, for somebody who cannot fall)",
                        landing != null
                                && (carefree
                                ? Math.abs(landing.field_1351 - high.y) < 0.01
                                : landing.field_1351 <= high.y));

                rules.safeLanding = false;
                class_243 exact = s.teleports.landing(level, chunk, high, player);
                check(
                        "without the rule a place is taken as it is",
                        exact != null && Math.abs(exact.field_1351 - high.y) < 0.01);
                rules.safeLanding = true;

                Place outside = new Place(start.dimension, 40_000_000, 64, 0, 0, 0);
                check("a place beyond the border is no landing", s.teleports.landing(level, chunk, outside, player) == null);
                Double surface = s.teleports.spot(level, chunk, player.method_24515().method_10263(),
                        player.method_24515().method_10260(), true);
                check(
                        "the surface of their column is found from the chunk alone",
                        surface == null || surface > level.method_31607() && surface < level.method_31600());
            }

            // --- the player's entity carries the role's prefix, and the nickname instead of the name ---
            Role shown = new Role();
            shown.id = "shown";
            shown.name = "Shown";
            shown.prefix = "Test";
            shown.color = 0x55C8E8;
            shown.priority = 90;
            shown.numbers.put(Nodes.TP_WARMUP.id(), 2);
            shown.numbers.put(Nodes.TP_COOLDOWN.id(), 0);
            shown.numbers.put(Nodes.RTP_COOLDOWN.id(), 300);
            roles.roles.add(shown);
            roles.sanitize();
            Role.Grant given = new Role.Grant();
            given.role = "shown";
            me.record.roles.add(given);
            me.record.nick = "Tester";
            s.touch(me.record);

            s.permissionsChanged(me.id);

            // --- a role's warm-up binds a real player too ---
            player.method_14251(level, origin.field_1352, origin.field_1351, origin.field_1350, yaw, pitch);
            expect("a role's warm-up binds them all the same", s.travel.homeGo(actor, "selftest", null), "warmup", "2");
            check("the teleport waits", me.pending != null);
            time += 2000;
            s.teleports.tick();
            check(
                    "and happens when its time has come",
                    me.pending == null && player.method_19538().method_1025(origin) < 4.0);

            // a random teleport asks nothing of the world until its warm-up is over
            rules.randomDimensions.clear();
            rules.randomDimensions.add(start.dimension);
            expect("a random teleport waits like any other", s.travel.random(actor, null), "warmup", "2");
            s.teleports.tick();
            check("and asks nothing of the world while it does",
                    me.pending != null && !me.pending.asked && !me.record.cooldowns.containsKey("rtp"));
            expect("given up before the search began", s.travel.cancel(actor), "ok");
            expect("it has cost nothing", s.travel.random(actor, null), "warmup", "2");
            time += 2000;
            s.teleports.tick();
            check("once the search is under way its cool-down runs",
                    me.pending != null && me.pending.asked && me.record.cooldowns.containsKey("rtp"));
            s.teleports.hurt(me);
            check("and a blow no longer ends it", me.pending != null);
            expect("giving it up now", s.travel.cancel(actor), "ok");
            // given up after the search began, its cool-down stays
            expect("is not free: the next has to wait", s.travel.random(actor, null), "cooldown", "300");
            me.record.cooldowns.remove("rtp");

            expect("the trash is theirs to open", s.people.open(actor, "trash"), "ok");
            check("the world's record of who is sent their entity is reached", Vanish.tracked(player));
            check("the game's counters are read whole", s.statistics.live(player).getLong(PLAY) > 0);

            // --- names, idle, and the game's own hooks ---
            ServerRuntime.standIn(
                    s,
                    () -> {
                        String name = player.method_5476().getString();
                        check(
                                "the game's own name of the player carries the role's prefix and the nickname (" + name + ")",
                                name.contains("[Test]") && name.contains("Tester"));
                        class_2561 tab = player.method_14206();
                        check(
                                "and so does their line of the tab list",
                                tab != null && tab.getString().contains("[Test]") && tab.getString().contains("Tester"));

                        me.afk = true;
                        class_2561 idle = player.method_14206();
                        check(
                                "which is marked while they are idle",
                                idle != null
                                        && !idle.getString().equals(tab == null ? "" : tab.getString())
                                        && idle.getString().contains("Tester"));

                        // an idle player does not hold the night up
                        check("somebody idle does not have to sleep", !Hooks.sleepers(List.of(player)).contains(player));
                        rules.afkSkipsSleep = false;
                        check("unless the rules count them", Hooks.sleepers(List.of(player)).contains(player));
                        rules.afkSkipsSleep = true;
                        me.afk = false;
                        rules.prefixInChat = false;
                        rules.prefixInTabList = false;
                        check("the prefix can be switched off, the nickname stays",
                                !player.method_5476().getString().contains("[Test]") && player.method_5476().getString().contains("Tester"));
                        rules.prefixInChat = true;
                        rules.prefixInTabList = true;

                        // held, as the game's hooks would find it
                        check("a player who is free is not held", !Hooks.held(player) && !Hooks.commandRefused(
                                player.method_5671(), "home"));
                        Punishment freeze = new Punishment();
                        freeze.kind = Punishment.Kind.FREEZE;
                        freeze.at = time;
                        me.record.punishments.add(freeze);
                        // the role denies the exemption, so the freeze binds
                        roles.get("shown").deny.add(Nodes.MOD_EXEMPT.id());
                        s.permissionsChanged(me.id);
                        check(
                                "a frozen one is, for the game's own hooks",
                                Hooks.held(player)
                                        && Hooks.commandRefused(player.method_5671(), "home")
                                        && !Hooks.commandRefused(player.method_5671(), "msg Someone hello"));
                        // a command the console runs in their name is not refused
                        check(
                                "a command run in their name by the console is not theirs to be refused",
                                !Hooks.commandRefused(server.method_3739(), "home")
                                        && !Hooks.commandRefused(server.method_3739().method_9232(player), "home"));

                        // the game's own teleport moves the place a frozen player is held at
                        me.wasFrozen = true;
                        me.frozenAt = me.place();
                        player.method_48105(
                                level,
                                origin.field_1352 + 2,
                                origin.field_1351,
                                origin.field_1350,
                                Set.of(),
                                yaw,
                                pitch);
                        check(
                                "a frozen player the game's own /tp moved is held there, not taken back",
                                me.frozenAt != null && Math.abs(me.frozenAt.x - (origin.field_1352 + 2)) < 0.01);
                        // put back as it stood
                        me.wasFrozen = false;
                        me.frozenAt = null;
                        player.method_14251(level, origin.field_1352, origin.field_1351, origin.field_1350, yaw, pitch);
                        me.record.punishments.remove(freeze);

                        // maintenance at the door: closed to those who may not pass, and some always may
                        GameProfile stranger = new GameProfile(UUID.randomUUID(), "Stranger");
                        check("the door is open", Hooks.loginRefusal(stranger) == null);
                        rules.maintenance = true;
                        check("and closed during maintenance to whoever may not pass",
                                Hooks.loginRefusal(stranger) != null
                                        && Hooks.loginRefusal(new GameProfile(carol.id(), "Carol")) == null);
                        rules.maintenanceMessage = "Back at &enoon";
                        check("with the server's own words", Hooks.loginRefusal(stranger).getString().equals("Back at noon"));
                        rules.maintenance = false;
                        rules.maintenanceMessage = "";

                        // a vanished player is left out of a list shown to nobody in particular
                        me.record.vanished = true;
                        s.touch(me.record);
                        check("a vanished player is left out of a list for nobody in particular",
                                Hooks.shown(List.of(player), null).isEmpty() && Hooks.shown(List.of(player), player).size() == 1);
                        me.record.vanished = false;
                    });
        } finally {
            s.leave(player.method_5667());
            player.method_14251(level, origin.field_1352, origin.field_1351, origin.field_1350, yaw, pitch);
        }
    }

    /* --- clean up --- */

    private void cleanUp() {
        try {
            s.saver.close();
        } catch (RuntimeException ignored) {
            // the folder is removed regardless
        }
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        } catch (IOException e) {
            SlateServer.LOGGER.warn("[Slate Server] selftest: could not remove its folder {}: {}", dir, e.toString());
        }
    }
}
