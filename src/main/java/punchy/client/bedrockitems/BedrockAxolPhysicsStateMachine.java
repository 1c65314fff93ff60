/*
 * Drives a per-arm spring and decay simulation from the local player's vertical speed, ground
 * contact, horizontal speed and view rotation, then turns it into a FeedbackPose for rendering.
 * Once per game tick, tick() picks the stack held on each arm side and checks whether its resolved
 * definition has physics feedback enabled. It then advances that arm's ArmState: either the full
 * simulation or a decay toward rest. Each ArmState keeps the previous tick's values next to the
 * current ones, so getPose() can blend between the last two ticks by partialTicks. The two
 * ArmState objects are created lazily on the first tick and persist after that.
 */
package punchy.client.bedrockitems;

import java.util.EnumMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import punchy.util.ItemStackCompat;

final class BedrockAxolPhysicsStateMachine {
    private static final float BASE_DT = 1.0F / 20.0F;
    /**
     * Every spring step, damping power and decay rate below is scaled by this factor, so a tuning
     * constant given per base step grows 2.16 times per game tick. For example, damping of 0.85
     * per step becomes 0.85^2.16 ≈ 0.704 per tick.
     */
    private static final float TICK_TIME_SCALE = 2.16F;

    private static final float FALL_INTENSITY = 0.24F;
    private static final float FALL_GRAVITY = 0.04F;
    private static final float FALL_DAMPING = 0.85F;
    /**
     * There is one state per arm, created by tick() through computeIfAbsent; getPose() only reads
     * this map, so it finds no entry until tick() has run once.
     */
    private final EnumMap<HumanoidArm, ArmState> states = new EnumMap<>(HumanoidArm.class);

    void tick(Minecraft client) {
        // With no client or no player, both arms still advance through tickDisabled(). Their
        // previous snapshots stay current, and the pose settles toward rest instead of freezing.
        if (client == null || client.f_91074_ == null) {
            for (HumanoidArm arm : HumanoidArm.values()) {
                states.computeIfAbsent(arm, ignored -> new ArmState()).tickDisabled();
            }
            return;
        }

        for (HumanoidArm arm : HumanoidArm.values()) {
            ArmState state = states.computeIfAbsent(arm, ignored -> new ArmState());
            ItemStack stack = resolveStack(client, arm);
            boolean enabled = state.resolveEnabled(stack);
            state.tick(client, enabled);
        }
    }

    /**
     * Returns null for a null arm or before the first tick; otherwise it samples between the
     * previous and current tick.
     */
    FeedbackPose getPose(HumanoidArm arm, float partialTicks) {
        if (arm == null) {
            return null;
        }
        ArmState state = states.get(arm);
        if (state == null) {
            return null;
        }
        return state.sample(arm, partialTicks);
    }

    private static ItemStack resolveStack(Minecraft client, HumanoidArm arm) {
        if (client == null || client.f_91074_ == null || arm == null) {
            return ItemStack.f_41583_;
        }

        // The player's main side decides which hand maps to which arm. When m_5737_ is RIGHT, the
        // right arm gets m_21205_ and the left gets m_21206_; otherwise the two are swapped.
        boolean mainRight = client.f_91074_.m_5737_() == HumanoidArm.RIGHT;
        if (arm == HumanoidArm.RIGHT) {
            return mainRight ? client.f_91074_.m_21205_() : client.f_91074_.m_21206_();
        }

        return mainRight ? client.f_91074_.m_21206_() : client.f_91074_.m_21205_();
    }

    /**
     * Holds one arm's simulated values. Each of them has a prev* twin, which tick() and
     * tickDisabled() copy first, so sample() can blend the two by partial tick.
     */
    private static final class ArmState {
        private float weight;

        private float fall;
        private float fallSpeed;
        private float fallFastGate;

        private float wobbleTime;

        private float prevWeight;

        private float prevFall;
        private float prevFallSpeed;
        private float prevFallFastGate;
        private float prevArmRaiseGate;
        private float prevLandingPunch;
        private float prevWobbleTime;
        private float prevWalkWeight;
        private float prevWalkPhase;
        private float prevCamLat;
        private float prevCamVert;
        private float prevPitchVisual;

        private float lastVy;

