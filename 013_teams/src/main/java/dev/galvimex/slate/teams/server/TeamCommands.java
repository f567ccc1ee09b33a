/*
 * Builds the player-facing /team command tree, the /tc chat shortcut and the operator-only
 * /slateteams tools, and registers them on a brigadier dispatcher. The game's existing "team" node
 * is moved into a private dispatcher. Its subcommands are re-attached under ours behind the
 * operator check, and the original node is then pulled out of the root by reflection so our tree
 * can take its place. Most executors go through act. It fetches the TeamService, turns the command
 * source into an Actor, runs one service operation, flushes the service's sync and turns the
 * OpResult into an error or a localized success line. Irreversible steps first go through ask,
 * which prints a clickable "confirm" form of the typed command. Suggestion providers read live
 * team state on each keystroke and fall back to no suggestions when that read throws.
 */
package dev.galvimex.slate.teams.server;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import dev.galvimex.slate.teams.SlateTeams;
import dev.galvimex.slate.teams.model.InviteView;
import dev.galvimex.slate.teams.model.LandRules;
import dev.galvimex.slate.teams.model.Permission;
import dev.galvimex.slate.teams.model.Privacy;
import dev.galvimex.slate.teams.model.Rank;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.model.TeamSummary;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.class_124;
import net.minecraft.class_1767;
import net.minecraft.class_1923;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_268;
import net.minecraft.class_3222;
import net.minecraft.class_5250;

import org.jetbrains.annotations.Nullable;

/**
 * Commands: {@code /team ...} (alias {@code /slateteams team ...}) and the
 * {@code /tc} team-chat shortcut.
 */
public final class TeamCommands {

    /**
     * Shared requirement for the operator-only nodes: reload, selftest, admin, land and expiry,
     * and every game subcommand re-attached through operatorsOnly. The list and join executors and
     * the JOINABLE suggestions repeat the same method_9259(2) test inline instead of using this
     * predicate.
     */
    private static final Predicate<class_2168> OPERATOR =
        s -> s.method_9259(2);

