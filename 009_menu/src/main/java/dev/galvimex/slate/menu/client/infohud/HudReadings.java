package dev.galvimex.slate.menu.client.infohud;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;

/**
 * The overlay's readings, taken on the cadences {@link InfoHud} drives and kept as ready-measured text for
 * {@link HudLook}: the place (position, chunk, facing) ten times a second, the world (biome, dimension, light,
 * time, speed) and the game (frame rate, latency) four times a second, memory once a second.
 *
 * <p>Inks are {@link HudLook}'s indices: 0 text, 1 muted, 2 dim, 3 good, 4 warning, 5 bad.
 */
final class HudReadings {

    /**
     * Ink 3 (good) has no constant here.
     */
    private static final int TEXT = 0, MUTED = 1, DIM = 2, WARN = 4, BAD = 5;

    // ---------- Place ----------

    static final Seg POSITION = new Seg();
    static final Seg CHUNK = new Seg();
    static final Seg WITHIN = new Seg();
    /** The facing as a word, as a letter, and as the axis it points along. */
    static final Seg FACING = new Seg();
    static final Seg FACING_SHORT = new Seg();
    static final Seg FACING_AXIS = new Seg();

    // ---------- World ----------

    static final Seg BIOME = new Seg();
    static final Seg DIMENSION = new Seg();
    static final Seg LIGHT = new Seg();
    static final Seg SKY = new Seg();
    static final Seg CLOCK = new Seg();
    static final Seg DAY = new Seg();
    static final Seg SPEED = new Seg();

    // ---------- Game ----------

    static final Seg FPS = new Seg();
    /** The mean frame time, and the frame time shown under the graph. */
    static final Seg FRAME = new Seg();
    static final Seg FRAME_MS = new Seg();
    /** The 1% low frame rate. */
    static final Seg LOW = new Seg();
    static final Seg NET = new Seg();

    // ---------- Memory ----------

    static final Seg RAM = new Seg();
    /** The allocation rate. */
    static final Seg RATE = new Seg();
    static final Seg VRAM = new Seg();

    // ---------- Labels ----------

    static final Seg L_CHUNK = new Seg();
    static final Seg L_WITHIN = new Seg();
    static final Seg L_LIGHT = new Seg();
    static final Seg L_SKY = new Seg();
    static final Seg L_DAY = new Seg();
    static final Seg L_SPEED = new Seg();
    static final Seg L_FPS = new Seg();
    static final Seg L_MS = new Seg();
    static final Seg L_PING = new Seg();
    static final Seg L_SERVER = new Seg();
    static final Seg L_RAM = new Seg();
    static final Seg L_VRAM = new Seg();

    // ---------- State ----------

    /** The share of the largest heap in use, and the share the heap has taken. */
    static float ramUsed;
    static float ramAllocated;
    /** How hard the heap is pressed, 0 to 1: the share in use. */
    static float ramPressure;
    /** The share of video memory in use, when the driver tells. */
    static float vramUsed;
    static boolean vramKnown;
    /** The world hides coordinates (reduced debug info): the place readings are not shown. */
    static boolean reduced;
    static boolean overworld = true;
    static boolean hasSky = true;
    static boolean night;
    /** The game runs its own server, so the latency is the server's, not the network's. */
    static boolean local;
    /** Whether there is a speed to show yet. */
    static boolean speedShown;
    static int fpsInk = TEXT;
    static int netInk = DIM;
    /** The latency icon's ink: 1 while fine, warning or bad once slow. */
    static int netQuality = MUTED;

    /** The player's position a tick ago, and the speed measured from it, in blocks per second. */
    private static double lastX = Double.NaN;
    /**
     * NaN in lastX means there is no earlier position; the next tick then only records one.
     */
    private static double lastY;
    private static double lastZ;
    private static float speed;
    /** The heap in use at the last memory reading, and when, for the allocation rate. */
    private static long lastUsed = -1L;
    private static long lastUsedMs;

    private HudReadings() {
    }

    /** Client tick: the speed, from how far the player moved since the last tick. */
    static void tick(Minecraft mc, InfoHudConfig cfg) {
        LocalPlayer p = mc.player;
        // Without a player, or with speed off, the last position is dropped. This keeps the next
        // measurement from spanning the gap.
        if (p == null || !cfg.speed) {
            lastX = Double.NaN;
            return;
        }
        if (!Double.isNaN(lastX)) {
            // Example: 0.25 blocks moved in one tick gives 5.0 m/s.
            double dx = p.getX() - lastX, dy = p.getY() - lastY, dz = p.getZ() - lastZ;
            // 20 ticks a second.
            speed = (float) (Math.sqrt(dx * dx + dy * dy + dz * dz) * 20.0);
            speedShown = true;
        }
        lastX = p.getX();
        lastY = p.getY();
        lastZ = p.getZ();
    }

