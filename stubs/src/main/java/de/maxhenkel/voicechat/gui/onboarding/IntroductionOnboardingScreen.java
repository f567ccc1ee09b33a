// Stand-in for Simple Voice Chat's IntroductionOnboardingScreen: the first onboarding page, drawing nothing of its own.
package de.maxhenkel.voicechat.gui.onboarding;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The first onboarding page. */
public class IntroductionOnboardingScreen extends Screen {
    private final Screen parent;

    public IntroductionOnboardingScreen(Screen parent) {
        super(Component.literal("Voice Chat"));
        this.parent = parent;
    }
}
