/*
 * Entry point of the shops module. A single shared instance runs the common setup, which brings up
 * core, declares permission nodes, registers network payloads and starts the runtime, in that
 * order. Client setup and hub entries go through a nested holder, so client classes load only on a
 * client.
 */
package dev.galvimex.slate.shops;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.module.SlateModule;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.shops.client.ShopsClient;
import dev.galvimex.slate.shops.net.ShopsNet;
import dev.galvimex.slate.shops.service.ShopsRuntime;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Slate Shops module.
 *
 * <p>Client classes are reached only through {@link ClientSide}, and only on a
 * client, so dedicated servers never load them.
 */
public final class SlateShops implements SlateModule {

    public static final String MOD_ID = "slate_shops";
    public static final Logger LOGGER = LoggerFactory.getLogger("Slate Shops");

    public static final SlateShops MODULE = new SlateShops();

    private SlateShops() {
    }

    /**
     * Builds an identifier in the MOD_ID namespace, so "shops" becomes slate_shops:shops.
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
        return class_2561.method_43471(MOD_ID + ".name");
    }

    @Override
    public Icon icon() {
        return Icon.TAG;
    }

    @Override
    public void init() {
        Slate.init();
        // Calling this empty method loads ShopNodes, so its permission nodes are declared before
        // networking and the runtime start.
        ShopNodes.init();
        ShopsNet.register();
        ShopsRuntime.init();
        LOGGER.info("[Slate Shops] init");
    }

    @Override
    public void initClient() {
        ClientSide.init();
    }

    @Override
    public List<HubEntry> hubEntries() {
        // On a server this returns an empty list without touching ClientSide, so ShopsClient is
        // never loaded there.
        return SlatePlatform.get().isClient() ? ClientSide.hubEntries() : List.of();
    }

    /** Client code, referenced only on a client. */
    private static final class ClientSide {
        static void init() {
            ShopsClient.init();
        }

        static List<HubEntry> hubEntries() {
            return ShopsClient.hubEntries();
        }
    }
}
