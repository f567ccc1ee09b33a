package dev.galvimex.slate.menu.client.death;

import dev.galvimex.slate.core.widget.SlateButton;
import dev.galvimex.slate.core.widget.SlateModal;
import dev.galvimex.slate.menu.client.pause.PauseActions;

import net.minecraft.network.chat.Component;

/** The question the death screen asks before leaving the world: respawn instead, or leave for the title
 * screen. Leaving is the last button, where the confirm button of a dialog sits. */
final class LeaveConfirm {
    private LeaveConfirm() {
    }

    /**
     * Buttons appear in the order they are added. Leave must stay the last one added, so it keeps
     * the confirm position.
     */
    static void show(Runnable leave, Runnable respawn) {
        new SlateModal(Component.translatable("deathScreen.quit.confirm"),
                PauseActions.leaveQuestion(PauseActions.singleplayer()), null)
                .button(Component.translatable("deathScreen.respawn"), SlateButton.Variant.SECONDARY, respawn)
                .button(Component.translatable("deathScreen.titleScreen"), SlateButton.Variant.DANGER, leave)
                .show();
    }
}
