/*
 * Deforms a held slime item with a damped spring per hand that reacts to leaving the ground,
 * landing, falling and rising. updateFrame must run before sampling: it measures wall-clock dt
 * with System.nanoTime, caps it at 0.1 s, snapshots the player's motion into shared frame fields
 * and increments frameId. The apply methods and sampleSlimeBlockDeform call sampleDeform, which
 * advances that hand's State at most once per frameId and interpolates between its previous and
 * current value by partialTicks. A signed value maps to a vertical scale of 1 + value and a
 * horizontal scale of 1 - value/2, applied in camera-aligned axes.
 */
package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;

import org.joml.Quaternionf;

public final class SlimeInHandPhysics {
    private static final SlimeInHandPhysics INSTANCE = new SlimeInHandPhysics();

    /**
     * Spring law accel = -STIFFNESS·(value - target) - DAMPING·velocity; DAMPING² ≈ 1082.8 exceeds
     * 4·STIFFNESS = 769.5, so without impulses the value settles without overshoot.
     */
    private static final float STIFFNESS = 192.375f;
    private static final float DAMPING = 32.90625f;
    /**
     * Negative velocity kicks push the value toward squash (vertical scale below 1).
     */
    private static final float JUMP_IMPULSE = -1.8f;
    private static final float LAND_IMPULSE = -9.6f;
    /**
     * The fall stretch target tops out at 0.6, reached at a downward speed of 0.6 or a fall
     * distance of 6.
     */
    private static final float FALL_STRETCH_MAX = 0.6f;
    private static final float FALL_SPEED_MAX = 0.6f;
    private static final float FALL_DISTANCE_MAX = 6.0f;
    // Mirror fall stretch with a squash while moving upward.
    private static final float RISE_SQUASH_MAX = 0.45f;
    private static final float RISE_SPEED_MAX = 0.6f;
    /**
     * Clamp on value, limiting vertical scale to 0.1..1.9 and horizontal scale to 0.55..1.45.
     */
    private static final float MAX_DEFORM = 0.9f;
    private static final float XZ_COMP = 0.5f;

    /**
     * Starts at construction, so the first dt can be large; updateFrame caps it at 0.1.
     */
    private long lastUpdateTime = System.nanoTime();
    private float frameDt;
    private boolean frameOnGround;
    private boolean frameNoGravity;
    private float frameDeltaY;
    private float frameFallDistance;
    private boolean frameJumpPressed;
    /**
     * False before the first updateFrame and after reset; sampleDeform returns 0 while it is
     * false.
     */
    private boolean frameValid;
    /**
     * States compare this with their lastFrameId so several samples within one frame advance the
     * spring only once.
     */
    private long frameId;

    /**
     * One State per hand, created lazily by sampleDeform; both hands get the same frame inputs but
     * keep separate histories, so a hand first sampled later starts at rest.
     */
    private final EnumMap<InteractionHand, State> states = new EnumMap<>(InteractionHand.class);

    public static SlimeInHandPhysics get() {
        return INSTANCE;
    }

    private SlimeInHandPhysics() {
    }

    public void updateFrame(LocalPlayer player) {
        // A null player clears all hand state and invalidates the frame, so nothing deforms until
        // the next update with a player.
        if (player == null) {
            reset();
            return;
        }
        long now = System.nanoTime();
        float dt = (now - lastUpdateTime) / 1_000_000_000f;
        lastUpdateTime = now;
        // A non-positive dt keeps the previous snapshot and frameId unchanged.
        if (dt <= 0f) return;
        if (dt > 0.1f) dt = 0.1f;

        frameDt = dt;
        frameOnGround = player.m_20096_();
        frameNoGravity = player.m_20068_();
        frameDeltaY = (float) player.m_20184_().f_82480_;
        frameFallDistance = player.f_19789_;
        frameJumpPressed = Minecraft.m_91087_().f_91066_.f_92089_.m_90857_();
        frameValid = true;
        frameId++;
    }

    public void applySlimeBall(PoseStack poseStack, InteractionHand hand, float partialTicks) {
        if (poseStack == null || hand == null) return;
        float value = sampleDeform(hand, partialTicks);
        // Near-zero deformation leaves the pose untouched.
        if (Math.abs(value) < 0.0001f) return;
        float scaleV = verticalScaleForDeform(value);
        float scaleH = horizontalScaleForDeform(value);
        applyCameraAlignedScale(poseStack, scaleH, scaleV);
    }

    public void applySlimeBlock(PoseStack poseStack, InteractionHand hand, float partialTicks) {
        if (poseStack == null || hand == null) return;
        float value = sampleDeform(hand, partialTicks);
        if (Math.abs(value) < 0.0001f) return;
        float scaleV = verticalScaleForDeform(value);
        float scaleH = horizontalScaleForDeform(value);
        // The -0.5 and +0.5 calls around the scale move its fixed point 0.5 below the current
        // origin on Y.
        poseStack.m_252880_(0f, -0.5f, 0f);
        applyCameraAlignedScale(poseStack, scaleH, scaleV);
        poseStack.m_252880_(0f, 0.5f, 0f);
    }

    public float sampleSlimeBlockDeform(InteractionHand hand, float partialTicks) {
        return sampleDeform(hand, partialTicks);
    }

    public static float horizontalScaleForDeform(float value) {
        return 1.0f - value * XZ_COMP;
    }

    public static float verticalScaleForDeform(float value) {
        return 1.0f + value;
    }