    /**
     * Expects the game's own "team" literal to be registered already; otherwise vanilla is null,
     * no private dispatcher is made and none of the game's subcommands are carried over. The order
     * matters: the game node is captured before detach removes it, our tree is fully built before
     * it is registered, and the alias redirect needs the node that register returns.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // The game's own /team keeps working from a private dispatcher, so
        // join can still hand scoreboard teams over to it.
        CommandNode<class_2168> vanilla = dispatcher.getRoot().getChild("team");
        // The same node object, not a copy, is hung under the private root, so game.execute("team
        // join ...") still reaches the game's own join executor after our tree replaces it on the
        // real root.
        CommandDispatcher<class_2168> game =
            vanilla == null ? null : new CommandDispatcher<>();
        if (game != null) game.getRoot().addChild(vanilla);

        // All subcommands are collected on this builder first. Brigadier merges a registered
        // literal into an existing child of the same name, so registering early would graft ours
        // onto the game's node.
        var team = class_2170.method_9247("team");
        ours(team, game, vanilla);
        // The game's other /team subcommands stay available to operators
        // only. For `list` and `leave`, which we have too, only their
        // arguments are carried over, again for operators.
        if (vanilla != null) {
            // The game's children are walked after ours has already added its own literals, so
            // ours are the ones in place when names collide.
            for (CommandNode<class_2168> child : vanilla.getChildren()) {
                String name = child.getName();
                if (name.equals("join")) continue; // ours handles join
                // Brigadier's addChild merges a same-named literal into the existing one: it keeps
                // the existing executor when the incoming node has none and adds the incoming
                // children. Our list and leave executors therefore stay open to everyone, while
                // the game's arguments after them pick up the operator check.
                if (name.equals("list") || name.equals("leave")) {
                    var shared = class_2170.method_9247(name);
                    for (CommandNode<class_2168> below : child.getChildren()) {
                        shared.then(operatorsOnly(below));
                    }
                    team.then(shared);
                    continue;
                }
                // Every remaining game subcommand is copied with the operator requirement ANDed
                // onto its own, so it stays reachable only by operators.
                team.then(operatorsOnly(child));
            }
            // While the game's node stays in the tree, ours would merge into
            // it and keep its operator requirement.
            if (!detach(dispatcher.getRoot(), "team")) {
                SlateTeams.LOGGER.warn("[Slate Teams] the game's /team could not be opened"
                        + " to players; they can use /slateteams team instead");
            }
        }
        // register returns the node built from our builder, not whatever it merged into. The
        // /slateteams team redirect therefore reaches our tree even when detach failed and the
        // root still holds the game's node.
        LiteralCommandNode<class_2168> node = dispatcher.register(team);

        // Same operation as /team chat. The success function returns null, so act echoes nothing
        // back to the sender.
        dispatcher.register(class_2170.method_9247("tc")
            .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                .executes(c -> act(c,
                    (s, who) -> s.chat(who, StringArgumentType.getString(c, "message")),
                    r -> null))));

        // /slateteams: the /team alias, the team list and the operator tools.
        dispatcher.register(class_2170.method_9247("slateteams")
            .then(class_2170.method_9247("team").redirect(node))
            .then(class_2170.method_9247("list").executes(c -> list(c.getSource())))
            .then(class_2170.method_9247("reload").requires(OPERATOR)
                .executes(c -> reload(c.getSource())))
            .then(class_2170.method_9247("selftest").requires(OPERATOR)
                .executes(c -> selfTest(c.getSource())))
            .then(admin())
            .then(land())
            .then(expiry()));
    }

    // ---------------------------------------------------------- ours

    /** The player-facing /team subcommands. */
    private static void ours(
        LiteralArgumentBuilder<class_2168> team,
        @Nullable CommandDispatcher<class_2168> game,
        @Nullable CommandNode<class_2168> vanilla
    ) {
        // Bare /team. When the service is not running it falls through to hint, which copes with a
        // null service itself. A player with only personal land, and no team, also gets the hint.
        team.executes(c -> {
            class_2168 src = c.getSource();
            TeamService s = service();
            // With a team, show its info; otherwise the hint.
            if (s != null && s.teamOf(actor(src).id()) != null) {
                return info(src, null);
            }
            return hint(src);
        });

        team.then(class_2170.method_9247("create")
            .then(class_2170.method_9244("name", StringArgumentType.greedyString()).executes(c -> {
                // How much personal land the new team takes over, counted
                // before it is created.
                int[] land = {0};
                // The personal team's chunk count is read before s.create runs, because creating
                // the team takes that land over. The one-element array carries it out of the
                // lambda. For example, with 3 personal chunks the message is created_land with 3;
                // with none, or no personal team, it is plain created.
                return act(c, (s, who) -> {
                    TeamData own = s.personalOf(who.id());
                    // A missing personal team counts as zero, so the message chooses the created
                    // variant.
                    land[0] = own == null ? 0 : s.claims.count(own.id);
                    return s.create(who, text(c, "name"), "", null);
                }, r -> land[0] > 0
                    ? say("created_land", teamName((String) r.args().get(0)), land[0])
                    : say("created", teamName((String) r.args().get(0))));
            })));
        // The bare form only asks, and needs Permission.OWN; the confirm form does the work. A
        // result carrying more than one argument (see gaveUp) prints no success line.
        team.then(class_2170.method_9247("disband")
            .executes(c -> ask(c, Permission.OWN, "disband"))
            .then(class_2170.method_9247("confirm").executes(c -> act(c,
                (s, who) -> s.disband(who),
                r -> gaveUp(r) ? null : say("disbanded", r.args().get(0))))));
        // Someone holding personal land is asked to confirm before leaving.
        team.then(class_2170.method_9247("leave")
            .executes(c -> ownLand(c)
                ? ask(c, null, "leave")
                : act(c, (s, who) -> s.leave(who),
                    r -> gaveUp(r) ? null : say("left", r.args().get(0))))
            .then(class_2170.method_9247("confirm").executes(c -> act(c,
                (s, who) -> s.leave(who),
                r -> gaveUp(r) ? null : say("left", r.args().get(0))))));

        // The invite lifetime shown in the message is read from the service config again; act has
        // already checked that the service exists.
        team.then(class_2170.method_9247("invite")
            .then(class_2170.method_9244("player", StringArgumentType.word()).suggests(INVITABLE)
                .executes(c -> act(c,
                    (s, who) -> s.invite(who, null, text(c, "player")),
                    r -> say("invited", r.args().get(0), service().cfg().inviteMinutes)))));
        // The typed name is resolved to a UUID among this team's open invites, case-insensitively.
        // No match passes null to cancelInvite, which decides the error. The success line echoes
        // the typed name rather than a result argument.
        team.then(class_2170.method_9247("uninvite")
            .then(class_2170.method_9244("player", StringArgumentType.word()).suggests(INVITED)
                .executes(c -> act(c,
                    (s, who) -> s.cancelInvite(who, invitedId(s, who, text(c, "player"))),
                    r -> say("uninvited", text(c, "player"))))));
        // The bare form lets answer pick the only open invite. Naming the team is needed once
        // there are several.
        team.then(class_2170.method_9247("accept")
            .executes(c -> answer(c, null, true))
            .then(class_2170.method_9244("team", StringArgumentType.greedyString()).suggests(INVITERS)
                .executes(c -> answer(c, text(c, "team"), true))));
        team.then(class_2170.method_9247("decline")
            .executes(c -> answer(c, null, false))
            .then(class_2170.method_9244("team", StringArgumentType.greedyString()).suggests(INVITERS)
                .executes(c -> answer(c, text(c, "team"), false))));
        // The private game dispatcher is passed along so join can hand operator and console cases
        // to the game's join.
        team.then(class_2170.method_9247("join")
            .then(class_2170.method_9244("team", StringArgumentType.greedyString()).suggests(JOINABLE)
                .executes(c -> join(c, game))));
        // teamId returns null for an unknown name or tag, and cancelRequest receives that null.
        team.then(class_2170.method_9247("cancel")
            .then(class_2170.method_9244("team", StringArgumentType.greedyString()).suggests(ASKED)
                .executes(c -> act(c,
                    (s, who) -> s.cancelRequest(who, teamId(s, text(c, "team"))),
                    r -> say("request_cancelled", r.args().get(0))))));
        team.then(class_2170.method_9247("requests").executes(c -> requests(c.getSource())));
        // admit and deny resolve the player among this team's pending join requests by name,
        // case-insensitively. An unknown name becomes a null id for the service to reject.
        team.then(class_2170.method_9247("admit")
            .then(class_2170.method_9244("player", StringArgumentType.word()).suggests(ASKING)
                .executes(c -> act(c,
                    (s, who) -> s.acceptRequest(who, askingId(s, who, text(c, "player"))),
                    r -> say("admitted", r.args().get(0))))));
        team.then(class_2170.method_9247("deny")
            .then(class_2170.method_9244("player", StringArgumentType.word()).suggests(ASKING)
                .executes(c -> act(c,
                    (s, who) -> s.denyRequest(who, askingId(s, who, text(c, "player"))),
                    r -> say("denied", text(c, "player"))))));

        // kick, promote, demote and transfer resolve members only within the actor's own team,
        // through memberId.
        team.then(class_2170.method_9247("kick")
            .then(class_2170.method_9244("member", StringArgumentType.word()).suggests(MEMBERS)
                .executes(c -> act(c,
                    (s, who) -> s.kick(who, memberId(s, who, text(c, "member"))),
                    r -> say("kicked", r.args().get(0))))));
        // For promote and demote, result argument 0 is the member's name and argument 1 is a rank
        // key, translated through rank() into slate_teams.rank.<key>.
        team.then(class_2170.method_9247("promote")
            .then(class_2170.method_9244("member", StringArgumentType.word()).suggests(MEMBERS)
                .executes(c -> act(c,
                    (s, who) -> s.promote(who, memberId(s, who, text(c, "member"))),
                    r -> say("ranked", r.args().get(0), rank((String) r.args().get(1)))))));
        team.then(class_2170.method_9247("demote")
            .then(class_2170.method_9244("member", StringArgumentType.word()).suggests(MEMBERS)
                .executes(c -> act(c,
                    (s, who) -> s.demote(who, memberId(s, who, text(c, "member"))),
                    r -> say("ranked", r.args().get(0), rank((String) r.args().get(1)))))));
        // `/team transfer <member>` asks first; `/team transfer <member>
        // confirm` hands the team over.
        team.then(class_2170.method_9247("transfer")
            .then(class_2170.method_9244("member", StringArgumentType.word()).suggests(MEMBERS)
                .executes(c -> ask(c, Permission.OWN, "transfer"))
                .then(class_2170.method_9247("confirm").executes(c -> act(c,
                    (s, who) -> s.transfer(who, memberId(s, who, text(c, "member"))),
                    r -> say("transferred", r.args().get(0)))))));

        // ally and unally accept a team name or tag through teamId. The two suggestion sets
        // differ: OTHER_TEAMS for ally and ALLIES for unally.
        team.then(class_2170.method_9247("ally")
            .then(class_2170.method_9244("team", StringArgumentType.greedyString()).suggests(OTHER_TEAMS)
                .executes(c -> act(c,
                    (s, who) -> s.ally(who, teamId(s, text(c, "team"))),
                    r -> say("allied", r.args().get(0))))));
        team.then(class_2170.method_9247("unally")
            .then(class_2170.method_9244("team", StringArgumentType.greedyString()).suggests(ALLIES)
                .executes(c -> act(c,
                    (s, who) -> s.unally(who, teamId(s, text(c, "team"))),
                    r -> say("unallied", r.args().get(0))))));

        // Without an argument, info shows the actor's own team; with one, any team found by name
        // or tag.
        team.then(class_2170.method_9247("info")
            .executes(c -> info(c.getSource(), null))
            .then(class_2170.method_9244("team", StringArgumentType.greedyString()).suggests(ALL_TEAMS)
                .executes(c -> info(c.getSource(), text(c, "team")))));
        // Operators also get the game's scoreboard team list when other
        // scoreboard teams exist; a non-player operator gets only the game's.
        Command<class_2168> gameList = vanilla != null
            && vanilla.getChild("list") != null
                ? vanilla.getChild("list").getCommand() : null;
        // gameList is captured only when the game's node had a list child with an executor.
        // Without it, operators get the same output as players.
        team.then(class_2170.method_9247("list").executes(c -> {
            class_2168 src = c.getSource();
            // The operator test is meaningful only when the game's list exists.
            boolean operator = gameList != null && src.method_9259(2);
            // A non-player operator gets only the game's list, and its return value becomes the
            // command result.
            if (operator && !(src.method_9228() instanceof class_3222)) {
                return gameList.run(c);
            }
            // The command result is our team count. The game's list, when printed as well, runs
            // afterwards and its return value is dropped.
            int n = list(src);
            if (operator && otherScoreboardTeams(src)) gameList.run(c);
            return n;
        }));

        // The success function returns null for chat, so nothing is echoed beyond what the service
        // does.
        team.then(class_2170.method_9247("chat")
            .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                .executes(c -> act(c,
                    (s, who) -> s.chat(who, text(c, "message")),
                    r -> null))));
        // home and stash return no success line; sethome and delhome each confirm with a message.
        team.then(class_2170.method_9247("home").executes(c -> act(c,
            (s, who) -> s.goHome(who), r -> null)));
        team.then(class_2170.method_9247("sethome").executes(c -> act(c,
            (s, who) -> s.setHome(who), r -> say("home_set"))));
        team.then(class_2170.method_9247("delhome").executes(c -> act(c,
            (s, who) -> s.clearHome(who), r -> say("home_cleared"))));
        team.then(class_2170.method_9247("stash").executes(c -> act(c,
            (s, who) -> s.openStash(who), r -> null)));

        // A radius r covers a square of (2r+1)² chunks centred on the actor, nearest first: 0 is
        // one chunk, 1 is 9, and the maximum 15 is 961.
        team.then(class_2170.method_9247("claim")
            .executes(c -> claim(c, 0))
            .then(class_2170.method_9244("radius", IntegerArgumentType.integer(0, 15))
                .executes(c -> claim(c, IntegerArgumentType.getInteger(c, "radius")))));
        // Every unclaim form reports result number 0 as the count of released chunks. The all
        // variant asks first, with no Permission, so ask applies the team's claim-rank check.
        team.then(class_2170.method_9247("unclaim")
            .executes(c -> act(c, (s, who) -> s.unclaim(who, null, around(who, 0)),
                r -> say("unclaimed", r.number(0))))
            .then(class_2170.method_9244("radius", IntegerArgumentType.integer(0, 15))
                .executes(c -> act(c,
                    (s, who) -> s.unclaim(who, null, around(who, IntegerArgumentType.getInteger(c, "radius"))),
                    r -> say("unclaimed", r.number(0)))))
            .then(class_2170.method_9247("all")
                .executes(c -> ask(c, null, "unclaim_all"))
                .then(class_2170.method_9247("confirm").executes(c -> act(c,
                    (s, who) -> s.unclaimAll(who),
                    r -> say("unclaimed", r.number(0)))))));
        // The bare forceload is the same as forceload on. Each form acts only on the actor's
        // current chunk.
        team.then(class_2170.method_9247("forceload")
            .executes(c -> forceLoad(c, true))
            .then(class_2170.method_9247("on").executes(c -> forceLoad(c, true)))
            .then(class_2170.method_9247("off").executes(c -> forceLoad(c, false))));

