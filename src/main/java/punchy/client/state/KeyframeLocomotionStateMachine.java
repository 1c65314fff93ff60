/*
 * Turns authored idle, walk, sprint, jump, fall and land clips into an extra transform for each
 * player arm. tick runs once per game tick. It re-resolves the clips and decides whether the
 * player is grounded and moving. It then eases the directional and sprint weights toward their
 * targets, and pushes jump, fall or land layers onto a stack that crossfades between air states.
 * applyToMatrix and getProceduralWeight read that state at render time, interpolating each
 * previous/current pair by partialTick, so they only reflect what the latest tick wrote. When the
 * config disables the moves, no clip has length, or the locomotion checks fail, all state is reset
 * and applyToMatrix does nothing.
 */
package punchy.client.state;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyConfig;

/**
 * Plays authored locomotion clips as arm keyframes.
 */
public final class KeyframeLocomotionStateMachine {
	/**
	 * Clip names passed to PunchyAnimationManager.resolveCustomClip on every tick. WALK_CLIP and
	 * SPRINT_CLIP are only used as fallbacks when the forward-specific clip has no length. There
	 * is no backward sprint clip, so backward input while sprinting adds no sprint keyframe
	 * coverage.
	 */
	public static final String IDLE_CLIP = "punchy_moves_idle";
	public static final String WALK_CLIP = "punchy_moves_walk";
	public static final String WALK_FORWARD_CLIP = "punchy_moves_walk_forward";
	public static final String WALK_BACKWARD_CLIP = "punchy_moves_walk_backward";
	public static final String WALK_LEFT_CLIP = "punchy_moves_walk_left";
	public static final String WALK_RIGHT_CLIP = "punchy_moves_walk_right";
	public static final String SPRINT_CLIP = "punchy_moves_sprint";
	public static final String SPRINT_FORWARD_CLIP = "punchy_moves_sprint_forward";
	public static final String SPRINT_LEFT_CLIP = "punchy_moves_sprint_left";
	public static final String SPRINT_RIGHT_CLIP = "punchy_moves_sprint_right";
	public static final String JUMP_CLIP = "punchy_moves_jump";
	public static final String FALL_CLIP = "punchy_moves_fall";
	public static final String LAND_CLIP = "punchy_moves_land";

	/**
	 * Every tick advances clip phase, layer ages and weights by this fixed step, so timing follows
	 * ticks rather than frames.
	 */
	private static final float TICK_SECONDS = 0.05F;
	/**
	 * Squared horizontal speed above which the player counts as moving, i.e. more than 0.02 per
	 * tick; input values above 0.01 also count.
	 */
	private static final double MOVING_SPEED_SQUARED = 0.0004D;
	/**
	 * FALL only starts after dropping more than three blocks below the highest point reached since
	 * leaving the ground.
	 */
	private static final double FALL_ACTIVATION_DISTANCE_BLOCKS = 3.0D;
	/**
	 * A touchdown after fewer airborne ticks does not set landed by itself, so a one-tick hop only
	 * triggers LAND if JUMP or FALL was already showing.
	 */
	private static final int MIN_AIR_TICKS_FOR_LANDING = 2;
	private static final double JUMP_LAUNCH_VERTICAL_VELOCITY = 0.08D;
	/**
	 * Time constants fed to smoothingAlpha or used as AirLayer ramp durations; for example, a 0.18
	 * s ramp raises a layer weight by 0.05/0.18 ≈ 0.278 per tick and reaches 1 on the fourth tick.
	 */
	private static final float BASE_BLEND_SECONDS = 0.20F;
	private static final float DIRECTION_BLEND_SECONDS = 0.18F;
	private static final float JUMP_TRANSITION_SECONDS = 0.18F;
	private static final float FALL_TRANSITION_SECONDS = 0.24F;
	/**
	 * While airborne within this many seconds of a LAND layer starting, LAND is kept, so a brief
	 * loss of ground contact right after landing does not restart JUMP.
	 */
	private static final float LAND_REENTRY_GUARD_SECONDS = 0.12F;
	private static final float LAND_TRANSITION_SECONDS = 0.05F;
	/**
	 * Used when LAND comes straight from NONE, a slower ramp than the one-tick 0.05 s crossfade
	 * from JUMP or FALL.
	 */
	private static final float GROUND_TO_LAND_TRANSITION_SECONDS = 0.18F;
	/**
	 * Fraction of the land clip's length after which the ground pose starts fading back in.
	 */
	private static final float LAND_GROUND_REVEAL_START = 0.55F;

	/**
	 * One PoseHandler is shared by all clip sampling in this class.
	 */
	private final PoseHandler sampler = new PoseHandler();
	/**
	 * Ordered stack of air-state crossfades: the last entry is the current state, earlier entries
	 * are states it is fading from, and an empty list means NONE.
	 */
	private final List<AirLayer> airLayers = new ArrayList<>();

	private AnimationClip idleClip;
	private AnimationClip walkClip;
	private AnimationClip walkForwardClip;
	private AnimationClip walkBackwardClip;
	private AnimationClip walkLeftClip;
	private AnimationClip walkRightClip;
	private AnimationClip sprintClip;
	private AnimationClip sprintForwardClip;
	private AnimationClip sprintLeftClip;
	private AnimationClip sprintRightClip;
	private AnimationClip jumpClip;
	private AnimationClip fallClip;
	private AnimationClip landClip;

	/**
	 * Set by initialize on the first usable tick and cleared by deactivate; while false the
	 * render-side methods apply nothing.
	 */
	private boolean active;
	private boolean previousGrounded;
	private int airborneTicks;
	private double airbornePeakY;
	/**
	 * Set on the takeoff tick when velocity component f_82480_ exceeds
	 * JUMP_LAUNCH_VERTICAL_VELOCITY, and cleared on every grounded tick; it keeps JUMP chosen for
	 * the whole airtime.
	 */
	private boolean airborneStartedWithJump;
	/**
	 * Shared loop clock for the idle, walk and sprint clips; each clip wraps it by its own length,
	 * so directional clips stay in step.
	 */
	private float phaseSeconds;
	private float previousPhaseSeconds;
	/**
	 * Each weight has a previous copy captured at the start of the tick. Render methods pass
	 * partialTick with both copies to m_14179_, so values between ticks come from the last two
	 * tick results.
	 */
	private float groundMotionWeight;
	private float previousGroundMotionWeight;
	/**
	 * How much of the ground keyframe pose shows: 0 during JUMP and FALL, 1 with no air state, and
	 * following the land reveal curve during LAND.
	 */
	private float groundVisualWeight = 1.0F;
	private float previousGroundVisualWeight = 1.0F;
	private float sprintWeight;
	private float previousSprintWeight;
	private float walkForwardWeight;
	private float previousWalkForwardWeight;
	private float walkBackwardWeight;
	private float previousWalkBackwardWeight;
	private float walkLeftWeight;
	private float previousWalkLeftWeight;
	private float walkRightWeight;
	private float previousWalkRightWeight;
	private float sprintForwardWeight;
	private float previousSprintForwardWeight;
	private float sprintLeftWeight;
	private float previousSprintLeftWeight;
	private float sprintRightWeight;
	private float previousSprintRightWeight;
	/**
	 * Last clip-availability summary; the air continuity check reruns only when this summary
	 * changes.
	 */
	private String loggedClipAvailability = "";

