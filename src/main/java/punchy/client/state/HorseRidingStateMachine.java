/*
 * Builds first-person arm and camera poses while the entity returned by client.f_91074_.m_20202_()
 * is an AbstractHorse, using the authored idle, loop and mount clips. tick() runs once per game
 * tick: it resolves the clips, advances the phase, motion-weight, mount and per-arm base-weight
 * timers, and first copies each into its previous* twin. The render-side methods (applyToMatrix,
 * applyMountCameraToPart and the timeline queries) mix previous and current values by
 * partialTicks, so they only read state that tick() wrote. The arm pose blends idle toward loop by
 * motion weight, lets the mount clip take over just after mounting, and then fades toward identity
 * for any arm owned by a foreground clip flagged absolute_riding_pose. deactivate() resets
 * everything when the player is not riding a horse or when neither the idle nor the loop clip
 * resolves.
 */
package punchy.client.state;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.access.TransformablePart;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;

public final class HorseRidingStateMachine {
	/**
	 * Squared threshold compared with the horse velocity value; its square root is 0.02.
	 */
	private static final double MOVING_SPEED_SQUARED = 0.0004D;
	/**
	 * Each tick advances every timer by 0.05 s, so the render time of a tick spans exactly one
	 * step.
	 */
	private static final float TICK_SECONDS = 1.0F / 20.0F;
	private static final float MOTION_BLEND_IN_SECONDS = 0.16F;
	private static final float MOTION_BLEND_OUT_SECONDS = 0.22F;
	private static final String EFFECT_ABSOLUTE_RIDING_POSE = "absolute_riding_pose";
	private static final float ABSOLUTE_ACTION_BASE_BLEND_SECONDS = 0.12F;
	private static final String IDLE_CLIP_NAME = "newhorse_riding_idle";
	private static final String LOOP_CLIP_NAME = "newhorse_riding_loop";
	private static final String MOUNT_CLIP_NAME = "newhorse_riding_mount";

	private static final float MOUNT_BLEND_IN_SECONDS = 0.14F;
	private static final float MOUNT_BLEND_OUT_SECONDS = 0.18F;

	/**
	 * The previous* fields hold each value as it was at the start of the current tick, giving
	 * render frames a pair to mix by partialTicks.
	 */
	private boolean active;
	private float motionWeight;
	private float previousMotionWeight;
	private float phaseSeconds;
	private float previousPhaseSeconds;

	// Smoothly hand arm influence to/from authored swing clips flagged absolute_riding_pose.
	private float leftRidingBaseWeight = 1F;
	private float previousLeftRidingBaseWeight = 1F;
	private float rightRidingBaseWeight = 1F;
	private float previousRightRidingBaseWeight = 1F;

	private float mountSeconds;
	private float previousMountSeconds;
	private boolean mountTransitionActive;
	/**
	 * The three bucket fields start at Integer.MIN_VALUE so the first real bucket (0 or more)
	 * never matches them.
	 */
	private int lastMountArmTraceBucket = Integer.MIN_VALUE;

	private int lastMountCameraTraceBucket = Integer.MIN_VALUE;
	private int lastMountCameraPipelineTraceBucket = Integer.MIN_VALUE;
	private String lastTraceSignature;

	private AnimationClip idleClip;
	private AnimationClip loopClip;
	private AnimationClip mountClip;
	private final PoseHandler poseHandler = new PoseHandler();

