/*
 * Registers screen factories in CoreActions.SCREEN_FACTORIES under fixed ids, each opening an
 * admin page in a preset state. Most entries go through put, whose factory holds the chrome
 * variant, runs a setup step, optionally queues a dialog with ServerUi.pendingDialog and then
 * resolves the page through admin. The setup step stores a pending player, role, tab or view in
 * static fields. admin finds a page only when a factory is registered under "slate_server:admin/"
 * plus the page name, so those must be registered before one of these factories runs.
 */
package dev.galvimex.slate.server.client.ui.admin;

import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.screen.slot.MenuSlots;
import dev.galvimex.slate.server.client.ServerActions;
import dev.galvimex.slate.server.client.ServerState;
import dev.galvimex.slate.server.client.ui.ServerScreen;
import dev.galvimex.slate.server.client.ui.ServerUi;
import dev.galvimex.slate.server.client.ui.dialog.AdminForms;
import dev.galvimex.slate.server.client.ui.dialog.Forms;
import dev.galvimex.slate.server.client.ui.kit.Txt;
import dev.galvimex.slate.server.model.Punishment;
import dev.galvimex.slate.server.model.Role;
import dev.galvimex.slate.server.model.RoleBook;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.class_437;

import org.jetbrains.annotations.Nullable;

/**
 * Registers screen factories that open admin pages, dialogs and states
 * directly by id.
 */
public final class AdminShots {
    /** Offline-mode UUID for a sample player name. */
    private static UUID sample(String name) {
        // Name-based UUIDs are deterministic, so every sample("Juno") call yields the same id as
        // the juno variable used by the dialog entries.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public static void init() {
        put("slate_server:admin/player", "players", () -> AdminScreen.pendingPlayer(sample("Juno")), null);
        for (String tab : new String[]{"general", "permissions", "limits"}) {
            // Each pass of the loop captures its own tab value, so the three factories open the
            // moderator role on three different tabs.
            put("slate_server:admin/role/" + tab, "roles", () -> { RolesPage.pendingRole = "moderator"; RolesPage.pendingTab = tab; }, null);
        }
        for (String view : new String[]{"active", "history", "audit"}) {
            put("slate_server:admin/moderation/" + view, "moderation", () -> ModerationPage.pendingView = view, null);
        }

        UUID juno = sample("Juno");
        put("slate_server:admin/dialog/mute", "players", () -> AdminScreen.pendingPlayer(juno),
                () -> new AdminForms.PunishForm(juno, "Juno", Punishment.Kind.MUTE, () -> {}).show());
        put("slate_server:admin/dialog/ban", "players", () -> AdminScreen.pendingPlayer(juno),
                () -> new AdminForms.PunishForm(juno, "Juno", Punishment.Kind.BAN, () -> {}).show());
        put("slate_server:admin/dialog/warn", "players", () -> AdminScreen.pendingPlayer(juno),
                () -> new AdminForms.PunishForm(juno, "Juno", Punishment.Kind.WARN, () -> {}).show());
        put("slate_server:admin/dialog/grant", "players", () -> AdminScreen.pendingPlayer(juno), () -> {
            List<Role> roles = RoleBook.defaults().roles;
            // Leaves out roles whose everyone flag is set before the list reaches the grant form;
            // removeIf edits in place whatever list RoleBook.defaults() hands back.
            roles.removeIf(r -> r.everyone);
            new AdminForms.GrantForm(juno, "Juno", roles, () -> {}).show();
        });
        put("slate_server:admin/dialog/kit", "kits", () -> {}, () -> new AdminForms.KitForm(null, List.of(), () -> {}).show());
        // Once the existing kits arrive, type a name into the new-kit form.
        put("slate_server:admin/dialog/kit_taken", "kits", () -> {}, () -> ServerActions.adminKits(kits -> {
            // An absent kit list becomes an empty one, so the form still opens when the request
            // yields nothing.
            AdminForms.KitForm form = new AdminForms.KitForm(null, kits.orElse(List.of()), () -> {});
            form.show();
            // Characters are fed one by one through charTyped after show, so the form receives
            // "Starter" as typed input rather than as a preset value.
            for (char c : "Starter".toCharArray()) form.charTyped(c, 0);
        }));
        put("slate_server:admin/dialog/lines", "rules", () -> {},
                () -> new AdminForms.LinesForm(Txt.t("rule.rules"), Txt.t("rules.lines.hint"),
                        ServerState.hello().rules, 200, v -> true, (lines, then) -> {}).show());
        put("slate_server:admin/dialog/broadcast", "dashboard", () -> {},
                () -> new Forms.Prompt(Txt.t("dash.broadcast.title"), Icon.SEND,
                        Txt.t("dash.broadcast.caption"), "", 200, Txt.t("dash.broadcast.ok"),
                        v -> true, (v, then) -> {}).show());
        // The moderation page is set to its active view before the confirm dialog is queued over
        // it.
        put("slate_server:admin/dialog/lift", "moderation", () -> ModerationPage.pendingView = "active",
                () -> Forms.confirm(Txt.t("punish.mute.lift.title", "Juno"), Txt.t("punish.lift.body"),
                        Txt.t("punish.mute.lift"), () -> {}));

        // Dashboard as seen with the player-variant chrome.
        CoreActions.SCREEN_FACTORIES.put("slate_server:admin/state/denied",
                (Function<class_437, class_437>) parent -> {
            // Same dashboard as the plain entry, but with the "player" variant held instead of
            // "full".
            ServerUi.holdVariant("player");
            return admin(parent, "dashboard");
        });
        CoreActions.SCREEN_FACTORIES.put("slate_server:admin/state/noserver",
                (Function<class_437, class_437>) parent -> {
            ServerUi.holdVariant("full");
            class_437 admin = admin(parent, "dashboard");
            // The pretend state is set only when the resolved screen is a ServerScreen; the
            // menu-slot fallback in admin may return another kind of screen, which is then
            // returned unchanged.
            if (admin instanceof ServerScreen s) s.pretending(ServerState.Pretend.NO_SERVER);
            return admin;
        });
    }

    /**
     * Order matters: the variant is held and before runs ahead of admin, so the pending fields are
     * already set when the page factory builds the screen. dialog is null for entries that only
     * open a page.
     */
    private static void put(String id, String page, Runnable before, @Nullable Runnable dialog) {
        CoreActions.SCREEN_FACTORIES.put(id, (Function<class_437, class_437>) parent -> {
            ServerUi.holdVariant("full");
            before.run();
            if (dialog != null) ServerUi.pendingDialog(dialog);
            return admin(parent, page);
        });
    }

    private static class_437 admin(@Nullable class_437 parent, String page) {
        // Resolve through the registered page factory, falling back to the admin menu slot.
        Function<class_437, class_437> factory = (Function) CoreActions.SCREEN_FACTORIES.get("slate_server:admin/"
                + page);
        // For page "kits" this looks up "slate_server:admin/kits"; if nothing is registered there,
        // the generic admin menu slot is opened with the same parent.
        return factory == null ? MenuSlots.create("slate_server:admin", parent) : factory.apply(parent);
    }

    private AdminShots() {}
}
