/*
 * Casts each council shape through the shared ShapeCasts helpers, using SCORCHING_RAY as the
 * component, and checks what the shape leaves in the test world. Stellar Guidance should put a
 * StellarGuidanceController on a floor. Celestial Axis should make a CelestialAxisController whose
 * beam damages a dummy mob only after a windup. Firmament Linkage should spend stardust from the
 * off hand and set a private cooldown. Time moves only through TestWorld.tick, so each tick count
 * places an assertion before or after a timed phase. Each test removes the floors, mobs and fields
 * it creates, because all the tests share one world.
 */
package com.belbevan.mia.spell;

import static com.belbevan.mia.spell.ShapeCasts.*;
import static org.junit.jupiter.api.Assertions.*;

import com.belbevan.mia.TestWorld;
import com.belbevan.mia.registry.SpellRegistry;
import com.belbevan.mia.spell.cooldown.PrivateSpellCooldownService;
import com.belbevan.mia.spell.council.CelestialAxisController;
import com.belbevan.mia.spell.council.FirmamentLinkageService;
import com.belbevan.mia.spell.council.FirmamentLinkageShape;
import com.belbevan.mia.spell.council.StellarGuidanceController;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** The council shapes: Stellar Guidance, Celestial Axis and Firmament Linkage. */
class CouncilShapesTest {
    private static final ResourceLocation STARDUST = new ResourceLocation("magichem", "stardust");

    /** MagiChem's stardust, the celestial reagent that opens a linkage. */
    private static Item stardust() {
        return ForgeRegistries.ITEMS.getValue(STARDUST);
    }

    @Test
    void stellarGuidanceSpawnsItsControllerOnTheGroundItIsAimedAt() {
        ServerPlayer player = caster("stellar");
        // This floor(player, true) is paired with floor(player, false) at the end of the test, so
        // the floor does not stay for later tests.
        floor(player, true);
        player.m_146926_(30.0F);

        cast(player, recipe(SpellRegistry.STELLAR_GUIDANCE, SpellRegistry.SCORCHING_RAY));

        // Exactly one controller is expected within 16 blocks, so both a missing spawn and a
        // double spawn fail here.
        List<StellarGuidanceController> fields = near(player, StellarGuidanceController.class, 16);
        assertEquals(1, fields.size());
        // Ahead means a z larger than the caster's by more than one block, which is where the
        // look, set through the 30.0F passed to m_146926_, meets the floor.
        assertTrue(fields.get(0).m_20189_() > player.m_20189_() + 1.0, "placed ahead where the look meets the ground");
        // Heights equal within 1.0E-6 put the field on the same top face the caster stands on.
        assertEquals(player.m_20186_(), fields.get(0).m_20186_(), 1.0E-6, "on the floor's top face");
        floor(player, false);
    }

    @Test
    void stellarGuidanceAimedAtTheOpenSkyPlacesNoField() {
        ServerPlayer player = caster("stellar_sky");
        // Off the line z = 0, where other tests leave their players standing.
        player.m_6034_(player.m_20185_(), 64, -3000);
        floor(player, true);
        // The -60.0F setting makes this cast a miss. The search radius of 32 is wider than the 16
        // used above, so a field anywhere on the floor below would still be found.
        player.m_146926_(-60.0F);

        cast(player, recipe(SpellRegistry.STELLAR_GUIDANCE, SpellRegistry.SCORCHING_RAY));

        assertTrue(near(player, StellarGuidanceController.class, 32).isEmpty(), "a miss places no field on the floor below");
        floor(player, false);
    }

    @Test
    void celestialAxisBeamsTheSpellIntoAMobAheadAfterItsWindupAndEndsWithItsChannel() {
        ServerPlayer player = caster("celestial_axis");
        Dummy target = mobAhead(player, 5.0);

        cast(player, recipe(SpellRegistry.CELESTIAL_AXIS, SpellRegistry.SCORCHING_RAY));
        assertEquals(player.m_21233_(), player.m_21223_(), "the caster is not struck by its own cast");
        // get(0) throws if no controller exists, so the cast itself must create one.
        CelestialAxisController controller = near(player, CelestialAxisController.class, 16).get(0);
        // Timeline: at tick 20 the target is untouched, by tick 45 it has taken damage, and by
        // tick 105 the controller is removed. A 5 s channel is 100 ticks at 20 ticks per second,
        // so tick 105 is past its end.
        TestWorld.tick(20);
        assertEquals(target.m_21233_(), target.m_21223_(), "nothing during the windup");
        TestWorld.tick(25);
        assertTrue(target.m_21223_() < target.m_21233_(), "struck by the beam");
        TestWorld.tick(60);
        assertTrue(controller.m_213877_(), "gone after the 5 s channel");
        target.m_146870_();
    }

    @Test
    void firmamentLinkageSpendsTheCelestialReagentOpensTheFieldAndStartsItsPrivateCooldown() {
        ServerPlayer player = caster("firmament");
        // Two stardust go in the off hand, and after one cast the stack count is 1, so opening
        // spends exactly one reagent.
        player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(stardust(), 2));

        cast(player, recipe(SpellRegistry.FIRMAMENT_LINKAGE, SpellRegistry.SCORCHING_RAY));

        assertTrue(FirmamentLinkageService.hasActive(player));
        assertEquals(1, player.m_21120_(InteractionHand.OFF_HAND).m_41613_());
        // 11_000 ticks is 550 s, and the cooldown remaining just after the cast must exceed that.
        assertTrue(PrivateSpellCooldownService.remainingTicks(player, FirmamentLinkageShape.PRIVATE_COOLDOWN_ID) > 11_000);
        // Recasting after 21 ticks follows the same steps the next test shows closing the linkage,
        // so no field stays active.
        TestWorld.tick(21);
        cast(player, recipe(SpellRegistry.FIRMAMENT_LINKAGE, SpellRegistry.SCORCHING_RAY));
    }

    @Test
    void firmamentLinkageClosesWithoutAReagentButWillNotOpenWithoutOne() {
        ServerPlayer player = caster("firmament_rules");
        // With no reagent, the cast must leave nothing active and send the no_celestial_reagent
        // message key.
        cast(player, recipe(SpellRegistry.FIRMAMENT_LINKAGE, SpellRegistry.SCORCHING_RAY));
        assertFalse(FirmamentLinkageService.hasActive(player));
        assertTrue(messages(player).contains("message.mia.firmament_linkage.no_celestial_reagent"));

        // A single stardust is consumed on opening, and the off hand then holds Items.f_42590_
        // rather than an empty stack.
        player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(stardust()));
        cast(player, recipe(SpellRegistry.FIRMAMENT_LINKAGE, SpellRegistry.SCORCHING_RAY));
        assertTrue(FirmamentLinkageService.hasActive(player));
        assertSame(Items.f_42590_, player.m_21120_(InteractionHand.OFF_HAND).m_41720_(), "the last reagent leaves its bottle");
        TestWorld.tick(21);
        // There is still no reagent in hand, yet this cast closes the open linkage, so closing
        // needs no reagent.
        cast(player, recipe(SpellRegistry.FIRMAMENT_LINKAGE, SpellRegistry.SCORCHING_RAY));
        assertFalse(FirmamentLinkageService.hasActive(player));
    }
}
