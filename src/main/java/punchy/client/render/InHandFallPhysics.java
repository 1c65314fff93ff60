/*
 * Tracks a per-hand offset in shared static state that each update call moves a fixed fraction
 * toward a target. The target is zero on the ground and at most 0.65 while airborne, depending on
 * fall speed and fall distance. Because the step is per call, how fast the offset settles depends
 * on how often update runs, and reset sets the hand back to zero.
 */
package punchy.client.render;

import java.util.EnumMap;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;

public final class InHandFallPhysics {
    private static final float FLOAT_MAX = 0.65F;
    private static final float RISE_LERP = 0.1F;
    private static final float FALL_LERP = 0.12F;

    private static final EnumMap<InteractionHand, Float> OFFSETS = new EnumMap<>(InteractionHand.class);

    private InHandFallPhysics() {
    }

    public static float update(LocalPlayer player, InteractionHand hand) {
        if (player == null || hand == null) {
            return 0.0F;
        }
        float current = OFFSETS.getOrDefault(hand, 0.0F);
        float target = 0.0F;

        // While airborne, the offset grows with fall speed and fall distance
        if (!player.m_20096_()) {
            // Example: fall speed 0.15 and fall distance 1 give speed factor 0.5 and distance
            // factor 0.5. Their weighted sum is 0.875, so the target is 0.65 * 0.875, about 0.569.
            float fallSpeed = Mth.m_14036_((float) -player.m_20184_().f_82480_, 0.0F, 0.3F);
            float speedFactor = fallSpeed / 0.3F;
            float distanceFactor = Mth.m_14036_(player.f_19789_ / 2.0F, 0.0F, 1.0F);
            target = FLOAT_MAX * Mth.m_14036_(speedFactor + distanceFactor * 0.75F, 0.0F, 1.0F);
        }

        // Rising toward a larger target moves 10% of the gap per call; settling back moves a
        // slightly faster 12%.
        float lerp = target > current ? RISE_LERP : FALL_LERP;
        float next = Mth.m_14179_(lerp, current, target);
        OFFSETS.put(hand, next);
        return next;
    }

    public static void reset(InteractionHand hand) {
        if (hand == null) {
            return;
        }
        OFFSETS.put(hand, 0.0F);
    }
}
