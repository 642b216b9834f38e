/*
 * Exercises the mod's enchantments by putting enchanted stacks where the game reads them and then
 * firing the Forge events or world ticks that trigger each effect. The static helpers build the
 * fixtures: enchanted layers one enchantment onto a stack, item makes a bare stack, construct
 * spawns an owned animated construct, and spell builds a one-component spell with a chosen shape.
 * Device records every acceleration level the Jump on Device handler requests, so the jump tests
 * can check which device was accelerated and at what level. Each test works at its own
 * coordinates, and any block or entity it creates is undone in a finally block.
 */
package com.belbevan.mia.enchantment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aranaira.magichem.registry.BlockRegistry;
import com.belbevan.mia.TestWorld;
import com.belbevan.mia.construct.ConstructEnhancementController;
import com.belbevan.mia.construct.ConstructProgramData;
import com.belbevan.mia.construct.RunicAegisService;
import com.belbevan.mia.recipe.ShippedData;
import com.belbevan.mia.registry.MIAEffectRegistry;
import com.belbevan.mia.registry.MIAEnchantmentRegistry;
import com.belbevan.mia.registry.MIAPotionRegistry;
import com.belbevan.mia.registry.SpellRegistry;
import com.mna.Registries;
import com.mna.api.entities.construct.ConstructCapability;
import com.mna.api.entities.construct.ConstructMaterial;
import com.mna.api.entities.construct.ConstructSlot;
import com.mna.api.entities.construct.ItemConstructPart;
import com.mna.blocks.tileentities.ScrollShelfTile;
import com.mna.capabilities.playerdata.magic.PlayerMagicProvider;
import com.mna.entities.EntityInit;
import com.mna.entities.constructs.ai.ConstructHunt;
import com.mna.entities.constructs.animated.Construct;
import com.mna.items.artifice.curio.ItemEldritchOrb;
import com.mna.items.constructs.parts.head.ConstructPartSmartHead;
import com.mna.spells.crafting.SpellRecipe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AnvilUpdateEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

import top.theillusivec4.curios.api.CuriosApi;

/** The mod's enchantments, reached through the events and hosts that read them. */
class EnchantmentsTest {

    /**
     * Copies the stack's current enchantments into an ordered map, sets this enchantment's level
     * and writes the whole map back. This means calls can be nested to stack several enchantments,
     * and a second call for the same enchantment replaces its level instead of adding a duplicate.
     * The same stack instance is returned.
     */
    static ItemStack enchanted(ItemStack stack, Enchantment enchantment, int level) {
        Map<Enchantment, Integer> map = new java.util.LinkedHashMap<>(EnchantmentHelper.m_44831_(stack));
        map.put(enchantment, level);
        EnchantmentHelper.m_44865_(map, stack);
        return stack;
    }

    /**
     * Each call constructs a new Item with default properties, giving a stack of no specific kind;
     * the Mnemonic Echo test asserts that such a stack is refused.
     */
    static ItemStack item() {
        return new ItemStack(new Item(new Item.Properties()));
    }

    /**
     * A MagiChem device in the state the game's acceleration mixins give it (working, accelerable): the
     * mixins themselves need the mixin runtime, which this build does not run.
     */
    static final class Device extends BlockEntity implements JumpOnDeviceAccelerator {
        /**
         * Fixed at construction; it is both what mia$isWorking reports and what mia$tryAccelerate
         * returns.
         */
        final boolean working;
        /**
         * Every level passed to mia$tryAccelerate, in call order, recorded even when the device is
         * not working. An empty list therefore means the handler never offered this device an
         * acceleration at all.
         */
        final List<Integer> accelerations = new ArrayList<>();

        Device(BlockPos pos, BlockState state, boolean working) {
            super(null, pos, state);
            this.working = working;
        }

        @Override public boolean mia$isWorking() { return working; }

        /**
         * Logs the level before answering, so a stopped device that was offered acceleration would
         * still show the attempt.
         */
        @Override public boolean mia$tryAccelerate(int level) {
            accelerations.add(level);
            return working;
        }
    }