	public void tick(Minecraft client) {
		this.previousMotionWeight = this.motionWeight;
		this.previousPhaseSeconds = this.phaseSeconds;
		this.previousLeftRidingBaseWeight = this.leftRidingBaseWeight;
		this.previousRightRidingBaseWeight = this.rightRidingBaseWeight;
		this.previousMountSeconds = this.mountSeconds;
		// Previous values are copied before any early return, so even a deactivating tick leaves
		// render interpolation consistent with the reset values.
		if (client == null
				|| client.f_91074_ == null
				|| !(client.f_91074_.m_20202_() instanceof AbstractHorse horse)) {
			this.deactivate();
			return;
		}

		this.idleClip = PunchyAnimationManager.resolveCustomClip(IDLE_CLIP_NAME);
		this.loopClip = PunchyAnimationManager.resolveCustomClip(LOOP_CLIP_NAME);
		this.mountClip = PunchyAnimationManager.resolveCustomClip(MOUNT_CLIP_NAME);
		// The mount clip alone cannot keep the machine active; riding needs at least one of idle
		// or loop.
		if (this.idleClip == null && this.loopClip == null) {
			this.deactivate();
			return;
		}

		// True on the first riding tick after a deactivate, which is the only point where a mount
		// transition can start.
		boolean justMounted = !this.active;
		MotionState motion = this.sampleMotion(client, horse);

		this.active = true;

		if (justMounted && this.mountClip != null) {
			this.mountSeconds = 0.0F;
			this.previousMountSeconds = 0.0F;
			this.mountTransitionActive = true;
		}

		// If the mount clip stops resolving mid-transition, the transition is dropped and the arm
		// falls straight back to the riding blend.
		if (this.mountTransitionActive) {
			if (this.mountClip == null) {
				this.mountTransitionActive = false;
			} else {
				this.mountSeconds += TICK_SECONDS;
				// Testing the start-of-tick value means frames between previous and current still
				// cover the full blend-out. Example with length 1.0: the flag drops on the tick
				// whose previous value first exceeds 1.18.
				if (this.previousMountSeconds > this.mountClip.getLength() + MOUNT_BLEND_OUT_SECONDS) {
					this.mountTransitionActive = false;
				}
			}
		}

		float target = motion.moving() ? 1F : 0F;
		// Moving in is faster than settling out. alpha = 1 - exp(-0.05 / duration), so blend-in
		// gives about 0.268 per tick and blend-out about 0.203. The 0.001 floor keeps the division
		// finite.
		float duration = target > this.motionWeight ? MOTION_BLEND_IN_SECONDS : MOTION_BLEND_OUT_SECONDS;
		float alpha = 1F - (float) Math.exp(-TICK_SECONDS / Math.max(0.001F, duration));
		this.motionWeight = Mth.m_14179_(alpha, this.motionWeight, target);
		// Phase grows without bound; each sampler maps it into clip time on its own.
		this.phaseSeconds += TICK_SECONDS;

		this.updateAbsoluteActionBaseWeights();

		HumanoidArm foreground = this.foregroundArm();
		this.trace(horse, motion, foreground);
	}

	private void deactivate() {
		if (this.active) {
		}
		this.active = false;
		this.motionWeight = 0F;
		this.previousMotionWeight = 0F;
		this.phaseSeconds = 0F;
		this.previousPhaseSeconds = 0F;
		this.leftRidingBaseWeight = 1F;
		this.previousLeftRidingBaseWeight = 1F;
		this.rightRidingBaseWeight = 1F;
		this.previousRightRidingBaseWeight = 1F;
		this.mountSeconds = 0F;
		this.previousMountSeconds = 0F;
		this.mountTransitionActive = false;
		this.lastMountArmTraceBucket = Integer.MIN_VALUE;
		this.lastMountCameraTraceBucket = Integer.MIN_VALUE;
		this.lastMountCameraPipelineTraceBucket = Integer.MIN_VALUE;
		this.idleClip = null;
		this.loopClip = null;
		this.mountClip = null;
		this.lastTraceSignature = null;
	}

