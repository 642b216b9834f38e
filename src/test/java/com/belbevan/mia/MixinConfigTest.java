/*
 * Checks the shipped mixin configuration, mia.mixins.json, against the compiled mixin classes read
 * as ASM trees without method bodies, and checks which mixins MIAMixinConfigPlugin lets apply. The
 * config and refmap are read from the test class loader by `json`. `read` turns a class name into
 * a ClassNode, and `mixinAnnotation`, `value`, `remap` and `annotationsIn` pick values out of an
 * annotation's alternating name/value list. Tests change the loaded mod set through ModList, and
 * `restoreMods` puts back the set captured when the test instance was created. `applyWithTarget`
 * writes a made-up target class into a temporary folder and asks a second copy of the plugin,
 * loaded so that it can see that class.
 */
package com.belbevan.mia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbevan.mia.mixin.MIAMixinConfigPlugin;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraftforge.fml.ModList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

/** The shipped mixin config against the compiled mixin classes, and the plugin's per-mixin rules. */
class MixinConfigTest {
    private static final String PACKAGE = "com.belbevan.mia.mixin";
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final ClassLoader LOADER = MixinConfigTest.class.getClassLoader();
    /**
     * Matches an owner descriptor followed by either an `m_<digits>_` method with its descriptor
     * or an `f_<digits>_` field with `:` and its type, for example `Lnet/x/Y;m_123_(I)V`.
     */
    private static final Pattern SRG_MEMBER = Pattern.compile("L[\\w/$]+;(m_\\d+_\\(.*\\).+|f_\\d+_:.+)");
    /**
     * The mods treated as always loaded; with only these present, every gated mixin must be
     * refused.
     */
    private static final Set<String> HOST_MODS = Set.of("forge", "minecraft", "mna", "magichem", "curios", "geckolib", "mia");
    /**
     * Added to the host mods when gated mixins are expected to apply.
     */
    private static final Set<String> GATED_MODS = Set.of("goety", "goetyawaken", "irons_spellbooks", "legendary_monsters");
    /**
     * Mixins that need only their mod present, with no check on the target's methods, so they are
     * refused without their mod and accepted with it.
     */
    private static final List<String> GOETY_ONLY = List.of("GoetyDarkAnvilMenuMixin", "GoetyApostleTeleportMixin",
            "GoetyBlinkSymphonyMixin", "GoetyApostleTrueDamageMixin", "GoetyVizierTrueDamageMixin", "GoetyEnderKeeperTrueDamageMixin");

    /**
     * Captured when JUnit creates the instance, which by default happens once per test, so each
     * test restores the state it started from.
     */
    private final Set<String> modsBefore = ModList.get().loadedIds();
    /**
     * JUnit fills this folder; each `applyWithTarget` call makes its own subfolder inside it.
     */
    @TempDir Path classes;

    @AfterEach
    void restoreMods() {
        ModList.get().setLoaded(modsBefore);
    }

    @Test
    void configNamesAMixinPluginAndKeepsClientMixinsApart() throws Exception {
        // `Class.forName` throws if the named plugin class is absent, and the check then requires
        // it to implement the plugin interface.
        assertTrue(IMixinConfigPlugin.class.isAssignableFrom(Class.forName(config().get("plugin").getAsString())));
        // Client mixins live in the `client` subpackage: every name in the client list carries
        // that prefix, and none in the common list does.
        assertTrue(listed("client").stream().allMatch(name -> name.startsWith("client.")));
        assertTrue(listed("mixins").stream().noneMatch(name -> name.startsWith("client.")));
    }

