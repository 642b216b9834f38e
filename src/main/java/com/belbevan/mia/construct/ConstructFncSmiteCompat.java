/*
 * Carries Paladin smite spells from the fnc mod onto a construct's next melee hit. tryLoad stores
 * the recipe's shape damage and the rounded attributes of each listed smite component in the
 * construct's persistent data, and gives the construct matching marker effects. onConstructMelee
 * later takes that record once, adds its damage to the hit, applies each component's effect to the
 * target and strips the markers. The stored compound is the only state the two share, and it lasts
 * from a successful load until the next qualifying hit.
 */
package com.belbevan.mia.construct;

import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.base.IModifiedSpellPart;
import com.mna.api.spells.parts.SpellEffect;
import com.mna.entities.constructs.animated.Construct;
import com.mna.spells.crafting.SpellRecipe;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "mia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ConstructFncSmiteCompat {

    private static final ResourceLocation SHAPE = id("shapes/paladin_smite");
    /**
     * Persistent-data key for the pending smite record; tryLoad writes it and onConstructMelee
     * reads and deletes it.
     */
    private static final String DATA = "mia_fnc_construct_smite";
    /**
     * Smite component paths that are recognised; each name also serves as the fnc id of its marker
     * effect and as a case label in apply.
     */
    private static final List<String> COMPONENTS = List.of(
        "booming_smite", "burning_smite", "crippling_smite",
        "dispelling_smite", "hexing_smite", "silencing_smite");

    private ConstructFncSmiteCompat() {}

    /**
     * Returns false and stores nothing when fnc is not loaded or the recipe lacks the smite shape.
     * Otherwise it returns true even if no listed component is found, and it replaces any record
     * already on the construct.
     */
    public static boolean tryLoad(Construct construct, SpellRecipe recipe) {
        if (!ModList.get().isLoaded("fnc") || !recipe.containsPart(SHAPE)) return false;
        CompoundTag smite = new CompoundTag();
        smite.m_128350_("shape_damage", recipe.getShape().getValue(Attribute.DAMAGE));
        ListTag components = new ListTag();
        for (IModifiedSpellPart<SpellEffect> part : recipe.getComponents()) {
            ResourceLocation id = part.getPart().getRegistryName();
            // Only parts in the fnc namespace under "components/" are considered, so same-named
            // parts from other mods are ignored.
            if (!"fnc".equals(id.m_135827_()) || !id.m_135815_().startsWith("components/")) continue;
            String name = id.m_135815_().substring("components/".length());
            if (!COMPONENTS.contains(name)) continue;
            CompoundTag value = new CompoundTag();
            value.m_128359_("name", name);
            // Attributes are stored as rounded ints, so a damage value of 2.6 is kept as 3 and 2.4
            // as 2.
            value.m_128405_("damage", Math.round(part.getValue(Attribute.DAMAGE)));
            value.m_128405_("range", Math.round(part.getValue(Attribute.RANGE)));
            value.m_128405_("magnitude", Math.round(part.getValue(Attribute.MAGNITUDE)));
            value.m_128405_("duration", Math.round(part.getValue(Attribute.DURATION)));
            value.m_128405_("precision", Math.round(part.getValue(Attribute.PRECISION)));
            components.add(value);
            var effect = ForgeRegistries.MOB_EFFECTS.getValue(id(name));
            // The marker lasts 600 ticks (30 seconds) and is skipped without error if fnc
            // registers no effect under that name.
            if (effect != null) construct.m_7292_(new MobEffectInstance(effect, 600, 0, false, true, true));
        }
        smite.m_128365_("components", components);
        construct.getPersistentData().m_128365_(DATA, smite);
        var paladin = ForgeRegistries.MOB_EFFECTS.getValue(id("paladin_smite"));
        if (paladin != null) construct.m_7292_(new MobEffectInstance(paladin, 600, 0, false, true, true));
        return true;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onConstructMelee(LivingHurtEvent event) {
        // Proceeds only on the server, only when a construct is both the attacker and the direct
        // hitter (so its projectiles don't count), and never for self-damage.
        if (!(event.getSource().m_7639_() instanceof Construct source)
                || event.getSource().m_7640_() != source
                || source.m_9236_().m_5776_()
                || event.getEntity() == source) return;
        var persistent = source.getPersistentData();
        if (!persistent.m_128425_(DATA, net.minecraft.nbt.Tag.TAG_COMPOUND)) return;
        CompoundTag smite = persistent.m_128469_(DATA);
        // The record is deleted before anything is applied, so each load powers exactly one hit.
        persistent.m_128473_(DATA);
        // Negative stored damage is clamped to 0 so a smite can never lower the hit.
        event.setAmount(event.getAmount() + Math.max(0, smite.m_128457_("shape_damage")));
        ListTag components = smite.m_128437_("components", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < components.size(); i++) {
            CompoundTag value = components.m_128728_(i);
            event.setAmount(event.getAmount() + Math.max(0, value.m_128451_("damage")));
            apply(source, event.getEntity(), value);
        }
        removeMarkers(source);
    }

    private static void apply(Construct source, LivingEntity target, CompoundTag value) {
        String name = value.m_128461_("name");
        // Magnitude and duration are clamped to at least 1, which keeps the amplifier (magnitude -
        // 1) non-negative and every effect at least 20 ticks.
        int magnitude = Math.max(1, value.m_128451_("magnitude"));
        int duration = Math.max(1, value.m_128451_("duration"));
        switch (name) {
            // Duration is passed as seconds here, whereas the effect cases below convert it to
            // ticks with ×20.
            case "burning_smite" -> target.m_20254_(duration);
            case "crippling_smite" -> {
                // Magnitude 2 and duration 5 give 100-tick effects at amplifier 1; both vanilla
                // effects share these values.
                target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, duration * 20, magnitude - 1, false, false, false));
                target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, duration * 20, magnitude - 1, false, false, false));
            }
            case "silencing_smite" -> add(target, ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("mna", "silence")), duration * 20, 0);
            case "hexing_smite" -> add(target, ForgeRegistries.MOB_EFFECTS.getValue(id("hex")), duration * 20, magnitude - 1);
            case "dispelling_smite" -> dispel(target, magnitude);
            case "booming_smite" -> {
                // Float division: magnitude 3 gives radius 1.0 at precision 0–2 and 0.5 at
                // precision 3 or more.
                float radius = magnitude / (value.m_128451_("precision") >= 3 ? 6.0F : 3.0F);
                if (source.m_9236_() instanceof ServerLevel level) {
                    int precision = value.m_128451_("precision");
                    // Block interaction is allowed only when the checked game rule is on and
                    // precision is 0 or 1; higher precision never breaks blocks.
                    var interaction = level.m_46469_().m_46207_(GameRules.f_46132_) && precision <= 1
                        ? Level.ExplosionInteraction.MOB
                        : Level.ExplosionInteraction.NONE;
                    // At precision 3 or more the construct is passed as the explosion source, fire
                    // is on only at precision 0, and the blast is centred on the target.
                    level.m_254877_(precision >= 3 ? source : null, null, null, target.m_20185_(), target.m_20186_(), target.m_20189_(), radius, precision == 0, interaction);
                }
            }
        }
    }

    private static void add(LivingEntity target, MobEffect effect, int duration, int amplifier) {
        if (effect != null) target.m_7292_(new MobEffectInstance(effect, duration, amplifier, false, false, false));
    }

    private static void dispel(LivingEntity target, int magnitude) {
        List<MobEffect> valid = new ArrayList<>();
        for (MobEffectInstance instance : target.m_21220_()) {
            // An effect is removed only if it is timed under 6000 ticks, not harmful, curable by
            // the checked item, and within budget: seconds × (amplifier + 1) ≤ magnitude × 30.
            // With magnitude 2 (budget 60), a 1200-tick amplifier-0 effect (60) is removed, but at
            // amplifier 1 (120) it stays.
            if (instance.m_19557_() > 0 && instance.m_19557_() < 6000
                    && instance.m_19544_().m_19483_() != MobEffectCategory.HARMFUL
                    && instance.m_19544_().getCurativeItems().stream().anyMatch(i -> i.m_150930_(Items.f_42455_))
                    && instance.m_19557_() / 20.0F * (instance.m_19564_() + 1) <= magnitude * 30) {
                valid.add(instance.m_19544_());
            }
        }
        // Removal happens after the scan so the target's active-effect collection is not changed
        // while it is being iterated.
        valid.forEach(target::m_21195_);
    }

    private static void removeMarkers(Construct construct) {
        for (String name : COMPONENTS) {
            var effect = ForgeRegistries.MOB_EFFECTS.getValue(id(name));
            if (effect != null) construct.m_21195_(effect);
        }
        var paladin = ForgeRegistries.MOB_EFFECTS.getValue(id("paladin_smite"));
        if (paladin != null) construct.m_21195_(paladin);
    }

    private static ResourceLocation id(String path) { return new ResourceLocation("fnc", path); }
}
