/*
 * When a server player jumps wearing this enchantment on the feet slot, the handler scans a 5x5x5
 * box around them for the nearest supported device that reports it is working. It then charges
 * mana in proportion to the level and asks that device to accelerate. Mana is consumed only when
 * the device accepts. The listener is added by calling register(), because the class carries no
 * subscriber annotation.
 */
package com.belbevan.mia.enchantment;

import com.aranaira.magichem.registry.BlockRegistry;
import com.belbevan.mia.registry.MIAEnchantmentRegistry;
import com.mna.api.capabilities.IPlayerMagic;
import com.mna.api.capabilities.resource.ICastingResource;
import com.mna.capabilities.playerdata.magic.PlayerMagicProvider;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;

public final class JumpOnDeviceEvents {
    /**
     * A radius of 2 each way spans 5 blocks per axis, so each qualifying jump checks 125
     * positions.
     */
    private static final int HORIZONTAL_RADIUS = 2;
    private static final int VERTICAL_RADIUS = 2;
    /**
     * This is a fraction of maximum mana per level: a maximum of 200 at level 2 costs 200 * 0.03 *
     * 2 = 12.
     */
    private static final float MANA_COST_PER_LEVEL = 0.03F;

    private JumpOnDeviceEvents() {
    }

    public static void register() {
        MinecraftForge.EVENT_BUS.addListener(JumpOnDeviceEvents::onLivingJump);
    }

    public static void onLivingJump(LivingEvent.LivingJumpEvent event) {
        // Only server players are handled; jumps by other entities are ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        int level = player.m_6844_(EquipmentSlot.FEET).getEnchantmentLevel(MIAEnchantmentRegistry.JUMP_ON_DEVICE.get());
        if (level <= 0) {
            return;
        }
        // The level is capped at 3 so that cost and acceleration never exceed the level-3 values.
        level = Math.min(3, level);

        DeviceTarget target = findNearestWorkingDevice(player);
        if (target == null) {
            return;
        }

        // A player without the magic capability gets no effect and pays nothing.
        IPlayerMagic magic = player.getCapability(PlayerMagicProvider.MAGIC).orElse(null);
        if (magic == null) {
            return;
        }
        ICastingResource resource = magic.getCastingResource();
        float manaCost = resource.getMaxAmount() * MANA_COST_PER_LEVEL * level;
        // A cost of zero or less, for example when maximum mana is 0, aborts the jump, so
        // acceleration is never free.
        if (manaCost <= 0.0F || !resource.hasEnoughAbsolute(player, manaCost)) {
            return;
        }

        // Mana is taken only when the device reports success, so a refused attempt costs nothing.
        if (target.accelerator().mia$tryAccelerate(level)) {
            resource.consume(player, manaCost);
        }
    }

    private static DeviceTarget findNearestWorkingDevice(ServerPlayer player) {
        BlockPos center = player.m_20183_();
        DeviceTarget nearest = null;
        for (BlockPos mutablePos : BlockPos.m_121940_(
                center.m_7918_(-HORIZONTAL_RADIUS, -VERTICAL_RADIUS, -HORIZONTAL_RADIUS),
                center.m_7918_(HORIZONTAL_RADIUS, VERTICAL_RADIUS, HORIZONTAL_RADIUS)
        )) {
            BlockPos pos = mutablePos.m_7949_();
            Block block = player.m_9236_().m_8055_(pos).m_60734_();
            // The block type is checked first, and the block entity is looked up only for the
            // eight supported blocks.
            if (!isSupportedDevice(block)) {
                continue;
            }
            BlockEntity blockEntity = player.m_9236_().m_7702_(pos);
            // A supported block must also expose the accelerator interface and report that it is
            // working.
            if (!(blockEntity instanceof JumpOnDeviceAccelerator accelerator) || !accelerator.mia$isWorking()) {
                continue;
            }
            // Squared distance from the player to the point given by Vec3.m_82512_ for the
            // position.
            double distance = player.m_20238_(Vec3.m_82512_(pos));
            // Equal distances are resolved by the smaller m_121878_ value, so the chosen device
            // does not depend on the order in which positions are visited.
            if (nearest == null || distance < nearest.distanceSquared()
                    || (distance == nearest.distanceSquared() && pos.m_121878_() < nearest.pos().m_121878_())) {
                nearest = new DeviceTarget(pos, accelerator, distance);
            }
        }
        return nearest;
    }

    private static boolean isSupportedDevice(Block block) {
        // A device added here is used only if its block entity also implements
        // JumpOnDeviceAccelerator.
        return block == BlockRegistry.CENTRIFUGE.get()
                || block == BlockRegistry.DISTILLERY.get()
                || block == BlockRegistry.FUSERY.get()
                || block == BlockRegistry.ASTRAL_OBSERVER.get()
                || block == BlockRegistry.ACID_BASIN.get()
                || block == BlockRegistry.VARIEGATOR.get()
                || block == BlockRegistry.CONJURER.get()
                || block == BlockRegistry.GNOSTIC_ORB.get();
    }

    /**
     * Holds the winning position, its accelerator and the squared distance used for comparison.
     */
    private record DeviceTarget(BlockPos pos, JumpOnDeviceAccelerator accelerator, double distanceSquared) {
    }
}
