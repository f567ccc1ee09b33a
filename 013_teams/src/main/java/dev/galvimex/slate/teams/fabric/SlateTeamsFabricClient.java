package dev.galvimex.slate.teams.fabric;

import net.fabricmc.api.ClientModInitializer;

/**
 * The client entry. It has nothing to set up.
 */
public final class SlateTeamsFabricClient implements ClientModInitializer {

    /**
     * Kept empty because the client entry point must exist even with nothing to do.
     */
    @Override
    public void onInitializeClient() {}

}
