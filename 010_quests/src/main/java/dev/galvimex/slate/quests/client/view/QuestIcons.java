package dev.galvimex.slate.quests.client.view;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.gfx.SlateDraw;
import dev.galvimex.slate.quests.logic.BookIndex;
import dev.galvimex.slate.quests.model.Quest;
import dev.galvimex.slate.quests.model.Reward;
import dev.galvimex.slate.quests.model.Task;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves quest icon specs to a drawable form.
 *
 * <p>Specs: {@code icon:NAME} (a {@link Icon} glyph), {@code texture:ID} (a texture resource),
 * and every other spec is resolved through {@link ItemSpecs} (a rendered item that cycles
 * through the matches). Elements without an icon get defaults derived from what they do.
 */
public final class QuestIcons {

    private QuestIcons() {}

    /** A renderable icon. */
    public abstract static class Drawable {
        public abstract void draw(GuiGraphics g, float cx, float cy, float size, int tint);

        public boolean isEmpty() { return false; }

        /** The stack shown, or {@link ItemStack#EMPTY} when the icon is not an item. */
        public ItemStack stack() { return ItemStack.EMPTY; }
    }

    private static final Drawable NONE = new Drawable() {
        @Override
        public void draw(GuiGraphics g, float cx, float cy, float size, int tint) {}

        @Override
        public boolean isEmpty() { return true; }
    };

    private static final class ItemIcon extends Drawable {
        private final String spec;

        ItemIcon(String spec) { this.spec = spec; }

        @Override
        public ItemStack stack() {
            // Matches are looked up on every call, so the shown stack follows the current result
            // of ItemSpecs rather than one fixed when the icon was built.
            List<ItemStack> stacks = ItemSpecs.stacks(spec);
            if (stacks.isEmpty()) return ItemStack.EMPTY;
            // Cycle through the matches once per second
            return stacks.get((int) ((System.currentTimeMillis() / 1000L) % stacks.size()));
        }

        @Override
        public void draw(GuiGraphics g, float cx, float cy, float size, int tint) {
            ItemStack stack = stack();
            // A spec with no matches still draws something, a question-mark glyph, instead of an
            // empty box.
            if (stack.isEmpty()) {
                Glyph.draw(g, Icon.QUESTION, cx, cy, size, tint);
                return;
            }
            g.pose().pushPose();
            g.pose().translate(cx - size / 2f, cy - size / 2f, 0);
            // Items render in a 16x16 box at the origin; scaling by size/16 after moving to the
            // top-left corner centres an item of any size on (cx, cy). For size 24 the scale is
            // 1.5.
            g.pose().scale(size / 16f, size / 16f, 1f);
            g.renderFakeItem(stack, 0, 0);
            g.pose().popPose();
        }
    }

    private static final class Glyph extends Drawable {
        private final Icon icon;

        Glyph(Icon icon) { this.icon = icon; }

        @Override
        public void draw(GuiGraphics g, float cx, float cy, float size, int tint) {
            draw(g, icon, cx, cy, size, tint);
        }

        /**
         * Shared with ItemIcon so a failed item spec falls back to the same centred, scaled glyph.
         */
        static void draw(GuiGraphics g, Icon icon, float cx, float cy, float size, int tint) {
            g.pose().pushPose();
            g.pose().translate(cx - size / 2f, cy - size / 2f, 0);
            g.pose().scale(size / 16f, size / 16f, 1f);
            // Flush pending draws before drawing the icon under the scaled pose.
            g.flush();
            Icons.draw(g, icon, 0, 0, tint);
            g.pose().popPose();
        }
    }

    /** A texture drawn over the whole 16x16 icon box. */
    private static final class Picture extends Drawable {
        private final ResourceLocation texture;

        Picture(ResourceLocation texture) { this.texture = texture; }

        @Override
        public void draw(GuiGraphics g, float cx, float cy, float size, int tint) {
            g.pose().pushPose();
            g.pose().translate(cx - size / 2f, cy - size / 2f, 0);
            g.pose().scale(size / 16f, size / 16f, 1f);
            g.flush();
            // The whole 16x16 texture is mapped onto the 16x16 box, so the source image is
            // expected to be exactly 16 by 16.
            SlateDraw.blit(g, texture, 0, 0, 16, 16, 0f, 0f, 16, 16, 16, 16, 1f);
            g.pose().popPose();
        }
    }

    /**
     * Keyed by the trimmed spec and never evicted except by clear(); not synchronized, so it is
     * meant to be touched from one thread only.
     */
    private static final Map<String, Drawable> CACHE = new HashMap<>();

    /** Resolve a spec, caching the result. A null or blank spec resolves to {@link #NONE}. */
    public static Drawable of(@Nullable String spec) {
        if (spec == null || spec.isBlank()) return NONE;
        // Trimming before lookup makes " icon:star" and "icon:star" share one entry.
        return CACHE.computeIfAbsent(spec.trim(), QuestIcons::read);
    }

