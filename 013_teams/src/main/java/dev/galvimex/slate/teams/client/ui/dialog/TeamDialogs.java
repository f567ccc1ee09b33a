package dev.galvimex.slate.teams.client.ui.dialog;

import dev.galvimex.slate.teams.model.BannerData;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.model.TeamSummary;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

/**
 * The façade every teams screen hands to its tabs — the one way to open any
 * dialog.
 */
public interface TeamDialogs {

    /**
     * A confirm built from plain text: cancel plus the commit button, styled
     * as danger when {@code danger} is set.
     */
    void confirm(class_2561 title, class_2561 body,
            class_2561 okLabel, boolean danger, Runnable onOk);

    /** A confirm whose commit button arms only once the given word is typed. */
    void confirmTyped(class_2561 title, class_2561 body,
            String word, class_2561 ok, Runnable onOk);

    /** Found a team. */
    void foundTeam();

    /** Invite a player. */
    void invite();

    /** Add or edit a waypoint; {@code existing == null} means add. */
    void waypoint(@Nullable TeamData.Waypoint existing);

    /** The banner designer; {@code onDone} receives the chosen spec. */
    void banner(BannerData current, Consumer<BannerData> onDone);

    /** Pick one server team. */
    void pickTeam(class_2561 title, List<TeamSummary> teams,
            Consumer<TeamSummary> onPick);

    /** Pick one team member. */
    void pickMember(class_2561 title, List<TeamData.Member> members,
            Consumer<TeamData.Member> onPick);
}
