/*
 * Plays keyframed bone animation on a humanoid model. It runs one primary clip with its own
 * playhead, blend-in, blend-out and rebase state, plus one secondary "overlap" clip tied to a
 * single arm. Callers start clips through the play variants, advance time once per game tick with
 * tick, and call applyTransformations each frame; that call samples every bone track at a
 * partial-tick-interpolated time, blends or rebases the sample, and writes a matrix or a direct
 * pose onto the matching model part. Timeline effect tags read from the clip at the sampled time
 * decide which bones are driven, how fast time runs and whether arm tuning or pendulum motion is
 * switched off. The "next" fields are one-shot settings that the next play, stop or blend-out
 * consumes and resets.
 */
package punchy.client.animation;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.access.TransformablePart;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.client.animation.data.Keyframe;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.client.state.MovementStateMachine;
import punchy.config.PunchyTuningConfig;

public class PoseHandler {
    private static final boolean DEBUG_COMPAT_IDLE = false;

    /**
     * Default blend-out length in seconds. beginBlendOut uses it when no one-shot override is
     * queued, and the overlap clip's blend-out always uses it.
     */
    private static final float BLEND_OUT_SECONDS = 0.28f;
    private static final float BLEND_IN_SECONDS = 0.2f;
    /**
     * Divisor for the blend-out countdown. Each tick removes baseDelta / 1.8 from the remaining
     * time, so with a 0.05 s tick about 0.028 s goes per tick and the default 0.28 s blend-out
     * lasts about 10 ticks.
     */
    private static final float BLEND_OUT_SLOW = 1.8f;
    /**
     * Divisor for the blend-in countdowns. At 1.0 they fall by exactly the animation delta, so a
     * 0.2 s blend-in at speed 2 is over after 0.1 s of real time.
     */
    private static final float BLEND_IN_SLOW = 1.0f;
    private static final float ANIM_POS_X_OFFSET = 0.0f;
    private static final float ANIM_POS_Z_OFFSET = 0.0f;
    /**
     * Prefix of the timeline speed tag. resolveTimelineSpeed reads the number that follows it.
     */
    private static final String ANIM_SPEED_PREFIX = "anim_speed_";
    /**
     * Matches an optional sign, digits and an optional fraction with dot or comma at the start of
     * the tag's suffix. For "anim_speed_1,5x" it matches "1,5", which is parsed as 1.5.
     */
    private static final Pattern ANIM_SPEED_VALUE_PATTERN = Pattern.compile("^[-+]?\\d+(?:[\\.,]\\d+)?");
    /**
     * Bounds for parsed timeline speeds: a tag value of 8 runs at 5.5, and 0.2 runs at 0.5.
     */
    private static final float MIN_TIMELINE_SPEED = 0.5f;
    private static final float MAX_TIMELINE_SPEED = 5.5f;
    private static final float DEFAULT_LOOP_SPEED_MAX = 2.0f;
    private static final float DEFAULT_LOOP_SPEED_RAMP = 0.6f;
    private static final float LOOP_SPEED_MAX_LIMIT = 1.0f;
    private static final float LOOP_SPEED_RAMP_LIMIT = 1.0f;
    /**
     * Seconds for the arm-tuning suppression alpha to move toward 1 (suppressing) or back toward
     * 0. tickArmTuningSuppression steps by delta / duration per tick, so fading in is quicker than
     * fading out.
     */
    private static final float ARM_TUNING_SUPPRESS_IN_SECONDS = 0.27f;
    private static final float ARM_TUNING_SUPPRESS_OUT_SECONDS = 0.48f;
    /**
     * Default scale on rebase return progress. At 1.7 the return to the clip's own pose is
     * complete once evalTime has covered 1/1.7, about 59%, of the clip left after the start time.
     */
    private static final float REBASE_RETURN_SPEED_MULTIPLIER = 1.7f;
    /**
     * Timeline tag names compared against the clip's effects. Each alias counts the same as its
     * canonical name, and the later of the two timestamps is used.
     */
    private static final String HIDE_OFFHAND_IF_EMPTY_EFFECT = "hide_offhand_if_empty";
    private static final String SHOW_OFFHAND_IF_EMPTY_EFFECT = "show_offhand_if_empty";
    private static final String START_WITH_OFFHAND_EFFECT = "start_here_if_off_hand_item";
    private static final String START_WITH_OFFHAND_EFFECT_ALIAS = "start_if_offhand_item";
    private static final String START_WITH_NO_OFFHAND_EFFECT = "start_here_if_no_off_hand_item";
    private static final String START_WITH_NO_OFFHAND_EFFECT_ALIAS = "start_if_no_offhand_item";
    private static final String END_WITH_NO_OFFHAND_EFFECT = "end_here_if_no_off_hand_item";
    private static final String END_WITH_NO_OFFHAND_EFFECT_ALIAS = "end_if_no_offhand_item";
    private static final String STOP_WITH_OFFHAND_EFFECT = "stop_if_offhand_item";

    public enum BlendInEasing {
        BACK,
        SMOOTH,
        STRONG_OUT_BACK
    }

    /**
     * The primary clip being played or blended out. It stays set after stop until
     * applyTransformations has cleared the parts.
     */
    private AnimationClip currentClip;
    /**
     * Playhead used to find keyframes. It wraps on loop and is held at the clip length when the
     * clip ends or holds its last frame.
     */
    private float currentTime;
    private float prevTime;
    /**
     * Time passed to keyframe expressions and to rebase return progress. It advances with
     * currentTime but is not wrapped on loop, and playAtTime sets it to the raw start time.
     */
    private float expressionTime;
    /**
     * The prev* copies hold the value from the previous tick so rendering can interpolate by
     * partialTicks.
     */
    private float prevExpressionTime;
    private boolean isPlaying;
    /**
     * Set only when tick reaches the end of a non-looping clip, or of a looping clip asked to
     * stop; every play or stop clears it.
     */
    private boolean currentClipFinishedNaturally;

    /**
     * Seconds left in the primary blend-out. A positive value with isPlaying false means the clip
     * is fading toward identity.
     */
    private float blendRemaining;
    private float prevBlendRemaining;
    /**
     * Seconds left in the primary blend-in. It falls by the animation delta, so pausing the clip
     * does not freeze it but a handoff tick does.
     */
    private float blendInRemaining;
    private float prevBlendInRemaining;

    /**
     * Per-bone poses frozen when blend-out begins. Rendering fades each one to identity instead of
     * sampling the track.
     */
    private final Map<String, Sample> blendFrom = new HashMap<>();
    /**
     * Per-bone poses captured from what was visible before a play. While blendInFromActive is set
     * they are the starting point of the blend-in; bones missing from the map blend in from
     * identity.
     */
    private final Map<String, Sample> blendInFrom = new HashMap<>();
    /**
     * Per bone, the pose visible before a rebased play. rebaseOrigin holds the new clip's pose at
     * its start time; rendering adds the clip's motion relative to origin onto this pose.
     */
    private final Map<String, Sample> rebaseFrom = new HashMap<>();
    private final Map<String, Sample> rebaseOrigin = new HashMap<>();
    private boolean rebaseActive;
    private boolean rebaseReturnToOrigin;
    /**
     * Clip time from which rebase return progress is measured.
     */
    private float rebaseStartTime;
    private float rebaseReturnSpeedMultiplier = REBASE_RETURN_SPEED_MULTIPLIER;
    /**
     * The fields from here to the next-rebase arm flags are one-shot options for the next rebased
     * play. They are cleared when read.
     */
    private Float nextRebaseReturnSpeedMultiplier;
    private HumanoidArm nextRebaseSourceArm;
    private boolean nextRebaseUseBothArms;
    private boolean blendInFromActive;
    /**
     * When set, the blend-in source is the previous clip still running at blendInTime, not the
     * frozen blendInFrom poses.
     */
    private boolean blendInDynamic;
    private AnimationClip blendInClip;
    private float blendInTime;
    private float blendInPrevTime;
    private float blendInSpeedMultiplier = 1.0f;
    /**
     * Arm the caller currently targets. Without dual-handed effects, only this arm's bones and
     * bones with no side are driven.
     */
    private HumanoidArm activeArm;
    /**
     * Arm captured when the current clip started. clipArmFilter is true only if that arm was
     * non-null. Ownership and overlap hand-off use it instead of the live activeArm.
     */
    private HumanoidArm clipArm;
    private boolean clipArmFilter;
    /**
     * Arm whose bones are still fading out from blendFrom. It applies only when blendArmFilter is
     * set, which also requires that the clip was not dual-handed when the blend-out began.
     */
    private HumanoidArm blendArm;
    private boolean blendArmFilter;
    private float blendOutDuration = BLEND_OUT_SECONDS;
    private float blendInDuration = BLEND_IN_SECONDS;
    private float blendOutSlow = BLEND_OUT_SLOW;
    private BlendInEasing blendInEasing = BlendInEasing.SMOOTH;
    /**
     * One-shot blend overrides. Null means the defaults are used on the next play or blend-out.
     */
    private Float nextBlendInDuration;
    private Float nextBlendOutDuration;
    private Float nextBlendOutSlow;
    private BlendInEasing nextBlendInEasing;
    /**
     * Ends a looping clip at its next wrap and sends it into blend-out.
     */
    private boolean stopAfterCurrent;
    private boolean forceLoop;
    private float speedMultiplier = 1.0f;
    private float timelineSpeedScale = 1.0f;
    /**
     * While set, rendering samples time 0 and tick does not advance the playhead, so the first
     * frame fully blends in before the clip moves.
     */
    private boolean preBlendInActive;
    /**
     * Keeps the playhead pinned at the clip end until releaseHold. holdReleasePending lets the
     * clip run to its end once more and then stop holding.
     */
    private boolean holdOnLastFrame;
    private boolean holdReleasePending;
    /**
     * Set by handoffToLoopAtCurrentTick so that the next tick uses a zero delta, because the
     * overflow already placed the loop's playhead for that tick.
     */
    private boolean exactLoopHandoffConsumesTick;
    private boolean hasLooped;
    /**
     * Set by stopWithoutClear so that the stopped-clip cleanup in applyTransformations leaves the
     * parts' transforms in place for that one pass.
     */
    private boolean skipClearOnStop;
    /**
     * Per-tick arm requests. A request is honored only while tickCounter still equals the recorded
     * tick; applyTransformations drops it afterwards.
     */
    private HumanoidArm pendingClearArm;
    private int pendingClearArmTick = -1;
    private HumanoidArm pendingSkipArm;
    private int pendingSkipArmTick = -1;
    /**
     * Arm whose bones are left undriven for the whole clip. It is taken from nextForcedSkipArm at
     * the next play, and is null when nothing was queued.
     */
    private HumanoidArm forcedSkipArm;
    private HumanoidArm nextForcedSkipArm;
    private boolean nextForcedSkipArmSet;
    /**
     * Per-arm blend-in countdowns started by requestBlendInArm. They multiply the clip's own
     * blend-in weight for that arm's bones.
     */
    private float leftArmBlendRemaining;
    private float leftArmBlendPrevRemaining;
    private float rightArmBlendRemaining;
    private float rightArmBlendPrevRemaining;
    /**
     * Incremented once per tick and used only to expire the clear and skip requests.
     */
    private int tickCounter;
    /**
     * While frozen, the playhead and expression time are held at 0.
     */
    private boolean frozen;
    /**
     * Axis options read by matrixFromSample and quatFromEuler. They are ignored on the
     * use_keyframes_v2 path.
     */
    private boolean swapTranslationYZ;
    private boolean javaBlock;
    private boolean mirrorX;
    private float loopSpeedBoost = 1.0f;
    private float loopSpeedMax = DEFAULT_LOOP_SPEED_MAX;
    private float loopSpeedRamp = DEFAULT_LOOP_SPEED_RAMP;
    private boolean ignoreDualHanded;
    /**
     * When set, tracks whose bone names carry a side prefix or suffix are not applied by the
     * primary clip.
     */
    private boolean suppressArmTracks;
    private boolean paused;

    /**
     * Arm that drove the current clip before an arm switch. The next playInternal copies the
     * current clip into the overlap slot for that arm.
     */
    private HumanoidArm pendingOverlapSourceArm;

    /**
     * Overlap clip state. It has its own playhead, speed, blend-in and blend-out, and drives only
     * overlapArm's bones unless it is dual-handed.
     */
    private AnimationClip overlapClip;
    private float overlapTime;
    private float overlapPrevTime;
    private float overlapSpeedMultiplier = 1.0f;
    private float overlapBlendRemaining;
    private float overlapPrevBlendRemaining;
    private HumanoidArm overlapArm;
    private boolean overlapPaused;
    /**
     * When set, the overlap clip counts as the visible pose of its arm even with no primary clip.
     * Arm-tuning checks, visible-pose capture and rebase sources then fall back to it.
     */
    private boolean overlapCompatIdle;
    /**
     * A pinned overlap survives stop, resetImmediate and other primary interrupts, and
     * playInternal does not replace it.
     */
    private boolean secondaryClipPinned;
    private final Map<String, Sample> overlapBlendFrom = new HashMap<>();
    private float overlapBlendInRemaining;
    private float overlapPrevBlendInRemaining;
    private float overlapBlendInDuration = BLEND_IN_SECONDS;
    /**
     * Eased fraction, from 0 to 1, by which arm tuning is suppressed. It is stepped each tick by
     * tickArmTuningSuppression and interpolated by getArmTuningFactor.
     */
    private float armTuningSuppressAlpha;
    private float prevArmTuningSuppressAlpha;
    /**
     * Captured at play time from the trigger arm's held-item profile. During blend-out it keeps
     * that arm's tuning on even after the live check stops matching.
     */
    private boolean latchedKeepTriggerArmTuning;
    private PunchyTuningConfig.CustomFlags overlapCustomFlags;
    private HumanoidArm latchedTriggerArm;
    private String lastCompatIdleSnapshot = "";

    public PunchyTuningConfig.CustomFlags getOverlapCustomFlags() {
        return overlapCustomFlags;
    }

    /**
     * Flags are assigned after the call. If the clip or arm is null, setSecondaryClipAtTime clears
     * the overlap, and the flags are still stored afterwards.
     */
    public void setSecondaryClipAtTimeWithFlags(
        AnimationClip clip,
        HumanoidArm arm,
        float speedMultiplier,
        float startTime,
        PunchyTuningConfig.CustomFlags flags
    ) {
        setSecondaryClipAtTime(clip, arm, speedMultiplier, startTime);
        this.overlapCustomFlags = flags;
    }

    public void setSecondaryClipAtTimeWithBlendFromCurrentAndFlags(
        AnimationClip clip,
        HumanoidArm arm,
        float speedMultiplier,
        float startTime,
        boolean armPoseOnlyBlend,
        float blendInDuration,
        PunchyTuningConfig.CustomFlags flags
    ) {
        setSecondaryClipAtTimeWithBlendFromCurrent(
            clip,
            arm,
            speedMultiplier,
            startTime,
            armPoseOnlyBlend,
            blendInDuration
        );
        this.overlapCustomFlags = flags;
    }

    /**
     * The play overloads default to speed 1, blend-in allowed and no hold on the last frame. They
     * all end in playInternal.
     */
    public void play(AnimationClip clip) {
        play(clip, 1.0f);
    }

    public void play(AnimationClip clip, float speedMultiplier) {
        play(clip, speedMultiplier, false);
    }

    public void play(AnimationClip clip, float speedMultiplier, boolean skipBlendIn) {
        play(clip, speedMultiplier, skipBlendIn, false);
    }

    public void play(AnimationClip clip, float speedMultiplier, boolean skipBlendIn, boolean holdOnLastFrame) {
        playInternal(clip, speedMultiplier, skipBlendIn, holdOnLastFrame, false);
    }

    /**
     * Starts the clip through playInternal and then moves the playhead. For a loop of length 2, a
     * start of 5 becomes 1 and a start of -0.5 becomes 1.5. A non-looping clip is clamped, so 5
     * becomes 2. expressionTime keeps the raw 5.
     */
    public void playAtTime(AnimationClip clip, float speedMultiplier, boolean skipBlendIn, boolean holdOnLastFrame, float startTime) {
        playInternal(clip, speedMultiplier, skipBlendIn, holdOnLastFrame, false);
        if (clip == null) {
            return;
        }
        float rawStartTime = startTime;
        float length = clip.getLength();
        float clamped = startTime;
        if (length > 0.0f) {
            if (clip.isLoop()) {
                clamped %= length;
                if (clamped < 0.0f) {
                    clamped += length;
                }
            } else {
                clamped = Mth.m_14036_(clamped, 0.0f, length);
            }
        } else {
            clamped = 0.0f;
        }
        this.currentTime = clamped;
        this.prevTime = clamped;
        this.expressionTime = rawStartTime;
        this.prevExpressionTime = rawStartTime;
        // Cleared so the playhead moves from the given time at once, even while a blend-in runs.
        this.preBlendInActive = false;
    }

    /**
     * Returns false, changing nothing, when this tick's advance would not reach the end of the
     * current clip. Otherwise it starts the loop clip with no blend-in and carries the overflow
     * into it. Example: length 1.0, currentTime 0.95, predicted delta 0.1 gives overflow 0.05, so
     * the loop starts at 0.05.
     */
    public boolean handoffToLoopAtCurrentTick(AnimationClip loopClip, float loopSpeedMultiplier, float baseDeltaSeconds, float animationSpeed) {
        if (loopClip == null || currentClip == null || !isPlaying || paused || frozen) {
            return false;
        }
        float sourceLength = currentClip.getLength();
        if (sourceLength <= 0.0f) {
            return false;
        }

        // Uses the same speed rules as tick, so the prediction matches the advance that tick would
        // apply.
        float sourceDelta = computeCurrentClipAnimDelta(baseDeltaSeconds, animationSpeed);
        float overflow = currentTime + sourceDelta - sourceLength;
        // A small negative tolerance lets float rounding at exactly the end still count as
        // reaching it.
        if (overflow < -0.0001f) {
            return false;
        }

        playInternal(loopClip, loopSpeedMultiplier, true, false, false);
        float loopLength = loopClip.getLength();
        float restTime;
        if (loopLength > 0.0f) {
            // Overflow longer than the loop wraps, so 2.3 into a 1.0 loop gives 0.3.
            restTime = overflow % loopLength;
            if (restTime < 0.0f) {
                restTime += loopLength;
            }
        } else {
            restTime = 0.0f;
        }
        this.currentTime = restTime;
        // prevTime is 0, so this frame interpolates from the loop's start toward restTime and does
        // not jump back from the old clip's end.
        this.prevTime = 0.0f;
        this.expressionTime = restTime;
        this.prevExpressionTime = 0.0f;
        this.preBlendInActive = false;
        // Makes the next tick skip its advance, since restTime already includes it.
        this.exactLoopHandoffConsumesTick = true;
        return true;
    }

    /**
     * Starts a blend-in from the previous clip, which keeps running, and then places the playhead.
     * The clamping matches playAtTime.
     */
    public void playAtTimeWithBlendFromCurrent(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame, float startTime) {
        playWithBlendFromCurrentDynamic(clip, speedMultiplier, holdOnLastFrame);
        if (clip == null) {
            return;
        }
        float rawStartTime = startTime;
        float length = clip.getLength();
        float clamped = startTime;
        if (length > 0.0f) {
            if (clip.isLoop()) {
                clamped %= length;
                if (clamped < 0.0f) {
                    clamped += length;
                }
            } else {
                clamped = Mth.m_14036_(clamped, 0.0f, length);
            }
        } else {
            clamped = 0.0f;
        }
        this.currentTime = clamped;
        this.prevTime = clamped;
        this.expressionTime = rawStartTime;
        this.prevExpressionTime = rawStartTime;
        this.preBlendInActive = false;
    }

    public void playAtTimeRebasedFromCurrent(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame, float startTime) {
        playAtTimeRebasedFromCurrentInternal(clip, speedMultiplier, holdOnLastFrame, startTime, false);
    }

    public void playAtTimeRebasedFromCurrentReturnToOrigin(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame, float startTime) {
        playAtTimeRebasedFromCurrentInternal(clip, speedMultiplier, holdOnLastFrame, startTime, true);
    }

