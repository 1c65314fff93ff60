/*
 * Drives the crossbow pose once per client tick. While the use key is held on an uncharged
 * crossbow, it plays a charge clip through the shared POSE_HANDLER and stops it when use ends. It
 * plays a shot clip when a held crossbow goes from charged to uncharged. tick must run once per
 * tick, because wasUsing and the last* fields compare this tick with the previous one. Every play
 * request goes through AnimationIntentCoordinator under TWO_HANDED_USE instead of driving the
 * handler directly.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

public class CrossbowStateMachine {
	private boolean wasUsing = false;
	private AnimationClip activeClip = null;
	/**
	 * Charged state of each hand as seen by the previous handleShot, so a true-to-false change can
	 * be read as a shot.
	 */
	private boolean lastChargedMain = false;
	private boolean lastChargedOff = false;
	private boolean lastUseDown = false;
	/**
	 * Latched once the charge time is reached while still drawing. It keeps the charge clip from
	 * restarting until use is released or the used stack is no longer a crossbow.
	 */
	private boolean suppressChargeLoop = false;

	public void tick(Minecraft client) {
		if (client == null || client.f_91074_ == null) {
			return;
		}
		if (HandEquipStateMachine.isEquipInProgress()) {
			return;
		}
		ItemStack usingStack = client.f_91074_.m_21211_();
		boolean isCrossbow = usingStack.m_41720_() instanceof CrossbowItem;
		boolean charged = isCrossbow && CrossbowItem.m_40932_(usingStack);
		boolean autoCharged = false;
		// Full charge time reached while still drawing counts as charged
		if (isCrossbow && client.f_91074_.m_6117_()) {
			int chargeDuration = CrossbowItem.m_40939_(usingStack);
			if (chargeDuration > 0) {
				// Example: with chargeDuration 25, an elapsed value of 25 or more sets charged,
				// autoCharged and the suppress latch, even before the stack's own charged check is
				// true.
				int elapsed = usingStack.m_41779_() - client.f_91074_.m_21212_();
				if (elapsed >= chargeDuration) {
					charged = true;
					autoCharged = true;
					suppressChargeLoop = true;
				}
			}
		}
		boolean useDown = client.f_91066_ != null && client.f_91066_.f_92095_.m_90857_();
		// A charged crossbow held with the key down does not count as using, so it never restarts
		// the charge clip.
		boolean usingCrossbow = client.f_91074_.m_6117_() && isCrossbow && useDown && !charged;
		InteractionHand usedHand = client.f_91074_.m_7655_();
		if (usingCrossbow && PunchyAnimationManager.isHandBlacklisted(client, usedHand)) {
			// The pose is stopped only if this machine started it on the previous tick. When
			// autoCharged, the finished charge pose is left playing.
			if (wasUsing && !autoCharged) {
				PunchyAnimationManager.POSE_HANDLER.setLooping(false);
				PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
				activeClip = null;
				PunchyAnimationManager.clearSourceHand();
			}
			suppressChargeLoop = false;
			wasUsing = false;
			// lastUseDown is still updated on this early return, so the next tick does not mistake
			// a held key for a fresh click.
			lastUseDown = useDown;
			return;
		}
		if (usingCrossbow && HandEquipStateMachine.isEquipInProgress()) {
			if (!HandEquipStateMachine.abortEquipForAction(client, usedHand)) {
				return;
			}
		}
		if (!useDown || !isCrossbow) {
			suppressChargeLoop = false;
		}
		// Rising edge of the use key: true only on the first tick it is down.
		boolean click = useDown && !lastUseDown;
		if (suppressChargeLoop) {
			usingCrossbow = false;
		}

		if (usingCrossbow) {
			ItemAnimationManager.setPersistentType(client.f_91074_.m_7655_(), "useItem", true, true);
			// Restarts the clip on a new use, when the handler has stopped, or while the
			// coordinator has not yet run the request that sets activeClip.
			if (!wasUsing || !PunchyAnimationManager.POSE_HANDLER.isPlaying() || activeClip == null) {
				playCrossbow(client, client.f_91074_.m_7655_());
			}
		} else if (wasUsing && !autoCharged) {
			ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
			ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
			PunchyAnimationManager.POSE_HANDLER.setLooping(false);
			PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
			activeClip = null;
			PunchyAnimationManager.clearSourceHand();
		} else {
			ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
			ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
		}
		if (click) {
			// Runs before handleShot and clears the matching lastCharged flag, so handleShot on
			// the same tick cannot play the shot a second time.
			handleImmediateShot(client);
		}
		// Including lastUseDown lets a charge lost on the tick the key is released still count as
		// a shot.
		handleShot(client, useDown || lastUseDown);

		// Stays false on an auto-charged tick, so the next tick will not blend out the held pose.
		wasUsing = usingCrossbow && !autoCharged;
		lastUseDown = useDown;
	}

	private void playCrossbow(Minecraft client, InteractionHand hand) {
		AnimationClip clip = resolveCrossbowClip(client, hand);
		if (clip == null) {
			return;
		}
		boolean dualHanded = PunchyAnimationManager.isDualHandedActive(client, clip, 0.0f);
		// A null arm is passed when the clip plays dual-handed, so the handler is not limited to
		// one arm.
		HumanoidArm arm = dualHanded ? null : PunchyAnimationManager.getUseArm(client, hand);
		boolean hold = clip.isHoldOnLastFrame();
		boolean loop = !hold;
		if (client.f_91074_ != null) {
			ItemStack stack = client.f_91074_.m_21211_();
			if (stack.m_41720_() instanceof CrossbowItem) {
				int chargeTicks = CrossbowItem.m_40939_(stack);
				// When the charge duration is known, looping is decided by length instead of the
				// hold flag. Example: 25 ticks is 1.25 s, so a 1.0 s clip loops and a 1.5 s clip
				// does not.
				if (chargeTicks > 0) {
					float chargeSeconds = chargeTicks / 20.0f;
					loop = clip.getLength() < chargeSeconds;
				}
			}
		}
		float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
		boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendInOnIdlePose();
		boolean requestedLoop = loop;
		// All values are captured before the request, and activeClip is set only when the
		// coordinator runs the callback.
		AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.TWO_HANDED_USE, () -> {
			PunchyAnimationManager.setSourceHand(client, hand);
			PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
			PunchyAnimationManager.POSE_HANDLER.setLooping(requestedLoop);
			PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn, hold);
			activeClip = clip;
		});
	}

	/**
	 * A custom use_crossbow entry for the hand's stack wins. Otherwise, or with no client or
	 * player, it falls back to the handed clip.
	 */
	private AnimationClip resolveCrossbowClip(Minecraft client, InteractionHand hand) {
		if (client != null && client.f_91074_ != null) {
			ItemStack stack = client.f_91074_.m_21120_(hand);
			PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "use_crossbow");
			CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(stack, "use_crossbow", entry, client, hand);
			if (lookup.clip() != null) {
				return lookup.clip();
			}
		}
		return PunchyAnimationManager.resolveHandedClip("use_crossbow", client, hand);
	}

	private void handleShot(Minecraft client, boolean shouldFire) {
		if (client == null || client.f_91074_ == null) {
			return;
		}
		ItemStack mainStack = client.f_91074_.m_21205_();
		ItemStack offStack = client.f_91074_.m_21206_();
		boolean mainCharged = mainStack.m_41720_() instanceof CrossbowItem
			&& CrossbowItem.m_40932_(mainStack);
		boolean offCharged = offStack.m_41720_() instanceof CrossbowItem
			&& CrossbowItem.m_40932_(offStack);
		// A shot is a hand that was charged on the previous call and is not now, counted only
		// while use is or was just held. Both hands can fire on the same call.
		if (shouldFire && lastChargedMain && !mainCharged) {
			playShot(client, InteractionHand.MAIN_HAND);
		}
		if (shouldFire && lastChargedOff && !offCharged) {
			playShot(client, InteractionHand.OFF_HAND);
		}
		lastChargedMain = mainCharged;
		lastChargedOff = offCharged;
	}

	private void handleImmediateShot(Minecraft client) {
		if (client == null || client.f_91074_ == null) {
			return;
		}
		ItemStack mainStack = client.f_91074_.m_21205_();
		ItemStack offStack = client.f_91074_.m_21206_();
		boolean mainCharged = mainStack.m_41720_() instanceof CrossbowItem
			&& CrossbowItem.m_40932_(mainStack);
		boolean offCharged = offStack.m_41720_() instanceof CrossbowItem
			&& CrossbowItem.m_40932_(offStack);
		// The main hand takes priority, so a click with both crossbows charged plays only the
		// main-hand shot here.
		if (mainCharged) {
			playShot(client, InteractionHand.MAIN_HAND);
			lastChargedMain = false;
			return;
		}
		if (offCharged) {
			playShot(client, InteractionHand.OFF_HAND);
			lastChargedOff = false;
		}
	}

	private void playShot(Minecraft client, InteractionHand hand) {
		AnimationClip clip = null;
		if (client != null && client.f_91074_ != null) {
			ItemStack stack = client.f_91074_.m_21120_(hand);
			PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "use_crossbow_shot");
			CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(stack, "use_crossbow_shot", entry, client, hand);
			clip = lookup.clip();
		}
		if (clip == null) {
			clip = PunchyAnimationManager.resolveHandedClip("use_crossbow_shot", client, hand);
		}
		if (clip == null) {
			return;
		}
		// Skips a request if the same shot clip is already playing, so repeated detections do not
		// restart it.
		if (PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip && PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
			return;
		}
		AnimationClip requestedClip = clip;
		boolean dualHanded = PunchyAnimationManager.isDualHandedActive(client, clip, 0.0f);
		HumanoidArm arm = dualHanded ? null : PunchyAnimationManager.getUseArm(client, hand);
		float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
		AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.TWO_HANDED_USE, () -> {
			PunchyAnimationManager.setSourceHand(client, hand);
			PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
			PunchyAnimationManager.POSE_HANDLER.setLooping(false);
			// The shot skips blend-in and does not hold its last frame.
			PunchyAnimationManager.POSE_HANDLER.play(requestedClip, speedMultiplier, true, false);
		});
	}

}
