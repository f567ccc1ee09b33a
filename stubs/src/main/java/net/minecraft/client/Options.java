// Stand-in for Minecraft's Options: the game options the project reads, each keeping its value.
package net.minecraft.client;

import net.minecraft.world.entity.HumanoidArm;

public class Options {
    private final OptionInstance<Integer> guiScale = new OptionInstance<>("options.guiScale", 0);
    private final OptionInstance<Boolean> discreteMouseScroll = new OptionInstance<>("options.discrete_mouse_scroll", false);
    private final OptionInstance<Double> mouseWheelSensitivity = new OptionInstance<>("options.mouseWheelSensitivity", 1.0);
    private final OptionInstance<Integer> menuBackgroundBlurriness = new OptionInstance<>("options.accessibility.menu_background_blurriness", 5);

    /** The GUI scale chosen; 0 is automatic. */
    public OptionInstance<Integer> guiScale() {
        return guiScale;
    }

    public OptionInstance<Boolean> discreteMouseScroll() {
        return discreteMouseScroll;
    }

    public OptionInstance<Double> mouseWheelSensitivity() {
        return mouseWheelSensitivity;
    }

    public int getMenuBackgroundBlurriness() {
        return menuBackgroundBlurriness.get();
    }

    private final OptionInstance<Double> sensitivity = new OptionInstance<>("options.sensitivity", 0.5);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("options.renderDistance", 12);
    /** The key that opens the advancements screen (L). */
    public final KeyMapping keyAdvancements = new KeyMapping("key.advancements", 76, "key.categories.misc");
    /** The key that opens the inventory (E). */
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 69, "key.categories.inventory");
    /** The hotbar slot keys, 1 to 9. */
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];
    /** The key that opens the chat (T). */
    public final KeyMapping keyChat = new KeyMapping("key.chat", 84, "key.categories.multiplayer");
    /** Held with a hotbar key in creative, saves the hotbar (C). */
    public final KeyMapping keySaveHotbarActivator = new KeyMapping("key.saveToolbarActivator", 67, "key.categories.creative");

    private final OptionInstance<Boolean> operatorItemsTab = new OptionInstance<>("options.operatorItemsTab", false);

    /** Whether the creative inventory shows the operator items tab. */
    public OptionInstance<Boolean> operatorItemsTab() {
        return operatorItemsTab;
    }

    {
        for (int i = 0; i < keyHotbarSlots.length; i++) {
            keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), 49 + i, "key.categories.inventory");
        }
    }

    /** Mouse sensitivity, 0..1. */
    public OptionInstance<Double> sensitivity() {
        return sensitivity;
    }

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    /** The render distance in chunks (the server's view distance does not lower it in the stand-in game). */
    public int getEffectiveRenderDistance() {
        return renderDistance.get();
    }

    /** Whether the HUD is hidden (F1). */
    public boolean hideGui;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<AttackIndicatorStatus> attackIndicator = new OptionInstance<>("options.attackIndicator", AttackIndicatorStatus.CROSSHAIR);
    private final OptionInstance<HumanoidArm> mainHand = new OptionInstance<>("options.mainHand", HumanoidArm.RIGHT);
    private final OptionInstance<Double> notificationDisplayTime = new OptionInstance<>("options.notifications.display_time", 1.0);
    private final OptionInstance<Boolean> showSubtitles = new OptionInstance<>("options.showSubtitles", false);

    public OptionInstance<AttackIndicatorStatus> attackIndicator() {
        return attackIndicator;
    }

    public OptionInstance<HumanoidArm> mainHand() {
        return mainHand;
    }

    public OptionInstance<Double> notificationDisplayTime() {
        return notificationDisplayTime;
    }

    public OptionInstance<Boolean> showSubtitles() {
        return showSubtitles;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    private final OptionInstance<net.minecraft.world.entity.player.ChatVisiblity> chatVisibility =
            new OptionInstance<>("options.chat.visibility", net.minecraft.world.entity.player.ChatVisiblity.FULL);
    private final OptionInstance<Boolean> reducedDebugInfo = new OptionInstance<>("options.reducedDebugInfo", false);

    public OptionInstance<net.minecraft.world.entity.player.ChatVisiblity> chatVisibility() {
        return chatVisibility;
    }

    public OptionInstance<Boolean> reducedDebugInfo() {
        return reducedDebugInfo;
    }

    /** Whether the server's address is hidden in the game's screens (streamer mode). */
    public boolean hideServerAddress;
    /** Text backgrounds only behind chat; elsewhere the given colour is used. */
    public boolean backgroundForChatOnly = true;
    private final OptionInstance<Double> textBackgroundOpacity = new OptionInstance<>("options.accessibility.text_background_opacity", 0.5);

    /** The colour behind text: {@code fallback} while backgrounds are for chat only, else the chosen opacity of black. */
    public int getBackgroundColor(int fallback) {
        return backgroundForChatOnly ? fallback : (int) (textBackgroundOpacity.get() * 255.0) << 24;
    }

    /** Every key mapping: the game's own, then those mods registered (Fabric adds theirs from a mixin). */
    public KeyMapping[] keyMappings;

    {
        // Only these keys go in, unlike the game's list, which holds every mapping it defines, so
        // keyChat and keySaveHotbarActivator are left out here.
        java.util.List<KeyMapping> all = new java.util.ArrayList<>(java.util.List.of(keyAdvancements, keyInventory));
        all.addAll(java.util.List.of(keyHotbarSlots));
        all.addAll(net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper.registered());
        keyMappings = all.toArray(new KeyMapping[0]);
    }
}
