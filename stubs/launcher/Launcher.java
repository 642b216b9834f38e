// Stand-in for the game's mod loader and server start (the game can't be had here): boots the mod, then runs stdin lines as a player's commands.
package launcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

import com.belbevan.mia.spell.fey.CourtPlantPools;
import com.belbevan.mia.spell.gemstone.GemstoneDefinition;
import com.belbevan.mia.spell.gemstone.GemstoneDefinitions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagManager;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.crafting.conditions.ICondition;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.registries.RegistryManager;

/**
 * Everything, from building mods to ticking the server and client, runs on the thread that calls
 * boot, tick or run; Forge's loader and the game use other threads for mod setup, the integrated
 * server and the client.
 */
public final class Launcher {
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
    /** The game's registry holders, loaded first as the game's Bootstrap does, so vanilla entries exist before mods load. */
    private static final String[] BOOTSTRAP = {"net.minecraft.world.level.block.Blocks", "net.minecraft.world.item.Items",
            "net.minecraft.world.effect.MobEffects", "net.minecraft.world.entity.ai.attributes.Attributes",
            "net.minecraft.world.item.enchantment.Enchantments", "net.minecraft.world.item.alchemy.Potions",
            "net.minecraft.world.entity.EntityType", "net.minecraft.core.particles.ParticleTypes", "net.minecraft.sounds.SoundEvents"};
    /** The game's registries in the order Forge fires their RegisterEvent (blocks, then attributes before mob effects). */
    private static final List<String> REGISTRY_ORDER = Stream.of("sound_event", "block", "attribute", "mob_effect", "enchantment",
            "entity_type", "item", "potion", "particle_type", "menu", "recipe_type", "recipe_serializer", "creative_mode_tab")
            .map(name -> "minecraft:" + name).toList();
    private static Launcher instance;

    /** Mod id to its mod bus, in loading order ("forge" first, the mod last). */
    public final Map<String, IEventBus> modBuses = new LinkedHashMap<>();
    /** Mod id to its constructed @Mod instance. */
    public final Map<String, Object> mods = new LinkedHashMap<>();
    public final EntityAttributeModificationEvent attributeModifications = new EntityAttributeModificationEvent();
    /** The client registration events posted on the mod buses (renderers, layers, models, shaders, particles). */
    public final List<Event> clientRegistrations = new ArrayList<>();
    public final List<PreparableReloadListener> reloadListeners = new ArrayList<>();
    public final MinecraftServer server;
    public final ServerLevel level;
    public final ServerPlayer player;
    public final TagManager tags;
    private int messagesRead;

    /** Boots once per JVM (registries are global, as in the game) and returns the same launcher afterwards. */
    public static synchronized Launcher boot() {
        if (instance == null) instance = new Launcher();
        return instance;
    }

    private record Found(String className, Map<String, Object> values) {}

