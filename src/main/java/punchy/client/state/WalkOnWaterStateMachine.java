/*
 * Drives a first-person arm animation in three phases (start, loop, end) while the player stands
 * in a one-block layer of fluid on solid ground or on a solid floor under fluid, using clips
 * resolved from the held item's "walk_on_water_v2" config entry. tick() is the entry point and
 * must run once per client tick; it checks the trigger, then either advances a self-timed render
 * pipeline or drives the shared PunchyAnimationManager.POSE_HANDLER. When the render pipeline is
 * on, the public apply*ToMatrix and query methods read the phase times and blend pairs that tick()
 * stored. Two grace counters keep the trigger alive briefly after support is lost. In the handler
 * path, a suspension record lets a foreign clip take over and later resume the walk clip at the
 * saved time.
 */
package punchy.client.state;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

/**
 * One instance holds all phase, clip, suspension and blend state. Render-time methods depend on
 * the previous/current value pairs written during tick(), so tick() must run before those methods
 * are used in a frame.
 */
public class WalkOnWaterStateMachine {
    private static final boolean LOG_WALK_ON_WATER_DEBUG = true;
    /**
     * Upper bound shared by both grace counters. With one step per tick, the trigger is held for
     * at most 20 extra ticks after the underlying check turns inactive.
     */
    private static final int IN_WATER_TRIGGER_GAP_TICKS = 20;
    /**
     * Return-to-origin speeds handed to the handler before a rebased play. The default is used
     * when start or loop begins, the faster END value when the end clip takes over, and the slower
     * RESUME value when a suspended phase resumes.
     */
    private static final float REBASE_RETURN_SPEED_DEFAULT = 1.7f;
    private static final float REBASE_RETURN_SPEED_END = 4.5f;
    private static final float REBASE_RETURN_SPEED_RESUME = 1.15f;
    /**
     * Blend-in time used by resumePhaseClip when an equip transition ended recently and no equip
     * bridge is active.
     */
    private static final float EQUIP_TO_WALK_ON_WATER_BLEND_SECONDS = 0.2f;
    /**
     * START asks for the loop handoff once the handler time reaches length minus this lead. For a
     * 1.0 s start clip, the request begins at 0.75 s and is retried every tick until
     * handoffToLoopAtCurrentTick accepts it.
     */
    private static final float V2_LOOP_HANDOFF_REQUEST_LEAD_SECONDS = 0.25f;
    /**
     * Timeline effect names searched in the start clip (primary first, then the alias) and in the
     * end clip, and only while the offhand holds something.
     */
    private static final String START_WITH_OFFHAND_EFFECT = "start_here_if_off_hand_item";
    private static final String START_WITH_OFFHAND_EFFECT_ALIAS = "start_if_offhand_item";
    private static final String END_STOP_WITH_OFFHAND_EFFECT = "stop_if_offhand_item";

    /**
     * NONE means no walk clip is owned. START, LOOP and END map onto startClip, loopClip and
     * endClip in both pipelines.
     */
    private enum Phase {
        NONE,
        START,
        LOOP,
        END
    }

    private Phase phase = Phase.NONE;
    /**
     * Config entry and the three clips from the last accepted selection. matchesActiveSelection
     * compares new selections against these by reference.
     */
    private PunchyTuningConfig.CustomAnimationEntry activeEntry;
    private AnimationClip startClip;
    private AnimationClip loopClip;
    private AnimationClip endClip;
    /**
     * The clip this machine currently drives: the handler's current clip in the handler path, or
     * the sampled clip in the render path.
     */
    private AnimationClip activeClip;
    /**
     * Copy of the source stack taken when a selection is accepted. Copying keeps later changes to
     * the live stack from altering the stored value.
     */
    private ItemStack lastStack = ItemStack.f_41583_;
    /**
     * Last logged trigger state and selection summary, used so repeated identical states are not
     * reported again.
     */
    private Boolean lastTriggerActive;
    private String lastTriggerReason;
    private String lastResolvedSummary;
    /**
     * Last event|details string passed to debugWalkOnWater. An identical snapshot is skipped.
     */
    private String lastDebugSnapshot;
    private Phase lastLoggedPhase = Phase.NONE;
    /**
     * Suspension record. While a foreign clip plays, suspendedPhase and suspendedTime hold where
     * to resume. captureOwnedPhaseTime refreshes them every tick while the walk clip is still
     * current.
     */
    private boolean suspendedByForeignClip = false;
    private Phase suspendedPhase = Phase.NONE;
    private float suspendedTime;
    /**
     * Set when a loop resumes with no movement key held. The loop keeps playing until the rebase
     * return finishes or movement starts, and only then pauses.
     */
    private boolean pauseLoopAfterResumeBlend = false;
    /**
     * Tick counters for the two grace windows. They are reset to 0 whenever the trigger is really
     * active or a grace condition no longer holds.
     */
    private int inWaterTriggerGapTicks = 0;
    private int unsupportedWaterGraceTicks = 0;
    /**
     * Clip that was active when stopAndReset ran. isCurrentPoseOwnedByWalkOnWater and
     * isActiveOrHandingOff still count it as owned while it plays or blends out.
     */
    private AnimationClip handoffClip;

    /**
     * Equip bridge: while an equip animation holds the handler, the walk clip is sampled
     * separately from equipBridgeTime. The previous value lets render frames place the pose
     * between ticks.
     */
    private final PoseHandler equipBridgeSampler = new PoseHandler();
    private boolean equipBridgeActive;
    private AnimationClip equipBridgeClip;
    private float equipBridgeTime;
    private float previousEquipBridgeTime;
    /**
     * Selects the pipeline. When true, tick() returns after tickRenderLocomotion and the
     * handler-driven path below it does not run.
     */
    private boolean renderLocomotionPipeline = true;
    private final PoseHandler renderLocomotionSampler = new PoseHandler();
    private boolean renderLocomotionActive;
    /**
     * Render phase time in seconds for activeClip, plus its value from the previous tick, so
     * partialTicks can place a frame between them.
     */
    private float renderPhaseTime;
    private float previousRenderPhaseTime;
    /**
     * Blend durations in seconds, each turned into a per-tick step of 0.05 / duration. 0.12 s
     * gives a step of about 0.417 (about 3 ticks to reach 1), and 0.2 s gives a step of 0.25 (4
     * ticks).
     */
    private static final float RENDER_ENTRY_BLEND_SECONDS = 0.12f;
    private static final float RENDER_PHASE_HANDOFF_BLEND_SECONDS = 0.12f;
    private static final float SURFACE_SWIM_HANDOFF_BLEND_SECONDS = 0.2f;
    private static final float DRY_OUT_HANDOFF_BLEND_SECONDS = 0.20f;
    /**
     * Entry blend fades the pose in from identity during START. It only starts at 0 when
     * locomotion begins from inactive. A value of 1.0 means no fade.
     */
    private float renderEntryBlend = 1.0f;
    private float previousRenderEntryBlend = 1.0f;
    /**
     * Phase handoff: the outgoing clip stays frozen at renderPhaseHandoffTime while the blend
     * rises from 0 to 1 toward the incoming clip.
     */
    private boolean renderPhaseHandoffActive;
    private AnimationClip renderPhaseHandoffClip;
    private float renderPhaseHandoffTime;
    private float renderPhaseHandoffBlend = 1.0f;
    private float previousRenderPhaseHandoffBlend = 1.0f;
    /**
     * Foreground handoffs fade the whole locomotion pose back toward identity. They are started
     * from outside through beginSurfaceSwimHandoff or beginDryOutHandoff. When one finishes,
     * locomotion is deactivated.
     */
    private boolean renderSurfaceSwimHandoff;
    private float renderSurfaceSwimHandoffBlend = 1.0f;
    private float previousRenderSurfaceSwimHandoffBlend = 1.0f;
    private boolean renderDryOutHandoff;
    private float renderDryOutHandoffBlend = 1.0f;
    private float previousRenderDryOutHandoffBlend = 1.0f;

    /**
     * Per-tick entry point. Missing client state or a failed options check resets everything
     * first. The render pipeline then takes over if enabled. Otherwise the handler path resolves
     * the selection and trigger, handles suspension, and runs the phase switch.
     */
    public void tick(Minecraft client) {
        if (client == null || client.f_91074_ == null || client.f_91073_ == null) {
            stopAndReset(false);
            return;
        }

        // When the options check on this line fails, the walk animation is stopped with a
        // blend-out and all state is cleared.
        if (!client.f_91066_.m_92176_().m_90612_()) {
            stopAndReset(false);
            return;
        }
        if (renderLocomotionPipeline) {
            tickRenderLocomotion(client);
            return;
        }
        // When both hands carry the walk-disable flag, no arm can be resolved, so state is cleared
        // and the handler is stopped without blend-out.
        if (isWalkOnWaterSuppressedByFishingRod(client)) {
            forceDisableReset();
            return;
        }

        InteractionHand sourceHand = resolveWalkOnWaterSourceHand(client);
        ItemStack stack = sourceHand == null ? ItemStack.f_41583_ : client.f_91074_.m_21120_(sourceHand);
        // The entry and its three clips come from the stack in the resolved source hand. If any
        // clip is missing, the selection is INVALID.
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "walk_on_water_v2");
        WalkOnWaterSelection selection = entry != null ? resolveSelection(client, stack, entry) : WalkOnWaterSelection.INVALID;
        // The gap grace runs before the unsupported-water grace. Once the gap has already turned
        // the trigger active, the second grace sees it as active and resets its own counter.
        TriggerState triggerState = applyInWaterTriggerGap(client, evaluateTrigger(client));
        triggerState = applyUnsupportedWaterGrace(client, triggerState);
        boolean triggerActive = triggerState.active();
        updatePersistentWalkOnWaterType(sourceHand, triggerActive);
        logTriggerState(client, entry, selection, triggerState);

        // Records the handler time before any yield check, so suspension resumes from the last
        // tick the walk clip was still current.
        captureOwnedPhaseTime();

        if (shouldYieldToForeignClip()) {
            suspendForForeignClip();
            return;
        }

        // While suspended, the equip bridge keeps time during an equip. Otherwise the clips are
        // refreshed if the selection changed, and resumeFromSuspendedState chooses between
        // resuming, ending or dropping the suspension.
        if (suspendedByForeignClip) {
            if (HandEquipStateMachine.isEquipInProgress()) {
                tickEquipBridge(client);
                return;
            }
            if (!selection.isValid()) {
                stopAndReset(false);
                return;
            }
            if (activeEntry != entry || !matchesActiveSelection(selection)) {
                activeEntry = entry;
                startClip = selection.start();
                loopClip = selection.loop();
                endClip = selection.end();
                logResolvedSelection(entry, selection);
            }
            resumeFromSuspendedState(triggerActive);
            return;
        }

        // An invalid selection stops an active phase at once without blend-out. If nothing is
        // active, it leaves state as it is.
        if (!selection.isValid()) {
            if (phase != Phase.NONE) {
                stopAndReset(true);
            }
            return;
        }

        // A new selection, even one with the same entry, restarts from scratch. With an active
        // trigger the start clip plays, or waits behind a running equip. Without one the machine
        // idles in NONE.
        boolean needsRestart = phase == Phase.NONE || !matchesActiveSelection(selection);
        if (needsRestart) {
            activeEntry = entry;
            startClip = selection.start();
            loopClip = selection.loop();
            endClip = selection.end();
            lastStack = copyStack(stack);
            logResolvedSelection(entry, selection);
            if (triggerActive) {
                if (HandEquipStateMachine.isEquipInProgress()) {
                    suspendStartUntilEquipFinishes();
                } else {
                    startStartPhase();
                }
            } else {
                phase = Phase.NONE;
                activeClip = null;
            }
            return;
        }

        activeEntry = entry;
        lastStack = copyStack(stack);
        // True only while the gap grace alone keeps the trigger alive and no solid block lies
        // under the feet. START and LOOP then pause the handler instead of advancing.
        boolean pauseForGapWithoutSupport = shouldPauseForInWaterGapWithoutSupport(client, triggerState);

