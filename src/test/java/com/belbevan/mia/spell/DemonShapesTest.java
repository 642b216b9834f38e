package com.belbevan.mia.spell;

import static com.belbevan.mia.spell.ShapeCasts.*;
import static org.junit.jupiter.api.Assertions.*;

import com.belbevan.mia.TestWorld;
import com.belbevan.mia.registry.SpellRegistry;
import com.belbevan.mia.spell.demon.BeastDriveMawEntity;
import com.belbevan.mia.spell.demon.BlazingFlameVortexEntity;
import com.belbevan.mia.spell.demon.BlazingWaltzChannelController;
import com.mna.api.capabilities.resource.ICastingResource;
import com.mna.api.spells.attributes.Attribute;
import com.mna.capabilities.playerdata.magic.PlayerMagicProvider;
import com.mna.spells.crafting.SpellRecipe;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The demon shapes: Blazing Waltz and Beast Drive. */
class DemonShapesTest {

    @Test
    void blazingWaltzWithFireCostsTripleManaAndSpawnsFlameVorticesThroughItsChannel() {
        ServerPlayer player = caster("waltz");
        ICastingResource mana = player.getCapability(PlayerMagicProvider.MAGIC).orElse(null).getCastingResource();
        SpellRecipe recipe = recipe(SpellRegistry.BLAZING_WALTZ, SpellRegistry.SCORCHING_RAY);
        float cost = recipe.getManaCost();

        cast(player, recipe);

        assertEquals(mana.getMaxAmount() - 3.0F * cost, mana.getAmount(), 1.0E-3F, "hellfire triples the cost");
        assertEquals(1, near(player, BlazingWaltzChannelController.class, 4).size());
        assertEquals(1, near(player, BlazingFlameVortexEntity.class, 16).size(), "the first vortex at once");
        TestWorld.tick(40);
        assertTrue(near(player, BlazingFlameVortexEntity.class, 16).size() > 1);
    }

    @Test
    void beastDriveSummonsAMawOnTheMobInSightThatBitesIt() {
        ServerPlayer player = caster("beast_drive");
        Dummy target = mobAhead(player, 8.0);

        cast(player, recipe(SpellRegistry.BEAST_DRIVE, SpellRegistry.SCORCHING_RAY));

        assertEquals(1, near(player, BeastDriveMawEntity.class, 16).size());
        TestWorld.tick(20);
        assertTrue(target.m_21223_() < target.m_21233_(), "bitten");
        target.m_146870_();
    }

    @Test
    void beastDriveWithPrecisionSummonsNoMaw() {
        ServerPlayer player = caster("beast_drive_precision");

        cast(player, with(recipe(SpellRegistry.BEAST_DRIVE, SpellRegistry.SCORCHING_RAY), Attribute.PRECISION, 1));

        assertTrue(near(player, BeastDriveMawEntity.class, 16).isEmpty());
    }
}
