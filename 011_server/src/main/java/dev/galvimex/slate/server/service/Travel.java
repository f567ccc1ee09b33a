/*
 * Checks travel requests against the server rules and permission nodes, then resolves each one
 * into a destination. Any actual move is handed to the teleport scheduler as a Plan carrying a
 * cause, a label and either a place or a random dimension. Homes live in the player's own record.
 * Warps and a set spawn live in the shared store. After each change the owning record or the store
 * is touched, and sync is marked: "self" for a player's own data, "warps" for everyone. Arrival
 * callbacks on plans do follow-up work, such as clearing the death marker or counting warp visits.
 */
package dev.galvimex.slate.server.service;

import dev.galvimex.slate.core.perm.Perms;
import dev.galvimex.slate.server.Nodes;
import dev.galvimex.slate.server.api.ServerApi;
import dev.galvimex.slate.server.model.Home;
import dev.galvimex.slate.server.model.Place;
import dev.galvimex.slate.server.model.PlayerRecord;
import dev.galvimex.slate.server.model.ServerRules;
import dev.galvimex.slate.server.model.Warp;

import java.util.Locale;
import java.util.regex.Pattern;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3218;
import net.minecraft.class_5250;

import org.jetbrains.annotations.Nullable;

/**
 * Places and travel: homes, server warps, spawn, back, coordinates, random
 * teleports, and death markers. Every step that actually *moves* a player
 * belongs to {@link Teleports}, this class decides what they may do and
 * where they go.
 */
public final class Travel {

    /**
     * Cap on the number of server warps. warpSet checks it only when creating a new warp, so
     * moving or editing an existing warp still works at the cap. Hitting the cap fails with the
     * generic "invalid" code.
     */
    static final int MAX_WARPS = 512;
    /** Najdlhší prijatý názov ikony. */
    static final int ICON_MAX = 64;
    /**
     * Accepts one of two forms. The first is an upper-case token of 1 to 48 characters from A-Z,
     * digits and underscore. The second is a lower-case namespace:path pair, with a namespace of
     * up to 32 characters and a path of up to 48. The second form can reach 32 + 1 + 48 = 81
     * characters, so the ICON_MAX check in icon() is what actually limits it to 64.
     */
    private static final Pattern ICON = Pattern.compile("[A-Z0-9_]{1,48}|[a-z0-9_.-]{1,32}:[a-z0-9_./-]{1,48}");

    /**
     * Single source of rules, permissions, sessions, store, sync, audit and the teleport
     * scheduler; this class keeps no state of its own.
     */
    private final ServerService service;

    Travel(ServerService service) {
        this.service = service;
    }

    /**
     * Očistí názov ikony; čo nezodpovedá vzoru, sa zmení na prázdny reťazec
     * (bez ikony).
     */
    static String icon(@Nullable String raw) {
        // Trimming happens before both the length check and the pattern check. For example, "
        // STONE " becomes "STONE", while "Stone" matches neither form and yields "".
        if (raw == null) return "";
        String icon = raw.trim();
        return icon.length() <= ICON_MAX && ICON.matcher(icon).matches() ? icon : "";
    }

    // ── Domovy ──────────────────────────────────

    public OpResult homeSet(Actor actor, @Nullable String rawName, @Nullable String icon, @Nullable Integer color) {
        ServerRules rules = service.rules();
        if (!rules.homes) return OpResult.fail("disabled");
        if (!service.may(actor, Nodes.HOME_SET)) return OpResult.fail("no_permission");
        Session session = service.session(actor);
        Place here = session == null ? null : session.place();
        if (here == null) return OpResult.fail("player_only");
        // A missing or blank name defaults to "home", the same name pick() prefers. A null from
        // Text.name means the name was rejected.
        String name = Text.name(rawName != null && !rawName.isBlank() ? rawName : "home");
        if (name == null) return OpResult.fail("name_invalid");
        // Holders of TP_ANYWHERE may still set homes in dimensions closed to homes.
        if (rules.noHomeDimensions.contains(here.dimension) && !service.may(actor, Nodes.TP_ANYWHERE))
            return OpResult.fail("dimension_closed");
        PlayerRecord rec = session.record;
        // An existing home of that name is overwritten in place with the new position, and its
        // createdAt is kept. So the limit is only checked when a new entry would be added.
        Home home = rec.home(name);
        if (home == null) {
            int max = service.limit(actor, Nodes.HOMES_MAX, rules.maxHomes);
            // With a limit of 3 and 3 homes, creating a fourth fails with home_limit and 3 as the
            // argument. Re-setting one of the existing three still succeeds.
            if (rec.homes.size() >= max) return OpResult.fail("home_limit", max);
            home = new Home();
            home.name = name;
            home.createdAt = service.now();
            rec.homes.add(home);
        }
        home.place = here;
        if (icon != null) home.icon = icon(icon);
        // Only the low 24 bits are kept. For example, -1 becomes 0xffffff, and any top byte is
        // dropped.
        if (color != null) home.color = color.intValue() & 0xffffff;
        service.touch(rec);
        service.sync.mark(rec.id, "self");
        return OpResult.ok(home.name);
    }

