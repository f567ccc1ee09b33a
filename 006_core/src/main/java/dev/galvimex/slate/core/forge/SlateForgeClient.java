/*
 * Forwards Forge's client-side events into Slate's own hubs. init is the single entry: it starts
 * Slate's client side, registers key mappings and the client network half, then adds listeners on
 * Forge's game bus. Tick, connection, key, HUD, screen and level-render events are filtered and
 * then handed to SlateEvents, SlateClient, ContainerMotion or SlateRenderEvents.
 */
package dev.galvimex.slate.core.forge;

import dev.galvimex.slate.core.client.SlateClient;
import dev.galvimex.slate.core.client.render.SlateRenderEvents;
import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.event.SlateKeys;
import dev.galvimex.slate.core.screen.ContainerMotion;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/** Subscribes Forge's client events → {@link SlateEvents}, as SlateFabricClient does. */
final class SlateForgeClient {

  /**
   * Each call adds every listener again, so a second call would make each Slate event fire twice.
   */
  static void init() {
    SlateClient.init();
    // Forge takes key mappings only while it asks for them, on the mod bus.
    FMLJavaModLoadingContext.get().getModEventBus().addListener(EventPriority.NORMAL, false,
        RegisterKeyMappingsEvent.class, e -> SlateKeys.install(e::register));
    ForgeNetwork.installClient();

    IEventBus bus = MinecraftForge.EVENT_BUS;
    bus.addListener(EventPriority.NORMAL, false, TickEvent.ClientTickEvent.class, e -> {
      // Only the END phase passes, so Slate's client tick listeners run once per tick, after the
      // game's own update.
      if (e.phase == TickEvent.Phase.END) SlateEvents.CLIENT_TICK_END.invoke(Runnable::run);
    });
    bus.addListener(EventPriority.NORMAL, false, RenderGuiEvent.Post.class,
        e -> SlateClient.onHudRendered(e.getGuiGraphics(), e.getPartialTick()));
    // Every other listener of a drawn screen runs between ContainerMotion.begin and end.
    bus.addListener(EventPriority.HIGHEST, true, ScreenEvent.Render.Post.class,
        e -> ContainerMotion.begin(e.getScreen(), e.getGuiGraphics()));
    // Both listeners take canceled events (the true flag), so end still runs after a listener
    // cancels; begin and end then stay paired for every drawn screen.
    bus.addListener(EventPriority.LOWEST, true, ScreenEvent.Render.Post.class,
        e -> ContainerMotion.end(e.getScreen(), e.getGuiGraphics()));
    bus.addListener(EventPriority.NORMAL, false, ClientPlayerNetworkEvent.LoggingIn.class,
        e -> SlateEvents.CLIENT_JOINED_SERVER.invoke(Runnable::run));
    bus.addListener(EventPriority.NORMAL, false, ClientPlayerNetworkEvent.LoggingOut.class,
        e -> SlateEvents.CLIENT_LEFT_SERVER.invoke(Runnable::run));

    // F1–F12 going down while no screen is open, as FabricKeyInput reports them on Fabric.
    bus.addListener(EventPriority.NORMAL, false, InputEvent.Key.class, e -> {
      // Only GLFW_PRESS passes, not repeat or release, so holding a key reports it once. GLFW
      // numbers F1 to F12 in one contiguous run, so this range covers exactly those twelve keys.
      if (e.getAction() == GLFW.GLFW_PRESS && e.getKey() >= GLFW.GLFW_KEY_F1 && e.getKey() <= GLFW.GLFW_KEY_F12
          && Minecraft.getInstance().screen == null) {
        SlateEvents.KEY_PRESSED.invokeUntilConsumed(l -> l.onKey(e.getKey(), e.getScanCode(), e.getModifiers()));
      }
    });
    bus.addListener(EventPriority.NORMAL, false, RenderLevelStageEvent.class, e -> {
      if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
        // The check avoids building a context, and its matrix copy, on frames with no listener;
        // AFTER_LEVEL fires without such a check.
        if (SlateRenderEvents.hasAfterTranslucentListeners()) SlateRenderEvents.fireAfterTranslucent(context(e));
      } else if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
        SlateRenderEvents.fireAfterLevel(context(e));
      }
    });
  }

  /** Forge's pose stack carries the camera's rotation: its top is the view matrix. */
  private static SlateRenderEvents.WorldRenderContext context(RenderLevelStageEvent e) {
    // The pose is copied, so a listener that pushes or pops the pose stack leaves the view matrix
    // held by the context unchanged.
    return new SlateRenderEvents.WorldRenderContext(e.getPoseStack(), new Matrix4f(e.getPoseStack().last().pose()),
        e.getProjectionMatrix(), e.getCamera(), e.getPartialTick());
  }

  private SlateForgeClient() {}
}
