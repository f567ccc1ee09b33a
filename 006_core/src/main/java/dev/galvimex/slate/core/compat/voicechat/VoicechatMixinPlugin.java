package dev.galvimex.slate.core.compat.voicechat;

import dev.galvimex.slate.core.compat.CompatMixinPlugin;

/** Gates the Simple Voice Chat restyle's mixins on Voice Chat being installed. */
public final class VoicechatMixinPlugin extends CompatMixinPlugin {
    public VoicechatMixinPlugin() {
        // A resource path with slashes, not a dotted class name.
        super("de/maxhenkel/voicechat/gui/VoiceChatScreenBase");
    }
}
