package dev.galvimex.slate.bridge.game;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.yggdrasil.ProfileResult;

import dev.galvimex.slate.bridge.discord.Js;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_156;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * The face URL a {@code {skin}} {@code {uuid}} {@code {name}} placeholder expands to.
 *
 * <p>The skin is the texture id from the player's own profile; when the profile carries none, it is
 * fetched once from the session servers off the server thread. Offline (version 3) UUIDs are replaced
 * by the player's name.</p>
 */
public final class PlayerFace {
    private static final Pattern TEXTURE = Pattern.compile(
        "^https?://textures\\.minecraft\\.net/texture/([0-9a-f]{16,64})$"
    );

    /** Skin ids fetched per player; empty while pending or when none was found. */
    private static final Map<UUID, String> ASKED = new ConcurrentHashMap<>();

    public static String url(String template, class_3222 player) {
        GameProfile profile = player.method_7334();
        String skin = skinOf(profile);
        return url(
            template,
            player.method_5667(),
            profile.getName(),
            skin.isEmpty() ? asked(player.field_13995, profile) : skin
        );
    }

    /** The expansion from plain values. */
    public static String url(String template, @Nullable UUID uuid, String name, String skin) {
        if (template == null || template.isBlank()) return "";
        // Version 3 UUIDs are name-derived, so the name stands in for them.
        String id = uuid != null && uuid.version() != 3 ? uuid.toString() : name;
        return template
            .replace("{skin}", escape(skin.isEmpty() ? id : skin))
            .replace("{uuid}", escape(id))
            .replace("{name}", escape(name));
    }

    /** Drop one player, so the next lookup asks again. */
    public static void forget(UUID player) {
        ASKED.remove(player);
    }

    /** The texture id the player's own profile already carries, or empty. */
    static String skinOf(@Nullable GameProfile profile) {
        if (profile == null) return "";
        for (Property p : profile.getProperties().get("textures")) {
            String id = textureId(p.value());
            if (!id.isEmpty()) return id;
        }
        return "";
    }

    /** The skin id fetched once per online-mode player, off the server thread; empty until it arrives. */
    private static String asked(MinecraftServer server, GameProfile profile) {
        UUID id = profile.getId();
        // Only version 4 UUIDs are online-mode profiles the session servers can resolve.
        if (id == null || id.version() != 4) return "";
        // The empty placeholder, put atomically, ensures only the first caller schedules a fetch;
        // later calls get empty until a result lands.
        String known = ASKED.putIfAbsent(id, "");
        if (known != null) return known;
        class_156.method_27958()
            .execute(() -> {
                try {
                    String skin = skinOf(fetched(server, profile));
                    // When the fetch finds no skin the empty entry stays, so the player is not
                    // fetched again until forget.
                    if (!skin.isEmpty()) ASKED.put(id, skin);
                } catch (RuntimeException ignored) {
                }
            });
        return "";
    }

    @Nullable
    private static GameProfile fetched(MinecraftServer server, GameProfile profile) {
        ProfileResult result = server.method_3844().fetchProfile(profile.getId(), false);
        return result == null ? null : result.profile();
    }

    /** The texture id in a base64 {@code textures} property value, or empty. */
    public static String textureId(@Nullable String property) {
        if (property == null || property.isEmpty()) return "";
        try {
            JsonObject root = Js.obj(
                JsonParser.parseString(new String(Base64.getDecoder().decode(property), StandardCharsets.UTF_8))
            );
            Matcher m = TEXTURE.matcher(Js.str(Js.obj(Js.obj(root, "textures"), "SKIN"), "url"));
            return m.matches() ? m.group(1) : "";
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    private static String escape(String s) {
        // URLEncoder encodes spaces as plus, which is not a space in a path, so they become %20.
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private PlayerFace() {
    }
}
