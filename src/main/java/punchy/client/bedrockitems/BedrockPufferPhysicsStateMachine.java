/*
 * Runs a small spring-and-pose simulation per arm for held items that resolve to a Bedrock item
 * definition: tick advances it once per client tick, and getPose samples it per frame. For each
 * arm, tick picks that arm's held stack, checks through a cache whether a definition exists, and
 * then either steps the arm's ArmState from player velocity, ground contact, fall distance and
 * camera rotation, or eases it back to rest. Every step first copies all animated values into prev
 * fields, so sample can combine the previous and current tick using partialTicks. The result is
 * packed into a FeedbackPose of offsets, pitch, roll, scale, fin lift and impact amount.
 */
package punchy.client.bedrockitems;

import java.util.EnumMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import punchy.util.ItemStackCompat;

final class BedrockPufferPhysicsStateMachine {
	private static final float BASE_DT = 0.05f;
	/**
	 * Multiplier and exponent that make one game tick count as 2.16 simulation steps, e.g.
	 * rate(0.48) = 1 - 0.52^2.16 ≈ 0.76.
	 */
	private static final float TICK_TIME_SCALE = 2.16f;

	/**
	 * Downward speed pushes the spring, gravity pulls it back in proportion to its displacement,
	 * and damping is raised to TICK_TIME_SCALE, so about 0.82^2.16 ≈ 0.65 of springSpeed survives
	 * each tick.
	 */
	private static final float SPRING_INPUT = 0.32f;
	private static final float SPRING_GRAVITY = 0.055f;
	private static final float SPRING_DAMPING = 0.82f;

	/**
	 * States are created lazily inside tick, so getPose returns null for an arm until tick has run
	 * at least once.
	 */
	private final EnumMap<HumanoidArm, ArmState> states = new EnumMap<>(HumanoidArm.class);

	void tick(Minecraft client) {
		// With no client or player, states are still created and decayed so that poses ease out
		// rather than freeze.
		if (client == null || client.f_91074_ == null) {
			for (HumanoidArm arm : HumanoidArm.values()) {
				states.computeIfAbsent(arm, key -> new ArmState()).tickDisabled();
			}
			return;
		}

		for (HumanoidArm arm : HumanoidArm.values()) {
			ArmState state = states.computeIfAbsent(arm, key -> new ArmState());
			ItemStack stack = resolveStack(client, arm);
			boolean enabled = state.resolveEnabled(client, stack);
			state.tick(client, enabled);
		}
	}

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

	/**
	 * When arm equals the side reported by m_5737_, m_21205_ supplies the stack, otherwise
	 * m_21206_; a player whose m_5737_ is LEFT gets the mapping mirrored.
	 */
	private static ItemStack resolveStack(Minecraft client, HumanoidArm arm) {
		if (client == null || client.f_91074_ == null || arm == null) {
			return ItemStack.f_41583_;
		}

		boolean mainRight;
		mainRight = client.f_91074_.m_5737_() == HumanoidArm.RIGHT;
		if (arm == HumanoidArm.RIGHT) {
			return mainRight ? client.f_91074_.m_21205_() : client.f_91074_.m_21206_();
		}
		return mainRight ? client.f_91074_.m_21206_() : client.f_91074_.m_21205_();
	}

	/**
	 * Holds current animated values, their prev copies for blending, camera tracking and the
	 * cached enabled result for one arm.
	 */
	private static final class ArmState {
		private float weight;
		private float spring;
		private float springSpeed;
		private float wobbleTime;
		private float landingPunch;
		private float finLift;
		private float walkWeight;
		private float walkPhase;
		private float camLat;
		private float camLatSpeed;
		private float camVert;
		private float camVertSpeed;
		private float highFallTiltGate;
		private float highFallPitchDrive;
		private float prevYaw;
		private float prevPitch;
		private boolean cameraPrimed;