    /** Position, chunk and facing. */
    static void place(Minecraft mc, Font font, InfoHudConfig cfg) {
        // Labels are retaken on every call, before the player check, so they exist and follow the
        // language even with no player.
        labels(font);
        LocalPlayer p = mc.player;
        if (p == null) return;
        reduced = mc.showOnlyReducedInfo();
        BlockPos at = p.blockPosition();
        POSITION.set(at.getX() + " " + at.getY() + " " + at.getZ(), font);
        // Shift and mask round toward negative infinity. x = -1 is chunk -1, block 15 within it.
        CHUNK.set((at.getX() >> 4) + " " + (at.getZ() >> 4), font);
        WITHIN.set((at.getX() & 15) + " " + (at.getZ() & 15), font);
        Direction d = p.getDirection();
        String name = d.getName();
        FACING.set(Component.translatable("slate_infohud.facing." + name).getString(), font);
        // This is the first letter of the direction's name: "north" gives "N".
        FACING_SHORT.set(name.substring(0, 1).toUpperCase(Locale.ROOT), font);
        // The sign and the axis name: north gives "-Z", east gives "+X".
        FACING_AXIS.set((d.getAxisDirection() == Direction.AxisDirection.POSITIVE ? "+" : "-")
                + d.getAxis().getName().toUpperCase(Locale.ROOT), font);
    }

    /** Biome, dimension, light, time of day and speed. */
    static void world(Minecraft mc, Font font, InfoHudConfig cfg) {
        LocalPlayer p = mc.player;
        Level level = mc.level;
        if (p == null || level == null) return;
        BlockPos at = p.blockPosition();
        ResourceKey<Level> dim = level.dimension();
        overworld = dim == Level.OVERWORLD;
        DIMENSION.set(words(dim.location()), font);
        // A biome with no registry key shows as empty.
        BIOME.set(level.getBiome(at).unwrapKey().map(k -> words(k.location())).orElse(""), font);
        hasSky = level.dimensionType().hasSkyLight();
        LIGHT.set(Integer.toString(level.getBrightness(LightLayer.BLOCK, at)), font);
        // Dimensions without sky light show no sky reading.
        SKY.set(hasSky ? Integer.toString(level.getBrightness(LightLayer.SKY, at)) : "", font);
        long time = level.getDayTime();
        // Day time 0 is 06:00; a day is 24000 ticks, 1000 an hour.
        long ofDay = (time + 6000L) % 24000L;
        // Example: day time 1500 becomes 7500, which reads "07:30" (500 × 60 / 1000 = 30). Day
        // time 18000 reads "00:00".
        CLOCK.set(String.format(Locale.ROOT, "%02d:%02d", ofDay / 1000L, ofDay % 1000L * 60L / 1000L), font);
        // Days count from 1: times 0 to 23999 are day 1.
        DAY.set(Long.toString(time / 24000L + 1L), font);
        long sun = time % 24000L;
        // Night is raw ticks 13000 to 22999, which is 19:00 to 05:00 on the clock.
        night = sun >= 13000L && sun < 23000L;
        SPEED.set(String.format(Locale.ROOT, "%.1f m/s", speed), font);
    }

    /** Frame rate and latency; the frame rate is retaken only when {@code refresh} is set. */
    static void game(Minecraft mc, Font font, InfoHudConfig cfg, long nanos, long millis, boolean refresh) {
        if (refresh) {
            FrameTimes.refresh(nanos);
            FrameTimes.refreshLow(nanos);
            int fps = FrameTimes.fps();
            int low = FrameTimes.low();
            float ms = FrameTimes.frameMs();
            FPS.set(fps < 0 ? "--" : Integer.toString(fps), font);
            // A negative frame rate means no reading yet, shown dim. Under 20 is bad and under 30
            // is a warning.
            fpsInk = fps < 0 ? DIM : fps < 20 ? BAD : fps < 30 ? WARN : TEXT;
            FRAME.set(ms < 0f ? "" : String.format(Locale.ROOT, "%.1f ms", ms), font);
            FRAME_MS.set(ms < 0f ? "" : String.format(Locale.ROOT, "%.1f", ms), font);
            LOW.set(low < 0 ? "" : Component.translatable("slate_infohud.low", low).getString(), font);
        }
        // This is retaken on every call, even without refresh.
        local = mc.hasSingleplayerServer();
        long latency = LatencyProbe.latency();
        NET.set(latency < 0L ? "--" : Long.toString(latency), font);
        // An unknown latency is muted. 300 ms and up is bad, 150 ms and up is a warning, otherwise
        // it is muted.
        netQuality = latency < 0L ? MUTED : latency >= 300L ? BAD : latency >= 150L ? WARN : MUTED;
        // A fine latency uses the text ink; a slow one uses its warning or bad ink.
        netInk = latency < 0L ? DIM : netQuality == MUTED ? TEXT : netQuality;
    }

