/*
 * Admin screen that chooses its sidebar tabs from the player's permissions plus registered extra
 * pages, maps each tab id to a page object, and turns the server-side admin watch on or off.
 * pageIds decides which ids appear and page builds them. build enables the watch only when
 * dashboard access is granted, and removing the screen disables it. While the roles page is
 * current, it gets mouse and key input first. Static helpers carry a pending player between page
 * builds and wrap server replies so that failures show a toast.
 */
package dev.galvimex.slate.server.client.ui.admin;

import dev.galvimex.slate.core.perm.Perms;
import dev.galvimex.slate.core.screen.SidebarPage;
import dev.galvimex.slate.core.theme.Palette;
import dev.galvimex.slate.core.theme.Theme;
import dev.galvimex.slate.server.Nodes;
import dev.galvimex.slate.server.client.ServerActions;
import dev.galvimex.slate.server.client.ServerClient;
import dev.galvimex.slate.server.client.ServerState;
import dev.galvimex.slate.server.client.ui.ServerScreen;
import dev.galvimex.slate.server.client.ui.hub.WarpsPage;
import dev.galvimex.slate.server.client.ui.kit.Txt;
import dev.galvimex.slate.server.client.ui.kit.Ui;
import dev.galvimex.slate.server.model.AdminData;
import dev.galvimex.slate.server.net.ServerNet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;

/**
 * Panel de administración: dashboard, jugadores, roles, lugares, kits,
 * moderación, reglas y mundo en el shell de pestañas común, cada pestaña
 * según los permisos del jugador, más las páginas extra registradas.
 */
public final class AdminScreen extends ServerScreen {
    /**
     * Records whether adminWatch(true) was sent, so watch and unwatch send each change at most
     * once and never send an off without a prior on.
     */
    private boolean watching;
    /** Jugador pendiente de abrir en la pestaña Players. */
    private static @Nullable UUID pendingPlayer;

    public AdminScreen(@Nullable class_437 parent) {
        // The starting page comes from ServerClient's pending admin page.
        super(Txt.t("admin.title"), parent, "slate_server:admin", ServerClient.takePendingAdminPage());
    }

    @Override
    protected List<String> pageIds() {
        // Sin estado disponible o con un servidor más nuevo: la lista fija de páginas.
        if (!ServerState.available() || ServerState.newerServer()) {
            return ServerClient.ADMIN_PAGES;
        }
        // Tabs follow this fixed order. Extras come after the built-in pages, in list order.
        // Re-registering an id moves that extra to the end.
        List<String> out = new ArrayList<>();
        if (ServerState.may(Nodes.ADMIN_DASHBOARD)) {
            out.add("dashboard");
        }
        if (ServerState.may(Nodes.ADMIN_PLAYERS)) {
            out.add("players");
        }
        if (ServerState.may(Nodes.ADMIN_ROLES)) {
            out.add("roles");
        }
        // Places needs warp or spawn permission, and moderation needs history or audit, so one
        // node of either pair is enough.
        if (ServerState.may(Nodes.WARP_SET) || ServerState.may(Nodes.SPAWN_SET)) {
            out.add("places");
        }
        if (ServerState.may(Nodes.ADMIN_KITS)) {
            out.add("kits");
        }
        if (ServerState.may(Nodes.MOD_HISTORY) || ServerState.may(Nodes.ADMIN_AUDIT)) {
            out.add("moderation");
        }
        if (ServerState.may(Nodes.ADMIN_RULES)) {
            out.add("rules");
        }
        if (ServerState.may(Nodes.ADMIN_WORLD)) {
            out.add("world");
        }
        // Páginas extra registradas.
        for (AdminPages.Extra extra : AdminPages.all()) {
            if (extra.shown().getAsBoolean()) {
                out.add(extra.id());
            }
        }
        // With no permitted page the dashboard is still listed, so the sidebar always has a tab.
        if (out.isEmpty()) {
            out.add("dashboard");
        }
        return out;
    }

    @Override
    protected @Nullable SidebarPage page(String id) {
        return switch (id) {
            case "dashboard" -> new DashboardPage(this);
            case "players" -> new AdminPlayersPage(this);
            case "roles" -> new RolesPage(this);
            case "places" -> new WarpsPage(this, "places", Txt.adminPage("places"), true);
            case "kits" -> new AdminKitsPage(this);
            case "moderation" -> new ModerationPage(this);
            case "rules" -> new RulesPage(this);
            case "world" -> new WorldPage(this);
            default -> {
                AdminPages.Extra extra = AdminPages.get(id);
                // An id that is neither built in nor registered yields null. Extras are built by
                // their factory with this screen as the parent.
                yield extra == null ? null : extra.make().apply(this);
            }
        };
    }

    @Override
    protected Perms.Node menuNode() {
        return Nodes.ADMIN_MENU;
    }

    /** Activa el seguimiento admin en el servidor, una sola vez. */
    void watch() {
        if (watching) {
            return;
        }
        watching = true;
        ServerActions.adminWatch(true);
    }