		private float prevWeight;
		private float prevSpring;
		private float prevWobbleTime;
		private float prevLandingPunch;
		private float prevLandingPitchVisual;
		private float prevFinLift;
		private float prevWalkWeight;
		private float prevWalkPhase;
		private float prevCamLat;
		private float prevCamVert;
		private float prevHighFallTiltGate;
		private float prevHighFallPitchDrive;
		/**
		 * Largest spring-derived tilt seen while airborne; sample uses it to widen the pitch
		 * limit.
		 */
		private float jumpTiltCap;
		private float prevJumpTiltCap;
		private boolean prevHighFallMode;

		private boolean prevOnGround;
		/**
		 * Counts consecutive airborne, non-flying ticks, capped at 200 so it cannot overflow.
		 */
		private int airTicks;
		private float landingPitchVisual;

		private ItemStack lastResolvedStack = ItemStack.f_41583_;
		private boolean lastResolvedEnabled;

		boolean resolveEnabled(Minecraft client, ItemStack stack) {
			if (stack == null) {
				stack = ItemStack.f_41583_;
			}

			// Reuse the cached result while the held stack is unchanged
			if (!lastResolvedStack.m_41619_() && ItemStackCompat.isSameItemSameComponents(lastResolvedStack, stack)) {
				return lastResolvedEnabled;
			}

			BedrockItemDefinition def = BedrockItemSystem.get().resolveDefinition(stack);
			// Enabled means only that a definition exists for the stack.
			lastResolvedEnabled = def != null;
			lastResolvedStack = stack.m_41777_();
			return lastResolvedEnabled;
		}

