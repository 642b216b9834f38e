/*
 * Declares the tunable numbers and switches for the mod's soul stones, spells, construct
 * enhancements, gem chains, puzzle-box relics, compatibility bonuses, a weapon and flesh upgrades
 * as Forge config values, all built once in a static initializer. The initializer walks a single
 * ForgeConfigSpec.Builder, pushing and popping named sections so that each key lands under a
 * dotted path. It stores each returned handle in a public static final field and then builds SPEC
 * from the finished tree. Other code reads values through each handle's get(), and
 * gemstoneExtraMultiplier is the one helper, mapping a chain level onto the three-slot
 * extra-attack array.
 */
package com.belbevan.mia.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Holds only static handles; final and the private constructor keep it from being subclassed or
 * instantiated.
 */
public final class MIACommonConfig {
    /**
     * Built last in the static block from the same builder that produced every handle below, so it
     * covers all of them. Forge only supplies a handle's value once this spec has been registered
     * and loaded, so values must not be read before that.
     */
    public static final ForgeConfigSpec SPEC;

    /**
     * Each handle is assigned exactly once in the static block. Because the fields are static
     * final, Java rejects the class if a newly declared field is not assigned there. The sections
     * open at the moment of definition fix the key path, for example
     * soul_stones.scepter.intervalSeconds.
     */
    public static final ForgeConfigSpec.DoubleValue SCEPTER_INTERVAL_SECONDS;
    public static final ForgeConfigSpec.DoubleValue SCEPTER_RANGE_BLOCKS;
    public static final ForgeConfigSpec.DoubleValue CORRUPTION_INTERVAL_SECONDS;
    public static final ForgeConfigSpec.DoubleValue CORRUPTION_RANGE_BLOCKS;
    public static final ForgeConfigSpec.IntValue CORRUPTION_MAX_EFFECT_LEVEL;
    public static final ForgeConfigSpec.IntValue BUFF_REFRESH_TICKS;
    public static final ForgeConfigSpec.IntValue BUFF_EFFECT_DURATION_TICKS;
    public static final ForgeConfigSpec.BooleanValue CAST_POTION_ALLOW_GAS_BREWS;
    public static final ForgeConfigSpec.IntValue CAST_POTION_MAX_GAS_RADIUS;
    public static final ForgeConfigSpec.IntValue CAST_POTION_MAX_ENTITIES_PER_CAST;
    /**
     * Holds raw strings of the form id=level. The declared type accepts any String, and splitting
     * and number parsing happen wherever the list is read, not here.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> CAST_POTION_EFFECT_LEVEL_CAPS;
    public static final ForgeConfigSpec.IntValue CONSTRUCT_SALVO_INTERVAL_TICKS;
    public static final ForgeConfigSpec.IntValue ARCANE_BOMBARDMENT_MINIMUM_COOLDOWN_TICKS;
    public static final ForgeConfigSpec.DoubleValue ARCANE_BOMBARDMENT_ADDITIONAL_COOLDOWN_FACTOR;
    public static final ForgeConfigSpec.IntValue POTION_SPRAYING_BASE_COOLDOWN_TICKS;
    public static final ForgeConfigSpec.IntValue POTION_SPRAYING_COOLDOWN_PER_APPLICATION_TICKS;
    public static final ForgeConfigSpec.DoubleValue POTION_SPRAYING_DURATION_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue POTION_SPRAYING_PERSISTENT_AREA_LIFETIME_MULTIPLIER;
    public static final ForgeConfigSpec.IntValue POTION_SPRAYING_MAX_PERSISTENT_AREAS_PER_SALVO;
    public static final ForgeConfigSpec.IntValue RUNIC_AEGIS_REFRESH_INTERVAL_TICKS;
    public static final ForgeConfigSpec.IntValue RUNIC_AEGIS_EFFECT_DURATION_TICKS;
    public static final ForgeConfigSpec.IntValue MANUAL_AUTOMATION_MAX_AREA_VOLUME;
    public static final ForgeConfigSpec.IntValue STELLAR_GUIDANCE_MAX_ACTIVE_RAYS;
    public static final ForgeConfigSpec.IntValue WATER_MIRROR_TARGET_SAFETY_CAP;
    public static final ForgeConfigSpec.IntValue COURT_ACTIVE_CELL_HARD_CAP;
    public static final ForgeConfigSpec.IntValue BLAZING_WALTZ_VORTEX_LIFETIME_TICKS;
    public static final ForgeConfigSpec.IntValue BLAZING_WALTZ_ACTIVE_CAP_PER_CASTER;
    public static final ForgeConfigSpec.DoubleValue BEAST_DRIVE_TAIL_GUARD_RATIO;
    public static final ForgeConfigSpec.DoubleValue MELEE_VULNERABILITY_PER_FROST_STACK;

    /**
     * Four parallel three-slot arrays, one slot per chain level, where index 0 holds level 1 and
     * index 2 holds level 3. The loop in the static block fills all four in one pass, so changing
     * the length here must be matched in the loop bound and in the four default arrays.
     */
    public static final ForgeConfigSpec.DoubleValue[] GEMSTONE_BUSTER = new ForgeConfigSpec.DoubleValue[3];
    public static final ForgeConfigSpec.IntValue[] GEMSTONE_ARTS = new ForgeConfigSpec.IntValue[3];
    public static final ForgeConfigSpec.DoubleValue[] GEMSTONE_QUICK = new ForgeConfigSpec.DoubleValue[3];
    public static final ForgeConfigSpec.DoubleValue[] GEMSTONE_EXTRA = new ForgeConfigSpec.DoubleValue[3];
    public static final ForgeConfigSpec.IntValue GEMSTONE_CHAIN_DURATION_TICKS;
    public static final ForgeConfigSpec.IntValue GEMSTONE_ANTI_PURGE_DELAY_TICKS;

