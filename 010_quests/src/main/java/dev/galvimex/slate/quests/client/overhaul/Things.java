/*
 * Captures each distinct item's rendered geometry once and replays it on the stage. `of` looks a
 * stack up by object identity, then by item and components, and on a miss `mesh` runs the game's
 * item renderer into a `Capture` that sorts quads by texture and keeps glint faces apart; the
 * result is uploaded to static vertex buffers. `draw` and `shimmer` replay those buffers under the
 * stage camera. A change in resource generation closes every buffer before the next lookup, and a
 * static counter tracks buffers held across all instances.
 */
package dev.galvimex.slate.quests.client.overhaul;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.galvimex.slate.core.stage.StageBlend;
import dev.galvimex.slate.core.stage.StageLevel;
import dev.galvimex.slate.core.stage.StageRenderContext;
import dev.galvimex.slate.core.stage.StageResources;
import dev.galvimex.slate.core.stage.StageSoft;
import dev.galvimex.slate.quests.SlateQuests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/** Item meshes captured once per distinct stack and drawn on the stage. */
final class Things implements AutoCloseable {

    /** A stack compared by its item and components. */
    private record Key(ItemStack stack) {
        @Override
        public boolean equals(Object other) {
            // Uses isSameItemSameComponents, which ignores stack count, so stacks that differ only
            // in count share one captured mesh.
            return other instanceof Key key && ItemStack.isSameItemSameComponents(this.stack, key.stack);
        }
        @Override
        public int hashCode() {
            // Hashes the same item and components that equals compares, so equal keys land in the
            // same bucket.
            return ItemStack.hashItemAndComponents(this.stack);
        }
    }

    /** One texture's mesh of a captured item. */
    record Part(ResourceLocation texture, VertexBuffer mesh) {}

    /** The captured item: its parts and whether it needs the live renderer at all. */
    static final class Thing {
        /**
         * Starts as the shared empty array, so draw, shimmer and close simply loop zero times when
         * nothing was captured or capture failed.
         */
        Part[] parts = NONE;
        /**
         * Stays null when the item emitted no whole glint quads, or when it had no textured parts
         * at all.
         */
        @Nullable VertexBuffer shimmer;
        boolean block;
        /**
         * Set when the capture is incomplete or failed. The flag is only recorded here, for
         * callers to read.
         */
        boolean live;
    }

    /**
     * Also serves as the toArray target in upload, so an item with no parts gets this same
     * instance back.
     */
    private static final Part[] NONE = new Part[0];
    private final StageLevel level;
    /**
     * Identity-keyed fast path for a stack object that is asked for again. It holds those stack
     * objects until close clears it.
     */
    private final Map<ItemStack, Thing> byStack = new IdentityHashMap<>();
    /**
     * Shared by every stack that equals the key, so equal stacks reuse one set of GPU buffers.
     */
    private final Map<Key, Thing> byKind = new HashMap<>();
    /** Which resource generation these meshes were captured under. */
    private int generation = -1;

    /** Item meshes currently held on the GPU, across all instances. */
    private static int held;

    Things(StageLevel level) {
        this.level = level;
    }

    /** Item meshes currently held on the GPU. */
    static int held() {
        return held;
    }

    /** The captured item for this stack, capturing it on first use. */
    Thing of(ItemStack stack) {
        // Compares against the generation the current meshes were built under. On a change every
        // buffer is closed and both maps emptied, so stale meshes are never returned. The initial
        // -1 makes the first call close the empty maps.
        int now = StageResources.generation();
        if (now != this.generation) {
            close();
            this.generation = now;
        }
        Thing fast = this.byStack.get(stack);
        if (fast != null) {
            return fast;
        }
        // On an identity miss, the key comparison finds a mesh captured for an equal stack. Only
        // when that also misses is the item rendered.
        Key key = new Key(stack);
        Thing layout = this.byKind.get(key);
        if (layout == null) {
            layout = mesh(stack);
            // A failed capture is cached too, so it isn't retried until the resource generation
            // changes.
            this.byKind.put(key, layout);
        }
        // Remembers this exact object, so the next call for it skips hashing components.
        this.byStack.put(stack, layout);
        return layout;
    }

