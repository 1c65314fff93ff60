/*
 * Drives the first-person use-item pose animation once per client tick: it decides when a clip
 * starts, loops, holds its last frame or stops on PunchyAnimationManager.POSE_HANDLER, and when
 * each hand carries the persistent "useItem" type in ItemAnimationManager. tick runs a fixed chain
 * of guards (consume locks, blacklisted hands, consume stacks, shield, bow/crossbow/spear use,
 * sword-blocking stop) before it looks at a pending sword-blocking request, a UseActionTracker
 * trigger or a held use key. The chosen hand and trigger go to resolveUseSelection, which picks a
 * clip and an optional config entry. playInteract then records the instance state and passes the
 * actual play call to AnimationIntentCoordinator as a SUSTAINED_USE request. Static fields hold
 * per-hand stack snapshots that outside callers capture and clip selection reads back, plus a
 * one-shot pending sword-blocking hand; instance fields carry key-edge and playback state from one
 * tick to the next.
 */
package punchy.client.state;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolKindResolver;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.compat.BetterCombatCompat;
import punchy.compat.SwordBlockingMechanicsCompat;
import punchy.config.PunchyTuningConfig;
import punchy.mixin.client.accessor.PlayerFishingAccessor;

public class UseItemStateMachine {
    /**
     * Window in world-time ticks for chained triggers. shouldSkipBlendIn compares the current tick
     * with lastTriggerTick, so a new clip 3 ticks after the previous one (3 <= 4) starts without
     * blend-in, while one 5 ticks later blends in normally.
     */
    private static final long FAST_TRIGGER_WINDOW_TICKS = 4L;

    /**
     * Per-hand throwable snapshots written by capturePendingThrowableSnapshot.
     * resolveThrowableContextStack reads one only on a USE_ITEM trigger whose live hand stack
     * fails the m_41619_ check, and resets the slot to ItemStack.f_41583_ when it reads it.
     */
    private static ItemStack pendingThrowableMain = ItemStack.f_41583_;
    private static ItemStack pendingThrowableOff = ItemStack.f_41583_;
    /**
     * Per-hand drop snapshots. For DROP_ITEM triggers, resolveDropContextStack prefers them to the
     * live stack, and playInteract clears the hand's slot once the clip has been chosen, so a
     * snapshot serves a single drop animation.
     */
    private static ItemStack pendingDropMain = ItemStack.f_41583_;
    private static ItemStack pendingDropOff = ItemStack.f_41583_;
    /**
     * Per-hand bone-meal snapshots. On USE_ITEM_ON, resolveUseContextStack peeks them without
     * clearing them; playInteract clears them after selection, so the snapshot steers exactly one
     * clip choice.
     */
    private static ItemStack pendingBoneMealUseOnMain = ItemStack.f_41583_;
    private static ItemStack pendingBoneMealUseOnOff = ItemStack.f_41583_;
    /**
     * One-shot hand request from requestSwordBlockingCompat. tick takes it and nulls it each tick,
     * and writes it back only when an equip animation refuses to abort, so the request is retried
     * on the next tick instead of being lost.
     */
    private static InteractionHand pendingSwordBlockingCompatHand = null;
    // 统计“真正进入 use_item 视觉播放”的触发次数。
    private static long visualUseItemEpoch = 0L;

    /**
     * Use key state from the previous tick. Early returns in tick usually set it before leaving,
     * so the next tick compares against the key as it was at the end of this one.
     */
    private boolean wasUseDown;
    /**
     * Whether the previous tick counted as using. The tick on which using turns false runs the
     * stop branch once; resetState and resetPoseStateOnly stop the pose only when this flag is
     * set.
     */
    private boolean wasUsing;
    /**
     * World time at which playInteract last started a clip; -1 until the first play.
     * shouldSkipBlendIn treats any value <= 0 as "no previous trigger".
     */
    private long lastTriggerTick = -1L;
    /**
     * Set when the active clip holds its last frame, either because the clip is flagged that way
     * or because it is sword_blocking_compat. It is never set for a horn. While it is set and the
     * key is held, tick keeps using true.
     */
    private boolean holdOnLastFrame;
    /**
     * Clip most recently started by playInteract. Every reset helper sets it back to null. Its
     * name is checked in several places to recognise the sword_blocking_compat pose.
     */
    private AnimationClip activeClip;
    /**
     * Taken from CustomAnimationResolver.shouldStopImmediately for the selected entry. When use
     * ends, it switches the stop from finishing the current cycle to an immediate stop with a 0.3
     * blend-out.
     */
    private boolean stopImmediate;
    /**
     * Taken from shouldSkipBlendOut for the selected entry. The release path sets a zero blend-out
     * before stopping; if stopImmediate is also set, its 0.3 blend-out is written afterwards and
     * replaces the zero.
     */
    private boolean skipBlendOut;
    // 格挡动画被中止后置位，在松开使用键之前不再重播 sword_blocking 动画。
    private boolean swordBlockingSuppressed;
    /**
     * Hand that was using while sword_blocking_compat played, refreshed at the end of tick. A
     * different using hand triggers the stop-and-replay block. shouldStopSwordBlockingCompat asks
     * the compat layer about this hand first.
     */
    private InteractionHand lastSwordBlockingHand;
    /**
     * Set once a horn clip has been started. While it is set and the key stays down, tick returns
     * early and only clears that hand's useItem type, so one press plays the horn once. Releasing
     * the key clears the latch and hornUseHand.
     */
    private boolean hornUseLatch;
    private InteractionHand hornUseHand;

