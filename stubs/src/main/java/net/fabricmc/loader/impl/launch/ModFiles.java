// Not a stand-in of its own: part of the stand-in game (see Launcher). Finds the mods as FML does for Forge and
// NeoForge: every mods.toml (or neoforge.mods.toml) on the class path says which mods its jar holds ([[mods]] with
// modId, version, displayName; [[dependencies.<modId>]] with modId and mandatory or type), and the jar's classes
// carrying the loader's @Mod annotation with that mod id are the mod's entry classes.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

final class ModFiles {
    /** One mod: what its file says of it (in the shape the stand-in's registry of found mods reads), and its entry classes. */
    record Found(JsonObject mod, List<String> entryClasses) {}

    private ModFiles() {}

    /**
     * Every mod the files named {@code tomlName} declare, in class path order, with the classes of the same jar that
     * carry the annotation {@code modAnnotation} (a descriptor, e.g. {@code Lnet/neoforged/fml/common/Mod;}).
     */
    static List<Found> find(String tomlName, String modAnnotation) throws IOException {
        List<Found> found = new ArrayList<>();
        for (URL url : Collections.list(Launcher.classes().getResources(tomlName))) {
            Map<String, JsonObject> mods = read(url);
            Map<String, List<String>> entries = new LinkedHashMap<>();
            for (Map.Entry<String, byte[]> c : classes(url, tomlName).entrySet()) {
                String modId = modId(c.getValue(), modAnnotation);
                if (modId != null) entries.computeIfAbsent(modId, k -> new ArrayList<>()).add(c.getKey());
            }
            mods.forEach((id, mod) -> found.add(new Found(mod, entries.getOrDefault(id, List.of()))));
        }
        return afterTheirDependencies(found);
    }

    /** The mods in class path order, each moved after the mods it depends on (the files' ordering = "AFTER"). */
    private static List<Found> afterTheirDependencies(List<Found> found) {
        List<Found> ordered = new ArrayList<>();
        List<Found> left = new ArrayList<>(found);
        while (!left.isEmpty()) {
            // Each mod goes after every mod it depends on or recommends, whatever the ordering key
            // says. FML orders only by each dependency's ordering (AFTER, BEFORE or NONE).
            Found next = left.stream().filter(mod -> left.stream().noneMatch(other -> other != mod
                    && (mod.mod().getAsJsonObject("depends").has(other.mod().get("id").getAsString())
                    || mod.mod().getAsJsonObject("recommends").has(other.mod().get("id").getAsString()))))
                    .findFirst().orElse(left.get(0));
            left.remove(next);
            ordered.add(next);
        }
        return ordered;
    }

    /** The [[mods]] of one file, by id, with their [[dependencies.<id>]] as depends (mandatory) or recommends. */
    private static Map<String, JsonObject> read(URL url) throws IOException {
        Map<String, JsonObject> mods = new LinkedHashMap<>();
        JsonObject table = null;
        String dependent = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
            List<JsonObject> dependencies = new ArrayList<>();
            List<String> dependents = new ArrayList<>();
            // This reads one key = value per line. FML parses full TOML, so multi-line values and
            // inline tables are lost here.
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.equals("[[mods]]")) {
                    table = new JsonObject();
                    dependent = null;
                } else if (line.startsWith("[[dependencies.")) {
                    table = new JsonObject();
                    dependent = line.substring("[[dependencies.".length(), line.length() - 2);
                    dependencies.add(table);
                    dependents.add(dependent);
                } else if (line.startsWith("[")) {
                    table = null;
                } else if (table != null && line.contains("=")) {
                    String key = line.substring(0, line.indexOf('=')).strip();
                    String value = line.substring(line.indexOf('=') + 1).strip();
                    if (value.startsWith("\"")) value = value.substring(1, value.lastIndexOf('"'));
                    table.addProperty(key, value);
                    if (dependent == null && key.equals("modId")) mods.put(value, table);
                }
            }
            for (JsonObject mod : mods.values()) {
                mod.addProperty("id", mod.get("modId").getAsString());
                if (mod.has("displayName")) mod.addProperty("name", mod.get("displayName").getAsString());
                mod.add("depends", new JsonObject());
                mod.add("recommends", new JsonObject());
            }
            for (int i = 0; i < dependencies.size(); i++) {
                JsonObject mod = mods.get(dependents.get(i));
                JsonObject dependency = dependencies.get(i);
                if (mod == null || !dependency.has("modId")) continue;
                // Forge says mandatory = true; NeoForge says type = "required".
                boolean required = dependency.has("mandatory") ? dependency.get("mandatory").getAsString().equals("true")
                        : dependency.has("type") && dependency.get("type").getAsString().equalsIgnoreCase("required");
                // A type of "incompatible" or "discouraged" also lands in recommends, so it only
                // orders the mods. NeoForge treats such a dependency as a conflict with that mod.
                mod.getAsJsonObject(required ? "depends" : "recommends")
                        .addProperty(dependency.get("modId").getAsString(), "*");
            }
        }
        return mods;
    }

    /** The classes of the jar or folder the file sits in: binary name to bytes. */
    private static Map<String, byte[]> classes(URL url, String tomlName) throws IOException {
        Map<String, byte[]> classes = new LinkedHashMap<>();
        if (url.getProtocol().equals("jar")) {
            JarURLConnection connection = (JarURLConnection) url.openConnection();
            connection.setUseCaches(false);
            try (JarFile jar = connection.getJarFile()) {
                for (JarEntry entry : Collections.list(jar.entries())) {
                    if (!entry.getName().endsWith(".class")) continue;
                    try (InputStream in = jar.getInputStream(entry)) {
                        classes.put(binaryName(entry.getName()), in.readAllBytes());
                    }
                }
            }
        } else {
            Path root;
            try {
                root = Path.of(url.toURI());
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
            for (int i = 0; i < tomlName.split("/").length; i++) root = root.getParent();
            Path top = root;
            List<Path> files;
            try (Stream<Path> walk = Files.walk(top)) {
                files = walk.filter(p -> p.toString().endsWith(".class")).toList();
            }
            for (Path file : files) {
                classes.put(binaryName(top.relativize(file).toString().replace('\\', '/')), Files.readAllBytes(file));
            }
        }
        return classes;
    }

    private static String binaryName(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }

    /** The mod id in the class's annotation, or null when it carries none. */
    private static String modId(byte[] bytes, String annotation) {
        String[] value = new String[1];
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (!descriptor.equals(annotation)) return null;
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String name, Object v) {
                        if (name.equals("value")) value[0] = (String) v;
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return value[0];
    }
}