        switch (phase) {
            case NONE -> {
                if (!triggerActive) {
                    return;
                }
                if (HandEquipStateMachine.isEquipInProgress()) {
                    suspendStartUntilEquipFinishes();
                    return;
                }
                startStartPhase();
            }
            case START -> {
                // While the trigger holds, START either pauses, asks for the loop handoff near the
                // clip end, or keeps playing. When the trigger drops, it hands over to swimming if
                // the player is unsupported in fluid, or plays the end clip.
                if (triggerActive) {
                    if (pauseForGapWithoutSupport) {
                        PunchyAnimationManager.POSE_HANDLER.setPaused(true);
                    } else {
                        if (isNearClipEnd(startClip, V2_LOOP_HANDOFF_REQUEST_LEAD_SECONDS)) {
                            startLoopPhase(true);
                        } else {
                            PunchyAnimationManager.POSE_HANDLER.setPaused(false);
                        }
                    }
                    return;
                }
                if (shouldHandOffToSwimAbove(client)) {
                    stopAndReset(false);
                    return;
                }
                startEndPhase();
            }
            case LOOP -> {
                if (!triggerActive) {
                    if (shouldHandOffToSwimAbove(client)) {
                        stopAndReset(false);
                    } else {
                        startEndPhase();
                    }
                    return;
                }
                // If the loop clip is no longer the handler's playing clip, it is restarted rather
                // than adjusted.
                if (!isPlaying(loopClip)) {
                    startLoopPhase();
                    return;
                }
                PunchyAnimationManager.POSE_HANDLER.setLooping(true);
                boolean movementActive = isMovementKeyActive(client);
                PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
                if (pauseForGapWithoutSupport) {
                    handler.setPaused(true);
                    handler.setSecondaryPaused(true);
                    return;
                }
                HumanoidArm offArm = resolveArm(client.f_91074_, InteractionHand.OFF_HAND);
                // A copy of the loop running on the offhand arm as the secondary clip pauses and
                // resumes with movement, just like the primary.
                if (handler.getSecondaryClip() == loopClip && offArm != null && handler.getSecondaryArm() == offArm) {
                    handler.setSecondaryPaused(!movementActive);
                }
                // After a resume with no movement, the loop stays unpaused until the rebase return
                // to origin finishes, then pauses. Pressing a movement key at any point clears the
                // flag.
                if (pauseLoopAfterResumeBlend) {
                    if (movementActive) {
                        pauseLoopAfterResumeBlend = false;
                        handler.setPaused(false);
                    } else if (!PunchyAnimationManager.POSE_HANDLER.isRebaseReturnToOriginActive()) {
                        pauseLoopAfterResumeBlend = false;
                        handler.setPaused(true);
                    } else {
                        handler.setPaused(false);
                    }
                } else {
                    handler.setPaused(!movementActive);
                }
            }
            // An active trigger in END restarts the start clip. Otherwise the end clip can stop
            // early at its offhand stop marker, and state resets once the handler's current clip
            // is no longer the end clip.
            case END -> {
                if (triggerActive) {
                    startStartPhase();
                    return;
                }
                if (shouldStopEndClipEarly(client)) {
                    stopAndReset(false);
                    return;
                }
                if (!isCurrentOrBlending(endClip)) {
                    resetState();
                }
            }
        }
    }

    /**
     * Render pipeline tick. A running foreground handoff only advances its blend. Otherwise the
     * selection and trigger are evaluated and the self-timed phase moves forward by 0.05 s per
     * tick, with no handler play calls.
     */
    private void tickRenderLocomotion(Minecraft client) {
        if (isWalkOnWaterSuppressedByFishingRod(client)) {
            deactivateRenderLocomotion();
            return;
        }

        // A foreground handoff freezes the phase. For a 0.2 s handoff the blend goes 0, 0.25, 0.5,
        // 0.75, 1.0. Deactivation waits one more tick, until both previous and current are 1, so
        // the last render frames still reach the full fade.
        if (renderSurfaceSwimHandoff || renderDryOutHandoff) {
            float duration;
            if (renderDryOutHandoff) {
                duration = DRY_OUT_HANDOFF_BLEND_SECONDS;
            } else {
                duration = SURFACE_SWIM_HANDOFF_BLEND_SECONDS;
            }

            if (renderDryOutHandoff) {
                previousRenderDryOutHandoffBlend = renderDryOutHandoffBlend;
                renderDryOutHandoffBlend = Math.min(1.0f, renderDryOutHandoffBlend + 0.05f / duration);
            } else {
                previousRenderSurfaceSwimHandoffBlend = renderSurfaceSwimHandoffBlend;
                renderSurfaceSwimHandoffBlend = Math.min(1.0f, renderSurfaceSwimHandoffBlend + 0.05f / duration);
            }
            if (renderDryOutHandoff
                    ? previousRenderDryOutHandoffBlend >= 1.0f && renderDryOutHandoffBlend >= 1.0f
                    : previousRenderSurfaceSwimHandoffBlend >= 1.0f && renderSurfaceSwimHandoffBlend >= 1.0f) {
                deactivateRenderLocomotion();
            }
            return;
        }

        InteractionHand sourceHand = resolveWalkOnWaterSourceHand(client);
        ItemStack sourceStack = sourceHand == null ? ItemStack.f_41583_ : client.f_91074_.m_21120_(sourceHand);
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(
                sourceStack,
                "walk_on_water_v2"
        );
        WalkOnWaterSelection selection = entry == null
                ? WalkOnWaterSelection.INVALID
                : resolveSelection(client, sourceStack, entry);
        TriggerState trigger = applyInWaterTriggerGap(client, evaluateTrigger(client));
        trigger = applyUnsupportedWaterGrace(client, trigger);
        updatePersistentWalkOnWaterType(sourceHand, trigger.active());
        logTriggerState(client, entry, selection, trigger);

        if (!selection.isValid()) {
            deactivateRenderLocomotion();
            return;
        }

        // A changed selection while active restarts at START time 0. beginRenderPhase sets the
        // entry blend to 1 in that case, so there is no fade-in.
        boolean selectionChanged = !matchesActiveSelection(selection);
        if (selectionChanged) {
            activeEntry = entry;
            startClip = selection.start();
            loopClip = selection.loop();
            endClip = selection.end();
            logResolvedSelection(entry, selection);
            if (renderLocomotionActive) {
                beginRenderPhase(Phase.START, startClip, 0.0f);
            }
        } else {
            activeEntry = entry;
        }

        // When inactive, locomotion only begins on an active trigger. Begin-from-inactive sets the
        // entry blend to 0, so the pose fades in over about three ticks.
        if (!renderLocomotionActive) {
            if (trigger.active()) {
                beginRenderPhase(Phase.START, startClip, 0.0f);
            }
            return;
        }

        // The previous values are copied before any advance, so render frames of this tick move
        // from the old value to the new one.
        previousRenderPhaseTime = renderPhaseTime;
        previousRenderEntryBlend = renderEntryBlend;
        previousRenderPhaseHandoffBlend = renderPhaseHandoffBlend;
        if (renderPhaseHandoffActive) {
            renderPhaseHandoffBlend = Math.min(
                    1.0f,
                    renderPhaseHandoffBlend + (0.05f / RENDER_PHASE_HANDOFF_BLEND_SECONDS)
            );
            // Clearing waits for a tick where both previous and current blend are 1, so
            // partial-tick frames never drop the outgoing pose early.
            if (previousRenderPhaseHandoffBlend >= 1.0f && renderPhaseHandoffBlend >= 1.0f) {
                clearRenderPhaseHandoff();
            }
        }
        if (phase == Phase.START) {
            renderEntryBlend = Math.min(1.0f, renderEntryBlend + (0.05f / RENDER_ENTRY_BLEND_SECONDS));
        }

        switch (phase) {
            case NONE -> beginRenderPhase(Phase.START, startClip, 0.0f);
            case START -> {
                if (!trigger.active()) {
                    transitionRenderPhase(Phase.END, endClip, 0.0f);
                    return;
                }
                advanceRenderPhase(startClip, client, false);
                // Leftover time carries into the loop. A 1.0 s start clip at 1.03 s enters the
                // loop at 0.03 s, which is then wrapped into the loop length by
                // normalizeRenderTime.
                if (isRenderPhaseFinished(startClip)) {
                    float overflow = Math.max(0.0f, renderPhaseTime - startClip.getLength());
                    transitionRenderPhase(Phase.LOOP, loopClip, overflow);
                }
            }
            case LOOP -> {
                if (!trigger.active()) {
                    transitionRenderPhase(Phase.END, endClip, 0.0f);
                    return;
                }
                advanceRenderPhase(loopClip, client, true);
            }
            case END -> {
                if (trigger.active()) {
                    transitionRenderPhase(Phase.START, startClip, 0.0f);
                    return;
                }
                advanceRenderPhase(endClip, client, false);
                if (isRenderPhaseFinished(endClip)) {
                    deactivateRenderLocomotion();
                }
            }
        }
    }

    /**
     * Switches the render phase without any cross-blend. A null clip deactivates locomotion. The
     * start time is wrapped or bounded to the clip length, and previous equals current so the
     * first frame does not jump.
     */
    private void beginRenderPhase(Phase target, AnimationClip clip, float startTime) {
        if (clip == null) {
            deactivateRenderLocomotion();
            return;
        }
        boolean enteringFromInactive = !renderLocomotionActive;
        renderLocomotionActive = true;
        phase = target;
        activeClip = clip;
        previousRenderPhaseTime = renderPhaseTime = normalizeRenderTime(clip, startTime);
        if (target == Phase.START) {
            previousRenderEntryBlend = renderEntryBlend = enteringFromInactive ? 0.0f : 1.0f;
        } else {
            previousRenderEntryBlend = 1.0f;
            renderEntryBlend = 1.0f;
        }
        logPhaseTransition("locomotion_" + target.name().toLowerCase(Locale.ROOT), clip, renderPhaseTime);
    }

    /**
     * Same as beginRenderPhase, but first saves the outgoing clip and time. A different outgoing
     * clip gets frozen at that time and blended out over 0.12 s. The same clip, or no outgoing
     * clip, clears any handoff.
     */
    private void transitionRenderPhase(Phase target, AnimationClip clip, float startTime) {
        AnimationClip outgoing = activeClip;
        float outgoingTime = renderPhaseTime;
        beginRenderPhase(target, clip, startTime);
        if (outgoing != null && outgoing != clip) {
            renderPhaseHandoffActive = true;
            renderPhaseHandoffClip = outgoing;
            renderPhaseHandoffTime = normalizeRenderTime(outgoing, outgoingTime);
            renderPhaseHandoffBlend = 0.0f;
            previousRenderPhaseHandoffBlend = 0.0f;
        } else {
            clearRenderPhaseHandoff();
        }
    }

    /**
     * A loop advanced with pauseWhenStill holds its time while no movement key is down. Time grows
     * by 0.05 s times the clip speed multiplier. At speed 1, a 0.8 s loop at 0.78 goes to 0.83,
     * which wraps to 0.03.
     */
    private void advanceRenderPhase(AnimationClip clip, Minecraft client, boolean pauseWhenStill) {
        if (clip == null || pauseWhenStill && !isMovementKeyActive(client)) {
            return;
        }
        renderPhaseTime += 0.05f * PunchyAnimationManager.clipSpeedMultiplier(clip);
        if (clip.isLoop() && clip.getLength() > 0.0f) {
            renderPhaseTime = renderPhaseTime % clip.getLength();
        }
    }

    /**
     * Looping clips never finish. A non-looping clip finishes once its time reaches its length,
     * including a zero-length clip at time 0.
     */
    private boolean isRenderPhaseFinished(AnimationClip clip) {
        return clip != null && !clip.isLoop() && renderPhaseTime >= clip.getLength();
    }

    /**
     * Zero or negative lengths map to 0. Non-looping clips are bounded through Mth with 0 and the
     * length. Loops wrap, and Java's % keeps the sign, so a 2 s loop at -0.5 gives -0.5 + 2 = 1.5.
     */
    private float normalizeRenderTime(AnimationClip clip, float time) {
        if (clip == null || clip.getLength() <= 0.0f) {
            return 0.0f;
        }
        if (!clip.isLoop()) {
            return Mth.m_14036_(time, 0.0f, clip.getLength());
        }
        float normalized = time % clip.getLength();
        return normalized < 0.0f ? normalized + clip.getLength() : normalized;
    }

    /**
     * Full render reset: all blends back to 1, phase NONE, clips and entry dropped, persistent
     * walk type and source hand cleared, equip bridge cleared. The next valid selection is
     * therefore treated as changed.
     */
    private void deactivateRenderLocomotion() {
        renderLocomotionActive = false;
        renderPhaseTime = 0.0f;
        previousRenderPhaseTime = 0.0f;
        renderEntryBlend = 1.0f;
        previousRenderEntryBlend = 1.0f;
        clearRenderPhaseHandoff();
        renderSurfaceSwimHandoff = false;
        renderSurfaceSwimHandoffBlend = 1.0f;
        previousRenderSurfaceSwimHandoffBlend = 1.0f;
        renderDryOutHandoff = false;
        renderDryOutHandoffBlend = 1.0f;
        previousRenderDryOutHandoffBlend = 1.0f;
        phase = Phase.NONE;
        activeClip = null;
        activeEntry = null;
        startClip = null;
        loopClip = null;
        endClip = null;
        clearPersistentWalkOnWaterType();
        PunchyAnimationManager.clearSourceHand();
        clearEquipBridge();
    }

    private void clearRenderPhaseHandoff() {
        renderPhaseHandoffActive = false;
        renderPhaseHandoffClip = null;
        renderPhaseHandoffTime = 0.0f;
        renderPhaseHandoffBlend = 1.0f;
        previousRenderPhaseHandoffBlend = 1.0f;
    }

    /**
     * Plays startClip on the handler. With an offhand item, the start may jump to the clip's start
     * marker. If the handler still shows a clip, playback is rebased from the current pose back to
     * origin; otherwise it starts directly at the resolved time.
     */
    private void startStartPhase() {
        if (startClip == null) {
            return;
        }
        Minecraft client = Minecraft.m_91087_();
        PunchyAnimationManager.setSourceHand(client, resolveWalkOnWaterSourceHand(client));
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        handler.setLoopSpeedParams(1.0f, 0.0f);
        handler.setIgnoreDualHanded(isAnyWalkOnWaterArmBlocked(client));
        handler.setActiveArm(resolveActiveArmForClip(startClip));
        handler.setLooping(false);
        handler.setFrozen(false);
        handler.setPaused(false);
        handler.setBlendInDurationNext(0.0f);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(startClip);
        Float startTime = resolveStartClipTime(client);
        float resolvedStartTime = startTime != null ? startTime : 0.0f;
        if (hasPoseToRebase(handler)) {
            handler.setRebaseReturnSpeedNext(REBASE_RETURN_SPEED_DEFAULT);
            handler.setBlendInDurationNext(0.0f);
            handler.playAtTimeRebasedFromCurrentReturnToOrigin(
                    startClip,
                    speedMultiplier,
                    false,
                    resolvedStartTime
            );
        } else {
            if (resolvedStartTime > 0.0f) {
                handler.playAtTime(startClip, speedMultiplier, true, false, resolvedStartTime);
            } else {
                handler.play(startClip, speedMultiplier, true, false);
            }
        }
        phase = Phase.START;
        activeClip = startClip;
        logPhaseTransition("start", startClip, startTime);
    }

    private void startLoopPhase() {
        startLoopPhase(false);
    }

    /**
     * With exactStartHandoff, the loop is first offered to the handler as a handoff at the current
     * tick. If the handoff is refused after the start clip has stopped, the method falls through
     * to a normal loop start, rebased from the current pose when there is one.
     */
    private void startLoopPhase(boolean exactStartHandoff) {
        if (loopClip == null) {
            return;
        }
        Minecraft client = Minecraft.m_91087_();
        PunchyAnimationManager.setSourceHand(client, resolveWalkOnWaterSourceHand(client));
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        handler.setLoopSpeedParams(1.0f, 0.0f);
        handler.setIgnoreDualHanded(isAnyWalkOnWaterArmBlocked(client));
        handler.setActiveArm(resolveActiveArmForClip(loopClip));
        handler.setFrozen(false);
        handler.setPaused(false);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(loopClip);
        if (exactStartHandoff) {
            boolean handedOff = handler.handoffToLoopAtCurrentTick(
                    loopClip,
                    speedMultiplier,
                    1.0f / 20.0f,
                    PunchyAnimationManager.ANIMATION_SPEED
            );
            // The start clip is still running; retry the handoff on a later tick.
            if (!handedOff && handler.isPlaying()) {
                return;
            }
            if (handedOff) {
                // The handoff bypasses the setLooping call below, so only pause state and phase
                // bookkeeping are updated here.
                handler.setPaused(!isMovementKeyActive(client));
                phase = Phase.LOOP;
                activeClip = loopClip;
                logPhaseTransition("loop_handoff", loopClip);
                return;
            }
        }
        handler.setLooping(true);
        handler.setPaused(!isMovementKeyActive(client));
        if (hasPoseToRebase(handler)) {
            handler.setRebaseReturnSpeedNext(REBASE_RETURN_SPEED_DEFAULT);
            handler.setBlendInDurationNext(0.0f);
            handler.playAtTimeRebasedFromCurrentReturnToOrigin(
                    loopClip,
                    speedMultiplier,
                    false,
                    0.0f
            );
        } else {
            handler.play(loopClip, speedMultiplier, true, false);
        }
        phase = Phase.LOOP;
        activeClip = loopClip;
        logPhaseTransition("loop", loopClip);
    }

    /**
     * Starts the end clip, rebasing with the faster END return speed. A missing end clip resets
     * state instead. The secondary clip and arm are read before play so that a walk-phase copy on
     * another arm can be swapped to the end clip or dropped if that arm is blocked.
     */
    private void startEndPhase() {
        if (endClip == null) {
            resetState();
            return;
        }
        PunchyAnimationManager.setSourceHand(Minecraft.m_91087_(), resolveWalkOnWaterSourceHand(Minecraft.m_91087_()));
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        AnimationClip secondaryBeforeEnd = handler.getSecondaryClip();
        HumanoidArm secondaryArmBeforeEnd = handler.getSecondaryArm();
        handler.setLoopSpeedParams(1.0f, 0.0f);
        handler.setIgnoreDualHanded(isAnyWalkOnWaterArmBlocked(Minecraft.m_91087_()));
        handler.setActiveArm(resolveActiveArmForClip(endClip));
        handler.setLooping(false);
        handler.setFrozen(false);
        handler.setPaused(false);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(endClip);
        if (hasPoseToRebase(handler)) {
            handler.setRebaseReturnSpeedNext(REBASE_RETURN_SPEED_END);
            handler.setBlendInDurationNext(0.0f);
            handler.playAtTimeRebasedFromCurrentReturnToOrigin(endClip, speedMultiplier, false, 0.0f);
        } else {
            handler.play(endClip, speedMultiplier, true, false);
        }
        if (isWalkOnWaterPhaseClip(secondaryBeforeEnd) && secondaryArmBeforeEnd != null) {
            if (!isArmBlockedByWalkOnWaterFlag(Minecraft.m_91087_(), secondaryArmBeforeEnd)) {
                handler.setSecondaryClipAtTime(endClip, secondaryArmBeforeEnd, speedMultiplier, 0.0f);
                handler.setSecondaryPaused(false);
            } else {
                handler.clearSecondaryClip();
            }
        }
        phase = Phase.END;
        activeClip = endClip;
        logPhaseTransition("end", endClip);
    }

    /**
     * With immediate, the handler stops without clearing; otherwise it stops with a blend-out.
     * Either way the handler is only touched if it is still playing one of this machine's clips.
     * The outgoing clip is kept in handoffClip so callers still see it as owned during the
     * blend-out.
     */
    private void stopAndReset(boolean immediate) {
        if (phase == Phase.NONE) {
            resetState();
            return;
        }
        handoffClip = activeClip;
        if (ownsCurrentClip()) {
            PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            if (immediate) {
                PunchyAnimationManager.POSE_HANDLER.stopWithoutClear();
            } else {
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            }
        }
        clearPersistentWalkOnWaterType();
        PunchyAnimationManager.clearSourceHand();
        resetState();
    }

    /**
     * Clears every handler-path field and the secondary clip. Unlike stopAndReset, it leaves the
     * primary clip playing and keeps handoffClip set only in the sense that it nulls it too.
     */
    private void resetState() {
        PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
        phase = Phase.NONE;
        activeEntry = null;
        startClip = null;
        loopClip = null;
        endClip = null;
        activeClip = null;
        lastStack = ItemStack.f_41583_;
        lastLoggedPhase = Phase.NONE;
        suspendedByForeignClip = false;
        suspendedPhase = Phase.NONE;
        suspendedTime = 0.0f;
        pauseLoopAfterResumeBlend = false;
        inWaterTriggerGapTicks = 0;
        unsupportedWaterGraceTicks = 0;
        handoffClip = null;
        clearEquipBridge();
    }

    /**
     * Used when both hands block the walk animation. The secondary clip is always dropped, and an
     * owned primary is stopped with no blend-out.
     */
    private void forceDisableReset() {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (handler != null) {
            handler.clearSecondaryClip();
            handler.setLooping(false);
            if (ownsCurrentClip()) {
                handler.stopWithoutClear();
            }
        }
        clearPersistentWalkOnWaterType();
        PunchyAnimationManager.clearSourceHand();
        handoffClip = null;
        clearEquipBridge();
        resetState();
    }

    /**
     * Suppression is decided solely by resolveWalkOnWaterActiveArm returning null, which happens
     * only when both hands' stacks carry the walk-disable flag.
     */
    private boolean isWalkOnWaterSuppressedByFishingRod(Minecraft client) {
        HumanoidArm arm = resolveWalkOnWaterActiveArm(client);
        boolean suppressed = arm == null;
        if (client != null && client.f_91074_ != null) {
            debugWalkOnWater(
                    "suppressCheck",
                    "suppressed=" + suppressed
                            + " main=" + stackId(client.f_91074_.m_21205_())
                            + " off=" + stackId(client.f_91074_.m_21206_())
                            + " mainDisabled=" + hasFishingRodWalkDisable(client.f_91074_.m_21205_())
                            + " offDisabled=" + hasFishingRodWalkDisable(client.f_91074_.m_21206_())
                            + " resolvedArm=" + arm
            );
        }
        return suppressed;
    }

    private boolean hasFishingRodWalkDisable(ItemStack stack) {
        return PunchyTuningConfig.isWalkOnWaterDisabledForStack(stack);
    }

    /**
     * All three clip names are resolved with the entry's preferred mix option. The selection is
     * valid only if start, loop and end are all non-null.
     */
    private WalkOnWaterSelection resolveSelection(
            Minecraft client,
            ItemStack stack,
            PunchyTuningConfig.CustomAnimationEntry entry
    ) {
        if (client == null || entry == null) {
            return WalkOnWaterSelection.INVALID;
        }

        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForEntry(stack, entry);
        AnimationClip start = resolveNamedClip(CustomAnimationResolver.resolveStartName(entry), client, preferredOption);
        AnimationClip loop = resolveNamedClip(CustomAnimationResolver.resolveLoopingName(entry), client, preferredOption);
        AnimationClip end = resolveNamedClip(CustomAnimationResolver.resolveEndName(entry), client, preferredOption);
        if (start == null || loop == null || end == null) {
            return WalkOnWaterSelection.INVALID;
        }
        return new WalkOnWaterSelection(start, loop, end);
    }

    /**
     * Blank or null names give null without calling the manager. Clips are always resolved against
     * MAIN_HAND, whichever hand is the source.
     */
    private AnimationClip resolveNamedClip(String name, Minecraft client, String preferredOption) {
        if (name == null || name.isBlank()) {
            return null;
        }
        return PunchyAnimationManager.resolveNamedClip(name, client, InteractionHand.MAIN_HAND, preferredOption);
    }

    /**
     * Checks run in order and the first match decides. The supported-floor check comes before the
     * submerged check, so a player under fluid still triggers while standing on a solid block.
     * Otherwise the player's feet area is scanned for a one-block fluid layer.
     */
    private TriggerState evaluateTrigger(Minecraft client) {
        if (client == null || client.f_91074_ == null || client.f_91073_ == null) {
            return new TriggerState(false, "client_or_player_missing");
        }
        if (client.f_91074_.m_5833_() || !client.f_91074_.m_6084_()) {
            return new TriggerState(false, "spectator_or_dead");
        }
        if (client.f_91074_.m_6069_()) {
            return new TriggerState(false, "swimming_or_submerged");
        }
        if (client.f_91074_.m_150110_().f_35935_ || client.f_91074_.m_21255_() || client.f_91074_.m_20202_() != null) {
            return new TriggerState(false, "flying_or_vehicle");
        }
        if (shouldTriggerOnSolidUnderwaterFloor(client)) {
            return new TriggerState(true, "supported_underwater_floor");
        }

        if (client.f_91074_.m_5842_() || client.f_91074_.m_204029_(FluidTags.f_13131_)) {
            return new TriggerState(false, "swimming_or_submerged");
        }

        // Look for a single-block-deep water layer resting on solid ground near the feet.
        ClientLevel level = client.f_91073_;
        AABB bounds = client.f_91074_.m_20191_();
        double[] sampleYs = new double[]{
                bounds.f_82289_ + 0.01,
                bounds.f_82289_ + 0.08,
                bounds.f_82289_ + 0.16
        };
        double insetX = Math.min(0.2, bounds.m_82362_() * 0.25);
        double insetZ = Math.min(0.2, bounds.m_82385_() * 0.25);
        double[] sampleXs = new double[]{
                bounds.f_82288_ + insetX,
                bounds.f_82291_ - insetX,
                (bounds.f_82288_ + bounds.f_82291_) * 0.5
        };
        double[] sampleZs = new double[]{
                bounds.f_82290_ + insetZ,
                bounds.f_82293_ - insetZ,
                (bounds.f_82290_ + bounds.f_82293_) * 0.5
        };

        for (double sampleY : sampleYs) {
            for (double sampleX : sampleXs) {
                for (double sampleZ : sampleZs) {
                    BlockPos waterPos = BlockPos.m_274561_(sampleX, sampleY, sampleZ);
                    FluidState fluidState = level.m_6425_(waterPos);
                    if (!fluidState.m_205070_(FluidTags.f_13131_)) {
                        continue;
                    }
                    // A sample counts only when the fluid block has no tagged fluid directly above
                    // or below it. This rules out deeper pools where the fluid column is taller
                    // than one block.
                    if (level.m_6425_(waterPos.m_7494_()).m_205070_(FluidTags.f_13131_)) {
                        continue;
                    }
                    if (level.m_6425_(waterPos.m_7495_()).m_205070_(FluidTags.f_13131_)) {
                        continue;
                    }

                    // The block under the fluid must also pass the BlockState check used for solid
                    // support. The reason string records both positions for the debug snapshot.
                    BlockState belowBlockState = level.m_8055_(waterPos.m_7495_());
                    if (!belowBlockState.m_280555_()) {
                        continue;
                    }

                    String reason = "water@"
                            + waterPos.m_123341_() + "," + waterPos.m_123342_() + "," + waterPos.m_123343_()
                            + " below=" + waterPos.m_7495_().m_123341_() + "," + waterPos.m_7495_().m_123342_() + "," + waterPos.m_7495_().m_123343_();
                    return new TriggerState(true, reason);
                }
            }
        }
        return new TriggerState(false, "no_shallow_water_sample");
    }

    /**
     * Requires one of the two submerged checks, solid support at the feet, and fluid contact
     * somewhere in the sampled box.
     */
    private boolean shouldTriggerOnSolidUnderwaterFloor(Minecraft client) {
        if (client == null || client.f_91074_ == null || client.f_91073_ == null) {
            return false;
        }
        if (!client.f_91074_.m_5842_() && !client.f_91074_.m_204029_(FluidTags.f_13131_)) {
            return false;
        }
        if (!hasSolidSupportAtFeet(client)) {
            return false;
        }
        return hasWaterContactAnyDepth(client);
    }

    // Keeps the trigger active for a limited number of ticks while the player is still touching water.
    private TriggerState applyInWaterTriggerGap(Minecraft client, TriggerState triggerState) {
        if (triggerState == null) {
            inWaterTriggerGapTicks = 0;
            return new TriggerState(false, "null_trigger_state");
        }
        if (triggerState.active()) {
            inWaterTriggerGapTicks = 0;
            return triggerState;
        }
        if (!"no_shallow_water_sample".equals(triggerState.reason())) {
            if (shouldHoldTriggerAfterLosingSupport(client, triggerState) && inWaterTriggerGapTicks < IN_WATER_TRIGGER_GAP_TICKS) {
                inWaterTriggerGapTicks++;
                return new TriggerState(true, "gap_in_water_" + inWaterTriggerGapTicks);
            }
            inWaterTriggerGapTicks = 0;
            return triggerState;
        }
        if (phase == Phase.NONE && !suspendedByForeignClip) {
            inWaterTriggerGapTicks = 0;
            return triggerState;
        }
        if (!hasWaterContact(client)) {
            inWaterTriggerGapTicks = 0;
            return triggerState;
        }
        if (inWaterTriggerGapTicks < IN_WATER_TRIGGER_GAP_TICKS) {
            inWaterTriggerGapTicks++;
            return new TriggerState(true, "gap_in_water_" + inWaterTriggerGapTicks);
        }
        return triggerState;
    }

    /**
     * A second, separate 20-tick window: it keeps an active phase alive while the player touches
     * fluid with no solid block below and none of the three swimming/submerged checks hold. Its
     * reason prefix differs from the gap's, so it never causes the gap pause.
     */
    private TriggerState applyUnsupportedWaterGrace(Minecraft client, TriggerState triggerState) {
        if (client == null || client.f_91074_ == null || client.f_91073_ == null) {
            unsupportedWaterGraceTicks = 0;
            return triggerState == null ? new TriggerState(false, "null_trigger_state") : triggerState;
        }
        if (triggerState != null && triggerState.active()) {
            unsupportedWaterGraceTicks = 0;
            return triggerState;
        }
        if (phase == Phase.NONE && !suspendedByForeignClip) {
            unsupportedWaterGraceTicks = 0;
            return triggerState;
        }
        if (client.f_91074_.m_6069_()
                || client.f_91074_.m_5842_()
                || client.f_91074_.m_204029_(FluidTags.f_13131_)) {
            unsupportedWaterGraceTicks = 0;
            return triggerState;
        }
        if (hasSolidSupportAtFeet(client) || !hasWaterContactAnyDepth(client)) {
            unsupportedWaterGraceTicks = 0;
            return triggerState;
        }
        if (unsupportedWaterGraceTicks < IN_WATER_TRIGGER_GAP_TICKS) {
            unsupportedWaterGraceTicks++;
            return new TriggerState(true, "unsupported_water_grace_" + unsupportedWaterGraceTicks);
        }
        return triggerState;
    }

    /**
     * True only while a phase or suspension is active, the trigger is off, none of the three
     * swimming/submerged checks hold, no solid block is under the feet, and some sampled point
     * touches tagged fluid.
     */
    private boolean shouldHoldTriggerAfterLosingSupport(Minecraft client, TriggerState triggerState) {
        if (client == null || client.f_91074_ == null || client.f_91073_ == null) {
            return false;
        }
        if (phase == Phase.NONE && !suspendedByForeignClip) {
            return false;
        }
        if (triggerState == null || triggerState.active()) {
            return false;
        }
        if (client.f_91074_.m_6069_()
                || client.f_91074_.m_5842_()
                || client.f_91074_.m_204029_(FluidTags.f_13131_)) {
            return false;
        }
        if (hasSolidSupportAtFeet(client)) {
            return false;
        }
        return hasWaterContactAnyDepth(client);
    }

    private boolean shouldPauseForInWaterGapWithoutSupport(Minecraft client, TriggerState triggerState) {
        return triggerState != null
                && triggerState.active()
                && triggerState.reason() != null
                && triggerState.reason().startsWith("gap_in_water_")
                && !hasSolidSupportAtFeet(client);
    }

    /**
     * Fluid contact that excludes the three swimming/submerged states, so deep fluid ends the gap
     * hold.
     */
    private boolean hasWaterContact(Minecraft client) {
        if (client == null || client.f_91074_ == null || client.f_91073_ == null) {
            return false;
        }
        if (client.f_91074_.m_6069_() || client.f_91074_.m_5842_() || client.f_91074_.m_204029_(FluidTags.f_13131_)) {
            return false;
        }
        return hasWaterContactAnyDepth(client);
    }

    /**
     * Adds a fourth height at min(maxY - 0.05, minY + 0.45) to the three foot heights, for 36
     * samples. It returns on the first tagged fluid found, so fluid near the shins also counts.
     */
    private boolean hasWaterContactAnyDepth(Minecraft client) {
        if (client == null || client.f_91074_ == null || client.f_91073_ == null) {
            return false;
        }
        ClientLevel level = client.f_91073_;
        AABB bounds = client.f_91074_.m_20191_();
        double[] sampleYs = new double[]{
                bounds.f_82289_ + 0.01,
                bounds.f_82289_ + 0.08,
                bounds.f_82289_ + 0.16,
                Math.min(bounds.f_82292_ - 0.05, bounds.f_82289_ + 0.45)
        };
        double insetX = Math.min(0.2, bounds.m_82362_() * 0.25);
        double insetZ = Math.min(0.2, bounds.m_82385_() * 0.25);
        double[] sampleXs = new double[]{
                bounds.f_82288_ + insetX,
                bounds.f_82291_ - insetX,
                (bounds.f_82288_ + bounds.f_82291_) * 0.5
        };
        double[] sampleZs = new double[]{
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

    /**
     * Decides whether a falling trigger should stop at once instead of playing the end clip. It
     * uses the same conditions as shouldHoldTriggerAfterLosingSupport, except that the trigger
     * state is ignored and a suspension without a phase does not count.
     */
    private boolean shouldHandOffToSwimAbove(Minecraft client) {
        if (client == null || client.f_91074_ == null || client.f_91073_ == null) {
            return false;
        }
        if (phase == Phase.NONE) {
            return false;
        }
        if (client.f_91074_.m_6069_()
                || client.f_91074_.m_5842_()
                || client.f_91074_.m_204029_(FluidTags.f_13131_)) {
            return false;
        }
        if (hasSolidSupportAtFeet(client)) {
            return false;
        }
        return hasWaterContactAnyDepth(client);
    }

    /**
     * Checks nine points 0.05 below the box bottom at the same inset grid. Any one block that
     * passes the BlockState check counts as support.
     */
    private boolean hasSolidSupportAtFeet(Minecraft client) {
        if (client == null || client.f_91074_ == null || client.f_91073_ == null) {
            return false;
        }
        ClientLevel level = client.f_91073_;
        AABB bounds = client.f_91074_.m_20191_();
        double sampleY = bounds.f_82289_ - 0.05;
        double insetX = Math.min(0.2, bounds.m_82362_() * 0.25);
        double insetZ = Math.min(0.2, bounds.m_82385_() * 0.25);
        double[] sampleXs = new double[]{
                bounds.f_82288_ + insetX,
                bounds.f_82291_ - insetX,
                (bounds.f_82288_ + bounds.f_82291_) * 0.5
        };
        double[] sampleZs = new double[]{
                bounds.f_82290_ + insetZ,
                bounds.f_82293_ - insetZ,
                (bounds.f_82290_ + bounds.f_82293_) * 0.5
        };
        for (double sampleX : sampleXs) {
            for (double sampleZ : sampleZs) {
                BlockPos supportPos = BlockPos.m_274561_(sampleX, sampleY, sampleZ);
                BlockState blockState = level.m_8055_(supportPos);
                if (blockState.m_280555_()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Owned means the handler's current clip is one of this machine's four clip references.
     * Playing state is not checked.
     */
    private boolean ownsCurrentClip() {
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        return current != null && (current == activeClip || current == startClip || current == loopClip || current == endClip);
    }

    private boolean isPlaying(AnimationClip clip) {
        return clip != null
                && PunchyAnimationManager.POSE_HANDLER.isPlaying()
                && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip;
    }

    /**
     * Returns true when the clip is not playing, so a start clip that already stopped requests the
     * loop handoff immediately. Zero length also counts as at the end.
     */
    private boolean isNearClipEnd(AnimationClip clip, float leadSeconds) {
        if (!isPlaying(clip)) {
            return true;
        }
        float length = clip.getLength();
        return length <= 0.0f || PunchyAnimationManager.POSE_HANDLER.getCurrentTime() >= Math.max(0.0f, length - leadSeconds);
    }

    /**
     * Compares only the current clip and ignores playing state, so END keeps its state while the
     * handler still holds the end clip, even during a blend-out.
     */
    private boolean isCurrentOrBlending(AnimationClip clip) {
        return clip != null && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip;
    }

    /**
     * A pose exists to rebase from when the handler has a current clip that is playing or blending
     * out. The start, loop and end plays use this to choose between a rebased play and a fresh
     * one.
     */
    private boolean hasPoseToRebase(PoseHandler handler) {
        return handler != null
                && handler.getCurrentClip() != null
                && (handler.isPlaying() || handler.isBlendOutActive());
    }

    /**
     * Runs every tick before the yield check. It only records while the handler's current clip is
     * activeClip and still playing or blending out, so a foreign clip never overwrites the saved
     * time.
     */
    private void captureOwnedPhaseTime() {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (handler == null || activeClip == null) {
            return;
        }
        if (handler.getCurrentClip() != activeClip) {
            return;
        }
        if (!handler.isPlaying() && !handler.isBlendOutActive()) {
            return;
        }
        suspendedPhase = phase;
        suspendedTime = handler.getCurrentTime();
    }

    /**
     * Yields only while a phase is active and the handler is playing some clip other than the
     * start, loop or end clip.
     */
    private boolean shouldYieldToForeignClip() {
        if (phase == Phase.NONE) {
            return false;
        }
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (handler == null) {
            return false;
        }
        AnimationClip current = handler.getCurrentClip();
        if (current == null) {
            return false;
        }
        if (current == startClip || current == loopClip || current == endClip) {
            return false;
        }
        return handler.isPlaying();
    }

    /**
     * Keeps the first suspended phase across repeated calls. During an equip, the bridge starts
     * from the saved time. A dual-handed foreign clip removes the walk copy from the secondary
     * slot; otherwise the walk clip may move onto the arm the foreign clip leaves free.
     */
    private void suspendForForeignClip() {
        if (!suspendedByForeignClip) {
            suspendedByForeignClip = true;
            suspendedPhase = phase;
        }
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (HandEquipStateMachine.isEquipInProgress()) {
            activateEquipBridge(activeClip, suspendedTime);
        }
        if (handler != null && handler.getSecondaryClip() == activeClip) {
            AnimationClip foreign = handler.getCurrentClip();
            if (PunchyAnimationManager.hasAnyDualHandedEffect(foreign)) {
                handler.clearSecondaryClip();
                return;
            }
        }
        if (!HandEquipStateMachine.isOffhandEquipTransitionActive()) {
            keepOppositeArmWalkingOnWater();
        }
    }

    /**
     * Resumes only START or LOOP while the trigger holds. A dropped trigger plays the end clip,
     * unless the phase is already END. Every branch clears the suspension and bridge, and the loop
     * pause flag survives only a real resume.
     */
    private void resumeFromSuspendedState(boolean triggerActive) {
        if (shouldYieldToForeignClip()) {
            return;
        }
        syncSuspendedTimeFromBackgroundClip();
        Phase resumePhase = resolveResumePhaseFromBackgroundClip();
        debugWalkOnWater(
                "resume",
                "trigger=" + triggerActive
                        + " suspendedPhase=" + suspendedPhase
                        + " resumePhase=" + resumePhase
                        + " suspendedTime=" + suspendedTime
                        + " active=" + clipName(activeClip)
                        + " secondary=" + clipName(PunchyAnimationManager.POSE_HANDLER.getSecondaryClip())
        );
        boolean resumeAllowed = triggerActive && (resumePhase == Phase.START || resumePhase == Phase.LOOP);
        if (resumeAllowed) {
            resumePhaseClip(resumePhase, suspendedTime);
            suspendedByForeignClip = false;
            suspendedPhase = Phase.NONE;
            suspendedTime = 0.0f;
            clearEquipBridge();
        } else if (!triggerActive && phase != Phase.END) {
            startEndPhase();
            suspendedByForeignClip = false;
            suspendedPhase = Phase.NONE;
            suspendedTime = 0.0f;
            clearEquipBridge();
        } else {
            suspendedByForeignClip = false;
            suspendedPhase = Phase.NONE;
            suspendedTime = 0.0f;
            clearEquipBridge();
        }
        if (!resumeAllowed) {
            pauseLoopAfterResumeBlend = false;
        }
    }

    private void resumeDuringHandIn() {
        syncSuspendedTimeFromBackgroundClip();
        Phase resumePhase = resolveResumePhaseFromBackgroundClip();
        if (resumePhase != Phase.START && resumePhase != Phase.LOOP) {
            resumePhase = suspendedPhase;
        }
        Minecraft client = Minecraft.m_91087_();
        HumanoidArm offArm = client == null || client.f_91074_ == null
                ? null
                : resolveArm(client.f_91074_, InteractionHand.OFF_HAND);
        if (offArm != null) {
            resumePhaseClipWithExplicitOffhand(resumePhase, suspendedTime, offArm);
        } else {
            resumePhaseClip(resumePhase, suspendedTime);
        }
        suspendedByForeignClip = false;
        suspendedPhase = Phase.NONE;
        suspendedTime = 0.0f;
    }

    /**
     * Called from outside after an equip. It resumes immediately instead of waiting for the next
     * tick, but only when the trigger check without grace is active and the background clip points
     * to START or LOOP.
     */
    public void reattachMainhandAfterEquip(LocalPlayer player) {
        if (player == null || !suspendedByForeignClip) {
            return;
        }
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (handler == null) {
            return;
        }
        syncSuspendedTimeFromBackgroundClip();
        Phase resumePhase = resolveResumePhaseFromBackgroundClip();
        if (!triggerActiveNow() || (resumePhase != Phase.START && resumePhase != Phase.LOOP)) {
            return;
        }
        resumePhaseClip(resumePhase, suspendedTime);
        suspendedByForeignClip = false;
        suspendedPhase = Phase.NONE;
        suspendedTime = 0.0f;
    }

    /**
     * If the walk clip has been running on the secondary slot, its time is newer than the saved
     * time, so the saved time is taken from there.
     */
    private void syncSuspendedTimeFromBackgroundClip() {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (handler == null || activeClip == null) {
            return;
        }
        if (handler.getSecondaryClip() != activeClip) {
            return;
        }
        suspendedTime = Math.max(0.0f, handler.getSecondaryTime());
    }

    /**
     * The secondary clip wins over the saved phase. For example, a suspension taken in START whose
     * background copy is now the loop clip resumes as LOOP.
     */
    private Phase resolveResumePhaseFromBackgroundClip() {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (handler == null) {
            return suspendedPhase;
        }
        AnimationClip secondary = handler.getSecondaryClip();
        if (secondary == null) {
            return suspendedPhase;
        }
        if (secondary == loopClip) {
            return Phase.LOOP;
        }
        if (secondary == startClip) {
            return Phase.START;
        }
        return suspendedPhase;
    }

    /**
     * Phases other than START and LOOP have no resume clip, so state either restarts START or
     * resets, based on the trigger without grace. An active bridge plays straight at the saved
     * time. A recent equip blends in over 0.2 s, and otherwise playback is rebased at RESUME
     * speed.
     */
    private void resumePhaseClip(Phase phaseToResume, float time) {
        AnimationClip clip = switch (phaseToResume) {
            case START -> startClip;
            case LOOP -> loopClip;
            default -> null;
        };
        if (clip == null) {
            if (triggerActiveNow()) {
                startStartPhase();
            } else {
                resetState();
            }
            return;
        }

        Minecraft client = Minecraft.m_91087_();
        PunchyAnimationManager.setSourceHand(client, resolveWalkOnWaterSourceHand(client));
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (isWalkOnWaterPhaseClip(handler.getSecondaryClip())) {
            handler.clearSecondaryClip();
        }
        handler.setLoopSpeedParams(1.0f, 0.0f);
        handler.setIgnoreDualHanded(isAnyWalkOnWaterArmBlocked(client));
        handler.setActiveArm(resolveActiveArmForClip(clip));
        handler.setLooping(phaseToResume == Phase.LOOP);
        handler.setFrozen(false);
        // Pause state is decided now but applied later through pauseLoopAfterResumeBlend, so the
        // rebase blend can finish before the loop freezes.
        boolean pausedLoop = phaseToResume == Phase.LOOP && !isMovementKeyActive(client);
        handler.setPaused(false);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        float startAt = Math.max(0.0f, time);
        if (equipBridgeActive) {
            handler.playAtTime(clip, speedMultiplier, true, false, startAt);
        } else if (HandEquipStateMachine.wasEquipTransitionRecent(client, 1)) {
            handler.setBlendInDurationNext(EQUIP_TO_WALK_ON_WATER_BLEND_SECONDS);
            handler.playAtTimeWithBlendFromCurrent(clip, speedMultiplier, false, startAt);
        } else {
            handler.setBlendInDurationNext(0.0f);
            handler.setRebaseReturnSpeedNext(REBASE_RETURN_SPEED_RESUME);
            handler.playAtTimeRebasedFromCurrentReturnToOrigin(clip, speedMultiplier, false, startAt);
        }
        pauseLoopAfterResumeBlend = pausedLoop;
        phase = phaseToResume;
        activeClip = clip;
        logPhaseTransition(phaseToResume == Phase.START ? "resume_start" : "resume_loop", clip, startAt);
    }

    /**
     * Resume that sets MAIN_HAND as the source and handles the offhand explicitly. When the clip
     * is not dual-handed, a copy synced to the primary's time is placed on the offhand arm unless
     * that arm is blocked. A dual-handed rebase covers both arms and clears the secondary.
     */
    private void resumePhaseClipWithExplicitOffhand(Phase phaseToResume, float time, HumanoidArm offArm) {
        AnimationClip clip = switch (phaseToResume) {
            case START -> startClip;
            case LOOP -> loopClip;
            default -> null;
        };
        if (clip == null) {
            if (triggerActiveNow()) {
                startStartPhase();
            } else {
                resetState();
            }
            return;
        }

        Minecraft client = Minecraft.m_91087_();
        PunchyAnimationManager.setSourceHand(client, InteractionHand.MAIN_HAND);
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        handler.clearRequestedArmFilters();
        handler.setLoopSpeedParams(1.0f, 0.0f);
        boolean dualHanded = !isAnyWalkOnWaterArmBlocked(client)
                && PunchyAnimationManager.isDualHandedActive(client, clip, 0.0f);
        debugWalkOnWater(
                "resumeExplicitOffhand.begin",
                "phaseToResume=" + phaseToResume
                        + " time=" + time
                        + " offArm=" + offArm
                        + " dualHanded=" + dualHanded
                        + " current=" + clipName(handler.getCurrentClip())
                        + " secondary=" + clipName(handler.getSecondaryClip())
                        + " activeArm=" + handler.getActiveArm()
                        + " secondaryArm=" + handler.getSecondaryArm()
        );
        handler.setIgnoreDualHanded(false);
        handler.setActiveArm(dualHanded ? null : resolveActiveArm());
        handler.setLooping(phaseToResume == Phase.LOOP);
        handler.setFrozen(false);
        handler.setPaused(false);
        handler.setBlendInDurationNext(0.0f);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        float startAt = Math.max(0.0f, time);
        handler.setRebaseReturnSpeedNext(REBASE_RETURN_SPEED_RESUME);
        handler.setRebaseUseBothArmsForNextPlay(dualHanded);
        handler.playAtTimeRebasedFromCurrentReturnToOrigin(clip, speedMultiplier, false, startAt);
        debugWalkOnWater(
                "resumeExplicitOffhand.afterPlay",
                "current=" + clipName(handler.getCurrentClip())
                        + " currentTime=" + handler.getCurrentTime()
                        + " activeArm=" + handler.getActiveArm()
                        + " secondary=" + clipName(handler.getSecondaryClip())
                        + " secondaryArm=" + handler.getSecondaryArm()
        );

        boolean pausedLoop = phaseToResume == Phase.LOOP && !isMovementKeyActive(client);
        if (!dualHanded) {
            // Time is read after the play call so the offhand copy matches the primary's actual
            // position after the rebase.
            float syncedTime = Math.max(0.0f, handler.getCurrentTime());
            if (!isArmBlockedByWalkOnWaterFlag(client, offArm)) {
                handler.setSecondaryClipAtTimeWithBlendFromCurrent(clip, offArm, speedMultiplier, syncedTime);
                handler.requestBlendInArm(offArm);
                handler.setSecondaryPaused(pausedLoop);
            } else {
                handler.clearSecondaryClip();
            }
            debugWalkOnWater(
                    "resumeExplicitOffhand.secondary",
                    "syncedTime=" + syncedTime
                            + " secondary=" + clipName(handler.getSecondaryClip())
                            + " secondaryArm=" + handler.getSecondaryArm()
                            + " secondaryTime=" + handler.getSecondaryTime()
                            + " paused=" + pausedLoop
            );
        } else {
            handler.clearSecondaryClip();
        }

        // Tells the equip machine to drop its offhand transition, so it does not override the pose
        // just set.
        HandEquipStateMachine.cancelOffhandTransitionForPoseOverride(client != null ? client.f_91074_ : null);
        debugWalkOnWater(
                "resumeExplicitOffhand.end",
                "current=" + clipName(handler.getCurrentClip())
                        + " currentTime=" + handler.getCurrentTime()
                        + " activeArm=" + handler.getActiveArm()
                        + " secondary=" + clipName(handler.getSecondaryClip())
                        + " secondaryArm=" + handler.getSecondaryArm()
                        + " secondaryTime=" + handler.getSecondaryTime()
        );
        pauseLoopAfterResumeBlend = pausedLoop;
        phase = phaseToResume;
        activeClip = clip;
        logPhaseTransition(
                phaseToResume == Phase.START ? "resume_start_offhand" : "resume_loop_offhand",
                clip,
                Math.max(0.0f, handler.getCurrentTime())
        );
    }

    private boolean shouldSplitResumeFromOffhandBackground(PoseHandler handler, AnimationClip clip, Minecraft client) {
        if (handler == null || clip == null || client == null || client.f_91074_ == null) {
            return false;
        }
        AnimationClip secondary = handler.getSecondaryClip();
        if (secondary != clip) {
            return false;
        }
        HumanoidArm offArm = resolveArm(client.f_91074_, InteractionHand.OFF_HAND);
        return offArm != null && handler.getSecondaryArm() == offArm;
    }

    /**
     * The raw trigger with neither grace applied. Resume decisions made through it can end a phase
     * that tick() would still treat as active.
     */
    private boolean triggerActiveNow() {
        Minecraft client = Minecraft.m_91087_();
        return evaluateTrigger(client).active();
    }

    /**
     * Applies the gap grace only, not the unsupported-water grace. Calling it also advances the
     * shared gap counter.
     */
    public boolean isTriggerActiveOrInGap(Minecraft client) {
        if (client == null) {
            return false;
        }
        return applyInWaterTriggerGap(client, evaluateTrigger(client)).active();
    }

    // While a foreign clip drives one arm, keep the walk-on-water clip running on the other arm.
    private void keepOppositeArmWalkingOnWater() {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (handler == null || activeClip == null) {
            return;
        }
        if (suspendedPhase == Phase.END) {
            return;
        }
        if (isOffhandEquipCurrentlyVisible(handler)) {
            return;
        }

        boolean movementActive = isMovementKeyActive(Minecraft.m_91087_());

        HumanoidArm foreignArm = handler.getActiveArm();
        if (foreignArm == null) {
            return;
        }

        HumanoidArm overlapArm = foreignArm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
        HumanoidArm walkArm = resolveActiveArmForClip(activeClip);
        if (walkArm != null && overlapArm != walkArm) {
            return;
        }
        if (isArmBlockedByWalkOnWaterFlag(Minecraft.m_91087_(), overlapArm)) {
            return;
        }

        AnimationClip secondary = handler.getSecondaryClip();
        if (secondary == activeClip && handler.getSecondaryArm() == overlapArm) {
            handler.setSecondaryPaused(!movementActive && activeClip == loopClip);
            return;
        }

        // The saved time is fitted to the clip: a 0.8 s loop at 1.0 s restarts at 0.2, and a
        // non-looping 0.5 s clip at 1.0 s is held at 0.5.
        float clipLength = activeClip.getLength();
        float startAt = Math.max(0.0f, suspendedTime);
        if (clipLength > 0.0f) {
            startAt = activeClip.isLoop() ? (startAt % clipLength) : Math.min(startAt, clipLength);
        }
        handler.setSecondaryClipAtTime(activeClip, overlapArm, PunchyAnimationManager.clipSpeedMultiplier(activeClip), startAt);
        handler.setSecondaryPaused(!movementActive && activeClip == loopClip);
        debugWalkOnWater("keepOpposite", "active=" + clipName(activeClip)
                + " overlapArm=" + overlapArm
                + " startAt=" + startAt
                + " movement=" + movementActive);
    }

    /**
     * Counts as visible if the primary is an equip clip on the offhand arm or on both arms, or if
     * the secondary is an equip clip on the offhand arm. A null offhand arm means not visible.
     */
    private boolean isOffhandEquipCurrentlyVisible(PoseHandler handler) {
        Minecraft client = Minecraft.m_91087_();
        if (handler == null || client == null || client.f_91074_ == null) {
            return false;
        }

        HumanoidArm offArm = resolveArm(client.f_91074_, InteractionHand.OFF_HAND);
        if (offArm == null) {
            return false;
        }

        AnimationClip current = handler.getCurrentClip();
        if (current != null && isEquipClip(current)) {
            HumanoidArm activeArm = handler.getActiveArm();
            if (activeArm == null || activeArm == offArm) {
                return true;
            }
        }

        AnimationClip secondary = handler.getSecondaryClip();
        if (secondary != null && isEquipClip(secondary) && handler.getSecondaryArm() == offArm) {
            return true;
        }
        return false;
    }

    private boolean isHandInEquipClipActive() {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        if (handler == null) {
            return false;
        }
        AnimationClip current = handler.getCurrentClip();
        if (current != null && handler.isPlaying() && isHandInClip(current)) {
            return true;
        }
        AnimationClip secondary = handler.getSecondaryClip();
        return secondary != null && isHandInClip(secondary);
    }

    private boolean isHandInClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        String name = clip.getName();
        if (name != null) {
            String normalized = name.trim().toLowerCase(Locale.ROOT);
            if (normalized.equals("hand_in") || normalized.startsWith("hand_in_")) {
                return true;
            }
        }
        return PunchyAnimationManager.isClipNamed(clip, "hand_in");
    }

    /**
     * Names are trimmed and lower-cased before matching, so " Hand_Out_2 " matches the "hand_out_"
     * prefix. Otherwise the check falls back to the manager's named-clip test for both base names.
     */
    private boolean isEquipClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        String name = clip.getName();
        if (name != null) {
            String normalized = name.trim().toLowerCase(Locale.ROOT);
            if (normalized.equals("hand_in")
                    || normalized.equals("hand_out")
                    || normalized.startsWith("hand_in_")
                    || normalized.startsWith("hand_out_")) {
                return true;
            }
        }
        return PunchyAnimationManager.isClipNamed(clip, "hand_in")
                || PunchyAnimationManager.isClipNamed(clip, "hand_out");
    }

    /**
     * Only keeps the latest snapshot and returns early on an exact repeat.
     */
    private void debugWalkOnWater(String event, String details) {
        String snapshot = event + "|" + details;
        if (snapshot.equals(lastDebugSnapshot)) {
            return;
        }
        lastDebugSnapshot = snapshot;
    }

    /**
     * Empty or null stacks give "empty". Otherwise the item's id from the built-in registry lookup
     * is used, or "unknown" if it has none.
     */
    private String stackId(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return "empty";
        }
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return id == null ? "unknown" : id.toString();
    }

    /**
     * Applies only while the end clip is the handler's playing clip and the offhand holds
     * something. The clip then stops once the handler time reaches the end clip's stop marker. A
     * clip without that marker never stops early.
     */
    private boolean shouldStopEndClipEarly(Minecraft client) {
        if (client == null || client.f_91074_ == null || endClip == null) {
            return false;
        }
        if (!PunchyAnimationManager.POSE_HANDLER.isPlaying() || PunchyAnimationManager.POSE_HANDLER.getCurrentClip() != endClip) {
            return false;
        }
        if (client.f_91074_.m_21206_() == null || client.f_91074_.m_21206_().m_41619_()) {
            return false;
        }

        Float stopTime = findTimelineEffectTime(endClip, END_STOP_WITH_OFFHAND_EFFECT);
        if (stopTime == null) {
            return false;
        }
        return PunchyAnimationManager.POSE_HANDLER.getCurrentTime() >= stopTime;
    }

    /**
     * With an empty offhand there is no jump. Otherwise the primary marker's time is returned,
     * then the alias marker's, or null so the start clip begins at 0.
     */
    private Float resolveStartClipTime(Minecraft client) {
        if (client == null || client.f_91074_ == null || startClip == null) {
            return null;
        }
        if (client.f_91074_.m_21206_() == null || client.f_91074_.m_21206_().m_41619_()) {
            return null;
        }
        Float startTime = findTimelineEffectTime(startClip, START_WITH_OFFHAND_EFFECT);
        if (startTime != null) {
            return startTime;
        }
        return findTimelineEffectTime(startClip, START_WITH_OFFHAND_EFFECT_ALIAS);
    }

    /**
     * Returns the first matching key in the map's iteration order. Effect names are trimmed and
     * compared ignoring case. Null keys, null sets and null names are skipped.
     */
    private Float findTimelineEffectTime(AnimationClip clip, String effectName) {
        if (clip == null || effectName == null || effectName.isBlank()) {
            return null;
        }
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

    /**
     * Returns true when any of the four option key mappings checked here reports its state, which
     * decides loop pausing in both pipelines.
     */
    private boolean isMovementKeyActive(Minecraft client) {
        if (client == null || client.f_91066_ == null) {
            return false;
        }
        return client.f_91066_.f_92085_.m_90857_()
                || client.f_91066_.f_92087_.m_90857_()
                || client.f_91066_.f_92086_.m_90857_()
                || client.f_91066_.f_92088_.m_90857_();
    }

    /**
     * Defers START while an equip runs by recording a START suspension at time 0. The next ticks
     * then take the suspended branch and resume after the equip.
     */
    private void suspendStartUntilEquipFinishes() {
        suspendedByForeignClip = true;
        suspendedPhase = Phase.START;
        suspendedTime = 0.0f;
        activeClip = startClip;
        debugWalkOnWater("deferStartForEquip", "clip=" + clipName(startClip));
    }

    /**
     * Marks only the source hand with the persistent walk type and clears the other hand, so at
     * most one hand carries it. An inactive trigger or a missing hand clears both.
     */
    private void updatePersistentWalkOnWaterType(InteractionHand sourceHand, boolean active) {
        if (!active || sourceHand == null) {
            clearPersistentWalkOnWaterType();
            return;
        }
        InteractionHand otherHand = sourceHand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemAnimationManager.clearPersistentType(otherHand, "walk_on_water_v2");
        ItemAnimationManager.setPersistentType(sourceHand, "walk_on_water_v2", true, true);
    }

    private void clearPersistentWalkOnWaterType() {
        ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "walk_on_water_v2");
        ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "walk_on_water_v2");
    }

    /**
     * The first call wins: while the bridge is active, later calls keep the original clip and
     * time.
     */
    private void activateEquipBridge(AnimationClip clip, float startTime) {
        if (clip == null || equipBridgeActive) {
            return;
        }
        equipBridgeActive = true;
        equipBridgeClip = clip;
        equipBridgeTime = Math.max(0.0f, startTime);
        previousEquipBridgeTime = equipBridgeTime;
        debugWalkOnWater("equipBridgeStart", "clip=" + clipName(clip) + " time=" + equipBridgeTime);
    }

    /**
     * Advances the bridge like the render path, 0.05 s × speed per tick, and copies its time into
     * suspendedTime so the resume starts where the bridge stands. A stationary loop holds its
     * time, and a zero-length clip does not advance.
     */
    private void tickEquipBridge(Minecraft client) {
        if (!equipBridgeActive || equipBridgeClip == null) {
            return;
        }
        previousEquipBridgeTime = equipBridgeTime;
        if (suspendedPhase == Phase.LOOP && !isMovementKeyActive(client)) {
            suspendedTime = equipBridgeTime;
            return;
        }
        float length = equipBridgeClip.getLength();
        if (length <= 0.0f) {
            return;
        }
        equipBridgeTime += 0.05f * PunchyAnimationManager.clipSpeedMultiplier(equipBridgeClip);
        equipBridgeTime = equipBridgeClip.isLoop() ? (equipBridgeTime % length) : Math.min(equipBridgeTime, length);
        suspendedTime = equipBridgeTime;
    }

    private void clearEquipBridge() {
        equipBridgeActive = false;
        equipBridgeClip = null;
        equipBridgeTime = 0.0f;
        previousEquipBridgeTime = 0.0f;
    }

    /**
     * Applies the bridge pose only to the clip's arm, or to either arm when the clip is two-armed.
     * In START it is faded in by the render entry blend. The matrix is post-multiplied by
     * translate, then Z, Y, X rotations in degrees turned to radians, then scale.
     */
    public void applyEquipBridgeToMatrix(Matrix4f matrix, float partialTicks, HumanoidArm arm) {
        if (!equipBridgeActive || equipBridgeClip == null || matrix == null || arm == null) {
            return;
        }
        HumanoidArm activeArm = resolveActiveArmForClip(equipBridgeClip);
        if (activeArm != null && activeArm != arm) {
            return;
        }

        float time = interpolateEquipBridgeTime(partialTicks);
        String bone = arm == HumanoidArm.LEFT ? "left_arm" : "right_arm";
        PoseHandler.ExternalPose sampled = equipBridgeClip.isLoop()
                ? equipBridgeSampler.sampleClipPose(equipBridgeClip, bone, time)
                : equipBridgeSampler.sampleClipPoseClamped(equipBridgeClip, bone, time);
        if (sampled == null) {
            return;
        }
        EquipBridgePose pose = EquipBridgePose.from(sampled);
        if (phase == Phase.START) {
            pose = pose.blendFromIdentity(Mth.m_14179_(partialTicks, previousRenderEntryBlend, renderEntryBlend));
        }
        matrix.mul(new Matrix4f()
                .translate(pose.position.x, pose.position.y, pose.position.z)
                .rotateZ((float) Math.toRadians(pose.rotationDegrees.z))
                .rotateY((float) Math.toRadians(pose.rotationDegrees.y))
                .rotateX((float) Math.toRadians(pose.rotationDegrees.x))
                .scale(pose.scale));
    }

    /**
     * Render-time pose for one arm. The incoming clip is sampled at the partial-tick time, and the
     * frozen outgoing clip blends into it during a phase handoff. The START entry fade applies
     * only when no foreground handoff runs, and a foreground handoff fades the result toward
     * identity.
     */
    public void applyRenderLocomotionToMatrix(Matrix4f matrix, float partialTicks, HumanoidArm arm) {
        if (!renderLocomotionPipeline || !renderLocomotionActive || activeClip == null || matrix == null || arm == null) {
            return;
        }
        Minecraft client = Minecraft.m_91087_();
        if (isArmBlockedByWalkOnWaterFlag(client, arm)) {
            debugWalkOnWater("renderMask", "blockedArm=" + arm + " clip=" + clipName(activeClip));
            return;
        }

        HumanoidArm activeArm = resolveActiveArmForClip(activeClip);
        boolean incomingControlsArm = activeArm == null || activeArm == arm;
        HumanoidArm outgoingArm = renderPhaseHandoffClip == null
                ? null
                : resolveActiveArmForClip(renderPhaseHandoffClip);
        boolean outgoingControlsArm = renderPhaseHandoffActive
                && (outgoingArm == null || outgoingArm == arm);
        // An arm that neither clip drives is left untouched. A one-armed outgoing clip can still
        // drive that arm while the incoming clip is two-armed, or the reverse.
        if (!incomingControlsArm && !outgoingControlsArm) {
            return;
        }
        String bone = arm == HumanoidArm.LEFT ? "left_arm" : "right_arm";
        EquipBridgePose incoming = incomingControlsArm
                ? sampleRenderPose(activeClip, bone, interpolateRenderPhaseTime(partialTicks, activeClip))
                : null;
        EquipBridgePose outgoing = outgoingControlsArm
                ? sampleRenderPose(renderPhaseHandoffClip, bone, renderPhaseHandoffTime)
                : null;
        EquipBridgePose pose;
        // When only the outgoing clip drives the arm, incoming is null and blendTo fades the
        // outgoing pose toward identity as the handoff rises.
        if (outgoing != null) {
            float handoff = Mth.m_14179_(partialTicks, previousRenderPhaseHandoffBlend, renderPhaseHandoffBlend);
            pose = outgoing.blendTo(incoming, handoff);
        } else {
            pose = incoming;
        }
        if (pose == null) {
            return;
        }
        if (phase == Phase.START && !isRenderHandoffToForeground()) {
            float entry = Mth.m_14179_(partialTicks, previousRenderEntryBlend, renderEntryBlend);
            pose = pose.blendFromIdentity(entry);
        }
        if (isRenderHandoffToForeground()) {
            float handoff = interpolateRenderForegroundHandoff(partialTicks);
            pose = pose.blendFromIdentity(1.0f - handoff);
        }
        matrix.mul(new Matrix4f()
                .translate(pose.position.x, pose.position.y, pose.position.z)
                .rotateZ((float) Math.toRadians(pose.rotationDegrees.z))
                .rotateY((float) Math.toRadians(pose.rotationDegrees.y))
                .rotateX((float) Math.toRadians(pose.rotationDegrees.x))
                .scale(pose.scale));
    }

    private EquipBridgePose sampleRenderPose(AnimationClip clip, String bone, float time) {
        if (clip == null || bone == null) {
            return null;
        }
        PoseHandler.ExternalPose sampled = clip.isLoop()
                ? renderLocomotionSampler.sampleClipPose(clip, bone, time)
                : renderLocomotionSampler.sampleClipPoseClamped(clip, bone, time);
        return sampled == null ? null : EquipBridgePose.from(sampled);
    }

    /**
     * For loops, a wrap between ticks is unwrapped before the partial-tick call and reduced
     * afterwards. With previous 0.78, current 0.03 and length 0.8, the upper value becomes 0.83,
     * so frames never run backward through the clip.
     */
    private float interpolateRenderPhaseTime(float partialTicks, AnimationClip clip) {
        if (clip == null || !clip.isLoop()) {
            return Mth.m_14179_(partialTicks, previousRenderPhaseTime, renderPhaseTime);
        }
        float length = clip.getLength();
        if (length <= 0.0f) {
            return renderPhaseTime;
        }
        float current = renderPhaseTime < previousRenderPhaseTime ? renderPhaseTime + length : renderPhaseTime;
        return Mth.m_14179_(partialTicks, previousRenderPhaseTime, current) % length;
    }

    public boolean isRenderLocomotionActive() {
        return renderLocomotionPipeline && renderLocomotionActive;
    }

    /**
     * Starts the 0.2 s fade to identity. It is refused when locomotion is inactive or a foreground
     * handoff is already running. Any phase handoff is dropped, so only the current clip fades
     * out.
     */
    public boolean beginSurfaceSwimHandoff() {
        if (!isRenderLocomotionActive() || activeClip == null) {
            return false;
        }
        if (isRenderHandoffToForeground()) {
            return false;
        }
        renderSurfaceSwimHandoff = true;
        renderSurfaceSwimHandoffBlend = 0.0f;
        previousRenderSurfaceSwimHandoffBlend = 0.0f;
        clearRenderPhaseHandoff();
        return true;
    }

    /**
     * Same as the surface-swim handoff but sets the dry-out flag. When both could apply, the
     * dry-out duration and blend take precedence in tick and in interpolation.
     */
    public boolean beginDryOutHandoff() {
        if (!isRenderLocomotionActive() || activeClip == null) {
            return false;
        }
        if (isRenderHandoffToForeground()) {
            return false;
        }
        renderDryOutHandoff = true;
        renderDryOutHandoffBlend = 0.0f;
        previousRenderDryOutHandoffBlend = 0.0f;
        clearRenderPhaseHandoff();
        return true;
    }

    public boolean isRenderEntryBlending() {
        return isRenderLocomotionActive() && phase == Phase.START && renderEntryBlend < 1.0f;
    }

    public boolean isRenderTimelineEffectActive(String effectName, float partialTicks) {
        if (!isRenderLocomotionActive() || activeClip == null || effectName == null) {
            return false;
        }
        return activeClip.isEffectActive(effectName, interpolateRenderPhaseTime(partialTicks, activeClip));
    }

    /**
     * False for a blocked arm or an arm the active clip does not drive. A two-armed clip drives
     * both arms.
     */
    public boolean isRenderTimelineEffectActiveForArm(String effectName, float partialTicks, HumanoidArm arm) {
        if (arm == null || isArmBlockedByWalkOnWaterFlag(Minecraft.m_91087_(), arm)) {
            return false;
        }
        HumanoidArm activeArm = activeClip == null ? null : resolveActiveArmForClip(activeClip);
        return (activeArm == null || activeArm == arm)
                && isRenderTimelineEffectActive(effectName, partialTicks);
    }

    /**
     * Returns 0 while the disable_arm_tuning effect is active on the arm's clip, and 1 otherwise.
     * During a phase handoff, the outgoing and incoming values are combined through Mth with the
     * clamped handoff weight. A foreground handoff then moves the result toward 1. An inactive
     * pipeline or blocked arm returns 1.
     */
    public float getRenderArmTuningFactor(float partialTicks, HumanoidArm arm) {
        if (!isRenderLocomotionActive()
                || arm == null
                || isArmBlockedByWalkOnWaterFlag(Minecraft.m_91087_(), arm)) {
            return 1.0f;
        }

        float incoming = isRenderTimelineEffectActiveForArm(
                "disable_arm_tuning",
                partialTicks,
                arm
        ) ? 0.0f : 1.0f;
        if (renderPhaseHandoffActive && renderPhaseHandoffClip != null) {
            HumanoidArm outgoingArm = resolveActiveArmForClip(renderPhaseHandoffClip);
            boolean outgoingControlsArm = outgoingArm == null || outgoingArm == arm;
            float outgoing = outgoingControlsArm
                    && renderPhaseHandoffClip.isEffectActive(
                    "disable_arm_tuning",
                    renderPhaseHandoffTime
            ) ? 0.0f : 1.0f;
            float handoff = Mth.m_14179_(partialTicks, previousRenderPhaseHandoffBlend, renderPhaseHandoffBlend);
            return blendForegroundHandoffTuningToIdentity(
                    Mth.m_14179_(Mth.m_14036_(handoff, 0.0f, 1.0f), outgoing, incoming),
                    partialTicks
            );
        }
        return blendForegroundHandoffTuningToIdentity(incoming, partialTicks);
    }

    private boolean isRenderHandoffToForeground() {
        return renderSurfaceSwimHandoff || renderDryOutHandoff;
    }

    private float interpolateRenderForegroundHandoff(float partialTicks) {
        return renderDryOutHandoff
                ? Mth.m_14179_(partialTicks, previousRenderDryOutHandoffBlend, renderDryOutHandoffBlend)
                : Mth.m_14179_(partialTicks, previousRenderSurfaceSwimHandoffBlend, renderSurfaceSwimHandoffBlend);
    }

    /**
     * Without a foreground handoff, the value passes through unchanged. Otherwise it is combined
     * with 1 using the clamped handoff progress.
     */
    private float blendForegroundHandoffTuningToIdentity(float value, float partialTicks) {
        if (!isRenderHandoffToForeground()) {
            return value;
        }
        float handoff = interpolateRenderForegroundHandoff(partialTicks);
        return Mth.m_14179_(Mth.m_14036_(handoff, 0.0f, 1.0f), value, 1.0f);
    }

    private float interpolateEquipBridgeTime(float partialTicks) {
        if (equipBridgeClip == null || !equipBridgeClip.isLoop()) {
            return Mth.m_14179_(partialTicks, previousEquipBridgeTime, equipBridgeTime);
        }
        float length = equipBridgeClip.getLength();
        if (length <= 0.0f) {
            return equipBridgeTime;
        }
        float current = equipBridgeTime < previousEquipBridgeTime ? equipBridgeTime + length : equipBridgeTime;
        return Mth.m_14179_(partialTicks, previousEquipBridgeTime, current) % length;
    }

    private HumanoidArm resolveActiveArm() {
        return resolveWalkOnWaterActiveArm(Minecraft.m_91087_());
    }

    /**
     * The hand whose arm is the resolved walk arm. A null arm gives a null hand, and any arm other
     * than the main arm maps to OFF_HAND.
     */
    private InteractionHand resolveWalkOnWaterSourceHand(Minecraft client) {
        if (client == null || client.f_91074_ == null) {
            return null;
        }
        HumanoidArm activeArm = resolveWalkOnWaterActiveArm(client);
        if (activeArm == null) {
            return null;
        }
        return activeArm == resolveArm(client.f_91074_, InteractionHand.MAIN_HAND)
                ? InteractionHand.MAIN_HAND
                : InteractionHand.OFF_HAND;
    }

    /**
     * A flagged hand forces the other arm. Both flagged gives null, which the suppression check
     * treats as blocked. With neither flagged, the manager's use arm for MAIN_HAND decides.
     */
    private HumanoidArm resolveWalkOnWaterActiveArm(Minecraft client) {
        if (client == null || client.f_91074_ == null) {
            return null;
        }

        HumanoidArm mainArm = resolveArm(client.f_91074_, InteractionHand.MAIN_HAND);
        HumanoidArm offArm = resolveArm(client.f_91074_, InteractionHand.OFF_HAND);
        boolean mainBlocked = hasFishingRodWalkDisable(client.f_91074_.m_21205_());
        boolean offBlocked = hasFishingRodWalkDisable(client.f_91074_.m_21206_());
        if (mainBlocked && offBlocked) {
            debugWalkOnWater("resolveArm", "both_arms_blocked=true");
            return null;
        }
        if (mainBlocked) {
            return offArm;
        }
        if (offBlocked) {
            return mainArm;
        }

        HumanoidArm resolved = PunchyAnimationManager.getUseArm(client, InteractionHand.MAIN_HAND);
        debugWalkOnWater("resolveArm",
                "mainBlocked=" + mainBlocked
                        + " offBlocked=" + offBlocked
                        + " resolved=" + resolved);
        return resolved;
    }

    /**
     * Maps the arm to its hand through the player's main arm and reports that hand's stack flag.
     */
    private boolean isArmBlockedByWalkOnWaterFlag(Minecraft client, HumanoidArm arm) {
        if (client == null || client.f_91074_ == null || arm == null) {
            return false;
        }
        HumanoidArm mainArm = resolveArm(client.f_91074_, InteractionHand.MAIN_HAND);
        HumanoidArm offArm = resolveArm(client.f_91074_, InteractionHand.OFF_HAND);
        if (arm == mainArm) {
            return hasFishingRodWalkDisable(client.f_91074_.m_21205_());
        }
        if (arm == offArm) {
            return hasFishingRodWalkDisable(client.f_91074_.m_21206_());
        }
        return false;
    }

    /**
     * Main arm is RIGHT when the player's m_5737_ value is RIGHT, otherwise LEFT. The off arm is
     * always the opposite one.
     */
    private HumanoidArm resolveArm(LocalPlayer player, InteractionHand hand) {
        if (player == null || hand == null) {
            return null;
        }
        boolean mainRight = player.m_5737_() == HumanoidArm.RIGHT;
        if (hand == InteractionHand.MAIN_HAND) {
            return mainRight ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
        }
        return mainRight ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
    }

    /**
     * Null means both arms. Any blocked hand forces a single arm, even for a dual-handed clip.
     * Otherwise a clip that is dual-handed at time 0 returns null.
     */
    private HumanoidArm resolveActiveArmForClip(AnimationClip clip) {
        if (isAnyWalkOnWaterArmBlocked(Minecraft.m_91087_())) {
            return resolveActiveArm();
        }
        if (PunchyAnimationManager.isDualHandedActive(Minecraft.m_91087_(), clip, 0.0f)) {
            return null;
        }
        return resolveActiveArm();
    }

    private boolean isAnyWalkOnWaterArmBlocked(Minecraft client) {
        if (client == null || client.f_91074_ == null) {
            return false;
        }
        return hasFishingRodWalkDisable(client.f_91074_.m_21205_())
                || hasFishingRodWalkDisable(client.f_91074_.m_21206_());
    }

    private boolean hasStackChanged(ItemStack previous, ItemStack current) {
        ItemStack prev = previous == null ? ItemStack.f_41583_ : previous;
        ItemStack now = current == null ? ItemStack.f_41583_ : current;
        return !ItemStack.m_150942_(prev, now);
    }

    private ItemStack copyStack(ItemStack stack) {
        return stack == null || stack.m_41619_() ? ItemStack.f_41583_ : stack.m_41777_();
    }

    /**
     * Compared by reference, so a selection that resolves to new clip instances counts as changed
     * and restarts the phase.
     */
    private boolean matchesActiveSelection(WalkOnWaterSelection selection) {
        if (selection == null || !selection.isValid()) {
            return false;
        }
        return selection.start == startClip
                && selection.loop == loopClip
                && selection.end == endClip;
    }

    private boolean isWalkOnWaterPhaseClip(AnimationClip clip) {
        return clip != null && (clip == startClip || clip == loopClip || clip == endClip);
    }

    /**
     * The render pipeline never reports ownership here. Otherwise owned means an active phase with
     * an owned clip, or the handoff clip still playing or blending out. That last check clears
     * handoffClip as a side effect once it has ended.
     */
    public boolean isCurrentPoseOwnedByWalkOnWater() {
        if (renderLocomotionPipeline) {
            return false;
        }
        if (phase != Phase.NONE && ownsCurrentClip()) {
            return true;
        }
        if (handoffClip == null) {
            return false;
        }
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (current == handoffClip && (PunchyAnimationManager.POSE_HANDLER.isPlaying() || PunchyAnimationManager.POSE_HANDLER.isBlendOutActive())) {
            return true;
        }
        handoffClip = null;
        return false;
    }

    /**
     * Like ownership, but a suspension counts as active. The render pipeline reports only whether
     * locomotion is active.
     */
    public boolean isActiveOrHandingOff() {
        if (renderLocomotionPipeline) {
            return renderLocomotionActive;
        }
        if (phase != Phase.NONE || suspendedByForeignClip) {
            return true;
        }
        if (handoffClip == null) {
            return false;
        }
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (current == handoffClip && (PunchyAnimationManager.POSE_HANDLER.isPlaying() || PunchyAnimationManager.POSE_HANDLER.isBlendOutActive())) {
            return true;
        }
        handoffClip = null;
        return false;
    }

    /**
     * Reports only when the active flag or reason changes. Gap reasons carry the counter, so they
     * change every held tick.
     */
    private void logTriggerState(
            Minecraft client,
            PunchyTuningConfig.CustomAnimationEntry entry,
            WalkOnWaterSelection selection,
            TriggerState triggerState
    ) {
        if (lastTriggerActive != null
                && lastTriggerActive == triggerState.active()
                && safeEquals(lastTriggerReason, triggerState.reason())) {
            return;
        }

        InteractionHand sourceHand = resolveWalkOnWaterSourceHand(client);
        ItemStack sourceStack = sourceHand == null
                ? ItemStack.f_41583_
                : client.f_91074_.m_21120_(sourceHand);
        debugWalkOnWater(
                "trigger",
                "active=" + triggerState.active()
                        + " reason=" + triggerState.reason()
                        + " entry=" + (entry == null ? "null" : entry.type)
                        + " source=" + stackId(sourceStack)
        );
        lastTriggerActive = triggerState.active();
        lastTriggerReason = triggerState.reason();
    }

    private void logResolvedSelection(
            PunchyTuningConfig.CustomAnimationEntry entry,
            WalkOnWaterSelection selection
    ) {
        String summary = "entry=" + (entry == null ? "null" : entry.type)
                + " start=" + clipName(selection.start())
                + " loop=" + clipName(selection.loop())
                + " end=" + clipName(selection.end())
                + " valid=" + selection.isValid();
        if (safeEquals(lastResolvedSummary, summary)) {
            return;
        }
        lastResolvedSummary = summary;
        debugWalkOnWater("selection", summary);
    }

    private void logPhaseTransition(String targetPhase, AnimationClip clip) {
        logPhaseTransition(targetPhase, clip, null);
    }

    /**
     * Skips when the phase field already matches the last logged phase and activeClip is this
     * clip. Callers set both fields before the call, so repeats of the same phase and clip are
     * dropped.
     */
    private void logPhaseTransition(String targetPhase, AnimationClip clip, Float startTime) {
        if (phase == lastLoggedPhase && activeClip == clip) {
            return;
        }
        lastLoggedPhase = phase;
        debugWalkOnWater(
                "phase",
                "phase=" + targetPhase
                        + " clip=" + clipName(clip)
                        + (startTime == null ? "" : " start=" + startTime)
        );
    }

    private static String clipName(AnimationClip clip) {
        return clip == null ? "null" : clip.getName();
    }

    private static boolean safeEquals(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    private record TriggerState(boolean active, String reason) {
    }

    /**
     * INVALID is the shared all-null selection. isValid requires all three clips.
     */
    private record WalkOnWaterSelection(AnimationClip start, AnimationClip loop, AnimationClip end) {
        private static final WalkOnWaterSelection INVALID = new WalkOnWaterSelection(null, null, null);

        private boolean isValid() {
            return start != null && loop != null && end != null;
        }
    }

    private record EquipBridgePose(Vector3f position, Vector3f rotationDegrees, Vector3f scale) {
        /**
         * Weight 0 gives identity: zero position, zero rotation, unit scale. For example, at t =
         * 0.25, position (0.4, 0, 0) becomes (0.1, 0, 0) and scale 2 becomes 1.25. Rotation is
         * scaled in degrees per axis, not interpolated as a rotation.
         */
        private EquipBridgePose blendFromIdentity(float weight) {
            float t = Mth.m_14036_(weight, 0.0f, 1.0f);
            return new EquipBridgePose(
                    new Vector3f(position).mul(t),
                    new Vector3f(rotationDegrees).mul(t),
                    new Vector3f(1.0f).lerp(scale, t)
            );
        }

        /**
         * Weight is clamped to 0..1, and each component is linearly interpolated toward the
         * target. A null target means fade toward identity: weight 0.75 keeps a quarter of this
         * pose.
         */
        private EquipBridgePose blendTo(EquipBridgePose target, float weight) {
            float t = Mth.m_14036_(weight, 0.0f, 1.0f);
            if (target == null) {
                return blendFromIdentity(1.0f - t);
            }
            return new EquipBridgePose(
                    new Vector3f(position).lerp(target.position, t),
                    new Vector3f(rotationDegrees).lerp(target.rotationDegrees, t),
                    new Vector3f(scale).lerp(target.scale, t)
            );
        }

        /**
         * Non-legacy poses are copied as they are. A legacy matrix has its 3×3 part normalized
         * before ZYX Euler extraction, so scale does not distort the angles. The radians are
         * converted to degrees, and translation and scale are read from the original matrix.
         */
        private static EquipBridgePose from(PoseHandler.ExternalPose pose) {
            if (!pose.isLegacy()) {
                return new EquipBridgePose(
                        new Vector3f(pose.position()),
                        new Vector3f(pose.rotationDegrees()),
                        new Vector3f(pose.scale())
                );
            }

            Matrix4f transform = pose.legacyTransform();
            Vector3f rotation = transform.normalize3x3(new Matrix4f())
                    .getEulerAnglesZYX(new Vector3f())
                    .mul((float) (180.0 / Math.PI));
            return new EquipBridgePose(
                    transform.getTranslation(new Vector3f()),
                    rotation,
                    transform.getScale(new Vector3f())
            );
        }
    }
}
