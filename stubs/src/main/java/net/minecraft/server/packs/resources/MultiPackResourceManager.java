// Stand-in for Minecraft's MultiPackResourceManager: the server's data packs, here every data/ folder on the
// class path (the game's own stand-in data, then the mods'), read and listed as the game reads its packs.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

/**
 * Reads the data/ folders of the class path in place of packs given to it, walking jar entries and
 * plain folders alike. For a name found in more than one place, the class-path entry met first
 * wins, both in getResource, through the class loader, and in listResources, which keeps an id it
 * already has. The game does the reverse and lets a pack added later override those before it.
 */
public class MultiPackResourceManager implements ResourceManager {
    private final ClassLoader loader;

    public MultiPackResourceManager() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        this.loader = context != null ? context : MultiPackResourceManager.class.getClassLoader();
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        String name = "data/" + location.getNamespace() + "/" + location.getPath();
        return this.loader.getResource(name) == null ? Optional.empty()
                : Optional.of(new Resource(() -> this.open(name)));
    }

    private InputStream open(String name) throws IOException {
        InputStream in = this.loader.getResourceAsStream(name);
        if (in == null) throw new java.io.FileNotFoundException(name);
        return in;
    }

    /** Every file data/<namespace>/<path>/... the filter accepts, by namespace:path/... */
    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new LinkedHashMap<>();
        try {
            for (URL data : Collections.list(this.loader.getResources("data"))) {
                if (data.getProtocol().equals("jar")) {
                    JarURLConnection connection = (JarURLConnection) data.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        for (JarEntry entry : Collections.list(jar.entries())) {
                            if (!entry.isDirectory()) this.offer(entry.getName(), path, filter, out);
                        }
                    }
                } else if (data.getProtocol().equals("file")) {
                    Path root = Path.of(data.toURI()).getParent();
                    try (Stream<Path> walk = Files.walk(root.resolve("data"))) {
                        for (Path file : walk.filter(Files::isRegularFile).toList()) {
                            this.offer(root.relativize(file).toString().replace('\\', '/'), path, filter, out);
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot list the data packs", e);
        }
        return out;
    }

    private void offer(String name, String path, Predicate<ResourceLocation> filter, Map<ResourceLocation, Resource> out) {
        String[] parts = name.split("/", 3);
        if (parts.length < 3 || !parts[0].equals("data") || !parts[2].startsWith(path + "/")) return;
        ResourceLocation id = ResourceLocation.tryBuild(parts[1], parts[2]);
        if (id != null && filter.test(id) && !out.containsKey(id)) out.put(id, new Resource(() -> this.open(name)));
    }
}
