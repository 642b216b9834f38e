// Stand-in for MagiChem's EntitiesRegistry (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.registry;

import com.aranaira.magichem.entities.GnosticOrbExecutorEntity;
import com.aranaira.magichem.entities.ShlorpEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class EntitiesRegistry {
    public static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "magichem");

    public static final RegistryObject<EntityType<ShlorpEntity>> SHLORP_ENTITY = ENTITIES.register("shlorp",
            () -> EntityType.Builder.<ShlorpEntity>m_20704_(ShlorpEntity::new, MobCategory.MISC).m_20712_("magichem:shlorp"));
    public static final RegistryObject<EntityType<GnosticOrbExecutorEntity>> GNOSTIC_ORB_EXECUTOR = ENTITIES.register("gnostic_orb_executor",
            () -> EntityType.Builder.<GnosticOrbExecutorEntity>m_20704_(GnosticOrbExecutorEntity::new, MobCategory.MISC).m_20712_("magichem:gnostic_orb_executor"));
}
