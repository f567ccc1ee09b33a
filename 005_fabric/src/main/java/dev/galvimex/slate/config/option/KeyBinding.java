package dev.galvimex.slate.config.option;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;

/**
 * A row for a key mapping: the hub shows its key and lets the player rebind it. The value is the
 * mapping's key, written as {@link KeyMapping#saveString()}.
 */
public class KeyBinding extends Binding {

  private final KeyMapping mapping;

  public KeyBinding(KeyMapping mapping) {
    // The INFO type never picks this row's control: the page tests for a KeyBinding before it
    // reads the type and gives the row a key button.
    super("key:" + mapping.getName(), OptionType.INFO, Component.translatable(mapping.getName()));
    this.mapping = mapping;
    getter(mapping::saveString);
    setter(v -> {
      mapping.setKey(InputConstants.getKey(OptionValues.asString(v)));
      // Rebuilds the game's key lookup so the new key takes effect.
      KeyMapping.resetMapping();
    });
    // Stored in the same form saveString writes, so default and current value compare as text.
    def(mapping.getDefaultKey().getName());
    format(v -> mapping.getTranslatedKeyMessage());
  }

  /** The mapping this row edits. */
  public KeyMapping mapping() {
    return mapping;
  }
}
