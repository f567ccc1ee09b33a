// Stand-in for Minecraft's Advancement: what one advancement is (parent, display, rewards, criteria, requirements).
package net.minecraft.advancements;

import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public record Advancement(Optional<ResourceLocation> parent, Optional<DisplayInfo> display, AdvancementRewards rewards,
                          Map<String, Criterion<?>> criteria, AdvancementRequirements requirements,
                          boolean sendsTelemetryEvent) {
}