	/**
	 * Order matters here. Ground blends and the phase advance come first. Next come the takeoff
	 * and landing flags, which rely on previousGrounded and airborneTicks from the prior tick,
	 * followed by the air state, the layers and ground visibility. Only at the end are
	 * previousGrounded and airborneTicks written for the next tick.
	 */
	public void tick(final Minecraft client) {
		// Clips are re-resolved every tick, so adding or removing a clip takes effect without a
		// restart; any failed condition resets all state.
		if (PunchyConfig.disableNewKeyframeMoves() || !this.loadAvailableClips() || !canUseLocomotion(client)) {
			this.deactivate();
			return;
		}

		final LocalPlayer player = client.f_91074_;
		final boolean grounded = player.m_20096_();
		final Vec3 velocity = player.m_20184_();
		// A null velocity counts as standing still.
		final double horizontalSpeedSquared = velocity == null ? 0.0D : velocity.m_165925_();
		// Measured speed or input alone sets moving, so pushing into a wall still plays walk.
		final boolean moving = horizontalSpeedSquared > MOVING_SPEED_SQUARED || Math.abs(player.f_20902_) > 0.01F || Math.abs(player.f_20900_) > 0.01F;

		// The first active tick snaps every blend weight to its target instead of easing up from
		// zero.
		if (!this.active) {
			this.initialize(player, grounded, moving);
		} else {
			this.updateGroundBlend(player, moving);
		}

		this.previousPhaseSeconds = this.phaseSeconds;
		// Example: at 0.1 per tick with sprintWeight 0, phaseSpeed gives about 1.01, so the phase
		// gains about 0.0505 s this tick.
		this.phaseSeconds += TICK_SECONDS * this.phaseSpeed(horizontalSpeedSquared);

		// previousGrounded still holds the prior tick's value at this point.
		final boolean leftGround = this.previousGrounded && !grounded;
		final boolean landed = !this.previousGrounded && grounded && this.airborneTicks >= MIN_AIR_TICKS_FOR_LANDING;
		if (leftGround) {
			this.airborneStartedWithJump = velocity != null && velocity.f_82480_ > JUMP_LAUNCH_VERTICAL_VELOCITY;
		}
		this.updateAirbornePeak(player, grounded, leftGround);
		// Compares the m_20186_ value against the peak just updated; for example, a peak of 70.0
		// and a current 66.5 is a 3.5 drop, which is past the 3-block threshold.
		final boolean fall = !grounded && this.airbornePeakY - player.m_20186_() > FALL_ACTIVATION_DISTANCE_BLOCKS;

		// The air state is resolved before the layers tick, so a newly pushed layer ages on this
		// same tick, and the ground visual weight reads the stack after pruning.
		final AirState desiredAirState = this.resolveAirState(grounded, landed, fall);
		this.transitionAirState(desiredAirState);
		this.tickAirLayers();
		this.updateGroundVisualWeight();

		this.previousGrounded = grounded;
		// Counts consecutive airborne ticks; the next tick's landed check reads this count.
		this.airborneTicks = grounded ? 0 : this.airborneTicks + 1;
		if (grounded) {
			this.airborneStartedWithJump = false;
		}
	}

	public boolean isActive() {
		return this.active;
	}

	/**
	 * The ground pose fades in from identity by clip coverage, ground visual weight and the body
	 * weight from MovementStateMachine. The air delta fades in by body weight alone and is added
	 * on top: positions and angles are summed, scales multiplied. An identity result leaves the
	 * matrix untouched.
	 */
	public void applyToMatrix(final Matrix4f matrix, final float partialTick, final HumanoidArm arm, final Vector3f armPivot) {
		if (!this.active || matrix == null || arm == null) {
			return;
		}

		// Only these two bone names are sampled, so clips must use them.
		final String boneName = arm == HumanoidArm.LEFT ? "left_arm" : "right_arm";
		final float bodyWeight = MovementStateMachine.get().getMovementInfluence(partialTick, arm);
		final ArmPose ground = sampleGroundPose(boneName, partialTick);
		final float groundWeight = this.groundKeyframeWeight(partialTick) * bodyWeight;
		final ArmPose grounded = blend(ArmPose.identity(), ground, groundWeight);
		final ArmPose air = sampleAirDelta(boneName, partialTick);
		final ArmPose withAir = applyAdditive(grounded, blend(ArmPose.identity(), air, bodyWeight));
		if (withAir.isIdentity()) {
			return;
		}

		// A null pivot makes the arm rotate and scale about the origin.
		final Vector3f pivot = armPivot == null ? new Vector3f() : armPivot;
		// With JOML's post-multiplication, a point is shifted into pivot-relative space, scaled,
		// rotated about X, then Y, then Z, and shifted back plus the pose offset, so rotation
		// happens around the arm pivot.
		matrix.mul(new Matrix4f()
				.translate(pivot.x + withAir.position.x, pivot.y + withAir.position.y, pivot.z + withAir.position.z)
				.rotateZ(radians(withAir.rotationDegrees.z))
				.rotateY(radians(withAir.rotationDegrees.y))
				.rotateX(radians(withAir.rotationDegrees.x))
				.scale(withAir.scale)
				.translate(-pivot.x, -pivot.y, -pivot.z));
	}

	/**
	 * Returns 1 while inactive. Otherwise it returns the part of the ground blend not backed by
	 * clips, scaled by the ground visual weight. For example, coverage 0.6 with visual weight 1
	 * gives 0.4, and during JUMP or FALL the visual weight of 0 gives 0.
	 */
	public float getProceduralWeight(final float partialTick) {
		return this.active ? (1.0F - this.groundKeyframeCoverage(partialTick)) * this.interpolatedGroundVisualWeight(partialTick) : 1.0F;
	}

