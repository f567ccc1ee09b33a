/*
 * Implements SlateModule for the server module: a fixed id, a translated display name, the shield
 * icon, and an init that sets up core, declares permission nodes, registers networking and starts
 * the runtime in that order. Client-only work goes through the nested ClientSide. hubEntries and
 * actions return empty lists unless the platform reports a client, so they reach those client
 * classes only on a client.
 */
package dev.galvimex.slate.server;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.layout.action.ActionType;
import dev.galvimex.slate.core.module.SlateModule;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.server.client.ServerClient;
import dev.galvimex.slate.server.net.ServerNet;
import dev.galvimex.slate.server.service.ServerRuntime;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Slate Server — the server-administration, moderation and convenience module.
 */
public final class SlateServer implements SlateModule {

    public static final String MOD_ID = "slate_server";
    public static final Logger LOGGER = LoggerFactory.getLogger("Slate Server");

    /**
     * Single shared instance; the constructor is private, so this is the only one.
     */
    public static final SlateServer MODULE = new SlateServer();

    private SlateServer() {
    }

    /**
     * Pairs MOD_ID as the namespace with the given path.
     */
    public static class_2960 id(String path) {
        return class_2960.method_60655(MOD_ID, path);
    }

    @Override
    public String id() {
        return MOD_ID;
    }

    @Override
    public class_2561 displayName() {
        return class_2561.method_43471("slate_server.name");
    }

    @Override
    public Icon icon() {
        return Icon.SHIELD;
    }

    @Override
    public void init() {
        // Core first, then this module's nodes, network and runtime.
        Slate.init();
        // Nodes.init only forces class initialization; it runs before ServerNet and ServerRuntime
        // so the nodes are declared before either is set up.
        Nodes.init();
        ServerNet.register();
        ServerRuntime.init();
        LOGGER.info("[Slate Server] init");
    }

    @Override
    public void initClient() {
        ClientSide.init();
    }

    @Override
    public List<HubEntry> hubEntries() {
        // On a non-client platform an empty list is returned without touching ClientSide.
        if (!SlatePlatform.get().isClient()) return List.of();
        return ClientSide.hubEntries();
    }

    @Override
    public List<ActionType> actions() {
        if (!SlatePlatform.get().isClient()) return List.of();
        return ClientSide.actions();
    }

    /**
     * Client-only surface behind the platform guard, kept in a nested class so
     * client classes load only when it is used.
     */
    private static final class ClientSide {
        static void init() {
            ServerClient.init();
        }

        static List<HubEntry> hubEntries() {
            return ServerClient.hubEntries();
        }

        static List<ActionType> actions() {
            return ServerClient.actions();
        }
    }
}
