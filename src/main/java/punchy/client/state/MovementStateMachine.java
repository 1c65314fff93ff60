/*
 * Drives procedural first-person arm motion from the local player's state. A fixed 0.05 s tick
 * advances springs, blends and phases, and render-time methods turn that state into rotations and
 * translations on a Matrix4f for one arm. Each tick stores a MotionFrame before and after the
 * simulation. Once past their early returns, the public apply methods write the mix of those two
 * frames at partialTicks into the live fields and restore the post-tick frame in a finally block.
 * Pose clips and tuning flags from PunchyAnimationManager scale or gate the results per arm.
 */
package punchy.client.state;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import punchy.client.PunchyClient;
import punchy.client.animation.Easing;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

/**
 * All motion state lives on the one instance returned by get(). tick(Minecraft) advances it once
 * per client tick, and the apply methods read it while rendering, so both must work on that same
 * instance for interpolation to line up.
 */
public class MovementStateMachine {
    /**
     * Created eagerly with the class, so get() never returns null and every caller shares one set
     * of springs, blends and snapshots.
     */
    private static final MovementStateMachine INSTANCE = new MovementStateMachine();

    public static boolean APPLY_TO_ARMS = true;

    /**
     * Multiplies the strafe and forward targets after they are built from input, so 0.5 turns full
     * forward input's -1.6 into -0.8. The idle weight reads the scaled magnitude, so below 0.125
     * even full forward input stays under the 0.20 that zeroes idle weight.
     */
    public static float WALK_SCALE = 1f;

    /**
     * Gates the debugUnderwaterSinkPose methods; with it set they only record the last reason,
     * target and blend they saw.
     */
    private static final boolean LOG_UNDERWATER_SINK_POSE = true;

    /**
     * Arm offset per unit of forward input; forwardBack 1 gives targetZ -1.6 before WALK_SCALE.
     */
    private static final float FORWARD_OFFSET = 1.6f;

    /**
     * Arm offset per unit of strafe input; strafe -1 gives targetX -1.5 before WALK_SCALE.
     */
    private static final float STRAFE_OFFSET = 1.5f;

    private static final float SMOOTH = 0.3f;

    /**
     * Velocity added to jumpVelocity on takeoff with the jump key down. Half of it, -1.4, is used
     * when the takeoff came from upward velocity alone.
     */
    public static float JUMP_IMPULSE = -2.8f;

    /**
     * Velocity added to jumpVelocity on a landing that counts as real air time. Slime landings
     * scale it by 0.35 to 1.0 depending on fall distance.
     */
    public static float LAND_IMPULSE = 2.4f;

    /**
     * Stiffness and damping of the jump spring, shared by the tick-driven jumpValue and the
     * frame-driven legacyJumpValue.
     */
    public static float JUMP_STIFFNESS = 75f;

    public static float JUMP_DAMPING = 16f;

    /**
     * These two scales turn the jump value and the sneak offset into a translation along camera up
     * and a pitch about local X in applyRootSpaceMotion.
     */
    public static float JUMP_OFFSET_SCALE = 0.85f;

    public static float JUMP_ROT_SCALE = 1.65f;

    /**
     * Gives camLerp = 1 - (1 - 0.45)^(dt*20), which is exactly 0.45 at the 0.05 s tick. camLerp
     * also smooths idleWeight and the pitch tilt and offset.
     */
    public static float CAMERA_TILT_SMOOTH = 0.45f;

    /**
     * Converts the normalized yaw delta into targets for cameraTiltY and cameraTiltZ; a normalized
     * delta of 10 gives -0.18 and 0.05.
     */
    public static float CAMERA_YAW_TILT_Y_SCALE = 0.018f;

    public static float CAMERA_YAW_TILT_Z_SCALE = 0.005f;

    /**
     * Arm yaw lag per normalized degree of yaw. The target and the spring value are both held
     * within plus or minus CAMERA_YAW_ARM_TILT_MAX, about 0.838 rad.
     */
    public static float CAMERA_YAW_ARM_TILT_Y_SCALE = 0.03264f;

    public static float CAMERA_YAW_ARM_TILT_MAX = (float) Math.toRadians(48.0);

    /**
     * Spring constants for cameraArmTiltY, integrated in substeps of CAMERA_LOOK_SPRING_STEP_DT
     * inside stepCameraArmTiltSpring.
     */
    public static float CAMERA_YAW_ARM_TILT_STIFFNESS = 64f;

    public static float CAMERA_YAW_ARM_TILT_DAMPING = 15f;

    /**
     * Look deltas are rescaled as if measured over 1/60 s, so at the 0.05 s tick a raw delta is
     * divided by three.
     */
    private static final float CAMERA_LOOK_REFERENCE_DT = 1.0f / 60.0f;

    /**
     * Substep length for the arm tilt spring; a 0.05 s tick is split into about six steps.
     */
    private static final float CAMERA_LOOK_SPRING_STEP_DT = 1.0f / 120.0f;

    /**
     * Lower bound on dt in normalizeLookDelta so a zero dt cannot divide by zero. At that bound
     * the factor is about 166.7.
     */
    private static final float CAMERA_LOOK_MIN_DT = 0.0001f;

    /**
     * The target pitch offset is pitch times this, so looking 45 degrees down or up gives about
     * 0.497 in magnitude.
     */
    public static float CAMERA_PITCH_OFFSET_SCALE = 0.01105f;

    public static float CAMERA_PITCH_TILT_X_SCALE = 0.027625f;

    /**
     * Scales the 40 velocity units added by triggerSpearImpact, giving 20 per trigger.
     */
    public static float SPEAR_CHARGE_IMPACT_SCALE = 0.5f;

    /**
     * Spring constants for the spear recoil. With damping 15.5, the first 0.05 s step leaves 4.5
     * of an added 20.
     */
    public static float IMPACT_STIFFNESS = 60f;

    public static float IMPACT_DAMPING = 15.5f;

    /**
     * Scales the 20 velocity units added by triggerShieldBlockImpact, giving 10 per block.
     */
    public static float SHIELD_BLOCK_IMPACT_SCALE = 0.5f;

    public static float SHIELD_IMPACT_STIFFNESS = 60f;

    public static float SHIELD_IMPACT_DAMPING = 15.5f;

    /**
     * Scales the 20 velocity units added per arm by triggerActionAnimation, giving 10 per call.
     */
    public static float ACTION_ANIM_IMPULSE_SCALE = 0.5f;

    public static float ACTION_ANIM_STIFFNESS = 60f;

    public static float ACTION_ANIM_DAMPING = 15.5f;

    /**
     * Base amplitude of the idle bob, sway and tilt in applyRootSpaceMotion; a value of 0 skips
     * the whole idle block.
     */
    public static float IDLE_INTENSITY = 2.6f;

    /**
     * Rate that turns idleTime into the idle phase; idleTime 1.5 s at 2.0 gives phase 3.0.
     */
    public static float IDLE_SPEED = 2.0f;

    /**
     * Extra idle intensity per unit of boost: a full boost multiplies intensity by 1 + 3.3 = 4.3.
     */
    private static final float IDLE_BALANCE_INTENSITY_SCALE = 3.3f;

    /**
     * Speed bonus per unit of boost; at 0 the idle phase speed does not change with boost.
     */
    private static final float IDLE_BALANCE_SPEED_BONUS = 0f;

    /**
     * Units per second by which boost targets fall, so a target of 1 reaches 0 after one second,
     * 20 ticks.
     */
    private static final float IDLE_BALANCE_DECAY = 1.0f;

    /**
     * Ramp for idleBoostLeft and idleBoostRight: at 0.05 s they move 55% of the way to their
     * targets each tick.
     */
    private static final float IDLE_BALANCE_RAMP = 0.55f;

    /**
     * Lateral translation per unit of jitter and boost; jitter 0.5 at full boost gives 0.0039.
     */
    private static final float IDLE_BALANCE_JITTER_SCALE = 0.0078f;

    /**
     * Ramp for jitter smoothing: 35% of the gap per 0.05 s.
     */
    private static final float IDLE_BALANCE_JITTER_RAMP = 0.35f;

    /**
     * After a jitter target is drawn, the next draw waits a time built from this minimum and
     * IDLE_BALANCE_JITTER_MAX, in seconds.
     */
    private static final float IDLE_BALANCE_JITTER_MIN = 0.35f;

    private static final float IDLE_BALANCE_JITTER_MAX = 0.80f;

    /**
     * Sprint blend rises by dt/0.07, 0.714 per 0.05 s tick. It falls by the square of dt/0.35,
     * about 0.02 per tick, so it comes in quickly and lets go slowly.
     */
    private static final float SPRINT_BLEND_IN_TIME = 0.07f;

    private static final float SPRINT_BLEND_OUT_TIME = 0.35f;

    /**
     * Multiplies walk animation speed to form the sprint speed target; 0.5 becomes 0.8.
     */
    private static final float SPRINT_SPEED_SCALE = 1.6f;

    /**
     * Phase speeds per second at sprintSpeedFactor 0 and 1. The minimum advances the phase about
     * 0.33 per tick before the configured speed scale.
     */
    private static final float SPRINT_PHASE_SPEED = 6.63f;

    private static final float SPRINT_PHASE_SPEED_MAX = 9.69f;

    /**
     * First and second harmonic amplitudes for sprint pitch, yaw and roll in computeSprintSwing.
     * Each is multiplied by a fixed shaping factor, the swing weight and finally
     * SPRINT_TILT_BOOST.
     */
    private static final float SPRINT_PITCH_AMP = 0.135f;

    private static final float SPRINT_PITCH_AMP_2 = 0.060f;

    private static final float SPRINT_YAW_AMP = 0.0375f;

    private static final float SPRINT_YAW_AMP_2 = 0.015f;

    private static final float SPRINT_ROLL_AMP = 0.0525f;

    private static final float SPRINT_ROLL_AMP_2 = 0.0225f;

    /**
     * Forward offset amplitudes; only the positive half of the primary wave feeds forward motion.
     */
    private static final float SPRINT_FWD_AMP = 3.60f;

    private static final float SPRINT_FWD_AMP_2 = 1.56f;

    /**
     * Pitch lift tied to forward travel; full forward travel at weight 1 subtracts 0.28 from pitch
     * before the tilt boost.
     */
    private static final float SPRINT_FWD_PITCH_UP = 0.28f;

    private static final float SPRINT_INWARD_YAW = 0.045f;

    private static final float SPRINT_INWARD_ROLL = 0.030f;

    /**
     * Phase-independent inward yaw of 25 degrees, scaled by the eased sprint blend and intensity
     * and mirrored by arm sign.
     */
    private static final float SPRINT_INWARD_YAW_STATIC = (float) Math.toRadians(25.0f);

    private static final float SPRINT_UP_AMP = 0.12f;

    /**
     * Final multiplier on sprint pitch, yaw and roll, applied after all terms are summed.
     */
    private static final float SPRINT_TILT_BOOST = 1.28f;

    /**
     * Walk blend rises by dt/0.35, 0.143 per tick. It falls by the square of dt/0.60, about 0.007
     * per tick.
     */
    private static final float WALK_BLEND_IN_TIME = 0.35f;

    private static final float WALK_BLEND_OUT_TIME = 0.60f;

    /**
     * Walk phase speed range, picked by walkSpeedFactor.
     */
    private static final float WALK_PHASE_SPEED = 5.31f;

    private static final float WALK_PHASE_SPEED_MAX = 8.13f;

    private static final float WALK_PITCH_AMP = 0.085f;

    private static final float WALK_PITCH_AMP_2 = 0.035f;

    private static final float WALK_YAW_AMP = 0.030f;

    private static final float WALK_YAW_AMP_2 = 0.012f;

    private static final float WALK_ROLL_AMP = 0.038f;

    private static final float WALK_ROLL_AMP_2 = 0.016f;

    /**
     * Side offset amplitude; with the 0.7 shaping factor the side term reaches 1.295 times weight.
     */
    private static final float WALK_SIDE_AMP = 1.85f;

    private static final float WALK_SIDE_UP_AMP = 0.11f;

    private static final float WALK_UP_AMP = 0.06f;

    private static final float WALK_INWARD_YAW = 0.022f;

    private static final float WALK_INWARD_ROLL = 0.018f;

    private static final float WALK_TILT_BOOST = 1.22f;

    /**
     * Fall orbit blend moves by dt/0.16 of the gap rising and dt/0.20 falling, per tick.
     */
    private static final float FALL_ORBIT_BLEND_IN_TIME = 0.16f;

    private static final float FALL_ORBIT_BLEND_OUT_TIME = 0.20f;

    /**
     * Negative speeds make the fall orbit phase decrease over time while the walk and sprint
     * phases increase.
     */
    private static final float FALL_ORBIT_PHASE_SPEED = -5.40f;

    private static final float FALL_ORBIT_PHASE_SPEED_MAX = -8.80f;

    /**
     * Fall orbit amplitudes for forward, up, pitch and roll. Each is scaled by the eased blend and
     * the remaining-procedural force.
     */
    private static final float FALL_ORBIT_FWD_AMP = 1.17f;

    private static final float FALL_ORBIT_UP_AMP = 0.68f;

    private static final float FALL_ORBIT_PITCH_AMP = 0.14f;

    private static final float FALL_ORBIT_ROLL_AMP = 0.10f;

    /**
     * Flight pose blend moves by dt/0.52 of the gap rising and dt/0.24 falling, per tick.
     */
    private static final float FLIGHT_POSE_BLEND_IN_TIME = 0.52f;

    private static final float FLIGHT_POSE_BLEND_OUT_TIME = 0.24f;

    /**
     * Speed window for the flight pose when player.m_21255_() holds; a speed of 1.15 maps to 0.5.
     */
    private static final float ELYTRA_POSE_SPEED_MIN = 0.55f;

    private static final float ELYTRA_POSE_SPEED_MAX = 1.75f;

    /**
     * Speed window used to weight flight sway when player.m_21255_() does not hold; 0.505 maps to
     * 0.5.
     */
    private static final float CREATIVE_POSE_SPEED_MIN = 0.16f;

    private static final float CREATIVE_POSE_SPEED_MAX = 0.85f;

    /**
     * Scales flightPoseBlend before easing, so a blend of 0.5 feeds 0.56 to Easing.easeOutBack.
     */
    private static final float FLIGHT_POSE_BACK_HIGH_SCALE = 1.12f;

    private static final float FLIGHT_POSE_INWARD_DEGREES = 35.0f;

    private static final float FLIGHT_POSE_SIDE = 0.0f;

    private static final float FLIGHT_POSE_FORWARD = 5.80f;

    private static final float FLIGHT_POSE_UP = -0.55f;

    private static final float FLIGHT_POSE_LIFT = 0.0f;

    /**
     * Flight sway runs on player.f_19797_ times this. The side sway uses that phase and the up
     * sway a quarter of it.
     */
    private static final float FLIGHT_POSE_SWAY_SPEED = 1.15f;

    private static final float FLIGHT_POSE_SWAY_SIDE_AMP = .12f;

    private static final float FLIGHT_POSE_SWAY_UP_AMP = 0.012f;

    /**
     * Sink pose moves by a fixed step each tick: dt/2.25, about 0.022, on the way in (45 ticks
     * from 0 to 1) and dt/0.26, about 0.19, on the way out (6 ticks).
     */
    private static final float UNDERWATER_SINK_POSE_BLEND_OUT_TIME = 0.26f;

    private static final float UNDERWATER_SINK_POSE_BLEND_IN_TIME = 2.25f;

    /**
     * Downward speed window mapped to the sink target; 0.04 maps to 0.5.
     */
    private static final float UNDERWATER_SINK_POSE_DESCEND_MIN = 0.00f;

    private static final float UNDERWATER_SINK_POSE_DESCEND_MAX = 0.08f;

    /**
     * Sink pose offsets and angles, all multiplied by the sink blend. Side and roll are signed per
     * arm.
     */
    private static final float UNDERWATER_SINK_POSE_FORWARD = 4.6400003f;

    private static final float UNDERWATER_SINK_POSE_UP = 3.168f;

    private static final float UNDERWATER_SINK_POSE_SIDE = 0.60f;

    private static final float UNDERWATER_SINK_POSE_INWARD_YAW = (float) Math.toRadians(20.0f);

    private static final float UNDERWATER_SINK_POSE_PITCH = -0.09f;

    private static final float UNDERWATER_SINK_POSE_ROLL = 0.03f;

    /**
     * Effect name on a playing pose or swim clip that switches both arms to one shared swing
     * applied along the camera axes.
     */
    private static final String SYNC_WALK_ARMS_EFFECT = "sync_walk_arms";

    /**
     * Sync-mode scales: weight and swing by 0.70, root translations by 0.75, walk rotations by
     * 0.38, walk side by 1.35 and walk up by 1.12.
     */
    private static final float SYNC_WALK_MOTION_SCALE = 0.70f;

    private static final float SYNC_ROOT_MOTION_SCALE = 0.75f;

    private static final float SYNC_WALK_ROTATION_SCALE = 0.38f;

    private static final float SYNC_WALK_SIDE_SCALE = 1.35f;

    private static final float SYNC_WALK_UP_SCALE = 1.12f;

    /**
     * Spring for the sneak dip. The rest value is TARGET_DEPTH while sneaking and 0 otherwise, and
     * each change of state adds a velocity kick so motion starts at once. Damping 14 exceeds 2 *
     * sqrt(22), about 9.4, so the continuous spring is overdamped.
     */
    private static final class SneakSpringState {
        private static final float TARGET_DEPTH = -0.12f;
        private static final float DOWN_STIFFNESS = 22.0f;
        private static final float UP_STIFFNESS = 22.0f;
        private static final float DAMPING = 14.0f;
        private static final float DOWN_IMPULSE = -0.40f;
        private static final float UP_IMPULSE = 1.00f;

        private float value;
        private float velocity;
        private boolean sneaking;

        /**
         * Acts only on a change of state, so calling it every tick with the same flag adds no
         * velocity. Starting to sneak adds -0.40 and stopping adds +1.00.
         */
        void setSneaking(boolean nextSneaking) {
            if (this.sneaking == nextSneaking) return;
            this.sneaking = nextSneaking;
            this.velocity += nextSneaking ? DOWN_IMPULSE : UP_IMPULSE;
        }

        /**
         * Semi-implicit step: velocity is updated first and the new velocity moves the value.
         * Entering a sneak from rest, the first 0.05 s step gives acceleration 22*(-0.12) -
         * 14*(-0.4) = 2.96, velocity -0.252 and value -0.0126.
         */
        void tick(float dt) {
            float target = this.sneaking ? TARGET_DEPTH : 0.0f;
            float stiffness = this.sneaking ? DOWN_STIFFNESS : UP_STIFFNESS;
            float acceleration = stiffness * (target - this.value) - DAMPING * this.velocity;
            this.velocity += acceleration * dt;
            this.value += this.velocity * dt;

            // Snaps tiny residues to exactly 0 when not sneaking, so offset() returns 0 and
            // applyRootSpaceMotion skips the sneak transform. While sneaking the target is not 0,
            // so no snap applies.
            if (!this.sneaking && Math.abs(this.value) < 0.0001f && Math.abs(this.velocity) < 0.0001f) {
                this.value = 0.0f;
                this.velocity = 0.0f;
            }
        }

