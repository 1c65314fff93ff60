package punchy.client.render;

import net.minecraft.world.InteractionHand;

/**
 * Tracks per-hand suppression of the item-use animation.
 *
 * When suppression ends, the game time and remaining use ticks are recorded once
 * per suppression so the animation can resume from that point. The remaining use
 * ticks at which the mesh started are tracked separately.
 */
public final class UseAnimationSuppressor {

    private UseAnimationSuppressor() {}

    /** Start suppressing for both hands. */
    public static void suppress() {
        suppress(InteractionHand.MAIN_HAND);
        suppress(InteractionHand.OFF_HAND);
    }

    /** Start suppressing for a single hand and discard its recorded release start. */
    public static void suppress(InteractionHand hand) {
        if (hand == InteractionHand.OFF_HAND) {
            offHandSuppressed = true;
            offHandPendingReset = true;
            offHandReleaseStartTick = -1L;
            offHandReleaseStartRemainingTicks = -1;
            return;
        }
        mainHandSuppressed = true;
        mainHandPendingReset = true;
        mainHandReleaseStartTick = -1L;
        mainHandReleaseStartRemainingTicks = -1;
    }

    /** Stop suppressing and record the release start for both hands. */
    public static void release(long gameTime, int remainingTicks) {
        release(InteractionHand.MAIN_HAND, gameTime, remainingTicks);
        release(InteractionHand.OFF_HAND, gameTime, remainingTicks);
    }

    /** Stop suppressing for a single hand; the release start is recorded only on the first release after a suppress. */
    public static void release(InteractionHand hand, long gameTime, int remainingTicks) {
        if (hand == InteractionHand.OFF_HAND) {
            offHandSuppressed = false;
            if (offHandPendingReset) {
                offHandReleaseStartTick = gameTime;
                offHandReleaseStartRemainingTicks = remainingTicks;
                offHandPendingReset = false;
            }
            return;
        }
        mainHandSuppressed = false;
        if (mainHandPendingReset) {
            mainHandReleaseStartTick = gameTime;
            mainHandReleaseStartRemainingTicks = remainingTicks;
            mainHandPendingReset = false;
        }
    }

    /** Reset the state of both hands. */
    public static void clear() {
        clear(InteractionHand.MAIN_HAND);
        clear(InteractionHand.OFF_HAND);
    }

    /** Reset state for a single hand. */
    public static void clear(InteractionHand hand) {
        if (hand == InteractionHand.OFF_HAND) {
            offHandSuppressed = false;
            offHandPendingReset = false;
            offHandReleaseStartTick = -1L;
            offHandReleaseStartRemainingTicks = -1;
            offHandMeshStartRemainingTicks = -1;
            return;
        }
        mainHandSuppressed = false;
        mainHandPendingReset = false;
        mainHandReleaseStartTick = -1L;
        mainHandReleaseStartRemainingTicks = -1;
        mainHandMeshStartRemainingTicks = -1;
    }

    /** Whether suppression is active for any hand. */
    public static boolean isSuppressed() {
        return mainHandSuppressed || offHandSuppressed;
    }

    /** Whether suppression is active for the given hand. */
    public static boolean isSuppressed(InteractionHand hand) {
        return hand == InteractionHand.OFF_HAND ? offHandSuppressed : mainHandSuppressed;
    }

    /** Set the global forced flag. */
    public static void force(boolean value) {
        forced = value;
    }

    /** Whether the global forced flag is set. */
    public static boolean isForced() {
        return forced;
    }

    /** Game time at which suppression ended, preferring the main hand. */
    public static long getReleaseStartTick() {
        return mainHandReleaseStartTick >= 0L ? mainHandReleaseStartTick : offHandReleaseStartTick;
    }

    /** Game time at which suppression ended for a specific hand. */
    public static long getReleaseStartTick(InteractionHand hand) {
        return hand == InteractionHand.OFF_HAND ? offHandReleaseStartTick : mainHandReleaseStartTick;
    }

    /** Remaining use ticks when suppression ended, preferring the main hand. */
    public static int getReleaseStartRemainingTicks() {
        return mainHandReleaseStartRemainingTicks >= 0 ? mainHandReleaseStartRemainingTicks : offHandReleaseStartRemainingTicks;
    }

    /** Remaining use ticks when suppression ended for a specific hand. */
    public static int getReleaseStartRemainingTicks(InteractionHand hand) {
        return hand == InteractionHand.OFF_HAND ? offHandReleaseStartRemainingTicks : mainHandReleaseStartRemainingTicks;
    }

    /** Clear the recorded release start for all hands. */
    public static void clearReleaseStart() {
        clearReleaseStart(InteractionHand.MAIN_HAND);
        clearReleaseStart(InteractionHand.OFF_HAND);
    }

    /** Clear the recorded release start for a specific hand. */
    public static void clearReleaseStart(InteractionHand hand) {
        if (hand == InteractionHand.OFF_HAND) {
            offHandReleaseStartTick = -1L;
            offHandReleaseStartRemainingTicks = -1;
            return;
        }
        mainHandReleaseStartTick = -1L;
        mainHandReleaseStartRemainingTicks = -1;
    }

    /** Record the mesh start remaining ticks for both hands. */
    public static void recordMeshStart(int remainingTicks) {
        recordMeshStart(InteractionHand.MAIN_HAND, remainingTicks);
        recordMeshStart(InteractionHand.OFF_HAND, remainingTicks);
    }

    /** Record mesh start for the given hand if not already recorded; negative values are ignored. */
    public static void recordMeshStart(InteractionHand hand, int remainingTicks) {
        if (remainingTicks < 0) return;
        if (hand == InteractionHand.OFF_HAND) {
            if (offHandMeshStartRemainingTicks < 0) offHandMeshStartRemainingTicks = remainingTicks;
            return;
        }
        if (mainHandMeshStartRemainingTicks < 0) mainHandMeshStartRemainingTicks = remainingTicks;
    }

    /** Retrieve the recorded mesh start remaining ticks, preferring the main hand. */
    public static int getMeshStartRemainingTicks() {
        return mainHandMeshStartRemainingTicks >= 0 ? mainHandMeshStartRemainingTicks : offHandMeshStartRemainingTicks;
    }

    /** Retrieve the recorded mesh start remaining ticks for a specific hand. */
    public static int getMeshStartRemainingTicks(InteractionHand hand) {
        return hand == InteractionHand.OFF_HAND ? offHandMeshStartRemainingTicks : mainHandMeshStartRemainingTicks;
    }

    /** Clear the recorded mesh start remaining ticks for every hand. */
    public static void clearMeshStart() {
        clearMeshStart(InteractionHand.MAIN_HAND);
        clearMeshStart(InteractionHand.OFF_HAND);
    }

    /** Clear the recorded mesh start remaining ticks for a specific hand. */
    public static void clearMeshStart(InteractionHand hand) {
        if (hand == InteractionHand.OFF_HAND) {
            offHandMeshStartRemainingTicks = -1;
            return;
        }
        mainHandMeshStartRemainingTicks = -1;
    }

    private static boolean mainHandSuppressed;
    private static boolean offHandSuppressed;
    private static boolean forced;
    private static boolean mainHandPendingReset;
    private static boolean offHandPendingReset;
    private static long mainHandReleaseStartTick = -1L;
    private static long offHandReleaseStartTick = -1L;
    private static int mainHandReleaseStartRemainingTicks = -1;
    private static int offHandReleaseStartRemainingTicks = -1;
    private static int mainHandMeshStartRemainingTicks = -1;
    private static int offHandMeshStartRemainingTicks = -1;
}
