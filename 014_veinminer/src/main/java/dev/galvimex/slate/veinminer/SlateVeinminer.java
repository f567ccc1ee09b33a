package dev.galvimex.slate.veinminer;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.module.SlateModule;
import dev.galvimex.slate.core.perm.Perms;
import dev.galvimex.slate.core.platform.ModInfo;
import dev.galvimex.slate.core.platform.SlatePlatform;
import dev.galvimex.slate.veinminer.client.VeinClient;
import dev.galvimex.slate.veinminer.client.VeinSettingsTab;
import dev.galvimex.slate.veinminer.config.VeinServerConfig;
import dev.galvimex.slate.veinminer.net.VeinNet;
import dev.galvimex.slate.veinminer.server.VeinServer;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The module entry. {@link Slate#init()} runs first, then permissions, the config file,
 * packets and the server and client wiring are set up.
 */
public final class SlateVeinminer implements SlateModule {

    public static final String MOD_ID = "slate_veinminer";

    public static final Logger LOGGER = LoggerFactory.getLogger("Slate Veinminer");

    public static final SlateVeinminer MODULE = new SlateVeinminer();

    /** Permission node: may perform vein mines. Default level 0: everyone. */
    public static final String USE = MOD_ID + ".use";
    /** Permission node: may change the module's server-wide rules. Default level 2: operator. */
    public static final String ADMIN = MOD_ID + ".admin";

    private SlateVeinminer() {
    }

    /**
     * Builds an id in this module's namespace, e.g. id("rules") gives slate_veinminer:rules.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    /**
     * Falls back to "dev" when the platform reports no mod info, as when run from a development
     * setup.
     */
    public static String version() {
        return SlatePlatform.get().modInfo(MOD_ID)
                .map(ModInfo::version)
                .orElse("dev");
    }

    /**
     * A development hook: reads {@code -Dslate.veinminer.<name>=value} from the JVM
     * arguments, trimmed, or an empty string when it is not set.
     */
    public static String devProperty(String name) {
        String value = System.getProperty("slate.veinminer." + name);
        return value == null ? "" : value.trim();
    }

    @Override
    public String id() {
        return MOD_ID;
    }

    @Override
    public Component displayName() {
        return Component.translatable(MOD_ID + ".name");
    }

    @Override
    public Icon icon() {
        return Icon.BOLT;
    }

    @Override
    public void init() {
        // Runs before anything below, so the shared Slate services used for permissions, config
        // and networking exist when this module touches them.
        Slate.init();

        // Both nodes are declared here, before any handler that checks them is registered.
        Perms.declare(USE, 0);
        Perms.declare(ADMIN, 2);

        // Loading the config file up front means a missing or broken file shows at startup instead
        // of on the first vein mine.
        VeinServerConfig.file();
        // Packets are registered before the join handler is wired, so a player joining can be sent
        // rules at once.
        VeinNet.register();

        // The casts pick the Consumer overload for each method reference, since register may
        // accept more than one functional type.
        SlateEvents.SERVER_STARTED.register((Consumer<MinecraftServer>) VeinServer::onServerStarted);
        SlateEvents.SERVER_STOPPING.register((Consumer<MinecraftServer>) VeinServer::onServerStopping);
        SlateEvents.SERVER_TICK_END.register((Consumer<MinecraftServer>) VeinServer::onServerTick);
        SlateEvents.PLAYER_JOINED.register((Consumer<ServerPlayer>) VeinServer::onJoin);
        SlateEvents.PLAYER_LEFT.register((Consumer<ServerPlayer>) VeinServer::onLeave);

        LOGGER.info("[Slate Veinminer] init");
    }

    @Override
    public void initClient() {
        // Goes through the holder so client classes are only linked on the client.
        ClientSide.init();
    }

    /**
     * The client wiring, kept behind a holder so a dedicated server never links a client
     * class. The settings tab is only registered when Slate Config is loaded.
     */
    private static final class ClientSide {

        static void init() {
            VeinClient.init();
            // The tab class depends on Slate Config, so it is only touched when that mod is
            // present.
            if (SlatePlatform.get().isModLoaded("slate_config")) {
                VeinSettingsTab.register();
            }
        }

        private ClientSide() {
        }
    }
}
