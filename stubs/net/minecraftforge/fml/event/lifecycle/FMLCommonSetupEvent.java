// Stand-in for Forge's FMLCommonSetupEvent (the game can't be had here): only what this mod uses.
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