    public OpResult homeEdit(Actor actor, String name, @Nullable String rename, @Nullable String icon, @Nullable Integer color) {
        if (!service.rules().homes) return OpResult.fail("disabled");
        if (!service.may(actor, Nodes.HOME_SET)) return OpResult.fail("no_permission");
        Session session = service.session(actor);
        // Unlike homeSet, editing needs a session but not a current position.
        if (session == null) return OpResult.fail("player_only");
        PlayerRecord rec = session.record;
        Home home = name == null ? null : rec.home(name);
        // A null name also ends up here. The name in the error is clipped by Text.line to 24
        // characters.
        if (home == null) return OpResult.fail("no_such_home", Text.line(name, 24));
        // Renaming to the exact current name does nothing. The taken check compares by identity,
        // so a name that normalises back to this same home is not reported as taken.
        if (rename != null && !rename.equals(home.name)) {
            String to = Text.name(rename);
            if (to == null) return OpResult.fail("name_invalid");
            Home other = rec.home(to);
            if (other != null && other != home) return OpResult.fail("name_taken");
            home.name = to;
        }
        if (icon != null) home.icon = icon(icon);
        if (color != null) home.color = color.intValue() & 0xffffff;
        service.touch(rec);
        service.sync.mark(rec.id, "self");
        return OpResult.ok(home.name);
    }

    public OpResult homeDelete(Actor actor, String name, @Nullable ServerService.Target owner) {
        if (!service.rules().homes) return OpResult.fail("disabled");
        // "Others" is decided by id. Passing yourself as owner therefore follows the own-home path
        // and only needs HOME_SET.
        boolean others = owner != null && !owner.id().equals(actor.id());
        if (!service.may(actor, others ? Nodes.HOME_OTHERS : Nodes.HOME_SET))
            return OpResult.fail("no_permission");
        PlayerRecord rec;
        if (others) {
            // Targets resolved by nickname get whatever service.nicknamed returns, and nothing is
            // deleted.
            if (owner.byNickname()) return service.nicknamed(owner);
            // Deleting another player's home also requires outranking them. Only those deletions
            // are audited; deleting your own home is not.
            if (!service.outranks(actor, owner)) return OpResult.fail("outranked", owner.name());
            rec = owner.record();
        } else {
            Session session = service.session(actor);
            if (session == null) return OpResult.fail("player_only");
            rec = session.record;
        }
        Home home = name == null ? null : rec.home(name);
        if (home == null) return OpResult.fail("no_such_home", Text.line(name, 24));
        rec.homes.remove(home);
        service.touch(rec);
        service.sync.mark(rec.id, "self");
        if (others) service.audit(actor, "home_delete", owner.id(), owner.name(), home.name);
        return OpResult.ok(home.name);
    }

    public OpResult homeGo(Actor actor, @Nullable String name, @Nullable ServerService.Target owner) {
        if (!service.rules().homes) return OpResult.fail("disabled");
        boolean others = owner != null && !owner.id().equals(actor.id());
        if (!service.may(actor, others ? Nodes.HOME_OTHERS : Nodes.HOME_USE))
            return OpResult.fail("no_permission");
        // A session is required even for another player's home, because the actor is the one being
        // moved.
        Session session = service.session(actor);
        if (session == null) return OpResult.fail("player_only");
        PlayerRecord rec = others ? owner.record() : session.record;
        Home home = pick(rec, name);
        if (home == null)
            return OpResult.fail("no_such_home", name == null || name.isBlank() ? "home" : Text.line(name, 24));
        OpResult result = service.teleports.begin(session, new Teleports.Plan(
                ServerApi.Cause.HOME, "home:" + home.name, home.place.copy()));
        if (result.ok() && others)
            service.audit(actor, "home_go", owner.id(), owner.name(), home.name);
        // A success without arguments is replaced by ok(home name). A success with arguments, and
        // any failure, is passed through unchanged.
        return result.ok() && result.args().isEmpty() ? OpResult.ok(home.name) : result;
    }

