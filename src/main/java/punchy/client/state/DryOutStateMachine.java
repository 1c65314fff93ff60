/*
 * Plays a one-shot dry_out clip after the player leaves water. Water contact is sampled across the
 * bounds each tick and counted in wetTicks. Leaving water after at least MIN_WET_TICKS wet ticks
 * sets pendingDryOut. The clip then plays once the player stands on dry support and the
 * walk-on-water state machine is not holding the pose. activeClip records which handler clip this
 * machine owns, so stop and cleanup touch the shared POSE_HANDLER only while that clip is still
 * current.
 */
package punchy.client.state;

import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

import punchy.client.PunchyClient;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

public final class DryOutStateMachine {
	/**
	 * Example: 40 wet ticks arms a dry-out on exit, while 39 does not.
	 */
	private static final int MIN_WET_TICKS = 40;
	private static final float DRY_OUT_REBASE_SPEED = 3.4f;
	private static final float DRY_OUT_HANDOFF_BLEND_SECONDS = 0.20f;
	/**
	 * The START constant and its alias are timeline effect names giving the start time when the
	 * checked stack is present; the STOP name gives the cut-off time.
	 */
	private static final String START_WITH_OFFHAND_EFFECT = "start_here_if_off_hand_item";
	private static final String START_WITH_OFFHAND_EFFECT_ALIAS = "start_if_offhand_item";
	private static final String STOP_WITH_OFFHAND_EFFECT = "stop_if_offhand_item";
	private int wetTicks = 0;
	private boolean wasTouchingWater = false;
	private boolean pendingDryOut = false;
	private AnimationClip activeClip = null;

	public void tick(Minecraft client) {
		PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
		if (client == null || client.f_91074_ == null || client.f_91073_ == null || handler == null) {
			resetTracking();
			return;
		}
		if (!client.f_91066_.m_92176_().m_90612_()) {
			resetTracking();
			return;
		}
		if (client.f_91074_.m_5833_() || !client.f_91074_.m_6084_()) {
			// This path and the early returns after it stop only a clip this machine owns, then
			// clear all counters. The first two checks reset without stopping anything.
			stopIfOwned(handler);
			resetTracking();
			return;
		}
		HumanoidArm activeArm = resolveDryOutActiveArm(client);
		if (activeArm == null) {
			logDryOutState("suppressed", client, null);
			stopIfOwned(handler);
			resetTracking();
			return;
		}
		AnimationClip clip = PunchyAnimationManager.resolveNamedClip("dry_out", client, InteractionHand.MAIN_HAND);
		if (clip == null) {
			stopIfOwned(handler);
			resetTracking();
			return;
		}
		// The stop branch keeps wasTouchingWater, so a water exit is still detected on a later
		// tick.
		if (shouldStopForOffhand(handler)) {
			stopIfOwned(handler);
			pendingDryOut = false;
			wetTicks = 0;
			return;
		}
		boolean touchingWater = hasWaterContactAnyDepth(client);
		// Computed before wasTouchingWater is overwritten; it is true only on the first dry tick
		// after a wet one.
		boolean leftWaterThisTick = wasTouchingWater && !touchingWater;
		wasTouchingWater = touchingWater;
		if (touchingWater) {
			// While in water, any owned dry-out clip is stopped and a pending one is dropped, so
			// re-entering water cancels it.
			wetTicks++;
			pendingDryOut = false;
			stopIfOwned(handler);
			return;
		}
		if (leftWaterThisTick) {
			pendingDryOut = wetTicks >= MIN_WET_TICKS;
			wetTicks = 0;
		} else if (!pendingDryOut) {
			wetTicks = 0;
		}
		if (!pendingDryOut) {
			clearFinishedClip(handler);
			return;
		}
		// A pending dry-out waits across ticks until support is ready, instead of being dropped.
		if (!isReadyToDryOut(client)) {
			clearFinishedClip(handler);
			return;
		}
		WalkOnWaterStateMachine walkOnWater = PunchyClient.getWalkOnWaterStateMachine();
		// While walk-on-water is active or handing off without render locomotion, the dry-out
		// waits.
		if (walkOnWater != null && walkOnWater.isActiveOrHandingOff() && !walkOnWater.isRenderLocomotionActive()) {
			clearFinishedClip(handler);
			return;
		}
		playDryOut(client, handler, clip);
		// Cleared right after playing, so each water exit produces at most one dry-out.
		pendingDryOut = false;
		wetTicks = 0;
	}