    /**
     * Compatibility scalars that turn another mod's effect levels into mna_attributes modifiers;
     * each value is the bonus for one displayed effect level.
     */
    public static final ForgeConfigSpec.DoubleValue MALUM_GLUTTONY_SPELL_DAMAGE_MULTIPLIER_PER_LEVEL;
    public static final ForgeConfigSpec.DoubleValue MALUM_ECHOING_ARCANA_CAST_SPEED_PER_LEVEL;

    public static final ForgeConfigSpec.DoubleValue DAWNMAKER_EIDOLON_I_CRIT_DAMAGE;
    public static final ForgeConfigSpec.DoubleValue DAWNMAKER_EIDOLON_II_MAX_HEALTH;
    public static final ForgeConfigSpec.DoubleValue DAWNMAKER_EIDOLON_II_ATTACK_DAMAGE;
    public static final ForgeConfigSpec.DoubleValue DAWNMAKER_EIDOLON_III_EIDOLON_I_ENHANCEMENT;
    public static final ForgeConfigSpec.DoubleValue DAWNMAKER_EIDOLON_IV_DAMAGE_REDUCTION;
    public static final ForgeConfigSpec.DoubleValue DAWNMAKER_EIDOLON_V_EIDOLON_II_ENHANCEMENT;
    public static final ForgeConfigSpec.DoubleValue DAWNMAKER_EIDOLON_VI_TRUE_DAMAGE_RATIO;

    /**
     * Flesh-upgrade settings are grouped per part. Each BooleanValue is the switch for the numeric
     * values declared after it in the same group.
     */
    public static final ForgeConfigSpec.BooleanValue FLESH_ARCANE_BRAIN_ENABLE_COOLDOWN_REDUCTION;
    public static final ForgeConfigSpec.DoubleValue FLESH_ARCANE_BRAIN_COOLDOWN_REDUCTION_PER_MASTERED_PART;
    public static final ForgeConfigSpec.DoubleValue FLESH_ARCANE_BRAIN_MAX_COOLDOWN_REDUCTION;
    public static final ForgeConfigSpec.BooleanValue FLESH_ARCANE_BRAIN_ENABLE_ROTE_PROGRESSION_SPEEDUP;
    public static final ForgeConfigSpec.DoubleValue FLESH_ARCANE_BRAIN_ROTE_PROGRESSION_SPEED;
    public static final ForgeConfigSpec.BooleanValue FLESH_FAERY_EYE_ENABLE_ARROW_SPEED_BONUS;
    public static final ForgeConfigSpec.DoubleValue FLESH_FAERY_EYE_ARROW_SPEED_BONUS;
    public static final ForgeConfigSpec.BooleanValue FLESH_FAERY_EYE_ENABLE_MANA_REFUND;
    public static final ForgeConfigSpec.DoubleValue FLESH_FAERY_EYE_MANA_REFUND_PER_GENERATION_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue FLESH_FAERY_EYE_MAX_MANA_REFUND;
    public static final ForgeConfigSpec.BooleanValue FLESH_LICH_MARROW_ENABLE_NEGATIVE_EFFECT_SPELL_DAMAGE_BONUS;
    public static final ForgeConfigSpec.DoubleValue FLESH_LICH_MARROW_SPELL_DAMAGE_PER_NEGATIVE_EFFECT_LEVEL;
    public static final ForgeConfigSpec.BooleanValue FLESH_LICH_MARROW_ENABLE_PERMANENT_SPELL_DAMAGE_BONUS;
    public static final ForgeConfigSpec.DoubleValue FLESH_LICH_MARROW_FLAT_SPELL_DAMAGE_PER_STACK;
    public static final ForgeConfigSpec.DoubleValue FLESH_LICH_MARROW_SPELL_DAMAGE_MULTIPLIER_PER_STACK;
    public static final ForgeConfigSpec.IntValue FLESH_LICH_MARROW_NON_UNDEAD_TYPES_PER_STACK;
    public static final ForgeConfigSpec.BooleanValue FLESH_PURGATORIAL_BLOOD_ENABLE_MANA_REGEN;
    public static final ForgeConfigSpec.BooleanValue FLESH_PURGATORIAL_BLOOD_ENABLE_SOUL_REGEN;
    public static final ForgeConfigSpec.DoubleValue FLESH_PURGATORIAL_BLOOD_MANA_REGEN;
    public static final ForgeConfigSpec.BooleanValue FLESH_PURGATORIAL_BLOOD_ENABLE_PURGATORIAL_DAMAGE;
    public static final ForgeConfigSpec.DoubleValue FLESH_PURGATORIAL_BLOOD_PURGATORIAL_DAMAGE_RATIO;

    /**
     * PUZZLE_BOX_ENABLED is the section's master switch. Most of the relic values after it are
     * defined without .comment(), so the generated file shows only their key and range.
     */
    public static final ForgeConfigSpec.BooleanValue PUZZLE_BOX_ENABLED;
    public static final ForgeConfigSpec.DoubleValue PUZZLE_BOX_WEATHER_DAMAGE_RATIO;
    public static final ForgeConfigSpec.DoubleValue PUZZLE_BOX_WEATHER_DURATION_DRAIN;
    public static final ForgeConfigSpec.DoubleValue PUZZLE_BOX_BATTLE_MAGE_REVERSE_RATIO;
    public static final ForgeConfigSpec.DoubleValue PUZZLE_BOX_HOMESTEAD_CHARGE_RADIUS;
    public static final ForgeConfigSpec.DoubleValue PUZZLE_BOX_HOMESTEAD_TELEPORT_RADIUS;
    public static final ForgeConfigSpec.IntValue PUZZLE_BOX_HOMESTEAD_INVULNERABILITY_TICKS;
    public static final ForgeConfigSpec.DoubleValue PUZZLE_BOX_RUNIC_ECHO_DAMAGE_RATIO;
    public static final ForgeConfigSpec.DoubleValue PUZZLE_BOX_ASTRO_SPELL_DAMAGE;
    public static final ForgeConfigSpec.IntValue PUZZLE_BOX_ASTRO_IFRAME_REDUCTION;
    public static final ForgeConfigSpec.DoubleValue PUZZLE_BOX_TAILWIND_DISTANCE;
    public static final ForgeConfigSpec.DoubleValue PUZZLE_BOX_TAILWIND_DAMAGE_PER_STACK;
    public static final ForgeConfigSpec.DoubleValue PUZZLE_BOX_BOUND_SPELL_DAMAGE_PER_LEVEL;
    public static final ForgeConfigSpec.DoubleValue PUZZLE_BOX_PURGATORIAL_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue PUZZLE_BOX_GREEN_FLAME_DAMAGE_RATIO;
    public static final ForgeConfigSpec.IntValue PUZZLE_BOX_GREEN_FLAME_COOLDOWN_TICKS;
    public static final ForgeConfigSpec.DoubleValue PUZZLE_BOX_GREEN_FLAME_TARGET_RADIUS;

