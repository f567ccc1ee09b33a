// Stand-in for Simple Voice Chat's FinalOnboardingScreen: the last onboarding page, drawing nothing of its own.
package de.maxhenkel.voicechat.gui.onboarding;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The last onboarding page. */
public class FinalOnboardingScreen extends Screen {
    private final Screen parent;

    public FinalOnboardingScreen(Screen parent) {
        super(Component.literal("Voice Chat"));
        this.parent = parent;
    }
}
