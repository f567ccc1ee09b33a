// Stand-in for Minecraft's RenderType: a named way of drawing (vertex format, primitive mode, buffer
// size and shader). Setting one up makes its shader current; nothing reaches GL.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

public class RenderType extends RenderStateShard {
    private static final RenderType SOLID = block("solid", 4_194_304);
    private static final RenderType CUTOUT_MIPPED = block("cutout_mipped", 4_194_304);
    private static final RenderType CUTOUT = block("cutout", 786_432);
    private static final RenderType TRANSLUCENT = block("translucent", 786_432);
    private static final RenderType TRANSLUCENT_MOVING_BLOCK = block("translucent_moving_block", 786_432);
    private static final RenderType TRIPWIRE = block("tripwire", 786_432);
    private static final RenderType GUI = new RenderType("gui", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS, 786_432);

    private final String name;
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final ShaderInstance shader;

    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize) {
        this(name, format, mode, bufferSize, false, false, () -> {}, () -> {});
    }

    /** A render type with its own set-up and clear steps, run around its shader's. */
    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        // affectsCrumbling and sortOnUpload are dropped in this stub, unlike Minecraft, where the
        // render type keeps them and reports them back.
        super(name, setupState, clearState);
        this.name = name;
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        // Each render type builds its own shader here, named "rendertype_" plus its name, unlike
        // Minecraft, where the shaders are loaded once and shared.
        this.shader = new ShaderInstance("rendertype_" + name, format);
    }

    private static RenderType block(String name, int bufferSize) {
        return new RenderType(name, DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, bufferSize);
    }

    private static final RenderType GLINT = new RenderType("glint", DefaultVertexFormat.POSITION_TEX, VertexFormat.Mode.QUADS, 1536);
    private static final RenderType GLINT_TRANSLUCENT = new RenderType("glint_translucent", DefaultVertexFormat.POSITION_TEX, VertexFormat.Mode.QUADS, 1536);
    private static final RenderType ENTITY_GLINT = new RenderType("entity_glint", DefaultVertexFormat.POSITION_TEX, VertexFormat.Mode.QUADS, 1536);
    private static final RenderType ENTITY_GLINT_DIRECT = new RenderType("entity_glint_direct", DefaultVertexFormat.POSITION_TEX, VertexFormat.Mode.QUADS, 1536);
    private static final RenderType ARMOR_ENTITY_GLINT = new RenderType("armor_entity_glint", DefaultVertexFormat.POSITION_TEX, VertexFormat.Mode.QUADS, 1536);

    /** The enchantment glint over items, and its forms for translucent items, entities and armour. */
    public static RenderType glint() {
        return GLINT;
    }

    public static RenderType glintTranslucent() {
        return GLINT_TRANSLUCENT;
    }

    public static RenderType entityGlint() {
        return ENTITY_GLINT;
    }

    public static RenderType entityGlintDirect() {
        return ENTITY_GLINT_DIRECT;
    }

    public static RenderType armorEntityGlint() {
        return ARMOR_ENTITY_GLINT;
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType cutoutMipped() {
        return CUTOUT_MIPPED;
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    public static RenderType translucentMovingBlock() {
        return TRANSLUCENT_MOVING_BLOCK;
    }

    public static RenderType tripwire() {
        return TRIPWIRE;
    }

    public static RenderType gui() {
        return GUI;
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public int bufferSize() {
        return bufferSize;
    }

    @Override
    public void setupRenderState() {
        super.setupRenderState();
        RenderSystem.setShader(() -> shader);
    }

    // One text render type per font atlas.
    private static final java.util.Map<net.minecraft.resources.ResourceLocation, RenderType> TEXT =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** Text drawn from the glyphs in {@code atlas}. */
    public static RenderType text(net.minecraft.resources.ResourceLocation atlas) {
        // Each atlas gets its own text render type, but the atlas texture is never bound, unlike
        // Minecraft, whose set-up binds that atlas.
        return TEXT.computeIfAbsent(atlas, a -> new RenderType("text", DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP,
                VertexFormat.Mode.QUADS, 786_432));
    }

    @Override
    public String toString() {
        return "RenderType[" + name + "]";
    }
}