        float offset() {
            return this.value;
        }
    }

    /**
     * Immutable set of three rotations and three offsets for one arm. What the offsets mean
     * depends on the producer: walk swing puts side motion in offX and up in offZ, sprint swing
     * puts forward in offY and up in offZ. applySwingRootSpace maps offX, offY and offZ to camera
     * right, forward and up.
     */
    private static final class SwingTransform {
        final float rotX;
        final float rotY;
        final float rotZ;
        final float offX;
        final float offY;
        final float offZ;

        private SwingTransform(float rotX, float rotY, float rotZ, float offX, float offY, float offZ) {
            this.rotX = rotX;
            this.rotY = rotY;
            this.rotZ = rotZ;
            this.offX = offX;
            this.offY = offY;
            this.offZ = offZ;
        }

        static SwingTransform empty() {
            return new SwingTransform(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        }

        /**
         * True when any component exceeds 1e-5 in size; applyToMatrix skips the whole transform
         * otherwise.
         */
        boolean hasMotion() {
            return Math.abs(this.rotX) > 1.0e-5f
                    || Math.abs(this.rotY) > 1.0e-5f
                    || Math.abs(this.rotZ) > 1.0e-5f
                    || Math.abs(this.offX) > 1.0e-5f
                    || Math.abs(this.offY) > 1.0e-5f
                    || Math.abs(this.offZ) > 1.0e-5f;
        }

        /**
         * Returns a new instance. The scale first goes through Mth.m_14036_ with 0 and 2, then
         * multiplies each component.
         */
        SwingTransform scaled(float scale) {
            float s = Mth.m_14036_(scale, 0.0f, 2.0f);
            return new SwingTransform(rotX * s, rotY * s, rotZ * s, offX * s, offY * s, offZ * s);
        }

        /**
         * Mixes walk and sprint per component with weight alpha on sprint. A single non-null side
         * is returned as is, ignoring alpha. With alpha 0.25, rotX 0.1 for walk and 0.3 for sprint
         * give 0.15.
         */
        static SwingTransform blend(SwingTransform walk, SwingTransform sprint, float alpha) {
            if (walk == null && sprint == null) return null;
            if (walk == null) return sprint;
            if (sprint == null) return walk;
            float t = Mth.m_14036_(alpha, 0.0f, 1.0f);
            float inv = 1.0f - t;
            return new SwingTransform(
                    walk.rotX * inv + sprint.rotX * t,
                    walk.rotY * inv + sprint.rotY * t,
                    walk.rotZ * inv + sprint.rotZ * t,
                    walk.offX * inv + sprint.offX * t,
                    walk.offY * inv + sprint.offY * t,
                    walk.offZ * inv + sprint.offZ * t
            );
        }
    }

    /**
     * Snapshot of every field that render code interpolates between ticks. The jump, impact,
     * shield and arm-tilt velocities, the action springs, idle targets and timers, and the legacy
     * jump values are not part of it. Those keep their live values while a render sample is
     * applied.
     */
    private static final class MotionFrame {
        float offsetX;
        float offsetZ;

        float jumpValue;

        float impactValue;
        float shieldImpactValue;

        float cameraTiltY;
        float cameraTiltZ;
        float cameraArmTiltY;

        float cameraPitchOffset;
        float cameraPitchTiltX;

        float cameraForwardX;
        float cameraForwardY;
        float cameraForwardZ;
        float cameraRightX;
        float cameraRightY;
        float cameraRightZ;
        float cameraUpX;
        float cameraUpY;
        float cameraUpZ;

        float idleTime;
        float idleWeight;
        float idleBoostLeft;
        float idleBoostRight;
        float idleJitterLeft;
        float idleJitterRight;

        float sneakOffset;

        float sprintBlend;
        float sprintPhase;
        float sprintPhaseVelocity;
        float sprintTarget;
        float sprintSpeedFactor;
        float sprintDt;

        float walkBlend;
        float walkPhase;
        float walkPhaseVelocity;
        float walkSpeedFactor;

        float fallOrbitBlend;
        float fallOrbitPhase;
        float fallOrbitPhaseVelocity;
        float fallOrbitSpeedFactor;

        float flightPoseBlend;
        float underwaterSinkPoseBlend;

        float[] sprintRotX;
        float[] sprintRotY;
        float[] sprintRotZ;
        float[] sprintOffFwd;
        float[] sprintOffUp;
        float[] sprintLateralGate;

        float[] walkRotX;
        float[] walkRotY;
        float[] walkRotZ;
        float[] walkOffSide;
        float[] walkOffUp;

        boolean suppressWalkSway;
        boolean animGrounded;
        boolean isGrounded;
        HumanoidArm impactArm;
        HumanoidArm shieldImpactArm;

        private MotionFrame() {
        }

        /**
         * Builds a frame with zeroed length-2 arrays so it can be the target of interpolateInto,
         * which writes into existing arrays instead of replacing them.
         */
        static MotionFrame empty() {
            MotionFrame frame = new MotionFrame();
            frame.sprintRotX = new float[2];
            frame.sprintRotY = new float[2];
            frame.sprintRotZ = new float[2];
            frame.sprintOffFwd = new float[2];
            frame.sprintOffUp = new float[2];
            frame.sprintLateralGate = new float[2];
            frame.walkRotX = new float[2];
            frame.walkRotY = new float[2];
            frame.walkRotZ = new float[2];
            frame.walkOffSide = new float[2];
            frame.walkOffUp = new float[2];
            return frame;
        }

        /**
         * Copies scalar state and clones each array, so later tick writes into the machine's
         * arrays do not alter a stored snapshot. sneakOffset is read from the spring's current
         * value.
         */
        private MotionFrame(MovementStateMachine state) {
            this.offsetX = state.offsetX;
            this.offsetZ = state.offsetZ;
            this.jumpValue = state.jumpValue;
            this.impactValue = state.impactValue;
            this.shieldImpactValue = state.shieldImpactValue;
            this.cameraTiltY = state.cameraTiltY;
            this.cameraTiltZ = state.cameraTiltZ;
            this.cameraArmTiltY = state.cameraArmTiltY;
            this.cameraPitchOffset = state.cameraPitchOffset;
            this.cameraPitchTiltX = state.cameraPitchTiltX;
            this.cameraForwardX = state.cameraForwardX;
            this.cameraForwardY = state.cameraForwardY;
            this.cameraForwardZ = state.cameraForwardZ;
            this.cameraRightX = state.cameraRightX;
            this.cameraRightY = state.cameraRightY;
            this.cameraRightZ = state.cameraRightZ;
            this.cameraUpX = state.cameraUpX;
            this.cameraUpY = state.cameraUpY;
            this.cameraUpZ = state.cameraUpZ;
            this.idleTime = state.idleTime;
            this.idleWeight = state.idleWeight;
            this.idleBoostLeft = state.idleBoostLeft;
            this.idleBoostRight = state.idleBoostRight;
            this.idleJitterLeft = state.idleJitterLeft;
            this.idleJitterRight = state.idleJitterRight;
            this.sneakOffset = state.sneakSpring.offset();
            this.sprintBlend = state.sprintBlend;
            this.sprintPhase = state.sprintPhase;
            this.sprintPhaseVelocity = state.sprintPhaseVelocity;
            this.sprintTarget = state.sprintTarget;
            this.sprintSpeedFactor = state.sprintSpeedFactor;
            this.sprintDt = state.sprintDt;
            this.walkBlend = state.walkBlend;
            this.walkPhase = state.walkPhase;
            this.walkPhaseVelocity = state.walkPhaseVelocity;
            this.walkSpeedFactor = state.walkSpeedFactor;
            this.fallOrbitBlend = state.fallOrbitBlend;
            this.fallOrbitPhase = state.fallOrbitPhase;
            this.fallOrbitPhaseVelocity = state.fallOrbitPhaseVelocity;
            this.fallOrbitSpeedFactor = state.fallOrbitSpeedFactor;
            this.flightPoseBlend = state.flightPoseBlend;
            this.underwaterSinkPoseBlend = state.underwaterSinkPoseBlend;
            this.sprintRotX = state.sprintRotX.clone();
            this.sprintRotY = state.sprintRotY.clone();
            this.sprintRotZ = state.sprintRotZ.clone();
            this.sprintOffFwd = state.sprintOffFwd.clone();
            this.sprintOffUp = state.sprintOffUp.clone();
            this.sprintLateralGate = state.sprintLateralGate.clone();
            this.walkRotX = state.walkRotX.clone();
            this.walkRotY = state.walkRotY.clone();
            this.walkRotZ = state.walkRotZ.clone();
            this.walkOffSide = state.walkOffSide.clone();
            this.walkOffUp = state.walkOffUp.clone();
            this.suppressWalkSway = state.suppressWalkSway;
            this.animGrounded = state.animGrounded;
            this.isGrounded = state.isGrounded;
            this.impactArm = state.impactArm;
            this.shieldImpactArm = state.shieldImpactArm;
        }

        static MotionFrame capture(MovementStateMachine state) {
            return new MotionFrame(state);
        }

        /**
         * Writes the mix of from and to into sampled, passing partialTicks through Mth.m_14036_
         * with 0 and 1 and each pair of values to Mth.m_14179_. sampled must own length-2 arrays,
         * which is why the scratch frame is built with empty().
         */
        static void interpolateInto(MotionFrame from, MotionFrame to, float partialTicks, MotionFrame sampled) {
            float t = Mth.m_14036_(partialTicks, 0.0f, 1.0f);
            sampled.offsetX = Mth.m_14179_(t, from.offsetX, to.offsetX);
            sampled.offsetZ = Mth.m_14179_(t, from.offsetZ, to.offsetZ);
            sampled.jumpValue = Mth.m_14179_(t, from.jumpValue, to.jumpValue);
            sampled.impactValue = Mth.m_14179_(t, from.impactValue, to.impactValue);
            sampled.shieldImpactValue = Mth.m_14179_(t, from.shieldImpactValue, to.shieldImpactValue);
            sampled.cameraTiltY = Mth.m_14179_(t, from.cameraTiltY, to.cameraTiltY);
            sampled.cameraTiltZ = Mth.m_14179_(t, from.cameraTiltZ, to.cameraTiltZ);
            sampled.cameraArmTiltY = Mth.m_14179_(t, from.cameraArmTiltY, to.cameraArmTiltY);
            sampled.cameraPitchOffset = Mth.m_14179_(t, from.cameraPitchOffset, to.cameraPitchOffset);
            sampled.cameraPitchTiltX = Mth.m_14179_(t, from.cameraPitchTiltX, to.cameraPitchTiltX);
            sampled.cameraForwardX = Mth.m_14179_(t, from.cameraForwardX, to.cameraForwardX);
            sampled.cameraForwardY = Mth.m_14179_(t, from.cameraForwardY, to.cameraForwardY);
            sampled.cameraForwardZ = Mth.m_14179_(t, from.cameraForwardZ, to.cameraForwardZ);
            sampled.cameraRightX = Mth.m_14179_(t, from.cameraRightX, to.cameraRightX);
            sampled.cameraRightY = Mth.m_14179_(t, from.cameraRightY, to.cameraRightY);
            sampled.cameraRightZ = Mth.m_14179_(t, from.cameraRightZ, to.cameraRightZ);
            sampled.cameraUpX = Mth.m_14179_(t, from.cameraUpX, to.cameraUpX);
            sampled.cameraUpY = Mth.m_14179_(t, from.cameraUpY, to.cameraUpY);
            sampled.cameraUpZ = Mth.m_14179_(t, from.cameraUpZ, to.cameraUpZ);
            sampled.idleTime = Mth.m_14179_(t, from.idleTime, to.idleTime);
            sampled.idleWeight = Mth.m_14179_(t, from.idleWeight, to.idleWeight);
            sampled.idleBoostLeft = Mth.m_14179_(t, from.idleBoostLeft, to.idleBoostLeft);
            sampled.idleBoostRight = Mth.m_14179_(t, from.idleBoostRight, to.idleBoostRight);
            sampled.idleJitterLeft = Mth.m_14179_(t, from.idleJitterLeft, to.idleJitterLeft);
            sampled.idleJitterRight = Mth.m_14179_(t, from.idleJitterRight, to.idleJitterRight);
            sampled.sneakOffset = Mth.m_14179_(t, from.sneakOffset, to.sneakOffset);
            sampled.sprintBlend = Mth.m_14179_(t, from.sprintBlend, to.sprintBlend);
            sampled.sprintPhase = Mth.m_14179_(t, from.sprintPhase, to.sprintPhase);
            sampled.sprintPhaseVelocity = Mth.m_14179_(t, from.sprintPhaseVelocity, to.sprintPhaseVelocity);
            // sprintTarget, the flags and the impact arms are discrete, so they take the newer
            // frame's value instead of a mix.
            sampled.sprintTarget = to.sprintTarget;
            sampled.sprintSpeedFactor = Mth.m_14179_(t, from.sprintSpeedFactor, to.sprintSpeedFactor);
            sampled.sprintDt = Mth.m_14179_(t, from.sprintDt, to.sprintDt);
            sampled.walkBlend = Mth.m_14179_(t, from.walkBlend, to.walkBlend);
            sampled.walkPhase = Mth.m_14179_(t, from.walkPhase, to.walkPhase);
            sampled.walkPhaseVelocity = Mth.m_14179_(t, from.walkPhaseVelocity, to.walkPhaseVelocity);
            sampled.walkSpeedFactor = Mth.m_14179_(t, from.walkSpeedFactor, to.walkSpeedFactor);
            sampled.fallOrbitBlend = Mth.m_14179_(t, from.fallOrbitBlend, to.fallOrbitBlend);
            sampled.fallOrbitPhase = Mth.m_14179_(t, from.fallOrbitPhase, to.fallOrbitPhase);
            sampled.fallOrbitPhaseVelocity = Mth.m_14179_(t, from.fallOrbitPhaseVelocity, to.fallOrbitPhaseVelocity);
            sampled.fallOrbitSpeedFactor = Mth.m_14179_(t, from.fallOrbitSpeedFactor, to.fallOrbitSpeedFactor);
            sampled.flightPoseBlend = Mth.m_14179_(t, from.flightPoseBlend, to.flightPoseBlend);
            sampled.underwaterSinkPoseBlend = Mth.m_14179_(t, from.underwaterSinkPoseBlend, to.underwaterSinkPoseBlend);
            lerpArray(t, from.sprintRotX, to.sprintRotX, sampled.sprintRotX);
            lerpArray(t, from.sprintRotY, to.sprintRotY, sampled.sprintRotY);
            lerpArray(t, from.sprintRotZ, to.sprintRotZ, sampled.sprintRotZ);
            lerpArray(t, from.sprintOffFwd, to.sprintOffFwd, sampled.sprintOffFwd);
            lerpArray(t, from.sprintOffUp, to.sprintOffUp, sampled.sprintOffUp);
            lerpArray(t, from.sprintLateralGate, to.sprintLateralGate, sampled.sprintLateralGate);
            lerpArray(t, from.walkRotX, to.walkRotX, sampled.walkRotX);
            lerpArray(t, from.walkRotY, to.walkRotY, sampled.walkRotY);
            lerpArray(t, from.walkRotZ, to.walkRotZ, sampled.walkRotZ);
            lerpArray(t, from.walkOffSide, to.walkOffSide, sampled.walkOffSide);
            lerpArray(t, from.walkOffUp, to.walkOffUp, sampled.walkOffUp);
            sampled.suppressWalkSway = to.suppressWalkSway;
            sampled.animGrounded = to.animGrounded;
            sampled.isGrounded = to.isGrounded;
            sampled.impactArm = to.impactArm;
            sampled.shieldImpactArm = to.shieldImpactArm;
        }

        /**
         * Loops over out.length, so from and to must be at least as long; every frame here uses
         * length 2.
         */
        private static void lerpArray(float t, float[] from, float[] to, float[] out) {
            for (int i = 0; i < out.length; i++) {
                out[i] = Mth.m_14179_(t, from[i], to[i]);
            }
        }

        /**
         * Copies the frame back into the live fields. For the sneak spring it sets only the value,
         * so the spring's velocity and sneaking flag stay as the last tick left them.
         */
        void applyTo(MovementStateMachine state) {
            state.offsetX = this.offsetX;
            state.offsetZ = this.offsetZ;
            state.jumpValue = this.jumpValue;
            state.impactValue = this.impactValue;
            state.shieldImpactValue = this.shieldImpactValue;
            state.cameraTiltY = this.cameraTiltY;
            state.cameraTiltZ = this.cameraTiltZ;
            state.cameraArmTiltY = this.cameraArmTiltY;
            state.cameraPitchOffset = this.cameraPitchOffset;
            state.cameraPitchTiltX = this.cameraPitchTiltX;
            state.cameraForwardX = this.cameraForwardX;
            state.cameraForwardY = this.cameraForwardY;
            state.cameraForwardZ = this.cameraForwardZ;
            state.cameraRightX = this.cameraRightX;
            state.cameraRightY = this.cameraRightY;
            state.cameraRightZ = this.cameraRightZ;
            state.cameraUpX = this.cameraUpX;
            state.cameraUpY = this.cameraUpY;
            state.cameraUpZ = this.cameraUpZ;
            state.idleTime = this.idleTime;
            state.idleWeight = this.idleWeight;
            state.idleBoostLeft = this.idleBoostLeft;
            state.idleBoostRight = this.idleBoostRight;
            state.idleJitterLeft = this.idleJitterLeft;
            state.idleJitterRight = this.idleJitterRight;
            state.sneakSpring.value = this.sneakOffset;
            state.sprintBlend = this.sprintBlend;
            state.sprintPhase = this.sprintPhase;
            state.sprintPhaseVelocity = this.sprintPhaseVelocity;
            state.sprintTarget = this.sprintTarget;
            state.sprintSpeedFactor = this.sprintSpeedFactor;
            state.sprintDt = this.sprintDt;
            state.walkBlend = this.walkBlend;
            state.walkPhase = this.walkPhase;
            state.walkPhaseVelocity = this.walkPhaseVelocity;
            state.walkSpeedFactor = this.walkSpeedFactor;
            state.fallOrbitBlend = this.fallOrbitBlend;
            state.fallOrbitPhase = this.fallOrbitPhase;
            state.fallOrbitPhaseVelocity = this.fallOrbitPhaseVelocity;
            state.fallOrbitSpeedFactor = this.fallOrbitSpeedFactor;
            state.flightPoseBlend = this.flightPoseBlend;
            state.underwaterSinkPoseBlend = this.underwaterSinkPoseBlend;
            copy(this.sprintRotX, state.sprintRotX);
            copy(this.sprintRotY, state.sprintRotY);
            copy(this.sprintRotZ, state.sprintRotZ);
            copy(this.sprintOffFwd, state.sprintOffFwd);
            copy(this.sprintOffUp, state.sprintOffUp);
            copy(this.sprintLateralGate, state.sprintLateralGate);
            copy(this.walkRotX, state.walkRotX);
            copy(this.walkRotY, state.walkRotY);
            copy(this.walkRotZ, state.walkRotZ);
            copy(this.walkOffSide, state.walkOffSide);
            copy(this.walkOffUp, state.walkOffUp);
            state.suppressWalkSway = this.suppressWalkSway;
            state.animGrounded = this.animGrounded;
            state.isGrounded = this.isGrounded;
            state.impactArm = this.impactArm;
            state.shieldImpactArm = this.shieldImpactArm;
        }