    /**
     * Rebases this handler's new clip from the pose another handler shows. That handler's state is
     * read before this handler starts the clip, and a null or same handler falls back to the
     * single-handler version.
     */
    public void playAtTimeRebasedFromHandlerReturnToOrigin(PoseHandler sourceHandler, AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame, float startTime) {
        if (sourceHandler == null || sourceHandler == this) {
            playAtTimeRebasedFromCurrentReturnToOrigin(clip, speedMultiplier, holdOnLastFrame, startTime);
            return;
        }

        AnimationClip previousClip = sourceHandler.currentClip;
        Map<String, Sample> previousRebaseFrom = new HashMap<>(sourceHandler.rebaseFrom);
        Map<String, Sample> previousRebaseOrigin = new HashMap<>(sourceHandler.rebaseOrigin);
        boolean previousRebaseActive = sourceHandler.rebaseActive;
        boolean previousRebaseReturnToOrigin = sourceHandler.rebaseReturnToOrigin;
        float previousRebaseStartTime = sourceHandler.rebaseStartTime;
        float previousRebaseReturnSpeedMultiplier = sourceHandler.rebaseReturnSpeedMultiplier;
        // The source's effective arm is its clip arm when one was captured, else its live active
        // arm. Bones of the other arm are not rebased.
        HumanoidArm previousArm = sourceHandler.clipArmFilter ? sourceHandler.clipArm : sourceHandler.activeArm;
        float previousTime = sourceHandler.currentTime;
        float previousExpressionTime = sourceHandler.expressionTime;
        // The source counts only if it has a clip that is still playing or blending out.
        boolean previousActive = previousClip != null && (sourceHandler.isPlaying || sourceHandler.blendRemaining > 0.0f);

        // Blend-in is skipped because the rebase itself carries the handler from the old pose into
        // the new clip.
        playAtTime(clip, speedMultiplier, true, holdOnLastFrame, startTime);
        this.rebaseFrom.clear();
        this.rebaseOrigin.clear();
        this.rebaseActive = false;
        this.rebaseReturnToOrigin = false;
        this.rebaseStartTime = startTime;
        // Consumes the one-shot return speed with a floor of 0.01, or falls back to the default.
        this.rebaseReturnSpeedMultiplier = this.nextRebaseReturnSpeedMultiplier != null
            ? Math.max(0.01f, this.nextRebaseReturnSpeedMultiplier)
            : REBASE_RETURN_SPEED_MULTIPLIER;
        this.nextRebaseReturnSpeedMultiplier = null;

        // With nothing visible on the source, the clip simply plays from startTime.
        if (!previousActive || clip == null) {
            return;
        }

        for (Map.Entry<String, BoneTrack> entry : clip.getTracks().entrySet()) {
            String boneName = entry.getKey();
            BoneTrack targetTrack = entry.getValue();
            if (targetTrack == null) {
                continue;
            }
            HumanoidArm boneArm = resolveBoneArm(boneName);
            if (previousArm != null && boneArm != null && boneArm != previousArm) {
                continue;
            }
            // Sampled through the source handler, so its overlap compat idle and its own rebase in
            // progress decide what it looked like.
            Sample from = sourceHandler.sampleVisibleSourceForRebase(
                boneName,
                boneArm,
                previousClip,
                previousTime,
                previousExpressionTime,
                previousRebaseFrom,
                previousRebaseOrigin,
                previousRebaseActive,
                previousRebaseReturnToOrigin,
                previousRebaseStartTime,
                previousRebaseReturnSpeedMultiplier
            );
            // The target clip's pose at the start time. rebaseSample adds motion relative to this
            // pose.
            Sample origin = sampleTrack(targetTrack, startTime, startTime, clip);
            this.rebaseFrom.put(boneName, from);
            this.rebaseOrigin.put(boneName, origin);
        }
        // This variant always returns to the clip's own motion whenever any bone was captured.
        this.rebaseReturnToOrigin = this.rebaseActive = !this.rebaseFrom.isEmpty();
    }

    /**
     * Captures the pose that is visible now, then restarts with the new clip at startTime. Each
     * bone then plays as its pose at capture plus the clip's change since startTime, and with
     * returnToOrigin it eases back to the clip's own pose.
     */
    private void playAtTimeRebasedFromCurrentInternal(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame, float startTime, boolean returnToOrigin) {
        AnimationClip previousClip = currentClip;
        Map<String, Sample> previousRebaseFrom = new HashMap<>(rebaseFrom);
        Map<String, Sample> previousRebaseOrigin = new HashMap<>(rebaseOrigin);
        boolean previousRebaseActive = rebaseActive;
        boolean previousRebaseReturnToOrigin = rebaseReturnToOrigin;
        float previousRebaseStartTime = rebaseStartTime;
        float previousRebaseReturnSpeedMultiplier = rebaseReturnSpeedMultiplier;
        // Arm resolution: the one-shot source arm wins, otherwise the clip's captured arm or the
        // active arm. The both-arms request forces null, which means no arm filtering.
        HumanoidArm previousArm = nextRebaseSourceArm;
        boolean forceBothArms = nextRebaseUseBothArms;
        nextRebaseSourceArm = null;
        nextRebaseUseBothArms = false;
        if (forceBothArms) {
            previousArm = null;
        }
        if (previousArm == null) {
            if (previousClip != null) {
                previousArm = clipArmFilter ? clipArm : activeArm;
            } else {
                previousArm = activeArm != null ? activeArm : (clipArmFilter ? clipArm : null);
            }
            if (forceBothArms) {
                previousArm = null;
            }
        }
        float previousTime = currentTime;
        float previousExpressionTime = expressionTime;
        boolean previousActive = previousClip != null && (isPlaying || blendRemaining > 0.0f);
        // With no active primary, a compat idle overlap supplies the visible pose. It has no
        // rebase state of its own, and its playhead is used for both times.
        if (!previousActive && overlapCompatIdle && overlapClip != null && overlapArm != null) {
            previousClip = overlapClip;
            previousArm = overlapArm;
            previousTime = overlapTime;
            previousExpressionTime = overlapTime;
            previousRebaseFrom.clear();
            previousRebaseOrigin.clear();
            previousRebaseActive = false;
            previousRebaseReturnToOrigin = false;
            previousRebaseStartTime = 0.0f;
            previousRebaseReturnSpeedMultiplier = REBASE_RETURN_SPEED_MULTIPLIER;
            previousActive = true;
        }

        playAtTime(clip, speedMultiplier, true, holdOnLastFrame, startTime);
        this.rebaseFrom.clear();
        this.rebaseOrigin.clear();
        this.rebaseActive = false;
        this.rebaseReturnToOrigin = false;
        this.rebaseStartTime = startTime;
        this.rebaseReturnSpeedMultiplier = this.nextRebaseReturnSpeedMultiplier != null
            ? Math.max(0.01f, this.nextRebaseReturnSpeedMultiplier)
            : REBASE_RETURN_SPEED_MULTIPLIER;
        this.nextRebaseReturnSpeedMultiplier = null;

        // Restarting the same clip is not rebased; it just plays from startTime.
        if (!previousActive || clip == null || previousClip == clip) {
            return;
        }

        for (Map.Entry<String, BoneTrack> entry : clip.getTracks().entrySet()) {
            String boneName = entry.getKey();
            BoneTrack targetTrack = entry.getValue();
            if (targetTrack == null) {
                continue;
            }
            HumanoidArm boneArm = resolveBoneArm(boneName);
            if (previousArm != null && boneArm != null && boneArm != previousArm) {
                continue;
            }
            Sample from = sampleVisibleSourceForRebase(boneName, boneArm, previousClip, previousTime, previousExpressionTime, previousRebaseFrom, previousRebaseOrigin, previousRebaseActive, previousRebaseReturnToOrigin, previousRebaseStartTime, previousRebaseReturnSpeedMultiplier);
            Sample origin = sampleTrack(targetTrack, startTime, startTime, clip);
            rebaseFrom.put(boneName, from);
            rebaseOrigin.put(boneName, origin);
        }
        // Return-to-origin applies only when at least one bone was captured.
        rebaseActive = !rebaseFrom.isEmpty();
        rebaseReturnToOrigin = rebaseActive && returnToOrigin;
    }

    /**
     * Returns the pose a bone showed before a change. A compat idle overlap wins for its own arm's
     * non-item bones, then the previous clip's track with its rebase reapplied, and identity when
     * neither has the bone.
     */
    private Sample sampleVisibleSourceForRebase(String boneName,
                                                HumanoidArm boneArm,
                                                AnimationClip previousClip,
                                                float previousTime,
                                                float previousExpressionTime,
                                                Map<String, Sample> previousRebaseFrom,
                                                Map<String, Sample> previousRebaseOrigin,
                                                boolean previousRebaseActive,
                                                boolean previousRebaseReturnToOrigin,
                                                float previousRebaseStartTime,
                                                float previousRebaseReturnSpeedMultiplier) {
        if (overlapCompatIdle && overlapClip != null && overlapArm != null && boneArm != null && boneArm == overlapArm && !isItemGripOrHeldItemBone(boneName)) {
            BoneTrack overlapTrack = overlapClip.getTracks().get(boneName);
            if (overlapTrack != null) {
                return sampleTrack(overlapTrack, overlapTime, overlapTime, overlapClip);
            }
        }

        if (previousClip == null) {
            return Sample.identity();
        }
        BoneTrack previousTrack = previousClip.getTracks().get(boneName);
        if (previousTrack == null) {
            return Sample.identity();
        }
        return samplePreviousVisibleTrack(
            previousTrack,
            boneName,
            previousTime,
            previousExpressionTime,
            previousClip,
            previousRebaseFrom,
            previousRebaseOrigin,
            previousRebaseActive,
            previousRebaseReturnToOrigin,
            previousRebaseStartTime,
            previousRebaseReturnSpeedMultiplier
        );
    }

    /**
     * Rebuilds what the previous clip rendered for a bone, including its rebase offset and any
     * partial return. It uses the captured rebase state, not this handler's live fields, which a
     * play may already have cleared.
     */
    private Sample samplePreviousVisibleTrack(BoneTrack track,
                                              String boneName,
                                              float time,
                                              float evalTime,
                                              AnimationClip clip,
                                              Map<String, Sample> capturedRebaseFrom,
                                              Map<String, Sample> capturedRebaseOrigin,
                                              boolean capturedRebaseActive,
                                              boolean capturedRebaseReturnToOrigin,
                                              float capturedRebaseStartTime,
                                              float capturedRebaseReturnSpeedMultiplier) {
        Sample sample = sampleTrack(track, time, evalTime, clip);
        if (!capturedRebaseActive) {
            return sample;
        }

        Sample from = capturedRebaseFrom.get(boneName);
        Sample origin = capturedRebaseOrigin.get(boneName);
        if (from == null || origin == null) {
            return sample;
        }
        Sample rebased = rebaseSample(from, origin, sample);
        if (!capturedRebaseReturnToOrigin || clip == null) {
            return rebased;
        }
        // Progress 0 keeps the rebased pose, 1 gives the raw track, and values between blend the
        // two.
        float progress = resolveCapturedRebaseReturnProgress(clip, evalTime, capturedRebaseStartTime, capturedRebaseReturnSpeedMultiplier);
        if (progress <= 0.0f) {
            return rebased;
        }
        if (progress >= 1.0f) {
            return sample;
        }
        return blendBetweenSamples(rebased, sample, progress);
    }

    /**
     * Example: length 1.0, start 0.2, evalTime 0.5, multiplier 1.7. Raw progress is 0.3/0.8 =
     * 0.375, scaled to 0.6375, and easeOutCubic gives about 0.952. A zero-length clip returns 1,
     * so the rebase ends at once.
     */
    private float resolveCapturedRebaseReturnProgress(AnimationClip clip,
                                                      float evalTime,
                                                      float startTime,
                                                      float returnSpeedMultiplier) {
        if (clip == null) {
            return 0.0f;
        }
        float length = clip.getLength();
        if (length <= 0.0f) {
            return 1.0f;
        }
        float start = Math.max(0.0f, Math.min(startTime, length));
        if (evalTime <= start) {
            return 0.0f;
        }
        // The floor keeps a start at the very end from dividing by zero.
        float duration = Math.max(0.0001f, length - start);
        float rawProgress = (evalTime - start) / duration;
        rawProgress = Mth.m_14036_(rawProgress * Math.max(0.01f, returnSpeedMultiplier), 0.0f, 1.0f);
        return easeOutCubic(rawProgress);
    }

    /**
     * Blends into the new clip from the previous clip, which keeps advancing at its own speed. A
     * walk cycle therefore keeps moving under the fade and is not frozen mid-step.
     */
    public void playWithBlendFromCurrentDynamic(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame) {
        AnimationClip previousClip = currentClip;
        float previousTime = currentTime;
        float previousPrevTime = prevTime;
        float previousSpeedMultiplier = this.speedMultiplier;
        // The old clip counts only if it was playing or still blending out when the call began.
        boolean previousPlaying = previousClip != null && (isPlaying || blendRemaining > 0.0f);
        // forceBlendIn keeps the blend-in even though a clip is already playing. playInternal also
        // clears the blend-in source fields, so they are set after this call.
        playInternal(clip, speedMultiplier, false, holdOnLastFrame, true);
        blendInFrom.clear();
        blendInFromActive = false;
        // currentClip == clip fails when the manager blocked the clip, and then no source is kept.
        if (previousPlaying && currentClip == clip) {
            blendInDynamic = true;
            blendInClip = previousClip;
            blendInTime = previousTime;
            blendInPrevTime = previousPrevTime;
            blendInSpeedMultiplier = previousSpeedMultiplier;
            // With a zero-length blend-in there is nothing to blend, so the source is dropped at
            // once.
            if (blendInRemaining <= 0.0f) {
                blendInDynamic = false;
                blendInClip = null;
                blendInTime = 0.0f;
                blendInPrevTime = 0.0f;
                blendInSpeedMultiplier = 1.0f;
            }
        } else {
            blendInDynamic = false;
            blendInClip = null;
            blendInTime = 0.0f;
            blendInPrevTime = 0.0f;
            blendInSpeedMultiplier = 1.0f;
        }
    }

    /**
     * Like the dynamic variant, but the old pose is frozen at the moment of the call. Each track
     * is sampled at currentTime, also used as evalTime, with no rebase applied.
     */
    public void playWithBlendFromCurrent(AnimationClip clip, float speedMultiplier, boolean holdOnLastFrame) {
        // When idle under a compat overlap, the visible arm pose is the better source than any
        // leftover primary clip.
        if (shouldForceBlendInFromVisibleSource()) {
            captureVisibleArmSamplesForBlendIn(resolveVisibleSourceArm());
        } else if (currentClip != null && (isPlaying || blendRemaining > 0.0f)) {
            blendInFrom.clear();
            for (Map.Entry<String, BoneTrack> entry : currentClip.getTracks().entrySet()) {
                Sample sample = sampleTrack(entry.getValue(), currentTime, currentClip);
                blendInFrom.put(entry.getKey(), sample);
            }
            blendInFromActive = !blendInFrom.isEmpty();
        } else {
            blendInFrom.clear();
            blendInFromActive = false;
        }
        playInternal(clip, speedMultiplier, false, holdOnLastFrame, true);
    }

    /**
     * Central start of a primary clip. It may preserve the outgoing clip as the arm overlap,
     * resets the playhead to the conditional dual-handed start, consumes one-shot blend settings
     * and per-arm requests, and notifies the movement state machine. forceBlendIn keeps a blend-in
     * even when replacing a running clip.
     */
    private void playInternal(AnimationClip clip, float speedMultiplier, boolean skipBlendIn, boolean holdOnLastFrame, boolean forceBlendIn) {
        // Cleared first so a handoff's skipped tick does not carry into a later, unrelated play.
        exactLoopHandoffConsumesTick = false;
        // A blocked clip leaves every field, including the old clip, as it was.
        if (PunchyAnimationManager.shouldBlockClip(clip, activeArm)) {
            return;
        }
        // If the visible pose is a compat idle overlap, that arm's pose becomes the blend-in
        // source and the blend-in is forced.
        if (!forceBlendIn && shouldForceBlendInFromVisibleSource()) {
            captureVisibleArmSamplesForBlendIn(resolveVisibleSourceArm());
            forceBlendIn = blendInFromActive;
        }
        boolean preserveOverlap = false;
        HumanoidArm preserveOverlapArm = null;
        // Keeps the outgoing clip visible on the arm the new clip will not drive. This applies
        // when a dual-handed clip gives way to a one-handed one (the other arm keeps it), or when
        // a one-handed clip changes arm (the old arm keeps it). Example: a left swing is playing
        // and setActiveArm(RIGHT) queued LEFT, so the swing moves to the overlap slot on LEFT and
        // runs on there.
        if (!secondaryClipPinned && !preserveOverlap) {
            HumanoidArm previousArm = pendingOverlapSourceArm != null
                ? pendingOverlapSourceArm
                : (clipArmFilter ? clipArm : activeArm);
            HumanoidArm targetArm = activeArm;
            boolean incomingDual;
            boolean previousDual = isPlaying && currentClip != null && isDualHandedActive(currentClip, currentTime);
            incomingDual = clip != null && isDualHandedActive(clip, 0.0f);
            if (previousDual && !incomingDual && targetArm != null) {
                preserveOverlap = true;
                preserveOverlapArm = targetArm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
            }
            if (!preserveOverlap) {
                preserveOverlap = isPlaying && currentClip != null
                    && previousArm != null
                    && targetArm != null
                    && clip != null
                    && previousArm != targetArm
                    && !isDualHandedActive(currentClip, currentTime);
                if (preserveOverlap) {
                    preserveOverlapArm = previousArm;
                }
            }
            if (preserveOverlap && preserveOverlapArm != null) {
                preserveOverlapClip(preserveOverlapArm);
            }
        }
        pendingOverlapSourceArm = null;
        // Blend-in is skipped when the caller asks, or when a clip is still playing or fading out
        // and the blend-in is not forced. From idle a clip eases in over 0.2 s; over a running
        // clip it starts at full weight.
        boolean effectiveSkip = skipBlendIn || (!forceBlendIn && (isPlaying || blendRemaining > 0.0f));
        currentClip = clip;
        if (nextForcedSkipArmSet) {
            forcedSkipArm = nextForcedSkipArm;
            nextForcedSkipArm = null;
            nextForcedSkipArmSet = false;
        } else {
            forcedSkipArm = null;
        }
        // Clips with conditional off-hand tags may begin at their first matching start tag instead
        // of 0.
        float initialTime = resolveConditionalDualStartTime(clip);
        currentTime = initialTime;
        prevTime = initialTime;
        expressionTime = initialTime;
        prevExpressionTime = initialTime;
        isPlaying = true;
        currentClipFinishedNaturally = false;
        hasLooped = false;
        blendRemaining = 0.0f;
        prevBlendRemaining = 0.0f;
        // One-shot blend-in duration and easing are consumed here; without them the defaults
        // return.
        if (nextBlendInDuration != null) {
            blendInDuration = nextBlendInDuration;
            nextBlendInDuration = null;
        } else {
            blendInDuration = BLEND_IN_SECONDS;
        }
        if (nextBlendInEasing != null) {
            blendInEasing = nextBlendInEasing;
            nextBlendInEasing = null;
        } else {
            blendInEasing = BlendInEasing.SMOOTH;
        }
        blendInRemaining = effectiveSkip ? 0.0f : blendInDuration;
        prevBlendInRemaining = effectiveSkip ? 0.0f : blendInDuration;
        blendFrom.clear();
        blendArm = null;
        blendArmFilter = false;
        // Captured blend-in samples are kept only for forced blend-ins, which is why the
        // blend-from-current paths pass true.
        if (!forceBlendIn) {
            blendInFrom.clear();
            blendInFromActive = false;
        }
        rebaseFrom.clear();
        rebaseOrigin.clear();
        rebaseActive = false;
        rebaseReturnToOrigin = false;
        rebaseStartTime = 0.0f;
        blendInDynamic = false;
        blendInClip = null;
        blendInTime = 0.0f;
        blendInPrevTime = 0.0f;
        blendInSpeedMultiplier = 1.0f;
        stopAfterCurrent = false;
        forceLoop = false;
        // Speed has a floor of 0.01 so time always moves forward.
        this.speedMultiplier = Math.max(0.01f, speedMultiplier);
        // Holds the clip on its first frame until the blend-in finishes. playAtTime and the
        // handoff clear it afterwards.
        preBlendInActive = !effectiveSkip && blendInRemaining > 0.0f;
        this.holdOnLastFrame = holdOnLastFrame;
        holdReleasePending = false;
        paused = false;
        // Latches the arm the clip was started for, so later setActiveArm calls do not change
        // ownership while it plays.
        clipArm = activeArm;
        clipArmFilter = activeArm != null;
        // Runs after isPlaying and currentClip are set, because the latch reads both.
        latchCompatKeepTriggerArmState();
        clearArmBlend();
        // A one-handed, non-equip clip signals an idle balance on the opposite arm. A non-equip,
        // non-idle clip also reports an action on the active arm.
        if (clip != null && activeArm != null) {
            if (!isDualHandedActive(clip, 0.0f)) {
                if (!isEquipClip(clip)) {
                    MovementStateMachine.get().triggerIdleBalance(activeArm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT);
                }
            }
        }
        if (clip != null && activeArm != null) {
            if (!isEquipClip(clip) && !isIdleLikeClip(clip)) {
                MovementStateMachine.get().triggerActionAnimation(activeArm);
            }
        }
    }

    /**
     * Switching arms while a one-handed clip plays queues the old arm, so the next play keeps the
     * old clip there as overlap. While stopped, the clip arm follows the new arm at once.
     */
    public void setActiveArm(HumanoidArm arm) {
        if (isPlaying && currentClip != null && arm != null && activeArm != null && arm != activeArm) {
            if (!isDualHandedActive(currentClip, currentTime)) {
                pendingOverlapSourceArm = clipArmFilter ? clipArm : activeArm;
            }
        }
        this.activeArm = arm;
        if (!isPlaying) {
            this.clipArm = arm;
            this.clipArmFilter = arm != null;
        }
    }

    /**
     * Call before playing newClip on newArm so that playInternal preserves the running one-handed
     * clip on its old arm. It does nothing while the current clip is dual-handed.
     */
    public void prepareOverlapBlendOut(HumanoidArm newArm, AnimationClip newClip) {
        if (!isPlaying || currentClip == null || newArm == null || newClip == null) {
            return;
        }
        if (isDualHandedActive(currentClip, currentTime)) {
            return;
        }
        HumanoidArm previousArm = clipArmFilter ? clipArm : activeArm;
        if (previousArm != null && previousArm != newArm) {
            pendingOverlapSourceArm = previousArm;
        }
    }

    /**
     * Clears that arm's transforms and skips its bones only during the tick in which it was
     * requested.
     */
    public void requestClearArm(HumanoidArm arm) {
        pendingClearArm = arm;
        pendingClearArmTick = tickCounter;
    }

    /**
     * Leaves that arm's bones undriven without clearing them, only during the tick in which it was
     * requested.
     */
    public void requestSkipArm(HumanoidArm arm) {
        pendingSkipArm = arm;
        pendingSkipArmTick = tickCounter;
    }