	/**
	 * Movement counts if either the horse's velocity exceeds the threshold or any of the four key
	 * bindings on client.f_91066_ reports m_90857_(). Input alone can therefore start the loop
	 * blend before the horse actually moves.
	 */
	private MotionState sampleMotion(Minecraft client, AbstractHorse horse) {
		Vec3 velocity = horse.m_20184_();
		double speedSq = velocity == null ? 0D : velocity.m_165925_();
		boolean byVelocity = speedSq > MOVING_SPEED_SQUARED;
		boolean byInput = client.f_91066_ != null
				&& (client.f_91066_.f_92085_.m_90857_()
				|| client.f_91066_.f_92087_.m_90857_()
				|| client.f_91066_.f_92086_.m_90857_()
				|| client.f_91066_.f_92088_.m_90857_());
		boolean moving = byVelocity || byInput;
		return new MotionState(moving, byVelocity, byInput, speedSq);
	}

	public boolean isActive() {
		return this.active;
	}

	/**
	 * The pose is right-multiplied onto the caller's matrix. The sandwich translate(pivot+offset)
	 * … translate(-pivot) makes rotation and scale act about the pivot, while the position offset
	 * is added on top. Rotations apply in Z, Y, X order, and a null pivot means the origin.
	 */
	public void applyToMatrix(Matrix4f matrix, float partialTicks, HumanoidArm arm, Vector3f armPivot) {
		if (!this.active || matrix == null || arm == null) {
			return;
		}
		ArmPose pose = this.sampleArm(arm, partialTicks);
		Vector3f pivot = armPivot != null ? armPivot : new Vector3f();
		matrix.mul(new Matrix4f()
				.translate(pivot.x + pose.position().x, pivot.y + pose.position().y, pivot.z + pose.position().z)
				.rotateZ(radians(pose.rotation().z))
				.rotateY(radians(pose.rotation().y))
				.rotateX(radians(pose.rotation().x))
				.scale(pose.scale())
				.translate(-pivot.x, -pivot.y, -pivot.z));
	}

	/**
	 * Idle and loop are sampled at the same phase, and a clip without the bone contributes
	 * identity (zero position and rotation, unit scale). The smoothStepped motion weight picks the
	 * mix, the mount override is layered on, and the result is pulled toward identity by the arm's
	 * base weight, where 0 hands the arm entirely to the foreground clip.
	 */
	private ArmPose sampleArm(HumanoidArm arm, float partialTicks) {
		float phase = Mth.m_14179_(partialTicks, this.previousPhaseSeconds, this.phaseSeconds);
		float weight = smoothStep(Mth.m_14179_(partialTicks, this.previousMotionWeight, this.motionWeight));
		String boneName = arm == HumanoidArm.LEFT ? "left_arm" : "right_arm";

		PoseHandler.ExternalPose idle = this.sampleAuthoredPose(this.idleClip, boneName, phase);
		PoseHandler.ExternalPose loop = this.sampleAuthoredPose(this.loopClip, boneName, phase);
		Vector3f idlePosition = idle != null ? idle.position() : new Vector3f();
		Vector3f idleRotation = idle != null ? idle.rotationDegrees() : new Vector3f();
		Vector3f idleScale = idle != null ? idle.scale() : new Vector3f(1F, 1F, 1F);
		Vector3f loopPosition = loop != null ? loop.position() : new Vector3f();
		Vector3f loopRotation = loop != null ? loop.rotationDegrees() : new Vector3f();
		Vector3f loopScale = loop != null ? loop.scale() : new Vector3f(1F, 1F, 1F);

		ArmPose riding = new ArmPose(
				new Vector3f(idlePosition).lerp(loopPosition, weight),
				lerpRotation(idleRotation, loopRotation, weight),
				new Vector3f(idleScale).lerp(loopScale, weight)
		);
		ArmPose mountedPose = this.sampleMountArm(boneName, riding, partialTicks);
		return blendArmPose(ArmPose.identity(), mountedPose, this.ridingBaseWeight(arm, partialTicks));
	}

