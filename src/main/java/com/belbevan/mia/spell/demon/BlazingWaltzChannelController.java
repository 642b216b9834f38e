/*
 * Runs the channel side of Blazing Waltz. Each tick, before the base tick runs, the entity copies
 * the caster's position, and with an application rate of 20 it asks BlazingWaltzService.trySpawn
 * for a vortex under this cast id. A missing cast id, or a caster that is not a server player,
 * discards the controller instead. On server-side removal it calls BlazingWaltzService.endChannel,
 * and a flag ensures that happens only once.
 */
package com.belbevan.mia.spell.demon;

import com.belbevan.mia.registry.EntityRegistry;
import com.mna.api.spells.base.ISpellDefinition;
import com.mna.entities.sorcery.base.ChanneledSpellEntity;
import com.mna.spells.crafting.SpellRecipe;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

/**
 * The particle hooks are all empty, so the channel draws no effects of its own. The position copy
 * runs before the base tick, so the base logic sees the caster's current position. The server
 * constructor also starts the entity at the caster's position.
 */
public final class BlazingWaltzChannelController extends ChanneledSpellEntity{private UUID castId;private InteractionHand hand=InteractionHand.MAIN_HAND;private boolean ended;public BlazingWaltzChannelController(EntityType<? extends BlazingWaltzChannelController> type,Level level){super(type,level);this.f_19794_=true;}public BlazingWaltzChannelController(ServerLevel level,ServerPlayer caster,ISpellDefinition spell,InteractionHand hand,UUID castId){super(EntityRegistry.BLAZING_WALTZ_CHANNEL.get(),caster,spell,level);this.castId=castId;this.hand=hand;this.f_19794_=true;this.m_146884_(caster.m_20182_());}protected int getApplicationRate(){return 20;}protected void applyEffect(ItemStack stack,SpellRecipe recipe,LivingEntity caster,ServerLevel level){if(castId==null||!(caster instanceof ServerPlayer player)){this.m_146870_();return;}BlazingWaltzService.trySpawn(castId,player);}@Override public void m_8119_(){LivingEntity caster=getCaster();if(caster!=null)this.m_146884_(caster.m_20182_());super.m_8119_();}@Override public void m_142687_(net.minecraft.world.entity.Entity.RemovalReason reason){if(!ended&&castId!=null&&!m_9236_().m_5776_()){ended=true;BlazingWaltzService.endChannel(castId);}super.m_142687_(reason);}protected void spawnParticles(){}protected void spawnAirParticles(SpellRecipe recipe){}protected void spawnEarthParticles(SpellRecipe recipe){}protected void spawnFireParticles(SpellRecipe recipe,boolean hellfire,boolean lightning){}protected void spawnWaterParticles(SpellRecipe recipe,boolean frost){}protected void spawnEnderParticles(SpellRecipe recipe,boolean blood){}protected void spawnArcaneParticles(SpellRecipe recipe){}public boolean m_6087_(){return false;}public boolean m_6097_(){return false;}public boolean m_142391_(){return false;}public Packet<ClientGamePacketListener> m_5654_(){return NetworkHooks.getEntitySpawningPacket(this);}}