        /**
         * Copies from.length entries, so the target array must be at least that long.
         */
        private static void copy(float[] from, float[] to) {
            System.arraycopy(from, 0, to, 0, from.length);
        }
    }

    // Смещение руки от ввода движения (strafe/forward)
    private float offsetX;
    /**
     * With offsetX, the smoothed arm offset from strafe and forward input. Each tick both go
     * through Mth.m_14179_ with lerpFactor and their input targets.
     */
    private float offsetZ;
    /**
     * Jump and landing bounce spring driven by tick(). It is drawn only when new keyframe moves
     * are enabled.
     */
    private float jumpValue;
    private float jumpVelocity;
    /**
     * Second jump spring, advanced by updateLegacyJumpLandingFrame on wall-clock time. It replaces
     * jumpValue when PunchyConfig.disableNewKeyframeMoves() is true.
     */
    private float legacyJumpValue;
    private float legacyJumpVelocity;
    /**
     * Starts true so the first update does not read a takeoff before any ground contact was seen.
     */
    private boolean legacyPrevOnGround = true;
    private int legacyAirborneTicks;
    private float legacyAirborneMaxFallDistance;
    private double legacyAirborneMinVy;
    private float legacyJumpLandTransitionCooldown;
    /**
     * Timestamp of the last legacy update, kept current even while the legacy path is off so that
     * switching it on does not start from an old time.
     */
    private long legacyJumpLastUpdateTime = System.nanoTime();
    private float legacyCameraUpX;
    /**
     * Legacy camera up starts as world up (0, 1, 0) until the first legacy update fills it.
     */
    private float legacyCameraUpY = 1.0f;
    private float legacyCameraUpZ;

    /**
     * Spear impact spring. impactArm picks which arm recoils and is cleared once the spring
     * settles.
     */
    private float impactValue;
    private float impactVelocity;
    private HumanoidArm impactArm;

    /**
     * Shield block spring. In applyShieldImpactToRoot shieldImpactArm gets full strength and the
     * other arm 0.6.
     */
    private float shieldImpactValue;
    private float shieldImpactVelocity;
    private HumanoidArm shieldImpactArm;

    // Позиционные пружины для triggered анимаций (per-arm: 0=LEFT, 1=RIGHT)
    // kick = импульс, который вызывающий забирает через consumeActionAnimKick
    private final float[] actionAnimValue = new float[2];
    /**
     * Per-arm spring velocity, index 0 left and 1 right. triggerActionAnimation raises it and
     * updateSimulation damps it.
     */
    private final float[] actionAnimVelocity = new float[2];
    /**
     * Count of triggerActionAnimation calls per arm since the last consumeActionAnimKick, 1.0 per
     * call.
     */
    private final float[] actionAnimKick = new float[2];

    /**
     * Grounded flag from the previous tick, compared with this tick's flag to spot takeoffs and
     * landings.
     */
    private boolean prevOnGround = true;
    // Контроль переходов ground->air и air->ground для airborne-анимаций/импульсов.
    private int airborneTicks;
    /**
     * Largest player.f_19789_ seen since takeoff.
     */
    private float airborneMaxFallDistance;
    /**
     * Lowest vertical velocity since takeoff, starting at the takeoff velocity.
     */
    private double airborneMinVy = 0.0;
    /**
     * Set at takeoff when the jump key was down or vertical velocity exceeded 0.1. It stops the
     * walk animation from continuing in the air.
     */
    private boolean airborneJumped;
    /**
     * True when grounded or during a short drop without a jump. Per-tick swing integration needs
     * it, and so does the main walk and sprint blend update.
     */
    private boolean animGrounded;

    /**
     * Fixed step passed to updateSimulation by tick. It is also the fallback dt for swing
     * smoothing when sprintDt is not positive.
     */
    private static final float TICK_DELTA_SECONDS = 0.05f;

    // Tilt камеры на поворотах
    private float lastCameraYaw = Float.NaN;
    /**
     * lastCameraYaw and lastCameraPitch start as NaN so the first tick records the current angles
     * and reads a delta of 0, not a jump from 0.
     */
    private float lastCameraPitch = Float.NaN;
    /**
     * cameraTiltY, cameraTiltZ and cameraPitchTiltX are smoothed look-rate tilts. cameraArmTiltY
     * is a separate spring with its own velocity.
     */
    private float cameraTiltY;
    private float cameraTiltZ;
    private float cameraArmTiltY;
    private float cameraArmTiltYVelocity;
    private float cameraPitchOffset;
    private float cameraPitchTiltX;

    // per-tick базис камеры (forward/right/up), заполняется в тике, используется в рендере
    private float cameraForwardX;
    /**
     * Forward, right and up axes built from the player's pitch and yaw each tick. The root-space
     * transforms rotate and translate along them.
     */
    private float cameraForwardY;
    private float cameraForwardZ;
    private float cameraRightX;
    private float cameraRightY;
    private float cameraRightZ;
    private float cameraUpX;
    private float cameraUpY;
    private float cameraUpZ;

    // Idle Balance (легкое покачивание руки при простое)
    private float idleTime;
    /**
     * Target 0 while moving and 1 at rest, smoothed with camLerp; scales the idle sway.
     */
    private float idleWeight;
    private float idleBoostLeft;
    private float idleBoostRight;
    /**
     * Boost targets, set to 1 by triggerIdleBalance and lowered by IDLE_BALANCE_DECAY per second.
     * idleBoostLeft and idleBoostRight follow them.
     */
    private float idleBoostLeftTarget;
    private float idleBoostRightTarget;
    private float idleJitterLeft;
    private float idleJitterRight;
    private float idleJitterLeftTarget;
    private float idleJitterRightTarget;
    /**
     * Seconds until each side draws a new jitter target. triggerIdleBalance zeroes them to force a
     * draw on the next tick.
     */
    private float idleJitterLeftTimer;
    private float idleJitterRightTimer;
    /**
     * Random source for jitter targets and wait times.
     */
    private final RandomSource idleJitterRandom = RandomSource.m_216327_();
    private final SneakSpringState sneakSpring = new SneakSpringState();
    /**
     * Set while player.m_20202_() is a Boat. applyToMatrix, applyRootSpaceMotion and
     * applyCameraLookToRoot return early while it holds. It also forces the walk, sprint, fall
     * orbit, flight and sink targets to 0.
     */
    private boolean suppressWalkSway;

    // Swing (sprint)
    private float sprintBlend;
    private float sprintPhase;
    private float sprintPhaseVelocity;
    /**
     * 1 or 0 as chosen this tick. isSprintSwingActive treats a pending 1 as active before the
     * blend has risen.
     */
    private float sprintTarget;
    private final float[] sprintRotX = new float[2];
    private final float[] sprintRotY = new float[2];
    private final float[] sprintRotZ = new float[2];
    private final float[] sprintOffFwd = new float[2];
    private final float[] sprintOffUp = new float[2];
    /**
     * Per-arm factor that eases lateral sprint motion out and back in when an item's profile
     * disables it. It starts at 1, the enabled state.
     */
    private final float[] sprintLateralGate = new float[]{1.0f, 1.0f};
    private float sprintSpeedFactor;
    /**
     * dt of the latest simulation step, reused by the swing integrators.
     */
    private float sprintDt;
    private float walkBlend;
    private float walkPhase;
    private float walkPhaseVelocity;
    private final float[] walkRotX = new float[2];
    private final float[] walkRotY = new float[2];
    private final float[] walkRotZ = new float[2];
    private final float[] walkOffSide = new float[2];
    private final float[] walkOffUp = new float[2];
    private float walkSpeedFactor;
    /**
     * This tick's grounded flag after the slime correction.
     */
    private boolean isGrounded;
    private float fallOrbitBlend;
    private float fallOrbitPhase;
    private float fallOrbitPhaseVelocity;
    private float fallOrbitSpeedFactor;
    private float flightPoseBlend;
    private float underwaterSinkPoseBlend;
    /**
     * The NaN start makes the first closeness test fail, so the first values are always recorded.
     */
    private float lastLoggedUnderwaterSinkTarget = Float.NaN;
    private float lastLoggedUnderwaterSinkBlend = Float.NaN;

    private String lastLoggedUnderwaterSinkReason;
    /**
     * previousMotionFrame and currentMotionFrame bracket the latest tick; both stay null until the
     * first tick.
     */
    private MotionFrame previousMotionFrame;
    private MotionFrame currentMotionFrame;
    /**
     * Reused as the interpolation target so rendering does not allocate a frame per call.
     */
    private final MotionFrame renderSampleScratch = MotionFrame.empty();

    // Пороги распознавания «настоящего» приземления
    private static final double MICRO_AIR_VEL_EPS = 0.1;
    /**
     * A landing counts as real air only if vertical velocity fell below -0.1, the player was
     * airborne more than MICRO_AIR_TICKS_MAX ticks, or fall distance passed
     * LAND_FALLDIST_THRESHOLD. A takeoff without the jump key counts as a jump when vertical
     * velocity exceeds this value.
     */
    private static final double VEL_IMPULSE_THRESHOLD = 0.1;
    private static final int MICRO_AIR_TICKS_MAX = 1;
    private static final float LAND_FALLDIST_THRESHOLD = 0.05f;
    // Выше этой дистанции падения анимация ходьбы в воздухе не продолжается.
    private static final float AIR_FREEZE_FALLDIST_THRESHOLD = 3.0f;
    /**
     * After a jump or landing impulse, further impulses wait 0.08 s. With 0.05 s ticks, the tick
     * after an impulse still sees 0.03 left and the one after that sees 0.
     */
    private static final float JUMP_LAND_TRANSITION_COOLDOWN_S = 0.08f;
    private float jumpLandTransitionCooldown;

    public static MovementStateMachine get() {
        return INSTANCE;
    }

    /**
     * Sets the recoiling arm and adds 20 to impactVelocity. The visible kick appears on the next
     * tick, when the spring integrates.
     */
    public void triggerSpearImpact(HumanoidArm arm) {
        this.impactArm = arm;
        // Mirrors the arm into the current snapshot because every render sample ends by restoring
        // that snapshot. Without this, an arm set between ticks would be overwritten by the old
        // one.
        if (this.currentMotionFrame != null) {
            this.currentMotionFrame.impactArm = arm;
        }
        this.impactVelocity += SPEAR_CHARGE_IMPACT_SCALE * 40.0f;
    }

    /**
     * Same pattern for the shield spring: the arm is mirrored into the current snapshot and 10 is
     * added to velocity.
     */
    public void triggerShieldBlockImpact(HumanoidArm arm) {
        this.shieldImpactArm = arm;
        if (this.currentMotionFrame != null) {
            this.currentMotionFrame.shieldImpactArm = arm;
        }
        this.shieldImpactVelocity += SHIELD_BLOCK_IMPACT_SCALE * 20.0f;
    }

    /**
     * Придаёт кратковременную пружинную отдачу руке.
     */
    public void triggerActionAnimation(HumanoidArm arm) {
        // A null arm is ignored instead of being mapped to a side.
        if (arm == null) return;
        // Any arm other than LEFT uses index 1.
        int idx = (arm == HumanoidArm.LEFT) ? 0 : 1;
        this.actionAnimVelocity[idx] += ACTION_ANIM_IMPULSE_SCALE * 20.0f;

        this.actionAnimKick[idx] += 1.0f; // чистый импульс — вызывающий потребляет через consumeActionAnimKick
    }

    /**
     * Runs one fixed 0.05 s step: snapshot, simulate, integrate per-arm swing, snapshot. Render
     * sampling mixes the two snapshots, and the swing integration reads the blends and phases that
     * updateSimulation just wrote, so the order matters.
     */
    public void tick(Minecraft client) {
        if (client == null || client.f_91074_ == null) {
            return;
        }
        this.previousMotionFrame = MotionFrame.capture(this);
        updateSimulation(client.f_91074_, TICK_DELTA_SECONDS);
        updateArmSwingTransforms();
        this.currentMotionFrame = MotionFrame.capture(this);
    }

    public void updateFrame(LocalPlayer player, float partialTicks) {
    }

    /**
     * Frame-rate update of the legacy jump spring, active only while
     * PunchyConfig.disableNewKeyframeMoves() is true and a player exists. It repeats the tick's
     * takeoff and landing detection with its own counters, cooldown and camera up axis, on
     * wall-clock dt.
     */
    public void updateLegacyJumpLandingFrame(LocalPlayer player) {
        if (!PunchyConfig.disableNewKeyframeMoves() || player == null) {
            this.legacyJumpLastUpdateTime = System.nanoTime();
            return;
        }
        long now = System.nanoTime();
        // dt comes from System.nanoTime and is limited to 1/30 s, so a 0.2 s frame hitch
        // integrates as about 0.033 s.
        float dt = (now - this.legacyJumpLastUpdateTime) / 1_000_000_000.0f;
        this.legacyJumpLastUpdateTime = now;
        // Two calls with the same timestamp skip the update.
        if (dt <= 0.0f) {
            return;
        }
        dt = Math.min(dt, 1.0f / 30.0f);
        if (this.legacyJumpLandTransitionCooldown > 0.0f) {
            this.legacyJumpLandTransitionCooldown = Math.max(0.0f, this.legacyJumpLandTransitionCooldown - dt);
        }

        // Pitch goes through Mth.m_14036_ with -89.5 and 89.5 before forward is built. right and
        // up fall back to world X and world Y when m_82556_() of the result is under 1e-6.
        float clampedPitch = Mth.m_14036_(player.m_146909_(), -89.5f, 89.5f);
        Vec3 forward = Vec3.m_82498_(clampedPitch, player.m_146908_());
        Vec3 worldUp = new Vec3(0.0, 1.0, 0.0);
        Vec3 right = forward.m_82537_(worldUp);
        right = (right.m_82556_() < 1.0E-6) ? new Vec3(1.0, 0.0, 0.0) : right.m_82541_();
        Vec3 up = right.m_82537_(forward);
        up = (up.m_82556_() < 1.0E-6) ? worldUp : up.m_82541_();
        this.legacyCameraUpX = (float) up.f_82479_;
        this.legacyCameraUpY = (float) up.f_82480_;
        this.legacyCameraUpZ = (float) up.f_82481_;

        // On slime, a short lift with vertical velocity at most 0.1 and no fall distance still
        // counts as ground.
        boolean stateGrounded = isStandingOnSlime(player);
        boolean onGround = player.m_20096_();
        if (!onGround && stateGrounded) {
            double vy = player.m_20184_().f_82480_;
            if (Math.abs(vy) <= 0.1 && player.f_19789_ <= 0.0f) {
                onGround = true;
            }
        }

        // Takeoff resets the air counters. Unless slime is below or the cooldown is running, it
        // adds JUMP_IMPULSE when the jump key is down, or half of it when only vertical velocity
        // exceeds 0.1.
        if (this.legacyPrevOnGround && !onGround) {
            this.legacyAirborneTicks = 0;
            this.legacyAirborneMaxFallDistance = 0.0f;
            this.legacyAirborneMinVy = player.m_20184_().f_82480_;
            boolean jumped = Minecraft.m_91087_().f_91066_.f_92089_.m_90857_();
            float impulse = jumped ? JUMP_IMPULSE : JUMP_IMPULSE * 0.5f;
            if (!stateGrounded && this.legacyJumpLandTransitionCooldown <= 0.0f && (jumped || player.m_20184_().f_82480_ > 0.1)) {
                this.legacyJumpVelocity += impulse;
                this.legacyJumpLandTransitionCooldown = JUMP_LAND_TRANSITION_COOLDOWN_S;
            }
        } else if (!this.legacyPrevOnGround && onGround) {
            // A landing counts when the player was airborne more than one frame, fell more than
            // 0.05, or reached a vertical velocity below -0.1. This keeps single-frame ground
            // flicker from bouncing the arms.
            boolean realAir = this.legacyAirborneTicks > MICRO_AIR_TICKS_MAX
                    || this.legacyAirborneMaxFallDistance > LAND_FALLDIST_THRESHOLD
                    || this.legacyAirborneMinVy < -VEL_IMPULSE_THRESHOLD;
            if (realAir && this.legacyJumpLandTransitionCooldown <= 0.0f) {
                float landImpulse = LAND_IMPULSE;
                if (stateGrounded) {
                    // Slime scale 0.35 + 0.65 * fallScale: a 0.5 fall gives 0.675, so the impulse
                    // is 2.4 * 0.675 = 1.62.
                    float fallScale = Mth.m_14036_(this.legacyAirborneMaxFallDistance / 1.0f, 0.0f, 1.0f);
                    landImpulse *= 0.35f + 0.65f * fallScale;
                }
                this.legacyJumpVelocity += landImpulse;
                this.legacyJumpLandTransitionCooldown = JUMP_LAND_TRANSITION_COOLDOWN_S;
            }
            this.legacyAirborneTicks = 0;
            this.legacyAirborneMaxFallDistance = 0.0f;
            this.legacyAirborneMinVy = 0.0;
        }
        this.legacyPrevOnGround = onGround;
        // Counters update after the transition check, so on the takeoff frame legacyAirborneTicks
        // becomes 1.
        if (!onGround) {
            this.legacyAirborneTicks++;
            this.legacyAirborneMaxFallDistance = Math.max(this.legacyAirborneMaxFallDistance, player.f_19789_);
            this.legacyAirborneMinVy = Math.min(this.legacyAirborneMinVy, player.m_20184_().f_82480_);
        }

        // Same spring step as jumpValue; value and velocity snap to 0 once both are under 1e-4.
        float accel = -JUMP_STIFFNESS * this.legacyJumpValue - JUMP_DAMPING * this.legacyJumpVelocity;
        this.legacyJumpVelocity += accel * dt;
        this.legacyJumpValue += this.legacyJumpVelocity * dt;
        if (Math.abs(this.legacyJumpValue) < 0.0001f && Math.abs(this.legacyJumpVelocity) < 0.0001f) {
            this.legacyJumpValue = 0.0f;
            this.legacyJumpVelocity = 0.0f;
        }
    }

    /**
     * Writes the mix of the previous and current snapshots into the live fields and returns the
     * snapshot to restore later. Before the first tick the present state is captured on the spot
     * and used as both ends, so the sample equals the present values.
     */
    private MotionFrame beginRenderSample(float partialTicks) {
        MotionFrame live = this.currentMotionFrame == null ? MotionFrame.capture(this) : this.currentMotionFrame;
        MotionFrame from = this.previousMotionFrame == null ? live : this.previousMotionFrame;
        MotionFrame.interpolateInto(from, live, partialTicks, this.renderSampleScratch);
        // Until endRenderSample runs, the live fields hold interpolated values. Callers pair this
        // with endRenderSample in a finally block so the next tick starts from exact post-tick
        // state.
        this.renderSampleScratch.applyTo(this);
        return live;
    }

