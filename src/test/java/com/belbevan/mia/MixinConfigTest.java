package com.belbevan.mia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbevan.mia.mixin.MIAMixinConfigPlugin;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraftforge.fml.ModList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/** The shipped mixin config against the compiled mixin classes, and the plugin's per-mixin rules. */
class MixinConfigTest {
    private static final String PACKAGE = "com.belbevan.mia.mixin";
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final ClassLoader LOADER = MixinConfigTest.class.getClassLoader();
    private static final Set<String> HOST_MODS = Set.of("forge", "minecraft", "mna", "magichem", "curios", "geckolib", "mia");
    private static final Set<String> GATED_MODS = Set.of("goety", "goetyawaken", "irons_spellbooks", "legendary_monsters");
    private static final List<String> GOETY_ONLY = List.of("GoetyDarkAnvilMenuMixin", "GoetyApostleTeleportMixin",
            "GoetyBlinkSymphonyMixin", "GoetyApostleTrueDamageMixin", "GoetyVizierTrueDamageMixin", "GoetyEnderKeeperTrueDamageMixin");

    private final Set<String> modsBefore = ModList.get().loadedIds();

    @AfterEach
    void restoreMods() {
        ModList.get().setLoaded(modsBefore);
    }

    @Test
    void configNamesPackagePluginAndRefmap() throws IOException {
        JsonObject config = config();
        assertEquals(PACKAGE, config.get("package").getAsString());
        assertEquals(MIAMixinConfigPlugin.class.getName(), config.get("plugin").getAsString());
        assertEquals("JAVA_17", config.get("compatibilityLevel").getAsString());
        assertEquals("0.8", config.get("minVersion").getAsString());
        assertEquals("mia.refmap.json", config.get("refmap").getAsString());
        assertTrue(config.get("required").getAsBoolean());
        assertTrue(listed("client").stream().allMatch(name -> name.startsWith("client.")));
        assertTrue(listed("mixins").stream().noneMatch(name -> name.startsWith("client.")));
    }

    @Test
    void everyListedClassIsAMixinAndEveryMixinIsListed() throws Exception {
        Set<String> listed = new LinkedHashSet<>(listed("mixins"));
        listed.addAll(listed("client"));
        for (String name : listed) {
            ClassNode node = read(PACKAGE + "." + name);
            assertNotNull(node, "listed but absent: " + name);
            assertNotNull(mixinAnnotation(node), "listed without @Mixin: " + name);
        }
        Path root = Paths.get(LOADER.getResource(PACKAGE.replace('.', '/')).toURI());
        Set<String> found = new HashSet<>();
        try (Stream<Path> files = Files.walk(root)) {
            files.filter(p -> p.toString().endsWith(".class") && !p.getFileName().toString().contains("$")).forEach(p -> {
                String relative = root.relativize(p).toString().replace(p.getFileSystem().getSeparator(), ".");
                found.add(relative.substring(0, relative.length() - ".class".length()));
            });
        }
        found.remove("MIAMixinConfigPlugin");
        assertEquals(new HashSet<>(listed), found);
    }

    @Test
    void pluginAddsNothingAndUsesTheConfigRefmap() {
        MIAMixinConfigPlugin plugin = new MIAMixinConfigPlugin();
        assertNull(plugin.getRefMapperConfig());
        assertNull(plugin.getMixins());
    }

    @Test
    void gatedMixinsAreSkippedWhenTheirModsAreAbsent() throws Exception {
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
        // These also need the exact target method, read from the target's class file.
        assertEquals(declares("com.k1sak1.goetyawaken.common.entities.hostile.undead.necromancer.damagecap.DamageCapManager",
                        "applyDamageCap", "(Lnet/minecraft/world/damagesource/DamageSource;F)F"),
                apply(plugin, "GoetyAwakenNamelessOneDamageCapMixin"));
        assertEquals(declares("com.Polarice3.Goety.common.events.PotionEvents",
                        "DamageEvents", "(Lnet/minecraftforge/event/entity/living/LivingDamageEvent;)V"),
                apply(plugin, "GoetyShieldingDamageMixin"));
        assertEquals(declares("io.redspace.ironsspellbooks.effect.OakskinEffect",
                        "reduceDamage", "(Lnet/minecraftforge/event/entity/living/LivingHurtEvent;)V")
                        && declares("io.redspace.ironsspellbooks.effect.OakskinEffect", "getReductionAmount", "(I)F"),
                apply(plugin, "ISSOakskinAcidMixin"));
    }

    /** Asks the plugin as the loader does: with the mixin's own target class and its full name. */
    private static boolean apply(MIAMixinConfigPlugin plugin, String name) throws IOException {
        String mixin = PACKAGE + "." + name;
        ClassNode node = read(mixin);
        assertNotNull(node, "no class file for " + mixin);
        return plugin.shouldApplyMixin(target(mixinAnnotation(node)), mixin);
    }

    private static String target(AnnotationNode mixin) {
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
        List<AnnotationNode> all = new ArrayList<>();
        if (node.invisibleAnnotations != null) all.addAll(node.invisibleAnnotations);
        if (node.visibleAnnotations != null) all.addAll(node.visibleAnnotations);
        return all.stream().filter(a -> MIXIN.equals(a.desc)).findFirst().orElse(null);
    }

    private static boolean declares(String className, String method, String descriptor) throws IOException {
        ClassNode node = read(className);
        if (node == null) return false;
        for (MethodNode m : node.methods) if (m.name.equals(method) && m.desc.equals(descriptor)) return true;
        return false;
    }

    private static ClassNode read(String className) throws IOException {
        try (InputStream in = LOADER.getResourceAsStream(className.replace('.', '/') + ".class")) {
            if (in == null) return null;
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            return node;
        }
    }

    private static List<String> listed(String key) throws IOException {
        List<String> names = new ArrayList<>();
        for (JsonElement e : config().getAsJsonArray(key)) names.add(e.getAsString());
        return names;
    }

    private static JsonObject config() throws IOException {
        try (InputStream in = LOADER.getResourceAsStream("mia.mixins.json")) {
            assertNotNull(in, "mia.mixins.json is not on the classpath");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
