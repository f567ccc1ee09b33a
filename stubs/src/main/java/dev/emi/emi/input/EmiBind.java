// Stand-in for EMI's EmiBind: one of the viewer's key binds, its keys (each with modifiers) and
// their defaults.
package dev.emi.emi.input;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class EmiBind {
    public final String translationKey;
    public final List<ModifiedKey> defaultKeys;
    public final List<ModifiedKey> boundKeys;

    public EmiBind(String translationKey, ModifiedKey... keys) {
        this.translationKey = translationKey;
        this.defaultKeys = List.of(keys);
        this.boundKeys = new ArrayList<>(defaultKeys);
        if (boundKeys.isEmpty() || !boundKeys.get(boundKeys.size() - 1).isUnbound()) boundKeys.add(ModifiedKey.UNBOUND);
    }

    public EmiBind(String translationKey, int keyCode) {
        this(translationKey, new ModifiedKey(InputConstants.Type.KEYSYM.getOrCreate(keyCode), 0));
    }

    public boolean isBound() {
        for (ModifiedKey key : boundKeys) if (!key.isUnbound()) return true;
        return false;
    }

    /** Sets the key at the index; the list always ends in one unbound key to add to. */
    public void setBind(int index, ModifiedKey key) {
        if (index < boundKeys.size()) boundKeys.set(index, key);
        else boundKeys.add(key);
        boundKeys.removeIf(ModifiedKey::isUnbound);
        boundKeys.add(ModifiedKey.UNBOUND);
    }

    public void setToDefault() {
        boundKeys.clear();
        boundKeys.addAll(defaultKeys);
        boundKeys.removeIf(ModifiedKey::isUnbound);
        boundKeys.add(ModifiedKey.UNBOUND);
    }

    public boolean matchesKey(int keyCode, int scanCode) {
        int mods = EmiInput.getCurrentModifiers();
        for (ModifiedKey key : boundKeys) {
            if (!key.isUnbound() && key.key.getType() == InputConstants.Type.KEYSYM
                    && key.key.getValue() == keyCode && key.modifiers == mods) return true;
        }
        return false;
    }

    public boolean matchesMouse(int button) {
        int mods = EmiInput.getCurrentModifiers();
        for (ModifiedKey key : boundKeys) {
            if (!key.isUnbound() && key.key.getType() == InputConstants.Type.MOUSE
                    && key.key.getValue() == button && key.modifiers == mods) return true;
        }
        return false;
    }

    public Component getBindText() {
        for (ModifiedKey key : boundKeys) if (!key.isUnbound()) return key.getKeyText(ChatFormatting.WHITE);
        return Component.translatable("key.keyboard.unknown");
    }

    public static class ModifiedKey {
        public static final ModifiedKey UNBOUND = new ModifiedKey(InputConstants.UNKNOWN, 0);

        public final InputConstants.Key key;
        public final int modifiers;

        public ModifiedKey(InputConstants.Key key, int modifiers) {
            this.key = key;
            this.modifiers = modifiers;
        }

        public boolean isUnbound() {
            return key.equals(InputConstants.UNKNOWN);
        }

        public Component getKeyText(ChatFormatting formatting) {
            MutableComponent text = Component.empty();
            if ((modifiers & EmiInput.CONTROL_MASK) != 0) text.append("Ctrl + ");
            if ((modifiers & EmiInput.ALT_MASK) != 0) text.append("Alt + ");
            if ((modifiers & EmiInput.SHIFT_MASK) != 0) text.append("Shift + ");
            return text.append(key.getDisplayName()).withStyle(formatting);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ModifiedKey other && other.key.equals(key) && other.modifiers == modifiers;
        }

        @Override
        public int hashCode() {
            return Objects.hash(key, modifiers);
        }
    }
}
