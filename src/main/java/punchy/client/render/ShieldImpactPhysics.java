/*
 * Drives a short, fading re-pose of the shield arm after an impact. trigger records a start count
 * from the level, the arm picked by resolveImpactArm and a random wobble phase in the single
 * shared instance. applyTo, called per rendered arm, turns elapsed counts plus partialTicks into a
 * 0..1 progress and applies an offset and two rotations scaled by an eased rise-and-fall curve.
 * Nothing is applied until trigger has run with a non-null level, and a new trigger restarts the
 * curve for the newly chosen arm.
 */
package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ShieldItem;

/**
 * Temporary shield re-alignment applied for a few ticks after an impact is triggered.
 */
public class ShieldImpactPhysics {
    /**
     * Single shared instance; trigger and applyTo exchange state only through its fields, so both
     * must be reached through get().
     */
    private static final ShieldImpactPhysics INSTANCE = new ShieldImpactPhysics();

    /**
     * Peak offsets and angles reached when strength is 1; IMPACT_TICKS is how many counts of
     * m_46467_ the effect lasts.
     */
    private static final int IMPACT_TICKS = 5;
    private static final float IMPACT_ROT_X = -18.0f;
    private static final float IMPACT_ROT_Z = 4.0f;
    private static final float IMPACT_OFF_Z = -0.12f;
    private static final float IMPACT_OFF_Y = -0.02f;

    /**
     * -1 means never triggered, and applyTo returns early until trigger overwrites it.
     */
    private long startTick = -1;
    private HumanoidArm impactArm = HumanoidArm.RIGHT;
    private float jitterPhase = 0.0f;

    public static ShieldImpactPhysics get() {
        return INSTANCE;
    }

    public void trigger(LocalPlayer player) {
        HumanoidArm arm = resolveImpactArm(player);
        if (arm == null) return;
        trigger(arm);
    }

    public void trigger(HumanoidArm arm) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        startTick = mc.f_91073_.m_46467_();
        impactArm = arm;
        // Random phase in 0..2π so repeated impacts wobble differently.
        jitterPhase = (float) (Math.random() * Math.PI * 2.0);
    }

    /**
     * Checks m_21206_ first (shield arm is opposite m_5737_), then m_21205_ (the m_5737_ arm),
     * then the in-use item mapped through m_7655_; returns null when none is a ShieldItem, which
     * turns trigger(LocalPlayer) into a no-op.
     */
    public static HumanoidArm resolveImpactArm(LocalPlayer player) {
        if (player == null) return null;
        HumanoidArm arm;
        if (player.m_21206_().m_41720_() instanceof ShieldItem) {
            arm = (player.m_5737_() == HumanoidArm.RIGHT) ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
        } else if (player.m_21205_().m_41720_() instanceof ShieldItem) {
            arm = player.m_5737_();
        } else if (player.m_6117_() && player.m_21211_().m_41720_() instanceof ShieldItem) {
            InteractionHand hand = player.m_7655_();
            boolean right = (player.m_5737_() == HumanoidArm.RIGHT);
            // MAIN_HAND maps to the m_5737_ arm and the other hand to the opposite one; for
            // example m_5737_ LEFT with the other hand gives RIGHT.
            arm = (hand == InteractionHand.MAIN_HAND) ? (right ? HumanoidArm.RIGHT : HumanoidArm.LEFT)
                    : (right ? HumanoidArm.LEFT : HumanoidArm.RIGHT);
        } else {
            return null;
        }
        return arm;
    }

    public void applyTo(PoseStack poseStack, HumanoidArm arm, float partialTicks) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || startTick < 0) return;
        if (arm != impactArm) return;

        long now = mc.f_91073_.m_46467_();
        long elapsed = now - startTick;
        // A counter earlier than startTick is clamped to the start rather than producing a
        // negative progress.
        if (elapsed < 0) {
            elapsed = 0;
        }
        if (elapsed >= IMPACT_TICKS) {
            return;
        }

        // Example: elapsed 2 and partialTicks 0.5 give t = 2.5 / 5 = 0.5.
        float t = (elapsed + partialTicks) / (float) IMPACT_TICKS;
        if (t > 1.0f) t = 1.0f;

        // Linear ramp up to a peak at t = 0.4 and back to 0 at t = 1, then smoothstep; at t = 0.5
        // the ramp is 1 - 0.1/0.6 ≈ 0.833 and smoothstep gives ≈ 0.926.
        float impact = (t < 0.4f) ? (t / 0.4f) : (1.0f - (t - 0.4f) / 0.6f);
        impact = impact * impact * (3.0f - 2.0f * impact);

        // At most ±5% oscillation, one full sine cycle across the effect, shifted by jitterPhase.
        float wobble = 1.0f + 0.05f * (float) Math.sin(jitterPhase + t * (float) Math.PI * 2.0f);
        float strength = impact * wobble;

        // Only the Z rotation is mirrored for the left arm; the X rotation and both offsets are
        // the same on either side.
        float sign = (arm == HumanoidArm.LEFT) ? -1.0f : 1.0f;
        float rotX = IMPACT_ROT_X * strength;
        float rotZ = IMPACT_ROT_Z * strength * sign;
        float offZ = IMPACT_OFF_Z * strength;
        float offY = IMPACT_OFF_Y * strength;

        // Offset first, then X rotation, then Z rotation, each composed onto the current pose, so
        // reordering changes the result.
        poseStack.m_252880_(0.0f, offY, offZ);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(rotX));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(rotZ));
    }
}
