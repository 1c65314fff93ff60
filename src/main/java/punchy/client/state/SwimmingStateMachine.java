/*
 * Drives the swim overlay on the shared SWIM_HANDLER once per client tick. It chooses between an
 * underwater swim clip, an above-water swim clip and a falling-in-water clip. tick reads the
 * player state and movement keys, runs the falling-in-water logic first, and then decides whether
 * swimming plays, stops, or gives way to the walk-on-water state machine. playOverlay picks one
 * arm or both, using the movement keys, the arm held by the main pose animation, and per-arm
 * suppression from held items. wasSwimming, wasFallingInWater, lastSwimArm and suppressedMainArm
 * carry state between ticks, while suppressSwimThisTick lives for one tick and only the falling
 * logic sets it.
 */
package punchy.client.state;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import punchy.client.PunchyClient;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.bedrockitems.BedrockItemAnimationManager;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

public class SwimmingStateMachine {
    /**
     * Minimum distance from the player's block to the water surface for the falling clip to start.
     * With start Y 70 and water at Y 64, the surface is 65 and the distance is 70 - 65 = 5, so the
     * clip starts.
     */
    private static final int MIN_FALL_HEIGHT_BLOCKS = 5;
    /**
     * The downward scan checks the start block plus up to 64 more, 65 positions in all, because
     * the loop bound is inclusive.
     */
    private static final int MAX_WATER_SCAN_BLOCKS = 64;
    /**
     * Passed to setBlendInDurationNext right before the falling clip is started.
     */
    private static final float FALLING_IN_WATER_BLEND_IN_SECONDS = 0.64f;
    /**
     * Timeline scale for both swim clips while the player is not sprinting. The clip runs at 0.6
     * of its normal pace.
     */
    private static final float SWIM_NO_SHIFT_SPEED_MULTIPLIER = 0.6f;

    /**
     * True after a successful playOverlay. Stop paths check it so stopSwim is only called when
     * this machine started the overlay.
     */
    private boolean wasSwimming;
    /**
     * True while the falling-in-water clip is owned by this machine. Each later tick checks its
     * end conditions while this is set.
     */
    private boolean wasFallingInWater;
    /**
     * Cleared each tick before handleFallingInWater runs. It is set when the falling clip ends, so
     * swimming cannot restart on the same tick.
     */
    private boolean suppressSwimThisTick;
    /**
     * Arm passed to setActiveArm on the last successful playOverlay, where null means both arms or
     * none. It is compared with the new arm to detect a side switch.
     */
    private HumanoidArm lastSwimArm;
    /**
     * Main-pose arm that was skipped on the swim handler last tick. It is remembered so it can be
     * blended back in once the main pose releases it.
     */
    private HumanoidArm suppressedMainArm;