    public void clearRequestedArmFilters() {
        pendingClearArm = null;
        pendingClearArmTick = -1;
        pendingSkipArm = null;
        pendingSkipArmTick = -1;
        forcedSkipArm = null;
    }

    /**
     * Queued for the next play only. The flag separates "set to null" from "not set".
     */
    public void setForcedSkipArmForNextPlay(HumanoidArm arm) {
        nextForcedSkipArm = arm;
        nextForcedSkipArmSet = true;
    }

    /**
     * Fades the arm's bones in from identity over BLEND_IN_SECONDS, on top of the clip's own
     * blend-in. Any value other than LEFT is stored on the right-arm counters.
     */
    public void requestBlendInArm(HumanoidArm arm) {
        if (arm == null || currentClip == null || !isPlaying) {
            return;
        }
        setArmBlendRemaining(arm, BLEND_IN_SECONDS);
        setArmBlendPrevRemaining(arm, BLEND_IN_SECONDS);
    }

    public void setSuppressArmTracks(boolean suppressArmTracks) {
        this.suppressArmTracks = suppressArmTracks;
    }

    public void setSecondaryClip(AnimationClip clip, HumanoidArm arm, float speedMultiplier) {
        setSecondaryClipAtTime(clip, arm, speedMultiplier, 0.0f);
    }

    /**
     * Replaces the overlap with no blend. The start is clamped to the clip length whether or not
     * the clip loops, and compat idle is switched off, so callers set it again after this call.
     */
    public void setSecondaryClipAtTime(AnimationClip clip, HumanoidArm arm, float speedMultiplier, float startTime) {
        if (clip == null || arm == null) {
            clearSecondaryClip();
            return;
        }
        overlapClip = clip;
        overlapArm = arm;
        float clampedStartTime = Mth.m_14036_(startTime, 0.0f, clip.getLength());
        overlapTime = clampedStartTime;
        overlapPrevTime = clampedStartTime;
        overlapSpeedMultiplier = Math.max(0.01f, speedMultiplier);
        overlapBlendRemaining = 0.0f;
        overlapPrevBlendRemaining = 0.0f;
        overlapPaused = false;
        overlapCompatIdle = false;
        overlapBlendFrom.clear();
        overlapBlendInRemaining = 0.0f;
        overlapPrevBlendInRemaining = 0.0f;
        overlapBlendInDuration = BLEND_IN_SECONDS;
        debugCompatIdle(
            "setSecondary",
            "clip=" + clipName(clip) + " arm=" + arm + " start=" + clampedStartTime + " compat=" + overlapCompatIdle
        );
    }

    public void setSecondaryClipPinned(boolean pinned) {
        this.secondaryClipPinned = pinned;
    }

    public void setSecondaryClipAtTimeWithBlendFromCurrent(AnimationClip clip, HumanoidArm arm, float speedMultiplier, float startTime) {
        setSecondaryClipAtTimeWithBlendFromCurrent(clip, arm, speedMultiplier, startTime, false, BLEND_IN_SECONDS);
    }

    public void setSecondaryClipAtTimeWithBlendFromCurrent(AnimationClip clip, HumanoidArm arm, float speedMultiplier, float startTime, boolean armPoseOnlyBlend) {
        setSecondaryClipAtTimeWithBlendFromCurrent(clip, arm, speedMultiplier, startTime, armPoseOnlyBlend, BLEND_IN_SECONDS);
    }

    /**
     * Starts the overlap and blends it in from the pose currently visible for the target clip's
     * bones on that arm. If nothing is captured there is no blend-in. The duration has a floor of
     * 0.0001.
     */
    public void setSecondaryClipAtTimeWithBlendFromCurrent(AnimationClip clip, HumanoidArm arm, float speedMultiplier, float startTime, boolean armPoseOnlyBlend, float blendInDuration) {
        setSecondaryClipAtTime(clip, arm, speedMultiplier, startTime);
        if (clip == null || arm == null) {
            return;
        }
        captureVisibleSamplesForTargetClip(overlapBlendFrom, arm, clip, armPoseOnlyBlend);
        if (!overlapBlendFrom.isEmpty()) {
            overlapBlendInDuration = Math.max(0.0001f, blendInDuration);
            overlapBlendInRemaining = overlapBlendInDuration;
            overlapPrevBlendInRemaining = overlapBlendInDuration;
        } else {
            overlapBlendInDuration = BLEND_IN_SECONDS;
        }
        debugCompatIdle(
            "setSecondaryBlendFromCurrent",
            "clip=" + clipName(clip) + " arm=" + arm + " armOnly=" + armPoseOnlyBlend + " blendFromSize=" + overlapBlendFrom.size()
        );
    }

    /**
     * Freezes the overlap at its current time and lets tick count BLEND_OUT_SECONDS down; the
     * overlap is dropped when the count reaches zero.
     */
    public void clearSecondaryClipWithBlendOut() {
        if (overlapClip == null || overlapArm == null) {
            clearSecondaryClip();
            return;
        }
        overlapPaused = true;
        overlapPrevTime = overlapTime;
        overlapBlendFrom.clear();
        overlapBlendInRemaining = 0.0f;
        overlapPrevBlendInRemaining = 0.0f;
        overlapBlendInDuration = BLEND_IN_SECONDS;
        overlapPrevBlendRemaining = BLEND_OUT_SECONDS;
        overlapBlendRemaining = BLEND_OUT_SECONDS;
        debugCompatIdle("clearSecondaryBlendOut", "clip=" + clipName(overlapClip) + " arm=" + overlapArm + " compat=" + overlapCompatIdle);
    }

    public void setSecondaryPaused(boolean paused) {
        this.overlapPaused = paused;
    }

    /**
     * Compat idle can only be on while an overlap clip and arm exist.
     */
    public void setSecondaryCompatIdle(boolean compatIdle) {
        this.overlapCompatIdle = compatIdle && overlapClip != null && overlapArm != null;
        debugCompatIdle(
            "setCompatIdle",
            "clip=" + clipName(overlapClip) + " arm=" + overlapArm + " compat=" + overlapCompatIdle
        );
    }

    public boolean isSecondaryCompatIdle() {
        return this.overlapCompatIdle && overlapClip != null && overlapArm != null;
    }

    /**
     * Full reset of the overlap, including pinning, latched tuning and custom flags.
     */
    public void clearSecondaryClip() {
        debugCompatIdle(
            "clearSecondary",
            "clip=" + clipName(overlapClip) + " arm=" + overlapArm + " compat=" + overlapCompatIdle
        );
        overlapClip = null;
        secondaryClipPinned = false;
        overlapTime = 0.0f;
        overlapPrevTime = 0.0f;
        overlapSpeedMultiplier = 1.0f;
        overlapBlendRemaining = 0.0f;
        overlapPrevBlendRemaining = 0.0f;
        overlapArm = null;
        overlapPaused = false;
        overlapCompatIdle = false;
        overlapBlendFrom.clear();
        overlapBlendInRemaining = 0.0f;
        overlapPrevBlendInRemaining = 0.0f;
        overlapBlendInDuration = BLEND_IN_SECONDS;
        pendingOverlapSourceArm = null;
        latchedKeepTriggerArmTuning = false;
        latchedTriggerArm = null;
        overlapCustomFlags = null;
    }

    /**
     * Primary stops use this so a pinned overlap keeps running.
     */
    private void clearSecondaryClipForPrimaryInterrupt() {
        if (!secondaryClipPinned) {
            clearSecondaryClip();
        }
    }

