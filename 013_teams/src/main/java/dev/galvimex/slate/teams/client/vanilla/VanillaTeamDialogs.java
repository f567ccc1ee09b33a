/*
 * Turns each TeamDialogs request into a new VanillaFormScreen that replaces the current screen,
 * with the stored menu screen as its parent. Most forms open through show(). Invite and both
 * pickers open through screen(), which returns the created screen so the form can be given its
 * host after it is shown. The pickers reuse SlateTeamDialogs' shared picker forms, so only the
 * hosting differs here.
 */
package dev.galvimex.slate.teams.client.vanilla;

import dev.galvimex.slate.teams.client.ui.dialog.BannerForm;
import dev.galvimex.slate.teams.client.ui.dialog.ConfirmForm;
import dev.galvimex.slate.teams.client.ui.dialog.CreateTeamForm;
import dev.galvimex.slate.teams.client.ui.dialog.FormPart;
import dev.galvimex.slate.teams.client.ui.dialog.InviteForm;
import dev.galvimex.slate.teams.client.ui.dialog.PickForm;
import dev.galvimex.slate.teams.client.ui.dialog.SlateTeamDialogs;
import dev.galvimex.slate.teams.client.ui.dialog.TeamDialogs;
import dev.galvimex.slate.teams.client.ui.dialog.TypedConfirmForm;
import dev.galvimex.slate.teams.client.ui.dialog.WaypointForm;
import dev.galvimex.slate.teams.model.BannerData;
import dev.galvimex.slate.teams.model.TeamData;
import dev.galvimex.slate.teams.model.TeamSummary;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;

/**
 * {@link TeamDialogs} in classic vanilla substance: each dialog is a {@link VanillaFormScreen} hosting one of
 * the shared {@code dialog} forms, returning to the menu screen when closed.
 */
final class VanillaTeamDialogs implements TeamDialogs {
    /**
     * Parent of every form screen opened here; VanillaTeamsScreen passes itself.
     */
    private final class_437 menu;

    VanillaTeamDialogs(class_437 menu) {
        this.menu = menu;
    }

    private void show(FormPart form) {
        class_310.method_1551().method_1507(new VanillaFormScreen(menu, form));
    }

    /** Open a form and return its screen, for forms that need to know their host. */
    private VanillaFormScreen screen(FormPart form) {
        VanillaFormScreen s = new VanillaFormScreen(menu, form);
        // The screen is already showing when it is returned, so host() links the form to a live
        // screen.
        class_310.method_1551().method_1507(s);
        return s;
    }

    @Override
    public void confirm(class_2561 title, class_2561 body, class_2561 okLabel, boolean danger, Runnable onOk) {
        show(new ConfirmForm(title, body, okLabel, danger, onOk));
    }

    @Override
    public void confirmTyped(class_2561 title, class_2561 body, String word, class_2561 okLabel, Runnable onOk) {
        show(new TypedConfirmForm(title, body, word, okLabel, onOk));
    }

    @Override
    public void foundTeam() {
        show(new CreateTeamForm());
    }

    @Override
    public void invite() {
        InviteForm form = new InviteForm();
        // The form has to exist before its screen can be built, so the host link is set
        // afterwards.
        form.host(screen(form));
    }

    @Override
    public void waypoint(@Nullable TeamData.Waypoint existing) {
        // A null existing waypoint is passed to the form unchanged.
        show(new WaypointForm(existing));
    }

    @Override
    public void banner(BannerData initial, Consumer<BannerData> onSave) {
        show(new BannerForm(initial, onSave));
    }

    @Override
    public void pickTeam(class_2561 title, List<TeamSummary> from, Consumer<TeamSummary> onPick) {
        // The picker's rows and callback come from the shared factory, and this class only
        // supplies the hosting screen.
        PickForm<TeamSummary> form = SlateTeamDialogs.teamPicker(title, from, onPick);
        form.host(screen(form));
    }

    @Override
    public void pickMember(class_2561 title, List<TeamData.Member> from, Consumer<TeamData.Member> onPick) {
        PickForm<TeamData.Member> form = SlateTeamDialogs.memberPicker(title, from, onPick);
        form.host(screen(form));
    }
}