    @Test
    void everyListedClassIsAMixinAndEveryMixinIsListed() throws Exception {
        String pkg = config().get("package").getAsString();
        // The LinkedHashSet drops duplicate names while keeping their listed order for the
        // per-class messages.
        Set<String> listed = new LinkedHashSet<>(listed("mixins", "client"));
        for (String name : listed) {
            ClassNode node = read(pkg + "." + name);
            assertNotNull(node, "listed but absent: " + name);
            assertNotNull(mixinAnnotation(node), "listed without @Mixin: " + name);
        }
        // Turning the resource URI into a Path requires the package to sit in a directory on the
        // default file system, as in a build output folder.
        Path root = Paths.get(LOADER.getResource(pkg.replace('.', '/')).toURI());
        Set<String> found = new HashSet<>();
        try (Stream<Path> files = Files.walk(root)) {
            // Names containing `$` are nested or anonymous classes, which are not listed on their
            // own.
            files.filter(p -> p.toString().endsWith(".class") && !p.getFileName().toString().contains("$")).forEach(p -> {
                // The path relative to the package becomes a dotted name, so
                // `client/CameraMixin.class` becomes `client.CameraMixin` before the suffix is
                // cut.
                String relative = root.relativize(p).toString().replace(p.getFileSystem().getSeparator(), ".");
                found.add(relative.substring(0, relative.length() - ".class".length()));
            });
        }
        // The plugin sits in the mixin package but is not a mixin, so it is the one class expected
        // to be unlisted.
        found.remove("MIAMixinConfigPlugin");
        // Set equality catches both a listed class without a file and a class file that is not
        // listed.
        assertEquals(new HashSet<>(listed), found);
    }

    /**
     * In the game (SRG names) Mixin finds a readable Minecraft name only through the refmap that it
     * uses: each one that a listed mixin gives with remapping on needs its entry, naming a member of
     * its owner wherever the owner's stand-in has a member of that SRG name.
     */
    @Test
    void refmapMapsEveryRemappedNameOfEveryMixin() throws IOException {
        // A refmap name returned by the plugin takes precedence over the config's `refmap` key.
        String pluginRefmap = new MIAMixinConfigPlugin().getRefMapperConfig();
        JsonObject refmap = json(pluginRefmap != null ? pluginRefmap : config().get("refmap").getAsString());
        JsonObject mappings = refmap.getAsJsonObject("mappings");
        // The top-level `mappings` must equal the `searge` section under `data`.
        assertEquals(mappings, refmap.getAsJsonObject("data").getAsJsonObject("searge"));
        Map<String, Set<String>> needed = new TreeMap<>();
        for (String name : listed("mixins", "client")) {
            // Only mixins that produce at least one remapped name are expected in the refmap,
            // keyed by slash-separated class name.
            Set<String> names = remappedNames(read(PACKAGE + "." + name));
            if (!names.isEmpty()) needed.put((PACKAGE + "." + name).replace('.', '/'), names);
        }
        Map<String, Set<String>> shipped = new TreeMap<>();
        // Each shipped entry becomes the set of readable names it maps, for comparison with what
        // the classes need.
        mappings.entrySet().forEach(e -> shipped.put(e.getKey(), new TreeSet<>(e.getValue().getAsJsonObject().keySet())));
        // Exact equality: a missing entry and an extra one both fail.
        assertEquals(needed, shipped);
        for (String mixin : shipped.keySet()) {
            for (Map.Entry<String, JsonElement> entry : mappings.getAsJsonObject(mixin).entrySet()) {
                String srg = entry.getValue().getAsString();
                assertTrue(SRG_MEMBER.matcher(srg).matches(), mixin + ": " + srg);
                // The member is the text after the owner, for example `m_123_(I)V`, and its name
                // is the part before `(` or `:`, here `m_123_`.
                String member = srg.substring(srg.indexOf(';') + 1);
                String name = member.split("[(:]")[0];
                // The owner's internal name sits between the leading `L` and the `;`.
                Set<String> members = members(srg.substring(1, srg.indexOf(';')));
                // Passes when the exact member exists, or when no member of that name exists at
                // all; only an existing name with a different descriptor fails.
                assertTrue(members.contains(member) || members.stream().noneMatch(m -> m.split("[(:]")[0].equals(name)),
                        mixin + ": " + entry.getKey() + " -> " + srg);
            }
        }
    }