    private Thing mesh(ItemStack stack) {
        Thing layout = new Thing();
        ItemRenderer items = Minecraft.getInstance().getItemRenderer();
        Capture capture = new Capture();
        try {
            // Seed 0 and a null entity make model selection depend only on the stack and level.
            BakedModel model = items.getModel(stack, this.level, null, 0);
            layout.block = model.isGui3d();
            // Renders in the FIXED display context with an identity pose, full-bright light and no
            // overlay; every quad lands in the capture instead of on screen.
            items.render(stack, ItemDisplayContext.FIXED, false, new PoseStack(), capture,
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, model);
            layout.parts = capture.upload();
            // Glint is uploaded only when there are base parts, because the glint pass draws those
            // parts first for depth. Glint with no parts is dropped and its memory freed in
            // finally.
            if (layout.parts.length > 0) {
                layout.shimmer = capture.shimmer();
            }
            // Left to the game: items with nothing captured, buffers the capture
            // couldn't keep, and player heads.
            layout.live = layout.parts.length == 0 || capture.foreign || stack.is(Items.PLAYER_HEAD);
        } catch (RuntimeException e) {
            // The item couldn't be captured; the game draws it live instead.
            SlateQuests.LOGGER.debug("[Slate Quests] {} is drawn by the game itself on the quest island: {}",
                    stack.getItem(), e.toString());
            // Marks the item live and returns whatever fields were filled before the failure.
            layout.live = true;
            return layout;
        } finally {
            // Runs after upload and shimmer have sent the built data to the GPU, and frees the
            // capture's CPU-side buffers on every path.
            capture.close();
        }
        return layout;
    }

    /** Draw this item under the stage's own camera and depth. */
    static void draw(Thing layout, StageRenderContext ctx, float alpha) {
        for (Part part : layout.parts) {
            // Draws each texture's part with the stage's current pose and projection. Alpha is
            // capped just under one, so 1.0 becomes 0.999.
            StageSoft.draw(part.mesh(), ctx.pose.last().pose(), ctx.camera.projection(),
                    part.texture(), Math.min(alpha, 0.999F), false);
        }
    }

    /**
     * The enchantment glint: a depth-only pass of the item's parts, then the
     * captured glint faces drawn with the game's glint state, scaled by strength.
     */
    static void shimmer(Thing layout, StageRenderContext ctx, float strength) {
        VertexBuffer faces = layout.shimmer;
        ShaderInstance cutout = GameRenderer.getRendertypeCutoutShader();
        // Skips the pass when there is no glint mesh, when the cutout shader isn't loaded, or when
        // strength is 0.02 or less.
        if (faces == null || cutout == null || strength <= 0.02F) {
            return;
        }
        // Cloned so the later setShaderColor calls can't alter the saved values that are restored
        // at the end.
        float[] was = RenderSystem.getShaderColor().clone();
        Matrix4f pose = ctx.pose.last().pose();
        Matrix4f projection = ctx.camera.projection();

        // Depth-only pass of the item, with a polygon offset that stays on for
        // the glint pass as well.
        RenderSystem.enablePolygonOffset();
        // A negative offset pulls depth toward the camera. The glint faces, which sit at the same
        // depth as the item, then pass the LEQUAL test against the depth written here.
        RenderSystem.polygonOffset(-1.0F, -10.0F);
        // Color writes are off, so this pass only lays down the item's depth. The glint is then
        // hidden wherever the item itself is hidden.
        RenderSystem.colorMask(false, false, false, false);
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        // Zeroes the cutout shader's chunk offset, so vertices stay at the positions given by the
        // stage pose.
        cutout.safeGetUniform("ChunkOffset").set(0.0F, 0.0F, 0.0F);
        for (Part part : layout.parts) {
            RenderSystem.setShaderTexture(0, part.texture());
            part.mesh().bind();
            part.mesh().drawWithShader(pose, projection, cutout);
        }
        RenderSystem.colorMask(true, true, true, true);

        // The glint faces, tinted by strength.
        RenderType glint = RenderType.glint();
        // The glint render type installs its own shader, texture and blending;
        // RenderSystem.getShader below picks up that shader.
        glint.setupRenderState();
        // Scales only RGB, so the glint fades with strength. For example, 0.5 draws it at half
        // brightness.
        RenderSystem.setShaderColor(strength, strength, strength, 1.0F);
        faces.bind();
        faces.drawWithShader(pose, projection, RenderSystem.getShader());
        VertexBuffer.unbind();
        glint.clearRenderState();

        // Restores the state the stage draws with: no offset, the saved color, depth test at
        // LEQUAL with writes, culling, and the stage's over blending.
        RenderSystem.polygonOffset(0.0F, 0.0F);
        RenderSystem.disablePolygonOffset();
        RenderSystem.setShaderColor(was[0], was[1], was[2], was[3]);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.enableBlend();
        StageBlend.over();
    }