    /**
     * Restores the snapshot returned by beginRenderSample; a null argument leaves the fields as
     * they are.
     */
    private void endRenderSample(MotionFrame live) {
        if (live != null) {
            live.applyTo(this);
        }
    }

    /**
     * Advances every tick-driven value by dt. The camera axes and grounded state are set before
     * the blends that read them, and isGrounded is updated before isSubmergedWithoutGround reads
     * it. The springs step last, so impulses added by this tick's detection move them in the same
     * step.
     */
    private void updateSimulation(LocalPlayer player, float dt) {
        // Frame-rate independent fractions: 1 - 0.7^(dt*20) is 0.3 at dt 0.05, and camLerp is 0.45
        // there.
        float lerpFactor = 1.0f - (float) Math.pow(0.7f, dt * 20.0f);
        float camLerp = 1.0f - (float) Math.pow(1.0f - CAMERA_TILT_SMOOTH, dt * 20.0f);

        // Stored for computeWalkSwing and computeSprintSwing, which tick runs right after this
        // method.
        this.sprintDt = dt;

        float targetX = 0f;
        float targetZ = 0f;

        if (player != null) {
            // forwardBack and strafe each go through Mth.m_14036_ with -1 and 1. Forward input
            // maps to a negative targetZ, so full forward gives -1.6.
            float forwardBack = Mth.m_14036_(player.f_20902_, -1.0f, 1.0f);
            float strafe = Mth.m_14036_(player.f_20900_, -1.0f, 1.0f);

            targetX = strafe * STRAFE_OFFSET;
            targetZ = -forwardBack * FORWARD_OFFSET;
            // Riding a Boat turns on the suppression checked here and in the apply methods.
            this.suppressWalkSway = player.m_20202_() instanceof Boat;
        } else {
            this.suppressWalkSway = false;
        }

        targetX *= WALK_SCALE;
        targetZ *= WALK_SCALE;

        this.offsetX = Mth.m_14179_(lerpFactor, this.offsetX, targetX);
        this.offsetZ = Mth.m_14179_(lerpFactor, this.offsetZ, targetZ);

        if (player != null) {
            // The cooldown counts down before detection, so an impulse set on one tick is still
            // blocked on the next.
            if (this.jumpLandTransitionCooldown > 0.0f) {
                this.jumpLandTransitionCooldown = Math.max(0.0f, this.jumpLandTransitionCooldown - dt);
            }
            // Pitch goes through Mth.m_14036_ with -89.5 and 89.5 so forward stays off the
            // vertical, where the right axis would have no length. The fallbacks below cover any
            // remaining case.
            float clampedPitch = Mth.m_14036_(player.m_146909_(), -89.5f, 89.5f);
            Vec3 forward = Vec3.m_82498_(clampedPitch, player.m_146908_());
            this.cameraForwardX = (float) forward.f_82479_;
            this.cameraForwardY = (float) forward.f_82480_;
            this.cameraForwardZ = (float) forward.f_82481_;

            Vec3 worldUp = new Vec3(0.0, 1.0, 0.0);
            Vec3 right = forward.m_82537_(worldUp);
            right = (right.m_82556_() < 1.0E-6) ? new Vec3(1.0, 0.0, 0.0) : right.m_82541_();
            Vec3 up = right.m_82537_(forward);
            up = (up.m_82556_() < 1.0E-6) ? worldUp : up.m_82541_();

            this.cameraRightX = (float) right.f_82479_;
            this.cameraRightY = (float) right.f_82480_;
            this.cameraRightZ = (float) right.f_82481_;
            this.cameraUpX = (float) up.f_82479_;
            this.cameraUpY = (float) up.f_82480_;
            this.cameraUpZ = (float) up.f_82481_;

            // Детект старта/конца прыжка
            boolean slimeBelow = isStandingOnSlime(player);
            boolean onGround = player.m_20096_();
            // On slime, a brief lift with vertical velocity at most MICRO_AIR_VEL_EPS and no fall
            // distance counts as ground, so bouncing in place does not register as a takeoff.
            if (!onGround && slimeBelow) {
                // На слайме короткий отрыв без скорости и падения считаем стоянием на земле.
                double vy = player.m_20184_().f_82480_;
                boolean microDip = Math.abs(vy) <= MICRO_AIR_VEL_EPS && player.f_19789_ <= 0.0f;
                if (microDip) {
                    onGround = true;
                }
            }
            this.isGrounded = onGround;
            // Takeoff: reset the air counters, record whether it was a real jump, and add the jump
            // impulse. On slime the impulse needs the jump key. Off slime, a vertical velocity
            // above 0.1 also qualifies, at half strength.
            if (this.prevOnGround && !onGround) {
            // Только что начался отрыв (ground -> air)
                this.airborneTicks = 0;
                this.airborneMaxFallDistance = 0.0f;
                this.airborneMinVy = player.m_20184_().f_82480_;
                // jumped reads a key binding from the global Minecraft instance, not from player.
                boolean jumped = Minecraft.m_91087_().f_91066_.f_92089_.m_90857_();
                this.airborneJumped = jumped || (player.m_20184_().f_82480_ > VEL_IMPULSE_THRESHOLD);
                float impulse = jumped ? JUMP_IMPULSE : JUMP_IMPULSE * 0.5f;
                if ((!slimeBelow || jumped) && this.jumpLandTransitionCooldown <= 0.0f && (jumped || player.m_20184_().f_82480_ > 0.1)) {
                // На слайме импульс прыжка даём только при нажатом прыжке
                    this.jumpVelocity += impulse;
                    this.jumpLandTransitionCooldown = JUMP_LAND_TRANSITION_COOLDOWN_S;
                }
            } else if (!this.prevOnGround && onGround) {
            // Только что вернулись на землю (air -> ground)
                boolean hitJumpState = this.airborneTicks > 1 || this.airborneMaxFallDistance > LAND_FALLDIST_THRESHOLD || this.airborneMinVy < -VEL_IMPULSE_THRESHOLD;
                if (hitJumpState && this.jumpLandTransitionCooldown <= 0.0f) {
                float landImpulse = LAND_IMPULSE;
                if (slimeBelow) {
                // Slime landing: импульс масштабируется по набранной дистанции падения.
                    float fallScale = Mth.m_14036_(this.airborneMaxFallDistance / 1.0f, 0.0f, 1.0f);
                    landImpulse *= 0.35f + 0.65f * fallScale;
                }
                this.jumpVelocity += landImpulse;
                this.jumpLandTransitionCooldown = JUMP_LAND_TRANSITION_COOLDOWN_S;
                }
                // Air counters reset on every landing, whether it bounced or not.
                this.airborneTicks = 0;
                this.airborneMaxFallDistance = 0.0f;
                this.airborneMinVy = 0.0;
                this.airborneJumped = false;
            }
            this.prevOnGround = onGround;
            // Counting happens after the transition check, so the takeoff tick leaves
            // airborneTicks at 1. A landing on the very next tick sees 1, which the > 1 test
            // rejects unless fall distance or velocity qualify.
            if (!onGround) {
                this.airborneTicks++;
                this.airborneMaxFallDistance = Math.max(this.airborneMaxFallDistance, player.f_19789_);
                this.airborneMinVy = Math.min(this.airborneMinVy, player.m_20184_().f_82480_);
            }

            // В коротком полёте без прыжка (шаг с блока) анимация ходьбы продолжает идти.
            boolean allowAirAdvance = !this.isGrounded && !this.airborneJumped && this.airborneMaxFallDistance < AIR_FREEZE_FALLDIST_THRESHOLD;
            // A drop without a jump keeps animGrounded true until fall distance reaches 3.0, so
            // stepping off a block keeps the walk swing running. A real jump makes it false for
            // the whole time in the air.
            this.animGrounded = this.isGrounded || allowAirAdvance;

            // Reads the isGrounded value set above for this tick.
            boolean submergedAirborne = isSubmergedWithoutGround(player);
            float fallOrbitTargetBlend = 0.0f;
            // Fall orbit needs the config switch, no ground, not submerged in the air,
            // player.m_21255_() false and no boat.
            if (PunchyConfig.enableFallArmAnimation()
                    && !onGround
                    && !submergedAirborne
                    && !player.m_21255_()
                    && !this.suppressWalkSway) {
                float downwardSpeed = (float) Math.max(0.0, -player.m_20184_().f_82480_);
                // Target from downward speed: 0.465 gives (0.465 - 0.04) / 0.85 = 0.5. Past 0.15
                // fall distance, fall distance over 3 replaces it when larger, so a 1.5 fall also
                // gives 0.5.
                fallOrbitTargetBlend = Mth.m_14036_((downwardSpeed - 0.04f) / 0.85f, 0.0f, 1.0f);
                if (player.f_19789_ > 0.15f) {
                    fallOrbitTargetBlend = Math.max(fallOrbitTargetBlend, Mth.m_14036_(player.f_19789_ / 3.0f, 0.0f, 1.0f));
                }
            }
            // The blend moves by dt over the rise or fall time: 0.3125 of the gap per tick rising,
            // 0.25 falling. fallOrbitSpeedFactor uses the same step toward the target.
            float fallBlendTime = fallOrbitTargetBlend > this.fallOrbitBlend
                    ? FALL_ORBIT_BLEND_IN_TIME
                    : FALL_ORBIT_BLEND_OUT_TIME;
            float fallBlendStep = fallBlendTime <= 0.0f ? 1.0f : (dt / fallBlendTime);
            this.fallOrbitBlend = Mth.m_14036_(this.fallOrbitBlend + (fallOrbitTargetBlend - this.fallOrbitBlend) * fallBlendStep, 0.0f, 1.0f);
            this.fallOrbitSpeedFactor = Mth.m_14179_(fallBlendStep, this.fallOrbitSpeedFactor, fallOrbitTargetBlend);
            // Phase velocity heads toward a speed built from -5.40 and -8.80 by
            // fallOrbitSpeedFactor, with fraction 1 - 0.74^(dt*20), 0.26 per 0.05 s. Once the
            // blend is near 0, velocity drops to 0 and the phase holds where it stopped.
            if (this.fallOrbitBlend > 0.001f) {
                float targetFallPhase = Mth.m_14179_(this.fallOrbitSpeedFactor, FALL_ORBIT_PHASE_SPEED, FALL_ORBIT_PHASE_SPEED_MAX);
                float fallPhaseLerp = 1.0f - (float) Math.pow(0.74f, dt * 20.0f);
                this.fallOrbitPhaseVelocity = Mth.m_14179_(fallPhaseLerp, this.fallOrbitPhaseVelocity, targetFallPhase);
                this.fallOrbitPhase += this.fallOrbitPhaseVelocity * dt;
            } else {
                this.fallOrbitPhaseVelocity = 0.0f;
            }

            // The flight pose step is dt/0.52, about 0.096, rising and dt/0.24, about 0.21,
            // falling.
            float flightPoseTargetBlend = resolveFlightPoseTargetBlend(player);
            float flightBlendTime = flightPoseTargetBlend > this.flightPoseBlend
                    ? FLIGHT_POSE_BLEND_IN_TIME
                    : FLIGHT_POSE_BLEND_OUT_TIME;
            float flightBlendStep = flightBlendTime <= 0.0f ? 1.0f : (dt / flightBlendTime);
            this.flightPoseBlend = Mth.m_14036_(this.flightPoseBlend + (flightPoseTargetBlend - this.flightPoseBlend) * flightBlendStep, 0.0f, 1.0f);
            float underwaterSinkTargetBlend = resolveUnderwaterSinkPoseTargetBlend(player);
            float underwaterSinkBlendTime = underwaterSinkTargetBlend > this.underwaterSinkPoseBlend
                    ? UNDERWATER_SINK_POSE_BLEND_IN_TIME
                    : UNDERWATER_SINK_POSE_BLEND_OUT_TIME;
            float underwaterSinkBlendStep = underwaterSinkBlendTime <= 0.0f ? 1.0f : (dt / underwaterSinkBlendTime);
            // approach moves by a fixed step, not a fraction of the gap, so the sink pose ramps
            // linearly in time.
            this.underwaterSinkPoseBlend = approach(this.underwaterSinkPoseBlend, underwaterSinkTargetBlend, underwaterSinkBlendStep);
            // Only records state; it does not change the blend.
            debugUnderwaterSinkPoseBlend(player, underwaterSinkTargetBlend);

            // lastCameraYaw is replaced after use, so each delta covers exactly one tick.
            float yaw = player.m_146908_();
            if (Float.isNaN(this.lastCameraYaw)) {
                this.lastCameraYaw = yaw;
            }
            // The difference goes through Mth.m_14177_ and is rescaled to 1/60 s, so turning 30
            // degrees in one tick gives 10.
            float yawDelta = normalizeLookDelta(Mth.m_14177_(yaw - this.lastCameraYaw), dt);
            this.lastCameraYaw = yaw;
            // Tilt targets oppose the turn about the up axis and follow it about the forward axis.
            // At a normalized 10 they are -0.18 and 0.05, and camLerp moves toward them 45% per
            // tick.
            float targetTiltY = -yawDelta * CAMERA_YAW_TILT_Y_SCALE;
            this.cameraTiltY = Mth.m_14179_(camLerp, this.cameraTiltY, targetTiltY);
            float targetTiltZ = yawDelta * CAMERA_YAW_TILT_Z_SCALE;
            this.cameraTiltZ = Mth.m_14179_(camLerp, this.cameraTiltZ, targetTiltZ);
            // For the same turn the arm lag target is -10 * 0.03264 = -0.3264 rad, within the 48
            // degree limit. A spring chases it instead of camLerp.
            float targetArmTiltY = Mth.m_14036_(-yawDelta * CAMERA_YAW_ARM_TILT_Y_SCALE, -CAMERA_YAW_ARM_TILT_MAX, CAMERA_YAW_ARM_TILT_MAX);
            stepCameraArmTiltSpring(targetArmTiltY, dt);

            float pitch = player.m_146909_();
            if (Float.isNaN(this.lastCameraPitch)) {
                this.lastCameraPitch = pitch;
            }
            // Pitch is not passed through Mth.m_14177_; its delta is rescaled the same way as yaw.
            float pitchDelta = normalizeLookDelta(pitch - this.lastCameraPitch, dt);
            this.lastCameraPitch = pitch;

            float targetPitchTiltX = -pitchDelta * CAMERA_PITCH_TILT_X_SCALE;
            this.cameraPitchTiltX = Mth.m_14179_(camLerp, this.cameraPitchTiltX, targetPitchTiltX);

            // Pitch offset follows the absolute pitch, not its rate: 45 degrees gives a target of
            // about 0.497.
            float targetPitchOffset = pitch * CAMERA_PITCH_OFFSET_SCALE;
            this.cameraPitchOffset = Mth.m_14179_(camLerp, this.cameraPitchOffset, targetPitchOffset);

            // Magnitude of the scaled targets: full forward is 1.6 and full strafe 1.5, both well
            // past the 0.20 that drives idleTarget to 0.
            float moveMag = Mth.m_14116_(targetX * targetX + targetZ * targetZ);
            // Вес простоя: 1 без ввода движения
            float idleTarget = 1.0f - Mth.m_14036_(moveMag / 0.20f, 0.0f, 1.0f);
            this.idleWeight = Mth.m_14179_(camLerp, this.idleWeight, idleTarget);

            // Either player check sets the spring's target; setSneaking only adds velocity on a
            // change.
            boolean sneaking = player.m_6047_() || player.m_6144_();
            this.sneakSpring.setSneaking(sneaking);

            // Коридор sprint swing blend
            if (this.animGrounded && !submergedAirborne) {
                // Walk and sprint blends update here only while animGrounded holds and the player
                // is not submerged in the air. When submerged in the air they fade below; in any
                // other case they hold their values.
                boolean sprintAllowed = shouldApplySprintSwing(player);
                float walkSpeed = player.f_267362_.m_267731_();  // скорость анимации ходьбы
                float targetSprint = sprintAllowed ? 1.0f : 0.0f;
                this.sprintTarget = targetSprint;
                // Rising uses dt/0.07, 0.714 per tick. Falling squares dt/0.35, about 0.0204 per
                // tick, so after one second without sprint about 0.66 of the blend remains.
                float blendTime = (targetSprint > this.sprintBlend) ? SPRINT_BLEND_IN_TIME : SPRINT_BLEND_OUT_TIME;
                float blendStep;
                blendStep = (blendTime <= 0) ? 1.0f : (dt / blendTime);
                if (targetSprint < this.sprintBlend) {
                    blendStep *= blendStep;
                }
                this.sprintBlend = Mth.m_14036_(
                        this.sprintBlend + (targetSprint - this.sprintBlend) * blendStep,
                        0.0f,
                        1.0f
                );
                // Плавно подстраиваем скорость анимации к фактической скорости игрока
                float targetSprintSpeed = sprintAllowed ? Mth.m_14036_(walkSpeed * SPRINT_SPEED_SCALE, 0.0f, 1.0f) : 0.0f;
                // sprintSpeedFactor uses the unsquared step toward walkSpeed * 1.6, passed through
                // Mth.m_14036_ with 0 and 1; a walk speed of 0.5 targets 0.8.
                float sprintSpeedLerp = (blendTime <= 0) ? 1.0f : (dt / blendTime);
                this.sprintSpeedFactor = Mth.m_14179_(sprintSpeedLerp, this.sprintSpeedFactor, targetSprintSpeed);
                // Target phase speed is built from 6.63 and 9.69 by sprintSpeedFactor. It is then
                // scaled by 1 plus the configured sprint swing speed, floored at 0, so an
                // adjustment of -0.25 scales it by 0.75.
                float targetPhaseSpeed = Mth.m_14179_(this.sprintSpeedFactor, SPRINT_PHASE_SPEED, SPRINT_PHASE_SPEED_MAX);
                float sprintSpeedAdjust = PunchyConfig.getSprintArmSwingSpeed();
                float speedScale = 1.0f + sprintSpeedAdjust;
                if (speedScale < 0.0f) {
                    speedScale = 0.0f;
                }
                // Phase velocity takes a quarter of the gap per 0.05 s, so speed changes do not
                // jolt the phase.
                float phaseLerp = 1.0f - (float) Math.pow(0.75d, dt * 20.0f);
                targetPhaseSpeed *= speedScale;
                this.sprintPhaseVelocity = Mth.m_14179_(phaseLerp, this.sprintPhaseVelocity, targetPhaseSpeed);
                this.sprintPhase += this.sprintPhaseVelocity * dt;

                // Walk swing: use larger of movement input or walk animation progress
                float inputMag = Mth.m_14116_(player.f_20902_ * player.f_20902_ + player.f_20900_ * player.f_20900_);
                float walkAnim = player.f_267362_.m_267731_();
                float moveFactor = Mth.m_14036_(Math.max(inputMag, walkAnim), 0.0f, 1.0f);
                // Walk swing needs moveFactor above 0.02, among the other gates in
                // shouldApplyWalkSwing.
                boolean walkAllowed = shouldApplyWalkSwing(player, moveFactor);
                float targetWalk = walkAllowed ? 1.0f : 0.0f;
                // Rising uses dt/0.35, 0.143 per tick; falling squares dt/0.60, about 0.0069 per
                // tick.
                float walkBlendTime = (targetWalk > this.walkBlend) ? WALK_BLEND_IN_TIME : WALK_BLEND_OUT_TIME;
                float walkBlendStep;
                walkBlendStep = (walkBlendTime <= 0) ? 1.0f : (dt / walkBlendTime);
                if (targetWalk < this.walkBlend) {
                    walkBlendStep *= walkBlendStep;
                }
                this.walkBlend = Mth.m_14036_(
                        this.walkBlend + (targetWalk - this.walkBlend) * walkBlendStep,
                        0.0f,
                        1.0f
                );
                // walkSpeedFactor moves with the unsquared step toward moveFactor, and the walk
                // phase speed is built from 5.31 and 8.13 by it.
                float walkSpeedLerp = (walkBlendTime <= 0) ? 1.0f : (dt / walkBlendTime);
                float targetWalkSpeedFactor = walkAllowed ? moveFactor : 0.0f;
                this.walkSpeedFactor = Mth.m_14179_(walkSpeedLerp, this.walkSpeedFactor, targetWalkSpeedFactor);
                float walkTargetPhase = Mth.m_14179_(this.walkSpeedFactor, WALK_PHASE_SPEED, WALK_PHASE_SPEED_MAX);
                float walkPhaseLerp = 1.0f - (float) Math.pow(0.75d, dt * 20.0f);
                this.walkPhaseVelocity = Mth.m_14179_(walkPhaseLerp, this.walkPhaseVelocity, walkTargetPhase);
                this.walkPhase += this.walkPhaseVelocity * dt;

                // Reset walk swing values when not walking to eliminate residual accumulation
                if (this.walkBlend <= 0.001f && !walkAllowed) {
                    // Once the walk blend is under 0.001 and walking is not allowed, the walk
                    // arrays and phase velocity are zeroed, so leftover swing cannot come back
                    // when walking resumes.
                    this.walkBlend = 0.0f;
                    this.walkPhaseVelocity = 0.0f;
                    this.walkRotX[0] = 0f;
                    this.walkRotX[1] = 0f;
                    this.walkRotY[0] = 0f;
                    this.walkRotY[1] = 0f;
                    this.walkRotZ[0] = 0f;
                    this.walkRotZ[1] = 0f;
                    this.walkOffSide[0] = 0f;
                    this.walkOffSide[1] = 0f;
                    this.walkOffUp[0] = 0f;
                    this.walkOffUp[1] = 0f;
                }
            } else if (submergedAirborne) {
                // Submerged in the air: sprint and walk blends and speed factors fade with step
                // dt/0.22, about 0.227 per tick. Phase velocities stop once each blend is under
                // 0.001.
                float fadeStep = Mth.m_14036_(dt / 0.22f, 0.0f, 1.0f);
                this.sprintTarget = 0.0f;
                this.sprintBlend = Mth.m_14179_(fadeStep, this.sprintBlend, 0.0f);
                this.sprintSpeedFactor = Mth.m_14179_(fadeStep, this.sprintSpeedFactor, 0.0f);
                this.walkBlend = Mth.m_14179_(fadeStep, this.walkBlend, 0.0f);
                this.walkSpeedFactor = Mth.m_14179_(fadeStep, this.walkSpeedFactor, 0.0f);
                if (this.sprintBlend <= 0.001f) {
                    this.sprintBlend = 0.0f;
                    this.sprintPhaseVelocity = 0.0f;
                }
                if (this.walkBlend <= 0.001f) {
                    this.walkBlend = 0.0f;
                    this.walkPhaseVelocity = 0.0f;
                }
            }
        } else {
            // Without a player the sink pose resets at once.
            this.underwaterSinkPoseBlend = 0.0f;
        }

        // idleTime grows by dt every tick without wrapping.
        this.idleTime += dt;
        // Декей бустов простоя
        if (this.idleBoostLeftTarget > 0.0f) {
            // Boost targets fall 0.05 per tick; the boosts follow with 55% of the gap per tick.
            this.idleBoostLeftTarget = Math.max(0.0f, this.idleBoostLeftTarget - dt * IDLE_BALANCE_DECAY);
        }
        if (this.idleBoostRightTarget > 0.0f) {
            this.idleBoostRightTarget = Math.max(0.0f, this.idleBoostRightTarget - dt * IDLE_BALANCE_DECAY);
        }
        float boostLerp = 1.0f - (float) Math.pow(1.0f - IDLE_BALANCE_RAMP, dt * 20.0f);
        this.idleBoostLeft = Mth.m_14179_(boostLerp, this.idleBoostLeft, this.idleBoostLeftTarget);
        this.idleBoostRight = Mth.m_14179_(boostLerp, this.idleBoostRight, this.idleBoostRightTarget);
        // Jitter updates every tick, even while moving, but only shows in the matrix while a boost
        // is above 0.
        updateIdleJitter(dt);

        // Semi-implicit step. A -2.8 kick from rest gives acceleration 16 * 2.8 = 44.8, velocity
        // -2.8 + 2.24 = -0.56 and value -0.028 after one step, so damping absorbs most of the kick
        // in the first tick.
        float accel = -JUMP_STIFFNESS * this.jumpValue - JUMP_DAMPING * this.jumpVelocity;
        this.jumpVelocity += accel * dt;
        this.jumpValue += this.jumpVelocity * dt;

        // Residues under 1e-4 snap to 0 so the render transforms can skip on an exact 0.
        if (Math.abs(this.jumpValue) < 0.0001f && Math.abs(this.jumpVelocity) < 0.0001f) {
            this.jumpValue = 0.0f;
            this.jumpVelocity = 0.0f;
        }

        // After a trigger of 20, the first step gives acceleration -310, velocity 4.5 and value
        // 0.225.
        float impactAccel = -IMPACT_STIFFNESS * this.impactValue - IMPACT_DAMPING * this.impactVelocity;
        this.impactVelocity += impactAccel * dt;
        this.impactValue += this.impactVelocity * dt;

        // Clearing impactArm here ends the one-arm recoil; applyImpactRootMotion also needs a
        // non-zero value.
        if (Math.abs(this.impactValue) < 0.0001f && Math.abs(this.impactVelocity) < 0.0001f) {
            this.impactValue = 0.0f;
            this.impactVelocity = 0.0f;
            this.impactArm = null;
        }

        // A block adds 10, so the first step gives velocity 2.25 and value 0.1125.
        float shieldImpactAccel = -SHIELD_IMPACT_STIFFNESS * this.shieldImpactValue - SHIELD_IMPACT_DAMPING * this.shieldImpactVelocity;
        this.shieldImpactVelocity += shieldImpactAccel * dt;
        this.shieldImpactValue += this.shieldImpactVelocity * dt;

        if (Math.abs(this.shieldImpactValue) < 0.0001f && Math.abs(this.shieldImpactVelocity) < 0.0001f) {
            this.shieldImpactValue = 0.0f;
            this.shieldImpactVelocity = 0.0f;
            // With the arm cleared, applyShieldImpactToRoot applies nothing.
            this.shieldImpactArm = null;
        }

        // Позиционные пружины triggered анимаций
        for (int i = 0; i < 2; i++) {
            // Per-arm action springs use the same step and snap rule as the other springs.
            float actionAccel = -ACTION_ANIM_STIFFNESS * this.actionAnimValue[i] - ACTION_ANIM_DAMPING * this.actionAnimVelocity[i];
            this.actionAnimVelocity[i] += actionAccel * dt;
            this.actionAnimValue[i] += this.actionAnimVelocity[i] * dt;
            if (Math.abs(this.actionAnimValue[i]) < 0.0001f && Math.abs(this.actionAnimVelocity[i]) < 0.0001f) {
                this.actionAnimValue[i] = 0.0f;
                this.actionAnimVelocity[i] = 0.0f;
            }
        }

        // The sneak spring steps last, after setSneaking above may have added its kick.
        this.sneakSpring.tick(dt);
    }

