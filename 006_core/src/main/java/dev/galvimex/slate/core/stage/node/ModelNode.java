package dev.galvimex.slate.core.stage.node;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.galvimex.slate.core.stage.StageRenderContext;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * One baked model on the stage: a block state's model, or a model by its id (a mod's partial model
 * such as a shaft or a belt piece). It fills (0, 0, 0) to (1, 1, 1) in node space, and may be
 * {@link #repeat repeated} along a step, {@link #spin spun} about its vertical middle, and have one
 * of its textures {@link #scroll scrolled}.
 */
public class ModelNode extends StageNode {
    /** The variant baked models by id are kept under. */
    static final String STANDALONE = "standalone";

    /**
     * Exactly one of state and model is set, depending on the constructor used.
     */
    @Nullable private final BlockState state;
    @Nullable private final ResourceLocation model;
    private boolean gameModel;
    private int repeat = 1;
    private float stepX;
    private float stepY;
    private float stepZ;
    private float spin;
    private float spinAngle;
    @Nullable private ResourceLocation scrolled;
    @Nullable private ResourceLocation strip;
    private float scrollSpeed;
    private float scrollOffset;

    public ModelNode(ResourceLocation model) {
        this.model = model;
        this.state = null;
        bounds(0, 0, 0, 1, 1, 1);
    }

    private ModelNode(BlockState state) {
        this.model = null;
        this.state = state;
        bounds(0, 0, 0, 1, 1, 1);
    }

    /** The block state's own model. */
    public static ModelNode of(BlockState state) {
        return new ModelNode(state);
    }

    /** Whether the game baked a model by that id (as one of its own block models when {@code gameModel}). */
    public static boolean available(ResourceLocation model, boolean gameModel) {
        return baked(model, gameModel) != null;
    }

    /** Whether the block state has a model of its own, not the missing one. */
    public static boolean available(BlockState state) {
        var manager = Minecraft.getInstance().getModelManager();
        return manager.getBlockModelShaper().getBlockModel(state) != manager.getMissingModel();
    }

    @Nullable
    private static BakedModel baked(ResourceLocation model, boolean gameModel) {
        var manager = Minecraft.getInstance().getModelManager();
        // A game model is looked up under the empty variant, and any other under STANDALONE.
        BakedModel found = manager.getModel(new ModelResourceLocation(model, gameModel ? "" : STANDALONE));
        // A game model not found that way is tried again as a standalone one.
        if (found == manager.getMissingModel() && gameModel) {
            found = manager.getModel(new ModelResourceLocation(model, STANDALONE));
        }
        // The missing model comes back as null, so available is false and draw skips.
        return found == manager.getMissingModel() ? null : found;
    }

    /** Whether the id names one of the game's own baked block models rather than a standalone one. */
    public ModelNode gameModel(boolean gameModel) {
        this.gameModel = gameModel;
        return this;
    }

    /** Draws the model {@code count} times, each moved on by the step. */
    public ModelNode repeat(int count, float dx, float dy, float dz) {
        this.repeat = Math.max(1, count);
        this.stepX = dx;
        this.stepY = dy;
        this.stepZ = dz;
        // The box covers every copy: 3 copies stepped dx = -1 span x from -2 to 1.
        bounds(Math.min(0, dx * (repeat - 1)), Math.min(0, dy * (repeat - 1)), Math.min(0, dz * (repeat - 1)),
                1 + Math.max(0, dx * (repeat - 1)), 1 + Math.max(0, dy * (repeat - 1)), 1 + Math.max(0, dz * (repeat - 1)));
        return this;
    }

    /** How much the model shines of itself, 0..1: its colours are lifted toward white by half that. */
    private float glow;

    public ModelNode glow(float glow) {
        this.glow = Math.max(0.0F, Math.min(1.0F, glow));
        return this;
    }

    /** Keeps the model turning about its vertical middle, in degrees a second. */
    public ModelNode spin(float degreesPerSecond) {
        this.spin = degreesPerSecond;
        return this;
    }

    /** Where the turn about the vertical middle stands now, in degrees. */
    public ModelNode spinAngle(float degrees) {
        this.spinAngle = degrees;
        return this;
    }

    public float spinAngle() {
        return spinAngle;
    }

    /**
     * Draws the faces textured with {@code texture} from {@code strip} instead, a sprite holding the
     * texture's frames one under another, moved down the strip by {@code speed} of its height a
     * second from {@code offset}.
     */
    public ModelNode scroll(ResourceLocation texture, ResourceLocation strip, float speed, float offset) {
        this.scrolled = texture;
        this.strip = strip;
        this.scrollSpeed = speed;
        this.scrollOffset = offset;
        return this;
    }

    @Override
    public ModelNode at(float x, float y, float z) {
        super.at(x, y, z);
        return this;
    }

    @Override
    public ModelNode scale(float x, float y, float z) {
        super.scale(x, y, z);
        return this;
    }

    @Override
    public ModelNode pickable(boolean pickable) {
        super.pickable(pickable);
        return this;
    }

    @Override
    public void update(StageRenderContext ctx) {
        // The modulo keeps the angle within one turn.
        if (spin != 0) spinAngle = (spinAngle + spin * ctx.deltaMs / 1000.0F) % 360.0F;
    }

    @Override
    protected void draw(StageRenderContext ctx) {
        BakedModel baked;
        BlockState drawn;
        var manager = Minecraft.getInstance().getModelManager();
        if (state != null) {
            baked = manager.getBlockModelShaper().getBlockModel(state);
            drawn = state;
        } else {
            baked = model == null ? null : baked(model, gameModel);
            // A model by id has no block of its own, so it is tesselated as air.
            drawn = Blocks.AIR.defaultBlockState();
        }
        // The model renderer needs the level, so nothing is drawn without one.
        if (baked == null || ctx.level == null) return;
        VertexConsumer out = ctx.buffers.getBuffer(RenderType.cutout());
        // && binds tighter than ||: the wrapper is used when both scroll ids are set, or when
        // there is glow.
        if (scrolled != null && strip != null || glow > 0) {
            out = new Scrolling(out, scrolled == null ? null : sprite(scrolled), strip == null ? null : sprite(strip),
                    ctx.seconds() * scrollSpeed + scrollOffset, glow);
        }
        for (int i = 0; i < repeat; i++) {
            ctx.pose.pushPose();
            try {
                ctx.pose.translate(stepX * i, stepY * i, stepZ * i);
                if (spinAngle != 0) {
                    // The turn is about the middle of the unit cell in x and z, not its corner.
                    ctx.pose.translate(0.5F, 0, 0.5F);
                    ctx.pose.mulPose(com.mojang.math.Axis.YP.rotationDegrees(spinAngle));
                    ctx.pose.translate(-0.5F, 0, -0.5F);
                }
                Minecraft.getInstance().getBlockRenderer().getModelRenderer().tesselateBlock(ctx.level, baked, drawn,
                        BlockPos.ZERO, ctx.pose, out, false, RandomSource.create(42L), 42L, OverlayTexture.NO_OVERLAY);
            } finally {
                ctx.pose.popPose();
            }
        }
    }

    private static TextureAtlasSprite sprite(ResourceLocation id) {
        return Minecraft.getInstance().getModelManager().getAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(id);
    }

    /**
     * Moves the texture coordinates that fall on one sprite onto a scrolled window of another, and
     * lifts the colours by the glow.
     */
    private static final class Scrolling implements VertexConsumer {
        private final VertexConsumer out;
        @Nullable private final TextureAtlasSprite from;
        @Nullable private final TextureAtlasSprite to;
        private final float shift;
        private final float lift;

        Scrolling(VertexConsumer out, @Nullable TextureAtlasSprite from, @Nullable TextureAtlasSprite to, float shift, float glow) {
            this.out = out;
            this.from = from;
            this.to = to;
            // Only the fractional part is kept: 2.3 becomes 0.3, and -0.25 becomes 0.75.
            this.shift = shift - (float) Math.floor(shift);
            this.lift = glow * 0.5F;
        }

        /**
         * Only position, colour and the first texture coordinates are changed. Every other call is
         * passed on as given.
         */
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            out.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            // Each channel moves lift of the way to 255: r = 100 with lift 0.25 gives 139.
            out.setColor(r + Math.round((255 - r) * lift), g + Math.round((255 - g) * lift), b + Math.round((255 - b) * lift), a);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            if (from == null || to == null) {
                out.setUv(u, v);
                return this;
            }
            float du = from.getU1() - from.getU0(), dv = from.getV1() - from.getV0();
            // Coordinates off the source sprite, or a sprite of no size, pass through unchanged.
            if (du == 0 || dv == 0 || u < from.getU0() || u > from.getU1() || v < from.getV0() || v > from.getV1()) {
                out.setUv(u, v);
                return this;
            }
            // Where on the sprite, 0..1, then half the strip's height down, moved on by the scroll.
            float fu = (u - from.getU0()) / du, fv = (v - from.getV0()) / dv;
            // The window is half the strip high. fv = 0.6 and shift 0.9 give 0.75, and sums past 1
            // wrap back to the top.
            float sv = (fv * 0.5F + shift * 0.5F) % 1.0F;
            out.setUv(to.getU0() + fu * (to.getU1() - to.getU0()), to.getV0() + sv * (to.getV1() - to.getV0()));
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            out.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            out.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            out.setNormal(x, y, z);
            return this;
        }
    }
}
