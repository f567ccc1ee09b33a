// Stand-in for Minecraft's ConfirmLinkScreen: asks before opening a web link; the stand-in game opens no browser.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends Screen {
    private final Screen parent;
    private final String url;

    public ConfirmLinkScreen(Screen parent, String url) {
        super(Component.translatable("chat.link.confirmTrusted"));
        this.parent = parent;
        this.url = url;
    }

    /** Shows the question over {@code parent}. */
    public static void confirmLinkNow(Screen parent, String url, boolean trusted) {
        // The trusted flag is ignored; in the game it changes the question's wording.
        Minecraft.getInstance().setScreen(new ConfirmLinkScreen(parent, url));
    }

    /** Shows the question for {@code uri} over {@code parent}. */
    public static void confirmLinkNow(Screen parent, java.net.URI uri, boolean trusted) {
        confirmLinkNow(parent, uri.toString(), trusted);
    }

    public String url() {
        return url;
    }

    public Screen parent() {
        return parent;
    }
}