		void tick(Minecraft client, boolean enabled) {
			// The snapshot must come before the disabled early return so that sample still blends
			// across a disabled tick.
			prevWeight = weight;
			prevSpring = spring;
			prevWobbleTime = wobbleTime;
			prevLandingPunch = landingPunch;
			prevLandingPitchVisual = landingPitchVisual;
			prevFinLift = finLift;
			prevWalkWeight = walkWeight;
			prevWalkPhase = walkPhase;
			prevCamLat = camLat;
			prevCamVert = camVert;
			prevHighFallTiltGate = highFallTiltGate;
			prevHighFallPitchDrive = highFallPitchDrive;
			prevJumpTiltCap = jumpTiltCap;

			if (!enabled || client == null || client.f_91074_ == null) {
				tickDisabled();
				return;
			}

			LocalPlayer player = client.f_91074_;
			float vy = (float) player.m_20184_().f_82480_;
			float vx = (float) player.m_20184_().f_82479_;
			float vz = (float) player.m_20184_().f_82481_;
			float yaw = player.m_146908_();
			float pitchLook = player.m_146909_();
			boolean onGround = player.m_20096_();
			float fallDistance = player.f_19789_;
			boolean creativeFlight = player.m_150110_().f_35935_;

			// Downward speed above 0.08 per tick, or a fall distance above 1.25, counts as a real
			// fall only while airborne and creativeFlight is false.
			boolean descending = (-vy) > 0.08f;
			boolean airbornePhysics = !onGround && !creativeFlight;
			boolean meaningfulFall = airbornePhysics && (descending || fallDistance > 1.25f);

			weight = Mth.m_14179_(rate(0.48f), weight, 1.0f);

			// Example: vy = -0.5 adds 0.5 * 0.32 * 2.16 = 0.3456 to springSpeed before the
			// pull-back and damping are applied.
			springSpeed += (-vy) * SPRING_INPUT * TICK_TIME_SCALE;
			springSpeed -= SPRING_GRAVITY * spring * TICK_TIME_SCALE;
			springSpeed *= (float) Math.pow(SPRING_DAMPING, TICK_TIME_SCALE);
			spring += springSpeed * TICK_TIME_SCALE;
			spring = Mth.m_14036_(spring, -2.2f, 2.8f);

			boolean justLanded = false;
			// On touchdown the spring is halved and driven down while landingPunch jumps to 1;
			// that punch is not decayed on this tick.
			if (!prevOnGround && onGround) {
				landingPunch = 1.0f;
				spring *= 0.50f;
				springSpeed *= 0.45f;
				springSpeed -= 0.55f;
				spring -= 0.28f;
				justLanded = true;
				airTicks = 0;
			} else {
				airTicks = (!onGround && !creativeFlight) ? Math.min(airTicks + 1, 200) : 0;
			}

			if (!justLanded) {
				landingPunch = Mth.m_14179_(rate(0.22f), landingPunch, 0.0f);
			}

			float landingRise = rate(0.07f);
			float landingFall = rate(0.11f);
			// Uses rate(0.07) while the punch is above the visual value and rate(0.11) otherwise,
			// so the visual pitch climbs more slowly than it settles.
			landingPitchVisual = Mth.m_14179_(landingPunch > landingPitchVisual ? landingRise : landingFall, landingPitchVisual, landingPunch);

			float highFallTarget = meaningfulFall ? 1.0f : 0.0f;
			highFallTiltGate = moveTowards(highFallTiltGate, highFallTarget, 0.10f);

			boolean highFallMode = meaningfulFall;
			if (highFallMode) {
				// Example: vy = -0.5 gives (0.5 - 0.05) / 0.45 = 1.0, and a fall distance of 8.5
				// gives (8.5 - 5) / 7 = 0.5; the target is the larger of the two.
				float velNorm = Mth.m_14036_(((-vy) - 0.05f) / 0.45f, 0.0f, 1.0f);
				float distNorm = Mth.m_14036_((fallDistance - 5.0f) / 7.0f, 0.0f, 1.0f);
				float targetDrive = Math.max(velNorm, distNorm);

				// On the first high-fall tick the drive is seeded from the current spring, e.g.
				// spring 1.2 gives 0.5, so the tilt does not restart from zero.
				if (!prevHighFallMode) {
					float springSeed = Mth.m_14036_(Math.max(0.0f, spring) / 2.4f, 0.0f, 1.0f);
					highFallPitchDrive = Math.max(highFallPitchDrive, springSeed);
				}

				// The drive rises by 1/32 per tick and falls by 1/120 while falling, and returns
				// at 1/15 once the fall ends.
				float step = targetDrive >= highFallPitchDrive ? (1.0f / 32.0f) : (1.0f / 120.0f);
				highFallPitchDrive = moveTowards(highFallPitchDrive, targetDrive, step);
			} else {
				highFallPitchDrive = moveTowards(highFallPitchDrive, 0.0f, 1.0f / 15.0f);
			}

			if (airbornePhysics) {
				// The factor 11.5 matches the spring pitch factor in sample, so the cap follows
				// the largest pitch that the spring produced during the jump.
				float jumpRef = Math.abs(spring * 11.5f);
				jumpTiltCap = Math.max(jumpTiltCap, jumpRef);
			} else if (!justLanded) {
				jumpTiltCap = Mth.m_14179_(rate(0.30f), jumpTiltCap, 0.0f);
			}

			// Fins only open after at least two airborne ticks of a real fall, and they close
			// slightly faster than they open.
			float finTarget = (meaningfulFall && airTicks >= 2) ? 1.0f : 0.0f;
			float finStep = finTarget > finLift ? (1.0f / 18.0f) : (1.0f / 16.0f);
			finLift = moveTowards(finLift, finTarget, finStep);

			float horizontalSpeed = Mth.m_14116_(vx * vx + vz * vz);
			// Example: a horizontal speed of 0.07 gives (0.07 - 0.02) / 0.1 = 0.5.
			float walkTarget = onGround && horizontalSpeed > 0.020f
					? Mth.m_14036_((horizontalSpeed - 0.020f) / 0.100f, 0.0f, 1.0f)
					: 0.0f;
			walkWeight = Mth.m_14179_(rate(onGround ? 0.24f : 0.36f), walkWeight, walkTarget);
			// The phase always advances: 0.1296 per tick when still and 0.4536 when walkWeight is
			// 1.
			walkPhase += 0.108f * (1.2f + walkWeight * 3.0f);

			// After a disabled period, priming sets the deltas of the first enabled tick to zero
			// instead of a jump from stale angles.
			if (!cameraPrimed) {
				prevYaw = yaw;
				prevPitch = pitchLook;
				cameraPrimed = true;
			}

			float yawDelta = Mth.m_14177_(yaw - prevYaw);
			float pitchDelta = pitchLook - prevPitch;
			prevYaw = yaw;
			prevPitch = pitchLook;

			// Ignore tiny camera jitter below the dead zone
			float yawInput = Math.abs(yawDelta) > 0.90f ? yawDelta : 0.0f;
			float pitchInput = Math.abs(pitchDelta) > 0.90f ? pitchDelta : 0.0f;

			float sensitivity = 0.019f;
			float cameraSpring = 0.14f;
			// Example: a 10-degree yaw turn gives a target of -0.19; turns under 0.9 degrees give
			// 0.
			float camLatTarget = Mth.m_14036_((-yawInput) * sensitivity, -1.10f, 1.10f);
			float camVertTarget = Mth.m_14036_((-pitchInput) * sensitivity, -1.00f, 1.00f);

			// Second spring, pulled toward the look target and back toward zero, then damped by
			// 0.84^2.16 per tick and clamped to the same ranges as the targets.
			camLatSpeed += camLatTarget * cameraSpring * TICK_TIME_SCALE;
			camVertSpeed += camVertTarget * cameraSpring * TICK_TIME_SCALE;
			camLatSpeed -= 0.07f * camLat * TICK_TIME_SCALE;
			camVertSpeed -= 0.07f * camVert * TICK_TIME_SCALE;
			camLatSpeed *= (float) Math.pow(0.84f, TICK_TIME_SCALE);
			camVertSpeed *= (float) Math.pow(0.84f, TICK_TIME_SCALE);
			camLat += camLatSpeed * TICK_TIME_SCALE;
			camVert += camVertSpeed * TICK_TIME_SCALE;
			camLat = Mth.m_14036_(camLat, -1.10f, 1.10f);
			camVert = Mth.m_14036_(camVert, -1.00f, 1.00f);

			wobbleTime += 0.108f * (1.1f + Math.abs(spring) * 0.7f);
			prevOnGround = onGround;
			prevHighFallMode = highFallMode;
		}

