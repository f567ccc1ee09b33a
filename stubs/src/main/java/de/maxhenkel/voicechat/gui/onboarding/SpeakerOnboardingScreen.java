// Stand-in for Simple Voice Chat's SpeakerOnboardingScreen: the onboarding page that picks a speaker, drawing nothing of its own.
package de.maxhenkel.voicechat.gui.onboarding;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The onboarding page that picks a speaker. */
public class SpeakerOnboardingScreen extends Screen {
    private final Screen parent;

    public SpeakerOnboardingScreen(Screen parent) {
        super(Component.literal("Speaker"));
        this.parent = parent;
    }
}
