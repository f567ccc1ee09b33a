// Stand-in for Simple Voice Chat's SkipOnboardingScreen: the onboarding page that offers to skip set-up, drawing nothing of its own.
package de.maxhenkel.voicechat.gui.onboarding;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The onboarding page that offers to skip set-up. */
public class SkipOnboardingScreen extends Screen {
    private final Screen parent;

    public SkipOnboardingScreen(Screen parent) {
        super(Component.literal("Voice Chat"));
        this.parent = parent;
    }
}
