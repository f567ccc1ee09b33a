/*
 * Builds the look of a chapter's island scene: sky and sun colors, lighting arrays, mote and
 * post-processing values, and the block states used for ground, fluid, paths, pedestals and gates.
 * The entry point is of(Chapter), which picks a Family from the chapter's backdrop. The private
 * of(Family) then fills that family's preset through the chaining setters sky, sun, light,
 * pedestal, gate and paths, and ground() may replace the ground with the block that a backdrop
 * texture names. settled() must run last, because it reads the final top block and light to derive
 * the stone tint. Each call builds a new mutable instance.
 */
package dev.galvimex.slate.quests.client.overhaul;

import dev.galvimex.slate.quests.client.view.Backdrops;
import dev.galvimex.slate.quests.model.Chapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

/**
 * Instances come only from the static of methods, since the constructor is private.
 */
final class IslandTheme {

    /**
     * In of(Family), MEADOW and COURT share one branch, and STARS is reached through the default
     * branch.
     */
    enum Family { MEADOW, CAVE, NETHER, END, OCEAN, PARCHMENT, WORKSHOP, STARS, GRID, COURT }

    /**
     * Set once by the constructor; ground() and settled() never change it, even when the ground
     * block comes from the backdrop.
     */
    final Family family;
    /** true when the ground was taken from the chapter's backdrop block (anything but grass) or fixed by the family */
    boolean chosenGround;

    /* sky */
    int below, horizon, low, high, zenith;
    /**
     * Written only by sun(); CAVE, NETHER, END, WORKSHOP and GRID never call it, so they keep 0
     * for yaw, elevation and sunGlow and keep the default sunColor.
     */
    float sunYaw, sunEl;
    /**
     * Only the STARS preset changes these two.
     */
    float sunDisc = 4f, sunReach = 38f;
    int sunColor = 0xFFFFF2D0;
    float sunGlow;
    /**
     * Left at 0 except for END (0.9), WORKSHOP (0.45) and STARS (1.0); starsBelow is set only by
     * END and STARS.
     */
    float stars;
    boolean starsBelow;
    int clouds = 0xFFFFFFFF;
    /**
     * END and GRID set a cloud color but never set this, so they keep 0 here; the other eight
     * families set it.
     */
    float cloudOpacity;
    int glow;
    /**
     * Set only by the GRID preset.
     */
    boolean gridBelow;

    /* light: key, ambient and fill colors, the direction of the fill, and the rim color plus its strength */
    final float[] key = {0.80f, 0.76f, 0.66f};
    /**
     * These field initializers create new arrays for each instance, so light() and the NETHER
     * fillDir writes change only that theme; final fixes the references, not the entries.
     */
    final float[] ambient = {0.44f, 0.47f, 0.52f};
    final float[] fill = {0.13f, 0.17f, 0.25f};
    /**
     * Only the NETHER preset rewrites this.
     */
    final float[] fillDir = {1f, 0.25f, -0.4f};
    /**
     * light() writes all four entries, with its last argument landing in index 3.
     */
    final float[] rim = {1.0f, 0.94f, 0.80f, 0.18f};

    /* tints for grass, foliage and water */
    int grassTint, foliageTint, waterTint;

    /* post-processing and floating particle settings */
    float brightness = 1.0f;
    /**
     * No preset changes this, so every family keeps 0.50.
     */
    float wrap = 0.50f;
    int motes = 0x50FFF6C8;
    float moteRise = 1.0f;
    float moteSize = 0.060f;
    /**
     * Overridden by NETHER (90), WORKSHOP (40) and GRID (30); the other families keep 70.
     */
    int moteCount = 70;
    float bloom = 0.40f;
    float vignette = 0.28f;
    float warmth = 0.010f;
    float saturation = 1.12f;
    float contrast = 1.06f;

    /* ground: the top layer, the fill below it, the deep core and the tip, plus variants mixed into the top */
    BlockState top = Blocks.GRASS_BLOCK.defaultBlockState();
    /**
     * Replaced by most presets, and by ground() for a non-soil backdrop block, which puts the top
     * block here too.
     */
    BlockState under = Blocks.DIRT.defaultBlockState();
    BlockState deep = Blocks.STONE.defaultBlockState();
    BlockState tip = Blocks.DEEPSLATE.defaultBlockState();
    /**
     * Empty unless a preset lists blocks or ground() finds cracked or mossy variants; the MEADOW
     * preset sets none.
     */
    BlockState[] patches = {};

    /* ore and vein blocks */
    BlockState[] ores = {};

    /* plinth block and terrain shape */
    BlockState plinth = Blocks.STONE_BRICKS.defaultBlockState();
    /**
     * PARCHMENT, WORKSHOP and GRID set relief to 0, COURT to 0.25, OCEAN to 0.45, STARS to 0.5 and
     * END to 0.6; only OCEAN changes spread, to 1.70.
     */
    float relief = 1.0f, spread = 0.40f;