    /**
     * Guard order matters: each earlier check takes priority over use-item animation and leaves
     * the instance fields consistent before returning. The main flow then settles on one hand and
     * one trigger, and either plays a clip or runs the stop branch that depends on wasUsing.
     */
    public void tick(Minecraft client) {
        if (client == null || client.f_91074_ == null || client.f_91072_ == null) {
            return;
        }
        // While use is suppressed after consuming, the throwable snapshots, queued triggers,
        // useItem types and instance flags are cleared without calling any POSE_HANDLER stop.
        // wasUseDown is re-sampled so that the key-edge state picks up from the current key.
        if (ConsumeStateMachine.isUseSuppressedAfterConsume()) {
            clearPendingThrowableSnapshot(null);
            UseActionTracker.clear();
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
            ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
            holdOnLastFrame = false;
            activeClip = null;
            stopImmediate = false;
            skipBlendOut = false;
            wasUsing = false;
            swordBlockingSuppressed = false;
            lastSwordBlockingHand = null;
            wasUseDown = client.f_91066_ != null && client.f_91066_.f_92095_.m_90857_();
            return;
        }
        // Same reset as above, applied while the consume animation blocks equipping, so that
        // either condition on its own clears use-item state.
        if (ConsumeStateMachine.isEquipBlockedByConsumeAnimation()) {
            clearPendingThrowableSnapshot(null);
            UseActionTracker.clear();
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
            ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
            holdOnLastFrame = false;
            activeClip = null;
            stopImmediate = false;
            skipBlendOut = false;
            wasUsing = false;
            swordBlockingSuppressed = false;
            lastSwordBlockingHand = null;
            wasUseDown = client.f_91066_ != null && client.f_91066_.f_92095_.m_90857_();
            return;
        }
        // When usingItem holds and the hand from m_7655_ is blacklisted, resetState stops any clip
        // this machine started and the tick ends.
        if (client.f_91074_.m_6117_()) {
            InteractionHand usedHand = client.f_91074_.m_7655_();
            if (PunchyAnimationManager.isHandBlacklisted(client, usedHand)) {
                resetState();
                return;
            }
        }
        ItemStack usingStack = client.f_91074_.m_21211_();
        // Stacks that ConsumeStateMachine treats as consumables are left to it. resetState also
        // lifts sword-blocking suppression here.
        if (ConsumeStateMachine.isConsumeStack(usingStack)) {
            resetState();
            return;
        }
        // Shield use drops that hand's tracked trigger and clears use state. relinquishToShield
        // issues no POSE_HANDLER stop call, so no stop is requested for the current pose clip.
        if (client.f_91074_.m_6117_() && usingStack.m_41720_() instanceof ShieldItem) {
            UseActionTracker.discardForHand(client.f_91074_.m_7655_());
            relinquishToShield(client);
            return;
        }
        // While a bow, crossbow or spear stack is in use with the key held, only the pose and
        // instance flags are reset. The ItemAnimationManager useItem types and the pose source
        // hand are kept as they are.
        if (isBowUseActive(client) || isCrossbowUseActive(client) || isSpearUseActive(client)) {
            resetPoseStateOnly();
            return;
        }
        // Ends sword_blocking_compat as soon as its conditions fail. If the key is still down at
        // that moment, swordBlockingSuppressed keeps blocking from replaying until the key is
        // released.
        if (this.shouldStopSwordBlockingCompat(client)) {
            this.stopSwordBlockingCompat(client);
            return;
        }

        boolean usingItem = client.f_91074_.m_6117_();
        boolean useDown = client.f_91066_ != null && client.f_91066_.f_92095_.m_90857_();
        boolean usePressed = useDown && !wasUseDown;
        // Releasing the key lifts both the blocking suppression and the horn latch, so the next
        // press can play either clip again.
        if (!useDown) {
            swordBlockingSuppressed = false;
            hornUseLatch = false;
            hornUseHand = null;
        }
        // Keeps use active while the key is held and sword_blocking_compat is the active clip,
        // even when there is no trigger and usingItem is false.
        boolean forceSwordBlockHold = useDown && activeClip != null
                && PunchyAnimationManager.isClipNamed(activeClip, "sword_blocking_compat");
        // The pending hand is taken every tick, even when the branch below is skipped (for example
        // while suppression is set). In that case the request is dropped rather than kept.
        InteractionHand swordBlockingCompatHand = consumePendingSwordBlockingCompatHand();

        // A pending blocking request is handled before any UseActionTracker trigger. A successful
        // play sets wasUsing, so a later release goes through the normal stop branch.
        if (!swordBlockingSuppressed && swordBlockingCompatHand != null
                && SwordBlockingMechanicsCompat.shouldUseBlockingAnimation(swordBlockingCompatHand)) {
            if (PunchyAnimationManager.isHandBlacklisted(client, swordBlockingCompatHand)) {
                resetState();
                wasUseDown = useDown;
                return;
            }
            // If an equip animation cannot be aborted for this hand, the request is put back and
            // the tick ends; it is tried again on the next tick.
            if (HandEquipStateMachine.isEquipInProgress() && !HandEquipStateMachine.abortEquipForAction(client, swordBlockingCompatHand)) {
                pendingSwordBlockingCompatHand = swordBlockingCompatHand;
                wasUseDown = useDown;
                return;
            }
            if (this.playPendingSwordBlockingCompat(client, swordBlockingCompatHand)) {
                wasUsing = true;
            }
            wasUseDown = useDown;
            return;
        }

        // Takes the newest trigger. A fallback trigger that shouldUseFallbackTrigger rejects is
        // replaced by whatever consumeTrigger returns, which may be another queued trigger or
        // null.
        UseActionTracker.Trigger trigger = UseActionTracker.consumeLatestTrigger();
        if (trigger != null && trigger.fallback() && !this.shouldUseFallbackTrigger(client, trigger)) {
            trigger = UseActionTracker.consumeTrigger();
        }
        // When usingItem is false, a trigger on a hand whose horn is on cooldown is dropped, so a
        // blocked horn use plays no clip.
        if (trigger != null && !usingItem && isHornOnCooldown(client, trigger.hand())) {
            trigger = null;
        }
        // The latched horn clip has already started. Each held tick only clears the horn hand's
        // useItem type and pins wasUseDown to true, so holding the key never restarts the clip.
        if (hornUseLatch && useDown) {
            ItemAnimationManager.clearPersistentType(hornUseHand, "useItem");
            wasUsing = false;
            wasUseDown = true;
            return;
        }
        // Prefers the hand from m_7655_ when usingItem and the key are both active; otherwise it
        // uses the trigger's hand. A hand without a horn stack gives null, and the normal use flow
        // runs.
        InteractionHand hornHand = resolveHornUseHand(client, usingItem && useDown, trigger);
        if (hornHand != null) {
            // Horn playback waits while an equip animation refuses to abort; the trigger is pushed
            // back so the next tick sees it again.
            if (HandEquipStateMachine.isEquipInProgress()
                    && !HandEquipStateMachine.abortEquipForAction(client, hornHand)) {
                if (trigger != null) {
                    UseActionTracker.pushBack(trigger);
                }
                wasUseDown = useDown;
                return;
            }
            hornUseLatch = true;
            hornUseHand = hornHand;
            ItemAnimationManager.clearPersistentType(hornHand, "useItem");
            if (trigger != null) {
                // 牛角是单次动画：丢弃另一只手上更早的触发，避免重复播放。
                UseActionTracker.discardOppositeOlderThan(hornHand, trigger.recordNano());
            }
            playInteract(client, hornHand,
                    trigger == null ? null : trigger.type(),
                    resolveBlockState(client, trigger == null ? null : trigger.blockHit()),
                    trigger != null && trigger.fallback());
            // wasUsing stays false because playInteract already asks the horn clip to stop after
            // its current cycle, so the release branch has nothing left to stop.
            wasUsing = false;
            wasUseDown = useDown;
            return;
        }
        InteractionHand triggerHand = trigger == null ? null : trigger.hand();
        UseActionTracker.TriggerType triggerType = trigger == null ? null : trigger.type();
        BlockHitResult triggerBlockHit = trigger == null ? null : trigger.blockHit();
        BlockState triggerBlockState = resolveBlockState(client, triggerBlockHit);
        // After a sword-block abort, holding the key plays nothing. clearUseItemState(false) keeps
        // the suppression flag, so this repeats each tick until the key is released.
        if (swordBlockingSuppressed && useDown) {
            clearUseItemState(false);
            return;
        }
        // A trigger on a blacklisted hand stops any running use clip and is dropped.
        if (triggerHand != null && PunchyAnimationManager.isHandBlacklisted(client, triggerHand)) {
            resetState();
            wasUseDown = useDown;
            return;
        }
        // A consumable in the trigger hand is left to ConsumeStateMachine, except for DROP_ITEM
        // and interaction-aware triggers (USE_ITEM_ON, INTERACT, INTERACT_AT), which still animate
        // here.
        if (triggerHand != null
                && ConsumeStateMachine.isConsumeStack(client.f_91074_.m_21120_(triggerHand))
                && triggerType != UseActionTracker.TriggerType.DROP_ITEM
                && !isInteractionAwareTrigger(triggerType)) {
            wasUsing = false;
            return;
        }

        // Use is active for a fresh trigger, a sustained use (usingItem and key down) or a forced
        // blocking hold. For example, with the key held, usingItem false and no trigger, using is
        // false unless the hold rule below applies.
        boolean using = triggerHand != null || (usingItem && useDown) || forceSwordBlockHold;
        // A clip holding its last frame keeps use active while the key stays down, even after
        // usingItem turns false.
        if (holdOnLastFrame && activeClip != null && useDown) {
            using = true;
        }

        // The trigger's hand wins; without a trigger, the hand from m_7655_ is used, or the main
        // hand when usingItem is false.
        InteractionHand activeHand = triggerHand != null ? triggerHand
                : (usingItem ? client.f_91074_.m_7655_() : InteractionHand.MAIN_HAND);
        // Only equips that shouldAbortEquipForHand says conflict with the action are aborted. If
        // the abort fails, the trigger is requeued and the tick ends without changing instance
        // state.
        if (using && HandEquipStateMachine.isEquipInProgress()
                && this.shouldAbortEquipForHand(client, activeHand)
                && !HandEquipStateMachine.abortEquipForAction(client, activeHand)) {
            if (trigger != null) {
                UseActionTracker.pushBack(trigger);
            }
            return;
        }
        if (using) {
            // Null when usingItem is false, which also disables the hand-swap check below.
            InteractionHand usedHandNow = usingItem ? client.f_91074_.m_7655_() : null;
            if (activeClip != null && PunchyAnimationManager.isClipNamed(activeClip, "sword_blocking_compat")
                    && usedHandNow != null
                    && lastSwordBlockingHand != null
                    && lastSwordBlockingHand != usedHandNow) {
                // 主副手换手时，停止旧手的格挡动画并回到 idle，
                // 之后由新手重新播 sword_blocking_compat。
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                PunchyAnimationManager.clearSourceHand();
                HandEquipStateMachine.requestRenderedSync();
                activeClip = null;
                holdOnLastFrame = false;
                stopImmediate = false;
            }
            // The active hand can differ from the hands checked earlier (for example the main-hand
            // default), so the blacklist is checked again before playing.
            if (PunchyAnimationManager.isHandBlacklisted(client, activeHand)) {
                resetState();
                wasUseDown = useDown;
                return;
            }
            if (forceSwordBlockHold) {
                // final-pose 格挡姿势从最后一帧开始后就是静态保持，
                // 不应该继续占用 useItem watcher 的原版使用卡槽。
                ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
                ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
            } else {
                // For a sustained use, the useItem type loops unless the clip holds its last
                // frame. A one-off trigger registers it with loop forced off. Example: usingItem
                // true, key down, holdOnLastFrame false gives an override of true.
                boolean sustainedUseFlow = usingItem && useDown;
                Boolean useItemLoopOverride = sustainedUseFlow ? !holdOnLastFrame : Boolean.FALSE;
                ItemAnimationManager.setPersistentType(activeHand, "useItem", useItemLoopOverride, true);
            }
            // Without a usable trigger, replay follows the held key: blocking over an attack clip
            // forces a play; otherwise a clip plays only when the pose handler is idle, or when
            // the main hand uses during an off-hand equip transition.
            if (triggerHand == null || shouldIgnoreTrigger(client, triggerHand, triggerType, triggerBlockState)) {
                if (shouldForceSwordBlockingPlay(client)) {
                    playInteract(client, activeHand, null, null, false);
                } else if (!PunchyAnimationManager.POSE_HANDLER.isPlaying()
                        || shouldPlayUseDuringOffhandEquip(client, activeHand, usingItem, usedHandNow)) {
                    playInteract(client, usingItem ? client.f_91074_.m_7655_() : InteractionHand.MAIN_HAND, null, null, false);
                }
            } else {
                // Same discard as the horn path, so that one press does not play on both hands in
                // turn.
                UseActionTracker.discardOppositeOlderThan(triggerHand, trigger.recordNano());
                playInteract(client, triggerHand, triggerType, triggerBlockState, trigger.fallback());
            }
        } else if (wasUsing) {
            // Use has just ended: clear both useItem types and stop looping, then choose how to
            // stop. A hold clip stops at once with blend-out when the key is up; a stopImmediate
            // clip stops with a 0.3 blend-out; any other clip finishes its current cycle.
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
            ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            if (skipBlendOut) {
                PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.0f);
            }
            if (holdOnLastFrame) {
                if (!useDown) {
                    PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                }
            } else if (stopImmediate) {
                PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.3f);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            } else {
                PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
            }
            clearUseItemState(false);
        } else {
            // Idle on this tick and on the previous one: both useItem types are cleared on each
            // such tick.
            ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
            ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
        }

        wasUseDown = useDown;
        wasUsing = using;
        // While blocking is active, this records the hand from m_7655_, or keeps the previous hand
        // when usingItem is false. Once blocking is not active it becomes null.
        lastSwordBlockingHand = using && activeClip != null
                && PunchyAnimationManager.isClipNamed(activeClip, "sword_blocking_compat")
                ? (usingItem ? client.f_91074_.m_7655_() : lastSwordBlockingHand)
                : null;
    }

    /**
     * Stops the pose clip only if this machine had use active, with the same choice between
     * immediate stop and finish-current as the release branch. It then clears all use state,
     * including sword-blocking suppression.
     */
    private void resetState() {
        if (wasUsing) {
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            if (stopImmediate) {
                PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.3f);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            } else {
                PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
            }
        }
        clearUseItemState(true);
    }

    /**
     * Same stop as resetState, but the ItemAnimationManager useItem types and the pose source hand
     * are left untouched; only the instance flags are reset.
     */
    private void resetPoseStateOnly() {
        if (wasUsing) {
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            if (stopImmediate) {
                PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.3f);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            } else {
                PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
            }
        }
        holdOnLastFrame = false;
        activeClip = null;
        stopImmediate = false;
        skipBlendOut = false;
        wasUsing = false;
        swordBlockingSuppressed = false;
        lastSwordBlockingHand = null;
    }

    /**
     * Clears useItem types and instance flags without any POSE_HANDLER call, and re-samples the
     * key so that the shield hold does not leave a stale key-edge state.
     */
    private void relinquishToShield(Minecraft client) {
        ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
        ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
        holdOnLastFrame = false;
        activeClip = null;
        stopImmediate = false;
        skipBlendOut = false;
        wasUsing = false;
        swordBlockingSuppressed = false;
        lastSwordBlockingHand = null;
        wasUseDown = client.f_91066_ != null && client.f_91066_.f_92095_.m_90857_();
    }

    /**
     * True only while sword_blocking_compat is the active clip and the options object is missing,
     * the key is up, or the compat layer no longer wants blocking. The hand checked is
     * lastSwordBlockingHand, then the hand from m_7655_, then the main hand.
     */
    private boolean shouldStopSwordBlockingCompat(Minecraft client) {
        if (client == null || client.f_91074_ == null || activeClip == null) {
            return false;
        }
        if (!PunchyAnimationManager.isClipNamed(activeClip, "sword_blocking_compat")) {
            return false;
        }
        if (client.f_91066_ == null) {
            return true;
        }
        if (!client.f_91066_.f_92095_.m_90857_()) {
            return true;
        }
        InteractionHand blockingHand = lastSwordBlockingHand != null
                ? lastSwordBlockingHand
                : (client.f_91074_.m_6117_() ? client.f_91074_.m_7655_() : InteractionHand.MAIN_HAND);
        return !SwordBlockingMechanicsCompat.shouldUseBlockingAnimation(blockingHand);
    }

    /**
     * Stops immediately with blend-out. If the key is still held, suppression keeps blocking from
     * replaying; tick clears the flag on key release.
     */
    private void stopSwordBlockingCompat(Minecraft client) {
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        clearUseItemState(false);
        if (client != null && client.f_91066_ != null && client.f_91066_.f_92095_.m_90857_()) {
            swordBlockingSuppressed = true;
        }
    }

    /**
     * Resolves the clip first, then clears the one-shot drop or bone-meal snapshot that selection
     * may have used. It commits the instance fields right away, while POSE_HANDLER work runs
     * inside the coordinator request.
     */
    private void playInteract(Minecraft client, InteractionHand hand, UseActionTracker.TriggerType triggerType, BlockState blockState, boolean fallbackOnly) {
        UseSelection selection = this.resolveUseSelection(client, hand, triggerType, blockState, fallbackOnly);
        if (triggerType == UseActionTracker.TriggerType.DROP_ITEM) {
            clearPendingDropSnapshot(hand);
        } else if (triggerType == UseActionTracker.TriggerType.USE_ITEM_ON) {
            clearPendingBoneMealUseOnSnapshot(hand);
        }
        AnimationClip clip = selection.clip;
        // Only interaction entries on USE_ITEM_ON with a positive interfaceDelay schedule
        // InterfaceDelayState; a null or zero delay schedules nothing.
        if (triggerType == UseActionTracker.TriggerType.USE_ITEM_ON
                && CustomAnimationResolver.isInteractionEntry(selection.entry)
                && selection.entry.interfaceDelay != null
                && selection.entry.interfaceDelay > 0f) {
            InterfaceDelayState.schedule(selection.entry.interfaceDelay.floatValue());
        }
        // A null clip, for example a charge item on a USE_ITEM or untyped trigger, starts nothing
        // and leaves the previous instance fields as they were.
        if (clip != null) {
            // Incremented for each non-null clip handed to the coordinator; the static counter is
            // shared by all instances.
            visualUseItemEpoch++;
            HumanoidArm arm = PunchyAnimationManager.getUseArm(client, hand);
            boolean hornOneShot = isGoatHornInHand(client, hand);
            boolean dualHanded = PunchyAnimationManager.isDualHandedActive(client, clip, 0.0f);
            // A horn never holds. For example, a horn clip flagged hold-on-last-frame still gets
            // hold false and is asked to stop after its current cycle.
            boolean hold = !hornOneShot && (clip.isHoldOnLastFrame() || PunchyAnimationManager.isClipNamed(clip, "sword_blocking_compat"));
            float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
            // Blend-in is skipped when the resolver says so for idle pose, when this trigger
            // follows the last one within FAST_TRIGGER_WINDOW_TICKS, when the clip is use_bow, or
            // when the entry asks for it.
            boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendInOnIdlePose() || this.shouldSkipBlendIn(client) || PunchyAnimationManager.isClipNamed(clip, "use_bow");
            if (CustomAnimationResolver.shouldSkipBlendIn(selection.entry)) {
                skipBlendIn = true;
            }
            // Instance fields are set before the request is handed to the coordinator, so tick
            // sees the new activeClip and hold mode as soon as playInteract returns.
            this.lastTriggerTick = currentTick(client);
            this.holdOnLastFrame = hold;
            this.activeClip = clip;
            this.stopImmediate = CustomAnimationResolver.shouldStopImmediately(selection.entry);
            this.skipBlendOut = CustomAnimationResolver.shouldSkipBlendOut(selection.entry);
            boolean blendFromCurrentOrigin = CustomAnimationResolver.shouldBlendFromCurrentOrigin(selection.entry, clip);
            boolean blendFromAttackToBlocking = this.shouldBlendFromAttackToBlocking(clip);
            // Effectively final copy for the lambda, since skipBlendIn is reassigned above.
            boolean requestedSkipBlendIn = skipBlendIn;
            PunchyTuningConfig.CustomAnimationEntry entry = selection.entry;
            AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.SUSTAINED_USE, () -> {
                CustomAnimationResolver.applyLoopSpeed(entry);
                PunchyAnimationManager.setSourceHand(client, hand);
                // A dual-handed main-hand clip cancels an off-hand equip transition in progress so
                // that it can take over that arm.
                if (dualHanded && hand == InteractionHand.MAIN_HAND && HandEquipStateMachine.isOffhandEquipTransitionActive()) {
                    HandEquipStateMachine.cancelOffhandTransitionForPoseOverride(client.f_91074_);
                }
                // Keeps the other arm out of the new clip when a main-hand action runs during an
                // off-hand equip, or when a dual-handed clip starts while another arm is already
                // animating. Example: RIGHT is active and the new clip is for LEFT, so opposite is
                // RIGHT and RIGHT is skipped.
                boolean preserveOppositeUseFlow = hand == InteractionHand.MAIN_HAND && HandEquipStateMachine.isOffhandEquipTransitionActive() && arm != null;
                if (!preserveOppositeUseFlow) {
                    preserveOppositeUseFlow = dualHanded && arm != null
                            && PunchyAnimationManager.POSE_HANDLER.isPlaying()
                            && PunchyAnimationManager.POSE_HANDLER.getActiveArm() != null
                            && PunchyAnimationManager.POSE_HANDLER.getActiveArm() != arm;
                }
                HumanoidArm opposite = arm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
                PunchyAnimationManager.POSE_HANDLER.setForcedSkipArmForNextPlay(preserveOppositeUseFlow ? opposite : null);
                // A dual-handed clip without preservation plays on both arms (active arm null).
                // Otherwise the clip is pinned to the use arm, after the opposite arm has been
                // primed during an equip.
                if (dualHanded && !preserveOppositeUseFlow) {
                    PunchyAnimationManager.POSE_HANDLER.setActiveArm(null);
                } else {
                    primeOppositeArmOverlapDuringEquip(client, hand, arm);
                    PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
                }
                PunchyAnimationManager.POSE_HANDLER.setLooping(!hold);
                // Three play routes: the config-driven blend from the current origin, a dynamic
                // blend from an attack into blocking (optionally with zero blend-in), or a plain
                // play.
                if (blendFromCurrentOrigin) {
                    CustomAnimationResolver.playConfiguredClip(clip, entry, speedMultiplier, requestedSkipBlendIn, hold);
                } else if (blendFromAttackToBlocking) {
                    if (requestedSkipBlendIn) {
                        PunchyAnimationManager.POSE_HANDLER.setBlendInDurationNext(0.0f);
                    }
                    PunchyAnimationManager.POSE_HANDLER.playWithBlendFromCurrentDynamic(clip, speedMultiplier, hold);
                } else {
                    PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, requestedSkipBlendIn, hold);
                }
                if (hornOneShot) {
                    PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
                }
            });
        }
    }

    /**
     * Returns false with no side effects when no sword_blocking_compat clip resolves for the hand.
     * Otherwise it clears queued triggers and useItem types, plays, and reports whether the
     * blocking clip actually became the active clip.
     */
    private boolean playPendingSwordBlockingCompat(Minecraft client, InteractionHand hand) {
        if (PunchyAnimationManager.resolveNamedClip("sword_blocking_compat", client, hand) == null) {
            return false;
        }
        UseActionTracker.clear();
        ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
        ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
        playInteract(client, hand, null, null, false);
        return activeClip != null && PunchyAnimationManager.isClipNamed(activeClip, "sword_blocking_compat");
    }

    /**
     * Callers can compare two readings to see whether a new use clip was requested in between.
     */
    public static long getVisualUseItemEpoch() {
        return visualUseItemEpoch;
    }

    /**
     * Example: lastTriggerTick 100 and now 104 gives 4 <= 4, so true. A lastTriggerTick of -1 or
     * 0, including the 0 that currentTick returns without a level, never skips.
     */
    private boolean shouldSkipBlendIn(Minecraft client) {
        long now = currentTick(client);
        return lastTriggerTick > 0 && (now - lastTriggerTick) <= FAST_TRIGGER_WINDOW_TICKS;
    }

    private long currentTick(Minecraft client) {
        return client.f_91073_ == null ? 0L : client.f_91073_.m_46467_();
    }

    /**
     * An equip yields when the input is null. It never yields to an opposite-hand shield equip, or
     * when no arm is active. Otherwise it yields when the action arm is unknown or equals the
     * active arm. Example: active RIGHT with action LEFT gives false, so use plays alongside the
     * equip.
     */
    private boolean shouldAbortEquipForHand(Minecraft client, InteractionHand hand) {
        if (client == null || hand == null) {
            return true;
        }
        if (HandEquipStateMachine.isOppositeShieldEquipInProgress(hand)) {
            return false;
        }
        HumanoidArm equipArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        if (equipArm == null) {
            return false;
        }
        HumanoidArm actionArm = PunchyAnimationManager.getUseArm(client, hand);
        return actionArm == null || actionArm == equipArm;
    }

    /**
     * Lets a main-hand use start its clip over a playing pose during an off-hand equip transition,
     * unless usingItem is reported for the off hand.
     */
    private boolean shouldPlayUseDuringOffhandEquip(Minecraft client, InteractionHand activeHand, boolean usingItem, InteractionHand usedHandNow) {
        if (client == null || activeHand != InteractionHand.MAIN_HAND) {
            return false;
        }
        if (!HandEquipStateMachine.isOffhandEquipTransitionActive()) {
            return false;
        }
        return !usingItem || usedHandNow == InteractionHand.MAIN_HAND;
    }

    /**
     * Runs only during an equip. For a main-hand action it prepares the off hand; if no arm is
     * active it marks the opposite arm active, and the caller then sets the action arm.
     */
    private void primeOppositeArmOverlapDuringEquip(Minecraft client, InteractionHand hand, HumanoidArm actionArm) {
        if (client == null || hand == null || actionArm == null) {
            return;
        }
        if (!HandEquipStateMachine.isEquipInProgress()) {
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

    private AnimationClip resolveUseClip(Minecraft client, InteractionHand hand, UseActionTracker.TriggerType triggerType, BlockState blockState) {
        if (client == null || client.f_91074_ == null) {
            return PunchyAnimationManager.INTERACT_CLIP;
        }
        ItemStack stack = this.resolveUseContextStack(client.f_91074_.m_21120_(hand), hand, triggerType);
        if (isChargeItem(stack) && shouldBlockChargeForTrigger(triggerType)) {
            return null;
        }
        if (shouldResolveThrowableUse(triggerType)) {
            AnimationClip throwable = this.resolveThrowableUseClip(client, hand, stack, triggerType);
            if (throwable != null) {
                return throwable;
            }
        }
        if (isInteractionAwareTrigger(triggerType)) {
            PunchyTuningConfig.CustomAnimationEntry interactionEntry = CustomAnimationResolver.findInteractionEntry(stack, blockState);
            String interactionName = CustomAnimationResolver.resolveInteractionName(interactionEntry);
            if (interactionName != null && !interactionName.isBlank()) {
                AnimationClip override = PunchyAnimationManager.resolveNamedClip(interactionName, client, hand);
                if (override != null) {
                    return override;
                }
            }
        }
        if (isBoneMealStack(stack) && triggerType == UseActionTracker.TriggerType.USE_ITEM_ON) {
            return PunchyAnimationManager.resolveTypeFallbackClip("useItem", client, hand,
                PunchyTuningConfig.getMixPreferredOptionForStack(stack));
        }
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "useItem");
        if (entry != null) {
            CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(stack, "useItem", entry, client, hand);
            if (lookup.clip() != null) {
                return lookup.clip();
            }
        }
        AnimationClip fishingRodClip = resolveFishingRodUseClip(client, hand, stack);
        if (fishingRodClip != null) {
            return fishingRodClip;
        }
        VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(stack);
        if (kind == VanillaFirstPersonItemLayer.ToolKind.HOE || kind == VanillaFirstPersonItemLayer.ToolKind.AXE) {
            return PunchyAnimationManager.resolveHandedClip("mining_use_foward", client, hand, preferredOption);
        }
        if (kind == VanillaFirstPersonItemLayer.ToolKind.SHOVEL) {
            return PunchyAnimationManager.resolveHandedClip("mining_use_digging", client, hand, preferredOption);
        }
        return PunchyAnimationManager.resolveHandedClip("interact", client, hand, preferredOption);
    }

    /**
     * Typed triggers are never ignored. An untyped trigger is ignored while a hold clip plays if
     * selection would return that same clip again, so a held pose is not restarted.
     */
    private boolean shouldIgnoreTrigger(Minecraft client, InteractionHand hand, UseActionTracker.TriggerType triggerType, BlockState blockState) {
        if (triggerType != null) {
            return false;
        }
        if (holdOnLastFrame && PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            AnimationClip clip = this.resolveUseSelection(client, hand, triggerType, blockState).clip;
            return clip != null && clip == activeClip;
        }
        return false;
    }

    /**
     * Accepts a fallback only for USE_ITEM_ON with a block hit, on a non-blacklisted hand whose
     * stack is neither a consumable nor a charge item. A stack that fails m_41619_ is accepted at
     * once; the remaining checks run only for an m_41619_ stack.
     */
    private boolean shouldUseFallbackTrigger(Minecraft client, UseActionTracker.Trigger trigger) {
        if (client == null || client.f_91074_ == null || trigger == null) {
            return false;
        }
        if (!trigger.fallback() || trigger.type() != UseActionTracker.TriggerType.USE_ITEM_ON || trigger.blockHit() == null) {
            return false;
        }
        InteractionHand hand = trigger.hand();
        if (hand == null || PunchyAnimationManager.isHandBlacklisted(client, hand)) {
            return false;
        }
        ItemStack stack = client.f_91074_.m_21120_(hand);
        if (stack == null || ConsumeStateMachine.isConsumeStack(stack) || isChargeItem(stack)) {
            return false;
        }
        if (!stack.m_41619_()) {
            return true;
        }

        BlockState blockState = resolveBlockState(client, trigger.blockHit());
        // For an m_41619_ stack, isFallbackAttackCandidate passes only the main hand; an off hand
        // goes on to the entry and tool-kind checks.
        if (isFallbackAttackCandidate(client, hand, stack)) {
            return true;
        }
        PunchyTuningConfig.CustomAnimationEntry interactionEntry = CustomAnimationResolver.findInteractionEntry(stack, blockState);
        if (interactionEntry != null || CustomAnimationResolver.findEntry(stack, "useItem") != null) {
            return true;
        }

        VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
        return kind == VanillaFirstPersonItemLayer.ToolKind.HOE
                || kind == VanillaFirstPersonItemLayer.ToolKind.AXE
                || kind == VanillaFirstPersonItemLayer.ToolKind.SHOVEL;
    }

    private UseSelection resolveUseSelection(Minecraft client, InteractionHand hand, UseActionTracker.TriggerType triggerType, BlockState blockState) {
        return this.resolveUseSelection(client, hand, triggerType, blockState, false);
    }

    /**
     * Picks the clip and config entry by priority: charge block, throwable, sword-blocking compat,
     * fallback attack, interaction override, bone meal, configured useItem entry, fishing rod,
     * tool kind, then handed interact. The entry feeds the blend and stop flags in playInteract;
     * several branches return a null entry.
     */
    private UseSelection resolveUseSelection(Minecraft client, InteractionHand hand, UseActionTracker.TriggerType triggerType, BlockState blockState, boolean fallbackOnly) {
        if (client == null || client.f_91074_ == null) {
            return new UseSelection(PunchyAnimationManager.INTERACT_CLIP, null);
        }
        ItemStack stack = this.resolveUseContextStack(client.f_91074_.m_21120_(hand), hand, triggerType);
        // Bow, crossbow and TridentItem stacks get no clip for a USE_ITEM or untyped trigger;
        // other trigger types continue down the chain.
        if (isChargeItem(stack) && shouldBlockChargeForTrigger(triggerType)) {
            return new UseSelection(null, null);
        }
        if (shouldResolveThrowableUse(triggerType)) {
            AnimationClip throwable = this.resolveThrowableUseClip(client, hand, stack, triggerType);
            if (throwable != null) {
                ItemStack resolvedStack = resolveThrowableContextStack(stack, hand, triggerType);
                PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(resolvedStack, "useItem");
                return new UseSelection(throwable, entry);
            }
        }
        // Blocking outranks every rule below, including interaction overrides, but not throwables,
        // which are resolved first.
        if (!swordBlockingSuppressed && SwordBlockingMechanicsCompat.shouldUseBlockingAnimation(hand)) {
            AnimationClip compatClip = PunchyAnimationManager.resolveNamedClip("sword_blocking_compat", client, hand);
            if (compatClip != null) {
                return new UseSelection(compatClip, null);
            }
        }
        // Only fallback USE_ITEM_ON triggers reach this; a weapon stack, or an m_41619_ main-hand
        // stack, plays an attack-style clip instead of interact.
        if (fallbackOnly && triggerType == UseActionTracker.TriggerType.USE_ITEM_ON
                && isFallbackAttackCandidate(client, hand, stack)) {
            return new UseSelection(resolveFallbackAttackClip(client, hand, stack), null);
        }
        // An interaction entry matched on stack and block state wins only when its named clip
        // resolves; a blank name or a missing clip falls through.
        if (isInteractionAwareTrigger(triggerType)) {
            PunchyTuningConfig.CustomAnimationEntry interactionEntry = CustomAnimationResolver.findInteractionEntry(stack, blockState);
            String interactionName = CustomAnimationResolver.resolveInteractionName(interactionEntry);
            if (interactionName != null && !interactionName.isBlank()) {
                AnimationClip override = PunchyAnimationManager.resolveNamedClip(interactionName, client, hand);
                if (override != null) {
                    return new UseSelection(override, interactionEntry);
                }
            }
        }
        // The bone-meal branch uses the useItem type fallback clip with the stack's mix option and
        // passes no entry.
        if (isBoneMealStack(stack) && triggerType == UseActionTracker.TriggerType.USE_ITEM_ON) {
            return new UseSelection(
                PunchyAnimationManager.resolveTypeFallbackClip("useItem", client, hand, PunchyTuningConfig.getMixPreferredOptionForStack(stack)),
                null);
        }
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "useItem");
        if (entry != null) {
            CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(stack, "useItem", entry, client, hand);
            if (lookup.clip() != null) {
                return new UseSelection(lookup.clip(), entry);
            }
        }
        // The fishing rod clip is paired with the stack's "fishingrod" entry, so that entry's
        // blend and stop flags apply.
        AnimationClip fishingRodClip = resolveFishingRodUseClip(client, hand, stack);
        if (fishingRodClip != null) {
            return new UseSelection(fishingRodClip, CustomAnimationResolver.findEntry(stack, "fishingrod"));
        }
        // Tool kind defaults to INGREDIENT when unresolved. Hoe and axe share mining_use_foward,
        // shovel uses mining_use_digging, and everything else uses interact.
        VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(stack);
        if (kind == VanillaFirstPersonItemLayer.ToolKind.HOE || kind == VanillaFirstPersonItemLayer.ToolKind.AXE) {
            return new UseSelection(PunchyAnimationManager.resolveHandedClip("mining_use_foward", client, hand, preferredOption), null);
        }
        if (kind == VanillaFirstPersonItemLayer.ToolKind.SHOVEL) {
            return new UseSelection(PunchyAnimationManager.resolveHandedClip("mining_use_digging", client, hand, preferredOption), null);
        }
        return new UseSelection(PunchyAnimationManager.resolveHandedClip("interact", client, hand, preferredOption), null);
    }

    /**
     * An m_41619_ stack counts only in the main hand. Other stacks qualify by a sword, mace, spear
     * or trident tool kind, or by BetterCombatCompat.isWeaponStack.
     */
    private boolean isFallbackAttackCandidate(Minecraft client, InteractionHand hand, ItemStack stack) {
        if (client == null || hand == null) {
            return false;
        }
        if (stack == null || stack.m_41619_()) {
            return hand == InteractionHand.MAIN_HAND;
        }
        VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(
                stack,
                VanillaFirstPersonItemLayer.ToolKind.INGREDIENT
        );
        return kind == VanillaFirstPersonItemLayer.ToolKind.SWORD
                || kind == VanillaFirstPersonItemLayer.ToolKind.MACE
                || kind == VanillaFirstPersonItemLayer.ToolKind.SPEAR
                || kind == VanillaFirstPersonItemLayer.ToolKind.TRIDENT
                || BetterCombatCompat.isWeaponStack(stack);
    }

    /**
     * Falls through a chain: punch (or PUNCH_CLIP) for an m_41619_ stack, then attack_trident for
     * TridentItem, then attack_spear for the spear kind, then attack. A named clip that does not
     * resolve moves on to the next step.
     */
    private AnimationClip resolveFallbackAttackClip(Minecraft client, InteractionHand hand, ItemStack stack) {
        if (client == null) {
            return PunchyAnimationManager.ATTACK_CLIP;
        }
        if (stack == null || stack.m_41619_()) {
            AnimationClip punch = PunchyAnimationManager.resolveHandedClip("punch", client, hand);
            return punch != null ? punch : PunchyAnimationManager.PUNCH_CLIP;
        }
        if (stack.m_41720_() instanceof TridentItem) {
            AnimationClip trident = PunchyAnimationManager.resolveHandedClip("attack_trident", client, hand);
            if (trident != null) {
                return trident;
            }
        }
        VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(
                stack,
                VanillaFirstPersonItemLayer.ToolKind.INGREDIENT
        );
        if (kind == VanillaFirstPersonItemLayer.ToolKind.SPEAR) {
            AnimationClip spear = PunchyAnimationManager.resolveHandedClip("attack_spear", client, hand);
            if (spear != null) {
                return spear;
            }
        }
        return PunchyAnimationManager.resolveHandedClip("attack", client, hand);
    }

    /**
     * The configured entry wins: throw_animation if it is non-blank, otherwise the entry's single
     * name. If that name resolves to no clip, or there is no entry, the handed throw_item clip
     * with the stack's mix option is used.
     */
    private AnimationClip resolveThrowableUseClip(Minecraft client, InteractionHand hand, ItemStack liveStack, UseActionTracker.TriggerType triggerType) {
        ItemStack stack = resolveThrowableContextStack(liveStack, hand, triggerType);
        if (client == null || hand == null || !isThrowableUseStack(stack)) {
            return null;
        }
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "useItem");
        if (entry != null) {
            String explicitName = null;
            if (entry.throw_animation != null && !entry.throw_animation.isBlank()) {
                explicitName = entry.throw_animation.trim();
            } else {
                explicitName = CustomAnimationResolver.resolveSingleName(entry);
            }
            AnimationClip explicit = PunchyAnimationManager.resolveNamedClip(explicitName, client, hand);
            if (explicit != null) {
                return explicit;
            }
        }
        return PunchyAnimationManager.resolveHandedClip(
                "throw_item",
                client,
                hand,
                PunchyTuningConfig.getMixPreferredOptionForStack(stack)
        );
    }

    private boolean isThrowableUseStack(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        return stack.m_150930_(Items.f_42736_)
                || stack.m_150930_(Items.f_42739_)
                || stack.m_150930_(Items.f_42612_)
                || stack.m_150930_(Items.f_42452_)
                || stack.m_150930_(Items.f_42521_)
                || stack.m_150930_(Items.f_42584_)
                || stack.m_150930_(Items.f_42545_);
    }

    /**
     * The live stack wins if it fails m_41619_. Only a USE_ITEM trigger with a hand reaches the
     * snapshot, which is cleared on read, so a second call for the same hand gets
     * ItemStack.f_41583_.
     */
    private ItemStack resolveThrowableContextStack(ItemStack liveStack, InteractionHand hand, UseActionTracker.TriggerType triggerType) {
        if (liveStack != null && !liveStack.m_41619_()) {
            return liveStack;
        }
        if (triggerType != UseActionTracker.TriggerType.USE_ITEM || hand == null) {
            return liveStack == null ? ItemStack.f_41583_ : liveStack;
        }
        ItemStack pending = consumePendingThrowableSnapshot(hand);
        return isThrowableUseStack(pending) ? pending : ItemStack.f_41583_;
    }

    /**
     * A null hand or a non-throwable stack clears the snapshot instead of storing it; a null hand
     * clears both slots.
     */
    public static void capturePendingThrowableSnapshot(InteractionHand hand, ItemStack stack) {
        if (hand == null || !isThrowableStatic(stack)) {
            clearPendingThrowableSnapshot(hand);
            return;
        }
        ItemStack copy = stack.m_41777_();
        if (hand == InteractionHand.OFF_HAND) {
            pendingThrowableOff = copy;
        } else {
            pendingThrowableMain = copy;
        }
    }

    /**
     * A null or m_41619_ stack clears the slot, and a null hand clears both slots.
     */
    public static void capturePendingDropSnapshot(InteractionHand hand, ItemStack stack) {
        if (hand == null || stack == null || stack.m_41619_()) {
            clearPendingDropSnapshot(hand);
            return;
        }
        ItemStack copy = stack.m_41777_();
        if (hand == InteractionHand.OFF_HAND) {
            pendingDropOff = copy;
        } else {
            pendingDropMain = copy;
        }
    }

    /**
     * Stores only stacks that isBoneMealStatic accepts; anything else clears the hand's slot, or
     * both slots for a null hand.
     */
    public static void capturePendingBoneMealUseOnSnapshot(InteractionHand hand, ItemStack stack) {
        if (hand == null || !isBoneMealStatic(stack)) {
            clearPendingBoneMealUseOnSnapshot(hand);
            return;
        }
        ItemStack copy = stack.m_41777_();
        if (hand == InteractionHand.OFF_HAND) {
            pendingBoneMealUseOnOff = copy;
        } else {
            pendingBoneMealUseOnMain = copy;
        }
    }

    /**
     * Peek only; the snapshot stays in place until playInteract clears it.
     */
    public static boolean hasPendingBoneMealUseOnSnapshot(InteractionHand hand) {
        return isBoneMealStatic(peekPendingBoneMealUseOnSnapshot(hand));
    }

    /**
     * A null hand means the main hand; a later request before the next tick overwrites an earlier
     * one.
     */
    public static void requestSwordBlockingCompat(InteractionHand hand) {
        pendingSwordBlockingCompatHand = hand == null ? InteractionHand.MAIN_HAND : hand;
    }

    private static InteractionHand consumePendingSwordBlockingCompatHand() {
        InteractionHand hand = pendingSwordBlockingCompatHand;
        pendingSwordBlockingCompatHand = null;
        return hand;
    }

    public static void clearPendingThrowableSnapshot(InteractionHand hand) {
        if (hand == null || hand == InteractionHand.MAIN_HAND) {
            pendingThrowableMain = ItemStack.f_41583_;
        }
        if (hand == null || hand == InteractionHand.OFF_HAND) {
            pendingThrowableOff = ItemStack.f_41583_;
        }
    }

    /**
     * The off hand reads its own slot, and any other value, null included, reads the main slot.
     * The slot is reset on read.
     */
    private static ItemStack consumePendingThrowableSnapshot(InteractionHand hand) {
        if (hand == InteractionHand.OFF_HAND) {
            ItemStack snapshot = pendingThrowableOff;
            pendingThrowableOff = ItemStack.f_41583_;
            return snapshot == null ? ItemStack.f_41583_ : snapshot;
        }
        ItemStack snapshot = pendingThrowableMain;
        pendingThrowableMain = ItemStack.f_41583_;
        return snapshot == null ? ItemStack.f_41583_ : snapshot;
    }

    private static void clearPendingDropSnapshot(InteractionHand hand) {
        if (hand == null || hand == InteractionHand.MAIN_HAND) {
            pendingDropMain = ItemStack.f_41583_;
        }
        if (hand == null || hand == InteractionHand.OFF_HAND) {
            pendingDropOff = ItemStack.f_41583_;
        }
    }

    private static ItemStack peekPendingDropSnapshot(InteractionHand hand) {
        if (hand == InteractionHand.OFF_HAND) {
            return pendingDropOff == null ? ItemStack.f_41583_ : pendingDropOff;
        }
        return pendingDropMain == null ? ItemStack.f_41583_ : pendingDropMain;
    }

    /**
     * Two layers: DROP_ITEM may swap in the drop snapshot, then USE_ITEM_ON replaces a
     * non-bone-meal stack with a pending bone-meal snapshot. Example: the hand now holds another
     * item, a USE_ITEM_ON trigger arrives and a bone-meal snapshot exists, so the snapshot is
     * used.
     */
    private ItemStack resolveUseContextStack(ItemStack liveStack, InteractionHand hand, UseActionTracker.TriggerType triggerType) {
        ItemStack stack = resolveDropContextStack(liveStack, hand, triggerType);
        if (triggerType != UseActionTracker.TriggerType.USE_ITEM_ON || hand == null || isBoneMealStack(stack)) {
            return stack;
        }
        ItemStack pending = peekPendingBoneMealUseOnSnapshot(hand);
        return isBoneMealStack(pending) ? pending : stack;
    }

    /**
     * The drop snapshot is used only for DROP_ITEM with a hand and only if it fails m_41619_;
     * otherwise the live stack is returned, with null mapped to ItemStack.f_41583_.
     */
    private ItemStack resolveDropContextStack(ItemStack liveStack, InteractionHand hand, UseActionTracker.TriggerType triggerType) {
        if (triggerType != UseActionTracker.TriggerType.DROP_ITEM || hand == null) {
            return liveStack == null ? ItemStack.f_41583_ : liveStack;
        }
        ItemStack pending = peekPendingDropSnapshot(hand);
        return pending == null || pending.m_41619_() ? (liveStack == null ? ItemStack.f_41583_ : liveStack) : pending;
    }

    private static void clearPendingBoneMealUseOnSnapshot(InteractionHand hand) {
        if (hand == null || hand == InteractionHand.MAIN_HAND) {
            pendingBoneMealUseOnMain = ItemStack.f_41583_;
        }
        if (hand == null || hand == InteractionHand.OFF_HAND) {
            pendingBoneMealUseOnOff = ItemStack.f_41583_;
        }
    }

    private static ItemStack peekPendingBoneMealUseOnSnapshot(InteractionHand hand) {
        if (hand == InteractionHand.OFF_HAND) {
            return pendingBoneMealUseOnOff == null ? ItemStack.f_41583_ : pendingBoneMealUseOnOff;
        }
        return pendingBoneMealUseOnMain == null ? ItemStack.f_41583_ : pendingBoneMealUseOnMain;
    }

    /**
     * Null, USE_ITEM and any other type outside the interaction-aware set and DROP_ITEM qualify
     * for throwable resolution.
     */
    private boolean shouldResolveThrowableUse(UseActionTracker.TriggerType triggerType) {
        return !isInteractionAwareTrigger(triggerType) && triggerType != UseActionTracker.TriggerType.DROP_ITEM;
    }

    private boolean isBoneMealStack(ItemStack stack) {
        return isBoneMealStatic(stack);
    }

    private static boolean isBoneMealStatic(ItemStack stack) {
        return stack != null && stack.m_150930_(Items.f_42499_);
    }

    private static boolean isThrowableStatic(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        return stack.m_150930_(Items.f_42736_)
                || stack.m_150930_(Items.f_42739_)
                || stack.m_150930_(Items.f_42612_)
                || stack.m_150930_(Items.f_42452_)
                || stack.m_150930_(Items.f_42521_)
                || stack.m_150930_(Items.f_42584_)
                || stack.m_150930_(Items.f_42545_);
    }

    /**
     * True when the compat layer wants blocking for the hand from m_7655_ and the current clip is
     * an attack clip. This lets blocking cut in while an attack keeps the pose handler busy.
     */
    private boolean shouldForceSwordBlockingPlay(Minecraft client) {
        if (client == null || client.f_91074_ == null) {
            return false;
        }
        if (!SwordBlockingMechanicsCompat.shouldUseBlockingAnimation(client.f_91074_.m_7655_())) {
            return false;
        }
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (current == null) {
            return false;
        }
        return this.isAttackClip(current);
    }

    /**
     * Only sword_blocking_compat following a playing attack clip takes the dynamic blend from the
     * current pose.
     */
    private boolean shouldBlendFromAttackToBlocking(AnimationClip nextClip) {
        if (nextClip == null) {
            return false;
        }
        if (!PunchyAnimationManager.isClipNamed(nextClip, "sword_blocking_compat")) {
            return false;
        }
        if (!PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        }
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (current == null) {
            return false;
        }
        return this.isAttackClip(current);
    }

    /**
     * The current clip is read before the fields are cleared. The source hand is kept while a
     * dual-handed clip is still playing, and suppression is cleared only on request.
     */
    private void clearUseItemState(boolean clearSuppression) {
        ItemAnimationManager.clearPersistentType(InteractionHand.MAIN_HAND, "useItem");
        ItemAnimationManager.clearPersistentType(InteractionHand.OFF_HAND, "useItem");
        AnimationClip currentClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        boolean keepDualHandedSource = PunchyAnimationManager.POSE_HANDLER.isPlaying()
                && currentClip != null
                && PunchyAnimationManager.hasAnyDualHandedEffect(currentClip);
        holdOnLastFrame = false;
        activeClip = null;
        stopImmediate = false;
        skipBlendOut = false;
        wasUsing = false;
        if (clearSuppression) {
            swordBlockingSuppressed = false;
        }
        if (!keepDualHandedSource) {
            PunchyAnimationManager.clearSourceHand();
        }
    }

    /**
     * A null stack is not a charge item; bows, crossbows and TridentItem stacks are.
     */
    private boolean isChargeItem(ItemStack stack) {
        if (stack == null) {
            return false;
        }
        return stack.m_41720_() instanceof BowItem
                || stack.m_41720_() instanceof CrossbowItem
                || stack.m_41720_() instanceof TridentItem;
    }

    /**
     * True only for a horn stack whose item the m_36335_ tracker reports via m_41519_.
     */
    private boolean isHornOnCooldown(Minecraft client, InteractionHand hand) {
        if (client == null || client.f_91074_ == null || hand == null) {
            return false;
        }
        ItemStack stack = client.f_91074_.m_21120_(hand);
        return isGoatHornStack(stack) && client.f_91074_.m_36335_().m_41519_(stack.m_41720_());
    }

    private boolean isGoatHornInHand(Minecraft client, InteractionHand hand) {
        return client != null && client.f_91074_ != null
                && hand != null && isGoatHornStack(client.f_91074_.m_21120_(hand));
    }

    /**
     * The using hand is checked before the trigger's hand, so an ongoing horn use takes precedence
     * over a queued trigger on the other hand.
     */
    private InteractionHand resolveHornUseHand(Minecraft client, boolean usingItem, UseActionTracker.Trigger trigger) {
        if (client == null || client.f_91074_ == null) {
            return null;
        }
        if (usingItem) {
            InteractionHand usedHand = client.f_91074_.m_7655_();
            if (isGoatHornInHand(client, usedHand)) {
                return usedHand;
            }
        }
        if (trigger != null && isGoatHornInHand(client, trigger.hand())) {
            return trigger.hand();
        }
        return null;
    }

    private static boolean isGoatHornStack(ItemStack stack) {
        return stack != null && stack.m_150930_(Items.f_220219_);
    }

    /**
     * Static check for outside callers: true when m_6117_ holds for the player, m_7655_ equals the
     * given hand and the m_21211_ stack is a horn.
     */
    public static boolean shouldMaskVanillaHornUse(Player player, InteractionHand hand) {
        return player != null && hand != null
                && player.m_6117_() && player.m_7655_() == hand
                && isGoatHornStack(player.m_21211_());
    }

    /**
     * Charge items are blocked for untyped and USE_ITEM triggers only.
     */
    private boolean shouldBlockChargeForTrigger(UseActionTracker.TriggerType triggerType) {
        return triggerType == null || triggerType == UseActionTracker.TriggerType.USE_ITEM;
    }

    private boolean isInteractionAwareTrigger(UseActionTracker.TriggerType triggerType) {
        return triggerType == UseActionTracker.TriggerType.USE_ITEM_ON
                || triggerType == UseActionTracker.TriggerType.INTERACT
                || triggerType == UseActionTracker.TriggerType.INTERACT_AT;
    }

    /**
     * Null when there is no level or no hit; otherwise the state at the hit's block position.
     */
    private BlockState resolveBlockState(Minecraft client, BlockHitResult hit) {
        if (client == null || client.f_91073_ == null || hit == null) {
            return null;
        }
        return client.f_91073_.m_8055_(hit.m_82425_());
    }

    /**
     * Besides the exact attack name, any clip whose lower-cased name contains "attack" counts,
     * such as attack_spear or attack_trident.
     */
    private boolean isAttackClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        if (PunchyAnimationManager.isClipNamed(clip, "attack")) {
            return true;
        }
        String name = clip.getName();
        return name != null && name.toLowerCase(Locale.ROOT).contains("attack");
    }

    /**
     * Uses pull_animation while a cast is active and throw_animation otherwise; either falls back
     * to the entry's single name. Without a fishingrod entry or a usable name the result is null,
     * and tool-kind selection continues.
     */
    private AnimationClip resolveFishingRodUseClip(Minecraft client, InteractionHand hand, ItemStack stack) {
        if (client == null || client.f_91074_ == null) {
            return null;
        }
        if (stack == null || stack.m_41619_()) {
            return null;
        }
        if (!(stack.m_41720_() instanceof FishingRodItem)) {
            return null;
        }
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "fishingrod");
        if (entry == null) {
            return null;
        }
        boolean castActive = this.isFishingRodCastActive(client);
        String explicitName = castActive ? entry.pull_animation : entry.throw_animation;
        if (explicitName == null || explicitName.isBlank()) {
            explicitName = CustomAnimationResolver.resolveSingleName(entry);
        }
        if (explicitName == null || explicitName.isBlank()) {
            return null;
        }
        return PunchyAnimationManager.resolveNamedClip(explicitName.trim(), client, hand);
    }

    private boolean isFishingRodCastActive(Minecraft client) {
        if (client == null || client.f_91074_ == null) {
            return false;
        }
        // A cast counts as active while the accessor's punchy$getFishing returns non-null.
        return ((PlayerFishingAccessor) (Object) client.f_91074_).punchy$getFishing() != null;
    }

    /**
     * Requires the use key down as well as an active BowItem use; with the key up, the bow falls
     * through to the normal use flow.
     */
    private boolean isBowUseActive(Minecraft client) {
        if (client == null || client.f_91074_ == null) {
            return false;
        }
        ItemStack usingStack = client.f_91074_.m_21211_();
        return client.f_91074_.m_6117_()
            && usingStack.m_41720_() instanceof BowItem
            && client.f_91066_ != null
            && client.f_91066_.f_92095_.m_90857_();
    }

    /**
     * Same key-down requirement, with SpearStateMachine.isSpearStack deciding the stack.
     */
    private boolean isSpearUseActive(Minecraft client) {
        if (client == null || client.f_91074_ == null) {
            return false;
        }
        ItemStack usingStack = client.f_91074_.m_21211_();
        return client.f_91074_.m_6117_()
            && SpearStateMachine.isSpearStack(usingStack)
            && client.f_91066_ != null
            && client.f_91066_.f_92095_.m_90857_();
    }

    /**
     * Same key-down requirement for an active CrossbowItem use.
     */
    private boolean isCrossbowUseActive(Minecraft client) {
        if (client == null || client.f_91074_ == null) {
            return false;
        }
        ItemStack usingStack = client.f_91074_.m_21211_();
        return client.f_91074_.m_6117_()
            && usingStack.m_41720_() instanceof CrossbowItem
            && client.f_91066_ != null
            && client.f_91066_.f_92095_.m_90857_();
    }

    /**
     * Clip plus optional config entry; the entry is null when built-in rules chose the clip.
     */
    private record UseSelection(AnimationClip clip, PunchyTuningConfig.CustomAnimationEntry entry) {
    }
}
