// Stand-in for Simple Voice Chat's VoiceActivationOnboardingScreen: the onboarding page that sets the voice activation level, drawing nothing of its own.
package de.maxhenkel.voicechat.gui.onboarding;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The onboarding page that sets the voice activation level. */
public class VoiceActivationOnboardingScreen extends Screen {
    private final Screen parent;

    public VoiceActivationOnboardingScreen(Screen parent) {
        super(Component.literal("Voice Activation"));
        this.parent = parent;
    }
}
