package dev.galvimex.slate.core.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.client.quick.QuickActions;
import dev.galvimex.slate.core.compat.fancymenu.FancyMenuCompat;
import dev.galvimex.slate.core.compat.journeymap.JourneyMapStyle;
import dev.galvimex.slate.core.compat.maps.MapsCompat;
import dev.galvimex.slate.core.compat.voicechat.VoicechatStyle;
import dev.galvimex.slate.core.compat.xaero.XaeroStyle;
import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.event.SlateKeys;
import dev.galvimex.slate.core.gfx.Clock;
import dev.galvimex.slate.core.layout.LayoutApplier;
import dev.galvimex.slate.core.layout.editor.EditorOverlay;
import dev.galvimex.slate.core.layout.editor.LayoutEditor;
import dev.galvimex.slate.core.screen.ContainerMotion;
import dev.galvimex.slate.core.stage.StageFaults;
import dev.galvimex.slate.core.widget.popup.Popups;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Slate's client side: starts the client parts of core, and hears from the screen and HUD
 * hooks, which it passes on as {@link SlateEvents}.
 */
public final class SlateClient {

    /** Opens the layout editor over the open screen while dev mode is on; unbound at first. */
    public static final KeyMapping EDITOR_KEY =
            new KeyMapping("key.slate.edit_screen", GLFW.GLFW_KEY_UNKNOWN, SlateKeys.CATEGORY);

    /**
     * Read and written only inside the synchronized init.
     */
    private static boolean initialised;

    /** The screen that was open when the current setScreen call began. */
    @Nullable private static Screen leaving;

    private SlateClient() {}

    /** Client-side start; later calls do nothing. */
    public static synchronized void init() {
        if (initialised) return;
        initialised = true;
        // Calls the common start, which does nothing if it has already run.
        Slate.init();
        SlateKeys.register(EDITOR_KEY);
        // Key buttons keep their modifiers in HeldModifiers, since Fabric keeps none.
        KeyBinds.install(new HeldModifiers());

        DevModeButton.init();
        SlateCursor.init();
        QuickActions.init();
        FancyMenuCompat.init();
        JourneyMapStyle.init();
        XaeroStyle.init();
        VoicechatStyle.init();
        MapsCompat.init();
        // The block colours exist from the first tick on; install does its work once.
        SlateEvents.CLIENT_TICK_END.register(StageFaults::install);
        // Screen factories are looked up only when a shot opens, so modules may fill the map after
        // this call.
        DevHarness.init();
    }

    /** The HUD has been drawn. */
    public static void onHudRendered(GuiGraphics graphics, float partialTick) {
        // With a screen open, the screen's own report steps the clock for this frame.
        if (Minecraft.getInstance().screen == null) Clock.onFrame();
        // Listeners draw after the clock has stepped for this frame.
        SlateEvents.HUD_RENDER.invoke(l -> l.render(graphics, partialTick));
    }

    /** A setScreen call is about to show {@code next} (null: none). */
    public static void beforeScreenShown(@Nullable Screen next) {
        // Kept because mc.screen already holds the new screen by the time onScreenChanged runs,
        // and ContainerMotion needs both.
        leaving = Minecraft.getInstance().screen;
    }

    /** The setScreen call is done; {@code screen} is the one now shown (null: none). */
    public static void onScreenChanged(@Nullable Screen screen) {
        ContainerMotion.onScreenChanged(leaving, screen);
        // Cleared so the old screen is not held after the change.
        leaving = null;
        SlateEvents.SCREEN_OPENED.invoke(l -> l.accept(screen));
    }

    /** {@code screen} has built its widgets: its stored layout goes on, then the listeners add theirs. */
    public static void onScreenInit(Screen screen) {
        // The stored layout goes first, so listeners see widgets where the layout put them.
        LayoutApplier.apply(screen);
        SlateEvents.SCREEN_INIT_POST.invoke(l -> l.accept(screen));
    }

    /** {@code screen} moved its widgets for a new size without building them again. */
    public static void onScreenRepositioned(Screen screen) {
        // Widgets were not built again, so only the layout is applied and SCREEN_INIT_POST is not
        // sent.
        LayoutApplier.apply(screen);
    }

    /**
     * {@code screen} has been drawn: the listeners draw over it, then Slate's popups, then the
     * layout editor when it is open over this screen.
     */
    public static void onScreenRendered(Screen screen, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // With a screen open, the clock steps here and not in onHudRendered.
        Clock.onFrame();
        SlateEvents.SCREEN_RENDER_POST.invoke(l -> l.render(screen, graphics, mouseX, mouseY, partialTick));
        Popups.render(graphics, mouseX, mouseY, partialTick);
        EditorOverlay editor = LayoutEditor.overlay();
        // The editor is drawn only over the screen it was opened on.
        if (editor != null && editor.screen() == screen) editor.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * The modifiers Slate's key buttons set, by binding. Fabric keeps none of its own; a binding
     * set with none, or never set, has none.
     */
    private static final class HeldModifiers implements KeyBinds.Modifiers {
        private final Map<KeyMapping, String> held = new HashMap<>();

        @Override
        public synchronized String of(KeyMapping mapping) {
            // "" stands for no modifier.
            return held.getOrDefault(mapping, "");
        }

        @Override
        public String defaultOf(KeyMapping mapping) {
            // No binding has a default modifier.
            return "";
        }

        @Override
        public synchronized void bind(KeyMapping mapping, InputConstants.Key key, String modifier) {
            mapping.setKey(key);
            held.put(mapping, modifier);
            // Rebuilds vanilla's key-to-mapping table, so the new key takes effect at once.
            KeyMapping.resetMapping();
        }
    }
}
