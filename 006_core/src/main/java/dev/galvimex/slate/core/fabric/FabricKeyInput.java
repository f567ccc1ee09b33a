/*
 * Polls twelve fixed GLFW key codes on each call and fires SlateEvents.KEY_PRESSED once per press,
 * on the change from released to pressed, remembering each key's previous state in a static map
 * that persists between calls.
 */
package dev.galvimex.slate.core.fabric;

import dev.galvimex.slate.core.event.SlateEvents;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

/** Edge-detected polling of F1–F12 into {@link SlateEvents#KEY_PRESSED} while no screen is open. */
final class FabricKeyInput {

  private static final Map<Integer, Boolean> LAST = new HashMap<>();

  static void tick(class_310 mc) {
    // Polling is skipped while field_1755 is set, and LAST keeps its old values meanwhile.
    if (mc.field_1755 != null || mc.method_22683() == null) return;
    long window = mc.method_22683().method_4490();
    for (int key : new int[] {
        290, 291, 292, 293, 294, 295, 296, 297, 298, 299, 300, 301
    }) {
      boolean down = GLFW.glfwGetKey(window, key) == GLFW.GLFW_PRESS;
      boolean was = LAST.getOrDefault(key, false);
      if (down && !was) {
        SlateEvents.KEY_PRESSED.invokeUntilConsumed(
            l -> l.onKey(key, GLFW.glfwGetKeyScancode(key), 0));
      }
      // The state is stored even when nothing fires, so a held key stays down and does not fire
      // again.
      LAST.put(key, down);
    }
  }

  private FabricKeyInput() {}
}
