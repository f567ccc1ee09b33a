/*
 * Forge builds this class when it loads the mod with id slate_chat, and its constructor hands
 * SlateChat.MODULE to Modules.register, so the chat module is set up through Forge's mod loading.
 */
package dev.galvimex.slate.chat.forge;

import dev.galvimex.slate.chat.SlateChat;
import dev.galvimex.slate.core.module.Modules;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Forge mod entry for Slate Chat.
 */
@Mod("slate_chat")
public final class SlateChatForge {

    public SlateChatForge() {
        FMLJavaModLoadingContext.get().getModEventBus();
        // Registration runs inside the mod constructor, during Forge's mod construction step.
        Modules.register(SlateChat.MODULE);
    }
}
