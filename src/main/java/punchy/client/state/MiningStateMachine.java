/*
 * Drives the first-person main-hand mining animation once per client tick. tick turns the
 * tracker's raw mining flag, a few grace rules and one-shot triggers into a single mining
 * decision. It then runs either the phased v2 flow (start, loop and end clips from a mining_v2
 * entry that resolves all three) or a looping punch or tool clip chosen by playPunch. Playback
 * goes through AnimationIntentCoordinator with the MINING source, and the fields describing the
 * active clip, arm, phase and timing are written inside those request callbacks.
 * HandEquipStateMachine transitions can abort an equip, clear all state, or start an equip cycle
 * when the held item changes mid-mining; clearMiningState and resetMiningV2 reset the two field
 * groups.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolKindResolver;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.config.PunchyTuningConfig;
import punchy.util.ItemStackCompat;

public class MiningStateMachine {
    /**
     * Window of 250,000,000 ns (0.25 s) that hasTrackableMiningTarget passes to
     * MiningActionTracker.peekRecentTarget when no solid block is under the crosshair.
     */
    private static final long MINING_TARGET_LOCK_NANOS = 250_000_000L;
    /**
     * Window of 90 ms for the one-tick grace in shouldKeepMiningActive that needs a very recent
     * mining target.
     */
    private static final long RECENT_TARGET_GRACE_NANOS = 90_000_000L;
    /**
     * Window of 180 ms for the grace in shouldKeepMiningActive that needs a recent mining chain.
     */
    private static final long RECENT_MINING_CHAIN_NANOS = 180_000_000L;
    /**
     * Added to the trigger tick to form minStopTick: a clip started on tick 100 keeps mining true
     * through tick 101 and can stop from tick 102.
     */
    private static final long MIN_MINING_DURATION_TICKS = 2L;
    /**
     * Trigger interval in ticks that maps to the fastest start-clip speed in
     * registerMiningV2Trigger; shorter intervals are raised to this value.
     */
    private static final long MINING_V2_FASTEST_TRIGGER_TICKS = 1L;
    /**
     * Trigger interval in ticks at which the normalized speed factor in registerMiningV2Trigger
     * reaches 0; longer intervals fall below 0 before clamping.
     */
    private static final long MINING_V2_SLOWEST_TRIGGER_TICKS = 6L;
    /**
     * Lower bound of miningV2StartSpeed and its value after resetMiningV2 or on the first trigger.
     */
    private static final float MINING_V2_START_SPEED_MIN = 1.0F;
    /**
     * Upper bound of miningV2StartSpeed, reached only by triggers spaced at the fastest interval.
     */
    private static final float MINING_V2_START_SPEED_MAX = 2.35F;
    /**
     * Fraction passed to the m_14179_ call that moves miningV2StartSpeed toward each trigger's
     * target, so one fast trigger does not jump straight to the maximum.
     */
    private static final float MINING_V2_START_SPEED_RESPONSE = 0.45F;
    /**
     * In the START phase the loop or end clip is requested once the start clip is within this many
     * seconds of its length.
     */
    private static final float V2_LOOP_HANDOFF_REQUEST_LEAD_SECONDS = 0.25F;
    private static final float STOP_IMMEDIATE_BLEND_OUT_SECONDS = 0.3F;
    /**
     * The three grace caps below share one stopGraceTicks counter, so their combined grace can
     * never exceed two ticks in a row.
     */
    private static final int TARGETED_GRACE_TICKS = 2;
    private static final int RECENT_TARGET_GRACE_TICKS = 1;
    private static final int RECENT_CHAIN_GRACE_TICKS = 2;

    private boolean wasMining;
    private boolean pendingToolEquip;
    private long lastTriggerTick = -1L;
    /**
     * shouldSkipBlendIn skips the blend-in when the previous clip started at most this many ticks
     * ago.
     */
    private static final long FAST_TRIGGER_WINDOW_TICKS = 4L;

    /**
     * Counts grace ticks granted since raw mining last held; only rawMining or clearMiningState
     * put it back to 0.
     */
    private int stopGraceTicks = 0;

    /**
     * Set from the entry; when true, releasing attack cuts the clip off with a short blend-out
     * instead of letting it finish.
     */
    private boolean stopImmediateOnRelease;
    private boolean skipBlendOut;
    /**
     * Clip and arm this class last started; ownsActiveClip compares them with the pose handler so
     * a stop does not cut off another source's clip.
     */
    private AnimationClip activeClip;
    private HumanoidArm activeArm;
    /**
     * Copy of the stack at the last clip start, compared by hasItemChanged and
     * isFunctionalSwapFromMainToOffhand; empty means nothing recorded.
     */
    private ItemStack lastMiningStack = ItemStack.f_41583_;
    /**
     * Earliest tick at which mining may end after a trigger; -1 means unset.
     */
    private long minStopTick = -1L;
    /**
     * Current v2 step; anything other than NONE keeps tick on the v2 path even if the held item
     * has no mining_v2 entry.
     */
    private MiningV2Phase miningV2Phase = MiningV2Phase.NONE;
    private PunchyTuningConfig.CustomAnimationEntry miningV2Entry;
    private AnimationClip miningV2StartClip;
    private AnimationClip miningV2LoopClip;
    private AnimationClip miningV2EndClip;
    private ItemStack lastMiningV2Stack = ItemStack.f_41583_;
    /**
     * Tick of the last v2 trigger, used for the interval in registerMiningV2Trigger; -1 means no
     * earlier trigger.
     */
    private long miningV2LastTriggerTick = -1L;
    private float miningV2StartSpeed = MINING_V2_START_SPEED_MIN;

    /**
     * The order matters: blacklist, grace and trigger are settled first, then equip handling, then
     * the v2 or classic path; each early return leaves the rest of that tick's state untouched.
     */
    public void tick(Minecraft client) {
        if (client == null || client.f_91074_ == null || client.f_91072_ == null) {
            return;
        }
        ItemStack stack = client.f_91074_.m_21205_();
        // A blacklisted main hand forces a reset stop (forceReset true), so a running v2 sequence
        // is dropped instead of playing its end clip.
        if (PunchyAnimationManager.isHandBlacklisted(client, InteractionHand.MAIN_HAND)) {
            if (wasMining) {
                ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "mining");
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                stopMiningAnimation(client, true);
                clearMiningState();
                resetMiningV2();
            } else {
                ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "mining");
            }
            wasMining = false;
            return;
        }

        // Raw mining needs both an active tracker and a false m_5833_ check on the player.
        boolean rawMining = MiningActionTracker.isMiningActive() && client.f_91074_ != null && !client.f_91074_.m_5833_();
        long now = currentTick();
        // Grace rules can keep mining true for a few ticks after the raw flag drops, which smooths
        // short gaps between blocks.
        boolean mining = shouldKeepMiningActive(rawMining, client, now);
        boolean triggered = MiningActionTracker.consumeTrigger();
        // A trigger counts as mining for this tick even when the grace rules said stop, unless the
        // m_5833_ check holds.
        if (triggered && !mining && !client.f_91074_.m_5833_()) {
            mining = true;
        }

        // While the hand-out equip state is active, mining is fully cleared and nothing else runs
        // this tick.
        if (HandEquipStateMachine.shouldTreatHandOutActive()) {
            clearMiningForEquipTransition();
            return;
        }

        // pendingToolEquip is set when the item changes mid-mining; during the equip it waits,
        // ending early only for a hand_in equip that mining may abort. The flag is cleared before
        // the abort attempt, so a failed abort still ends the wait.
        if (pendingToolEquip) {
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "mining");
            if (HandEquipStateMachine.isEquipInProgress()) {
                if (!"hand_in".equals(HandEquipStateMachine.getActiveType()) || !mining) {
                    return;
                }
                if (!shouldAbortEquipForMainHand(client)) {
                    return;
                }
                pendingToolEquip = false;
                if (!HandEquipStateMachine.abortEquipForAction(client, InteractionHand.MAIN_HAND)) {
                    return;
                }
            } else {
                pendingToolEquip = false;
            }
        }

        boolean hasMiningV2;
        // A v2 sequence already underway keeps the v2 path so it can reach its end clip even after
        // the entry stops resolving.
        hasMiningV2 = hasMiningV2Entry(client, stack) || miningV2Phase != MiningV2Phase.NONE;
        // When the last mining item now sits in the offhand and the main hand differs, the tick
        // ends with no state change, so wasMining and the recorded stack survive the swap.
        if (isFunctionalSwapFromMainToOffhand(client, stack)) {
            return;
        }
        // Changing the held item mid-mining starts an equip cycle and clears all mining state; the
        // pending flag then gates the next ticks.
        if (wasMining && hasItemChanged(lastMiningStack, stack)) {
            pendingToolEquip = true;
            HandEquipStateMachine.triggerImmediateEquipCycle(client, InteractionHand.MAIN_HAND);
            clearMiningForEquipTransition();
            return;
        }

        // Mining needs the arm that the in-progress equip is animating; if the abort is refused,
        // this tick waits.
        if (mining && HandEquipStateMachine.isEquipInProgress() && shouldAbortEquipForMainHand(client)) {
            if (!HandEquipStateMachine.abortEquipForAction(client, InteractionHand.MAIN_HAND)) {
                return;
            }
        }

        // A v2 trigger gets the same abort chance, which also covers the case where the m_5833_
        // check kept the trigger from setting mining.
        if (triggered && hasMiningV2 && HandEquipStateMachine.isEquipInProgress() && shouldAbortEquipForMainHand(client)) {
            if (!HandEquipStateMachine.abortEquipForAction(client, InteractionHand.MAIN_HAND)) {
                return;
            }
        }

        if (hasMiningV2) {
            // Immediate stop: the entry asked for it, mining ended without a new trigger, and
            // attack is released, so the v2 sequence is cut with a 0.3 s or zero blend-out and
            // both state groups are reset.
            if (!mining && !triggered && miningV2Phase != MiningV2Phase.NONE && stopImmediateOnRelease && !isAttackDown(client)) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                if (skipBlendOut) {
                    PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.0F);
                } else {
                    PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(STOP_IMMEDIATE_BLEND_OUT_SECONDS);
                }
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "mining");
                clearMiningState();
                resetMiningV2();
                wasMining = false;
                return;
            }

            // With the phase NONE and nothing happening there is no v2 work; otherwise the mining
            // item type stays persistent while tickMiningV2 runs.
            if (!mining && !triggered && miningV2Phase == MiningV2Phase.NONE) {
                ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "mining");
            } else {
                ItemAnimationManager.setPersistentType(InteractionHand.MAIN_HAND, "mining", true, true);
                tickMiningV2(client, stack, rawMining, mining, triggered);
            }
            wasMining = mining;
            return;
        }

        // Classic path: one looping clip from playPunch while mining, stopped once mining ends.
        if (mining) {
            ItemAnimationManager.setPersistentType(InteractionHand.MAIN_HAND, "mining", true, true);
            PunchyAnimationManager.POSE_HANDLER.setLooping(true);
            boolean itemChanged = hasItemChanged(lastMiningStack, stack);
            if (itemChanged && isFunctionalSwapFromMainToOffhand(client, stack)) {
                wasMining = true;
                return;
            }
            // The clip restarts only on fresh mining, when the pose handler has stopped, or when
            // the item changed; otherwise the looping clip keeps running.
            if (!wasMining || !PunchyAnimationManager.POSE_HANDLER.isPlaying() || itemChanged) {
                playPunch();
            }
        } else if (wasMining) {
            if (isFunctionalSwapFromMainToOffhand(client, stack)) {
                wasMining = true;
                return;
            }
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "mining");
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            // forceReset false lets a running v2 sequence play its end clip instead of stopping at
            // once.
            stopMiningAnimation(client, false);
            clearMiningState();
        } else {
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "mining");
        }

        wasMining = mining;
    }

    /**
     * Resolves the classic mining clip and asks the coordinator to play it looping; the callback
     * also records the arm, clip, stop flags, timing and stack snapshot.
     */
    private void playPunch() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        ItemStack stack = mc.f_91074_.m_21205_();
        VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "mining");
        // A custom mining entry that yields a clip wins; otherwise the chain below runs, and each
        // step leaves clip null when nothing resolves.
        AnimationClip clip = resolveCustomMiningClip(mc, stack, entry);
        String resolutionPath = "custom_entry";
        if (clip == null) {
            CustomAnimationResolver.applyLoopSpeed(null);
            String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(stack);
            PunchyTuningConfig.getMixPreferredOptionForType(stack, "mining");
            clip = PunchyAnimationManager.resolveHandedClip("punch", mc, InteractionHand.MAIN_HAND, preferredOption);
            resolutionPath = "fallback_punch";
            // Tridents use attack_trident when it resolves, else stay on the punch clip.
            if (stack.m_41720_() instanceof TridentItem) {
                AnimationClip tridentClip = PunchyAnimationManager.resolveHandedClip("attack_trident", mc, InteractionHand.MAIN_HAND, preferredOption);
                if (tridentClip != null) {
                    clip = tridentClip;
                    resolutionPath = "fallback_trident";
                }
            } else if (kind == VanillaFirstPersonItemLayer.ToolKind.PICKAXE || kind == VanillaFirstPersonItemLayer.ToolKind.HOE || kind == VanillaFirstPersonItemLayer.ToolKind.AXE || kind == VanillaFirstPersonItemLayer.ToolKind.SHOVEL) {
                AnimationClip punchClip = clip;
                clip = null;
                if (kind == VanillaFirstPersonItemLayer.ToolKind.AXE && (clip = PunchyAnimationManager.resolveHandedClip("mining_sideways", mc, InteractionHand.MAIN_HAND, preferredOption)) != null) {
                    resolutionPath = "fallback_kind_sideways";
                }
                if (clip == null && (clip = PunchyAnimationManager.resolveTypeFallbackClip("mining", mc, InteractionHand.MAIN_HAND, preferredOption)) != null) {
                    resolutionPath = "fallback_type_alias";
                }
                if (clip == null) {
                    if (kind == VanillaFirstPersonItemLayer.ToolKind.PICKAXE || kind == VanillaFirstPersonItemLayer.ToolKind.HOE) {
                        clip = PunchyAnimationManager.resolveHandedClip("mining_foward", mc, InteractionHand.MAIN_HAND, preferredOption);
                        resolutionPath = "fallback_kind_forward";
                    } else if (kind == VanillaFirstPersonItemLayer.ToolKind.AXE) {
                        clip = PunchyAnimationManager.resolveHandedClip("mining_foward", mc, InteractionHand.MAIN_HAND, preferredOption);
                        resolutionPath = "fallback_kind_axe_forward";
                    } else {
                        clip = PunchyAnimationManager.resolveHandedClip("mining_digging", mc, InteractionHand.MAIN_HAND, preferredOption);
                        resolutionPath = "fallback_kind_digging";
                    }
                }
                if (clip == null) {
                    clip = punchClip;
                    resolutionPath = "fallback_punch";
                }
            }
        } else {
            CustomAnimationResolver.applyLoopSpeed(entry);
        }
        if (clip != null ) {
            HumanoidArm arm = PunchyAnimationManager.getMiningArm();
            float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
            // Blend-in is skipped if any of the three checks holds, including a previous start
            // within FAST_TRIGGER_WINDOW_TICKS.
            boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendInOnIdlePose()
                    || this.shouldSkipBlendIn()
                    || CustomAnimationResolver.shouldSkipBlendIn(entry);
            boolean stopImmediately = CustomAnimationResolver.shouldStopImmediately(entry);
            boolean skipOut = CustomAnimationResolver.shouldSkipBlendOut(entry);
            AnimationClip requestedClip = clip;
            // The snapshot is taken now, outside the callback, so the later item-change check
            // compares against the stack held when the clip was requested.
            ItemStack requestedStack = this.copyStack(stack);
            // These fields change only if the coordinator runs this callback, so a refused request
            // leaves wasMining-based restarts to retry on later ticks.
            AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.MINING, () -> {
                CustomAnimationResolver.applyLoopSpeed(entry);
                this.activeArm = arm;
                this.activeClip = requestedClip;
                this.stopImmediateOnRelease = stopImmediately;
                this.skipBlendOut = skipOut;
                this.primeOppositeArmOverlapDuringEquip(mc, InteractionHand.MAIN_HAND, arm);
                PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
                CustomAnimationResolver.playConfiguredClip(requestedClip, entry, speedMultiplier, skipBlendIn, false);
                PunchyAnimationManager.POSE_HANDLER.setLooping(true);
                this.lastTriggerTick = this.currentTick();
                // With the trigger on tick 100, minStopTick becomes 102.
                this.minStopTick = this.lastTriggerTick + MIN_MINING_DURATION_TICKS;
                this.lastMiningStack = requestedStack;
            });
        }
    }

    /**
     * Null or empty input gives the shared empty stack; anything else is copied so later changes
     * to the held stack do not alter the stored one.
     */
    private ItemStack copyStack(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return ItemStack.f_41583_;
        }
        return stack.m_41777_();
    }

    /**
     * Decides whether two stacks count as a different item for restarting or equip purposes.
     */
    private boolean hasItemChanged(ItemStack previous, ItemStack current) {
        ItemStack prev = previous == null ? ItemStack.f_41583_ : previous;
        ItemStack now = current == null ? ItemStack.f_41583_ : current;
        // Two empty stacks are the same; exactly one empty is a change.
        if (prev.m_41619_() && now.m_41619_()) {
            return false;
        }
        if (prev.m_41619_() || now.m_41619_()) {
            return true;
        }
        if (prev.m_41720_() != now.m_41720_()) {
            return true;
        }
        // For stacks passing the m_41763_ check, tags are compared with the Damage key removed
        // from copies, so durability lost while mining does not restart the animation.
        if (prev.m_41763_() || now.m_41763_()) {
            CompoundTag prevTag = prev.m_41783_();
            CompoundTag nowTag = now.m_41783_();
            // If either tag is null, the stacks differ only when the other tag exists.
            if (prevTag == null || nowTag == null) {
                return prevTag != nowTag;
            }
            CompoundTag prevCopy = prevTag.m_6426_();
            CompoundTag nowCopy = nowTag.m_6426_();
            prevCopy.m_128473_("Damage");
            nowCopy.m_128473_("Damage");
            return !prevCopy.equals(nowCopy);
        }
        return !ItemStackCompat.isSameItemSameComponents(prev, now);
    }

    /**
     * True when the item recorded at the last clip start now matches the offhand and the main hand
     * no longer matches it, which the tick treats as a swap rather than a new item.
     */
    private boolean isFunctionalSwapFromMainToOffhand(Minecraft client, ItemStack currentMain) {
        // With no recorded mining stack there is nothing that could have moved, so this is false.
        if (client == null || client.f_91074_ == null || lastMiningStack == null || lastMiningStack.m_41619_()) {
            return false;
        }
        ItemStack currentOff = client.f_91074_.m_21206_();
        if (!ItemStackCompat.isSameItemSameComponents(lastMiningStack, currentOff)) {
            return false;
        }
        return this.hasItemChanged(lastMiningStack, currentMain);
    }

    /**
     * Null stack or entry yields null, which sends playPunch to its fallback chain.
     */
    private AnimationClip resolveCustomMiningClip(Minecraft mc, ItemStack stack, PunchyTuningConfig.CustomAnimationEntry entry) {
        if (stack == null || entry == null) {
            return null;
        }
        return CustomAnimationResolver.resolveNamedOrTypeFallback(stack, "mining", entry, mc, InteractionHand.MAIN_HAND).clip();
    }

    /**
     * The v2 path counts only if the entry resolves a start, loop and end clip; an entry with any
     * of them missing acts as if absent.
     */
    private boolean hasMiningV2Entry(Minecraft client, ItemStack stack) {
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "mining_v2");
        if (entry == null) {
            return false;
        }
        MiningV2Selection selection = this.resolveMiningV2Selection(client, stack, entry);
        return selection.isValid();
    }

    /**
     * Advances the v2 sequence for one tick. The stack snapshots and phase decide whether to
     * restart, move between start, loop and end, or finish.
     */
    private void tickMiningV2(Minecraft client, ItemStack stack, boolean rawMining, boolean mining, boolean triggered) {
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "mining_v2");
        MiningV2Selection selection = entry != null ? this.resolveMiningV2Selection(client, stack, entry) : MiningV2Selection.INVALID;
        this.hasTrackableMiningTarget(client);
        // Each trigger updates the start-clip speed before the clip plays, so fast repeated swings
        // speed up the start clip.
        if (triggered) {
            this.registerMiningV2Trigger();
        }
        // With no sequence running and no valid selection, this falls back to the classic looping
        // punch behaviour.
        if (miningV2Phase == MiningV2Phase.NONE && !selection.isValid()) {
            if (mining) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(true);
                if (!wasMining || !PunchyAnimationManager.POSE_HANDLER.isPlaying() || hasItemChanged(lastMiningStack, stack)) {
                    playPunch();
                }
            }
            return;
        }
        if (miningV2Phase == MiningV2Phase.NONE && !mining && !triggered) {
            return;
        }
        // The entry is compared by reference, so a different entry object forces a restart even if
        // it names the same clips.
        boolean needsRestart = miningV2Phase == MiningV2Phase.NONE
                || hasItemChanged(lastMiningV2Stack, stack)
                || miningV2Entry != entry;
        if (needsRestart) {
            // A restart with an invalid selection drops the sequence instead of playing partial
            // clips.
            if (!selection.isValid()) {
                this.resetMiningV2();
                return;
            }
            miningV2Entry = entry;
            stopImmediateOnRelease = CustomAnimationResolver.shouldStopImmediately(entry);
            skipBlendOut = CustomAnimationResolver.shouldSkipBlendOut(entry);
            miningV2StartClip = selection.start();
            miningV2LoopClip = selection.loop();
            miningV2EndClip = selection.end();
            startMiningV2(selection.start());
            lastMiningV2Stack = this.copyStack(stack);
            // Both snapshots are refreshed so the next tick's item-change checks compare against
            // this stack.
            lastMiningStack = this.copyStack(stack);
            return;
        }

        PunchyTuningConfig.CustomAnimationEntry activeEntry;
        // When the item no longer has an entry mid-sequence, the stored entry supplies the loop
        // speed and stop flags.
        activeEntry = entry != null ? entry : miningV2Entry;
        if (activeEntry != null) {
            CustomAnimationResolver.applyLoopSpeed(activeEntry);
            stopImmediateOnRelease = CustomAnimationResolver.shouldStopImmediately(activeEntry);
            skipBlendOut = CustomAnimationResolver.shouldSkipBlendOut(activeEntry);
        }

        if (mining && miningV2Phase == MiningV2Phase.END && selection.isValid()) {
            // Still mining while the end clip plays: replay the start clip right away.
            this.restartMiningV2FromTrigger(selection.start());
            lastMiningV2Stack = this.copyStack(stack);
            lastMiningStack = this.copyStack(stack);
            return;
        }
        if (triggered && miningV2Phase == MiningV2Phase.END) {
            // A fresh swing during the end clip restarts from the start clip.
            this.restartMiningV2FromTrigger(selection.start());
            lastMiningV2Stack = this.copyStack(stack);
            lastMiningStack = this.copyStack(stack);
            return;
        }
        // Snapshots are refreshed every tick the sequence continues, so only a change since the
        // previous tick counts as an item change.
        lastMiningV2Stack = this.copyStack(stack);
        lastMiningStack = this.copyStack(stack);

        PoseHandlerWrapper handler = new PoseHandlerWrapper();
        switch (miningV2Phase) {
            // The start speed is reapplied each tick while the start clip is current, so later
            // triggers change a start clip already playing. Within 0.25 s of its end (for a 0.8 s
            // clip, from time 0.55) it moves to the loop if attack is held and mining continues,
            // else to the end clip.
            case START -> {
                this.applyMiningV2StartSpeed(selection.start());
                if (!handler.isNearClipEnd(selection.start(), V2_LOOP_HANDOFF_REQUEST_LEAD_SECONDS)) {
                    break;
                }
                if (this.isAttackDown(client) && mining) {
                    this.transitionToMiningV2Loop(selection.loop(), true);
                } else {
                    this.transitionToMiningV2End(miningV2EndClip);
                }
            }
            // The loop is replayed only if it stopped being the playing clip; releasing attack or
            // losing mining turns looping off and requests the end clip.
            case LOOP -> {
                if (this.isAttackDown(client) && mining) {
                    if (!handler.isPlaying(selection.loop())) {
                        this.transitionToMiningV2Loop(selection.loop(), false);
                    } else {
                        PunchyAnimationManager.POSE_HANDLER.setLooping(true);
                    }
                } else {
                    this.beginMiningV2LoopEnd();
                }
            }
            // A trigger restarts from the start clip only while mining. Otherwise looping is
            // turned off while the loop clip still plays, and the end clip is requested once it
            // has stopped.
            case LOOP_END_PENDING -> {
                if (triggered) {
                    if (!mining) {
                        return;
                    }
                    this.restartMiningV2FromTrigger(selection.start());
                    break;
                }
                if (handler.isPlaying(selection.loop())) {
                    PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                } else {
                    this.transitionToMiningV2End(miningV2EndClip);
                }
            }
            // The sequence resets only once the end clip is neither playing nor the handler's
            // current clip.
            case END -> {
                if (handler.isPlaying(miningV2EndClip) || handler.isCurrentOrBlending(miningV2EndClip)) {
                    break;
                }
                this.resetMiningV2();
            }
            default -> {
            }
        }

    }

    /**
     * Plays the start clip once with no blend-in at the trigger-scaled speed; the phase becomes
     * START and minStopTick is set only when the callback runs.
     */
    private void startMiningV2(AnimationClip startClip) {
        if (startClip == null) {
            return;
        }
        HumanoidArm arm = PunchyAnimationManager.getMiningArm();
        float speedMultiplier = this.resolveMiningV2StartSpeed(startClip);
        boolean skipBlendIn = true;
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.MINING, () -> {
            this.activeArm = arm;
            this.activeClip = startClip;
            this.primeOppositeArmOverlapDuringEquip(Minecraft.m_91087_(), InteractionHand.MAIN_HAND, arm);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            PunchyAnimationManager.POSE_HANDLER.setBlendInDurationNext(0.0F);
            PunchyAnimationManager.POSE_HANDLER.play(startClip, speedMultiplier, skipBlendIn);
            miningV2Phase = MiningV2Phase.START;
            lastTriggerTick = this.currentTick();
            minStopTick = lastTriggerTick + MIN_MINING_DURATION_TICKS;
        });
    }

    private void restartMiningV2FromTrigger(AnimationClip startClip) {
        if (startClip == null) {
            return;
        }
        // Reset the current pose track before starting the next swing.
        PunchyAnimationManager.POSE_HANDLER.resetImmediate();
        this.startMiningV2(startClip);
    }

    /**
     * With exactStartHandoff the loop is joined at the current tick. If that handoff fails while
     * something still plays, the callback returns and leaves the phase at START, so the next
     * tick's START branch tries again.
     */
    private void transitionToMiningV2Loop(AnimationClip loopClip, boolean exactStartHandoff) {
        if (loopClip == null) {
            return;
        }
        HumanoidArm arm = PunchyAnimationManager.getMiningArm();
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(loopClip);
        // Read when the request is made, not inside the callback, so the blend choice reflects the
        // pose state at request time.
        boolean blendFromCurrent = PunchyAnimationManager.POSE_HANDLER.isPlaying();
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.MINING, () -> {
            if (exactStartHandoff) {
                PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
                boolean handedOff = PunchyAnimationManager.POSE_HANDLER.handoffToLoopAtCurrentTick(
                        loopClip,
                        speedMultiplier,
                        0.05F,
                        PunchyAnimationManager.ANIMATION_SPEED
                );
                if (!handedOff && PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
                    return;
                }
                if (handedOff) {
                    this.activeArm = arm;
                    this.activeClip = loopClip;
                    this.miningV2Phase = MiningV2Phase.LOOP;
                    return;
                }
            }
            this.activeArm = arm;
            this.activeClip = loopClip;
            this.primeOppositeArmOverlapDuringEquip(Minecraft.m_91087_(), InteractionHand.MAIN_HAND, arm);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(true);
            // Blends smoothly from the current pose over 0.06 s when something was playing;
            // otherwise the loop starts fresh with blend-in skipped.
            if (blendFromCurrent) {
                PunchyAnimationManager.POSE_HANDLER.setBlendInDurationNext(0.06F);
                PunchyAnimationManager.POSE_HANDLER.setBlendInEasingNext(PoseHandler.BlendInEasing.SMOOTH);
                PunchyAnimationManager.POSE_HANDLER.playWithBlendFromCurrentDynamic(loopClip, speedMultiplier, false);
            } else {
                PunchyAnimationManager.POSE_HANDLER.play(loopClip, speedMultiplier, true);
            }
            this.miningV2Phase = MiningV2Phase.LOOP;
        });
    }

    private void transitionToMiningV2End(AnimationClip endClip) {
        this.transitionToMiningV2End(endClip, PoseHandler.BlendInEasing.SMOOTH, 0.08F);
    }

    /**
     * A null end clip resets the sequence at once; otherwise the end clip plays once, rebased from
     * the current pose when something is playing, and the phase becomes END.
     */
    private void transitionToMiningV2End(AnimationClip endClip, PoseHandler.BlendInEasing easing, float blendDuration) {
        if (endClip == null) {
            resetMiningV2();
            return;
        }
        HumanoidArm arm = PunchyAnimationManager.getMiningArm();
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(endClip);
        boolean rebaseFromCurrent = PunchyAnimationManager.POSE_HANDLER.isPlaying();
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.MINING, () -> {
            this.activeArm = arm;
            this.activeClip = endClip;
            this.primeOppositeArmOverlapDuringEquip(Minecraft.m_91087_(), InteractionHand.MAIN_HAND, arm);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            if (rebaseFromCurrent) {
                // The rebase return speed is set just before the play call that uses it.
                PunchyAnimationManager.POSE_HANDLER.setRebaseReturnSpeedNext(4.5F);
                PunchyAnimationManager.POSE_HANDLER.playAtTimeRebasedFromCurrentReturnToOrigin(endClip, speedMultiplier, false, 0.0F);
            } else {
                PunchyAnimationManager.POSE_HANDLER.play(endClip, speedMultiplier, true);
            }
            this.miningV2Phase = MiningV2Phase.END;
        });
    }

    /**
     * Looping is turned off first so the loop clip stops repeating, then the end clip is
     * requested.
     */
    private void beginMiningV2LoopEnd() {
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        this.transitionToMiningV2End(miningV2EndClip, PoseHandler.BlendInEasing.BACK, 0.12F);
    }

    /**
     * Sets a target start speed from the gap since the last trigger. A 2-tick gap gives normalized
     * 1 - 1/5 = 0.8, squared to 0.64; a 1-tick gap gives 1.0, a 6-tick gap 0. The stored speed
     * then moves toward the target by the response fraction and is clamped to the speed range.
     */
    private void registerMiningV2Trigger() {
        long now = this.currentTick();
        float targetSpeed = MINING_V2_START_SPEED_MIN;
        // The first trigger after a reset has no interval, so its target stays at the minimum
        // speed.
        if (miningV2LastTriggerTick >= 0L) {
            long intervalTicks = Math.max(MINING_V2_FASTEST_TRIGGER_TICKS, now - miningV2LastTriggerTick);
            float normalized = 1.0F - (intervalTicks - MINING_V2_FASTEST_TRIGGER_TICKS)
                    / (float)(MINING_V2_SLOWEST_TRIGGER_TICKS - MINING_V2_FASTEST_TRIGGER_TICKS);
            normalized = Mth.m_14036_(normalized, 0.0F, 1.0F);
            normalized *= normalized;
            targetSpeed = Mth.m_14179_(normalized, MINING_V2_START_SPEED_MIN, MINING_V2_START_SPEED_MAX);
        }
        miningV2StartSpeed = Mth.m_14179_(MINING_V2_START_SPEED_RESPONSE, miningV2StartSpeed, targetSpeed);
        miningV2StartSpeed = Mth.m_14036_(miningV2StartSpeed, MINING_V2_START_SPEED_MIN, MINING_V2_START_SPEED_MAX);
        miningV2LastTriggerTick = now;
    }

    /**
     * The clip's own speed multiplier times the trigger-driven start speed.
     */
    private float resolveMiningV2StartSpeed(AnimationClip startClip) {
        return PunchyAnimationManager.clipSpeedMultiplier(startClip) * miningV2StartSpeed;
    }

    private void applyMiningV2StartSpeed(AnimationClip startClip) {
        if (startClip == null) {
            return;
        }
        // Speed is changed only while the start clip is current, so a loop or end clip keeps its
        // own speed.
        if (PunchyAnimationManager.POSE_HANDLER.getCurrentClip() != startClip) {
            return;
        }
        PunchyAnimationManager.POSE_HANDLER.setSpeedMultiplier(this.resolveMiningV2StartSpeed(startClip));
    }

    /**
     * A lastTriggerTick of 0 or -1 never skips. From a start on tick 100, ticks up to 104 skip the
     * blend-in and tick 105 does not.
     */
    private boolean shouldSkipBlendIn() {
        long now = this.currentTick();
        return lastTriggerTick > 0L && now - lastTriggerTick <= FAST_TRIGGER_WINDOW_TICKS;
    }

    /**
     * Rules run in order and share stopGraceTicks. Each grace needs wasMining and held attack;
     * aiming at a block allows up to two ticks, a very recent target one tick, and a recent chain
     * up to two ticks in total. Once the counter reaches 2 every grace fails until raw mining
     * resets it.
     */
    private boolean shouldKeepMiningActive(boolean rawMining, Minecraft client, long now) {
        if (rawMining) {
            this.stopGraceTicks = 0;
            return true;
        }
        // Before minStopTick mining stays true without using any grace ticks.
        if (wasMining && minStopTick >= 0L && now < minStopTick) {
            return true;
        }
        if (wasMining && this.isAttackDown(client) && this.isAimingTrackableBlockNow(client) && stopGraceTicks < TARGETED_GRACE_TICKS) {
            ++stopGraceTicks;
            return true;
        }
        if (wasMining && this.isAttackDown(client) && this.hasVeryRecentMiningTarget() && stopGraceTicks < RECENT_TARGET_GRACE_TICKS) {
            ++stopGraceTicks;
            return true;
        }
        if (wasMining && this.isAttackDown(client) && this.hasRecentMiningChain() && stopGraceTicks < RECENT_CHAIN_GRACE_TICKS) {
            ++stopGraceTicks;
            return true;
        }
        return false;
    }

    /**
     * False when f_91066_ is null; otherwise the state that f_92096_ reports.
     */
    private boolean isAttackDown(Minecraft client) {
        return client.f_91066_ != null && client.f_91066_.f_92096_.m_90857_();
    }

    /**
     * True only for a block hit whose state fails the m_60795_ check; a missing level or hit
     * result gives false.
     */
    private boolean isAimingTrackableBlockNow(Minecraft client) {
        if (client == null || client.f_91073_ == null || client.f_91077_ == null) {
            return false;
        }
        HitResult hit = client.f_91077_;
        if (hit.m_6662_() == HitResult.Type.BLOCK && hit instanceof BlockHitResult blockHit) {
            BlockState state = client.f_91073_.m_8055_(blockHit.m_82425_());
            return state != null && !state.m_60795_();
        }
        return false;
    }

    private boolean hasVeryRecentMiningTarget() {
        return MiningActionTracker.peekRecentTarget(RECENT_TARGET_GRACE_NANOS) != null;
    }

    private boolean hasRecentMiningChain() {
        return MiningActionTracker.wasRecentMining(RECENT_MINING_CHAIN_NANOS);
    }

    /**
     * Without forceReset a running v2 sequence ends through its end clip. Otherwise nothing is
     * stopped unless the pose handler's current clip is owned by this class's clip and arm.
     */
    private void stopMiningAnimation(Minecraft client, boolean forceReset) {
        if (!forceReset && miningV2Phase != MiningV2Phase.NONE) {
            this.transitionToMiningV2End(miningV2EndClip);
            return;
        }
        if (this.ownsActiveClip()) {
            // When both flags hold, the 0.3 s set by the immediate-stop branch replaces this zero.
            if (skipBlendOut) {
                PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.0F);
            }
            if (stopImmediateOnRelease && !this.isAttackDown(client)) {
                PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(STOP_IMMEDIATE_BLEND_OUT_SECONDS);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                return;
            }
            // Held attack or no immediate-stop flag lets the current cycle finish instead of
            // cutting it off.
            PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
        }
    }

    /**
     * Resets the classic-path fields only; v2 fields, wasMining and pendingToolEquip are left for
     * the caller.
     */
    private void clearMiningState() {
        stopImmediateOnRelease = false;
        skipBlendOut = false;
        activeClip = null;
        activeArm = null;
        lastMiningStack = ItemStack.f_41583_;
        minStopTick = -1L;
        stopGraceTicks = 0;
        lastTriggerTick = -1L;
    }

    /**
     * Returns 0 when there is no level, which shouldSkipBlendIn treats as no recent trigger.
     */
    private long currentTick() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_();
    }

    /**
     * Also clears activeClip, so ownsActiveClip will not match until a new clip starts; activeArm
     * is left as is.
     */
    private void resetMiningV2() {
        miningV2Phase = MiningV2Phase.NONE;
        miningV2Entry = null;
        miningV2StartClip = null;
        miningV2LoopClip = null;
        miningV2EndClip = null;
        activeClip = null;
        lastMiningV2Stack = ItemStack.f_41583_;
        miningV2LastTriggerTick = -1L;
        miningV2StartSpeed = MINING_V2_START_SPEED_MIN;
    }

    private boolean ownsActiveClip() {
        return PunchyAnimationManager.POSE_HANDLER.isCurrentClipOwnedBy(activeClip, activeArm);
    }

    /**
     * Decides whether mining may interrupt the running equip. A null client or a detachable
     * offhand always allows it. With no arm on the pose handler it is allowed only for a main-hand
     * hand_in cycle; otherwise only when the use arm is unknown or is the arm the equip animates.
     */
    private boolean shouldAbortEquipForMainHand(Minecraft client) {
        if (client == null) {
            return true;
        }
        if (HandEquipStateMachine.canDetachOffhandForMainhandAction()) {
            return true;
        }
        HumanoidArm equipArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        if (equipArm == null) {
            return "hand_in".equals(HandEquipStateMachine.getActiveType()) && HandEquipStateMachine.isMainHandEquipCycleInProgress();
        }
        HumanoidArm actionArm = PunchyAnimationManager.getUseArm(client, InteractionHand.MAIN_HAND);
        return actionArm == null || actionArm == equipArm;
    }

    /**
     * Only acts during an equip whose offhand is not already detached. For the main hand it
     * prepares the offhand, and if the pose handler has no arm yet it is given the opposite arm
     * before the caller sets the action arm.
     */
    private void primeOppositeArmOverlapDuringEquip(Minecraft client, InteractionHand hand, HumanoidArm actionArm) {
        if (client == null || hand == null || actionArm == null) {
            return;
        }
        if (!HandEquipStateMachine.isEquipInProgress()) {
            return;
        }
        if (HandEquipStateMachine.isOffhandEquipDetachedForMainhandAction()) {
            return;
        }
        if (hand == InteractionHand.MAIN_HAND) {
            HandEquipStateMachine.prepareOffhandForMainhandAction(client);
        }
        if (PunchyAnimationManager.POSE_HANDLER.getActiveArm() != null) {
            return;
        }
        HumanoidArm opposite = actionArm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(opposite);
    }

    /**
     * Clears both state groups, wasMining and the persistent mining type together, as equip
     * transitions need.
     */
    private void clearMiningForEquipTransition() {
        ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "mining");
        wasMining = false;
        clearMiningState();
        resetMiningV2();
    }

    /**
     * All three clips must resolve with the same preferred option; otherwise INVALID is returned.
     */
    private MiningV2Selection resolveMiningV2Selection(Minecraft client, ItemStack stack, PunchyTuningConfig.CustomAnimationEntry entry) {
        if (client == null || entry == null) {
            return MiningV2Selection.INVALID;
        }
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForEntry(stack, entry);
        AnimationClip start = this.resolveNamedClip(CustomAnimationResolver.resolveStartName(entry), client, preferredOption);
        AnimationClip loop = this.resolveNamedClip(CustomAnimationResolver.resolveLoopingName(entry), client, preferredOption);
        AnimationClip end = this.resolveNamedClip(CustomAnimationResolver.resolveEndName(entry), client, preferredOption);
        if (start != null && loop != null && end != null) {
            return new MiningV2Selection(start, loop, end);
        }
        return MiningV2Selection.INVALID;
    }

    /**
     * A null or blank name yields null, which makes the selection invalid.
     */
    private AnimationClip resolveNamedClip(String name, Minecraft client, String preferredOption) {
        if (name == null || name.isBlank()) {
            return null;
        }
        return PunchyAnimationManager.resolveNamedClip(name, client, InteractionHand.MAIN_HAND, preferredOption);
    }

    /**
     * True when a block that fails the m_60795_ check is under the crosshair; otherwise, including
     * when level or hit result is missing, it depends on a target seen within the last 250 ms.
     */
    private boolean hasTrackableMiningTarget(Minecraft client) {
        if (client == null || client.f_91073_ == null || client.f_91077_ == null) {
            return MiningActionTracker.peekRecentTarget(MINING_TARGET_LOCK_NANOS) != null;
        }
        HitResult hit = client.f_91077_;
        if (hit.m_6662_() == HitResult.Type.BLOCK && hit instanceof BlockHitResult blockHit) {
            BlockState state = client.f_91073_.m_8055_(blockHit.m_82425_());
            if (state != null && !state.m_60795_()) {
                return true;
            }
            return MiningActionTracker.peekRecentTarget(MINING_TARGET_LOCK_NANOS) != null;
        }
        return MiningActionTracker.peekRecentTarget(MINING_TARGET_LOCK_NANOS) != null;
    }

    /**
     * NONE means no sequence; START, LOOP and END follow the clips in order, and LOOP_END_PENDING
     * lets a trigger restart the sequence before the end clip.
     */
    private enum MiningV2Phase {
        NONE,
        START,
        LOOP,
        LOOP_END_PENDING,
        END
    }

    /**
     * INVALID has all clips null; isValid is true only when all three are set.
     */
    private record MiningV2Selection(AnimationClip start, AnimationClip loop, AnimationClip end) {
        private static final MiningV2Selection INVALID = new MiningV2Selection(null, null, null);

        private boolean isValid() {
            return start != null && loop != null && end != null;
        }
    }

    /**
     * Checks against the shared pose handler, used by the v2 phase logic.
     */
    private static final class PoseHandlerWrapper {
        private boolean isPlaying(AnimationClip clip) {
            return clip != null
                    && PunchyAnimationManager.POSE_HANDLER.isPlaying()
                    && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip;
        }

        /**
         * Returns true when the clip is not the one playing, so a start clip that never played or
         * was replaced advances at once; a zero or negative length also counts as at the end.
         */
        private boolean isNearClipEnd(AnimationClip clip, float leadSeconds) {
            if (!this.isPlaying(clip)) {
                return true;
            }
            float length = clip.getLength();
            return length <= 0.0F || PunchyAnimationManager.POSE_HANDLER.getCurrentTime() >= Math.max(0.0F, length - leadSeconds);
        }

        /**
         * Unlike isPlaying, ignores the playing flag and only checks that the clip is still
         * current, which covers a clip still blending out.
         */
        private boolean isCurrentOrBlending(AnimationClip clip) {
            return clip != null && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip;
        }
    }
}
