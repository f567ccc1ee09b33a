// Stand-in for Minecraft's Entity: something that lives in a level, with an id, UUID, position,
// rotation and bounding box (sized by its type).
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.tags.TagKey;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements EntityAccess {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private AABB bb;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    private boolean removed;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.setPos(0.0, 0.0, 0.0);
    }

    public EntityType<?> getType() {
        return this.type;
    }

    /** The entity's name: its type's id (a player's is its account name). */
    public Component getName() {
        // Minecraft's gives the custom name if set, else the type's translated name, not its id.
        return Component.literal(EntityType.getKey(this.type).toString());
    }

    /** The name as chat shows it: hovering it shows the entity, shift-clicking it inserts the name. */
    public Component getDisplayName() {
        Component name = getName();
        HoverEvent hover = new HoverEvent(HoverEvent.Action.SHOW_ENTITY,
                new HoverEvent.EntityTooltipInfo(this.type, getUUID(), name));
        // Minecraft's inserts the UUID rather than the name and formats the name by team.
        return name.copy().withStyle(s -> s.withHoverEvent(hover).withInsertion(name.getString()));
    }

    public Level level() {
        return this.level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    @Override
    public int getId() {
        return this.id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public UUID getUUID() {
        return this.uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public double getX() {
        return this.position.x;
    }

    public double getY() {
        return this.position.y;
    }

    public double getZ() {
        return this.position.z;
    }

    public Vec3 position() {
        return this.position;
    }

    @Override
    public BlockPos blockPosition() {
        return this.blockPosition;
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(this.blockPosition);
    }

    public int getBlockX() {
        return this.blockPosition.getX();
    }

    public int getBlockY() {
        return this.blockPosition.getY();
    }

    public int getBlockZ() {
        return this.blockPosition.getZ();
    }

    /** Moves the entity and its box (box centred on x and z, standing on y). */
    public void setPos(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.blockPosition = BlockPos.containing(x, y, z);
        float half = this.type.getWidth() / 2.0F;
        this.bb = new AABB(x - half, y, z - half, x + half, y + this.type.getHeight(), z + half);
    }

    public void setPos(Vec3 pos) {
        this.setPos(pos.x, pos.y, pos.z);
    }

    /** Moves the entity, turns it and takes the new place as its previous one too. */
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        this.setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        this.xOld = x;
        this.yOld = y;
        this.zOld = z;
        this.setYRot(yRot);
        this.setXRot(xRot);
        this.yRotO = this.getYRot();
        this.xRotO = this.getXRot();
    }

    public void moveTo(Vec3 pos) {
        this.moveTo(pos.x, pos.y, pos.z, this.getYRot(), this.getXRot());
    }

    public void setOldPosAndRot() {
        this.xo = this.getX();
        this.yo = this.getY();
        this.zo = this.getZ();
        this.xOld = this.xo;
        this.yOld = this.yo;
        this.zOld = this.zo;
        this.yRotO = this.getYRot();
        this.xRotO = this.getXRot();
    }

    public float getYRot() {
        return this.yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return this.xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    @Override
    public AABB getBoundingBox() {
        return this.bb;
    }

    public boolean isRemoved() {
        return this.removed;
    }

    private boolean shiftKeyDown;

    /** Whether the entity is sneaking (the player holds the sneak key). */
    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    /** Whether the damage cannot hurt this entity: a removed entity takes none. */
    public boolean isInvulnerableTo(net.minecraft.world.damagesource.DamageSource source) {
        // Only removal counts here; Minecraft's also checks invulnerability and fire and fall
        // immunity.
        return this.isRemoved();
    }

    public void discard() {
        this.removed = true;
    }

    /** The operator level this entity acts with; plain entities have none. */
    protected int getPermissionLevel() {
        return 0;
    }

    public boolean hasPermissions(int level) {
        return this.getPermissionLevel() >= level;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "[" + this.id + " @ " + this.position + "]";
    }

    // -- size, sight, riding, air -----------------------------------------------------------------

    private Entity vehicle;
    private int airSupply = this.getMaxAirSupply();
    private int ticksFrozen;

    public float getBbWidth() {
        return this.type.getWidth();
    }

    public float getBbHeight() {
        return this.type.getHeight();
    }

    /** The eyes' height above the feet: 85 % of the height, as most entities. */
    public float getEyeHeight() {
        return this.type.getHeight() * 0.85F;
    }

    public Vec3 getEyePosition() {
        return new Vec3(this.getX(), this.getY() + this.getEyeHeight(), this.getZ());
    }

    /** The feet between the last tick's place and this one's. */
    public Vec3 getPosition(float partialTick) {
        double x = this.xo + (this.getX() - this.xo) * partialTick;
        double y = this.yo + (this.getY() - this.yo) * partialTick;
        double z = this.zo + (this.getZ() - this.zo) * partialTick;
        return new Vec3(x, y, z);
    }

    /** The eyes between the last tick's place and this one's. */
    public Vec3 getEyePosition(float partialTick) {
        double x = this.xo + (this.getX() - this.xo) * partialTick;
        double y = this.yo + (this.getY() - this.yo) * partialTick + this.getEyeHeight();
        double z = this.zo + (this.getZ() - this.zo) * partialTick;
        return new Vec3(x, y, z);
    }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? this.getYRot() : this.yRotO + (this.getYRot() - this.yRotO) * partialTick;
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0F ? this.getXRot() : this.xRotO + (this.getXRot() - this.xRotO) * partialTick;
    }

    /** The unit vector the entity looks along. */
    public Vec3 getViewVector(float partialTick) {
        float pitch = this.getViewXRot(partialTick) * ((float) Math.PI / 180F);
        float yaw = -this.getViewYRot(partialTick) * ((float) Math.PI / 180F);
        float cosYaw = (float) Math.cos(yaw);
        float sinYaw = (float) Math.sin(yaw);
        float cosPitch = (float) Math.cos(pitch);
        float sinPitch = (float) Math.sin(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    public double distanceToSqr(double x, double y, double z) {
        return this.position().distanceToSqr(x, y, z);
    }

    /** The horizontal direction the entity faces, from its turn. */
    public Direction getDirection() {
        return Direction.fromYRot(this.getYRot());
    }

    public boolean isAlive() {
        return !this.isRemoved();
    }

    public double distanceToSqr(Entity other) {
        return this.position().distanceToSqr(other.position());
    }

    public Entity getVehicle() {
        return this.vehicle;
    }

    /** Gets on {@code vehicle}; answers whether this entity now rides it. */
    public boolean startRiding(Entity vehicle) {
        // Always succeeds here; Minecraft's refuses when the vehicle cannot take this rider.
        this.vehicle = vehicle;
        return true;
    }

    public void stopRiding() {
        this.vehicle = null;
    }

    /** Whether the rider sees this vehicle's health instead of its food. */
    public boolean showVehicleHealth() {
        return this instanceof LivingEntity;
    }

    public boolean isSpectator() {
        return false;
    }

    /** Whether a ray (a look, an arrow) can stop on this entity. */
    public boolean isPickable() {
        return false;
    }

    public boolean isInvisible() {
        return false;
    }

    public boolean isInvisibleTo(Player player) {
        // Minecraft's also lets teammates see each other when the team allows it.
        return this.isInvisible() && !player.isSpectator();
    }

    /** Whether the name floats above the entity; a custom name does that, and the stand-in keeps none. */
    public boolean shouldShowName() {
        return false;
    }

    public int getMaxAirSupply() {
        return 300;
    }

    public int getAirSupply() {
        return this.airSupply;
    }

    public void setAirSupply(int airSupply) {
        this.airSupply = airSupply;
    }

    /** Whether the fluid in the block at the eyes is of that tag. */
    public boolean isEyeInFluid(TagKey<Fluid> fluid) {
        return this.level != null && this.level.getFluidState(BlockPos.containing(this.getEyePosition())).is(fluid);
    }

    public int getTicksRequiredToFreeze() {
        return 140;
    }

    public boolean isFullyFrozen() {
        return this.ticksFrozen >= this.getTicksRequiredToFreeze();
    }

    /** Forge's fluid-type form of {@link #isEyeInFluid}. */
    public boolean isEyeInFluidType(net.minecraftforge.fluids.FluidType type) {
        return type != null && type.getTag() != null && this.isEyeInFluid(type.getTag());
    }

    // == Riding, motion, fire and travel between levels =======================

    public float fallDistance;
    private Vec3 deltaMovement = Vec3.ZERO;
    private int remainingFireTicks;

    /** The entities that ride this one. */
    public java.util.List<Entity> getPassengers() {
        java.util.List<Entity> riders = new java.util.ArrayList<>();
        // Scans every entity in the box; Minecraft's keeps a list of riders in the order they got
        // on.
        for (Entity e : this.level().getEntities(null, new AABB(-3.0E7, -1.0E4, -3.0E7, 3.0E7, 1.0E4, 3.0E7))) {
            if (e.getVehicle() == this) riders.add(e);
        }
        return riders;
    }

    public boolean isPassenger() {
        return this.getVehicle() != null;
    }

    public boolean startRiding(Entity vehicle, boolean force) {
        // Force is ignored; in Minecraft it skips the rider and vehicle checks.
        return this.startRiding(vehicle);
    }

    public void resetFallDistance() {
        this.fallDistance = 0.0F;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void clearFire() {
        this.remainingFireTicks = 0;
    }

    public net.minecraft.server.MinecraftServer getServer() {
        return this.level().getServer();
    }

    public net.minecraft.core.RegistryAccess registryAccess() {
        return this.level().registryAccess();
    }

    /** The scoreboard team this entity's name belongs to. */
    public net.minecraft.world.scores.PlayerTeam getTeam() {
        return this.level().getScoreboard().getPlayersTeam(this.getScoreboardName());
    }

    public String getScoreboardName() {
        return this.getUUID().toString();
    }

    public boolean canChangeDimensions(Level from, Level to) {
        return this.isAlive();
    }

    /** Moves this entity to the transition's level and place; answers the entity there. */
    public Entity changeDimension(net.minecraft.world.level.portal.DimensionTransition transition) {
        this.teleportTo(transition.newLevel(), transition.pos().x, transition.pos().y, transition.pos().z,
                java.util.Set.of(), transition.yRot(), transition.xRot());
        this.setDeltaMovement(transition.speed());
        transition.postDimensionTransition().onTransition(this);
        return this;
    }

    /** Moves this entity to a place, in another level if need be; relative parts add to the current values. */
    public boolean teleportTo(net.minecraft.server.level.ServerLevel level, double x, double y, double z,
                              java.util.Set<RelativeMovement> relative, float yRot, float xRot) {
        if (relative.contains(RelativeMovement.X)) x += this.getX();
        if (relative.contains(RelativeMovement.Y)) y += this.getY();
        if (relative.contains(RelativeMovement.Z)) z += this.getZ();
        if (relative.contains(RelativeMovement.Y_ROT)) yRot += this.getYRot();
        if (relative.contains(RelativeMovement.X_ROT)) xRot += this.getXRot();
        // Minecraft's clamps the pitch to ±90 and, across levels, places a new copy and removes
        // this one.
        if (level != this.level()) {
            this.level().removeEntity(this);
            level.addFreshEntity(this);
        }
        this.moveTo(x, y, z, yRot, xRot);
        return true;
    }

    // -- random, scoreboard tags, rotation -------------------------------------------------------------

    private final net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create();
    private final java.util.Set<String> tags = new java.util.HashSet<>();

    public net.minecraft.util.RandomSource getRandom() {
        return this.random;
    }

    /** The entity's scoreboard tags (the /tag command's). */
    public java.util.Set<String> getTags() {
        return this.tags;
    }

    public boolean addTag(String tag) {
        return this.tags.size() < 1024 && this.tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return this.tags.remove(tag);
    }

    /** The rotation as x = pitch, y = yaw. */
    public net.minecraft.world.phys.Vec2 getRotationVector() {
        return new net.minecraft.world.phys.Vec2(this.getXRot(), this.getYRot());
    }

    @org.jetbrains.annotations.Nullable
    private net.minecraft.network.chat.Component customName;

    @org.jetbrains.annotations.Nullable
    public net.minecraft.network.chat.Component getCustomName() {
        return this.customName;
    }

    public boolean hasCustomName() {
        return this.getCustomName() != null;
    }

    /** The passenger that steers this entity; plain entities are steered by none. */
    @org.jetbrains.annotations.Nullable
    public LivingEntity getControllingPassenger() {
        return null;
    }

    /** The UUID as text. */
    public String getStringUUID() {
        return getUUID().toString();
    }

    /** The vehicle at the bottom of the stack this entity rides in; itself when it rides nothing. */
    public Entity getRootVehicle() {
        Entity root = this;
        while (root.getVehicle() != null) root = root.getVehicle();
        return root;
    }
}
