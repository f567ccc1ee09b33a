// Stand-in for Simple Voice Chat's ActivationOnboardingScreen: the onboarding page that picks push-to-talk or voice activation, drawing nothing of its own.
package de.maxhenkel.voicechat.gui.onboarding;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The onboarding page that picks push-to-talk or voice activation. */
public class ActivationOnboardingScreen extends Screen {
    private final Screen parent;

    public ActivationOnboardingScreen(Screen parent) {
        super(Component.literal("Activation"));
        this.parent = parent;
    }
}
