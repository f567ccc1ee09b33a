/*
 * Checks that the dev harness opens each screen id listed in slate.autoScreens through a factory
 * in CoreActions, then saves a shot named after that id under slate.autoDir. The properties and
 * the factory are set before Game.get() starts the game, and ticks then run until the screen shows
 * and the file exists.
 */
package dev.galvimex.slate.core;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.galvimex.slate.core.client.CoreActions;
import dev.galvimex.slate.core.client.CoreSettingsScreen;
import dev.galvimex.slate.core.client.DevHarness;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** The dev harness run: the ids in -Dslate.autoScreens open through CoreActions and are saved as shots. */
class DevHarnessTest {
    @Test
    void harnessOpensEachListedIdAndSavesItsShot() throws Exception {
        // One id with an @first suffix and a trailing # remark; the expected file name below keeps
        // the suffix.
        System.setProperty("slate.autoScreens", "slate_test:settings@first # the settings, once");
        System.setProperty("slate.autoDir", Files.createTempDirectory("slate-shots").toString());
        CoreActions.SCREEN_FACTORIES.put("slate_test:settings", CoreSettingsScreen::new);
        // Game.get() launches only once per JVM, so the properties must be set before this call.
        Game.get();
        assertTrue(DevHarness.active() && DevHarness.sampleData());
        Game.in("tick 41");
        assertInstanceOf(CoreSettingsScreen.class, Minecraft.getInstance().screen);
        Game.in("tick 21");
        assertTrue(Files.isRegularFile(Path.of(System.getProperty("slate.autoDir"), "screenshots",
                "slate_test_settings@first.png")));
    }
}
