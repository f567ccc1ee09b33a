package dev.galvimex.slate.quests.mixin.server;

import dev.galvimex.slate.quests.server.PlayerLanguage;

import net.minecraft.class_3222;
import net.minecraft.server.level.ClientInformation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures the language a client reports in its settings packet, so the server can render quest text
 * for each player in their own language. It defaults to {@code en_us} until the first report.
 */
@Mixin(class_3222.class)
public abstract class ServerPlayerLanguageMixin implements PlayerLanguage {

  /**
   * Holds the last reported code; it stays en_us until the client's settings arrive.
   */
  @Unique private String slateQuests$language = "en_us";

  /**
   * Injected at the head, so the language is recorded even if the rest of the handler returns
   * early.
   */
  @Inject(method = "method_14213", at = @At("HEAD"))
  private void slateQuests$options(ClientInformation information, CallbackInfo ci) {
    // Each settings packet overwrites the value, so a client changing language in game is picked
    // up.
    this.slateQuests$language = information.language();
  }

  @Override
  public String slateQuests$language() {
    return slateQuests$language;
  }
}
