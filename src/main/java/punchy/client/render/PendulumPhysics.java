/*
 * Computes a spring-damped sway rotation for a held item and returns it as a matrix to multiply
 * onto the item's render pose. Once per rendered frame, updateFrame samples the player's view
 * angles, walk values, vertical velocity, ground contact and shader state into shared frame fields
 * and increments a frame counter. applyTo or computeAppliedMatrix then advances one State per arm
 * and channel at most once per counter value, interpolates its angles and builds a rotation about
 * a pivot. Further impulses come from MovementStateMachine offsets and from its jump, impact and
 * action-animation values. If updateFrame has not run since construction or a reset, no matrix is
 * computed and null is returned.
 */
package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.state.MovementStateMachine;
import punchy.compat.IrisShaderPackCompat;

/**
 * Spring-damped pendulum sway for held items, driven by camera and player movement.
 */
public class PendulumPhysics {
    /**
     * Single shared instance returned by get(); all per-arm sway state lives inside it.
     */
    private static final PendulumPhysics INSTANCE = new PendulumPhysics();
    /**
     * Upper bound on one simulation step: a 100 ms stall is simulated as 1/30 s (about 33 ms), so
     * one long frame cannot inject a huge step.
     */
    private static final float MAX_FRAME_DELTA_SECONDS = 1.0f / 30.0f;
    /**
     * Angle and velocity magnitudes below this are snapped to zero, so a settled pendulum yields
     * exactly zero rotation and an identity matrix.
     */
    private static final float SETTLE_EPSILON = 0.00025f;
    /**
     * Together with BOUNCE_VELOCITY_DAMPING, a velocity of 100 hitting a limit reverses to -100 *
     * 0.1 * 0.25 = -2.5.
     */
    private static final float BOUNCE_RESTITUTION = 0.1f;
    private static final float BOUNCE_VELOCITY_DAMPING = 0.25f;

    // Defaults used for any setting the ToolTuning overrides leave unset.
    public static float PENDULUM_LIMIT_DEG = 55.0f;
    /**
     * These public defaults are read by resolveSettings on every call, so changing one takes
     * effect on the next computed frame.
     */
    public static float PENDULUM_FORCE = 0.75f;
    public static float PENDULUM_SPEED = 16.0f;
    public static float PENDULUM_CAMERA_SENS = 0.30f;
    public static float PENDULUM_GRAVITY = 25.0f;
    public static float PENDULUM_MOTION_SENS = 0.2f;
    /**
     * Gains for MovementStateMachine offset changes, which are scaled by WALK_INPUT_REFERENCE_FPS
     * before these gains apply.
     */
    private static final float WALK_INPUT_YAW_GAIN = 18.0f;
    private static final float WALK_INPUT_PITCH_GAIN = 16.0f;
    private static final float WALK_INPUT_MOTION_GAIN = 12.0f;
    private static final float WALK_INPUT_REFERENCE_FPS = 60.0f;
    private static final float JUMP_INPUT_PITCH_GAIN = 36.0f;
    private static final float IMPACT_INPUT_PITCH_GAIN = 42.0f;
    private static final float SHIELD_IMPACT_INPUT_PITCH_GAIN = 30.0f;
    private static final float ACTION_ANIM_INPUT_PITCH_GAIN = 34.0f;
    /**
     * An action-animation kick adds 220 times its scaled value to pitch velocity and 1.8 times to
     * the pitch angle directly.
     */
    private static final float ACTION_ANIM_KICK_PITCH_GAIN = 220.0f;
    private static final float ACTION_ANIM_KICK_IMPULSE = 1.8f;
    /**
     * A change in vertical velocity becomes a pitch-velocity kick of -dvY * 460, bounded to plus
     * or minus VERTICAL_DV_MAX_INPUT.
     */
    private static final float VERTICAL_DV_PITCH_GAIN = 460.0f;
    private static final float VERTICAL_DV_MAX_INPUT = 120.0f;
    private static final float VERTICAL_REFERENCE_DT = 1.0f / 60.0f;
    /**
     * One-off kicks applied when ground contact changes: takeoff pushes pitch negative, landing
     * pushes it positive.
     */
    private static final float TAKEOFF_BASE_KICK_PITCH_GAIN = 4.5f;
    private static final float LANDING_BASE_KICK_PITCH_GAIN = 6.0f;
    private static final float TAKEOFF_BASE_VELOCITY_IMPULSE = 180.0f;
    private static final float LANDING_BASE_VELOCITY_IMPULSE = 240.0f;
    /**
     * Minimum time between two ground-transition kicks.
     */
    private static final float GROUND_TRANSITION_COOLDOWN_SECONDS = 0.08f;
    /**
     * Vertical velocity also shifts the rest pitch, by -velY * 28 bounded to plus or minus 18
     * degrees.
     */
    private static final float VERTICAL_STATE_TARGET_PITCH_GAIN = 28.0f;
    private static final float VERTICAL_STATE_TARGET_MAX = 18.0f;


