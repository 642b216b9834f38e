/*
 * Declares every entity type the mod registers, each as a deferred supplier in ENTITY_TYPES under
 * the "mia" namespace. Every entry follows the same chain: a constructor reference and
 * MobCategory.MISC, a pair of floats, one integer that varies between 64, 96 and 128, the integer
 * 1, and a final call given the id string built from the same path as the registry name. The
 * builders run only when ENTITY_TYPES is attached to an event bus and registration fires; until
 * then each RegistryObject holds no value. The spell, combat, ritual and puzzle-box classes get
 * their EntityType from here.
 */
package com.belbevan.mia.registry;

import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.combat.AcidAreaEntity;
import com.belbevan.mia.combat.StarOfCalvariaChannelController;
import com.belbevan.mia.entity.CalvariaContainmentEntity;
import com.belbevan.mia.entity.FrozenAnchorEntity;
import com.belbevan.mia.puzzlebox.GreenFlameProjectile;
import com.belbevan.mia.ritual.ResonantHeartVFXEntity;
import com.belbevan.mia.spell.council.CelestialAxisController;
import com.belbevan.mia.spell.council.StellarGuidanceController;
import com.belbevan.mia.spell.demon.BeastDriveMawEntity;
import com.belbevan.mia.spell.demon.BlazingFlameVortexEntity;
import com.belbevan.mia.spell.demon.BlazingWaltzChannelController;
import com.belbevan.mia.spell.fey.BreathChannelController;
import com.belbevan.mia.spell.fey.BreathSlashProjectile;
import com.belbevan.mia.spell.fey.WaterMirrorFormationController;
import com.belbevan.mia.spell.offfield.IdeaBurn;
import com.belbevan.mia.spell.spellblade.SpellbladeScarSlash;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class EntityRegistry {
    /**
     * Must stay above every field that calls register on it, since static fields start in source
     * order and a later declaration would still be null.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "mia");

    /**
     * Constructor references like SpellbladeScarSlash::new must take the arguments the entity
     * factory passes, an EntityType and a Level; a class without such a constructor will not
     * compile here. The path string and the id passed to the last builder call must stay
     * identical, or the built type's string will not match its registry name.
     */
    public static final RegistryObject<EntityType<SpellbladeScarSlash>> SPELLBLADE_SCAR_SLASH =
            ENTITY_TYPES.register("spellblade_scar_slash",
                    () -> EntityType.Builder.<SpellbladeScarSlash>m_20704_(SpellbladeScarSlash::new, MobCategory.MISC)
                            .m_20699_(0.75F, 0.5F)
                            .m_20702_(96)
                            .m_20717_(1)
                            .m_20712_(MnAIntegratedAdventures.id("spellblade_scar_slash").toString()));

    /**
     * Uses the smallest float pair, 0.1 by 0.1, the same as most of the controller entries below.
     */
    public static final RegistryObject<EntityType<ResonantHeartVFXEntity>> RESONANT_HEART_VFX =
            ENTITY_TYPES.register("resonant_heart_vfx",
                    () -> EntityType.Builder.<ResonantHeartVFXEntity>m_20704_(ResonantHeartVFXEntity::new, MobCategory.MISC)
                            .m_20699_(0.1F, 0.1F)
                            .m_20702_(96)
                            .m_20717_(1)
                            .m_20712_(MnAIntegratedAdventures.id("resonant_heart_vfx").toString()));

    /**
     * Its float pair, 0.3 by 0.3, is shared only with GREEN_FLAME_PROJECTILE.
     */
    public static final RegistryObject<EntityType<IdeaBurn>> IDEA_BURN =
            ENTITY_TYPES.register("idea_burn",
                    () -> EntityType.Builder.<IdeaBurn>m_20704_(IdeaBurn::new, MobCategory.MISC)
                            .m_20699_(0.3F, 0.3F)
                            .m_20702_(96)
                            .m_20717_(1)
                            .m_20712_(MnAIntegratedAdventures.id("idea_burn").toString()));

    /**
     * Uses 64 for the varying integer, the only entry below 96.
     */
    public static final RegistryObject<EntityType<GreenFlameProjectile>> GREEN_FLAME_PROJECTILE =
            ENTITY_TYPES.register("green_flame_projectile",
                    () -> EntityType.Builder.<GreenFlameProjectile>m_20704_(GreenFlameProjectile::new, MobCategory.MISC)
                            .m_20699_(0.3F, 0.3F)
                            .m_20702_(64)
                            .m_20717_(1)
                            .m_20712_(MnAIntegratedAdventures.id("green_flame_projectile").toString()));

    /**
     * The controllers here and below (stellar guidance, celestial axis, water mirror, blazing
     * waltz, star of Calvaria) all use 0.1 by 0.1 with 128. BREATH_CHANNEL is the exception and
     * uses 96.
     */
    public static final RegistryObject<EntityType<StellarGuidanceController>> STELLAR_GUIDANCE =
            ENTITY_TYPES.register("stellar_guidance",
                    () -> EntityType.Builder.<StellarGuidanceController>m_20704_(StellarGuidanceController::new, MobCategory.MISC)
                            .m_20699_(0.1F, 0.1F)
                            .m_20702_(128)
                            .m_20717_(1)
                            .m_20712_(MnAIntegratedAdventures.id("stellar_guidance").toString()));

    public static final RegistryObject<EntityType<CelestialAxisController>> CELESTIAL_AXIS =
            ENTITY_TYPES.register("celestial_axis",
                    () -> EntityType.Builder.<CelestialAxisController>m_20704_(CelestialAxisController::new, MobCategory.MISC)
                            .m_20699_(0.1F, 0.1F)
                            .m_20702_(128)
                            .m_20717_(1)
                            .m_20712_(MnAIntegratedAdventures.id("celestial_axis").toString()));

    public static final RegistryObject<EntityType<BreathChannelController>> BREATH_CHANNEL =
            ENTITY_TYPES.register("breath_channel",
                    () -> EntityType.Builder.<BreathChannelController>m_20704_(BreathChannelController::new, MobCategory.MISC)
                            .m_20699_(0.1F, 0.1F)
                            .m_20702_(96)
                            .m_20717_(1)
                            .m_20712_(MnAIntegratedAdventures.id("breath_channel").toString()));

    /**
     * Its float pair of 3.0 by 1.0 is the only entry whose first value is larger than its second.
     */
    public static final RegistryObject<EntityType<BreathSlashProjectile>> BREATH_SLASH =
            ENTITY_TYPES.register("breath_slash",
                    () -> EntityType.Builder.<BreathSlashProjectile>m_20704_(BreathSlashProjectile::new, MobCategory.MISC)
                            .m_20699_(3.0F, 1.0F)
                            .m_20702_(128)
                            .m_20717_(1)
                            .m_20712_(MnAIntegratedAdventures.id("breath_slash").toString()));

    public static final RegistryObject<EntityType<WaterMirrorFormationController>> WATER_MIRROR_FORMATION =
            ENTITY_TYPES.register("water_mirror_formation",
                    () -> EntityType.Builder.<WaterMirrorFormationController>m_20704_(WaterMirrorFormationController::new, MobCategory.MISC)
                            .m_20699_(0.1F, 0.1F)
                            .m_20702_(128)
                            .m_20717_(1)
                            .m_20712_(MnAIntegratedAdventures.id("water_mirror_formation").toString()));

    public static final RegistryObject<EntityType<BlazingWaltzChannelController>> BLAZING_WALTZ_CHANNEL =
            ENTITY_TYPES.register("blazing_waltz_channel",
                    () -> EntityType.Builder.<BlazingWaltzChannelController>m_20704_(BlazingWaltzChannelController::new, MobCategory.MISC)
                            .m_20699_(0.1F, 0.1F)
                            .m_20702_(128)
                            .m_20717_(1)
                            .m_20712_(MnAIntegratedAdventures.id("blazing_waltz_channel").toString()));

    /**
     * Uses the largest float pair in the registry, 6.0 by 8.0; every other entry stays at 3.0 or
     * below.
     */
    public static final RegistryObject<EntityType<BlazingFlameVortexEntity>> BLAZING_FLAME_VORTEX =
            ENTITY_TYPES.register("blazing_flame_vortex",
                    () -> EntityType.Builder.<BlazingFlameVortexEntity>m_20704_(BlazingFlameVortexEntity::new, MobCategory.MISC)
                            .m_20699_(6.0F, 8.0F)
                            .m_20702_(128)
                            .m_20717_(1)
                            .m_20712_(MnAIntegratedAdventures.id("blazing_flame_vortex").toString()));

    /**
     * Uses 1.5 by 1.2 with 96, matching neither the projectile nor the controller groups.
     */
    public static final RegistryObject<EntityType<BeastDriveMawEntity>> BEAST_DRIVE_MAW =
            ENTITY_TYPES.register("beast_drive_maw",
                    () -> EntityType.Builder.<BeastDriveMawEntity>m_20704_(BeastDriveMawEntity::new, MobCategory.MISC)
                            .m_20699_(1.5F, 1.2F)
                            .m_20702_(96)
                            .m_20717_(1)
                            .m_20712_(MnAIntegratedAdventures.id("beast_drive_maw").toString()));

    /**
     * FROZEN_ANCHOR, CALVARIA_CONTAINMENT and ACID_AREA share the 0.1 by 0.1 shape with 96, unlike
     * the 128 used by the channel controllers.
     */
    public static final RegistryObject<EntityType<FrozenAnchorEntity>> FROZEN_ANCHOR =
            ENTITY_TYPES.register("frozen_anchor",
                    () -> EntityType.Builder.<FrozenAnchorEntity>m_20704_(FrozenAnchorEntity::new, MobCategory.MISC)
                            .m_20699_(0.1F, 0.1F)
                            .m_20702_(96)
                            .m_20717_(1)
                            .m_20712_(MnAIntegratedAdventures.id("frozen_anchor").toString()));

    public static final RegistryObject<EntityType<CalvariaContainmentEntity>> CALVARIA_CONTAINMENT =
            ENTITY_TYPES.register("calvaria_containment",
                    () -> EntityType.Builder.<CalvariaContainmentEntity>m_20704_(CalvariaContainmentEntity::new, MobCategory.MISC)
                            .m_20699_(0.1F, 0.1F)
                            .m_20702_(96)
                            .m_20717_(1)
                            .m_20712_(MnAIntegratedAdventures.id("calvaria_containment").toString()));

    public static final RegistryObject<EntityType<StarOfCalvariaChannelController>> STAR_OF_CALVARIA_CHANNEL =
            ENTITY_TYPES.register("star_of_calvaria_channel",
                    () -> EntityType.Builder.<StarOfCalvariaChannelController>m_20704_(StarOfCalvariaChannelController::new, MobCategory.MISC)
                            .m_20699_(0.1F, 0.1F)
                            .m_20702_(128)
                            .m_20717_(1)
                            .m_20712_(MnAIntegratedAdventures.id("star_of_calvaria_channel").toString()));

    /**
     * Uses the same 0.1 by 0.1 shape even though it lives in the combat package alongside the
     * channel controller.
     */
    public static final RegistryObject<EntityType<AcidAreaEntity>> ACID_AREA =
            ENTITY_TYPES.register("acid_area",
                    () -> EntityType.Builder.<AcidAreaEntity>m_20704_(AcidAreaEntity::new, MobCategory.MISC)
                            .m_20699_(0.1F, 0.1F)
                            .m_20702_(96)
                            .m_20717_(1)
                            .m_20712_(MnAIntegratedAdventures.id("acid_area").toString()));

    private EntityRegistry() {
    }
}