    @Override
    public void close() {
        // Walks byKind alone, because byStack maps to the same Thing objects; walking both would
        // close each buffer twice and double the held decrements.
        for (Thing layout : this.byKind.values()) {
            for (Part part : layout.parts) {
                part.mesh().close();
                held--;
            }
            // Emptied rather than dropped, so callers still holding this Thing draw nothing
            // instead of touching closed buffers.
            layout.parts = NONE;
            if (layout.shimmer != null) {
                layout.shimmer.close();
                layout.shimmer = null;
                held--;
            }
        }
        // Both maps are cleared, so the next lookup recaptures from scratch.
        this.byKind.clear();
        this.byStack.clear();
    }

    /** Catches what the item paints, grouped by its texture. */
    private static final class Capture implements MultiBufferSource, AutoCloseable {
        /**
         * Insertion-ordered, so parts are uploaded and drawn in the order the renderer first asked
         * for each texture.
         */
        private final Map<ResourceLocation, Sink> sinks = new LinkedHashMap<>();
        /** Glint geometry the renderer emitted. */
        @Nullable
        private Shimmer shimmering;

        /** Set when the item drew into a buffer this capture can't keep. */
        boolean foreign;

        public VertexConsumer getBuffer(RenderType type) {
            // The texture for each render type is resolved once and cached. Every type with the
            // same texture shares one Sink, so the solid and cutout block sheets merge into a
            // single block-atlas part.
            ResourceLocation texture = TEXTURES.computeIfAbsent(type, Capture::textureOf).orElse(null);
            if (texture != null) {
                return this.sinks.computeIfAbsent(texture, t -> new Sink());
            }
            // Glint is kept separately; anything else is discarded and marks the item as live.
            if (shimmer(type)) {
                if (this.shimmering == null) {
                    this.shimmering = new Shimmer();
                }
                return this.shimmering;
            }
            // Any other type marks the item live, and its vertices are thrown away.
            this.foreign = true;
            return NOWHERE;
        }

        /** Whether the type is one of the game's glint types. */
        private static boolean shimmer(RenderType type) {
            // Identity checks cover the known glint types. The name test also catches other types
            // whose description mentions glint.
            return type == RenderType.glint() || type == RenderType.glintTranslucent()
                    || type == RenderType.entityGlint() || type == RenderType.entityGlintDirect()
                    || type == RenderType.armorEntityGlint() || type.toString().contains("glint");
        }

        /** Texture per render type, cached; empty for types that can't be captured. */
        private static final Map<RenderType, Optional<ResourceLocation>> TEXTURES = new IdentityHashMap<>();