    @Test
    void gatedMixinsAreSkippedWhenTheirModsAreAbsent() throws Exception {
        // Only the host mods are marked loaded, so each gated mod is absent.
        ModList.get().setLoaded(HOST_MODS);
        MIAMixinConfigPlugin plugin = new MIAMixinConfigPlugin();
        for (String name : GOETY_ONLY) assertFalse(apply(plugin, name), name);
        for (String name : List.of("GoetyAwakenNamelessOneTeleportMixin", "GoetyAwakenNamelessOneDamageCapMixin",
                "GoetyShieldingDamageMixin", "ISSOakskinAcidMixin",
                "LegendaryMonstersCloudGolemTrueDamageMixin", "LegendaryMonstersPossessedPaladinTrueDamageMixin")) {
            assertFalse(apply(plugin, name), name);
        }
        // Ungated mixins always apply; the MagiChem NBT compat ones apply unless MagiChem ships its own NBT support.
        boolean nativeNbt = LOADER.getResource("com/aranaira/magichem/recipe/NbtPreservingRecipe.class") != null;
        assertTrue(apply(plugin, "SpellCasterMixin"));
        assertTrue(apply(plugin, "accessor.LivingEntityAccessor"));
        assertTrue(apply(plugin, "client.CameraMixin"));
        assertEquals(!nativeNbt, apply(plugin, "MagiChemExaltationRecipeSerializerMixin"));
        assertEquals(!nativeNbt, apply(plugin, "client.MagiChemPrimeAggregatorScreenMixin"));
    }

    @Test
    void gatedMixinsApplyWhenTheirModsAndTargetMethodsArePresent() throws Exception {
        Set<String> mods = new HashSet<>(HOST_MODS);
        mods.addAll(GATED_MODS);
        ModList.get().setLoaded(mods);
        MIAMixinConfigPlugin plugin = new MIAMixinConfigPlugin();
        for (String name : GOETY_ONLY) assertTrue(apply(plugin, name), name);
        assertTrue(apply(plugin, "GoetyAwakenNamelessOneTeleportMixin"));
        assertTrue(apply(plugin, "LegendaryMonstersCloudGolemTrueDamageMixin"));
        assertTrue(apply(plugin, "LegendaryMonstersPossessedPaladinTrueDamageMixin"));
        // These also need the exact target methods, read from the target's class file.
        String damageCap = "com.k1sak1.goetyawaken.common.entities.hostile.undead.necromancer.damagecap.DamageCapManager";
        String oakskin = "io.redspace.ironsspellbooks.effect.OakskinEffect";
        String hurt = "(Lnet/minecraftforge/event/entity/living/LivingHurtEvent;)V";
        // The same method name with a `D` parameter in place of `F` is refused, so the plugin
        // compares full descriptors, not only names.
        assertTrue(applyWithTarget("GoetyAwakenNamelessOneDamageCapMixin", damageCap, "applyDamageCap", "(Lnet/minecraft/world/damagesource/DamageSource;F)F"));
        assertFalse(applyWithTarget("GoetyAwakenNamelessOneDamageCapMixin", damageCap, "applyDamageCap", "(Lnet/minecraft/world/damagesource/DamageSource;D)F"));
        assertTrue(applyWithTarget("GoetyShieldingDamageMixin", "com.Polarice3.Goety.common.events.PotionEvents",
                "DamageEvents", "(Lnet/minecraftforge/event/entity/living/LivingDamageEvent;)V"));
        // The Oakskin mixin needs both methods: with `getReductionAmount` missing it is refused.
        assertTrue(applyWithTarget("ISSOakskinAcidMixin", oakskin, "reduceDamage", hurt, "getReductionAmount", "(I)F"));
        assertFalse(applyWithTarget("ISSOakskinAcidMixin", oakskin, "reduceDamage", hurt));
    }