    public OpResult homes(Actor actor, @Nullable ServerService.Target owner) {
        if (!service.rules().homes) return OpResult.fail("disabled");
        boolean others = owner != null && !owner.id().equals(actor.id());
        // Listing your own homes needs no permission node, only that homes are enabled. Listing
        // another player's homes needs HOME_OTHERS.
        if (others && !service.may(actor, Nodes.HOME_OTHERS)) return OpResult.fail("no_permission");
        PlayerRecord rec;
        if (others) rec = owner.record();
        else {
            Session session = service.session(actor);
            if (session == null) return OpResult.fail("player_only");
            rec = session.record;
        }
        Home[] out = new Home[rec.homes.size()];
        // Each home goes through Sync.copy into an array in the record's list order.
        for (int i = 0; i < out.length; i++) out[i] = Sync.copy(rec.homes.get(i));
        return OpResult.answer(out);
    }

    /** Bez názvu sa berie domov <code>home</code>, ak existuje, inak jediný domov hráča. */
    @Nullable
    static Home pick(PlayerRecord rec, @Nullable String name) {
        // An explicit name is trimmed before lookup. Without a name: homes "base" and "home" give
        // "home"; only "base" gives "base"; "base" and "farm" give null, which homeGo reports as
        // no_such_home.
        if (name != null && !name.isBlank()) return rec.home(name.trim());
        Home standard = rec.home("home");
        if (standard != null) return standard;
        return rec.homes.size() == 1 ? rec.homes.get(0) : null;
    }

    // ── Back ────────────────────────────────────

    public OpResult back(Actor actor) {
        ServerRules rules = service.rules();
        if (!rules.back) return OpResult.fail("disabled");
        if (!service.may(actor, Nodes.BACK_USE)) return OpResult.fail("no_permission");
        Session session = service.session(actor);
        if (session == null) return OpResult.fail("player_only");
        PlayerRecord rec = session.record;
        // rec.back may be set by died(). backIsDeath tells whether it points at a death place.
        if (rec.back == null) return OpResult.fail("no_back");
        boolean death = rec.backIsDeath;
        // When backToDeath is off, a death-place back is reported as no_back as if none existed.
        // When it is on, BACK_DEATH is needed in addition to BACK_USE.
        if (death && !rules.backToDeath) return OpResult.fail("no_back");
        if (death && !service.may(actor, Nodes.BACK_DEATH)) return OpResult.fail("no_permission");
        Teleports.Plan plan = new Teleports.Plan(ServerApi.Cause.BACK, "back", rec.back.copy());
        // The death marker and its time are cleared from the plan's arrival callback rather than
        // right away. rec.back itself is left as it is.
        if (death) plan.arrived = () -> {
            // Po návrate na miesto smrti sa značka smrti zmaže.
            rec.death = null;
            rec.deathAt = 0;
            service.touch(rec);
        };
        return service.teleports.begin(session, plan);
    }

    // ── Spawn ───────────────────────────────────

    /**
     * Nastavený spawn má prednosť; inak sa berie spawn overworldu.
     */
    Place spawn() {
        // A spawn saved in the store wins. Otherwise a Place is built from the overworld spawn
        // block and centred on it by adding 0.5 to x and z. For example, block 10, 64, -3 gives
        // 10.5, 64, -2.5. Yaw is the overworld's stored angle and pitch is 0.
        Place set = service.store.spawn();
        if (set != null) return set;
        class_3218 overworld = service.server.method_30002();
        class_2338 pos = overworld.method_43126();
        return new Place(class_1937.field_25179.method_29177().toString(),
                pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5, overworld.method_43127(), 0);
    }