    /**
     * NaN marks "no previous sample", so the first frame after a reset sees zero view deltas.
     */
    private float lastYaw = Float.NaN;
    private float lastPitch = Float.NaN;
    /**
     * Set at construction, so the first update may measure a long interval; the clamp to
     * MAX_FRAME_DELTA_SECONDS bounds it.
     */
    private long lastUpdateTime = System.nanoTime();

    /**
     * Per-frame snapshot written by updateFrame and read by every computeAppliedMatrix call in the
     * same frame.
     */
    private float frameDt;
    private float frameYawDelta;
    private float framePitchDelta;
    private float framePitch;
    private float frameWalkSpeed;
    private float frameWalkPos;
    private float frameVelY;
    private boolean frameOnGround;
    private boolean frameShaderActive;
    private boolean frameValid;
    /**
     * Incremented once per accepted updateFrame; States compare against it to step only once per
     * frame.
     */
    private long frameId;


    /**
     * One sway simulation per arm and channel, created on first use.
     */
    private final Map<StateKey, State> states = new HashMap<>();
    /**
     * Written only by applyTo, under the "default" channel.
     */
    private final Map<StateKey, Matrix4f> lastApplied = new HashMap<>();

    public static PendulumPhysics get() {
        return INSTANCE;
    }

    /**
     * Must be called once per frame before any applyTo or computeAppliedMatrix call; a frame with
     * no elapsed time is ignored.
     */
    public void updateFrame(LocalPlayer player, float partialTicks) {
        if (player == null) {
            // Without a player all sway state is discarded, and later matrix requests return null
            // until a player is seen again.
            reset();
            return;
        }

        long now = System.nanoTime();
        float dt = (now - lastUpdateTime) / 1_000_000_000f;
        lastUpdateTime = now;
        // A zero or negative interval returns before frameId changes, so States are not stepped
        // twice on the same data.
        if (dt <= 0f) return;
        if (dt > MAX_FRAME_DELTA_SECONDS) dt = MAX_FRAME_DELTA_SECONDS;

        float yaw = player.m_5675_(partialTicks);
        float pitch = player.m_5686_(partialTicks);
        // Seeding from the current angles makes the first deltas zero rather than a jump from NaN.
        if (Float.isNaN(lastYaw)) lastYaw = yaw;
        if (Float.isNaN(lastPitch)) lastPitch = pitch;

        float yawDelta = Mth.m_14177_(yaw - lastYaw);
        float pitchDelta = pitch - lastPitch;
        lastYaw = yaw;
        lastPitch = pitch;

        frameWalkSpeed = player.f_267362_.m_267731_();
        frameWalkPos = player.f_267362_.m_267756_();
        frameVelY = (float) player.m_20184_().f_82480_;
        frameOnGround = player.m_20096_();
        frameShaderActive = detectShaderStateStable();
        frameDt = dt;
        frameYawDelta = yawDelta;
        framePitchDelta = pitchDelta;
        framePitch = pitch;
        frameValid = true;
        frameId++;
    }

