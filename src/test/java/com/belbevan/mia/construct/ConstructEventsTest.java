/*
 * Checks that a smite stored on a construct is added once to its next melee hit. The stored data
 * is an NBT compound under "mia_fnc_construct_smite" in the construct's persistent data. It holds
 * a shape damage value and a list of components, each with a name, damage, magnitude and duration.
 * Two hurt events with the construct as source are posted in a row, and the test then compares the
 * amounts and the effects left on the victim.
 */
package com.belbevan.mia.construct;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbevan.mia.TestWorld;
import com.mna.entities.EntityInit;
import com.mna.entities.constructs.animated.Construct;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import org.junit.jupiter.api.Test;

/** Construct handlers: a stored fnc smite on the construct's melee hit. */
class ConstructEventsTest {

    @Test
    void storedSmiteAddsItsDamageAndEffectsToTheNextMeleeHitOnce() {
        ServerPlayer owner = TestWorld.newPlayer("smite_owner");
        ServerPlayer victim = TestWorld.newPlayer("smite_victim");
        Construct construct = EntityInit.ANIMATED_CONSTRUCT.get().m_20615_(owner.m_9236_());
        // The construct gets an owner, which the handler may need to accept the stored smite.
        construct.setOwner(owner);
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

        // The first hit comes to 4 + 3 from shape_damage + 2 from the component = 9. The second
        // event, posted with the same base 4, stays at 4, which shows the stored smite was used
        // up.
        LivingHurtEvent hit = new LivingHurtEvent(victim, construct.m_269291_().m_269333_(construct), 4.0F);
        MinecraftForge.EVENT_BUS.post(hit);
        LivingHurtEvent next = new LivingHurtEvent(victim, construct.m_269291_().m_269333_(construct), 4.0F);
        MinecraftForge.EVENT_BUS.post(next);

        assertEquals(9.0F, hit.getAmount());
        // Magnitude 2 reads back as 1, and duration 5 reads back as 100, that is 20 per unit of
        // duration.
        assertEquals(1, victim.m_21124_(MobEffects.f_19597_).m_19564_());
        assertEquals(100, victim.m_21124_(MobEffects.f_19613_).m_19557_());
        assertEquals(4.0F, next.getAmount());
    }
}