        team.then(class_2170.method_9247("waypoint")
            .executes(c -> waypoints(c.getSource()))
            .then(class_2170.method_9247("list").executes(c -> waypoints(c.getSource())))
            .then(class_2170.method_9247("add")
                .then(class_2170.method_9244("name", StringArgumentType.greedyString()).executes(c -> act(c,
                    (s, who) -> {
                        // Position comes from method_9207 on the source rather than from the
                        // Actor, so this path reads a live player entity. The three trailing nulls
                        // leave the remaining waypoint fields to the service.
                        class_3222 player = c.getSource().method_9207();
                        return s.addWaypoint(who, text(c, "name"),
                            player.method_31477(), player.method_31478(), player.method_31479(),
                            null, null, null);
                    },
                    r -> say("waypoint_added", r.args().get(0))))))
            .then(class_2170.method_9247("remove")
                .then(class_2170.method_9244("name", StringArgumentType.greedyString()).suggests(WAYPOINTS)
                    .executes(c -> act(c,
                        (s, who) -> {
                            // The typed name is looked up in the actor's team. A missing team or
                            // no matching waypoint sends a null id to removeWaypoint, which
                            // reports the error.
                            TeamData t = s.teamOf(who.id());
                            var w = t == null ? null : s.waypointNamed(t, text(c, "name"));
                            return s.removeWaypoint(who, w == null ? null : w.id);
                        },
                        r -> say("waypoint_removed", r.args().get(0)))))));

        // rename passes the typed name unchanged; the success line shows result argument 0 as the
        // service returned it.
        team.then(class_2170.method_9247("rename")
            .then(class_2170.method_9244("name", StringArgumentType.greedyString())
                .executes(c -> act(c,
                    (s, who) -> s.rename(who, text(c, "name")),
                    r -> say("renamed", r.args().get(0))))));
        // The bare tag sets an empty tag, which the service treats as clearing it; the success
        // line differs accordingly.
        team.then(class_2170.method_9247("tag")
            .executes(c -> act(c, (s, who) -> s.setTag(who, ""), r -> say("tag_cleared")))
            .then(class_2170.method_9244("tag", StringArgumentType.word())
                .executes(c -> act(c, (s, who) -> s.setTag(who, text(c, "tag")),
                    r -> say("tag_set", r.args().get(0))))));
        team.then(class_2170.method_9247("color")
            .then(class_2170.method_9244("color", StringArgumentType.greedyString())
                .suggests((c, b) -> class_2172.method_9253(COLORS, b))
                .executes(c -> act(c,
                    (s, who) -> {
                        // An unparseable color fails with "invalid" before the service is called.
                        Integer rgb = color(text(c, "color"));
                        return rgb == null ? OpResult.fail("invalid") : s.setColor(who, rgb);
                    },
                    r -> {
                        // The success message paints itself in the
                        // color that was just set.
                        Integer rgb = color(text(c, "color"));
                        // The color is parsed a second time here because the OpResult does not
                        // carry it. For input "#D9805E" this gives 0xD9805E, formatted as
                        // "#D9805E" and used as the text's own color.
                        String hex = String.format(Locale.ROOT, "#%06X", rgb == null ? 0 : rgb);
                        return say("color_set", class_2561.method_43470(hex)
                            .method_27696(class_2583.field_24360
                                .method_36139(rgb == null ? 0xFFFFFF : rgb)));
                    }))));
        var privacy = class_2170.method_9247("privacy");
        for (Privacy p : Privacy.values()) {
            // One literal per Privacy value. Each executor captures its own p, and the message
            // translates slate_teams.privacy.<key>.
            privacy.then(class_2170.method_9247(p.key()).executes(c -> act(c,
                (s, who) -> s.setPrivacy(who, p),
                r -> say("privacy_set", Msg.tr("slate_teams.privacy." + p.key())))));
        }
        team.then(privacy);
        // The bare motto sets an empty motto; info hides empty mottos.
        team.then(class_2170.method_9247("motto")
            .executes(c -> act(c, (s, who) -> s.setMotto(who, ""), r -> say("motto_cleared")))
            .then(class_2170.method_9244("motto", StringArgumentType.greedyString())
                .executes(c -> act(c, (s, who) -> s.setMotto(who, text(c, "motto")),
                    r -> say("motto_set")))));

        // friendlyfire has no bare form; it needs on or off.
        team.then(class_2170.method_9247("friendlyfire")
            .then(class_2170.method_9247("on").executes(c -> act(c,
                (s, who) -> s.setFriendlyFire(who, true), r -> say("friendly_fire_on"))))
            .then(class_2170.method_9247("off").executes(c -> act(c,
                (s, who) -> s.setFriendlyFire(who, false), r -> say("friendly_fire_off")))));