    public void applyTo(PoseStack poseStack, ToolTuning.PhysicsMode mode, Vector3f pivot,
                        ToolTuning.PhysicsSettings overrides, HumanoidArm arm, float partialTicks) {
        if (poseStack == null || mode == null || mode == ToolTuning.PhysicsMode.NONE) return;
        // The pose is copied so the computation cannot alter the stack's matrix before the result
        // is multiplied on.
        Matrix4f applied = computeAppliedMatrix(new Matrix4f(poseStack.m_85850_().m_252922_()), mode, pivot, overrides, arm, partialTicks, "default");
        if (applied == null) return;

        // Post-multiplying applies the sway in the pose's local space; the second matrix is then
        // rebuilt as the inverse-transpose of the new 3x3 part.
        poseStack.m_85850_().m_252922_().mul(applied);
        poseStack.m_85850_().m_252943_().set(new Matrix3f(poseStack.m_85850_().m_252922_()).invert().transpose());
        // applyTo always uses the "default" channel, which is the only channel
        // getLastAppliedMatrix reads.
        StateKey stateKey = new StateKey(arm, "default");
        lastApplied.put(stateKey, applied);
        State state = states.get(stateKey);
        if (state != null) {
            state.lastAppliedFrameId = frameId;
        }
    }

    /**
     * Uses the "default" channel and a reference pitch of zero.
     */
    public Matrix4f computeAppliedMatrix(Matrix4f currentPose, ToolTuning.PhysicsMode mode, Vector3f pivot,
                                         ToolTuning.PhysicsSettings overrides, HumanoidArm arm, float partialTicks) {
        return computeAppliedMatrix(currentPose, mode, pivot, overrides, arm, partialTicks, "default", 0.0f);
    }

    /**
     * Uses a reference pitch of zero, so the rest pitch follows the player's full view pitch.
     */
    public Matrix4f computeAppliedMatrix(Matrix4f currentPose, ToolTuning.PhysicsMode mode, Vector3f pivot,
                                         ToolTuning.PhysicsSettings overrides, HumanoidArm arm, float partialTicks,
                                         String stateChannel) {
        return computeAppliedMatrix(currentPose, mode, pivot, overrides, arm, partialTicks, stateChannel, 0.0f);
    }

