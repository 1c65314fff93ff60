/*
 * Tracks each client tick whether the given player is falling fast and eases a stored pitch angle
 * toward a target, then rotates a first-person hand pose about the X axis by that angle while
 * rendering. tick must run once per client tick so that prevPitch and pitch hold the values of two
 * consecutive ticks, which applyTo blends by partial tick. All state sits in one shared instance
 * and describes whichever player was last passed to tick.
 */
package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Client-side mace pitch controller for first-person hand rendering.
 *
 * While a player is falling fast, the held mace smoothly blends to about 50°
 * nose-up.
 */
public class MacePhysics {

    /**
     * Every caller of get reads and writes this same pitch and fall state.
     */
    private static final MacePhysics INSTANCE = new MacePhysics();

    public static MacePhysics get() {
        return INSTANCE;
    }

    /**
     * Vertical velocity in blocks per tick; a fall needs y below this, so it must be more negative
     * than -0.15.
     */
    private static final float FALL_THRESHOLD = -0.15f;
    private static final float TARGET_PITCH_UP = -50.0f;
    /**
     * Fraction of the remaining gap closed per tick: from 0 toward -50 the pitch goes -12.5, then
     * -21.875, then about -28.9.
     */
    private static final float BLEND_SPEED = 0.25f;

    private static final double MIN_FALL_DIST = 5.0;

    private float pitch = 0f;
    private float prevPitch = 0f;
    private float targetPitch = 0f;
    /**
     * NaN means no fall is in progress; otherwise it holds the Y at the first falling tick.
     */
    private double fallStartY = Double.NaN;

    /** Advance physics one client tick. */
    public void tick(LocalPlayer player) {
        // Saved before any change so interpolation blends from the previous tick's value.
        prevPitch = pitch;
        // With no player, pitch snaps to 0 instead of blending, and a later fall starts fresh.
        if (player == null) {
            pitch = 0f;
            targetPitch = 0f;
            fallStartY = Double.NaN;
            return;
        }

        boolean falling = player.getDeltaMovement().y < FALL_THRESHOLD && !player.onGround() && !player.isNoGravity();
        if (falling) {
            if (Double.isNaN(fallStartY)) {
                fallStartY = player.getY();
            }
        } else {
            fallStartY = Double.NaN;
        }

        // Example: a fall began at Y 80, the player is now at 77 and ground is 4 below, so 3 + 4 =
        // 7 exceeds 5 and the target becomes -50 if the mace check passes.
        double currentFallDist = Double.isNaN(fallStartY) ? 0.0 : (fallStartY - player.getY());
        double distToGround = getDistanceToGround(player);
        double totalPotentialFall = currentFallDist + distToGround;

        boolean holdingMace = isHoldingMace(player);
        targetPitch = (holdingMace && falling && totalPotentialFall > MIN_FALL_DIST) ? TARGET_PITCH_UP : 0f;
        pitch = Mth.lerp(BLEND_SPEED, pitch, targetPitch);
    }

    private double getDistanceToGround(LocalPlayer player) {
        Vec3 start = player.position();
        // The ray reaches only 20 blocks down, hits block colliders and ignores fluids, so the
        // result is at most 20.
        Vec3 end = start.add(0, -20, 0);
        BlockHitResult result = player.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));

        if (result.getType() == HitResult.Type.MISS) {
            return 20.0; // Return a large distance if no ground found nearby
        }

        return start.y - result.getLocation().y;
    }

    /**
     * Apply current pitch to a first-person arm/item pose stack.
     *
     * Uses interpolated previous/current tick values so rendering remains smooth.
     */
    public void applyTo(PoseStack poseStack, LocalPlayer player, HumanoidArm arm, float partialTicks) {
        float interpolatedPitch = Mth.lerp(partialTicks, prevPitch, pitch);
        // partialTicks 0 gives prevPitch and 1 gives pitch; angles under 0.01 degrees are skipped.
        if (player == null || Math.abs(interpolatedPitch) < 0.01f) {
            return;
        }
        if (!isArmHoldingMace(player, arm)) {
            return;
        }
        poseStack.mulPose(Axis.XP.rotationDegrees(interpolatedPitch));
    }

    /**
     * Matrix4f variant for first-person render paths that use JOML matrices.
     */
    public void applyTo(Matrix4f matrix, LocalPlayer player, HumanoidArm arm, float partialTicks) {
        float interpolatedPitch = Mth.lerp(partialTicks, prevPitch, pitch);
        if (player == null || Math.abs(interpolatedPitch) < 0.01f) {
            return;
        }
        if (!isArmHoldingMace(player, arm)) {
            return;
        }
        // JOML rotateX takes radians, unlike rotationDegrees in the PoseStack variant.
        matrix.rotateX((float) Math.toRadians(interpolatedPitch));
    }

    private boolean isHoldingMace(LocalPlayer player) {
        return false;
    }

    private boolean isArmHoldingMace(LocalPlayer player, HumanoidArm arm) {
        return false;
    }
}
