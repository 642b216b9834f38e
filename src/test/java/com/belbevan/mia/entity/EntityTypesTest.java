package com.belbevan.mia.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.belbevan.mia.TestWorld;

import launcher.Launcher;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

/** Each mia entity type builds its entity through the registered factory, and the entity ticks in the level. */
class EntityTypesTest {

    @Test
    void everyRegisteredTypeCreatesAnEntityThatTicks() {
        Launcher launcher = TestWorld.boot();
        List<ResourceLocation> ids = ForgeRegistries.ENTITY_TYPES.getKeys().stream()
                .filter(id -> id.m_135827_().equals("mia")).toList();
        assertEquals(16, ids.size(), ids.toString());
        for (ResourceLocation id : ids) {
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id);
            Entity entity = type.m_20615_(launcher.level);
            assertNotNull(entity, id.toString());
            assertEquals(type, entity.m_6095_(), id.toString());
            entity.m_6034_(0.5, 80, 0.5);
            launcher.level.m_7967_(entity);
            int before = entity.f_19797_;
            TestWorld.tick(3);
            // An entity with nothing to do (no caster, no passenger) may remove itself; either way it ticked.
            assertTrue(entity.f_19797_ > before || entity.m_213877_(), id + " never ticked");
            entity.m_146870_();
        }
    }
}