    /**
     * Never called; it exists only to block instantiation.
     */
    private MIACommonConfig() {
    }

    static {
        // One builder is shared by every define call, and its current section is the stack of
        // pushed names. Each push must be matched by a pop before the next sibling section opens,
        // or later keys nest under the wrong parent.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        // Top-level section holding scepter, corruption and buffs. It is closed by the second of
        // the two consecutive pops after the buffs group.
        builder.push("soul_stones");

        builder.push("scepter");
        // The lower bound 1.0 keeps pulses at least one second apart. The upper bound is
        // Integer.MAX_VALUE widened to double.
        SCEPTER_INTERVAL_SECONDS = builder
                .comment("Interval in seconds between Scepter Soul Stone area effect pulses.",
                        "Acceptable range: 1.0 to Integer.MAX_VALUE.")
                .defineInRange("intervalSeconds", 3.0D, 1.0D, Integer.MAX_VALUE);
        // The value is a displayed square width, not a radius. Under the formula in the
        // description, the default 9.0 gives (9.0 + 1.0) / 2.0 = 5.0, and the minimum 0.0 gives
        // 0.5.
        SCEPTER_RANGE_BLOCKS = builder
                .comment("Displayed square area width in blocks, Mine Fargo-style.",
                        "For example, 9.0 means a displayed 9x9 area. The implementation converts it to scan radius as (rangeBlocks + 1.0) / 2.0.",
                        "Acceptable range: 0.0 to Integer.MAX_VALUE.")
                .defineInRange("rangeBlocks", 9.0D, 0.0D, Integer.MAX_VALUE);
        builder.pop();

        builder.push("corruption");
        // Reuses the scepter's key names under soul_stones.corruption, so identical names do not
        // collide; only the defaults differ.
        CORRUPTION_INTERVAL_SECONDS = builder
                .comment("Interval in seconds between Corruption Soul Stone area effect pulses.",
                        "Acceptable range: 1.0 to Integer.MAX_VALUE.")
                .defineInRange("intervalSeconds", 2.0D, 1.0D, Integer.MAX_VALUE);
        CORRUPTION_RANGE_BLOCKS = builder
                .comment("Displayed square area width in blocks, Mine Fargo-style.",
                        "For example, 9.0 means a displayed 9x9 area. The implementation converts it to scan radius as (rangeBlocks + 1.0) / 2.0.",
                        "Acceptable range: 0.0 to Integer.MAX_VALUE.")
                .defineInRange("rangeBlocks", 9.0D, 0.0D, Integer.MAX_VALUE);
        // Stored as a displayed level from 1 to 10. The amplifier is one less, so the allowed
        // range covers amplifiers 0 through 9.
        CORRUPTION_MAX_EFFECT_LEVEL = builder
                .comment("Maximum displayed effect level that Corruption Soul Stone can stack to.",
                        "For example, 5 means amplifier cap 4.",
                        "Acceptable range: 1 to 10.")
                .defineInRange("maxEffectLevel", 5, 1, 10);
        builder.pop();

        builder.push("buffs");
        // The refresh period and the effect duration are separate keys, and nothing in the spec
        // ties one to the other. With the defaults of 20 and 300, each applied duration exceeds
        // the refresh period by 280 ticks.
        BUFF_REFRESH_TICKS = builder
                .comment("How often wearer-buff soul stones refresh persistent effects.",
                        "Mine Fargo-style default: 20 ticks.",
                        "Acceptable range: 1 to Integer.MAX_VALUE.")
                .defineInRange("refreshTicks", 20, 1, Integer.MAX_VALUE);
        BUFF_EFFECT_DURATION_TICKS = builder
                .comment("Duration in ticks applied by wearer-buff soul stones on each refresh.",
                        "Mine Fargo-style default: 300 ticks.",
                        "Acceptable range: 1 to Integer.MAX_VALUE.")
                .defineInRange("effectDurationTicks", 300, 1, Integer.MAX_VALUE);
        builder.pop();
        builder.pop();

        // The spells section stays open through stellar_guidance, fey_shapes, demon_shapes,
        // undead_shapes, cast_potion, construct_enhancements, manual_automation and
        // mana_burst_gems. It closes at the pop right after the gem section.
        builder.push("spells");
        builder.push("stellar_guidance");
        // Bounded 1 to 256, so the cap can never be configured to zero rays.
        STELLAR_GUIDANCE_MAX_ACTIVE_RAYS = builder
                .comment("Hard cap on persistent Stellar Guidance rays after all spell adjustments.",
                        "This protects clients and servers from unusually large adjusted Radius values.")
                .defineInRange("maxActiveRays", 64, 1, 256);
        builder.pop();
        builder.push("fey_shapes");
        // Both caps have a floor of 1, so neither can be set to zero. Their ceilings are 1024 and
        // 4096.
        WATER_MIRROR_TARGET_SAFETY_CAP = builder
                .comment("Maximum targets selected by one Water Mirror pulse.")
                .defineInRange("waterTargetSafetyCap", 128, 1, 1024);
        COURT_ACTIVE_CELL_HARD_CAP = builder
                .comment("Maximum active spectral plant cells owned by one Court of Bliss.")
                .defineInRange("courtActiveCellHardCap", 512, 1, 4096);
        builder.pop();
        builder.push("demon_shapes");
        // The default 1200 ticks is 60 seconds at the standard 20 ticks per second.
        BLAZING_WALTZ_VORTEX_LIFETIME_TICKS = builder
                .comment("Lifetime of each independent Blazing Waltz flame vortex in ticks.")
                .defineInRange("blazingWaltzVortexLifetimeTicks", 1200, 1, Integer.MAX_VALUE);
        BLAZING_WALTZ_ACTIVE_CAP_PER_CASTER = builder
                .comment("Maximum number of active Blazing Waltz flame vortices owned by one caster.")
                .defineInRange("blazingWaltzActiveCapPerCaster", 12, 1, 256);
        // Example: a caster with 20 maximum health and the default 0.2 gets a tail that stores 4.
        // The description says a changed ratio only affects tails created afterwards.
        BEAST_DRIVE_TAIL_GUARD_RATIO = builder
                .comment("Fraction of the caster's maximum health stored by each newly created Beast Drive tail.",
                        "Existing tails keep the capacity they had when they were created.",
                        "Acceptable range: 0.0 to 1.0.")
                .defineInRange("beastDriveTailGuardRatio", 0.2D, 0.0D, 1.0D);
        builder.pop();
        builder.push("undead_shapes");
        // With the default 0.1 and the six-stack cap from the description, extra melee damage
        // reaches at most 6 × 0.1 = 0.6. At the 1.0 ceiling it reaches 6.0.
        MELEE_VULNERABILITY_PER_FROST_STACK = builder
                .comment("Extra melee damage per Distant Sea of Frost stack on the target, counted after the hit and capped at 6 stacks.",
                        "Acceptable range: 0.0 to 1.0.")
                .defineInRange("meleeVulnerabilityPerFrostStack", 0.1D, 0.0D, 1.0D);
        builder.pop();


        builder.push("cast_potion");
        CAST_POTION_ALLOW_GAS_BREWS = builder
                .comment("Whether the cast_potion spell component may create Goety gas brew clouds.",
                        "Disable this if persistent gas clouds are too disruptive on your server.")
                .define("allowGasBrews", true);
        // Worked bound from the formula 3 * (AreaOfEffect + 1). The default 24 allows AreaOfEffect
        // up to 7 (3 * 8 = 24), and the minimum 3 allows only 0. A value that is not a multiple of
        // 3, such as 25, allows the same AreaOfEffect as the multiple below it, because 3 * 9 = 27
        // would exceed it.
        CAST_POTION_MAX_GAS_RADIUS = builder
                .comment("Cap applied to the effective Goety BrewGas spread area created by cast_potion.",
                        "Goety derives gas spread as 3 * (AreaOfEffect + 1); the stored AreaOfEffect is clamped so the spread never exceeds this value.",
                        "Acceptable range: 3 to 64.")
                .defineInRange("maxGasRadius", 24, 3, 64);
        // One shared budget across the three cloud kinds listed, not one budget per kind. The
        // default 8 is the total for a single cast.
        CAST_POTION_MAX_ENTITIES_PER_CAST = builder
                .comment("Maximum number of persistent effect entities a single cast_potion cast may spawn.",
                        "Covers vanilla lingering potion clouds, Goety lingering brew clouds, and Goety gas brews.",
                        "Acceptable range: 1 to 64.")
                .defineInRange("maxPotionReagentEntitiesPerCast", 8, 1, 64);
        // The validator only checks that each element is a String. Malformed entries, such as one
        // missing '=' or with a non-numeric level, therefore pass here and must be handled by
        // whatever parses the list. A listed level is a displayed level, so a cap of 5 means
        // amplifier 4.
        CAST_POTION_EFFECT_LEVEL_CAPS = builder
                .comment("Per-effect maximum levels honoured when cast_potion applies an effect.",
                        "Format: \"<effect_id>=<max_level>\", where max_level is the displayed level (1 = I, 5 = V).",
                        "Some mods index fixed-size tables by effect level and misbehave above their last entry.",
                        "MagiChem's faction effects, for example, clamp with Math.min(amplifier, length) instead of",
                        "length - 1, so level VI throws and cancels the whole hit - hence the defaults below.",
                        "Accepted id forms:",
                        "  - a vanilla/mod effect registry id, e.g. \"magichem:brutality\"",
                        "  - an effect description id, e.g. \"effect.magichem.brutality\"",
                        "  - a Goety brew effect id, which is description-style, e.g. \"effect.goety.rallying\"",
                        "Goety brews that carry a normal mob effect use that effect's description id.",
                        "Effects not listed here fall back to the component's global safety cap (level 20).")
                .defineList("effectLevelCaps",
                        List.of(
                                "magichem:brutality=5",
                                "magichem:malice=5",
                                "magichem:evanescence=5",
                                "magichem:equanimity=5",
                                "enigmaticaddons:pure_resistance=4"
                        ),
                        entry -> entry instanceof String);
        builder.pop();

        builder.push("construct_enhancements");
        // Shared by both salvo enhancements, so it sits directly in construct_enhancements rather
        // than in either subsection. The default 10 allows two actions per second at 20 ticks per
        // second.
        CONSTRUCT_SALVO_INTERVAL_TICKS = builder
                .comment("Gap between successful actions in an Arcane Bombardment or Potion Spraying salvo.")
                .defineInRange("salvoIntervalTicks", 10, 1, Integer.MAX_VALUE);
        builder.push("arcane_bombardment");
        // The floor is 0, so this value can be set to impose no minimum at all.
        ARCANE_BOMBARDMENT_MINIMUM_COOLDOWN_TICKS = builder
                .defineInRange("minimumCooldownTicks", 40, 0, Integer.MAX_VALUE);
        // Read by its description with spell cooldowns of 100, 60 and 40 ticks and the default
        // 0.25, the two smaller cooldowns contribute 0.25 × (60 + 40) = 25 ticks to the salvo
        // cooldown.
        ARCANE_BOMBARDMENT_ADDITIONAL_COOLDOWN_FACTOR = builder
                .comment("Fraction of every successful spell cooldown except the largest added to a salvo cooldown.")
                .defineInRange("additionalCooldownFactor", 0.25D, 0.0D, Double.MAX_VALUE);
        builder.pop();
        builder.push("potion_spraying");
        POTION_SPRAYING_BASE_COOLDOWN_TICKS = builder
                .defineInRange("baseCooldownTicks", 100, 0, Integer.MAX_VALUE);
        POTION_SPRAYING_COOLDOWN_PER_APPLICATION_TICKS = builder
                .defineInRange("cooldownPerApplicationTicks", 60, 0, Integer.MAX_VALUE);
        // Both Potion Spraying multipliers default to 0.5 and accept 0.0. Their only ceiling is
        // Double.MAX_VALUE.
        POTION_SPRAYING_DURATION_MULTIPLIER = builder
                .defineInRange("durationMultiplier", 0.5D, 0.0D, Double.MAX_VALUE);
        POTION_SPRAYING_PERSISTENT_AREA_LIFETIME_MULTIPLIER = builder
                .defineInRange("persistentAreaLifetimeMultiplier", 0.5D, 0.0D, Double.MAX_VALUE);
        // Unlike most counts here, the floor is 0, so persistent payloads can be turned off for
        // salvos entirely. The ceiling is 64.
        POTION_SPRAYING_MAX_PERSISTENT_AREAS_PER_SALVO = builder
                .comment("Maximum lingering-cloud or gas payloads created by one Potion Spraying salvo.")
                .defineInRange("maxPersistentAreasPerSalvo", 5, 0, 64);
        builder.pop();
        builder.push("runic_aegis");
        // Refresh interval and effect duration are independent keys, and the spec does not require
        // the duration to exceed the interval. The defaults are 40 and 600.
        RUNIC_AEGIS_REFRESH_INTERVAL_TICKS = builder
                .defineInRange("refreshIntervalTicks", 40, 1, Integer.MAX_VALUE);
        RUNIC_AEGIS_EFFECT_DURATION_TICKS = builder
                .defineInRange("effectDurationTicks", 600, 1, Integer.MAX_VALUE);
        builder.pop();
        builder.pop();

        builder.push("manual_automation");
        // The default 32768 equals a 32 × 32 × 32 cube, and the ceiling 1048576 is 2^20.
        MANUAL_AUTOMATION_MAX_AREA_VOLUME = builder
                .comment("Maximum number of blocks Manual Automation may scan inside a Rune of Marking Pair area.",
                        "Oversized areas reject the cast before mana is spent.",
                        "Acceptable range: 1 to 1048576.")
                .defineInRange("maxMarkingAreaVolume", 32768, 1, 1048576);
        builder.pop();


        builder.push("mana_burst_gems");
        // Defaults are indexed by chain level minus one, matching the target arrays. Each must
        // keep at least three entries, or the loop throws ArrayIndexOutOfBoundsException during
        // class initialization, which surfaces as ExceptionInInitializerError.
        double[] busterDefaults = {0.2D, 0.6D, 1.2D};
        int[] artsDefaults = {1, 4, 10};
        double[] quickDefaults = {0.1D, 0.4D, 1.0D};
        double[] extraDefaults = {1.0D, 1.4D, 2.0D};
        // Key names use level = i + 1, so the file shows busterChain1 to busterChain3 even though
        // the arrays are zero-based. All four keys for a level are defined in the same iteration.
        for (int i = 0; i < 3; i++) {
            int level = i + 1;
            GEMSTONE_BUSTER[i] = builder
                    .comment("ADDITION critical-damage bonus at Buster Chain " + level + ".")
                    .defineInRange("busterChain" + level, busterDefaults[i], 0.0D, Double.MAX_VALUE);
            // Arts values are ints with a floor of 1, so no chain level can be configured below
            // one stack.
            GEMSTONE_ARTS[i] = builder
                    .comment("Anti-Purge Defense stacks at Arts Chain " + level + ".")
                    .defineInRange("artsChain" + level, artsDefaults[i], 1, Integer.MAX_VALUE);
            GEMSTONE_QUICK[i] = builder
                    .comment("ADDITION critical-chance bonus at Quick Chain " + level + ".")
                    .defineInRange("quickChain" + level, quickDefaults[i], 0.0D, Double.MAX_VALUE);
            GEMSTONE_EXTRA[i] = builder
                    .comment("Extra Attack damage multiplier at chain level " + level + ".")
                    .defineInRange("extraAttack" + level, extraDefaults[i], 0.0D, Double.MAX_VALUE);
        }
        // The default 3600 ticks is three minutes at 20 ticks per second.
        GEMSTONE_CHAIN_DURATION_TICKS = builder
                .comment("Duration of gemstone chain effects in ticks.")
                .defineInRange("chainDurationTicks", 3600, 1, Integer.MAX_VALUE);
        // By the description, one stack covers the whole window: with the default 60 ticks, any
        // number of hits within those three seconds spend a single stack.
        GEMSTONE_ANTI_PURGE_DELAY_TICKS = builder
                .comment("Delay before one Anti-Purge Defense stack is spent. All hits in the window are cancelled without reserving more stacks.")
                .defineInRange("antiPurgeDelayTicks", 60, 1, Integer.MAX_VALUE);
        builder.pop();
        builder.pop();
        builder.push("fractalline_puzzle_box");
        PUZZLE_BOX_ENABLED = builder
                .comment("Whether the Fractalline Puzzle Box progression and rediscovered relic powers are enabled.")
                .define("enabled", true);
        builder.push("weather_fairy_staff");
        PUZZLE_BOX_WEATHER_DAMAGE_RATIO = builder
                .defineInRange("damageRatio", 0.10D, 0.0D, Double.MAX_VALUE);
        // Unlike the damage ratio, the drain is held between 0.0 and 1.0.
        PUZZLE_BOX_WEATHER_DURATION_DRAIN = builder
                .defineInRange("weatherDurationDrain", 0.05D, 0.0D, 1.0D);
        builder.pop();
        builder.push("battle_mage_ring");
        PUZZLE_BOX_BATTLE_MAGE_REVERSE_RATIO = builder
                .defineInRange("reverseConversionRatio", 0.50D, 0.0D, Double.MAX_VALUE);
        builder.pop();
        builder.push("key_of_homestead");
        PUZZLE_BOX_HOMESTEAD_CHARGE_RADIUS = builder
                .defineInRange("chargeRadius", 16.0D, 0.0D, Double.MAX_VALUE);
        // The teleport radius is bounded 1.0 to 128.0, while the charge radius has only a 0.0
        // floor.
        PUZZLE_BOX_HOMESTEAD_TELEPORT_RADIUS = builder
                .defineInRange("teleportRadius", 16.0D, 1.0D, 128.0D);
        PUZZLE_BOX_HOMESTEAD_INVULNERABILITY_TICKS = builder
                .defineInRange("invulnerabilityTicks", 50, 0, Integer.MAX_VALUE);
        builder.pop();
        builder.push("runic_malus");
        PUZZLE_BOX_RUNIC_ECHO_DAMAGE_RATIO = builder
                .defineInRange("echoDamageRatio", 0.05D, 0.0D, Double.MAX_VALUE);
        builder.pop();
        builder.push("astro_blade");
        PUZZLE_BOX_ASTRO_SPELL_DAMAGE = builder
                .defineInRange("spellDamageMultiplier", 0.15D, 0.0D, Double.MAX_VALUE);
        PUZZLE_BOX_ASTRO_IFRAME_REDUCTION = builder
                .defineInRange("invulnerabilityReductionTicks", 3, 0, Integer.MAX_VALUE);
        builder.pop();
        builder.push("crystallized_wind");
        // The floor of 0.01 rather than 0.0 keeps this value strictly positive.
        PUZZLE_BOX_TAILWIND_DISTANCE = builder
                .defineInRange("distancePerStack", 10.0D, 0.01D, Double.MAX_VALUE);
        PUZZLE_BOX_TAILWIND_DAMAGE_PER_STACK = builder
                .defineInRange("damagePerStack", 0.60D, 0.0D, Double.MAX_VALUE);
        builder.pop();
        builder.push("bound_charm");
        PUZZLE_BOX_BOUND_SPELL_DAMAGE_PER_LEVEL = builder
                .defineInRange("spellDamagePerLevel", 2.0D, 0.0D, Double.MAX_VALUE);
        builder.pop();
        builder.push("infinite_lava_jug");
        PUZZLE_BOX_PURGATORIAL_MULTIPLIER = builder
                .defineInRange("purgatorialDamageMultiplier", 1.50D, 0.0D, Double.MAX_VALUE);
        PUZZLE_BOX_GREEN_FLAME_DAMAGE_RATIO = builder
                .defineInRange("greenFlameDamageRatio", 0.30D, 0.0D, Double.MAX_VALUE);
        PUZZLE_BOX_GREEN_FLAME_COOLDOWN_TICKS = builder
                .defineInRange("greenFlameCooldownTicks", 20, 0, Integer.MAX_VALUE);
        PUZZLE_BOX_GREEN_FLAME_TARGET_RADIUS = builder
                .defineInRange("greenFlameTargetRadius", 10.0D, 0.0D, Double.MAX_VALUE);
        builder.pop();
        builder.pop();
        builder.push("compatibility");
        builder.push("malum");
        // Example: displayed Gluttony level 3 at the default 0.10 yields a 0.30 MULTIPLY_TOTAL
        // bonus.
        MALUM_GLUTTONY_SPELL_DAMAGE_MULTIPLIER_PER_LEVEL = builder
                .comment("MULTIPLY_TOTAL mna_attributes:spell_damage_multiplier bonus supplied by each displayed level of Malum's Gluttony effect.",
                        "The default 0.10 matches Malum's +10% Iron's Spells 'n Spellbooks spell power per level.",
                        "Acceptable range: 0.0 to Double.MAX_VALUE.")
                .defineInRange("gluttonySpellDamageMultiplierPerLevel", 0.10D, 0.0D,
                        Double.MAX_VALUE);
        // Example: displayed Echoing Arcana level 5 at the default 0.02 yields a 0.10
        // MULTIPLY_BASE cast-speed bonus.
        MALUM_ECHOING_ARCANA_CAST_SPEED_PER_LEVEL = builder
                .comment("MULTIPLY_BASE mna_attributes:cast_speed bonus supplied by each displayed level of Malum's Echoing Arcana effect.",
                        "The default 0.02 matches Malum's +2% Iron's Spells 'n Spellbooks cooldown reduction per level.",
                        "Acceptable range: 0.0 to Double.MAX_VALUE.")
                .defineInRange("echoingArcanaCastSpeedPerLevel", 0.02D, 0.0D,
                        Double.MAX_VALUE);
        builder.pop();
        builder.pop();
        builder.push("weapons");
        builder.push("dawnmaker");
        DAWNMAKER_EIDOLON_I_CRIT_DAMAGE = builder
                .comment("ADDITION attributeslib:crit_damage bonus supplied by Dawnmaker Eidolon I.",
                        "The default 0.4 means +40% critical damage.",
                        "Acceptable range: 0.0 to Double.MAX_VALUE.")
                .defineInRange("eidolonICritDamage", 0.4D, 0.0D, Double.MAX_VALUE);
        DAWNMAKER_EIDOLON_II_MAX_HEALTH = builder
                .comment("MULTIPLY_TOTAL minecraft:generic.max_health bonus supplied by Dawnmaker Eidolon II.",
                        "The default 0.5 means +50% maximum health before Eidolon V enhances it.",
                        "Acceptable range: 0.0 to Double.MAX_VALUE.")
                .defineInRange("eidolonIIMaxHealth", 0.5D, 0.0D, Double.MAX_VALUE);
        DAWNMAKER_EIDOLON_II_ATTACK_DAMAGE = builder
                .comment("MULTIPLY_TOTAL minecraft:generic.attack_damage bonus supplied by Dawnmaker Eidolon II.",
                        "The default 0.25 means +25% attack damage before Eidolon V enhances it.",
                        "Acceptable range: 0.0 to Double.MAX_VALUE.")
                .defineInRange("eidolonIIAttackDamage", 0.25D, 0.0D, Double.MAX_VALUE);
        DAWNMAKER_EIDOLON_III_EIDOLON_I_ENHANCEMENT = builder
                .comment("Relative increase applied by Dawnmaker Eidolon III to Eidolon I's critical-damage bonus.",
                        "The default 0.20 increases the default +25% bonus to +30%.",
                        "Acceptable range: 0.0 to Double.MAX_VALUE.")
                .defineInRange("eidolonIIIEidolonIEnhancement", 0.20D, 0.0D,
                        Double.MAX_VALUE);
        // The ceiling of 0.99 rather than 1.0 means at least 1% of incoming damage always remains
        // after this reduction.
        DAWNMAKER_EIDOLON_IV_DAMAGE_REDUCTION = builder
                .comment("Fraction of incoming damage reduced by Dawnmaker Eidolon IV.",
                        "The default 0.2 means 20% damage reduction.",
                        "Acceptable range: 0.0 to 0.99.")
                .defineInRange("eidolonIVDamageReduction", 0.20D, 0.0D, 0.99D);
        DAWNMAKER_EIDOLON_V_EIDOLON_II_ENHANCEMENT = builder
                .comment("Relative increase applied by Dawnmaker Eidolon V to both Eidolon II bonuses.",
                        "The default 0.20 increases +25% health to +30% and +10% attack damage to +12%.",
                        "Acceptable range: 0.0 to Double.MAX_VALUE.")
                .defineInRange("eidolonVEidolonIIEnhancement", 0.20D, 0.0D,
                        Double.MAX_VALUE);
        // Example: a 10-damage Dawnmaker hit at the default 0.30 attaches 3 damage as
        // mia:purgatorial.
        DAWNMAKER_EIDOLON_VI_TRUE_DAMAGE_RATIO = builder
                .comment("Fraction of Dawnmaker melee damage attached as mia:purgatorial by Eidolon VI.",
                        "The damage is described to players as true damage because it bypasses known defenses.",
                        "The default 0.30 means 30% additional true damage.",
                        "Acceptable range: 0.0 to Double.MAX_VALUE.")
                .defineInRange("eidolonVITrueDamageRatio", 0.30D, 0.0D, Double.MAX_VALUE);
        builder.pop();
        builder.pop();
        builder.push("flesh_sublimation");
        builder.push("arcane_brain");
        FLESH_ARCANE_BRAIN_ENABLE_COOLDOWN_REDUCTION = builder
                .comment("Whether Arcane Brain reduces global spell cooldowns.")
                .define("enableCooldownReduction", true);
        // With the defaults, eight mastered parts reach the 0.80 cap (8 × 0.10), and a ninth adds
        // nothing. Both keys stop at 0.99.
        FLESH_ARCANE_BRAIN_COOLDOWN_REDUCTION_PER_MASTERED_PART = builder
                .comment("Cooldown reduction contributed by each newly mastered spell part, as a fraction of the original cooldown.",
                        "The default 0.10 means 10% per mastered part.",
                        "Acceptable range: 0.0 to 0.99.")
                .defineInRange("cooldownReductionPerMasteredPart", 0.10D, 0.0D, 0.99D);
        FLESH_ARCANE_BRAIN_MAX_COOLDOWN_REDUCTION = builder
                .comment("Maximum global cooldown reduction provided by Arcane Brain, as a fraction of the original cooldown.",
                        "The default 0.80 means cooldown can be reduced to 20% of its original value.",
                        "100% reduction is not supported because the cast-speed attribute cannot represent an infinite multiplier.",
                        "Acceptable range: 0.0 to 0.99.")
                .defineInRange("maxCooldownReduction", 0.80D, 0.0D, 0.99D);
        FLESH_ARCANE_BRAIN_ENABLE_ROTE_PROGRESSION_SPEEDUP = builder
                .comment("Whether Arcane Brain speeds up spell-part rote progression gained by casting spells.",
                        "Study Desk rewards from loot wands, torn journal pages, and arcane theses are unaffected.")
                .define("enableRoteProgressionSpeedup", true);
        // 1.0 leaves cast-earned progression unchanged, and the allowed 0.0 would reduce it to
        // nothing.
        FLESH_ARCANE_BRAIN_ROTE_PROGRESSION_SPEED = builder
                .comment("Multiplier applied to cast-earned spell-part rote progression while Arcane Brain is installed.",
                        "The default 5.0 means five times normal progression.",
                        "Acceptable range: 0.0 to Double.MAX_VALUE.")
                .defineInRange("roteProgressionSpeed", 5.0D, 0.0D, Double.MAX_VALUE);
        builder.pop();
        builder.push("faery_eye");
        FLESH_FAERY_EYE_ENABLE_ARROW_SPEED_BONUS = builder
                .comment("Whether Faery Eye increases arrow velocity.")
                .define("enableArrowSpeedBonus", true);
        FLESH_FAERY_EYE_ARROW_SPEED_BONUS = builder
                .comment("MULTIPLY_TOTAL arrow-velocity modifier amount supplied by Faery Eye.",
                        "The default 3.0 produces four times the base arrow velocity because the attribute starts at 1.0.",
                        "Acceptable range: 0.0 to Double.MAX_VALUE.")
                .defineInRange("arrowSpeedBonus", 3.0D, 0.0D, Double.MAX_VALUE);
        FLESH_FAERY_EYE_ENABLE_MANA_REFUND = builder
                .comment("Whether Faery Eye refunds a fraction of each normal spell-casting mana payment after it is consumed.")
                .define("enableManaRefund", true);
        // Example: at a generation multiplier of 1.0 the refund is 0.10. At 9.0 it would be 0.90,
        // which maxManaRefund holds to 0.80.
        FLESH_FAERY_EYE_MANA_REFUND_PER_GENERATION_MULTIPLIER = builder
                .comment("Mana refund fraction contributed by each point of same-affinity generation multiplier.",
                        "The default 0.10 means 10% mana refunded at the normal generation multiplier of 1.0.",
                        "Acceptable range: 0.0 to 1.0.")
                .defineInRange("manaRefundPerGenerationMultiplier", 0.10D, 0.0D, 1.0D);
        FLESH_FAERY_EYE_MAX_MANA_REFUND = builder
                .comment("Maximum fraction of each normal spell-casting mana payment refunded by Faery Eye.",
                        "Acceptable range: 0.0 to 1.0.")
                .defineInRange("maxManaRefund", 0.80D, 0.0D, 1.0D);
        builder.pop();
        builder.push("lich_marrow");
        FLESH_LICH_MARROW_ENABLE_NEGATIVE_EFFECT_SPELL_DAMAGE_BONUS = builder
                .comment("Whether Lich Marrow increases spell damage against harmful effects.")
                .define("enableNegativeEffectSpellDamageBonus", true);
        FLESH_LICH_MARROW_SPELL_DAMAGE_PER_NEGATIVE_EFFECT_LEVEL = builder
                .comment("Spell damage multiplier added per harmful-effect level on the target.",
                        "The default 0.05 means 5% per level.",
                        "Acceptable range: 0.0 to Double.MAX_VALUE.")
                .defineInRange("spellDamagePerNegativeEffectLevel", 0.05D, 0.0D,
                        Double.MAX_VALUE);
        FLESH_LICH_MARROW_ENABLE_PERMANENT_SPELL_DAMAGE_BONUS = builder
                .comment("Whether Lich Marrow applies its permanent spell-damage stack bonuses.")
                .define("enablePermanentSpellDamageBonus", true);
        FLESH_LICH_MARROW_FLAT_SPELL_DAMAGE_PER_STACK = builder
                .comment("Flat MNA spell-damage attribute bonus per Lich Marrow stack.",
                        "The default is +1 spell damage per stack.",
                        "Acceptable range: 0.0 to Double.MAX_VALUE.")
                .defineInRange("flatSpellDamagePerStack", 1.0D, 0.0D, Double.MAX_VALUE);
        // Ten stacks at the defaults give +10 flat spell damage from flatSpellDamagePerStack and
        // +0.10 from this multiplier.
        FLESH_LICH_MARROW_SPELL_DAMAGE_MULTIPLIER_PER_STACK = builder
                .comment("MNA spell-damage multiplier bonus per Lich Marrow stack.",
                        "The default 0.01 means +1% per stack.",
                        "Acceptable range: 0.0 to Double.MAX_VALUE.")
                .defineInRange("spellDamageMultiplierPerStack", 0.01D, 0.0D,
                        Double.MAX_VALUE);
        // Example: with the default 5, spell kills of twelve distinct non-undead types fill two
        // whole groups, so two stacks, with two types left toward a third.
        FLESH_LICH_MARROW_NON_UNDEAD_TYPES_PER_STACK = builder
                .comment("Number of independent non-undead entity types that must be killed with spell damage for one Lich Marrow stack.",
                        "Acceptable range: 1 to Integer.MAX_VALUE.")
                .defineInRange("nonUndeadTypesPerStack", 5, 1, Integer.MAX_VALUE);
        builder.pop();
        builder.push("purgatorial_blood");
        FLESH_PURGATORIAL_BLOOD_ENABLE_MANA_REGEN = builder
                .comment("Whether Purgatorial Blood increases mana regeneration.")
                .define("enableManaRegen", true);
        // Soul regeneration needs both this switch and enableManaRegen to be on.
        FLESH_PURGATORIAL_BLOOD_ENABLE_SOUL_REGEN = builder
                .comment("Whether Purgatorial Blood enables natural regeneration for MnA's Souls casting resource.",
                        "This is additionally controlled by enableManaRegen.")
                .define("enableSoulRegen", true);
        // MULTIPLY_TOTAL adds amount × value, so 11.0 makes regeneration 12 times its base. A
        // 120-second refill therefore becomes 120 / 12 = 10 seconds.
        FLESH_PURGATORIAL_BLOOD_MANA_REGEN = builder
                .comment("MULTIPLY_TOTAL mana-regeneration modifier amount supplied by Purgatorial Blood.",
                        "The default 11.0 makes the default 120-second full refill take 10 seconds, or 10% max mana per second.",
                        "Acceptable range: 0.0 to Double.MAX_VALUE.")
                .defineInRange("manaRegen", 11.0D, 0.0D, Double.MAX_VALUE);
        FLESH_PURGATORIAL_BLOOD_ENABLE_PURGATORIAL_DAMAGE = builder
                .comment("Whether Purgatorial Blood attaches purgatorial damage to MnA spell damage.")
                .define("enablePurgatorialDamage", true);
        // Example: 50 original spell damage at the default 0.20 adds 10 purgatorial damage.
        FLESH_PURGATORIAL_BLOOD_PURGATORIAL_DAMAGE_RATIO = builder
                .comment("Fraction of the original MnA spell damage added as purgatorial damage.",
                        "The default 0.20 means 20% additional damage.",
                        "Acceptable range: 0.0 to Double.MAX_VALUE.")
                .defineInRange("purgatorialDamageRatio", 0.20D, 0.0D,
                        Double.MAX_VALUE);
        builder.pop();
        builder.pop();
        // Every push above has been popped by this point, so the builder is back at its root.
        // build() captures only the keys defined before this line.
        SPEC = builder.build();
    }

    /**
     * Turns a chain level into an index by subtracting one and clamping to 0..2. Level 1 gives 0,
     * levels 0 and -4 give 0, and level 7 gives 2. Integer.MIN_VALUE minus one wraps to
     * Integer.MAX_VALUE and so lands on index 2. The value is read live through get(), so it
     * follows the loaded config and shares the load-before-read requirement.
     */
    public static double gemstoneExtraMultiplier(int level) {
        // Levels outside 1..3 fall back to the nearest configured chain level.
        int index = Math.max(0, Math.min(2, level - 1));
        return GEMSTONE_EXTRA[index].get();
    }
}