        private float armRaiseGate;
        private float landingPunch;
        private float walkWeight;
        private float walkPhase;
        private float camLat;
        private float camLatSpeed;
        private float camVert;
        private float camVertSpeed;

        private float pitchVisual;

        /**
         * These hold the yaw and pitch of the last enabled tick, used to take per-tick rotation
         * deltas. cameraPrimed marks whether they are valid.
         */
        private float prevYaw;
        private float prevPitch;
        private boolean cameraPrimed;

        /**
         * Counts consecutive airborne ticks, capped at 200, to scale the landing impact. It resets
         * to zero whenever the player is on ground.
         */
        private int airTicks;
        private boolean prevOnGround;

        /**
         * This caches the last resolved stack and its result, so the definition lookup runs again
         * only when the held item or its components change.
         */
        private ItemStack lastResolvedStack = ItemStack.f_41583_;
        private boolean lastResolvedEnabled;

        boolean resolveEnabled(ItemStack stack) {
            if (stack == null) {
                stack = ItemStack.f_41583_;
            }

            // An empty cached stack never matches, so an empty hand is resolved again on every
            // call rather than served from the cache.
            if (!this.lastResolvedStack.m_41619_() && ItemStackCompat.isSameItemSameComponents(this.lastResolvedStack, stack)) {
                return this.lastResolvedEnabled;
            }

            BedrockItemDefinition def = BedrockItemSystem.get().resolveDefinition(stack);
            this.lastResolvedEnabled = def != null && def.isPhysicsFeedbackEnabled();
            // The stack kept here is the one returned by m_41777_, not the caller's reference.
            this.lastResolvedStack = stack.m_41777_();
            return this.lastResolvedEnabled;
        }

