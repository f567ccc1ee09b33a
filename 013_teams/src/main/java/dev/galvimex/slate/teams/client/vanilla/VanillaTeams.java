package dev.galvimex.slate.teams.client.vanilla;

import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.screen.ScreenIds;
import dev.galvimex.slate.core.screen.slot.Layout;
import dev.galvimex.slate.core.screen.slot.MenuSlots;

import java.util.function.Function;

import net.minecraft.class_437;

/**
 * Registrar for the vanilla (classic) layout of the teams screen. It registers the layout as a
 * {@link MenuSlots} payload for {@link Layout#VANILLA}, along with the form and preferences screens.
 */
public final class VanillaTeams {
    public static void init() {
        ScreenIds.register(VanillaTeamsScreen.class, "slate_teams:hub_vanilla", "Teams (vanilla layout)");
        ScreenIds.register(VanillaFormScreen.class, "slate_teams:form", "Teams form");
        // The preferences page in vanilla substance — classic buttons and sliders.
        ScreenIds.register(VanillaPrefsScreen.class, "slate_teams:preferences", "Teams preferences");
        // This layout is what the hub slot shows when Layout.VANILLA is selected.
        MenuSlots.provide("slate_teams:hub", Layout.VANILLA, VanillaTeamsScreen::new);
        // The cast picks the parent-taking constructor; the factory passes in whatever screen
        // opened the preferences, which is where closing returns.
        CoreActions.SCREEN_FACTORIES.put("slate_teams:preferences",
                (Function<class_437, class_437>) VanillaPrefsScreen::new);
    }

    private VanillaTeams() {}
}