    /**
     * For each arm, integrates the walk and sprint swing and eases the arm's lateral gate toward
     * its item's setting.
     */
    private void updateArmSwingTransforms() {
        for (HumanoidArm arm : HumanoidArm.values()) {
            computeWalkSwing(arm, true);
            computeSprintSwing(arm, true);
            int armIndex = arm == HumanoidArm.LEFT ? 0 : 1;
            // 0.72^1.0 has a fixed exponent, so the gate moves 28% of the way per tick regardless
            // of dt.
            float smooth = 1.0f - (float) Math.pow(0.72f, 1.0);
            float targetGate = isSprintLateralTiltEnabled(arm) ? 1.0f : 0.0f;
            this.sprintLateralGate[armIndex] = Mth.m_14179_(smooth, this.sprintLateralGate[armIndex], targetGate);
        }
    }

    /**
     * A pending sprint target counts as active even before the blend rises above 0.001.
     */
    public boolean isSprintSwingActive() {
        return this.sprintTarget > 0.0f || this.sprintBlend > 0.001f;
    }

    public boolean isWalkSwingActive() {
        return this.walkBlend > 0.001f;
    }

    /**
     * Eased blend times eased speed factor; smoothStep(0.5) * smoothStep(0.5) = 0.25.
     */
    public float getSprintBlendAlpha() {
        return smoothStep(this.sprintBlend) * smoothStep(this.sprintSpeedFactor);
    }

    public void applyToMatrix(Matrix4f matrix, float partialTicks, HumanoidArm currentArm) {
        applyToMatrix(matrix, partialTicks, currentArm, 1.0f);
    }

    /**
     * Applies the input offset and walk/sprint swing, then fall orbit, flight pose and sink pose,
     * for one arm. locomotionWeight and the pose clip's movementInfluence apply only when new
     * keyframe moves are enabled. The overlap flags' force percentages scale walk/sprint and fall
     * orbit separately, and the flight and sink poses take neither.
     */
    public void applyToMatrix(Matrix4f matrix, float partialTicks, HumanoidArm currentArm, float locomotionWeight) {
        if (matrix == null) return;
        // Sampling starts before the boat check so the finally block restores state even on the
        // early return.
        MotionFrame live = beginRenderSample(partialTicks);
        try {
        if (this.suppressWalkSway) {
            return;
        }

        boolean syncWalkArms = isWalkArmSyncActive();
        // With new keyframe moves disabled, locomotionWeight is ignored and the scale is 1.
        float keyframeScale = PunchyConfig.disableNewKeyframeMoves()
                ? 1.0f
                : Mth.m_14036_(locomotionWeight * getMovementInfluence(partialTicks, currentArm), 0.0f, 1.0f);
        // WalkAndSprintForce
        float walkSprintScale = getWalkAndSprintForceScale() * keyframeScale;
        // RemainingProceduralAnimationsForce
        float othersScale = getRemainingProceduralForceScale() * keyframeScale;
        // In sync mode root offsets use 0.75 of the walk/sprint scale.
        float rootScale = (syncWalkArms ? SYNC_ROOT_MOTION_SCALE : 1.0f) * walkSprintScale;

        boolean skipWalkSway = false;
        // In sync mode the input offset is applied in world space along camera right and forward.
        // Otherwise it translates the local frame, with offsetZ on the local Y axis.
        if (!skipWalkSway && (this.offsetX != 0.0f || this.offsetZ != 0.0f)) {
            if (syncWalkArms) {
                matrix.translateLocal(
                        this.cameraRightX * (this.offsetX * rootScale) + this.cameraForwardX * (this.offsetZ * rootScale),
                        this.cameraRightY * (this.offsetX * rootScale) + this.cameraForwardY * (this.offsetZ * rootScale),
                        this.cameraRightZ * (this.offsetX * rootScale) + this.cameraForwardZ * (this.offsetZ * rootScale)
                );
            } else {
                matrix.translate(this.offsetX * rootScale, this.offsetZ * rootScale, 0.0f);
            }
        }

        SwingTransform walk = computeWalkSwing(currentArm, false);
        SwingTransform sprint = computeSprintSwing(currentArm, false);
        // A pose clip on this arm can reduce or zero the sprint alpha, which shifts that arm back
        // toward the walk swing.
        float sprintAlpha = resolveSprintAlpha(currentArm, partialTicks);
        SwingTransform blended = SwingTransform.blend(walk, sprint, sprintAlpha);
        if (blended != null && currentArm != null) {
            int armIndex = currentArm == HumanoidArm.LEFT ? 0 : 1;
            // Soft-gate sprint lateral motion by the sprint alpha to avoid a hard flip.
            float lateralScale = Mth.m_14179_(sprintAlpha, 1.0f, this.sprintLateralGate[armIndex]);
            // lateralScale mixes 1 and the arm's gate by sprint alpha. With alpha 0.5 and a gate
            // of 0 it is 0.5, so yaw, roll and side offset fade along with the sprint instead of
            // switching.
            blended = new SwingTransform(
                    blended.rotX,
                    blended.rotY * lateralScale,
                    blended.rotZ * lateralScale,
                    blended.offX * lateralScale,
                    blended.offY,
                    blended.offZ
            );
        }
        if (blended != null) {
            // The walk/sprint scale, times 0.70 in sync mode, is passed to scaled().
            float swingScale = (syncWalkArms ? SYNC_WALK_MOTION_SCALE : 1.0f) * walkSprintScale;
            blended = blended.scaled(swingScale);
        }
        // Sync mode rotates about the camera axes so both arms share one motion. Otherwise the
        // rotations apply in the arm's own frame, X then Y then Z, followed by the offset.
        if (blended != null && blended.hasMotion()) {
            if (syncWalkArms) {
                applySwingRootSpace(matrix, blended);
            } else {
                // Apply in local arm space.
                matrix.rotateX(blended.rotX);
                matrix.rotateY(blended.rotY);
                matrix.rotateZ(blended.rotZ);
                matrix.translate(blended.offX, blended.offY, blended.offZ);
            }
        }

        // These run after the swing on the same matrix; each returns early while its blend is near
        // 0.
        applyFallOrbitMotion(matrix, currentArm, syncWalkArms, othersScale);
        applyFlightPoseMotion(matrix, currentArm);
        applyUnderwaterSinkPoseMotion(matrix, currentArm);
        } finally {
            endRenderSample(live);
        }
    }

    /**
     * Moves the arm in a loop while falling. Outside sync mode the right arm runs π ahead with its
     * roll negated, so the arms alternate. In sync mode both arms share phase and sign, and the
     * terms shrink by 0.65 for rotation and 0.75 for translation.
     */
    private void applyFallOrbitMotion(Matrix4f matrix, HumanoidArm currentArm, boolean syncWalkArms, float othersScale) {
        if (matrix == null || currentArm == null || this.fallOrbitBlend <= 0.001f) {
            return;
        }
        boolean isRightArm = currentArm != HumanoidArm.LEFT;
        float armSign = syncWalkArms ? 1.0f : (isRightArm ? -1.0f : 1.0f);
        float phase = this.fallOrbitPhase + (syncWalkArms ? 0.0f : (armSign < 0.0f ? (float) Math.PI : 0.0f));
        // Weight is smoothStep of the blend times the remaining-procedural force; a blend of 0.25
        // gives 0.156.
        float w = smoothStep(this.fallOrbitBlend) * othersScale;

        float forward = Mth.m_14031_(phase) * FALL_ORBIT_FWD_AMP * w;
        float up = Mth.m_14089_(phase) * FALL_ORBIT_UP_AMP * w;
        float pitch = Mth.m_14031_(phase + 0.35f) * FALL_ORBIT_PITCH_AMP * w;
        float roll = Mth.m_14089_(phase + 0.12f) * FALL_ORBIT_ROLL_AMP * w * armSign;
        if (syncWalkArms) {
            pitch *= 0.65f;
            roll *= 0.65f;
            forward *= 0.75f;
            up *= 0.75f;
            matrix.rotate(pitch, this.cameraRightX, this.cameraRightY, this.cameraRightZ);
            matrix.rotate(roll, this.cameraForwardX, this.cameraForwardY, this.cameraForwardZ);
            matrix.translateLocal(
                    this.cameraForwardX * forward + this.cameraUpX * up,
                    this.cameraForwardY * forward + this.cameraUpY * up,
                    this.cameraForwardZ * forward + this.cameraUpZ * up
            );
        } else {
            // Local mode puts the forward term on local Y and the up term on local Z.
            matrix.rotateX(pitch);
            matrix.rotateZ(roll);
            matrix.translate(0.0f, forward, up);
        }
    }

    /**
     * Turns the arms inward and moves them forward during the flight pose, with a small sway that
     * grows only at higher speed. The player is read from the global Minecraft instance.
     */
    private void applyFlightPoseMotion(Matrix4f matrix, HumanoidArm currentArm) {
        if (matrix == null || currentArm == null || this.flightPoseBlend <= 0.001f) {
            return;
        }
        // Blend times 1.12 reaches 1 at a blend of about 0.893. Easing.easeOutBack then shapes it,
        // and Mth.m_14036_ takes 0 and 1.
        float easedProgress = Mth.m_14036_(this.flightPoseBlend * FLIGHT_POSE_BACK_HIGH_SCALE, 0.0f, 1.0f);
        float w = Mth.m_14036_(Easing.easeOutBack(easedProgress), 0.0f, 1.0f);
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        Vec3 velocity = player == null ? null : player.m_20184_();
        float speed = velocity == null ? 0.0f : (float) velocity.m_82553_();
        // Speed is mapped over the ELYTRA window when player.m_21255_() holds, and over the
        // CREATIVE window otherwise. A missing player maps speed 0.
        float speedBlend = player != null && player.m_21255_()
                ? Mth.m_14036_((speed - ELYTRA_POSE_SPEED_MIN) / (ELYTRA_POSE_SPEED_MAX - ELYTRA_POSE_SPEED_MIN), 0.0f, 1.0f)
                : Mth.m_14036_((speed - CREATIVE_POSE_SPEED_MIN) / (CREATIVE_POSE_SPEED_MAX - CREATIVE_POSE_SPEED_MIN), 0.0f, 1.0f);
        float smoothSpeedBlend = smoothStep(speedBlend);
        // Cubing the eased speed keeps sway near 0 at low speed: a mapped speed of 0.5 leaves
        // 0.125 of w.
        float swayWeight = w * smoothSpeedBlend * smoothSpeedBlend * smoothSpeedBlend;
        float swayTime = player == null ? 0.0f : player.f_19797_ * FLIGHT_POSE_SWAY_SPEED;

        float armSign = currentArm == HumanoidArm.LEFT ? -1.0f : 1.0f;
        // Inward yaw of 35 degrees times w, positive for the left arm and negative for the right.
        float inwardRot = (float) Math.toRadians(FLIGHT_POSE_INWARD_DEGREES) * w;
        if (currentArm == HumanoidArm.LEFT) {
            matrix.rotateY(inwardRot);
        } else {
            matrix.rotateY(-inwardRot);
        }

        // FLIGHT_POSE_SIDE and FLIGHT_POSE_LIFT are 0, so side motion is only sway and lift adds
        // nothing. Forward, 5.80 * w, goes on local Y and up on local Z.
        float side = FLIGHT_POSE_SIDE + Mth.m_14031_(swayTime) * FLIGHT_POSE_SWAY_SIDE_AMP * armSign;
        side *= swayWeight;
        float forward = FLIGHT_POSE_FORWARD * w;
        float up = FLIGHT_POSE_UP * w + Mth.m_14031_(swayTime * 0.25f + 0.6f) * FLIGHT_POSE_SWAY_UP_AMP * swayWeight;
        float lift = FLIGHT_POSE_LIFT * w;
        matrix.translate(side, forward + lift, up);
    }