        /**
         * The prev* snapshot comes before the enabled check, so both paths keep the interpolation
         * pair aligned to the most recent tick.
         */
        void tick(Minecraft client, boolean enabled) {
            this.prevWeight = this.weight;

            this.prevFall = this.fall;
            this.prevFallSpeed = this.fallSpeed;
            this.prevFallFastGate = this.fallFastGate;
            this.prevArmRaiseGate = this.armRaiseGate;
            this.prevLandingPunch = this.landingPunch;
            this.prevWobbleTime = this.wobbleTime;
            this.prevWalkWeight = this.walkWeight;
            this.prevWalkPhase = this.walkPhase;
            this.prevCamLat = this.camLat;
            this.prevCamVert = this.camVert;
            this.prevPitchVisual = this.pitchVisual;

            LocalPlayer player = client.f_91074_;
            float vy = (float) player.m_20184_().f_82480_;
            float vx = (float) player.m_20184_().f_82479_;
            float vz = (float) player.m_20184_().f_82481_;
            float yaw = player.m_146908_();
            float pitchLook = player.m_146909_();
            boolean onGround = player.m_20096_();
            float fallDistance = player.f_19789_;

            if (!enabled) {
                tickDisabled();
                return;
            }

            // The scaled rate is rate(0.42) = 1 - 0.58^2.16 ≈ 0.69, so weight climbs toward 1
            // within a few ticks of the feature turning on.
            this.weight = Mth.m_14179_(rate(0.42F), this.weight, 1.0F);

            // This is a damped spring on fall. Downward velocity (negative vy) pushes fallSpeed, a
            // restoring term proportional to fall pulls it back, and damping of about 0.704 per
            // tick bleeds it off before fall integrates it.
            this.fallSpeed += (-vy) * FALL_INTENSITY * TICK_TIME_SCALE;
            this.fallSpeed -= FALL_GRAVITY * this.fall * TICK_TIME_SCALE;
            this.fallSpeed *= (float) Math.pow(FALL_DAMPING, TICK_TIME_SCALE);
            this.fall += this.fallSpeed * TICK_TIME_SCALE;
            this.fall = Mth.m_14036_(this.fall, -1.8F, 2.4F);

            // The gate climbs 0.2592 per tick only while airborne and moving down faster than
            // 0.08, and drops 0.216 per tick otherwise. With bounds 0 and 1, it goes from rest to
            // full in four ticks and back in five.
            if (!onGround && (-vy) > 0.08F) {
                this.fallFastGate += 0.2592F;
            } else {
                this.fallFastGate -= 0.216F;
            }
            this.fallFastGate = Mth.m_14036_(this.fallFastGate, 0.0F, 1.0F);

            // Raise the arm during a long free fall, lower it otherwise.
            float armTarget = (!onGround && fallDistance >= 5.0F) ? 1.0F : 0.0F;
            // With a step of 1/15, the gate takes 15 ticks to travel fully between 0 and 1, and
            // moveTowards never overshoots the target.
            this.armRaiseGate = moveTowards(this.armRaiseGate, armTarget, 0.06666667F);

            if (!onGround) {
                this.airTicks = Math.min(this.airTicks + 1, 200);
            }

            float horizontalSpeed = Mth.m_14116_(vx * vx + vz * vz);
            // Speeds up to 0.02 count as standing. Above that, the target ramps over the next 0.1
            // of speed; for example, 0.07 gives (0.07 - 0.02) / 0.1 = 0.5.
            float walkTarget = onGround && horizontalSpeed > 0.02F
                    ? Mth.m_14036_((horizontalSpeed - 0.02F) / 0.1F, 0.0F, 1.0F)
                    : 0.0F;
            this.walkWeight = Mth.m_14179_(rate(onGround ? 0.25F : 0.40F), this.walkWeight, walkTarget);
            // The phase always advances, by 0.1296 per tick at walkWeight 0 and by 0.475 at
            // walkWeight 1. Only the amplitude in sample() depends on walking.
            this.walkPhase += 0.108F * (1.2F + this.walkWeight * 3.2F);

            // On the first enabled tick, and again after any disabled tick, the stored yaw and
            // pitch are set to the current ones. The first delta is therefore zero, so re-enabling
            // gives no jump.
            if (!this.cameraPrimed) {
                this.prevYaw = yaw;
                this.prevPitch = pitchLook;
                this.cameraPrimed = true;
            }
            float yawDelta = Mth.m_14177_(yaw - this.prevYaw);
            float pitchDelta = pitchLook - this.prevPitch;
            this.prevYaw = yaw;
            this.prevPitch = pitchLook;

            float yawAbs = Math.abs(yawDelta);
            float pitchAbs = Math.abs(pitchDelta);
            // Rotation of 0.9 degrees per tick or less is ignored, so small mouse jitter does not
            // move the camera springs. For example, a yaw delta of 10 gives a lateral target of
            // -10 × 0.0224 = -0.224.
            float yawInput = yawAbs > 0.9F ? yawDelta : 0.0F;
            float pitchInput = pitchAbs > 0.9F ? pitchDelta : 0.0F;
            float cameraSensitivity = 0.0224F;
            float cameraSpring = 0.108F;
            float camLatTarget = Mth.m_14036_(-yawInput * cameraSensitivity, -1.25F, 1.25F);
            float camVertTarget = Mth.m_14036_(-pitchInput * cameraSensitivity, -1.0F, 1.0F);
            // Each axis is a spring. The target adds velocity, a pull of 0.06 × position draws it
            // back to centre, and the same 0.85-per-step damping as the fall spring applies.
            this.camLatSpeed += camLatTarget * cameraSpring * TICK_TIME_SCALE;
            this.camVertSpeed += camVertTarget * cameraSpring * TICK_TIME_SCALE;
            this.camLatSpeed -= 0.06F * this.camLat * TICK_TIME_SCALE;
            this.camVertSpeed -= 0.06F * this.camVert * TICK_TIME_SCALE;
            this.camLatSpeed *= (float) Math.pow(0.85F, TICK_TIME_SCALE);
            this.camVertSpeed *= (float) Math.pow(0.85F, TICK_TIME_SCALE);
            this.camLat += this.camLatSpeed * TICK_TIME_SCALE;
            this.camVert += this.camVertSpeed * TICK_TIME_SCALE;
            this.camLat = Mth.m_14036_(this.camLat, -1.25F, 1.25F);
            this.camVert = Mth.m_14036_(this.camVert, -1.0F, 1.0F);

            boolean justLanded = false;
            // Landing is detected on the ground-contact edge, so it fires once per landing. Impact
            // grows with air time: at 3 ticks or less it is 0.475, at 9 ticks it is 0.95 × 0.75 =
            // 0.7125, and it reaches 0.95 from 15 ticks.
            if (!this.prevOnGround && onGround) {
                float impactBase = 0.95F;
                float largeT = Mth.m_14036_((this.airTicks - 3.0F) / 12.0F, 0.0F, 1.0F);
                float impactScale = 0.5F + 0.5F * largeT;
                float impact = impactBase * impactScale;
                // Kicking the fall spring negative, and pulling fall itself down, makes the arm
                // rebound in the opposite direction to the descent push.
                this.fallSpeed -= impact * 1.65F;
                this.fall -= impact * 0.45F;
                this.fallSpeed *= 0.9F;
                this.landingPunch = 1.0F;
                justLanded = true;
                this.airTicks = 0;
            } else if (onGround) {
                this.airTicks = 0;
            }
            // The decay is skipped on the landing tick, so landingPunch is exactly 1 for the tick
            // it is set.
            if (!justLanded) {
                // Let the landing punch decay back to rest.
                this.landingPunch = Mth.m_14179_(rate(0.35F), this.landingPunch, 0.0F);
            }

            // Here the gate is squared, while sample() uses the same expression with the gate
            // cubed. The tick-side value only speeds up wobbleTime, by up to 1 + 2 × 1.8 = 4.6
            // times.
            float wf = Mth.m_14036_(this.fall * 0.4F, 0.0F, 2.0F) * (this.fallFastGate * this.fallFastGate);
            this.wobbleTime += 0.108F * (1.0F + wf * 1.8F);

            float camVertNormTick = Mth.m_14036_(this.camVert, -1.0F, 1.0F);
            float camVertEasedTick = easeInOutSigned(camVertNormTick);
            float fallSignedTick = Mth.m_14036_(this.fall - camVertEasedTick * 0.9F, -2.4F, 2.4F);
            // A landing punch reverses and reduces the fall tilt. With fallSignedTick at 1, the
            // target is 16.8 with no punch and 16.8 × (1 - 1.25) - 4.14 = -8.34 at full punch.
            float targetPitch = (16.8F * fallSignedTick) * (1.0F - this.landingPunch * 1.25F) - 4.14F * this.landingPunch;
            targetPitch = Mth.m_14036_(targetPitch, -44.0F, 44.0F) * this.weight;
            // During a long fall, pitch follows more slowly, at rate(0.07) ≈ 0.145 per tick,
            // against rate(0.16) ≈ 0.314 per tick otherwise.
            float pitchFollow = (!onGround && fallDistance >= 5.0F) ? rate(0.07F) : rate(0.16F);
            this.pitchVisual = Mth.m_14179_(pitchFollow, this.pitchVisual, targetPitch);

            this.prevOnGround = onGround;
            this.lastVy = vy;
        }

