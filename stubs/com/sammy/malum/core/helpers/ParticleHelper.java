// Stand-in for Malum's ParticleHelper (that mod can't be had here): only what this mod uses.
package com.sammy.malum.core.helpers;

import com.sammy.malum.common.item.ISpiritAffiliatedItem;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ParticleHelper {
    public static SlashParticleEffectBuilder createSlashingEffect(ResourceLocation type) {
        return new SlashParticleEffectBuilder(type);
    }

    // Describes one slash effect; spawning it draws particles, which do nothing here.
    public static class SlashParticleEffectBuilder {
        private final ResourceLocation type;
        private ISpiritAffiliatedItem spiritType;
        private float slashAngle;
        private boolean mirrored;

        SlashParticleEffectBuilder(ResourceLocation type) {
            this.type = type;
        }

        public SlashParticleEffectBuilder setSpiritType(ISpiritAffiliatedItem spiritType) {
            this.spiritType = spiritType;
            return this;
        }

        public SlashParticleEffectBuilder setRandomSlashAngle(RandomSource random) {
            this.slashAngle = random.m_188501_() * (float) (Math.PI * 2);
            return this;
        }

        public SlashParticleEffectBuilder mirrorRandomly(RandomSource random) {
            this.mirrored = random.m_188501_() < 0.5F;
            return this;
        }

        /**
         * Empty in this stub, so the builder's settings go unused and no particle appears; Malum's
         * helper spawns the slash particles.
         */
        public void spawnForwardSlashingParticle(Entity attacker, Vec3 direction) {
        }
    }
}