	private void playDryOut(Minecraft client, PoseHandler handler, AnimationClip clip) {
		// If the clip is already current, it only reclaims ownership instead of restarting.
		if (handler.getCurrentClip() == clip && (handler.isPlaying() || handler.isBlendOutActive())) {
			activeClip = clip;
			return;
		}
		WalkOnWaterStateMachine walkOnWater = PunchyClient.getWalkOnWaterStateMachine();
		// beginDryOutHandoff is asked before setup, and its result picks between the two play
		// paths below.
		boolean handoffFromWalkOnWater = walkOnWater != null && walkOnWater.beginDryOutHandoff();
		float startTime = resolveStartTime(client, clip);
		HandEquipStateMachine.cancelOffhandTransitionForPoseOverride(client.f_91074_);
		PunchyAnimationManager.setSourceHand(client, InteractionHand.MAIN_HAND);
		// Ignores dual-handed mode when either held stack has dry-out disabled, so only the
		// allowed arm moves.
		handler.setIgnoreDualHanded(isAnyDryOutArmBlocked(client));
		handler.setLooping(false);
		handler.setFrozen(false);
		handler.setPaused(false);
		HumanoidArm activeArm = resolveActiveArm(client, clip, startTime);
		handler.setActiveArm(activeArm);
		// A walk-on-water handoff gets a 0.20 s blend from the current pose. Otherwise blend-in is
		// zero and the rebased play returns to origin at speed 3.4.
		handler.setBlendInDurationNext(handoffFromWalkOnWater ? DRY_OUT_HANDOFF_BLEND_SECONDS : 0.0f);
		handler.setRebaseReturnSpeedNext(DRY_OUT_REBASE_SPEED);
		if (handoffFromWalkOnWater) {
			handler.playAtTimeWithBlendFromCurrent(clip,
				PunchyAnimationManager.clipSpeedMultiplier(clip),
				false,
				startTime);
		} else {
			handler.playAtTimeRebasedFromCurrentReturnToOrigin(clip,
				PunchyAnimationManager.clipSpeedMultiplier(clip),
				false,
				startTime);
		}
		activeClip = clip;
		logDryOutState("play", client, activeArm);
	}

	/**
	 * A null result means no single arm is forced: either both stacks are blocked or the clip runs
	 * dual-handed at the given time.
	 */
	private HumanoidArm resolveActiveArm(Minecraft client, AnimationClip clip, float time) {
		HumanoidArm filteredArm = resolveDryOutActiveArm(client);
		if (filteredArm == null) {
			return null;
		}
		if (isAnyDryOutArmBlocked(client)) {
			return filteredArm;
		}
		if (PunchyAnimationManager.isDualHandedActive(client, clip, time)) {
			return null;
		}
		return filteredArm;
	}

	private boolean isAnyDryOutArmBlocked(Minecraft client) {
		if (client == null || client.f_91074_ == null) {
			return false;
		}
		return PunchyTuningConfig.isDryOutDisabledForStack(client.f_91074_.m_21205_())
			|| PunchyTuningConfig.isDryOutDisabledForStack(client.f_91074_.m_21206_());
	}

	/**
	 * If one stack is blocked, the other hand's arm is used. If neither is blocked, the main-hand
	 * use arm is used. If both are blocked, the result is null.
	 */
	private HumanoidArm resolveDryOutActiveArm(Minecraft client) {
		if (client == null || client.f_91074_ == null) {
			return null;
		}
		boolean mainBlocked = PunchyTuningConfig.isDryOutDisabledForStack(client.f_91074_.m_21205_());
		boolean offBlocked = PunchyTuningConfig.isDryOutDisabledForStack(client.f_91074_.m_21206_());
		HumanoidArm mainArm = resolveArm(client.f_91074_, InteractionHand.MAIN_HAND);
		HumanoidArm offArm = resolveArm(client.f_91074_, InteractionHand.OFF_HAND);
		if (mainBlocked && offBlocked) {
			logDryOutState("resolveArm", client, null);
			return null;
		}
		if (mainBlocked) {
			return offArm;
		}
		if (offBlocked) {
			return mainArm;
		}
		HumanoidArm resolved = PunchyAnimationManager.getUseArm(client, InteractionHand.MAIN_HAND);
		logDryOutState("resolveArm", client, resolved);
		return resolved;
	}

	private void logDryOutState(String event, Minecraft client, HumanoidArm resolvedArm) {
	}

	private HumanoidArm resolveArm(LocalPlayer player, InteractionHand hand) {
		if (player == null || hand == null) {
			return null;
		}
		// The main hand maps to RIGHT when the player's arm value is RIGHT, and to LEFT otherwise.
		// The off hand gets the opposite arm.
		boolean mainRight = player.m_5737_() == HumanoidArm.RIGHT;
		if (hand == InteractionHand.MAIN_HAND) {
			return mainRight ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
		}
		return mainRight ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
	}

	private float resolveStartTime(Minecraft client, AnimationClip clip) {
		if (client == null || client.f_91074_ == null || clip == null) {
			return 0.0f;
		}
		// With no checked stack, the clip starts at 0. Otherwise it starts at the first
		// START-tagged time, then the alias, then 0.
		if (client.f_91074_.m_21206_() == null || client.f_91074_.m_21206_().m_41619_()) {
			return 0.0f;
		}
		Float startTime = findTimelineEffectTime(clip, START_WITH_OFFHAND_EFFECT);
		if (startTime != null) {
			return startTime;
		}
		Float alias = findTimelineEffectTime(clip, START_WITH_OFFHAND_EFFECT_ALIAS);
		return alias == null ? 0.0f : alias;
	}

