/*
 * Declares the mod's mob effects as deferred registrations under the "mia" namespace, grouped into
 * etchings, loaded arrows, homology markers, gemstone chain effects and others. Each field is a
 * RegistryObject whose supplier runs only when the EFFECTS register fires, so none of them holds
 * an effect before then. The six etchings map one-to-one onto affinities, and objFor and
 * forAffinity turn an affinity back into its etching entry. LOADED_ARROW_EFFECTS gathers the eight
 * arrow entries for code that handles them as a group.
 */
package com.belbevan.mia.registry;

import com.belbevan.mia.config.MIACommonConfig;
import com.belbevan.mia.effect.ArsonistsOilEffect;
import com.belbevan.mia.effect.BrittleEffect;
import com.belbevan.mia.effect.ChilledEffect;
import com.belbevan.mia.effect.EncrustedWithFrostEffect;
import com.belbevan.mia.effect.FrozenEffect;
import com.belbevan.mia.effect.NightmareEffect;
import com.belbevan.mia.effect.ShadowCurseEffect;
import com.belbevan.mia.homology.HomologyMobEffect;
import com.belbevan.mia.puzzlebox.RunicShieldEffect;
import com.belbevan.mia.spell.SteadyStridesEffect;
import com.belbevan.mia.spell.arcane_archer.ArcaneArrowMobEffect;
import com.belbevan.mia.spell.demon.TheBlackGrailEffect;
import com.belbevan.mia.spell.gemstone.GemstoneAttributeMobEffect;
import com.belbevan.mia.spell.gemstone.GemstoneStateMobEffect;
import com.belbevan.mia.spell.spellblade.etching.ApothicAttributes;
import com.belbevan.mia.spell.spellblade.etching.EtchingMobEffect;
import com.mna.api.affinity.Affinity;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Mod-local MobEffects: spellblade etchings, loaded arrows, homologies.
 */