	/**
	 * A player who is already airborne starts with airborneTicks at 1 and the peak at the current
	 * m_20186_ value, and the air stack starts empty.
	 */
	private void initialize(final LocalPlayer player, final boolean grounded, final boolean moving) {
		this.active = true;
		this.previousGrounded = grounded;
		this.airborneTicks = grounded ? 0 : 1;
		this.airbornePeakY = player.m_20186_();
		this.airborneStartedWithJump = false;
		this.previousPhaseSeconds = 0.0F;
		this.phaseSeconds = 0.0F;
		this.setGroundBlendImmediately(player, moving);
		this.airLayers.clear();
		this.previousGroundVisualWeight = 1.0F;
		this.groundVisualWeight = 1.0F;
	}

	/**
	 * Current and previous copies get the same target, so the first frame has nothing to
	 * interpolate across.
	 */
	private void setGroundBlendImmediately(final LocalPlayer player, final boolean moving) {
		final DirectionWeights directions = directionTargets(player);
		this.walkForwardWeight = this.previousWalkForwardWeight = directions.forward();
		this.walkBackwardWeight = this.previousWalkBackwardWeight = directions.backward();
		this.walkLeftWeight = this.previousWalkLeftWeight = directions.left();
		this.walkRightWeight = this.previousWalkRightWeight = directions.right();
		// Sprint only counts while moving, so the sprint flag while standing still gives zero
		// sprint weight.
		final float sprint = player.m_20142_() && moving ? 1.0F : 0.0F;
		this.sprintForwardWeight = this.previousSprintForwardWeight = directions.forward() * sprint;
		this.sprintLeftWeight = this.previousSprintLeftWeight = directions.left() * sprint;
		this.sprintRightWeight = this.previousSprintRightWeight = directions.right() * sprint;
		this.groundMotionWeight = moving ? 1.0F : 0.0F;
		this.previousGroundMotionWeight = this.groundMotionWeight;
		this.sprintWeight = sprint;
		this.previousSprintWeight = sprint;
	}

	/**
	 * Every weight is saved as its previous copy before easing, so render interpolation spans
	 * exactly this tick's change. Direction weights use the 0.18 s constant (alpha ≈ 0.2425 per
	 * tick); motion and sprint weights use the 0.20 s constant (alpha ≈ 0.2212).
	 */
	private void updateGroundBlend(final LocalPlayer player, final boolean moving) {
		this.previousGroundMotionWeight = this.groundMotionWeight;
		this.previousSprintWeight = this.sprintWeight;
		this.previousWalkForwardWeight = this.walkForwardWeight;
		this.previousWalkBackwardWeight = this.walkBackwardWeight;
		this.previousWalkLeftWeight = this.walkLeftWeight;
		this.previousWalkRightWeight = this.walkRightWeight;
		this.previousSprintForwardWeight = this.sprintForwardWeight;
		this.previousSprintLeftWeight = this.sprintLeftWeight;
		this.previousSprintRightWeight = this.sprintRightWeight;

		final DirectionWeights directions = directionTargets(player);
		final float directionAlpha = smoothingAlpha(DIRECTION_BLEND_SECONDS);
		this.walkForwardWeight = Mth.m_14179_(directionAlpha, this.walkForwardWeight, directions.forward());
		this.walkBackwardWeight = Mth.m_14179_(directionAlpha, this.walkBackwardWeight, directions.backward());
		this.walkLeftWeight = Mth.m_14179_(directionAlpha, this.walkLeftWeight, directions.left());
		this.walkRightWeight = Mth.m_14179_(directionAlpha, this.walkRightWeight, directions.right());

		final float sprintTarget = player.m_20142_() && moving ? 1.0F : 0.0F;
		this.sprintForwardWeight = Mth.m_14179_(directionAlpha, this.sprintForwardWeight, directions.forward() * sprintTarget);
		this.sprintLeftWeight = Mth.m_14179_(directionAlpha, this.sprintLeftWeight, directions.left() * sprintTarget);
		this.sprintRightWeight = Mth.m_14179_(directionAlpha, this.sprintRightWeight, directions.right() * sprintTarget);

		final float baseAlpha = smoothingAlpha(BASE_BLEND_SECONDS);
		this.groundMotionWeight = Mth.m_14179_(baseAlpha, this.groundMotionWeight, moving ? 1.0F : 0.0F);
		this.sprintWeight = Mth.m_14179_(baseAlpha, this.sprintWeight, sprintTarget);
	}

	/**
	 * Only one slot is ever set. Strafe input f_20900_ wins over f_20902_: positive fills left,
	 * negative fills right. With no strafe, a negative f_20902_ fills backward. Example: f_20902_
	 * 1 with f_20900_ −0.5 gives right 0.5 and forward 0. Input near zero gives all zeros.
	 */
	private static DirectionWeights directionTargets(final LocalPlayer player) {
		final float forward = Mth.m_14036_(player.f_20902_, -1.0F, 1.0F);
		final float strafe = Mth.m_14036_(player.f_20900_, -1.0F, 1.0F);
		if (strafe > 0.01F) {
			return new DirectionWeights(0.0F, 0.0F, Math.max(0.0F, strafe), 0.0F);
		}
		if (strafe < -0.01F) {
			return new DirectionWeights(0.0F, 0.0F, 0.0F, Math.max(0.0F, -strafe));
		}
		if (forward < -0.01F) {
			return new DirectionWeights(0.0F, Math.max(0.0F, -forward), 0.0F, 0.0F);
		}
		return new DirectionWeights(Math.max(0.0F, forward), 0.0F, 0.0F, 0.0F);
	}