    /* standing fluid, the block beneath it and how readily it forms */
    @Nullable BlockState fluid;
    /**
     * MEADOW, COURT and OCEAN set sand here and NETHER sets magma; the other families keep gravel.
     */
    BlockState bed = Blocks.GRAVEL.defaultBlockState();
    /**
     * OCEAN is the only preset that changes ponds and pondClear, to 0.05 and 1.7.
     */
    float ponds = -0.5f;
    float pondClear = 2.3f;

    /* path blocks */
    BlockState laid = Blocks.DIRT_PATH.defaultBlockState();
    /**
     * ground() swaps out any of these three that equals the backdrop block, and a farmland top
     * replaces all three.
     */
    BlockState marker = Blocks.MOSSY_COBBLESTONE.defaultBlockState();
    BlockState loose = Blocks.COARSE_DIRT.defaultBlockState();

    /* architecture */
    BlockState post = Blocks.STONE_BRICK_WALL.defaultBlockState();             // post block
    /**
     * MEADOW and COURT never call pedestal() or gate(), so they keep all seven defaults in this
     * group.
     */
    BlockState cap = Blocks.SMOOTH_STONE_SLAB.defaultBlockState();             // slab on top of a post
    BlockState goal = Blocks.CHISELED_STONE_BRICKS.defaultBlockState();        // goal block
    BlockState challenge = Blocks.GOLD_BLOCK.defaultBlockState();              // challenge block
    BlockState gatePost = Blocks.STONE_BRICKS.defaultBlockState();             // gate post
    BlockState gateLintel = Blocks.STONE_BRICKS.defaultBlockState();           // gate lintel
    BlockState gateKey = Blocks.CHISELED_STONE_BRICKS.defaultBlockState();     // gate keystone

    /* stone tint, graded against the ground and light in settled() */
    int stone = 0x8A8985;

    /**
     * Only of(Family) calls this, so every instance starts from a family preset.
     */
    private IslandTheme(final Family family) {
        this.family = family;
    }

    /**
     * Resolves a theme in order of precedence. A TEXTURE backdrop pointing into the advancement
     * backgrounds folder gives that tab's family. Otherwise the texture is matched to a block,
     * whose name picks the family and which becomes the ground; a texture naming no block falls
     * back to COURT. Example: "minecraft:textures/block/oak_planks.png" finds oak_planks, so the
     * family is WORKSHOP and the planks become both the top and the layer below.
     */
    static IslandTheme of(@Nullable final Chapter chapter) {
        final Backdrops.Kind kind = Backdrops.kind(chapter);
        if (kind == Backdrops.Kind.TEXTURE && chapter != null) {
            // backdrop is trimmed here and in blockOf without a null check, so a TEXTURE chapter
            // must carry a non-null backdrop.
            final Family tab = advancementTab(chapter.backdrop);
            if (tab != null) return IslandTheme.of(tab).settled();
            final Block block = blockOf(chapter.backdrop);
            // COURT's preset already marks its stone-brick ground as chosen, so this fallback
            // keeps that ground and skips ground().
            final IslandTheme t = IslandTheme.of(block == null ? Family.COURT : family(block));
            if (block != null) t.ground(block);
            return t.settled();
        }
        // If kind is TEXTURE but chapter is null, family(Kind) has no TEXTURE case and returns
        // STARS.
        return IslandTheme.of(family(kind)).settled();
    }