        /**
         * Copies the prev* snapshot, then decays every value toward zero with fixed rates. Both
         * phases keep advancing at the base step, air time resets, and the camera is unprimed so
         * the next enabled tick starts fresh.
         */
        void tickDisabled() {
            this.prevWeight = this.weight;
            this.prevFall = this.fall;
            this.prevFallSpeed = this.fallSpeed;
            this.prevFallFastGate = this.fallFastGate;
            this.prevArmRaiseGate = this.armRaiseGate;
            this.prevLandingPunch = this.landingPunch;
            this.prevWobbleTime = this.wobbleTime;
            this.prevWalkWeight = this.walkWeight;
            this.prevWalkPhase = this.walkPhase;
            this.prevCamLat = this.camLat;
            this.prevCamVert = this.camVert;
            this.prevPitchVisual = this.pitchVisual;

            this.weight = Mth.m_14179_(rate(0.25F), this.weight, 0.0F);
            this.fallSpeed = Mth.m_14179_(rate(0.25F), this.fallSpeed, 0.0F);
            this.fall = Mth.m_14179_(rate(0.25F), this.fall, 0.0F);
            this.fallFastGate = Mth.m_14179_(rate(0.20F), this.fallFastGate, 0.0F);
            this.armRaiseGate = moveTowards(this.armRaiseGate, 0.0F, 0.06666667F);
            this.landingPunch = Mth.m_14179_(rate(0.45F), this.landingPunch, 0.0F);
            this.walkWeight = Mth.m_14179_(rate(0.40F), this.walkWeight, 0.0F);
            this.walkPhase += 0.108F;
            this.wobbleTime += 0.108F;
            this.camLatSpeed = Mth.m_14179_(rate(0.35F), this.camLatSpeed, 0.0F);
            this.camLat = Mth.m_14179_(rate(0.35F), this.camLat, 0.0F);
            this.camVertSpeed = Mth.m_14179_(rate(0.35F), this.camVertSpeed, 0.0F);
            this.camVert = Mth.m_14179_(rate(0.35F), this.camVert, 0.0F);
            this.pitchVisual = Mth.m_14179_(rate(0.20F), this.pitchVisual, 0.0F);
            this.airTicks = 0;
            this.cameraPrimed = false;
        }

