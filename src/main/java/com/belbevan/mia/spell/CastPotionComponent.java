/*
 * Spell effect that applies the potion reagent CastPotionReagentTracker took from the caster.
 * ApplyEffect fetches and classifies the reagent, then hands it to the drink, splash or cloud
 * path, or to the Goety compat for brews. Every vanilla path passes each effect through
 * scaleVanilla. Magnitude raises the amplifier up to a per-effect cap parsed from config and
 * shortens duration, while lesser magnitude lengthens it. Caps are cached against the config list
 * they were parsed from, and cloud spawns are limited per cast by a counter kept in the
 * SpellContext meta.
 */
package com.belbevan.mia.spell;

import com.belbevan.mia.compat.goety.GoetyCastPotionCompat;
import com.belbevan.mia.config.MIACommonConfig;
import com.mna.api.affinity.Affinity;
import com.mna.api.spells.ComponentApplicationResult;
import com.mna.api.spells.SpellPartTags;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.attributes.AttributeValuePair;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.parts.SpellEffect;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public class CastPotionComponent extends SpellEffect {
    /**
     * Highest amplifier allowed: level 20, since the config parser stores a level as level minus
     * one.
     */
    private static final int MAX_AMPLIFIER = 19;
    /**
     * SpellContext meta key holding how many entities this cast has spawned.
     */
    private static final String META_SPAWNS = "cast_potion_spawns";
    /**
     * Config list the cached caps were parsed from; compared by reference to decide whether to
     * reparse.
     */
    private static List<? extends String> cachedCapSource;
    private static Map<String, Integer> cachedCaps = Map.of();

    public CastPotionComponent(ResourceLocation registryName) {
        // Magnitude and lesser magnitude are the two modifiers ApplyEffect reads.
        super(registryName, new AttributeValuePair[]{
            new AttributeValuePair(Attribute.MAGNITUDE, 0.0f, 0.0f, 2.0f, 1.0f, 50.0f),
            new AttributeValuePair(Attribute.LESSER_MAGNITUDE, 0.0f, 0.0f, 2.0f, 1.0f, 20.0f)
        });
    }

    @Override
    public ComponentApplicationResult ApplyEffect(SpellSource source, SpellTarget target, IModifiedSpellPart<SpellEffect> modifiers, SpellContext context) {
        ServerLevel serverLevel = context.getServerLevel();
        // Fails without a server level, and for any caster that is not a player, because the
        // reagent is tracked per player.
        if (serverLevel == null || !source.isPlayerCaster()) {
            return ComponentApplicationResult.FAIL;
        }
        ItemStack reagent = CastPotionReagentTracker.getReagent(source.getPlayer(), context);
        CastPotionReagentTracker.ReagentMode mode = CastPotionReagentTracker.classify(reagent);
        if (mode == null) {
            return ComponentApplicationResult.FAIL;
        }
        // Rounded and floored at zero: 2.5 becomes 3, while -1.4 rounds to -1 and is clamped to 0.
        int magnitudeAdd = Math.max(0, Math.round(modifiers.getValue(Attribute.MAGNITUDE)));
        int lesserAdd = Math.max(0, Math.round(modifiers.getValue(Attribute.LESSER_MAGNITUDE)));
        // Splash and lingering act around the target position rather than on the target entity.
        Vec3 position = target.getPosition();
        boolean applied = false;
        switch (mode) {
            case VANILLA_POTION: {
                applied = this.applyVanillaDrink(source, target, reagent, magnitudeAdd, lesserAdd);
                break;
            }
            case VANILLA_SPLASH: {
                applied = this.applyVanillaSplash(source, serverLevel, position, reagent, magnitudeAdd, lesserAdd);
                break;
            }
            case VANILLA_LINGERING: {
                applied = this.spawnVanillaCloud(source, serverLevel, position, reagent, magnitudeAdd, lesserAdd, context);
                break;
            }
            case GOETY_BREW: {
                applied = GoetyCastPotionCompat.applyBrew(serverLevel, source, target, reagent, magnitudeAdd, lesserAdd, context);
            }
        }
        return applied ? ComponentApplicationResult.SUCCESS : ComponentApplicationResult.FAIL;
    }

    private boolean applyVanillaDrink(SpellSource source, SpellTarget target, ItemStack reagent, int magnitudeAdd, int lesserAdd) {
        // A drunk potion needs a living target to receive it.
        if (!target.isLivingEntity()) {
            return false;
        }
        LivingEntity living = target.getLivingEntity();
        LivingEntity caster = source.getCaster();
        boolean applied = false;
        for (MobEffectInstance instance : PotionUtils.m_43547_(reagent)) {
            MobEffectInstance scaled = CastPotionComponent.scaleVanilla(instance, magnitudeAdd, lesserAdd);
            MobEffect effect = scaled.m_19544_();
            // Effects where m_8093_ is true are fired once through m_19461_ at full intensity 1.0;
            // the rest are added as a fresh instance credited to the caster.
            if (effect.m_8093_()) {
                effect.m_19461_(caster, caster, living, scaled.m_19564_(), 1.0);
            } else {
                living.m_147207_(new MobEffectInstance(scaled), caster);
            }
            // Any single effect counts as success; a potion with no effects returns false.
            applied = true;
        }
        return applied;
    }

    private boolean applyVanillaSplash(SpellSource source, ServerLevel serverLevel, Vec3 center, ItemStack reagent, int magnitudeAdd, int lesserAdd) {
        List<MobEffectInstance> effects = PotionUtils.m_43547_(reagent);
        if (effects.isEmpty()) {
            return false;
        }
        LivingEntity caster = source.getCaster();
        // The search box spans 8 by 4 by 8 blocks, and the distance check below narrows it to a
        // sphere of radius 4.
        AABB bounds = new AABB(center.f_82479_ - 4.0, center.f_82480_ - 2.0, center.f_82481_ - 4.0, center.f_82479_ + 4.0, center.f_82480_ + 2.0, center.f_82481_ + 4.0);
        boolean applied = false;
        for (LivingEntity livingEntity : serverLevel.m_45976_(LivingEntity.class, bounds)) {
            double distSqr;
            double distance;
            if (!livingEntity.m_5801_() || !((distance = Math.sqrt(distSqr = center.m_82557_(livingEntity.m_20182_()))) < 4.0)) continue;
            // Effects weaken linearly with distance from the impact point
            double intensity = 1.0 - distance / 4.0;
            for (MobEffectInstance instance : effects) {
                MobEffectInstance scaled = CastPotionComponent.scaleVanilla(instance, magnitudeAdd, lesserAdd);
                MobEffect effect = scaled.m_19544_();
                if (effect.m_8093_()) {
                    effect.m_19461_(caster, caster, livingEntity, scaled.m_19564_(), intensity);
                    applied = true;
                    continue;
                }
                // Worked example: at distance 1, intensity is 0.75, so a 400-tick effect lasts
                // (int)(300 + 0.5) = 300 ticks.
                int duration = (int)(intensity * (double)scaled.m_19557_() + 0.5);
                // Very short results are dropped: at distance 3.9 the intensity is 0.025, so 600
                // ticks becomes 15 and is skipped.
                if (duration <= 20) continue;
                livingEntity.m_147207_(new MobEffectInstance(effect, duration, scaled.m_19564_(), scaled.m_19571_(), scaled.m_19572_(), scaled.m_19575_()), caster);
                applied = true;
            }
        }
        return applied;
    }

    private boolean spawnVanillaCloud(SpellSource source, ServerLevel serverLevel, Vec3 center, ItemStack reagent, int magnitudeAdd, int lesserAdd, SpellContext context) {
        List<MobEffectInstance> effects = PotionUtils.m_43547_(reagent);
        if (effects.isEmpty()) {
            return false;
        }
        // Checked after the empty-effects test, so a potion without effects never uses up a spawn
        // slot.
        if (!CastPotionComponent.tryReserveSpawn(context)) {
            return false;
        }
        AreaEffectCloud cloud = new AreaEffectCloud(serverLevel, center.f_82479_, center.f_82480_, center.f_82481_);
        LivingEntity caster = source.getCaster();
        if (caster != null) {
            // The owner is set only when there is a caster.
            cloud.m_19718_(caster);
        }
        cloud.m_19712_(3.0f);
        cloud.m_19732_(-0.5f);
        cloud.m_19740_(10);
        cloud.m_19738_(-cloud.m_19743_() / cloud.m_19748_());
        for (MobEffectInstance instance : effects) {
            // Each effect is scaled the same way as for drinking and splashing before it goes on
            // the cloud.
            cloud.m_19716_(new MobEffectInstance(CastPotionComponent.scaleVanilla(instance, magnitudeAdd, lesserAdd)));
        }
        CompoundTag tag = reagent.m_41783_();
        // A CustomPotionColor on the stack takes priority; otherwise PotionUtils' m_43575_
        // supplies the color.
        if (tag != null && tag.m_128425_("CustomPotionColor", 99)) {
            cloud.m_19714_(tag.m_128451_("CustomPotionColor"));
        } else {
            cloud.m_19714_(PotionUtils.m_43575_(reagent));
        }
        serverLevel.m_7967_(cloud);
        return true;
    }

    /**
     * The first non-null name with a configured cap wins, clamped to 19. With caps
     * {"minecraft:speed"=2}, the name "minecraft:speed" gives min(2, 19) = 2. If no name matches,
     * the result is 19.
     */
    public static int maxAmplifierFor(String ... effectRegistryNames) {
        Map<String, Integer> caps = CastPotionComponent.effectLevelCaps();
        for (String registryName : effectRegistryNames) {
            Integer configured;
            if (registryName == null || (configured = caps.get(registryName)) == null) continue;
            return Math.min(configured, 19);
        }
        return 19;
    }

    private static int maxAmplifierFor(MobEffect effect) {
        ResourceLocation key = ForgeRegistries.MOB_EFFECTS.getKey(effect);
        // Looks up the registry key first, then the string from m_19481_, so a config entry can
        // use either form.
        return CastPotionComponent.maxAmplifierFor(new String[]{key == null ? null : key.toString(), effect.m_19481_()});
    }

    private static Map<String, Integer> effectLevelCaps() {
        List<? extends String> source = MIACommonConfig.CAST_POTION_EFFECT_LEVEL_CAPS.get();
        // Reparses only when the config hands back a different list object; otherwise the earlier
        // map is reused.
        if (source != cachedCapSource) {
            HashMap<String, Integer> parsed = new HashMap<String, Integer>();
            for (String entry : source) {
                int separator;
                // Entries read "id=level" and are split at the last '='. An entry with no '=', or
                // with '=' first, is skipped.
                if ((separator = entry.lastIndexOf(61)) <= 0) continue;
                String effectId = entry.substring(0, separator).trim();
                try {
                    int levelCap = Integer.parseInt(entry.substring(separator + 1).trim());
                    if (effectId.isEmpty() || levelCap < 1) continue;
                    // Stored as an amplifier: "minecraft:speed=3" caps at 2. Empty ids and levels
                    // below 1 are skipped, and a later duplicate overwrites an earlier one.
                    parsed.put(effectId, levelCap - 1);
                }
                catch (NumberFormatException number) {}
            }
            cachedCaps = parsed;
            cachedCapSource = source;
        }
        return cachedCaps;
    }

    public static int scaleDuration(int durationTicks, int magnitudeAdd, int lesserAdd) {
        // Each net point of lesser magnitude doubles the duration, each net point of magnitude halves it
        int exponent = lesserAdd - magnitudeAdd;
        // Non-positive durations and a net exponent of zero return the input unchanged.
        if (durationTicks <= 0 || exponent == 0) {
            return durationTicks;
        }
        long scaled = durationTicks;
        if (exponent > 0) {
            // Worked example: 200 ticks with lesser 3 and magnitude 1 gives exponent 2, so 800
            // ticks. The shift is capped at 30 and the result is clamped to Integer.MAX_VALUE.
            scaled <<= Math.min(exponent, 30);
        } else {
            // Worked example: 200 ticks with magnitude 3 gives 200 >> 3 = 25. A result of 0, such
            // as 5 >> 3, is raised to 1.
            scaled >>= Math.min(-exponent, 30);
        }
        return (int)Math.max(1L, Math.min(scaled, Integer.MAX_VALUE));
    }

    public static MobEffectInstance scaleVanilla(MobEffectInstance in, int magnitudeAdd, int lesserAdd) {
        MobEffect effect = in.m_19544_();
        int cap = CastPotionComponent.maxAmplifierFor(effect);
        // The cap applies even without magnitude, so a potion above its configured level is
        // lowered.
        int amplifier = Math.min(in.m_19564_(), cap);
        if (magnitudeAdd > 0) {
            // Worked example: amplifier 1 plus magnitude 2 under a cap of 2 gives min(3, 2) = 2.
            amplifier = Math.min(amplifier + magnitudeAdd, cap);
        }
        int duration = in.m_19557_();
        // Effects where m_8093_ is true keep their duration untouched.
        if (!effect.m_8093_()) {
            duration = CastPotionComponent.scaleDuration(duration, magnitudeAdd, lesserAdd);
        }
        return new MobEffectInstance(effect, duration, amplifier, in.m_19571_(), in.m_19572_(), in.m_19575_());
    }

    /**
     * Shared budget per SpellContext: every spawn that reserves through here during one cast draws
     * from the same counter. With a configured max of 2, the first two calls succeed and the third
     * returns false. A max of 0 or less refuses every call.
     */
    public static boolean tryReserveSpawn(SpellContext context) {
        int max = MIACommonConfig.CAST_POTION_MAX_ENTITIES_PER_CAST.get();
        CompoundTag meta = context.getMeta();
        int spent = meta.m_128451_(META_SPAWNS);
        if (spent >= max) {
            return false;
        }
        meta.m_128405_(META_SPAWNS, spent + 1);
        return true;
    }

    @Nullable
    @Override
    public SoundEvent SoundEffect() {
        return null;
    }

    @Override
    public Affinity getAffinity() {
        return Affinity.WATER;
    }

    @Override
    public float initialComplexity() {
        return 18.0f;
    }

    @Override
    public int requiredXPForRote() {
        return 1500;
    }

    @Override
    public SpellPartTags getUseTag() {
        return SpellPartTags.NEUTRAL;
    }
}