    /**
     * Computes the stone tint from the top block's brightness under this
     * theme's light, so the stone stays readable against the ground.
     */
    private IslandTheme settled() {
        // Reading the map color with an empty block getter at the origin needs no world; col is
        // the packed RGB value.
        final int map = this.top.getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).col;
        // Rec. 601 luma weights turn the map color into a brightness from 0 to 1.
        float ground = ((map >> 16 & 0xFF) * 0.299f + (map >> 8 & 0xFF) * 0.587f + (map & 0xFF) * 0.114f) / 255f;
        if (this.top.is(Blocks.GRASS_BLOCK)) ground = 0.38f; // grass is tinted, its map color is not what is shown
        final float[] up = new float[3];
        final float[] front = new float[3];
        // up adds 0.9 of the key and 0.6 of the fill to the ambient; front adds only 0.62 of the
        // key and no fill. Either sum can exceed 1.
        for (int c = 0; c < 3; c++) {
            up[c] = this.ambient[c] + 0.9f * this.key[c] + 0.6f * this.fill[c];
            front[c] = this.ambient[c] + 0.62f * this.key[c];
        }
        // above and mean are the luma of those two light sums, using the same weights as the
        // ground.
        final float above = up[0] * 0.299f + up[1] * 0.587f + up[2] * 0.114f;
        final float mean = front[0] * 0.299f + front[1] * 0.587f + front[2] * 0.114f;
        final float lit = ground * above;
        // a bright ground gets a darker stone, a dark ground a lighter one
        final float shown = ground > 0.62f ? Mth.clamp(lit - 0.3f, 0.34f, 0.5f) : Mth.clamp(lit + 0.2f, 0.52f, 0.72f);
        // Dividing by the light brightness means tone times above gives back shown; the 0.3 floor
        // stops a dim light from inflating the result. In the grass case, tone is 0.687 / 1.281 ≈
        // 0.536.
        final float tone = Mth.clamp(shown / Math.max(0.3f, above), 0.3f, 0.8f);
        int rgb = 0;
        for (int c = 0; c < 3; c++) {
            // lean tilts each channel by how far the side light's color strays from its mean,
            // damped by the 0.75 power and with the ratio floored at 0.25. A mean of zero or less
            // gives 1, so there is no division by it. Dividing tone by lean lowers the channels
            // the light boosts; in the grass case lean is about 0.996, 1.003 and 0.996, giving
            // channels of roughly 137, 136 and 137.
            final float lean = mean <= 0f ? 1f : (float) Math.pow(Math.max(0.25f, front[c] / mean), 0.75);
            // Each pass shifts the earlier channels up eight bits, so after three passes red sits
            // in bits 16–23 and the top byte is 0, the same layout as the default stone value;
            // Math.min caps a channel at 255.
            rgb = rgb << 8 | Math.round(255f * Math.min(1f, tone / lean));
        }
        this.stone = rgb;
        return this;
    }

    /**
     * TEXTURE is not among these cases, so it and any other unlisted kind fall through to STARS.
     */
    private static Family family(final Backdrops.Kind kind) {
        return switch (kind) {
            case MEADOW -> Family.MEADOW;
            case CAVE -> Family.CAVE;
            case NETHER -> Family.NETHER;
            case END -> Family.END;
            case OCEAN -> Family.OCEAN;
            case PARCHMENT -> Family.PARCHMENT;
            case WORKSHOP -> Family.WORKSHOP;
            case GRID -> Family.GRID;
            default -> Family.STARS;
        };
    }

    /** Maps a vanilla advancement tab background to its family, or null when the backdrop is not one. */
    @Nullable
    private static Family advancementTab(final String backdrop) {
        // Lowercasing the string and searching anywhere in it lets a namespaced path such as
        // "minecraft:textures/gui/advancements/backgrounds/stone.png" match; that example yields
        // CAVE.
        final String b = backdrop.trim().toLowerCase(Locale.ROOT);
        final int at = b.indexOf("gui/advancements/backgrounds/");
        if (at < 0) return null;
        final String name = b.substring(at + "gui/advancements/backgrounds/".length());
        // Prefix tests accept the file extension or any text after the tab name, so
        // "husbandry.png" gives MEADOW. A name matching none of the four groups returns null, and
        // the lookup moves on to blocks.
        if (name.startsWith("nether")) return Family.NETHER;
        if (name.startsWith("end")) return Family.END;
        if (name.startsWith("adventure") || name.startsWith("husbandry")) return Family.MEADOW;
        if (name.startsWith("stone")) return Family.CAVE;
        return null;
    }

    /** Resolves a backdrop texture to the block it belongs to, or null when none matches. */
    @Nullable
    private static Block blockOf(final String backdrop) {
        // tryParse returns null for text that is not a valid resource location, which ends the
        // lookup with no block.
        final ResourceLocation id = ResourceLocation.tryParse(backdrop.trim().toLowerCase(Locale.ROOT));
        if (id == null) return null;
        String path = id.getPath();
        if (path.endsWith(".png")) path = path.substring(0, path.length() - 4);
        // Only the file name is kept, so "minecraft:textures/block/grass_block_top.png" becomes
        // "grass_block_top" in the minecraft namespace.
        if (path.indexOf('/') >= 0) path = path.substring(path.lastIndexOf('/') + 1);

        // texture names often carry a face suffix; try the name with it stripped too
        for (final String name : new String[]{path, strip(path, "_top"), strip(path, "_side"),
                strip(path, "_bottom"), strip(path, "_front")}) {
            final ResourceLocation block = ResourceLocation.tryBuild(id.getNamespace(), name);
            if (block == null) continue;
            final Block found = BuiltInRegistries.BLOCK.getOptional(block).orElse(null);
            // getOptional is empty for an unregistered id, and air itself is also rejected, so a
            // texture named "air" yields no block.
            if (found != null && found != Blocks.AIR) return found;
        }
        return null;
    }

    private static String strip(final String s, final String end) {
        return s.endsWith(end) ? s.substring(0, s.length() - end.length()) : s;
    }

    /** Guesses a family from words in the block's registry path. */
    private static Family family(final Block block) {
        // The tests run in this order and the first match wins, so a name that fits several groups
        // goes to the earliest. "soul_sand" contains "soul" and lands in NETHER before the "sand"
        // test. "redstone_ore" matches "_ore" for CAVE before "stone" is reached, and
        // "grass_block" matches nothing, giving MEADOW.
        final String n = BuiltInRegistries.BLOCK.getKey(block).getPath();
        if (has(n, "nether", "blackstone", "basalt", "crimson", "warped", "soul",
                "magma", "glowstone", "shroomlight")) return Family.NETHER;
        if (has(n, "end_stone", "purpur", "chorus", "obsidian")) return Family.END;
        if (has(n, "prismarine", "coral", "sea_", "sand") && !n.contains("soul")) return Family.OCEAN;
        if (has(n, "deepslate", "tuff", "dripstone", "amethyst", "calcite", "_ore", "cobbled")) return Family.CAVE;
        if (has(n, "planks", "_log", "_wood", "bookshelf", "barrel")) return Family.WORKSHOP;
        if (has(n, "quartz", "concrete", "iron_block", "glass")) return Family.GRID;
        if (has(n, "stone", "brick", "andesite", "diorite", "granite", "terracotta", "copper")) return Family.COURT;
        return Family.MEADOW;
    }

    /**
     * These are plain substring tests, so "stone" also matches inside longer words, and
     * "cobblestone" ends up in COURT.
     */
    private static boolean has(final String name, final String... words) {
        for (final String w : words) if (name.contains(w)) return true;
        return false;
    }

    /** Uses the chapter's backdrop block as the ground, when it is a solid model block. */
    private void ground(final Block block) {
        // Only the default state is used, so the block's other properties keep their defaults.
        BlockState state = block.defaultBlockState();
        // Such blocks leave the preset ground, patches, paths and chosenGround untouched.
        if (state.getRenderShape() != RenderShape.MODEL
                || !state.getFluidState().isEmpty()) return; // not a solid ground block.

        // farmland is shown fully moist
        state = IslandTheme.with(state, BlockStateProperties.MOISTURE, 7);
        // soil covers the dirt block tag and farmland; a soil top keeps the preset layer below it.
        final boolean soil = state.is(BlockTags.DIRT) || state.is(Blocks.FARMLAND);
        // Grass is the only top counted as not chosen, matching the default of the presets that
        // keep grass.
        this.chosenGround = !state.is(Blocks.GRASS_BLOCK);
        this.top = state;
        // This replaces the preset patches outright; a block with no cracked or mossy variant
        // leaves the array empty.
        this.patches = IslandTheme.variants(block);

        // a non-soil top also fills the layer below, and the plinth must differ from it
        if (!soil) {
            this.under = state;
            // The plinth keeps its preset block unless that block equals the new top, in which
            // case polished andesite is used.
            this.plinth = IslandTheme.pick(this.plinth, state, Blocks.POLISHED_ANDESITE.defaultBlockState());
        }

        // keep the path blocks from being the same block as the top
        if (this.laid.getBlock() == block)
            this.laid = IslandTheme.pick(Blocks.SMOOTH_STONE.defaultBlockState(), state, Blocks.POLISHED_ANDESITE.defaultBlockState());
        // Example: a smooth_stone backdrop resolves to COURT, whose laid path is smooth stone. The
        // check above then asks pick for smooth stone, which equals the top, so laid becomes
        // polished andesite.
        if (this.marker.getBlock() == block)
            this.marker = IslandTheme.pick(Blocks.COBBLESTONE.defaultBlockState(), state, Blocks.GRAVEL.defaultBlockState());
        if (this.loose.getBlock() == block)
            this.loose = IslandTheme.pick(Blocks.GRAVEL.defaultBlockState(), state, Blocks.COARSE_DIRT.defaultBlockState());

        // farmland gets dirt below and dirt-based paths
        if (state.is(Blocks.FARMLAND)) {
            // This runs after the path checks, so farmland's dirt layer and dirt-based paths
            // override anything picked above.
            this.under = Blocks.DIRT.defaultBlockState();
            this.laid = Blocks.DIRT_PATH.defaultBlockState();
            this.marker = Blocks.COARSE_DIRT.defaultBlockState();
            this.loose = Blocks.ROOTED_DIRT.defaultBlockState();
        }
    }

    /** Returns {@code wanted}, or {@code otherwise} when {@code wanted} is the same block as {@code not}. */
    private static BlockState pick(final BlockState wanted, final BlockState not, final BlockState otherwise) {
        // Blocks are compared, not states, so two states of the same block count as equal.
        return wanted.getBlock() == not.getBlock() ? otherwise : wanted;
    }

    /** The cracked and mossy variants of a block, where they exist. */
    private static BlockState[] variants(final Block block) {
        // Builds "cracked_" and "mossy_" names in the block's own namespace. For stone_bricks both
        // exist and are returned cracked first; for cobblestone only mossy_cobblestone is found.
        final ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        final List<BlockState> out = new ArrayList<>();
        for (final String prefix : new String[]{"cracked_", "mossy_"}) {
            final ResourceLocation v = ResourceLocation.tryBuild(id.getNamespace(), prefix + id.getPath());
            final Block found = v == null ? null : BuiltInRegistries.BLOCK.getOptional(v).orElse(null);
            if (found != null && found != Blocks.AIR) out.add(found.defaultBlockState());
        }
        return out.toArray(new BlockState[0]);
    }

    /** {@link BlockState#setValue} throws for a property the block lacks. */
    static <T extends Comparable<T>> BlockState with(final BlockState state, final Property<T> property, final T value) {
        // Returns the state unchanged when the property is missing, instead of letting setValue
        // throw.
        return state.hasProperty(property) ? state.setValue(property, value) : state;
    }

    /* ---------- builders ---------- */

    private static BlockState b(final Block block) { return block.defaultBlockState(); }

    /**
     * Order and duplicates are kept, so a block listed twice, as in the NETHER and OCEAN patches,
     * appears twice in the result.
     */
    private static BlockState[] list(final Block... blocks) {
        final BlockState[] out = new BlockState[blocks.length];
        for (int i = 0; i < blocks.length; i++) out[i] = blocks[i].defaultBlockState();
        return out;
    }

    /**
     * Returns this so a preset can chain sun() onto it.
     */
    private IslandTheme sky(final int below, final int horizon, final int low, final int high, final int zenith) {
        this.below = below;
        this.horizon = horizon;
        this.low = low;
        this.high = high;
        this.zenith = zenith;
        return this;
    }

    private IslandTheme sun(final float yaw, final float elevation, final int color, final float glow) {
        this.sunYaw = yaw;
        this.sunEl = elevation;
        this.sunColor = color;
        this.sunGlow = glow;
        return this;
    }

    /** Sets the key, ambient and fill colors and the rim color with its strength. */
    private IslandTheme light(final float kr, final float kg, final float kb,
                              final float ar, final float ag, final float ab,
                              final float fr, final float fg, final float fb,
                              final float rr, final float rg, final float rb, final float rim) {
        // Writes into the existing arrays instead of replacing them, so the final references stay
        // valid.
        this.key[0] = kr; this.key[1] = kg; this.key[2] = kb;
        this.ambient[0] = ar; this.ambient[1] = ag; this.ambient[2] = ab;
        this.fill[0] = fr; this.fill[1] = fg; this.fill[2] = fb;
        this.rim[0] = rr; this.rim[1] = rg; this.rim[2] = rb; this.rim[3] = rim;
        return this;
    }

    /**
     * Each block contributes only its default state.
     */
    private IslandTheme pedestal(final Block post, final Block cap, final Block goal, final Block challenge) {
        this.post = b(post);
        this.cap = b(cap);
        this.goal = b(goal);
        this.challenge = b(challenge);
        return this;
    }

    private IslandTheme gate(final Block post, final Block lintel, final Block key) {
        this.gatePost = b(post);
        this.gateLintel = b(lintel);
        this.gateKey = b(key);
        return this;
    }

    private IslandTheme paths(final Block laid, final Block marker, final Block loose) {
        this.laid = b(laid);
        this.marker = b(marker);
        this.loose = b(loose);
        return this;
    }

    /* ---------- families ---------- */

    private static IslandTheme of(final Family family) {
        // Each call makes a fresh instance, so ground() and settled() can change it without
        // touching any other theme.
        final IslandTheme t = new IslandTheme(family);
        switch (family) {
            // MEADOW and COURT share the sky, sun, light, ores, water and sand bed; COURT then
            // replaces its ground, plinth, relief and paths and drops the fluid.
            case MEADOW, COURT -> {
                t.sky(0xFF6CA9EE, 0xFFCFE6FA, 0xFF9CCBF5, 0xFF5B9DE8, 0xFF2F6FD0)
                        .sun(-28f, 26f, 0xFFFFF2C8, 0.8f);
                t.clouds = 0xFFF6FAFF;
                t.cloudOpacity = 0.9f;
                t.glow = 0x48FFFFFF;
                t.light(0.82f, 0.77f, 0.66f, 0.45f, 0.49f, 0.55f, 0.13f, 0.17f, 0.26f, 1.00f, 0.95f, 0.80f, 0.18f);
                t.ores = list(Blocks.COAL_ORE, Blocks.IRON_ORE, Blocks.COPPER_ORE, Blocks.ANDESITE, Blocks.GRAVEL);
                t.fluid = b(Blocks.WATER);
                t.bed = b(Blocks.SAND);
                if (family == Family.COURT) {
                    t.top = b(Blocks.STONE_BRICKS);
                    t.under = b(Blocks.STONE_BRICKS);
                    t.patches = list(Blocks.CRACKED_STONE_BRICKS, Blocks.MOSSY_STONE_BRICKS);
                    t.plinth = b(Blocks.POLISHED_ANDESITE);
                    t.relief = 0.25f;
                    // fluid is nullable, and here it is null, so COURT has no standing fluid even
                    // though bed stays sand.
                    t.fluid = null;
                    t.paths(Blocks.SMOOTH_STONE, Blocks.COBBLESTONE, Blocks.GRAVEL);
                    // Marks the stone-brick ground as chosen even though ground() is not called.
                    t.chosenGround = true;
                }
            }
            // There is no sun() call, so the sun's yaw, elevation and glow stay 0.
            case CAVE -> {
                t.sky(0xFF0A0C13, 0xFF141824, 0xFF0F121B, 0xFF0A0C13, 0xFF05060A);
                t.clouds = 0xFF1C212E;
                t.cloudOpacity = 0.55f;
                t.glow = 0x3A40507C;
                t.light(0.47f, 0.47f, 0.54f, 0.42f, 0.44f, 0.56f, 0.090f, 0.080f, 0.130f, 0.75f, 0.62f, 1.00f, 0.28f);
                t.motes = 0x48C8C0B0;
                // The only negative rise among the presets.
                t.moteRise = -0.6f;
                t.bloom = 0.60f;
                t.vignette = 0.42f;
                t.warmth = 0.0f;
                t.top = b(Blocks.STONE);
                t.under = b(Blocks.STONE);
                t.deep = b(Blocks.DEEPSLATE);
                t.tip = b(Blocks.DEEPSLATE);
                t.patches = list(Blocks.ANDESITE, Blocks.GRAVEL, Blocks.TUFF, Blocks.COBBLESTONE);
                t.ores = list(Blocks.DEEPSLATE_DIAMOND_ORE, Blocks.DEEPSLATE_REDSTONE_ORE, Blocks.DEEPSLATE_LAPIS_ORE,
                        Blocks.DEEPSLATE_GOLD_ORE, Blocks.DEEPSLATE_IRON_ORE, Blocks.DEEPSLATE_EMERALD_ORE,
                        Blocks.COBBLED_DEEPSLATE);
                t.plinth = b(Blocks.POLISHED_TUFF);
                t.paths(Blocks.POLISHED_ANDESITE, Blocks.COBBLED_DEEPSLATE, Blocks.GRAVEL);
                t.pedestal(Blocks.TUFF_BRICK_WALL, Blocks.POLISHED_TUFF_SLAB, Blocks.CHISELED_TUFF_BRICKS,
                        Blocks.RAW_GOLD_BLOCK);
                t.gate(Blocks.TUFF_BRICKS, Blocks.POLISHED_TUFF, Blocks.CHISELED_TUFF);
            }
            case NETHER -> {
                t.sky(0xFF2C0C08, 0xFF641C0E, 0xFF40110A, 0xFF240906, 0xFF120403);
                t.clouds = 0xFF1E0B08;
                t.cloudOpacity = 0.60f;
                t.glow = 0x78FF5A1E;
                t.light(0.44f, 0.30f, 0.20f, 0.58f, 0.40f, 0.36f, 0.260f, 0.080f, 0.040f, 1.00f, 0.55f, 0.25f, 0.34f);
                t.fillDir[0] = 0.3f; t.fillDir[1] = -1f; t.fillDir[2] = 0.2f; // fill light comes from below
                t.motes = 0xD8FFB050;
                t.moteRise = 6.0f;
                t.moteSize = 0.070f;
                t.moteCount = 90;
                t.bloom = 0.55f;
                t.vignette = 0.40f;
                t.warmth = 0.020f;
                t.saturation = 0.96f;
                t.top = b(Blocks.NETHERRACK);
                t.under = b(Blocks.NETHERRACK);
                t.deep = b(Blocks.NETHERRACK);
                t.tip = b(Blocks.SMOOTH_BASALT);
                // Crimson nylium is listed twice in patches.
                t.patches = list(Blocks.CRIMSON_NYLIUM, Blocks.CRIMSON_NYLIUM, Blocks.SOUL_SOIL, Blocks.WARPED_NYLIUM);
                t.ores = list(Blocks.NETHER_QUARTZ_ORE, Blocks.NETHER_GOLD_ORE, Blocks.SMOOTH_BASALT,
                        Blocks.MAGMA_BLOCK, Blocks.BASALT);
                t.plinth = b(Blocks.POLISHED_BLACKSTONE);
                t.fluid = b(Blocks.LAVA);
                t.bed = b(Blocks.MAGMA_BLOCK);
                t.paths(Blocks.POLISHED_BASALT, Blocks.SMOOTH_BASALT, Blocks.SOUL_SOIL);
                t.pedestal(Blocks.DIORITE_WALL, Blocks.QUARTZ_SLAB, Blocks.CHISELED_QUARTZ_BLOCK, Blocks.GOLD_BLOCK);
                t.gate(Blocks.OBSIDIAN, Blocks.OBSIDIAN, Blocks.CRYING_OBSIDIAN);
            }
            case END -> {
                t.sky(0xFF0B0714, 0xFF1D1230, 0xFF150D24, 0xFF0D0818, 0xFF06040C);
                // END sets stars and starsBelow but not cloudOpacity, so its cloud color keeps an
                // opacity of 0.
                t.stars = 0.9f;
                t.starsBelow = true;
                t.clouds = 0xFF5A4690;
                t.glow = 0x40402A6E;
                t.light(0.38f, 0.36f, 0.46f, 0.42f, 0.39f, 0.52f, 0.110f, 0.080f, 0.180f, 0.80f, 0.60f, 1.00f, 0.30f);
                t.motes = 0x78C792EA;
                t.moteRise = 0.5f;
                t.bloom = 0.50f;
                t.vignette = 0.40f;
                t.warmth = 0.0f;
                t.top = b(Blocks.END_STONE);
                t.under = b(Blocks.END_STONE);
                t.deep = b(Blocks.END_STONE);
                t.tip = b(Blocks.END_STONE);
                t.relief = 0.6f;
                t.plinth = b(Blocks.END_STONE_BRICKS);
                t.paths(Blocks.PURPUR_BLOCK, Blocks.PURPUR_PILLAR, Blocks.END_STONE_BRICKS);
                t.pedestal(Blocks.END_STONE_BRICK_WALL, Blocks.PURPUR_SLAB, Blocks.PURPUR_PILLAR, Blocks.PEARLESCENT_FROGLIGHT);
                t.gate(Blocks.PURPUR_PILLAR, Blocks.PURPUR_BLOCK, Blocks.END_STONE_BRICKS);
            }
            case OCEAN -> {
                t.sky(0xFF2E8FD0, 0xFFD6F0FA, 0xFF8FD3F0, 0xFF3FA0E0, 0xFF1F6FC8)
                        .sun(22f, 34f, 0xFFFFFBE8, 0.8f);
                t.clouds = 0xFFF4FBFF;
                t.cloudOpacity = 0.85f;
                t.glow = 0x58C8F4FF;
                t.light(0.54f, 0.52f, 0.46f, 0.40f, 0.45f, 0.49f, 0.080f, 0.160f, 0.220f, 0.90f, 1.00f, 1.00f, 0.18f);
                t.motes = 0x48FFFFFF;
                // OCEAN is the only preset that raises the pond values and sets a waterTint.
                t.ponds = 0.05f;
                t.pondClear = 1.7f;
                t.spread = 1.70f;
                t.top = b(Blocks.SAND);
                t.under = b(Blocks.SANDSTONE);
                t.deep = b(Blocks.STONE);
                t.tip = b(Blocks.PRISMARINE);
                t.patches = list(Blocks.GRAVEL, Blocks.SAND, Blocks.SAND);
                t.ores = list(Blocks.PRISMARINE, Blocks.DARK_PRISMARINE, Blocks.GRAVEL, Blocks.CLAY);
                t.plinth = b(Blocks.PRISMARINE_BRICKS);
                t.relief = 0.45f;
                t.fluid = b(Blocks.WATER);
                t.bed = b(Blocks.SAND);
                t.waterTint = 0xFF3FD4E8;
                t.paths(Blocks.PRISMARINE_BRICKS, Blocks.PRISMARINE, Blocks.SANDSTONE);
                t.pedestal(Blocks.PRISMARINE_WALL, Blocks.PRISMARINE_BRICK_SLAB, Blocks.DARK_PRISMARINE, Blocks.SEA_LANTERN);
                t.gate(Blocks.DARK_PRISMARINE, Blocks.PRISMARINE_BRICKS, Blocks.SEA_LANTERN);
            }
            case PARCHMENT -> {
                t.sky(0xFFB98C62, 0xFFF2CC96, 0xFFDCA474, 0xFF9C6C5A, 0xFF5C4254)
                        .sun(-40f, 9f, 0xFFFFD9A0, 0.9f);
                t.clouds = 0xFFF4DCB6;
                t.cloudOpacity = 0.7f;
                t.glow = 0x50FFE6BE;
                t.light(0.52f, 0.43f, 0.30f, 0.44f, 0.40f, 0.37f, 0.130f, 0.120f, 0.180f, 1.00f, 0.85f, 0.60f, 0.20f);
                t.motes = 0x58FFE8B0;
                t.warmth = 0.024f;
                t.top = b(Blocks.SMOOTH_SANDSTONE);
                t.under = b(Blocks.SANDSTONE);
                t.deep = b(Blocks.SANDSTONE);
                t.tip = b(Blocks.TERRACOTTA);
                t.patches = list(Blocks.CUT_SANDSTONE);
                t.ores = list(Blocks.CUT_SANDSTONE, Blocks.TERRACOTTA, Blocks.SMOOTH_SANDSTONE);
                t.plinth = b(Blocks.CHISELED_SANDSTONE);
                t.relief = 0f; // flat
                t.paths(Blocks.BIRCH_PLANKS, Blocks.TERRACOTTA, Blocks.WHITE_TERRACOTTA);
                t.pedestal(Blocks.SANDSTONE_WALL, Blocks.SMOOTH_SANDSTONE_SLAB, Blocks.CHISELED_SANDSTONE, Blocks.CHISELED_BOOKSHELF);
                t.gate(Blocks.CUT_SANDSTONE, Blocks.SMOOTH_SANDSTONE, Blocks.CHISELED_SANDSTONE);
            }
            case WORKSHOP -> {
                t.sky(0xFF1A2230, 0xFF3A4458, 0xFF2A3244, 0xFF1A2030, 0xFF0E121C);
                t.stars = 0.45f;
                t.clouds = 0xFF2C3548;
                t.cloudOpacity = 0.6f;
                t.glow = 0x40445878;
                // warm rim light
                t.light(0.58f, 0.53f, 0.50f, 0.42f, 0.41f, 0.46f, 0.100f, 0.110f, 0.170f, 1.00f, 0.80f, 0.55f, 0.26f);
                t.motes = 0xC0FFC870;
                t.moteRise = 3.0f;
                t.moteCount = 40;
                t.bloom = 0.56f;
                t.vignette = 0.38f;
                t.warmth = 0.020f;
                t.top = b(Blocks.SPRUCE_PLANKS);
                t.under = b(Blocks.STONE_BRICKS);
                t.deep = b(Blocks.STONE_BRICKS);
                t.tip = b(Blocks.COBBLESTONE);
                t.ores = list(Blocks.CRACKED_STONE_BRICKS, Blocks.MOSSY_STONE_BRICKS, Blocks.COBBLESTONE);
                t.plinth = b(Blocks.SMOOTH_STONE);
                t.relief = 0f;
                t.paths(Blocks.POLISHED_ANDESITE, Blocks.COBBLESTONE, Blocks.GRAVEL);
                t.pedestal(Blocks.STONE_BRICK_WALL, Blocks.SPRUCE_SLAB, Blocks.CHISELED_STONE_BRICKS, Blocks.COPPER_BLOCK);
                t.gate(Blocks.STRIPPED_SPRUCE_LOG, Blocks.SPRUCE_PLANKS, Blocks.CHISELED_STONE_BRICKS);
            }
            case GRID -> {
                t.sky(0xFF12284A, 0xFF1E3E6E, 0xFF183258, 0xFF102444, 0xFF0A1830);
                t.clouds = 0xFF7FA8E8;
                t.glow = 0x482E64B0;
                // GRID is the only family that sets gridBelow.
                t.gridBelow = true;
                t.light(0.42f, 0.44f, 0.50f, 0.42f, 0.44f, 0.50f, 0.080f, 0.110f, 0.180f, 0.70f, 0.85f, 1.00f, 0.22f);
                t.motes = 0x40BFD8FF;
                t.moteCount = 30;
                t.warmth = 0.0f;
                t.top = b(Blocks.WHITE_CONCRETE);
                t.under = b(Blocks.LIGHT_GRAY_CONCRETE);
                t.deep = b(Blocks.LIGHT_GRAY_CONCRETE);
                t.tip = b(Blocks.LIGHT_GRAY_CONCRETE);
                t.plinth = b(Blocks.SMOOTH_STONE);
                t.relief = 0f; // flat
                t.paths(Blocks.BLUE_CONCRETE, Blocks.LIGHT_BLUE_CONCRETE, Blocks.LIGHT_BLUE_CONCRETE);
                t.pedestal(Blocks.DIORITE_WALL, Blocks.SMOOTH_QUARTZ_SLAB, Blocks.CHISELED_QUARTZ_BLOCK, Blocks.LAPIS_BLOCK);
                t.gate(Blocks.QUARTZ_PILLAR, Blocks.QUARTZ_BLOCK, Blocks.CHISELED_QUARTZ_BLOCK);
            }
            // Only STARS reaches this branch, since each of the other families has its own case.
            default -> { // STARS
                t.sky(0xFF080B1A, 0xFF1A2244, 0xFF121936, 0xFF0A0F26, 0xFF050814)
                        .sun(-30f, 32f, 0xFFDDE8FF, 0.5f);
                // These give a larger disc and a shorter reach than the defaults of 4 and 38.
                t.sunDisc = 5f;
                t.sunReach = 24f;
                t.stars = 1.0f;
                t.starsBelow = true;
                t.clouds = 0xFF2C3654;
                t.cloudOpacity = 0.6f;
                t.glow = 0x3C4A5CA0;
                // cool rim light
                t.light(0.48f, 0.52f, 0.68f, 0.40f, 0.43f, 0.56f, 0.090f, 0.090f, 0.160f, 0.70f, 0.80f, 1.00f, 0.30f);
                t.motes = 0x68DCE6FF;
                t.moteRise = 0.5f;
                t.bloom = 0.50f;
                t.vignette = 0.40f;
                t.warmth = 0.0f;
                t.top = b(Blocks.SMOOTH_BASALT);
                t.under = b(Blocks.TUFF);
                t.deep = b(Blocks.DEEPSLATE);
                t.tip = b(Blocks.SMOOTH_BASALT);
                t.patches = list(Blocks.TUFF);
                t.ores = list(Blocks.TUFF, Blocks.SMOOTH_BASALT, Blocks.AMETHYST_BLOCK, Blocks.CALCITE);
                t.plinth = b(Blocks.POLISHED_ANDESITE);
                t.relief = 0.5f;
                t.paths(Blocks.POLISHED_DIORITE, Blocks.ANDESITE, Blocks.TUFF);
                t.pedestal(Blocks.DIORITE_WALL, Blocks.POLISHED_DIORITE_SLAB, Blocks.POLISHED_DIORITE, Blocks.AMETHYST_BLOCK);
                t.gate(Blocks.POLISHED_DIORITE, Blocks.POLISHED_DIORITE, Blocks.CHISELED_QUARTZ_BLOCK);
            }
        }
        // ground() and settled() are applied afterwards by of(Chapter).
        return t;
    }
}