        FeedbackPose sample(HumanoidArm arm, float partialTicks) {
            // partialTicks is bounded to 0 to 1, so sample() never extrapolates past the current
            // tick.
            float t = Mth.m_14036_(partialTicks, 0.0F, 1.0F);
            float w = Mth.m_14036_(Mth.m_14179_(t, this.prevWeight, this.weight), 0.0F, 1.0F);

            float fallNow = Mth.m_14179_(t, this.prevFall, this.fall);
            float fallGateNow = Mth.m_14179_(t, this.prevFallFastGate, this.fallFastGate);
            float armGateRaw = Mth.m_14036_(Mth.m_14179_(t, this.prevArmRaiseGate, this.armRaiseGate), 0.0F, 1.0F);
            float armGate = smoothStep01(armGateRaw);
            float punch = Mth.m_14036_(Mth.m_14179_(t, this.prevLandingPunch, this.landingPunch), 0.0F, 1.0F);
            float wt = Mth.m_14179_(t, this.prevWobbleTime, this.wobbleTime);
            float walkW = Mth.m_14036_(Mth.m_14179_(t, this.prevWalkWeight, this.walkWeight), 0.0F, 1.0F);
            float walkT = Mth.m_14179_(t, this.prevWalkPhase, this.walkPhase);
            float camLatNow = Mth.m_14179_(t, this.prevCamLat, this.camLat);
            float camVertNow = Mth.m_14179_(t, this.prevCamVert, this.camVert);
            float pitchNow = Mth.m_14179_(t, this.prevPitchVisual, this.pitchVisual);

            // Cubing the gate keeps wobble and roll near zero until the fast-fall gate is well
            // open; for example, a gate of 0.5 gives 0.125 of the full effect.
            float wf = Mth.m_14036_(fallNow * 0.4F, 0.0F, 2.0F) * (fallGateNow * fallGateNow * fallGateNow);
            float walkBob = (float) Math.sin(walkT) * 0.70686F * walkW;
            float walkPitch = (float) Math.sin(walkT + 0.65F) * 7.084F * walkW;
            float camLatNorm = Mth.m_14036_(camLatNow / 1.25F, -1.0F, 1.0F);
            // camLat is normalised by its 1.25 limit before easing and then scaled back, so the
            // eased curve covers the full lateral range.
            float camLatEased = easeInOutSigned(camLatNorm) * 1.25F;
            float camVertNorm = Mth.m_14036_(camVertNow, -1.0F, 1.0F);
            float camVertEased = easeInOutSigned(camVertNorm);
            float fallSigned = Mth.m_14036_(fallNow - camVertEased * 0.9F, -2.4F, 2.4F);
            // The lateral shift is mirrored for the left arm, and so is the roll sign below, so
            // both arms lean in matching directions.
            float armLatSign = arm == HumanoidArm.LEFT ? -1.0F : 1.0F;
            float translateX = (camLatEased * 0.42F) * w * armLatSign;
            float translateY = (fallSigned * 0.38F - punch * 0.85F) * w + walkBob - camVertEased * 0.34F * w;
            float translateZ = (fallSigned * 0.44F) * w;
            float pitch = pitchNow;
            float armSign = arm == HumanoidArm.LEFT ? 1.0F : -1.0F;
            float roll = armSign * (wf * 3.0F) * w;
            float wobble = (float) Math.sin(wt * 7.2F) * wf * 0.004F * w;
            // The wobble term is at most 2 × 0.004 = 0.008, a small ripple on top of the
            // fall-driven stretch. Vertical stretch is bounded to 0.97 to 1.05 and horizontal
            // squash to 0.95 to 1.03.
            float stretchY = 1.0F + (0.02F * fallSigned * w) + wobble;
            float squashXZ = 1.0F - (0.02F * fallSigned * w) - wobble * 0.25F;
            stretchY = Mth.m_14036_(stretchY, 0.97F, 1.05F);
            squashXZ = Mth.m_14036_(squashXZ, 0.95F, 1.03F);
            return new FeedbackPose(
                    translateX,
                    translateY,
                    translateZ,
                0.0F,
                armGate,
                punch * w,
                walkPitch,
            pitch,
            roll,
                    squashXZ,
                    stretchY,
                    squashXZ,
                    wf * w
            );
        }

