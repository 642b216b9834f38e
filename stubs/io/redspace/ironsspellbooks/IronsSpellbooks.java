// Stand-in for Iron's Spellbooks' mod class (that mod can't be had here): only what this mod uses.
package io.redspace.ironsspellbooks;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraftforge.fml.common.Mod;

/** Plumbing: the host constructs it; it adds its data pack's damage types, one per school of magic. */
@Mod(IronsSpellbooks.MODID)
public class IronsSpellbooks {
    public static final String MODID = "irons_spellbooks";

    public IronsSpellbooks() {
        for (String school : new String[] {"fire", "ice", "lightning", "holy", "ender", "blood", "evocation", "nature", "eldritch"})
            ClasspathResourceManager.addBuiltIn(new ResourceLocation(MODID, "damage_type/" + school + "_magic.json"),
                    "{\"message_id\":\"" + MODID + "." + school + "_magic\",\"exhaustion\":0.0,\"scaling\":\"when_caused_by_living_non_player\"}");
    }
}