		/**
		 * Eases every value toward rest and clears flags; because prevOnGround becomes false, the
		 * first enabled tick spent on the ground takes the landing branch.
		 */
		void tickDisabled() {
			prevWeight = weight;
			prevSpring = spring;
			prevWobbleTime = wobbleTime;
			prevLandingPunch = landingPunch;
			prevLandingPitchVisual = landingPitchVisual;
			prevFinLift = finLift;
			prevWalkWeight = walkWeight;
			prevWalkPhase = walkPhase;
			prevCamLat = camLat;
			prevCamVert = camVert;
			prevHighFallTiltGate = highFallTiltGate;
			prevHighFallPitchDrive = highFallPitchDrive;
			prevJumpTiltCap = jumpTiltCap;

			weight = Mth.m_14179_(rate(0.28f), weight, 0.0f);
			springSpeed = Mth.m_14179_(rate(0.28f), springSpeed, 0.0f);
			spring = Mth.m_14179_(rate(0.28f), spring, 0.0f);
			landingPunch = Mth.m_14179_(rate(0.24f), landingPunch, 0.0f);
			landingPitchVisual = Mth.m_14179_(rate(0.12f), landingPitchVisual, landingPunch);
			finLift = Mth.m_14179_(rate(0.40f), finLift, 0.0f);
			walkWeight = Mth.m_14179_(rate(0.36f), walkWeight, 0.0f);
			walkPhase += 0.108f;
			camLatSpeed = Mth.m_14179_(rate(0.35f), camLatSpeed, 0.0f);
			camVertSpeed = Mth.m_14179_(rate(0.35f), camVertSpeed, 0.0f);
			camLat = Mth.m_14179_(rate(0.35f), camLat, 0.0f);
			camVert = Mth.m_14179_(rate(0.35f), camVert, 0.0f);
			highFallTiltGate = moveTowards(highFallTiltGate, 0.0f, 1.0f / 15.0f);
			highFallPitchDrive = moveTowards(highFallPitchDrive, 0.0f, 1.0f / 15.0f);
			jumpTiltCap = Mth.m_14179_(rate(0.32f), jumpTiltCap, 0.0f);
			wobbleTime += 0.108f;

			airTicks = 0;
			prevOnGround = false;
			cameraPrimed = false;
			prevHighFallMode = false;
		}

