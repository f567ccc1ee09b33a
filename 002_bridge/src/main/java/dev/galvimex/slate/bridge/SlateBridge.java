/*
 * Registers the bridge as a SlateModule with its id, display name and icon. init starts the core,
 * declares the admin permission at level 3 and then starts Bridge. Client init adds the settings
 * tab only when slate_config is loaded.
 */
package dev.galvimex.slate.bridge;

import dev.galvimex.slate.bridge.client.BridgeSettingsTab;
import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.module.SlateModule;
import dev.galvimex.slate.core.perm.Perms;
import dev.galvimex.slate.core.platform.ModInfo;
import dev.galvimex.slate.core.platform.SlatePlatform;

import net.minecraft.class_2561;
import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SlateBridge implements SlateModule {

    public static final String MOD_ID = "slate_bridge";

    public static final Logger LOGGER = LoggerFactory.getLogger("Slate Discord Bridge");

    public static final SlateBridge MODULE = new SlateBridge();

    public static final String ADMIN = MOD_ID + ".admin";

    private SlateBridge() {}

    public static class_2960 id(String path) {
        return class_2960.method_60655(MOD_ID, path);
    }

    public static String version() {
        // Falls back to "dev" when the platform reports no mod info for this id.
        return SlatePlatform.get().modInfo(MOD_ID).map(ModInfo::version).orElse("dev");
    }

    @Override public String id() { return MOD_ID; }
    @Override public class_2561 displayName() { return class_2561.method_43471("slate_bridge.name"); }
    @Override public Icon icon() { return Icon.LINK; }

    @Override
    public void init() {
        Slate.init();
        Perms.declare(ADMIN, 3);
        Bridge.init();
        LOGGER.info("[Slate Discord Bridge] init");
    }

    @Override
    public void initClient() {
        // ClientSide.init runs only when slate_config is loaded, so BridgeSettingsTab and the
        // config types it imports are reached only through this separate nested class.
        if (SlatePlatform.get().isModLoaded("slate_config")) ClientSide.init();
    }

    private static final class ClientSide {
        static void init() {
            BridgeSettingsTab.register();
        }
    }
}