	/**
	 * On the ground, a real landing or a lingering JUMP or FALL becomes LAND, and LAND holds until
	 * the layer's age reaches the land clip length, or ends at once when that clip is null. In the
	 * air, a long drop always wins as FALL and a fresh LAND is kept through the re-entry guard.
	 * Otherwise a jump takeoff keeps or starts JUMP and any other state carries on, so walking off
	 * a ledge stays NONE until the drop passes three blocks.
	 */
	private AirState resolveAirState(final boolean grounded, final boolean landed, final boolean fall) {
		final AirState current = this.currentAirState();
		if (grounded) {
			if (landed || current == AirState.JUMP || current == AirState.FALL) {
				return AirState.LAND;
			}
			if (current == AirState.LAND && !this.topAirLayer().isFinished(this.landClip)) {
				return AirState.LAND;
			}
			return AirState.NONE;
		}

		if (fall) {
			return AirState.FALL;
		}
		if (current == AirState.LAND && this.topAirLayer().ageSeconds < LAND_REENTRY_GUARD_SECONDS) {
			return AirState.LAND;
		}
		return current == AirState.JUMP || this.airborneStartedWithJump ? AirState.JUMP : current;
	}

	/**
	 * A layer is pushed only on a change of state; a NONE target gets a zero ramp, so it is at
	 * full weight immediately.
	 */
	private void transitionAirState(final AirState target) {
		final AirState current = this.currentAirState();
		if (current == target) {
			return;
		}
		final float duration = airTransitionDuration(current, target);
		this.airLayers.add(new AirLayer(current, target, duration));
	}

	/**
	 * Ages every layer, including one pushed this tick. Once the top layer has had full weight on
	 * two consecutive ticks, the layers under it cannot show and are dropped. A top NONE layer is
	 * created at full weight, so it is cleared along with everything beneath it on the tick it is
	 * pushed.
	 */
	private void tickAirLayers() {
		for (final AirLayer layer : this.airLayers) {
			layer.tick();
		}
		if (this.airLayers.isEmpty()) {
			return;
		}
		final AirLayer top = this.topAirLayer();
		if (top.isFullyActive()) {
			while (this.airLayers.size() > 1) {
				this.airLayers.remove(0);
			}
		}
		if (top.state == AirState.NONE && top.isFullyActive()) {
			this.airLayers.clear();
		}
	}

	/**
	 * Reads the stack after pruning, so a just-cleared stack yields NONE and 1. For LAND entered
	 * straight from NONE, the layer weight, 1 and the reveal value go through m_14179_; LAND after
	 * JUMP or FALL uses the reveal value directly.
	 */
	private void updateGroundVisualWeight() {
		this.previousGroundVisualWeight = this.groundVisualWeight;
		final AirLayer activeLayer = this.topAirLayer();
		this.groundVisualWeight = switch (activeLayer.state) {
			case JUMP, FALL -> 0.0F;
			case LAND -> activeLayer.revealGroundDuringEntry
					? Mth.m_14179_(activeLayer.weight, 1.0F, landingGroundReveal(activeLayer.ageSeconds))
					: landingGroundReveal(activeLayer.ageSeconds);
			case NONE -> 1.0F;
		};
	}

	/**
	 * The ground starts returning once progress passes 0.55 of the land clip. Example: a 1.0 s
	 * clip at age 0.775 gives progress 0.775, normalized (0.775 − 0.55) / 0.45 = 0.5, and
	 * smoothStep maps that to 0.5. Without a land clip the ground shows fully.
	 */
	private float landingGroundReveal(final float landingAgeSeconds) {
		if (!hasLength(this.landClip)) {
			return 1.0F;
		}
		final float progress = landingAgeSeconds / this.landClip.getLength();
		return smoothStep((progress - LAND_GROUND_REVEAL_START) / (1.0F - LAND_GROUND_REVEAL_START));
	}

	/**
	 * An empty stack reports the shared AirLayer.NONE, whose state is NONE, so callers never get
	 * null.
	 */
	private AirLayer topAirLayer() {
		return this.airLayers.isEmpty() ? AirLayer.NONE : this.airLayers.get(this.airLayers.size() - 1);
	}

	private AirState currentAirState() {
		return this.topAirLayer().state;
	}

	/**
	 * LAND from NONE ramps over 0.18 s and LAND from JUMP or FALL over 0.05 s (one tick); NONE
	 * targets get 0.
	 */
	private static float airTransitionDuration(final AirState from, final AirState to) {
		if (to == AirState.JUMP) {
			return JUMP_TRANSITION_SECONDS;
		}
		if (to == AirState.FALL) {
			return FALL_TRANSITION_SECONDS;
		}
		if (to == AirState.LAND) {
			return from == AirState.NONE ? GROUND_TO_LAND_TRANSITION_SECONDS : LAND_TRANSITION_SECONDS;
		}
		return 0.0F;
	}

	/**
	 * The peak resets to the current m_20186_ value on every grounded tick and on the takeoff
	 * tick, then tracks the maximum while airborne.
	 */
	private void updateAirbornePeak(final LocalPlayer player, final boolean grounded, final boolean leftGround) {
		this.airbornePeakY = grounded ? player.m_20186_() : leftGround ? player.m_20186_() : Math.max(this.airbornePeakY, player.m_20186_());
	}

	/**
	 * Blends walk toward sprint by the sprint weight, then idle toward that result by the motion
	 * weight, all at the interpolated shared phase. Missing clips sample as identity, which is why
	 * coverage is tracked separately.
	 */
	private ArmPose sampleGroundPose(final String boneName, final float partialTick) {
		final float phase = Mth.m_14179_(partialTick, this.previousPhaseSeconds, this.phaseSeconds);
		final ArmPose idle = this.sampleLoopPose(this.idleClip, boneName, phase);
		final ArmPose walk = this.sampleDirectionalPose(false, boneName, phase, partialTick);
		final ArmPose sprint = this.sampleDirectionalPose(true, boneName, phase, partialTick);
		final float moving = Mth.m_14179_(partialTick, this.previousGroundMotionWeight, this.groundMotionWeight);
		final float sprintBlend = Mth.m_14179_(partialTick, this.previousSprintWeight, this.sprintWeight);
		final ArmPose movement = blend(walk, sprint, sprintBlend);
		return blend(idle, movement, moving);
	}

	private float groundKeyframeWeight(final float partialTick) {
		return this.groundKeyframeCoverage(partialTick) * this.interpolatedGroundVisualWeight(partialTick);
	}

