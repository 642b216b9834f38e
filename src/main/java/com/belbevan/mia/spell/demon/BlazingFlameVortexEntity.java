/*
 * Runs a moving fire vortex, tied to a cast id and a caster, that repeatedly applies a stored
 * spell recipe to nearby living entities. On each server tick it checks the caster and recipe,
 * then refreshes the chosen target, steers, moves horizontally with a wall bounce, and eases its
 * height toward a nearby surface. It then hands off to BlazingWaltzService for suction and pulses
 * the spell every fifth tick. Radius, height and visual seed are synced data, so the client sizes
 * the box and draws particles from the same values. On removal the cast id lets the vortex report
 * its end to BlazingWaltzService.
 */
package com.belbevan.mia.spell.demon;

import com.belbevan.mia.config.MIACommonConfig;
import com.belbevan.mia.util.MIATargeting;
import com.mna.api.particles.MAParticleType;
import com.mna.api.particles.ParticleInit;
import com.mna.api.spells.targeting.SpellContext;
import com.mna.api.spells.targeting.SpellSource;
import com.mna.api.spells.targeting.SpellTarget;
import com.mna.spells.SpellCaster;
import com.mna.spells.crafting.SpellRecipe;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class BlazingFlameVortexEntity extends Entity {
    /**
     * These values are synced so the client reads the same radius, height and seed. The server
     * constructor clamps radius to 1–3 and height to 1–8 before setting them.
     */
    private static final EntityDataAccessor<Float> DATA_RADIUS=SynchedEntityData.m_135353_(BlazingFlameVortexEntity.class,EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_HEIGHT=SynchedEntityData.m_135353_(BlazingFlameVortexEntity.class,EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Long> DATA_VISUAL_SEED=SynchedEntityData.m_135353_(BlazingFlameVortexEntity.class,EntityDataSerializers.f_244073_);
    /**
     * castId links this vortex to BlazingWaltzService. Without it the vortex discards itself on
     * its next server tick and never reports its end.
     */
    private UUID castId;
    private UUID ownerId;
    private net.minecraft.world.InteractionHand hand=net.minecraft.world.InteractionHand.MAIN_HAND;
    /**
     * Kept as a copy of the caller's tag and rebuilt into a SpellRecipe on every server tick,
     * rather than held as a recipe object.
     */
    private CompoundTag recipePayload=new CompoundTag();
    /**
     * Only X and Z are used. Y stays zero because steering and movement build this vector with Y
     * set to 0, and the height is handled by the surface-following step.
     */
    private Vec3 horizontalVelocity=Vec3.f_82478_;
    private UUID targetId;
    /**
     * Counts the ticks during which steering ignores the target and wanders instead. A wall hit
     * sets it to 10, and steer counts it down.
     */
    private int homingSuppressed;
    /**
     * Stops the end notice from being sent twice if removal runs more than once.
     */
    private boolean released;
    public BlazingFlameVortexEntity(EntityType<? extends BlazingFlameVortexEntity> type,Level level){super(type,level);this.f_19794_=true;this.m_20242_(true);}
    /**
     * Example: a radius of 5 and a height of 0.5 are stored as 3 and 1. The recipe tag is copied,
     * so later changes to the caller's tag do not reach this vortex.
     */
    BlazingFlameVortexEntity(ServerLevel level,ServerPlayer caster,UUID castId,CompoundTag recipePayload,net.minecraft.world.InteractionHand hand,float radius,float height,long visualSeed,Vec3 position){this(com.belbevan.mia.registry.EntityRegistry.BLAZING_FLAME_VORTEX.get(),level);this.castId=castId;this.ownerId=caster.m_20148_();this.recipePayload=recipePayload.m_6426_();this.hand=hand;this.f_19804_.m_135381_(DATA_RADIUS,net.minecraft.util.Mth.m_14036_(radius,1f,3f));this.f_19804_.m_135381_(DATA_HEIGHT,net.minecraft.util.Mth.m_14036_(height,1f,8f));this.f_19804_.m_135381_(DATA_VISUAL_SEED,visualSeed);this.m_146884_(position);}
    /**
     * These defaults apply until the server constructor or a loaded tag overwrites them. A seed of
     * 0 gives pulse phase 0.
     */
    protected void m_8097_(){this.f_19804_.m_135372_(DATA_RADIUS,1.5f);this.f_19804_.m_135372_(DATA_HEIGHT,5f);this.f_19804_.m_135372_(DATA_VISUAL_SEED,0L);}
    /**
     * Clients only spawn particles. On the server the steps run in a fixed order. The target is
     * chosen before steering reads it, the horizontal move happens before the height is eased, and
     * the pulse uses the position after both moves. Any failed check discards the vortex, which
     * triggers the end notice in the removal hook. The checks are: lifetime exceeded, no owner in
     * this level, no cast id, a failed caster state test, or an invalid recipe.
     */
    public void m_8119_(){super.m_8119_();if(m_9236_().m_5776_()){spawnSearingInfernoParticles();return;}if(!(m_9236_() instanceof ServerLevel level)||this.f_19797_>lifetime()||owner(level)==null||castId==null){this.m_146870_();return;}ServerPlayer caster=owner(level);if(caster==null||caster.m_9236_()!=level||!caster.m_6084_()||caster.m_5833_()){this.m_146870_();return;}SpellRecipe recipe=getSpell();if(recipe==null||!recipe.isValid()){this.m_146870_();return;}updateTarget(level,caster);steer(level,caster);moveHorizontally(level);followSurface(level);BlazingWaltzService.applySuction(this);if(Math.floorMod(this.f_19797_+pulsePhase(),5)==0)pulse(level,caster,recipe);}
    /**
     * lifetime is at least 1, even when the config value is 0 or negative. floorMod keeps
     * pulsePhase in 0–4 for negative seeds. For example, seed -7 gives 3, so pulses fire on ticks
     * 2, 7 and 12.
     */
    private int lifetime(){return Math.max(1,MIACommonConfig.BLAZING_WALTZ_VORTEX_LIFETIME_TICKS.get());}private int pulsePhase(){return Math.floorMod(getVisualSeed(),5);}
    /**
     * Keeps the current target while it stays targetable and in sight. Otherwise it picks the
     * closest qualifying entity inside the suction box, or null if there is none.
     */
    private void updateTarget(ServerLevel level,ServerPlayer caster){LivingEntity current=targetId==null?null:findLiving(level,targetId);if(current!=null&&canTarget(caster,current)&&hasLineOfSightTo(current))return;targetId=level.m_6443_(LivingEntity.class,suctionBounds(),candidate->canTarget(caster,candidate)&&hasLineOfSightTo(candidate)).stream().min(Comparator.comparingDouble(this::m_20280_)).map(Entity::m_20148_).orElse(null);}
    /**
     * Searches only the suction box, so a target that leaves the box counts as not found.
     */
    private LivingEntity findLiving(ServerLevel level,UUID id){return level.m_6443_(LivingEntity.class,suctionBounds(),candidate->candidate.m_20148_().equals(id)).stream().findFirst().orElse(null);}
    // Homes on a visible target; otherwise wanders in a seed-based direction that changes every 30 ticks.
    private void steer(ServerLevel level,ServerPlayer caster){LivingEntity target=targetId==null?null:findLiving(level,targetId);boolean canHome=target!=null&&homingSuppressed<=0&&canTarget(caster,target)&&hasLineOfSightTo(target);Vec3 desiredVelocity;if(canHome){Vec3 to=target.m_20191_().m_82399_().m_82546_(m_20182_());to=new Vec3(to.f_82479_,0,to.f_82481_);desiredVelocity=to.m_82556_()<1.0E-6?Vec3.f_82478_:to.m_82541_().m_82490_(0.16);}else{long bucket=Math.floorDiv(this.f_19797_,30);double angle=getVisualSeed()*0.0000001d+bucket*0.73d;desiredVelocity=new Vec3(Math.cos(angle),0,Math.sin(angle)).m_82490_(0.10);}if(homingSuppressed>0)homingSuppressed--;horizontalVelocity=horizontalVelocity.m_82490_(0.92).m_82549_(desiredVelocity.m_82546_(horizontalVelocity).m_82490_(0.08));double speed=horizontalVelocity.m_165924_();double maxSpeed=canHome?0.20:0.12;if(speed>maxSpeed)horizontalVelocity=horizontalVelocity.m_82490_(maxSpeed/speed);}
    /**
     * Tries the full diagonal step first. If that is blocked, X and Z are tried separately, and
     * the Z test uses the position after any X move, so the vortex slides along walls. A blocked
     * axis has its velocity reversed and cut to 65%; for example, X of 0.10 becomes -0.065. Homing
     * then pauses for 10 ticks.
     */
    private void moveHorizontally(ServerLevel level){double nextX=this.m_20185_()+horizontalVelocity.f_82479_;double nextZ=this.m_20189_()+horizontalVelocity.f_82481_;AABB combined=bodyBox(nextX,this.m_20186_(),nextZ);if(level.m_45756_(this,combined)){this.m_6034_(nextX,this.m_20186_(),nextZ);return;}boolean xClear=level.m_45756_(this,bodyBox(nextX,this.m_20186_(),this.m_20189_()));if(xClear)this.m_6034_(nextX,this.m_20186_(),this.m_20189_());boolean zClear=level.m_45756_(this,bodyBox(this.m_20185_(),this.m_20186_(),nextZ));if(zClear)this.m_6034_(this.m_20185_(),this.m_20186_(),nextZ);if(!xClear)horizontalVelocity=new Vec3(-horizontalVelocity.f_82479_*0.65,0,horizontalVelocity.f_82481_);if(!zClear)horizontalVelocity=new Vec3(horizontalVelocity.f_82479_,0,-horizontalVelocity.f_82481_*0.65);if(!xClear||!zClear)homingSuppressed=10;}
    // Searches up to two blocks above and below for a surface and eases the height toward it.
    private void followSurface(ServerLevel level){Double surface=null;for(int i=-2;i<=2&&surface==null;i++){BlockPos check=this.m_20183_().m_7918_(0,i,0);surface=BlazingWaltzService.surfaceForMovement(level,check,this.m_20185_(),this.m_20189_(),getRadius(),getHeight(),this);}double targetY=surface==null&&level.m_45756_(this,bodyBox(this.m_20185_(),this.m_20186_(),this.m_20189_()))?this.m_20186_():(surface==null?this.m_20186_():surface);this.m_6034_(this.m_20185_(),net.minecraft.util.Mth.m_14139_(0.05,this.m_20186_(),targetY),this.m_20189_());}
    /**
     * Hits each living entity inside the body box grown by 0.25 that is targetable, inside the
     * cylinder and in sight. The spell source sits at mid-height and faces the direction of
     * movement. When the vortex is almost still it faces +Z instead, since a near-zero vector
     * cannot be normalised.
     */
    private void pulse(ServerLevel level,ServerPlayer caster,SpellRecipe recipe){AABB affected=bodyBox(this.m_20185_(),this.m_20186_(),this.m_20189_()).m_82400_(0.25);SpellSource source=new SpellSource(caster,hand,this.m_20182_().m_82520_(0,getHeight()*0.5,0),horizontalVelocity.m_82556_()>1.0E-6?horizontalVelocity.m_82541_():new Vec3(0,0,1));SpellContext context=new SpellContext(level,recipe,this);for(LivingEntity target:level.m_6443_(LivingEntity.class,affected,candidate->canTarget(caster,candidate)&&intersectsVolume(candidate)&&hasLineOfSightTo(candidate)))SpellCaster.ApplyComponents(recipe,source,new SpellTarget(target),context);}
    /**
     * Tests a vertical cylinder whose radius is the vortex radius widened by a quarter of the
     * target's larger dimension, plus a vertical overlap with the body. Example: a radius of 1.5
     * and a target 0.6 wide and 1.8 tall give a reach of 1.95 blocks.
     */
    boolean intersectsVolume(LivingEntity target){AABB box=target.m_20191_();double dx=target.m_20185_()-this.m_20185_();double dz=target.m_20189_()-this.m_20189_();double hr=getRadius()+Math.max(target.m_20205_(),target.m_20206_())*0.25d;return dx*dx+dz*dz<=hr*hr&&box.f_82292_>this.m_20186_()&&box.f_82289_<this.m_20186_()+getHeight();}
    /**
     * The distance test is a circle of radius suctionRadius, which is tighter than the square
     * suctionBounds box used for the entity searches.
     */
    boolean canTarget(Player caster,LivingEntity target){return MIATargeting.canAutoTarget(caster,target)&&target.m_9236_()==this.m_9236_()&&horizontalDistanceSqr(target)<=suctionRadius()*suctionRadius();}
    /**
     * Line of sight is a ray from mid-height to the centre of the target's box. Only block
     * colliders stop it, and fluids are ignored. suctionRadius is three times the radius, clamped
     * to 5–8: a radius of 1.5 gives 5, 2 gives 6, and 3 gives 8. owner returns null unless the
     * player is online and in this same level. The getters read synced data, so they work on both
     * sides.
     */
    boolean hasLineOfSightTo(LivingEntity target){net.minecraft.world.phys.Vec3 start=this.m_20182_().m_82520_(0,getHeight()*0.5,0);net.minecraft.world.phys.Vec3 end=target.m_20191_().m_82399_();return this.m_9236_().m_45547_(new ClipContext(start,end,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,this)).m_6662_()==HitResult.Type.MISS;}double horizontalDistanceSqr(LivingEntity target){double dx=target.m_20185_()-this.m_20185_();double dz=target.m_20189_()-this.m_20189_();return dx*dx+dz*dz;}AABB suctionBounds(){double range=suctionRadius();return new AABB(this.m_20185_()-range,this.m_20186_(),this.m_20189_()-range,this.m_20185_()+range,this.m_20186_()+getHeight(),this.m_20189_()+range);}Vec3 suctionPoint(){return new Vec3(this.m_20185_(),this.m_20186_()+getHeight()*0.45,this.m_20189_());}double suctionRadius(){return Math.min(8.0,Math.max(5.0,getRadius()*3.0));}ServerPlayer owner(ServerLevel level){if(ownerId==null||level.m_7654_()==null)return null;ServerPlayer owner=level.m_7654_().m_6846_().m_11259_(ownerId);return owner!=null&&owner.m_9236_()==level?owner:null;}UUID castId(){return castId;}public float getRadius(){return this.f_19804_.m_135370_(DATA_RADIUS);}public float getHeight(){return this.f_19804_.m_135370_(DATA_HEIGHT);}public long getVisualSeed(){return this.f_19804_.m_135370_(DATA_VISUAL_SEED);}public double suctionRadiusForRender(){return suctionRadius();}
    /**
     * The box is anchored at its base: y is the bottom and the top is y plus the height, not a box
     * centred on y.
     */
    private AABB bodyBox(double x,double y,double z){return new AABB(x-getRadius(),y,z-getRadius(),x+getRadius(),y+getHeight(),z+getRadius());}
    /**
     * Spawns 120 particles per client tick. Elevation is random over the height, and radiusScale =
     * 1 + 2·0.2^elevation shrinks with height: 3 at the base, 1.4 at one block, and about 1.08 at
     * two blocks.
     */
    private void spawnSearingInfernoParticles(){net.minecraft.core.particles.ParticleType<MAParticleType> particle=ParticleInit.FLAME_ORBIT.get();for(float degrees=0;degrees<360f;degrees+=3f){double elevation=Math.random()*getHeight();double radiusScale=1+2*Math.pow(0.2,elevation);m_9236_().m_7106_(new MAParticleType(particle),this.m_20185_(),this.m_20186_()+elevation,this.m_20189_(),0.1+Math.random()*0.1,Math.random()*0.1,radiusScale);}}
    /**
     * The width is the full diameter, so the entity's own box matches bodyBox at the same
     * position.
     */
    public EntityDimensions m_6972_(Pose pose){return EntityDimensions.m_20395_(getRadius()*2f,getHeight());}
    /**
     * A change to the radius or height re-runs the size refresh, so the entity box follows the
     * synced values.
     */
    public void m_7350_(net.minecraft.network.syncher.EntityDataAccessor<?> key){if(DATA_RADIUS.equals(key)||DATA_HEIGHT.equals(key))this.m_6210_();super.m_7350_(key);}
    /**
     * Radius, height and seed are read from the synced data, so a reload restores the same size
     * and pulse phase.
     */
    protected void m_7380_(CompoundTag tag){if(castId!=null)tag.m_128362_("CastId",castId);if(ownerId!=null)tag.m_128362_("OwnerId",ownerId);tag.m_128365_("Recipe",recipePayload.m_6426_());tag.m_128359_("Hand",hand.name());tag.m_128350_("Radius",getRadius());tag.m_128350_("Height",getHeight());tag.m_128356_("VisualSeed",getVisualSeed());}
    /**
     * Hand becomes the off hand only for the exact string OFF_HAND. Anything else, including a
     * missing tag, becomes the main hand. The recipe tag is copied on read.
     */
    protected void m_7378_(CompoundTag tag){castId=tag.m_128403_("CastId")?tag.m_128342_("CastId"):null;ownerId=tag.m_128403_("OwnerId")?tag.m_128342_("OwnerId"):null;recipePayload=tag.m_128441_("Recipe")?tag.m_128469_("Recipe").m_6426_():new CompoundTag();hand="OFF_HAND".equals(tag.m_128461_("Hand"))?net.minecraft.world.InteractionHand.OFF_HAND:net.minecraft.world.InteractionHand.MAIN_HAND;this.f_19804_.m_135381_(DATA_RADIUS,tag.m_128457_("Radius"));this.f_19804_.m_135381_(DATA_HEIGHT,tag.m_128457_("Height"));this.f_19804_.m_135381_(DATA_VISUAL_SEED,tag.m_128454_("VisualSeed"));}
    /**
     * Parses a fresh copy on each call, so normalizeInfernalRecipe changes only this throwaway
     * recipe and never the stored tag. Returns null for a recipe that cannot be parsed or is
     * invalid.
     */
    private SpellRecipe getSpell(){SpellRecipe recipe=SpellRecipe.fromNBT(recipePayload.m_6426_());if(recipe==null||!recipe.isValid())return null;BlazingWaltzShape.normalizeInfernalRecipe(recipe);return recipe;}
    /**
     * The squared-distance check passes within 128 blocks. On server-side removal, if a cast id
     * exists, BlazingWaltzService.vortexEnded is called once with the cast id and this entity's
     * UUID before the normal removal runs.
     */
    public boolean m_6087_(){return false;}public boolean m_6097_(){return false;}public boolean m_142391_(){return false;}public boolean m_6783_(double distance){return distance<128.0*128.0;}@Override public void m_142687_(net.minecraft.world.entity.Entity.RemovalReason reason){if(!released&&castId!=null&&!m_9236_().m_5776_()){released=true;BlazingWaltzService.vortexEnded(castId,m_20148_());}super.m_142687_(reason);}public Packet<ClientGamePacketListener> m_5654_(){return NetworkHooks.getEntitySpawningPacket(this);}
}