        /**
         * Converts a per-step fraction into a per-tick one as 1 - (1 - b)^2.16. For example,
         * rate(0.25) = 1 - 0.75^2.16 ≈ 0.463. Capping b at 0.999 keeps the base of the power above
         * zero.
         */
        private static float rate(float base) {
            float b = Mth.m_14036_(base, 0.0F, 0.999F);
            return 1.0F - (float) Math.pow(1.0F - b, TICK_TIME_SCALE);
        }

        private static float easeOutBack(float t) {
            float x = Mth.m_14036_(t, 0.0F, 1.0F) - 1.0F;
            float c1 = 2.6F;
            float c3 = c1 + 1.0F;
            return 1.0F + c3 * x * x * x + c1 * x * x;
        }

        /**
         * This is the cubic 3x² - 2x³ on the range 0 to 1. For example, an input of 0.25 gives
         * 0.15625, while 0.5 maps to 0.5.
         */
        private static float smoothStep01(float t) {
            float x = Mth.m_14036_(t, 0.0F, 1.0F);
            return x * x * (3.0F - 2.0F * x);
        }

        private static float moveTowards(float current, float target, float step) {
            float s = Math.abs(step);
            if (current < target) {
                return Math.min(current + s, target);
            }
            return Math.max(current - s, target);
        }

        /**
         * Applies a cosine ease to the magnitude and keeps the sign. For example, 0.25 maps to 0.5
         * - 0.5 × cos(π/4) ≈ 0.146 and -0.5 maps to -0.5, while inputs beyond ±1 saturate at ±1.
         */
        private static float easeInOutSigned(float x) {
            float a = Mth.m_14036_(Math.abs(x), 0.0F, 1.0F);
            float eased = 0.5F - 0.5F * (float) Math.cos(Math.PI * a);
            return Math.signum(x) * eased;
        }
    }

    record FeedbackPose(
            float translateXUnits,
            float translateYUnits,
            float translateZUnits,
            float highFallLiftUnits,
            float armRaiseGate,
            float landingPunch,
            float walkPitchDeg,
            float pitchDeg,
            float rollDeg,
            float scaleX,
            float scaleY,
            float scaleZ,
            float impactWave
    ) {

        /**
         * True when every field is within 0.0001 of its rest value, which is zero for offsets,
         * gates, angles and impactWave and one for the three scales.
         */
        boolean isIdentity() {
            return Math.abs(this.translateXUnits) < 0.0001F
                    && Math.abs(this.translateYUnits) < 0.0001F
                    && Math.abs(this.translateZUnits) < 0.0001F
                    && Math.abs(this.highFallLiftUnits) < 0.0001F
                    && Math.abs(this.armRaiseGate) < 0.0001F
                    && Math.abs(this.landingPunch) < 0.0001F
                    && Math.abs(this.walkPitchDeg) < 0.0001F
                    && Math.abs(this.pitchDeg) < 0.0001F
                    && Math.abs(this.rollDeg) < 0.0001F
                    && Math.abs(this.scaleX - 1.0F) < 0.0001F
                    && Math.abs(this.scaleY - 1.0F) < 0.0001F
                    && Math.abs(this.scaleZ - 1.0F) < 0.0001F
                    && Math.abs(this.impactWave) < 0.0001F;
        }
    }
}