    /**
     * Call order matters: arm suppression, then the walk-on-water arbitration, then the falling
     * logic, then the swim start or stop decision.
     */
    public void tick(Minecraft client) {
        // Without a client or player, nothing changes, including the remembered flags.
        if (client == null || client.f_91074_ == null) {
            return;
        }
        // Disabling the feature, or riding a Boat below, tears down any swim-family clip and
        // resets all flags.
        if (!PunchyConfig.enableSwimAnimation()) {
            stopAllSwimOverlays();
            return;
        }
        if (client.f_91074_.m_20202_() instanceof Boat) {
            stopAllSwimOverlays();
            return;
        }
        // Runs against whatever swim clip was left playing last tick, before this tick decides
        // anything new.
        suppressSwimArmForMainAnimation();
        suppressSwimThisTick = false;

        boolean submerged = client.f_91074_.m_5842_();
        // aboveWater is only tested when not submerged, so the two flags are never both true.
        boolean aboveWater = !submerged && isAboveWaterSwimming(client);
        WalkOnWaterStateMachine walkOnWater = PunchyClient.getWalkOnWaterStateMachine();
        // At the surface the walk-on-water machine gets priority. Each branch either hands over to
        // swimming or clears aboveWater, so swimming stays off this tick.
        if (aboveWater && walkOnWater != null) {
            if (walkOnWater.isRenderLocomotionActive()) {
                // Hand the surface over to swimming once the player is in swim pose.
                if (client.f_91074_.m_6069_()) {
                    walkOnWater.beginSurfaceSwimHandoff();
                } else {
                    // Keep walk-on-water trigger animations authoritative on the surface.
                    aboveWater = false;
                }
            } else if (walkOnWater.isTriggerActiveOrInGap(client)) {
                // Prevent swimming trigger from preempting a scheduled walk_on_water cycle.
                aboveWater = false;
            } else if (walkOnWater.isCurrentPoseOwnedByWalkOnWater()) {
                // Keep walk-on-water loop playing while waiting for its next scheduled trigger.
                aboveWater = false;
            }
        }
        boolean inWater = client.f_91074_.m_20069_();
        boolean onGround = client.f_91074_.m_20096_();
        // Sampled before the swim decision, where it blocks swimming unless the player is in swim
        // pose.
        boolean solidSupportAtFeet = hasSolidSupportAtFeet(client);

        boolean forward = client.f_91066_ != null && client.f_91066_.f_92085_.m_90857_();
        boolean left = client.f_91066_ != null && client.f_91066_.f_92086_.m_90857_();
        boolean right = client.f_91066_ != null && client.f_91066_.f_92088_.m_90857_();
        // A nonzero strafe value overrides the side keys and makes them exclusive. For example,
        // strafe 0.98 gives left=true and right=false even when both keys are held.
        float strafe = client.f_91074_.f_20900_;
        if (Math.abs(strafe) > 0.001f) {
            left = strafe > 0.0f;
            right = strafe < 0.0f;
        }
        // Backward movement alone does not count as moving, so it stops the swim overlay.
        boolean moving = forward || left || right;

        // Must run before the swim checks, because it may set suppressSwimThisTick or claim
        // SWIM_HANDLER for the falling clip.
        handleFallingInWater(client, inWater, onGround);

        // Neither underwater nor above water, so any running swim is stopped and the arm memory is
        // reset.
        if (!submerged && !aboveWater) {
            if (wasSwimming) {
                stopSwim();
                wasSwimming = false;
                lastSwimArm = null;
            }
            return;
        }

        // Solid ground under the feet stops the swim overlay unless the player is in swim pose.
        boolean activeSwimPose = client.f_91074_.m_6069_();
        // Three reasons to stop: solid support without swim pose, no qualifying movement key, or
        // the falling clip ended this tick.
        if ((!activeSwimPose && solidSupportAtFeet) || !moving || suppressSwimThisTick) {
            if (wasSwimming) {
                stopSwim();
                wasSwimming = false;
                lastSwimArm = null;
            }
            return;
        }

        AnimationClip swimClip;
        // Always false on this path, so setFrozen(false) is applied in playOverlay.
        boolean freezeAtStart = false;
        if (aboveWater) {
            // May resolve to null through the custom-clip fallback. In that case playOverlay
            // returns false and wasSwimming keeps its old value.
            swimClip = resolveAboveWaterClip();
        } else {
            swimClip = PunchyAnimationManager.SWIMING_CLIP;
        }
        // A false result does not clear wasSwimming, so a previously started swim keeps the flag.
        if (playOverlay(swimClip, forward, left, right, freezeAtStart)) {
            wasSwimming = true;
        }
    }

    /**
     * Returns true once SWIM_HANDLER is configured and either already running this clip or started
     * on it. It returns false for a null clip, for both arms suppressed, or when a dual-handed
     * main pose blocks swimming.
     */
    private boolean playOverlay(AnimationClip clip,
                                boolean forward,
                                boolean left,
                                boolean right,
                                boolean freezeAtStart) {
        if (clip == null) {
            return false;
        }
        // Applied on every call, even when a later check returns false.
        PunchyAnimationManager.SWIM_HANDLER.setLoopSpeedParams(1.0f, 0.0f);
        HumanoidArm mainArm = resolveMainArm();
        // An arm counts as suppressed if its held stack disables swimming or either item animation
        // manager reports suppression for it.
        boolean leftSuppressed = isArmBlockedBySwimFlag(Minecraft.m_91087_(), HumanoidArm.LEFT)
                || BedrockItemAnimationManager.isSwimSuppressed(HumanoidArm.LEFT)
                || ItemAnimationManager.isSwimSuppressed(HumanoidArm.LEFT);
        boolean rightSuppressed = isArmBlockedBySwimFlag(Minecraft.m_91087_(), HumanoidArm.RIGHT)
                || BedrockItemAnimationManager.isSwimSuppressed(HumanoidArm.RIGHT)
                || ItemAnimationManager.isSwimSuppressed(HumanoidArm.RIGHT);
        // Nothing can be animated, so the call returns false without stopping the handler.
        if (leftSuppressed && rightSuppressed) {
            return false;
        }
        // Both arms swim only with forward held or both strafe directions held. Strafing one way
        // alone gives single-arm swimming.
        boolean allowDual = forward || (left && right);
        if (leftSuppressed || rightSuppressed) {
            allowDual = false;
        }
        // The dual-handed check on the handler is ignored whenever dual use is not allowed or the
        // main pose owns an arm.
        PunchyAnimationManager.SWIM_HANDLER.setIgnoreDualHanded(!allowDual || mainArm != null);
        // A dual-handed main pose that is not a hand_in or hand_out equip pose takes over both
        // arms. Swimming stops without clearing and the call reports failure.
        if (mainArm == null && isMainDualHanded() && !isDualHandedEquipPoseActive()) {
            if (wasSwimming) {
                stopSwimWithoutClear();
                wasSwimming = false;
                lastSwimArm = null;
            }
            return false;
        }
        boolean dualHanded;
        float effectTime = 0.0f;
        // When this clip is already playing, the dual-handed test below uses its current time.
        // Otherwise it uses 0.
        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying()
                && PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() == clip) {
            effectTime = PunchyAnimationManager.SWIM_HANDLER.getCurrentTime();
        }
        dualHanded = allowDual && PunchyAnimationManager.isDualHandedActive(
            Minecraft.m_91087_(), clip, effectTime);