		/**
		 * partialTicks is clamped to 0..1, and the weight-like values are clamped so that
		 * overshoot cannot exaggerate the pose.
		 */
		FeedbackPose sample(HumanoidArm arm, float partialTicks) {
			float t = Mth.m_14036_(partialTicks, 0.0f, 1.0f);
			float w = Mth.m_14036_(Mth.m_14179_(t, prevWeight, weight), 0.0f, 1.0f);
			float s = Mth.m_14179_(t, prevSpring, spring);
			float wt = Mth.m_14179_(t, prevWobbleTime, wobbleTime);
			float punch = Mth.m_14036_(Mth.m_14179_(t, prevLandingPunch, landingPunch), 0.0f, 1.0f);
			float landingPitch = smoothStep01(Mth.m_14036_(Mth.m_14179_(t, prevLandingPitchVisual, landingPitchVisual), 0.0f, 1.0f));
			float fin = Mth.m_14036_(Mth.m_14179_(t, prevFinLift, finLift), 0.0f, 1.0f);
			fin = smootherStep01(fin);
			float walkW = Mth.m_14036_(Mth.m_14179_(t, prevWalkWeight, walkWeight), 0.0f, 1.0f);
			float walkT = Mth.m_14179_(t, prevWalkPhase, walkPhase);
			float camLatNow = Mth.m_14179_(t, prevCamLat, camLat);
			float camVertNow = Mth.m_14179_(t, prevCamVert, camVert);

			float wave = (float) Math.sin(wt * 8.2f) * 0.012f * w;
			float walkBob = (float) Math.sin(walkT) * 0.50f * walkW;
			float walkRoll = (float) Math.sin(walkT + 0.75f) * 3.0f * walkW;
			float camLatNorm = Mth.m_14036_(camLatNow / 1.10f, -1.0f, 1.0f);
			float camLatEased = easeInOutSigned(camLatNorm) * 1.10f;
			float camVertNorm = Mth.m_14036_(camVertNow, -1.0f, 1.0f);
			float camVertEased = easeInOutSigned(camVertNorm);

			// Mirrors the lateral offset so that both arms lean the same way on screen.
			float armSign = arm == HumanoidArm.LEFT ? -1.0f : 1.0f;
			float translateX = (camLatEased * 0.24f * w) * armSign;
			float translateY = (s * 0.62f - punch * 0.92f) * w + walkBob - (camVertEased * 0.20f * w);
			float translateZ = s * 0.26f * w;

			float highFallTiltNow = Mth.m_14036_(Mth.m_14179_(t, prevHighFallTiltGate, highFallTiltGate), 0.0f, 1.0f);
			float highFallPitchDriveNow = Mth.m_14036_(Mth.m_14179_(t, prevHighFallPitchDrive, highFallPitchDrive), 0.0f, 1.0f);
			float jumpCapNow = Math.max(0.0f, Mth.m_14179_(t, prevJumpTiltCap, jumpTiltCap));
			// Fall tilt is boosted by up to 22% as the high-fall gate opens.
			float highFallMul = Mth.m_14179_(highFallTiltNow, 1.0f, 1.22f);

			float fallPitchSource = Math.max(0.0f, s);
			float fallPitchTerm = (fallPitchSource * 11.5f + highFallPitchDriveNow * 5.0f) * highFallMul * w;
			// A full landing pitch cancels the fall pitch entirely, so the landing dip replaces
			// it.
			fallPitchTerm *= (1.0f - landingPitch);
			float rawPitch = fallPitchTerm
					- landingPitch * 30.0f * w
					- camVertEased * 8.0f * w;
			// Example: with no landing and jumpCapNow 0 the pitch limit is 8 degrees; a full
			// landing raises it to 23; a larger jump cap can widen it further.
			float pitchCap = Math.max(2.0f, Math.max(8.0f + landingPitch * 15.0f, jumpCapNow));
			float pitch = Mth.m_14036_(rawPitch, -pitchCap, pitchCap);
			float roll = (float) Math.sin(wt * 1.6f) * 1.8f * w + walkRoll + camLatEased * 5.0f * w;

			// Scale is always 1; impactWave is the absolute spring times the weight.
			return new FeedbackPose(translateX, translateY, translateZ, pitch, roll, 1.0f, 1.0f, 1.0f, fin, Math.abs(s) * w);
		}