        // Rule names are suggested from LandPins.RULES. RULE_VALUES chooses the value choices from
        // the rule already typed, and the confirmation lowercases the value the service returned.
        team.then(class_2170.method_9247("rule")
            // No arguments: list the effective land rules.
            .executes(c -> rules(c.getSource()))
            .then(class_2170.method_9244("rule", StringArgumentType.word())
                .suggests((c, b) -> class_2172.method_9265(LandPins.RULES, b))
                .then(class_2170.method_9244("value", StringArgumentType.word()).suggests(RULE_VALUES)
                    .executes(c -> act(c,
                        (s, who) -> s.setLandRule(who, text(c, "rule"), text(c, "value")),
                        r -> say("rule_set", r.args().get(0),
                            ((String) r.args().get(1)).toLowerCase(Locale.ROOT)))))));
    }

    // ------------------------------------------------------ machinery

    @Nullable
    private static TeamService service() {
        // Null while the teams server is not running. Every caller checks before dereferencing,
        // except the invite message, which runs only after act has already checked.
        return TeamsServer.service();
    }

    /**
     * A player source becomes a player Actor. Any other source becomes a console Actor named by
     * method_9214, so console commands still have an id to look up.
     */
    private static Actor actor(class_2168 src) {
        return src.method_9228() instanceof class_3222 p
            ? Actor.of(p) : Actor.console(src.method_9214());
    }

    /**
     * Reads a string argument by name; it throws when the node path lacks that argument.
     */
    private static String text(CommandContext<class_2168> c, String name) {
        return StringArgumentType.getString(c, name);
    }

    /**
     * Runs an operation for the source's actor and flushes pending sync,
     * then reports the error, or the success line unless {@code said}
     * gives none.
     */
    private static int act(
        CommandContext<class_2168> c,
        Op op,
        Function<OpResult, class_2561> said
    ) throws CommandSyntaxException {
        // Returns 0 with the not_running message when the service is missing, and 1 on success;
        // brigadier passes that number on as the command result.
        class_2168 src = c.getSource();
        TeamService s = service();
        if (s == null) {
            src.method_9213(Msg.tr("slate_teams.command.not_running"));
            return 0;
        }
        OpResult r = op.run(s, actor(src));
        // The flush runs before the outcome is checked, so whatever the operation queued for sync
        // is sent even when it then reports failure.
        s.sync.flush();
        if (!r.ok()) {
            src.method_9213(r.message());
            return 0;
        }
        // A success function may return null to stay silent; the command still counts as
        // succeeded.
        class_2561 line = said.apply(r);
        if (line != null) {
            src.method_9226(() -> line, false);
        }
        return 1;
    }

    /**
     * Every command message key lives under slate_teams.command., so "created" becomes
     * slate_teams.command.created.
     */
    private static class_5250 say(String key, Object... args) {
        return Msg.tr("slate_teams.command." + key, args);
    }

    /**
     * Result number 0 is the chunks claimed and number 1 a second count. When number 1 is above
     * zero, the claimed_some variant shows both; otherwise only the first is shown.
     */
    private static class_2561 claimed(OpResult r) {
        return r.number(1) > 0
            ? say("claimed_some", r.number(0), r.number(1))
            : say("claimed", r.number(0));
    }

    /**
     * first is sampled before s.claim, because afterwards the actor holds land and the test would
     * always be false. An actor with no land at all gets claimed_own instead of the usual claim
     * lines.
     */
    private static int claim(CommandContext<class_2168> c, int radius)
        throws CommandSyntaxException {
        // Whether the actor held no land yet, sampled before the claim.
        boolean[] first = {false};
        return act(c, (s, who) -> {
            first[0] = s.holderOf(who.id()) == null;
            return s.claim(who, null, around(who, radius));
        }, r -> first[0]
            ? say("claimed_own", r.number(0)) : claimed(r));
    }

    /** True when the source's actor holds personal land. */
    private static boolean ownLand(CommandContext<class_2168> c) {
        TeamService s = service();
        return s != null
            && s.personalOf(actor(c.getSource()).id()) != null;
    }

    /** Results with more than one argument get no success line. */
    private static boolean gaveUp(OpResult r) {
        // Disband and leave use this to stay silent: a result with two or more arguments shows no
        // success line, and a single-argument result names the team.
        return r.args().size() > 1;
    }

    /** The bare /team without a team: a short overview. */
    private static int hint(class_2168 src) {
        // With personal land, shows held chunks against the claim limit. Anyone else, including
        // everyone while the service is down, gets the plain hint. Either way the result is 1.
        TeamService s = service();
        TeamData own = s == null ? null : s.personalOf(actor(src).id());
        if (own != null) {
            int held = s.claims.count(own.id);
            int limit = s.claimLimit(own);
            src.method_9226(() -> say("hint_solo", held, limit), false);
            return 1;
        }
        src.method_9226(() -> say("hint"), false);
        return 1;
    }

    private static class_2561 rank(String key) {
        return Msg.tr("slate_teams.rank." + key);
    }

    /**
     * Falls back to plain text when the service is down or the store no longer has a team by that
     * name, for example after a rename.
     */
    private static class_2561 teamName(String name) {
        TeamService s = service();
        TeamData t = s == null ? null : s.store.named(name);
        return t == null ? class_2561.method_43470(name) : Msg.team(t);
    }

    /**
     * The first step of anything irreversible (disbanding, leaving or
     * unclaiming land, giving a team away): checks the rank and answers
     * with the confirming command as a clickable suggestion.
     */
    private static int ask(
        CommandContext<class_2168> c, @Nullable Permission needs, String what
    ) {
        // The holder is the actor's team or personal land. own marks a solo holder, whose
        // confirmation prompt is about giving up land instead of the team action.
        class_2168 src = c.getSource();
        TeamService s = service();
        UUID me = actor(src).id();
        TeamData t = s == null ? null : s.holderOf(me);
        // When the service is missing, t is null, so this returns not_in_team before s is
        // dereferenced at the rank check or claim count.
        boolean own = t != null && t.solo;
        // Personal land cannot be transferred.
        if (t == null || (own && what.equals("transfer"))) {
            src.method_9213(OpResult.fail("not_in_team").message());
            return 0;
        }
        Rank rank = t.rankOf(me);
        // Parsed as needs != null ? !needs.allows(rank) : (rank == null ||
        // !rank.atLeast(claimRank)). With a Permission it decides alone; without one, the actor
        // needs a rank at least the holder's claim rank.
        if (needs != null ? !needs.allows(rank) : rank == null
            || !rank.atLeast(s.pins().claimRank(t))) {
            // No confirm button without the rank to use it.
            src.method_9213(OpResult.fail("no_permission").message());
            return 0;
        }
        // The typed input is rebuilt with " confirm" appended. A prompt reached through the
        // /slateteams team alias therefore confirms through the alias too, and transfer keeps its
        // member argument.
        String command = "/" + c.getInput().trim() + " confirm";
        // The command text is styled with a click action and a hover that both carry the confirm
        // command, so the player does not have to type it.
        var go = class_2561.method_43470(command).method_27696(class_2583.field_24360
            .method_10977(class_124.field_1054)
            .method_10958(new class_2558(
                class_2558.class_2559.field_11745, command))
            .method_10949(new class_2568(
                class_2568.class_5247.field_24342,
                class_2561.method_43470(command))));
        // Personal holders see how many chunks they would give up; team holders see the
        // action-specific <what>_ask message with the team name.
        int held = s.claims.count(t.id);
        src.method_9226(() -> own
            ? say("give_up_land_ask", held, go)
            : say(what + "_ask", Msg.team(t), go), false);
        return 1;
    }

    @Nullable
    private static UUID teamId(TeamService s, String name) {
        // Null when neither a name nor a tag matches; callers pass that null on for the service to
        // report.
        TeamData t = find(s, name);
        return t == null ? null : t.id;
    }

    @Nullable
    private static TeamData find(TeamService s, String name) {
        // The exact name is tried first, with the text as typed; only then is the trimmed text
        // tried as a tag. A team whose name equals another team's tag is therefore found by name.
        TeamData byName = s.store.named(name);
        return byName != null ? byName : s.store.tagged(name.trim());
    }

    /** Finds a member of the actor's team by name (case-insensitive). */
    @Nullable
    private static UUID memberId(TeamService s, Actor who, String name) {
        // Null when the actor has no team or no member has that name. The first case-insensitive
        // match wins.
        TeamData t = s.teamOf(who.id());
        if (t == null) return null;
        for (TeamData.Member m : t.members) {
            if (m.name.equalsIgnoreCase(name)) return m.id;
        }
        return null;
    }

    @Nullable
    private static UUID invitedId(TeamService s, Actor who, String name) {
        // Searches only the actor's team's invite list; the returned id is the invited player's,
        // not the inviter's.
        TeamData t = s.teamOf(who.id());
        if (t == null) return null;
        for (TeamData.Invite i : t.invites) {
            if (i.playerName.equalsIgnoreCase(name)) return i.player;
        }
        return null;
    }

    @Nullable
    private static UUID askingId(TeamService s, Actor who, String name) {
        // Searches the actor's team's pending join requests; no team or no match gives null.
        TeamData t = s.teamOf(who.id());
        if (t == null) return null;
        for (TeamData.Request r : t.requests) {
            if (r.playerName.equalsIgnoreCase(name)) return r.player;
        }
        return null;
    }

    /** Packed chunk keys around an actor, nearest first. */
    private static long[] around(Actor who, int radius) {
        List<long[]> cells = new ArrayList<>();
        // Each cell pairs a packed chunk key with its ring distance max(|dx|,|dz|). For radius 1
        // that is 9 cells: the centre at distance 0 and eight neighbours at distance 1.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                cells.add(new long[] {
                    class_1923.method_8331(who.chunkX() + dx, who.chunkZ() + dz),
                    Math.max(Math.abs(dx), Math.abs(dz))});
            }
        }
        // List.sort is stable, so cells within one ring keep their dx-then-dz generation order;
        // only the rings are reordered. The actor's own chunk therefore always comes first.
        cells.sort((x, y) -> Long.compare(x[1], y[1]));
        long[] out = new long[cells.size()];
        for (int i = 0; i < out.length; i++) out[i] = cells.get(i)[0];
        return out;
    }

    /**
     * A team color from what a player would actually type: {@code red},
     * {@code blue}, {@code #D9805E}, or a plain {@code D9805E} — named
     * colors resolve through vanilla's formatting palette, dyes through
     * their dye color. {@code null} when it is nothing recognizable.
     */
    @Nullable
    static Integer color(String raw) {
        // Input is trimmed and lowercased first, so "#D9805E", "d9805e" and " RED " are all
        // accepted.
        String s = raw.trim().toLowerCase(Locale.ROOT);
        String hex = s.startsWith("#") ? s.substring(1) : s;
        // Only exactly six characters after an optional '#' are tried as hex; three-digit
        // shorthand goes on to the name lookups.
        if (hex.length() == 6) {
            try {
                // A six-letter name such as "yellow" fails parsing here and falls through to the
                // named lookup instead of failing. "#D9805E" parses to 0xD9805E.
                return Integer.parseInt(hex, 16) & 0xFFFFFF;
            } catch (NumberFormatException ignored) {
                // fall through to named colors
            }
        }
        // A formatting entry counts only when method_543 is true and it has a color value; other
        // entries fall through to the dye lookup.
        class_124 format = class_124.method_533(s);
        if (format != null && format.method_543() && format.method_532() != null) {
            return format.method_532();
        }
        // The dye lookup gets null as its fallback, so an unknown word returns null and the
        // callers fail with "invalid".
        class_1767 dye = class_1767.method_7793(s, null);
        return dye == null ? null : dye.method_7787() & 0xFFFFFF;
    }

    // ---------------------------------------------- answering invites

    /**
     * {@code accept}/{@code decline}. With several open invites the team
     * must be named; a single invite needs no name.
     */
    private static int answer(
        CommandContext<class_2168> c, @Nullable String name, boolean accept
    ) throws CommandSyntaxException {
        return act(c, (s, who) -> {
            // A named team is resolved by name or tag up front. The unnamed path fills id from the
            // single open invite instead.
            UUID id = name == null ? null : teamId(s, name);
            if (name == null) {
                List<InviteView> open = s.invitesOf(who.id());
                // With two or more open invites the player must name one. With exactly one it is
                // used; with none, id stays null and the result is not_invited.
                if (open.size() > 1) return OpResult.fail("several_invites");
                if (open.size() == 1) id = open.get(0).team;
            }
            // The error key depends on the form: the unnamed form had no invite, the named form
            // matched no team.
            if (id == null) {
                return OpResult.fail(name == null ? "not_invited" : "no_such_team");
            }
            // On success, accept shows result argument 1 as the joined team's name, while decline
            // shows argument 0.
            return accept ? s.acceptInvite(who, id) : s.declineInvite(who, id);
        }, r -> accept
            ? say("joined", teamName((String) r.args().get(1)))
            : say("declined", r.args().get(0)));
    }

    // ------------------------------------------------------ /team join

    /**
     * {@code /team join <team>}: ours, but operators naming a scoreboard
     * team, and non-player operators, get the game's join.
     */
    private static int join(
        CommandContext<class_2168> c, @Nullable CommandDispatcher<class_2168> game
    ) throws CommandSyntaxException {
        class_2168 src = c.getSource();
        String raw = text(c, "team");
        if (game != null && src.method_9259(2)) {
            // Only the first word is tested against scoreboard team names. For "red Steve", if a
            // scoreboard team "red" exists, the game runs "team join red Steve", keeping any
            // following words.
            String first = raw.trim().split(" ", 2)[0];
            // A scoreboard match wins over one of our teams with the same name, but only for
            // operators and only when the game's node was captured.
            boolean theirs = src.method_9211().method_3845().method_1153(first) != null;
            // A non-player always means the game's join.
            if (theirs || !(src.method_9228() instanceof class_3222)) {
                return game.execute("team join " + raw, src);
            }
        }
        // Result argument 0 marks the outcome: "requested" means a join request was filed instead
        // of a membership, and the team name is in argument 1 either way.
        return act(c, (s, who) -> s.join(who, teamId(s, raw)),
            r -> r.args().get(0).equals("requested")
                ? say("requested", teamName((String) r.args().get(1)))
                : say("joined", teamName((String) r.args().get(1))));
    }

    // ----------------------------------------------------- force-load

    private static int forceLoad(
        CommandContext<class_2168> c, boolean on
    ) throws CommandSyntaxException {
        return act(c, (s, who) -> {
            // Acts on the actor's current chunk only. Number 0 counts changed chunks, so 0 means
            // the chunk was already in the wanted state.
            OpResult r = s.forceLoad(who, null, around(who, 0), on);
            // Nothing changed counts as a failure.
            if (!r.ok() || r.number(0) != 0) return r;
            // An unchanged chunk is turned into a failure, so the command returns 0 and names the
            // state it is already in.
            return OpResult.fail(on ? "already_loaded" : "not_loaded");
        }, r -> say(on ? "forceload_on" : "forceload_off"));
    }

    // -------------------------------------------------------- listings

    private static int list(class_2168 src) {
        TeamService s = service();
        if (s == null) {
            src.method_9213(Msg.tr("slate_teams.command.not_running"));
            return 0;
        }
        // The list returned by s.teams() is sorted in place below.
        List<TeamData> teams = s.teams();
        if (teams.isEmpty()) {
            src.method_9226(() -> say("list_empty"), false);
            return 0;
        }
        // Sorted by size, then name.
        teams.sort((x, y) -> y.members.size() != x.members.size()
            ? Integer.compare(y.members.size(), x.members.size())
            : x.name.compareToIgnoreCase(y.name));
        // The header shows the full count even when fewer rows are printed.
        src.method_9226(() -> say("list_header", teams.size()), false);
        // At most 40 entries, the biggest teams first.
        int shown = Math.min(teams.size(), 40);
        // Rows are capped at 40. With 45 teams, 40 rows print and list_more reports the other 5;
        // the result is still 45.
        for (int i = 0; i < shown; i++) {
            TeamData t = teams.get(i);
            // Clicking a name suggests /team info for it.
            var name = Msg.team(t).method_27694(st -> st
                .method_10958(new class_2558(
                    class_2558.class_2559.field_11745, "/team info " + t.name))
                .method_10949(new class_2568(
                    class_2568.class_5247.field_24342, class_2561.method_43470("/team info " + t.name))));
            // The tag slot is empty text when the team has no tag, otherwise "[TAG] " with a
            // trailing space.
            src.method_9226(() -> say("list_entry", name,
                t.tag.isEmpty() ? "" : "[" + t.tag + "] ", t.members.size(), t.level,
                Msg.tr("slate_teams.privacy." + t.privacy.key())), false);
        }
        if (shown < teams.size()) {
            int more = teams.size() - shown;
            src.method_9226(() -> say("list_more", more), false);
        }
        return teams.size();
    }

    private static int info(class_2168 src, @Nullable String name) {
        TeamService s = service();
        if (s == null) {
            src.method_9213(Msg.tr("slate_teams.command.not_running"));
            return 0;
        }
        Actor who = actor(src);
        // A name is resolved through find, so a tag also works. Without a name, the actor's own
        // team is used.
        TeamData t = name == null ? s.teamOf(who.id()) : find(s, name);
        // A land-owner without a team gets the hint instead of an error.
        if (t == null && name == null && s.personalOf(who.id()) != null) {
            return hint(src);
        }
        if (t == null) {
            src.method_9213(OpResult.fail(name == null ? "not_in_team" : "no_such_team").message());
            return 0;
        }

        // Membership decides only whether the home line is added.
        boolean own = t.isMember(who.id());
        List<class_2561> lines = new ArrayList<>();
        lines.add(say("info_head", Msg.team(t), t.tag.isEmpty() ? "" : " [" + t.tag + "]"));
        if (!t.motto.isEmpty()) {
            lines.add(class_2561.method_43470("  \"" + t.motto + "\"")
                .method_27695(new class_124[] {class_124.field_1056, class_124.field_1080}));
        }
        // Shows current xp against TeamData.xpForLevel for the current level.
        lines.add(say("info_level", t.level, t.xp, TeamData.xpForLevel(t.level)));

        // Members grouped by rank, online ones highlighted, ranks above
        // member tagged.
        class_5250 members = class_2561.method_43473();
        // first keeps the comma separator from appearing before the first name across all four
        // rank passes.
        boolean first = true;
        // One pass per rank from OWNER down, so members appear grouped by rank and keep stored
        // order within a rank.
        for (Rank rank : new Rank[] {Rank.OWNER, Rank.ADMIN, Rank.MODERATOR, Rank.MEMBER}) {
            for (TeamData.Member m : t.members) {
                if (m.rank != rank) continue;
                if (!first) members.method_27693(", ");
                first = false;
                // Online names get one color and offline names another. Ranks other than MEMBER
                // get a suffix in a third color.
                boolean online = s.online(m.id) != null;
                members.method_10852(class_2561.method_43470(m.name)
                    .method_27692(online ? class_124.field_1068 : class_124.field_1080));
                if (rank != Rank.MEMBER) {
                    members.method_10852(class_2561.method_43470(" (").method_27692(class_124.field_1063))
                        .method_10852(rank(rank.key()).method_27661().method_27692(class_124.field_1063))
                        .method_10852(class_2561.method_43470(")").method_27692(class_124.field_1063));
                }
            }
        }
        // The member count is set against the configured maxMembers, which here is the same for
        // every team.
        lines.add(say("info_members", t.members.size(), s.cfg().maxMembers, members));

        // Claimed chunks against the claim limit, then force-loaded chunks against the force
        // limit.
        lines.add(say("info_land", s.claims.count(t.id), s.claimLimit(t),
            s.claims.forced(t.id), s.forceLimit(t)));

        if (!t.allies.isEmpty()) {
            class_5250 allies = class_2561.method_43473();
            boolean any = false;
            // Ally ids with no team left in the store are skipped. When every id is missing, no
            // allies line is added.
            for (UUID id : t.allies) {
                TeamData ally = s.store.get(id);
                if (ally == null) continue;
                if (any) allies.method_27693(", ");
                any = true;
                allies.method_10852(Msg.team(ally));
                // The two-way arrow marks an alliance that the other team also lists back.
                if (ally.isAlly(t.id)) {
                    allies.method_10852(class_2561.method_43470(" \u2194").method_27692(class_124.field_1063));
                }
            }
            if (any) lines.add(say("info_allies", allies));
        }

        lines.add(say("info_privacy",
            Msg.tr("slate_teams.privacy." + t.privacy.key())));

        // Home coordinates are only shown to members.
        if (own && t.home != null) {
            // Math.floor before the int cast rounds toward negative infinity, so x = -0.5 shows as
            // -1 rather than 0.
            lines.add(say("info_home", (int) Math.floor(t.home.x), (int) Math.floor(t.home.y),
                (int) Math.floor(t.home.z), t.home.dimension));
        }

        for (class_2561 line : lines) {
            src.method_9226(() -> line, false);
        }
        return 1;
    }

    private static int requests(class_2168 src) {
        TeamService s = service();
        TeamData t = s == null ? null : s.teamOf(actor(src).id());
        if (t == null) {
            src.method_9213(OpResult.fail("not_in_team").message());
            return 0;
        }
        // Returns 0 only when both lists are empty. Otherwise the result is the request count, so
        // a team with only outgoing invites also returns 0.
        if (t.requests.isEmpty() && t.invites.isEmpty()) {
            src.method_9226(() -> say("requests_none"), false);
            return 0;
        }
        // Each pending request gets admit and deny buttons that run /team admit or /team deny with
        // the player's name.
        for (TeamData.Request r : t.requests) {
            // Admit and deny as clickable buttons.
            class_5250 yes = button("slate_teams.invite.accept", 0x5CB176, "/team admit " + r.playerName);
            class_5250 no = button("slate_teams.invite.decline", 0xE5484D, "/team deny " + r.playerName);
            src.method_9226(() -> say("requests_entry", r.playerName, yes, no), false);
        }
        for (TeamData.Invite i : t.invites) {
            src.method_9226(() -> say("requests_invited", i.playerName, i.byName), false);
        }
        // Outgoing invites are printed without buttons and do not count toward the result.
        return t.requests.size();
    }

    /**
     * The button takes its translated label and given color, with a click action carrying the
     * command and a hover showing it.
     */
    private static class_5250 button(String key, int color, String command) {
        return Msg.tr(key).method_27696(class_2583.field_24360
            .method_36139(color)
            .method_10958(new class_2558(
                class_2558.class_2559.field_11750, command))
            .method_10949(new class_2568(
                class_2568.class_5247.field_24342, class_2561.method_43470(command))));
    }

    private static int waypoints(class_2168 src) {
        TeamService s = service();
        TeamData t = s == null ? null : s.teamOf(actor(src).id());
        if (t == null) {
            src.method_9213(OpResult.fail("not_in_team").message());
            return 0;
        }
        if (t.waypoints.isEmpty()) {
            src.method_9226(() -> say("waypoints_none"), false);
            return 0;
        }
        // The color's top byte is masked off so only the 24-bit RGB styles the name.
        for (TeamData.Waypoint w : t.waypoints) {
            src.method_9226(() -> say("waypoints_entry",
                class_2561.method_43470(w.name).method_27696(class_2583.field_24360.method_36139(w.color & 0xFFFFFF)),
                w.x, w.y, w.z, w.dimension), false);
        }
        return t.waypoints.size();
    }

    /** Every land rule with its effective value, pinned ones marked. */
    private static int rules(class_2168 src) {
        TeamService s = service();
        TeamData t = s == null ? null : s.holderOf(actor(src).id());
        if (t == null) {
            src.method_9213(OpResult.fail("not_in_team").message());
            return 0;
        }
        // Effective values combine the holder's settings with the server pins; pinned rules use
        // the rule_pinned message so they stand out.
        LandRules rules = s.pins().effective(t);
        for (String rule : LandPins.RULES) {
            String value = LandPins.get(rules, rule).toLowerCase(Locale.ROOT);
            src.method_9226(() -> say(s.pins().pins(rule) ? "rule_pinned" : "rule_entry", rule, value), false);
        }
        return LandPins.RULES.size();
    }

    // ------------------------------------------- scoreboard teams

    /** True when the scoreboard has teams not named with our prefix. */
    private static boolean otherScoreboardTeams(class_2168 src) {
        for (class_268 pt
            : src.method_9211().method_3845().method_1159()) {
            // True at the first scoreboard team whose name does not start with "slate_", and false
            // when all of them do or there are none.
            if (!pt.method_1197().startsWith("slate_")) return true;
        }
        return false;
    }

    private static int reload(class_2168 src) {
        TeamsServer.reload();
        // The result is always 1; reload itself reports nothing back here.
        src.method_9226(() -> say("reloaded"), true);
        return 1;
    }

    private static int selfTest(class_2168 src) {
        // The result is 1 only with zero failures, and the outcome line is sent as an error
        // whenever any test failed.
        SelfTest.Outcome outcome = SelfTest.run(src.method_9211(), src.method_44023());
        class_2561 line = say("selftest", outcome.passed(), outcome.failed());
        if (outcome.failed() == 0) {
            src.method_9226(() -> line, true);
        } else {
            src.method_9213(line);
        }
        return outcome.failed() == 0 ? 1 : 0;
    }

    // ------------------------------------------------- administration

    private static LiteralArgumentBuilder<class_2168> admin() {
        // The operator requirement is set on the admin literal, so brigadier checks it before any
        // child below.
        var admin = class_2170.method_9247("admin").requires(OPERATOR);
        admin.then(class_2170.method_9247("disband")
            .then(teamArgument().executes(c -> admin(c, (s, who) -> {
                // dissolve returns nothing here, so success reports the name read before
                // dissolving.
                TeamData t = find(s, text(c, "team"));
                if (t == null) return OpResult.fail("no_such_team");
                s.dissolve(t, who);
                return OpResult.ok(t.name);
            }, r -> say("disbanded", r.args().get(0))))));
        // A missing team reaches adminAdd as null, through find, and the service reports it.
        admin.then(class_2170.method_9247("add")
            .then(class_2170.method_9244("player", StringArgumentType.word())
                .suggests((c, b) -> class_2172.method_9265(
                    c.getSource().method_9262(), b))
                .then(teamArgument().executes(c -> admin(c,
                    (s, who) -> s.adminAdd(text(c, "player"), find(s, text(c, "team"))),
                    r -> say("admitted", r.args().get(0)))))));
        admin.then(class_2170.method_9247("remove")
            .then(class_2170.method_9244("player", StringArgumentType.word())
                .executes(c -> admin(c,
                    (s, who) -> s.adminRemove(text(c, "player"), who),
                    r -> say("kicked", r.args().get(0))))));
        admin.then(class_2170.method_9247("owner")
            .then(class_2170.method_9244("player", StringArgumentType.word())
                .executes(c -> admin(c,
                    (s, who) -> s.adminOwner(text(c, "player"), who),
                    r -> say("transferred", r.args().get(0))))));
        // Claims only the operator's current chunk, radius 0, for the named team. The reply reuses
        // claimed, the same formatter as player claims.
        admin.then(class_2170.method_9247("claim")
            .then(teamArgument().executes(c -> admin(c,
                (s, who) -> {
                    TeamData t = find(s, text(c, "team"));
                    return t == null ? OpResult.fail("no_such_team")
                        : s.claimFor(t, who, null, around(who, 0));
                }, TeamCommands::claimed))));
        // Unlike the player form, admin unclaim takes chunks around the operator regardless of who
        // holds them.
        admin.then(class_2170.method_9247("unclaim")
            .executes(c -> admin(c,
                (s, who) -> s.adminUnclaim(who, around(who, 0)),
                r -> say("unclaimed", r.number(0))))
            .then(class_2170.method_9244("radius", IntegerArgumentType.integer(0, 15))
                .executes(c -> admin(c,
                    (s, who) -> s.adminUnclaim(who,
                        around(who, IntegerArgumentType.getInteger(c, "radius"))),
                    r -> say("unclaimed", r.number(0))))));
        admin.then(class_2170.method_9247("unclaimall")
            .then(teamArgument().executes(c -> admin(c,
                (s, who) -> {
                    TeamData t = find(s, text(c, "team"));
                    return t == null ? OpResult.fail("no_such_team")
                        : s.adminUnclaimAll(t, who);
                }, r -> say("unclaimed", r.number(0))))));
        admin.then(class_2170.method_9247("xp")
            .then(class_2170.method_9244("amount", IntegerArgumentType.integer(1, 1_000_000))
                .then(teamArgument().executes(c -> admin(c,
                    (s, who) -> {
                        TeamData t = find(s, text(c, "team"));
                        if (t == null) return OpResult.fail("no_such_team");
                        // The amount is limited to 1..1,000,000 by the argument type. The reply
                        // reports the level after adding, read back from the team.
                        s.addXp(t, IntegerArgumentType.getInteger(c, "amount"));
                        return OpResult.ok(t.name, t.level);
                    }, r -> say("xp_given", r.args().get(0), r.args().get(1)))))));
        return admin;
    }

    /** A greedy team-name argument suggesting every team. */
    private static RequiredArgumentBuilder<class_2168, String> teamArgument() {
        // A greedy string, so multi-word team names need no quoting, but it must be the last
        // argument on its node.
        return class_2170.method_9244("team", StringArgumentType.greedyString())
            .suggests(ALL_TEAMS);
    }

    // ----------------------------------------------------- server land

    /** {@code /slateteams land}: operator tools for the server's own land. */
    private static LiteralArgumentBuilder<class_2168> land() {
        // The bare land command and land info print the same thing.
        var land = class_2170.method_9247("land").requires(OPERATOR);
        land.executes(c -> landInfo(c.getSource()));
        land.then(class_2170.method_9247("info").executes(c -> landInfo(c.getSource())));
        // Server-land claims use landClaimed, which formats the same two result numbers as claimed
        // but with land_* keys.
        land.then(class_2170.method_9247("claim")
            .executes(c -> admin(c,
                (s, who) -> s.claimServerLand(who, null, around(who, 0)),
                TeamCommands::landClaimed))
            .then(class_2170.method_9244("radius", IntegerArgumentType.integer(0, 15))
                .executes(c -> admin(c,
                    (s, who) -> s.claimServerLand(who, null,
                        around(who, IntegerArgumentType.getInteger(c, "radius"))),
                    TeamCommands::landClaimed))));
        land.then(class_2170.method_9247("unclaim")
            .executes(c -> admin(c,
                (s, who) -> s.unclaimServerLand(who, null, around(who, 0)),
                r -> say("land_unclaimed", r.number(0))))
            .then(class_2170.method_9244("radius", IntegerArgumentType.integer(0, 15))
                .executes(c -> admin(c,
                    (s, who) -> s.unclaimServerLand(who, null,
                        around(who, IntegerArgumentType.getInteger(c, "radius"))),
                    r -> say("land_unclaimed", r.number(0))))));
        land.then(class_2170.method_9247("name")
            .then(class_2170.method_9244("name", StringArgumentType.greedyString())
                .executes(c -> admin(c,
                    (s, who) -> s.nameServerLand(who, text(c, "name")),
                    r -> say("land_named", landName())))));
        // Both spellings are registered as separate literals with identical subtrees; the argument
        // is named "colour" in each.
        for (String word : new String[] {"colour", "color"}) {
            land.then(class_2170.method_9247(word)
                .then(class_2170.method_9244("colour", StringArgumentType.greedyString())
                    .suggests((c, b) -> class_2172.method_9253(COLORS, b))
                    .executes(c -> admin(c,
                        (s, who) -> {
                            Integer rgb = color(text(c, "colour"));
                            return rgb == null
                                ? OpResult.fail("invalid")
                                : s.colorServerLand(who, rgb);
                        },
                        r -> say("land_color_set", landName())))));
        }
        // No arguments: show the server land info.
        land.then(class_2170.method_9247("rule")
            .executes(c -> landInfo(c.getSource()))
            .then(class_2170.method_9244("rule", StringArgumentType.word())
                .suggests((c, b) -> class_2172.method_9265(
                    ServerLand.RULES, b))
                .then(class_2170.method_9244("value", StringArgumentType.word())
                    .suggests(LAND_RULE_VALUES)
                    .executes(c -> admin(c,
                        (s, who) -> s.ruleServerLand(who,
                            text(c, "rule"), text(c, "value")),
                        r -> say("land_rule_set", r.args().get(0), r.args().get(1)))))));
        return land;
    }

    /**
     * Result number 0 counts chunks claimed; a positive number 1 picks the land_claimed_some
     * variant.
     */
    private static class_2561 landClaimed(OpResult r) {
        return r.number(1) > 0
            ? say("land_claimed_some", r.number(0), r.number(1))
            : say("land_claimed", r.number(0));
    }

    /** The server land's name as shown for teams. */
    private static class_2561 landName() {
        // Empty text while the service is down, so messages that embed the name still build.
        TeamService s = service();
        return s == null ? class_2561.method_43473() : Msg.team(s.serverLand().data);
    }

    /** Server land size and rules, and who holds the player's chunk. */
    private static int landInfo(class_2168 src) {
        TeamService s = service();
        if (s == null) {
            src.method_9213(Msg.tr("slate_teams.command.not_running"));
            return 0;
        }
        // Server land is counted under the TeamSummary.SERVER_LAND id, the same counter used for
        // team ids.
        int chunks = s.claims.count(TeamSummary.SERVER_LAND);
        List<class_2561> lines = new ArrayList<>();
        lines.add(say("land_info_head", landName(), chunks));
        if (chunks == 0) lines.add(say("land_info_none"));
        for (String rule : ServerLand.RULES) {
            lines.add(say("rule_entry", rule, s.serverLandRule(rule)));
        }
        // Only a player source gets the line about who holds the chunk they stand in; console
        // output stops after the rules.
        if (src.method_9228() instanceof class_3222 p) {
            TeamData here = s.ownerOf(p.method_37908().method_27983(),
                p.method_31476().field_9181, p.method_31476().field_9180);
            // Three cases: an unowned chunk, server land, or a team named in the message.
            lines.add(here == null ? say("land_here_free")
                : s.isServerLand(here)
                    ? say("land_here_server")
                    : say("land_here_team", Msg.team(here)));
        }
        for (class_2561 line : lines) {
            src.method_9226(() -> line, false);
        }
        // Returns at least 1, so the command succeeds even when no server land is claimed.
        return Math.max(1, chunks);
    }

    // -------------------------------------------------- claim expiry

    /**
     * {@code /slateteams expiry} lists how each team's land stands against
     * claim expiry; {@code run} releases what is due right away.
     */
    private static LiteralArgumentBuilder<class_2168> expiry() {
        return class_2170.method_9247("expiry").requires(OPERATOR)
            .executes(c -> expiryList(c.getSource()))
            .then(class_2170.method_9247("run").executes(c -> expiryRun(c.getSource())));
    }

    private static int expiryList(class_2168 src) {
        TeamService s = service();
        if (s == null) {
            src.method_9213(Msg.tr("slate_teams.command.not_running"));
            return 0;
        }
        // A configured expiry of zero or below disables expiry, and both expiry commands then
        // report expiry_off.
        int days = s.cfg().claimExpiryDays;
        if (days <= 0) {
            src.method_9226(() -> say("expiry_off"), false);
            return 0;
        }
        List<Expiry.Standing> standings = s.expiry.standings();
        if (standings.isEmpty()) {
            src.method_9226(() -> say("expiry_no_land", days), false);
            return 0;
        }
        // now is taken once so all rows compare against the same moment. lastSeen and due appear
        // to be in milliseconds, since span treats their differences as ms.
        long now = s.now();
        src.method_9226(() -> say("expiry_header", days), false);
        int shown = Math.min(standings.size(), 40);
        for (int i = 0; i < shown; i++) {
            Expiry.Standing st = standings.get(i);
            class_2561 line;
            // Each row takes one of three forms: holders shown as online, land already due with
            // time since last seen, or time since last seen plus time until due, rounded up.
            if (st.online()) {
                line = say("expiry_online", Msg.team(st.team()), st.chunks());
            } else if (st.due() <= now) {
                line = say("expiry_due", Msg.team(st.team()), st.chunks(),
                    span(now - st.lastSeen(), false));
            } else {
                line = say("expiry_entry", Msg.team(st.team()), st.chunks(),
                    span(now - st.lastSeen(), false), span(st.due() - now, true));
            }
            src.method_9226(() -> line, false);
        }
        if (shown < standings.size()) {
            int more = standings.size() - shown;
            src.method_9226(() -> say("list_more", more), false);
        }
        return standings.size();
    }

    private static int expiryRun(class_2168 src) {
        TeamService s = service();
        if (s == null) {
            src.method_9213(Msg.tr("slate_teams.command.not_running"));
            return 0;
        }
        if (s.cfg().claimExpiryDays <= 0) {
            src.method_9226(() -> say("expiry_off"), false);
            return 0;
        }
        // The flush follows the run so released land is synced before the reply.
        List<TeamData> released = s.expiry.run();
        s.sync.flush();
        if (released.isEmpty()) {
            src.method_9226(() -> say("expiry_none"), true);
            return 0;
        }
        class_5250 names = class_2561.method_43473();
        for (int i = 0; i < released.size(); i++) {
            if (i > 0) names.method_27693(", ");
            names.method_10852(Msg.team(released.get(i)));
        }
        src.method_9226(() -> say("expiry_released", released.size(), names), true);
        return released.size();
    }

    /** A span of time in the widest fitting unit, rounded up when {@code up}. */
    private static class_2561 span(long ms, boolean up) {
        long day = 1_440L;
        long left = Math.max(0L, ms);
        // Rounding up adds 59,999 ms first: 90,000 ms becomes 2 minutes when up and 1 when down.
        // Negative spans are clamped to 0 and show as a moment.
        long minutes = up ? (left + 59_999L) / 60_000L : left / 60_000L;
        if (minutes < 1L) return say("span_moment");
        // Days are used from two days (2,880 minutes) on. For example, 3,000 minutes shows as 3
        // days rounded up, or 2 rounded down.
        if (minutes >= 2L * day) {
            return say("span_days", up ? (minutes + day - 1) / day : minutes / day);
        }
        // Hours are used from 120 minutes on, so 119 minutes still shows as minutes; 150 minutes
        // rounds up to 3 hours or down to 2.
        if (minutes >= 120L) {
            return say("span_hours", up ? (minutes + 59) / 60 : minutes / 60);
        }
        return say("span_minutes", minutes);
    }

    private static int admin(
        CommandContext<class_2168> c,
        Op op,
        Function<OpResult, class_2561> said
    ) throws CommandSyntaxException {
        // The same as act, except the operation receives who.asAdmin() instead of the plain actor.
        return act(c, (s, who) -> op.run(s, who.asAdmin()), said);
    }

    // --------------------------------------------------- suggestions

    private static SuggestionProvider<class_2168>
    names(Function<CommandContext<class_2168>, Iterable<String>> source) {
        return (c, b) -> {
            try {
                // Any RuntimeException while gathering names, for example from a missing argument,
                // yields an empty suggestion list rather than an error.
                return class_2172.method_9265(source.apply(c), b);
            } catch (RuntimeException e) {
                // A suggestion must never fail the command it decorates.
                return b.buildFuture();
            }
        };
    }

    /**
     * Filters every stored team by the predicate and returns names only; when the service is down
     * the list is empty.
     */
    private static List<String> teams(
        CommandContext<class_2168> c,
        BiPredicate<TeamService, TeamData> which
    ) {
        TeamService s = service();
        List<String> out = new ArrayList<>();
        if (s != null) {
            for (TeamData t : s.teams()) {
                if (which.test(s, t)) out.add(t.name);
            }
        }
        return out;
    }

    @Nullable
    private static TeamData own(CommandContext<class_2168> c) {
        TeamService s = service();
        return s == null ? null : s.teamOf(actor(c.getSource()).id());
    }

    /**
     * Every team name, used by info and by every admin team argument.
     */
    private static final SuggestionProvider<class_2168>
        ALL_TEAMS = names(c -> teams(c, (s, t) -> true));

    /**
     * Excludes the actor's own team and its current allies; an actor without a team is offered
     * every team.
     */
    private static final SuggestionProvider<class_2168>
        OTHER_TEAMS = names(c -> {
            TeamData mine = own(c);
            return teams(c, (s, t) -> t != mine
                && (mine == null || !mine.isAlly(t.id)));
        });

    /**
     * Only teams the actor's own team lists as allies; nothing without a team.
     */
    private static final SuggestionProvider<class_2168>
        ALLIES = names(c -> {
            TeamData mine = own(c);
            return teams(c, (s, t) -> mine != null && mine.isAlly(t.id));
        });

    /**
     * Teams whose privacy is not INVITE, plus INVITE teams that have invited this actor.
     */
    private static final SuggestionProvider<class_2168>
        JOINABLE = names(c -> {
            UUID me = actor(c.getSource()).id();
            List<String> out = teams(c, (s, t) ->
                t.privacy != Privacy.INVITE || s.store.invitersOf(me).contains(t.id));
            // Operators may also join scoreboard teams.
            if (c.getSource().method_9259(2)) {
                // The names appended here may repeat a team name already in the list.
                out.addAll(c.getSource().method_9267());
            }
            return out;
        });

    /**
     * Only teams with an open invite for this actor, for accept and decline.
     */
    private static final SuggestionProvider<class_2168>
        INVITERS = names(c -> {
            UUID me = actor(c.getSource()).id();
            return teams(c, (s, t) -> s.store.invitersOf(me).contains(t.id));
        });

    /**
     * Only teams this actor has an open join request with, for cancel.
     */
    private static final SuggestionProvider<class_2168>
        ASKED = names(c -> {
            UUID me = actor(c.getSource()).id();
            return teams(c, (s, t) -> s.store.askedBy(me).contains(t.id));
        });

    /**
     * Names from the actor's own team's members, including the actor.
     */
    private static final SuggestionProvider<class_2168>
        MEMBERS = names(c -> {
            TeamData mine = own(c);
            List<String> out = new ArrayList<>();
            if (mine != null) {
                for (TeamData.Member m : mine.members) out.add(m.name);
            }
            return out;
        });

    /**
     * Names on the actor's team's outgoing invites.
     */
    private static final SuggestionProvider<class_2168>
        INVITED = names(c -> {
            TeamData mine = own(c);
            List<String> out = new ArrayList<>();
            if (mine != null) {
                for (TeamData.Invite i : mine.invites) out.add(i.playerName);
            }
            return out;
        });

    /**
     * Names on the actor's team's pending join requests.
     */
    private static final SuggestionProvider<class_2168>
        ASKING = names(c -> {
            TeamData mine = own(c);
            List<String> out = new ArrayList<>();
            if (mine != null) {
                for (TeamData.Request r : mine.requests) out.add(r.playerName);
            }
            return out;
        });

    /**
     * Every online player not already in the actor's team. Without a team, every online player is
     * offered, the actor included.
     */
    private static final SuggestionProvider<class_2168>
        INVITABLE = names(c -> {
            TeamData mine = own(c);
            List<String> out = new ArrayList<>();
            for (class_3222 p
                : c.getSource().method_9211().method_3760().method_14571()) {
                if (mine != null && mine.isMember(p.method_5667())) continue;
                out.add(p.method_7334().getName());
            }
            return out;
        });

    /**
     * Waypoint names from the actor's team, for waypoint remove.
     */
    private static final SuggestionProvider<class_2168>
        WAYPOINTS = names(c -> {
            TeamData mine = own(c);
            List<String> out = new ArrayList<>();
            if (mine != null) {
                for (TeamData.Waypoint w : mine.waypoints) out.add(w.name);
            }
            return out;
        });

    /**
     * Only suggestions: color accepts any six-digit hex or any name the formatting or dye lookups
     * know.
     */
    private static final String[] COLORS = {"red", "gold", "yellow", "green",
        "aqua", "blue", "light_purple", "white", "#D9805E"};

    /** Value suggestions for the team land rule being set. */
    private static final SuggestionProvider<class_2168>
        RULE_VALUES = (c, b) -> {
            // An unrecognised rule name offers no values at all.
            String rule = LandPins.canonical(StringArgumentType.getString(c, "rule"));
            if (rule == null) return b.buildFuture();
            // claimRank offers ranks; the four access rules offer members, allies or everyone;
            // every other rule is treated as a true/false switch.
            return switch (rule) {
                case "claimRank" -> class_2172.method_9253(
                    new String[] {"member", "moderator", "admin", "owner"}, b);
                case "build", "interact", "containers", "entities" -> class_2172.method_9253(
                    new String[] {"members", "allies", "everyone"}, b);
                default -> class_2172.method_9253(
                    new String[] {"true", "false"}, b);
            };
        };

    /** Value suggestions for the server land rule being set. */
    private static final SuggestionProvider<class_2168>
        LAND_RULE_VALUES = (c, b) -> {
            String rule = LandPins.canonical(StringArgumentType.getString(c, "rule"));
            if (rule == null) return b.buildFuture();
            // For server land the access rules offer only everyone or nobody; other rules are
            // true/false.
            return switch (rule) {
                case "build", "interact", "containers", "entities" ->
                    class_2172.method_9253(new String[] {"everyone", "nobody"}, b);
                default -> class_2172.method_9253(
                    new String[] {"true", "false"}, b);
            };
        };

    /**
     * Removes a child from a command node by clearing it out of
     * brigadier's private child maps; false when that did not work.
     */
    private static boolean detach(CommandNode<class_2168> root, String name) {
        try {
            // All three private maps of the root are collected first, so a missing field fails
            // before anything is removed.
            List<Map<?, ?>> maps = new ArrayList<>(3);
            for (String map : new String[] {"children", "literals", "arguments"}) {
                Field f = CommandNode.class.getDeclaredField(map);
                f.setAccessible(true);
                maps.add((Map<?, ?>) f.get(root));
            }
            for (Map<?, ?> map : maps) {
                // The child is removed from every map, so lookups by name and by kind both stop
                // finding it.
                map.remove(name);
            }
            // Success is checked through the public getChild rather than assumed.
            return root.getChild(name) == null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /** A copy of a game node that also requires operator level. */
    private static CommandNode<class_2168> operatorsOnly(
        CommandNode<class_2168> node
    ) {
        // createBuilder rebuilds this node's literal or argument with its command and redirect.
        // Only the copied top node gains the check; its children are the original nodes, reachable
        // only through it.
        ArgumentBuilder<class_2168, ?> copy = node.createBuilder();
        copy.requires(node.getRequirement().and(OPERATOR));
        for (CommandNode<class_2168> child : node.getChildren()) {
            // Children are attached as the same objects, not copies, so the game's tree below
            // keeps its own requirements and executors.
            copy.then(child);
        }
        return copy.build();
    }

    private TeamCommands() {}

    /**
     * One service call taking the service and an actor. A CommandSyntaxException it throws passes
     * through act to brigadier.
     */
    @FunctionalInterface
    private interface Op {
        OpResult run(TeamService service, Actor who)
            throws CommandSyntaxException;
    }
}
