package dev.galvimex.slate.menu.client.stats.table;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.gfx.Icons;
import dev.galvimex.slate.core.widget.SlateAvatar;
import dev.galvimex.slate.menu.SlateMenu;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1826;
import net.minecraft.class_243;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_638;
import net.minecraft.class_897;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

/**
 * Draws a {@link RowIcon} in a 16px icon cell.
 *
 * <p>Mob models are cached per entity type and dropped whenever the level
 * changes. Types that cannot be built or drawn are remembered, so a bad mob
 * costs one attempt rather than one per frame.</p>
 */
public final class RowIcons {
    /** The width and height of an icon cell. */
    public static final int SIZE = 16;

    /**
     * A half turn about Z; it is applied after the negative Z scale to stand the mob upright.
     */
    private static final Quaternionf FLIP = new Quaternionf().rotateZ((float) Math.PI);
    /**
     * Keyed by type and shared by every row; the level that built these models is held in madeIn.
     */
    private static final Map<class_1299<?>, class_1309> MODELS = new HashMap<>();
    /**
     * A type stays here until release() runs or the level changes, so a failing mob is tried once
     * rather than once per frame.
     */
    private static final Set<class_1299<?>> BROKEN = new HashSet<>();
    @Nullable
    private static class_638 madeIn;

    /**
     * Draws {@code icon} with its top-left corner at ({@code x}, {@code y}).
     * Glyph icons are tinted with {@code color}; {@code alpha} applies to
     * player faces; item images keep their own colours.
     */
    public static void draw(class_332 g, RowIcon icon, int x, int y, int color, float alpha) {
        if (icon instanceof RowIcon.Stack s) {
            g.method_51445(s.stack(), x, y);
        } else if (icon instanceof RowIcon.Mob m) {
            if (!m.egg().method_7960()) {
                g.method_51445(m.egg(), x, y);
            } else if (m.type() == null || !mob(g, m.type(), x, y)) {
                // Fallback when there is no egg and no mob model could be drawn.
                Icons.draw(g, Icon.SWORD, x + 2, y + 2, 12, color);
            }
        } else if (icon instanceof RowIcon.Face f) {
            // A null online shows no status, true shows online and false shows offline.
            SlateAvatar.draw(g, SlateAvatar.skinFor(f.id(), f.name()), x, y, 16,
                    f.online() == null
                            ? SlateAvatar.Status.NONE
                            : f.online() ? SlateAvatar.Status.ONLINE : SlateAvatar.Status.OFFLINE, alpha);
        } else if (icon instanceof RowIcon.Glyph gl) {
            Icons.draw(g, gl.icon(), x + 2, y + 2, 12, color);
        }
    }

    /** The spawn egg item for {@code type}, or {@code null} if there is none. */
    @Nullable
    public static class_1826 egg(@Nullable class_1299<?> type) {
        return type == null ? null : class_1826.method_8019(type);
    }

    /**
     * Forgets every cached model and the broken list.
     */
    public static void release() {
        MODELS.clear();
        BROKEN.clear();
        // Clearing the level as well makes the next model() call treat the current level as new.
        madeIn = null;
    }

    @Nullable
    private static class_1309 model(class_1299<?> type) {
        class_638 level = class_310.method_1551().field_1687;
        if (level == null) {
            return null;
        }
        // Compared by identity, so any new level object, even for the same world, drops the cache.
        if (madeIn != level) {
            // A new world: every model was built against the old one.
            release();
            madeIn = level;
        }
        if (BROKEN.contains(type)) {
            return null;
        }

        class_1309 model = MODELS.get(type);
        if (model == null) {
            try {
                // Can throw for types that do not expect to be built outside normal spawning; the
                // catch below handles that.
                class_1297 made = type.method_5883(level);
                // Only living entities can be posed and drawn here; any other type is marked
                // broken.
                if (made instanceof class_1309 living) {
                    model = living;
                    MODELS.put(type, model);
                } else {
                    BROKEN.add(type);
                }
            } catch (RuntimeException | LinkageError e) {
                // The type cannot be built here; do not try it again.
                BROKEN.add(type);
                SlateMenu.LOGGER.debug("[Slate Menu] {} cannot be made for the statistics screen: {}",
                        class_1299.method_5890(type), e.toString());
            }
        }
        // Null when the type is broken or could not be built.
        return model;
    }

    /**
     * Draws a standing likeness of {@code type} turned to face the screen, and
     * reports whether it could.
     */
    private static boolean mob(class_332 g, class_1299<?> type, int x, int y) {
        class_1309 e = model(type);
        if (e == null) {
            return false;
        }

        // Remember the pose; it is restored in the finally block, even if
        // drawing throws.
        float bodyYaw = e.field_6283;
        float yaw = e.method_36454();
        float pitch = e.method_36455();
        float headYawO = e.field_6259;
        float headYaw = e.field_6241;

        class_4587 pose = new class_4587();
        // Starts from the screen's current transform so the mob lands where the cell is drawn.
        pose.method_34425(g.method_51448().method_23760().method_23761());
        class_897<? super class_1309> renderer = class_310.method_1551().method_1561().method_3953(e);
        if (renderer == null) {
            // No renderer: the type cannot be drawn, so stop trying it.
            BROKEN.add(type);
            // Drop the cached model too, so BROKEN alone decides whether the type is tried again.
            MODELS.remove(type);
            return false;
        }

        try {
            // Fits the larger of height, or width times 1.25, into 14px, with each floored at 0.40
            // so tiny mobs are not blown up; for example, a 1.8 by 0.6 mob scales by 14 / 1.8,
            // about 7.8.
            float scale = 14.0F / Math.max(Math.max(0.40F, e.method_17682()),
                    Math.max(0.40F, e.method_17681()) * 1.25F);
            // Anchors the feet 1px above the cell's bottom centre, at depth 50, so the mob sits in
            // front of the row.
            pose.method_46416(x + SIZE / 2F, y + SIZE - 1F, 50.0F);
            pose.method_22905(scale, scale, -scale);
            pose.method_22907(FLIP);
            // All yaws are set to 205 degrees so the body and head turn together toward the viewer
            // at a slight angle.
            e.field_6283 = 205.0F;
            e.method_36456(205.0F);
            e.method_36457(0.0F);
            e.field_6259 = 205.0F;
            e.field_6241 = 205.0F;
            class_308.method_34742();
            class_243 offset = renderer.method_23169(e, 1.0F);
            pose.method_22904(offset.method_10216(), offset.method_10214(), offset.method_10215());
            // 15728880 is full light, so the mob is lit the same in any level.
            RenderSystem.runAsFancy(() -> renderer.method_3936(e, 0.0F, 1.0F, pose, g.method_51450(), 15728880));
            // Flushes at once so the mob is drawn before anything that follows.
            g.method_51452();
            return true;
        } catch (RuntimeException | LinkageError ex) {
            BROKEN.add(type);
            MODELS.remove(type);
            SlateMenu.LOGGER.debug("[Slate Menu] {} cannot be drawn on the statistics screen: {}",
                    class_1299.method_5890(type), ex.toString());
            try {
                // Flush whatever the failed draw left in the buffer.
                g.method_51452();
            } catch (RuntimeException ignored) {
            }
            return false;
        } finally {
            // Lighting and the pose are put back on every path, including the renderer-free return
            // above.
            class_308.method_24211();
            e.field_6283 = bodyYaw;
            e.method_36456(yaw);
            e.method_36457(pitch);
            e.field_6259 = headYawO;
            e.field_6241 = headYaw;
        }
    }

    private RowIcons() {
    }
}