    public OpResult spawnGo(Actor actor) {
        if (!service.rules().spawn) return OpResult.fail("disabled");
        if (!service.may(actor, Nodes.SPAWN_USE)) return OpResult.fail("no_permission");
        Session session = service.session(actor);
        if (session == null) return OpResult.fail("player_only");
        // A fresh copy of spawn() is used for every teleport.
        return service.teleports.begin(session, new Teleports.Plan(
                ServerApi.Cause.SPAWN, "spawn", spawn().copy()));
    }

    public OpResult spawnSet(Actor actor) {
        if (!service.rules().spawn) return OpResult.fail("disabled");
        if (!service.may(actor, Nodes.SPAWN_SET)) return OpResult.fail("no_permission");
        Session session = service.session(actor);
        Place here = session == null ? null : session.place();
        if (here == null) return OpResult.fail("player_only");
        // The stored spawn is always saved. The level's own spawn is also moved only on a live
        // server, and only when the player stands in the overworld, since the stored Place may be
        // in any dimension.
        service.store.spawn(here);
        if (service.live && session.player != null
                && session.player.method_37908().method_27983() == class_1937.field_25179)
            service.server.method_30002().method_8554(session.player.method_24515(), here.yaw);
        // A spawn change is synced on the same "warps" channel as warps.
        service.sync.markAll("warps");
        service.audit(actor, "spawn_set", null, "", describe(here));
        return OpResult.ok(describe(here));
    }

    static String describe(Place place) {
        // Block coordinates followed by the dimension, for example "10 64 -3 (<dimension>)". Used
        // both as the audit detail and as the result.
        return place.blockX() + " " + place.blockY() + " " + place.blockZ() + " (" + place.dimension + ")";
    }

    // ── Warpy ───────────────────────────────────

    public OpResult warpGo(Actor actor, String name) {
        if (!service.rules().warps) return OpResult.fail("disabled");
        if (!service.may(actor, Nodes.WARP_USE)) return OpResult.fail("no_permission");
        Session session = service.session(actor);
        if (session == null) return OpResult.fail("player_only");
        Warp warp = service.store.warp(name);
        // Obmedzený warp sa neoprávneným tvári ako neexistujúci;
        // správcovia warpov ho použiť môžu.
        if (warp == null || (warp.restricted && !service.mayNamed(actor, warp.node())
                && !service.may(actor, Nodes.WARP_SET)))
            return OpResult.fail("no_such_warp", Text.line(name, 24));
        // The label "warp:<name>" identifies the plan, the same way homes use "home:<name>".
        Teleports.Plan plan = new Teleports.Plan(ServerApi.Cause.WARP, "warp:" + warp.name, warp.place.copy());
        // Visits are counted only on arrival. Only the store is touched here; no sync mark is
        // issued.
        plan.arrived = () -> {
            warp.visits++;
            service.store.touchWarps();
        };
        OpResult result = service.teleports.begin(session, plan);
        // As in homeGo, a plain success is turned into ok(warp name).
        return result.ok() && result.args().isEmpty() ? OpResult.ok(warp.name) : result;
    }

    /** Vytvorí warp na mieste hráča alebo ho tam presunie; ostatné údaje mení aj {@link #warpEdit}. */
    public OpResult warpSet(Actor actor, String rawName, @Nullable String icon, @Nullable Integer color,
                            @Nullable String description, @Nullable Boolean restricted) {
        if (!service.rules().warps) return OpResult.fail("disabled");
        if (!service.may(actor, Nodes.WARP_SET)) return OpResult.fail("no_permission");
        Session session = service.session(actor);
        Place here = session == null ? null : session.place();
        if (here == null) return OpResult.fail("player_only");
        // Unlike homes, warps have no default name, so a rejected name fails as name_invalid.
        String name = Text.name(rawName);
        if (name == null) return OpResult.fail("name_invalid");
        Warp warp = service.store.warp(name);
        if (warp == null) {
            // Counts every stored warp, restricted ones included.
            if (service.store.warps().size() >= MAX_WARPS) return OpResult.fail("invalid");
            warp = new Warp();
            warp.name = name;
            // When the console creates a warp, the creator id is recorded as Actor.NOBODY, but the
            // console's name is kept.
            warp.createdBy = actor.console() ? Actor.NOBODY : actor.id();
            warp.createdByName = actor.name();
            warp.createdAt = service.now();
            service.store.addWarp(warp);
        }
        // An existing warp keeps its creator and creation time and is only moved. A new warp is
        // added to the store before its place and other fields are filled.
        warp.place = here;
        apply(warp, icon, color, description, restricted);
        service.store.touchWarps();
        service.sync.markAll("warps");
        service.audit(actor, "warp_set", null, "", warp.name);
        return OpResult.ok(warp.name);
    }