        private static Optional<ResourceLocation> textureOf(RenderType type) {
            // Only quad meshes can be captured; glint types are handled separately and never get a
            // texture.
            if (type.mode() != VertexFormat.Mode.QUADS || shimmer(type)) {
                return Optional.empty();
            }
            if (type == Sheets.cutoutBlockSheet() || type == Sheets.solidBlockSheet()
                    || type == Sheets.translucentCullBlockSheet() || type == Sheets.translucentItemSheet()) {
                // The four block and item sheets all sample the block atlas.
                return Optional.of(TextureAtlas.LOCATION_BLOCKS);
            }
            VertexFormat format = type.format();
            // Only formats whose attributes the BLOCK-format Sink can take are accepted; any other
            // format leaves the item live.
            if (format != DefaultVertexFormat.NEW_ENTITY && format != DefaultVertexFormat.BLOCK) {
                return Optional.empty();
            }
            // RenderType doesn't expose its texture; read it from the type's description.
            String described = type.toString();
            // Reads the text between the mark and the next closing bracket. For example,
            // "[Optional[minecraft:x.png]" yields "minecraft:x.png". With no mark, start is -1, so
            // end is -1 and the type is empty; an unparsable name also gives empty.
            String mark = "[Optional[";
            int start = described.indexOf(mark);
            int end = start < 0 ? -1 : described.indexOf(']', start + mark.length());
            if (end < 0) {
                return Optional.empty();
            }
            return Optional.ofNullable(ResourceLocation.tryParse(described.substring(start + mark.length(), end)));
        }

        Part[] upload() {
            List<Part> out = new ArrayList<>();
            for (Map.Entry<ResourceLocation, Sink> entry : this.sinks.entrySet()) {
                // Null when the sink holds no quads or a partial quad; that texture is then
                // skipped.
                MeshData data = entry.getValue().build();
                if (data == null) {
                    continue;
                }
                VertexBuffer vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
                vbo.bind();
                vbo.upload(data);
                VertexBuffer.unbind();
                // Each uploaded buffer adds one to the shared count, which close subtracts again.
                Things.held++;
                out.add(new Part(entry.getKey(), vbo));
            }
            return out.toArray(NONE);
        }

        @Nullable
        VertexBuffer shimmer() {
            // Built the same way as upload, into one STATIC buffer counted in held.
            MeshData data = this.shimmering == null ? null : this.shimmering.build();
            if (data == null) {
                return null;
            }
            VertexBuffer vbo = new VertexBuffer(VertexBuffer.Usage.STATIC);
            vbo.bind();
            vbo.upload(data);
            VertexBuffer.unbind();
            Things.held++;
            return vbo;
        }

        @Override
        public void close() {
            for (Sink sink : this.sinks.values()) {
                // Frees the CPU memory of every sink and of the glint builder, whether or not its
                // data was uploaded.
                sink.memory.close();
            }
            if (this.shimmering != null) {
                this.shimmering.memory.close();
            }
        }