    /**
     * Freezing also snaps the playhead to 0 at once; unfreezing leaves it there.
     */
    public void setFrozen(boolean frozen) {
        this.frozen = frozen;
        if (frozen) {
            currentTime = 0f;
            prevTime = 0f;
            expressionTime = 0f;
            prevExpressionTime = 0f;
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isBlendOutActive() {
        return blendRemaining > 0.0f;
    }

    /**
     * Returns 1 when no blend-out is running. Example: 0.14 s left of 0.28 gives t = 0.5 before
     * easing; the eased value is clamped to [0, 1].
     */
    public float getBlendOutProgress(float partialTicks) {
        if (blendRemaining <= 0.0f) {
            return 1.0f;
        }
        float blendRem = Mth.m_14179_(partialTicks, prevBlendRemaining, blendRemaining);
        float t = 1.0f - (blendRem / Math.max(0.0001f, blendOutDuration));
        return Mth.m_14036_(Easing.easeOutBack(t), 0.0f, 1.0f);
    }

    /**
     * Weight is the eased blend-in fraction times one minus the blend-out progress. A clip halfway
     * through its blend-in with no blend-out weighs the eased 0.5; a finished blend-in near the
     * end of blend-out weighs close to 0.
     */
    public float getCurrentClipBlendWeight(float partialTicks) {
        if (currentClip == null) {
            return 0.0f;
        }
        float weight = 1.0f;
        if (isPlaying && blendInRemaining > 0.0f) {
            float blendRem = Mth.m_14179_(partialTicks, prevBlendInRemaining, blendInRemaining);
            float t = 1.0f - (blendRem / Math.max(0.0001f, blendInDuration));
            t = applyBlendInEasing(t);
            weight *= Mth.m_14036_(t, 0.0f, 1.0f);
        }
        if (blendRemaining > 0.0f) {
            weight *= (1.0f - getBlendOutProgress(partialTicks));
        }
        return Mth.m_14036_(weight, 0.0f, 1.0f);
    }

    public void setRebaseSourceArmForNextPlay(HumanoidArm arm) {
        this.nextRebaseSourceArm = arm;
    }

    public void setRebaseUseBothArmsForNextPlay(boolean useBothArms) {
        this.nextRebaseUseBothArms = useBothArms;
    }

    public boolean isRebaseReturnToOriginActive() {
        return rebaseActive && rebaseReturnToOrigin;
    }

    /**
     * Uses the interpolated expression time, the same clock tick uses to end the rebase.
     */
    public float getRebaseReturnToOriginProgress(float partialTicks) {
        if (!rebaseActive || !rebaseReturnToOrigin || currentClip == null) {
            return 0.0f;
        }
        float evalTime = Mth.m_14179_(partialTicks, prevExpressionTime, expressionTime);
        return resolveRebaseReturnProgress(currentClip, evalTime);
    }

    /**
     * stop leaves currentClip set so the parts get cleared later. This also drops the clip and
     * every blend, so nothing more is drawn from it.
     */
    public void resetImmediate() {
        stop();
        currentClip = null;
        blendRemaining = 0.0f;
        prevBlendRemaining = 0.0f;
        blendInRemaining = 0.0f;
        prevBlendInRemaining = 0.0f;
        blendFrom.clear();
        blendInFrom.clear();
        blendInFromActive = false;
        rebaseReturnToOrigin = false;
        rebaseStartTime = 0.0f;
        blendInDynamic = false;
        blendInClip = null;
        blendInTime = 0.0f;
        blendInPrevTime = 0.0f;
        blendInSpeedMultiplier = 1.0f;
        clearSecondaryClipForPrimaryInterrupt();
        pendingOverlapSourceArm = null;
    }

    public void setSwapTranslationYZ(boolean swapTranslationYZ) {
        this.swapTranslationYZ = swapTranslationYZ;
    }

    public void setJavaBlock(boolean javaBlock) {
        this.javaBlock = javaBlock;
    }

    public void setMirrorX(boolean mirrorX) {
        this.mirrorX = mirrorX;
    }

    public void setLooping(boolean loop) {
        this.forceLoop = loop;
    }

    /**
     * Only the current clip is affected; the next play sets its own multiplier.
     */
    public void setSpeedMultiplier(float speedMultiplier) {
        this.speedMultiplier = Math.max(0.01f, speedMultiplier);
    }

    /**
     * Scales timeline speed tags only. It is reset to 1 when a blend-out begins.
     */
    public void setTimelineSpeedScale(float timelineSpeedScale) {
        this.timelineSpeedScale = Math.max(0.01f, timelineSpeedScale);
    }

    public void setIgnoreDualHanded(boolean ignore) {
        this.ignoreDualHanded = ignore;
    }

    /**
     * Uses the live playhead, so a dual-handed window that has ended reports false.
     */
    public boolean isCurrentDualHandedActive() {
        if (!isPlaying || currentClip == null) {
            return false;
        }
        return isDualHandedActive(currentTime);
    }

    public void setLoopSpeedParams(Float max, Float ramp) {
        float resolvedMax = max == null ? DEFAULT_LOOP_SPEED_MAX : max;
        float resolvedRamp = ramp == null ? DEFAULT_LOOP_SPEED_RAMP : ramp;
        this.loopSpeedMax = Mth.m_14036_(resolvedMax, LOOP_SPEED_MAX_LIMIT, LOOP_SPEED_MAX_LIMIT);
        this.loopSpeedRamp = Mth.m_14036_(resolvedRamp, 0.0f, LOOP_SPEED_RAMP_LIMIT);
    }

    /**
     * The one-shot setters below are consumed by the next play (blend-in) or the next blend-out.
     */
    public void setBlendInDurationNext(float seconds) {
        this.nextBlendInDuration = Math.max(0.0f, seconds);
    }

    public void setBlendInEasingNext(BlendInEasing easing) {
        this.nextBlendInEasing = easing == null ? BlendInEasing.SMOOTH : easing;
    }

    public void setBlendOutDurationNext(float seconds) {
        this.nextBlendOutDuration = Math.max(0.0f, seconds);
    }

    public void setBlendOutSlowNext(float slow) {
        this.nextBlendOutSlow = Math.max(0.01f, slow);
    }

    public void setRebaseReturnSpeedNext(float multiplier) {
        this.nextRebaseReturnSpeedMultiplier = Math.max(0.01f, multiplier);
    }

    public void resetLoopSpeedParams() {
        setLoopSpeedParams(null, null);
    }

    /**
     * A looping clip then plays to its next wrap and blends out instead of wrapping.
     */
    public void requestStopAfterCurrent() {
        this.stopAfterCurrent = true;
        this.forceLoop = false;
    }

    /**
     * True while this clip is the playing primary, whether or not it loops.
     */
    public boolean isLooping(AnimationClip clip) {
        return isPlaying && currentClip == clip;
    }

    public boolean isForceLooping() {
        return forceLoop;
    }

    public boolean hasLooped() {
        return hasLooped;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public boolean didCurrentClipFinishNaturally() {
        return this.currentClipFinishedNaturally;
    }

    public AnimationClip getCurrentClip() {
        return currentClip;
    }

    /**
     * A null arm accepts any owner. With no owning arm the clip counts as owned only while
     * dual-handed.
     */
    public boolean isCurrentClipOwnedBy(AnimationClip clip, HumanoidArm arm) {
        if (clip == null || currentClip != clip) {
            return false;
        }
        if (arm == null) {
            return true;
        }
        HumanoidArm ownerArm = clipArmFilter ? clipArm : activeArm;
        if (ownerArm == null) {
            return isDualHandedActive(currentClip, currentTime);
        }
        return ownerArm == arm;
    }

    public float getCurrentTime() {
        return currentTime;
    }

    public AnimationClip getSecondaryClip() {
        return overlapClip;
    }

    public float getSecondaryTime() {
        return overlapTime;
    }

    public HumanoidArm getSecondaryArm() {
        return overlapArm;
    }
    /**
     * Returns 0 while use_keyframes_v2 or disable_tuning is active at the render time, otherwise
     * 1. A disable_tuning tag is ignored for the arm not playing the clip unless the clip is
     * dual-handed then.
     */
    public float getTuningFactor(float partialTicks, HumanoidArm arm) {
        if (currentClip == null) {
            return 1.0f;
        }
        float renderTime = Mth.m_14179_(partialTicks, prevTime, currentTime);
        float renderEvalTime = Mth.m_14179_(partialTicks, prevExpressionTime, expressionTime);
        // During pre-blend-in the clip renders its first frame, so effects are read at 0.
        if (preBlendInActive) renderTime = 0.0f;

        boolean useKeyframesV2 = currentClip.isEffectActive("use_keyframes_v2", renderTime);
        if (useKeyframesV2) {
            return 0.0f;
        }

        boolean disableTuning = currentClip.hasEffectAny("disable_tuning")
            && isPlaying
            && currentClip.isEffectActive("disable_tuning", renderTime);
        if (disableTuning && activeArm != null && arm != null && arm != activeArm) {
            boolean dualHanded = isDualHandedActive(renderTime);
            if (!dualHanded) {
                disableTuning = false;
            }
        }
        if (disableTuning) {
            return 0.0f;
        }

        if (!isPlaying) {
            if (blendRemaining > 0.0f) {
                return 1.0f;
            }
            return 1.0f;
        }
        return 1.0f;
    }

    /**
     * Returns 0 when arm tuning is disabled for this arm, otherwise one minus the eased
     * suppression. The effects come from the primary clip, or from a compat idle overlap when
     * there is no primary.
     */
    public float getArmTuningFactor(float partialTicks, HumanoidArm arm) {
        AnimationClip armTuningClip = currentClip;
        float renderTime = Mth.m_14179_(partialTicks, prevTime, currentTime);
        HumanoidArm tuningArm = activeArm;
        if (armTuningClip == null && overlapCompatIdle && overlapClip != null) {
            armTuningClip = overlapClip;
            renderTime = Mth.m_14179_(partialTicks, overlapPrevTime, overlapTime);
            tuningArm = overlapArm;
        }
        // With no clip to read effects from, tuning stays fully on.
        if (armTuningClip == null && armTuningSuppressAlpha <= 0.0001f && prevArmTuningSuppressAlpha <= 0.0001f) {
            return 1.0f;
        }
        if (armTuningClip == null) {
            return 1.0f;
        }
        float renderEvalTime = Mth.m_14179_(partialTicks, prevExpressionTime, expressionTime);
        if (preBlendInActive) renderTime = 0.0f;

        boolean keepArmTuning = isArmTuningKeepActive(renderTime);
        boolean useKeyframesV2 = armTuningClip.isEffectActive("use_keyframes_v2", renderTime);
        boolean keepTriggerArmTuning = isCompatKeepTriggerArmTuningActive(renderTime, arm);
        // Keeps the trigger arm's tuning on through the blend-out that follows a clip latched at
        // play time.
        final boolean keepLatchedTriggerDuringBlend = latchedKeepTriggerArmTuning
            && latchedTriggerArm != null
            && arm != null
            && arm == latchedTriggerArm
            && (blendRemaining > 0.0f || prevBlendRemaining > 0.0f);
        boolean primaryClipActive = armTuningClip == currentClip && isPlaying;

        boolean disableArmTuning = armTuningClip.hasEffectAny("disable_arm_tuning")
            && ((armTuningClip == overlapClip && overlapCompatIdle) || (isPlaying && armTuningClip == currentClip))
            && armTuningClip.isEffectActive("disable_arm_tuning", renderTime);
        // Clips whose names contain walk_on_water never disable arm tuning here.
        if (isWalkOnWaterClip(armTuningClip)) {
            disableArmTuning = false;
        }
        if (keepArmTuning && !disableArmTuning) {
            disableArmTuning = false;
        }
        // The disable tag applies only to the owning arm unless the clip is dual-handed at that
        // time.
        if (disableArmTuning && tuningArm != null && arm != null && arm != tuningArm) {
            boolean dualHanded = isDualHandedActive(armTuningClip, renderTime);
            if (!dualHanded) {
                disableArmTuning = false;
            }
        }
        boolean equipClipActive = isPlaying && currentClip == armTuningClip && isEquipClip(armTuningClip);
        // Under use_keyframes_v2 the disable tag is dropped unless keep_arm_tuning is active or
        // this is a playing equip clip.
        if (useKeyframesV2 && !keepArmTuning && !(disableArmTuning && equipClipActive)) {
            disableArmTuning = false;
        }

        float suppressAlpha = Mth.m_14179_(partialTicks, prevArmTuningSuppressAlpha, armTuningSuppressAlpha);
        suppressAlpha = Mth.m_14036_(suppressAlpha, 0.0f, 1.0f);
        boolean dualHandedArm = isDualHandedActive(armTuningClip, renderTime);
        // Suppression never reaches the non-owning arm of a one-handed clip.
        if (!dualHandedArm && tuningArm != null && arm != null && arm != tuningArm) {
            suppressAlpha = 0.0f;
        }
        if (keepTriggerArmTuning) {
            disableArmTuning = false;
            suppressAlpha = 0.0f;
        }
        if (keepLatchedTriggerDuringBlend) {
            disableArmTuning = false;
            suppressAlpha = 0.0f;
        }
        // A playing primary eases the alpha directly; otherwise the mirrored ease is used, which
        // changes the curve shape for fades after the clip has stopped.
        float suppressEased = primaryClipActive
            ? Mth.m_14036_(Easing.easeOutBack(suppressAlpha), 0.0f, 1.0f)
            : 1.0f - Mth.m_14036_(Easing.easeOutBack(1.0f - suppressAlpha), 0.0f, 1.0f);
        if (disableArmTuning) {
            return 0.0f;
        }
        return 1.0f - suppressEased;
    }

    /**
     * True while use_keyframes_v2 is active, or while disable_pendulum or disable_pendulum_physics
     * is active for this arm. A tag is ignored for the other arm of a one-handed clip.
     */
    public boolean isPendulumDisabled(float partialTicks, HumanoidArm arm) {
        if (currentClip == null || !isPlaying) {
            return false;
        }
        float renderTime = Mth.m_14179_(partialTicks, prevTime, currentTime);
        if (preBlendInActive) renderTime = 0.0f;
        if (currentClip.isEffectActive("use_keyframes_v2", renderTime)) {
            return true;
        }
        boolean disablePendulum = (currentClip.hasEffectAny("disable_pendulum") && currentClip.isEffectActive("disable_pendulum", renderTime))
            || (currentClip.hasEffectAny("disable_pendulum_physics") && currentClip.isEffectActive("disable_pendulum_physics", renderTime));
        if (disablePendulum && activeArm != null && arm != null && arm != activeArm) {
            boolean dualHanded = isDualHandedActive(renderTime);
            if (!dualHanded) {
                disablePendulum = false;
            }
        }
        return disablePendulum;
    }

    /**
     * Hard stop with no blend-out. currentClip stays set so the next applyTransformations clears
     * the clip's bones and then drops it. A queued blend-in duration is consumed here, not kept
     * for the next play.
     */
    public void stop() {
        isPlaying = false;
        currentClipFinishedNaturally = false;
        blendRemaining = 0.0f;
        prevBlendRemaining = 0.0f;
        blendInRemaining = 0.0f;
        prevBlendInRemaining = 0.0f;
        blendFrom.clear();
        blendInFrom.clear();
        blendInFromActive = false;
        blendInDynamic = false;
        blendInClip = null;
        blendInTime = 0.0f;
        blendInPrevTime = 0.0f;
        blendInSpeedMultiplier = 1.0f;
        blendOutSlow = BLEND_OUT_SLOW;
        activeArm = null;
        clipArm = null;
        clipArmFilter = false;
        blendArm = null;
        blendArmFilter = false;
        blendOutDuration = BLEND_OUT_SECONDS;
        if (nextBlendInDuration != null) {
            blendInDuration = nextBlendInDuration;
            nextBlendInDuration = null;
        } else {
            blendInDuration = BLEND_IN_SECONDS;
        }
        stopAfterCurrent = false;
        forceLoop = false;
        speedMultiplier = 1.0f;
        preBlendInActive = false;
        holdOnLastFrame = false;
        holdReleasePending = false;
        expressionTime = currentTime;
        prevExpressionTime = prevTime;
        skipClearOnStop = false;
        pendingClearArm = null;
        pendingClearArmTick = -1;
        pendingSkipArm = null;
        pendingSkipArmTick = -1;
        forcedSkipArm = null;
        nextForcedSkipArm = null;
        nextForcedSkipArmSet = false;
        clearArmBlend();
        frozen = false;
        paused = false;
        loopSpeedBoost = 1.0f;
        resetLoopSpeedParams();
        clearSecondaryClipForPrimaryInterrupt();
        pendingOverlapSourceArm = null;
        overlapBlendInDuration = BLEND_IN_SECONDS;
        latchedKeepTriggerArmTuning = false;
        latchedTriggerArm = null;
        clearArmTuningSuppression();
    }

    /**
     * While playing, the clip finishes its current pass (a loop ends at its next wrap) and then
     * blends out. If it has already stopped, the blend-out starts now.
     */
    public void stopWithBlendOut() {
        if (currentClip == null) {
            stop();
            return;
        }
        holdOnLastFrame = false;
        if (isPlaying) {
            requestStopAfterCurrent();
        } else {
            beginBlendOut();
        }
    }

    /**
     * Blends out from the current frame at once, dropping hold, pause and any per-arm requests.
     */
    public void stopImmediateWithBlendOut() {
        if (currentClip == null) {
            stop();
            return;
        }
        holdOnLastFrame = false;
        currentClipFinishedNaturally = false;
        holdReleasePending = false;
        skipClearOnStop = false;
        pendingClearArm = null;
        pendingClearArmTick = -1;
        pendingSkipArm = null;
        pendingSkipArmTick = -1;
        clearArmBlend();
        frozen = false;
        paused = false;
        blendInFrom.clear();
        blendInFromActive = false;
        blendInDynamic = false;
        blendInClip = null;
        blendInTime = 0.0f;
        blendInPrevTime = 0.0f;
        blendInSpeedMultiplier = 1.0f;
        blendOutSlow = BLEND_OUT_SLOW;
        beginBlendOut();
        clearSecondaryClipForPrimaryInterrupt();
    }

    /**
     * Like stop, but the next applyTransformations leaves the current part transforms in place.
     * The arm fields and latched state of the clip are kept.
     */
    public void stopWithoutClear() {
        isPlaying = false;
        currentClipFinishedNaturally = false;
        blendRemaining = 0.0f;
        prevBlendRemaining = 0.0f;
        blendInRemaining = 0.0f;
        prevBlendInRemaining = 0.0f;
        blendFrom.clear();
        blendInFrom.clear();
        blendInFromActive = false;
        blendInDynamic = false;
        blendInClip = null;
        blendInTime = 0.0f;
        blendInPrevTime = 0.0f;
        blendInSpeedMultiplier = 1.0f;
        blendOutSlow = BLEND_OUT_SLOW;
        stopAfterCurrent = false;
        forceLoop = false;
        speedMultiplier = 1.0f;
        preBlendInActive = false;
        holdOnLastFrame = false;
        holdReleasePending = false;
        expressionTime = currentTime;
        prevExpressionTime = prevTime;
        skipClearOnStop = true;
        pendingClearArm = null;
        pendingClearArmTick = -1;
        pendingSkipArm = null;
        pendingSkipArmTick = -1;
        clearArmBlend();
        frozen = false;
        paused = false;
        loopSpeedBoost = 1.0f;
        resetLoopSpeedParams();
        clearSecondaryClipForPrimaryInterrupt();
        overlapBlendInDuration = BLEND_IN_SECONDS;
        latchedKeepTriggerArmTuning = false;
        latchedTriggerArm = null;
        clearArmTuningSuppression();
    }

    /**
     * Advances everything by one game tick. This covers suppression, the dynamic blend-in source,
     * the overlap playhead and its blends, then the primary blend-in, playhead, end-of-clip
     * handling and rebase completion. When not playing, only the blend-out countdown moves.
     */
    public void tick(float baseDeltaSeconds, float animationSpeed) {
        tickCounter++;
        tickArmTuningSuppression(baseDeltaSeconds);
        float effectiveSpeed = animationSpeed;
        float effectiveMultiplier = speedMultiplier;
        // Equip clips ignore both the global speed and their multiplier. Consume and fixed-speed
        // clips ignore only the global speed.
        if (isEquipClip(currentClip)) {
            effectiveSpeed = 1.0f;
            effectiveMultiplier = 1.0f;
        } else if (isConsumeClip(currentClip)) {
            effectiveSpeed = 1.0f;
        } else if (isFixedSpeedClip(currentClip)) {
            effectiveSpeed = 1.0f;
        }
        // A timeline speed tag replaces both. Example: anim_speed_2 with scale 1 and a 0.05 s tick
        // advances 0.1 s.
        float timelineSpeed = resolveTimelineSpeed(currentClip, currentTime);
        if (!Float.isNaN(timelineSpeed)) {
            effectiveSpeed = timelineSpeed * this.timelineSpeedScale;
            effectiveMultiplier = 1.0f;
        }
        boolean loopingActive = isPlaying && currentClip != null && (currentClip.isLoop() || forceLoop) && !stopAfterCurrent;
        loopSpeedBoost = 1.0f;
        float animDelta = baseDeltaSeconds * effectiveSpeed * effectiveMultiplier * loopSpeedBoost;
        // Read and cleared before any use, so only the tick right after a handoff is zeroed.
        final boolean handoffConsumedThisTick = exactLoopHandoffConsumesTick;
        exactLoopHandoffConsumesTick = false;
        if (handoffConsumedThisTick) {
            animDelta = 0.0f;
        }

        // The dynamic blend-in source runs on its own speed rules and wraps or clamps
        // independently of the new clip.
        if (blendInDynamic && blendInClip != null) {
            float blendDelta = computeAnimDelta(blendInClip, blendInTime, baseDeltaSeconds, animationSpeed, blendInSpeedMultiplier);
            blendInPrevTime = blendInTime;
            blendInTime = advanceClipTime(blendInClip, blendInTime, blendDelta);
        }

        if (overlapClip != null) {
            float overlapSpeed = animationSpeed;
            float overlapMultiplier = overlapSpeedMultiplier;
            if (isEquipClip(overlapClip)) {
                overlapSpeed = 1.0f;
                overlapMultiplier = 1.0f;
            } else if (isConsumeClip(overlapClip)) {
                overlapSpeed = 1.0f;
            } else if (isFixedSpeedClip(overlapClip)) {
                overlapSpeed = 1.0f;
            }
            float overlapTimelineSpeed = resolveTimelineSpeed(overlapClip, overlapTime);
            if (!Float.isNaN(overlapTimelineSpeed)) {
                overlapSpeed = overlapTimelineSpeed * this.timelineSpeedScale;
                overlapMultiplier = 1.0f;
            }
            // Overlap time follows real tick time with no loop boost or hold, and stops while the
            // overlap is paused.
            float overlapDelta = overlapPaused ? 0.0f : (baseDeltaSeconds * overlapSpeed * overlapMultiplier);
            overlapPrevTime = overlapTime;
            overlapTime += overlapDelta;
            if (overlapTime >= overlapClip.getLength()) {
                if (overlapClip.isLoop() && overlapClip.getLength() > 0.0f) {
                    overlapTime %= overlapClip.getLength();
                    // prevTime is set to the wrapped time so interpolation does not sweep
                    // backwards across the loop point.
                    overlapPrevTime = overlapTime;
                } else {
                    overlapTime = overlapClip.getLength();
                    // A non-looping overlap that reaches its end starts its own blend-out only
                    // once.
                    if (overlapBlendRemaining <= 0.0f) {
                        overlapBlendRemaining = BLEND_OUT_SECONDS;
                        overlapPrevBlendRemaining = BLEND_OUT_SECONDS;
                    }
                }
            }
            if (overlapBlendRemaining > 0.0f) {
                overlapPrevBlendRemaining = overlapBlendRemaining;
                overlapBlendRemaining = Math.max(0.0f, overlapBlendRemaining - (baseDeltaSeconds / BLEND_OUT_SLOW));
                // The overlap is dropped when its blend-out ends. Its custom flags stay until
                // clearSecondaryClip.
                if (overlapBlendRemaining == 0.0f) {
                    overlapClip = null;
                    secondaryClipPinned = false;
                    overlapArm = null;
                    overlapBlendFrom.clear();
                    overlapBlendInRemaining = 0.0f;
                    overlapPrevBlendInRemaining = 0.0f;
                }
            }
            if (overlapBlendInRemaining > 0.0f) {
                overlapPrevBlendInRemaining = overlapBlendInRemaining;
                overlapBlendInRemaining = Math.max(0.0f, overlapBlendInRemaining - (baseDeltaSeconds / BLEND_IN_SLOW));
            }
        }

        if (isPlaying && currentClip != null) {
            if (blendInRemaining > 0.0f) {
                prevBlendInRemaining = blendInRemaining;
                // The primary blend-in uses animation time, so it follows clip speed and does not
                // progress on a handoff tick.
                blendInRemaining = Math.max(0.0f, blendInRemaining - (animDelta / BLEND_IN_SLOW));
                if (blendInRemaining == 0.0f) {
                    preBlendInActive = false;
                    blendInFrom.clear();
                    blendInFromActive = false;
                    blendInDynamic = false;
                    blendInClip = null;
                    blendInTime = 0.0f;
                    blendInPrevTime = 0.0f;
                    blendInSpeedMultiplier = 1.0f;
                }
            }
            tickArmBlend(animDelta);
            // The playhead moves only after the pre-blend-in hold ends and not on a handoff tick.
            // Pause stops the playhead but not the blend-in.
            if (!preBlendInActive) {
                if (!handoffConsumedThisTick) {
                    if (frozen) {
                        prevTime = 0f;
                        currentTime = 0f;
                        prevExpressionTime = 0f;
                        expressionTime = 0f;
                    } else {
                        float timeDelta = paused ? 0.0f : animDelta;
                        prevTime = currentTime;
                        currentTime += timeDelta;
                        prevExpressionTime = expressionTime;
                        expressionTime += timeDelta;
                    }
                }
            }
            // End handling: hold, then blend-out or loop.
            if (currentTime >= currentClip.getLength()) {
                if (holdOnLastFrame) {
                    // Holding pins the playhead and returns early, so rebase cleanup and idle
                    // balance are skipped this tick.
                    if (!holdReleasePending) {
                        currentTime = currentClip.getLength();
                        prevTime = currentTime;
                        return;
                    } else {
                        holdOnLastFrame = false;
                        holdReleasePending = false;
                    }
                }
                // Ends when the clip neither loops nor is forced to loop, or when a stop was
                // requested, whatever its loop setting.
                if (!currentClip.isLoop() && !forceLoop || stopAfterCurrent) {
                    currentClipFinishedNaturally = true;
                    beginBlendOut();
                    stopAfterCurrent = false;
                    forceLoop = false;
                    prevBlendRemaining = blendRemaining;
                    // The first blend-out step is taken in the same tick, with the divisor that
                    // beginBlendOut just chose.
                    blendRemaining = Math.max(0.0f, blendRemaining - (baseDeltaSeconds / BLEND_OUT_SLOW));
                } else {
                    // Wrap example: length 1, currentTime 1.03 after a 0.05 step gives 0.03, and
                    // prevTime -0.02 keeps interpolation continuous across the wrap.
                    currentTime %= currentClip.getLength();
                    prevTime = currentTime - animDelta;
                    hasLooped = true;
                }
            }
            // Once the return is complete, the rebase data is dropped and the raw track is used
            // from then on.
            if (rebaseActive && rebaseReturnToOrigin && currentClip != null) {
                float progress = resolveRebaseReturnProgress(currentClip, expressionTime);
                if (progress >= 1.0f) {
                    rebaseFrom.clear();
                    rebaseOrigin.clear();
                    rebaseActive = false;
                    rebaseReturnToOrigin = false;
                    rebaseStartTime = 0.0f;
                }
            }
            // When an arm is active, the loop flag is used up here in the same tick it was set,
            // and it signals the balance for the opposite arm.
            if (hasLooped && currentClip != null && activeArm != null) {
                hasLooped = false;
                if (!isEquipClip(currentClip)) {
                    if (!isDualHandedActive(0.0f)) {
                        MovementStateMachine.get().triggerIdleBalance(activeArm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT);
                    }
                }
            }
            return;
        }

        if (blendRemaining > 0.0f) {
            prevBlendRemaining = blendRemaining;
            blendRemaining = Math.max(0.0f, blendRemaining - (baseDeltaSeconds / blendOutSlow));
        }
    }

    public boolean isOffhandHiddenIfEmptyActive() {
        if (currentClip == null) {
            return false;
        }
        return isOffhandHiddenIfEmptyActiveAtTime(currentTime);
    }

    public boolean isOffhandHiddenIfEmptyActive(float partialTicks) {
        if (currentClip == null) {
            return false;
        }
        float renderTime = Mth.m_14179_(partialTicks, prevTime, currentTime);
        if (preBlendInActive) {
            renderTime = 0.0f;
        }
        return isOffhandHiddenIfEmptyActiveAtTime(renderTime);
    }

    /**
     * The latest hide or show tag up to this time wins, so hide at 0.2 and show at 0.6 means
     * hidden at 0.4 and shown at 0.7. A tie counts as shown. Only applies while the player's
     * off-hand is empty.
     */
    private boolean isOffhandHiddenIfEmptyActiveAtTime(float time) {
        if (currentClip == null || !isRealOffhandEmpty()) {
            return false;
        }
        float lastHide = currentClip.getLastEffectTime(HIDE_OFFHAND_IF_EMPTY_EFFECT, time);
        float lastShow = currentClip.getLastEffectTime(SHOW_OFFHAND_IF_EMPTY_EFFECT, time);
        boolean hasHide = !Float.isNaN(lastHide);
        boolean hasShow = !Float.isNaN(lastShow);
        return hasHide && (!hasShow || lastHide > lastShow);
    }

    /**
     * While the hide tag applies, the player's off-hand arm replaces the arm skipped for the whole
     * clip.
     */
    private HumanoidArm resolveTimelineForcedSkipArm(float time, HumanoidArm currentForcedArm) {
        if (!isOffhandHiddenIfEmptyActiveAtTime(time)) {
            return currentForcedArm;
        }
        HumanoidArm offhandArm = resolvePlayerOffhandArm();
        return offhandArm != null ? offhandArm : currentForcedArm;
    }

    /**
     * Also true with no client or player, so the tag logic treats that case as an empty off-hand.
     */
    private boolean isRealOffhandEmpty() {
        Minecraft client = Minecraft.m_91087_();
        return client == null || client.f_91074_ == null || client.f_91074_.m_21206_().m_41619_();
    }

    /**
     * The off-hand arm is the one opposite the player's main arm.
     */
    private HumanoidArm resolvePlayerOffhandArm() {
        Minecraft client = Minecraft.m_91087_();
        if (client == null || client.f_91074_ == null) {
            return null;
        }
        HumanoidArm mainArm = client.f_91074_.m_5737_();
        return mainArm == HumanoidArm.RIGHT ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
    }

    private boolean isPlayerOffhandArm(HumanoidArm arm) {
        if (arm == null) {
            return false;
        }
        HumanoidArm offhandArm = resolvePlayerOffhandArm();
        return arm == offhandArm;
    }

    /**
     * Same speed rules as tick, but a timeline speed here is not multiplied by timelineSpeedScale.
     */
    private float computeAnimDelta(AnimationClip clip, float time, float baseDeltaSeconds, float animationSpeed, float clipSpeedMultiplier) {
        if (clip == null) return 0.0f;
        float effectiveSpeed = animationSpeed;
        float effectiveMultiplier = clipSpeedMultiplier;
        if (isEquipClip(clip)) {
            effectiveSpeed = 1.0f;
            effectiveMultiplier = 1.0f;
        } else if (isConsumeClip(clip)) {
            effectiveSpeed = 1.0f;
        } else if (isFixedSpeedClip(clip)) {
            effectiveSpeed = 1.0f;
        }
        float timelineSpeed = resolveTimelineSpeed(clip, time);
        float speedScale = effectiveSpeed;
        float scale = effectiveMultiplier;
        if (!Float.isNaN(timelineSpeed)) {
            speedScale = timelineSpeed;
            scale = 1.0f;
        }
        return baseDeltaSeconds * speedScale * scale;
    }

    /**
     * Puts the scale back for the current clip so the handoff prediction equals tick's own
     * advance.
     */
    private float computeCurrentClipAnimDelta(float baseDeltaSeconds, float animationSpeed) {
        float delta = computeAnimDelta(currentClip, currentTime, baseDeltaSeconds, animationSpeed, speedMultiplier);
        float timelineSpeed = resolveTimelineSpeed(currentClip, currentTime);
        if (!Float.isNaN(timelineSpeed)) {
            delta = baseDeltaSeconds * timelineSpeed * timelineSpeedScale;
        }
        return delta;
    }

    /**
     * Loops wrap, including negative deltas, and non-loops clamp at the end. With a zero-length
     * clip the result is always 0.
     */
    private float advanceClipTime(AnimationClip clip, float time, float delta) {
        if (clip == null) return 0.0f;
        float length = clip.getLength();
        if (length <= 0.0f) return 0.0f;
        float next = time + delta;
        if (clip.isLoop()) {
            next %= length;
            if (next < 0.0f) next += length;
            return next;
        }
        return Math.min(next, length);
    }

    /**
     * Equip clips are matched by name: exactly hand_in or hand_out, or those names followed by an
     * underscore suffix.
     */
    private boolean isEquipClip(AnimationClip clip) {
        if (clip == null) return false;
        String name = clip.getName();
        return name != null
            && (name.equals("hand_in")
            || name.equals("hand_out")
            || name.startsWith("hand_in_")
            || name.startsWith("hand_out_"));
    }

    private boolean isWalkOnWaterClip(AnimationClip clip) {
        if (clip == null || clip.getName() == null) {
            return false;
        }
        return clip.getName().contains("walk_on_water");
    }

    private boolean isConsumeClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        String name = clip.getName();
        return "use_eat".equals(name) || "use_drink".equals(name);
    }

    private boolean isIdleLikeClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        String name = clip.getName();
        if (name == null) {
            return false;
        }
        return "idle".equals(name) || name.startsWith("idle_");
    }

    private boolean isFixedSpeedClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        return "falling_in_water".equals(clip.getName());
    }