    @Test
    void jumpOnDeviceBootsSpendManaToAccelerateTheNearestWorkingDevice() {
        ServerPlayer player = TestWorld.newPlayer("device_jumper");
        // The player stands at a block centre with the two centrifuges one block below feet level,
        // one block to either side on x.
        player.m_6034_(8000.5D, 64.0D, 8000.5D);
        Level level = player.m_9236_();
        BlockPos near = new BlockPos(8001, 63, 8000);
        BlockPos idle = new BlockPos(7999, 63, 8000);
        level.m_7731_(near, BlockRegistry.CENTRIFUGE.get().m_49966_(), 3);
        level.m_7731_(idle, BlockRegistry.CENTRIFUGE.get().m_49966_(), 3);
        // Each Device is built from the state just placed and set as the block entity at its
        // position, which is where the jump handler looks for it.
        Device working = new Device(near, level.m_8055_(near), true);
        Device stopped = new Device(idle, level.m_8055_(idle), false);
        level.m_151523_(working);
        level.m_151523_(stopped);
        // orElseThrow fails the test at once if the player lacks the magic capability.
        var mana = player.getCapability(PlayerMagicProvider.MAGIC).orElseThrow(AssertionError::new).getCastingResource();
        try {
            // Without the enchanted boots, a jump must leave the working device untouched.
            MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(player));
            assertTrue(working.accelerations.isEmpty());

            // Level 2 boots go in the feet slot.
            player.m_8061_(EquipmentSlot.FEET, enchanted(item(), MIAEnchantmentRegistry.JUMP_ON_DEVICE.get(), 2));
            MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(player));