    private void unwatch() {
        if (!watching) {
            return;
        }
        watching = false;
        ServerActions.adminWatch(false);
    }

    @Override
    protected void build() {
        super.build();
        // The watch needs available state, a server that is not newer, and both the menu and
        // dashboard nodes. Each build re-checks, so losing a permission sends the off.
        if (ServerState.available() && !ServerState.newerServer()
                && ServerState.may(Nodes.ADMIN_MENU) && ServerState.may(Nodes.ADMIN_DASHBOARD)) {
            watch();
        } else {
            unwatch();
        }
    }

    @Override
    public void method_25432() {
        // Removal sends the matching off, but only if the watch was on.
        super.method_25432();
        unwatch();
    }

    // La página de roles recibe primero el ratón y el teclado.
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Roles sees the click first. If it reports the click handled, the base screen never gets
        // it.
        if (currentPage() instanceof RolesPage roles
                && roles.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only the vertical scroll amount reaches the roles page.
        if (currentPage() instanceof RolesPage roles && roles.mouseScrolled(mouseX, mouseY, scrollY)) {
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // The roles page receives the key code and modifiers but not the scan code.
        if (currentPage() instanceof RolesPage roles && roles.keyPressed(keyCode, modifiers)) {
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Abre el perfil de un jugador en la pestaña Players. Si ya estás en
     * players, refresca.
     */
    public void openPlayer(UUID player) {
        // The player is stored before any rebuild, so whichever path builds the players page can
        // take it through takePendingPlayer.
        pendingPlayer = player;
        if (currentPage() != null && currentPage().id().equals("players")) {
            refreshPage();
        } else {
            go("players");
        }
    }

    /** Consume el jugador pendiente, una vez. */
    static @Nullable UUID takePendingPlayer() {
        // Returns null when nothing is pending. Because the field is cleared, a second call
        // returns null too.
        UUID player = pendingPlayer;
        pendingPlayer = null;
        return player;
    }

    /** Deja pendiente abrir este jugador en la próxima construcción. */
    static void pendingPlayer(@Nullable UUID player) {
        pendingPlayer = player;
    }

    /** Ack con refresco: en éxito corre then, en fallo muestra el motivo. */
    static java.util.function.Consumer<ServerNet.Result> after(Runnable then) {
        // On failure then is skipped and a toast shows the failure title with
        // ServerActions.describe's text.
        return result -> {
            if (result.ok()) {
                then.run();
            } else {
                dev.galvimex.slate.core.widget.SlateToasts.show(
                        net.minecraft.class_2561.method_43471("slate_server.result.failed"),
                        ServerActions.describe(result),
                        dev.galvimex.slate.core.gfx.Icon.WARNING);
            }
        };
    }

    /** Ack que devuelve éxito/fallo al llamador, con el toast ya puesto. */
    static java.util.function.Consumer<ServerNet.Result> settled(java.util.function.Consumer<Boolean> then) {
        // Unlike after, then always runs and receives result.ok(), after any failure toast is
        // shown.
        return result -> {
            if (!result.ok()) {
                dev.galvimex.slate.core.widget.SlateToasts.show(
                        net.minecraft.class_2561.method_43471("slate_server.result.failed"),
                        ServerActions.describe(result),
                        dev.galvimex.slate.core.gfx.Icon.WARNING);
            }
            then.accept(result.ok());
        };
    }

    @Override
    protected int headerStatus(net.minecraft.class_332 g, int right, int y, int mouseX, int mouseY) {
        Palette palette = Theme.current().palette();
        AdminData.Dashboard dash = ServerState.dashboard();
        // Chips are laid out right to left. Each chipRight returns the new right edge, and 6 is
        // subtracted before the next chip.
        if (dash != null) {
            // TPS is formatted with Locale.ROOT and one decimal. For example, 19.96 shows as 20.0
            // on any locale.
            right = Ui.chipRight(g, Txt.t("admin.header.tps", String.format(
                            java.util.Locale.ROOT, "%.1f", dash.tps)),
                    right, y - 2, tpsColor(dash.tps, palette), 1f) - 6;
        }
        // Maintenance shows if either the hello data or the dashboard reports it, so it appears
        // even before a dashboard arrives.
        if (ServerState.hello().maintenance || (dash != null && dash.maintenance)) {
            right = Ui.chipRight(g, Txt.t("admin.header.maintenance"), right, y - 2, palette.warning(), 1f) - 6;
        }
        return right;
    }

    /** Health color bands for a TPS reading. */
    static int tpsColor(double tps, Palette palette) {
        // 19 and up is success, 15 up to 19 is warning, and below 15 is danger. For example, 17.2
        // is warning.
        return tps >= 19 ? palette.success() : tps >= 15 ? palette.warning() : palette.danger();
    }

    /** Health color bands for a tick time in ms. */
    static int tickColor(double ms, Palette palette) {
        // Up to 40 ms is success, above 40 up to 50 is warning, and above 50 is danger. For
        // example, 45 ms is warning.
        return ms <= 40 ? palette.success() : ms <= 50 ? palette.warning() : palette.danger();
    }
}