    /**
     * Scans every effect up to the given time, and each valid anim_speed_ tag overwrites the
     * result, so the last one in the returned order wins. NaN means no override. Blank, unparsable
     * or non-finite values are skipped.
     */
    private float resolveTimelineSpeed(AnimationClip clip, float time) {
        if (clip == null) return Float.NaN;
        float resolved = Float.NaN;
        for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffectsUpTo(time)) {
            Set<String> effects = entry.getValue();
            for (String effect : effects) {
                if (effect == null || effect.isBlank()) continue;
                String normalized = effect.toLowerCase(java.util.Locale.ROOT).trim();
                if (!normalized.startsWith(ANIM_SPEED_PREFIX)) continue;
                String value = normalized.substring(ANIM_SPEED_PREFIX.length());
                if (value.isEmpty()) continue;
                try {
                    Matcher matcher = ANIM_SPEED_VALUE_PATTERN.matcher(value);
                    if (!matcher.find()) continue;
                    String numericToken = matcher.group().replace(',', '.');
                    float parsed = Float.parseFloat(numericToken);
                    if (Float.isFinite(parsed)) {
                        resolved = Mth.m_14036_(parsed, MIN_TIMELINE_SPEED, MAX_TIMELINE_SPEED);
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return resolved;
    }

    /**
     * If the clip already sits at its end, the hold drops at once and the next tick ends or loops
     * it. Otherwise it plays through to the end and then ends normally.
     */
    public void releaseHold() {
        if (!holdOnLastFrame || currentClip == null) {
            return;
        }
        if (currentTime >= currentClip.getLength()) {
            holdOnLastFrame = false;
            return;
        }
        holdReleasePending = true;
    }

    /**
     * Samples one bone of any clip at a wrapped time: for length 2, -0.5 reads 1.5. Under
     * use_keyframes_v2 it returns Euler degrees. Otherwise it returns a matrix built with this
     * handler's axis settings and zero rotation degrees.
     */
    public ExternalPose sampleClipPose(AnimationClip clip, String boneName, float time) {
        if (clip == null || boneName == null) {
            return null;
        }
        BoneTrack track = clip.getTracks().get(boneName);
        if (track == null) {
            return null;
        }
        float length = clip.getLength();
        float sampleTime = length > 0.0f ? (time % length) : 0.0f;
        if (sampleTime < 0.0f) {
            sampleTime += length;
        }
        Sample sample = sampleTrack(track, sampleTime, sampleTime, clip);
        if (sample == null) {
            return null;
        }
        if (sample.rotEulerV2 != null) {
            return new ExternalPose(sample.pos, sample.rotEulerV2, sample.scl);
        }
        Matrix4f mat = matrixFromSample(sample, false);
        return new ExternalPose(sample.pos, new Vector3f(), sample.scl, mat);
    }

    /**
     * Same as sampleClipPose, but the time is clamped to the clip range instead of wrapped.
     */
    public ExternalPose sampleClipPoseClamped(AnimationClip clip, String boneName, float time) {
        if (clip == null || boneName == null) {
            return null;
        }
        BoneTrack track = clip.getTracks().get(boneName);
        if (track == null) {
            return null;
        }
        float length = clip.getLength();
        float sampleTime = length > 0.0f ? Mth.m_14036_(time, 0.0f, length) : 0.0f;
        Sample sample = sampleTrack(track, sampleTime, sampleTime, clip);
        if (sample == null) {
            return null;
        }
        if (sample.rotEulerV2 != null) {
            return new ExternalPose(sample.pos, sample.rotEulerV2, sample.scl);
        }
        Matrix4f mat = matrixFromSample(sample, false);
        return new ExternalPose(sample.pos, new Vector3f(), sample.scl, mat);
    }

    public void applyTransformations(Map<String, ModelPart> partsMap, float partialTicks) {
        applyTransformations(partsMap, partialTicks, true);
    }

    /**
     * Writes the current pose onto the model parts. clearUnused decides whether parts not driven
     * this frame are reset or left as the caller set them.
     */
    public void applyTransformations(Map<String, ModelPart> partsMap, float partialTicks, boolean clearUnused) {
        // Requests from an earlier tick expire here, so each request lasts one tick's frames.
        if (pendingClearArm != null && pendingClearArmTick != tickCounter) {
            pendingClearArm = null;
            pendingClearArmTick = -1;
        }
        if (pendingSkipArm != null && pendingSkipArmTick != tickCounter) {
            pendingSkipArm = null;
            pendingSkipArmTick = -1;
        }
        HumanoidArm clearArm = pendingClearArm;
        HumanoidArm skipArm = pendingSkipArm;
        HumanoidArm forcedArm = forcedSkipArm;

        // With neither a clip nor a compat idle overlap there is nothing to draw.
        if (currentClip == null && (!overlapCompatIdle || overlapClip == null)) {
            if (clearUnused) {
                clearTransforms(partsMap);
            }
            return;
        }
        // First frame after a stop, or after a finished blend-out. The clip's bones are cleared
        // once and the clip is dropped; a compat idle overlap then continues to be drawn.
        if (currentClip != null && !isPlaying && blendRemaining <= 0.0f) {
            boolean hasOverlapClip = overlapCompatIdle && overlapClip != null && overlapArm != null;
            if (!skipClearOnStop && !hasOverlapClip) {
                if (clearUnused) {
                    clearTransforms(partsMap);
                } else {
                    clearTransformsForClipArm(partsMap);
                }
            }
            skipClearOnStop = false;
            currentClip = null;
            activeArm = null;
            clipArm = null;
            clipArmFilter = false;
            blendArm = null;
            blendArmFilter = false;
            if (!overlapCompatIdle || overlapClip == null) {
                return;
            }
        }
        if (clearArm != null) {
            clearTransformsForArm(partsMap, clearArm);
        }

        float renderTime = Mth.m_14179_(partialTicks, prevTime, currentTime);
        float renderEvalTime = Mth.m_14179_(partialTicks, prevExpressionTime, expressionTime);
        if (preBlendInActive) renderTime = 0f;
        // A hide_offhand_if_empty tag can switch the skipped arm to the off-hand frame by frame.
        forcedArm = resolveTimelineForcedSkipArm(renderTime, forcedArm);
        if (forcedArm != null && forcedArm != clearArm) {
            clearTransformsForArm(partsMap, forcedArm);
        }
        float blendT = 0f;
        if (blendRemaining > 0.0f) {
            float blendRem = Mth.m_14179_(partialTicks, prevBlendRemaining, blendRemaining);
            // Blend-out fraction so far, from 0 at its start to 1 at its end, before easing.
            blendT = 1.0f - (blendRem / Math.max(0.0001f, blendOutDuration));
            blendT = Easing.easeOutBack(blendT);
        }
        float blendInT = 1f;
        if (isPlaying && blendInRemaining > 0.0f) {
            float blendInRem = Mth.m_14179_(partialTicks, prevBlendInRemaining, blendInRemaining);
            blendInT = 1.0f - (blendInRem / Math.max(0.0001f, blendInDuration));
            blendInT = applyBlendInEasing(blendInT);
        }
        float blendInRenderTime = Mth.m_14179_(partialTicks, blendInPrevTime, blendInTime);
        boolean dualHandedActive = isDualHandedActive(renderTime);
        float overlapRenderTime = Mth.m_14179_(partialTicks, overlapPrevTime, overlapTime);
        float overlapBlendT = 0f;
        if (overlapBlendRemaining > 0.0f) {
            float overlapRem = Mth.m_14179_(partialTicks, overlapPrevBlendRemaining, overlapBlendRemaining);
            overlapBlendT = 1.0f - (overlapRem / Math.max(0.0001f, BLEND_OUT_SECONDS));
            overlapBlendT = Easing.easeOutBack(overlapBlendT);
        }
        float overlapBlendInT = 1f;
        if (overlapBlendInRemaining > 0.0f) {
            float overlapBlendInRem = Mth.m_14179_(partialTicks, overlapPrevBlendInRemaining, overlapBlendInRemaining);
            overlapBlendInT = 1.0f - (overlapBlendInRem / Math.max(0.0001f, overlapBlendInDuration));
            overlapBlendInT = applyBlendInEasing(overlapBlendInT);
        }
        // Taken before any part is written, so use_keyframes_v2 offsets are applied to the pose
        // the model set up and do not build up across bones.
        Map<String, PartPoseSnapshot> baseSnapshots = capturePartSnapshots(partsMap);

        if (currentClip != null) {
            for (Map.Entry<String, BoneTrack> entry : currentClip.getTracks().entrySet()) {
                String boneName = entry.getKey();
                BoneTrack track = entry.getValue();
                if (isArmTrackSuppressed(boneName)) {
                    continue;
                }
                if (clearArm != null && isBoneForArm(boneName, clearArm)) {
                    continue;
                }
                if (skipArm != null && isBoneForArm(boneName, skipArm)) {
                    continue;
                }
                if (forcedArm != null && isBoneForArm(boneName, forcedArm)) {
                    continue;
                }
                // Bones of the arm still fading out after an arm switch keep drawing from
                // blendFrom while the new arm plays.
                boolean allowBlendArm = blendRemaining > 0.0f && blendArmFilter && isBoneForArm(boneName, blendArm)
                    && (activeArm == null || !isBoneForArm(boneName, activeArm));
                // A one-handed clip drives only its arm's bones and bones with no side.
                if (!dualHandedActive && isPlaying && activeArm != null && !isBoneForArm(boneName, activeArm) && !allowBlendArm) {
                    continue;
                }
                if (!dualHandedActive && !isPlaying && blendRemaining > 0.0f && blendArmFilter && !isBoneForArm(boneName, blendArm)) {
                    continue;
                }
                ModelPart part = partsMap.get(boneName);
                if (part == null) {
                    continue;
                }
                Sample sample;
                // Fading bones use their frozen pose, and bones without a frozen pose are left
                // alone.
                if (blendRemaining > 0.0f && (!isPlaying || allowBlendArm)) {
                    Sample from = blendFrom.get(boneName);
                    if (from == null) {
                        continue;
                    }
                    sample = blendToIdentity(from, blendT);
                } else {
                    sample = sampleTrack(track, renderTime, renderEvalTime, currentClip);
                    if (rebaseActive) {
                        Sample from = rebaseFrom.get(boneName);
                        Sample origin = rebaseOrigin.get(boneName);
                        if (from != null && origin != null) {
                            sample = rebaseSampleForCurrentClip(from, origin, sample, renderEvalTime);
                        }
                    }
                    // Per-arm blend-in multiplies the clip's blend-in: 0.5 and 0.8 give 0.4.
                    float combinedBlendInT = blendInT;
                    if (isPlaying) {
                        HumanoidArm boneArm = resolveBoneArm(boneName);
                        if (boneArm != null) {
                            float armBlendT = resolveArmBlendInT(boneArm, partialTicks);
                            combinedBlendInT *= armBlendT;
                        }
                    }
                    if (combinedBlendInT < 1.0f) {
                        // Blend-in source priority: the live previous clip, then frozen captured
                        // poses, then identity.
                        if (blendInDynamic && blendInClip != null) {
                            BoneTrack fromTrack = blendInClip.getTracks().get(boneName);
                            Sample from = fromTrack != null ? sampleTrack(fromTrack, blendInRenderTime, blendInRenderTime, blendInClip) : null;
                            sample = from != null ? blendBetweenSamples(from, sample, combinedBlendInT) : blendFromIdentity(sample, combinedBlendInT);
                        } else {
                            Sample from = blendInFromActive ? blendInFrom.get(boneName) : null;
                            sample = from != null ? blendBetweenSamples(from, sample, combinedBlendInT) : blendFromIdentity(sample, combinedBlendInT);
                        }
                    }
                }

                // The use_keyframes_v2 path writes offsets into the part's own pose fields and
                // skips the matrix.
                boolean useKeyframesV2 = currentClip.isEffectActive("use_keyframes_v2", renderTime);
                if (useKeyframesV2) {
                    applyV2ToPart(part, baseSnapshots.get(boneName), sample);
                    continue;
                }
                if (!(part instanceof TransformablePart transformable)) {
                    continue;
                }

                // The part's own pose is applied first and the sample after it, so keyframes act
                // in the part's local frame. Rotation follows the Z, Y, X order of the model's
                // fields.
                Matrix4f transform = matrixFromSample(sample, false);
                Matrix4f base = new Matrix4f()
                    .translate(part.f_104200_, part.f_104201_, part.f_104202_)
                    .rotateZ(part.f_104205_)
                    .rotateY(part.f_104204_)
                    .rotateX(part.f_104203_)
                    .scale(part.f_233553_, part.f_233554_, part.f_233555_);
                transform = base.mul(transform);

                transformable.punchy$setExplicitTransform(transform);
            }
        }

        // Overlap bones are drawn after the primary, and only where the primary does not already
        // cover the bone.
        if (overlapClip != null && overlapArm != null) {
            for (Map.Entry<String, BoneTrack> entry : overlapClip.getTracks().entrySet()) {
                String boneName = entry.getKey();
                if (!isSecondaryBoneActive(boneName, overlapRenderTime)) {
                    continue;
                }
                if (skipArm != null && isBoneForArm(boneName, skipArm)) {
                    continue;
                }
                if (forcedArm != null && isBoneForArm(boneName, forcedArm)) {
                    continue;
                }
                ModelPart part = partsMap.get(boneName);
                if (part == null) {
                    continue;
                }
                // The primary covers a bone while it plays for that bone's arm, while it fades a
                // non-equip clip on that arm (unless compat idle), or while a stopped non-equip
                // clip still lingers. Equip clips leave such bones to the overlap.
                if (currentClip != null && currentClip.getTracks().containsKey(boneName)) {
                    boolean primaryCoversBone = false;
                    if (isPlaying) {
                        if (dualHandedActive || activeArm == null || isBoneForArm(boneName, activeArm)) {
                            primaryCoversBone = true;
                        }
                    } else if (blendRemaining > 0.0f) {
                        if (!overlapCompatIdle && !isEquipClip(currentClip)
                            && (!blendArmFilter || blendArm == null || isBoneForArm(boneName, blendArm))) {
                            primaryCoversBone = true;
                        }
                    } else if (!isEquipClip(currentClip)) {
                        primaryCoversBone = true;
                    }
                    if (primaryCoversBone) {
                        continue;
                    }
                }
                BoneTrack track = entry.getValue();
                Sample sample = sampleTrack(track, overlapRenderTime, overlapRenderTime, overlapClip);
                Sample overlapFrom = overlapBlendFrom.get(boneName);
                // Blend order: from the captured pose to the track, then the per-arm fade from
                // identity, then the overlap's own fade to identity.
                if (overlapFrom != null && overlapBlendInT < 1.0f) {
                    sample = blendBetweenSamples(overlapFrom, sample, overlapBlendInT);
                }
                float overlapArmBlendT = resolveSecondaryArmBlendInT(boneName, partialTicks, overlapRenderTime);
                if (overlapArmBlendT < 1.0f) {
                    sample = blendFromIdentity(sample, overlapArmBlendT);
                }
                if (overlapBlendRemaining > 0.0f) {
                    sample = blendToIdentity(sample, overlapBlendT);
                }

                boolean useKeyframesV2 = overlapClip != null && overlapClip.isEffectActive("use_keyframes_v2", overlapRenderTime);
                if (useKeyframesV2) {
                    applyV2ToPart(part, baseSnapshots.get(boneName), sample);
                    continue;
                }
                if (!(part instanceof TransformablePart transformable)) {
                    continue;
                }

                Matrix4f transform = matrixFromSample(sample, false);
                Matrix4f base = new Matrix4f()
                    .translate(part.f_104200_, part.f_104201_, part.f_104202_)
                    .rotateZ(part.f_104205_)
                    .rotateY(part.f_104204_)
                    .rotateX(part.f_104203_)
                    .scale(part.f_233553_, part.f_233554_, part.f_233555_);
                transform = base.mul(transform);

                transformable.punchy$setExplicitTransform(transform);
            }
        }

        // Bones of the old arm that are still fading and that the new clip has no track for. Bones
        // it does track were already drawn in the main loop.
        if (isPlaying && blendRemaining > 0.0f && blendArmFilter && blendArm != null) {
            for (Map.Entry<String, Sample> entry : blendFrom.entrySet()) {
                String boneName = entry.getKey();
                if (!isBoneForArm(boneName, blendArm)) {
                    continue;
                }
                if (skipArm != null && isBoneForArm(boneName, skipArm)) {
                    continue;
                }
                if (forcedArm != null && isBoneForArm(boneName, forcedArm)) {
                    continue;
                }
                if (currentClip.getTracks().containsKey(boneName)) {
                    continue;
                }
                ModelPart part = partsMap.get(boneName);
                if (part == null) {
                    continue;
                }
                Sample sample = blendToIdentity(entry.getValue(), blendT);

                boolean useKeyframesV2 = currentClip != null && currentClip.isEffectActive("use_keyframes_v2", renderTime);
                if (useKeyframesV2) {
                    applyV2ToPart(part, baseSnapshots.get(boneName), sample);
                    continue;
                }
                if (!(part instanceof TransformablePart transformable2)) {
                    continue;
                }

                Matrix4f transform = matrixFromSample(sample, false);
                Matrix4f base2 = new Matrix4f()
                    .translate(part.f_104200_, part.f_104201_, part.f_104202_)
                    .rotateZ(part.f_104205_)
                    .rotateY(part.f_104204_)
                    .rotateX(part.f_104203_)
                    .scale(part.f_233553_, part.f_233554_, part.f_233555_);
                transform = base2.mul(transform);
                transformable2.punchy$setExplicitTransform(transform);
            }
        }

        // Cleanup when not playing. During blend-out it resets every bone that is not fading or
        // owned by an overlap. Under a compat idle overlap it resets every bone the overlap does
        // not draw.
        if (!isPlaying) {
            if (blendRemaining > 0.0f) {
                if (!clearUnused) {
                    return;
                }
                for (Map.Entry<String, ModelPart> entry : partsMap.entrySet()) {
                    String boneName = entry.getKey();
                    if (boneName == null) {
                        continue;
                    }
                    if (isSecondaryBoneActive(boneName, overlapRenderTime)) {
                        continue;
                    }
                    if (clearArm != null && isBoneForArm(boneName, clearArm)) {
                        continue;
                    }
                    if (skipArm != null && isBoneForArm(boneName, skipArm)) {
                        continue;
                    }
                    if (forcedArm != null && isBoneForArm(boneName, forcedArm)) {
                        continue;
                    }
                    // Outside the fading arm every bone is reset, including bones that still have
                    // a frozen pose.
                    if (!dualHandedActive && blendArmFilter && !isBoneForArm(boneName, blendArm)) {
                        clearPartTransform(entry.getValue());
                        continue;
                    }
                    if (blendFrom.containsKey(boneName)) {
                        continue;
                    }
                    clearPartTransform(entry.getValue());
                }
            } else if (overlapCompatIdle && overlapClip != null && overlapArm != null) {
                if (!clearUnused) {
                    return;
                }
                for (Map.Entry<String, ModelPart> entry : partsMap.entrySet()) {
                    String boneName = entry.getKey();
                    if (boneName == null) {
                        continue;
                    }
                    if (clearArm != null && isBoneForArm(boneName, clearArm)) {
                        continue;
                    }
                    if (skipArm != null && isBoneForArm(boneName, skipArm)) {
                        continue;
                    }
                    if (forcedArm != null && isBoneForArm(boneName, forcedArm)) {
                        continue;
                    }
                    if (isSecondaryBoneActive(boneName, overlapRenderTime) && overlapClip.getTracks().containsKey(boneName)) {
                        continue;
                    }
                    clearPartTransform(entry.getValue());
                }
            }
            return;
        }

        // Cleanup while playing. Bones of the other arm are reset, and so are bones the clip does
        // not track, unless an overlap, a skip, or the fading arm still owns them.
        if (!clearUnused) {
            return;
        }
        for (Map.Entry<String, ModelPart> entry : partsMap.entrySet()) {
            String boneName = entry.getKey();
            if (boneName == null) {
                continue;
            }
            if (isSecondaryBoneActive(boneName, overlapRenderTime)) {
                continue;
            }
            if (clearArm != null && isBoneForArm(boneName, clearArm)) {
                continue;
            }
            if (skipArm != null && isBoneForArm(boneName, skipArm)) {
                continue;
            }
            if (forcedArm != null && isBoneForArm(boneName, forcedArm)) {
                continue;
            }
            if (blendRemaining > 0.0f && blendArmFilter && isBoneForArm(boneName, blendArm)) {
                continue;
            }
            if (!dualHandedActive && activeArm != null && !isBoneForArm(boneName, activeArm)) {
                clearPartTransform(entry.getValue());
                continue;
            }
            if (currentClip.getTracks().containsKey(boneName)) {
                continue;
            }
            clearPartTransform(entry.getValue());
        }
    }

    /**
     * A dual-handed overlap claims every bone; otherwise only its arm's bones and bones with no
     * side.
     */
    private boolean isSecondaryBoneActive(String boneName, float time) {
        if (overlapClip == null) {
            return false;
        }
        if (isDualHandedActive(overlapClip, time)) {
            return true;
        }
        return overlapArm != null && isBoneForArm(boneName, overlapArm);
    }

    /**
     * A one-handed overlap uses its arm's fade for all bones it draws. A dual-handed one uses each
     * bone's own side, and bones with no side get no extra fade.
     */
    private float resolveSecondaryArmBlendInT(String boneName, float partialTicks, float time) {
        if (overlapArm == null) {
            return 1.0f;
        }
        if (!isDualHandedActive(overlapClip, time)) {
            return resolveArmBlendInT(overlapArm, partialTicks);
        }
        HumanoidArm boneArm = resolveBoneArm(boneName);
        if (boneArm == null) {
            return 1.0f;
        }
        return resolveArmBlendInT(boneArm, partialTicks);
    }

    /**
     * Freezes the clip's pose at the current playhead, including any rebase, into blendFrom and
     * starts the countdown. Only the owning arm's bones are captured unless the clip is
     * dual-handed at that moment.
     */
    private void beginBlendOut() {
        if (currentClip == null) return;
        isPlaying = false;
        blendInRemaining = 0.0f;
        prevBlendInRemaining = 0.0f;
        if (nextBlendOutDuration != null) {
            blendOutDuration = nextBlendOutDuration;
            nextBlendOutDuration = null;
        } else {
            blendOutDuration = BLEND_OUT_SECONDS;
        }
        if (nextBlendOutSlow != null) {
            blendOutSlow = nextBlendOutSlow;
            nextBlendOutSlow = null;
        } else {
            blendOutSlow = BLEND_OUT_SLOW;
        }
        prevBlendRemaining = blendOutDuration;
        blendRemaining = blendOutDuration;
        blendFrom.clear();
        // The live arm wins over the arm captured at play time.
        HumanoidArm arm = activeArm != null ? activeArm : (clipArmFilter ? clipArm : null);
        boolean dualHandedActive = isDualHandedActive(currentTime);
        blendArm = arm;
        blendArmFilter = arm != null && !dualHandedActive;

        for (Map.Entry<String, BoneTrack> entry : currentClip.getTracks().entrySet()) {
            if (blendArmFilter && !isBoneForArm(entry.getKey(), blendArm)) {
                continue;
            }
            Sample sample = sampleTrack(entry.getValue(), currentTime, expressionTime, currentClip);
            if (rebaseActive) {
                Sample from = rebaseFrom.get(entry.getKey());
                Sample origin = rebaseOrigin.get(entry.getKey());
                if (from != null && origin != null) {
                    sample = rebaseSampleForCurrentClip(from, origin, sample, expressionTime);
                }
            }
            blendFrom.put(entry.getKey(), sample);
        }

        // Speed, hold and per-arm fades are reset so a later play starts clean.
        speedMultiplier = 1.0f;
        timelineSpeedScale = 1.0f;
        preBlendInActive = false;
        holdOnLastFrame = false;
        holdReleasePending = false;
        clearArmBlend();
    }

    private void beginOverlapBlendOut(HumanoidArm arm) {
        if (currentClip == null || arm == null) return;
        blendOutDuration = BLEND_OUT_SECONDS;
        prevBlendRemaining = blendOutDuration;
        blendRemaining = blendOutDuration;
        blendFrom.clear();
        boolean dualHandedActive = isDualHandedActive(currentTime);
        blendArm = arm;
        blendArmFilter = arm != null && !dualHandedActive;

        for (Map.Entry<String, BoneTrack> entry : currentClip.getTracks().entrySet()) {
            if (blendArmFilter && !isBoneForArm(entry.getKey(), blendArm)) {
                continue;
            }
            Sample sample = sampleTrack(entry.getValue(), currentTime, expressionTime, currentClip);
            if (rebaseActive) {
                Sample from = rebaseFrom.get(entry.getKey());
                Sample origin = rebaseOrigin.get(entry.getKey());
                if (from != null && origin != null) {
                    sample = rebaseSampleForCurrentClip(from, origin, sample, expressionTime);
                }
            }
            blendFrom.put(entry.getKey(), sample);
        }
    }

    /**
     * Copies the outgoing clip's playhead and speed into the overlap for that arm. Compat idle,
     * pinning and the overlap blend-in are left as they were.
     */
    private void preserveOverlapClip(HumanoidArm arm) {
        if (currentClip == null || arm == null) {
            return;
        }
        overlapClip = currentClip;
        overlapTime = currentTime;
        overlapPrevTime = prevTime;
        overlapSpeedMultiplier = speedMultiplier;
        overlapBlendRemaining = 0.0f;
        overlapPrevBlendRemaining = 0.0f;
        overlapArm = arm;
    }

    /**
     * Fills target with the arm's bones from the primary clip, with its rebase applied. With no
     * primary, it uses a compat idle overlap on the same arm. target is always cleared first, so a
     * null arm leaves it empty.
     */
    private void captureCurrentArmSamplesInto(Map<String, Sample> target, HumanoidArm arm) {
        if (target == null) {
            return;
        }
        target.clear();
        if (arm == null) {
            return;
        }
        AnimationClip sourceClip = currentClip;
        float sourceTime = currentTime;
        float sourceEvalTime = expressionTime;
        boolean sourceIsOverlap = false;
        if (sourceClip == null && overlapCompatIdle && overlapClip != null && overlapArm == arm) {
            sourceClip = overlapClip;
            sourceTime = overlapTime;
            sourceEvalTime = overlapTime;
            sourceIsOverlap = true;
        }
        if (sourceClip == null) {
            return;
        }
        for (Map.Entry<String, BoneTrack> entry : sourceClip.getTracks().entrySet()) {
            String boneName = entry.getKey();
            if (!isBoneForArm(boneName, arm)) {
                continue;
            }
            Sample sample = sampleTrack(entry.getValue(), sourceTime, sourceEvalTime, sourceClip);
            if (!sourceIsOverlap && rebaseActive) {
                Sample from = rebaseFrom.get(boneName);
                Sample origin = rebaseOrigin.get(boneName);
                if (from != null && origin != null) {
                    sample = rebaseSampleForCurrentClip(from, origin, sample, expressionTime);
                }
            }
            target.put(boneName, sample);
        }
    }

    /**
     * blendInFromActive ends up true only if some bone was captured.
     */
    private void captureVisibleArmSamplesForBlendIn(HumanoidArm arm) {
        blendInFrom.clear();
        blendInFromActive = false;
        if (arm == null) {
            return;
        }
        captureVisibleArmSamplesInto(blendInFrom, arm);
        blendInFromActive = !blendInFrom.isEmpty();
    }

    /**
     * A compat idle overlap on this arm wins; if it has no bones for the arm, the primary is used.
     */
    private void captureVisibleArmSamplesInto(Map<String, Sample> target, HumanoidArm arm) {
        if (target == null) {
            return;
        }
        target.clear();
        if (arm == null) {
            return;
        }
        if (overlapCompatIdle && overlapClip != null && overlapArm == arm) {
            for (Map.Entry<String, BoneTrack> entry : overlapClip.getTracks().entrySet()) {
                String boneName = entry.getKey();
                if (!isBoneForArm(boneName, arm)) {
                    continue;
                }
                target.put(boneName, sampleTrack(entry.getValue(), overlapTime, overlapTime, overlapClip));
            }
            if (!target.isEmpty()) {
                return;
            }
        }
        captureCurrentArmSamplesInto(target, arm);
    }

    private void captureVisibleSamplesForTargetClip(Map<String, Sample> target, HumanoidArm arm, AnimationClip targetClip) {
        captureVisibleSamplesForTargetClip(target, arm, targetClip, false);
    }

    /**
     * Captures, for each bone of targetClip on this arm or with no side, the pose currently shown.
     * Bones the source lacks get identity. With armPoseOnlyBlend, item and grip bones are left out
     * so they snap to the new clip.
     */
    private void captureVisibleSamplesForTargetClip(Map<String, Sample> target, HumanoidArm arm, AnimationClip targetClip, boolean armPoseOnlyBlend) {
        if (target == null) {
            return;
        }
        target.clear();
        if (arm == null || targetClip == null) {
            return;
        }

        AnimationClip previousClip = currentClip;
        float previousTime = currentTime;
        float previousExpressionTime = expressionTime;
        Map<String, Sample> previousRebaseFrom = rebaseFrom;
        Map<String, Sample> previousRebaseOrigin = rebaseOrigin;
        boolean previousRebaseActive = rebaseActive;
        boolean previousRebaseReturnToOrigin = rebaseReturnToOrigin;
        float previousRebaseStartTime = rebaseStartTime;
        float previousRebaseReturnSpeedMultiplier = rebaseReturnSpeedMultiplier;
        // When no primary exists, a compat idle overlap on the same arm is treated as the previous
        // clip, with no rebase state.
        if (previousClip == null && overlapCompatIdle && overlapClip != null && overlapArm == arm) {
            previousClip = overlapClip;
            previousTime = overlapTime;
            previousExpressionTime = overlapTime;
            previousRebaseFrom = Map.of();
            previousRebaseOrigin = Map.of();
            previousRebaseActive = false;
            previousRebaseReturnToOrigin = false;
            previousRebaseStartTime = 0.0f;
            previousRebaseReturnSpeedMultiplier = REBASE_RETURN_SPEED_MULTIPLIER;
        }
        for (Map.Entry<String, BoneTrack> entry : targetClip.getTracks().entrySet()) {
            String boneName = entry.getKey();
            if (armPoseOnlyBlend && isItemGripOrHeldItemBone(boneName)) {
                continue;
            }
            HumanoidArm boneArm = resolveBoneArm(boneName);
            if (boneArm != null && boneArm != arm) {
                continue;
            }
            Sample sample = sampleVisibleSourceForRebase(
                boneName,
                boneArm,
                previousClip,
                previousTime,
                previousExpressionTime,
                previousRebaseFrom,
                previousRebaseOrigin,
                previousRebaseActive,
                previousRebaseReturnToOrigin,
                previousRebaseStartTime,
                previousRebaseReturnSpeedMultiplier
            );
            target.put(boneName, sample);
        }
    }

    /**
     * Case-insensitive item bone test: names starting item_, ending _item, starting itemgrip_,
     * ending _itemgrip, or containing itemgrip anywhere, such as "left_itemgrip".
     */
    private boolean isItemGripOrHeldItemBone(String boneName) {
        if (boneName == null) {
            return false;
        }
        String normalized = boneName.trim().toLowerCase(java.util.Locale.ROOT);
        return normalized.startsWith("item_")
            || normalized.endsWith("_item")
            || normalized.startsWith("itemgrip_")
            || normalized.endsWith("_itemgrip")
            || normalized.contains("itemgrip");
    }

    /**
     * True only when nothing plays or fades and a compat idle overlap is the visible pose.
     */
    private boolean shouldForceBlendInFromVisibleSource() {
        return !isPlaying
            && blendRemaining <= 0.0f
            && overlapCompatIdle
            && overlapClip != null
            && overlapArm != null;
    }

    private void debugCompatIdle(String phase, String extra) {
    }

    private String clipName(AnimationClip clip) {
        return clip == null ? "null" : clip.getName();
    }

    /**
     * Order: live arm, captured clip arm, then the compat overlap's arm.
     */
    private HumanoidArm resolveVisibleSourceArm() {
        if (activeArm != null) {
            return activeArm;
        }
        if (clipArmFilter && clipArm != null) {
            return clipArm;
        }
        if (overlapCompatIdle && overlapArm != null) {
            return overlapArm;
        }
        return null;
    }

    private Matrix4f calculateMatrix(BoneTrack track, float time) {
        Sample sample = sampleTrack(track, time, time, currentClip);
        return matrixFromSample(sample, currentClip != null && currentClip.isEffectActive("use_keyframes_v2", time));
    }

    private Matrix4f matrixFromKeyframe(Keyframe kf) {
        Vector3f pos = kf.sampledPosition(expressionTime);
        Vector3f euler = kf.sampledRotationEuler(expressionTime);
        Vector3f scl = kf.sampledScale(expressionTime);
        Quaternionf rot = quatFromEuler(euler, currentClip, currentTime);
        return new Matrix4f()
                .translate(pos)
                .rotate(rot)
                .scale(scl);
    }

    private Sample sampleTrack(BoneTrack track, float time, AnimationClip clip) {
        return sampleTrack(track, time, time, clip);
    }

    /**
     * Each channel is looked up on its own: the nearest keyframes at or before and at or after
     * time that define it, plus one more on each side for splines. time chooses the keyframes and
     * the progress between them; evalTime is passed to the keyframe samplers.
     */
    private Sample sampleTrack(BoneTrack track, float time, float evalTime, AnimationClip clip) {
        TreeMap<Float, Keyframe> index = track.getTimeIndex();
        boolean useKeyframesV2 = clip != null && clip.isEffectActive("use_keyframes_v2", time);

        Keyframe prevPos = findPrevWithPosition(index, time);
        Keyframe nextPos = findNextWithPosition(index, time);
        Vector3f pos = sampleVectorChannel(
            prevPos,
            nextPos,
            prevPos == null ? null : findPrevWithPosition(index, prevPos.timeStamp() - 0.0001f),
            nextPos == null ? null : findNextWithPosition(index, nextPos.timeStamp() + 0.0001f),
            time,
            evalTime,
            new Vector3f(0f, 0f, 0f),
            useKeyframesV2 ? (kf, t) -> kf.sampledPositionV2(t) : (kf, t) -> kf.sampledPosition(t)
        );

        Keyframe prevRot = findPrevWithRotation(index, time);
        Keyframe nextRot = findNextWithRotation(index, time);
        Quaternionf rot = sampleRotationChannel(index, prevRot, nextRot, time, evalTime, clip);
        // Euler degrees are kept only under use_keyframes_v2, where the part's pose fields are
        // written directly.
        Vector3f rotEulerV2 = useKeyframesV2
            ? sampleRotationEulerChannelV2(index, prevRot, nextRot, time, evalTime)
            : null;

        Keyframe prevScale = findPrevWithScale(index, time);
        Keyframe nextScale = findNextWithScale(index, time);
        Vector3f scl = sampleVectorChannel(
            prevScale,
            nextScale,
            prevScale == null ? null : findPrevWithScale(index, prevScale.timeStamp() - 0.0001f),
            nextScale == null ? null : findNextWithScale(index, nextScale.timeStamp() + 0.0001f),
            time,
            evalTime,
            new Vector3f(1f, 1f, 1f),
            (kf, t) -> kf.sampledScale(t)
        );

        return new Sample(pos, rot, scl, rotEulerV2);
    }

    private static String fmt(Vector3f v) {
        if (v == null) {
            return "null";
        }
        return String.format(java.util.Locale.ROOT, "[%.3f, %.3f, %.3f]", v.x, v.y, v.z);
    }

    private static String fmt(Quaternionf q) {
        if (q == null) {
            return "null";
        }
        return String.format(java.util.Locale.ROOT, "[%.5f, %.5f, %.5f, %.5f]", q.x, q.y, q.z, q.w);
    }

    private static String fmt(float value) {
        return String.format(java.util.Locale.ROOT, "%.3f", value);
    }

    /**
     * The search includes a key at exactly time and walks back past keyframes that set no position
     * value or expression. Null means no earlier position key.
     */
    private Keyframe findPrevWithPosition(TreeMap<Float, Keyframe> index, float time) {
        Float key = index.floorKey(time);
        while (key != null) {
            Keyframe kf = index.get(key);
            if (kf != null && (kf.position() != null || kf.positionExpression() != null)) {
                return kf;
            }
            key = index.lowerKey(key);
        }
        return null;
    }

    private Keyframe findNextWithPosition(TreeMap<Float, Keyframe> index, float time) {
        Float key = index.ceilingKey(time);
        while (key != null) {
            Keyframe kf = index.get(key);
            if (kf != null && (kf.position() != null || kf.positionExpression() != null)) {
                return kf;
            }
            key = index.higherKey(key);
        }
        return null;
    }

    private Keyframe findPrevWithRotation(TreeMap<Float, Keyframe> index, float time) {
        Float key = index.floorKey(time);
        while (key != null) {
            Keyframe kf = index.get(key);
            if (kf != null && (kf.rotationEuler() != null || kf.rotationExpression() != null)) {
                return kf;
            }
            key = index.lowerKey(key);
        }
        return null;
    }

    private Keyframe findNextWithRotation(TreeMap<Float, Keyframe> index, float time) {
        Float key = index.ceilingKey(time);
        while (key != null) {
            Keyframe kf = index.get(key);
            if (kf != null && (kf.rotationEuler() != null || kf.rotationExpression() != null)) {
                return kf;
            }
            key = index.higherKey(key);
        }
        return null;
    }

    private Keyframe findPrevWithScale(TreeMap<Float, Keyframe> index, float time) {
        Float key = index.floorKey(time);
        while (key != null) {
            Keyframe kf = index.get(key);
            if (kf != null && (kf.scale() != null || kf.scaleExpression() != null)) {
                return kf;
            }
            key = index.lowerKey(key);
        }
        return null;
    }

    private Keyframe findNextWithScale(TreeMap<Float, Keyframe> index, float time) {
        Float key = index.ceilingKey(time);
        while (key != null) {
            Keyframe kf = index.get(key);
            if (kf != null && (kf.scale() != null || kf.scaleExpression() != null)) {
                return kf;
            }
            key = index.higherKey(key);
        }
        return null;
    }

    /**
     * Before the first key or after the last, the edge value is held. Example: keys at 0 = (0,0,0)
     * and 1 = (2,0,0) give (0.5,0,0) at time 0.25 when linear. Catmull-Rom applies if either key
     * asks for it, and a missing neighbor is replaced by the endpoint itself.
     */
    private Vector3f sampleVectorChannel(Keyframe prev, Keyframe next, Keyframe beforePrev, Keyframe afterNext,
                                         float time, float evalTime, Vector3f fallback,
                                         java.util.function.BiFunction<Keyframe, Float, Vector3f> getter) {
        if (prev == null && next == null) {
            return new Vector3f(fallback);
        }
        if (prev == null) {
            Vector3f v = getter.apply(next, evalTime);
            return v == null ? new Vector3f(fallback) : new Vector3f(v);
        }
        if (next == null) {
            Vector3f v = getter.apply(prev, evalTime);
            return v == null ? new Vector3f(fallback) : new Vector3f(v);
        }

        Vector3f v1 = getter.apply(prev, evalTime);
        Vector3f v2 = getter.apply(next, evalTime);
        if (v1 == null && v2 == null) {
            return new Vector3f(fallback);
        }
        if (v1 == null) {
            return new Vector3f(v2);
        }
        if (v2 == null) {
            return new Vector3f(v1);
        }
        float t1 = prev.timeStamp();
        float t2 = next.timeStamp();
        float delta = t2 - t1;
        // Two keys at the same time give progress 0, so the earlier value is used.
        float progress = delta == 0f ? 0f : (time - t1) / delta;
        progress = Mth.m_14036_(progress, 0.0f, 1.0f);

        if (usesCatmullRom(prev, next)) {
            Vector3f p0 = getter.apply(beforePrev != null ? beforePrev : prev, evalTime);
            Vector3f p3 = getter.apply(afterNext != null ? afterNext : next, evalTime);
            if (p0 != null && p3 != null) {
                return new Vector3f(
                    splineCurve(p0.x, v1.x, v2.x, p3.x, progress),
                    splineCurve(p0.y, v1.y, v2.y, p3.y, progress),
                    splineCurve(p0.z, v1.z, v2.z, p3.z, progress)
                );
            }
        }

        return new Vector3f(v1).lerp(v2, progress);
    }

    /**
     * Legacy rotation interpolates Euler degrees axis by axis, the short way round for linear and
     * by spline for Catmull-Rom. The result is turned into a quaternion. Under use_keyframes_v2
     * the V2 path is used instead.
     */
    private Quaternionf sampleRotationChannel(TreeMap<Float, Keyframe> index, Keyframe prev, Keyframe next,
                                              float time, float evalTime, AnimationClip clip) {
        boolean useKeyframesV2 = clip != null && clip.isEffectActive("use_keyframes_v2", time);
        if (useKeyframesV2) {
            return sampleRotationChannelV2(index, prev, next, time, evalTime);
        }
        if (prev == null && next == null) {
            return new Quaternionf();
        }
        if (prev == null) {
            Vector3f euler = next.sampledRotationEuler(evalTime);
            return euler == null ? new Quaternionf() : quatFromEuler(euler, clip, time);
        }
        if (next == null) {
            Vector3f euler = prev.sampledRotationEuler(evalTime);
            return euler == null ? new Quaternionf() : quatFromEuler(euler, clip, time);
        }

        Vector3f eulerPrev = prev.sampledRotationEuler(evalTime);
        Vector3f eulerNext = next.sampledRotationEuler(evalTime);
        if (eulerPrev == null && eulerNext == null) {
            return new Quaternionf();
        }
        if (eulerPrev == null) {
            return quatFromEuler(eulerNext, clip, time);
        }
        if (eulerNext == null) {
            return quatFromEuler(eulerPrev, clip, time);
        }
        float t1 = prev.timeStamp();
        float t2 = next.timeStamp();
        float delta = t2 - t1;
        float progress = delta == 0f ? 0f : (time - t1) / delta;
        progress = Mth.m_14036_(progress, 0.0f, 1.0f);

        if (usesCatmullRom(prev, next)) {
            Keyframe beforePrev = findPrevWithRotation(index, prev.timeStamp() - 0.0001f);
            Keyframe afterNext = findNextWithRotation(index, next.timeStamp() + 0.0001f);
            Vector3f p0 = rotationValue(beforePrev != null ? beforePrev : prev, evalTime);
            Vector3f p3 = rotationValue(afterNext != null ? afterNext : next, evalTime);
            if (p0 != null && p3 != null) {
                Vector3f out = new Vector3f(
                    splineCurve(p0.x, eulerPrev.x, eulerNext.x, p3.x, progress),
                    splineCurve(p0.y, eulerPrev.y, eulerNext.y, p3.y, progress),
                    splineCurve(p0.z, eulerPrev.z, eulerNext.z, p3.z, progress)
                );
                return quatFromEuler(out, clip, time);
            }
        }

        Vector3f out = new Vector3f(
            lerpAngleDegrees(eulerPrev.x, eulerNext.x, progress),
            lerpAngleDegrees(eulerPrev.y, eulerNext.y, progress),
            lerpAngleDegrees(eulerPrev.z, eulerNext.z, progress)
        );
        return quatFromEuler(out, clip, time);
    }

    private Quaternionf sampleRotationChannelV2(TreeMap<Float, Keyframe> index, Keyframe prev, Keyframe next,
                                                float time, float evalTime) {
        Vector3f euler = sampleRotationEulerChannelV2(index, prev, next, time, evalTime);
        return euler == null ? new Quaternionf() : quatFromEulerV2(euler);
    }

    /**
     * V2 rotation uses a key's pre value when arriving and its post value when leaving. Null means
     * no rotation key. The squad and slerp results are turned back into XYZ Euler degrees.
     */
    private Vector3f sampleRotationEulerChannelV2(TreeMap<Float, Keyframe> index, Keyframe prev, Keyframe next,
                                                  float time, float evalTime) {
        if (prev == null && next == null) {
            return null;
        }
        if (prev == null) {
            return next.sampledRotationPreEulerV2(evalTime);
        }
        if (next == null) {
            return prev.sampledRotationPostEulerV2(evalTime);
        }
        // Coincident keys use the pre value, so a key with separate pre and post values jumps at
        // that instant.
        if (prev == next || Math.abs(prev.timeStamp() - next.timeStamp()) <= 0.0001f) {
            return prev.sampledRotationPreEulerV2(evalTime);
        }

        float t1 = prev.timeStamp();
        float t2 = next.timeStamp();
        float delta = t2 - t1;
        float progress = delta == 0f ? 0f : (time - t1) / delta;
        progress = Mth.m_14036_(progress, 0.0f, 1.0f);

        String fromInterpolation = normalizeInterpolation(prev.interpolation());
        String toInterpolation = normalizeInterpolation(next.interpolation());

        if ("spherical_squad".equals(fromInterpolation) || "spherical_squad".equals(toInterpolation)) {
            Quaternionf rot = sampleRotationSphericalSquadV2(index, prev, next, evalTime, progress);
            return rot.getEulerAnglesXYZ(new Vector3f()).mul((float) (180.0f / Math.PI));
        }

        if ("spherical_linear".equals(fromInterpolation) || "spherical_linear".equals(toInterpolation)) {
            Quaternionf from = quatFromEulerV2(prev.sampledRotationPostEulerV2(evalTime));
            Quaternionf to = quatFromEulerV2(next.sampledRotationPreEulerV2(evalTime));
            return from.slerp(to, progress).getEulerAnglesXYZ(new Vector3f()).mul((float) (180.0f / Math.PI));
        }

        if ("catmullrom".equals(fromInterpolation) || "catmullrom".equals(toInterpolation)) {
            return sampleRotationCatmullRomEulerV2(index, prev, next, evalTime, progress);
        }

        Vector3f from = prev.sampledRotationPostEulerV2(evalTime);
        Vector3f to = next.sampledRotationPreEulerV2(evalTime);
        if (from == null && to == null) {
            return null;
        }
        if (from == null) {
            return to;
        }
        if (to == null) {
            return from;
        }
        return new Vector3f(from).lerp(to, progress);
    }

    private Quaternionf sampleRotationCatmullRomV2(TreeMap<Float, Keyframe> index, Keyframe prev, Keyframe next,
                                                   float evalTime, float progress) {
        Vector3f euler = sampleRotationCatmullRomEulerV2(index, prev, next, evalTime, progress);
        return euler == null ? new Quaternionf() : quatFromEulerV2(euler);
    }

    /**
     * Spline points: post value of the key before, pre values of the two bracketing keys, and pre
     * value of the key after. A missing outer key is replaced by its neighbor.
     */
    private Vector3f sampleRotationCatmullRomEulerV2(TreeMap<Float, Keyframe> index, Keyframe prev, Keyframe next,
                                                     float evalTime, float progress) {
        Keyframe beforePrev = findPrevWithRotation(index, prev.timeStamp() - 0.0001f);
        Keyframe afterNext = findNextWithRotation(index, next.timeStamp() + 0.0001f);
        Vector3f p0 = getRotationValueForSpline(beforePrev != null ? beforePrev : prev, true, evalTime);
        Vector3f p1 = getRotationValueForSpline(prev, false, evalTime);
        Vector3f p2 = getRotationValueForSpline(next, false, evalTime);
        Vector3f p3 = getRotationValueForSpline(afterNext != null ? afterNext : next, false, evalTime);
        Vector3f euler = new Vector3f(
            splineCurve(p0.x, p1.x, p2.x, p3.x, progress),
            splineCurve(p0.y, p1.y, p2.y, p3.y, progress),
            splineCurve(p0.z, p1.z, p2.z, p3.z, progress)
        );
        return euler;
    }

    private Quaternionf sampleRotationSphericalSquadV2(TreeMap<Float, Keyframe> index, Keyframe prev, Keyframe next,
                                                       float evalTime, float progress) {
        Keyframe beforePrev = findPrevWithRotation(index, prev.timeStamp() - 0.0001f);
        Keyframe afterNext = findNextWithRotation(index, next.timeStamp() + 0.0001f);
        Quaternionf q0 = quatFromEulerV2(getRotationValueForSpline(beforePrev != null ? beforePrev : prev, true, evalTime));
        Quaternionf q1 = quatFromEulerV2(getRotationValueForSpline(prev, false, evalTime));
        Quaternionf q2 = quatFromEulerV2(getRotationValueForSpline(next, false, evalTime));
        Quaternionf q3 = quatFromEulerV2(getRotationValueForSpline(afterNext != null ? afterNext : next, false, evalTime));
        return squad(q0, q1, q2, q3, progress);
    }

    /**
     * Missing keys or values fall back to zero rotation, so the spline always has four points.
     */
    private Vector3f getRotationValueForSpline(Keyframe keyframe, boolean useOffset, float evalTime) {
        if (keyframe == null) {
            return new Vector3f();
        }
        Vector3f value = useOffset ? keyframe.sampledRotationPostEulerV2(evalTime) : keyframe.sampledRotationPreEulerV2(evalTime);
        return value == null ? new Vector3f() : value;
    }

    /**
     * Blank or missing interpolation counts as linear, and names are compared in lower case.
     */
    private static String normalizeInterpolation(String interpolation) {
        if (interpolation == null || interpolation.isBlank()) {
            return "linear";
        }
        return interpolation.trim().toLowerCase(java.util.Locale.ROOT);
    }

    private static boolean usesCatmullRom(Keyframe prev, Keyframe next) {
        return "catmullrom".equals(normalizeInterpolation(prev.interpolation()))
            || "catmullrom".equals(normalizeInterpolation(next.interpolation()));
    }

    private static Vector3f rotationValue(Keyframe keyframe, float evalTime) {
        return keyframe == null ? null : keyframe.sampledRotationEuler(evalTime);
    }

    /**
     * Catmull-Rom through y1 and y2, with tangents half the differences of the neighbors. Returns
     * y1 at 0 and y2 at 1. Example: points 0, 0, 10, 10 at alpha 0.5 give 5.
     */
    private static float splineCurve(float y0, float y1, float y2, float y3, float alpha) {
        float v0 = (y2 - y0) * 0.5f;
        float v1 = (y3 - y1) * 0.5f;
        float t2 = alpha * alpha;
        float t3 = alpha * t2;
        float h1 = 2.0f * t3 - 3.0f * t2 + 1.0f;
        float h2 = -2.0f * t3 + 3.0f * t2;
        float h3 = t3 - 2.0f * t2 + alpha;
        float h4 = t3 - t2;
        return h1 * y1 + h2 * y2 + h3 * v0 + h4 * v1;
    }

    /**
     * Takes the short way round when the gap is between 180 and 360 degrees: 170 to -170 has delta
     * -340, which becomes 20, so halfway is 180. Near-full turns of 359.9999 or more are kept as
     * is.
     */
    private static float lerpAngleDegrees(float a, float b, float t) {
        float delta = b - a;
        float abs = Math.abs(delta);
        if (abs > 180.0f && abs < 359.9999f) {
            delta -= Math.signum(delta) * 360.0f;
        }
        return a + delta * t;
    }

    /**
     * Pose at t is from moved t of the way toward identity: zero offset, no rotation, unit scale.
     */
    private Sample blendToIdentity(Sample from, float t) {
        Vector3f pos = new Vector3f(from.pos).lerp(new Vector3f(0f, 0f, 0f), t);
        Quaternionf rot = new Quaternionf(from.rot).slerp(new Quaternionf(), t);
        Vector3f scl = new Vector3f(from.scl).lerp(new Vector3f(1f, 1f, 1f), t);
        Vector3f rotEulerV2 = from.rotEulerV2 == null ? null : new Vector3f(from.rotEulerV2).lerp(new Vector3f(), t);
        return new Sample(pos, rot, scl, rotEulerV2);
    }

    /**
     * javaBlock negates all three angles and swaps Y and Z. Otherwise the order is ZYX by default
     * and XYZ for clips whose names contain mace, trident or crossbow. Rotation order tags
     * override the name, and a ZYX tag beats an XYZ tag.
     */
    private Quaternionf quatFromEuler(Vector3f eulerDeg, AnimationClip clip, float sampleTime) {
        float rx = (float) Math.toRadians(eulerDeg.x);
        float ry = (float) Math.toRadians(eulerDeg.y);
        float rz = (float) Math.toRadians(eulerDeg.z);

        if (javaBlock) {
            float rawX = (float) Math.toRadians(-eulerDeg.x);
            float rawY = (float) Math.toRadians(-eulerDeg.z);
            float rawZ = (float) Math.toRadians(-eulerDeg.y);
            return new Quaternionf().rotationXYZ(rawX, rawY, rawZ);
        }

        boolean forceXYZ = clip != null
            && (clip.isEffectActive("rotation_xyz", sampleTime)
            || clip.isEffectActive("rot_xyz", sampleTime));
        boolean forceZYX = clip != null
            && (clip.isEffectActive("rotation_zyx", sampleTime)
            || clip.isEffectActive("rot_zyx", sampleTime));

        String clipName = clip != null && clip.getName() != null ? clip.getName() : "";
        boolean useXYZ = clip != null && (clipName.contains("mace") || clipName.contains("trident") || clipName.contains("crossbow"));
        if (forceZYX) {
            useXYZ = false;
        } else if (forceXYZ) {
            useXYZ = true;
        }

        if (useXYZ) {
            return new Quaternionf().rotationXYZ(rx, ry, rz);
        }
        return new Quaternionf().rotationZYX(rz, ry, rx);
    }

    private static Quaternionf quatFromEulerV2(Vector3f eulerDeg) {
        if (eulerDeg == null) {
            return new Quaternionf();
        }
        float rx = (float) Math.toRadians(eulerDeg.x);
        float ry = (float) Math.toRadians(eulerDeg.y);
        float rz = (float) Math.toRadians(eulerDeg.z);
        return new Quaternionf().rotationXYZ(rx, ry, rz);
    }

    /**
     * Spherical quadrangle interpolation. It slerps q1 to q2 and the two intermediate quaternions
     * to each other, then mixes them by 2t(1-t), which is 0 at both ends so the curve passes
     * through q1 and q2.
     */
    private static Quaternionf squad(Quaternionf q0, Quaternionf q1, Quaternionf q2, Quaternionf q3, float t) {
        Quaternionf a = intermediate(q0, q1, q2);
        Quaternionf b = intermediate(q1, q2, q3);
        Quaternionf slerp1 = new Quaternionf(q1).slerp(q2, t);
        Quaternionf slerp2 = new Quaternionf(a).slerp(b, t);
        return slerp1.slerp(slerp2, 2.0f * t * (1.0f - t));
    }

    /**
     * Computes the squad control point for q1. The neighbors are first flipped onto q1's
     * hemisphere so the logs measure the short rotation, then the result is q1 times exp of a
     * quarter of the log differences.
     */
    private static Quaternionf intermediate(Quaternionf q0, Quaternionf q1, Quaternionf q2) {
        Quaternionf a = new Quaternionf(q0);
        Quaternionf b = new Quaternionf(q2);
        if (q1.dot(a) < 0.0f) {
            a.mul(-1.0f);
        }
        if (q1.dot(b) < 0.0f) {
            b.mul(-1.0f);
        }

        Quaternionf q0Conj = new Quaternionf(a).conjugate();
        Quaternionf q1Conj = new Quaternionf(q1).conjugate();
        Quaternionf m0 = q0Conj.mul(new Quaternionf(q1));
        Quaternionf m1 = q1Conj.mul(new Quaternionf(b));
        Quaternionf m0Log = quaternionLog(m0);
        Quaternionf m1Log = quaternionLog(m1);
        Quaternionf sum = new Quaternionf(
            m0Log.x - m1Log.x,
            m0Log.y - m1Log.y,
            m0Log.z - m1Log.z,
            m0Log.w - m1Log.w
        ).mul(0.25f);
        Quaternionf exp = quaternionExp(sum);
        return new Quaternionf(q1).mul(exp);
    }

    /**
     * For a unit quaternion, returns the rotation axis times the half-angle with w = 0. Below
     * 0.0005 the vector part is left unscaled, since theta/sin is close to 1 there.
     */
    private static Quaternionf quaternionLog(Quaternionf q) {
        double sin = Math.sqrt(q.x * q.x + q.y * q.y + q.z * q.z);
        double theta = Math.atan2(sin, q.w);
        Quaternionf result = new Quaternionf(q);
        if (sin > 0.0005) {
            result.mul((float) (theta / sin));
        }
        result.w = 0.0f;
        return result;
    }

    /**
     * Inverse of quaternionLog: w = cos(theta) and the vector scaled by sin(theta)/theta. Very
     * small angles skip the scaling.
     */
    private static Quaternionf quaternionExp(Quaternionf q) {
        double theta = Math.sqrt(q.x * q.x + q.y * q.y + q.z * q.z);
        double cos = Math.cos(theta);
        Quaternionf result = new Quaternionf(q);
        if (cos < 0.9995 && theta > 1.0e-7) {
            result.mul((float) (Math.sin(theta) / theta));
        }
        result.w = (float) cos;
        return result;
    }

    /**
     * At t = 0 the result is identity and at t = 1 it is the target. V2 Euler angles are simply
     * scaled by t.
     */
    private Sample blendFromIdentity(Sample to, float t) {
        Vector3f pos = new Vector3f(0f, 0f, 0f).lerp(to.pos, t);
        Quaternionf rot = new Quaternionf().slerp(to.rot, t);
        Vector3f scl = new Vector3f(1f, 1f, 1f).lerp(to.scl, t);
        Vector3f rotEulerV2 = to.rotEulerV2 == null ? null : new Vector3f(to.rotEulerV2).mul(t);
        return new Sample(pos, rot, scl, rotEulerV2);
    }

    private Sample blendBetweenSamples(Sample from, Sample to, float t) {
        Vector3f pos = new Vector3f(from.pos).lerp(to.pos, t);
        Quaternionf rot = new Quaternionf(from.rot).slerp(to.rot, t);
        Vector3f scl = new Vector3f(from.scl).lerp(to.scl, t);
        // If only one side has V2 Euler angles, the other side counts as zero rotation.
        Vector3f rotEulerV2 = null;
        if (from.rotEulerV2 != null || to.rotEulerV2 != null) {
            Vector3f start = from.rotEulerV2 != null ? new Vector3f(from.rotEulerV2) : new Vector3f();
            Vector3f end = to.rotEulerV2 != null ? new Vector3f(to.rotEulerV2) : new Vector3f();
            rotEulerV2 = start.lerp(end, t);
        }
        return new Sample(pos, rot, scl, rotEulerV2);
    }

    /**
     * Moves the target's change from origin onto from. Position: from + (target - origin), so
     * origin (0,1,0), target (0,1.5,0) and from (0.2,0,0) give (0.2,0.5,0). Rotation: from *
     * origin^-1 * target. Scale: from times target/origin per axis. V2 Euler angles come from
     * target unchanged.
     */
    private Sample rebaseSample(Sample from, Sample origin, Sample target) {
        Vector3f posDelta = new Vector3f(target.pos).sub(origin.pos);
        Vector3f pos = new Vector3f(from.pos).add(posDelta);

        Quaternionf invOrigin = new Quaternionf(origin.rot).invert();
        Quaternionf rotDelta = invOrigin.mul(new Quaternionf(target.rot), new Quaternionf());
        Quaternionf rot = new Quaternionf(from.rot).mul(rotDelta).normalize();

        Vector3f scl = new Vector3f(from.scl)
            .mul(safeScaleRatio(target.scl.x, origin.scl.x),
                safeScaleRatio(target.scl.y, origin.scl.y),
                safeScaleRatio(target.scl.z, origin.scl.z));

        return new Sample(pos, rot, scl, target.rotEulerV2);
    }

    /**
     * Same as rebaseSample, plus the eased return to the raw track while return-to-origin is
     * active.
     */
    private Sample rebaseSampleForCurrentClip(Sample from, Sample origin, Sample target, float evalTime) {
        Sample rebased = rebaseSample(from, origin, target);
        if (!rebaseReturnToOrigin || currentClip == null) {
            return rebased;
        }
        float progress = resolveRebaseReturnProgress(currentClip, evalTime);
        if (progress <= 0.0f) {
            return rebased;
        }
        if (progress >= 1.0f) {
            return target;
        }
        return blendBetweenSamples(rebased, target, progress);
    }

    /**
     * Same formula as resolveCapturedRebaseReturnProgress, using this handler's live start time
     * and multiplier.
     */
    private float resolveRebaseReturnProgress(AnimationClip clip, float evalTime) {
        if (clip == null) {
            return 0.0f;
        }
        float length = clip.getLength();
        if (length <= 0.0f) {
            return 1.0f;
        }
        float start = Math.max(0.0f, Math.min(rebaseStartTime, length));
        if (evalTime <= start) {
            return 0.0f;
        }
        float duration = Math.max(0.0001f, length - start);
        float rawProgress = (evalTime - start) / duration;
        rawProgress = Mth.m_14036_(rawProgress * rebaseReturnSpeedMultiplier, 0.0f, 1.0f);
        return easeOutCubic(rawProgress);
    }

    /**
     * Example: 0.5 gives 1 - 0.125 = 0.875; the curve rises fast and flattens near 1.
     */
    private float easeOutCubic(float value) {
        float t = Mth.m_14036_(value, 0.0f, 1.0f);
        float inv = 1.0f - t;
        return 1.0f - (inv * inv * inv);
    }

    /**
     * A near-zero origin scale gives a ratio of 1 instead of dividing by zero.
     */
    private float safeScaleRatio(float value, float origin) {
        if (Math.abs(origin) < 0.0001f) {
            return 1.0f;
        }
        return value / origin;
    }

    /**
     * Builds translate, then rotate, then scale. javaBlock maps (x, y, z) to (-x, -z, -y), else
     * swapTranslationYZ swaps Y and Z. mirrorX conjugates the whole matrix with an X flip, which
     * mirrors the X offset and the Y and Z rotations. The axis options are skipped for
     * use_keyframes_v2.
     */
    private Matrix4f matrixFromSample(Sample sample, boolean useKeyframesV2) {
        Vector3f pos = new Vector3f(sample.pos);
        if (!useKeyframesV2 && javaBlock) {
            pos.set(-pos.x, -pos.z, -pos.y);
        } else if (!useKeyframesV2 && swapTranslationYZ) {
            pos.set(pos.x, pos.z, pos.y);
        }
        pos.x += ANIM_POS_X_OFFSET;
        pos.z += ANIM_POS_Z_OFFSET;
        Matrix4f transform = new Matrix4f().translate(pos);
        if (useKeyframesV2 && sample.rotEulerV2 != null) {
            float rx = (float) Math.toRadians(sample.rotEulerV2.x);
            float ry = (float) Math.toRadians(sample.rotEulerV2.y);
            float rz = (float) Math.toRadians(sample.rotEulerV2.z);
            transform.rotateXYZ(rx, ry, rz);
        } else {
            transform.rotate(sample.rot);
        }
        transform.scale(sample.scl);
        if (!useKeyframesV2 && mirrorX) {
            Matrix4f mirror = new Matrix4f().scale(-1f, 1f, 1f);
            transform = new Matrix4f(mirror).mul(transform).mul(mirror);
        }
        return transform;
    }

    /**
     * With no clip, every part is reset. Otherwise only the clip's bones are, and while playing
     * one-handed, only the active arm's bones.
     */
    private void clearTransforms(Map<String, ModelPart> partsMap) {
        if (partsMap == null || partsMap.isEmpty()) {
            return;
        }
        if (currentClip == null) {
            for (ModelPart part : partsMap.values()) {
                clearPartTransform(part);
            }
            return;
        }
        for (String boneName : currentClip.getTracks().keySet()) {
            if (isPlaying && activeArm != null && !isBoneForArm(boneName, activeArm)) {
                continue;
            }
            ModelPart part = partsMap.get(boneName);
            clearPartTransform(part);
        }
    }

    /**
     * Resets only the bones of the arm the clip was started for, or all its bones if no arm was
     * captured.
     */
    private void clearTransformsForClipArm(Map<String, ModelPart> partsMap) {
        if (currentClip == null) {
            return;
        }
        for (String boneName : currentClip.getTracks().keySet()) {
            if (clipArmFilter && !isBoneForArm(boneName, clipArm)) {
                continue;
            }
            ModelPart part = partsMap.get(boneName);
            clearPartTransform(part);
        }
    }

    /**
     * Resets only this arm's bones tracked by the current clip, plus tracked bones with no side.
     */
    private void clearTransformsForArm(Map<String, ModelPart> partsMap, HumanoidArm arm) {
        if (currentClip == null || arm == null) {
            return;
        }
        for (String boneName : currentClip.getTracks().keySet()) {
            if (!isBoneForArm(boneName, arm)) {
                continue;
            }
            ModelPart part = partsMap.get(boneName);
            clearPartTransform(part);
        }
    }

    private Map<String, PartPoseSnapshot> capturePartSnapshots(Map<String, ModelPart> partsMap) {
        HashMap<String, PartPoseSnapshot> snapshots = new HashMap<>();
        if (partsMap == null || partsMap.isEmpty()) {
            return snapshots;
        }
        for (Map.Entry<String, ModelPart> entry : partsMap.entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            snapshots.put(entry.getKey(), PartPoseSnapshot.of(entry.getValue()));
        }
        return snapshots;
    }

    /**
     * Writes the sample as offsets onto the snapshot pose: position added, degrees turned to
     * radians and added, scale multiplied. Any explicit matrix is cleared first, so only one
     * mechanism drives the part, and the untouched pose is handed to the part as its base.
     */
    private void applyV2ToPart(ModelPart part, PartPoseSnapshot base, Sample sample) {
        if (part == null || sample == null) {
            return;
        }
        PartPoseSnapshot snapshot = base != null ? base : PartPoseSnapshot.of(part);
        Vector3f pos = sample.pos != null ? sample.pos : new Vector3f();
        Vector3f rotEuler = sample.rotEulerV2 != null ? sample.rotEulerV2 : new Vector3f();
        part.f_104200_ = snapshot.x + pos.x;
        part.f_104201_ = snapshot.y + pos.y;
        part.f_104202_ = snapshot.z + pos.z;
        part.f_104203_ = snapshot.xRot + (float) Math.toRadians(rotEuler.x);
        part.f_104204_ = snapshot.yRot + (float) Math.toRadians(rotEuler.y);
        part.f_104205_ = snapshot.zRot + (float) Math.toRadians(rotEuler.z);
        part.f_233553_ = snapshot.xScale * sample.scl.x;
        part.f_233554_ = snapshot.yScale * sample.scl.y;
        part.f_233555_ = snapshot.zScale * sample.scl.z;
        clearPartTransform(part);
        if (part instanceof TransformablePart transformable) {
            transformable.punchy$setDirectPoseBase(
                snapshot.x,
                snapshot.y,
                snapshot.z,
                snapshot.xRot,
                snapshot.yRot,
                snapshot.zRot,
                snapshot.xScale,
                snapshot.yScale,
                snapshot.zScale
            );
        }
    }

    public HumanoidArm getActiveArm() {
        return activeArm;
    }

    /**
     * Parts without the TransformablePart mixin are ignored.
     */
    private void clearPartTransform(ModelPart part) {
        if (part == null || !(part instanceof TransformablePart transformable)) {
            return;
        }
        transformable.punchy$setExplicitTransform(null);
        transformable.punchy$clearDirectPoseBase();
    }

    private void clearArmBlend() {
        leftArmBlendRemaining = 0.0f;
        leftArmBlendPrevRemaining = 0.0f;
        rightArmBlendRemaining = 0.0f;
        rightArmBlendPrevRemaining = 0.0f;
    }

    /**
     * Per-arm fades advance in animation time, like the main blend-in.
     */
    private void tickArmBlend(float animDelta) {
        if (!isPlaying || currentClip == null) {
            return;
        }
        if (leftArmBlendRemaining > 0.0f) {
            leftArmBlendPrevRemaining = leftArmBlendRemaining;
            leftArmBlendRemaining = Math.max(0.0f, leftArmBlendRemaining - (animDelta / BLEND_IN_SLOW));
        }
        if (rightArmBlendRemaining > 0.0f) {
            rightArmBlendPrevRemaining = rightArmBlendRemaining;
            rightArmBlendRemaining = Math.max(0.0f, rightArmBlendRemaining - (animDelta / BLEND_IN_SLOW));
        }
    }

    /**
     * Uses the clip's blend-in easing over the fixed BLEND_IN_SECONDS, whatever blend-in duration
     * the clip has.
     */
    private float resolveArmBlendInT(HumanoidArm arm, float partialTicks) {
        float remaining = getArmBlendRemaining(arm);
        if (remaining <= 0.0f) {
            return 1.0f;
        }
        float prevRemaining = getArmBlendPrevRemaining(arm);
        float blendRem = Mth.m_14179_(partialTicks, prevRemaining, remaining);
        float t = 1.0f - (blendRem / Math.max(0.0001f, BLEND_IN_SECONDS));
        return applyBlendInEasing(t);
    }

    private float applyBlendInEasing(float t) {
        return switch (blendInEasing) {
            case SMOOTH -> Easing.smoothStep(t);
            case BACK -> Easing.easeInBack(t);
            case STRONG_OUT_BACK -> Easing.easeOutBackStrong(t);
        };
    }

    /**
     * Steps the suppression alpha toward 1 while a non-equip primary plays or a disable tag is
     * active, and toward 0 otherwise. Example: a 0.05 s tick and the 0.27 s fade-in give a step of
     * about 0.185, so alpha goes 0, 0.185, 0.336 and so on toward 1. hand_in clips snap straight
     * to 1 or 0.
     */
    private void tickArmTuningSuppression(float deltaSeconds) {
        prevArmTuningSuppressAlpha = armTuningSuppressAlpha;
        boolean equipClip = isPlaying && isEquipClip(currentClip);
        boolean disableArmTuning = isPlaying
            && currentClip != null
            && currentClip.hasEffectAny("disable_arm_tuning")
            && currentClip.isEffectActive("disable_arm_tuning", currentTime);
        if (isWalkOnWaterClip(currentClip)) {
            disableArmTuning = false;
        }
        if (equipClip) {
            String name = currentClip != null ? currentClip.getName() : "";
            String key = name == null ? "" : name.toLowerCase(java.util.Locale.ROOT);
            boolean handIn = key.equals("hand_in") || key.startsWith("hand_in_");
            if (handIn) {
                if (disableArmTuning) {
                    armTuningSuppressAlpha = 1.0f;
                    prevArmTuningSuppressAlpha = 1.0f;
                } else {
                    clearArmTuningSuppression();
                }
                return;
            }
        }
        boolean overlapDisableArmTuning = overlapCompatIdle
            && overlapClip != null
            && overlapClip.hasEffectAny("disable_arm_tuning")
            && overlapClip.isEffectActive("disable_arm_tuning", overlapTime);
        if (isWalkOnWaterClip(overlapClip)) {
            overlapDisableArmTuning = false;
        }
        disableArmTuning = disableArmTuning || overlapDisableArmTuning;
        boolean keepArmTuning = isArmTuningKeepActive(currentTime);
        // keep_arm_tuning wins unless a disable tag is active as well.
        if (keepArmTuning && !disableArmTuning) {
            clearArmTuningSuppression();
            return;
        }
        boolean shouldSuppress = (isPlaying && currentClip != null && (!equipClip || disableArmTuning))
            || overlapDisableArmTuning;
        float target = shouldSuppress ? 1.0f : 0.0f;
        float duration = shouldSuppress ? ARM_TUNING_SUPPRESS_IN_SECONDS : ARM_TUNING_SUPPRESS_OUT_SECONDS;
        float step = duration <= 0.0f ? 1.0f : deltaSeconds / duration;
        step = Mth.m_14036_(step, 0.0f, 1.0f);
        armTuningSuppressAlpha = Mth.m_14179_(step, armTuningSuppressAlpha, target);
    }

    private void clearArmTuningSuppression() {
        armTuningSuppressAlpha = 0.0f;
        prevArmTuningSuppressAlpha = 0.0f;
    }

    /**
     * While the primary plays, keep comes from its tag, a compat overlap's tag, or the held item's
     * profile. When idle, only a compat overlap's tag counts.
     */
    private boolean isArmTuningKeepActive(float time) {
        if (isPlaying && currentClip != null) {
            boolean timelineKeep = currentClip.hasEffectAny("keep_arm_tuning")
                && currentClip.isEffectActive("keep_arm_tuning", time);
            if (timelineKeep) {
                return true;
            }
            if (overlapCompatIdle
                && overlapClip != null
                && overlapClip.hasEffectAny("keep_arm_tuning")
                && overlapClip.isEffectActive("keep_arm_tuning", overlapTime)) {
                return true;
            }
            return isCompatKeepArmTuningActive(time);
        }
        return overlapCompatIdle
            && overlapClip != null
            && overlapClip.hasEffectAny("keep_arm_tuning")
            && overlapClip.isEffectActive("keep_arm_tuning", overlapTime);
    }

    /**
     * With no active arm, either arm's profile counts. A dual-handed clip also checks the opposite
     * arm.
     */
    private boolean isCompatKeepArmTuningActive(float time) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) {
            return false;
        }
        LocalPlayer player = mc.f_91074_;
        if (activeArm == null) {
            return hasCompatKeepArmTuning(player, HumanoidArm.LEFT)
                || hasCompatKeepArmTuning(player, HumanoidArm.RIGHT);
        }
        if (hasCompatKeepArmTuning(player, activeArm)) {
            return true;
        }
        if (isDualHandedActive(time)) {
            HumanoidArm other = activeArm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
            return hasCompatKeepArmTuning(player, other);
        }
        return false;
    }

    private boolean hasCompatKeepArmTuning(LocalPlayer player, HumanoidArm arm) {
        ToolTuning.Profile profile = resolveCompatProfileForArm(player, arm);
        return profile != null && Boolean.TRUE.equals(profile.keepArmTuning);
    }

    /**
     * A trigger arm latched at play time decides alone. Otherwise the live profile must ask for it
     * and the arm must be the active arm, or the manager's source arm when no arm is active.
     */
    private boolean isCompatKeepTriggerArmTuningActive(float time, HumanoidArm arm) {
        if (!isPlaying || currentClip == null || arm == null) {
            return false;
        }
        if (latchedKeepTriggerArmTuning && latchedTriggerArm != null) {
            return arm == latchedTriggerArm;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) {
            return false;
        }
        LocalPlayer player = mc.f_91074_;
        ToolTuning.Profile profile = resolveCompatProfileForArm(player, arm);
        HumanoidArm triggerArm = activeArm != null ? activeArm : PunchyAnimationManager.getSourceArm();
        return profile != null && Boolean.TRUE.equals(profile.keepTriggerArmTuning)
            && triggerArm != null && arm == triggerArm;
    }

    /**
     * Taken once per play, after the new clip is set, so the later blend-out keeps the choice made
     * at the start.
     */
    private void latchCompatKeepTriggerArmState() {
        latchedKeepTriggerArmTuning = false;
        latchedTriggerArm = null;
        if (!isPlaying || currentClip == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) {
            return;
        }
        HumanoidArm triggerArm = activeArm != null ? activeArm : PunchyAnimationManager.getSourceArm();
        if (triggerArm == null) {
            return;
        }
        ToolTuning.Profile profile = resolveCompatProfileForArm(mc.f_91074_, triggerArm);
        if (profile != null && Boolean.TRUE.equals(profile.keepTriggerArmTuning)) {
            latchedKeepTriggerArmTuning = true;
            latchedTriggerArm = triggerArm;
        }
    }

    /**
     * Chooses the stack in that arm's hand from which arm is the main arm, lets the manager
     * replace it with the stack it renders, and looks up a tuning profile by tool kind and side.
     * An empty or missing stack has no profile.
     */
    private ToolTuning.Profile resolveCompatProfileForArm(LocalPlayer player, HumanoidArm arm) {
        if (player == null || arm == null) {
            return null;
        }
        boolean mainRight = player.m_5737_() == HumanoidArm.RIGHT;
        ItemStack baseStack;
        if (arm == HumanoidArm.RIGHT) {
            baseStack = mainRight ? player.m_21205_() : player.m_21206_();
        } else {
            baseStack = mainRight ? player.m_21206_() : player.m_21205_();
        }
        ItemStack stack = PunchyAnimationManager.resolveRenderStack(player, arm, baseStack);
        if (stack == null || stack.m_41619_()) {
            return null;
        }
        boolean left = arm == HumanoidArm.LEFT;
        VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
        return ToolTuning.resolveProfile(stack, kind, left);
    }

    private float getArmBlendRemaining(HumanoidArm arm) {
        return arm == HumanoidArm.LEFT ? leftArmBlendRemaining : rightArmBlendRemaining;
    }

    private float getArmBlendPrevRemaining(HumanoidArm arm) {
        return arm == HumanoidArm.LEFT ? leftArmBlendPrevRemaining : rightArmBlendPrevRemaining;
    }

    private void setArmBlendRemaining(HumanoidArm arm, float value) {
        if (arm == HumanoidArm.LEFT) {
            leftArmBlendRemaining = value;
        } else {
            rightArmBlendRemaining = value;
        }
    }

    private void setArmBlendPrevRemaining(HumanoidArm arm, float value) {
        if (arm == HumanoidArm.LEFT) {
            leftArmBlendPrevRemaining = value;
        } else {
            rightArmBlendPrevRemaining = value;
        }
    }

    /**
     * Bones with no side, and a null name, belong to both arms. "left_arm" is true for LEFT and
     * false for RIGHT, while "body" is true for both.
     */
    private boolean isBoneForArm(String boneName, HumanoidArm arm) {
        if (boneName == null) {
            return true;
        }
        boolean left = isLeftBone(boneName);
        boolean right = isRightBone(boneName);
        if (!left && !right) {
            return true;
        }
        return (arm == HumanoidArm.LEFT) ? left : right;
    }

    private boolean isArmTrackSuppressed(String boneName) {
        return suppressArmTracks && (isLeftBone(boneName) || isRightBone(boneName));
    }

    /**
     * Returns the side only when exactly one side matches. A name such as "left_x_right", or one
     * with no side, gives null.
     */
    private HumanoidArm resolveBoneArm(String boneName) {
        if (boneName == null) {
            return null;
        }
        boolean left = isLeftBone(boneName);
        boolean right = isRightBone(boneName);
        if (left && !right) {
            return HumanoidArm.LEFT;
        }
        if (right && !left) {
            return HumanoidArm.RIGHT;
        }
        return null;
    }

    private boolean isLeftBone(String name) {
        return name.startsWith("left_") || name.endsWith("_left");
    }

    private boolean isRightBone(String name) {
        return name.startsWith("right_") || name.endsWith("_right");
    }

    private String oppositeBoneName(String name) {
        if (name.startsWith("left_")) {
            return "right_" + name.substring("left_".length());
        }
        if (name.startsWith("right_")) {
            return "left_" + name.substring("right_".length());
        }
        if (name.endsWith("_left")) {
            return name.substring(0, name.length() - "_left".length()) + "_right";
        }
        if (name.endsWith("_right")) {
            return name.substring(0, name.length() - "_right".length()) + "_left";
        }
        return name;
    }

    private boolean isDualHandedActive(float time) {
        return isDualHandedActive(currentClip, time);
    }

    /**
     * Requires both the manager's dual-handed tag at this time and an open conditional off-hand
     * window. ignoreDualHanded turns every clip one-handed.
     */
    private boolean isDualHandedActive(AnimationClip clip, float time) {
        if (ignoreDualHanded || clip == null) {
            return false;
        }
        if (!PunchyAnimationManager.isDualHandedActive(clip, time)) {
            return false;
        }
        return isConditionalOffhandWindowActive(clip, time);
    }

    /**
     * An empty off-hand uses the no-item start and end tags, and a held off-hand item uses the
     * with-item start and stop tags.
     */
    private boolean isConditionalOffhandWindowActive(AnimationClip clip, float time) {
        if (clip == null) {
            return false;
        }
        if (isRealOffhandEmpty()) {
            float lastStart = resolveLastOffhandNoItemStartTime(clip, time);
            float lastEnd = resolveLastOffhandNoItemEndTime(clip, time);
            return isConditionalWindowActive(lastStart, lastEnd);
        }
        float lastStart = resolveLastOffhandStartTime(clip, time);
        float lastStop = clip.getLastEffectTime(STOP_WITH_OFFHAND_EFFECT, time);
        return isConditionalWindowActive(lastStart, lastStop);
    }

    /**
     * No tags means the window is open. An end tag alone closes it. Otherwise it is open only
     * after a start later than the last end: start 0.3 and end 0.6 mean open at 0.4 and closed at
     * 0.7, and equal times mean closed.
     */
    private boolean isConditionalWindowActive(float lastStart, float lastEnd) {
        boolean hasStart = !Float.isNaN(lastStart);
        boolean hasEnd = !Float.isNaN(lastEnd);
        if (!hasStart && !hasEnd) {
            return true;
        }
        if (!hasStart) {
            return !hasEnd;
        }
        return !hasEnd || lastStart > lastEnd;
    }

    /**
     * Both spellings are accepted and the later timestamp wins. NaN means neither appears up to
     * this time.
     */
    private float resolveLastOffhandStartTime(AnimationClip clip, float time) {
        if (clip == null) {
            return Float.NaN;
        }
        float canonical = clip.getLastEffectTime(START_WITH_OFFHAND_EFFECT, time);
        float alias = clip.getLastEffectTime(START_WITH_OFFHAND_EFFECT_ALIAS, time);
        if (Float.isNaN(canonical)) {
            return alias;
        }
        if (Float.isNaN(alias)) {
            return canonical;
        }
        return Math.max(canonical, alias);
    }

    private float resolveLastOffhandNoItemStartTime(AnimationClip clip, float time) {
        if (clip == null) {
            return Float.NaN;
        }
        float canonical = clip.getLastEffectTime(START_WITH_NO_OFFHAND_EFFECT, time);
        float alias = clip.getLastEffectTime(START_WITH_NO_OFFHAND_EFFECT_ALIAS, time);
        if (Float.isNaN(canonical)) {
            return alias;
        }
        if (Float.isNaN(alias)) {
            return canonical;
        }
        return Math.max(canonical, alias);
    }

    private float resolveLastOffhandNoItemEndTime(AnimationClip clip, float time) {
        if (clip == null) {
            return Float.NaN;
        }
        float canonical = clip.getLastEffectTime(END_WITH_NO_OFFHAND_EFFECT, time);
        float alias = clip.getLastEffectTime(END_WITH_NO_OFFHAND_EFFECT_ALIAS, time);
        if (Float.isNaN(canonical)) {
            return alias;
        }
        if (Float.isNaN(alias)) {
            return canonical;
        }
        return Math.max(canonical, alias);
    }

    /**
     * Returns the key of the first entry, in the timeline map's iteration order, that has a start
     * tag matching the off-hand state. Tags are compared trimmed and in lower case. NaN when none
     * matches.
     */
    private float resolveFirstConditionalOffhandStartTime(AnimationClip clip, boolean offhandEmpty) {
        if (clip == null) {
            return Float.NaN;
        }
        float first = Float.NaN;
        for (Map.Entry<Float, Set<String>> entry : clip.getTimelineEffects().entrySet()) {
            if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            for (String effect : entry.getValue()) {
                if (effect == null) {
                    continue;
                }
                String normalized = effect.trim().toLowerCase(java.util.Locale.ROOT);
                boolean matchesWithOffhand = START_WITH_OFFHAND_EFFECT.equals(normalized)
                    || START_WITH_OFFHAND_EFFECT_ALIAS.equals(normalized);
                boolean matchesWithoutOffhand = START_WITH_NO_OFFHAND_EFFECT.equals(normalized)
                    || START_WITH_NO_OFFHAND_EFFECT_ALIAS.equals(normalized);
                if ((!offhandEmpty && matchesWithOffhand) || (offhandEmpty && matchesWithoutOffhand)) {
                    return entry.getKey();
                }
            }
        }
        return first;
    }

    /**
     * Only clips with dual-handed effects can start later than 0. A start of 2.5 in a loop of
     * length 2 becomes 0.5, and in a non-looping clip it becomes 2.
     */
    private float resolveConditionalDualStartTime(AnimationClip clip) {
        if (clip == null) {
            return 0.0f;
        }
        if (!PunchyAnimationManager.hasAnyDualHandedEffect(clip)) {
            return 0.0f;
        }
        boolean offhandEmpty = isRealOffhandEmpty();
        float start = resolveFirstConditionalOffhandStartTime(clip, offhandEmpty);
        if (Float.isNaN(start) || start <= 0.0f) {
            return 0.0f;
        }
        float length = clip.getLength();
        if (length <= 0.0f) {
            return 0.0f;
        }
        return clip.isLoop() ? (start % length) : Math.min(start, length);
    }

    /**
     * One bone pose: offset, rotation and scale, plus Euler degrees when sampled under
     * use_keyframes_v2. The constructor copies only the Euler vector.
     */
    private static class Sample {
        final Vector3f pos;
        final Quaternionf rot;
        final Vector3f scl;
        final Vector3f rotEulerV2;

        private Sample(Vector3f pos, Quaternionf rot, Vector3f scl, Vector3f rotEulerV2) {
            this.pos = pos;
            this.rot = rot;
            this.scl = scl;
            this.rotEulerV2 = rotEulerV2 == null ? null : new Vector3f(rotEulerV2);
        }


        /**
         * The neutral pose that blends fade to and from: zero offset, no rotation, unit scale.
         */
        private static Sample identity() {
            return new Sample(new Vector3f(), new Quaternionf(), new Vector3f(1f, 1f, 1f), null);
        }
    }

    /**
     * Bone pose handed to other code. Every vector and the matrix are copied and nulls are
     * replaced by neutral values. When legacyTransform is present, rotationDegrees is zero and the
     * matrix holds the rotation.
     */
    public record ExternalPose(Vector3f position, Vector3f rotationDegrees, Vector3f scale, Matrix4f legacyTransform) {
        public ExternalPose {
            position = position == null ? new Vector3f() : new Vector3f(position);
            rotationDegrees = rotationDegrees == null ? new Vector3f() : new Vector3f(rotationDegrees);
            scale = scale == null ? new Vector3f(1f, 1f, 1f) : new Vector3f(scale);
            legacyTransform = legacyTransform == null ? null : new Matrix4f(legacyTransform);
        }

        public ExternalPose(Vector3f position, Vector3f rotationDegrees, Vector3f scale) {
            this(position, rotationDegrees, scale, null);
        }



        public boolean isLegacy() {
            return legacyTransform != null;
        }
    }

    /**
     * A part's position, rotation and scale read at the start of a pass, used as the base for
     * use_keyframes_v2 offsets.
     */
    private static class PartPoseSnapshot {
        final float x;
        final float y;
        final float z;
        final float xRot;
        final float yRot;
        final float zRot;
        final float xScale;
        final float yScale;
        final float zScale;

        private PartPoseSnapshot(float x, float y, float z, float xRot, float yRot, float zRot, float xScale, float yScale, float zScale) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.xRot = xRot;
            this.yRot = yRot;
            this.zRot = zRot;
            this.xScale = xScale;
            this.yScale = yScale;
            this.zScale = zScale;
        }

        private static PartPoseSnapshot of(ModelPart part) {
            return new PartPoseSnapshot(
                part.f_104200_,
                part.f_104201_,
                part.f_104202_,
                part.f_104203_,
                part.f_104204_,
                part.f_104205_,
                part.f_233553_,
                part.f_233554_,
                part.f_233555_
            );
        }
    }
}