    public OpResult warpEdit(Actor actor, String name, @Nullable String rename, @Nullable String icon,
                             @Nullable Integer color, @Nullable String description, @Nullable Boolean restricted) {
        // Needs no session, so the console can edit warps. This method never changes a warp's
        // position.
        if (!service.rules().warps) return OpResult.fail("disabled");
        if (!service.may(actor, Nodes.WARP_SET)) return OpResult.fail("no_permission");
        Warp warp = service.store.warp(name);
        if (warp == null) return OpResult.fail("no_such_warp", Text.line(name, 24));
        // Same rename rule as homeEdit: an unchanged name is skipped, and a conflict is found by
        // identity.
        if (rename != null && !rename.equals(warp.name)) {
            String to = Text.name(rename);
            if (to == null) return OpResult.fail("name_invalid");
            Warp other = service.store.warp(to);
            if (other != null && other != warp) return OpResult.fail("name_taken");
            warp.name = to;
        }
        apply(warp, icon, color, description, restricted);
        service.store.touchWarps();
        service.sync.markAll("warps");
        // Edits are audited under the same "warp_set" action as creation.
        service.audit(actor, "warp_set", null, "", warp.name);
        return OpResult.ok(warp.name);
    }

    private void apply(Warp warp, @Nullable String icon, @Nullable Integer color,
                       @Nullable String description, @Nullable Boolean restricted) {
        if (icon != null) warp.icon = icon(icon); // prázdny reťazec ikonu odstráni
        if (color != null) warp.color = color.intValue() & 0xffffff;
        // Descriptions are clipped by Text.line to 120 characters.
        if (description != null) warp.description = Text.line(description, 120);
        if (restricted != null) warp.restricted = restricted;
        // Uzol obmedzeného warpu sa ohlási len na bežiacom serveri.
        if (warp.restricted && service.live) Perms.declare(warp.node(), 2);
    }

    public OpResult warpDelete(Actor actor, String name) {
        if (!service.rules().warps) return OpResult.fail("disabled");
        if (!service.may(actor, Nodes.WARP_SET)) return OpResult.fail("no_permission");
        Warp warp = service.store.warp(name);
        if (warp == null) return OpResult.fail("no_such_warp", Text.line(name, 24));
        // Deletion takes effect at once. The audit entry keeps the deleted warp's name.
        service.store.removeWarp(warp);
        service.sync.markAll("warps");
        service.audit(actor, "warp_delete", null, "", warp.name);
        return OpResult.ok(warp.name);
    }

    // ── Súradnice a náhodka ─────────────────────

    public OpResult position(Actor actor, double x, @Nullable Double y, double z, @Nullable String dimension) {
        if (!service.may(actor, Nodes.TP_POSITION)) return OpResult.fail("no_permission");
        Session session = service.session(actor);
        Place here = session == null ? null : session.place();
        if (here == null) return OpResult.fail("player_only");
        // NaN/nekonečno by prešli každým porovnaním z oboch smerov.
        if (!Double.isFinite(x) || !Double.isFinite(z)
                || Math.abs(x) > 2.9999984E7
                || Math.abs(z) > 2.9999984E7)
            return OpResult.fail("invalid");
        // Height is optional. When given, it must be finite and within ±4096. When it is missing,
        // the place gets y 0.0 and plan.surface is set.
        if (y != null && (!Double.isFinite(y) || Math.abs(y) > 4096)) return OpResult.fail("invalid");
        // The dimension defaults to the current one. Otherwise it is trimmed and lower-cased, so "
        // Minecraft:The_Nether " becomes "minecraft:the_nether".
        String dim = dimension == null || dimension.isBlank()
                ? here.dimension : dimension.trim().toLowerCase(Locale.ROOT);
        // Bez entity hráča sa dimenzia tu neoveruje.
        if (session.player != null && service.teleports.level(dim) == null)
            return OpResult.fail("invalid");
        Teleports.Plan plan = new Teleports.Plan(ServerApi.Cause.POSITION, "position",
                new Place(dim, x, y == null ? 0.0 : y, z, here.yaw, here.pitch));
        plan.surface = y == null; // bez výšky sa cieľ hľadá na povrchu
        return service.teleports.begin(session, plan);
    }

