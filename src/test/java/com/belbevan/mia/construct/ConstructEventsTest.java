package com.belbevan.mia.construct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbevan.mia.TestWorld;
import com.belbevan.mia.registry.MIAAttributeRegistry;
import com.belbevan.mia.registry.MIAEffectRegistry;
import com.belbevan.mia.registry.MIAEnchantmentRegistry;
import com.belbevan.mia.registry.SpellRegistry;
import com.mna.api.entities.construct.ConstructCapability;
import com.mna.api.entities.construct.ConstructMaterial;
import com.mna.api.entities.construct.ConstructSlot;
import com.mna.blocks.tileentities.ScrollShelfTile;
import com.mna.entities.EntityInit;
import com.mna.entities.constructs.ai.ConstructHunt;
import com.mna.entities.constructs.animated.Construct;
import com.mna.entities.constructs.animated.ConstructConstruction;
import com.mna.api.entities.construct.ItemConstructPart;
import com.mna.spells.crafting.SpellRecipe;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

/** Construct handlers: fnc smite on melee, runic aegis shield refresh, scroll shelf program imprint. */
class ConstructEventsTest {

    static ItemStack hat(Enchantment enchantment) {
        ItemStack hat = new ItemStack(Items.f_42590_);
        EnchantmentHelper.m_44865_(Map.of(enchantment, 1), hat);
        return hat;
    }

    static SpellRecipe spell(ResourceLocation shape) {
        SpellRecipe recipe = new SpellRecipe();
        recipe.setShape(com.mna.Registries.Shape.get().getValue(shape));
        recipe.addComponent(com.mna.Registries.SpellEffect.get().getValue(SpellRegistry.SHADOW_DRAIN));
        return recipe;
    }

    static Construct construct(ServerPlayer owner) {
        Construct construct = EntityInit.ANIMATED_CONSTRUCT.get().m_20615_(owner.m_9236_());
        construct.setOwner(owner);
        return construct;
    }

    @Test
    void storedSmiteAddsItsDamageAndEffectsToTheNextMeleeHitOnce() {
        ServerPlayer owner = TestWorld.newPlayer("smite_owner");
        ServerPlayer victim = TestWorld.newPlayer("smite_victim");
        Construct construct = construct(owner);
        CompoundTag smite = new CompoundTag();
        smite.m_128350_("shape_damage", 3.0F);
        ListTag components = new ListTag();
        CompoundTag crippling = new CompoundTag();
        crippling.m_128359_("name", "crippling_smite");
        crippling.m_128405_("damage", 2);
        crippling.m_128405_("magnitude", 2);
        crippling.m_128405_("duration", 5);
        components.add(crippling);
        smite.m_128365_("components", components);
        construct.getPersistentData().m_128365_("mia_fnc_construct_smite", smite);

        LivingHurtEvent hit = new LivingHurtEvent(victim, construct.m_269291_().m_269333_(construct), 4.0F);
        MinecraftForge.EVENT_BUS.post(hit);
        LivingHurtEvent next = new LivingHurtEvent(victim, construct.m_269291_().m_269333_(construct), 4.0F);
        MinecraftForge.EVENT_BUS.post(next);

        assertEquals(9.0F, hit.getAmount());
        assertEquals(1, victim.m_21124_(MobEffects.f_19597_).m_19564_());
        assertEquals(100, victim.m_21124_(MobEffects.f_19613_).m_19557_());
        assertEquals(4.0F, next.getAmount());
    }

    @Test
    void runicAegisRefreshesAShieldByArmQualityAndDropsItWhileHunting() {
        ServerPlayer owner = TestWorld.newPlayer("aegis_owner");
        Construct construct = construct(owner);
        ConstructConstruction data = construct.getConstructData();
        data.setHat(hat(MIAEnchantmentRegistry.RUNIC_AEGIS.get()));
        data.setPart(ConstructSlot.LEFT_ARM, new ItemConstructPart(ConstructSlot.LEFT_ARM, ConstructMaterial.OBSIDIAN, ConstructCapability.BLOCK));
        construct.f_19797_ = Math.floorMod(-construct.m_19879_(), 40);

        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(construct));
        assertEquals(7, construct.m_21124_(MIAEffectRegistry.RUNIC_SHIELD.get()).m_19564_());

        construct.setCurrentCommand(new ConstructHunt(construct));
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(construct));
        assertFalse(construct.m_21023_(MIAEffectRegistry.RUNIC_SHIELD.get()));
    }

    @Test
    void aHuntingConstructLosesItsStaticDamageReduction() {
        ServerPlayer owner = TestWorld.newPlayer("hunt_owner");
        Construct construct = construct(owner);
        construct.m_21051_(MIAAttributeRegistry.DAMAGE_REDUCTION.get()).m_22100_(0.5D);
        LivingHurtEvent idle = new LivingHurtEvent(construct, owner.m_269291_().m_269075_(owner), 10.0F);
        MinecraftForge.EVENT_BUS.post(idle);

        construct.setCurrentCommand(new ConstructHunt(construct));
        LivingHurtEvent hunting = new LivingHurtEvent(construct, owner.m_269291_().m_269075_(owner), 10.0F);
        MinecraftForge.EVENT_BUS.post(hunting);

        assertEquals(5.0F, idle.getAmount(), 1.0E-4F);
        assertEquals(10.0F, hunting.getAmount(), 1.0E-4F);
    }

    @Test
    void sneakClickingAScrollShelfWithAProgrammableHatImprintsItsSpellsAndPotions() {
        ServerPlayer player = TestWorld.newPlayer("shelf_user");
        BlockPos pos = new BlockPos(9100, 64, 9100);
        ScrollShelfTile shelf = new ScrollShelfTile(null, pos, Blocks.f_50016_.m_49966_());
        player.m_9236_().m_151523_(shelf);
        shelf.m_6836_(0, spell(SpellRegistry.BESTOW_CURSE).createAsSpell());
        shelf.m_6836_(1, new ItemStack(Items.f_42589_));
        // Skyfire is on the construct blacklist and is left out.
        shelf.m_6836_(2, spell(SpellRegistry.SKYFIRE).createAsSpell());
        ItemStack hat = hat(MIAEnchantmentRegistry.ARCANE_BOMBARDMENT.get());
        player.m_21008_(InteractionHand.MAIN_HAND, hat);
        player.m_20260_(true);

        PlayerInteractEvent.RightClickBlock click = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        assertTrue(MinecraftForge.EVENT_BUS.post(click));

        ListTag entries = hat.m_41783_().m_128469_(ConstructProgramData.TAG_PROGRAM).m_128437_("entries", 10);
        assertEquals(2, entries.size());
        assertEquals(1, ConstructProgramData.entries(hat, "potion").size());
        assertEquals(1, ConstructProgramData.entries(hat, "spell").size());
        assertFalse(player.sentMessages.isEmpty());
    }
}
