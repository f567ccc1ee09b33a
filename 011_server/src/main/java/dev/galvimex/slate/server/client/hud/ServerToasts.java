package dev.galvimex.slate.server.client.hud;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.widget.SlateToasts;
import dev.galvimex.slate.server.ServerClientConfig;
import dev.galvimex.slate.server.client.ServerClient;
import dev.galvimex.slate.server.client.ServerState;
import dev.galvimex.slate.server.client.ui.kit.Txt;
import dev.galvimex.slate.server.client.ui.kit.Ui;
import dev.galvimex.slate.server.model.TeleportRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1074;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_5250;

import org.jetbrains.annotations.Nullable;

/**
 * The moments a player is told about: a request arriving, and every notice the
 * server sends. The {@code tpa_received} and {@code tpahere_received} notices
 * spawn no toast of their own; the request toast speaks for them.
 */
final class ServerToasts {

    private ServerToasts() {}

    /** A request shown as a toast, and until when the keys may answer it. */
    private record Asked(class_2561 title, long untilMs) {}

    /**
     * Keyed by the requesting player, so a later request from the same player replaces the earlier
     * one rather than stacking.
     */
    private static final Map<UUID, Asked> REQUESTS = new HashMap<>();

    /** A leave clears everything. */
    static void clear() {
        REQUESTS.clear();
    }

    /** Was there a request from this player still on OUR clock? The keys ask it. */
    static boolean asking(UUID from) {
        Asked asked = REQUESTS.get(from);
        // The deadline is the toast's life on this client, not the server's expiry; past it the
        // keys no longer answer.
        return asked != null && System.currentTimeMillis() < asked.untilMs();
    }

    static void notice(ServerState.NoticeView notice) {
        ServerClientConfig config = ServerClientConfig.get();
        // A null or blank key has no text to show and is dropped.
        if (!config.notices || notice.key() == null || notice.key().isBlank()) return;
        String key = notice.key();
        // incoming requests get their toast from requests()
        if (key.equals("tpa_received") || key.equals("tpahere_received")) return;
        boolean letter = key.equals("mail_received");
        if (letter && !config.mailToast) return;

        String base = "slate_server.notice." + key;
        Object[] args = notice.args() == null ? new Object[0] : notice.args().toArray();
        class_5250 title;
        class_2561 body;
        if (class_1074.method_4663(base)) {
            // translated client-side, so it reads in the client's language
            title = class_2561.method_43469(base, args);
            body = class_1074.method_4663(base + ".body")
                    ? class_2561.method_43469(base + ".body", args) : null;
        } else {
            // a key this client does not know: a generic title, with the args as the body
            title = Txt.t("toast.unknown");
            // A key with no args gets the generic title alone.
            body = args.length == 0 ? null : class_2561.method_43470(String.join(", ", notice.args()));
        }
        // the sender's tint colours the title; zero means none
        if ((notice.color() & 0x00FFFFFF) != 0) {
            int tint = Ui.ink(notice.color() & 0x00FFFFFF) & 0x00FFFFFF;
            title.method_27694(s -> s.method_36139(tint));
        }
        // clicking opens the hub page the notice belongs to, if there is one
        String page = page(key);
        SlateToasts.show(title, body, icon(key),
                page == null ? null : () -> {
                    // Availability is checked at click time, because the hub may be gone by the
                    // time the toast is clicked.
                    if (ServerClient.hubAvailable()) ServerClient.open(page);
                });
        if (letter) sound();
    }

    private static Icon icon(String key) {
        return switch (key) {
            case "tpa_accepted" -> Icon.CHECK;
            case "tpa_denied", "tpa_expired" -> Icon.CLOSE;
            case "cancelled_moved", "cancelled_hurt" -> Icon.WORLD;
            case "mail_received" -> Icon.SEND;
            case "role_granted", "role_revoked" -> Icon.CROWN;
            case "kit_received" -> Icon.PACK;
            case "muted" -> Icon.MIC_OFF;
            case "unmuted" -> Icon.MIC;
            case "warned" -> Icon.WARNING;
            case "frozen" -> Icon.LOCK;
            case "unfrozen" -> Icon.UNLOCK;
            case "death_place" -> Icon.PIN;
            default -> key.contains("mail") ? Icon.SEND
                    : key.contains("role") ? Icon.CROWN
                    : key.contains("kit") ? Icon.PACK
                    : key.contains("tp") ? Icon.WORLD : Icon.SERVER;
        };
    }

    @Nullable
    private static String page(String key) {
        return switch (key) {
            case "warned", "muted", "role_granted", "role_revoked" -> "info";
            case "kit_received" -> "kits";
            case "death_place" -> "homes";
            case "mail_received" -> "mail";
            case "tpa_accepted", "tpa_denied", "tpa_expired" -> "players";
            default -> null;
        };
    }

    static void requests() {
        ServerClientConfig config = ServerClientConfig.get();
        Map<UUID, TeleportRequest> incoming = new HashMap<>();
        for (TeleportRequest r : ServerState.requests()) {
            if (r.incoming) incoming.put(r.player, r);
        }

        // the request is gone (answered or expired server-side): take its toast
        // down too
        REQUESTS.entrySet().removeIf(e -> {
            if (incoming.containsKey(e.getKey())) return false;
            SlateToasts.dismiss(e.getValue().title());
            return true;
        });

        // With no player in the world there is nothing to answer, so no toast is shown or
        // recorded.
        if (!config.notices || !config.requestToast || !ServerState.available()
                || class_310.method_1551().field_1724 == null) return;
        for (TeleportRequest r : incoming.values()) {
            // A request already toasted is not toasted again on later changes to the list.
            if (REQUESTS.containsKey(r.player)) continue;
            class_2561 title = Txt.t("toast.request.title", r.name);
            class_5250 body = Txt.t(r.here ? "toast.request.here" : "toast.request.to", r.name);
            // name the keys only when both are bound
            boolean keys = !ServerClient.ACCEPT_KEY.method_1415()
                    && !ServerClient.DENY_KEY.method_1415();
            body.method_27693("\n").method_10852(keys
                            ? Txt.t("toast.request.keys",
                            ServerClient.ACCEPT_KEY.method_16007(),
                            ServerClient.DENY_KEY.method_16007())
                            : Txt.t("toast.request.open"));

            long now = System.currentTimeMillis();
            long left = r.expiresAt - now;
            // the toast lives as long as the request, within 4 s to 2 min; a request
            // already lapsed gets a minute
            int life = (int) Math.max(4_000L, Math.min(120_000L, left <= 0 ? 60_000L : left));
            // The same life drives the key deadline, so the keys stop working when the toast goes.
            REQUESTS.put(r.player, new Asked(title, now + life));
            SlateToasts.show(title, body, Icon.FRIENDS,
                    () -> {
                        if (ServerClient.hubAvailable()) ServerClient.open("players");
                    },
                    life);
            sound();
        }
    }

    private static void sound() {
        if (!ServerClientConfig.get().noticeSound) return;
        class_310 mc = class_310.method_1551();
        // The sound manager may be absent, in which case no sound plays.
        if (mc.method_1483() != null) {
            mc.method_1483().method_4873(class_1109.method_4757(class_3417.field_14627, 1.25f, 0.35f));
        }
    }
}