    /**
     * Applies inward yaw, pitch, arm-signed roll and an offset: side along local X, 4.64 * w along
     * local Y and -3.168 * w along local Z. Each term is linear in the blend.
     */
    private void applyUnderwaterSinkPoseMotion(Matrix4f matrix, HumanoidArm currentArm) {
        if (matrix == null || currentArm == null || this.underwaterSinkPoseBlend <= 0.001f) {
            return;
        }
        float w = this.underwaterSinkPoseBlend;
        float armSign = currentArm == HumanoidArm.LEFT ? -1.0f : 1.0f;
        float inwardYaw = UNDERWATER_SINK_POSE_INWARD_YAW * w;
        if (currentArm == HumanoidArm.LEFT) {
            matrix.rotateY(inwardYaw);
        } else {
            matrix.rotateY(-inwardYaw);
        }
        matrix.rotateX(UNDERWATER_SINK_POSE_PITCH * w);
        matrix.rotateZ(UNDERWATER_SINK_POSE_ROLL * w * armSign);
        matrix.translate(
                -UNDERWATER_SINK_POSE_SIDE * w * armSign,
                UNDERWATER_SINK_POSE_FORWARD * w,
                -UNDERWATER_SINK_POSE_UP * w
        );
        debugUnderwaterSinkPoseApply(currentArm, w);
    }

    /**
     * The target is 0 unless player.m_20096_(), m_6069_() and m_20069_() are all false, no swim
     * clip plays, the config switch is on, and player.m_21255_() holds. In that case it is the
     * speed mapped over 0.55 to 1.75.
     */
    private float resolveFlightPoseTargetBlend(LocalPlayer player) {
        if (player == null || this.suppressWalkSway) {
            return 0.0f;
        }
        if (player.m_20096_() || player.m_6069_() || player.m_20069_()) {
            return 0.0f;
        }
        // Не показываем позу полёта, пока играет клип плавания
        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying()
                && PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() == PunchyAnimationManager.SWIMING_CLIP) {
            // A playing SWIMING_CLIP blocks the flight pose.
            return 0.0f;
        }
        if (!PunchyConfig.enableElytraFlightAnimation()) {
            return 0.0f;
        }
        Vec3 velocity = player.m_20184_();
        float speed = velocity == null ? 0.0f : (float) velocity.m_82553_();
        if (player.m_21255_()) {
            return Mth.m_14036_((speed - ELYTRA_POSE_SPEED_MIN) / (ELYTRA_POSE_SPEED_MAX - ELYTRA_POSE_SPEED_MIN), 0.0f, 1.0f);
        }
        return 0.0f;
    }

    /**
     * Each early exit returns 0 and records a reason. The pose needs submersion, none of the
     * swimming or flying checks, the jump key up, no solid block under the feet, and no movement
     * input.
     */
    private float resolveUnderwaterSinkPoseTargetBlend(LocalPlayer player) {
        Minecraft client = Minecraft.m_91087_();
        if (player == null || client == null || client.f_91066_ == null || this.suppressWalkSway) {
            debugUnderwaterSinkPoseState("invalid_context", player, 0.0f, false, false, 0.0f);
            return 0.0f;
        }
        boolean submerged = player.m_5842_() || player.m_204029_(FluidTags.f_13131_);
        if (!submerged) {
            debugUnderwaterSinkPoseState("not_submerged", player, 0.0f, false, false, 0.0f);
            return 0.0f;
        }
        if (player.m_6069_() || player.m_150110_().f_35935_ || player.m_21255_()) {
            debugUnderwaterSinkPoseState("swimming_or_flying", player, 0.0f, submerged, false, 0.0f);
            return 0.0f;
        }
        if (client.f_91066_.f_92089_.m_90857_()) {
            debugUnderwaterSinkPoseState("jump_pressed", player, 0.0f, submerged, false, 0.0f);
            return 0.0f;
        }
        if (hasSolidSupportAtFeet(player)) {
            debugUnderwaterSinkPoseState("solid_support", player, 0.0f, submerged, false, 0.0f);
            return 0.0f;
        }
        // Movement input counts when either input axis exceeds 0.05 in size or any of four
        // movement keys is down.
        boolean inputActive = Math.abs(player.f_20902_) > 0.05f
                || Math.abs(player.f_20900_) > 0.05f
                || client.f_91066_.f_92085_.m_90857_()
                || client.f_91066_.f_92087_.m_90857_()
                || client.f_91066_.f_92086_.m_90857_()
                || client.f_91066_.f_92088_.m_90857_();
        if (inputActive) {
            debugUnderwaterSinkPoseState("wasd_active", player, 0.0f, submerged, false, 0.0f);
            return 0.0f;
        }
        Vec3 velocity = player.m_20184_();
        float downwardSpeed = velocity == null ? 0.0f : (float) Math.max(0.0, -velocity.f_82480_);
        // Downward speed over 0.08, so 0.04 gives 0.5.
        float target = Mth.m_14036_((downwardSpeed - UNDERWATER_SINK_POSE_DESCEND_MIN) / UNDERWATER_SINK_POSE_DESCEND_MAX, 0.0f, 1.0f);
        // The returned target is at least 1 for any downward speed, including 0.
        float resolved = Math.max(1.0f, target);
        debugUnderwaterSinkPoseState("active_idle_sink", player, resolved, submerged, false, downwardSpeed);
        return resolved;
    }

