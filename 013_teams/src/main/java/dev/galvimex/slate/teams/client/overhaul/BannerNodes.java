package dev.galvimex.slate.teams.client.overhaul;

import dev.galvimex.slate.core.stage.StageLevel;
import dev.galvimex.slate.core.stage.node.BlockNode;
import dev.galvimex.slate.teams.client.Banners;
import dev.galvimex.slate.teams.model.BannerData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1047;
import net.minecraft.class_1767;
import net.minecraft.class_1799;
import net.minecraft.class_2215;
import net.minecraft.class_2350;
import net.minecraft.class_2546;
import net.minecraft.class_2573;
import net.minecraft.class_2582;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_4722;
import net.minecraft.class_6880;
import net.minecraft.class_9307;
import net.minecraft.class_9334;

import org.jetbrains.annotations.Nullable;

/** Banner blocks dressed with a team's design for the camp scene. */
final class BannerNodes {

    /**
     * The banner item for a design. Uses the registries when they are available;
     * otherwise builds the pattern layers directly from the pattern ids.
     */
    static class_1799 stack(@Nullable BannerData banner) {
        // With registries loaded, the shared Banners builder is used and none of the fallback
        // below runs.
        if (Banners.registries() != null) return Banners.stack(banner);
        // A null design falls back to a default BannerData, so the loop below always has a list to
        // walk.
        BannerData b = banner == null ? new BannerData() : banner;
        class_1799 stack = new class_1799(class_2215.method_9398(Banners.dye(b.base)));
        List<class_9307.class_9308> layers = new ArrayList<>();
        for (BannerData.Layer layer : b.layers) {
            class_2960 id = class_2960.method_12829(layer.pattern);
            // Pattern ids that do not parse are dropped rather than failing the whole banner.
            if (id == null) continue;
            // The pattern holder is built directly from the id, with a translation key of the form
            // block.<namespace>.banner.<path>.
            class_6880<class_2582> pattern = class_6880.method_40223(
                    new class_2582(id, "block." + id.method_12836() + ".banner." + id.method_12832()));
            // Skip patterns whose texture resolves to the missing sprite.
            if (class_4722.method_33081(pattern).method_24148().method_45851().method_45816()
                    .equals(class_1047.method_4539())) continue;
            layers.add(new class_9307.class_9308(pattern, Banners.dye(layer.color)));
        }
        // The layers component is only set when at least one layer survived, leaving a plain
        // banner otherwise.
        if (!layers.isEmpty())
            stack.method_57379(class_9334.field_49619, new class_9307(layers));
        return stack;
    }

    /** A wall banner in the base colour, facing south. */
    static BlockNode hanging(StageLevel level, @Nullable BannerData banner) {
        class_1767 base = Banners.dye(banner == null ? null : banner.base);
        // Both the block id and the colour come from the base dye; an unknown id comes back from
        // Build as air.
        class_2680 state = Build.of(base.method_7792() + "_wall_banner");
        // The facing is only set when the state has that property, so an air fallback passes
        // through unchanged.
        if (state.method_28498(class_2546.field_11722))
            state = state.method_11657(class_2546.field_11722, class_2350.field_11035);
        BlockNode node = new BlockNode(level, state);
        node.pickable(false); // decoration, not clickable.
        node.hoverFeel(0f, 1f);
        dress(node, banner);
        return node;
    }

    /** A standing banner in the base colour. */
    static BlockNode standing(StageLevel level, @Nullable BannerData banner) {
        class_1767 base = Banners.dye(banner == null ? null : banner.base);
        BlockNode node = new BlockNode(level, Build.of(base.method_7792() + "_banner[rotation=0]"));
        node.pickable(false);
        node.hoverFeel(0f, 1f);
        dress(node, banner);
        return node;
    }

    /** Dress a banner block entity with the team's design. */
    static void dress(BlockNode node, @Nullable BannerData banner) {
        // Does nothing when the node holds no banner block entity, as happens when the block fell
        // back to air.
        if (node.blockEntity() instanceof class_2573 entity)
            entity.method_10913(stack(banner), Banners.dye(banner == null ? null : banner.base));
    }

    private BannerNodes() {}
}
