/*
 * Checks the hooks for Goety, Iron's Spellbooks and Malum by posting those mods' own events on the
 * Forge bus, or by driving casts and attacks through ShapeCasts and TestWorld. It then reads back
 * effects, attributes, persistent NBT and spawned entities. The homology test follows a payload
 * from a cast shape into the player's persistent data, then onto a spell entity spawned while the
 * tuning holds, then into the effect that a later damage event from that entity applies. Tests
 * that change global state, such as the loaded mod list or the scythe item tag, put it back in
 * finally blocks. The private helpers build recipes, spell entities, damage sources and teleports
 * in the shapes those mods produce.
 */
package com.belbevan.mia.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.effects.brew.BrewEffect;
import com.Polarice3.Goety.common.effects.brew.BrewEffectInstance;
import com.Polarice3.Goety.common.events.spell.CastMagicEvent;
import com.Polarice3.Goety.common.items.ModItems;
import com.Polarice3.Goety.utils.BrewUtils;
import com.belbevan.mia.MnAIntegratedAdventures;
import com.belbevan.mia.TestWorld;
import com.belbevan.mia.spell.ShapeCasts;
import com.belbevan.mia.homology.HomologyState;
import com.belbevan.mia.puzzlebox.GreenFlameProjectile;
import com.belbevan.mia.config.MIACommonConfig;
import com.belbevan.mia.flesh.MIAAttributes;
import com.belbevan.mia.registry.MIAEffectRegistry;
import com.belbevan.mia.registry.SpellRegistry;
import com.belbevan.mia.spell.fey.ThunderingSymphonyService;
import com.mna.MnaHostMod;
import com.mna.api.events.SpellCastEvent;
import com.mna.api.guidebook.RegisterGuidebooksEvent;
import com.mna.api.spells.ComponentApplicationResult;
import com.mna.api.spells.attributes.Attribute;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.spells.SpellCaster;
import com.mna.spells.crafting.SpellRecipe;
import com.sammy.malum.common.capability.MalumLivingEntityDataCapability;
import com.sammy.malum.common.entity.hidden_blade.HiddenBladeDelayedImpactEntity;
import com.sammy.malum.registry.common.MobEffectRegistry;
import com.sammy.malum.registry.common.item.ItemRegistry;
import com.sammy.malum.registry.common.item.ItemTagRegistry;

import io.redspace.ironsspellbooks.api.events.SpellOnCastEvent;
import io.redspace.ironsspellbooks.api.events.SpellTeleportEvent;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistryTagManager;
import top.theillusivec4.curios.api.CuriosApi;

import org.junit.jupiter.api.Test;

/** The compat jobs that load with Goety, Iron's Spellbooks and Malum present, reached as those mods would reach them. */
class CompatJobsTest {

