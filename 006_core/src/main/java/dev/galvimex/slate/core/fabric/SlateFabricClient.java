/*
 * Client-side Fabric entrypoint that initialises SlateClient, registers Slate's key bindings and
 * client networking, then relays Fabric client events into Slate. Each client tick runs
 * CLIENT_TICK_END listeners and then polls function keys. HUD rendering, server join and leave,
 * and two world-render stages are forwarded, the latter as a WorldRenderContext built from
 * Fabric's render context. Every screen also gets its after-render listeners bracketed by
 * ContainerMotion.begin and end.
 */
package dev.galvimex.slate.core.fabric;

import dev.galvimex.slate.core.client.SlateClient;
import dev.galvimex.slate.core.client.render.SlateRenderEvents;
import dev.galvimex.slate.core.event.SlateEvents;
import dev.galvimex.slate.core.event.SlateKeys;
import dev.galvimex.slate.core.screen.ContainerMotion;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2960;
import net.minecraft.class_4587;

/** Fabric {@link ClientModInitializer}. Subscribes client Fabric API events → {@link SlateEvents}. */
public final class SlateFabricClient implements ClientModInitializer {

  /**
   * Phase ids placed before and after the default after-render phase of each screen.
   */
  private static final class_2960 MOTION_BEGIN = class_2960.method_60655("slate", "motion_begin");
  private static final class_2960 MOTION_END = class_2960.method_60655("slate", "motion_end");

  @Override
  public void onInitializeClient() {
    SlateClient.init();
    // Fabric's registerKeyBinding is given to SlateKeys as the function that registers each
    // binding.
    SlateKeys.install(KeyBindingHelper::registerKeyBinding);

    FabricNetwork.installClient();

    ClientTickEvents.END_CLIENT_TICK.register(
        (ClientTickEvents.EndTick) mc -> {
          SlateEvents.CLIENT_TICK_END.invoke(Runnable::run);
          // Polling after the tick listeners means a key event from this tick reaches KEY_PRESSED
          // listeners after CLIENT_TICK_END has already run.
          FabricKeyInput.tick(mc);
        });

    HudRenderCallback.EVENT.register(
        (g, tracker) -> SlateClient.onHudRendered(g, tracker.method_60637(false)));

    // Wrap every screen's after-render listeners between ContainerMotion.begin and end.
    ScreenEvents.BEFORE_INIT.register((mc, screen, sw, sh) -> {
      Event<ScreenEvents.AfterRender> after = ScreenEvents.afterRender(screen);
      // Together these give the order MOTION_BEGIN, default phase, MOTION_END, so every listener
      // registered without a phase draws between ContainerMotion.begin and end.
      after.addPhaseOrdering(MOTION_BEGIN, Event.DEFAULT_PHASE);
      after.addPhaseOrdering(Event.DEFAULT_PHASE, MOTION_END);
      // Only the screen and draw argument reach ContainerMotion; mouse position and delta are
      // ignored.
      after.register(MOTION_BEGIN, (ScreenEvents.AfterRender) (s, g, mx, my, t) -> ContainerMotion.begin(s, g));
      after.register(MOTION_END, (ScreenEvents.AfterRender) (s, g, mx, my, t) -> ContainerMotion.end(s, g));
    });

    ClientPlayConnectionEvents.JOIN.register(
        (h, sender, mc) -> SlateEvents.CLIENT_JOINED_SERVER.invoke(Runnable::run));
    ClientPlayConnectionEvents.DISCONNECT.register(
        (h, mc) -> SlateEvents.CLIENT_LEFT_SERVER.invoke(Runnable::run));

    WorldRenderEvents.AFTER_TRANSLUCENT.register(
        (WorldRenderEvents.AfterTranslucent) ctx -> {
          // Returns before building the context, so frames with no listeners do no extra work.
          if (!SlateRenderEvents.hasAfterTranslucentListeners()) return;
          class_4587 pose = ctx.matrixStack();
          // A new class_4587 is used when matrixStack() is null, so listeners never receive a null
          // pose.
          if (pose == null) pose = new class_4587();
          SlateRenderEvents.fireAfterTranslucent(
              new SlateRenderEvents.WorldRenderContext(
                  pose,
                  ctx.positionMatrix(),
                  ctx.projectionMatrix(),
                  ctx.camera(),
                  ctx.tickCounter().method_60637(false)));
        });

    // After the whole level, for what is drawn over the world (bars over entities, captured views).
    WorldRenderEvents.END.register(ctx -> SlateRenderEvents.fireAfterLevel(new SlateRenderEvents.WorldRenderContext(
        ctx.matrixStack() != null ? ctx.matrixStack() : new class_4587(), ctx.positionMatrix(),
        ctx.projectionMatrix(), ctx.camera(), ctx.tickCounter().method_60637(false))));
  }
}
