package dev.galvimex.slate.chat.client.player;

import dev.galvimex.slate.chat.ChatConfig;
import dev.galvimex.slate.chat.SlateChat;
import dev.galvimex.slate.core.media.Attachment;
import dev.galvimex.slate.core.platform.SlatePlatform;

// Entry point for the optional in-game player, which needs MCEF.
public final class MediaPlayer {
    private MediaPlayer() {
    }

    // Whether MCEF is loaded.
    public static boolean installed() {
        return SlatePlatform.get().isModLoaded("mcef");
    }

    // Opens the attachment in the in-game player and returns whether it opened.
    public static boolean open(Attachment att) {
        // The cheap config check comes before asking the platform about loaded mods.
        if (!ChatConfig.get().inGamePlayer
            || !installed()
            // Without a recognised link, only plain https files are played.
            || (att.link() == null && !playsFile(att.url()))) {
            return false;
        }
        // Throwable is caught so that any failure, including errors from MCEF itself, gives false
        // and a log line instead of propagating.
        try {
            return MediaPlayerScreen.open(att);
        } catch (Throwable t) {
            SlateChat.LOGGER.warn(
                "[Slate Chat] the in-game player could not open: {}", t.toString()
            );
            return false;
        }
    }

    // Whether the URL is an https address.
    private static boolean playsFile(String url) {
        return url.regionMatches(true, 0, "https://", 0, 8);
    }
}