    /** Memory, heap and video. */
    static void slow(Minecraft mc, Font font, InfoHudConfig cfg, long nanos, long millis) {
        Runtime rt = Runtime.getRuntime();
        long max = rt.maxMemory();
        long total = rt.totalMemory();
        long used = total - rt.freeMemory();
        // A heap limit of 0 or less gives 0 rather than a division. Shares are capped at 1.
        ramUsed = max <= 0L ? 0f : Math.min(1f, (float) used / max);
        ramAllocated = max <= 0L ? 0f : Math.min(1f, (float) total / max);
        ramPressure = ramUsed;
        RAM.set(mb(used) + " / " + mb(max) + " MB", font);
        // Only growth counts toward the allocation rate; a collection in between shows as no allocation.
        if (lastUsed >= 0L && millis > lastUsedMs) {
            // The rate needs an earlier reading and time that moved forward. Example: 52,428,800
            // bytes grown in 500 ms is 104,857,600 bytes a second, shown as 100 MB/s.
            long grown = Math.max(0L, used - lastUsed);
            RATE.set(mb(grown * 1000L / (millis - lastUsedMs)) + " MB/s", font);
        }
        // The reading is recorded even when no rate was computed, so the next one has a base.
        lastUsed = used;
        lastUsedMs = millis;
        VideoMemory.refresh(millis);
        vramKnown = VideoMemory.known();
        long vTotal = VideoMemory.totalBytes();
        long vUsed = VideoMemory.usedBytes();
        // A video memory total of 0 gives 0 rather than a division.
        vramUsed = vramKnown && vTotal > 0L ? Math.min(1f, (float) vUsed / vTotal) : 0f;
        VRAM.set(vramKnown ? mb(vUsed) + " / " + mb(vTotal) + " MB"
                : Component.translatable(VideoMemory.reasonKey()).getString(), font);
    }

    /** Drops what belongs to the last world. */
    static void forget() {
        lastX = Double.NaN;
        speed = 0f;
        speedShown = false;
        lastUsed = -1L;
        // Only place, world and latency text is cleared. Frame, memory and label segments keep
        // their last text.
        for (Seg seg : new Seg[] {POSITION, CHUNK, WITHIN, FACING, FACING_SHORT, FACING_AXIS, BIOME, DIMENSION,
                LIGHT, SKY, CLOCK, DAY, SPEED, NET}) {
            seg.s = "";
            seg.w = 0;
        }
    }

    private static void labels(Font font) {
        label(L_CHUNK, "chunk", font);
        label(L_WITHIN, "within", font);
        label(L_LIGHT, "light", font);
        label(L_SKY, "sky", font);
        label(L_DAY, "day", font);
        label(L_SPEED, "speed", font);
        label(L_FPS, "fps", font);
        label(L_MS, "ms", font);
        label(L_PING, "ping", font);
        label(L_SERVER, "server", font);
        label(L_RAM, "ram", font);
        label(L_VRAM, "vram", font);
    }

    private static void label(Seg seg, String key, Font font) {
        seg.set(Component.translatable("slate_infohud.label." + key).getString(), font);
    }

    /** An id's path as words: {@code minecraft:the_nether} gives "The Nether". */
    private static String words(ResourceLocation id) {
        StringBuilder out = new StringBuilder();
        // The namespace is dropped. Runs of separators leave empty parts, and those are skipped.
        for (String part : id.getPath().split("[_/]")) {
            if (part.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.toString();
    }

    private static long mb(long bytes) {
        // The division rounds down: 1.5 MiB shows as 1.
        return bytes / (1024L * 1024L);
    }
}