        /**
         * Accepts and drops every attribute, so unsupported types can be rendered without being
         * stored.
         */
        private static final VertexConsumer NOWHERE = new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                return this;
            }
            @Override
            public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                return this;
            }
            @Override
            public VertexConsumer setUv(float u, float v) {
                return this;
            }
            @Override
            public VertexConsumer setUv1(int u, int v) {
                return this;
            }
            @Override
            public VertexConsumer setUv2(int u, int v) {
                return this;
            }
            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                return this;
            }
        };

        /** Collects glint quads as POSITION_TEX, dropping every other attribute. */
        private static final class Shimmer implements VertexConsumer {
            final ByteBufferBuilder memory = new ByteBufferBuilder(4096);
            /**
             * POSITION_TEX needs a UV for every vertex. The placed flag records whether the
             * current vertex already has one.
             */
            private final BufferBuilder out = new BufferBuilder(this.memory, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
            /**
             * Starts true, so the first addVertex doesn't write a UV for a vertex that doesn't
             * exist.
             */
            private boolean placed = true;
            private int vertices;

            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                // Closes the previous vertex with UV 0,0 if the renderer never set one, before
                // starting the next.
                if (!this.placed) {
                    this.out.setUv(0.0F, 0.0F);
                }
                this.out.addVertex(x, y, z);
                this.placed = false;
                this.vertices++;
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                // Only the first UV given for a vertex is kept; later ones are ignored.
                if (!this.placed) {
                    this.out.setUv(u, v);
                    this.placed = true;
                }
                return this;
            }

            @Override
            public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                return this;
            }

            @Override
            public VertexConsumer setUv1(int u, int v) {
                return this;
            }

            @Override
            public VertexConsumer setUv2(int u, int v) {
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                return this;
            }

            /** The glint quads, or null unless only whole quads were captured. */
            @Nullable
            MeshData build() {
                if (!this.placed) {
                    this.out.setUv(0.0F, 0.0F);
                }
                this.placed = true;
                // Builds only for a positive multiple of four vertices: 8 builds two quads, while
                // 6 or 0 return null.
                return this.vertices >= 4 && this.vertices % 4 == 0 ? this.out.build() : null;
            }
        }

        /**
         * Writes every vertex in the BLOCK format; attributes the renderer
         * didn't set get defaults.
         */
        private static final class Sink implements VertexConsumer {
            private static final int COLOR = 1;
            private static final int UV = 2;
            private static final int NORMAL = 4;
            /**
             * Bit flags for the attributes the current vertex has. It starts full, so the first
             * addVertex has nothing to complete.
             */
            private int has = COLOR | UV | NORMAL;

            final ByteBufferBuilder memory = new ByteBufferBuilder(8192);
            private final BufferBuilder out = new BufferBuilder(this.memory, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
            private int vertices;

            /** Fill the current vertex with defaults for anything it lacks. */
            private void finish() {
                // Fills in anything the renderer omitted with white, UV 0,0 and an upward normal,
                // then marks the vertex complete.
                if (this.has == (COLOR | UV | NORMAL)) {
                    return;
                }
                if ((this.has & COLOR) == 0) {
                    this.out.setColor(255, 255, 255, 255);
                }
                if ((this.has & UV) == 0) {
                    this.out.setUv(0.0F, 0.0F);
                }
                if ((this.has & NORMAL) == 0) {
                    this.out.setNormal(0.0F, 1.0F, 0.0F);
                }
                this.has = COLOR | UV | NORMAL;
            }

            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                finish();
                // The lightmap is written as 0,0 at once, and the renderer's setUv2 is ignored, so
                // the captured meshes carry no baked light.
                this.out.addVertex(x, y, z).setUv2(0, 0);
                // Clears the flags so the setters below fill the new vertex.
                this.has = 0;
                this.vertices++;
                return this;
            }

            @Override
            public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                // Takes only the first color per vertex; the same first-value rule applies to UV
                // and normal.
                if ((this.has & COLOR) == 0) {
                    this.out.setColor(red, green, blue, alpha);
                    this.has |= COLOR;
                }
                return this;
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                if ((this.has & UV) == 0) {
                    this.out.setUv(u, v);
                    this.has |= UV;
                }
                return this;
            }

            @Override
            public VertexConsumer setUv1(int u, int v) {
                // The BLOCK format has no overlay attribute, so overlay coordinates are dropped.
                return this;
            }

            @Override
            public VertexConsumer setUv2(int u, int v) {
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                if ((this.has & NORMAL) == 0) {
                    this.out.setNormal(x, y, z);
                    this.has |= NORMAL;
                }
                return this;
            }

            /** The captured quads, or null unless only whole quads were captured. */
            MeshData build() {
                // Completes the last vertex before checking for whole quads. For example, 12
                // vertices build three quads.
                finish();
                return this.vertices >= 4 && this.vertices % 4 == 0 ? this.out.build() : null;
            }
        }
    }
}
