/*
 * Computes a 0..1 fall target from downward speed and fall distance, and eases a per-hand lid
 * value toward a target using wall-clock time between calls. The caller owns the maps of current
 * values and last update times, and this class reads and writes them. Rising is slow and dropping
 * fast, and per-tick rates are converted so the result follows elapsed time rather than call
 * count.
 */
package punchy.client.render;

import java.util.EnumMap;

import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;

public final class InHandLidPhysics {
    private static final float FALL_SPEED_MAX = 0.3F;
    private static final float FALL_DISTANCE_MAX = 2.0F;
    private static final float FALL_DISTANCE_FACTOR = 0.75F;
    private static final float LID_RISE_LERP = 0.05F;
    private static final float LID_DROP_LERP = 0.70F;

    private InHandLidPhysics() {
    }

    /**
     * Returns 0 for a null or grounded player. Otherwise it adds speed over 0.3 to 0.75 times
     * distance over 2, each factor capped at 1, and clamps the sum to 1. Example: full speed alone
     * already gives 1.
     */
    public static float computeFallTarget(Player player) {
        if (player == null || player.m_20096_()) {
            return 0.0F;
        }
        float fallSpeed = Mth.m_14036_((float) -player.m_20184_().f_82480_, 0.0F, FALL_SPEED_MAX);
        float speedFactor = fallSpeed / FALL_SPEED_MAX;
        float distanceFactor = Mth.m_14036_(player.f_19789_ / FALL_DISTANCE_MAX, 0.0F, 1.0F);
        return Mth.m_14036_(speedFactor + distanceFactor * FALL_DISTANCE_FACTOR, 0.0F, 1.0F);
    }

    public static float updateLid(EnumMap<InteractionHand, Float> openMap,
                                  EnumMap<InteractionHand, Long> lastUpdateMap,
                                  InteractionHand hand,
                                  float target) {
        if (hand == null || openMap == null || lastUpdateMap == null) {
            return 0.0F;
        }
        // A hand's first call finds last time 0, which the overload below treats as a 0.05 s step.
        long now = System.nanoTime();
        long last = lastUpdateMap.getOrDefault(hand, 0L);
        float current = openMap.getOrDefault(hand, 0.0F);
        float next = updateLid(current, target, last, now);
        openMap.put(hand, next);
        lastUpdateMap.put(hand, now);
        return next;
    }

    public static float updateLid(float current, float target, long lastNanos, long nowNanos) {
        // dt is in seconds and capped at 0.1, so a long pause moves the lid by at most two ticks'
        // worth. A zero or negative step returns current unchanged.
        float dt = lastNanos == 0L ? 0.05F : (nowNanos - lastNanos) / 1_000_000_000.0F;
        if (dt <= 0.0F) {
            return current;
        }
        if (dt > 0.1F) {
            dt = 0.1F;
        }
        // Convert the per-tick lerp factors into frame-rate independent ones
        float tickLerp = dt * 20.0F;
        // Example: dt 0.05 gives tickLerp 1, so the rise is 0.05 and the drop 0.70 of the gap. dt
        // 0.1 gives a rise of 1 - 0.95^2 = 0.0975.
        float riseLerp = 1.0F - (float) Math.pow(1.0F - LID_RISE_LERP, tickLerp);
        float dropLerp = 1.0F - (float) Math.pow(1.0F - LID_DROP_LERP, tickLerp);
        float lerp = target > current ? riseLerp : dropLerp;
        return Mth.m_14179_(lerp, current, target);
    }
}
