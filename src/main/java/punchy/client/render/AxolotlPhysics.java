/*
 * Turns the local player's camera turning and falling speed into two smoothed values, roll and
 * lift, that callers read through the getters after each update call. Each update measures elapsed
 * real time, derives a roll target from the yaw change since the previous call and a lift target
 * from downward speed, and steps one spring per value toward its target. The springs advance one
 * step per call whatever the elapsed time; the time is used only to run a short landing window in
 * which lift returns to rest more slowly. Passing a null player resets the tracking state and lets
 * both values ease back to zero.
 */
package punchy.client.render;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class AxolotlPhysics {
    private static final float ROLL_STIFFNESS = 0.18f;
    private static final float ROLL_DAMPING = 0.75f;
    private static final float ROLL_MAX_VELOCITY = 0.18f;
    private static final float ROLL_YAW_SCALE = 0.7f;

    private static final float LIFT_STIFFNESS = 0.12f;
    private static final float LIFT_DAMPING = 0.80f;
    private static final float LIFT_MAX_VELOCITY = 0.12f;
    private static final float LIFT_FALL_SCALE = 0.6f;
    private static final float LIFT_FALL_MAX = 0.28f;
    private static final float LIFT_MIN_FALL_SPEED = 0.05f;

    private static final float LANDING_SLOW_TIME = 0.20f;
    private static final float LANDING_RETURN_MULT = 0.5f;
    /**
     * Caps the measured frame time, so a long pause removes at most 0.1 s from the landing window
     * in one call.
     */
    private static final float MAX_DT = 0.1f;

    private final SpringAxis rollSpring = new SpringAxis(ROLL_STIFFNESS, ROLL_DAMPING, ROLL_MAX_VELOCITY);
    private final SpringAxis liftSpring = new SpringAxis(LIFT_STIFFNESS, LIFT_DAMPING, LIFT_MAX_VELOCITY);

    private float roll;
    private float lift;

    /**
     * NaN marks "no previous sample", so the first call after creation or a reset produces a zero
     * yaw change instead of a jump.
     */
    private float lastYaw = Float.NaN;
    private long lastUpdateTime = System.nanoTime();

    private boolean prevOnGround = true;
    private float landingSlowTimer;

    public void update(LocalPlayer player) {
        long now = System.nanoTime();
        float dt = (now - lastUpdateTime) / 1_000_000_000.0f;
        lastUpdateTime = now;
        // Two calls within the same nanosecond, or a clock that went backwards, leave all state
        // untouched.
        if (dt <= 0.0f) return;
        if (dt > MAX_DT) dt = MAX_DT;

        float rollTarget = 0.0f;
        float liftTarget = 0.0f;

        if (player != null) {
            float yaw = resolveCameraYaw(player);
            if (Float.isNaN(lastYaw)) lastYaw = yaw;

            float yawDelta = Mth.m_14177_(yaw - lastYaw);
            lastYaw = yaw;
            // Turning right gives a negative roll target, e.g. a 10 degree change becomes -10
            // degrees, -0.1745 rad, times 0.7, about -0.122.
            rollTarget = (float) Math.toRadians(-yawDelta) * ROLL_YAW_SCALE;

            float velY = (float) player.m_20184_().f_82480_;
            // Example: a vertical speed of -0.3 gives a target of 0.18, while -0.6 gives 0.36
            // clamped to 0.28; rising or falling slower than 0.05 leaves the target at zero.
            if (velY < -LIFT_MIN_FALL_SPEED) {
                liftTarget = Mth.m_14036_(-velY * LIFT_FALL_SCALE, 0.0f, LIFT_FALL_MAX);
            }

            boolean onGround = player.m_20096_();
            // Starts the landing window on the call where the player goes from airborne to
            // grounded.
            if (!prevOnGround && onGround) {
                landingSlowTimer = LANDING_SLOW_TIME;
            }
            prevOnGround = onGround;
        } else {
            // Forgets yaw and ground state, so a later player starts with a fresh yaw sample and
            // cannot trigger a false landing.
            lastYaw = Float.NaN;
            prevOnGround = true;
            landingSlowTimer = 0.0f;
        }

        roll = rollSpring.update(rollTarget);

        // Counts down after a possible restart on this call, so the full window is not lost on the
        // landing call itself.
        if (landingSlowTimer > 0.0f) {
            landingSlowTimer = Math.max(0.0f, landingSlowTimer - dt);
        }

        float liftStiffness = LIFT_STIFFNESS;
        float liftDamping = LIFT_DAMPING;
        float liftMaxVelocity = LIFT_MAX_VELOCITY;

        // The slower return applies only while nothing pulls lift down; damping stays unchanged,
        // and stiffness and speed cap are both halved.
        if (landingSlowTimer > 0.0f && liftTarget == 0.0f) {
            liftStiffness *= LANDING_RETURN_MULT;
            liftMaxVelocity *= LANDING_RETURN_MULT;
        }

        lift = liftSpring.update(liftTarget, liftStiffness, liftDamping, liftMaxVelocity);
    }

    public float getRoll() {
        return roll;
    }

    public float getLift() {
        return lift;
    }

    private static float resolveCameraYaw(LocalPlayer player) {
        if (player == null) return 0.0f;
        Vec3 view = player.m_20252_(1.0f);
        // A near-zero view vector has no usable direction, so the player's own rotation value is
        // used instead.
        if (view.m_82556_() < 1.0e-6) {
            return player.m_146908_();
        }
        // Heading from the horizontal view components: a view of (0, 0, 1) gives 0 degrees and
        // (-1, 0, 0) gives 90 degrees.
        return (float) Math.toDegrees(Math.atan2(-view.f_82479_, view.f_82481_));
    }

    /**
     * One damped spring holding its value and velocity between calls; it is advanced once per
     * update and has no notion of time.
     */
    private static final class SpringAxis {
        private final float stiffness;
        private final float damping;
        private final float maxVelocity;

        private float value;
        private float velocity;

        SpringAxis(float stiffness, float damping, float maxVelocity) {
            this.stiffness = stiffness;
            this.damping = damping;
            this.maxVelocity = maxVelocity;
        }

        float update(float target) {
            return update(target, stiffness, damping, maxVelocity);
        }

        float update(float target, float stiffness, float damping, float maxVelocity) {
            // Pull is proportional to the distance from the target; velocity is clamped and then
            // damped, so one step moves at most maxVelocity times damping, e.g. 0.18 × 0.75 =
            // 0.135 for roll.
            float accel = (target - value) * stiffness;
            velocity += accel;
            velocity = Mth.m_14036_(velocity, -maxVelocity, maxVelocity);
            velocity *= damping;

            value += velocity;

            float delta = target - value;
            // When velocity no longer points toward the target, as after an overshoot or when the
            // target is reached exactly, it is cut to a quarter to stop ringing.
            if (Math.signum(velocity) != Math.signum(delta)) {
                velocity *= 0.25f;
            }

            // Snaps onto the target once both distance and speed are tiny, so the value settles
            // exactly instead of drifting forever.
            if (Math.abs(delta) < 1.0e-3f && Math.abs(velocity) < 1.0e-3f) {
                value = target;
                velocity = 0.0f;
            }

            return value;
        }
    }
}
