/*
 * Supplies the hub screen's sidebar: the page ids to list, the page object for each id, the
 * permission node that gates the menu, and the header status drawn at the right. Page ids follow
 * the feature flags held in ServerState. page builds each page bound to this screen. headerStatus
 * lays its parts out from right to left and returns where it stopped, so the caller can keep going
 * leftwards.
 */
package dev.galvimex.slate.server.client.ui.hub;

import dev.galvimex.slate.core.perm.Perms;
import dev.galvimex.slate.core.screen.SidebarPage;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.server.Nodes;
import dev.galvimex.slate.server.client.ServerClient;
import dev.galvimex.slate.server.client.ServerState;
import dev.galvimex.slate.server.client.ui.ServerScreen;
import dev.galvimex.slate.server.client.ui.kit.Txt;
import dev.galvimex.slate.server.client.ui.kit.Ui;
import dev.galvimex.slate.server.model.Role;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;

/** The sidebar hub. Pages are picked from the features the server reports. */
public final class ServerHubScreen extends ServerScreen {

    public ServerHubScreen(@Nullable class_437 parent) {
        super(class_2561.method_43471("slate_server.title"), parent,
                "slate_server:hub", ServerClient.takePendingPage());
    }

    @Override
    protected List<String> pageIds() {
        // With no server state, or a newer server, the full ServerClient.PAGES list is used
        // without filtering.
        if (!ServerState.available() || ServerState.newerServer()) return ServerClient.PAGES;

        List<String> out = new ArrayList<>();
        // One travel flag covers homes, back, spawn and random teleport, so any one of them adds
        // the homes page.
        boolean travel = ServerState.feature("homes") || ServerState.feature("back")
                || ServerState.feature("spawn") || ServerState.feature("random_teleport");
        if (travel) out.add("homes");
        if (ServerState.feature("warps")) out.add("warps");
        // Players and info are always listed; the other pages appear only when their feature is
        // reported, and always in this fixed order.
        out.add("players");
        if (ServerState.feature("rankings")) out.add("rankings");
        if (ServerState.feature("mail")) out.add("mail");
        if (ServerState.feature("kits")) out.add("kits");
        out.add("info");
        return out;
    }

    @Override
    @Nullable
    protected SidebarPage page(String id) {
        // Ids other than these seven give null. Warps is built here with places off, so it shows
        // no spawn card.
        return switch (id) {
            case "homes" -> new HomesPage(this);
            case "warps" -> new WarpsPage(this, "warps", Txt.page("warps"), false);
            case "players" -> new PlayersPage(this);
            case "rankings" -> new RankingsPage(this);
            case "mail" -> new MailPage(this);
            case "kits" -> new KitsPage(this);
            case "info" -> new InfoPage(this);
            default -> null;
        };
    }

    @Override
    protected Perms.Node menuNode() {
        return Nodes.HUB_USE;
    }

    /** Online count + the viewer's first role chip, laid out leftwards from {@code right}. */
    @Override
    protected int headerStatus(class_332 g, int right, int y, int mouseX, int mouseY) {
        class_2561 online = Txt.t("header.online", ServerState.online().size());
        // Each part moves right leftwards by its width. With right at 300 and a 40-wide count, the
        // text starts at 260, the dot spans 253 to 257, and right drops to 246 before the role
        // chip.
        right -= field_22793.method_27525(online);
        Ui.text(g, online, right, y, Theme.current().palette().textMuted(), 1f);
        g.method_25294(right - 7, y + 2, right - 3, y + 6, Theme.current().palette().success());
        right -= 14;

        List<Role.Tag> roles = ServerState.hello().roles;
        // Only the first role is shown; with no roles, right is returned as it stands after the
        // count.
        if (!roles.isEmpty()) {
            right -= Ui.roleChipWidth(roles.get(0));
            Ui.roleChip(g, roles.get(0), right, y - 2, 1f);
        }
        return right;
    }
}