	private void updateAbsoluteActionBaseWeights() {

		// The per-tick factor is 1 - exp(-0.05 / 0.12) ≈ 0.341, so the base weight settles within
		// a few ticks of the foreground clip starting or ending.
		float alpha = 1F - (float) Math.exp(-TICK_SECONDS / ABSOLUTE_ACTION_BASE_BLEND_SECONDS);
		this.leftRidingBaseWeight = Mth.m_14179_(alpha, this.leftRidingBaseWeight,
				this.desiredRidingBaseWeight(HumanoidArm.LEFT));
		this.rightRidingBaseWeight = Mth.m_14179_(alpha, this.rightRidingBaseWeight,
				this.desiredRidingBaseWeight(HumanoidArm.RIGHT));
	}

	private float ridingBaseWeight(HumanoidArm arm, float partialTicks) {
		if (arm == HumanoidArm.LEFT) {
			return Mth.m_14179_(partialTicks, this.previousLeftRidingBaseWeight, this.leftRidingBaseWeight);
		}
		return Mth.m_14179_(partialTicks, this.previousRightRidingBaseWeight, this.rightRidingBaseWeight);
	}

	/**
	 * Returns 1 (full riding pose) unless the current foreground clip is an absolute riding clip,
	 * has a track for this arm, and is not bound to the other arm. In that case it returns 0, or
	 * the blend-out progress while the foreground clip fades, so the riding pose comes back as
	 * that clip leaves.
	 */
	private float desiredRidingBaseWeight(HumanoidArm arm) {
		PoseHandler manager = PunchyAnimationManager.POSE_HANDLER;
		AnimationClip clip = manager.getCurrentClip();
		if (!isAbsoluteRidingClip(clip) || !clipTargetsArm(clip, arm)) {
			return 1F;
		}
		HumanoidArm activeArm = manager.getActiveArm();
		if (activeArm != null && activeArm != arm) {
			return 1F;
		}
		return manager.isBlendOutActive() ? manager.getBlendOutProgress(1F) : 0F;
	}

	private static boolean isAbsoluteRidingClip(AnimationClip clip) {
		if (clip == null) {
			return false;
		}
		// Clip names containing "shield" in any case are treated as if they carried the
		// absolute_riding_pose effect.
		return clip.hasEffectAny(EFFECT_ABSOLUTE_RIDING_POSE)
				|| (clip.getName() != null && clip.getName().toLowerCase(Locale.ROOT).contains("shield"));
	}

	/**
	 * There are three stages on the mount clock: identity into the mount pose over 0.14 s, the
	 * mount pose held until the clip length, and then the mount pose into the riding pose over
	 * 0.18 s. The sample time is capped at the length, so the last frame is held during blend-out.
	 * Example: time 0.07 gives 0.07/0.14 = 0.5, and smoothStep(0.5) = 0.5. If the clip is shorter
	 * than 0.14 s, the blend-in branch wins.
	 */
	private ArmPose sampleMountArm(String boneName, ArmPose riding, float partialTicks) {
		if (!this.mountTransitionActive || this.mountClip == null) {
			return riding;
		}

		float time = Mth.m_14179_(partialTicks, this.previousMountSeconds, this.mountSeconds);
		float length = Math.max(0F, this.mountClip.getLength());
		float sampleTime = Math.min(time, length);
		PoseHandler.ExternalPose sampled = this.sampleMountPose(boneName, sampleTime);
		// If the mount clip has no track for this arm, the riding pose stands in, so every stage
		// resolves to riding.
		ArmPose mount = sampled == null ? riding : armPose(sampled);
		this.traceMountSample("arm", boneName, time, length, sampled, mount, riding);

		ArmPose identity = ArmPose.identity();
		if (time < MOUNT_BLEND_IN_SECONDS) {
			return blendArmPose(identity, mount, smoothStep(time / MOUNT_BLEND_IN_SECONDS));
		}
		if (time <= length) {
			return mount;
		}
		return blendArmPose(mount, riding, smoothStep((time - length) / MOUNT_BLEND_OUT_SECONDS));
	}

