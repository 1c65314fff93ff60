/*
 * Static client-side record of the block being mined, fed by start, continue and attempt calls and
 * read by peek methods. Each record call stores position, face and hit location, rereads the block
 * state from `f_91073_`, sets the mud flag and refreshes a timestamp. Start and attempt also raise
 * a one-shot trigger and bump an epoch counter; continue does neither. `recordStop` clears only
 * the live fields, so the trigger, epoch, timestamps and last trackable snapshot survive it.
 * `peekTarget` reads the live target, while `peekRecentTarget` reads the snapshot within a time
 * window.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class MiningActionTracker {
    private MiningActionTracker() {}

    private static boolean miningActive = false;
    private static boolean triggered = false;
    private static boolean miningMud = false;
    private static BlockPos miningPos = null;

    public static void recordStart() {
        recordStart(null, null);
    }

    public static void recordContinue() {
        recordContinue(null, null);
    }

    public static void recordStart(BlockPos pos) {
        recordStart(pos, null);
    }

    public static void recordStart(BlockPos pos, Direction face) {
        recordStart(pos, face, null);
    }

    /**
     * A null face keeps the previously stored face instead of overwriting it.
     */
    public static void recordStart(BlockPos pos, Direction face, Vec3 hitLocation) {
        miningActive = true;
        triggered = true;
        triggerEpoch++;
        miningPos = pos;
        if (face != null) {
            miningFace = face;
        }
        miningHitLocation = hitLocation;
        BlockState state = resolveState(pos);
        miningMud = isMudBlock(state);
        cacheTrackableTarget(pos, face, hitLocation, state);
        lastRecordNano = System.nanoTime();
    }

    public static void recordContinue(BlockPos pos) {
        recordContinue(pos, null);
    }

    public static void recordContinue(BlockPos pos, Direction face) {
        recordContinue(pos, face, null);
    }

    /**
     * Unlike start, this marks mining active without raising the trigger or bumping the epoch, so
     * repeated continues do not look like new swings.
     */
    public static void recordContinue(BlockPos pos, Direction face, Vec3 hitLocation) {
        miningActive = true;
        miningPos = pos;
        if (face != null) {
            miningFace = face;
        }
        miningHitLocation = hitLocation;
        BlockState state = resolveState(pos);
        miningMud = isMudBlock(state);
        cacheTrackableTarget(pos, face, hitLocation, state);
        lastRecordNano = System.nanoTime();
    }

    /**
     * Raises the trigger and epoch but leaves `miningActive` unchanged, so an attempt alone never
     * makes `peekTarget` return a target.
     */
    public static void recordAttempt(BlockPos pos, Direction face, Vec3 hitLocation) {
        triggered = true;
        triggerEpoch++;
        miningPos = pos;
        if (face != null) {
            miningFace = face;
        }
        miningHitLocation = hitLocation;
        BlockState state = resolveState(pos);
        miningMud = isMudBlock(state);
        cacheTrackableTarget(pos, face, hitLocation, state);
        lastRecordNano = System.nanoTime();
    }

    /**
     * The face resets to NORTH, the same value as its initializer, so the next null-face record
     * call starts from NORTH.
     */
    public static void recordStop() {
        miningActive = false;
        miningMud = false;
        miningPos = null;
        miningFace = Direction.NORTH;
        miningHitLocation = null;
    }

    public static boolean isMiningActive() {
        return miningActive;
    }

    public static boolean isMiningMud() {
        return miningMud;
    }

    /**
     * Several start or attempt calls collapse into one true result: after two starts the epoch has
     * grown by 2, the first call returns true and the next returns false.
     */
    public static boolean consumeTrigger() {
        if (!triggered) {
            return false;
        }
        triggered = false;
        return true;
    }

    /**
     * The state is reread here rather than cached, so the result is null if the state at
     * `miningPos` is null or `m_60795_()` is now true.
     */
    public static Target peekTarget() {
        if (!miningActive) {
            return null;
        }
        BlockState state = resolveState(miningPos);
        if (miningPos == null || state == null || state.m_60795_()) {
            return null;
        }
        return new Target(miningPos, miningFace, state, miningHitLocation);
    }

    public static Target peekRecentTarget(long windowNanos) {
        // A zero `lastTrackableNano` means no snapshot was ever cached. With a window of
        // 50_000_000 ns, a snapshot taken 30 ms ago is returned and one taken 60 ms ago gives
        // null.
        if (windowNanos <= 0L || lastTrackableNano <= 0L) {
            return null;
        }
        if (System.nanoTime() - lastTrackableNano > windowNanos) {
            return null;
        }
        if (lastTrackablePos == null || lastTrackableState == null || lastTrackableState.m_60795_()) {
            return null;
        }
        return new Target(lastTrackablePos, lastTrackableFace, lastTrackableState, lastTrackableHitLocation);
    }

    public static BlockPos peekPos() {
        return miningPos;
    }

    public static Direction peekFace() {
        return miningFace;
    }

    public static BlockState peekState() {
        return resolveState(miningPos);
    }

    public static long peekEpoch() {
        return triggerEpoch;
    }

    /**
     * The window is measured from the last start, continue or attempt call, and that timestamp is
     * not cleared by `recordStop`.
     */
    public static boolean wasRecentMining(long windowNanos) {
        if (windowNanos <= 0L || lastRecordNano <= 0L) {
            return false;
        }
        return System.nanoTime() - lastRecordNano <= windowNanos;
    }

    private static BlockState resolveState(BlockPos pos) {
        Minecraft mc = Minecraft.m_91087_();
        // Returns null when the client instance, `f_91073_` or the position is missing.
        if (mc == null || mc.f_91073_ == null || pos == null) {
            return null;
        }
        return mc.f_91073_.m_8055_(pos);
    }

    /**
     * True only when the state matches one of the four listed blocks.
     */
    private static boolean isMudBlock(BlockState state) {
        if (state == null) {
            return false;
        }
        return state.m_60713_(Blocks.f_220864_)
            || state.m_60713_(Blocks.f_220843_)
            || state.m_60713_(Blocks.f_220844_)
            || state.m_60713_(Blocks.f_220834_);
    }

    private static Direction miningFace = Direction.NORTH;
    private static Vec3 miningHitLocation = null;
    private static long triggerEpoch = 0L;
    private static long lastRecordNano = 0L;
    private static BlockPos lastTrackablePos = null;
    private static Direction lastTrackableFace = Direction.NORTH;
    private static Vec3 lastTrackableHitLocation = null;
    private static BlockState lastTrackableState = null;
    private static long lastTrackableNano = 0L;

    /**
     * Only a non-null position with a state for which `m_60795_()` is false replaces the snapshot,
     * so the last valid target stays cached. The face falls back to `miningFace`, which the caller
     * has already updated whenever a face was given.
     */
    private static void cacheTrackableTarget(BlockPos pos, Direction face, Vec3 hitLocation, BlockState state) {
        if (pos == null || state == null || state.m_60795_()) {
            return;
        }
        lastTrackablePos = pos.m_7949_();
        lastTrackableFace = face != null ? face : miningFace;
        lastTrackableHitLocation = hitLocation;
        lastTrackableState = state;
        lastTrackableNano = System.nanoTime();
    }

    public record Target(BlockPos pos, Direction face, BlockState state, Vec3 hitLocation) {
    }
}
