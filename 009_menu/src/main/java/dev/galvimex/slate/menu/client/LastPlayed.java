package dev.galvimex.slate.menu.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.jetbrains.annotations.Nullable;

/**
 * The world played last, to be resumed in one step: the world of the saves folder whose
 * {@code level.dat} was written last.
 */
public final class LastPlayed {

    /** A world of the saves folder, by its folder name, and when it was last saved. */
    public record World(String id, long savedMs) {
    }

    private LastPlayed() {
    }

    /** The world saved last, if the saves folder has any. */
    public static Optional<World> quick() {
        Path saves = Minecraft.getInstance().getLevelSource().getBaseDir();
        // Without a saves folder the result is empty rather than an exception.
        if (!Files.isDirectory(saves)) return Optional.empty();
        World newest = null;
        try (Stream<Path> dirs = Files.list(saves)) {
            // The stream is looped through its iterator, and the try block closes the directory
            // listing.
            for (Path dir : (Iterable<Path>) dirs::iterator) {
                Path data = dir.resolve("level.dat");
                // Folders without a level.dat are not worlds and are skipped.
                if (!Files.isRegularFile(data)) continue;
                long saved = Files.getLastModifiedTime(data).toMillis();
                // Strictly newer only, so on equal times the first folder listed wins; the listing
                // order is not fixed.
                if (newest == null || saved > newest.savedMs()) newest = new World(dir.getFileName().toString(), saved);
            }
        } catch (IOException e) {
            // Any read failure gives empty, even when some worlds were already found.
            return Optional.empty();
        }
        return Optional.ofNullable(newest);
    }

    /** Opens the world; where it cannot be opened, {@code parent} is shown again. */
    public static void play(World world, @Nullable Screen parent) {
        Minecraft mc = Minecraft.getInstance();
        // The callback runs where opening fails, showing the parent screen again.
        mc.createWorldOpenFlows().openWorld(world.id(), () -> mc.setScreen(parent));
    }
}
