// Stand-in for Simple Voice Chat's MicOnboardingScreen: the onboarding page that picks a microphone, drawing nothing of its own.
package de.maxhenkel.voicechat.gui.onboarding;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The onboarding page that picks a microphone. */
public class MicOnboardingScreen extends Screen {
    private final Screen parent;

    public MicOnboardingScreen(Screen parent) {
        super(Component.literal("Microphone"));
        this.parent = parent;
    }
}