	/**
	 * Estimates how much of the ground blend comes from real clips. Idle counts as 1 or 0; walk
	 * and sprint count the clip-backed share of their direction weights. These are combined
	 * through m_14179_ with the sprint and motion weights, and the result is kept within 0 and 1.
	 */
	private float groundKeyframeCoverage(final float partialTick) {
		final float moving = Mth.m_14179_(partialTick, this.previousGroundMotionWeight, this.groundMotionWeight);
		final float sprintBlend = Mth.m_14179_(partialTick, this.previousSprintWeight, this.sprintWeight);
		final float idleCoverage = hasLength(this.idleClip) ? 1.0F : 0.0F;
		final float walkCoverage = this.directionalCoverage(false, partialTick);
		final float sprintCoverage = this.directionalCoverage(true, partialTick);
		final float motionCoverage = Mth.m_14179_(sprintBlend, walkCoverage, sprintCoverage);
		return Mth.m_14036_(Mth.m_14179_(moving, idleCoverage, motionCoverage), 0.0F, 1.0F);
	}

	private float interpolatedGroundVisualWeight(final float partialTick) {
		return Mth.m_14179_(partialTick, this.previousGroundVisualWeight, this.groundVisualWeight);
	}

	/**
	 * Returns the share of direction weight whose clip exists. Example: walk forward 0.6 and left
	 * 0.4 with no left clip gives 0.6 / 1.0 = 0.6. A total at or below 0.0001 gives 0, and
	 * backward never counts for sprint. Forward uses the fallback accessors, so a plain walk or
	 * sprint clip covers it.
	 */
	private float directionalCoverage(final boolean sprint, final float partialTick) {
		final float forward = sprint
				? Mth.m_14179_(partialTick, this.previousSprintForwardWeight, this.sprintForwardWeight)
				: Mth.m_14179_(partialTick, this.previousWalkForwardWeight, this.walkForwardWeight);
		final float backward = sprint
				? 0.0F
				: Mth.m_14179_(partialTick, this.previousWalkBackwardWeight, this.walkBackwardWeight);
		final float left = sprint
				? Mth.m_14179_(partialTick, this.previousSprintLeftWeight, this.sprintLeftWeight)
				: Mth.m_14179_(partialTick, this.previousWalkLeftWeight, this.walkLeftWeight);
		final float right = sprint
				? Mth.m_14179_(partialTick, this.previousSprintRightWeight, this.sprintRightWeight)
				: Mth.m_14179_(partialTick, this.previousWalkRightWeight, this.walkRightWeight);
		final float total = forward + backward + left + right;
		if (total <= 0.0001F) {
			return 0.0F;
		}
		final float available = (hasLength(sprint ? this.sprintForwardClip() : this.walkForwardClip()) ? forward : 0.0F)
				+ (hasLength(sprint ? this.sprintLeftClip : this.walkLeftClip) ? left : 0.0F)
				+ (hasLength(sprint ? this.sprintRightClip : this.walkRightClip) ? right : 0.0F)
				+ (!sprint && hasLength(this.walkBackwardClip) ? backward : 0.0F);
		return available / total;
	}

	/**
	 * Builds a weighted average over the direction clips present; if none has weight above the
	 * floor, the pose stays null and identity is returned.
	 */
	private ArmPose sampleDirectionalPose(final boolean sprint, final String boneName, final float phase, final float partialTick) {
		final WeightedArmPose blend = new WeightedArmPose();
		if (sprint) {
			blend.add(this.sprintForwardClip(), Mth.m_14179_(partialTick, this.previousSprintForwardWeight, this.sprintForwardWeight), boneName, phase);
			blend.add(this.sprintLeftClip, Mth.m_14179_(partialTick, this.previousSprintLeftWeight, this.sprintLeftWeight), boneName, phase);
			blend.add(this.sprintRightClip, Mth.m_14179_(partialTick, this.previousSprintRightWeight, this.sprintRightWeight), boneName, phase);
		} else {
			blend.add(this.walkForwardClip(), Mth.m_14179_(partialTick, this.previousWalkForwardWeight, this.walkForwardWeight), boneName, phase);
			blend.add(this.walkBackwardClip, Mth.m_14179_(partialTick, this.previousWalkBackwardWeight, this.walkBackwardWeight), boneName, phase);
			blend.add(this.walkLeftClip, Mth.m_14179_(partialTick, this.previousWalkLeftWeight, this.walkLeftWeight), boneName, phase);
			blend.add(this.walkRightClip, Mth.m_14179_(partialTick, this.previousWalkRightWeight, this.walkRightWeight), boneName, phase);
		}
		return blend.pose == null ? ArmPose.identity() : blend.pose;
	}

	/**
	 * Layers combine oldest first: the bottom layer fades in from identity, and each newer one
	 * blends over the running result by its smoothstepped weight, so a layer at full weight hides
	 * everything beneath it.
	 */
	private ArmPose sampleAirDelta(final String boneName, final float partialTick) {
		if (this.airLayers.isEmpty()) {
			return ArmPose.identity();
		}
		final AirLayer first = this.topOrFirst(0);
		ArmPose result = blend(ArmPose.identity(), sampleAirDelta(first, boneName, partialTick), first.interpolatedWeight(partialTick));
		for (int index = 1; index < this.airLayers.size(); index++) {
			final AirLayer layer = this.topOrFirst(index);
			result = blend(result, sampleAirDelta(layer, boneName, partialTick), layer.interpolatedWeight(partialTick));
		}
		return result;
	}

	/**
	 * Index 0 is the oldest layer.
	 */
	private AirLayer topOrFirst(final int index) {
		return this.airLayers.get(index);
	}

	/**
	 * FALL loops at the layer's age, while JUMP and LAND play once and hold their last frame; a
	 * state without a clip, including NONE, adds nothing.
	 */
	private ArmPose sampleAirDelta(final AirLayer layer, final String boneName, final float partialTick) {
		final AnimationClip clip = this.clipFor(layer.state);
		if (!hasLength(clip)) {
			return ArmPose.identity();
		}
		final float time = layer.interpolatedAge(partialTick);
		return layer.state == AirState.FALL
				? this.sampleLoopPose(clip, boneName, time)
				: this.sampleOneShotPose(clip, boneName, time);
	}

	/**
	 * Walk rate is 0.65 + 3.6·speed, bounded by 0.75 and 1.45, and sprint rate is 0.95 +
	 * 3.8·speed, bounded by 1.10 and 1.90. The two are combined by the current sprintWeight.
	 * Example: at speed 0.1, that is 1.01 walking and 1.33 sprinting. sprintWeight is already
	 * updated for this tick when this runs.
	 */
	private float phaseSpeed(final double horizontalSpeedSquared) {
		final float speed = (float) Math.sqrt(Math.max(0.0D, horizontalSpeedSquared));
		final float sprint = this.sprintWeight;
		final float walkSpeed = Mth.m_14036_(0.65F + speed * 3.6F, 0.75F, 1.45F);
		final float sprintSpeed = Mth.m_14036_(0.95F + speed * 3.8F, 1.10F, 1.90F);
		return Mth.m_14179_(sprint, walkSpeed, sprintSpeed);
	}