        HumanoidArm arm;
        // With the main pose owning one arm, swimming goes to the opposite arm. If that arm is
        // suppressed, it moves onto the main arm's side instead.
        if (mainArm != null) {
            dualHanded = false;
            arm = opposite(mainArm);
            if (arm == HumanoidArm.LEFT && leftSuppressed && !rightSuppressed) {
                arm = HumanoidArm.RIGHT;
            } else if (arm == HumanoidArm.RIGHT && rightSuppressed && !leftSuppressed) {
                arm = HumanoidArm.LEFT;
            } else if ((arm == HumanoidArm.LEFT && leftSuppressed)
                    || (arm == HumanoidArm.RIGHT && rightSuppressed)) {
                return false;
            }
        } else {
            // A null arm here means both arms. resolveSwimArm maps strafing left to the right arm
            // and strafing right to the left arm.
            arm = dualHanded ? null : resolveSwimArm(forward, left, right, mainArm);
            // Exactly one arm suppressed and no single arm chosen, so the unsuppressed arm is
            // used. For example, forward with the left arm suppressed yields RIGHT.
            if (arm == null && (leftSuppressed ^ rightSuppressed)) {
                arm = leftSuppressed ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
            }
            // Single-arm starts ask the handler to drop the other arm. Switching sides drops the
            // previously used arm.
            if (!dualHanded) {
                if (lastSwimArm == null && arm != null) {
                    HumanoidArm clearArm = opposite(arm);
                    if (clearArm == mainArm) {
                        PunchyAnimationManager.SWIM_HANDLER.requestSkipArm(clearArm);
                    } else {
                        PunchyAnimationManager.SWIM_HANDLER.requestClearArm(clearArm);
                    }
                } else if (lastSwimArm != null && arm != null && lastSwimArm != arm) {
                    if (lastSwimArm == mainArm) {
                        PunchyAnimationManager.SWIM_HANDLER.requestSkipArm(lastSwimArm);
                    } else {
                        PunchyAnimationManager.SWIM_HANDLER.requestClearArm(lastSwimArm);
                    }
                }
            }
        }
        // For dual or no-arm playback, each suppressed arm is skipped one by one instead of
        // dropping the whole overlay.
        if (arm == null) {
            if (leftSuppressed) {
                PunchyAnimationManager.SWIM_HANDLER.requestSkipArm(HumanoidArm.LEFT);
            }
            if (rightSuppressed) {
                PunchyAnimationManager.SWIM_HANDLER.requestSkipArm(HumanoidArm.RIGHT);
            }
        } else if (arm == HumanoidArm.LEFT && leftSuppressed) {
            arm = rightSuppressed ? null : HumanoidArm.RIGHT;
        } else if (arm == HumanoidArm.RIGHT && rightSuppressed) {
            arm = leftSuppressed ? null : HumanoidArm.LEFT;
        }
        if (arm == null && leftSuppressed && rightSuppressed) {
            return false;
        }
        // Stored so the next call can detect a side switch.
        lastSwimArm = arm;
        PunchyAnimationManager.SWIM_HANDLER.setActiveArm(arm);
        PunchyAnimationManager.SWIM_HANDLER.setLooping(true);
        PunchyAnimationManager.SWIM_HANDLER.setFrozen(freezeAtStart);
        PunchyAnimationManager.SWIM_HANDLER.setPaused(false);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        float timelineSpeedScale = 1.0f;
        // Only the two swim clips are slowed. For example, a walking swim runs its timeline at 0.6
        // on top of the clip speed multiplier.
        if (clip == PunchyAnimationManager.SWIMING_CLIP || clip == PunchyAnimationManager.SWIMING_ABOVE_CLIP) {
            var mcPlayer = Minecraft.m_91087_().f_91074_;
            boolean sprinting = mcPlayer != null && mcPlayer.m_20142_();
            // Slow the swim animations down when not sprinting.
            if (!sprinting) {
                timelineSpeedScale = SWIM_NO_SHIFT_SPEED_MULTIPLIER;
            }
        }
        PunchyAnimationManager.SWIM_HANDLER.setSpeedMultiplier(speedMultiplier);
        PunchyAnimationManager.SWIM_HANDLER.setTimelineSpeedScale(timelineSpeedScale);
        // A fresh start of the above-water clip continues from POSE_HANDLER's timing when
        // walk-on-water owns the pose, so the surface handoff lines up.
        if (!PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            if (clip == resolveAboveWaterClip() && canRebaseFromWalkOnWater()) {
                PunchyAnimationManager.SWIM_HANDLER.playAtTimeRebasedFromHandlerReturnToOrigin(
                    PunchyAnimationManager.POSE_HANDLER,
                    clip,
                    speedMultiplier,
                    false,
                    0.0f);
            } else {
                PunchyAnimationManager.SWIM_HANDLER.play(clip, speedMultiplier, false, false);
            }
        } else if (PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() != clip) {
            AnimationClip previousClip = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
            float startAt = remapSwimTransitionStartTime(
                previousClip,
                clip,
                PunchyAnimationManager.SWIM_HANDLER.getCurrentTime());
            // Going from the above-water clip to underwater uses a dynamic blend instead, so the
            // remapped startAt is not used in that case.
            if (previousClip == resolveAboveWaterClip() && clip == PunchyAnimationManager.SWIMING_CLIP) {
                PunchyAnimationManager.SWIM_HANDLER.playWithBlendFromCurrentDynamic(clip, speedMultiplier, false);
            } else {
                PunchyAnimationManager.SWIM_HANDLER.playAtTimeRebasedFromCurrentReturnToOrigin(
                    clip,
                    speedMultiplier,
                    false,
                    startAt);
            }
        }
        return true;
    }

    /**
     * Owns SWIM_HANDLER for the falling clip. It starts the clip during a long fall toward water
     * and stops it on entering water, landing, or leaving the falling state.
     */
    private void handleFallingInWater(Minecraft client, boolean inWater, boolean onGround) {
        AnimationClip clip = PunchyAnimationManager.FALLING_IN_WATER_CLIP;
        // With no falling clip loaded, the flag is cleared and nothing else happens.
        if (clip == null) {
            wasFallingInWater = false;
            return;
        }
        // Any active main pose animation cancels the falling clip without clearing.
        if (isMainAnimationActive()) {
            if (wasFallingInWater) {
                stopFallingInWaterWithoutClear();
                wasFallingInWater = false;
                lastSwimArm = null;
            }
            return;
        }
        // While falling is active this tick only checks its end conditions. It never restarts the
        // clip.
        if (wasFallingInWater) {
            if (inWater || onGround || !isActuallyFallingTowardWater(client)) {
                stopFallingInWater();
                // Prevent swim overlay from immediately starting in the same frame.
                suppressSwimThisTick = true;
                wasFallingInWater = false;
                lastSwimArm = null;
            }
            return;
        }

        if (inWater || !shouldStartFallingInWater(client)) {
            return;
        }
        boolean leftBlockedByFlag = isArmBlockedBySwimFlag(client, HumanoidArm.LEFT);
        boolean rightBlockedByFlag = isArmBlockedBySwimFlag(client, HumanoidArm.RIGHT);
        if (leftBlockedByFlag && rightBlockedByFlag) {
            return;
        }
        // Another clip, such as a swim clip, already on the handler is not replaced by the falling
        // clip.
        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying()
            && PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() != clip) {
            return;
        }
        // With exactly one arm blocked by its held stack, the clip is forced onto the other arm
        // and dual handling is ignored.
        HumanoidArm forcedArm = null;
        if (leftBlockedByFlag && !rightBlockedByFlag) {
            forcedArm = HumanoidArm.RIGHT;
        } else if (rightBlockedByFlag && !leftBlockedByFlag) {
            forcedArm = HumanoidArm.LEFT;
        }
        PunchyAnimationManager.SWIM_HANDLER.setIgnoreDualHanded(forcedArm != null);
        PunchyAnimationManager.SWIM_HANDLER.setActiveArm(forcedArm);
        if (leftBlockedByFlag) {
            PunchyAnimationManager.SWIM_HANDLER.requestSkipArm(HumanoidArm.LEFT);
        }
        if (rightBlockedByFlag) {
            PunchyAnimationManager.SWIM_HANDLER.requestSkipArm(HumanoidArm.RIGHT);
        }
        PunchyAnimationManager.SWIM_HANDLER.setLooping(true);
        PunchyAnimationManager.SWIM_HANDLER.setTimelineSpeedScale(1.0f);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        // Only restarts when not already running this clip, with a 0.64 second blend-in. The flag
        // is set in either case.
        if (!PunchyAnimationManager.SWIM_HANDLER.isPlaying()
            || PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() != clip) {
            PunchyAnimationManager.SWIM_HANDLER.setBlendInDurationNext(FALLING_IN_WATER_BLEND_IN_SECONDS);
            PunchyAnimationManager.SWIM_HANDLER.play(clip, speedMultiplier, false, false);
        }
        wasFallingInWater = true;
    }

    /**
     * Called when falling ends normally. Looping and timeline scale go back to defaults before the
     * blend-out stop.
     */
    private void stopFallingInWater() {
        PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
        PunchyAnimationManager.SWIM_HANDLER.setTimelineSpeedScale(1.0f);
        PunchyAnimationManager.SWIM_HANDLER.stopImmediateWithBlendOut();
    }

    /**
     * Variant used when a main pose animation takes over, calling stopWithoutClear instead of the
     * blend-out stop.
     */
    private void stopFallingInWaterWithoutClear() {
        PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
        PunchyAnimationManager.SWIM_HANDLER.setTimelineSpeedScale(1.0f);
        PunchyAnimationManager.SWIM_HANDLER.stopWithoutClear();
    }

    /**
     * Needs an active downward fall and water at least 5 blocks below. A scan result of -1,
     * meaning no water or a solid block first, fails.
     */
    private boolean shouldStartFallingInWater(Minecraft client) {
        if (client.f_91074_ == null) {
            return false;
        }
        if (!isActuallyFallingTowardWater(client)) {
            return false;
        }
        int distanceToWater = findWaterDistanceBelow(
                client.f_91074_.m_9236_(),
                client.f_91074_.m_20183_());
        return distanceToWater >= MIN_FALL_HEIGHT_BLOCKS;
    }

    private boolean isActuallyFallingTowardWater(Minecraft client) {
        if (client == null || client.f_91074_ == null) {
            return false;
        }
        // Airborne only.
        if (client.f_91074_.m_20096_() || client.f_91074_.m_20069_() || client.f_91074_.m_21255_()) {
            return false;
        }
        // A set f_35935_ flag on m_150110_() also rules out falling.
        if (client.f_91074_.m_150110_().f_35935_) {
            return false;
        }
        // Must be moving downward.
        if (client.f_91074_.m_20184_().f_82480_ >= -0.08) {
            return false;
        }
        // Ignore tiny edge hops and only treat meaningful fall distance as a fall.
        return client.f_91074_.f_19789_ > 1.5f;
    }

    /**
     * Scans straight down from the start block, which is included, and returns the distance to the
     * water surface or -1. If the start block is itself water, the surface is startY + 1 and
     * max(0, -1) returns 0.
     */
    private int findWaterDistanceBelow(Level level, BlockPos start) {
        if (level == null || start == null) {
            return -1;
        }
        int startY = start.m_123342_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(
                start.m_123341_(),
                startY,
                start.m_123343_());
        for (int i = 0; i <= MAX_WATER_SCAN_BLOCKS; i++) {
            int y = startY - i;
            pos.m_142448_(y);
            // Water is tested before solidity, so a water position ends the scan even if it also
            // passes the solid check.
            if (level.m_6425_(pos).m_205070_(FluidTags.f_13131_)) {
                int waterSurfaceY = y + 1;
                return Math.max(0, startY - waterSurfaceY);
            }
            // Stop at the first solid block.
            if (level.m_8055_(pos).m_280555_()) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Normal swim stop: looping and timeline scale are reset, then the handler stops with a
     * blend-out.
     */
    private void stopSwim() {
        PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
        PunchyAnimationManager.SWIM_HANDLER.setTimelineSpeedScale(1.0f);
        PunchyAnimationManager.SWIM_HANDLER.stopImmediateWithBlendOut();
    }

    /**
     * Swim stop used when a dual-handed main pose takes over, calling stopWithoutClear.
     */
    private void stopSwimWithoutClear() {
        PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
        PunchyAnimationManager.SWIM_HANDLER.setTimelineSpeedScale(1.0f);
        PunchyAnimationManager.SWIM_HANDLER.stopWithoutClear();
    }

    /**
     * Stops the handler only when one of the three swim-family clips is playing. Any other clip is
     * left running, but all flags are reset either way.
     */
    private void stopAllSwimOverlays() {
        if (!PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            wasSwimming = false;
            wasFallingInWater = false;
            lastSwimArm = null;
            return;
        }
        AnimationClip clip = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
        if (clip == PunchyAnimationManager.SWIMING_CLIP
            || clip == PunchyAnimationManager.SWIMING_ABOVE_CLIP
            || clip == PunchyAnimationManager.FALLING_IN_WATER_CLIP) {
            PunchyAnimationManager.SWIM_HANDLER.setLooping(false);
            PunchyAnimationManager.SWIM_HANDLER.setTimelineSpeedScale(1.0f);
            PunchyAnimationManager.SWIM_HANDLER.stopWithoutClear();
        }
        wasSwimming = false;
        wasFallingInWater = false;
        lastSwimArm = null;
    }

    /**
     * Maps input to a single arm, or to null for both arms or none.
     */
    private HumanoidArm resolveSwimArm(boolean forward, boolean left, boolean right, HumanoidArm mainArm) {
        if (mainArm != null) {
            return opposite(mainArm);
        }
        if (forward || (left && right)) {
            return null;
        }
        if (left) {
            return HumanoidArm.RIGHT;
        }
        if (right) {
            return HumanoidArm.LEFT;
        }
        return null;
    }

    /**
     * True only while POSE_HANDLER is playing a non-null clip.
     */
    private boolean isMainAnimationActive() {
        return PunchyAnimationManager.POSE_HANDLER.isPlaying()
            && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() != null;
    }

    /**
     * Dual-handed if the manager's dual flag is active, or otherwise when neither POSE_HANDLER's
     * active arm nor the source arm is set.
     */
    private boolean isMainDualHanded() {
        if (!isMainAnimationActive()) {
            return false;
        }
        if (PunchyAnimationManager.isDualHandedActive()) {
            return true;
        }
        if (PunchyAnimationManager.POSE_HANDLER.getActiveArm() != null) {
            return false;
        }
        if (PunchyAnimationManager.getSourceArm() != null) {
            return false;
        }
        return PunchyAnimationManager.POSE_HANDLER.getActiveArm() == null;
    }

    /**
     * Matches equip poses by lowercased name. For example, "Hand_In_Sword" becomes "hand_in_sword"
     * and passes the "hand_in_" prefix test. It is then dual-handed only if no active arm is set
     * and the clip is dual at its current time.
     */
    private boolean isDualHandedEquipPoseActive() {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        }
        String name = clip.getName();
        if (name == null || name.isBlank()) {
            return false;
        }
        String key = name.toLowerCase(Locale.ROOT);
        if (!(key.equals("hand_in")
                || key.equals("hand_out")
                || key.startsWith("hand_in_")
                || key.startsWith("hand_out_"))) {
            return false;
        }
        if (PunchyAnimationManager.POSE_HANDLER.getActiveArm() != null) {
            return false;
        }
        return PunchyAnimationManager.isDualHandedActive(clip,
            PunchyAnimationManager.POSE_HANDLER.getCurrentTime());
    }

    /**
     * Null when no main animation runs or it is dual-handed. Otherwise it is POSE_HANDLER's active
     * arm, falling back to the source arm, which may also be null.
     */
    private HumanoidArm resolveMainArm() {
        if (!isMainAnimationActive()) {
            return null;
        }
        if (isMainDualHanded()) {
            return null;
        }
        HumanoidArm active = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        if (active != null) {
            return active;
        }
        return PunchyAnimationManager.getSourceArm();
    }

    /**
     * While a swim clip plays, the arm used by the main pose is skipped each tick. When the main
     * pose releases it, that arm is blended back in once. The falling clip is not affected.
     */
    private void suppressSwimArmForMainAnimation() {
        if (!PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            suppressedMainArm = null;
            return;
        }
        AnimationClip clip = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
        if (clip != PunchyAnimationManager.SWIMING_CLIP
            && clip != PunchyAnimationManager.SWIMING_ABOVE_CLIP) {
            suppressedMainArm = null;
            return;
        }
        HumanoidArm mainArm = resolveMainArm();
        if (mainArm != null) {
            PunchyAnimationManager.SWIM_HANDLER.requestSkipArm(mainArm);
            suppressedMainArm = mainArm;
            return;
        }
        if (suppressedMainArm != null) {
            PunchyAnimationManager.SWIM_HANDLER.requestBlendInArm(suppressedMainArm);
            suppressedMainArm = null;
        }
    }

    /**
     * Any non-LEFT input, including null, yields LEFT.
     */
    private HumanoidArm opposite(HumanoidArm arm) {
        return arm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
    }

    /**
     * The player's main arm from m_5737_ is checked against the m_21205_ stack. The other arm is
     * checked against the m_21206_ stack.
     */
    private boolean isArmBlockedBySwimFlag(Minecraft client, HumanoidArm arm) {
        if (client == null || client.f_91074_ == null || arm == null) {
            return false;
        }
        boolean mainRight = client.f_91074_.m_5737_() == HumanoidArm.RIGHT;
        HumanoidArm mainArm = mainRight ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
        if (arm == mainArm) {
            return PunchyTuningConfig.isSwimingDisabledForStack(client.f_91074_.m_21205_());
        }
        return PunchyTuningConfig.isSwimingDisabledForStack(client.f_91074_.m_21206_());
    }

    /**
     * Counts consecutive water blocks upward from the feet, up to 4, and needs at least 2. For
     * example, water at the feet and one block above, with air above that, counts 2 and returns
     * true.
     */
    private boolean isDeepWaterForSwim(Minecraft client) {
        if (client == null || client.f_91074_ == null) {
            return false;
        }
        Level level = client.f_91074_.m_9236_();
        BlockPos feet = client.f_91074_.m_20183_();
        if (!level.m_6425_(feet).m_205070_(FluidTags.f_13131_)) {
            return false;
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(
                feet.m_123341_(),
                feet.m_123342_(),
                feet.m_123343_());
        int waterAbove = 0;
        for (int i = 0; i < 4; i++) {
            pos.m_142448_(feet.m_123342_() + i);
            if (!level.m_6425_(pos).m_205070_(FluidTags.f_13131_)) {
                break;
            }
            waterAbove++;
        }
        return waterAbove >= 2;
    }

    /**
     * Above-water swimming means not submerged, not matched by m_204029_ for the water tag, no
     * solid block under the feet, yet water touches the lower part of the hitbox.
     */
    private boolean isAboveWaterSwimming(Minecraft client) {
        if (client == null || client.f_91074_ == null) {
            return false;
        }
        if (client.f_91074_.m_5842_()
            || client.f_91074_.m_204029_(FluidTags.f_13131_)) {
            return false;
        }
        if (hasSolidSupportAtFeet(client)) {
            return false;
        }
        return hasWaterContactAnyDepth(client);
    }

    /**
     * When the preloaded clip is absent, it falls back to a lookup by the name "swiming_above", so
     * callers compare against this result rather than the field.
     */
    private AnimationClip resolveAboveWaterClip() {
        if (PunchyAnimationManager.SWIMING_ABOVE_CLIP != null) {
            return PunchyAnimationManager.SWIMING_ABOVE_CLIP;
        }
        return PunchyAnimationManager.resolveCustomClip("swiming_above");
    }

    /**
     * Rebasing needs POSE_HANDLER to hold a clip that is playing or blending out, with
     * walk-on-water owning that pose.
     */
    private boolean canRebaseFromWalkOnWater() {
        PoseHandler source = PunchyAnimationManager.POSE_HANDLER;
        if (source == null
            || source.getCurrentClip() == null
            || !(source.isPlaying() || source.isBlendOutActive())) {
            return false;
        }
        WalkOnWaterStateMachine walkOnWater = PunchyClient.getWalkOnWaterStateMachine();
        return walkOnWater != null && walkOnWater.isCurrentPoseOwnedByWalkOnWater();
    }

    /**
     * Maps a time to the same fraction of the target clip's length. For example, from length 2.0
     * at time 5.0, 5.0 % 2.0 = 1.0, a fraction of 0.5, gives 0.6 on a 1.2 long clip. A null clip
     * or a non-positive length gives 0.
     */
    private float remapSwimTransitionStartTime(AnimationClip fromClip, AnimationClip toClip, float fromTime) {
        if (fromClip == null || toClip == null) {
            return 0.0f;
        }
        float fromLength = fromClip.getLength();
        float toLength = toClip.getLength();
        if (fromLength <= 0.0f || toLength <= 0.0f) {
            return 0.0f;
        }
        // Java's % keeps the sign of the dividend, so a negative time is wrapped up into the range
        // 0 to fromLength.
        float normalized = fromTime % fromLength;
        if (normalized < 0.0f) {
            normalized += fromLength;
        }
        return (normalized / fromLength) * toLength;
    }

    /**
     * Samples a 3 by 3 grid just above the hitbox bottom. It is true when a sampled block is water
     * and the block under it is a non-water solid block.
     */
    private boolean isShallowWater(Minecraft client) {
        if (client == null || client.f_91074_ == null) {
            return false;
        }
        Level level = client.f_91074_.m_9236_();
        AABB bounds = client.f_91074_.m_20191_();
        double sampleY = bounds.f_82289_ + 0.05;
        // The inset is capped at 0.2 and is a quarter of the width. For a width of 0.6 it is 0.15,
        // giving samples at minX + 0.15, maxX - 0.15 and the center.
        double insetX = Math.min(0.2, bounds.m_82362_() * 0.25);
        double insetZ = Math.min(0.2, bounds.m_82385_() * 0.25);
        double[] sampleXs = {
            bounds.f_82288_ + insetX,
            bounds.f_82291_ - insetX,
            (bounds.f_82288_ + bounds.f_82291_) * 0.5
        };
        double[] sampleZs = {
            bounds.f_82290_ + insetZ,
            bounds.f_82293_ - insetZ,
            (bounds.f_82290_ + bounds.f_82293_) * 0.5
        };

        for (double sampleX : sampleXs) {
            for (double sampleZ : sampleZs) {
                BlockPos waterPos = BlockPos.m_274561_(sampleX, sampleY, sampleZ);
                if (!level.m_6425_(waterPos).m_205070_(FluidTags.f_13131_)) {
                    continue;
                }
                BlockPos below = waterPos.m_7495_();
                if (!level.m_6425_(below).m_205070_(FluidTags.f_13131_)
                        && level.m_8055_(below).m_280555_()) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean hasSolidSupportAtFeet(Minecraft client) {
        if (client == null || client.f_91074_ == null) {
            return false;
        }
        Level level = client.f_91074_.m_9236_();
        AABB bounds = client.f_91074_.m_20191_();
        // Samples 0.05 below the hitbox bottom over the same 3 by 3 inset grid. Any solid block
        // there counts as support.
        double sampleY = bounds.f_82289_ - 0.05;
        double insetX = Math.min(0.2, bounds.m_82362_() * 0.25);
        double insetZ = Math.min(0.2, bounds.m_82385_() * 0.25);
        double[] sampleXs = {
            bounds.f_82288_ + insetX,
            bounds.f_82291_ - insetX,
            (bounds.f_82288_ + bounds.f_82291_) * 0.5
        };
        double[] sampleZs = {
            bounds.f_82290_ + insetZ,
            bounds.f_82293_ - insetZ,
            (bounds.f_82290_ + bounds.f_82293_) * 0.5
        };
        for (double sampleX : sampleXs) {
            for (double sampleZ : sampleZs) {
                BlockPos supportPos = BlockPos.m_274561_(sampleX, sampleY, sampleZ);
                if (level.m_8055_(supportPos).m_280555_()) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean hasWaterContactAnyDepth(Minecraft client) {
        if (client == null || client.f_91074_ == null) {
            return false;
        }
        Level level = client.f_91074_.m_9236_();
        AABB bounds = client.f_91074_.m_20191_();
        // Four heights over a 3 by 3 grid, up to 36 lookups, stopping at the first water hit. The
        // top sample is capped at minY + 0.45, or 0.05 under a lower box top.
        double[] sampleYs = {
            bounds.f_82289_ + 0.01,
            bounds.f_82289_ + 0.08,
            bounds.f_82289_ + 0.16,
            Math.min(bounds.f_82292_ - 0.05, bounds.f_82289_ + 0.45)
        };
        double insetX = Math.min(0.2, bounds.m_82362_() * 0.25);
        double insetZ = Math.min(0.2, bounds.m_82385_() * 0.25);
        double[] sampleXs = {
            bounds.f_82288_ + insetX,
            bounds.f_82291_ - insetX,
            (bounds.f_82288_ + bounds.f_82291_) * 0.5
        };
        double[] sampleZs = {
            bounds.f_82290_ + insetZ,
            bounds.f_82293_ - insetZ,
            (bounds.f_82290_ + bounds.f_82293_) * 0.5
        };
        for (double sampleY : sampleYs) {
            for (double sampleX : sampleXs) {
                for (double sampleZ : sampleZs) {
                    BlockPos samplePos = BlockPos.m_274561_(sampleX, sampleY, sampleZ);
                    if (level.m_6425_(samplePos).m_205070_(FluidTags.f_13131_)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