	/**
	 * Uses the same mount clock and curve as the arms, except that after the clip it fades the
	 * offset toward zero instead of toward a riding pose. Only parts implementing
	 * TransformablePart receive the result, and nothing happens outside a mount transition.
	 */
	public void applyMountCameraToPart(ModelPart cameraPart, float partialTicks) {
		if (cameraPart == null) {
			return;
		}
		if (!this.mountTransitionActive || this.mountClip == null) {
			return;
		}

		float time = Mth.m_14179_(partialTicks, this.previousMountSeconds, this.mountSeconds);
		float length = Math.max(0F, this.mountClip.getLength());
		PoseHandler.ExternalPose sampled = this.sampleMountPose("camera", Math.min(time, length));
		if (sampled == null) {
			this.traceMountSample("camera-missing", "camera", time, length, null, null, null);
			return;
		}
		this.traceMountSample("camera", "camera", time, length, sampled, null, null);

		float weight = time < MOUNT_BLEND_IN_SECONDS
				? smoothStep(time / MOUNT_BLEND_IN_SECONDS)
				: time <= length
					? 1F
					: 1F - smoothStep((time - length) / MOUNT_BLEND_OUT_SECONDS);

		// For legacy samples, the part's own translation, rotation and scale fields form a base
		// matrix, and the authored matrix, scaled back from identity by weight, is multiplied on
		// after it.
		if (sampled.isLegacy()) {
			Matrix4f base = new Matrix4f()
					.translate(cameraPart.f_104200_, cameraPart.f_104201_, cameraPart.f_104202_)
					.rotateZ(cameraPart.f_104205_)
					.rotateY(cameraPart.f_104204_)
					.rotateX(cameraPart.f_104203_)
					.scale(cameraPart.f_233553_, cameraPart.f_233554_, cameraPart.f_233555_);
			ModelPart modelPart = cameraPart;
			if (modelPart instanceof TransformablePart transformable) {
				transformable.punchy$setExplicitTransform(base.mul(blendLegacyMatrixFromIdentity(sampled.legacyTransform(), weight)));
				transformable.punchy$clearDirectPoseBase();
			}
			return;
		}

		// For non-legacy samples, position and degree rotation are scaled by weight and added to
		// the part's fields, and scale moves from 1 toward the sampled scale.
		Vector3f position = new Vector3f(sampled.position()).mul(weight);
		Vector3f rotation = new Vector3f(sampled.rotationDegrees()).mul(weight);
		Vector3f scale = new Vector3f(1F, 1F, 1F).lerp(sampled.scale(), weight);
		ModelPart modelPart = cameraPart;
		if (modelPart instanceof TransformablePart transformable) {
			transformable.punchy$setExplicitTransform(new Matrix4f()
					.translate(cameraPart.f_104200_ + position.x, cameraPart.f_104201_ + position.y, cameraPart.f_104202_ + position.z)
					.rotateZ(cameraPart.f_104205_ + radians(rotation.z))
					.rotateY(cameraPart.f_104204_ + radians(rotation.y))
					.rotateX(cameraPart.f_104203_ + radians(rotation.x))
					.scale(cameraPart.f_233553_ * scale.x, cameraPart.f_233554_ * scale.y, cameraPart.f_233555_ * scale.z));
			transformable.punchy$clearDirectPoseBase();
		}
	}

	public boolean isMountTransitionActive() {
		return this.mountTransitionActive && this.mountClip != null;
	}

	public float getMountRenderTime(float partialTicks) {
		return Mth.m_14179_(partialTicks, this.previousMountSeconds, this.mountSeconds);
	}