    private float sampleDeform(InteractionHand hand, float partialTicks) {
        if (hand == null) return 0f;
        if (!frameValid) return 0f;
        State state = this.states.computeIfAbsent(hand, key -> new State());
        // Runs the spring only for a new snapshot; further calls in the same frame just
        // re-interpolate.
        if (state.lastFrameId != frameId) {
            state.update(frameDt, frameOnGround, frameNoGravity, frameDeltaY, frameFallDistance, frameJumpPressed);
            state.lastFrameId = frameId;
        }
        return Mth.m_14179_(partialTicks, state.prevValue, state.value);
    }

    private void reset() {
        this.lastUpdateTime = System.nanoTime();
        this.frameValid = false;
        this.frameId = 0;
        this.states.clear();
    }

    /**
     * lastFrameId -1 makes the next sample run an update against the current snapshot even if this
     * frame was already processed.
     */
    public void resetHand(InteractionHand hand) {
        if (hand == null) return;
        State state = states.get(hand);
        if (state != null) {
            state.reset();
        }
    }

    /**
     * Rotates by the camera quaternion from m_253121_, scales, then rotates back, so the scale
     * axes follow the camera; any null link falls back to a plain scale.
     */
    private static void applyCameraAlignedScale(PoseStack poseStack, float xzScale, float yScale) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91063_ == null || mc.f_91063_.m_109153_() == null) {
            poseStack.m_85841_(xzScale, yScale, xzScale);
            return;
        }
        Quaternionf camRot = mc.f_91063_.m_109153_().m_253121_();
        if (camRot == null) {
            poseStack.m_85841_(xzScale, yScale, xzScale);
            return;
        }
        poseStack.m_252781_(camRot);
        poseStack.m_85841_(xzScale, yScale, xzScale);
        // The quaternion is copied before invert because JOML's invert modifies the instance it is
        // called on.
        poseStack.m_252781_(new Quaternionf(camRot).invert());
    }

    private static final class State {
        float value;
        float velocity;
        float prevValue;
        float lastFallSpeed;
        float lastFallDistance;
        /**
         * Starts true, so a hand first sampled mid-air gets a take-off impulse on its first
         * update.
         */
        boolean prevOnGround = true;
        long lastFrameId = -1;

        void reset() {
            this.value = 0f;
            this.velocity = 0f;
            this.prevValue = 0f;
            this.lastFallSpeed = 0f;
            this.lastFallDistance = 0f;
            this.prevOnGround = true;
            this.lastFrameId = -1;
        }

        void update(float dt, boolean onGround, boolean noGravity, float deltaY, float fallDistance, boolean jumpPressed) {
            this.prevValue = this.value;
            if (prevOnGround && !onGround) {
                // Full JUMP_IMPULSE when jumpPressed is true, otherwise 65% of it (-1.17).
                float impulse = jumpPressed ? JUMP_IMPULSE : (JUMP_IMPULSE * 0.65f);
                this.velocity += impulse;
            } else if (!prevOnGround && onGround) {
                // Landing impulse grows with the larger of recorded fall distance and speed; fall
                // distance 3 at speed 0.3 gives factor 0.5 and a velocity change of -9.6·0.95 =
                // -9.12.
                float impactFactor = Math.max(
                        Mth.m_14036_(this.lastFallDistance / FALL_DISTANCE_MAX, 0f, 1f),
                        Mth.m_14036_(this.lastFallSpeed / FALL_SPEED_MAX, 0f, 1f)
                );
                this.velocity += LAND_IMPULSE * (0.6f + 0.7f * impactFactor);
                this.lastFallSpeed = 0f;
                this.lastFallDistance = 0f;
            }
            this.prevOnGround = onGround;

            float target = 0f;
            // While grounded or with noGravity set the target stays 0 and the spring returns
            // toward rest.
            if (!onGround && !noGravity) {
                if (deltaY < -0.001f) {
                    float fallSpeed = Mth.m_14036_(-deltaY, 0f, FALL_SPEED_MAX);
                    float speedFactor = fallSpeed / FALL_SPEED_MAX;
                    float distanceFactor = Mth.m_14036_(fallDistance / FALL_DISTANCE_MAX, 0f, 1f);
                    // Example: speed 0.3 and distance 1.5 give max(0.5, 0.25)·0.6 = 0.3; the
                    // running peaks are kept for the landing impulse.
                    target = FALL_STRETCH_MAX * Math.max(speedFactor, distanceFactor);
                    this.lastFallSpeed = Math.max(this.lastFallSpeed, fallSpeed);
                    this.lastFallDistance = Math.max(this.lastFallDistance, fallDistance);
                } else if (deltaY > 0.001f) {
                    // Mid-air upward movement squashes the slime, scaled by rise speed.
                    float riseSpeed = Mth.m_14036_(deltaY, 0f, RISE_SPEED_MAX);
                    float speedFactor = riseSpeed / RISE_SPEED_MAX;
                    target = -RISE_SQUASH_MAX * speedFactor;
                }
            }

            // Semi-implicit Euler: velocity is advanced first and value then uses the new
            // velocity.
            float accel = (-STIFFNESS) * (this.value - target) - (DAMPING * this.velocity);
            this.velocity += accel * dt;
            this.value += this.velocity * dt;
            this.value = Mth.m_14036_(this.value, -MAX_DEFORM, MAX_DEFORM);

            // Snaps to exact rest once settled with no target, so the apply methods skip scaling
            // entirely.
            if (Math.abs(this.value) < 0.0001f && Math.abs(this.velocity) < 0.0001f && target == 0f) {
                this.value = 0f;
                this.velocity = 0f;
            }
        }
    }
}