	/**
	 * Resolves all thirteen clips by name on each call and returns true if any one has length, so
	 * even a lone land clip keeps the machine active.
	 */
	private boolean loadAvailableClips() {
		this.idleClip = PunchyAnimationManager.resolveCustomClip(IDLE_CLIP);
		this.walkClip = PunchyAnimationManager.resolveCustomClip(WALK_CLIP);
		this.walkForwardClip = PunchyAnimationManager.resolveCustomClip(WALK_FORWARD_CLIP);
		this.walkBackwardClip = PunchyAnimationManager.resolveCustomClip(WALK_BACKWARD_CLIP);
		this.walkLeftClip = PunchyAnimationManager.resolveCustomClip(WALK_LEFT_CLIP);
		this.walkRightClip = PunchyAnimationManager.resolveCustomClip(WALK_RIGHT_CLIP);
		this.sprintClip = PunchyAnimationManager.resolveCustomClip(SPRINT_CLIP);
		this.sprintForwardClip = PunchyAnimationManager.resolveCustomClip(SPRINT_FORWARD_CLIP);
		this.sprintLeftClip = PunchyAnimationManager.resolveCustomClip(SPRINT_LEFT_CLIP);
		this.sprintRightClip = PunchyAnimationManager.resolveCustomClip(SPRINT_RIGHT_CLIP);
		this.jumpClip = PunchyAnimationManager.resolveCustomClip(JUMP_CLIP);
		this.fallClip = PunchyAnimationManager.resolveCustomClip(FALL_CLIP);
		this.landClip = PunchyAnimationManager.resolveCustomClip(LAND_CLIP);
		this.logClipAvailabilityIfChanged();
		return hasLength(this.idleClip)
				|| hasLength(this.walkClip)
				|| hasLength(this.walkForwardClip)
				|| hasLength(this.walkBackwardClip)
				|| hasLength(this.walkLeftClip)
				|| hasLength(this.walkRightClip)
				|| hasLength(this.sprintClip)
				|| hasLength(this.sprintForwardClip)
				|| hasLength(this.sprintLeftClip)
				|| hasLength(this.sprintRightClip)
				|| hasLength(this.jumpClip)
				|| hasLength(this.fallClip)
				|| hasLength(this.landClip);
	}

	/**
	 * The forward entries report the fallback accessors, so a plain walk or sprint clip shows as
	 * available forward.
	 */
	private void logClipAvailabilityIfChanged() {
		final String availability = "idle=" + hasLength(this.idleClip)
				+ " walk=[forward=" + hasLength(this.walkForwardClip())
				+ ",backward=" + hasLength(this.walkBackwardClip)
				+ ",left=" + hasLength(this.walkLeftClip)
				+ ",right=" + hasLength(this.walkRightClip)
				+ "] sprint=[forward=" + hasLength(this.sprintForwardClip())
				+ ",left=" + hasLength(this.sprintLeftClip)
				+ ",right=" + hasLength(this.sprintRightClip)
				+ "] jump=" + hasLength(this.jumpClip)
				+ " fall=" + hasLength(this.fallClip)
				+ " land=" + hasLength(this.landClip);
		if (!availability.equals(this.loggedClipAvailability)) {
			this.loggedClipAvailability = availability;
			this.logAirClipContinuity();
		}
	}

	/**
	 * Runs only with jump, fall and land all present; it compares jump's final frame with the
	 * first frames of fall and land.
	 */
	private void logAirClipContinuity() {
		if (!hasLength(this.jumpClip) || !hasLength(this.fallClip) || !hasLength(this.landClip)) {
			return;
		}
		airEndpointDistance(this.jumpClip, this.jumpClip.getLength(), this.fallClip, 0.0F);
		airEndpointDistance(this.jumpClip, this.jumpClip.getLength(), this.landClip, 0.0F);
	}

	/**
	 * Sums left-arm and right-arm poseDistance between a frame of one clip and a frame of another,
	 * sampled with one-shot rules.
	 */
	private float airEndpointDistance(final AnimationClip from, final float fromTime, final AnimationClip to, final float toTime) {
		final ArmPose leftFrom = sampleOneShotPose(from, "left_arm", fromTime);
		final ArmPose rightFrom = sampleOneShotPose(from, "right_arm", fromTime);
		final ArmPose leftTo = sampleOneShotPose(to, "left_arm", toTime);
		final ArmPose rightTo = sampleOneShotPose(to, "right_arm", toTime);
		return poseDistance(leftFrom, leftTo) + poseDistance(rightFrom, rightTo);
	}

	/**
	 * Fails with no client or player, or when any of m_20159_, m_21255_, m_20069_, m_5842_ or
	 * m_6147_ is true for the player.
	 */
	private static boolean canUseLocomotion(final Minecraft client) {
		if (client == null || client.f_91074_ == null) {
			return false;
		}
		final LocalPlayer player = client.f_91074_;
		return !player.m_20159_()
				&& !player.m_21255_()
				&& !player.m_20069_()
				&& !player.m_5842_()
				&& !player.m_6147_();
	}

	/**
	 * NONE has no clip, which sampleAirDelta turns into identity.
	 */
	private AnimationClip clipFor(final AirState state) {
		return switch (state) {
			case JUMP -> this.jumpClip;
			case FALL -> this.fallClip;
			case LAND -> this.landClip;
			case NONE -> null;
		};
	}

	/**
	 * Falls back to the generic clip when the specific one is missing or empty; sprintForwardClip
	 * below does the same for sprint.
	 */
	private AnimationClip walkForwardClip() {
		return hasLength(this.walkForwardClip) ? this.walkForwardClip : this.walkClip;
	}

	private AnimationClip sprintForwardClip() {
		return hasLength(this.sprintForwardClip) ? this.sprintForwardClip : this.sprintClip;
	}

	/**
	 * Wraps phase × authored speed into the clip length. Example: length 1.2, phase 2.0 and speed
	 * 1 gives 0.8. A negative remainder is shifted up by one length.
	 */
	private ArmPose sampleLoopPose(final AnimationClip clip, final String boneName, final float phase) {
		if (!hasLength(clip)) {
			return ArmPose.identity();
		}
		final float length = clip.getLength();
		float time = (phase * authoredSpeed(clip, phase)) % length;
		if (time < 0.0F) {
			time += length;
		}
		return armPose(this.sampler.sampleClipPose(clip, boneName, time));
	}