    /**
     * Returns null when there is nothing to apply or no valid frame, and identity when the pose or
     * physics state is non-finite.
     */
    public Matrix4f computeAppliedMatrix(Matrix4f currentPose, ToolTuning.PhysicsMode mode, Vector3f pivot,
                                         ToolTuning.PhysicsSettings overrides, HumanoidArm arm, float partialTicks,
                                         String stateChannel, float referencePitchDeg) {
        if (currentPose == null || mode == null || mode == ToolTuning.PhysicsMode.NONE) return null;
        if (!frameValid || arm == null) return null;
        // A non-finite pose yields identity without stepping the State.
        if (!isFiniteMatrix(currentPose)) return new Matrix4f();

        ResolvedSettings settings = resolveSettings(overrides);
        // Null or blank channels share the "default" State.
        StateKey stateKey = new StateKey(arm, (stateChannel == null || stateChannel.isBlank()) ? "default" : stateChannel);
        State state = states.computeIfAbsent(stateKey, k -> new State());
        // Several calls in one frame, such as multiple render passes, reuse one physics step
        // instead of speeding it up.
        if (state.lastFrameId != frameId) {
            state.update(frameDt, frameYawDelta, framePitchDelta, framePitch, referencePitchDeg,
                    frameWalkSpeed, frameWalkPos, frameVelY, frameOnGround, settings, arm);
            state.lastFrameId = frameId;
        }
        // Any NaN or infinity in the State clears its motion, so the pendulum restarts at rest
        // instead of staying broken.
        if (!state.isFinite()) {
            state.resetDynamic();
            state.lastFrameId = frameId;
        }

        // Blends previous and current angles by partialTicks through Mth.m_14179_ to smooth motion
        // between steps.
        float rotX = Mth.m_14179_(partialTicks, state.prevAngleX, state.angleX);
        float rotZ = Mth.m_14179_(partialTicks, state.prevAngleZ, state.angleZ);

        // Forward mode keeps only the pitch swing; the side-to-side angle is still simulated but
        // not shown.
        if (mode == ToolTuning.PhysicsMode.FORWARD_PENDULUM) {
            rotZ = 0f;
        }

        // With a shader pack active the side swing is mirrored.
        if (frameShaderActive) {
            rotZ = -rotZ;
        }

        if (settings.invert) {
            rotX = -rotX;
            rotZ = -rotZ;
        }

        // A second finiteness check after interpolation and sign flips; failure resets the State
        // and returns identity.
        if (!Float.isFinite(rotX) || !Float.isFinite(rotZ)
                || !Float.isFinite(state.angleX) || !Float.isFinite(state.angleZ)
                || !Float.isFinite(state.velocityX) || !Float.isFinite(state.velocityZ)) {
            state.resetDynamic();
            return new Matrix4f();
        }

        // Exactly zero rotation, as produced by settling, skips the matrix work.
        if (rotX == 0f && rotZ == 0f) return new Matrix4f();

        float pivotX = pivot == null ? 0f : pivot.x;
        float pivotY = pivot == null ? 0f : pivot.y;
        float pivotZ = pivot == null ? 0f : pivot.z;

        // The pivot is given in the item's local space and moved into the pose's outer space by
        // the full current pose.
        Vector3f pivotWorld = new Vector3f(pivotX, pivotY, pivotZ);
        currentPose.transformPosition(pivotWorld);

        // Only translation and normalized rotation are kept, so scale in the pose does not distort
        // the swing; a near-zero quaternion falls back to identity.
        Vector3f translation = currentPose.getTranslation(new Vector3f());
        Quaternionf rotation = currentPose.getUnnormalizedRotation(new Quaternionf());
        if (rotation.lengthSquared() < 1.0e-8f) rotation.identity();
        else rotation.normalize();
        Matrix4f rigidPose = new Matrix4f().translationRotate(translation, rotation);

        // Rotation about pivotWorld: move the pivot to the origin, roll by -rotZ degrees, pitch by
        // rotX degrees, move back.
        Matrix4f worldPendulum = new Matrix4f();
        if (pivotWorld.x != 0f || pivotWorld.y != 0f || pivotWorld.z != 0f) {
            worldPendulum.translate(pivotWorld);
        }
        if (rotZ != 0f) worldPendulum.rotateZ((float) Math.toRadians(-rotZ));
        if (rotX != 0f) worldPendulum.rotateX((float) Math.toRadians(rotX));
        if (pivotWorld.x != 0f || pivotWorld.y != 0f || pivotWorld.z != 0f) {
            worldPendulum.translate(-pivotWorld.x, -pivotWorld.y, -pivotWorld.z);
        }

        // Conjugating by the rigid pose re-expresses the outer-space swing in the pose's local
        // frame, ready for post-multiplication.
        Matrix4f result = new Matrix4f(rigidPose)
                .invert()
                .mul(worldPendulum)
                .mul(rigidPose);
        return isFiniteMatrix(result) ? result : new Matrix4f();
    }

    private static boolean isFiniteMatrix(Matrix4f matrix) {
        return matrix != null
                && Float.isFinite(matrix.m00()) && Float.isFinite(matrix.m01())
                && Float.isFinite(matrix.m02()) && Float.isFinite(matrix.m03())
                && Float.isFinite(matrix.m10()) && Float.isFinite(matrix.m11())
                && Float.isFinite(matrix.m12()) && Float.isFinite(matrix.m13())
                && Float.isFinite(matrix.m20()) && Float.isFinite(matrix.m21())
                && Float.isFinite(matrix.m22()) && Float.isFinite(matrix.m23())
                && Float.isFinite(matrix.m30()) && Float.isFinite(matrix.m31())
                && Float.isFinite(matrix.m32()) && Float.isFinite(matrix.m33());
    }

