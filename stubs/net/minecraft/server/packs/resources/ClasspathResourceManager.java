// Stand-in for Minecraft's pack resource manager (the game can't be had here): the files under one root
// ("data" or "assets") of the class path's directories and jars, as one pack.
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipFile;
import net.minecraft.resources.ResourceLocation;

public class ClasspathResourceManager implements ResourceManager {
    private final String root;

    public ClasspathResourceManager(String root) { this.root = root; }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation id) {
        String name = root + "/" + id.m_135827_() + "/" + id.m_135815_();
        return Optional.ofNullable(getClass().getClassLoader().getResource(name)).map(url -> new Resource(url::openStream));
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>(java.util.Comparator.comparing(ResourceLocation::toString));
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            File file = new File(entry);
            try {
                if (file.isDirectory()) scanDirectory(file.toPath().resolve(root), path, filter, out);
                else if (file.isFile() && entry.endsWith(".jar")) scanJar(file, path, filter, out);
            } catch (IOException ignored) {
                // an unreadable class path entry holds no resources
            }
        }
        return out;
    }

    private void scanDirectory(Path rootDir, String path, Predicate<ResourceLocation> filter, Map<ResourceLocation, Resource> out) throws IOException {
        if (!Files.isDirectory(rootDir)) return;
        try (Stream<Path> namespaces = Files.list(rootDir)) {
            for (Path ns : (Iterable<Path>) namespaces::iterator) {
                Path dir = ns.resolve(path);
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> files = Files.walk(dir)) {
                    files.filter(Files::isRegularFile).forEach(f -> {
                        String rel = ns.relativize(f).toString().replace(File.separatorChar, '/');
                        ResourceLocation id = ResourceLocation.m_135820_(ns.getFileName() + ":" + rel);
                        if (id != null && filter.test(id)) out.putIfAbsent(id, new Resource(() -> Files.newInputStream(f)));
                    });
                }
            }
        }
    }

    private void scanJar(File jar, String path, Predicate<ResourceLocation> filter, Map<ResourceLocation, Resource> out) throws IOException {
        try (ZipFile zip = new ZipFile(jar)) {
            zip.stream().filter(e -> !e.isDirectory() && e.getName().startsWith(root + "/")).forEach(e -> {
                String[] parts = e.getName().substring(root.length() + 1).split("/", 2);
                if (parts.length < 2 || !parts[1].startsWith(path + "/")) return;
                ResourceLocation id = ResourceLocation.m_135820_(parts[0] + ":" + parts[1]);
                String name = e.getName();
                if (id != null && filter.test(id)) out.putIfAbsent(id, new Resource(() -> {
                    ZipFile z = new ZipFile(jar);
                    InputStream in = z.getInputStream(z.getEntry(name));
                    return new java.io.FilterInputStream(in) {
                        @Override public void close() throws IOException { super.close(); z.close(); }
                    };
                }));
            });
        }
    }
}
