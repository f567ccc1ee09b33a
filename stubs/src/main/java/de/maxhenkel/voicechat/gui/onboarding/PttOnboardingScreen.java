// Stand-in for Simple Voice Chat's PttOnboardingScreen: the onboarding page that sets the push-to-talk key, drawing nothing of its own.
package de.maxhenkel.voicechat.gui.onboarding;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The onboarding page that sets the push-to-talk key. */
public class PttOnboardingScreen extends Screen {
    private final Screen parent;

    public PttOnboardingScreen(Screen parent) {
        super(Component.literal("Push To Talk"));
        this.parent = parent;
    }
}