    /**
     * An answer from the Iris query wins; if it gives null, the Minecraft static call decides, and
     * any throwable counts as no shader.
     */
    private static boolean detectShaderStateStable() {
        Minecraft mc;
        mc = Minecraft.m_91087_();
        if (mc == null) return false;
        Boolean irisState = queryIrisShaderPackInUse();
        if (irisState != null) return irisState;
        try {
            return Minecraft.m_91085_();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Boolean queryIrisShaderPackInUse() {
        return IrisShaderPackCompat.queryShaderPackInUse();
    }

    /**
     * Returns a copy of the matrix applyTo used this frame, or null if applyTo did not run for
     * this arm since the last updateFrame.
     */
    public Matrix4f getLastAppliedMatrix(HumanoidArm arm) {
        if (arm == null) return null;
        StateKey stateKey = new StateKey(arm, "default");
        State state = states.get(stateKey);
        if (state == null || state.lastAppliedFrameId != frameId) return null;
        Matrix4f matrix = lastApplied.get(stateKey);
        return matrix == null ? null : new Matrix4f(matrix);
    }

    /**
     * lastUpdateTime is kept, so the next interval is still measured from the last accepted frame.
     */
    private void reset() {
        lastYaw = Float.NaN;
        lastPitch = Float.NaN;
        frameValid = false;
        frameId = 0;
        states.clear();
        lastApplied.clear();
    }

    /**
     * Starts from the static defaults and replaces each field the overrides set, with null meaning
     * unset.
     */
    private static ResolvedSettings resolveSettings(ToolTuning.PhysicsSettings overrides) {
        ResolvedSettings settings = new ResolvedSettings();

        settings.limitDeg = PENDULUM_LIMIT_DEG;
        settings.limitDegUp = PENDULUM_LIMIT_DEG;
        settings.limitDegDown = PENDULUM_LIMIT_DEG;
        settings.force = PENDULUM_FORCE;
        settings.speed = PENDULUM_SPEED;
        settings.cameraSens = PENDULUM_CAMERA_SENS;
        settings.gravity = PENDULUM_GRAVITY;
        settings.motionSens = PENDULUM_MOTION_SENS;
        settings.invert = false;

        boolean hasUpDown = false;
        boolean hasLimitDeg = false;
        if (overrides != null) {
            if (overrides.limitDeg != null) {
                settings.limitDeg = overrides.limitDeg;
                hasLimitDeg = true;
            }
            if (overrides.limitDegUp != null) {
                settings.limitDegUp = overrides.limitDegUp;
                hasUpDown = true;
            }
            if (overrides.limitDegDown != null) {
                settings.limitDegDown = overrides.limitDegDown;
                hasUpDown = true;
            }
            if (overrides.force != null) settings.force = overrides.force;
            if (overrides.speed != null) settings.speed = overrides.speed;
            if (overrides.cameraSens != null) settings.cameraSens = overrides.cameraSens;
            if (overrides.gravity != null) settings.gravity = overrides.gravity;
            if (overrides.motionSens != null) settings.motionSens = overrides.motionSens;
            if (overrides.invert != null) settings.invert = overrides.invert;
        }

        // With no up or down override, both directions take limitDeg, whether it is a positive
        // default or an explicit override of any value.
        if (!hasUpDown && settings.limitDeg > 0f) {
            settings.limitDegUp = settings.limitDeg;
            settings.limitDegDown = settings.limitDeg;
        } else if (hasLimitDeg && !hasUpDown) {
            settings.limitDegUp = settings.limitDeg;
            settings.limitDegDown = settings.limitDeg;
        }
        // Marks that limits were set explicitly, which lets zero limits lock an axis in
        // State.update.
        settings.hasExplicitAngularLimits = hasLimitDeg || hasUpDown;

        return settings;
    }

    /**
     * Fully resolved parameters for one step; built fresh on every call.
     */
    private static final class ResolvedSettings {
        float limitDeg;
        float limitDegUp;
        float limitDegDown;
        float force;
        float speed;
        float cameraSens;
        float gravity;
        float motionSens;
        boolean invert;
        boolean hasExplicitAngularLimits;
    }

    /**
     * Record equality on arm and channel makes two keys with equal values find the same map entry.
     */
    private record StateKey(HumanoidArm arm, String channel) {
    }

    /**
     * Angles are in degrees; angleX is pitch, with positive bounded by the up limit, and angleZ is
     * roll.
     */
    private static final class State {
        float angleX;
        float angleZ;
        float prevAngleX;
        float prevAngleZ;
        float velocityX;
        float velocityZ;
        float lastOffsetX;
        float lastOffsetZ;
        float lastJumpValue;
        float lastImpactValue;
        float lastShieldImpactValue;
        float lastActionAnimValue;
        float lastVelY;
        boolean motionInitialized;
        boolean verticalInitialized;
        /**
         * Starts as grounded; it is overwritten with the real value on the first vertical sample.
         */
        boolean prevOnGround = true;
        float groundTransitionCooldown;
        /**
         * -1 never equals a frameId from updateFrame, which starts at 1, so a new State always
         * steps on first use.
         */
        long lastFrameId = -1L;
        long lastAppliedFrameId = -1L;

        /**
         * Covers every float that feeds the integration, so one bad input is caught before the
         * next step.
         */
        boolean isFinite() {
            return Float.isFinite(angleX) && Float.isFinite(angleZ)
                    && Float.isFinite(prevAngleX) && Float.isFinite(prevAngleZ)
                    && Float.isFinite(velocityX) && Float.isFinite(velocityZ)
                    && Float.isFinite(lastOffsetX) && Float.isFinite(lastOffsetZ)
                    && Float.isFinite(lastJumpValue) && Float.isFinite(lastImpactValue)
                    && Float.isFinite(lastShieldImpactValue) && Float.isFinite(lastActionAnimValue)
                    && Float.isFinite(lastVelY) && Float.isFinite(groundTransitionCooldown);
        }

        /**
         * Clears the motion and the last-seen input values, and drops the applied marker so
         * getLastAppliedMatrix returns null until the next applyTo.
         */
        void resetDynamic() {
            angleX = 0f;
            angleZ = 0f;
            prevAngleX = 0f;
            prevAngleZ = 0f;
            velocityX = 0f;
            velocityZ = 0f;
            lastOffsetX = 0f;
            lastOffsetZ = 0f;
            lastJumpValue = 0f;
            lastImpactValue = 0f;
            lastShieldImpactValue = 0f;
            lastActionAnimValue = 0f;
            lastVelY = 0f;
            motionInitialized = false;
            verticalInitialized = false;
            prevOnGround = true;
            groundTransitionCooldown = 0f;
            lastAppliedFrameId = -1L;
        }

        /**
         * One explicit integration step: add impulses from view deltas, movement values and ground
         * changes, pull toward a target pitch, damp, then clamp to limits.
         */
        void update(float dt, float yawDeltaDeg, float pitchDeltaDeg, float playerPitchDeg, float referencePitchDeg,
                    float walkSpeed, float walkPos, float velY, boolean onGround, ResolvedSettings settings, HumanoidArm arm) {
            if (!Float.isFinite(referencePitchDeg)) referencePitchDeg = 0f;

            prevAngleX = angleX;
            prevAngleZ = angleZ;

            // walkSprintScale scales only walk-offset and walk-cycle input; othersScale scales
            // camera, jump, impact, action and vertical input.
            float walkSprintScale = MovementStateMachine.get().getWalkAndSprintForceScale();
            float othersScale = MovementStateMachine.get().getRemainingProceduralForceScale();
            float inputYaw = -yawDeltaDeg * settings.cameraSens * othersScale;
            float inputPitch = -pitchDeltaDeg * settings.cameraSens * othersScale;

            // Defaults give inertia 15; a 2 degree yaw turn with cameraSens 0.3 gives inputYaw
            // -0.6, so velocityZ rises by 0.6 * 15 * 5 = 45.
            float inertia = settings.force * 20.0f;
            velocityZ -= inputYaw * inertia * 5.0f;
            velocityX += inputPitch * inertia;

            MovementStateMachine movement = MovementStateMachine.get();
            if (movement != null) {
                float offsetX = movement.getOffsetX();
                float offsetZ = movement.getOffsetZ();
                float jumpValue = movement.getJumpValue();
                float impactValue = movement.getImpactValue();
                float shieldImpactValue = movement.getShieldImpactValue();
                float actionAnimValue = movement.getActionAnimValue(arm);
                float actionAnimKick = movement.consumeActionAnimKick(arm);

                // The first sample only records values, so existing offsets do not produce a
                // spurious kick.
                if (!motionInitialized) {
                    lastOffsetX = offsetX;
                    lastOffsetZ = offsetZ;
                    lastJumpValue = jumpValue;
                    lastImpactValue = impactValue;
                    lastShieldImpactValue = shieldImpactValue;
                    lastActionAnimValue = actionAnimValue;
                    motionInitialized = true;
                }

                // Only changes since the last step drive the sway; steady values contribute
                // nothing.
                float dx = offsetX - lastOffsetX;
                float dz = offsetZ - lastOffsetZ;
                float dj = (jumpValue - lastJumpValue) * othersScale;
                float dimp = (impactValue - lastImpactValue) * othersScale;
                float dsi = (shieldImpactValue - lastShieldImpactValue) * othersScale;
                float daa = (actionAnimValue - lastActionAnimValue) * othersScale;
                lastOffsetX = offsetX;
                lastOffsetZ = offsetZ;
                lastJumpValue = jumpValue;
                lastImpactValue = impactValue;
                lastShieldImpactValue = shieldImpactValue;
                lastActionAnimValue = actionAnimValue;

                // A motion sensitivity of exactly zero skips walk, jump, impact and shield input,
                // but action input below still applies.
                if (settings.motionSens != 0f) {
                    float motionYaw = dx * WALK_INPUT_REFERENCE_FPS * WALK_INPUT_YAW_GAIN * walkSprintScale;
                    float motionPitch = dz * WALK_INPUT_REFERENCE_FPS * WALK_INPUT_PITCH_GAIN * walkSprintScale
                            + dj * JUMP_INPUT_PITCH_GAIN
                            + dimp * IMPACT_INPUT_PITCH_GAIN
                            + dsi * SHIELD_IMPACT_INPUT_PITCH_GAIN;

                    // Adds a walk-cycle roll of sin(walkPos * 1.1) * walkSpeed * 12, only once
                    // walkSpeed exceeds 0.01.
                    if (walkSpeed > 0.01f) {
                        motionYaw += (float) Math.sin(walkPos * 1.1f) * walkSpeed * walkSprintScale * WALK_INPUT_MOTION_GAIN;
                    }

                    velocityZ -= motionYaw * settings.motionSens;
                    velocityX += motionPitch * settings.motionSens;
                }

                // Action-animation changes bypass motionSens.
                velocityX += daa * ACTION_ANIM_INPUT_PITCH_GAIN;

                // consumeActionAnimKick is called on every step; a nonzero result kicks both
                // velocity and angle.
                if (actionAnimKick != 0f) {
                    float scaledKick = actionAnimKick * othersScale;
                    velocityX += scaledKick * ACTION_ANIM_KICK_PITCH_GAIN;
                    angleX += scaledKick * ACTION_ANIM_KICK_IMPULSE;
                }
            }

            // The cooldown is counted down before the ground checks, so a transition 0.08 s after
            // the last kick is accepted.
            if (groundTransitionCooldown > 0f) {
                groundTransitionCooldown = Math.max(0f, groundTransitionCooldown - dt);
            }

            // The first vertical sample only records velocity and ground state, avoiding a kick
            // from comparing against zero.
            if (!verticalInitialized) {
                lastVelY = velY;
                prevOnGround = onGround;
                verticalInitialized = true;
            } else {
                float dvY = velY - lastVelY;
                lastVelY = velY;

                // Normalizes to 60 fps: the ratio 1/60 over dt is 0.5 at a 1/30 s step, then
                // passed through Mth.m_14036_ with bounds 0.35 and 1.25.
                float dtScale = Mth.m_14036_(VERTICAL_REFERENCE_DT / Math.max(dt, 0.0001f), 0.35f, 1.25f);
                float verticalVelocityKick = Mth.m_14036_(-dvY * VERTICAL_DV_PITCH_GAIN * dtScale,
                        -VERTICAL_DV_MAX_INPUT, VERTICAL_DV_MAX_INPUT);
                velocityX += verticalVelocityKick * othersScale;

                // Takeoff needs the ground flag to drop while upward velocity exceeds 0.08; a
                // landing needs only the flag to return. Both are ignored while the cooldown runs.
                if (groundTransitionCooldown <= 0f && prevOnGround && !onGround && velY > 0.08f) {
                    angleX -= TAKEOFF_BASE_KICK_PITCH_GAIN * othersScale;
                    velocityX -= TAKEOFF_BASE_VELOCITY_IMPULSE * othersScale;
                    groundTransitionCooldown = GROUND_TRANSITION_COOLDOWN_SECONDS;
                } else if (groundTransitionCooldown <= 0f && !prevOnGround && onGround) {
                    angleX += LANDING_BASE_KICK_PITCH_GAIN * othersScale;
                    velocityX += LANDING_BASE_VELOCITY_IMPULSE * othersScale;
                    groundTransitionCooldown = GROUND_TRANSITION_COOLDOWN_SECONDS;
                }
                prevOnGround = onGround;
            }

            // Rest pitch follows the view pitch relative to the reference, plus a vertical term
            // scaled by at least 0.55; at the default motionSens of 0.2 the factor is 0.55.
            float targetPitch = (playerPitchDeg - referencePitchDeg) * othersScale;
            targetPitch += Mth.m_14036_(-velY * VERTICAL_STATE_TARGET_PITCH_GAIN,
                    -VERTICAL_STATE_TARGET_MAX, VERTICAL_STATE_TARGET_MAX) * othersScale
                    * Math.max(0.55f, Math.abs(settings.motionSens));
            // If one direction's limit is zero or negative, the other direction's limit is used
            // for both.
            if (settings.hasExplicitAngularLimits || settings.limitDegUp > 0f || settings.limitDegDown > 0f) {
                float up = settings.limitDegUp > 0f ? settings.limitDegUp : settings.limitDegDown;
                float down = settings.limitDegDown > 0f ? settings.limitDegDown : settings.limitDegUp;
                targetPitch = Mth.m_14036_(targetPitch, -down, up);
            }

            // Defaults give damping 2.2 / 16 = 0.1375, and a speed near zero is held at 0.001 to
            // avoid dividing by zero.
            float damping = 2.2f / Math.max(settings.speed, 0.001f);
            // Pitch springs toward targetPitch with gravity as stiffness; roll springs toward zero
            // at 0.6 of that stiffness (15 at the default 25).
            velocityX += ((targetPitch - angleX) * settings.gravity - velocityX * damping) * dt;
            velocityZ += ((-angleZ) * (settings.gravity * 0.6f) - velocityZ * damping) * dt;
            // Added to the linear damping term; at dt 1/60 with default damping this multiplies
            // velocity by about 0.9977.
            float vDecay = (float) Math.exp(-damping * dt);
            velocityX *= vDecay;
            velocityZ *= vDecay;

            // Angles advance using the velocity already updated this step.
            angleX += velocityX * dt;
            angleZ += velocityZ * dt;

            // Roll is bounded by the larger of the two pitch limits.
            if (settings.hasExplicitAngularLimits || settings.limitDegUp > 0f || settings.limitDegDown > 0f) {
                float up = settings.limitDegUp > 0f ? settings.limitDegUp : settings.limitDegDown;
                float down = settings.limitDegDown > 0f ? settings.limitDegDown : settings.limitDegUp;
                float limitZ = Math.max(up, down);
                // With explicit limits of zero, the matching axis is pinned at rest.
                if (settings.hasExplicitAngularLimits && up == 0f && down == 0f) {
                    angleX = 0f;
                    velocityX = 0f;
                }
                if (settings.hasExplicitAngularLimits && limitZ == 0f) {
                    angleZ = 0f;
                    velocityZ = 0f;
                }
                // A limit hit clamps the angle and reverses only velocity still heading outward,
                // leaving 2.5 percent of it.
                if (angleX > up) {
                    angleX = up;
                    if (velocityX > 0f) velocityX = -velocityX * BOUNCE_RESTITUTION * BOUNCE_VELOCITY_DAMPING;
                } else if (angleX < -down) {
                    angleX = -down;
                    if (velocityX < 0f) velocityX = -velocityX * BOUNCE_RESTITUTION * BOUNCE_VELOCITY_DAMPING;
                }

                // Roll bounces the same way in either direction, using its sign.
                if (Math.abs(angleZ) > limitZ) {
                    angleZ = Math.signum(angleZ) * limitZ;
                    if (velocityZ * Math.signum(angleZ) > 0f) {
                        velocityZ = -velocityZ * BOUNCE_RESTITUTION * BOUNCE_VELOCITY_DAMPING;
                    }
                }
            }

            // Each axis settles on its own only when both its angle and its velocity are below the
            // threshold.
            if (Math.abs(angleX) < SETTLE_EPSILON && Math.abs(velocityX) < SETTLE_EPSILON) {
                angleX = 0f;
                velocityX = 0f;
            }
            if (Math.abs(angleZ) < SETTLE_EPSILON && Math.abs(velocityZ) < SETTLE_EPSILON) {
                angleZ = 0f;
                velocityZ = 0f;
            }
        }
    }
}