    /**
     * Probes a 3 by 3 grid of points 0.05 below bounds.f_82289_: both edges of each axis inset,
     * plus the center. The inset is the smaller of 0.2 and a quarter of m_82362_() or m_82385_(),
     * so a size of 0.6 gives 0.15. Any probed block state passing m_280555_() counts as support.
     */
    private boolean hasSolidSupportAtFeet(LocalPlayer player) {
        if (player == null || player.m_9236_() == null) {
            return false;
        }
        AABB bounds = player.m_20191_();
        double sampleY = bounds.f_82289_ - 0.05;
        double insetX = Math.min(0.2, bounds.m_82362_() * 0.25);
        double insetZ = Math.min(0.2, bounds.m_82385_() * 0.25);
        double[] sampleXs = new double[] {
                bounds.f_82288_ + insetX,
                bounds.f_82291_ - insetX,
                (bounds.f_82288_ + bounds.f_82291_) * 0.5
        };
        double[] sampleZs = new double[] {
                bounds.f_82290_ + insetZ,
                bounds.f_82293_ - insetZ,
                (bounds.f_82290_ + bounds.f_82293_) * 0.5
        };
        for (double sampleX : sampleXs) {
            for (double sampleZ : sampleZs) {
                BlockPos supportPos = BlockPos.m_274561_(sampleX, sampleY, sampleZ);
                if (player.m_9236_().m_8055_(supportPos).m_280555_()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isFlightPoseActive() {
        return this.flightPoseBlend > 0.001f;
    }

    public float getFlightPoseBlend() {
        return this.flightPoseBlend;
    }

    public boolean isUnderwaterSinkPoseActive() {
        return this.underwaterSinkPoseBlend > 0.001f;
    }

    public float getUnderwaterSinkPoseBlend() {
        return this.underwaterSinkPoseBlend;
    }

    /**
     * Records the reason and target when either changed, the target by 0.01 or more.
     */
    private void debugUnderwaterSinkPoseState(String reason, LocalPlayer player, float target, boolean submerged, boolean moving, float downwardSpeed) {
        if (!LOG_UNDERWATER_SINK_POSE) {
            return;
        }
        if (safeEquals(this.lastLoggedUnderwaterSinkReason, reason)
                && Math.abs(this.lastLoggedUnderwaterSinkTarget - target) < 0.01f) {
            return;
        }
        this.lastLoggedUnderwaterSinkReason = reason;
        this.lastLoggedUnderwaterSinkTarget = target;
    }

    /**
     * Records the sink blend when it moved by 0.02 or more, or the target by 0.01 or more, since
     * the last record.
     */
    private void debugUnderwaterSinkPoseBlend(LocalPlayer player, float target) {
        if (!LOG_UNDERWATER_SINK_POSE) {
            return;
        }
        if (Math.abs(this.lastLoggedUnderwaterSinkBlend - this.underwaterSinkPoseBlend) < 0.02f
                && Math.abs(this.lastLoggedUnderwaterSinkTarget - target) < 0.01f) {
            return;
        }
        this.lastLoggedUnderwaterSinkBlend = this.underwaterSinkPoseBlend;
    }

    private void debugUnderwaterSinkPoseApply(HumanoidArm arm, float easedBlend) {
        if (!LOG_UNDERWATER_SINK_POSE) {
            return;
        }
    }

    /**
     * Null-tolerant equality: two nulls are equal, one null is not.
     */
    private static boolean safeEquals(String a, String b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }

    /**
     * Moves current toward target by at most step and lands exactly on target when closer. Current
     * 0.5, target 1, step 0.0222 gives 0.5222; current 0.99 gives 1.
     */
    private static float approach(float current, float target, float step) {
        float delta = target - current;
        if (Math.abs(delta) <= step) {
            return target;
        }
        return current + Math.copySign(step, delta);
    }

    /**
     * Returns the text null for a missing clip.
     */
    private static String clipName(AnimationClip clip) {
        return clip == null ? "null" : clip.getName();
    }

    /**
     * Rotates about camera right, up and forward, in that order. It then translates in world space
     * along right, forward and up by offX, offY and offZ, skipping zero components.
     */
    private void applySwingRootSpace(Matrix4f matrix, SwingTransform swing) {
        if (matrix == null || swing == null) {
            return;
        }
        if (swing.rotX != 0.0f) {
            matrix.rotate(swing.rotX, this.cameraRightX, this.cameraRightY, this.cameraRightZ);
        }
        if (swing.rotY != 0.0f) {
            matrix.rotate(swing.rotY, this.cameraUpX, this.cameraUpY, this.cameraUpZ);
        }
        if (swing.rotZ != 0.0f) {
            matrix.rotate(swing.rotZ, this.cameraForwardX, this.cameraForwardY, this.cameraForwardZ);
        }
        if (swing.offX != 0.0f || swing.offY != 0.0f || swing.offZ != 0.0f) {
            matrix.translateLocal(
                    this.cameraRightX * swing.offX + this.cameraForwardX * swing.offY + this.cameraUpX * swing.offZ,
                    this.cameraRightY * swing.offX + this.cameraForwardY * swing.offY + this.cameraUpY * swing.offZ,
                    this.cameraRightZ * swing.offX + this.cameraForwardZ * swing.offY + this.cameraUpZ * swing.offZ
            );
        }
    }

    public void applyRootSpaceMotion(Matrix4f matrix, float partialTicks, HumanoidArm currentArm) {
        applyRootSpaceMotion(matrix, partialTicks, currentArm, 1.0f);
    }

    /**
     * Applies jump bounce, sneak dip, impact recoil and idle sway for one arm. Jump, sneak and
     * idle are scaled by the remaining-procedural force, the keyframe scale and 0.75 in sync mode.
     * The impact recoil leaves out the keyframe scale.
     */
    public void applyRootSpaceMotion(Matrix4f matrix, float partialTicks, HumanoidArm currentArm, float locomotionWeight) {
        if (matrix == null) {
            return;
        }
        MotionFrame live = beginRenderSample(partialTicks);
        try {
        if (this.suppressWalkSway) {
            return;
        }
        boolean syncWalkArms = isWalkArmSyncActive();
        float keyframeScale = PunchyConfig.disableNewKeyframeMoves()
                ? 1.0f
                : Mth.m_14036_(locomotionWeight * getMovementInfluence(partialTicks, currentArm), 0.0f, 1.0f);
        float othersScale = getRemainingProceduralForceScale();
        float rootScale = (syncWalkArms ? SYNC_ROOT_MOTION_SCALE : 1.0f) * othersScale * keyframeScale;

        // With new keyframe moves disabled, the frame-driven legacy spring and its own up axis are
        // used. That spring is not in the snapshots, so it is not interpolated.
        boolean legacyJumpFallback = PunchyConfig.disableNewKeyframeMoves();
        float renderedJumpValue = legacyJumpFallback ? this.legacyJumpValue : this.jumpValue;
        float upX = legacyJumpFallback ? this.legacyCameraUpX : this.cameraUpX;
        float upY = legacyJumpFallback ? this.legacyCameraUpY : this.cameraUpY;
        float upZ = legacyJumpFallback ? this.legacyCameraUpZ : this.cameraUpZ;
        // A value of -0.1 at scale 1 translates -0.085 along up and pitches by -0.165.
        if (renderedJumpValue != 0.0f) {
            float offset = renderedJumpValue * JUMP_OFFSET_SCALE * rootScale;
            matrix.translateLocal(
                    upX * offset,
                    upY * offset,
                    upZ * offset
            );
            matrix.rotateX(renderedJumpValue * JUMP_ROT_SCALE * rootScale);
        }

        // The sneak offset is interpolated, since the sample wrote the spring's value, and it uses
        // the tick camera up axis in both modes.
        float sneakOffset = this.sneakSpring.offset();
        if (sneakOffset != 0.0f) {
            float offset = sneakOffset * JUMP_OFFSET_SCALE * rootScale;
            matrix.translateLocal(
                    this.cameraUpX * offset,
                    this.cameraUpY * offset,
                    this.cameraUpZ * offset
            );
            matrix.rotateX(sneakOffset * JUMP_ROT_SCALE * rootScale);
        }

        // Passed without the keyframe scale, so locomotion weight does not damp the recoil.
        applyImpactRootMotion(matrix, currentArm, (syncWalkArms ? SYNC_ROOT_MOTION_SCALE : 1.0f) * othersScale, syncWalkArms);

        // Idle sway runs while idleWeight is above 0; in sync mode boost and jitter are the mean
        // of both arms.
        if (!this.suppressWalkSway && this.idleWeight > 0.0f && IDLE_INTENSITY != 0.0f) {
            float boost = syncWalkArms ? (this.idleBoostLeft + this.idleBoostRight) * 0.5f : getIdleBoost(currentArm);
            float speed = IDLE_SPEED * (1.0f + boost * IDLE_BALANCE_SPEED_BONUS);
            float phase = this.idleTime * Math.max(0.01f, speed);
            // At rest with no boost and scale 1, intensity is 2.6, giving bob, sway and tilt
            // amplitudes of 0.039, 0.052 and 0.0312. A full boost multiplies them by 4.3.
            float intensity = IDLE_INTENSITY * this.idleWeight * (1.0f + boost * IDLE_BALANCE_INTENSITY_SCALE) * rootScale;

            float bob = Mth.m_14031_(phase * 1.35f) * 0.015f * intensity;
            float sway = Mth.m_14031_(phase * 0.90f + 1.2f) * 0.020f * intensity;
            float tilt = Mth.m_14031_(phase * 0.75f + 0.5f) * 0.012f * intensity;

            matrix.translateLocal(
                    this.cameraForwardX * sway + this.cameraUpX * bob,
                    this.cameraForwardY * sway + this.cameraUpY * bob,
                    this.cameraForwardZ * sway + this.cameraUpZ * bob
            );
            matrix.rotateX(tilt);
            float jitter = syncWalkArms ? (this.idleJitterLeft + this.idleJitterRight) * 0.5f : getIdleJitter(currentArm);
            // Jitter adds a lateral shift only while a boost is above 0. It is scaled by
            // othersScale but not by rootScale.
            if (jitter != 0.0f && boost > 0.0f) {
                float lateral = jitter * IDLE_BALANCE_JITTER_SCALE * boost * othersScale;
                matrix.translateLocal(
                        this.cameraRightX * lateral,
                        this.cameraRightY * lateral,
                        this.cameraRightZ * lateral
                );
            }
        }
        } finally {
            endRenderSample(live);
        }
    }

    /**
     * Applies only the impact recoil, for the impact arm alone, scaled by the remaining-procedural
     * force.
     */
    public void applyActionRootMotion(Matrix4f matrix, float partialTicks, HumanoidArm currentArm) {
        if (matrix == null) {
            return;
        }
        MotionFrame live = beginRenderSample(partialTicks);
        try {
            applyImpactRootMotion(matrix, currentArm, getRemainingProceduralForceScale(), false);
        } finally {
            endRenderSample(live);
        }
    }

    /**
     * Spear recoil moves along camera forward by -2.5 times the value and along up by 0.5 times,
     * and pitches by -0.6 times. A value of 0.225 at scale 1 gives -0.5625, 0.1125 and -0.135. It
     * acts on the impact arm, or on both arms in sync mode.
     */
    private void applyImpactRootMotion(Matrix4f matrix, HumanoidArm currentArm, float rootScale, boolean syncWalkArms) {
        // Spear charge impact — backward recoil + slight upward push (impact arm, or both arms when synced)
        if (this.impactValue != 0.0f && (syncWalkArms || currentArm == this.impactArm)) {
            float recoil = -this.impactValue * 2.5f * rootScale; // backward along camera forward
            float up = this.impactValue * 0.5f * rootScale; // slight up
            matrix.translateLocal(
                    this.cameraForwardX * recoil + this.cameraUpX * up,
                    this.cameraForwardY * recoil + this.cameraUpY * up,
                    this.cameraForwardZ * recoil + this.cameraUpZ * up
            );
            matrix.rotateX(-this.impactValue * 0.6f * rootScale); // pitch tilt
            return;
        }
    }

    /**
     * Applies look tilts about camera up, forward and right, and a pitch-driven offset along
     * camera up, all scaled by the remaining-procedural force.
     */
    public void applyCameraLookToRoot(Matrix4f matrix, float partialTicks) {
        if (matrix == null) {
            return;
        }
        MotionFrame live = beginRenderSample(partialTicks);
        try {
        if (this.suppressWalkSway) {
            return;
        }
        float othersScale = getRemainingProceduralForceScale();
        if (this.cameraTiltY != 0.0f) {
            // Yaw inertia follows the camera up axis.
            matrix.rotate(this.cameraTiltY * othersScale, this.cameraUpX, this.cameraUpY, this.cameraUpZ);
        }
        if (this.cameraTiltZ != 0.0f) {
            matrix.rotate(this.cameraTiltZ * othersScale, this.cameraForwardX, this.cameraForwardY, this.cameraForwardZ);
        }
        if (this.cameraPitchTiltX != 0.0f) {
            matrix.rotate(this.cameraPitchTiltX * othersScale, this.cameraRightX, this.cameraRightY, this.cameraRightZ);
        }
        // The pitch offset uses translate, so the camera-up components are applied in the matrix's
        // current local frame.
        if (this.cameraPitchOffset != 0.0f) {
            matrix.translate(
                this.cameraUpX * this.cameraPitchOffset * othersScale,
                this.cameraUpY * this.cameraPitchOffset * othersScale,
                this.cameraUpZ * this.cameraPitchOffset * othersScale
            );
        }
        } finally {
            endRenderSample(live);
        }
    }

    // расчёт lag'а руки при повороте камеры
    public void applyCameraYawLagToArm(Matrix4f matrix, float partialTicks) {
        // When arm physics is disabled in config, nothing runs, including sampling.
        if (matrix == null || PunchyConfig.disableArmPhysics()) {
            return;
        }
        MotionFrame live = beginRenderSample(partialTicks);
        try {
            if (this.cameraArmTiltY != 0.0f) {
                float othersScale = getRemainingProceduralForceScale();
                matrix.rotateY(this.cameraArmTiltY * othersScale);
            }
        } finally {
            endRenderSample(live);
        }
    }

    /**
     * Turns a per-step delta into a per-1/60 s delta: at dt 0.05 the factor is 1/3.
     */
    private static float normalizeLookDelta(float delta, float dt) {
        return delta * (CAMERA_LOOK_REFERENCE_DT / Math.max(dt, CAMERA_LOOK_MIN_DT));
    }

    /**
     * Steps the arm tilt spring in 1/120 s slices until dt is used up. After each slice the value
     * is held within the 48 degree limit, and any velocity pushing further out is zeroed, so the
     * spring does not keep pressing against the limit.
     */
    private void stepCameraArmTiltSpring(float targetArmTiltY, float dt) {
        float remainingDt = Math.max(dt, 0.0f);
        while (remainingDt > 0.0f) {
            float stepDt = Math.min(remainingDt, CAMERA_LOOK_SPRING_STEP_DT);
            float armYawAccel = CAMERA_YAW_ARM_TILT_STIFFNESS * (targetArmTiltY - this.cameraArmTiltY)
                    - CAMERA_YAW_ARM_TILT_DAMPING * this.cameraArmTiltYVelocity;
            this.cameraArmTiltYVelocity += armYawAccel * stepDt;
            this.cameraArmTiltY += this.cameraArmTiltYVelocity * stepDt;
            if (this.cameraArmTiltY > CAMERA_YAW_ARM_TILT_MAX) {
                this.cameraArmTiltY = CAMERA_YAW_ARM_TILT_MAX;
                if (this.cameraArmTiltYVelocity > 0.0f) {
                    this.cameraArmTiltYVelocity = 0.0f;
                }
            } else if (this.cameraArmTiltY < -CAMERA_YAW_ARM_TILT_MAX) {
                this.cameraArmTiltY = -CAMERA_YAW_ARM_TILT_MAX;
                if (this.cameraArmTiltYVelocity < 0.0f) {
                    this.cameraArmTiltYVelocity = 0.0f;
                }
            }
            remainingDt -= stepDt;
        }
    }

    //-------------// camera ---- axes //-------------//
    public float getCameraRightX() {
        return this.cameraRightX;
    }

    public float getCameraRightY() {
        return this.cameraRightY;
    }

    public float getCameraRightZ() {
        return this.cameraRightZ;
    }

    //-------------// shield block impact //-------------//
    // Тряска руки с щитом при блоке атаки, на отдельной пружине.

    public void applyShieldImpactToRoot(Matrix4f matrix, float partialTicks, HumanoidArm currentArm) {
        // Shield recoil moves along camera forward by five times the value and pitches by -0.5
        // times. Strength is 1 on the blocking arm, 0.6 on the other, and 0.85 on both in sync
        // mode. A value of 0.1125 on the blocking arm moves 0.5625.
        if (matrix == null) {
            return;
        }
        MotionFrame live = beginRenderSample(partialTicks);
        try {
        boolean syncWalkArms = isWalkArmSyncActive();
        float othersScale = getRemainingProceduralForceScale();
        if (this.shieldImpactValue != 0.0f && this.shieldImpactArm != null && currentArm != null) {
            float multiplier = (syncWalkArms ? 0.85f : (currentArm == this.shieldImpactArm ? 1.0f : 0.6f)) * othersScale;
            float recuo = this.shieldImpactValue * 5.0f * multiplier;
            matrix.translateLocal(
                    this.cameraForwardX * recuo,
                    this.cameraForwardY * recuo,
                    this.cameraForwardZ * recuo
            );
            matrix.rotateX(-this.shieldImpactValue * 0.5f * multiplier);
        }
        } finally {
            endRenderSample(live);
        }
    }

    public float getOffsetX() {
        return this.offsetX;
    }

    public float getOffsetZ() {
        return this.offsetZ;
    }

    public float getJumpValue() {
        return this.jumpValue;
    }

    public float getImpactValue() {
        return this.impactValue;
    }

    public float getShieldImpactValue() {
        return this.shieldImpactValue;
    }

    /**
     * Reads the live action spring; it is not part of the snapshots, so it is never interpolated.
     */
    public float getActionAnimValue(HumanoidArm arm) {
        if (arm == null) return 0.0f;
        return this.actionAnimValue[arm == HumanoidArm.LEFT ? 0 : 1];
    }

    // Забирает накопленный kick, выставленный triggerActionAnimation.

    public float consumeActionAnimKick(HumanoidArm arm) {
        // Returns and clears the count: two triggers before a consume return 2, and a second
        // consume right after returns 0.
        if (arm == null) return 0.0f;
        int idx = (arm == HumanoidArm.LEFT) ? 0 : 1;
        float v = this.actionAnimKick[idx];
        this.actionAnimKick[idx] = 0.0f;
        return v;
    }

    public float getIdleTime() {
        return this.idleTime;
    }

    public float getIdleWeight() {
        return this.idleWeight;
    }

    /**
     * Restarts the arm's boost target at 1 and zeroes its jitter timer, so a new jitter target is
     * drawn on the next tick.
     */
    public void triggerIdleBalance(HumanoidArm arm) {
        if (arm == null) {
            return;
        }
        if (arm == HumanoidArm.LEFT) {
            this.idleBoostLeftTarget = 1.0f; // мгновенный старт
            this.idleJitterLeftTimer = 0.0f;
        } else {
            this.idleBoostRightTarget = 1.0f;
            this.idleJitterRightTimer = 0.0f;
        }
    }

    private float getIdleBoost(HumanoidArm arm) {
        if (arm == null) {
            return 0.0f;
        }
        return arm == HumanoidArm.LEFT ? this.idleBoostLeft : this.idleBoostRight;
    }

    private float getIdleJitter(HumanoidArm arm) {
        if (arm == null) {
            return 0.0f;
        }
        return arm == HumanoidArm.LEFT ? this.idleJitterLeft : this.idleJitterRight;
    }

    /**
     * Each side counts its timer down. On expiry it draws a target r * 2 - 1 (a draw of 0.25 gives
     * -0.5) and a wait from Mth.m_14179_ with a second draw, 0.35 and 0.80. Jitter then moves 35%
     * of the way toward its target per 0.05 s.
     */
    private void updateIdleJitter(float dt) {
        this.idleJitterLeftTimer -= dt;
        if (this.idleJitterLeftTimer <= 0.0f) {
            this.idleJitterLeftTarget = this.idleJitterRandom.m_188501_() * 2.0f - 1.0f;
            this.idleJitterLeftTimer = Mth.m_14179_(this.idleJitterRandom.m_188501_(), IDLE_BALANCE_JITTER_MIN, IDLE_BALANCE_JITTER_MAX);
        }
        this.idleJitterRightTimer -= dt;
        if (this.idleJitterRightTimer <= 0.0f) {
            this.idleJitterRightTarget = this.idleJitterRandom.m_188501_() * 2.0f - 1.0f;
            this.idleJitterRightTimer = Mth.m_14179_(this.idleJitterRandom.m_188501_(), IDLE_BALANCE_JITTER_MIN, IDLE_BALANCE_JITTER_MAX);
        }
        float jitterLerp = 1.0f - (float) Math.pow(1.0f - IDLE_BALANCE_JITTER_RAMP, dt * 20.0f);
        this.idleJitterLeft = Mth.m_14179_(jitterLerp, this.idleJitterLeft, this.idleJitterLeftTarget);
        this.idleJitterRight = Mth.m_14179_(jitterLerp, this.idleJitterRight, this.idleJitterRightTarget);
    }

    //Проверка нахождения на слайм блоке
    private static boolean isStandingOnSlime(LocalPlayer player) {
        // Tests the block state at player.m_20183_().m_7495_() against Blocks.f_50374_; a missing
        // player or level gives false.
        if (player == null || player.m_9236_() == null) {
            return false;
        }
        return player.m_9236_().m_8055_(player.m_20183_().m_7495_()).m_60713_(Blocks.f_50374_);
    }

    /**
     * Each gate returns false on its own. Sprint swing also needs player.m_20142_() and forward
     * intent: forward input above 0.1 or player.f_267362_.m_267731_() above 0.05.
     */
    private boolean shouldApplySprintSwing(LocalPlayer player) {
        if (player == null) return false;
        if (!PunchyConfig.enableSprintArmSwing()) return false;
        if (PunchyConfig.getSprintArmSwingIntensity() <= 0.0f) return false;
        if (this.suppressWalkSway) return false;  // Cancel sprint when in boat
        if (isSubmergedWithoutGround(player)) return false;
        if (!player.m_20142_()) return false;
        if (player.m_6047_() || player.m_6069_() || player.m_21255_()) return false;
        // Item use blocks sprint swing unless the use is a spear charge or the item is not a bow,
        // crossbow or trident.
        if (player.m_6117_() && !isSprintCompatibleUseItem(player)) return false;
        // Swim animation should stop sprint sway entirely.
        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying()) return false;
        // регистрируем взмах при движении вперёд (W) или при ненулевой скорости анимации ходьбы
        boolean headingForward = player.f_20902_ > 0.1f || player.f_267362_.m_267731_() > 0.05f;
        return headingForward;
    }

    /**
     * Starts from the same eased alpha as getSprintBlendAlpha and keeps it for dual-handed poses
     * and for equip, attack, mining or use clips. Otherwise, a clip playing on this arm zeroes
     * alpha or scales it by the return-to-origin progress. With no clip playing, an arm still
     * blending out scales it by the blend-out progress.
     */
    private float resolveSprintAlpha(HumanoidArm currentArm, float partialTicks) {
        float sprintAlpha = smoothStep(this.sprintBlend) * smoothStep(this.sprintSpeedFactor);
        if (sprintAlpha <= 0.0001f || currentArm == null) {
            return sprintAlpha;
        }
        if (PunchyAnimationManager.POSE_HANDLER.isCurrentDualHandedActive()) {
            return sprintAlpha;
        }
        AnimationClip currentClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (isSprintBlendAllowedDuringPrimaryPose(currentClip)) {
            return sprintAlpha;
        }
        HumanoidArm activeArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        if (!PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            if (activeArm != null && activeArm == currentArm && PunchyAnimationManager.POSE_HANDLER.isBlendOutActive()) {
                return sprintAlpha * PunchyAnimationManager.POSE_HANDLER.getBlendOutProgress(partialTicks);
            }
            return sprintAlpha;
        }
        if (activeArm != null && activeArm == currentArm) {
            if (PunchyAnimationManager.POSE_HANDLER.isRebaseReturnToOriginActive()) {
                return sprintAlpha * PunchyAnimationManager.POSE_HANDLER.getRebaseReturnToOriginProgress(partialTicks);
            }
            return 0.0f;
        }
        return sprintAlpha;
    }

    /**
     * Any one of the four name families lets sprint swing continue during a pose.
     */
    private boolean isSprintBlendAllowedDuringPrimaryPose(AnimationClip clip) {
        return isSprintBlendAllowedDuringEquip(clip)
                || isSprintBlendAllowedDuringAttack(clip)
                || isSprintBlendAllowedDuringMining(clip)
                || isSprintBlendAllowedDuringUseItem(clip);
    }

    /**
     * Exact hand_in or hand_out, or names with those prefixes plus an underscore.
     */
    private boolean isSprintBlendAllowedDuringEquip(AnimationClip clip) {
        if (clip == null) return false;
        String name = clip.getName();
        if (name == null || name.isBlank()) return false;
        return "hand_in".equals(name)
                || "hand_out".equals(name)
                || name.startsWith("hand_in_")
                || name.startsWith("hand_out_");
    }

    /**
     * Besides the listed clips, any trimmed lower-case name containing attack or starting with
     * punch passes.
     */
    private boolean isSprintBlendAllowedDuringAttack(AnimationClip clip) {
        if (clip == null) return false;
        if (PunchyAnimationManager.isClipNamed(clip, "attack")
                || PunchyAnimationManager.isClipNamed(clip, "attack_mace")
                || PunchyAnimationManager.isClipNamed(clip, "attack_trident")
                || PunchyAnimationManager.isClipNamed(clip, "attack_spear")
                || PunchyAnimationManager.isClipNamed(clip, "punch")) {
            return true;
        }
        String name = clip.getName();
        if (name == null || name.isBlank()) return false;
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        return normalized.contains("attack") || normalized.startsWith("punch");
    }

    /**
     * Besides the listed clips, any trimmed lower-case name containing mining or starting with
     * new_punch_ passes.
     */
    private boolean isSprintBlendAllowedDuringMining(AnimationClip clip) {
        if (clip == null) return false;
        if (PunchyAnimationManager.isClipNamed(clip, "mining")
                || PunchyAnimationManager.isClipNamed(clip, "mining_foward")
                || PunchyAnimationManager.isClipNamed(clip, "mining_forward")
                || PunchyAnimationManager.isClipNamed(clip, "mining_sideways")
                || PunchyAnimationManager.isClipNamed(clip, "mining_digging")) {
            return true;
        }
        String name = clip.getName();
        if (name == null || name.isBlank()) return false;
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("mining")
                || normalized.contains("mining")
                || normalized.startsWith("new_punch_");
    }

    /**
     * After the name checks this falls back to the player's current use: while a sprint-compatible
     * item is in use, any clip passes.
     */
    private boolean isSprintBlendAllowedDuringUseItem(AnimationClip clip) {
        if (clip == null) return false;
        if (PunchyAnimationManager.isClipNamed(clip, "interact")
                || PunchyAnimationManager.isClipNamed(clip, "use_eat")
                || PunchyAnimationManager.isClipNamed(clip, "use_drink")
                || PunchyAnimationManager.isClipNamed(clip, "use_item")
                || PunchyAnimationManager.isClipNamed(clip, "useitem")
                || PunchyAnimationManager.isClipNamed(clip, "mining_use_foward")
                || PunchyAnimationManager.isClipNamed(clip, "mining_use_forward")
                || PunchyAnimationManager.isClipNamed(clip, "mining_use_digging")) {
            return true;
        }
        String name = clip.getName();
        if (name == null || name.isBlank()) return false;
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        if (normalized.equals("interact")
                || normalized.equals("interaction")
                || normalized.equals("use_item")
                || normalized.equals("useitem")
                || normalized.equals("use_eat")
                || normalized.equals("use_drink")
                || normalized.startsWith("mining_use_")) {
            return true;
        }
        Minecraft client = Minecraft.m_91087_();
        return client != null && client.f_91074_ != null && isSprintCompatibleUseItem(client.f_91074_);
    }

    /**
     * Shares the sprint gates for config, boat, submersion in the air, the three player checks and
     * item use. In water it also needs the walk-on-water state machine to report a trigger or gap,
     * and it needs moveFactor above 0.02.
     */
    private boolean shouldApplyWalkSwing(LocalPlayer player, float moveFactor) {
        if (player == null) return false;
        if (!PunchyConfig.enableCustomWalk()) return false;
        if (this.suppressWalkSway) return false;  // Cancel walk swing when in boat
        if (isSubmergedWithoutGround(player)) return false;
        if (player.m_6047_() || player.m_6069_() || player.m_21255_()) return false;
        if (player.m_6117_() && !isSprintCompatibleUseItem(player)) return false;
        if (player.m_20069_() || player.m_5842_() || player.m_204029_(FluidTags.f_13131_)) {
            Minecraft client = Minecraft.m_91087_();
            if (!PunchyClient.getWalkOnWaterStateMachine().isTriggerActiveOrInGap(client)) {
                return false;
            }
        }
        return moveFactor > 0.02f;
    }

    /**
     * Reads isGrounded from the latest tick, so it must run after updateSimulation sets it;
     * player.m_5842_() must also hold.
     */
    private boolean isSubmergedWithoutGround(LocalPlayer player) {
        if (player == null) return false;
        return player.m_5842_() && !this.isGrounded;
    }

    /**
     * Builds the walk swing targets for one arm. When integrate is true and animGrounded holds,
     * the stored arrays move 40% of the way toward them per 0.05 s. Render calls pass false and
     * read the stored values, so the swing changes only on ticks and freezes while animGrounded is
     * false.
     */
    private SwingTransform computeWalkSwing(HumanoidArm currentArm, boolean integrate) {
        if (currentArm == null) return SwingTransform.empty();

        boolean syncWalkArms = isWalkArmSyncActive();
        float walkEased = smoothStep(this.walkBlend);
        float effectiveSpeed = this.animGrounded ? this.walkSpeedFactor : 1.0f;
        float weight = walkEased * effectiveSpeed;

        int armIndex = currentArm == HumanoidArm.LEFT ? 0 : 1;
        // In sync mode both arms use slot 0 with sign +1 and no phase shift. Otherwise left has
        // sign +1 and right -1, with the right phase shifted by π so the arms alternate.
        int sourceIndex = syncWalkArms ? 0 : armIndex;
        float armSign = syncWalkArms ? 1.0f : (armIndex == 0 ? 1.0f : -1.0f);
        float phase = this.walkPhase + (syncWalkArms ? 0.0f : (armSign < 0 ? (float) Math.PI : 0.0f));

        float targetPitch = 0.0f;
        float targetYaw = 0.0f;
        float targetRoll = 0.0f;
        float targetSide = 0.0f;
        float targetUp = 0.0f;
        if (weight > 0.0001f) {
            float s = Mth.m_14031_(phase);
            float s2 = Mth.m_14031_(phase * 2.0f + 0.35f);
            float side = Mth.m_14031_(phase + 0.40f);

            float contact = Math.abs(s);
            targetPitch = (s * WALK_PITCH_AMP + s2 * WALK_PITCH_AMP_2 * 0.55f) * weight;
            targetYaw = (Mth.m_14031_(phase + 1.1f) * WALK_YAW_AMP * 0.75f
                    + Mth.m_14031_(phase * 2.0f + 0.2f) * WALK_YAW_AMP_2 * 0.50f) * weight * armSign
                    + WALK_INWARD_YAW * weight * armSign;
            targetRoll = (Mth.m_14089_(phase + 0.35f) * WALK_ROLL_AMP * 0.8f
                    + Mth.m_14031_(phase * 1.4f + 0.3f) * WALK_ROLL_AMP_2 * 0.45f) * weight * armSign
                    + WALK_INWARD_ROLL * weight * armSign;

            // Side offset scales with 1.85 * 0.7 = 1.295 times weight and takes the arm's sign.
            targetSide = side * WALK_SIDE_AMP * 0.7f * weight * armSign;
            // uBias adds a lift that grows with the square of the primary wave and does not take
            // the arm's sign.
            float uBias = (s * s) * WALK_SIDE_UP_AMP * 0.35f * weight;
            targetUp = (-contact * WALK_UP_AMP * 0.55f + Mth.m_14089_(phase * 2.0f + 0.2f) * WALK_UP_AMP * 0.25f) * weight + uBias;

            targetPitch *= WALK_TILT_BOOST;
            targetYaw *= WALK_TILT_BOOST;
            targetRoll *= WALK_TILT_BOOST;

            // Sync mode damps rotation to 0.38 but widens side and up motion.
            if (syncWalkArms) {
                targetPitch *= SYNC_WALK_ROTATION_SCALE;
                targetYaw *= SYNC_WALK_ROTATION_SCALE;
                targetRoll *= SYNC_WALK_ROTATION_SCALE;
                targetSide *= SYNC_WALK_SIDE_SCALE;
                targetUp *= SYNC_WALK_UP_SCALE;
            }
        }

        if (integrate && this.animGrounded) {
            float dt = this.sprintDt > 0.0f ? this.sprintDt : TICK_DELTA_SECONDS;
            float smooth = 1.0f - (float) Math.pow(0.6f, dt * 20.0f);
            this.walkRotX[sourceIndex] = Mth.m_14179_(smooth, this.walkRotX[sourceIndex], targetPitch);
            this.walkRotY[sourceIndex] = Mth.m_14179_(smooth, this.walkRotY[sourceIndex], targetYaw);
            this.walkRotZ[sourceIndex] = Mth.m_14179_(smooth, this.walkRotZ[sourceIndex], targetRoll);
            this.walkOffSide[sourceIndex] = Mth.m_14179_(smooth, this.walkOffSide[sourceIndex], targetSide);
            this.walkOffUp[sourceIndex] = Mth.m_14179_(smooth, this.walkOffUp[sourceIndex], targetUp);
            // Sync mode copies slot 0 into slot 1, so either arm index reads the shared swing.
            if (syncWalkArms) {
                this.walkRotX[1] = this.walkRotX[0];
                this.walkRotY[1] = this.walkRotY[0];
                this.walkRotZ[1] = this.walkRotZ[0];
                this.walkOffSide[1] = this.walkOffSide[0];
                this.walkOffUp[1] = this.walkOffUp[0];
            }
        }

        // Walk side goes to offX and up to offZ, leaving offY at 0.
        return new SwingTransform(
                this.walkRotX[sourceIndex],
                this.walkRotY[sourceIndex],
                this.walkRotZ[sourceIndex],
                this.walkOffSide[sourceIndex],
                0.0f,
                this.walkOffUp[sourceIndex]
        );
    }

    /**
     * Sync mode is on when the playing pose clip has the sync_walk_arms effect, the overlap flags
     * ask for synced procedural arms, a dual-handed spear charge pose plays, or the playing swim
     * clip has the effect.
     */
    private boolean isWalkArmSyncActive() {
        AnimationClip poseClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (poseClip != null && PunchyAnimationManager.POSE_HANDLER.isPlaying() && poseClip.hasEffectAny(SYNC_WALK_ARMS_EFFECT)) {
            return true;
        }
        PunchyTuningConfig.CustomFlags flags = PunchyAnimationManager.POSE_HANDLER.getOverlapCustomFlags();
        if (flags != null && Boolean.TRUE.equals(flags.syncProceduralArmAnimations)) {
            return true;
        }
        if (isDualHandedSpearChargeActive(poseClip)) {
            return true;
        }
        AnimationClip swimClip = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
        return swimClip != null && PunchyAnimationManager.SWIM_HANDLER.isPlaying() && swimClip.hasEffectAny(SYNC_WALK_ARMS_EFFECT);
    }

    public boolean isWalkArmSyncEnabled() {
        return isWalkArmSyncActive();
    }

    /**
     * Percent from the pose handler's overlap flags, so 150 gives 1.5. Without flags the scale is
     * 1, and no bounds are applied here.
     */
    public float getWalkAndSprintForceScale() {
        PunchyTuningConfig.CustomFlags flags = PunchyAnimationManager.POSE_HANDLER.getOverlapCustomFlags();
        if (flags != null && flags.walkAndSprintForce != null) {
            return flags.walkAndSprintForce.intValue() / 100.0f;
        }
        return 1.0f;
    }

    public float getRemainingProceduralForceScale() {
        PunchyTuningConfig.CustomFlags flags = PunchyAnimationManager.POSE_HANDLER.getOverlapCustomFlags();
        if (flags != null && flags.remainingProceduralAnimationsForce != null) {
            return flags.remainingProceduralAnimationsForce.intValue() / 100.0f;
        }
        return 1.0f;
    }

    /**
     * Returns 1 unless a named clip plays on this arm and its tuning entry sets movementInfluence.
     * The percent goes through Mth.m_14045_ with 0 and 100 and is divided by 100. It is then
     * passed to Mth.m_14179_ with the clip's current blend weight and 1.0.
     */
    public float getMovementInfluence(float partialTicks, HumanoidArm currentArm) {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        AnimationClip clip = handler.getCurrentClip();
        HumanoidArm activeArm = handler.getActiveArm();
        if (clip == null || clip.getName() == null || clip.getName().isBlank() || currentArm == null || currentArm != activeArm) {
            return 1.0f;
        }
        PunchyTuningConfig.CustomFlags flags = findCurrentAnimationFlags(clip, activeArm);
        if (flags == null || flags.movementInfluence == null) {
            return 1.0f;
        }
        float configuredInfluence = Mth.m_14045_(flags.movementInfluence, 0, 100) / 100.0f;
        return Mth.m_14179_(handler.getCurrentClipBlendWeight(partialTicks), 1.0f, configuredInfluence);
    }

    /**
     * Looks up flags for the clip on the render stack first. It falls back to the base stack only
     * when the two are different objects and the first lookup found nothing.
     */
    private static PunchyTuningConfig.CustomFlags findCurrentAnimationFlags(AnimationClip clip, HumanoidArm activeArm) {
        Minecraft client = Minecraft.m_91087_();
        LocalPlayer player = client == null ? null : client.f_91074_;
        if (player == null || activeArm == null) {
            return null;
        }
        ItemStack baseStack = getStackForArm(player, activeArm);
        ItemStack renderStack = PunchyAnimationManager.resolveRenderStack(player, activeArm, baseStack);
        PunchyTuningConfig.CustomFlags flags = findFlagsForClip(ToolTuning.getCustomAnimation(renderStack), clip.getName());
        if (flags == null && renderStack != baseStack) {
            return findFlagsForClip(ToolTuning.getCustomAnimation(baseStack), clip.getName());
        }
        return flags;
    }

    /**
     * The first matching entry wins; null entries are skipped.
     */
    private static PunchyTuningConfig.CustomFlags findFlagsForClip(List<PunchyTuningConfig.CustomAnimationEntry> entries, String clipName) {
        if (entries == null || clipName == null) {
            return null;
        }
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (entry != null && matchesClip(entry, clipName)) {
                return entry.customFlags;
            }
        }
        return null;
    }

    /**
     * An entry matches when any of its 21 clip-name fields, trimmed, equals the clip name ignoring
     * case.
     */
    private static boolean matchesClip(PunchyTuningConfig.CustomAnimationEntry entry, String clipName) {
        return isClipName(clipName, entry.name)
                || isClipName(clipName, entry.animation)
                || isClipName(clipName, entry.start)
                || isClipName(clipName, entry.looping)
                || isClipName(clipName, entry.end)
                || isClipName(clipName, entry.throw_animation)
                || isClipName(clipName, entry.pull_animation)
                || isClipName(clipName, entry.var_1)
                || isClipName(clipName, entry.var_2)
                || isClipName(clipName, entry.var_3)
                || isClipName(clipName, entry.attack_1)
                || isClipName(clipName, entry.attack_2)
                || isClipName(clipName, entry.attack_3)
                || isClipName(clipName, entry.attack_4)
                || isClipName(clipName, entry.attack_5)
                || isClipName(clipName, entry.attack_6)
                || isClipName(clipName, entry.critical_hit)
                || isClipName(clipName, entry.stage_1)
                || isClipName(clipName, entry.stage_2)
                || isClipName(clipName, entry.stage_3)
                || isClipName(clipName, entry.keep_looping);
    }

    private static boolean isClipName(String clipName, String configuredName) {
        return configuredName != null && clipName.equalsIgnoreCase(configuredName.trim());
    }

    /**
     * In sync mode the shared swing lives in slot 0, the left slot, so callers reading per-arm
     * data use LEFT for both arms.
     */
    public HumanoidArm getSyncWalkReferenceArm(HumanoidArm arm) {
        if (!isWalkArmSyncActive()) {
            return arm;
        }
        return HumanoidArm.LEFT;
    }

    private boolean isSpearChargeUseActive(LocalPlayer player) {
        if (player == null || !player.m_6117_()) return false;
        return SpearStateMachine.isSpearStack(player.m_21211_());
    }

    /**
     * A spear charge counts as compatible. Otherwise any non-empty use item qualifies unless it is
     * a bow, crossbow or trident.
     */
    private boolean isSprintCompatibleUseItem(LocalPlayer player) {
        if (player == null || !player.m_6117_()) return false;
        if (isSpearChargeUseActive(player)) return true;
        ItemStack useStack = player.m_21211_();
        if (useStack == null || useStack.m_41619_()) return false;
        return !(useStack.m_41720_() instanceof BowItem)
                && !(useStack.m_41720_() instanceof CrossbowItem)
                && !(useStack.m_41720_() instanceof TridentItem);
    }

    /**
     * True only for a playing, dual-handed pose clip whose trimmed lower-case name starts with
     * use_spear_pose_.
     */
    private boolean isDualHandedSpearChargeActive(AnimationClip clip) {
        if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        }
        if (!PunchyAnimationManager.POSE_HANDLER.isCurrentDualHandedActive()) {
            return false;
        }
        String name = clip.getName();
        if (name == null || name.isBlank()) {
            return false;
        }
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        return normalized.startsWith("use_spear_pose_");
    }

    /**
     * Sprint counterpart of computeWalkSwing, with its own amplitudes and 48% smoothing per 0.05
     * s. The weight includes the configured sprint intensity times 0.75, and 0.70 in sync mode.
     * Roll is computed only when the arm's item allows lateral tilt.
     */
    private SwingTransform computeSprintSwing(HumanoidArm currentArm, boolean integrate) {
        if (currentArm == null) return SwingTransform.empty();

        boolean allowLateralTilt = isSprintLateralTiltEnabled(currentArm);

        boolean syncWalkArms = isWalkArmSyncActive();
        float eased = smoothStep(this.sprintBlend);
        float intensity = PunchyConfig.getSprintArmSwingIntensity() * 0.75f; // слабее общий взмах
        float effectiveSpeed = this.animGrounded ? this.sprintSpeedFactor : 1.0f;
        float weight = eased * effectiveSpeed * intensity * (syncWalkArms ? SYNC_WALK_MOTION_SCALE : 1.0f);

        int armIndex = currentArm == HumanoidArm.LEFT ? 0 : 1;
        int sourceIndex = syncWalkArms ? 0 : armIndex;
        float armSign = syncWalkArms ? 1.0f : (armIndex == 0 ? 1.0f : -1.0f);
        float phase = this.sprintPhase + (syncWalkArms ? 0.0f : (armSign < 0 ? (float) Math.PI : 0.0f));

        float targetPitch = 0.0f;
        float targetYaw = 0.0f;
        float targetRoll = 0.0f;
        float targetForward = 0.0f;
        float targetUp = 0.0f;
        if (weight > 0.0001f) {
            float s = Mth.m_14031_(phase);
            float s2 = Mth.m_14031_(phase * 2.0f + 0.2f);

            float contact = Math.abs(s);
            targetPitch = (s * SPRINT_PITCH_AMP * 1.2f
                    + s2 * SPRINT_PITCH_AMP_2 * 0.9f
                    - contact * 0.035f) * weight;
            targetYaw = (Mth.m_14031_(phase + 1.1f) * SPRINT_YAW_AMP * 0.65f
                    + Mth.m_14031_(phase * 2.2f + 0.22f) * SPRINT_YAW_AMP_2 * 0.45f) * weight * armSign
                    + SPRINT_INWARD_YAW * weight * armSign;
            // The static inward yaw skips sprintSpeedFactor and the sync scale. At full eased
            // blend with a configured intensity of 1 it adds about 0.327 rad, which the tilt boost
            // raises to about 0.419.
            targetYaw += armSign * SPRINT_INWARD_YAW_STATIC * eased * intensity;
            if (allowLateralTilt) {
                targetRoll = (Mth.m_14089_(phase + 0.35f) * SPRINT_ROLL_AMP * 0.85f
                        + Mth.m_14031_(phase * 1.6f + 0.35f) * SPRINT_ROLL_AMP_2 * 0.55f) * weight * armSign
                        + SPRINT_INWARD_ROLL * weight * armSign;
            }
            // Only the positive half of the primary wave drives forward motion, so the arm pushes
            // forward on its stroke; the second harmonic adds a smaller signed term.
            targetForward = (Math.max(0.0f, s) * SPRINT_FWD_AMP * 0.9f
                    + s2 * SPRINT_FWD_AMP_2 * 0.45f) * weight;
            // Raise both arms slightly as they move forward for drive effect
            float forwardUpBias = Mth.m_14036_(targetForward, 0.0f, 1.0f) * SPRINT_FWD_PITCH_UP * weight;
            // Forward travel, passed through Mth.m_14036_ with 0 and 1, lowers pitch by up to 0.28
            // times weight.
            targetPitch -= forwardUpBias;
            targetUp = (-contact * SPRINT_UP_AMP * 0.7f + Mth.m_14089_(phase * 2.0f + 0.3f) * SPRINT_UP_AMP * 0.25f) * weight;

            // больше swing energy
            targetPitch *= SPRINT_TILT_BOOST;
            targetYaw *= SPRINT_TILT_BOOST;
            targetRoll *= SPRINT_TILT_BOOST;
        }

        if (integrate && this.animGrounded) {
            float dt = this.sprintDt > 0.0f ? this.sprintDt : TICK_DELTA_SECONDS;
            float smooth = 1.0f - (float) Math.pow(0.52f, dt * 20.0f);
            this.sprintRotX[sourceIndex] = Mth.m_14179_(smooth, this.sprintRotX[sourceIndex], targetPitch);
            this.sprintRotY[sourceIndex] = Mth.m_14179_(smooth, this.sprintRotY[sourceIndex], targetYaw);
            this.sprintRotZ[sourceIndex] = Mth.m_14179_(smooth, this.sprintRotZ[sourceIndex], targetRoll);
            this.sprintOffFwd[sourceIndex] = Mth.m_14179_(smooth, this.sprintOffFwd[sourceIndex], targetForward);
            this.sprintOffUp[sourceIndex] = Mth.m_14179_(smooth, this.sprintOffUp[sourceIndex], targetUp);
            if (syncWalkArms) {
                this.sprintRotX[1] = this.sprintRotX[0];
                this.sprintRotY[1] = this.sprintRotY[0];
                this.sprintRotZ[1] = this.sprintRotZ[0];
                this.sprintOffFwd[1] = this.sprintOffFwd[0];
                this.sprintOffUp[1] = this.sprintOffUp[0];
            }
        }

        // Sprint has no side offset: forward goes to offY and up to offZ.
        return new SwingTransform(
                this.sprintRotX[sourceIndex],
                this.sprintRotY[sourceIndex],
                this.sprintRotZ[sourceIndex],
                0.0f,
                this.sprintOffFwd[sourceIndex],
                this.sprintOffUp[sourceIndex]
        );
    }

    /**
     * Lateral tilt stays on unless the tuning profile of either the render stack or the base stack
     * disables it. Without a client, player or arm it stays on.
     */
    private static boolean isSprintLateralTiltEnabled(HumanoidArm currentArm) {
        Minecraft client = Minecraft.m_91087_();
        if (client == null || client.f_91074_ == null || currentArm == null) return true;

        LocalPlayer player = client.f_91074_;
        ItemStack baseStack = getStackForArm(player, currentArm);
        boolean left = (currentArm == HumanoidArm.LEFT);

        ItemStack renderStack = PunchyAnimationManager.resolveRenderStack(player, currentArm, baseStack);
        if (isSprintLateralTiltDisabledForStack(renderStack, left)) {
            return false;
        }
        return !isSprintLateralTiltDisabledForStack(baseStack, left);
    }

    /**
     * Collects candidate tool kinds in order: the resolved kind, the block kinds for block items,
     * then INGREDIENT. It returns true if any of their profiles sets disableSprintLateralTilt. The
     * LinkedHashSet keeps that order and drops repeats.
     */
    private static boolean isSprintLateralTiltDisabledForStack(ItemStack stack, boolean left) {
        if (stack == null || stack.m_41619_()) return false;

        // Build candidate toolkind list based on item properties
        LinkedHashSet<VanillaFirstPersonItemLayer.ToolKind> candidates = new LinkedHashSet<>();

        // Get detected kind from properties
        VanillaFirstPersonItemLayer.ToolKind resolved = ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
        if (resolved != null) {
            candidates.add(resolved);
        }

        // For blocks, check block-related toolkinds
        if (stack.m_41720_() instanceof BlockItem) {
            candidates.add(VanillaFirstPersonItemLayer.ToolKind.FULL_BLOCK);
            candidates.add(VanillaFirstPersonItemLayer.ToolKind.BLOCK);
            candidates.add(VanillaFirstPersonItemLayer.ToolKind.BUILDING_BLOCKS);
            candidates.add(VanillaFirstPersonItemLayer.ToolKind.COLORED_BLOCKS);
            candidates.add(VanillaFirstPersonItemLayer.ToolKind.NATURAL_BLOCKS);
            candidates.add(VanillaFirstPersonItemLayer.ToolKind.FUNCTIONAL_BLOCKS);
        }

        // Always check INGREDIENT as fallback
        candidates.add(VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);

        // Check each candidate toolkind
        for (VanillaFirstPersonItemLayer.ToolKind kind : candidates) {
            ToolTuning.Profile profile = ToolTuning.resolveProfile(stack, kind, left);
            if (profile != null && Boolean.TRUE.equals(profile.disableSprintLateralTilt)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns m_21205_() when the arm equals the side from player.m_5737_(), otherwise m_21206_();
     * a missing player or arm gives ItemStack.f_41583_.
     */
    private static ItemStack getStackForArm(LocalPlayer player, HumanoidArm arm) {
        if (player == null || arm == null) return ItemStack.f_41583_;
        boolean mainRight = player.m_5737_() == HumanoidArm.RIGHT;
        boolean armIsMain = (arm == HumanoidArm.RIGHT) == mainRight;
        return armIsMain ? player.m_21205_() : player.m_21206_();
    }

    /**
     * Cubic ease 3t² - 2t³ after Mth.m_14036_ with 0 and 1; 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static float smoothStep(float value) {
        float t = Mth.m_14036_(value, 0.0f, 1.0f);
        return t * t * (3.0f - 2.0f * t);
    }

    /**
     * Folds an angle into the range atan2 returns, -π to π: 4 rad becomes about -2.283.
     */
    private static float wrapRadians(float value) {
        return (float) Math.atan2(Math.sin(value), Math.cos(value));
    }
}