            // Only the working device is accelerated, and it receives the boots' level unchanged;
            // the stopped one was skipped before any call.
            assertEquals(List.of(2), working.accelerations);
            assertTrue(stopped.accelerations.isEmpty());
            // 3% of the 100 maximum per level.
            assertEquals(mana.getMaxAmount() - 6.0F, mana.getAmount(), 1.0E-4F);
        } finally {
            // Runs even when an assertion fails, so the centrifuges do not linger into later
            // tests.
            level.m_7731_(near, Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(idle, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void jumpOnDeviceCountsAtMostThreeLevelsAndNeedsTheWholeCostInMana() {
        ServerPlayer player = TestWorld.newPlayer("device_overjumper");
        // The fusery sits two blocks below the player's feet, at 62 against 64, and still counts
        // as in reach.
        player.m_6034_(8050.5D, 64.0D, 8050.5D);
        Level level = player.m_9236_();
        BlockPos pos = new BlockPos(8050, 62, 8050);
        level.m_7731_(pos, BlockRegistry.FUSERY.get().m_49966_(), 3);
        Device device = new Device(pos, level.m_8055_(pos), true);
        level.m_151523_(device);
        var mana = player.getCapability(PlayerMagicProvider.MAGIC).orElseThrow(AssertionError::new).getCastingResource();
        // Level 5, above the cap of three levels.
        player.m_8061_(EquipmentSlot.FEET, enchanted(item(), MIAEnchantmentRegistry.JUMP_ON_DEVICE.get(), 5));
        try {
            MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(player));
            // Level 5 counts as 3: the device receives 3, and the cost is 3 × 3% of the 100
            // maximum, which is 9 mana.
            assertEquals(List.of(3), device.accelerations);
            assertEquals(mana.getMaxAmount() - 9.0F, mana.getAmount(), 1.0E-4F);

            // 8 mana is one short of the 9 that the capped level costs. The second jump must
            // therefore neither accelerate nor spend: the list stays [3] and the mana stays at 8,
            // which shows that the whole cost is checked before any of it is taken.
            mana.setAmount(8.0F);
            MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(player));
            assertEquals(List.of(3), device.accelerations);
            assertEquals(8.0F, mana.getAmount(), 1.0E-4F);
        } finally {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void mnemonicEchoMakesAnEldritchOrbPulseWhenWornAsACurio() {
        // Both effects are looked up by id. The first is applied at amplifier 0 (level I) and the
        // second at amplifier 1 (level II), each for 400 ticks on both players.
        MobEffect light = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("mna", "entangle"));
        MobEffect heavy = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("mna", "gravity_well"));
        ItemEldritchOrb orbItem = new ItemEldritchOrb(new Item.Properties(), 100.0F);
        // The echo orb carries Mnemonic Echo plus Enchantments.f_44978_ at level 1, and the plain
        // orb carries only the latter, so any difference between the two wearers comes from
        // Mnemonic Echo.
        ItemStack echo = enchanted(enchanted(new ItemStack(orbItem), MIAEnchantmentRegistry.MNEMONIC_ECHO.get(), 1), Enchantments.f_44978_, 1);
        ItemStack plain = enchanted(new ItemStack(orbItem), Enchantments.f_44978_, 1);
        // The enchantment accepts an eldritch orb stack, even one already enchanted, and refuses a
        // bare item.
        assertTrue(MIAEnchantmentRegistry.MNEMONIC_ECHO.get().m_6081_(plain));
        assertFalse(MIAEnchantmentRegistry.MNEMONIC_ECHO.get().m_6081_(item()));

        ServerPlayer wearer = TestWorld.newPlayer("echo_wearer");
        ServerPlayer other = TestWorld.newPlayer("plain_orb_wearer");
        for (ServerPlayer p : new ServerPlayer[] {wearer, other}) {
            p.m_7292_(new MobEffectInstance(light, 400, 0));
            p.m_7292_(new MobEffectInstance(heavy, 400, 1));
        }
        // Each orb goes into slot 0 of its player's "charm" curio handler. No tick runs
        // afterwards, so the cleanse has to fire as the stack enters the slot.
        CuriosApi.getCuriosInventory(wearer).orElseThrow(AssertionError::new).getStacksHandler("charm")
                .orElseThrow(AssertionError::new).getStacks().setStackInSlot(0, echo);
        CuriosApi.getCuriosInventory(other).orElseThrow(AssertionError::new).getStacksHandler("charm")
                .orElseThrow(AssertionError::new).getStacks().setStackInSlot(0, plain);

        // The equip pulse's Smite I cleanses harmful effects up to level I.
        assertFalse(wearer.m_21023_(light));
        assertTrue(wearer.m_21023_(heavy));
        assertTrue(other.m_21023_(light));
    }

    /**
     * Spawns an animated construct owned by the given player at x, y 64, z 8200.5 in the owner's
     * level. Callers discard it in their finally block.
     */
    static Construct construct(ServerPlayer owner, double x) {
        Construct construct = EntityInit.ANIMATED_CONSTRUCT.get().m_20615_(owner.m_9236_());
        construct.m_6034_(x, 64.0D, 8200.5D);
        construct.setOwner(owner);
        owner.m_9236_().m_7967_(construct);
        return construct;
    }

    @Test
    void runicAegisHatShieldsABlockingConstructUnlessItHunts() {
        ServerPlayer owner = TestWorld.newPlayer("aegis_owner");
        Construct construct = construct(owner, 8200.5D);
        // Runic Aegis is read from the construct's hat slot.
        construct.getConstructData().setHat(enchanted(item(), MIAEnchantmentRegistry.RUNIC_AEGIS.get(), 1));
        construct.getConstructData().setPart(ConstructSlot.LEFT_ARM,
                new ItemConstructPart(ConstructSlot.LEFT_ARM, ConstructMaterial.IRON, ConstructCapability.BLOCK));
        try {
            // Forty ticks give the aegis time to apply its shield. The assertion reads the
            // amplifier, so 5 means level VI.
            TestWorld.tick(40);
            // An iron blocking arm gives Runic Shield VI.
            assertEquals(5, construct.m_21124_(MIAEffectRegistry.RUNIC_SHIELD.get()).m_19564_());
            // While the construct blocks and does not hunt, its hunt risk is scaled to 0.4.
            assertEquals(0.4F, RunicAegisService.huntRiskMultiplier(construct));

            // Switching the command to a hunt removes the shield within a single tick.
            construct.setCurrentCommand(new ConstructHunt(construct));
            TestWorld.tick(1);
            assertNull(construct.m_21124_(MIAEffectRegistry.RUNIC_SHIELD.get()));
        } finally {
            // Discarded even on failure, so the construct does not keep ticking through later
            // tests.
            construct.m_146870_();
        }
    }

    /**
     * Builds a spell item from the given shape with a single Shadow Drain component. The shelf
     * test varies only the shape, so the blacklist decision rests on the shape alone.
     */
    static ItemStack spell(ResourceLocation shape) {
        SpellRecipe recipe = new SpellRecipe();
        recipe.setShape(Registries.Shape.get().getValue(shape));
        recipe.addComponent(Registries.SpellEffect.get().getValue(SpellRegistry.SHADOW_DRAIN));
        return recipe.createAsSpell();
    }

    @Test
    void programHatsLearnAScrollShelfAndTheConstructSpraysItsPotion() {
        ServerPlayer owner = TestWorld.newPlayer("spray_owner");
        owner.m_20260_(true);
        BlockPos shelfPos = new BlockPos(8300, 64, 8300);
        ScrollShelfTile shelf = new ScrollShelfTile(null, shelfPos, Blocks.f_50016_.m_49966_());
        shelf.m_6836_(0, spell(SpellRegistry.BESTOW_CURSE));
        // The potion stack carries Arsonist's Oil; this is the entry the spray hat later uses on
        // the zombie.
        shelf.m_6836_(1, PotionUtils.m_43549_(new ItemStack(Items.f_42589_), MIAPotionRegistry.ARSONISTS_OIL.get()));
        // Skyfire is on the construct blacklist and is left out.
        shelf.m_6836_(2, spell(SpellRegistry.SKYFIRE));
        owner.m_9236_().m_151523_(shelf);
        ItemStack sprayHat = enchanted(item(), MIAEnchantmentRegistry.POTION_SPRAYING.get(), 1);
        ItemStack arcaneHat = enchanted(item(), MIAEnchantmentRegistry.ARCANE_BOMBARDMENT.get(), 1);
        ItemStack plainHat = item();

        // Each hat is held in the main hand and used on the shelf's top face. post returns whether
        // the event was cancelled, so each enchanted hat must consume the click and the plain hat
        // must let it pass.
        for (ItemStack hat : new ItemStack[] {sprayHat, arcaneHat, plainHat}) {
            owner.m_21008_(InteractionHand.MAIN_HAND, hat);
            PlayerInteractEvent.RightClickBlock click = new PlayerInteractEvent.RightClickBlock(owner, InteractionHand.MAIN_HAND,
                    shelfPos, new BlockHitResult(Vec3.m_82512_(shelfPos), Direction.UP, shelfPos, false));
            assertEquals(hat != plainHat, MinecraftForge.EVENT_BUS.post(click));
        }
        // Each enchanted hat learns exactly one potion and one spell: the three slots minus the
        // blacklisted Skyfire leave 1 + 1.
        for (ItemStack hat : new ItemStack[] {sprayHat, arcaneHat}) {
            assertEquals(1, ConstructProgramData.entries(hat, "potion").size());
            assertEquals(1, ConstructProgramData.entries(hat, "spell").size());
        }
        assertTrue(ConstructProgramData.entries(plainHat, "potion").isEmpty());
        // The owner was sent at least one message while learning.
        assertFalse(owner.sentMessages.isEmpty());

        // The construct stands at x 8210.5 and the zombie two blocks east at 8212.5, both at z
        // 8200.5.
        Construct construct = construct(owner, 8210.5D);
        Zombie zombie = ShippedData.zombie(owner.m_9236_());
        zombie.m_6034_(8212.5D, 64.0D, 8200.5D);
        owner.m_9236_().m_7967_(zombie);
        // Spraying needs the learned hat, a smart head and a right arm that can dispense fluid.
        // The zombie is added straight to the valid targets, so no targeting AI has to run.
        construct.getConstructData().setHat(sprayHat);
        construct.getConstructData().setPart(ConstructSlot.HEAD, new ConstructPartSmartHead(ConstructMaterial.IRON));
        construct.getConstructData().setPart(ConstructSlot.RIGHT_ARM,
                new ItemConstructPart(ConstructSlot.RIGHT_ARM, ConstructMaterial.IRON, ConstructCapability.FLUID_DISPENSE));
        construct.getValidAttackTargets().add(zombie);
        try {
            // The construct's AI task hands each ranged-attack tick to the controller (a mixin in the game).
            ConstructEnhancementController.tick(construct);
            assertTrue(zombie.m_21023_(MIAEffectRegistry.ARSONISTS_OIL.get()));
        } finally {
            construct.m_146870_();
            zombie.m_146870_();
        }
    }

    @Test
    void constructHatEnchantmentsGoOnAHelmetOnly() {
        // Boots TestWorld so that the vanilla items resolve by id through ForgeRegistries.
        TestWorld.boot();
        ItemStack helmet = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft", "iron_helmet")));
        ItemStack diamond = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft", "diamond")));
        for (Enchantment hat : List.of(MIAEnchantmentRegistry.POTION_SPRAYING.get(), MIAEnchantmentRegistry.ARCANE_BOMBARDMENT.get(),
                MIAEnchantmentRegistry.RUNIC_AEGIS.get())) {
            // Each hat enchantment accepts an iron helmet and refuses a diamond; toString names
            // the failing enchantment in the assertion message.
            assertTrue(hat.m_6081_(helmet), hat.toString());
            assertFalse(hat.m_6081_(diamond), hat.toString());
        }
    }

    @Test
    void anvilKeepsNeverUpgradeEnchantmentsAtTheirLevelAndLeavesOthersAlone() {
        ServerPlayer player = TestWorld.newPlayer("anvil_user");
        Enchantment jump = MIAEnchantmentRegistry.JUMP_ON_DEVICE.get();

        // Jump on Device stays at 2 when two level 2 stacks are merged with 3 proposed.
        // Enchantments.f_44978_ in the same merge keeps the proposed 3, so the handler changes
        // only its own enchantments.
        assertEquals(2, anvil(player, jump, 2, 3));
        assertEquals(3, anvil(player, Enchantments.f_44978_, 2, 3));
        // Unequal levels are no upgrade merge: the proposal stands.
        ItemStack left = enchanted(item(), jump, 1);
        AnvilUpdateEvent unequal = new AnvilUpdateEvent(left, enchanted(item(), jump, 2), "", 1, player);
        // The output starts as a copy of the level 1 left stack raised to 2.
        unequal.setOutput(enchanted(left.m_41777_(), jump, 2));
        MinecraftForge.EVENT_BUS.post(unequal);
        assertEquals(2, EnchantmentHelper.m_44843_(jump, unequal.getOutput()));
    }

    /** Two items at the same level merged on the anvil, with the game proposing the next level. */
    private static int anvil(ServerPlayer player, Enchantment enchantment, int level, int proposed) {
        // Left and right carry the enchantment at the same level, which is the case treated as an
        // upgrade merge.
        ItemStack left = enchanted(item(), enchantment, level);
        AnvilUpdateEvent event = new AnvilUpdateEvent(left, enchanted(item(), enchantment, level), "", 1, player);
        // The proposed output is a copy of left with the enchantment set to the proposed level, so
        // left itself keeps its level.
        event.setOutput(enchanted(left.m_41777_(), enchantment, proposed));
        MinecraftForge.EVENT_BUS.post(event);
        // Reads the enchantment's level from whatever output the handlers left in the event.
        return EnchantmentHelper.m_44843_(enchantment, event.getOutput());
    }
}