    private Launcher() {
        FMLEnvironment.dist = Dist.CLIENT;
        for (String holder : BOOTSTRAP) {
            try {
                Class.forName(holder, true, Launcher.class.getClassLoader());
            } catch (ClassNotFoundException absent) {
                // this stand-in game has no such holder
            }
        }
        List<Found> modClasses = new ArrayList<>();
        List<Found> subscribers = new ArrayList<>();
        List<String> ownIds = new ArrayList<>();
        for (Path root : modRoots(ownIds)) scan(root, modClasses, subscribers);
        Set<String> present = new LinkedHashSet<>(ModList.get().loadedIds());
        present.addAll(ownIds);
        ModList.get().setLoaded(present);
        // Forge's own registrations, then the host mods, then the mod itself (its mods.toml ids).
        IEventBus forgeBus = new EventBus();
        ForgeMod.register(forgeBus);
        modBuses.put("forge", forgeBus);
        List<Found> ordered = new ArrayList<>(modClasses);
        // Host mods come first and the mod's own ids last, and the stable sort keeps scan order
        // otherwise; Forge's loader orders mods by their declared dependencies instead.
        ordered.sort((a, b) -> Boolean.compare(ownIds.contains(id(a)), ownIds.contains(id(b))));
        for (Found m : ordered) {
            String id = id(m);
            if (!ModList.get().isLoaded(id) || mods.containsKey(id)) continue;
            FMLJavaModLoadingContext context = new FMLJavaModLoadingContext();
            modBuses.put(id, context.getModEventBus());
            ModLoadingContext.get().activeModId = id;
            mods.put(id, construct(load(m.className()), context));
            for (Found s : subscribers) {
                String owner = (String) s.values().getOrDefault("modid", "");
                if (!(owner.isEmpty() ? ownIds.get(0) : owner).equals(id)) continue;
                @SuppressWarnings("unchecked")
                List<Object> dists = (List<Object>) s.values().getOrDefault("value", List.of("CLIENT", "DEDICATED_SERVER"));
                if (!dists.contains(FMLEnvironment.dist.name())) continue;
                boolean modBus = "MOD".equals(s.values().get("bus"));
                (modBus ? context.getModEventBus() : MinecraftForge.EVENT_BUS).register(load(s.className()));
            }
        }
        // One RegisterEvent per registry: the game's registries in Forge's fixed order (attributes before the mob
        // effects that name them), then the others by id; then any registry created while these events run.
        Set<IForgeRegistry<?>> fired = Collections.newSetFromMap(new IdentityHashMap<>());
        for (boolean more = true; more; ) {
            more = false;
            List<IForgeRegistry<?>> pending = new ArrayList<>(RegistryManager.all());
            pending.removeIf(r -> fired.contains(r));
            pending.sort(Comparator.comparing((IForgeRegistry<?> r) -> rank(r.getRegistryName().toString()))
                    .thenComparing(r -> r.getRegistryName().m_135827_()).thenComparing(r -> r.getRegistryName().m_135815_()));
            for (IForgeRegistry<?> registry : pending) {
                fired.add(registry);
                postMod(new RegisterEvent(registry));
                more = true;
            }
        }
        postMod(attributeModifications);
        runSetup(new FMLCommonSetupEvent());
        runSetup(new FMLClientSetupEvent());
        postClientRegistrations();
        for (IForgeRegistry<?> registry : RegistryManager.all())
            if (registry.getRegistryName().toString().equals("minecraft:creative_mode_tab"))
                for (Map.Entry<?, ?> tab : registry.getEntries()) postMod(tabEvent(tab.getKey()));

        server = new MinecraftServer();
        level = new ServerLevel(server, Level.f_46428_);
        tags = new TagManager(level.m_9598_());
        server.addLevel(level);
        RegistryDataLoader.load(ResourceManager.fromClasspath(), level.m_9598_()); // the world's data registries (damage types, biomes)
        AddReloadListenerEvent reload = new AddReloadListenerEvent(ICondition.IContext.EMPTY);
        MinecraftForge.EVENT_BUS.post(reload);
        reloadListeners.addAll(reload.getListeners());
        ResourceManager resources = ResourceManager.fromClasspath();
        // The server's own reload listeners (tags, recipes, advancements), then the mods'.
        tags.reloadNow(resources);
        level.m_7465_().reloadNow(resources);
        server.m_129889_().reloadNow(resources);
        for (PreparableReloadListener listener : reloadListeners) listener.reloadNow(resources);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));

        player = new ServerPlayer(level, UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        NetworkEvent.Context.clientPlayer = player;
        Minecraft client = Minecraft.m_91087_();
        client.f_91073_ = new ClientLevel(level.m_46472_());
        client.f_91074_ = new LocalPlayer(client.f_91073_, player.m_20148_(), "Dev");
        server.m_6846_().addPlayer(player);
        level.m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.m_6846_(), player));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    private static String id(Found mod) { return (String) mod.values().get("value"); }

    /** A registry's place in Forge's firing order: the game's own first, in that order, then every other one. */
    private static int rank(String registry) {
        int i = REGISTRY_ORDER.indexOf(registry);
        return i < 0 ? REGISTRY_ORDER.size() : i;
    }

    @SuppressWarnings("unchecked")
    private static BuildCreativeModeTabContentsEvent tabEvent(Object key) {
        return new BuildCreativeModeTabContentsEvent((net.minecraft.resources.ResourceKey<CreativeModeTab>) key);
    }

    /** Posts a mod-bus event to every mod's bus in loading order, as the loader does. */
    public <E extends Event> E postMod(E event) {
        for (IEventBus bus : modBuses.values()) bus.post(event);
        return event;
    }

    /**
     * The event reaches each bus in turn on this thread, and work queued with enqueueWork runs
     * only after every bus has had it; Forge's loader dispatches these setup events to mods in
     * parallel.
     */
    private void runSetup(ParallelDispatchEvent event) {
        postMod(event);
        event.runEnqueuedWork();
    }

    /** The client registration events the mod buses listen to, each built by its no-arg constructor. */
    private void postClientRegistrations() {
        // Only event types that some mod listens for are built, each by its no-arg constructor,
        // and each is posted once to every mod bus; a type without such a constructor is skipped
        // with a line on stderr, while the game builds these events itself with the state they
        // carry.
        Set<Class<?>> types = new LinkedHashSet<>();
        for (IEventBus bus : modBuses.values())
            for (EventBus.Listener l : ((EventBus) bus).listeners())
                if (l.type().getName().startsWith("net.minecraftforge.client.event.")) types.add(l.type());
        for (Class<?> type : types) {
            try {
                clientRegistrations.add(postMod((Event) type.getConstructor().newInstance()));
            } catch (NoSuchMethodException | InstantiationException | IllegalAccessException e) {
                System.err.println("[launcher] cannot build " + type.getName() + ": " + e);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(type.getName(), e.getCause());
            }
        }
    }

    /**
     * Runs a command as the player, as if typed in chat; returns its result (0 on failure). The
     * player owns the world with cheats on, so the game gives it permission level 4.
     */
    public int run(String command) {
        return server.m_129892_().m_230957_(new CommandSourceStack(server, level, player, 4), command);
    }

    /** The texts of the messages sent to the player since the last call. */
    public List<String> newMessages() {
        List<String> out = new ArrayList<>();
        while (messagesRead < player.sentMessages.size()) out.add(player.sentMessages.get(messagesRead++).getString());
        return out;
    }

    /** One game tick, as the game loop runs it: server, levels (each entity ticks), then the client. */
    public void tick() {
        // Server, level and client phases run back to back on this thread, and the client phases
        // only post their events; in the game the integrated server ticks on its own thread.
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, () -> true, server));
        server.tick();
        for (ServerLevel l : server.m_129785_()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, l));
            l.tick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, l));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, () -> true, server));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** The player logs out and the server stops. */
    public void stop() {
        // Only the events are posted, so nothing saves the world or the player, which the game
        // does when its server stops.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    /** What was registered: registries with ids, attribute additions, client registrations, configs. */
    public String report() {
        StringBuilder out = new StringBuilder("Mods: ").append(mods.keySet()).append('\n');
        for (IForgeRegistry<?> registry : RegistryManager.all())
            if (!registry.isEmpty())
                out.append("Registry ").append(registry.getRegistryName()).append(" (").append(registry.getKeys().size()).append("): ")
                        .append(registry.getKeys()).append('\n');
        attributeModifications.added.forEach((type, attrs) -> out.append("Attributes added to ").append(name(type)).append(": ")
                .append(attrs.keySet().stream().map(Launcher::name).toList()).append('\n'));
        for (Event event : clientRegistrations)
            for (Field f : event.getClass().getFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                Object value;
                try {
                    value = f.get(event);
                } catch (IllegalAccessException e) {
                    continue;
                }
                Collection<?> items = value instanceof Map<?, ?> map ? map.keySet() : value instanceof Collection<?> c ? c : null;
                if (items != null)
                    out.append(event.getClass().getSimpleName()).append('.').append(f.getName()).append(" (").append(items.size()).append("): ")
                            .append(items.stream().map(Launcher::name).toList()).append('\n');
            }
        for (net.minecraftforge.network.simple.SimpleChannel channel : net.minecraftforge.network.simple.SimpleChannel.ALL)
            out.append("Channel ").append(channel.name()).append(" (").append(channel.messages().size()).append("): ")
                    .append(channel.messages().entrySet().stream().map(e -> e.getKey() + " " + e.getValue().getSimpleName()).toList()).append('\n');
        out.append("Reload listeners (").append(reloadListeners.size()).append("): ")
                .append(reloadListeners.stream().map(l -> l.getClass().getSimpleName()).toList()).append('\n');
        // What the data load gave: the mod's court pools and gemstones, recipes, advancements and tags.
        List<String> pools = ResourceManager.fromClasspath().m_214159_("court_pools", id -> id.m_135815_().endsWith(".json")).keySet().stream()
                .map(id -> id.m_135815_().substring("court_pools/".length(), id.m_135815_().length() - ".json".length()))
                .filter(category -> CourtPlantPools.choose(category, net.minecraft.util.RandomSource.m_216335_(0L)) != null).toList();
        out.append("Court pools (").append(pools.size()).append("): ").append(pools).append('\n');
        out.append("Gemstones (").append(GemstoneDefinitions.all().size()).append("): ")
                .append(GemstoneDefinitions.all().stream().map(GemstoneDefinition::itemId).toList()).append('\n');
        out.append("Recipes (").append(level.m_7465_().ids().size()).append("): ").append(level.m_7465_().ids()).append('\n');
        out.append("Advancements (").append(server.m_129889_().ids().size()).append("): ").append(server.m_129889_().ids()).append('\n');
        tags.loaded.forEach((registry, loaded) -> out.append("Tags ").append(registry).append(" (").append(loaded.size()).append("): ")
                .append(loaded.entrySet().stream().map(e -> e.getKey() + " " + e.getValue()).toList()).append('\n'));
        for (ModConfig config : ModLoadingContext.get().configs) {
            out.append("Config ").append(config.getModId()).append(' ').append(config.getType()).append(":\n");
            for (ForgeConfigSpec.ConfigValue<?> v : config.getSpec().entries()) out.append("  ").append(v).append('\n');
        }
        return out.toString();
    }

    /** A registered object by its registry id; anything else as itself. */
    private static String name(Object o) {
        for (IForgeRegistry<?> registry : RegistryManager.all()) {
            @SuppressWarnings("unchecked")
            IForgeRegistry<Object> r = (IForgeRegistry<Object>) registry;
            if (r.containsValue(o)) return String.valueOf(r.getKey(o));
        }
        return String.valueOf(o);
    }

    public static void main(String[] args) throws IOException {
        Launcher launcher = boot();
        System.out.print(launcher.report());
        launcher.newMessages().forEach(m -> System.out.println("[to Dev] " + m));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            int result = launcher.run(line.trim());
            launcher.newMessages().forEach(m -> System.out.println("[to Dev] " + m));
            System.out.println("= " + result);
        }
        launcher.stop();
    }

    // ---- finding and scanning the mod's classes, as the loader does ----

    /** The classpath roots holding META-INF/mods.toml (their mod ids go to ownIds). */
    private static List<Path> modRoots(List<String> ownIds) {
        List<Path> roots = new ArrayList<>();
        try {
            // Only modId values are taken, by a pattern over the file's text; Forge's loader
            // parses mods.toml as TOML and also checks fields such as versions and dependencies.
            for (URL url : Collections.list(Launcher.class.getClassLoader().getResources("META-INF/mods.toml"))) {
                String s = url.toString();
                roots.add(s.startsWith("jar:") ? Paths.get(new java.net.URI(s.substring(4, s.indexOf("!/"))))
                        : Paths.get(url.toURI()).getParent().getParent());
                // modId of each [[mods]] table (not of the [[dependencies.*]] tables)
                Matcher m = Pattern.compile("(?ms)^\\s*\\[\\[mods]](?:(?!^\\s*\\[).)*?^\\s*modId\\s*=\\s*\"([^\"]+)\"")
                        .matcher(new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8));
                while (m.find()) ownIds.add(m.group(1));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        if (roots.isEmpty()) throw new IllegalStateException("No mod found: no META-INF/mods.toml on the classpath");
        return roots;
    }

    /** Reads the class files of a directory or jar for @Mod and @Mod.EventBusSubscriber without loading them. */
    private static void scan(Path root, List<Found> mods, List<Found> subscribers) {
        if (!Files.exists(root)) return;
        try (FileSystem jar = Files.isDirectory(root) ? null : FileSystems.newFileSystem(root, (ClassLoader) null)) {
            Path base = jar == null ? root : jar.getPath("/");
            try (Stream<Path> files = Files.walk(base)) {
                for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator)
                    new ClassReader(Files.readAllBytes(file)).accept(new ClassVisitor(Opcodes.ASM9) {
                        private String name;

                        @Override
                        public void visit(int version, int access, String name, String sig, String superName, String[] interfaces) {
                            this.name = name.replace('/', '.');
                        }

                        @Override
                        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                            List<Found> target = MOD.equals(descriptor) ? mods : SUBSCRIBER.equals(descriptor) ? subscribers : null;
                            if (target == null) return null;
                            Found found = new Found(name, new LinkedHashMap<>());
                            target.add(found);
                            return values(found.values());
                        }
                    }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static AnnotationVisitor values(Map<String, Object> values) {
        return new AnnotationVisitor(Opcodes.ASM9) {
            @Override public void visit(String name, Object value) { values.put(name, value); }

            @Override public void visitEnum(String name, String descriptor, String value) { values.put(name, value); }

            @Override
            public AnnotationVisitor visitArray(String name) {
                List<Object> list = new ArrayList<>();
                values.put(name, list);
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override public void visit(String n, Object value) { list.add(value); }

                    @Override public void visitEnum(String n, String descriptor, String value) { list.add(value); }
                };
            }
        };
    }

    private static Class<?> load(String className) {
        try {
            return Class.forName(className, true, Launcher.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Builds the @Mod class through its (FMLJavaModLoadingContext) constructor, else its no-arg one. */
    private static Object construct(Class<?> modClass, FMLJavaModLoadingContext context) {
        try {
            try {
                Constructor<?> c = modClass.getConstructor(FMLJavaModLoadingContext.class);
                return c.newInstance(context);
            } catch (NoSuchMethodException e) {
                return modClass.getConstructor().newInstance();
            }
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Failed to construct " + modClass.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct " + modClass.getName(), e);
        }
    }
}
