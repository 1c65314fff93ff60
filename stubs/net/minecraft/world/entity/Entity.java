// Stand-in for Minecraft's net.minecraft.world.entity.Entity: position, rotation, motion and status flags held in plain
// fields; the getters Punchy calls read them and a host/test sets them with the setters.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static int nextId = 1;

    private final int id = nextId++;
    private final EntityType<?> type;
    private final Level level;
    private UUID uuid = UUID.randomUUID();
    private final RandomSource random = RandomSource.m_216327_();
    private Component customName;

    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    public float f_19859_;
    public float f_19860_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    /**
     * Every entity starts at 0.6 by 1.8 with eyes at 1.62, whatever its type. Minecraft takes the
     * size from the entity type and pose.
     */
    private float width = 0.6F;
    private float height = 1.8F;
    private float eyeHeight = 1.62F;
    private AABB boundingBox;

    public int f_19797_;
    public float f_19789_;
    public float f_19787_;
    public float f_19867_;

    private boolean onGround;
    private boolean inWater;
    /**
     * inLava, sprinting, noGravity, shiftKeyDown, crouching, invulnerable, spectator and vehicle
     * have no setter, so their getters always give false or null. alive has no setter either, so
     * it stays true.
     */
    private boolean inLava;
    private TagKey<Fluid> fluidOnEyes;
    private boolean swimming;
    private boolean sprinting;
    private boolean noGravity;
    private boolean onFire;
    private boolean shiftKeyDown;
    private boolean crouching;
    private boolean invulnerable;
    private boolean spectator;
    private boolean alive = true;
    /**
     * The base isPickable returns true here. Minecraft's base Entity returns false and leaves it
     * to subclasses to opt in.
     */
    private boolean pickable = true;
    private int ticksFrozen;
    /**
     * Pose is fixed at STANDING with no setter, so m_20089_ never reports the crouching or
     * swimming poses that Minecraft can.
     */
    private final Pose pose = Pose.STANDING;
    private Entity vehicle;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        updateBoundingBox();
    }

    public int m_19879_() {
        return id;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public Level m_9236_() {
        return level;
    }

    public Level level() {
        return m_9236_();
    }

    public RandomSource m_217043_() {
        return random;
    }

    public Component m_7755_() {
        if (customName != null) {
            return customName;
        }
        ResourceLocation typeId = type == null ? null : BuiltInRegistries.f_256780_.m_7981_(type);
        return typeId == null ? Component.m_237113_(getClass().getSimpleName())
                : Component.m_237115_("entity." + typeId.m_135827_() + "." + typeId.m_135815_().replace('/', '.'));
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double getY() {
        return m_20186_();
    }

    public double m_20189_() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        updateBoundingBox();
    }

    public BlockPos m_20183_() {
        return BlockPos.m_274561_(x, y, z);
    }

    public double m_20275_(double px, double py, double pz) {
        double dx = x - px;
        double dy = y - py;
        double dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public float m_146908_() {
        return yRot;
    }

    public float getYRot() {
        return m_146908_();
    }

    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    public void setYRot(float yRot) {
        m_146922_(yRot);
    }

    public float m_146909_() {
        return xRot;
    }

    public float m_5675_(float partialTicks) {
        return partialTicks == 1.0F ? yRot : f_19859_ + partialTicks * (yRot - f_19859_);
    }

    public float m_5686_(float partialTicks) {
        return partialTicks == 1.0F ? xRot : f_19860_ + partialTicks * (xRot - f_19860_);
    }

    public Vec3 m_20252_(float partialTicks) {
        return Vec3.m_82498_(m_5686_(partialTicks), m_5675_(partialTicks));
    }

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public Vec3 getDeltaMovement() {
        return m_20184_();
    }

    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void m_20334_(double dx, double dy, double dz) {
        m_20256_(new Vec3(dx, dy, dz));
    }

    public void setDeltaMovement(double dx, double dy, double dz) {
        m_20334_(dx, dy, dz);
    }

    public float m_20192_() {
        return eyeHeight;
    }

    public Vec3 m_146892_() {
        return new Vec3(x, y + eyeHeight, z);
    }

    public Vec3 m_20299_(float partialTicks) {
        double ex = f_19854_ + partialTicks * (x - f_19854_);
        double ey = f_19855_ + partialTicks * (y - f_19855_) + eyeHeight;
        double ez = f_19856_ + partialTicks * (z - f_19856_);
        return new Vec3(ex, ey, ez);
    }

    public void setDimensions(float width, float height, float eyeHeight) {
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
        updateBoundingBox();
    }

    public AABB m_20191_() {
        return boundingBox;
    }

    private void updateBoundingBox() {
        double half = width / 2.0;
        this.boundingBox = new AABB(x - half, y, z - half, x + half, y + height, z + half);
    }

    public boolean m_20096_() {
        return onGround;
    }

    public boolean onGround() {
        return m_20096_();
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean m_20069_() {
        return inWater;
    }

    public void setInWater(boolean inWater) {
        this.inWater = inWater;
    }

    public boolean m_20077_() {
        return inLava;
    }

    public boolean m_204029_(TagKey<Fluid> fluid) {
        return fluid.equals(fluidOnEyes);
    }

    public boolean m_5842_() {
        return m_204029_(FluidTags.f_13131_);
    }

    public void setFluidOnEyes(TagKey<Fluid> fluid) {
        this.fluidOnEyes = fluid;
    }

    public boolean m_6069_() {
        return swimming;
    }

    public void setSwimming(boolean swimming) {
        this.swimming = swimming;
    }

    public boolean m_20142_() {
        return sprinting;
    }

    public boolean m_20068_() {
        return noGravity;
    }

    public boolean isNoGravity() {
        return m_20068_();
    }

    public boolean m_6060_() {
        return onFire;
    }

    // The stand-in keeps only whether the entity burns, not for how long.
    public void setSecondsOnFire(int seconds) {
        this.onFire = seconds > 0;
    }

    public boolean m_6144_() {
        return shiftKeyDown;
    }

    public boolean m_6047_() {
        return crouching;
    }

    public boolean m_20147_() {
        return invulnerable;
    }

    public boolean m_5833_() {
        return spectator;
    }

    public boolean m_6084_() {
        return alive;
    }

    public boolean m_6097_() {
        return pickable;
    }

    public int m_146888_() {
        return ticksFrozen;
    }

    public void setTicksFrozen(int ticksFrozen) {
        this.ticksFrozen = ticksFrozen;
    }

    public int m_146891_() {
        return 140;
    }

    public Pose m_20089_() {
        return pose;
    }

    public Entity m_20202_() {
        return vehicle;
    }

    public boolean m_20159_() {
        return vehicle != null;
    }

}