    private static Drawable read(String spec) {
        if (spec.startsWith("icon:")) {
            try {
                // Names are matched against the Icon enum in upper case with Locale.ROOT, so
                // "icon:star_filled" finds STAR_FILLED under any default locale.
                return new Glyph(Icon.valueOf(spec.substring(5).trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                return new Glyph(Icon.QUESTION);
            }
        }
        if (spec.startsWith("texture:")) {
            // An unparsable texture id also falls back to the question-mark glyph.
            ResourceLocation id = ResourceLocation.tryParse(spec.substring(8).trim());
            return id == null ? new Glyph(Icon.QUESTION) : new Picture(id);
        }
        // Any spec without a known prefix is treated as an item spec, including a plain item id.
        return new ItemIcon(spec);
    }

    /** A glyph drawable. */
    public static Drawable glyph(Icon icon) { return new Glyph(icon); }

    /** The icon that represents a quest: its own {@code icon}, else its first task with an icon. */
    public static Drawable of(BookIndex.Entry entry) {
        Quest q = entry.quest();
        // An explicit quest icon wins even if it resolves to a missing item or glyph.
        if (!q.icon.isBlank()) return of(q.icon);
        for (Task t : q.tasks) {
            // Tasks are tried in order; the first one whose icon is not NONE is used, and each
            // task always yields some icon, so with any tasks the first one normally decides.
            Drawable d = of(t);
            if (!d.isEmpty()) return d;
        }
        return of(q.isGateway() ? "icon:compass" : "icon:quest");
    }

    /** The icon for a task: its own {@code icon}, else one derived from its target or type. */
    public static Drawable of(Task task) {
        if (!task.icon.isBlank()) return of(task.icon);
        if (!task.item.isBlank()) return of(task.item);
        if (!task.block.isBlank()) return of(task.block);
        // Entity tags (leading '#') have no single entity to show, so they skip straight to the
        // type-based icon.
        if (!task.entity.isBlank() && !task.entity.startsWith("#")) {
            ResourceLocation id = ResourceLocation.tryParse(task.entity);
            net.minecraft.world.entity.EntityType<?> type = id == null ? null
                : BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
            net.minecraft.world.item.SpawnEggItem egg = type == null ? null : SpawnEggItem.byId(type);
            // An entity with no spawn egg, or an unknown id, shows a sword.
            return egg != null ? of(BuiltInRegistries.ITEM.getKey(egg).toString()) : of("icon:sword");
        }
        if (!task.fluid.isBlank() && !task.fluid.startsWith("#")) {
            ResourceLocation id = ResourceLocation.tryParse(task.fluid);
            net.minecraft.world.level.material.Fluid fluid = id == null ? null
                : BuiltInRegistries.FLUID.getOptional(id).orElse(null);
            // Fluids whose bucket is air have no item to show and fall through to the type switch,
            // where "fluid" shows an empty bucket.
            if (fluid != null && fluid.getBucket() != Items.AIR) {
                return of(BuiltInRegistries.ITEM.getKey(fluid.getBucket()).toString());
            }
        }
        return switch (task.type) {
            case "fluid" -> of(BuiltInRegistries.ITEM.getKey(Items.BUCKET).toString());
            case "energy" -> of("icon:bolt");
            case "stage" -> of("icon:tag");
            case "counter" -> of("icon:hash");
            case "kill" -> of("icon:sword");
            case "advancement" -> of("icon:trophy");
            case "stat" -> of("icon:signal");
            case "xp" -> of(BuiltInRegistries.ITEM.getKey(Items.EXPERIENCE_BOTTLE).toString());
            case "location" -> of("icon:compass");
            case "observe" -> of("icon:eye");
            case "checkmark" -> of("icon:check");
            case "quest", "chapter" -> of("icon:quest");
            case "team" -> of("icon:team");
            default -> of("icon:dot");
        };
    }

    /** The icon for a reward: its own {@code icon}, else its item, else one derived from its type. */
    public static Drawable of(Reward reward) {
        if (!reward.icon.isBlank()) return of(reward.icon);
        if (!reward.item.isBlank()) return of(reward.item);
        return switch (reward.type) {
            case "xp" -> of(BuiltInRegistries.ITEM.getKey(Items.EXPERIENCE_BOTTLE).toString());
            case "command" -> of("icon:terminal");
            case "loot", "random" -> of(BuiltInRegistries.ITEM.getKey(Items.CHEST).toString());
            case "choice" -> of("icon:list");
            case "all" -> of(BuiltInRegistries.ITEM.getKey(Items.BUNDLE).toString());
            case "toast" -> of("icon:bell");
            case "stage" -> of("icon:tag");
            case "counter" -> of("icon:hash");
            case "currency" -> of(BuiltInRegistries.ITEM.getKey(Items.GOLD_NUGGET).toString());
            case "custom" -> of("icon:sparkle");
            case "team_xp" -> of("icon:team");
            case "advancement" -> of("icon:trophy");
            default -> of("icon:star_filled");
        };
    }

    /** Drop the cache. */
    public static void clear() { CACHE.clear(); }
}