	private boolean shouldStopForOffhand(PoseHandler handler) {
		if (handler == null || activeClip == null) {
			return false;
		}
		Minecraft client = Minecraft.m_91087_();
		if (client == null || client.f_91074_ == null) {
			return false;
		}
		if (!handler.isPlaying() || handler.getCurrentClip() != activeClip) {
			return false;
		}
		if (client.f_91074_.m_21206_() == null || client.f_91074_.m_21206_().m_41619_()) {
			return false;
		}
		Float stopTime = findTimelineEffectTime(activeClip, STOP_WITH_OFFHAND_EFFECT);
		// Stops only once the playing clip reaches the tagged time, for example at or after 0.8
		// when the stop effect sits at 0.8.
		return stopTime != null && handler.getCurrentTime() >= stopTime;
	}

	private Float findTimelineEffectTime(AnimationClip clip, String effectName) {
		if (clip == null || effectName == null || effectName.isBlank()) {
			return null;
		}
		// Names match case-insensitively after trimming. If several times carry the effect, the
		// map's iteration order decides which one is returned.
		for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffects().entrySet()) {
			if (entry == null || entry.getKey() == null || entry.getValue() == null) {
				continue;
			}
			for (String effect : entry.getValue()) {
				if (effect != null && effectName.equalsIgnoreCase(effect.trim())) {
					return entry.getKey();
				}
			}
		}
		return null;
	}

	private boolean isReadyToDryOut(Minecraft client) {
		if (client == null || client.f_91074_ == null) {
			return false;
		}
		// Any of these three player conditions blocks the dry-out, regardless of ground support.
		if (client.f_91074_.m_150110_().f_35935_ || client.f_91074_.m_21255_() || client.f_91074_.m_20202_() != null) {
			return false;
		}
		return hasDryGroundSupport(client);
	}

	private boolean hasDryGroundSupport(Minecraft client) {
		if (client == null || client.f_91074_ == null || client.f_91073_ == null) {
			return false;
		}
		ClientLevel level = client.f_91073_;
		AABB bounds = client.f_91074_.m_20191_();
		// Samples just below the bounds on a 3 by 3 grid. Each inset is the smaller of 0.2 and a
		// quarter of that extent; for example, 0.6 gives 0.15.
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
		boolean solidSupport = false;
		for (double sampleX : sampleXs) {
			for (double sampleZ : sampleZs) {
				BlockPos supportPos = BlockPos.m_274561_(sampleX, sampleY, sampleZ);
				// Any sample matching the fluid tag fails at once. Otherwise at least one sample
				// must pass the block-state test.
				if (level.m_6425_(supportPos).m_205070_(FluidTags.f_13131_)) {
					return false;
				}
				if (level.m_8055_(supportPos).m_280555_()) {
					solidSupport = true;
				}
			}
		}
		return solidSupport;
	}

	private boolean hasWaterContactAnyDepth(Minecraft client) {
		if (client == null || client.f_91074_ == null || client.f_91073_ == null) {
			return false;
		}
		ClientLevel level = client.f_91073_;
		AABB bounds = client.f_91074_.m_20191_();
		double[] sampleYs = new double[] {
			bounds.f_82289_ + 0.01,
			bounds.f_82289_ + 0.08,
			bounds.f_82289_ + 0.16,
			Math.min(bounds.f_82292_ - 0.05, bounds.f_82289_ + 0.45)
		};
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
		for (double sampleY : sampleYs) {
			for (double sampleX : sampleXs) {
				for (double sampleZ : sampleZs) {
					FluidState fluidState = level.m_6425_(BlockPos.m_274561_(sampleX, sampleY, sampleZ));
					if (fluidState.m_205070_(FluidTags.f_13131_)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private void stopIfOwned(PoseHandler handler) {
		if (handler == null || activeClip == null) {
			return;
		}
		// Another state's clip is left alone, but activeClip is cleared either way, so ownership
		// is dropped.
		if (handler.getCurrentClip() == activeClip && (handler.isPlaying() || handler.isBlendOutActive())) {
			handler.stopImmediateWithBlendOut();
		}
		activeClip = null;
	}

	private void clearFinishedClip(PoseHandler handler) {
		if (handler == null || activeClip == null) {
			return;
		}
		// Keeps ownership while the clip plays or blends out, and forgets it only once the handler
		// has moved on.
		if (handler.getCurrentClip() == activeClip && (handler.isPlaying() || handler.isBlendOutActive())) {
			return;
		}
		activeClip = null;
	}

	/**
	 * Only clears counters and ownership; it does not stop the handler.
	 */
	private void resetTracking() {
		wetTicks = 0;
		wasTouchingWater = false;
		pendingDryOut = false;
		activeClip = null;
	}
}
