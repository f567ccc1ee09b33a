package dev.galvimex.slate.server.fabric;

import dev.galvimex.slate.server.SlateServer;
import dev.galvimex.slate.server.platform.ServerPlatform;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.util.TriState;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1657;
import net.minecraft.class_2168;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/**
 * Server side Fabric hooks.
 *
 * <p><i>fabric-permissions-api</i> is consulted when it is present and offers
 * a way to ask it in this version. The class is resolved by name and the
 * answer read off the invoked method rather than off an import; when no
 * usable method is found, a warning is logged and the roles decide alone.
 */
public final class FabricServerPlatform implements ServerPlatform {

    private static final String API_MOD = "fabric-permissions-api-v0";
    private static final String API_CLASS = "me.lucko.fabric.api.permissions.v0.Permissions";

    private static boolean looked;
    private static @Nullable Method ask;
    private static boolean bySource;

    /** Finds a way to ask, at the first question, exactly once. */
    private static synchronized void look() {
        // Set before any lookup can fail, so a missing mod or a reflection error is tried and
        // logged once, not at every question.
        if (looked) return;
        looked = true;
        if (!FabricLoader.getInstance().isModLoaded(API_MOD)) return;
        try {
            Class<?> api = Class.forName(API_CLASS);
            Method byEntity = null;
            Method bySourceMethod = null;
            // getMethods sees only public methods; a candidate must be static, take (something,
            // String) and return TriState.
            for (Method m : api.getMethods()) {
                if (!m.getName().equals("getPermissionValue")) continue;
                if (!Modifier.isStatic(m.getModifiers())) continue;
                if (m.getParameterCount() != 2) continue;
                if (m.getParameterTypes()[1] != String.class) continue;
                if (m.getReturnType() != TriState.class) continue;
                Class<?> first = m.getParameterTypes()[0];
                // A first parameter that accepts a server player wins; one that takes only a
                // command source is kept as the fallback.
                if (first.isAssignableFrom(class_3222.class)) byEntity = m;
                else if (first.isAssignableFrom(class_2168.class)) bySourceMethod = m;
            }
            ask = byEntity != null ? byEntity : bySourceMethod;
            // True also when nothing matched, which does no harm because ask is then null and
            // never invoked.
            bySource = byEntity == null;
            if (ask == null) {
                SlateServer.LOGGER.warn("[Slate Server] {} is installed but offers no way to ask it"
                        + " that this version knows; the roles decide alone", API_MOD);
            }
        } catch (ReflectiveOperationException | LinkageError e) {
            SlateServer.LOGGER.warn("[Slate Server] {} is installed but could not be reached ({});"
                    + " the roles decide alone", API_MOD, e.toString());
        }
    }

    @Override
    public @Nullable String externalPermissions() {
        // The lookup is lazy, so the first caller pays for the class scan.
        look();
        if (ask == null) return null;
        // Shows the mod's display name, falling back to its id when the container has no metadata
        // to offer.
        return FabricLoader.getInstance().getModContainer(API_MOD)
                .map(c -> c.getMetadata().getName()).orElse(API_MOD);
    }

    @Override
    public @Nullable Boolean externalPermission(class_3222 actor, String node) {
        look();
        // Read once into a local so the null check and the invoke see the same method.
        Method m = ask;
        if (m == null) return null;
        try {
            // A source-only method gets the player's command source; an entity method gets the
            // player itself.
            Object answer = m.invoke(null, bySource ? actor.method_5671() : actor, node);
            // Anything other than a TriState, including null, counts as no answer.
            return answer instanceof TriState state ? state.getBoxed() : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A failure inside the permission mod means no answer, so the roles still decide
            // rather than the call throwing.
            return null;
        }
    }

    @Override
    public boolean isFakePlayer(class_1657 player) {
        return player instanceof FakePlayer;
    }
}