    /** Asks a fresh copy of the plugin whose class loader also finds a target class declaring the given methods. */
    private boolean applyWithTarget(String mixin, String target, String... methods) throws Exception {
        // Flags 0 compute no frames or stack sizes; none are needed because every method written
        // is abstract and has no code.
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, target.replace('.', '/'), null, "java/lang/Object", null);
        // Methods come as name/descriptor pairs, so `methods` must hold an even number of strings.
        for (int i = 0; i < methods.length; i += 2) {
            writer.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, methods[i], methods[i + 1], null, null).visitEnd();
        }
        // Each call gets its own folder, so target classes from different calls never mix.
        Path dir = Files.createTempDirectory(classes, "target");
        Path file = dir.resolve(target.replace('.', '/') + ".class");
        Files.createDirectories(file.getParent());
        Files.write(file, writer.toByteArray());
        String plugin = MIAMixinConfigPlugin.class.getName();
        // The folder or jar holding the plugin's own classes, so the copy below can be defined
        // from it.
        URL own = MIAMixinConfigPlugin.class.getProtectionDomain().getCodeSource().getLocation();
        // Search order is the new target folder first, then the plugin's location, with the test
        // loader as parent.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.toUri().toURL(), own}, LOADER) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Every class except the plugin is loaded parent-first as usual; the plugin is
                // defined by this loader itself, so its class lookups begin here and find the
                // written target.
                if (!name.equals(plugin)) return super.loadClass(name, resolve);
                synchronized (getClassLoadingLock(name)) {
                    // Checking for an already defined class under the loading lock keeps a second
                    // request from defining the plugin class twice.
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }
        }) {
            IMixinConfigPlugin copy = (IMixinConfigPlugin) loader.loadClass(plugin).getConstructor().newInstance();
            // The copy is asked with the written target's name, just as the loader asks for a real
            // target.
            return copy.shouldApplyMixin(target, PACKAGE + "." + mixin);
        }
    }

    /** Asks the plugin as the loader does: with the mixin's own target class and its full name. */
    private static boolean apply(MIAMixinConfigPlugin plugin, String name) throws IOException {
        String mixin = PACKAGE + "." + name;
        ClassNode node = read(mixin);
        assertNotNull(node, "no class file for " + mixin);
        // The target passed is the first one the mixin's annotation names, as `target` returns it.
        return plugin.shouldApplyMixin(target(mixinAnnotation(node)), mixin);
    }

    private static String target(AnnotationNode mixin) {
        // Returns the first non-empty list among the annotation's values: a `Type` gives its class
        // name, and a string name has its `/` turned into `.`; an annotation with none gives an
        // empty string.
        List<Object> values = mixin.values == null ? List.of() : mixin.values;
        for (int i = 0; i + 1 < values.size(); i += 2) {
            Object value = values.get(i + 1);
            if (value instanceof List<?> list && !list.isEmpty()) {
                Object first = list.get(0);
                return first instanceof Type type ? type.getClassName() : String.valueOf(first).replace('/', '.');
            }
        }
        return "";
    }

    private static AnnotationNode mixinAnnotation(ClassNode node) {
        // Both retention lists are searched, and the first `@Mixin` found is returned, or null for
        // a class without one.
        return annotations(node.visibleAnnotations, node.invisibleAnnotations).stream().filter(a -> MIXIN.equals(a.desc)).findFirst().orElse(null);
    }

    /**
     * The names that a mixin gives Mixin with remapping on: an annotation's remap defaults to its
     * class's, an {@code @At}'s to its injector's. Constructors, JDK members and SRG names need no entry.
     */
    private static Set<String> remappedNames(ClassNode node) {
        // Remapping at class level defaults to on when `@Mixin` sets no `remap`.
        boolean classRemap = remap(mixinAnnotation(node), true);
        Set<String> names = new TreeSet<>();
        for (FieldNode f : node.fields) {
            for (AnnotationNode a : annotations(f.visibleAnnotations, f.invisibleAnnotations)) {
                // A `@Shadow` field contributes its own name when its remap, inherited from the
                // class, is on.
                if (a.desc.endsWith("/Shadow;") && remap(a, classRemap)) names.add(f.name);
            }
        }
        for (MethodNode m : node.methods) {
            for (AnnotationNode a : annotations(m.visibleAnnotations, m.invisibleAnnotations)) {
                boolean remap = remap(a, classRemap);
                if (a.desc.endsWith("/Shadow;") && remap) names.add(m.name);
                // Accessors and invokers contribute the member name given in `value`.
                if ((a.desc.endsWith("/Accessor;") || a.desc.endsWith("/Invoker;")) && remap) names.add((String) value(a, "value"));
                // Annotations with no `method` value are not injectors, so the injection checks
                // are skipped for them.
                if (value(a, "method") == null) continue;
                if (remap) for (Object method : (List<?>) value(a, "method")) names.add((String) method);
                // The `@At` annotations checked are the injector's own plus the `from` and `to`
                // points of each slice.
                List<AnnotationNode> ats = new ArrayList<>(annotationsIn(value(a, "at")));
                for (AnnotationNode slice : annotationsIn(value(a, "slice"))) {
                    ats.addAll(annotationsIn(value(slice, "from")));
                    ats.addAll(annotationsIn(value(slice, "to")));
                }
                // An `@At` inherits the injector's remap, not the class's, and contributes its
                // `target` only when one is set.
                for (AnnotationNode at : ats) if (remap(at, remap) && value(at, "target") != null) names.add((String) value(at, "target"));
            }
        }
        // JDK members, constructors and names already in `m_<digits>_` or `f_<digits>_` form are
        // dropped, since none of them needs a refmap entry.
        names.removeIf(name -> name.startsWith("Ljava/") || name.contains("<init>") || name.matches("[mf]_\\d+_"));
        return names;
    }

    /** Every member of a class and its supertypes, as {@code name(desc)ret} or {@code name:desc}. */
    private static Set<String> members(String owner) throws IOException {
        // Walks the superclass and interfaces recursively; a class whose file cannot be read
        // contributes nothing, and the set merges members declared more than once.
        Set<String> members = new HashSet<>();
        ClassNode node = read(owner);
        if (node == null) return members;
        for (MethodNode m : node.methods) members.add(m.name + m.desc);
        for (FieldNode f : node.fields) members.add(f.name + ":" + f.desc);
        if (node.superName != null) members.addAll(members(node.superName));
        for (String type : node.interfaces) members.addAll(members(type));
        return members;
    }

    private static boolean remap(AnnotationNode annotation, boolean inherited) {
        Object remap = value(annotation, "remap");
        // An explicit `remap` value wins; otherwise the inherited default applies.
        return remap == null ? inherited : (Boolean) remap;
    }

    private static Object value(AnnotationNode annotation, String key) {
        List<Object> values = annotation.values == null ? List.of() : annotation.values;
        // ASM stores annotation values as a flat list alternating name and value, so keys sit at
        // even indexes.
        for (int i = 0; i + 1 < values.size(); i += 2) if (values.get(i).equals(key)) return values.get(i + 1);
        return null;
    }

    private static List<AnnotationNode> annotationsIn(Object value) {
        List<AnnotationNode> nodes = new ArrayList<>();
        if (value instanceof AnnotationNode node) nodes.add(node);
        // A single nested annotation and an array of them both become a list; anything else,
        // including null, gives an empty one.
        if (value instanceof List<?> list) for (Object o : list) nodes.add((AnnotationNode) o);
        return nodes;
    }

    private static List<AnnotationNode> annotations(List<AnnotationNode> visible, List<AnnotationNode> invisible) {
        List<AnnotationNode> all = new ArrayList<>();
        if (invisible != null) all.addAll(invisible);
        if (visible != null) all.addAll(visible);
        return all;
    }

    private static ClassNode read(String className) throws IOException {
        try (InputStream in = LOADER.getResourceAsStream(className.replace('.', '/') + ".class")) {
            if (in == null) return null;
            ClassNode node = new ClassNode();
            // `SKIP_CODE` leaves out method bodies; only names, descriptors, annotations and
            // supertypes are read.
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            return node;
        }
    }

    private static List<String> listed(String... keys) throws IOException {
        List<String> names = new ArrayList<>();
        // Names from several keys are joined in key order, for example common mixins before client
        // ones.
        for (String key : keys) for (JsonElement e : config().getAsJsonArray(key)) names.add(e.getAsString());
        return names;
    }

    private static JsonObject config() throws IOException {
        return json("mia.mixins.json");
    }

    private static JsonObject json(String resource) throws IOException {
        // Fails with the resource name when the file is not on the test classpath, rather than
        // with a parse error.
        try (InputStream in = LOADER.getResourceAsStream(resource)) {
            assertNotNull(in, resource + " is not on the classpath");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
