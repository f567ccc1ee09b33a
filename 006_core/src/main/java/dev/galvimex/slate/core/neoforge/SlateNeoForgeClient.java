/*
 * Client-only entry that NeoForge constructs on the physical client. It runs client setup and
 * registers key mappings and the client network half. It then forwards client tick, HUD, screen,
 * connection, function-key and world-render events from NeoForge's game bus into Slate's own
 * hooks.
 */
package dev.galvimex.slate.core.neoforge;

import dev.galvimex.slate.core.Slate;
import dev.galvimex.slate.core.client.SlateClient;
import dev.galvimex.slate.core.client.render.SlateRenderEvents;
import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.event.SlateKeys;
import dev.galvimex.slate.core.screen.ContainerMotion;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

/** NeoForge client entry of Slate's core. Subscribes NeoForge's client events → {@link SlateEvents}, as SlateFabricClient does. */
@Mod(value = Slate.MOD_ID, dist = Dist.CLIENT)
public final class SlateNeoForgeClient {

  public SlateNeoForgeClient(IEventBus modBus) {
    SlateClient.init();
    // NeoForge takes key mappings only while it asks for them, on the mod bus.
    modBus.addListener(RegisterKeyMappingsEvent.class, e -> SlateKeys.install(e::register));
    // The client half only sends; the handlers for both directions were bound by the server half
    // during payload registration.
    NeoForgeNetwork.installClient();

    IEventBus bus = NeoForge.EVENT_BUS;
    bus.addListener(ClientTickEvent.Post.class, e -> SlateEvents.CLIENT_TICK_END.invoke(Runnable::run));
    // Runs after the vanilla HUD has drawn each frame, passing the frame's partial tick on to
    // Slate's HUD hook.
    bus.addListener(RenderGuiEvent.Post.class,
        e -> SlateClient.onHudRendered(e.getGuiGraphics(), e.getPartialTick().getGameTimeDeltaPartialTick(false)));
    // Every other listener of a drawn screen runs between ContainerMotion.begin and end.
    bus.addListener(EventPriority.HIGHEST, true, ScreenEvent.Render.Post.class,
        e -> ContainerMotion.begin(e.getScreen(), e.getGuiGraphics()));
    // Both listeners also take cancelled events, so end runs whenever begin did. Lowest priority
    // places end after every other listener.
    bus.addListener(EventPriority.LOWEST, true, ScreenEvent.Render.Post.class,
        e -> ContainerMotion.end(e.getScreen(), e.getGuiGraphics()));
    bus.addListener(ClientPlayerNetworkEvent.LoggingIn.class,
        e -> SlateEvents.CLIENT_JOINED_SERVER.invoke(Runnable::run));
    bus.addListener(ClientPlayerNetworkEvent.LoggingOut.class,
        e -> SlateEvents.CLIENT_LEFT_SERVER.invoke(Runnable::run));

    // F1–F12 going down while no screen is open, as FabricKeyInput reports them on Fabric.
    bus.addListener(InputEvent.Key.class, e -> {
      if (e.getAction() == GLFW.GLFW_PRESS && e.getKey() >= GLFW.GLFW_KEY_F1 && e.getKey() <= GLFW.GLFW_KEY_F12
          && Minecraft.getInstance().screen == null) {
        // Listeners are asked in turn until one consumes the key.
        SlateEvents.KEY_PRESSED.invokeUntilConsumed(l -> l.onKey(e.getKey(), e.getScanCode(), e.getModifiers()));
      }
    });
    bus.addListener(RenderLevelStageEvent.class, e -> {
      if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
        // The after-translucent context is built only when a listener is registered, which skips
        // the allocation on frames that draw nothing at that stage. After-level always fires.
        if (SlateRenderEvents.hasAfterTranslucentListeners()) SlateRenderEvents.fireAfterTranslucent(context(e));
      } else if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
        SlateRenderEvents.fireAfterLevel(context(e));
      }
    });
  }

  private static SlateRenderEvents.WorldRenderContext context(RenderLevelStageEvent e) {
    // Gathers the stage's pose stack, model-view and projection matrices and camera, with the
    // partial tick read the same way as for the HUD.
    return new SlateRenderEvents.WorldRenderContext(e.getPoseStack(), e.getModelViewMatrix(), e.getProjectionMatrix(),
        e.getCamera(), e.getPartialTick().getGameTimeDeltaPartialTick(false));
  }
}
