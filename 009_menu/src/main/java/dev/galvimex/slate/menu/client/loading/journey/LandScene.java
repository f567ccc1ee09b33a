package dev.galvimex.slate.menu.client.loading.journey;

import dev.galvimex.slate.core.screen.MenuBackdrop;
import dev.galvimex.slate.core.stage.Stage;
import dev.galvimex.slate.core.stage.StageFinish;
import dev.galvimex.slate.core.stage.anim.IdleMotion;
import dev.galvimex.slate.core.stage.node.MotesNode;
import dev.galvimex.slate.core.stage.node.TerrainNode;
import dev.galvimex.slate.menu.client.map3d.land.LandGrid;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.jetbrains.annotations.Nullable;

/**
 * A landscape under an evening sky on a {@link Stage}: the land it is given, or, given none, rolling
 * hills with a lake and trees worked out from a fixed seed. It is what the sky backdrop shows behind
 * the menus ({@link Backdrop}), {@linkplain #veiled veiled} there, and the land a journey into a world
 * looks at ({@link #looking}).
 */
public final class LandScene {

    /** Cells a side of the land shown; each cell is two blocks of the stage. */
    static final int SIDE = 48;
    /** The water line, in cells. */
    static final int SEA = 3;

    private final Stage stage = new Stage();
    @Nullable
    private final LandGrid land;
    private final TerrainNode terrain;
    private boolean looking = true;
    private boolean veiled;

    /** A scene of {@code land} (its first {@link #SIDE} columns a side), or of the made-up hills when null. */
    public LandScene(@Nullable LandGrid land) {
        this.land = land;
        stage.gradient(0xFF1B2233, 0xFF54586A);
        stage.fog(true, 30.0F, 90.0F, 0xFF3A3F50);
        stage.soft(true);
        stage.finish(StageFinish.cinematic().vignette(0.3F));
        stage.resolutionScale(resolution());
        stage.camera().at(0.0F, 22.0F, 46.0F).lookAt(0.0F, 4.0F, 0.0F).fov(40.0F).clip(0.1F, 160.0F);
        stage.lighting().key(-2.0F, 4.0F, 3.0F).keyColor(0.70F, 0.58F, 0.46F).ambientColor(0.24F, 0.25F, 0.33F);

        terrain = new TerrainNode(SIDE, SIDE).still();
        for (int z = 0; z < SIDE; z++) {
            for (int x = 0; x < SIDE; x++) {
                terrain.put(x, z, land != null ? from(land, x, z) : hills(x, z));
            }
        }
        terrain.edgeFade(0.7F, 2.0F);
        // Scale 2 makes the 48 cells 96 blocks a side. Placed at -48, they run from -48 to 48,
        // centred under the camera's look point.
        terrain.scale(2.0F);
        stage.add(terrain).at(-SIDE, 0.0F, -SIDE);
        stage.add(new MotesNode(40, 60.0F, 14.0F, 60.0F, 0.05F, 0x55FFE7C2, 7L)).at(0.0F, 6.0F, 0.0F);
        // The field already starts true, but the camera's idle motion is set only by this call.
        looking(true);
    }

    /** The column for cell (x, z) of the given land: its height over the lowest known, its colour. */
    private static TerrainNode.Column from(LandGrid land, int x, int z) {
        // Samples every step-th column: a land 192 a side gives step 4. Past the end of the
        // arrays, or where the land has no data, the cell is left empty.
        int step = Math.max(1, land.size / SIDE);
        int i = z * step * land.size + x * step;
        if (i >= land.height.length || !land.has(i)) return TerrainNode.Column.none();
        // Heights above 56 are halved, never going under 1: 70 gives 7, 50 gives 1.
        int ground = Math.max(1, (land.height[i] - 56) / 2);
        // Water depth is the surface over the ground, halved: surface 64 on ground 60 gives 2.
        // There is none when the surface is lower.
        int water = Math.max(0, (land.surface[i] - land.height[i]) / 2);
        // The land's colour gets full alpha.
        return new TerrainNode.Column(ground, "minecraft:grass_block", 0xFF000000 | land.color[i], "minecraft:dirt",
                water, 0xFF3F76E4, false, null, null, 0);
    }

    /** The made-up hills at cell (x, z): a few smooth waves, a lake where they dip below the sea, trees here and there. */
    static TerrainNode.Column hills(int x, int z) {
        // h stays within 5 ± 6.5, about -1.5 to 11.5, so ground runs from 1 to 12.
        double h = 5.0 + 3.0 * Math.sin(x * 0.21) * Math.cos(z * 0.17) + 2.0 * Math.sin((x + z) * 0.09)
                + 1.5 * Math.cos(x * 0.05 - z * 0.13);
        int ground = Math.max(1, (int) Math.round(h));
        // Water fills up to SEA + 1: ground 2 gets 2 of water, and ground 4 or more gets none.
        int water = Math.max(0, SEA + 1 - ground);
        // Trees stand only above the shore (ground 5 or more), where 31x + 17z is a multiple of
        // 23. floorMod keeps that true for negative cells too.
        boolean tree = water == 0 && ground > SEA + 1 && Math.floorMod(x * 31 + z * 17, 23) == 0;
        int grass = ground > 8 ? 0xFF8E9A7A : 0xFF6E9E4A;
        return new TerrainNode.Column(ground, "minecraft:grass_block", grass, "minecraft:dirt", water, 0xFF3F76E4,
                false, tree ? "minecraft:oak_log" : null, tree ? "minecraft:oak_leaves" : null, 0xFF3D7A2A);
    }

    /** The stage's resolution scale for a journey: finer on smaller windows. */
    public static float resolution() {
        Minecraft mc = Minecraft.getInstance();
        // With no game instance, the 2.0 scale is used.
        return mc != null && mc.getWindow().getWidth() > 1600 ? 1.5F : 2.0F;
    }

    /** Whether the camera looks slowly about, as it does for a journey; held still otherwise. */
    public LandScene looking(boolean looking) {
        this.looking = looking;
        if (looking) stage.camera().idle(IdleMotion.sway(24000.0F, 6.0F, 1.2F, 0.03F));
        else stage.camera().idle(IdleMotion.sway(60000.0F, 1.5F, 0.3F, 0.0F));
        return this;
    }

    public boolean looking() {
        return looking;
    }

    /** Whether the menus' veil is drawn over the land. */
    public LandScene veiled(boolean veiled) {
        this.veiled = veiled;
        return this;
    }

    public Stage stage() {
        return stage;
    }

    /** The land this scene shows; null for the made-up hills. */
    @Nullable
    public LandGrid land() {
        return land;
    }

    /** Whether the scene is on its way out: closed, or closing. */
    public boolean leaving() {
        return stage.isClosed();
    }

    /** Draws the land over the whole {@code width} by {@code height}; {@code step} is the journey's step, 0 while looking. */
    public void render(GuiGraphics g, int width, int height, int step, float partialTick) {
        stage.render(g, 0, 0, width, height, -1.0, -1.0, partialTick);
        if (veiled) MenuBackdrop.drawVeil(g, 0, 0, width, height);
    }

    public void close() {
        stage.close();
    }
}
