// Stand-in for Minecraft's pack resource manager (the game can't be had here): the files under one root
// ("data" or "assets") of the class path's directories and jars, over the built-in data packs of the game and of the
// host mods whose jars can't be had here (their stand-ins write those files).
package net.minecraft.server.packs.resources;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipFile;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.VanillaPackResources;

public class ClasspathResourceManager implements ResourceManager {
    /** The built-in data files below the class path's: the game's, then those the host mods' stand-ins add. */
    private static final Map<ResourceLocation, String> BUILT_IN = new LinkedHashMap<>(VanillaPackResources.FILES);

    private final String root;

    public ClasspathResourceManager(String root) { this.root = root; }

    /** Plumbing: a host mod's stand-in adds a data file of that mod (id namespace:&lt;directory&gt;/&lt;name&gt;.json). */
    public static synchronized void addBuiltIn(ResourceLocation file, String json) { BUILT_IN.put(file, json); }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation id) {
        String name = root + "/" + id.m_135827_() + "/" + id.m_135815_();
        Optional<Resource> own = Optional.ofNullable(getClass().getClassLoader().getResource(name)).map(url -> new Resource(url::openStream));
        return own.isPresent() ? own : Optional.ofNullable(builtIn().get(id));
    }

    /** The top file of each id: the class path's first, else the built-in one. */
    @Override
    public Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>(java.util.Comparator.comparing(ResourceLocation::toString));
        scan(path, filter, out::putIfAbsent);
        builtIn().forEach((id, resource) -> { if (inDirectory(id, path) && filter.test(id)) out.putIfAbsent(id, resource); });
        return out;
    }

    /** Every file of each id, bottom pack first: the built-in one, then the class path's. */
    @Override
    public Map<ResourceLocation, List<Resource>> m_214160_(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, List<Resource>> out = new TreeMap<>(java.util.Comparator.comparing(ResourceLocation::toString));
        builtIn().forEach((id, resource) -> { if (inDirectory(id, path) && filter.test(id)) out.computeIfAbsent(id, k -> new ArrayList<>()).add(resource); });
        scan(path, filter, (id, resource) -> out.computeIfAbsent(id, k -> new ArrayList<>()).add(resource));
        return out;
    }

    private Map<ResourceLocation, Resource> builtIn() {
        Map<ResourceLocation, Resource> out = new LinkedHashMap<>();
        if (!root.equals("data")) return out;
        synchronized (ClasspathResourceManager.class) {
            BUILT_IN.forEach((id, json) -> out.put(id, new Resource(() -> new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)))));
        }
        return out;
    }

    private static boolean inDirectory(ResourceLocation id, String path) { return id.m_135815_().startsWith(path + "/"); }

    /** Each class path entry (directory or jar) holding the root, as the class loader finds it. */
    private void scan(String path, Predicate<ResourceLocation> filter, BiConsumer<ResourceLocation, Resource> out) {
        try {
            for (java.net.URL url : java.util.Collections.list(getClass().getClassLoader().getResources(root))) {
                String s = url.toString();
                if (s.startsWith("jar:file:")) scanJar(new File(new java.net.URI(s.substring(4, s.indexOf("!/")))), path, filter, out);
                else if (s.startsWith("file:")) scanDirectory(Path.of(url.toURI()), path, filter, out);
            }
        } catch (IOException | java.net.URISyntaxException ignored) {
            // an unreadable class path entry holds no resources
        }
    }

    private void scanDirectory(Path rootDir, String path, Predicate<ResourceLocation> filter, BiConsumer<ResourceLocation, Resource> out) throws IOException {
        if (!Files.isDirectory(rootDir)) return;
        try (Stream<Path> namespaces = Files.list(rootDir)) {
            for (Path ns : (Iterable<Path>) namespaces::iterator) {
                Path dir = ns.resolve(path);
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> files = Files.walk(dir)) {
                    files.filter(Files::isRegularFile).sorted().forEach(f -> {
                        String rel = ns.relativize(f).toString().replace(File.separatorChar, '/');
                        ResourceLocation id = ResourceLocation.m_135820_(ns.getFileName() + ":" + rel);
                        if (id != null && filter.test(id)) out.accept(id, new Resource(() -> Files.newInputStream(f)));
                    });
                }
            }
        }
    }

    private void scanJar(File jar, String path, Predicate<ResourceLocation> filter, BiConsumer<ResourceLocation, Resource> out) throws IOException {
        try (ZipFile zip = new ZipFile(jar)) {
            zip.stream().filter(e -> !e.isDirectory() && e.getName().startsWith(root + "/")).forEach(e -> {
                String[] parts = e.getName().substring(root.length() + 1).split("/", 2);
                if (parts.length < 2 || !parts[1].startsWith(path + "/")) return;
                ResourceLocation id = ResourceLocation.m_135820_(parts[0] + ":" + parts[1]);
                String name = e.getName();
                if (id != null && filter.test(id)) out.accept(id, new Resource(() -> {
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
