/*
 * Adds this mod's spell shapes and spell components to the two spell-part registries in the
 * Registries class while Forge's RegisterEvent is running. Every entry is keyed by a
 * ResourceLocation built with MnAIntegratedAdventures.id, and those keys are kept as public
 * constants so other code can name the same parts. Seven shapes are also kept as shared static
 * instances, so the object in the registry and the static field are one object. Two homology
 * shapes are added only when the mods they depend on are loaded, so their keys can exist with no
 * matching registry entry.
 */
package com.belbevan.mia.registry;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.homology.SorcerersHomologyShape;
import com.belbevan.mia.homology.WarlocksHomologyShape;
import com.belbevan.mia.spell.CastPotionComponent;
import com.belbevan.mia.spell.ChannelingTouchShape;
import com.belbevan.mia.spell.EldritchImprintShape;
import com.belbevan.mia.spell.EraseImprintComponent;
import com.belbevan.mia.spell.ManualAutomationComponent;
import com.belbevan.mia.spell.MyPaceComponent;
import com.belbevan.mia.spell.arcane_archer.ArcaneArrowShape;
import com.belbevan.mia.spell.arcane_archer.ArrowOfManyTargetsComponent;
import com.belbevan.mia.spell.arcane_archer.ArrowOfSlayingShape;
import com.belbevan.mia.spell.council.CelestialAxisShape;
import com.belbevan.mia.spell.council.FirmamentLinkageShape;
import com.belbevan.mia.spell.council.StellarGuidanceShape;
import com.belbevan.mia.spell.demon.AureaPoculumComponent;
import com.belbevan.mia.spell.demon.BeastDriveShape;
import com.belbevan.mia.spell.demon.BlazingWaltzShape;
import com.belbevan.mia.spell.elemental.CoronalRadianceComponent;
import com.belbevan.mia.spell.elemental.DisintegrateComponent;
import com.belbevan.mia.spell.elemental.FracturedAwarenessComponent;
import com.belbevan.mia.spell.elemental.HydroImpactComponent;
import com.belbevan.mia.spell.elemental.NumerologyCrestComponent;
import com.belbevan.mia.spell.elemental.ScorchingRayComponent;
import com.belbevan.mia.spell.elemental.SerpentStingComponent;
import com.belbevan.mia.spell.elemental.ShadowDrainComponent;
import com.belbevan.mia.spell.elemental.SonicBoomComponent;
import com.belbevan.mia.spell.elemental.TorrentComponent;
import com.belbevan.mia.spell.elemental.VitriolicSphereComponent;
import com.belbevan.mia.spell.elemental.WindBladeComponent;
import com.belbevan.mia.spell.elemental.WinterBreathComponent;
import com.belbevan.mia.spell.fey.BreathOfThePlanetShape;
import com.belbevan.mia.spell.fey.CourtOfBlissShape;
import com.belbevan.mia.spell.fey.ThunderingSymphonyShape;
import com.belbevan.mia.spell.fey.WaterMirrorShape;
import com.belbevan.mia.spell.gemstone.ManaBurstGemsComponent;
import com.belbevan.mia.spell.offfield.BladeMillShape;
import com.belbevan.mia.spell.offfield.SkyfireShape;
import com.belbevan.mia.spell.offfield.StormShape;
import com.belbevan.mia.spell.spellblade.SpellbladeEtchingShape;
import com.belbevan.mia.spell.spellblade.SpellbladeOnslaughtShape;
import com.belbevan.mia.spell.spellblade.SpellbladeScarShape;
import com.belbevan.mia.spell.undead.BaneComponent;
import com.belbevan.mia.spell.undead.BestowCurseShape;
import com.belbevan.mia.spell.undead.DistantSeaOfFrostShape;
import com.belbevan.mia.spell.undead.StarOfCalvariaShape;
import com.mna.Registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegisterEvent;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SpellRegistry {

    /**
     * Only static constants and a static event handler live here, so the private constructor keeps
     * the class from ever being instantiated.
     */
    private SpellRegistry() {
    }

    /**
     * These constants are the registry names of the parts registered below. The "shapes/" or
     * "components/" path prefix only sorts them by kind; which registry an entry lands in depends
     * on the event.register call it appears under, not on the prefix. Two constants holding the
     * same location would give two entries the same key. SORCERERS_HOMOLOGY and WARLOCKS_HOMOLOGY
     * are defined whether or not their shapes get registered, so a lookup with them can find
     * nothing.
     */
    public static final ResourceLocation SPELLBLADE_ONSLAUGHT = MnAIntegratedAdventures.id("shapes/spellblade_onslaught");
    public static final ResourceLocation SPELLBLADE_ETCHING = MnAIntegratedAdventures.id("shapes/spellblade_etching");
    public static final ResourceLocation SPELLBLADE_SCAR = MnAIntegratedAdventures.id("shapes/spellblade_scar");
    public static final ResourceLocation CAST_POTION = MnAIntegratedAdventures.id("components/cast_potion");
    public static final ResourceLocation BESTOW_CURSE = MnAIntegratedAdventures.id("shapes/bestow_curse");
    public static final ResourceLocation BANE = MnAIntegratedAdventures.id("components/bane");
    public static final ResourceLocation MANUAL_AUTOMATION = MnAIntegratedAdventures.id("components/manual_automation");
    public static final ResourceLocation ARROW_OF_SLAYING = MnAIntegratedAdventures.id("shapes/arrow_of_slaying");
    public static final ResourceLocation ARCANE_ARROW = MnAIntegratedAdventures.id("shapes/arcane_arrow");
    public static final ResourceLocation ARROW_OF_MANY_TARGETS = MnAIntegratedAdventures.id("components/arrow_of_many_targets");
    public static final ResourceLocation SORCERERS_HOMOLOGY = MnAIntegratedAdventures.id("shapes/sorcerers_homology");
    public static final ResourceLocation WARLOCKS_HOMOLOGY = MnAIntegratedAdventures.id("shapes/warlocks_homology");
    public static final ResourceLocation ELDRITCH_IMPRINT = MnAIntegratedAdventures.id("shapes/eldritch_imprint");
    public static final ResourceLocation ERASE_IMPRINT = MnAIntegratedAdventures.id("components/erase_imprint");
    public static final ResourceLocation SKYFIRE = MnAIntegratedAdventures.id("shapes/skyfire");
    public static final ResourceLocation STORM = MnAIntegratedAdventures.id("shapes/storm");
    public static final ResourceLocation DISTANT_SEA_OF_FROST = MnAIntegratedAdventures.id("shapes/distant_sea_of_frost");
    public static final ResourceLocation STAR_OF_CALVARIA = MnAIntegratedAdventures.id("shapes/star_of_calvaria");
    public static final ResourceLocation BLADE_MILL = MnAIntegratedAdventures.id("shapes/blade_mill");
    public static final ResourceLocation TORRENT = MnAIntegratedAdventures.id("components/torrent");
    public static final ResourceLocation HYDRO_IMPACT = MnAIntegratedAdventures.id("components/hydro_impact");
    public static final ResourceLocation WIND_BLADE = MnAIntegratedAdventures.id("components/wind_blade");
    public static final ResourceLocation WINTERS_BREATH = MnAIntegratedAdventures.id("components/winters_breath");
    public static final ResourceLocation SONIC_BOOM = MnAIntegratedAdventures.id("components/sonic_boom");
    public static final ResourceLocation CORONAL_RADIANCE = MnAIntegratedAdventures.id("components/coronal_radiance");
    public static final ResourceLocation DISINTEGRATE = MnAIntegratedAdventures.id("components/disintegrate");
    public static final ResourceLocation FRACTURED_AWARENESS = MnAIntegratedAdventures.id("components/fractured_awareness");
    public static final ResourceLocation SHADOW_DRAIN = MnAIntegratedAdventures.id("components/shadow_drain");
    public static final ResourceLocation VITRIOLIC_SPHERE = MnAIntegratedAdventures.id("components/vitriolic_sphere");
    public static final ResourceLocation SERPENT_STING = MnAIntegratedAdventures.id("components/serpent_sting");
    public static final ResourceLocation NUMEROLOGY_CREST = MnAIntegratedAdventures.id("components/numerology_crest");
    public static final ResourceLocation SCORCHING_RAY = MnAIntegratedAdventures.id("components/scorching_ray");
    public static final ResourceLocation CHANNELING_TOUCH = MnAIntegratedAdventures.id("shapes/channeling_touch");
    public static final ResourceLocation MY_PACE = MnAIntegratedAdventures.id("components/my_pace");
    public static final ResourceLocation AUREA_POCULUM = MnAIntegratedAdventures.id("components/aurea_poculum");
    public static final ResourceLocation MANA_BURST_GEMS = MnAIntegratedAdventures.id("components/mana_burst_gems");
    public static final ResourceLocation STELLAR_GUIDANCE = MnAIntegratedAdventures.id("shapes/stellar_guidance");
    public static final ResourceLocation CELESTIAL_AXIS = MnAIntegratedAdventures.id("shapes/celestial_axis");
    public static final ResourceLocation FIRMAMENT_LINKAGE = MnAIntegratedAdventures.id("shapes/firmament_linkage");
    public static final ResourceLocation BREATH_OF_THE_PLANET = MnAIntegratedAdventures.id("shapes/breath_of_the_planet");
    public static final ResourceLocation WATER_MIRROR = MnAIntegratedAdventures.id("shapes/water_mirror");
    public static final ResourceLocation THE_COURT_OF_BLISS = MnAIntegratedAdventures.id("shapes/the_court_of_bliss");
    public static final ResourceLocation THUNDERING_SYMPHONY = MnAIntegratedAdventures.id("shapes/thundering_symphony");
    public static final ResourceLocation BLAZING_WALTZ = MnAIntegratedAdventures.id("shapes/blazing_waltz");
    public static final ResourceLocation BEAST_DRIVE = MnAIntegratedAdventures.id("shapes/beast_drive");

    /**
     * These seven shapes are built once when the class initialises and are then passed to the
     * registry by reference, so code holding these fields uses the very objects that were
     * registered. The other shapes and all the components are created inline in the handler and
     * can be reached only through the registry.
     */
    public static final SpellbladeScarShape SPELLBLADE_SCAR_SHAPE = new SpellbladeScarShape();
    public static final StormShape STORM_SHAPE = new StormShape();
    public static final DistantSeaOfFrostShape DISTANT_SEA_OF_FROST_SHAPE = new DistantSeaOfFrostShape();
    public static final StarOfCalvariaShape STAR_OF_CALVARIA_SHAPE = new StarOfCalvariaShape();
    public static final BladeMillShape BLADE_MILL_SHAPE = new BladeMillShape();
    public static final BlazingWaltzShape BLAZING_WALTZ_SHAPE = new BlazingWaltzShape();
    public static final BeastDriveShape BEAST_DRIVE_SHAPE = new BeastDriveShape();

    /**
     * RegisterEvent is posted once for each registry, so this method runs many times. Each
     * event.register call runs its lambda only when the event is for the registry named by the
     * key, which means each lambda adds its entries exactly once, during that registry's pass, and
     * does nothing on every other pass.
     */
    @SubscribeEvent
    public static void registerSpellParts(RegisterEvent event) {
        // The Shape registry key is fetched with get() inside the handler, at event time, rather
        // than being stored in a static field. Shapes registered in this lambda become available
        // under the constants declared above.
        event.register(Registries.Shape.get().getRegistryKey(), helper -> {
            // Onslaught and Etching are made fresh here, while Scar on the next line reuses its
            // static instance. Code that needs one shared Scar object should go through
            // SPELLBLADE_SCAR_SHAPE.
            helper.register(SPELLBLADE_ONSLAUGHT, new SpellbladeOnslaughtShape());
            helper.register(SPELLBLADE_ETCHING, new SpellbladeEtchingShape());
            helper.register(SPELLBLADE_SCAR, SPELLBLADE_SCAR_SHAPE);
            helper.register(ARROW_OF_SLAYING, new ArrowOfSlayingShape());
            helper.register(ARCANE_ARROW, new ArcaneArrowShape());
            helper.register(ELDRITCH_IMPRINT, new EldritchImprintShape());
            helper.register(BESTOW_CURSE, new BestowCurseShape());
            helper.register(SKYFIRE, new SkyfireShape());
            // The next four entries use the static instances, so STORM_SHAPE,
            // DISTANT_SEA_OF_FROST_SHAPE, STAR_OF_CALVARIA_SHAPE and BLADE_MILL_SHAPE are the
            // registered objects themselves.
            helper.register(STORM, STORM_SHAPE);
            helper.register(DISTANT_SEA_OF_FROST, DISTANT_SEA_OF_FROST_SHAPE);
            helper.register(STAR_OF_CALVARIA, STAR_OF_CALVARIA_SHAPE);
            helper.register(BLADE_MILL, BLADE_MILL_SHAPE);
            // ChannelingTouchShape is the only shape here whose constructor takes a texture
            // location. That location follows the same textures/spell/ layout the components use,
            // with the id's own name as the file name.
            helper.register(CHANNELING_TOUCH, new ChannelingTouchShape(MnAIntegratedAdventures.id("textures/spell/shape/channeling_touch.png")));
            helper.register(STELLAR_GUIDANCE, new StellarGuidanceShape());
            helper.register(CELESTIAL_AXIS, new CelestialAxisShape());
            helper.register(FIRMAMENT_LINKAGE, new FirmamentLinkageShape());

            // The entries from here to the end of the lambda, apart from the conditional homology
            // pair, are added with no condition. Blazing Waltz and Beast Drive again hand over the
            // static fields rather than fresh objects.
            helper.register(BREATH_OF_THE_PLANET, new BreathOfThePlanetShape());
            helper.register(WATER_MIRROR, new WaterMirrorShape());
            helper.register(THE_COURT_OF_BLISS, new CourtOfBlissShape());
            helper.register(THUNDERING_SYMPHONY, new ThunderingSymphonyShape());
            helper.register(BLAZING_WALTZ, BLAZING_WALTZ_SHAPE);
            helper.register(BEAST_DRIVE, BEAST_DRIVE_SHAPE);

            // Homology shapes depend on their companion mods being present
            if (ModList.get().isLoaded("irons_spellbooks")) {
                // When Iron's Spellbooks is absent this line never runs, so SORCERERS_HOMOLOGY has
                // no entry in the Shape registry and code that looks it up must cope with a
                // missing value.
                helper.register(SORCERERS_HOMOLOGY, new SorcerersHomologyShape());
            }
            if (ModList.get().isLoaded("goety")) {
                // Likewise, WARLOCKS_HOMOLOGY is registered only when the mod with id "goety" is
                // loaded, and otherwise has no entry at all.
                helper.register(WARLOCKS_HOMOLOGY, new WarlocksHomologyShape());
            }
        });
        // Components go into the SpellEffect registry, not the Shape registry. Each constructor
        // receives a texture location, and the file name matches the id's path after
        // "components/"; for example, TORRENT, at "components/torrent", gets
        // "textures/spell/component/torrent.png". Renaming an id therefore also means renaming its
        // texture, or the two fall out of step.
        event.register(Registries.SpellEffect.get().getRegistryKey(), helper -> {
            helper.register(CAST_POTION, new CastPotionComponent(MnAIntegratedAdventures.id("textures/spell/component/cast_potion.png")));
            helper.register(BANE, new BaneComponent(MnAIntegratedAdventures.id("textures/spell/component/bane.png")));
            helper.register(MANUAL_AUTOMATION, new ManualAutomationComponent(MnAIntegratedAdventures.id("textures/spell/component/manual_automation.png")));
            helper.register(ARROW_OF_MANY_TARGETS, new ArrowOfManyTargetsComponent(MnAIntegratedAdventures.id("textures/spell/component/arrow_of_many_targets.png")));
            helper.register(ERASE_IMPRINT, new EraseImprintComponent(MnAIntegratedAdventures.id("textures/spell/component/erase_imprint.png")));
            helper.register(TORRENT, new TorrentComponent(MnAIntegratedAdventures.id("textures/spell/component/torrent.png")));
            helper.register(HYDRO_IMPACT, new HydroImpactComponent(MnAIntegratedAdventures.id("textures/spell/component/hydro_impact.png")));
            helper.register(WIND_BLADE, new WindBladeComponent(MnAIntegratedAdventures.id("textures/spell/component/wind_blade.png")));
            // The texture and the id both use "winters_breath", even though the class is named
            // WinterBreathComponent, so the file name follows the id rather than the class name.
            helper.register(WINTERS_BREATH, new WinterBreathComponent(MnAIntegratedAdventures.id("textures/spell/component/winters_breath.png")));
            helper.register(SONIC_BOOM, new SonicBoomComponent(MnAIntegratedAdventures.id("textures/spell/component/sonic_boom.png")));
            helper.register(CORONAL_RADIANCE, new CoronalRadianceComponent(MnAIntegratedAdventures.id("textures/spell/component/coronal_radiance.png")));
            helper.register(DISINTEGRATE, new DisintegrateComponent(MnAIntegratedAdventures.id("textures/spell/component/disintegrate.png")));
            helper.register(FRACTURED_AWARENESS, new FracturedAwarenessComponent(MnAIntegratedAdventures.id("textures/spell/component/fractured_awareness.png")));
            helper.register(SHADOW_DRAIN, new ShadowDrainComponent(MnAIntegratedAdventures.id("textures/spell/component/shadow_drain.png")));
            helper.register(VITRIOLIC_SPHERE, new VitriolicSphereComponent(MnAIntegratedAdventures.id("textures/spell/component/vitriolic_sphere.png")));
            helper.register(SERPENT_STING, new SerpentStingComponent(MnAIntegratedAdventures.id("textures/spell/component/serpent_sting.png")));
            helper.register(NUMEROLOGY_CREST, new NumerologyCrestComponent(MnAIntegratedAdventures.id("textures/spell/component/numerology_crest.png")));
            helper.register(SCORCHING_RAY, new ScorchingRayComponent(MnAIntegratedAdventures.id("textures/spell/component/scorching_ray.png")));
            helper.register(MY_PACE, new MyPaceComponent(MnAIntegratedAdventures.id("textures/spell/component/my_pace.png")));
            helper.register(AUREA_POCULUM, new AureaPoculumComponent(MnAIntegratedAdventures.id("textures/spell/component/aurea_poculum.png")));
            // None of the components is kept in a static field, so code outside this class can
            // reach them only by looking up their ids in the SpellEffect registry.
            helper.register(MANA_BURST_GEMS, new ManaBurstGemsComponent(MnAIntegratedAdventures.id("textures/spell/component/mana_burst_gems.png")));
        });
    }

}
