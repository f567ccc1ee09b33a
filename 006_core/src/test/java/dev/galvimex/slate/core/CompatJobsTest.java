/*
 * Checks two links between Slate and other mods. The first test gathers every mixin listed in the
 * configs that fabric.mod.json names and checks that each config's plugin class exists. It then
 * scans the compiled classes under target/classes for the @Mixin annotation and requires exactly
 * 57 such classes, the same set as the one listed. The second test gives the JourneyMap plugin a
 * stub client API that records shown markers, registers one map point provider, lets three ticks
 * run, and expects one marker carrying the plugin's ID.
 */
package dev.galvimex.slate.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.galvimex.slate.core.compat.maps.journeymap.MapsJourneyMapPlugin;
import dev.galvimex.slate.core.gfx.Icon;
import dev.galvimex.slate.core.map.MapPoint;
import dev.galvimex.slate.core.map.MapPoints;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import journeymap.api.v2.client.IClientAPI;
import journeymap.api.v2.client.display.Context;
import journeymap.api.v2.client.display.MarkerOverlay;
import journeymap.api.v2.client.util.UIState;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.Mixin;

/** The restyles of other mods start from mixins: each must be listed in a mixin config the mod names. */
class CompatJobsTest {
    @Test
    void everyMixinIsListedInAMixinConfigOfTheMod() throws IOException {
        Set<String> listed = new HashSet<>();
        JsonObject mod = json("fabric.mod.json");
        // Each entry of the mixins array is a resource path to a config JSON.
        for (JsonElement config : mod.getAsJsonArray("mixins")) {
            JsonObject mixins = json(config.getAsString());
            String pkg = mixins.get("package").getAsString();
            // A config may list mixins under any of these three keys; a key it lacks is skipped,
            // and each full name is package plus entry, the same form as the class names built
            // below.
            for (String side : new String[] {"mixins", "client", "server"}) {
                if (!mixins.has(side)) continue;
                for (JsonElement name : mixins.getAsJsonArray(side)) listed.add(pkg + "." + name.getAsString());
            }
            // The plugin class is only looked up as a .class resource on the classpath, not
            // loaded.
            if (mixins.has("plugin")) assertClass(mixins.get("plugin").getAsString());
        }
        Set<String> found = new HashSet<>();
        // A relative path, so the test expects to run from the module folder with classes compiled
        // there.
        Path classes = Path.of("target/classes");
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                // Turns a relative path such as a/b/C.class into the binary name a.b.C.
                String name = classes.relativize(file).toString().replace('/', '.').replaceFirst("\\.class$", "");
                // A one-element array, so the anonymous visitor can set the flag.
                boolean[] mixin = {false};
                // SKIP_CODE suffices because only class annotations are read; each descriptor is
                // compared with Mixin's, Lorg/spongepowered/asm/mixin/Mixin;.
                new ClassReader(Files.readAllBytes(file)).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        mixin[0] |= descriptor.equals(Type.getDescriptor(Mixin.class));
                        return null;
                    }
                }, ClassReader.SKIP_CODE);
                if (mixin[0]) found.add(name);
            }
        }
        // The count is asserted before set equality, so adding or removing a mixin class fails
        // here until this number changes too.
        assertEquals(57, found.size());
        assertEquals(found, listed);
    }

    static JsonObject json(String resource) throws IOException {
        // Reads a resource from the test classpath as UTF-8; its top level must be a JSON object.
        try (Reader in = new InputStreamReader(CompatJobsTest.class.getClassLoader().getResourceAsStream(resource),
                StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    static void assertClass(String name) {
        assertTrue(CompatJobsTest.class.getClassLoader().getResource(name.replace('.', '/') + ".class") != null, name);
    }

    @Test
    void journeyMapPluginPutsMapPointsOnTheMap() {
        Game.get();
        List<String> shown = new ArrayList<>();
        // The stub records the mod id of each overlay passed to show, and its other methods do
        // nothing.
        IClientAPI api = new IClientAPI() {
            public void show(MarkerOverlay overlay) { shown.add(overlay.getModId()); }
            public void remove(MarkerOverlay overlay) {}
            public void removeAll(String modId) {}
            public boolean exists(MarkerOverlay overlay) { return true; }
            public UIState getUIState(Context.UI ui) { return null; }
        };
        // The plugin is given the stub before the point provider is registered.
        new MapsJourneyMapPlugin().initialize(api);
        MapPoints.register(new MapPoints.Provider() {
            public String id() { return "slate_test"; }
            public List<MapPoint> points() {
                return List.of(new MapPoint("home", "homes", Component.literal("Home"), "minecraft:overworld",
                        1, 64, 2, 0xFF0000, Icon.EDIT, null));
            }
        });
        Game.in("tick 3");
        // After Game.in runs "tick 3", show must have been called exactly once, with the plugin's
        // ID as the mod id.
        assertEquals(List.of(MapsJourneyMapPlugin.ID), shown);
    }
}
