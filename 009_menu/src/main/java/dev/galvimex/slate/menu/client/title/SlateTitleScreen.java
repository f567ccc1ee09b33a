package dev.galvimex.slate.menu.client.title;

import net.minecraft.client.gui.screens.TitleScreen;

/**
 * Slate's main menu in the game's own arrangement: the game's title screen, which the theme
 * restyles. Told apart from the overhaul title screen by its type.
 */
public class SlateTitleScreen extends TitleScreen {
}