	/**
	 * Scans timeline effects up to the phase wrapped into the clip for markers starting with
	 * anim_speed_, trimmed and lower-cased, with a comma read as a decimal point so anim_speed_1,5
	 * gives 1.5. Each valid marker overwrites the last after m_14036_ with 0.25 and 5.5.
	 * Non-finite or unparsable values are skipped. With no marker, the manager's clip multiplier
	 * is used.
	 */
	private static float authoredSpeed(final AnimationClip clip, final float phase) {
		float localPhase = phase;
		if (clip.getLength() > 0.0F) {
			localPhase %= clip.getLength();
			if (localPhase < 0.0F) {
				localPhase += clip.getLength();
			}
		}
		float speed = Float.NaN;
		for (final Map.Entry<Float, Set<String>> entry : clip.getTimelineEffectsUpTo(localPhase)) {
			for (final String effect : entry.getValue()) {
				if (effect == null) {
					continue;
				}
				final String token = effect.trim().toLowerCase(Locale.ROOT);
				if (token.startsWith("anim_speed_")) {
					try {
						final float parsed = Float.parseFloat(token.substring("anim_speed_".length()).replace(',', '.'));
						if (!Float.isFinite(parsed)) {
							continue;
						}
						speed = Mth.m_14036_(parsed, 0.25F, 5.5F);
					} catch (final NumberFormatException ignored) {
						// Continue scanning for a valid speed marker.
					}
				}
			}
		}
		return Float.isNaN(speed) ? PunchyAnimationManager.clipSpeedMultiplier(clip) : speed;
	}

	/**
	 * Caps time at the clip length, so sampling past the end holds the final frame.
	 */
	private ArmPose sampleOneShotPose(final AnimationClip clip, final String boneName, final float time) {
		if (!hasLength(clip)) {
			return ArmPose.identity();
		}
		return armPose(this.sampler.sampleClipPoseClamped(clip, boneName, Math.min(time, clip.getLength())));
	}

	/**
	 * Returns to the inactive baseline: visual weights back to 1, everything else 0 and the air
	 * stack empty, so the next usable tick goes through initialize.
	 */
	private void deactivate() {
		this.active = false;
		this.previousGrounded = false;
		this.airborneTicks = 0;
		this.airbornePeakY = 0.0D;
		this.airborneStartedWithJump = false;
		this.previousPhaseSeconds = 0.0F;
		this.phaseSeconds = 0.0F;
		this.previousGroundMotionWeight = 0.0F;
		this.groundMotionWeight = 0.0F;
		this.previousGroundVisualWeight = 1.0F;
		this.groundVisualWeight = 1.0F;
		this.previousSprintWeight = 0.0F;
		this.sprintWeight = 0.0F;
		this.previousWalkForwardWeight = 0.0F;
		this.walkForwardWeight = 0.0F;
		this.previousWalkBackwardWeight = 0.0F;
		this.walkBackwardWeight = 0.0F;
		this.previousWalkLeftWeight = 0.0F;
		this.walkLeftWeight = 0.0F;
		this.previousWalkRightWeight = 0.0F;
		this.walkRightWeight = 0.0F;
		this.previousSprintForwardWeight = 0.0F;
		this.sprintForwardWeight = 0.0F;
		this.previousSprintLeftWeight = 0.0F;
		this.sprintLeftWeight = 0.0F;
		this.previousSprintRightWeight = 0.0F;
		this.sprintRightWeight = 0.0F;
		this.airLayers.clear();
	}

	/**
	 * A null clip and a clip of zero or negative length are both treated as missing throughout
	 * this class.
	 */
	private static boolean hasLength(final AnimationClip clip) {
		return clip != null && clip.getLength() > 0.0F;
	}

	/**
	 * Per-tick easing factor 1 − e^(−0.05/seconds); 0.18 s gives about 0.2425 and 0.20 s about
	 * 0.2212. Durations below 0.001 are raised to 0.001.
	 */
	private static float smoothingAlpha(final float seconds) {
		return 1.0F - (float) Math.exp(-TICK_SECONDS / Math.max(0.001F, seconds));
	}

	/**
	 * Cubic ease 3t² − 2t³ on the value after m_14036_ with 0 and 1; 0.5 maps to 0.5 and 0.25 to
	 * 0.15625.
	 */
	private static float smoothStep(final float value) {
		final float t = Mth.m_14036_(value, 0.0F, 1.0F);
		return t * t * (3.0F - 2.0F * t);
	}

	/**
	 * A null sample becomes identity.
	 */
	private static ArmPose armPose(final PoseHandler.ExternalPose pose) {
		return pose == null ? ArmPose.identity() : ArmPose.from(pose);
	}

	/**
	 * Identity on either side leaves the other pose unchanged.
	 */
	private static ArmPose applyAdditive(final ArmPose base, final ArmPose additive) {
		return new ArmPose(
				new Vector3f(base.position).add(additive.position),
				new Vector3f(base.rotationDegrees).add(additive.rotationDegrees),
				new Vector3f(base.scale).mul(additive.scale));
	}

	/**
	 * Squared position gap plus the squared wrapped angle gap weighted by 0.015; a 10° gap on one
	 * axis alone adds 1.5.
	 */
	private static float poseDistance(final ArmPose from, final ArmPose to) {
		final Vector3f position = new Vector3f(from.position).sub(to.position);
		final Vector3f rotation = new Vector3f(
				shortestDegrees(from.rotationDegrees.x, to.rotationDegrees.x),
				shortestDegrees(from.rotationDegrees.y, to.rotationDegrees.y),
				shortestDegrees(from.rotationDegrees.z, to.rotationDegrees.z));
		return position.lengthSquared() + rotation.lengthSquared() * 0.015F;
	}

	/**
	 * Progress is passed through m_14036_ with 0 and 1; rotations take the shortest way round on
	 * each axis.
	 */
	private static ArmPose blend(final ArmPose from, final ArmPose to, final float progress) {
		final float t = Mth.m_14036_(progress, 0.0F, 1.0F);
		return new ArmPose(
				new Vector3f(from.position).lerp(to.position, t),
				lerpRotation(from.rotationDegrees, to.rotationDegrees, t),
				new Vector3f(from.scale).lerp(to.scale, t));
	}