    public OpResult random(Actor actor, @Nullable String dimension) {
        ServerRules rules = service.rules();
        if (!rules.randomTeleport) return OpResult.fail("disabled");
        if (!service.may(actor, Nodes.RTP_USE)) return OpResult.fail("no_permission");
        Session session = service.session(actor);
        Place here = session == null ? null : session.place();
        if (here == null) return OpResult.fail("player_only");
        // Bez parametra sa berie aktuálna dimenzia, ak je povolená, inak prvá povolená.
        String dim = dimension == null || dimension.isBlank()
                ? null : dimension.trim().toLowerCase(Locale.ROOT);
        // Take an allowed list [a, b]. A player in b with no argument goes to b, and a player in c
        // goes to a. An empty list gives null, which fails as dimension_closed. An explicit
        // dimension must itself be on the list.
        if (dim == null) dim = rules.randomDimensions.contains(here.dimension) ? here.dimension
                : rules.randomDimensions.isEmpty() ? null : rules.randomDimensions.get(0);
        if (dim == null || !rules.randomDimensions.contains(dim))
            return OpResult.fail("dimension_closed");
        // The plan has no place; only the chosen dimension is passed along in randomDimension.
        Teleports.Plan plan = new Teleports.Plan(ServerApi.Cause.RANDOM, "rtp", null);
        plan.randomDimension = dim;
        return service.teleports.begin(session, plan);
    }

    public OpResult cancel(Actor actor) {
        // Cancelling needs only a session; no rule or permission is checked.
        Session session = service.session(actor);
        if (session == null) return OpResult.fail("player_only");
        return service.teleports.cancel(session);
    }

    // ── Smrť ────────────────────────────────────

    /**
     * Zapamätá miesto smrti, prípadne ho nastaví ako cieľ /back, a pošle
     * hráčovi upozornenie.
     */
    void died(Session session) {
        ServerRules rules = service.rules();
        Place here = session.place();
        // Without a place, nothing is recorded and no notice is sent.
        if (here == null) return;
        PlayerRecord rec = session.record;
        // Rozbehnutý teleport smrťou prepadá.
        service.teleports.drop(session);
        rec.death = here;
        rec.deathAt = service.now();
        // /back is pointed at the death place only when both back and backToDeath are on.
        // Otherwise the previous back target stays.
        boolean back = rules.back && rules.backToDeath;
        if (back) {
            // Stored as a copy, separate from rec.death. back() later clears death but leaves back
            // in place.
            rec.back = here.copy();
            rec.backIsDeath = true;
        }
        service.touch(rec);
        service.sync.mark(rec.id, "self");
        // The death is recorded and synced even when the death-place notice is turned off.
        if (!rules.deathPlace) return;
        class_5250 line = Msg.tr("slate_server.chat.death_place",
                here.blockX(), here.blockY(), here.blockZ());
        // The /back button is shown only when back() would accept it: back was just set here, and
        // the player holds both BACK_USE and BACK_DEATH.
        if (back && service.may(session.actor(), Nodes.BACK_USE) && service.may(session.actor(), Nodes.BACK_DEATH))
            line.method_27693(" ").method_10852(button("slate_server.chat.button.back", "/back"));
        // notice receives a key, a colour value, the chat line, and the raw block coordinates with
        // the dimension.
        service.notice(session, "death_place", 15026253, line,
                here.blockX(), here.blockY(), here.blockZ(), here.dimension);
    }

    /** Klikateľné tlačidlo „[text]“, ktoré spustí príkaz; pri prejdení myšou ukáže príkaz. */
    static class_5250 button(String key, String command) {
        // Builds "[" + the translated key + "]". One style on the whole component then sets the
        // colour, the click that runs the command, and a hover text showing the command.
        return class_2561.method_43470("[")
                .method_10852(Msg.tr(key)).method_27693("]")
                .method_27694(style -> style.method_36139(5621992)
                        .method_10958(new class_2558(class_2558.class_2559.field_11750, command))
                        .method_10949(new class_2568(class_2568.class_5247.field_24342,
                                class_2561.method_43470(command))));
    }
}
