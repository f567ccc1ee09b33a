/*
 * Implements TeamDialogs by turning each request into a Slate Core modal or a FormDialog that
 * wraps a form part. For the invite form and the pickers, FormDialog.open returns the host, which
 * is then given to the form so that activating a row can submit. The static builders make the team
 * and member pickers, each with its own search words, row drawing and row height.
 */
package dev.galvimex.slate.teams.client.ui.dialog;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.core.widget.SlateModal;
import dev.galvimex.slate.teams.client.ui.kit.TeamsDraw;
import dev.galvimex.slate.teams.client.ui.kit.TeamsText;
import dev.galvimex.slate.teams.client.ui.kit.TeamsView;
import dev.galvimex.slate.teams.model.BannerData;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.model.TeamSummary;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

/**
 * The team dialogs built on Slate Core modals and form dialogs.
 */
public final class SlateTeamDialogs implements TeamDialogs {

    @Override
    public void confirm(class_2561 title, class_2561 body, class_2561 okLabel,
                        boolean danger, Runnable onOk) {
        // danger chooses the danger-styled confirmation over the plain one.
        if (danger) {
            SlateModal.confirmDanger(title, body, okLabel, onOk);
        } else {
            SlateModal.confirm(title, body, okLabel, onOk);
        }
    }

    @Override
    public void confirmTyped(class_2561 title, class_2561 body, String word,
                             class_2561 okLabel, Runnable onOk) {
        // The dialog asks the player to type word before onOk can run.
        FormDialog.open(new TypedConfirmForm(title, body, word, okLabel, onOk));
    }

    @Override
    public void foundTeam() {
        FormDialog.open(new CreateTeamForm());
    }

    @Override
    public void invite() {
        InviteForm form = new InviteForm();
        // The form is opened first because open returns the host. Until host is called, the form's
        // null check makes activating a row do nothing.
        form.host(FormDialog.open(form));
    }

    @Override
    public void waypoint(@Nullable TeamData.Waypoint existing) {
        FormDialog.open(new WaypointForm(existing));
    }

    @Override
    public void banner(BannerData initial, Consumer<BannerData> onSave) {
        FormDialog.open(new BannerForm(initial, onSave));
    }

    @Override
    public void pickTeam(class_2561 title, List<TeamSummary> from,
                         Consumer<TeamSummary> onPick) {
        PickForm<TeamSummary> form = teamPicker(title, from, onPick);
        form.host(FormDialog.open(form));
    }

    @Override
    public void pickMember(class_2561 title, List<TeamData.Member> from,
                           Consumer<TeamData.Member> onPick) {
        PickForm<TeamData.Member> form = memberPicker(title, from, onPick);
        form.host(FormDialog.open(form));
    }

    /**
     * Builds the form to pick a team, searched by name and tag.
     */
    public static PickForm<TeamSummary> teamPicker(class_2561 title,
                                                   List<TeamSummary> from,
                                                   Consumer<TeamSummary> onPick) {
        return new PickForm<TeamSummary>(title, Icon.SHIELD,
                TeamsText.t("pick.choose"), from,
                s -> s.name + " " + s.tag,
                (g, s, index, x, y, w, h, hovered, selected, mouseX, mouseY) -> {
                    Theme.current().palette();
                    TeamsDraw.bannerSmall(g, s.banner, x + 5, y + 2, 9, 1f);
                    class_2561 members = TeamsText.t("pick.members", s.members);
                    // right is the left edge of the members caption, which is right-aligned 5
                    // pixels from the edge. The name, starting at x + 20, may take right - x - 26
                    // pixels, which leaves 6 pixels before the caption.
                    int right = x + w - 5 - SlateDraw.width(members);
                    TeamsDraw.textFit(g, class_2561.method_43470(s.name),
                            x + 20, y + (h - 8) / 2, right - x - 26,
                            TeamsDraw.ink(s.color), 1f);
                    TeamsDraw.text(g, members, right,
                            y + (h - 8) / 2, TeamsDraw.caption(), 1f);
                }, 22, onPick);
    }

    /**
     * Builds the form to pick a team member, searched by name.
     */
    public static PickForm<TeamData.Member> memberPicker(class_2561 title,
                                                         List<TeamData.Member> from,
                                                         Consumer<TeamData.Member> onPick) {
        return new PickForm<TeamData.Member>(title, Icon.CROWN,
                TeamsText.t("pick.choose"), from,
                m -> m.name,
                (g, m, index, x, y, w, h, hovered, selected, mouseX, mouseY) -> {
                    Palette p = Theme.current().palette();
                    // A 12-pixel head, centred in the row, is drawn with the online value that
                    // TeamsView gives for the member id.
                    TeamsDraw.head(g, m.id, m.name, x + 5, y + (h - 12) / 2,
                            12, TeamsView.online(m.id), 1f);
                    class_2561 rank = TeamsText.rank(m.rank);
                    // The rank caption is right-aligned the same way, and the name, starting at x
                    // + 22, gets right - x - 28 pixels, which leaves a 6-pixel gap.
                    int right = x + w - 5 - SlateDraw.width(rank);
                    TeamsDraw.textFit(g, class_2561.method_43470(m.name),
                            x + 22, y + (h - 8) / 2, right - x - 28,
                            !hovered && !selected
                                    ? p.textMuted() : p.text(), 1f);
                    TeamsDraw.text(g, rank, right,
                            y + (h - 8) / 2, TeamsDraw.caption(), 1f);
                }, 18, onPick);
    }
}