public final class MIAEffectRegistry {
    /**
     * Must stay above every field that calls EFFECTS.register, because static fields initialise in
     * textual order. Declared any later, it would still be null when the first register call runs,
     * and class initialisation would throw. Its suppliers run only once this register is attached
     * to an event bus.
     */
    public static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS,
            "mia");

    /**
     * The class holds only static members, so it is never instantiated.
     */
    private MIAEffectRegistry() {}


    // -- Spellblade etchings -----------------------------------------------

    public static final Affinity[] ETCHING_AFFINITIES = {
            Affinity.WATER, Affinity.FIRE, Affinity.EARTH, Affinity.WIND, Affinity.ARCANE, Affinity.ENDER
    };

    /**
     * All etchings share EtchingMobEffect and differ only by the affinity passed in. Their order
     * matches ETCHING_AFFINITIES.
     */
    public static final RegistryObject<MobEffect> ETCHING_WATER = EFFECTS.register(
            "spellblade_etching_water", () -> new EtchingMobEffect(Affinity.WATER));

    public static final RegistryObject<MobEffect> ETCHING_FIRE = EFFECTS.register(
            "spellblade_etching_fire", () -> new EtchingMobEffect(Affinity.FIRE));

    public static final RegistryObject<MobEffect> ETCHING_EARTH = EFFECTS.register(
            "spellblade_etching_earth", () -> new EtchingMobEffect(Affinity.EARTH));

    /**
     * Registered under the name "air" but built from Affinity.WIND, and objFor maps WIND back to
     * this entry.
     */
    public static final RegistryObject<MobEffect> ETCHING_AIR = EFFECTS.register(
            "spellblade_etching_air", () -> new EtchingMobEffect(Affinity.WIND));

    public static final RegistryObject<MobEffect> ETCHING_ARCANE = EFFECTS.register(
            "spellblade_etching_arcane", () -> new EtchingMobEffect(Affinity.ARCANE));

    public static final RegistryObject<MobEffect> ETCHING_ENDER = EFFECTS.register(
            "spellblade_etching_ender", () -> new EtchingMobEffect(Affinity.ENDER));

    /**
     * Maps an affinity to its etching entry without resolving it, so it can be called before
     * registration. For example, WIND gives ETCHING_AIR, while any affinity other than the six
     * handled here gives null, so callers must check. A null argument throws NullPointerException
     * from the switch instead of returning null.
     */
    public static @Nullable RegistryObject<MobEffect> objFor(Affinity base) {
        return switch (base) {
            case WATER -> ETCHING_WATER;
            case FIRE -> ETCHING_FIRE;
            case EARTH -> ETCHING_EARTH;
            case WIND -> ETCHING_AIR;
            case ARCANE -> ETCHING_ARCANE;
            case ENDER -> ETCHING_ENDER;
            default -> null;
        };
    }

    /**
     * Goes through objFor and then get(), so it returns null only for unmapped affinities. For a
     * mapped affinity it needs the effects register to have fired, since get() on an unfilled
     * RegistryObject fails.
     */
    public static @Nullable MobEffect forAffinity(Affinity base) {
        RegistryObject<MobEffect> obj = objFor(base);
        return obj == null ? null : obj.get();
    }


    // -- Arcane archer loaded arrows ---------------------------------------

    public static final RegistryObject<MobEffect> LOADED_ARROW_OF_UNDEAD_SLAYING = EFFECTS.register(
            "loaded_arrow_of_undead_slaying", ArcaneArrowMobEffect::new);
    /**
     * Every loaded arrow uses the same effect class. The constructor reference makes a separate
     * instance per entry, so entries are told apart by their registered object, not by type.
     */
    public static final RegistryObject<MobEffect> LOADED_ARROW_OF_ILLAGER_SLAYING = EFFECTS.register(
            "loaded_arrow_of_illager_slaying", ArcaneArrowMobEffect::new);
    public static final RegistryObject<MobEffect> LOADED_ARROW_OF_WATER_SENSITIVE_SLAYING = EFFECTS.register(
            "loaded_arrow_of_water_sensitive_slaying", ArcaneArrowMobEffect::new);
    public static final RegistryObject<MobEffect> LOADED_ARROW_OF_AQUATIC_SLAYING = EFFECTS.register(
            "loaded_arrow_of_aquatic_slaying", ArcaneArrowMobEffect::new);
    public static final RegistryObject<MobEffect> LOADED_ARROW_OF_ARTHROPOD_SLAYING = EFFECTS.register(
            "loaded_arrow_of_arthropod_slaying", ArcaneArrowMobEffect::new);
    public static final RegistryObject<MobEffect> LOADED_ARROW_OF_FOCUSED_SHOT = EFFECTS.register(
            "loaded_arrow_of_focused_shot", ArcaneArrowMobEffect::new);
    public static final RegistryObject<MobEffect> LOADED_ARROW_OF_MANY_TARGETS = EFFECTS.register(
            "loaded_arrow_of_many_targets", ArcaneArrowMobEffect::new);
    public static final RegistryObject<MobEffect> LOADED_ARCANE_ARROW = EFFECTS.register(
            "loaded_arcane_arrow", ArcaneArrowMobEffect::new);

    /**
     * Must stay below the eight arrow fields, because List.of throws on null elements; above them,
     * class initialisation would fail. It holds the RegistryObjects rather than the effects, so
     * building it needs no registration. The list is immutable.
     */
    public static final List<RegistryObject<MobEffect>> LOADED_ARROW_EFFECTS = List.of(
            LOADED_ARROW_OF_UNDEAD_SLAYING,
            LOADED_ARROW_OF_ILLAGER_SLAYING,
            LOADED_ARROW_OF_WATER_SENSITIVE_SLAYING,
            LOADED_ARROW_OF_AQUATIC_SLAYING,
            LOADED_ARROW_OF_ARTHROPOD_SLAYING,
            LOADED_ARROW_OF_FOCUSED_SHOT,
            LOADED_ARROW_OF_MANY_TARGETS,
            LOADED_ARCANE_ARROW);


    // -- Homology markers --------------------------------------------------

    public static final RegistryObject<MobEffect> TUNED_SORCERERS_HOMOLOGY = EFFECTS.register(
            "tuned_sorcerers_homology", HomologyMobEffect::new);
    /**
     * Both homology entries share HomologyMobEffect, and no constructor arguments set them apart.
     */
    public static final RegistryObject<MobEffect> TUNED_WARLOCKS_HOMOLOGY = EFFECTS.register(
            "tuned_warlocks_homology", HomologyMobEffect::new);


    // -- Gemstone chain effects --------------------------------------------

    public static final RegistryObject<MobEffect> BUSTER_CHAIN_CRIT_DAMAGE_UP = EFFECTS.register(
            "buster_chain_crit_damage_up", () -> new GemstoneAttributeMobEffect(
                    0xD4290D, Objects.requireNonNull(ApothicAttributes.critDamage()),
                    "7087fa0e-606a-46bf-9de0-f3f939915140",
                    amp -> MIACommonConfig.GEMSTONE_BUSTER[amp].get()));
    /**
     * State-type gemstone effects take a single number and have no attribute or config lookup.
     */
    public static final RegistryObject<MobEffect> ARTS_CHAIN_ANTI_PURGE_DEFENSE = EFFECTS.register(
            "arts_chain_anti_purge_defense", () -> new GemstoneStateMobEffect(0x1D72D4));
    /**
     * Attribute-type gemstone effects take a number, an attribute, a UUID string and a function
     * from amplifier to value. Here amplifier amp reads GEMSTONE_QUICK[amp], so amplifier 1 reads
     * the second config entry, and an amplifier past the array's end throws. requireNonNull makes
     * a missing attribute fail when the supplier runs during registration, not later on use.
     */
    public static final RegistryObject<MobEffect> QUICK_CHAIN_CRIT_CHANCE_UP = EFFECTS.register(
            "quick_chain_crit_chance_up", () -> new GemstoneAttributeMobEffect(
                    0x35C519, Objects.requireNonNull(ApothicAttributes.critChance()),
                    "44d9639a-703a-489e-a326-0eaa4411cdcc",
                    amp -> MIACommonConfig.GEMSTONE_QUICK[amp].get()));
    public static final RegistryObject<MobEffect> EXTRA_ATTACK = EFFECTS.register(
            "extra_attack", () -> new GemstoneStateMobEffect(0xAB5CFF));
    public static final RegistryObject<MobEffect> BUFF_REMOVAL_RESISTANCE_UP = EFFECTS.register(
            "buff_removal_resistance_up", () -> new GemstoneStateMobEffect(0xf3d9b3));


    // -- Other mod effects -------------------------------------------------

    public static final RegistryObject<MobEffect> RUNIC_SHIELD = EFFECTS.register(
            "runic_shield", RunicShieldEffect::new);
    /**
     * Each remaining effect is built by a no-argument constructor, registered in the same way as
     * the entries above.
     */
    public static final RegistryObject<MobEffect> STEADY_STRIDES = EFFECTS.register(
            "steady_strides", SteadyStridesEffect::new);
    public static final RegistryObject<MobEffect> THE_BLACK_GRAIL = EFFECTS.register(
            "the_black_grail", TheBlackGrailEffect::new);
    public static final RegistryObject<MobEffect> CHILLED = EFFECTS.register(
            "chilled", ChilledEffect::new);
    public static final RegistryObject<MobEffect> FROZEN = EFFECTS.register(
            "frozen", FrozenEffect::new);
    public static final RegistryObject<MobEffect> BRITTLE = EFFECTS.register(
            "brittle", BrittleEffect::new);
    public static final RegistryObject<MobEffect> ENCRUSTED_WITH_FROST = EFFECTS.register(
            "encrusted_with_frost", EncrustedWithFrostEffect::new);
    public static final RegistryObject<MobEffect> NIGHTMARE = EFFECTS.register(
            "nightmare", NightmareEffect::new);
    public static final RegistryObject<MobEffect> SHADOW_CURSE = EFFECTS.register(
            "shadow_curse", ShadowCurseEffect::new);
    /**
     * MIAPotionRegistry builds its Arsonist's Oil potion from this entry, so renaming or removing
     * it breaks that potion's supplier.
     */
    public static final RegistryObject<MobEffect> ARSONISTS_OIL = EFFECTS.register(
            "arsonists_oil", ArsonistsOilEffect::new);
}
