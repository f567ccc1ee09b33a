package dev.galvimex.slate.earlywindow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.TypesafeMap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.Launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start-up window choice, run as modlauncher runs its transformation services. */
class WindowChoiceTest {
    /**
     * Each test gets a fresh game folder.
     */
    @TempDir
    Path game;

    /** Writes the game folder's fml.toml and core.json. */
    private void prepare(boolean control, String provider, String look) throws Exception {
        Path config = game.resolve("config");
        Files.createDirectories(config.resolve("slate"));
        // fml.toml holds just the two keys the choice is tested on.
        Files.writeString(config.resolve("fml.toml"),
                "earlyWindowControl = " + control + "\nearlyWindowProvider = \"" + provider + "\"\n");
        Files.writeString(config.resolve("slate/core.json"), "{\"style\": \"" + look + "\"}");
    }

    /** The provider fml.toml names. */
    private String provider() throws Exception {
        String toml = Files.readString(game.resolve("config/fml.toml"));
        // 23 is the length of `earlyWindowProvider = "`. The value ends at the file's last quote,
        // which is the provider's closing quote only while that line is the last quoted one.
        return toml.substring(toml.indexOf("earlyWindowProvider = \"") + 23, toml.lastIndexOf('"'));
    }

    /** Writes fml.toml and core.json, loads the service as modlauncher does, returns the provider fml.toml names after. */
    private String choose(String target, boolean control, String provider, String look) throws Exception {
        // The loader's game folder points at this test's folder before the files are written and
        // the service reads them.
        FabricLoader.getInstance().setGameDir(game);
        prepare(control, provider, look);
        IEnvironment env = new IEnvironment() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> Optional<T> getProperty(TypesafeMap.Key<T> key) {
                // Only the launch target is answered; every other property is empty, and "" stands
                // for a target that is not a Forge client.
                return key.name().equals("launchtarget") ? Optional.of((T) target) : Optional.empty();
            }
        };
        // The class path also lists Mixin's own service, which needs the real launcher: only Slate's is started.
        ITransformationService service = ServiceLoader.load(ITransformationService.class).stream()
                .filter(p -> p.type() == SlateWindowChoice.class).findFirst().orElseThrow().get();
        // initialize runs before onLoad, in the order modlauncher calls them.
        service.initialize(env);
        service.onLoad(env, Set.of());
        return provider();
    }

    /** A Forge client start runs the choice before any mod: with Slate's look on, Forge's window gives way to Slate's. */
    @Test
    void forgeClientStartNamesSlateWindow() throws Exception {
        prepare(true, "fmlearlywindow", "SLATE");
        // The real start path in Forge mode; "quit" ends the launcher once the choice has run.
        Launcher started = Launcher.launch("--loader", "forge", "--world", game.resolve("world").toString());
        started.input("quit");
        assertEquals("slate_early_window", provider());
    }

    @Test
    void namesSlateWindowOnlyWhenItsLookIsOnAndTheClientControlsTheWindow() throws Exception {
        // Vanilla's look, a server target or control off each keep Forge's window.
        assertEquals("fmlearlywindow", choose("forgeclient", true, "fmlearlywindow", "VANILLA"));
        assertEquals("fmlearlywindow", choose("forgeserver", true, "fmlearlywindow", "SLATE"));
        assertEquals("fmlearlywindow", choose("forgeclient", false, "fmlearlywindow", "SLATE"));
        // With a target that is not a Forge client, an already named provider stands, whatever the
        // look.
        assertEquals("slate_early_window", choose("", true, "slate_early_window", "VANILLA"));
    }

    @Test
    void repairsAProviderNoJarOffers() throws Exception {
        // A provider no jar offers, empty included, is replaced: by Forge's under vanilla's look,
        // by Slate's under Slate's (in any case).
        assertEquals("fmlearlywindow", choose("forgeclient", true, "gone_window", "VANILLA"));
        assertEquals("slate_early_window", choose("forgeclient", true, "", "slate"));
    }
}