		// Per-tick blend factor scaled by the tick time scale
		private static float rate(float base) {
			// Clamping base below 1 keeps the result short of a full snap to the target.
			float b = Mth.m_14036_(base, 0.0f, 0.999f);
			return 1.0f - (float) Math.pow(1.0f - b, TICK_TIME_SCALE);
		}

		/**
		 * Example: 0.25 eases to 0.5 - 0.5 * cos(π/4) ≈ 0.146, while 0.5 stays 0.5; the sign is
		 * kept.
		 */
		private static float easeInOutSigned(float x) {
			float a = Mth.m_14036_(Math.abs(x), 0.0f, 1.0f);
			float eased = 0.5f - 0.5f * (float) Math.cos(Math.PI * a);
			return Math.signum(x) * eased;
		}

		/**
		 * Steps by |step| without overshooting, e.g. 0.95 toward 1 with step 0.1 gives 1.
		 */
		private static float moveTowards(float current, float target, float step) {
			float s = Math.abs(step);
			if (current < target) {
				return Math.min(current + s, target);
			}
			return Math.max(current - s, target);
		}

		/**
		 * Cubic ease over 0..1 that keeps both ends fixed and flattens the slope there.
		 */
		private static float smoothStep01(float t) {
			float x = Mth.m_14036_(t, 0.0f, 1.0f);
			return x * x * (3.0f - 2.0f * x);
		}

		/**
		 * Quintic ease whose first and second slopes are zero at both ends, used for the fin
		 * motion.
		 */
		private static float smootherStep01(float t) {
			float x = Mth.m_14036_(t, 0.0f, 1.0f);
			return x * x * x * (x * (x * 6.0f - 15.0f) + 10.0f);
		}
	}

	/**
	 * Units are as named: offsets in units, pitch and roll in degrees, and finLift and impactWave
	 * as weights.
	 */
	static record FeedbackPose(float translateXUnits, float translateYUnits, float translateZUnits, float pitchDeg, float rollDeg, float scaleX, float scaleY, float scaleZ, float finLift, float impactWave) {
		/**
		 * Identity means every field is within 0.0001 of rest, with the scale fields compared to
		 * 1.
		 */
		boolean isIdentity() {
			return Math.abs(translateXUnits) < 0.0001f
					&& Math.abs(translateYUnits) < 0.0001f
					&& Math.abs(translateZUnits) < 0.0001f
					&& Math.abs(pitchDeg) < 0.0001f
					&& Math.abs(rollDeg) < 0.0001f
					&& Math.abs(scaleX - 1.0f) < 0.0001f
					&& Math.abs(scaleY - 1.0f) < 0.0001f
					&& Math.abs(scaleZ - 1.0f) < 0.0001f
					&& Math.abs(finLift) < 0.0001f
					&& Math.abs(impactWave) < 0.0001f;
		}
	}
}