	private static Vector3f lerpRotation(final Vector3f from, final Vector3f to, final float t) {
		return new Vector3f(
				lerpDegrees(from.x, to.x, t),
				lerpDegrees(from.y, to.y, t),
				lerpDegrees(from.z, to.z, t));
	}

	private static float lerpDegrees(final float from, final float to, final float progress) {
		return from + shortestDegrees(from, to) * Mth.m_14036_(progress, 0.0F, 1.0F);
	}

	/**
	 * Java's % keeps the dividend's sign, so both corrections are needed. Example: 350 to 10 gives
	 * (10 − 350) % 360 = −340, plus 360 = 20, so lerpDegrees halfway gives 360 rather than 180.
	 */
	private static float shortestDegrees(final float from, final float to) {
		float delta = (to - from) % 360.0F;
		if (delta > 180.0F) {
			delta -= 360.0F;
		}
		if (delta < -180.0F) {
			delta += 360.0F;
		}
		return delta;
	}

	private static float radians(final float degrees) {
		return (float) Math.toRadians(degrees);
	}

	/**
	 * Built only by directionTargets, with at most one nonzero slot.
	 */
	private record DirectionWeights(float forward, float backward, float left, float right) {
	}

	private enum AirState {
		NONE,
		JUMP,
		FALL,
		LAND
	}

	/**
	 * One entry in the air stack: a target state with its own age clock and a weight ramp over
	 * transitionDuration.
	 */
	private static final class AirLayer {
		/**
		 * Returned for an empty stack; it is not added to the list, so it is not ticked.
		 */
		private static final AirLayer NONE = new AirLayer(AirState.NONE, AirState.NONE, 0.0F);

		private final AirState state;
		/**
		 * True only for LAND entered straight from NONE; updateGroundVisualWeight uses it.
		 */
		private final boolean revealGroundDuringEntry;
		private final float transitionDuration;
		private float ageSeconds;
		private float previousAgeSeconds;
		private float weight;
		private float previousWeight;

		/**
		 * A zero duration starts with both current and previous weight at 1, so the layer is fully
		 * active after its first tick.
		 */
		private AirLayer(final AirState previousState, final AirState state, final float transitionDuration) {
			this.state = state;
			this.revealGroundDuringEntry = state == AirState.LAND && previousState == AirState.NONE;
			this.transitionDuration = transitionDuration;
			this.previousWeight = this.weight = transitionDuration <= 0.0F ? 1.0F : 0.0F;
		}

		/**
		 * Weight climbs linearly by 0.05/duration per tick up to 1, while age keeps growing and
		 * drives clip time.
		 */
		private void tick() {
			this.previousAgeSeconds = this.ageSeconds;
			this.ageSeconds += TICK_SECONDS;
			this.previousWeight = this.weight;
			this.weight = this.transitionDuration <= 0.0F
					? 1.0F
					: Math.min(1.0F, this.weight + TICK_SECONDS / this.transitionDuration);
		}

		/**
		 * Smoothstep of the interpolated linear weight, so crossfades ease in and out.
		 */
		private float interpolatedWeight(final float partialTick) {
			final float linear = Mth.m_14179_(partialTick, this.previousWeight, this.weight);
			return linear * linear * (3.0F - 2.0F * linear);
		}

		private float interpolatedAge(final float partialTick) {
			return Mth.m_14179_(partialTick, this.previousAgeSeconds, this.ageSeconds);
		}

		/**
		 * Both weights must be 1, so render interpolation is already at full weight before older
		 * layers are dropped.
		 */
		private boolean isFullyActive() {
			return this.weight >= 1.0F && this.previousWeight >= 1.0F;
		}

		/**
		 * A null clip counts as finished at once.
		 */
		private boolean isFinished(final AnimationClip landClip) {
			return landClip == null || this.ageSeconds >= landClip.getLength();
		}
	}

	/**
	 * Position, Euler angles in degrees and scale for one arm; identity is zero offset, zero
	 * rotation and unit scale.
	 */
	private record ArmPose(Vector3f position, Vector3f rotationDegrees, Vector3f scale) {
		private static ArmPose identity() {
			return new ArmPose(new Vector3f(), new Vector3f(), new Vector3f(1.0F, 1.0F, 1.0F));
		}

		/**
		 * Small tolerances let near-zero blends skip the matrix work in applyToMatrix.
		 */
		private boolean isIdentity() {
			return this.position.lengthSquared() < 1.0E-7F
					&& this.rotationDegrees.lengthSquared() < 1.0E-7F
					&& Math.abs(this.scale.x - 1.0F) < 0.0001F
					&& Math.abs(this.scale.y - 1.0F) < 0.0001F
					&& Math.abs(this.scale.z - 1.0F) < 0.0001F;
		}

		/**
		 * Non-legacy poses are copied. Legacy matrices are split into translation, ZYX Euler
		 * angles from the normalized 3×3 converted to degrees, and scale.
		 */
		private static ArmPose from(final PoseHandler.ExternalPose pose) {
			if (!pose.isLegacy()) {
				return new ArmPose(new Vector3f(pose.position()), new Vector3f(pose.rotationDegrees()), new Vector3f(pose.scale()));
			}
			final Matrix4f transform = pose.legacyTransform();
			final Vector3f position = transform.getTranslation(new Vector3f());
			final Vector3f rotation = transform.normalize3x3(new Matrix4f()).getEulerAnglesZYX(new Vector3f()).mul(180.0F / (float) Math.PI);
			return new ArmPose(position, rotation, transform.getScale(new Vector3f()));
		}
	}

	/**
	 * Running weighted average built by successive blends: each new sample is blended in by its
	 * share of the total so far. Example: A at weight 0.6 and then B at 0.4 gives blend(A, B, 0.4
	 * / 1.0), which is 40 % of the way to B.
	 */
	private final class WeightedArmPose {
		private ArmPose pose;
		private float totalWeight;

		private void add(final AnimationClip clip, final float weight, final String boneName, final float phase) {
			if (!hasLength(clip) || weight <= 0.0001F) {
				return;
			}
			final ArmPose next = sampleLoopPose(clip, boneName, phase);
			if (this.pose == null) {
				this.pose = next;
				this.totalWeight = weight;
				return;
			}
			final float nextTotal = this.totalWeight + weight;
			this.pose = blend(this.pose, next, weight / nextTotal);
			this.totalWeight = nextTotal;
		}
	}
}
