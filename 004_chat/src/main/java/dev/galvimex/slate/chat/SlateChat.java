/*
 * Describes the Slate Chat module to core: one shared instance reporting the slate_chat id, a
 * display name translated from a key built on that id, and the chat icon, plus the module's
 * logger.
 */
package dev.galvimex.slate.chat;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.module.SlateModule;

import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// The Slate Chat module, as registered with core.
public final class SlateChat implements SlateModule {
    public static final String MOD_ID = "slate_chat";

    public static final Logger LOGGER = LoggerFactory.getLogger("Slate Chat");

    public static final SlateChat MODULE = new SlateChat();

    /**
     * Private, so MODULE is the only instance.
     */
    private SlateChat() {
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
        return Icon.CHAT;
    }
}
