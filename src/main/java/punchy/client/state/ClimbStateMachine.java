/*
 * Plays a looping "climb" clip on the shared swim pose handler on each client tick while the
 * player climbs upward and the climb option is on, and blends it out when any guard fails. tick is
 * the only entry point: it runs the guards, then works alongside the main pose handler. A
 * dual-handed main animation stops the climb clip entirely. A one-armed main animation or an equip
 * sequence makes the climb clip skip that arm and later blend it back in. Fields carry state
 * between ticks (previous held stacks, countdowns, the skipped arm), and stopClimbIfNeeded resets
 * all of them once climbing ends.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyConfig;
import punchy.util.ItemStackCompat;

public class ClimbStateMachine {
    private static final String CLIMB_CLIP_NAME = "climb";
    /**
     * Blend-in length in seconds handed to the swim handler for its next play after the climb clip
     * resumes from a suspension or from an arm being skipped.
     */
    private static final float RESUME_BLEND_IN_SECONDS = 0.25f;
    /**
     * Extra ticks an equip sequence still counts as active after every equip signal drops; also
     * reused as the hold length after an inferred hand swap.
     */
    private static final int EQUIP_RELEASE_TICKS = 6;
    /**
     * Ticks the swap hold stays active after a fresh press of the key mapping read in
     * updateSwapHold.
     */
    private static final int SWAP_HOLD_TICKS = 12;
    /**
     * Set after a tick that set up the climb clip; stopClimbIfNeeded does nothing unless it is
     * set, so the reset runs once per climb.
     */
    private boolean wasClimbing;
    /**
     * Set when a dual-handed main animation stopped the climb clip, so the first tick with no main
     * animation uses the resume blend-in.
     */
    private boolean suspendedByMain;
    /**
     * Arm the climb clip was told to skip; cleared once a blend-in for it has been requested or
     * the clip is gone.
     */
    private HumanoidArm suppressedMainArm;
    private boolean equipSequenceActive;
    private int equipReleaseTicks;
    private boolean equipTransitionActiveThisTick;
    private boolean swapHoldActiveThisTick;
    private int swapHoldTicks;
    private boolean swapKeyDown;
    /**
     * Held stacks from the end of the previous tick, compared in updateSwapHold to infer a swap
     * between hands.
     */
    private ItemStack lastMain = ItemStack.f_41583_;
    private ItemStack lastOff = ItemStack.f_41583_;
    private boolean swapSuspendActive;
    /**
     * Static so shouldSuppressSwimForSwap can be read without an instance; cleared on every
     * climbing tick and on stop.
     */
    private static boolean suppressSwimForSwap;

    public void tick(Minecraft client) {
        // Each guard stops a running climb clip and returns, so this class leaves the shared
        // handler alone until climbing resumes.
        if (client == null || client.f_91074_ == null) {
            stopClimbIfNeeded();
            return;
        }
        if (!PunchyConfig.enableClimbAnimation()) {
            stopClimbIfNeeded();
            return;
        }
        if (!client.f_91066_.m_92176_().m_90612_()) {
            stopClimbIfNeeded();
            return;
        }
        LocalPlayer player = client.f_91074_;
        boolean climbing = isClimbingUp(client, player);
        if (!climbing) {
            stopClimbIfNeeded();
            return;
        }

        boolean mainActive = isMainAnimationActive();
        boolean mainDual = mainActive && isMainDualHanded();
        // A dual-handed main animation takes both arms, so the whole climb clip is blended out
        // instead of skipping one arm; tick returns here without updating the stack snapshots.
        if (mainDual) {
            suspendForMainAnimation();
            return;
        }

        AnimationClip clip = PunchyAnimationManager.resolveCustomClip(CLIMB_CLIP_NAME);
        if (clip == null) {
            stopClimbIfNeeded();
            return;
        }

        // On the first climbing tick the snapshots are reset to the current stacks, so a change
        // made while not climbing is not mistaken for a swap.
        if (!wasClimbing) {
            lastMain = copyStack(player.m_21205_());
            lastOff = copyStack(player.m_21206_());
            swapHoldTicks = 0;
            swapSuspendActive = false;
        }

        PoseHandler handler = PunchyAnimationManager.SWIM_HANDLER;
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);

        // Runs every climbing tick because the key press is detected as an edge against the
        // previous tick's key state.
        swapHoldActiveThisTick = updateSwapHold(client, player);
        suppressSwimForSwap = false;

        equipTransitionActiveThisTick = updateEquipSequenceState();
        if (equipTransitionActiveThisTick) {
            HumanoidArm equipArm = resolveMainArm();
            // The arm comes from the main animation; if it yields none, the arm skipped earlier
            // keeps being skipped for the rest of the release countdown.
            if (equipArm != null) {
                suppressedMainArm = equipArm;
                handler.requestSkipArm(equipArm);
            } else if (suppressedMainArm != null) {
                handler.requestSkipArm(suppressedMainArm);
            }
        }
        if (mainActive) {
            suppressClimbArmForMainAnimation();
        } else if (!equipTransitionActiveThisTick && suppressedMainArm != null) {
            handler.requestBlendInArm(suppressedMainArm);
            suppressedMainArm = null;
        }
        // Use the resume blend-in while an arm is still suppressed.
        if (!equipTransitionActiveThisTick && suppressedMainArm != null) {
            handler.setBlendInDurationNext(RESUME_BLEND_IN_SECONDS);
        }
        if (!mainActive && suspendedByMain) {
            handler.setBlendInDurationNext(RESUME_BLEND_IN_SECONDS);
            suspendedByMain = false;
        }
        // The handler is shared with the crawl state machine, so every setting is reapplied on
        // each tick before play.
        handler.setLoopSpeedParams(1.0f, 0.0f);
        handler.setIgnoreDualHanded(false);
        handler.setActiveArm(null);
        handler.setLooping(true);
        handler.setFrozen(false);
        // The clip is held in place while isMoving reports no movement.
        handler.setPaused(!isMoving(client));

        // play restarts only when nothing is playing or another clip has taken the handler, so the
        // loop position carries over between ticks.
        if (!handler.isPlaying() || handler.getCurrentClip() != clip) {
            handler.play(clip, speedMultiplier, false, false);
        }
        // Snapshots are taken after all checks so that the next tick's updateSwapHold compares
        // against this tick's stacks.
        lastMain = copyStack(player.m_21205_());
        lastOff = copyStack(player.m_21206_());
        wasClimbing = true;
    }

    /**
     * Counts as climbing upward when the climbable check passes and either upSpeed is above 0.02
     * or one of the two key mappings read here is held; for example, upSpeed 0.01 with neither key
     * down returns false.
     */
    private boolean isClimbingUp(Minecraft client, LocalPlayer player) {
        if (client == null || player == null) {
            return false;
        }
        if (!player.m_6147_()) {
            return false;
        }
        double upSpeed = player.m_20184_().f_82480_;
        if (upSpeed > 0.02) {
            return true;
        }
        if (client.f_91066_ == null) {
            return false;
        }
        return client.f_91066_.f_92085_.m_90857_() || client.f_91066_.f_92089_.m_90857_();
    }

    /**
     * Acts only when the climb clip is the handler's current clip, so a different clip on the
     * shared handler is left playing; the skipped arm is dropped because the whole clip is
     * leaving.
     */
    private void suspendForMainAnimation() {
        PoseHandler handler = PunchyAnimationManager.SWIM_HANDLER;
        AnimationClip clip = handler.getCurrentClip();
        if (clip == null || !PunchyAnimationManager.isClipNamed(clip, CLIMB_CLIP_NAME)) {
            return;
        }
        handler.setLooping(false);
        handler.setPaused(false);
        handler.setFrozen(false);
        handler.stopImmediateWithBlendOut();
        suspendedByMain = true;
        suppressedMainArm = null;
    }

    /**
     * The wasClimbing check limits the reset to once per climb; the clip is stopped only if it is
     * still the climb clip, but the fields are reset either way.
     */
    private void stopClimbIfNeeded() {
        if (!wasClimbing) {
            return;
        }
        PoseHandler handler = PunchyAnimationManager.SWIM_HANDLER;
        AnimationClip clip = handler.getCurrentClip();
        if (clip != null && PunchyAnimationManager.isClipNamed(clip, CLIMB_CLIP_NAME)) {
            handler.setLooping(false);
            handler.setPaused(false);
            handler.setFrozen(false);
            handler.stopImmediateWithBlendOut();
        }
        wasClimbing = false;
        suspendedByMain = false;
        suppressedMainArm = null;
        equipSequenceActive = false;
        equipReleaseTicks = 0;
        equipTransitionActiveThisTick = false;
        swapHoldActiveThisTick = false;
        swapHoldTicks = 0;
        swapKeyDown = false;
        lastMain = ItemStack.f_41583_;
        lastOff = ItemStack.f_41583_;
        swapSuspendActive = false;
        suppressSwimForSwap = false;
    }

    /**
     * Any of the six key mappings counts as movement. Otherwise, on a climbable block only a
     * vertical speed above 0.001 counts, and off one, either of the two player fields compared
     * here must exceed 0.001.
     */
    private boolean isMoving(Minecraft client) {
        if (client == null || client.f_91066_ == null || client.f_91074_ == null) {
            return false;
        }
        boolean inputActive = client.f_91066_.f_92085_.m_90857_()
                || client.f_91066_.f_92087_.m_90857_()
                || client.f_91066_.f_92086_.m_90857_()
                || client.f_91066_.f_92088_.m_90857_()
                || client.f_91066_.f_92089_.m_90857_()
                || client.f_91066_.f_92090_.m_90857_();
        if (inputActive) {
            return true;
        }
        if (client.f_91074_.m_6147_()) {
            return Math.abs(client.f_91074_.m_20184_().f_82480_) > 0.001;
        }
        return Math.abs(client.f_91074_.f_20900_) > 0.001f || Math.abs(client.f_91074_.f_20902_) > 0.001f;
    }

    private boolean isMainAnimationActive() {
        return PunchyAnimationManager.POSE_HANDLER.isPlaying()
                && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() != null;
    }

    /**
     * Only main clips named exactly hand_in or hand_out count.
     */
    private boolean isEquipClipActive() {
        if (!isMainAnimationActive()) {
            return false;
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null) {
            return false;
        }
        String name = clip.getName();
        return "hand_in".equals(name)
                || "hand_out".equals(name);
    }

    /**
     * True when the manager reports dual-handed, and also when neither an active arm nor a source
     * arm is set; any known single arm makes it false.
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
     * Prefers the pose handler's active arm over the source arm. Returns null for no main
     * animation or a dual-handed one, so callers read null as no single arm to skip.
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

    private void suppressClimbArmForMainAnimation() {
        PoseHandler handler = PunchyAnimationManager.SWIM_HANDLER;
        // With the climb clip not playing there is nothing to skip, so the remembered arm is
        // dropped without a blend-in request.
        if (!handler.isPlaying()) {
            suppressedMainArm = null;
            return;
        }
        AnimationClip clip = handler.getCurrentClip();
        if (!PunchyAnimationManager.isClipNamed(clip, CLIMB_CLIP_NAME)) {
            suppressedMainArm = null;
            return;
        }
        HumanoidArm mainArm = resolveMainArm();
        boolean equipTransition = equipTransitionActiveThisTick;
        if (isEquipClipActive() && equipTransition) {
            HumanoidArm equipArm = resolveMainArm();
            if (equipArm != null) {
                mainArm = equipArm;
            }
        }
        // The arm is re-requested as skipped on every tick the main animation keeps a single arm.
        if (mainArm != null) {
            handler.requestSkipArm(mainArm);
            suppressedMainArm = mainArm;
            return;
        }
        // With no single arm, the remembered arm is blended back in, but not during an equip
        // countdown, where tick keeps it skipped.
        if (suppressedMainArm != null && !equipTransition) {
            handler.requestBlendInArm(suppressedMainArm);
            suppressedMainArm = null;
        }
    }

    /**
     * True while the hand equip state machine reports an equip in progress or any active type.
     */
    private boolean isEquipTransitionActive() {
        if (HandEquipStateMachine.isEquipInProgress()) {
            return true;
        }
        return HandEquipStateMachine.getActiveType() != null;
    }

    /**
     * Like isEquipTransitionActive, but also counts a hand_in or hand_out main clip.
     */
    private boolean isEquipActiveRaw() {
        if (HandEquipStateMachine.isEquipInProgress()) {
            return true;
        }
        if (HandEquipStateMachine.getActiveType() != null) {
            return true;
        }
        return isEquipClipActive();
    }

    /**
     * Stretches the equip signal with a release countdown. While the signal is active it returns
     * true and refills the count to 6. After the signal drops it returns true for 6 more ticks
     * (6→5 … 1→0), then returns false on the seventh tick, which ends the sequence.
     */
    private boolean updateEquipSequenceState() {
        boolean activeNow = isEquipTransitionActive() || isEquipClipActive();
        if (activeNow) {
            equipSequenceActive = true;
            equipReleaseTicks = EQUIP_RELEASE_TICKS;
            return true;
        }
        if (!equipSequenceActive) {
            return false;
        }
        if (equipReleaseTicks > 0) {
            equipReleaseTicks--;
            return true;
        }
        equipSequenceActive = false;
        return false;
    }

    /**
     * A fresh press (key down now, up last tick) sets the hold to 12 and returns true without
     * counting down, so 13 ticks in a row report true, counting the press tick.
     */
    private boolean updateSwapHold(Minecraft client, LocalPlayer player) {
        if (player == null || client == null || client.f_91066_ == null) {
            swapHoldTicks = 0;
            return false;
        }
        boolean down = client.f_91066_.f_92093_.m_90857_();
        boolean pressed = down && !swapKeyDown;
        swapKeyDown = down;
        if (pressed) {
            swapHoldTicks = SWAP_HOLD_TICKS;
            return true;
        }
        ItemStack currentMain = player.m_21205_();
        ItemStack currentOff = player.m_21206_();
        boolean mainChanged = !isSameStack(lastMain, currentMain);
        boolean offChanged = !isSameStack(lastOff, currentOff);
        boolean swapDetected = false;
        // Without a press, a swap is inferred from the snapshots: both stacks exchanged, lastMain
        // moved into an empty off slot, or lastOff moved into an empty main slot.
        if (mainChanged || offChanged) {
            boolean lastMainEmpty = isEmpty(lastMain);
            boolean lastOffEmpty = isEmpty(lastOff);
            boolean currentMainEmpty = isEmpty(currentMain);
            boolean currentOffEmpty = isEmpty(currentOff);
            if (!lastMainEmpty && !lastOffEmpty
                    && isSameStack(currentMain, lastOff)
                    && isSameStack(currentOff, lastMain)) {
                swapDetected = true;
            } else if (!lastMainEmpty && lastOffEmpty
                    && currentMainEmpty
                    && isSameStack(currentOff, lastMain)) {
                swapDetected = true;
            } else if (lastMainEmpty && !lastOffEmpty
                    && currentOffEmpty
                    && isSameStack(currentMain, lastOff)) {
                swapDetected = true;
            }
        }
        // An inferred swap restarts the hold at 6 and skips this tick's decrement, because active
        // is read before the countdown.
        if (swapDetected) {
            swapHoldTicks = EQUIP_RELEASE_TICKS;
        }
        boolean active = swapHoldTicks > 0;
        if (swapHoldTicks > 0 && !swapDetected) {
            swapHoldTicks--;
        }
        return active;
    }

    /**
     * Two empty or null stacks match and an empty one never matches a non-empty one, so the
     * component comparison only sees non-empty stacks.
     */
    private boolean isSameStack(ItemStack a, ItemStack b) {
        if (isEmpty(a) && isEmpty(b)) {
            return true;
        }
        if (isEmpty(a) || isEmpty(b)) {
            return false;
        }
        return ItemStackCompat.isSameItemSameComponents(a, b);
    }

    private boolean isEmpty(ItemStack stack) {
        return stack == null || stack.m_41619_();
    }

    /**
     * Null and empty stacks collapse to the shared f_41583_ constant; other stacks go through
     * m_41777_.
     */
    private ItemStack copyStack(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return ItemStack.f_41583_;
        }
        return stack.m_41777_();
    }

    public static boolean shouldSuppressSwimForSwap() {
        return suppressSwimForSwap;
    }
}
