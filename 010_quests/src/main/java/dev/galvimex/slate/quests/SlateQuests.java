/*
 * Registers the quests module with the Slate core through one shared instance that reports its id,
 * translated name and icon. Common init starts the core, then registers the quest network channels
 * and the server side, in that order. Client setup, hub entries and actions go through a nested
 * holder, so client classes are referenced only when the platform reports a client. On a server,
 * hub entries and actions are empty lists.
 */
package dev.galvimex.slate.quests;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.layout.action.ActionType;
import dev.galvimex.slate.core.module.SlateModule;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.quests.client.QuestsClient;
import dev.galvimex.slate.quests.net.QuestsNet;
import dev.galvimex.slate.quests.server.QuestsServer;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Slate Quests entry point. */
public final class SlateQuests implements SlateModule {

    public static final String MOD_ID = "slate_quests";

    public static final Logger LOGGER = LoggerFactory.getLogger("Slate Quests");

    public static final SlateQuests MODULE = new SlateQuests();

    private SlateQuests() {}

    /**
     * Builds an id in this module's namespace; for example id("book") becomes slate_quests:book.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    @Override public String id() { return MOD_ID; }

    @Override public Component displayName() { return Component.translatable("slate_quests.name"); }

    @Override public Icon icon() { return Icon.QUEST; }

    @Override
    public void init() {
        // Runs the core's init before this module registers its packets and server hooks.
        Slate.init();
        QuestsNet.register();
        QuestsServer.init();
        LOGGER.info("[Slate Quests] init");
    }

    @Override
    public void initClient() {
        ClientSide.init();
    }

    @Override
    public List<HubEntry> hubEntries() {
        // On a dedicated server this returns an empty list without touching ClientSide, so that
        // class and its client imports are never resolved there.
        return SlatePlatform.get().isClient() ? ClientSide.hubEntries() : java.util.List.of();
    }

    @Override
    public List<ActionType> actions() {
        return SlatePlatform.get().isClient() ? ClientSide.actions() : java.util.List.of();
    }

    /** Client-only wiring, isolated so a dedicated server never loads a client class. */
    private static final class ClientSide {
        static void init() { QuestsClient.init(); }

        static List<HubEntry> hubEntries() { return QuestsClient.hubEntries(); }

        static List<ActionType> actions() { return QuestsClient.actions(); }
    }

}
