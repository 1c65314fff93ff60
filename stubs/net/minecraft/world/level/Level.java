// Stand-in for Minecraft's net.minecraft.world.level.Level: block/fluid states in maps (default air / no fluid) set by the
// host, game time the host advances each tick; otherwise the neutral values of a fresh world: clear weather, day time 0,
// plains everywhere, no entities or maps. Particles and local sounds are recorded, not rendered or played.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Level implements BlockGetter {
    public final RandomSource f_46441_ = RandomSource.m_216327_();

    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, FluidState> fluids = new HashMap<>();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final Holder<Biome> defaultBiome = new Holder.Reference<>(
            ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("minecraft", "plains")), new Biome());
    private long gameTime;
    private final DimensionType dimensionType = new DimensionType(true);

    public final List<Particle> particles = new ArrayList<>();
    public final List<LocalSound> sounds = new ArrayList<>();

    protected Level() {
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos.m_7949_());
        return state != null ? state : Blocks.f_50016_.m_49966_();
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        FluidState state = fluids.get(pos.m_7949_());
        return state != null ? state : Fluids.f_76191_.m_76145_();
    }

    public void setBlock(BlockPos pos, BlockState state) {
        blocks.put(pos.m_7949_(), state);
    }

    public void setFluid(BlockPos pos, FluidState state) {
        fluids.put(pos.m_7949_(), state);
    }

    public boolean m_46859_(BlockPos pos) {
        return m_8055_(pos).m_60795_();
    }

    public Holder<Biome> m_204166_(BlockPos pos) {
        return defaultBiome;
    }

    public boolean m_46471_() {
        return false;
    }

    public boolean m_46470_() {
        return false;
    }

    public boolean m_46758_(BlockPos pos) {
        return false;
    }

    public long m_46468_() {
        return 0L;
    }

    public long m_46467_() {
        return gameTime;
    }

    // The host advances it every client tick, as the game's ClientLevel.setGameTime does.
    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public int m_7445_() {
        return 0;
    }

    public MapItemSavedData m_7489_(String id) {
        return null;
    }

    public DimensionType m_6042_() {
        return dimensionType;
    }

    public RegistryAccess m_9598_() {
        return registryAccess;
    }

    public Entity m_6815_(int id) {
        return null;
    }

    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        return new ArrayList<>();
    }

    public void m_7106_(ParticleOptions options, double x, double y, double z, double vx, double vy, double vz) {
        particles.add(new Particle(options, x, y, z, vx, vy, vz));
    }

    /**
     * distanceDelay is dropped, whereas the game's client delays far sounds by their distance.
     */
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        sounds.add(new LocalSound(x, y, z, sound, source, volume, pitch));
    }

    /** Walks the ray block by block and returns the first block (or fluid, per the context) box it enters. */
    public BlockHitResult m_45547_(ClipContext context) {
        return clip(context);
    }

    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.m_45702_();
        Vec3 to = context.m_45693_();
        Vec3 delta = to.m_82546_(from);
        int x = floor(from.x);
        int y = floor(from.y);
        int z = floor(from.z);
        int stepX = (int) Math.signum(delta.x);
        int stepY = (int) Math.signum(delta.y);
        int stepZ = (int) Math.signum(delta.z);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.x);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.y);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.z);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? x + 1 - from.x : from.x - x);
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? y + 1 - from.y : from.y - y);
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? z + 1 - from.z : from.z - z);
        int maxSteps = Math.abs(floor(to.x) - x) + Math.abs(floor(to.y) - y) + Math.abs(floor(to.z) - z) + 1;
        for (int i = 0; i <= maxSteps; i++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = clipBlock(context, pos, from, delta);
            if (hit != null) {
                return hit;
            }
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                if (tMaxX > 1.0) {
                    break;
                }
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY < tMaxZ) {
                if (tMaxY > 1.0) {
                    break;
                }
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                if (tMaxZ > 1.0) {
                    break;
                }
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        Direction missFace = nearest(-delta.x, -delta.y, -delta.z);
        return BlockHitResult.m_82426_(to, missFace, BlockPos.m_274561_(to.x, to.y, to.z));
    }

    private BlockHitResult clipBlock(ClipContext context, BlockPos pos, Vec3 from, Vec3 delta) {
        BlockHitResult best = null;
        double bestT = Double.MAX_VALUE;
        BlockState state = m_8055_(pos);
        // Uses this one shape for every context, whereas the game picks the collider, outline or
        // visual shape from the context's block mode.
        VoxelShape shape = state.m_60812_(this, pos);
        if (!state.m_60795_() && !shape.m_83281_()) {
            // Tests only the shape's bounding box, so a ray through a gap in a non-box shape still
            // hits, unlike the game, which tests each box.
            double[] hit = intersect(shape.m_83215_(), pos, from, delta);
            if (hit != null) {
                bestT = hit[0];
                best = hitAt(from, delta, hit, pos);
            }
        }
        FluidState fluid = m_6425_(pos);
        boolean fluidCounts = switch (context.fluid()) {
            case NONE -> false;
            case SOURCE_ONLY -> fluid.m_76170_();
            // WATER counts every fluid here, whereas the game counts only water.
            case ANY, WATER -> !fluid.m_76178_();
        };
        if (fluidCounts) {
            double[] hit = intersect(new AABB(0, 0, 0, 1, fluid.m_76182_(), 1), pos, from, delta);
            if (hit != null && hit[0] < bestT) {
                best = hitAt(from, delta, hit, pos);
            }
        }
        return best;
    }

    private static BlockHitResult hitAt(Vec3 from, Vec3 delta, double[] hit, BlockPos pos) {
        Vec3 location = from.m_82549_(delta.m_82490_(hit[0]));
        // The inside flag is always false, even for a ray that starts within the box, where the
        // game sets it true.
        return new BlockHitResult(location, Direction.values()[(int) hit[1]], pos, false);
    }

    /** Slab test of the ray against a block-local box at pos; returns {t, face ordinal} or null. */
    private static double[] intersect(AABB local, BlockPos pos, Vec3 from, Vec3 delta) {
        double[] min = {local.f_82288_ + pos.m_123341_(), local.f_82289_ + pos.m_123342_(), local.f_82290_ + pos.m_123343_()};
        double[] max = {local.f_82291_ + pos.m_123341_(), local.f_82292_ + pos.m_123342_(), local.f_82293_ + pos.m_123343_()};
        double[] origin = {from.x, from.y, from.z};
        double[] dir = {delta.x, delta.y, delta.z};
        Direction[][] faces = {{Direction.WEST, Direction.EAST}, {Direction.DOWN, Direction.UP}, {Direction.NORTH, Direction.SOUTH}};
        double tEnter = 0.0;
        double tExit = 1.0;
        Direction face = null;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(dir[axis]) < 1.0E-12) {
                if (origin[axis] < min[axis] || origin[axis] > max[axis]) {
                    return null;
                }
                continue;
            }
            double t1 = (min[axis] - origin[axis]) / dir[axis];
            double t2 = (max[axis] - origin[axis]) / dir[axis];
            Direction entryFace = dir[axis] > 0 ? faces[axis][0] : faces[axis][1];
            double near = Math.min(t1, t2);
            double far = Math.max(t1, t2);
            if (near > tEnter || face == null && near >= tEnter) {
                tEnter = Math.max(tEnter, near);
                face = entryFace;
            }
            tExit = Math.min(tExit, far);
            if (tEnter > tExit) {
                return null;
            }
        }
        if (face == null) {
            face = nearest(-delta.x, -delta.y, -delta.z);
        }
        return new double[] {tEnter, face.ordinal()};
    }

    private static Direction nearest(double x, double y, double z) {
        Direction best = Direction.NORTH;
        double bestDot = -Double.MAX_VALUE;
        for (Direction direction : Direction.values()) {
            double dot = x * direction.m_122429_() + y * direction.m_122430_() + z * direction.m_122431_();
            if (dot > bestDot) {
                bestDot = dot;
                best = direction;
            }
        }
        return best;
    }

    private static int floor(double value) {
        return (int) Math.floor(value);
    }

    public record Particle(ParticleOptions options, double x, double y, double z, double vx, double vy, double vz) {
    }

    public record LocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }
}