	/**
	 * Buckets are 0.05 s wide (time × 20). This returns true at most once per bucket, and only
	 * from bucket 18 (time 0.9 s) onward. Example: 0.92 s gives bucket 18, which is true the first
	 * time and false for later frames in the same bucket.
	 */
	public boolean shouldTraceMountCameraPipeline(float partialTicks) {
		if (!this.isMountTransitionActive()) {
			return false;
		}
		float time = this.getMountRenderTime(partialTicks);
		int bucket = (int) Math.floor(time * 20.0F);
		if (bucket == this.lastMountCameraPipelineTraceBucket || bucket < 18) {
			return false;
		}
		this.lastMountCameraPipelineTraceBucket = bucket;
		return true;
	}

	private PoseHandler.ExternalPose sampleAuthoredPose(AnimationClip clip, String boneName, float phase) {
		// Clips with no positive length yield null, which sampleArm treats as an identity pose.
		if (clip == null || clip.getLength() <= 0F) {
			return null;
		}
		float time = authoredClipTime(clip, phase);
		return this.poseHandler.sampleClipPose(clip, boneName, time);
	}

	private PoseHandler.ExternalPose sampleMountPose(String boneName, float time) {
		return this.mountClip == null ? null : this.poseHandler.sampleClipPoseClamped(this.mountClip, boneName, time);
	}

	/**
	 * Returns null when both arms are claimed, when nothing is playing or blending out, or when
	 * the clip is "interact". Otherwise it returns the handler's active arm, falling back to the
	 * manager's source arm.
	 */
	private HumanoidArm foregroundArm() {
		if (this.foregroundOwnsBothArms()) {
			return null;
		}

		if (!PunchyAnimationManager.POSE_HANDLER.isPlaying() && !PunchyAnimationManager.POSE_HANDLER.isBlendOutActive()) {
			return null;
		}
		AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		if (clip == null || "interact".equals(clip.getName())) {
			return null;
		}
		HumanoidArm arm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
		return arm != null ? arm : PunchyAnimationManager.getSourceArm();
	}