    /** A Goety brew effect as that mod defines them: it acts on whoever the brew is applied to. */
    private static final BrewEffect WEAKENING_BREW = new BrewEffect("mia_test_weakening", MobEffectCategory.HARMFUL) {
        // Applies the vanilla effect with the brew's own amplifier, so the cast potion test can
        // read back the amplifier that magnitude produced.
        @Override
        public void drinkBlockEffect(LivingEntity source, LivingEntity indirectSource, LivingEntity target, int amplifier, int areaOfEffect) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 200, amplifier));
        }
    };

    /**
     * With every mod in the test set loaded, boot registers the base guide and then both optional
     * sections, in that order. Posting again with goety and irons_spellbooks removed from the
     * loaded list must register only the base guide.
     */
    @Test
    void guidebookAddsTheGoetyAndIronsSpellbooksSectionsOnlyWhenThoseModsAreLoaded() {
        TestWorld.boot();
        assertEquals(List.of(MnAIntegratedAdventures.id("guide"), MnAIntegratedAdventures.id("guide/goety"),
                MnAIntegratedAdventures.id("guide/iss")), miaPaths(MnaHostMod.GUIDEBOOKS));

        Set<String> loaded = ModList.get().loadedIds();
        // A fresh registry keeps the second post's paths apart from those registered at boot.
        RegisterGuidebooksEvent.GuidebookRegistry without = new RegisterGuidebooksEvent.GuidebookRegistry();
        try {
            // The list is changed only around the post and restored in finally, because ModList is
            // shared by every test that runs later.
            ModList.get().setLoaded(loaded.stream().filter(id -> !id.equals("goety") && !id.equals("irons_spellbooks")).toList());
            MinecraftForge.EVENT_BUS.post(new RegisterGuidebooksEvent(without));
        } finally {
            ModList.get().setLoaded(loaded);
        }
        assertEquals(List.of(MnAIntegratedAdventures.id("guide")), miaPaths(without));
    }

    /** Malum's Gluttony raises the spell damage multiplier and Echoing Arcana the cast speed, per effect level. */
    @Test
    void malumEffectsCarryTheSpellAttributes() {
        ServerPlayer player = TestWorld.newPlayer("t7_malum_effects");
        player.m_7292_(new MobEffectInstance(MobEffectRegistry.GLUTTONY.get(), 200, 1));
        player.m_7292_(new MobEffectInstance(MobEffectRegistry.ECHOING_ARCANA.get(), 200, 0));

        // Gluttony at amplifier 1 is level 2, so the multiplier is 1 + 2 * the per-level config
        // value. Echoing Arcana at amplifier 0 adds one level's worth of cast speed.
        double gluttony = MIACommonConfig.MALUM_GLUTTONY_SPELL_DAMAGE_MULTIPLIER_PER_LEVEL.get();
        assertEquals(1.0D + 2 * gluttony, player.m_21133_(MIAAttributes.spellDamageMultiplier()), 1.0E-9D);
        assertEquals(1.0D + MIACommonConfig.MALUM_ECHOING_ARCANA_CAST_SPEED_PER_LEVEL.get(),
                player.m_21133_(MIAAttributes.castSpeed()), 1.0E-9D);
        // Afterwards the multiplier is back at 1, which shows the modifier goes with the effect.
        player.m_21195_(MobEffectRegistry.GLUTTONY.get());
        assertEquals(1.0D, player.m_21133_(MIAAttributes.spellDamageMultiplier()), 1.0E-9D);
    }

    /**
     * The homology shape stores the spell under PLAYER_DATA with family iss. While the tuning
     * lasts, a cast event that is not cancelled marks spell entities spawned next with
     * SOURCE_DATA. Damage from a marked entity then applies the stored spell, here giving the
     * shadow curse.
     */
    @Test
    void homologyShapesStoreTheirPayloadAndTheOtherModsCastsCarryItOntoTheirSpellEntities() {
        ServerPlayer sorcerer = ShapeCasts.caster("t7_sorcerer");
        Mob target = ShapeCasts.mobAhead(sorcerer, 4.0);
        castShape(sorcerer, SpellRegistry.SORCERERS_HOMOLOGY, SpellRegistry.SHADOW_DRAIN);

        CompoundTag payload = sorcerer.getPersistentData().m_128469_(HomologyState.PLAYER_DATA);
        assertEquals("iss", payload.m_128461_(HomologyState.FAMILY));
        assertTrue(SpellRecipe.fromNBT(payload.m_128469_(HomologyState.SPELL)).containsPart(SpellRegistry.SHADOW_DRAIN));
        // 60 * 20 is sixty seconds at 20 ticks a second.
        assertEquals(60 * 20, sorcerer.m_21124_(MIAEffectRegistry.TUNED_SORCERERS_HOMOLOGY.get()).m_19557_());

        // A cancelled Iron's Spellbooks cast stages nothing; a cast that goes through marks the spell entity it spawns.
        SpellOnCastEvent cancelled = new SpellOnCastEvent(sorcerer);
        cancelled.setCanceled(true);
        MinecraftForge.EVENT_BUS.post(cancelled);
        // Each spellEntity call spawns a new projectile, so this one, made right after the
        // cancelled post, shows whether anything was staged.
        assertFalse(spellEntity(sorcerer, target).getPersistentData().m_128441_(HomologyState.SOURCE_DATA));
        MinecraftForge.EVENT_BUS.post(new SpellOnCastEvent(sorcerer));
        // Spawned after a cast that went through, so this projectile is the one that carries
        // SOURCE_DATA into the damage event below.
        GreenFlameProjectile bolt = spellEntity(sorcerer, target);

        // The bolt keeps the payload after the tuning ends; its tagged hit applies the stored shadow drain.
        sorcerer.m_21195_(MIAEffectRegistry.TUNED_SORCERERS_HOMOLOGY.get());
        // The player's payload is empty once the tuning is gone, so the curse that follows can
        // only come from what the bolt carries.
        assertTrue(sorcerer.getPersistentData().m_128469_(HomologyState.PLAYER_DATA).m_128456_());
        // The bolt is the direct entity and the caster the cause, and the damage type is one the
        // iss_spell_damage tag lists.
        MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(target, issSpellDamage(sorcerer, bolt), 3.0F));
        assertTrue(target.m_21023_(MIAEffectRegistry.SHADOW_CURSE.get()));

        ServerPlayer warlock = ShapeCasts.caster("t7_warlock");
        castShape(warlock, SpellRegistry.WARLOCKS_HOMOLOGY, SpellRegistry.SHADOW_DRAIN);
        assertTrue(warlock.m_21023_(MIAEffectRegistry.TUNED_WARLOCKS_HOMOLOGY.get()));
        // Goety's cast event stages the warlock's payload the same way, recording family goety
        // instead.
        MinecraftForge.EVENT_BUS.post(new CastMagicEvent(warlock));
        CompoundTag carried = spellEntity(warlock, target).getPersistentData().m_128469_(HomologyState.SOURCE_DATA);
        assertEquals("goety", carried.m_128461_(HomologyState.FAMILY));
        assertTrue(SpellRecipe.fromNBT(carried.m_128469_(HomologyState.SPELL)).containsPart(SpellRegistry.SHADOW_DRAIN));
        target.m_146870_();
    }

    /**
     * With a tagged scythe held, the necklace worn and Wicked Intent active, the first attack
     * becomes a delayed counter: no damage is dealt, one impact entity appears within 6 blocks,
     * Wicked Intent is used up and the cooldown is set to 200. A second attack during that
     * cooldown disrupts the counter, so the hit lands and the cooldown rises to 300.
     */
    @Test
    void malumHiddenBladeTurnsAScytheHitIntoADelayedCounterAndAHitDuringItsCooldownDisruptsIt() {
        ServerPlayer player = ShapeCasts.caster("t7_hidden_blade");
        Mob target = ShapeCasts.mobAhead(player, 2.0);
        Item scythe = new Item(new Item.Properties());
        ForgeRegistryTagManager<Item> tags = (ForgeRegistryTagManager<Item>) ForgeRegistries.ITEMS.tags();
        // Copies the tag's current members before rebinding, so finally can restore them.
        List<Item> scythesBefore = tags.getTag(ItemTagRegistry.SCYTHE).stream().toList();
        tags.bind(ItemTagRegistry.SCYTHE, List.of(scythe));
        try {
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(scythe));
            // Puts the necklace in the first necklace slot; each orElseThrow fails the test if the
            // curios inventory or that slot type is absent.
            CuriosApi.getCuriosInventory(player).resolve().orElseThrow().getStacksHandler("necklace").orElseThrow()
                    .getStacks().setStackInSlot(0, new ItemStack(ItemRegistry.NECKLACE_OF_THE_HIDDEN_BLADE.get()));
            player.m_7292_(new MobEffectInstance(MobEffectRegistry.WICKED_INTENT.get(), 200, 0));
            MalumLivingEntityDataCapability data = MalumLivingEntityDataCapability.getCapabilityOptional(player).orElseThrow(IllegalStateException::new);

            player.m_5706_(target);
            assertEquals(target.m_21233_(), target.m_21223_(), "the hit becomes the counter");
            assertEquals(1, player.m_9236_().m_6443_(HiddenBladeDelayedImpactEntity.class, player.m_20191_().m_82400_(6), e -> true).size());
            assertFalse(player.m_21023_(MobEffectRegistry.WICKED_INTENT.get()));
            assertEquals(200, data.hiddenBladeCounterCooldown);

            target.f_19802_ = 0;
            player.m_5706_(target);
            assertTrue(target.m_21223_() < target.m_21233_(), "a disrupted counter lets the hit through");
            assertEquals(300, data.hiddenBladeCounterCooldown);
        } finally {
            tags.bind(ItemTagRegistry.SCYTHE, scythesBefore);
            // The delayed impact and the mob are cleared along with the tag, so nothing from this
            // test carries into others.
            player.m_9236_().m_6443_(HiddenBladeDelayedImpactEntity.class, player.m_20191_().m_82400_(6), e -> true).forEach(e -> e.m_146870_());
            target.m_146870_();
        }
    }

    /**
     * With Thundering Symphony active, only a teleport by a supported blink bursts. The fireball
     * id lands 1 block short of the mob and leaves it untouched, while the teleport id lands 1
     * block past it and damages it.
     */
    @Test
    void thunderingSymphonyBurstsWhereAnIronsSpellbooksTeleportLands() {
        ServerPlayer player = ShapeCasts.caster("t7_symphony");
        Mob target = ShapeCasts.mobAhead(player, 10.0);
        castShape(player, SpellRegistry.THUNDERING_SYMPHONY, SpellRegistry.SCORCHING_RAY);
        assertTrue(ThunderingSymphonyService.hasActive(player));

        // A teleport by a spell outside the supported blinks is ignored.
        teleport(player, "irons_spellbooks:fireball", target.m_20185_(), target.m_20186_(), target.m_20189_() - 1.0);
        assertEquals(target.m_21233_(), target.m_21223_());

        teleport(player, "irons_spellbooks:teleport", target.m_20185_(), target.m_20186_(), target.m_20189_() + 1.0);
        assertTrue(target.m_21223_() < target.m_21233_(), "the burst struck the mob by the arrival point");
        ThunderingSymphonyService.cancelIfActive(player);
        target.m_146870_();
    }

    /**
     * Casting takes the held brew as the reagent, and the component then applies its effects
     * scaled by magnitude 1. Both the vanilla effect and the Goety brew effect go from amplifier 0
     * to 1, and chilled goes from a duration of 400 to 200.
     */
    @Test
    void castPotionAppliesAHeldGoetyBrewsEffectsScaledByMagnitude() {
        ServerPlayer caster = ShapeCasts.caster("t7_brew");
        Mob target = ShapeCasts.mobAhead(caster, 3.0);
        ItemStack brew = new ItemStack(ModItems.BREW.get());
        BrewUtils.setCustomEffects(brew, List.of(new MobEffectInstance(MIAEffectRegistry.CHILLED.get(), 400, 0)),
                List.of(new BrewEffectInstance(WEAKENING_BREW, 400, 0)));
        caster.m_21008_(InteractionHand.MAIN_HAND, brew);
        SpellRecipe recipe = ShapeCasts.recipe(SpellRegistry.BEAST_DRIVE, SpellRegistry.CAST_POTION);
        // Magnitude 1 on the single component makes the scaling visible in the amplifier and
        // duration checks below.
        recipe.getComponent(0).setValue(Attribute.MAGNITUDE, 1.0F);
        SpellSource source = new SpellSource(caster, InteractionHand.MAIN_HAND);
        SpellContext context = new SpellContext(caster.m_9236_(), recipe);

        // A false return means no listener cancelled the cast; the brew must already be consumed
        // at this point, before any component applies.
        assertFalse(MinecraftForge.EVENT_BUS.post(new SpellCastEvent(source, recipe, context)));
        assertTrue(caster.m_21205_().m_41619_(), "the brew is taken as the reagent");
        // The recipe has one component, so its result is the first value in the map
        // ApplyComponents returns.
        assertEquals(ComponentApplicationResult.SUCCESS,
                SpellCaster.ApplyComponents(recipe, source, new SpellTarget(target), context).values().iterator().next());

        MobEffectInstance weakness = target.m_21124_(MobEffects.f_19613_);
        assertNotNull(weakness, "the brew effect acted on the target");
        assertEquals(1, weakness.m_19564_());
        MobEffectInstance chilled = target.m_21124_(MIAEffectRegistry.CHILLED.get());
        assertEquals(1, chilled.m_19564_());
        assertEquals(200, chilled.m_19557_(), "magnitude halves the duration");
        target.m_146870_();
    }

    private static List<ResourceLocation> miaPaths(RegisterGuidebooksEvent.GuidebookRegistry registry) {
        // Keeps only paths in this mod's namespace, in their registration order, so sections from
        // other mods do not affect the comparisons.
        return registry.getPaths().stream().filter(p -> p.m_135827_().equals(MnAIntegratedAdventures.MODID)).collect(Collectors.toList());
    }

    private static void castShape(ServerPlayer player, ResourceLocation shape, ResourceLocation component) {
        SpellRecipe recipe = ShapeCasts.recipe(shape, component);
        // The shape id is the failure message, so a failed cast names the shape that failed.
        assertTrue(ShapeCasts.cast(player, recipe).getCode().isConsideredSuccess(), String.valueOf(shape));
    }

    /** The spell entity the other mod's cast spawns, owned by the caster. */
    private static GreenFlameProjectile spellEntity(ServerPlayer caster, LivingEntity target) {
        // Built in the caster's level with the caster in both owner arguments and aimed at the
        // target, then added to the level so that listeners marking new spell entities can act on
        // it. The returned object keeps whatever persistent data they wrote.
        GreenFlameProjectile projectile = new GreenFlameProjectile((ServerLevel) caster.m_9236_(), caster, caster, target, 1.0F);
        caster.m_9236_().m_7967_(projectile);
        projectile.m_146870_();
        return projectile;
    }

    /** Damage of an Iron's Spellbooks damage type (registered by that mod) that the mod's iss_spell_damage tag lists. */
    private static DamageSource issSpellDamage(ServerPlayer caster, GreenFlameProjectile direct) {
        // Looks up the fire_magic key in the irons_spellbooks namespace in the level's damage type
        // registry.
        Holder.Reference<DamageType> fireMagic = caster.m_9236_().m_9598_().<DamageType>m_175515_(Registries.f_268580_).m_246971_(
                ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("irons_spellbooks", "fire_magic")));
        return new DamageSource(fireMagic, direct, caster);
    }

    /** Iron's Spellbooks posts its teleport event, then moves the caster; the check runs on the next ticks. */
    private static void teleport(ServerPlayer player, String spellId, double x, double y, double z) {
        // An empty anonymous subclass gives a spell carrying only the given id, so which blink the
        // handler accepts depends on that id alone.
        AbstractSpell spell = new AbstractSpell(spellId) {
        };
        // A false return shows that no listener cancelled the teleport.
        assertFalse(MinecraftForge.EVENT_BUS.post(new SpellTeleportEvent(spell, player, x, y, z)));
        player.m_6021_(x, y, z);
        TestWorld.tick(2);
    }
}
