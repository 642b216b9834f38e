// Stand-in for MagiChem's BlockRegistry (that mod can't be had here): only what this mod uses.
package com.aranaira.magichem.registry;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class BlockRegistry {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "magichem");

    public static final RegistryObject<Block> ACID_BASIN = device("acid_basin");
    public static final RegistryObject<Block> ASTRAL_OBSERVER = device("astral_observer");
    public static final RegistryObject<Block> CENTRIFUGE = device("centrifuge");
    public static final RegistryObject<Block> CONJURER = device("conjurer");
    public static final RegistryObject<Block> DISTILLERY = device("distillery");
    public static final RegistryObject<Block> FUSERY = device("fusery");
    public static final RegistryObject<Block> GNOSTIC_ORB = device("gnostic_orb");
    public static final RegistryObject<Block> VARIEGATOR = device("variegator");

    /**
     * Each device here is a plain Block with no block entity, unlike MagiChem, whose machines such
     * as the centrifuge and distillery come with block entities.
     */
    private static RegistryObject<Block> device(String name) {
        return BLOCKS.register(name, () -> new Block(BlockBehaviour.Properties.m_284310_()));
    }
}