	private boolean foregroundOwnsBothArms() {
		AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
		// Unlike foregroundArm, this requires the clip to be playing; a blend-out alone does not
		// claim both arms.
		if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
			return false;
		}
		String name = clip.getName();
		if (name != null
				&& (name.equals("hand_in")
				|| name.equals("hand_out")
				|| name.startsWith("hand_in_")
				|| name.startsWith("hand_out_"))) {
			return true;
		}
		return PunchyAnimationManager.isDualHandedActive();
	}

	private static boolean clipTargetsArm(AnimationClip clip, HumanoidArm arm) {
		if (clip == null || arm == null) {
			return false;
		}
		// Track names are compared with underscores removed and in lower case, so "Left_Arm" and
		// "upper_left_arm_x" both match "leftarm".
		String token = arm == HumanoidArm.LEFT ? "leftarm" : "rightarm";
		return clip.getTracks().keySet().stream()
				.filter(name -> name != null)
				.map(name -> name.replace("_", "").toLowerCase(Locale.ROOT))
				.anyMatch(name -> name.contains(token));
	}

	public boolean isTimelineEffectActive(String effect, float partialTicks) {
		// Uses the current motion weight rather than an interpolated one, so the choice between
		// loop and idle only flips on tick boundaries.
		AnimationClip clip = this.motionWeight > 0.5F && this.loopClip != null ? this.loopClip : this.idleClip;
		if (clip == null || effect == null || !clip.hasEffectAny(effect)) {
			return false;
		}
		float phase = Mth.m_14179_(partialTicks, this.previousPhaseSeconds, this.phaseSeconds);
		float time = authoredClipTime(clip, phase);
		float length = clip.getLength();
		// Java's % keeps the sign of the dividend, so negative times are shifted up. Example:
		// phase 2.5 at speed 1 with length 2 gives 0.5, and -0.5 gives 1.5.
		if (length > 0F) {
			time %= length;
			if (time < 0F) {
				time += length;
			}
		}
		return clip.isEffectActive(effect, time);
	}

	public boolean isDualHandedActive(float partialTicks) {
		return this.isTimelineEffectActive("dual_handed", partialTicks)
				|| this.isTimelineEffectActive("dual_handed_if_has_off_item", partialTicks);
	}

	private static float authoredClipTime(AnimationClip clip, float phase) {
		if (clip == null) {
			return phase;
		}
		return phase * authoredSpeed(clip, phase);
	}

	/**
	 * The clip is scanned for anim_speed_<number> effects up to the wrapped phase, and the last
	 * one parsed in iteration order wins. A comma is accepted as the decimal mark
	 * ("anim_speed_1,5" gives 1.5). Unparsable or non-finite values are skipped, and the result is
	 * passed to Mth.m_14036_ with 0.5 and 5.5. NaN marks "none found", which falls back to the
	 * manager's clip speed multiplier.
	 */
	private static float authoredSpeed(AnimationClip clip, float phase) {
		if (clip == null) {
			return 1F;
		}

		float localPhase = phase;
		if (clip.getLength() > 0F) {
			localPhase %= clip.getLength();
			if (localPhase < 0F) {
				localPhase += clip.getLength();
			}
		}

		float resolvedSpeed = Float.NaN;
		for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffectsUpTo(localPhase)) {
			for (String effect : entry.getValue()) {
				if (effect == null) {
					continue;
				}
				String token = effect.trim().toLowerCase(Locale.ROOT);
				if (!token.startsWith("anim_speed_")) {
					continue;
				}
				try {
					float parsed = Float.parseFloat(token.substring("anim_speed_".length()).replace(',', '.'));
					if (Float.isFinite(parsed)) {
						resolvedSpeed = Mth.m_14036_(parsed, 0.5F, 5.5F);
					}
				} catch (NumberFormatException ignored) {
				}
			}
		}

		return Float.isNaN(resolvedSpeed) ? PunchyAnimationManager.clipSpeedMultiplier(clip) : resolvedSpeed;
	}

	/**
	 * The cubic t*t*(3-2t) has zero slope at 0 and 1; it maps 0.25 to 0.15625 and 0.5 to 0.5.
	 */
	private static float smoothStep(float value) {
		float t = Mth.m_14036_(value, 0F, 1F);
		return t * t * (3F - 2F * t);
	}

	private static float radians(float degrees) {
		return (float) Math.toRadians(degrees);
	}

	private void traceMountSample(String phase, String boneName, float time, float length,
			PoseHandler.ExternalPose sampled, ArmPose mount, ArmPose riding) {
		if (!"left_arm".equals(boneName) && !"camera".equals(boneName)) {
			return;
		}
		// Buckets are 0.1 s wide, for example time 0.37 gives bucket 3. The arm and the camera
		// keep separate last-bucket fields, and bones other than left_arm and camera are ignored.
		int bucket = (int) Math.floor(time * 10.0F);
		boolean camera = "camera".equals(boneName);
		int previousBucket = camera ? this.lastMountCameraTraceBucket : this.lastMountArmTraceBucket;
		if (bucket == previousBucket) {
			return;
		}
		if (camera) {
			this.lastMountCameraTraceBucket = bucket;
		} else {
			this.lastMountArmTraceBucket = bucket;
		}
	}

	/**
	 * Formats three decimals, for example (1, 0.5, 0) becomes "[1.000, 0.500, 0.000]".
	 */
	private static String vector(Vector3f vector) {
		return vector == null ? "null" : String.format(Locale.ROOT, "[%.3f, %.3f, %.3f]",
				vector.x, vector.y, vector.z);
	}

	/**
	 * Legacy matrices are split into translation, ZYX Euler angles taken from the normalized 3x3
	 * and converted to degrees, and scale, matching the degree convention of ArmPose.
	 */
	private static ArmPose armPose(PoseHandler.ExternalPose pose) {
		if (pose.isLegacy()) {
			Matrix4f transform = pose.legacyTransform();
			Vector3f position = transform.getTranslation(new Vector3f());
			Vector3f radians = transform.normalize3x3(new Matrix4f())
					.getEulerAnglesZYX(new Vector3f());
			return new ArmPose(position, radians.mul((float) (180D / Math.PI)), transform.getScale(new Vector3f()));
		}
		return new ArmPose(pose.position(), pose.rotationDegrees(), pose.scale());
	}

	/**
	 * Translation scales by t, rotation slerps from the identity quaternion, and scale moves from
	 * 1 toward the source scale, rebuilt as translate·rotate·scale. A null source gives identity.
	 */
	private static Matrix4f blendLegacyMatrixFromIdentity(Matrix4f source, float progress) {
		if (source == null) {
			return new Matrix4f();
		}
		float t = Mth.m_14036_(progress, 0F, 1F);
		Vector3f position = source.getTranslation(new Vector3f()).mul(t);
		Quaternionf rotation = new Quaternionf().slerp(
				source.getUnnormalizedRotation(new Quaternionf()).normalize(),
				t);
		Vector3f scale = new Vector3f(1F, 1F, 1F).lerp(source.getScale(new Vector3f()), t);
		return new Matrix4f().translate(position).rotate(rotation).scale(scale);
	}

	private static ArmPose blendArmPose(ArmPose from, ArmPose to, float progress) {
		float t = Mth.m_14036_(progress, 0F, 1F);
		return new ArmPose(
				new Vector3f(from.position()).lerp(to.position(), t),
				lerpRotation(from.rotation(), to.rotation(), t),
				new Vector3f(from.scale()).lerp(to.scale(), t));
	}

	private static Vector3f lerpRotation(Vector3f from, Vector3f to, float progress) {
		return new Vector3f(
				lerpDegrees(from.x, to.x, progress),
				lerpDegrees(from.y, to.y, progress),
				lerpDegrees(from.z, to.z, progress));
	}

	/**
	 * Takes the short way around the circle. Example: from 350 to 10 gives (-340) % 360 = -340,
	 * wrapped to 20, so progress 0.5 yields 360 rather than 180.
	 */
	private static float lerpDegrees(float from, float to, float progress) {
		float delta = (to - from) % 360F;
		if (delta > 180F) {
			delta -= 360F;
		} else if (delta < -180F) {
			delta += 360F;
		}
		return from + delta * Mth.m_14036_(progress, 0F, 1F);
	}

	/**
	 * The signature joins motion, foreground arm, both-arm ownership, mount flag, both speeds,
	 * dual-handed state and arm-tuning state; an unchanged signature returns early.
	 */
	private void trace(AbstractHorse horse, MotionState motion, HumanoidArm foregroundArm) {

		float phase = this.phaseSeconds;
		float idleSpeed = authoredSpeed(this.idleClip, phase);
		float loopSpeed = authoredSpeed(this.loopClip, phase);
		boolean ridingDual = this.isDualHandedActive(1F);
		boolean ridingTuningDisabled = this.isTimelineEffectActive("disable_arm_tuning", 1F);
		String signature = motion.moving() + "|" + foregroundArm + "|" + this.foregroundOwnsBothArms() + "|mount="
				+ this.mountTransitionActive + "|" + idleSpeed + "|" + loopSpeed + "|" + ridingDual + "|"
				+ ridingTuningDisabled;
		if (signature.equals(this.lastTraceSignature)) {
			return;
		}
		this.lastTraceSignature = signature;

	}

	private record MotionState(boolean moving, boolean byVelocity, boolean byInput, double speedSq) {
	}

	/**
	 * Rotation is held in degrees and only converted to radians when applied to a matrix.
	 */
	private record ArmPose(Vector3f position, Vector3f rotation, Vector3f scale) {
		private static ArmPose identity() {
			return new ArmPose(new Vector3f(), new Vector3f(), new Vector3f(1F, 1F, 1F));
		}
	}
}
