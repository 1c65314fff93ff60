package punchy.client.state;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TridentItem;

import org.joml.Vector3f;

import punchy.client.PunchyClient;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.client.animation.data.Keyframe;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;
import punchy.platform.Services;
import punchy.util.ItemStackCompat;

public class HandEquipStateMachine {
    private static final boolean LOG_EQUIP_ACTION_TRACE = true;
    private static final boolean LOG_OFFHAND_DETACH_DEBUG = false;
    private static final boolean LOG_WALK_ON_WATER_EQUIP_DEBUG = true;

    /**
     * IDLE means no equip cycle runs and rendered stacks follow the live ones. LOWERING means a
     * hand_out clip plays while the old stacks stay rendered until the swap point. RAISING means
     * the new stacks are rendered and a hand_in clip plays until it stops, after which finishRaise
     * returns to IDLE.
     */
    private enum Phase {
        IDLE,
        LOWERING,
        RAISING
    }

    /**
     * Only the three handlers, the force and abort paths and the finish/reset helpers move this;
     * tick publishes it to equipActive and activeType after the handler returns.
     */
    private Phase phase = Phase.IDLE;
    private boolean initialized;
    /**
     * Slot index seen on the previous tick; -1 until initialize reads it. updateHotbarSlot leaves
     * it untouched when the slot cannot be read, so a failed read never counts as a slot change.
     */
    private int lastHotbarSlot = -1;
    /**
     * Rapid hotbar scroll detection: each slot change bumps hotbarChangeStreak (capped at 8) and
     * reloads this window to HOTBAR_RAPID_WINDOW_TICKS; quiet ticks count the window down and,
     * once it is 0, reset the streak. Example: changes on ticks 10 and 12 give streak 2 with
     * window 4, so isRapidHotbarScrollActive holds through tick 15 and is false from tick 16.
     */
    private int hotbarRapidWindowTicks;
    private int hotbarChangeStreak;
    /**
     * Player tick values (f_19797_) at which a swap-hands exchange of the two stacks was seen,
     * oldest first. trimFunctionalSwapTicks keeps only entries within F_SWAP_BURST_WINDOW_TICKS of
     * now, and F_SWAP_BURST_MIN_COUNT or more remaining entries count as a burst that skips the
     * hand_out.
     */
    private final Deque<Integer> recentFunctionalSwapTicks = new ArrayDeque<>();

    /**
     * renderedMain and renderedOff are what applyEquipOverrides hands to the renderer; they lag
     * the live stacks during a cycle so the old item stays visible while it is lowered.
     * pendingMain and pendingOff hold the target stacks captured when a change was seen, and are
     * copied into rendered only while the matching pending flag is set.
     */
    private ItemStack renderedMain = ItemStack.f_41583_;
    private ItemStack renderedOff = ItemStack.f_41583_;
    private ItemStack pendingMain = ItemStack.f_41583_;
    private ItemStack pendingOff = ItemStack.f_41583_;
    private boolean pendingMainChange;
    private boolean pendingOffChange;
    /**
     * Set by forcePickupEquipCycle: the hand's rendered stack has been blanked and applyPending
     * refuses to copy the picked-up stack in while LOWERING, so the item appears only when
     * revealPickupStackOnRaise runs at the start of RAISING.
     */
    private boolean pickupRevealMainOnRaise;
    private boolean pickupRevealOffOnRaise;
    /**
     * Latched when a swap should happen without any animation (skip-hand-equip flag or trident
     * swap); handleIdle keeps queueing changes and applies them directly once the skip window
     * closes.
     */
    private boolean deferSwapWithoutEquip;
    /**
     * Latched by updateSkipEquipLatches while a use clip plays for a stack whose custom entry asks
     * to skip the equip, so the next change of that hand is applied without animation even after
     * the stack itself has gone; shouldSkipHandEquipOnSwap consumes them.
     */
    private boolean skipNextEquipMain;
    private boolean skipNextEquipOff;
    /**
     * True once the pending stacks were applied in the current lowering, so handleLowering does
     * not apply them a second time before the hand_out clip stops.
     */
    private boolean swapTriggered;
    /**
     * Which hands take part in the running cycle. startLowering copies them from the pending
     * flags; they choose the clip, the arm and the persistent item types tick sets. Both true
     * means a two-handed cycle with no single active arm.
     */
    private boolean cycleMain;
    private boolean cycleOff;
    /**
     * Set while a trident throw or crossbow shot clip blocks the equip; when the block clears
     * mid-cycle, tick calls resumeEquipClip to restart whichever equip clip it displaced.
     */
    private boolean pausedByUseClip;
    private boolean suppressOffhandRender;
    /**
     * Read through shouldHideOffhandTridentThrowCacheRender to hide the off hand while an off-hand
     * trident that has just left the hand is being lowered.
     */
    private boolean hideOffhandTridentThrowCache;
    /**
     * offhandRevealPending marks an item arriving in an off hand that is rendered empty;
     * offhandAwaitingHandIn marks an empty-to-filled edge of the live off hand. Both stay set
     * until a hand_in covering the off arm plays, and both feed shouldLowerOffhand and the hide
     * queries.
     */
    private boolean offhandRevealPending;
    private boolean offhandAwaitingHandIn;
    /**
     * Per-hand waits for the vanilla hand-out after leaving a blacklisted item;
     * blacklistTransitionHandIn makes the hand_in that follows start without blend-in.
     */
    private boolean pendingBlacklistHandInMain;
    private boolean pendingBlacklistHandInOff;
    private boolean blacklistTransitionHandIn;
    /**
     * Off-hand emptiness seen on the previous tick; updateOffhandAwaitingHandIn uses it to find
     * the empty-to-filled edge.
     */
    private boolean lastOffhandEmpty = true;
    /**
     * Delayed clearing of a hand that went empty while an action clip plays: the old stack stays
     * rendered until the recorded clip reaches the recorded time, and change detection for that
     * hand is suppressed in the meantime.
     */
    private boolean pendingMainActionClear;
    private boolean pendingOffActionClear;
    private AnimationClip pendingMainActionClearClip;
    private AnimationClip pendingOffActionClearClip;
    private float pendingMainActionClearTime;
    private float pendingOffActionClearTime;
    /**
     * Clips this machine started. isEquipClip, isClipPlaying and isHandInActive compare by
     * identity against them, so they are nulled whenever a cycle ends or is abandoned;
     * activeHandInSecondaryClip is the off-hand clip of a split two-handed hand_in.
     */
    private AnimationClip activeHandInClip;
    private AnimationClip activeHandInSecondaryClip;
    private AnimationClip activeHandOutClip;
    /**
     * Arm the current hand_in is posed on, or null when both arms or a dual-handed pose are in
     * use; shouldClearOffhandReveal and shouldLowerOffhand read it.
     */
    private HumanoidArm activeHandInArm;
    /**
     * True while the off hand's equip runs as the secondary clip so a main-hand action can own the
     * primary clip; isClipPlaying, shouldSwapNow and the early-transition window then read the
     * secondary layer.
     */
    private boolean detachedOffhandEquip;
    /**
     * Set when a main-hand change arrives during a detached off-hand hand_in; handleRaising waits
     * for that secondary clip to stop before starting the main-hand cycle.
     */
    private boolean deferMainEquipUntilDetachedOffhandCompletes;
    /**
     * True while one hand equips on the secondary layer so the other hand can keep blocking with a
     * shield; recomputed on each non-idle tick.
     */
    private boolean shieldOppositeEquip;
    private String lastOffhandDebugSnapshot = "";

    /**
     * Last constructed machine; every static trigger and query goes through it and returns early
     * or a neutral value while it is null.
     */
    private static HandEquipStateMachine instance;
    /**
     * Snapshot written at the end of each tick for static readers: equipActive means not IDLE, and
     * activeType is hand_out for LOWERING, hand_in for RAISING, null otherwise.
     */
    private static volatile boolean equipActive;
    private static volatile String activeType;
    /**
     * Set to 2 on each tick that lowers with the off hand cycling and counted down afterwards, so
     * shouldTreatHandOutActive stays true for two ticks after such a hand_out ends.
     */
    private static volatile int handOutGraceTicks;
    private static volatile boolean syncRequested;
    /**
     * Ticks left during which shouldAllowVanillaHandOut lets the vanilla hand-out play for a hand
     * leaving a blacklisted item.
     */
    private static volatile int vanillaHandOutMainTicks;
    private static volatile int vanillaHandOutOffTicks;
    /**
     * player.f_19797_ value at the last return to IDLE through resetToCurrent,
     * exitEquipPreservingSecondary, finishRaise or finishLoweringWithoutRaise; -1 until the first
     * one.
     */
    private static volatile int lastEquipTransitionPlayerTick = -1;

    /**
     * NBT keys removed from both tag copies in hasItemChanged, so changes to them alone do not
     * start an equip.
     */
    private static final String FORGE_CAPS_TAG = "ForgeCaps";
    private static final String POWAH_TILE_DATA_TAG = "powah_tile_data";
    /**
     * 1.8 seconds in nanoseconds: for this long after an off-hand use, isOffhandRenderSuppressed
     * and shouldLowerOffhand report false.
     */
    private static final long OFFHAND_USE_UNSUPPRESS_WINDOW_NANOS = 1_800_000_000L;
    /**
     * Clip effect names; shouldSwapNow applies the pending stacks as soon as any one of them is
     * active at the clip's current time.
     */
    private static final String EFFECT_SWAP_END = "swap_end";
    private static final String EFFECT_SWAP = "swap_items";
    private static final String EFFECT_SWAP_ITEM = "swap_item";
    /**
     * Countdown for the vanilla hand-out after a blacklisted item. It is set and first decremented
     * on the same idle tick, so with 4 the hand_in starts on the fourth tick: 4 becomes 3, then 2,
     * 1 and 0, which is ready.
     */
    private static final int VANILLA_HAND_OUT_TICKS = 4;
    private static final int HOTBAR_RAPID_WINDOW_TICKS = 4;
    private static final int HOTBAR_RAPID_MIN_STREAK = 2;
    private static final int F_SWAP_BURST_WINDOW_TICKS = 10;
    private static final int F_SWAP_BURST_MIN_COUNT = 2;
    /**
     * Multiplies the hand_out speed during rapid hotbar scrolling, so a speed multiplier of 1.0
     * becomes 2.6.
     */
    private static final float HOTBAR_HAND_OUT_SPEED_BOOST = 2.6f;
    private static final float HAND_OUT_ACTION_BLEND_SECONDS = 0.1f;
    /**
     * During LOWERING the pending stacks are applied and the hand_in starts once the hand_out is
     * within this many seconds of its end, even if no swap effect fired.
     */
    private static final float HAND_OUT_TO_HAND_IN_EARLY_TRANSITION_SECONDS = 0.05f;
    /**
     * startLowering waits while a walk_on_water_start clip is at or before this time, so the
     * hand_out is not rebased from a pose that has not moved yet.
     */
    private static final float WALK_ON_WATER_MIN_REBASE_TIME = 0.0005f;
    /**
     * Persistent and forced off-hand hand_out types are skipped only on the fabric platform and
     * only when the off hand now holds nothing.
     */
    private boolean shouldSuppressOffhandHandOut(LocalPlayer player, ItemStack currentOff) {
        if (!isFabricPlatform()) {
            return false;
        }
        return currentOff == null || currentOff.m_41619_();
    }

    /**
     * Any error while asking the platform service counts as not fabric.
     */
    private static boolean isFabricPlatform() {
        try {
            return Services.PLATFORM != null && "fabric".equalsIgnoreCase(Services.PLATFORM.getPlatformName());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Registers this object as the static instance; a later construction replaces it for all
     * static calls.
     */
    public HandEquipStateMachine() {
        instance = this;
    }

    /**
     * Only sets a flag; the next tick runs syncRenderedItems unless a single-hand shield-opposite
     * equip is running, in which case the request waits for it.
     */
    public static void requestRenderedSync() {
        syncRequested = true;
    }

    /**
     * A null hand means the main hand. Does nothing until a machine exists and the client has a
     * player.
     */
    public static void triggerPickupEquipCycle(Minecraft client, InteractionHand hand) {
        if (instance == null || client == null || client.f_91074_ == null) {
            return;
        }
        LocalPlayer localPlayer = client.f_91074_;
        InteractionHand targetHand = hand == null ? InteractionHand.MAIN_HAND : hand;
        instance.forcePickupEquipCycle(localPlayer, targetHand);
    }

    /**
     * Like triggerPickupEquipCycle, but the rendered stack is kept, so the old item is lowered and
     * the new one appears at the usual swap point.
     */
    public static void triggerImmediateEquipCycle(Minecraft client, InteractionHand hand) {
        if (instance == null || client == null || client.f_91074_ == null) {
            return;
        }
        LocalPlayer localPlayer = client.f_91074_;
        InteractionHand targetHand = hand == null ? InteractionHand.MAIN_HAND : hand;
        instance.forceImmediateEquipCycle(localPlayer, targetHand);
    }

    /**
     * Order matters: initialization, the shield re-check and a requested sync come before change
     * detection; skip latches are updated before changes are computed so the next swap can consume
     * them; off-hand reveal and suppression flags are set before the phase handler, and the static
     * snapshot and persistent item types are written after it so they match the phase the handler
     * left.
     */
    public void tick(Minecraft client) {
        if (client == null || client.f_91074_ == null) {
            return;
        }
        LocalPlayer player = client.f_91074_;
        if (!initialized) {
            initialize(player);
        }
        // The shield condition depends on the player's current use state, so it is re-evaluated
        // each tick of a cycle; when it turns off, the secondary clip is unpinned so the normal
        // paths may clear it.
        if (phase != Phase.IDLE) {
            boolean previousShieldOppositeEquip = shieldOppositeEquip;
            shieldOppositeEquip = shouldRunOppositeHandEquipOverShield(player);
            if (previousShieldOppositeEquip != shieldOppositeEquip && !shieldOppositeEquip) {
                PunchyAnimationManager.POSE_HANDLER.setSecondaryClipPinned(false);
            }
        }
        if (syncRequested && !shouldDeferRenderedSyncDuringShieldOppositeEquip()) {
            syncRequested = false;
            syncRenderedItems(player);
        }

        ItemStack currentMain = player.m_21205_();
        ItemStack currentOff = player.m_21206_();
        updateSkipEquipLatches(currentMain, currentOff);
        boolean hotbarChanged = updateHotbarSlot(player);
        if (hotbarChanged) {
            // The streak is capped at 8 so long scrolling cannot grow it without bound; only
            // reaching HOTBAR_RAPID_MIN_STREAK matters.
            hotbarChangeStreak = Math.min(8, hotbarChangeStreak + 1);
            hotbarRapidWindowTicks = HOTBAR_RAPID_WINDOW_TICKS;
        } else if (hotbarRapidWindowTicks > 0) {
            hotbarRapidWindowTicks--;
        } else {
            hotbarChangeStreak = 0;
        }
        // A running trident throw or crossbow shot pauses the equip. If the main hand has just
        // emptied during it, the rendered main stack is cleared at once so the thrown item does
        // not reappear in hand.
        boolean blockingClipActive = isBlockingEquipClipActive(currentMain);
        if (blockingClipActive) {
            pausedByUseClip = true;
            if (currentMain.m_41619_() && !renderedMain.m_41619_()) {
                renderedMain = ItemStack.f_41583_;
            }
        } else if (pausedByUseClip && phase != Phase.IDLE) {
            resumeEquipClip(player);
            pausedByUseClip = false;
        } else if (pausedByUseClip) {
            pausedByUseClip = false;
        }

        // While a delayed action clear holds a hand, its change is ignored so the old item stays
        // visible until the action reaches its clear time.
        boolean suppressMainEquipChange = updatePendingActionClearMain(currentMain, currentOff);
        boolean suppressOffEquipChange = updatePendingActionClearOff(currentOff, currentMain);
        // A hotbar slot change also counts as a main-hand change when either the rendered or the
        // live main stack is non-empty, so scrolling between two identical items still animates
        // while moving between two empty slots does not.
        boolean mainChanged = !suppressMainEquipChange
                && (hasItemChanged(renderedMain, currentMain)
                || (hotbarChanged && shouldAnimateHotbarChange(renderedMain, currentMain)));
        boolean offChanged = !suppressOffEquipChange && hasItemChanged(renderedOff, currentOff);
        // Reveal and awaiting flags are derived before the handler so that startLowering and
        // applyEquipOverrides see this tick's off-hand state.
        updateOffhandRevealPending(player, currentOff, offChanged);
        updateOffhandAwaitingHandIn(player, currentOff);
        suppressOffhandRender = shouldSuppressOffhandRender(currentOff);

        switch (phase) {
            case IDLE -> handleIdle(client, player, currentMain, currentOff, mainChanged, offChanged);
            case LOWERING -> handleLowering(client, player, currentMain, currentOff, hotbarChanged);
            case RAISING -> handleRaising(client, player, currentMain, currentOff, hotbarChanged);
        }
        equipActive = phase != Phase.IDLE;
        activeType = switch (phase) {
            case LOWERING -> "hand_out";
            case RAISING -> "hand_in";
            default -> null;
        };
        // Grace ticks are refreshed only while an off-hand hand_out runs; every other tick counts
        // them toward 0.
        if ("hand_out".equals(activeType) && cycleOff) {
            handOutGraceTicks = 2;
        } else if (handOutGraceTicks > 0) {
            handOutGraceTicks--;
        }

        // Persistent item-animation types mirror the phase for each hand in the cycle: LOWERING
        // keeps hand_out on cycling hands, RAISING keeps hand_in, and IDLE clears both types on
        // both hands, so a hand that left the cycle stops its persistent type on this tick.
        if (phase == Phase.LOWERING) {
            if (cycleMain) {
                ItemAnimationManager.setPersistentType(net.minecraft.world.InteractionHand.MAIN_HAND, "hand_out", Boolean.FALSE);
            } else {
                ItemAnimationManager.clearPersistentType(net.minecraft.world.InteractionHand.MAIN_HAND, "hand_out");
            }
            // On fabric an off hand that now holds nothing gets no persistent hand_out type.
            if (cycleOff && !shouldSuppressOffhandHandOut(player, currentOff)) {
                ItemAnimationManager.setPersistentType(net.minecraft.world.InteractionHand.OFF_HAND, "hand_out", Boolean.FALSE);
            } else {
                ItemAnimationManager.clearPersistentType(net.minecraft.world.InteractionHand.OFF_HAND, "hand_out");
            }
            ItemAnimationManager.clearPersistentType(net.minecraft.world.InteractionHand.MAIN_HAND, "hand_in");
            ItemAnimationManager.clearPersistentType(net.minecraft.world.InteractionHand.OFF_HAND, "hand_in");
        } else if (phase == Phase.RAISING) {
            if (cycleMain) {
                ItemAnimationManager.setPersistentType(net.minecraft.world.InteractionHand.MAIN_HAND, "hand_in", Boolean.FALSE);
            } else {
                ItemAnimationManager.clearPersistentType(net.minecraft.world.InteractionHand.MAIN_HAND, "hand_in");
            }
            if (cycleOff) {
                ItemAnimationManager.setPersistentType(net.minecraft.world.InteractionHand.OFF_HAND, "hand_in", Boolean.FALSE);
            } else {
                ItemAnimationManager.clearPersistentType(net.minecraft.world.InteractionHand.OFF_HAND, "hand_in");
            }
            ItemAnimationManager.clearPersistentType(net.minecraft.world.InteractionHand.MAIN_HAND, "hand_out");
            ItemAnimationManager.clearPersistentType(net.minecraft.world.InteractionHand.OFF_HAND, "hand_out");
        } else {
            ItemAnimationManager.clearPersistentType(net.minecraft.world.InteractionHand.MAIN_HAND, "hand_out");
            ItemAnimationManager.clearPersistentType(net.minecraft.world.InteractionHand.OFF_HAND, "hand_out");
            ItemAnimationManager.clearPersistentType(net.minecraft.world.InteractionHand.MAIN_HAND, "hand_in");
            ItemAnimationManager.clearPersistentType(net.minecraft.world.InteractionHand.OFF_HAND, "hand_in");
        }
        logOffhandState(player, currentOff);
    }

    /**
     * Checks run in priority order: blacklist hand-over, a deferred animation-less swap, a swap
     * during mining, a running looping action, blocked equips, unchanged stacks, animation-less
     * swaps, and finally a normal hand_out.
     */
    private void handleIdle(Minecraft client, LocalPlayer player, ItemStack currentMain, ItemStack currentOff, boolean mainChanged, boolean offChanged) {
        // A walk-on-water pose still allows equips for a main-hand-only change or a swap-hands
        // exchange, overriding the looping-action and block checks further down.
        boolean walkOnWaterActive = isWalkOnWaterPoseActive() || CustomAnimationResolver.shouldAutoBlendFromWalkOnWater();
        boolean functionalOffhandSwap = isFunctionalOffhandSwap(renderedMain, renderedOff, currentMain, currentOff,
                mainChanged, offChanged, false);
        boolean allowWalkOnWaterEquip = walkOnWaterActive
                && ((mainChanged && !offChanged)
                || functionalOffhandSwap);
        if (handleBlacklistToPunchyTransition(player, currentMain, currentOff, mainChanged, offChanged)) {
            return;
        }
        // While a skip-hand-equip use clip is still playing, changes keep being queued and
        // overrides reapplied; once it stops, the queued stacks are applied directly with no
        // animation and the latches reset.
        if (deferSwapWithoutEquip) {
            if (mainChanged || offChanged) {
                queuePending(player, currentMain, currentOff, mainChanged, offChanged, false);
            }
            if (!isSkipHandEquipWindowActive()) {
                applyPending(player);
                deferSwapWithoutEquip = false;
                skipNextEquipMain = false;
                skipNextEquipOff = false;
            } else {
                applyEquipOverrides(player);
            }
            return;
        }
        // While mining, a swap starts the hand-out straight away, blending from the mining pose.
        if ((mainChanged || offChanged)
                && shouldPreserveCurrentClipForHandOut()
                && (ItemAnimationManager.isTypeActive("mining")
                || MiningActionTracker.wasRecentMining(250_000_000L))) {
            queuePending(player, currentMain, currentOff, mainChanged, offChanged, false);
            startLowering(player);
            return;
        }
        // A looping action (not an equip, throw, shot or inspect clip) keeps playing: new stacks
        // are rendered at once with no equip animation and any pending flags are dropped.
        if (isLoopingActionClip() && !allowWalkOnWaterEquip) {
            if (mainChanged || offChanged) {
                trace("idle_kept_looping_action", player);
            }
            if (mainChanged) {
                renderedMain = copyStack(currentMain);
            }
            if (offChanged) {
                renderedOff = copyStack(currentOff);
            }
            pendingMainChange = false;
            pendingOffChange = false;
            applyEquipOverrides(player);
            return;
        }
        // When blocked, the change is queued but not animated. Rendered stays old, so the same
        // change is seen again next tick and is animated once the block ends;
        // clearRenderedEmptyHandsWhileUseBlocksEquip first blanks an emptied hand that is not the
        // one in use, so that change is not replayed.
        boolean blockEquip = shouldBlockEquip(client, currentMain, mainChanged, offChanged);
        if (!allowWalkOnWaterEquip && blockEquip && (mainChanged || offChanged)) {
            clearRenderedEmptyHandsWhileUseBlocksEquip(player, currentMain, currentOff, mainChanged, offChanged);
            queuePending(player, currentMain, currentOff, mainChanged, offChanged, false);
            applyEquipOverrides(player);
            return;
        }
        // No change, or a block with nothing to animate: track the live stacks directly and drop
        // the trident hide.
        if ((!allowWalkOnWaterEquip && blockEquip) || (!mainChanged && !offChanged)) {
            renderedMain = copyStack(currentMain);
            renderedOff = copyStack(currentOff);
            hideOffhandTridentThrowCache = false;
            applyEquipOverrides(player);
            return;
        }
        // Skipped swaps are queued and latched as deferSwapWithoutEquip, so the deferred branch
        // above applies them when the use clip stops.
        if (shouldSkipHandEquipOnSwap(currentMain, currentOff, mainChanged, offChanged)) {
            queuePending(player, currentMain, currentOff, mainChanged, offChanged, false);
            deferSwapWithoutEquip = true;
            applyEquipOverrides(player);
            return;
        }
        // Normal path: queue the targets, decide whether an off-hand trident leaving the hand must
        // be hidden, then start the hand_out.
        queuePending(player, currentMain, currentOff, mainChanged, offChanged, false);
        hideOffhandTridentThrowCache = shouldHideOffhandTridentThrowCache(currentOff, offChanged);
        startLowering(player);
    }

    /**
     * Forces a cycle for one hand as if the picked-up stack were new. The rendered stack is
     * blanked, so the hand_out clip is chosen for an empty hand, and the pickup flag holds the
     * stack back until RAISING. The other hand's pending change is dropped and skip and pause
     * latches reset. From IDLE a hand_out starts; a running hand_in is abandoned for a new
     * hand_out; during LOWERING only the overrides are refreshed and the hand_out continues.
     */
    private void forcePickupEquipCycle(LocalPlayer player, InteractionHand hand) {
        if (player == null) {
            return;
        }
        ItemStack currentMain = player.m_21205_();
        ItemStack currentOff = player.m_21206_();
        if (hand == InteractionHand.OFF_HAND) {
            pendingOffChange = true;
            pendingOff = copyStack(currentOff);
            renderedOff = ItemStack.f_41583_;
            pendingMainChange = false;
            pickupRevealOffOnRaise = true;
            pickupRevealMainOnRaise = false;
        } else {
            pendingMainChange = true;
            pendingMain = copyStack(currentMain);
            renderedMain = ItemStack.f_41583_;
            pendingOffChange = false;
            pickupRevealMainOnRaise = true;
            pickupRevealOffOnRaise = false;
        }
        deferSwapWithoutEquip = false;
        skipNextEquipMain = false;
        skipNextEquipOff = false;
        pausedByUseClip = false;

        if (phase == Phase.IDLE) {
            startLowering(player);
            return;
        }
        if (phase == Phase.RAISING) {
            activeHandInClip = null;
            activeHandInArm = null;
            phase = Phase.IDLE;
            startLowering(player);
            return;
        }
        applyEquipOverrides(player);
    }

    /**
     * Same entry states as forcePickupEquipCycle, but rendered stays as it is, pickup reveal is
     * cleared, and a running LOWERING just continues with the new pending target.
     */
    private void forceImmediateEquipCycle(LocalPlayer player, InteractionHand hand) {
        if (player == null) {
            return;
        }
        ItemStack currentMain = player.m_21205_();
        ItemStack currentOff = player.m_21206_();
        if (hand == InteractionHand.OFF_HAND) {
            pendingOffChange = true;
            pendingOff = copyStack(currentOff);
            pendingMainChange = false;
        } else {
            pendingMainChange = true;
            pendingMain = copyStack(currentMain);
            pendingOffChange = false;
        }
        pickupRevealMainOnRaise = false;
        pickupRevealOffOnRaise = false;
        deferSwapWithoutEquip = false;
        skipNextEquipMain = false;
        skipNextEquipOff = false;
        pausedByUseClip = false;

        if (phase == Phase.RAISING) {
            activeHandInClip = null;
            activeHandInArm = null;
            phase = Phase.IDLE;
        }
        if (phase == Phase.IDLE) {
            startLowering(player);
        } else {
            applyEquipOverrides(player);
        }
    }

    /**
     * Handles leaving a blacklisted item for a hand that is not blacklisted: no Punchy hand_out
     * plays; a vanilla countdown starts and true is returned while it runs so handleIdle does
     * nothing else. When a hand's countdown reaches 0 its pending stack is applied and the cycle
     * jumps straight to RAISING.
     */
    private boolean handleBlacklistToPunchyTransition(LocalPlayer player, ItemStack currentMain, ItemStack currentOff, boolean mainChanged, boolean offChanged) {
        if (player == null) {
            return false;
        }
        boolean queued = false;
        if (!pendingBlacklistHandInMain && mainChanged
                && wasItemBlacklisted(renderedMain)
                && !isHandBlacklisted(player, InteractionHand.MAIN_HAND)) {
            pendingBlacklistHandInMain = true;
            pendingMainChange = true;
            pendingMain = copyStack(currentMain);
            vanillaHandOutMainTicks = VANILLA_HAND_OUT_TICKS;
            queued = true;
        }
        if (!pendingBlacklistHandInOff && offChanged
                && wasItemBlacklisted(renderedOff)
                && !isHandBlacklisted(player, InteractionHand.OFF_HAND)) {
            pendingBlacklistHandInOff = true;
            pendingOffChange = true;
            pendingOff = copyStack(currentOff);
            vanillaHandOutOffTicks = VANILLA_HAND_OUT_TICKS;
            queued = true;
        }
        // Nothing newly queued and no wait in progress, so handleIdle continues with its other
        // checks.
        if (!queued && !pendingBlacklistHandInMain && !pendingBlacklistHandInOff) {
            return false;
        }
        if (pendingBlacklistHandInMain && vanillaHandOutMainTicks > 0) {
            vanillaHandOutMainTicks--;
        }
        if (pendingBlacklistHandInOff && vanillaHandOutOffTicks > 0) {
            vanillaHandOutOffTicks--;
        }
        boolean readyMain = pendingBlacklistHandInMain && vanillaHandOutMainTicks <= 0;
        boolean readyOff = pendingBlacklistHandInOff && vanillaHandOutOffTicks <= 0;
        if (!readyMain && !readyOff) {
            applyEquipOverrides(player);
            return true;
        }
        // The pending stack is captured again when ready, so the stack raised is the live one at
        // the end of the wait, not the one seen first.
        if (readyMain) {
            pendingBlacklistHandInMain = false;
            pendingMainChange = true;
            pendingMain = copyStack(currentMain);
        }
        if (readyOff) {
            pendingBlacklistHandInOff = false;
            pendingOffChange = true;
            pendingOff = copyStack(currentOff);
        }
        // Only hands whose wait finished take part in this hand_in.
        cycleMain = readyMain;
        cycleOff = readyOff;
        blacklistTransitionHandIn = true;
        applyPending(player);
        startRaising(player);
        return true;
    }

    /**
     * Per LOWERING tick: a looping action or an interrupting clip abandons the cycle (unless the
     * off hand can detach), a blocking clip pauses it, a further stack change restarts or
     * short-cuts it, and otherwise the pending stacks are applied at the swap effect, in the last
     * HAND_OUT_TO_HAND_IN_EARLY_TRANSITION_SECONDS, or once the clip has stopped.
     */
    private void handleLowering(Minecraft client, LocalPlayer player, ItemStack currentMain, ItemStack currentOff, boolean hotbarChanged) {
        if (!shieldOppositeEquip && !isOffhandEquipDetachedForMainhandAction() && isLoopingActionClip()) {
            resetToCurrent(player);
            return;
        }
        if (!shieldOppositeEquip && isBlockingEquipClipActive(currentMain)) {
            pausedByUseClip = true;
            return;
        }
        if (isInterruptedByOtherClip()) {
            if (tryDetachOffhandDuringAction(player)) {
                return;
            }
            exitEquipPreservingSecondary(player);
            return;
        }
        // Another change while lowering: rapid main-hand scrolling skips the rest of the hand_out
        // and raises the newest stack; a swap-hands exchange this tick or in a burst goes straight
        // to hand_in; any other change restarts the hand_out with the updated targets.
        boolean changedNow = updatePendingIfChanged(player, currentMain, currentOff, hotbarChanged);
        if (changedNow) {
            if (detachedOffhandEquip) {
                restartSwapAfterDetachedAction(player);
                startLowering(player);
                return;
            }
            if (isRapidHotbarScrollActive() && pendingMainChange && !pendingOffChange) {
                swapTriggered = true;
                applyPending(player);
                startRaising(player);
                return;
            }
            if (shouldForceDirectHandInOnRapidRepeat(player)) {
                forceDirectHandInFromPending(player);
                return;
            }
        } else {
            if (!swapTriggered && (shouldSwapNow() || isHandOutInEarlyTransitionWindow())) {
                swapTriggered = true;
                // Checked before applyPending, which clears pendingOffChange and would hide that
                // the off hand is only being emptied. Such a removal ends the cycle without a
                // hand_in.
                boolean skipRaise = shouldSkipRaiseForOffhandRemovalBefore();
                applyPending(player);
                if (skipRaise || shouldSkipRaiseForOffhandRemovalAfter(player)) {
                    finishLoweringWithoutRaise(player);
                } else {
                    startRaising(player);
                }
                return;
            }
            // The hand_out stopped without a swap effect being seen: apply and continue exactly as
            // at the swap point.
            if (!isClipPlaying(activeHandOutClip)) {
                boolean skipRaise = shouldSkipRaiseForOffhandRemovalBefore();
                applyPending(player);
                if (skipRaise || shouldSkipRaiseForOffhandRemovalAfter(player)) {
                    finishLoweringWithoutRaise(player);
                } else {
                    startRaising(player);
                }
            }
            return;
        }
        startLowering(player);
    }

    /**
     * Per RAISING tick: reveal a held-back pickup stack, honour a main-hand equip waiting behind a
     * detached off-hand hand_in, react to new changes, guard against loops, blocks and
     * interruptions, and finish once both the primary and any split secondary hand_in clip have
     * stopped.
     */
    private void handleRaising(Minecraft client, LocalPlayer player, ItemStack currentMain, ItemStack currentOff, boolean hotbarChanged) {
        revealPickupStackOnRaise(player);
        if (deferMainEquipUntilDetachedOffhandCompletes && detachedOffhandEquip) {
            if (isDetachedOffhandEquipClipActive()) {
                return;
            }
            beginDeferredMainEquipAfterDetachedOffhand(player);
            return;
        }
        boolean changedNow = updatePendingIfChanged(player, currentMain, currentOff, hotbarChanged);
        // During a detached off-hand hand_in, a change that touches only the main hand waits for
        // the off hand to finish; any other change restarts from a fresh hand_out.
        if (changedNow) {
            if (detachedOffhandEquip) {
                if (pendingMainChange && !pendingOffChange) {
                    deferMainEquipUntilDetachedOffhandCompletes = true;
                    trace("defer_main_equip_until_detached_offhand_finishes", player);
                    return;
                }
                restartSwapAfterDetachedAction(player);
                startLowering(player);
                return;
            }
            // Rapid swap-hands exchanges go straight to a new hand_in; other changes lower the
            // hand again from the current pose.
            if (shouldForceDirectHandInOnRapidRepeat(player)) {
                forceDirectHandInFromPending(player);
            } else {
                startLowering(player);
            }
            return;
        }
        if (!shieldOppositeEquip && isLoopingActionClip()) {
            trace("raising_loop_guard_reset", player);
            resetToCurrent(player);
            return;
        }
        if (!shieldOppositeEquip && isBlockingEquipClipActive(currentMain)) {
            pausedByUseClip = true;
            return;
        }
        if (isInterruptedByOtherClip()) {
            trace("raising_interrupted_by_primary", player);
            if (tryDetachOffhandDuringAction(player)) {
                return;
            }
            exitEquipPreservingSecondary(player);
            return;
        }
        // A split two-handed hand_in ends only when the off-hand secondary clip has also stopped.
        if (!isClipPlaying(activeHandInClip) && !isSecondaryEquipClipPlaying(activeHandInSecondaryClip)) {
            finishRaise(player);
        }
    }

    /**
     * True when a swap-hands exchange was recorded on this player tick, or when at least
     * F_SWAP_BURST_MIN_COUNT were recorded within F_SWAP_BURST_WINDOW_TICKS.
     */
    private boolean shouldForceDirectHandInOnRapidRepeat(LocalPlayer player) {
        return wasFunctionalSwapRecordedThisTick(player) || isFunctionalSwapBurstActive(player);
    }

    /**
     * Adopts the live stacks as rendered without animation, so items already held when the machine
     * starts are not equipped, and clears leftover cycle state and the secondary clip.
     */
    private void initialize(LocalPlayer player) {
        renderedMain = copyStack(player.m_21205_());
        renderedOff = copyStack(player.m_21206_());
        lastHotbarSlot = resolveSelectedSlot(player);
        lastOffhandEmpty = renderedOff == null || renderedOff.m_41619_();
        offhandAwaitingHandIn = false;
        offhandRevealPending = false;
        suppressOffhandRender = false;
        activeHandInClip = null;
        activeHandOutClip = null;
        activeHandInArm = null;
        detachedOffhandEquip = false;
        shieldOppositeEquip = false;
        pendingBlacklistHandInMain = false;
        pendingBlacklistHandInOff = false;
        blacklistTransitionHandIn = false;
        pickupRevealMainOnRaise = false;
        pickupRevealOffOnRaise = false;
        vanillaHandOutMainTicks = 0;
        vanillaHandOutOffTicks = 0;
        hotbarRapidWindowTicks = 0;
        hotbarChangeStreak = 0;
        recentFunctionalSwapTicks.clear();
        clearPendingActionClears();
        PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
        initialized = true;
    }

    /**
     * Abandons the cycle, renders the live stacks at once and also clears the secondary clip;
     * marks the transition tick read by wasEquipTransitionRecent.
     */
    private void resetToCurrent(LocalPlayer player) {
        trace("reset_to_current", player);
        resetEquipState(player, true);
        phase = Phase.IDLE;
        markEquipTransitionTick(player);
        applyEquipOverrides(player);
    }

    /**
     * Shared by resetToCurrent and exitEquipPreservingSecondary; the caller sets the phase. Unlike
     * syncRenderedItems it also clears swapTriggered, the cycle flags and the active clip
     * references, but keeps the functional-swap history.
     */
    private void resetEquipState(LocalPlayer player, boolean clearSecondaryClip) {
        renderedMain = copyStack(player.m_21205_());
        renderedOff = copyStack(player.m_21206_());
        pendingMainChange = false;
        pendingOffChange = false;
        deferSwapWithoutEquip = false;
        skipNextEquipMain = false;
        skipNextEquipOff = false;
        swapTriggered = false;
        cycleMain = false;
        cycleOff = false;
        suppressOffhandRender = false;
        offhandRevealPending = false;
        offhandAwaitingHandIn = false;
        lastOffhandEmpty = renderedOff == null || renderedOff.m_41619_();
        activeHandInClip = null;
        activeHandOutClip = null;
        activeHandInArm = null;
        detachedOffhandEquip = false;
        shieldOppositeEquip = false;
        pendingBlacklistHandInMain = false;
        pendingBlacklistHandInOff = false;
        blacklistTransitionHandIn = false;
        vanillaHandOutMainTicks = 0;
        vanillaHandOutOffTicks = 0;
        hotbarRapidWindowTicks = 0;
        hotbarChangeStreak = 0;
        clearPendingActionClears();
        PunchyAnimationManager.POSE_HANDLER.setIgnoreDualHanded(false);
        if (clearSecondaryClip) {
            PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
        }
    }

    /**
     * Same as resetToCurrent but keeps the secondary clip, so an off-hand clip already playing is
     * not cut when another clip interrupts the primary layer.
     */
    private void exitEquipPreservingSecondary(LocalPlayer player) {
        trace("exit_equip_preserving_secondary", player);
        resetEquipState(player, false);
        phase = Phase.IDLE;
        markEquipTransitionTick(player);
        applyEquipOverrides(player);
    }

    /**
     * Resynchronizes rendered stacks to the live ones and drops pending work, but keeps phase,
     * cycle flags and active clips, so a running clip plays on with the new stacks. A
     * walk-on-water pose on the off arm survives the secondary clear.
     */
    private void syncRenderedItems(LocalPlayer player) {
        renderedMain = copyStack(player.m_21205_());
        renderedOff = copyStack(player.m_21206_());
        pendingMainChange = false;
        pendingOffChange = false;
        deferSwapWithoutEquip = false;
        skipNextEquipMain = false;
        skipNextEquipOff = false;
        suppressOffhandRender = false;
        offhandRevealPending = false;
        offhandAwaitingHandIn = false;
        lastOffhandEmpty = renderedOff == null || renderedOff.m_41619_();
        pendingBlacklistHandInMain = false;
        pendingBlacklistHandInOff = false;
        blacklistTransitionHandIn = false;
        detachedOffhandEquip = false;
        shieldOppositeEquip = false;
        vanillaHandOutMainTicks = 0;
        vanillaHandOutOffTicks = 0;
        hotbarRapidWindowTicks = 0;
        hotbarChangeStreak = 0;
        recentFunctionalSwapTicks.clear();
        clearPendingActionClears();
        PunchyAnimationManager.POSE_HANDLER.setIgnoreDualHanded(false);
        if (!shouldPreserveWalkOnWaterOffhandSecondary()) {
            PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
        }
        applyEquipOverrides(player);
    }

    /**
     * Ends a completed hand_in: clears cycle state, unpins and usually clears the secondary clip,
     * lets the walk-on-water machine reattach the main hand, and if a change is still pending
     * raises it directly without another hand_out.
     */
    private void finishRaise(LocalPlayer player) {
        trace("finish_raise", player);
        phase = Phase.IDLE;
        cycleMain = false;
        cycleOff = false;
        deferSwapWithoutEquip = false;
        skipNextEquipMain = false;
        skipNextEquipOff = false;
        suppressOffhandRender = false;
        offhandRevealPending = false;
        offhandAwaitingHandIn = false;
        activeHandInClip = null;
        activeHandInArm = null;
        detachedOffhandEquip = false;
        shieldOppositeEquip = false;
        pendingBlacklistHandInMain = false;
        pendingBlacklistHandInOff = false;
        blacklistTransitionHandIn = false;
        vanillaHandOutMainTicks = 0;
        vanillaHandOutOffTicks = 0;
        boolean preserveWalkOnWaterSecondary = shouldPreserveWalkOnWaterOffhandSecondary();
        debugWalkOnWaterEquip("finishRaise", preserveWalkOnWaterSecondary);
        PunchyAnimationManager.POSE_HANDLER.setIgnoreDualHanded(false);
        PunchyAnimationManager.POSE_HANDLER.setSecondaryClipPinned(false);
        if (!preserveWalkOnWaterSecondary) {
            PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
        }
        clearPendingActionClears();
        markEquipTransitionTick(player);
        applyEquipOverrides(player);
        if (player != null) {
            PunchyClient.getWalkOnWaterStateMachine().reattachMainhandAfterEquip(player);
        }
        if (pendingMainChange || pendingOffChange) {
            restartRaisingFromPending(player);
        }
    }

    /**
     * Raises pending changes without a hand_out; does nothing when neither hand has one.
     */
    private void restartRaisingFromPending(LocalPlayer player) {
        if (!pendingMainChange && !pendingOffChange) {
            return;
        }
        cycleMain = pendingMainChange;
        cycleOff = pendingOffChange;
        applyPending(player);
        startRaising(player);
    }

    /**
     * Skips the hand_out: drops the clips in progress, marks the swap as done and raises the
     * pending stacks. During a detached off-hand equip it restarts from a full hand_out instead,
     * because the off hand's clip lives on the secondary layer.
     */
    private void forceDirectHandInFromPending(LocalPlayer player) {
        if (!pendingMainChange && !pendingOffChange) {
            return;
        }
        if (detachedOffhandEquip) {
            restartSwapAfterDetachedAction(player);
            startLowering(player);
            return;
        }
        clearSecondaryClipUnlessPreservingWalkOnWater("forceDirectHandInFromPending");
        activeHandOutClip = null;
        activeHandInClip = null;
        activeHandInArm = null;
        detachedOffhandEquip = false;
        shieldOppositeEquip = false;
        swapTriggered = true;
        cycleMain = pendingMainChange;
        cycleOff = pendingOffChange;
        applyPending(player);
        startRaising(player);
    }

    /**
     * Leaves detached mode: clears every clip reference and the pinned secondary clip so the next
     * startLowering begins from a clean pose.
     */
    private void restartSwapAfterDetachedAction(LocalPlayer player) {
        trace("restart_swap_after_detached_action", player);
        detachedOffhandEquip = false;
        deferMainEquipUntilDetachedOffhandCompletes = false;
        activeHandInClip = null;
        activeHandInSecondaryClip = null;
        activeHandOutClip = null;
        activeHandInArm = null;
        shieldOppositeEquip = false;
        PunchyAnimationManager.POSE_HANDLER.setSecondaryClipPinned(false);
        PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
        PunchyAnimationManager.POSE_HANDLER.setIgnoreDualHanded(false);
    }

    /**
     * True while the secondary layer still plays one of this machine's equip clips.
     */
    private boolean isDetachedOffhandEquipClipActive() {
        AnimationClip secondary = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
        return secondary != null && (secondary == activeHandInClip || secondary == activeHandOutClip);
    }

    /**
     * Starts the main-hand cycle that waited for the detached off hand: the off hand leaves the
     * cycle, its secondary clip is cleared and a hand_out starts from IDLE with the pending main
     * change.
     */
    private void beginDeferredMainEquipAfterDetachedOffhand(LocalPlayer player) {
        trace("begin_deferred_main_equip_after_detached_offhand", player);
        deferMainEquipUntilDetachedOffhandCompletes = false;
        detachedOffhandEquip = false;
        cycleOff = false;
        activeHandInClip = null;
        activeHandInSecondaryClip = null;
        activeHandOutClip = null;
        activeHandInArm = null;
        PunchyAnimationManager.POSE_HANDLER.setSecondaryClipPinned(false);
        PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
        PunchyAnimationManager.POSE_HANDLER.setIgnoreDualHanded(false);
        phase = Phase.IDLE;
        startLowering(player);
    }

    /**
     * Records a possible swap-hands exchange before the pending fields are overwritten, because
     * the record compares against the previous pending or rendered stacks. Pending flags are
     * replaced, not merged, so a hand without a change here loses an earlier pending change.
     */
    private void queuePending(LocalPlayer player, ItemStack currentMain, ItemStack currentOff, boolean mainChanged, boolean offChanged, boolean hotbarChanged) {
        recordFunctionalSwapIfNeeded(player, currentMain, currentOff, mainChanged, offChanged, hotbarChanged);
        pendingMainChange = mainChanged;
        pendingOffChange = offChanged;
        if (mainChanged) {
            pendingMain = copyStack(currentMain);
        }
        if (offChanged) {
            pendingOff = copyStack(currentOff);
        }
    }

    /**
     * Chooses and starts the hand_out clip for the cycling hands and enters LOWERING. A custom
     * clip per stack is tried first, then the default handed clip; with no clip at all the vanilla
     * item-type hand_out is forced and raising starts at once. The blend mode depends on
     * walk-on-water, swimming, the custom entry and the clip currently playing.
     */
    private void startLowering(LocalPlayer player) {
        trace("start_lowering", player);
        deferSwapWithoutEquip = false;
        cycleMain = pendingMainChange;
        cycleOff = pendingOffChange;
        // The trident hide survives only for an off-hand cycle whose target is empty while the
        // rendered off hand is a trident.
        if (!cycleOff || pendingOff == null || !pendingOff.m_41619_() || renderedOff == null
                || !(renderedOff.m_41720_() instanceof TridentItem)) {
            hideOffhandTridentThrowCache = false;
        }
        boolean autoWalkOnWaterBlend = isWalkOnWaterPoseActive()
                || CustomAnimationResolver.shouldAutoBlendFromWalkOnWater();
        // Returning here leaves the phase as it was; from IDLE the same change is seen again next
        // tick and retried once the walk_on_water_start clip has advanced.
        if (autoWalkOnWaterBlend && shouldDelayWalkOnWaterHandOut()) {
            return;
        }
        // Captured before cycle-dependent work so the speed boost below applies only to main-hand
        // cycles during rapid scrolling.
        boolean rapidHotbarLowering = cycleMain && isRapidHotbarScrollActive();
        shieldOppositeEquip = shouldRunOppositeHandEquipOverShield(player);
        // Non-equip clips are stopped unless the hand_out will blend from them; in shield-opposite
        // mode the shield pose keeps the primary layer.
        if (!shieldOppositeEquip && !shouldPreserveCurrentClipForHandOut()) {
            stopConflictingClip();
        }
        EquipSelection selection = resolveHandOutClip();
        AnimationClip clip = selection.clip;
        // Both hands cycling with an explicit custom clip for one of them. If the custom clip has
        // no tracks for the other arm, that arm plays its default clip as secondary; otherwise the
        // custom clip plays alone for both.
        boolean customSingleHand = cycleMain && cycleOff
                && selection.explicitCustom && selection.hand != null;
        boolean splitRebasedSwapHands = false;
        InteractionHand customSingleHandOther = null;
        AnimationClip customSingleHandSecondary = null;
        if (customSingleHand) {
            Minecraft client = Minecraft.m_91087_();
            InteractionHand other = selection.hand == InteractionHand.MAIN_HAND
                    ? InteractionHand.OFF_HAND
                    : InteractionHand.MAIN_HAND;
            AnimationClip defaultClip = PunchyAnimationManager.resolveHandedClip("hand_out", client, other);
            HumanoidArm otherArm = player == null ? null : resolveArm(player, other);
            if (defaultClip != null && !clipHasTracksForArm(selection.clip, otherArm)) {
                customSingleHandOther = other;
                customSingleHandSecondary = defaultClip;
                clip = selection.clip;
                CustomAnimationResolver.applyLoopSpeed(selection.entry);
            } else {
                customSingleHand = false;
                CustomAnimationResolver.applyLoopSpeed(selection.entry);
            }
        }
        if (clip == null) {
            CustomAnimationResolver.applyLoopSpeed(null);
            Minecraft client = Minecraft.m_91087_();
            // The fallback uses the off hand's default clip only for an off-hand-only cycle; a
            // two-hand cycle uses the main hand's.
            InteractionHand hand = cycleOff && !cycleMain ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            clip = PunchyAnimationManager.resolveHandedClip("hand_out", client, hand);
        } else if (!customSingleHand) {
            CustomAnimationResolver.applyLoopSpeed(selection.entry);
        }
        // Swapping both hands out of an action: the acting arm leads, the other runs as secondary.
        if (!customSingleHand
                && cycleMain
                && cycleOff
                && !autoWalkOnWaterBlend
                && shouldBlendHandOutFromCurrent()
                && player != null) {
            // The arm of the action being left leads the two-hand hand_out, so the swap continues
            // from the arm that was moving.
            HumanoidArm previousActionArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
            if (previousActionArm != null) {
                InteractionHand primaryHand = resolveHandForArm(player, previousActionArm);
                InteractionHand otherHand = primaryHand == InteractionHand.MAIN_HAND
                        ? InteractionHand.OFF_HAND
                        : InteractionHand.MAIN_HAND;
                Minecraft minecraft = Minecraft.m_91087_();
                AnimationClip primaryClip = PunchyAnimationManager.resolveHandedClip("hand_out", minecraft, primaryHand);
                AnimationClip secondaryClip = PunchyAnimationManager.resolveHandedClip("hand_out", minecraft, otherHand);
                if (primaryClip != null && secondaryClip != null) {
                    clip = primaryClip;
                    customSingleHandOther = otherHand;
                    customSingleHandSecondary = secondaryClip;
                    splitRebasedSwapHands = true;
                }
            }
        }
        // No clip: force the vanilla item-type hand_out, apply the targets immediately and raise.
        if (clip == null) {
            if (cycleMain) {
                ItemAnimationManager.forceTypeOnce(net.minecraft.world.InteractionHand.MAIN_HAND, "hand_out");
            }
            if (cycleOff && !shouldSuppressOffhandHandOut(player, player.m_21206_())) {
                ItemAnimationManager.forceTypeOnce(net.minecraft.world.InteractionHand.OFF_HAND, "hand_out");
            }
            clearSecondaryClipUnlessPreservingWalkOnWater("startLowering:noClip");
            applyPending(player);
            startRaising(player);
            return;
        }
        // Stored before applyEquipOverrides and the play calls so identity checks in isEquipClip
        // already recognise it.
        activeHandOutClip = clip;
        swapTriggered = false;
        applyEquipOverrides(player);
        // Arm choice: the single cycling hand's arm or null for two hands; the custom hand's arm;
        // the previous action's arm for a split swap; then null again for a two-hand walk-on-water
        // blend or when a dual-handed effect is active.
        HumanoidArm arm = resolveActiveArm(player);
        if (customSingleHand) {
            arm = resolveArm(player, selection.hand);
        } else if (splitRebasedSwapHands && player != null) {
            arm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        }
        if (autoWalkOnWaterBlend && cycleMain && cycleOff) {
            arm = null;
        }
        // Exactly one hand cycling forces a single-arm pose unless an explicit custom clip carries
        // a dual-handed effect.
        boolean forceSingleArmEquip = cycleMain ^ cycleOff;
        boolean customDualHandedEquip = selection.explicitCustom
                && PunchyAnimationManager.hasAnyDualHandedEffect(clip);
        // When true the pose handler ignores dual-handed effects, so a one-hand hand_out cannot
        // spread to both arms.
        boolean ignoreDynamicDualHanded = autoWalkOnWaterBlend || (forceSingleArmEquip && !customDualHandedEquip);
        if (!ignoreDynamicDualHanded && PunchyAnimationManager.isDualHandedActive(Minecraft.m_91087_(), clip, 0.0f)) {
            arm = null;
        }
        // Equip clips play at 1 / ANIMATION_SPEED with the divisor floored at 0.01:
        // ANIMATION_SPEED 0.5 gives 2.0, and rapid scrolling raises that to 5.2.
        float speedMultiplier = resolveEquipSpeedMultiplier();
        if (rapidHotbarLowering) {
            speedMultiplier *= HOTBAR_HAND_OUT_SPEED_BOOST;
        }
        // The shield keeps the primary layer, so the hand_out runs as the secondary clip from its
        // first non-neutral keyframe and none of the primary setup below is done.
        if (shieldOppositeEquip) {
            float handOutStartTime = resolveEquipBlendStartTime(clip);
            PunchyAnimationManager.POSE_HANDLER.setSecondaryClipAtTime(clip, arm, speedMultiplier, handOutStartTime);
            phase = Phase.LOWERING;
            return;
        }
        PunchyAnimationManager.POSE_HANDLER.setIgnoreDualHanded(ignoreDynamicDualHanded);
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        preserveWalkOnWaterOffhandDuringMainhandEquip(player, autoWalkOnWaterBlend);
        if ((customSingleHand || splitRebasedSwapHands)
                && customSingleHandSecondary != null
                && customSingleHandOther != null) {
            HumanoidArm otherArm = resolveArm(player, customSingleHandOther);
            PunchyAnimationManager.POSE_HANDLER.setSecondaryClip(customSingleHandSecondary, otherArm, speedMultiplier);
        }
        // Blend-in is skipped for rapid scrolling, for default clips without a custom entry, and
        // where the entry asks for it.
        boolean skipBlendIn = rapidHotbarLowering || selection.entry == null
                || CustomAnimationResolver.shouldSkipBlendIn(selection.entry);
        // Blend choices in order: walk-on-water rebases from the current pose (both arms, sourced
        // from the off hand, when both cycle); with no pose playing during swimming, rebase from
        // the swim handler; an entry that asks for it rebases from the current origin; a playing
        // action or hand_in blends from the current pose. These start at the first non-neutral
        // keyframe; otherwise the clip plays from 0.
        if (autoWalkOnWaterBlend) {
            float handOutStartTime = resolveEquipBlendStartTime(clip);
            if (cycleMain && cycleOff) {
                PunchyAnimationManager.setSourceHand(Minecraft.m_91087_(), InteractionHand.OFF_HAND);
                PunchyAnimationManager.POSE_HANDLER.setRebaseUseBothArmsForNextPlay(true);
            } else {
                PunchyAnimationManager.setSourceHand(Minecraft.m_91087_(), resolveHandForArm(player, arm));
                if (arm != null) {
                    PunchyAnimationManager.POSE_HANDLER.setRebaseSourceArmForNextPlay(arm);
                }
            }
            PunchyAnimationManager.POSE_HANDLER.setRebaseReturnSpeedNext(0.95f);
            PunchyAnimationManager.POSE_HANDLER.setBlendInDurationNext(0.0f);
            PunchyAnimationManager.POSE_HANDLER.playAtTimeRebasedFromCurrent(clip, speedMultiplier, false, handOutStartTime);
        } else if (shouldBlendHandOutFromSwim()) {
            float handOutStartTime = resolveEquipBlendStartTime(clip);
            PunchyAnimationManager.POSE_HANDLER.playAtTimeRebasedFromHandlerReturnToOrigin(PunchyAnimationManager.SWIM_HANDLER, clip, speedMultiplier, false, handOutStartTime);
        } else if (CustomAnimationResolver.shouldBlendFromCurrentOrigin(selection.entry, clip)) {
            float handOutStartTime = resolveEquipBlendStartTime(clip);
            PunchyAnimationManager.POSE_HANDLER.playAtTimeRebasedFromCurrentReturnToOrigin(clip, speedMultiplier, false, handOutStartTime);
        } else if (shouldBlendHandOutFromCurrent()) {
            float handOutStartTime = resolveEquipBlendStartTime(clip);
            PunchyAnimationManager.POSE_HANDLER.playAtTimeWithBlendFromCurrent(clip, speedMultiplier, false, handOutStartTime);
        } else {
            PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn, false);
        }
        phase = Phase.LOWERING;
    }

    /**
     * Chooses and starts the hand_in for the cycling hands and enters RAISING. Two cycling hands
     * with a clip each play as a split: main clip primary, off clip secondary. A detached
     * off-hand-only cycle is handed to startDetachedOffhandRaising instead.
     */
    private void startRaising(LocalPlayer player) {
        trace("start_raising", player);
        if (detachedOffhandEquip && cycleOff && !cycleMain) {
            startDetachedOffhandRaising(player);
            return;
        }
        suppressOffhandRender = false;
        boolean autoWalkOnWaterBlend = CustomAnimationResolver.shouldAutoBlendFromWalkOnWater();
        if (!shieldOppositeEquip) {
            stopConflictingClip();
        }
        // An off hand that now holds nothing has nothing to raise: a two-hand cycle continues with
        // the main hand alone, and an off-hand-only cycle ends without a hand_in.
        if (player != null && cycleOff) {
            ItemStack currentOff = player.m_21206_();
            if (currentOff == null || currentOff.m_41619_()) {
                if (cycleMain) {
                    cycleOff = false;
                } else {
                    finishLoweringWithoutRaise(player);
                    return;
                }
            }
        }
        // hand_in clips come from resolveRaiseTargetStack, so the incoming items choose the clip
        // even when pending is empty.
        EquipSelection selection = resolveHandInClip(player);
        AnimationClip clip = selection.clip;
        boolean splitDualHandIn = false;
        EquipSelection splitMainSelection = null;
        EquipSelection splitOffSelection = null;
        // Both hands raise at once: main hand drives the pose, off hand plays as secondary.
        if (cycleMain && cycleOff && player != null) {
            ItemStack mainTarget = resolveRaiseTargetStack(InteractionHand.MAIN_HAND, pendingMain, renderedMain, player);
            ItemStack offTarget = resolveRaiseTargetStack(InteractionHand.OFF_HAND, pendingOff, renderedOff, player);
            splitMainSelection = resolveCustomEquipClip(mainTarget, InteractionHand.MAIN_HAND, "hand_in");
            splitOffSelection = resolveCustomEquipClip(offTarget, InteractionHand.OFF_HAND, "hand_in");
            Minecraft minecraft = Minecraft.m_91087_();
            if (splitMainSelection.clip == null) {
                splitMainSelection = new EquipSelection(
                        PunchyAnimationManager.resolveHandedClip("hand_in", minecraft, InteractionHand.MAIN_HAND),
                        null,
                        InteractionHand.MAIN_HAND,
                        false);
            }
            if (splitOffSelection.clip == null) {
                splitOffSelection = new EquipSelection(
                        PunchyAnimationManager.resolveHandedClip("hand_in", minecraft, InteractionHand.OFF_HAND),
                        null,
                        InteractionHand.OFF_HAND,
                        false);
            }
            // Split mode needs a clip for each hand; otherwise selection falls back to the
            // single-clip rules below.
            if (splitMainSelection.clip != null && splitOffSelection.clip != null) {
                splitDualHandIn = true;
                selection = splitMainSelection;
                clip = selection.clip;
            }
        }
        // Same custom single-hand rule as in startLowering, used only when the split did not
        // happen.
        boolean customSingleHand = !splitDualHandIn
                && cycleMain && cycleOff
                && selection.explicitCustom && selection.hand != null;
        InteractionHand customSingleHandOther = null;
        AnimationClip customSingleHandSecondary = null;
        if (customSingleHand) {
            Minecraft client = Minecraft.m_91087_();
            InteractionHand other = selection.hand == InteractionHand.MAIN_HAND
                    ? InteractionHand.OFF_HAND
                    : InteractionHand.MAIN_HAND;
            AnimationClip defaultClip = PunchyAnimationManager.resolveHandedClip("hand_in", client, other);
            HumanoidArm otherArm = player == null ? null : resolveArm(player, other);
            if (defaultClip != null && !clipHasTracksForArm(selection.clip, otherArm)) {
                customSingleHandOther = other;
                customSingleHandSecondary = defaultClip;
                clip = selection.clip;
                CustomAnimationResolver.applyLoopSpeed(selection.entry);
            } else {
                customSingleHand = false;
                CustomAnimationResolver.applyLoopSpeed(selection.entry);
            }
        }
        if (clip == null) {
            CustomAnimationResolver.applyLoopSpeed(null);
            Minecraft client = Minecraft.m_91087_();
            InteractionHand hand = cycleOff && !cycleMain ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            clip = PunchyAnimationManager.resolveHandedClip("hand_in", client, hand);
        } else if (!customSingleHand) {
            CustomAnimationResolver.applyLoopSpeed(selection.entry);
        }
        // No hand_in clip: force the vanilla item-type hand_in, drop all equip overrides and
        // return to IDLE directly rather than through finishRaise.
        if (clip == null) {
            if (cycleMain) {
                ItemAnimationManager.forceTypeOnce(net.minecraft.world.InteractionHand.MAIN_HAND, "hand_in");
            }
            if (cycleOff) {
                ItemAnimationManager.forceTypeOnce(net.minecraft.world.InteractionHand.OFF_HAND, "hand_in");
            }
            PunchyAnimationManager.clearAllEquipOverrides();
            clearSecondaryClipUnlessPreservingWalkOnWater("startRaising:noClip");
            phase = Phase.IDLE;
            cycleMain = false;
            cycleOff = false;
            blacklistTransitionHandIn = false;
            pickupRevealMainOnRaise = false;
            pickupRevealOffOnRaise = false;
            return;
        }
        activeHandInClip = clip;
        if (splitDualHandIn && splitOffSelection != null) {
            activeHandInSecondaryClip = splitOffSelection.clip;
        }
        applyEquipOverrides(player);
        // The secondary layer is kept in shield-opposite mode, for a main-hand-only walk-on-water
        // blend, and while a split off-hand hand_in still plays.
        if (!shieldOppositeEquip
                && !(autoWalkOnWaterBlend && cycleMain && !cycleOff)
                && !isSecondaryEquipClipPlaying(activeHandInSecondaryClip)) {
            clearSecondaryClipUnlessPreservingWalkOnWater("startRaising");
        }
        HumanoidArm poseArm = resolveActiveArm(player);
        if (customSingleHand) {
            poseArm = resolveArm(player, selection.hand);
        }
        // Same single-arm rule as in startLowering; a split hand_in also ignores dual-handed
        // effects and poses the main arm.
        boolean forceSingleArmEquip = cycleMain ^ cycleOff;
        boolean customDualHandedEquip = selection.explicitCustom
                && PunchyAnimationManager.hasAnyDualHandedEffect(clip);
        boolean ignoreDynamicDualHanded = splitDualHandIn || autoWalkOnWaterBlend
                || (forceSingleArmEquip && !customDualHandedEquip);
        if (splitDualHandIn) {
            poseArm = resolveArm(player, InteractionHand.MAIN_HAND);
        }
        if (!ignoreDynamicDualHanded && PunchyAnimationManager.isDualHandedActive(Minecraft.m_91087_(), clip, 0.0f)) {
            poseArm = null;
        }
        // For a custom single-hand clip the other arm runs a secondary clip, so no single hand_in
        // arm is recorded.
        activeHandInArm = customSingleHand ? null : poseArm;
        float speedMultiplier = resolveEquipSpeedMultiplier();
        // In shield-opposite mode the hand_in runs on the secondary layer from time 0 and the
        // primary shield pose is left alone.
        if (shieldOppositeEquip) {
            PunchyAnimationManager.POSE_HANDLER.setSecondaryClipAtTime(clip, poseArm, speedMultiplier, 0.0f);
            blacklistTransitionHandIn = false;
            phase = Phase.RAISING;
            return;
        }
        PunchyAnimationManager.POSE_HANDLER.setIgnoreDualHanded(ignoreDynamicDualHanded);
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(poseArm);
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        preserveWalkOnWaterOffhandDuringMainhandEquip(player, autoWalkOnWaterBlend);
        // Split hand_in: the off arm is cleared of earlier poses and plays its own clip on the
        // secondary layer while the primary plays the main hand's clip.
        if (splitDualHandIn && splitOffSelection != null && splitOffSelection.clip != null && player != null) {
            HumanoidArm offArm = resolveArm(player, InteractionHand.OFF_HAND);
            PunchyAnimationManager.POSE_HANDLER.requestClearArm(offArm);
            PunchyAnimationManager.POSE_HANDLER.setSecondaryClip(splitOffSelection.clip, offArm, speedMultiplier);
        }
        if (customSingleHand && customSingleHandSecondary != null && customSingleHandOther != null) {
            HumanoidArm otherArm = resolveArm(player, customSingleHandOther);
            PunchyAnimationManager.POSE_HANDLER.setSecondaryClip(customSingleHandSecondary, otherArm, speedMultiplier);
        }
        // A blacklist hand-over starts without blend-in, since the vanilla hand-out has already
        // moved the hand.
        boolean skipBlendIn = blacklistTransitionHandIn || selection.entry == null
                || CustomAnimationResolver.shouldSkipBlendIn(selection.entry);
        // Rebasing from the current pose is used for walk-on-water, for entries that ask for it,
        // and when a hand_out is still playing during swimming; a null arm rebases both arms.
        if (autoWalkOnWaterBlend || CustomAnimationResolver.shouldBlendFromCurrentOrigin(selection.entry, clip)
                || shouldBlendHandInFromCurrentDuringSwim()) {
            if (autoWalkOnWaterBlend) {
                PunchyAnimationManager.POSE_HANDLER.setRebaseReturnSpeedNext(0.95f);
            }
            if (poseArm == null) {
                PunchyAnimationManager.POSE_HANDLER.setRebaseUseBothArmsForNextPlay(true);
            }
            PunchyAnimationManager.POSE_HANDLER.playAtTimeRebasedFromCurrentReturnToOrigin(clip, speedMultiplier, false, 0.0f);
        } else {
            PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn, false);
        }
        blacklistTransitionHandIn = false;
        phase = Phase.RAISING;
    }

    /**
     * Copies each pending stack into rendered and clears its flag, except that a pickup-reveal
     * hand is held back while LOWERING; then pushes the overrides.
     */
    private void applyPending(LocalPlayer player) {
        boolean deferMainForPickupReveal = pickupRevealMainOnRaise && phase == Phase.LOWERING;
        boolean deferOffForPickupReveal = pickupRevealOffOnRaise && phase == Phase.LOWERING;
        if (pendingMainChange && !deferMainForPickupReveal) {
            renderedMain = copyStack(pendingMain);
            pendingMainChange = false;
            pickupRevealMainOnRaise = false;
        }
        if (pendingOffChange && !deferOffForPickupReveal) {
            renderedOff = copyStack(pendingOff);
            pendingOffChange = false;
            pickupRevealOffOnRaise = false;
        }
        applyEquipOverrides(player);
    }

    /**
     * Runs on every RAISING tick; only the first one after a pickup finds held-back stacks to
     * show.
     */
    private void revealPickupStackOnRaise(LocalPlayer player) {
        if (phase != Phase.RAISING) {
            return;
        }
        boolean changed = false;
        if (pickupRevealMainOnRaise && pendingMainChange) {
            renderedMain = copyStack(pendingMain);
            pendingMainChange = false;
            pickupRevealMainOnRaise = false;
            changed = true;
        }
        if (pickupRevealOffOnRaise && pendingOffChange) {
            renderedOff = copyStack(pendingOff);
            pendingOffChange = false;
            pickupRevealOffOnRaise = false;
            changed = true;
        }
        if (changed) {
            applyEquipOverrides(player);
        }
    }

    /**
     * The main override is set to renderedMain on every call. The off override is cleared when the
     * off hand is not cycling and rendered empty, or when it is suppressed and rendered empty;
     * otherwise it shows renderedOff. A detached off-hand-only cycle also clears the off arm's
     * primary pose, except after the suppressed branch returned early.
     */
    private void applyEquipOverrides(LocalPlayer player) {
        HumanoidArm mainArm = resolveArm(player, InteractionHand.MAIN_HAND);
        HumanoidArm offArm = resolveArm(player, InteractionHand.OFF_HAND);
        PunchyAnimationManager.setEquipOverride(mainArm, renderedMain);
        if (!cycleOff && renderedOff.m_41619_()) {
            PunchyAnimationManager.clearEquipOverride(offArm);
        } else if (suppressOffhandRender && (renderedOff == null || renderedOff.m_41619_())) {
            PunchyAnimationManager.clearEquipOverride(offArm);
            return;
        } else {
            PunchyAnimationManager.setEquipOverride(offArm, renderedOff);
        }
        if (detachedOffhandEquip && cycleOff && !cycleMain) {
            PunchyAnimationManager.POSE_HANDLER.requestClearArm(offArm);
        }
    }

    /**
     * Detects a further change during a cycle. Each hand compares the live stack with its pending
     * target when one exists, otherwise with rendered; a hotbar change counts only when no main
     * target is pending. Example: going back to the rendered item while another item is pending
     * counts as a change.
     */
    private boolean updatePendingIfChanged(LocalPlayer player, ItemStack currentMain, ItemStack currentOff, boolean hotbarChanged) {
        boolean mainChanged = false;
        boolean offChanged = false;
        ItemStack previousMain = pendingMainChange ? pendingMain : renderedMain;
        ItemStack previousOff = pendingOffChange ? pendingOff : renderedOff;
        mainChanged = pendingMainChange
                ? hasItemChanged(pendingMain, currentMain)
                : hasItemChanged(renderedMain, currentMain)
                || (hotbarChanged && shouldAnimateHotbarChange(renderedMain, currentMain));
        offChanged = pendingOffChange
                ? hasItemChanged(pendingOff, currentOff)
                : hasItemChanged(renderedOff, currentOff);
        recordFunctionalSwapIfNeeded(player, previousMain, previousOff, currentMain, currentOff, mainChanged, offChanged, hotbarChanged);
        if (mainChanged) {
            pendingMainChange = true;
            pendingMain = copyStack(currentMain);
        }
        if (offChanged) {
            pendingOffChange = true;
            pendingOff = copyStack(currentOff);
        }
        return mainChanged || offChanged;
    }

    /**
     * Returns true for the first reason found: no player, a recent trident action, a looping
     * action clip, a consume animation, an item in use (unless the used stack has already left
     * that hand or only the hand opposite a blocking shield changed), or a throw or shot clip.
     */
    private boolean shouldBlockEquip(Minecraft client, ItemStack currentMain, boolean mainChanged, boolean offChanged) {
        if (client == null || client.f_91074_ == null) {
            return true;
        }
        if (TridentStateMachine.isRecentActionBlockingEquip(client)) {
            return true;
        }
        if (isLoopingActionClip()) {
            return true;
        }
        if (ConsumeStateMachine.isEquipBlockedByConsumeAnimation()) {
            return true;
        }
        if (client.f_91074_.m_6117_()
                && !isUsingStaleSwappedItem(client.f_91074_)
                && !isOppositeHandSwapDuringShieldUse(client.f_91074_, mainChanged, offChanged)) {
            return true;
        }
        return isBlockingEquipClipActive(currentMain);
    }

    /**
     * A use still reported for a stack that no longer sits in the used hand, as after a swap,
     * should not block the equip.
     */
    private boolean isUsingStaleSwappedItem(LocalPlayer player) {
        if (player == null || !player.m_6117_()) {
            return false;
        }
        ItemStack useStack = player.m_21211_();
        if (useStack == null || useStack.m_41619_()) {
            return false;
        }
        InteractionHand usedHand = player.m_7655_();
        if (usedHand == null) {
            return false;
        }
        ItemStack currentStack = player.m_21120_(usedHand);
        return currentStack == null
                || currentStack.m_41619_()
                || !ItemStackCompat.isSameItemSameComponents(currentStack, useStack);
    }

    /**
     * True when exactly the hand opposite the shield changed, so that hand may equip while the
     * shield keeps blocking.
     */
    private boolean isOppositeHandSwapDuringShieldUse(LocalPlayer player, boolean mainChanged, boolean offChanged) {
        if (player == null) {
            return false;
        }
        InteractionHand usedHand = resolveActiveShieldHand(player);
        if (usedHand == null) {
            return false;
        }
        return (usedHand == InteractionHand.OFF_HAND && mainChanged && !offChanged)
                || (usedHand == InteractionHand.MAIN_HAND && offChanged && !mainChanged);
    }

    /**
     * Uses the cycle flags rather than this tick's changes, so a running cycle keeps its shield
     * mode while the shield is raised.
     */
    private boolean shouldRunOppositeHandEquipOverShield(LocalPlayer player) {
        return isOppositeHandSwapDuringShieldUse(player, cycleMain, cycleOff);
    }

    /**
     * A requested sync would reset the shield-opposite equip, so it waits while one hand equips
     * over a shield.
     */
    private boolean shouldDeferRenderedSyncDuringShieldOppositeEquip() {
        return shieldOppositeEquip
                && phase != Phase.IDLE
                && ((cycleMain && !cycleOff) || (cycleOff && !cycleMain));
    }

    /**
     * Hand holding the blocking shield: the hand reported in use when the used stack is a
     * ShieldItem; otherwise, while the use_shield clip plays on the primary layer, the off hand if
     * it holds a shield, then the main hand.
     */
    private InteractionHand resolveActiveShieldHand(LocalPlayer player) {
        if (player == null) {
            return null;
        }
        ItemStack useStack;
        if (player.m_6117_() && (useStack = player.m_21211_()) != null
                && useStack.m_41720_() instanceof ShieldItem) {
            return player.m_7655_();
        }
        // Use key held with the shield pose playing counts as blocking even before the use starts.
        Minecraft client = Minecraft.m_91087_();
        if (client == null || client.f_91066_ == null || !client.f_91066_.f_92095_.m_90857_()) {
            return null;
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (!PunchyAnimationManager.POSE_HANDLER.isPlaying() || !PunchyAnimationManager.isClipNamed(clip, "use_shield")) {
            return null;
        }
        if (player.m_21206_().m_41720_() instanceof ShieldItem) {
            return InteractionHand.OFF_HAND;
        }
        if (player.m_21205_().m_41720_() instanceof ShieldItem) {
            return InteractionHand.MAIN_HAND;
        }
        return null;
    }

    /**
     * Equip clips on the secondary layer (detached or shield mode) are not interrupted by the
     * primary layer; throw and shot clips pause rather than interrupt; any other playing primary
     * clip interrupts.
     */
    private boolean isInterruptedByOtherClip() {
        if (detachedOffhandEquip && cycleOff && !cycleMain) {
            AnimationClip secondary = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
            if (secondary != null && isEquipClip(secondary)) {
                return false;
            }
        }
        if (shieldOppositeEquip) {
            AnimationClip shieldSecondary = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
            if (shieldSecondary != null && isEquipClip(shieldSecondary)) {
                return false;
            }
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (isBlockingEquipClip(clip)) {
            return false;
        }
        return PunchyAnimationManager.POSE_HANDLER.isPlaying() && !isEquipClip(clip);
    }

    /**
     * Stops a non-equip, non-blocking primary clip with a blend-out and forgets its source hand,
     * so the equip clip can take the primary layer.
     */
    private void stopConflictingClip() {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null || isEquipClip(clip) || isBlockingEquipClip(clip)) {
            return;
        }
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        PunchyAnimationManager.clearSourceHand();
    }

    /**
     * Off-hand hiding is lifted for 1.8 s after an off-hand use so the item being used stays
     * visible.
     */
    public boolean isOffhandRenderSuppressed() {
        if (UseActionTracker.wasRecentUseForHand(InteractionHand.OFF_HAND, OFFHAND_USE_UNSUPPRESS_WINDOW_NANOS)) {
            return false;
        }
        return suppressOffhandRender || (offhandAwaitingHandIn && !isHandInActive());
    }

    /**
     * True only during LOWERING with the off hand cycling and the hide latched by handleIdle.
     */
    public static boolean shouldHideOffhandTridentThrowCacheRender() {
        HandEquipStateMachine instance = HandEquipStateMachine.instance;
        return instance != null && instance.hideOffhandTridentThrowCache && instance.phase == Phase.LOWERING && instance.cycleOff;
    }

    public boolean isHandInActiveForOffhand() {
        return isHandInActive();
    }

    /**
     * The off hand is drawn lowered while it is suppressed or awaiting reveal, while it waits for
     * a hand_in that has not started, and while a hand_in runs on the other arm only.
     */
    public boolean shouldLowerOffhand(LocalPlayer player) {
        if (player == null) {
            return false;
        }
        if (UseActionTracker.wasRecentUseForHand(InteractionHand.OFF_HAND, OFFHAND_USE_UNSUPPRESS_WINDOW_NANOS)) {
            return false;
        }
        if (suppressOffhandRender || offhandRevealPending) {
            return true;
        }
        if (!offhandAwaitingHandIn) {
            return false;
        }
        if (!isHandInActive()) {
            return true;
        }
        HumanoidArm offArm = resolveArm(player, InteractionHand.OFF_HAND);
        return activeHandInArm != null && activeHandInArm != offArm;
    }

    public static boolean isEquipInProgress() {
        return equipActive;
    }

    /**
     * True only while a cycle runs and the main hand takes part.
     */
    public static boolean isMainHandEquipCycleInProgress() {
        if (instance == null) {
            return false;
        }
        if (!equipActive) {
            return false;
        }
        if (!instance.cycleMain) {
            return false;
        }
        return true;
    }

    /**
     * Reports the detached mode only while the off hand cycles alone.
     */
    public static boolean isOffhandEquipDetachedForMainhandAction() {
        return instance != null && instance.detachedOffhandEquip && instance.cycleOff && !instance.cycleMain;
    }

    /**
     * An off hand can be detached only during a cycle it takes part in and only once.
     */
    public static boolean canDetachOffhandForMainhandAction() {
        if (instance == null) {
            return false;
        }
        if (!equipActive) {
            return false;
        }
        if (instance.detachedOffhandEquip) {
            return false;
        }
        if (!instance.cycleOff) {
            return false;
        }
        return true;
    }

    /**
     * True when shield mode is on and only the hand opposite the given shield hand is cycling.
     */
    public static boolean isOppositeShieldEquipInProgress(InteractionHand shieldHand) {
        if (instance == null || shieldHand == null || !instance.shieldOppositeEquip) {
            return false;
        }
        return (shieldHand == InteractionHand.OFF_HAND && instance.cycleMain && !instance.cycleOff)
                || (shieldHand == InteractionHand.MAIN_HAND && instance.cycleOff && !instance.cycleMain);
    }

    public static boolean prepareOppositeEquipForShieldUse(Minecraft client, InteractionHand shieldHand) {
        if (instance == null || client == null || client.f_91074_ == null || shieldHand == null) {
            return false;
        }
        return instance.prepareOppositeEquipForShieldUseInternal(client.f_91074_, shieldHand);
    }

    public static boolean isShieldOppositeEquipInProgress() {
        return instance != null && instance.shieldOppositeEquip;
    }

    public static String getActiveType() {
        return activeType;
    }

    /**
     * Turns a running cycle into a shield-opposite equip when a shield starts blocking. Already in
     * that mode for this shield gives true; no cycle on the opposite hand gives false. If the
     * shield hand is cycling too, it leaves the cycle with pending and rendered set to its live
     * stack. The secondary clip is pinned so it keeps playing under the shield pose.
     */
    private boolean prepareOppositeEquipForShieldUseInternal(LocalPlayer player, InteractionHand shieldHand) {
        if (!equipActive || player == null) {
            return false;
        }
        boolean shieldIsOffhand = shieldHand == InteractionHand.OFF_HAND;
        boolean shieldCycle = shieldIsOffhand ? cycleOff : cycleMain;
        boolean oppositeCycle = shieldIsOffhand ? cycleMain : cycleOff;
        if (shieldOppositeEquip && ((shieldIsOffhand && cycleMain && !cycleOff)
                || (!shieldIsOffhand && cycleOff && !cycleMain))) {
            return true;
        }
        if (!oppositeCycle) {
            return false;
        }
        // Drop the shield hand from the cycle so only the opposite hand keeps equipping.
        if (shieldCycle) {
            if (shieldIsOffhand) {
                cycleOff = false;
                pendingOffChange = false;
                pendingOff = copyStack(player.m_21206_());
                renderedOff = copyStack(player.m_21206_());
                offhandRevealPending = false;
                offhandAwaitingHandIn = false;
                suppressOffhandRender = false;
            } else {
                cycleMain = false;
                pendingMainChange = false;
                pendingMain = copyStack(player.m_21205_());
                renderedMain = copyStack(player.m_21205_());
            }
        }
        shieldOppositeEquip = true;
        PunchyAnimationManager.POSE_HANDLER.setSecondaryClipPinned(true);
        return true;
    }

    /**
     * Inspect clips are excluded from looping actions, so an equip can still start over them.
     */
    private boolean isInspectLikeClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        String name = clip.getName();
        if (name == null || name.isBlank()) {
            return false;
        }
        return name.trim().toLowerCase(Locale.ROOT).contains("inspect");
    }

    /**
     * Also true for the two grace ticks after an off-hand hand_out.
     */
    public static boolean shouldTreatHandOutActive() {
        if ("hand_out".equals(activeType)) {
            return true;
        }
        return handOutGraceTicks > 0;
    }

    /**
     * Vanilla hand-out is allowed only during a blacklist countdown for that hand and not while a
     * dual-handed pose plays; a null hand means the main hand.
     */
    public static boolean shouldAllowVanillaHandOut(InteractionHand hand) {
        if (isDualHandedPoseBlockingVanillaHandOut()) {
            return false;
        }
        InteractionHand resolved = hand == null ? InteractionHand.MAIN_HAND : hand;
        if (resolved == InteractionHand.OFF_HAND) {
            return vanillaHandOutOffTicks > 0;
        }
        return vanillaHandOutMainTicks > 0;
    }

    /**
     * Keeps the old off-hand item visible while an off-hand cycle lowers toward nothing.
     */
    public static boolean shouldKeepOffhandVisibleUntilHandOutEnds() {
        if (instance == null) {
            return false;
        }
        return instance.phase == Phase.LOWERING
                && instance.cycleOff
                && instance.pendingOffChange
                && (instance.pendingOff == null || instance.pendingOff.m_41619_());
    }

    /**
     * True during a cycle that involves the off hand in any way, including reveal and awaiting
     * flags.
     */
    public static boolean isOffhandEquipTransitionActive() {
        if (instance == null) {
            return false;
        }
        if (instance.phase == Phase.IDLE) {
            return false;
        }
        return instance.cycleOff
                || instance.pendingOffChange
                || instance.offhandRevealPending
                || instance.offhandAwaitingHandIn;
    }

    /**
     * Delegates to cancelOffhandTransitionForPoseOverrideInternal; false without a machine or
     * player.
     */
    public static boolean cancelOffhandTransitionForPoseOverride(LocalPlayer player) {
        if (instance == null || player == null) {
            return false;
        }
        return instance.cancelOffhandTransitionForPoseOverrideInternal(player);
    }

    /**
     * Hides a filled off hand until a hand_in covering it starts. A running hand_in covers it when
     * the off hand cycles, no single arm is recorded, or it targets the off arm. Otherwise the
     * item is hidden while a reveal is pending, while it awaits a hand_in, or while the off hand
     * is rendered empty with no pending item.
     */
    public static boolean shouldHideIncomingOffhandUntilHandInStarts(LocalPlayer player) {
        if (instance == null || player == null) {
            return false;
        }
        ItemStack currentOff = player.m_21206_();
        if (currentOff == null || currentOff.m_41619_()) {
            return false;
        }
        if (instance.isHandInActive()) {
            HumanoidArm offArm = instance.resolveArm(player, InteractionHand.OFF_HAND);
            boolean offhandHandInActive = instance.cycleOff
                    || instance.activeHandInArm == null
                    || instance.activeHandInArm == offArm;
            if (offhandHandInActive) {
                return false;
            }
        }
        boolean renderedEmpty = instance.renderedOff == null || instance.renderedOff.m_41619_();
        boolean pendingHasItem = instance.pendingOff != null && !instance.pendingOff.m_41619_();
        return instance.offhandRevealPending
                || (instance.offhandAwaitingHandIn && !instance.isHandInActive())
                || (renderedEmpty && !pendingHasItem);
    }

    /**
     * During an off-hand transition the stack drawn is renderedOff if filled, else pendingOff if
     * filled; otherwise, and without a machine, the live off-hand stack is used.
     */
    public static ItemStack getVisualOffhandStack(LocalPlayer player) {
        if (player == null) {
            return ItemStack.f_41583_;
        }
        if (instance == null) {
            ItemStack offCopy = player.m_21206_();
            return offCopy == null ? ItemStack.f_41583_ : offCopy.m_41777_();
        }
        boolean offhandTransitionActive = instance.cycleOff
                || instance.pendingOffChange
                || instance.detachedOffhandEquip
                || instance.offhandRevealPending
                || instance.offhandAwaitingHandIn;
        if (offhandTransitionActive) {
            if (instance.renderedOff != null && !instance.renderedOff.m_41619_()) {
                return instance.renderedOff.m_41777_();
            }
            if (instance.pendingOff != null && !instance.pendingOff.m_41619_()) {
                return instance.pendingOff.m_41777_();
            }
        }
        ItemStack off = player.m_21206_();
        return off == null ? ItemStack.f_41583_ : off.m_41777_();
    }

    /**
     * A playing primary clip with any dual-handed effect suppresses vanilla hand-outs for both
     * hands.
     */
    private static boolean isDualHandedPoseBlockingVanillaHandOut() {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        return clip != null && PunchyAnimationManager.POSE_HANDLER.isPlaying()
                && PunchyAnimationManager.hasAnyDualHandedEffect(clip);
    }

    /**
     * Overload with no acting hand, so no arm comparison can keep the equip.
     */
    public static boolean abortEquipForAction(Minecraft client) {
        return abortEquipForAction(client, null);
    }

    public static boolean abortEquipForAction(Minecraft client, InteractionHand hand) {
        if (instance == null || client == null || client.f_91074_ == null) {
            return false;
        }
        return instance.abortEquipForActionInternal(client.f_91074_, hand);
    }

    public static boolean prepareOffhandForMainhandAction(Minecraft client) {
        if (instance == null || client == null || client.f_91074_ == null) {
            return false;
        }
        return instance.prepareDetachedOffhandForMainhandAction(client.f_91074_);
    }

    public static void requestFlightOffhandLandingHide(LocalPlayer player) {
        if (instance == null || player == null) {
            return;
        }
        instance.requestFlightOffhandLandingHideInternal(player);
    }

    /**
     * Decides how an incoming action treats a running cycle and returns false only when no cycle
     * runs. A detached off-hand equip or a shield-opposite equip is kept; a main-hand action first
     * tries to detach the off hand; an equip clip on a different arm from the action is kept.
     * Otherwise the equip clip is stopped with a blend-out and the cycle reset to the live stacks.
     */
    private boolean abortEquipForActionInternal(LocalPlayer player, InteractionHand hand) {
        if (!equipActive) {
            return false;
        }
        if (hand == InteractionHand.MAIN_HAND && detachedOffhandEquip && cycleOff && !cycleMain) {
            trace("keep_detached_offhand_for_action", player);
            return true;
        }
        if (isOppositeShieldEquipInProgress(hand)) {
            return true;
        }
        if (hand == InteractionHand.MAIN_HAND && prepareDetachedOffhandForMainhandAction(player)) {
            return true;
        }
        // Only a playing equip clip is stopped here; resetToCurrent below runs in either case.
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        HumanoidArm actionArm = hand == null ? null : resolveArm(player, hand);
        if (clip != null && isEquipClip(clip) && PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            HumanoidArm equipArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
            if (actionArm != null && equipArm != null && equipArm != actionArm) {
                return true;
            }
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            PunchyAnimationManager.clearSourceHand();
        }
        resetToCurrent(player);
        return true;
    }

    /**
     * Lets a main-hand action interrupt a cycle while the off hand keeps equipping on the
     * secondary layer. Needs the off hand in the cycle and an off-hand equip clip on either layer.
     * The main hand leaves the cycle with its live stack rendered. During LOWERING the off hand
     * skips the rest of its hand_out and raises; during RAISING the captured hand_in continues as
     * secondary from the captured time.
     */
    private boolean prepareDetachedOffhandForMainhandAction(LocalPlayer player) {
        if (player == null || detachedOffhandEquip || !cycleOff) {
            return false;
        }
        HumanoidArm offArm = resolveArm(player, InteractionHand.OFF_HAND);
        PoseHandlerState preserved = captureOffhandEquipState(offArm);
        if (preserved == null) {
            return false;
        }
        renderedMain = copyStack(player.m_21205_());
        pendingMain = copyStack(player.m_21205_());
        pendingMainChange = false;
        cycleMain = false;
        skipNextEquipMain = false;
        pendingBlacklistHandInMain = false;
        vanillaHandOutMainTicks = 0;
        clearPendingMainActionClear();
        detachedOffhandEquip = true;
        trace("detach_offhand_for_mainhand_action", player);
        // swapTriggered and applyPending make the off hand's target visible before its hand_in
        // starts on the secondary layer.
        if (phase == Phase.LOWERING) {
            activeHandOutClip = preserved.clip();
            swapTriggered = true;
            applyPending(player);
            startDetachedOffhandRaising(player);
            PunchyAnimationManager.POSE_HANDLER.setIgnoreDualHanded(true);
            PunchyAnimationManager.POSE_HANDLER.setSecondaryClipPinned(true);
            debugOffhandDetach("prepareDetachedOffhandForMainhandAction.forceRaise", player, player.m_21206_());
            return true;
        }
        if (phase == Phase.RAISING) {
            activeHandInClip = preserved.clip();
            activeHandInArm = offArm;
        }
        PunchyAnimationManager.POSE_HANDLER.setSecondaryClipAtTime(preserved.clip(), offArm, resolveEquipSpeedMultiplier(), preserved.time());
        PunchyAnimationManager.POSE_HANDLER.setIgnoreDualHanded(true);
        PunchyAnimationManager.POSE_HANDLER.setSecondaryClipPinned(true);
        debugOffhandDetach("prepareDetachedOffhandForMainhandAction", player, player.m_21206_());
        applyEquipOverrides(player);
        return true;
    }

    /**
     * After landing with an empty off hand and no cycle, an off-hand cycle toward an empty stack
     * is started so the off hand plays a hand_out; the empty target makes handleLowering end it
     * without a hand_in.
     */
    private void requestFlightOffhandLandingHideInternal(LocalPlayer player) {
        if (player == null || phase != Phase.IDLE) {
            return;
        }
        ItemStack currentOff = player.m_21206_();
        if (currentOff != null && !currentOff.m_41619_()) {
            return;
        }
        // Only once landed: not gliding, not flying and on the ground.
        if (player.m_21255_() || player.m_150110_().f_35935_ || !player.m_20096_()) {
            return;
        }
        // Any cycle or pending change already in progress takes precedence.
        if (pendingMainChange || pendingOffChange || cycleMain || cycleOff) {
            return;
        }
        pendingMainChange = false;
        pendingOffChange = true;
        pendingOff = ItemStack.f_41583_;
        suppressOffhandRender = false;
        offhandRevealPending = false;
        offhandAwaitingHandIn = false;
        startLowering(player);
    }

    /**
     * Prefers an equip clip already on the off arm's secondary layer, then a primary equip clip on
     * the off arm or on both arms (null active arm); returns null when neither exists.
     */
    private PoseHandlerState captureOffhandEquipState(HumanoidArm offArm) {
        AnimationClip secondary = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
        if (secondary != null
                && isEquipClip(secondary)
                && PunchyAnimationManager.POSE_HANDLER.getSecondaryArm() == offArm) {
            return new PoseHandlerState(secondary, PunchyAnimationManager.POSE_HANDLER.getSecondaryTime());
        }
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (current != null && isEquipClip(current)) {
            HumanoidArm activeArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
            if (activeArm == null || activeArm == offArm) {
                return new PoseHandlerState(current, PunchyAnimationManager.POSE_HANDLER.getCurrentTime());
            }
        }
        return null;
    }

    /**
     * Matches the clips this machine started by identity, names hand_in and hand_out with or
     * without a suffix, and anything PunchyAnimationManager.isClipNamed maps to those names.
     */
    private boolean isEquipClip(AnimationClip clip) {
        if (clip == null) {
            return false;
        }
        if (clip == activeHandInClip || clip == activeHandOutClip) {
            return true;
        }
        String name = clip.getName();
        if (name != null && (name.equals("hand_in") || name.equals("hand_out")
                || name.startsWith("hand_in_") || name.startsWith("hand_out_"))) {
            return true;
        }
        return PunchyAnimationManager.isClipNamed(clip, "hand_in")
                || PunchyAnimationManager.isClipNamed(clip, "hand_out");
    }

    /**
     * A playing primary clip that is not an equip, throw, shot or inspect clip and either loops
     * itself or is force-looped by the pose handler.
     */
    private boolean isLoopingActionClip() {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        }
        if (isEquipClip(clip) || isBlockingEquipClip(clip)) {
            return false;
        }
        if (isInspectLikeClip(clip)) {
            return false;
        }
        return clip.isLoop() || PunchyAnimationManager.POSE_HANDLER.isForceLooping();
    }

    /**
     * Any playing primary clip that is neither an equip clip nor a throw or shot clip.
     */
    private boolean isActionClipActive() {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        }
        return !isEquipClip(clip) && !isBlockingEquipClip(clip);
    }

    /**
     * Returns true while the main hand's change must be ignored. A filled main stack cancels any
     * delay. An existing delay ends once its clip stopped, was replaced or reached the clear time,
     * and the main hand is then rendered empty directly. A new delay starts when
     * shouldDelayActionClear agrees, recording the current clip and half its length.
     */
    private boolean updatePendingActionClearMain(ItemStack currentMain, ItemStack currentOff) {
        if (currentMain != null && !currentMain.m_41619_()) {
            clearPendingMainActionClear();
            return false;
        }
        if (pendingMainActionClear) {
            if (shouldFinishPendingActionClear(pendingMainActionClearClip, pendingMainActionClearTime)) {
                renderedMain = ItemStack.f_41583_;
                pendingMainChange = false;
                clearPendingMainActionClear();
                return false;
            }
            return true;
        }
        if (!shouldDelayActionClear(currentMain, currentOff, renderedMain, renderedOff, pendingMainChange, cycleMain)) {
            return false;
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        pendingMainActionClear = true;
        pendingMainActionClearClip = clip;
        pendingMainActionClearTime = resolveActionClearTime(clip);
        return true;
    }

    /**
     * Off-hand mirror of updatePendingActionClearMain with the same rules.
     */
    private boolean updatePendingActionClearOff(ItemStack currentOff, ItemStack currentMain) {
        if (currentOff != null && !currentOff.m_41619_()) {
            clearPendingOffActionClear();
            return false;
        }
        if (pendingOffActionClear) {
            if (shouldFinishPendingActionClear(pendingOffActionClearClip, pendingOffActionClearTime)) {
                renderedOff = ItemStack.f_41583_;
                pendingOffChange = false;
                clearPendingOffActionClear();
                return false;
            }
            return true;
        }
        if (!shouldDelayActionClear(currentOff, currentMain, renderedOff, renderedMain, pendingOffChange, cycleOff)) {
            return false;
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        pendingOffActionClear = true;
        pendingOffActionClearClip = clip;
        pendingOffActionClearTime = resolveActionClearTime(clip);
        return true;
    }

    /**
     * Delays only when an action clip plays, the change is not a swap-hands exchange, no cycle or
     * pending change involves the hand, and the hand went from a rendered item to empty. When the
     * hand_out would blend from the action, the delay applies only to use-item or interact clips.
     */
    private boolean shouldDelayActionClear(ItemStack current, ItemStack oppositeCurrent, ItemStack rendered,
                                           ItemStack oppositeRendered, boolean pendingChange, boolean cycle) {
        if (!isActionClipActive()) {
            return false;
        }
        if (isFunctionalOffhandSwap(rendered, oppositeRendered, current, oppositeCurrent, true, true, false)) {
            return false;
        }
        if (shouldPreserveCurrentClipForHandOut() && !shouldFinishUseClipBeforeClearing(current, rendered)) {
            return false;
        }
        if (phase != Phase.IDLE || pendingChange || cycle) {
            return false;
        }
        return current != null && current.m_41619_() && rendered != null && !rendered.m_41619_();
    }

    /**
     * True for a hand that went from a rendered item to empty while a useItem type or interact
     * clip plays.
     */
    private boolean shouldFinishUseClipBeforeClearing(ItemStack current, ItemStack rendered) {
        if (current == null || !current.m_41619_() || rendered == null || rendered.m_41619_()) {
            return false;
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        }
        return ItemAnimationManager.isTypeActive("useItem")
                || PunchyAnimationManager.isClipNamed(clip, "interact");
    }

    /**
     * Clear time is half the clip length: a 1.2 s clip clears the hand at 0.6 s. A null clip gives
     * 0, and shouldFinishPendingActionClear then finishes on the next check.
     */
    private float resolveActionClearTime(AnimationClip clip) {
        if (clip == null) {
            return 0.0f;
        }
        return Math.max(0.0f, clip.getLength() * 0.5f);
    }

    /**
     * The delay ends as soon as the recorded clip is no longer current or playing, so an action
     * replaced early does not hold the old item.
     */
    private boolean shouldFinishPendingActionClear(AnimationClip expectedClip, float clearTime) {
        AnimationClip currentClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (expectedClip == null || currentClip != expectedClip) {
            return true;
        }
        if (!PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return true;
        }
        return PunchyAnimationManager.POSE_HANDLER.getCurrentTime() >= clearTime;
    }

    private void clearPendingActionClears() {
        clearPendingMainActionClear();
        clearPendingOffActionClear();
    }

    private void clearPendingMainActionClear() {
        pendingMainActionClear = false;
        pendingMainActionClearClip = null;
        pendingMainActionClearTime = 0.0f;
    }

    private void clearPendingOffActionClear() {
        pendingOffActionClear = false;
        pendingOffActionClearClip = null;
        pendingOffActionClearTime = 0.0f;
    }

    /**
     * True for a playing or blending-out primary clip that is a hand_in or any non-equip,
     * non-blocking clip; a running hand_out is not blended from.
     */
    private boolean shouldBlendHandOutFromCurrent() {
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (current == null || !(PunchyAnimationManager.POSE_HANDLER.isPlaying() || PunchyAnimationManager.POSE_HANDLER.isBlendOutActive())) {
            return false;
        }
        if (isBlockingEquipClip(current)) {
            return false;
        }
        if (current == activeHandInClip || PunchyAnimationManager.isClipNamed(current, "hand_in")) {
            return true;
        }
        return !isEquipClip(current);
    }

    /**
     * Rebase a hand_in from the current pose only while a swim clip plays and a hand_out is still
     * on the primary layer.
     */
    private boolean shouldBlendHandInFromCurrentDuringSwim() {
        if (!PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            return false;
        }
        AnimationClip swimClip = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
        if (swimClip != PunchyAnimationManager.SWIMING_CLIP && swimClip != PunchyAnimationManager.SWIMING_ABOVE_CLIP) {
            return false;
        }
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (current == null || !(PunchyAnimationManager.POSE_HANDLER.isPlaying() || PunchyAnimationManager.POSE_HANDLER.isBlendOutActive())) {
            return false;
        }
        if (isBlockingEquipClip(current)) {
            return false;
        }
        return current == activeHandOutClip || PunchyAnimationManager.isClipNamed(current, "hand_out");
    }

    /**
     * Rebase a hand_out from the swim handler only while swimming and with nothing playing or
     * blending out on the primary layer.
     */
    private boolean shouldBlendHandOutFromSwim() {
        if (!PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            return false;
        }
        AnimationClip swimClip = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
        if (swimClip != PunchyAnimationManager.SWIMING_CLIP && swimClip != PunchyAnimationManager.SWIMING_ABOVE_CLIP) {
            return false;
        }
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        return current == null || !(PunchyAnimationManager.POSE_HANDLER.isPlaying() || PunchyAnimationManager.POSE_HANDLER.isBlendOutActive());
    }

    /**
     * Matches the start, loop and end walk-on-water clips by name, case-insensitively, while
     * playing or blending out.
     */
    private boolean isWalkOnWaterPoseActive() {
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (current == null) {
            return false;
        }
        if (!(PunchyAnimationManager.POSE_HANDLER.isPlaying() || PunchyAnimationManager.POSE_HANDLER.isBlendOutActive())) {
            return false;
        }
        String name = current.getName();
        if (name == null || name.isBlank()) {
            return false;
        }
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        return normalized.contains("walk_on_water_start")
                || normalized.contains("walk_on_water_loop")
                || normalized.contains("walk_on_water_end");
    }

    /**
     * For a main-hand-only walk-on-water equip, keeps or moves the walk-on-water pose onto the off
     * arm as secondary at the primary's current time and speed, so the off arm keeps its pose
     * while the main hand equips.
     */
    private void preserveWalkOnWaterOffhandDuringMainhandEquip(LocalPlayer player, boolean autoWalkOnWaterBlend) {
        if (!autoWalkOnWaterBlend || player == null || !cycleMain || cycleOff) {
            return;
        }
        HumanoidArm offArm = resolveArm(player, InteractionHand.OFF_HAND);
        AnimationClip secondary = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
        if (secondary != null && PunchyAnimationManager.POSE_HANDLER.getSecondaryArm() == offArm) {
            syncWalkOnWaterSecondaryPause(secondary);
            return;
        }
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (current == null || !containsWalkOnWaterName(current)) {
            return;
        }
        // Keep the walk-on-water pose on the off arm while the main hand equips.
        PunchyAnimationManager.POSE_HANDLER.setSecondaryClipAtTime(current, offArm,
                PunchyAnimationManager.clipSpeedMultiplier(current),
                PunchyAnimationManager.POSE_HANDLER.getCurrentTime());
        syncWalkOnWaterSecondaryPause(current);
    }

    /**
     * Freezes the secondary walk-on-water loop when none of the four movement key mappings read
     * here reports down; any other clip is unpaused.
     */
    private void syncWalkOnWaterSecondaryPause(AnimationClip clip) {
        if (clip == null || !containsWalkOnWaterLoopName(clip)) {
            PunchyAnimationManager.POSE_HANDLER.setSecondaryPaused(false);
            return;
        }
        Minecraft client = Minecraft.m_91087_();
        boolean movementActive = client != null
                && client.f_91066_ != null
                && (client.f_91066_.f_92085_.m_90857_()
                || client.f_91066_.f_92087_.m_90857_()
                || client.f_91066_.f_92086_.m_90857_()
                || client.f_91066_.f_92088_.m_90857_());
        PunchyAnimationManager.POSE_HANDLER.setSecondaryPaused(!movementActive);
    }

    /**
     * The off arm's walk-on-water secondary is kept only when the off hand plays no part in the
     * equip.
     */
    private boolean shouldPreserveWalkOnWaterOffhandSecondary() {
        if (cycleOff || pendingOffChange || detachedOffhandEquip || offhandRevealPending || offhandAwaitingHandIn) {
            return false;
        }
        AnimationClip secondary = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
        HumanoidArm secondaryArm = PunchyAnimationManager.POSE_HANDLER.getSecondaryArm();
        if (secondary == null || secondaryArm == null || !containsWalkOnWaterName(secondary)) {
            return false;
        }
        Minecraft client = Minecraft.m_91087_();
        LocalPlayer player = client == null ? null : client.f_91074_;
        if (player == null) {
            return false;
        }
        return secondaryArm == resolveArm(player, InteractionHand.OFF_HAND);
    }

    private void debugWalkOnWaterEquip(String event, boolean preserveSecondary) {
        if (!LOG_WALK_ON_WATER_EQUIP_DEBUG) {
            return;
        }
        AnimationClip currentClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        AnimationClip secondaryClip = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
    }

    /**
     * Clears the secondary layer unless it holds the off arm's walk-on-water pose.
     */
    private void clearSecondaryClipUnlessPreservingWalkOnWater(String event) {
        boolean preserveWalkOnWaterSecondary = shouldPreserveWalkOnWaterOffhandSecondary();
        debugWalkOnWaterEquip(event, preserveWalkOnWaterSecondary);
        if (!preserveWalkOnWaterSecondary) {
            PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
        }
    }

    private static String debugClipName(AnimationClip clip) {
        return clip == null ? "null" : String.valueOf(clip.getName());
    }

    /**
     * True only while a walk_on_water_start clip plays and has not passed
     * WALK_ON_WATER_MIN_REBASE_TIME.
     */
    private boolean shouldDelayWalkOnWaterHandOut() {
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (!containsWalkOnWaterStartName(current)) {
            return false;
        }
        if (!PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        }
        return PunchyAnimationManager.POSE_HANDLER.getCurrentTime() <= WALK_ON_WATER_MIN_REBASE_TIME;
    }

    private boolean containsWalkOnWaterStartName(AnimationClip clip) {
        return containsWalkOnWaterNamedPhase(clip, "walk_on_water_start");
    }

    private boolean containsWalkOnWaterLoopName(AnimationClip clip) {
        return containsWalkOnWaterNamedPhase(clip, "walk_on_water_loop");
    }

    private boolean containsWalkOnWaterName(AnimationClip clip) {
        return containsWalkOnWaterNamedPhase(clip, "walk_on_water_");
    }

    /**
     * Case-insensitive substring test on the trimmed name; the needle walk_on_water_ matches
     * start, loop and end alike.
     */
    private boolean containsWalkOnWaterNamedPhase(AnimationClip clip, String needle) {
        if (clip == null || clip.getName() == null) {
            return false;
        }
        String normalized = clip.getName().trim().toLowerCase(Locale.ROOT);
        return normalized.contains(needle);
    }

    /**
     * The current clip is kept exactly when the hand_out will blend from it.
     */
    private boolean shouldPreserveCurrentClipForHandOut() {
        return shouldBlendHandOutFromCurrent();
    }

    // Earliest time at which any track leaves its neutral pose.
    private float resolveEquipBlendStartTime(AnimationClip clip) {
        if (clip == null) {
            return 0.0f;
        }
        // Example: track A has a rotated key at 0 and another at 0.25, track B a moved key at
        // 0.15; keys at 0 are ignored, A gives 0.25, B gives 0.15, so the start time is 0.15,
        // clamped to the clip length. No qualifying key gives 0.
        float firstActiveTime = Float.POSITIVE_INFINITY;
        for (BoneTrack track : clip.getTracks().values()) {
            if (track == null) {
                continue;
            }
            for (Keyframe keyframe : track.getKeyframes()) {
                if (keyframe == null) {
                    continue;
                }
                float time = keyframe.timeStamp();
                if (time > 0.0f && !isNeutralKeyframe(keyframe)) {
                    firstActiveTime = Math.min(firstActiveTime, time);
                    break;
                }
            }
        }
        if (!Float.isFinite(firstActiveTime)) {
            return 0.0f;
        }
        return Math.max(0.0f, Math.min(firstActiveTime, clip.getLength()));
    }

    /**
     * A keyframe is neutral when position and rotation are zero and scale is one, each within
     * 1e-4; a missing vector counts as neutral.
     */
    private boolean isNeutralKeyframe(Keyframe keyframe) {
        return isZeroVector(keyframe.position())
                && isZeroVector(keyframe.rotationEuler())
                && isIdentityScale(keyframe.scale());
    }

    private boolean isZeroVector(Vector3f vector) {
        return vector == null
                || (Math.abs(vector.x) < 1.0e-4f
                && Math.abs(vector.y) < 1.0e-4f
                && Math.abs(vector.z) < 1.0e-4f);
    }

    /**
     * True when any bone name contains left or right for the given arm, case-insensitively; a null
     * clip or arm or no tracks gives false.
     */
    private boolean clipHasTracksForArm(AnimationClip clip, HumanoidArm arm) {
        if (clip == null || arm == null || clip.getTracks().isEmpty()) {
            return false;
        }
        for (String boneName : clip.getTracks().keySet()) {
            if (isBoneForArm(boneName, arm)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any arm other than LEFT is matched by the substring right.
     */
    private boolean isBoneForArm(String boneName, HumanoidArm arm) {
        if (boneName == null || arm == null) {
            return false;
        }
        String normalized = boneName.toLowerCase(Locale.ROOT);
        if (arm == HumanoidArm.LEFT) {
            return normalized.contains("left");
        }
        return normalized.contains("right");
    }

    private boolean isIdentityScale(Vector3f vector) {
        return vector == null
                || (Math.abs(vector.x - 1.0f) < 1.0e-4f
                && Math.abs(vector.y - 1.0f) < 1.0e-4f
                && Math.abs(vector.z - 1.0f) < 1.0e-4f);
    }

    /**
     * Trident throw and crossbow shot clips block equips and pause a running cycle instead of
     * interrupting it.
     */
    private boolean isBlockingEquipClip(AnimationClip clip) {
        return PunchyAnimationManager.isClipNamed(clip, "use_trident_throw")
                || PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_loyalty")
                || PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_riptide")
                || PunchyAnimationManager.isClipNamed(clip, "use_crossbow_shot");
    }

    /**
     * Uses only the pose handler's current clip.
     */
    private boolean isBlockingEquipClipActive(ItemStack currentMain) {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        return PunchyAnimationManager.POSE_HANDLER.isPlaying() && isBlockingEquipClip(clip);
    }

    /**
     * Only while an item is in use: an emptied hand that is not the used one is blanked in
     * rendered, so the block does not replay its change later.
     */
    private void clearRenderedEmptyHandsWhileUseBlocksEquip(LocalPlayer player, ItemStack currentMain, ItemStack currentOff,
                                                            boolean mainChanged, boolean offChanged) {
        if (player == null || !player.m_6117_()) {
            return;
        }
        InteractionHand usedHand = player.m_7655_();
        if (mainChanged && usedHand != InteractionHand.MAIN_HAND && (currentMain == null || currentMain.m_41619_())) {
            renderedMain = ItemStack.f_41583_;
        }
        if (offChanged && usedHand != InteractionHand.OFF_HAND && (currentOff == null || currentOff.m_41619_())) {
            renderedOff = ItemStack.f_41583_;
        }
    }

    /**
     * Restarts the hand_out or hand_in of the current phase only if that clip is no longer
     * playing.
     */
    private void resumeEquipClip(LocalPlayer player) {
        if (player == null) {
            return;
        }
        if (phase == Phase.LOWERING) {
            if (!isClipPlaying(activeHandOutClip)) {
                startLowering(player);
            }
            return;
        }
        if (phase == Phase.RAISING) {
            if (!isClipPlaying(activeHandInClip)) {
                startRaising(player);
            }
        }
    }

    /**
     * Off-hand-only cycle whose pending target is empty: the hand is being emptied, so no hand_in
     * follows.
     */
    private boolean shouldSkipRaiseForOffhandRemovalBefore() {
        if (cycleMain || !cycleOff) {
            return false;
        }
        if (!pendingOffChange) {
            return false;
        }
        return pendingOff == null || pendingOff.m_41619_();
    }

    /**
     * Same decision after applyPending, using the rendered and live off-hand stacks.
     */
    private boolean shouldSkipRaiseForOffhandRemovalAfter(LocalPlayer player) {
        if (cycleMain || !cycleOff) {
            return false;
        }
        if (renderedOff != null && !renderedOff.m_41619_()) {
            return false;
        }
        ItemStack currentOff = player == null ? ItemStack.f_41583_ : player.m_21206_();
        return currentOff == null || currentOff.m_41619_();
    }

    /**
     * Ends a lowering with nothing to raise, with the same cleanup as finishRaise; a change that
     * is still pending starts a new hand_out.
     */
    private void finishLoweringWithoutRaise(LocalPlayer player) {
        phase = Phase.IDLE;
        cycleMain = false;
        cycleOff = false;
        swapTriggered = false;
        suppressOffhandRender = false;
        offhandRevealPending = false;
        offhandAwaitingHandIn = false;
        activeHandOutClip = null;
        detachedOffhandEquip = false;
        shieldOppositeEquip = false;
        pendingBlacklistHandInMain = false;
        pendingBlacklistHandInOff = false;
        blacklistTransitionHandIn = false;
        vanillaHandOutMainTicks = 0;
        vanillaHandOutOffTicks = 0;
        boolean preserveWalkOnWaterSecondary = shouldPreserveWalkOnWaterOffhandSecondary();
        debugWalkOnWaterEquip("finishLoweringWithoutRaise", preserveWalkOnWaterSecondary);
        PunchyAnimationManager.POSE_HANDLER.setIgnoreDualHanded(false);
        PunchyAnimationManager.POSE_HANDLER.setSecondaryClipPinned(false);
        if (!preserveWalkOnWaterSecondary) {
            PunchyAnimationManager.POSE_HANDLER.clearSecondaryClip();
        }
        markEquipTransitionTick(player);
        applyEquipOverrides(player);
        if (player != null) {
            PunchyClient.getWalkOnWaterStateMachine().reattachMainhandAfterEquip(player);
        }
        if (pendingMainChange || pendingOffChange) {
            startLowering(player);
        }
    }

    /**
     * Stores the player's f_19797_ value for wasEquipTransitionRecent.
     */
    private void markEquipTransitionTick(LocalPlayer player) {
        if (player == null) {
            return;
        }
        lastEquipTransitionPlayerTick = player.f_19797_;
    }

    /**
     * Example: mark 100, now 103 and maxTicks 3 gives true; maxTicks 2 gives false. A negative
     * maxTicks or no mark gives false.
     */
    public static boolean wasEquipTransitionRecent(Minecraft client, int maxTicks) {
        if (client == null || client.f_91074_ == null || maxTicks < 0) {
            return false;
        }
        int mark = lastEquipTransitionPlayerTick;
        if (mark < 0) {
            return false;
        }
        int now = client.f_91074_.f_19797_;
        // now below mark gives false, so a reset tick counter is not read as recent.
        return now >= mark && now - mark <= maxTicks;
    }

    private boolean shouldBypassTridentThrowBlock(ItemStack currentMain) {
        if (currentMain == null || currentMain.m_41619_()) {
            return false;
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (!PunchyAnimationManager.isClipNamed(clip, "use_trident_throw")
                && !PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_loyalty")
                && !PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_riptide")) {
            return false;
        }
        return hasItemChanged(renderedMain, currentMain);
    }

    /**
     * Suppressed while a reveal is pending, and while an off-hand cycle lowers a rendered-empty
     * off hand.
     */
    private boolean shouldSuppressOffhandRender(ItemStack currentOff) {
        if (offhandRevealPending) {
            return true;
        }
        if (phase == Phase.LOWERING && cycleOff && (renderedOff == null || renderedOff.m_41619_())) {
            return true;
        }
        return false;
    }

    /**
     * Cleared once a hand_in covering the off hand plays; set when an item arrives in an off hand
     * rendered empty; cleared when the off hand is empty with no pending item.
     */
    private void updateOffhandRevealPending(LocalPlayer player, ItemStack currentOff, boolean offChanged) {
        if (isHandInActive() && shouldClearOffhandReveal(player)) {
            offhandRevealPending = false;
            return;
        }
        boolean renderedEmpty = renderedOff == null || renderedOff.m_41619_();
        boolean currentHasItem = currentOff != null && !currentOff.m_41619_();
        if (renderedEmpty && currentHasItem && (offChanged || pendingOffChange)) {
            offhandRevealPending = true;
            return;
        }
        if (!currentHasItem && (pendingOff == null || pendingOff.m_41619_()) && !pendingOffChange) {
            offhandRevealPending = false;
        }
    }

    /**
     * Set on the empty-to-filled edge of the live off hand and cleared when it empties or a
     * covering hand_in plays.
     */
    private void updateOffhandAwaitingHandIn(LocalPlayer player, ItemStack currentOff) {
        boolean handInActive = isHandInActive();
        if (handInActive && shouldClearOffhandReveal(player)) {
            offhandAwaitingHandIn = false;
            lastOffhandEmpty = currentOff == null || currentOff.m_41619_();
            return;
        }
        boolean currentEmpty = currentOff == null || currentOff.m_41619_();
        if (lastOffhandEmpty && !currentEmpty) {
            offhandAwaitingHandIn = true;
        } else if (currentEmpty) {
            offhandAwaitingHandIn = false;
        }
        lastOffhandEmpty = currentEmpty;
    }

    /**
     * In detached mode the hand_in lives on the secondary layer, so only its identity is checked;
     * otherwise the primary clip must also be playing.
     */
    private boolean isHandInActive() {
        boolean detachedOffhandHandIn = detachedOffhandEquip && cycleOff && !cycleMain;
        AnimationClip clip = detachedOffhandHandIn
                ? PunchyAnimationManager.POSE_HANDLER.getSecondaryClip()
                : PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        return phase == Phase.RAISING
                && clip != null
                && clip == activeHandInClip
                && (detachedOffhandHandIn || PunchyAnimationManager.POSE_HANDLER.isPlaying());
    }

    /**
     * A null player or an off-hand cycle counts as covering; otherwise only a hand_in recorded on
     * the off arm does.
     */
    private boolean shouldClearOffhandReveal(LocalPlayer player) {
        if (player == null) {
            return true;
        }
        if (cycleOff) {
            return true;
        }
        HumanoidArm offArm = resolveArm(player, InteractionHand.OFF_HAND);
        if (activeHandInArm == null) {
            return false;
        }
        return activeHandInArm == offArm;
    }

    /**
     * Abandons every off-hand part of the equip so a pose override can own the off arm: the off
     * hand adopts its live stack, off-hand flags and clips are dropped and a primary off-arm equip
     * clip is stopped. A main-hand cycle keeps running; without one the phase returns to IDLE.
     * Returns false when no off-hand transition was active.
     */
    private boolean cancelOffhandTransitionForPoseOverrideInternal(LocalPlayer player) {
        if (player == null) {
            return false;
        }
        HumanoidArm offArm = resolveArm(player, InteractionHand.OFF_HAND);
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        AnimationClip secondary = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
        boolean primaryOffhandEquip = current != null
                && PunchyAnimationManager.POSE_HANDLER.isPlaying()
                && isEquipClip(current)
                && PunchyAnimationManager.POSE_HANDLER.getActiveArm() == offArm;
        boolean secondaryOffhandEquip = secondary != null && isEquipClip(secondary);
        boolean offhandStateActive = cycleOff
                || pendingOffChange
                || offhandRevealPending
                || offhandAwaitingHandIn
                || primaryOffhandEquip
                || secondaryOffhandEquip;
        if (!offhandStateActive) {
            return false;
        }

        pendingOff = copyStack(player.m_21206_());
        renderedOff = copyStack(player.m_21206_());
        pendingOffChange = false;
        cycleOff = false;
        suppressOffhandRender = false;
        offhandRevealPending = false;
        offhandAwaitingHandIn = false;
        detachedOffhandEquip = false;
        shieldOppositeEquip = false;
        pendingBlacklistHandInOff = false;
        vanillaHandOutOffTicks = 0;

        if (primaryOffhandEquip) {
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            PunchyAnimationManager.clearSourceHand();
        }
        if (secondaryOffhandEquip) {
            clearSecondaryClipUnlessPreservingWalkOnWater("finishPrimaryOffhandEquip");
        }
        if (!cycleMain) {
            phase = Phase.IDLE;
            activeHandInClip = null;
            activeHandInSecondaryClip = null;
            activeHandOutClip = null;
            activeHandInArm = null;
        }
        applyEquipOverrides(player);
        return true;
    }

    /**
     * Raises the detached off hand on the secondary layer: its target (pending if filled, else
     * live) becomes rendered at once, and an empty target ends the cycle without a hand_in.
     */
    private void startDetachedOffhandRaising(LocalPlayer player) {
        suppressOffhandRender = false;
        if (player != null) {
            ItemStack targetOff = pendingOff != null && !pendingOff.m_41619_() ? pendingOff : player.m_21206_();
            if (targetOff == null || targetOff.m_41619_()) {
                finishLoweringWithoutRaise(player);
                return;
            }
            renderedOff = copyStack(targetOff);
            pendingOff = copyStack(targetOff);
            pendingOffChange = false;
            debugOffhandDetach("startDetachedOffhandRaising.sync", player, targetOff);
        }
        EquipSelection selection = resolveHandInClip(player);
        AnimationClip clip = selection.clip;
        if (clip == null) {
            CustomAnimationResolver.applyLoopSpeed(null);
            clip = PunchyAnimationManager.resolveHandedClip("hand_in", Minecraft.m_91087_(), InteractionHand.OFF_HAND);
        } else {
            CustomAnimationResolver.applyLoopSpeed(selection.entry);
        }
        if (clip == null) {
            ItemAnimationManager.forceTypeOnce(net.minecraft.world.InteractionHand.OFF_HAND, "hand_in");
            phase = Phase.IDLE;
            cycleOff = false;
            detachedOffhandEquip = false;
            shieldOppositeEquip = false;
            blacklistTransitionHandIn = false;
            return;
        }
        activeHandInClip = clip;
        // The off arm is cleared on the primary layer so the action does not keep posing it while
        // its hand_in plays.
        activeHandInArm = player == null ? null : resolveArm(player, InteractionHand.OFF_HAND);
        applyEquipOverrides(player);
        if (activeHandInArm != null) {
            PunchyAnimationManager.POSE_HANDLER.requestClearArm(activeHandInArm);
        }
        // The detached off hand plays its hand-in as the secondary clip, leaving the primary for the action.
        PunchyAnimationManager.POSE_HANDLER.setSecondaryClipAtTime(clip, activeHandInArm, resolveEquipSpeedMultiplier(), 0.0f);
        debugOffhandDetach("startDetachedOffhandRaising.play", player, player != null ? player.m_21206_() : ItemStack.f_41583_);
        blacklistTransitionHandIn = false;
        phase = Phase.RAISING;
    }

    private void debugOffhandTransition(String event, LocalPlayer player) {
        if (!LOG_EQUIP_ACTION_TRACE) {
            return;
        }
    }

    private void trace(String event, LocalPlayer player) {
        if (!LOG_EQUIP_ACTION_TRACE) {
            return;
        }
        AnimationClip currentClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        AnimationClip secondaryClip = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
    }

    private static String stackName(ItemStack stack) {
        return stack == null || stack.m_41619_()
                ? "empty"
                : String.valueOf(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()));
    }

    /**
     * Detaches the off hand only when its equip clip already plays on the off arm's secondary
     * layer; the main hand leaves the cycle with its live stack rendered.
     */
    private boolean tryDetachOffhandDuringAction(LocalPlayer player) {
        if (player == null || detachedOffhandEquip || !cycleOff) {
            return false;
        }
        AnimationClip secondary = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
        HumanoidArm offArm = resolveArm(player, InteractionHand.OFF_HAND);
        if (secondary == null || !isEquipClip(secondary) || PunchyAnimationManager.POSE_HANDLER.getSecondaryArm() != offArm) {
            return false;
        }
        renderedMain = copyStack(player.m_21205_());
        pendingMain = copyStack(player.m_21205_());
        pendingMainChange = false;
        cycleMain = false;
        skipNextEquipMain = false;
        pendingBlacklistHandInMain = false;
        vanillaHandOutMainTicks = 0;
        clearPendingMainActionClear();
        detachedOffhandEquip = true;
        if (phase == Phase.RAISING) {
            activeHandInArm = offArm;
        }
        applyEquipOverrides(player);
        debugOffhandDetach("tryDetachOffhandDuringAction.detach", player, player.m_21206_());
        return true;
    }

    private void logOffhandState(LocalPlayer player, ItemStack currentOff) {
        if (!LOG_EQUIP_ACTION_TRACE) {
            return;
        }
    }

    /**
     * Reads the secondary layer in detached or shield mode and the primary otherwise; with no clip
     * on that layer the swap happens at once.
     */
    private boolean shouldSwapNow() {
        if ((detachedOffhandEquip && cycleOff && !cycleMain) || shieldOppositeEquip) {
            AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
            if (clip == null) {
                return true;
            }
            float time = PunchyAnimationManager.POSE_HANDLER.getSecondaryTime();
            boolean swapNow = clip.isEffectActive(EFFECT_SWAP_END, time)
                    || clip.isEffectActive(EFFECT_SWAP, time)
                    || clip.isEffectActive(EFFECT_SWAP_ITEM, time);
            return swapNow;
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null) {
            return true;
        }
        float time = PunchyAnimationManager.POSE_HANDLER.getCurrentTime();
        return clip.isEffectActive(EFFECT_SWAP_END, time)
                || clip.isEffectActive(EFFECT_SWAP, time)
                || clip.isEffectActive(EFFECT_SWAP_ITEM, time);
    }

    /**
     * In detached or shield mode a clip counts as playing while it is still set on the secondary
     * layer.
     */
    private boolean isClipPlaying(AnimationClip clip) {
        if ((detachedOffhandEquip && cycleOff && !cycleMain) || shieldOppositeEquip) {
            return clip != null && PunchyAnimationManager.POSE_HANDLER.getSecondaryClip() == clip;
        }
        return clip != null
                && PunchyAnimationManager.POSE_HANDLER.isPlaying()
                && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip;
    }

    /**
     * Identity check against the secondary layer; a null clip gives false.
     */
    private boolean isSecondaryEquipClipPlaying(AnimationClip clip) {
        return clip != null && PunchyAnimationManager.POSE_HANDLER.getSecondaryClip() == clip;
    }

    /**
     * Example: a 0.5 s hand_out enters the window at 0.45 s. A zero-length clip is in the window
     * at once.
     */
    private boolean isHandOutInEarlyTransitionWindow() {
        if ((detachedOffhandEquip && cycleOff && !cycleMain) || shieldOppositeEquip) {
            AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getSecondaryClip();
            if (clip == null || clip != activeHandOutClip) {
                return false;
            }
            float length = clip.getLength();
            if (length <= 0.0f) {
                return true;
            }
            float time = PunchyAnimationManager.POSE_HANDLER.getSecondaryTime();
            // On the secondary layer the time must also exceed 0.05 s, so a clip of 0.04 s waits
            // until past 0.05 s instead of swapping on its first tick.
            return time > HAND_OUT_TO_HAND_IN_EARLY_TRANSITION_SECONDS
                    && time >= Math.max(0.0f, length - HAND_OUT_TO_HAND_IN_EARLY_TRANSITION_SECONDS);
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null || clip != activeHandOutClip || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        }
        float length = clip.getLength();
        if (length <= 0.0f) {
            return true;
        }
        return PunchyAnimationManager.POSE_HANDLER.getCurrentTime() >= Math.max(0.0f, length - HAND_OUT_TO_HAND_IN_EARLY_TRANSITION_SECONDS);
    }

    /**
     * A negative slot means it could not be read and never counts as a change.
     */
    private boolean updateHotbarSlot(LocalPlayer player) {
        int slot = resolveSelectedSlot(player);
        if (slot < 0) {
            return false;
        }
        boolean changed = slot != lastHotbarSlot;
        lastHotbarSlot = slot;
        return changed;
    }

    /**
     * False only when both stacks are empty.
     */
    private boolean shouldAnimateHotbarChange(ItemStack rendered, ItemStack current) {
        return !rendered.m_41619_() || !current.m_41619_();
    }

    /**
     * Needs a slot change within the last HOTBAR_RAPID_WINDOW_TICKS and at least
     * HOTBAR_RAPID_MIN_STREAK changes in the streak.
     */
    private boolean isRapidHotbarScrollActive() {
        return hotbarRapidWindowTicks > 0 && hotbarChangeStreak >= HOTBAR_RAPID_MIN_STREAK;
    }

    /**
     * Takes the previous stacks from pending when a change is pending for that hand, otherwise
     * from rendered.
     */
    private void recordFunctionalSwapIfNeeded(LocalPlayer player,
                                              ItemStack currentMain, ItemStack currentOff,
                                              boolean mainChanged, boolean offChanged,
                                              boolean hotbarChanged) {
        ItemStack previousMain = pendingMainChange ? pendingMain : renderedMain;
        ItemStack previousOff = pendingOffChange ? pendingOff : renderedOff;
        recordFunctionalSwapIfNeeded(player, previousMain, previousOff,
                currentMain, currentOff, mainChanged, offChanged, hotbarChanged);
    }

    private void recordFunctionalSwapIfNeeded(LocalPlayer player,
                                              ItemStack previousMain, ItemStack previousOff,
                                              ItemStack currentMain, ItemStack currentOff,
                                              boolean mainChanged, boolean offChanged,
                                              boolean hotbarChanged) {
        if (player == null) {
            return;
        }
        if (!isFunctionalOffhandSwap(previousMain, previousOff,
                currentMain, currentOff, mainChanged, offChanged, hotbarChanged)) {
            return;
        }
        trimFunctionalSwapTicks(player.f_19797_);
        recentFunctionalSwapTicks.addLast(player.f_19797_);
    }

    /**
     * Trims first, so old entries never count toward the burst.
     */
    private boolean isFunctionalSwapBurstActive(LocalPlayer player) {
        if (player == null) {
            return false;
        }
        trimFunctionalSwapTicks(player.f_19797_);
        return recentFunctionalSwapTicks.size() >= F_SWAP_BURST_MIN_COUNT;
    }

    /**
     * True when the newest recorded exchange happened on the current player tick.
     */
    private boolean wasFunctionalSwapRecordedThisTick(LocalPlayer player) {
        if (player == null) {
            return false;
        }
        trimFunctionalSwapTicks(player.f_19797_);
        Integer latestTick = recentFunctionalSwapTicks.peekLast();
        return latestTick != null && latestTick.intValue() == player.f_19797_;
    }

    // Drops recorded swap ticks older than the burst window.
    private void trimFunctionalSwapTicks(int now) {
        // Example: now 120 with entries 105 and 112; 15 ticks exceeds the window of 10 so 105 is
        // dropped, 8 does not so 112 stays, leaving one entry and no burst.
        while (!recentFunctionalSwapTicks.isEmpty()) {
            int tick = recentFunctionalSwapTicks.peekFirst().intValue();
            if (now - tick <= F_SWAP_BURST_WINDOW_TICKS) {
                break;
            }
            recentFunctionalSwapTicks.removeFirst();
        }
    }

    // True when main and off hand simply exchanged their stacks (the swap-hands key).
    private boolean isFunctionalOffhandSwap(ItemStack previousMain, ItemStack previousOff,
                                            ItemStack currentMain, ItemStack currentOff,
                                            boolean mainChanged, boolean offChanged,
                                            boolean hotbarChanged) {
        // Hotbar-driven changes and changes of only one hand never count.
        if (hotbarChanged || !mainChanged || !offChanged) {
            return false;
        }
        return areEquivalentStacks(previousMain, currentOff)
                && areEquivalentStacks(previousOff, currentMain);
    }

    /**
     * Equivalence uses the same rules as hasItemChanged, so damage and crossbow charge differences
     * still match.
     */
    private boolean areEquivalentStacks(ItemStack left, ItemStack right) {
        return !hasItemChanged(left, right);
    }

    /**
     * One arm for a single cycling hand, null for two hands or none.
     */
    private HumanoidArm resolveActiveArm(LocalPlayer player) {
        if (cycleMain && cycleOff) {
            return null;
        }
        if (cycleMain) {
            return resolveArm(player, InteractionHand.MAIN_HAND);
        }
        if (cycleOff) {
            return resolveArm(player, InteractionHand.OFF_HAND);
        }
        return null;
    }

    /**
     * The main hand maps to the arm m_5737_ reports and the off hand to the other one; player must
     * be non-null.
     */
    private HumanoidArm resolveArm(LocalPlayer player, InteractionHand hand) {
        boolean mainRight = player.m_5737_() == HumanoidArm.RIGHT;
        if (hand == InteractionHand.MAIN_HAND) {
            return mainRight ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
        }
        return mainRight ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
    }

    /**
     * A null player or arm maps to the main hand.
     */
    private InteractionHand resolveHandForArm(LocalPlayer player, HumanoidArm arm) {
        if (player == null || arm == null) {
            return InteractionHand.MAIN_HAND;
        }
        return resolveArm(player, InteractionHand.MAIN_HAND) == arm
                ? InteractionHand.MAIN_HAND
                : InteractionHand.OFF_HAND;
    }

    /**
     * hand_out clips are chosen from the rendered stacks, which still hold the outgoing items.
     */
    private EquipSelection resolveHandOutClip() {
        EquipSelection mainSelection = cycleMain
                ? resolveCustomEquipClip(renderedMain, InteractionHand.MAIN_HAND, "hand_out")
                : new EquipSelection(null, null, InteractionHand.MAIN_HAND, false);
        EquipSelection offSelection = cycleOff
                ? resolveCustomEquipClip(renderedOff, InteractionHand.OFF_HAND, "hand_out")
                : new EquipSelection(null, null, InteractionHand.OFF_HAND, false);
        return chooseEquipSelection(mainSelection, offSelection);
    }

    /**
     * hand_in clips are chosen from the incoming stacks for the cycling hands.
     */
    private EquipSelection resolveHandInClip(LocalPlayer player) {
        ItemStack mainTarget = resolveRaiseTargetStack(InteractionHand.MAIN_HAND, pendingMain, renderedMain, player);
        ItemStack offTarget = resolveRaiseTargetStack(InteractionHand.OFF_HAND, pendingOff, renderedOff, player);
        EquipSelection mainSelection = cycleMain
                ? resolveCustomEquipClip(mainTarget, InteractionHand.MAIN_HAND, "hand_in")
                : new EquipSelection(null, null, InteractionHand.MAIN_HAND, false);
        EquipSelection offSelection = cycleOff
                ? resolveCustomEquipClip(offTarget, InteractionHand.OFF_HAND, "hand_in")
                : new EquipSelection(null, null, InteractionHand.OFF_HAND, false);
        return chooseEquipSelection(mainSelection, offSelection);
    }

    /**
     * Order: a filled pending stack, then the filled live stack, then the filled rendered stack,
     * then ItemStack.f_41583_.
     */
    private ItemStack resolveRaiseTargetStack(InteractionHand hand, ItemStack pending, ItemStack rendered, LocalPlayer player) {
        if (pending != null && !pending.m_41619_()) {
            return pending;
        }
        ItemStack live = ItemStack.f_41583_;
        if (player != null) {
            live = hand == InteractionHand.OFF_HAND ? player.m_21206_() : player.m_21205_();
        }
        if (live != null && !live.m_41619_()) {
            return live;
        }
        if (rendered != null && !rendered.m_41619_()) {
            return rendered;
        }
        return ItemStack.f_41583_;
    }

    /**
     * Looks up the custom entry and resolves a clip by its name or by the type fallback; without a
     * clip the entry is still returned so its settings can apply.
     */
    private EquipSelection resolveCustomEquipClip(ItemStack stack, InteractionHand hand, String type) {
        if (stack == null || type == null) {
            return new EquipSelection(null, null, hand, false);
        }
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, type);
        CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(
                stack, type, entry, Minecraft.m_91087_(), hand);
        if (lookup.clip() == null) {
            return new EquipSelection(null, entry, hand, false);
        }
        // Explicit only when a non-blank custom name resolved the clip rather than the type
        // fallback.
        boolean explicitCustom = !lookup.usedTypeFallback()
                && lookup.resolvedName() != null
                && !lookup.resolvedName().isBlank();
        return new EquipSelection(lookup.clip(), entry, hand, explicitCustom);
    }

    /**
     * Prefers a hand with a clip; with both, an off-hand-only walk-on-water cycle takes the off
     * hand, then an explicit custom clip beats a fallback, and ties go to the main hand.
     */
    private EquipSelection chooseEquipSelection(EquipSelection mainSelection, EquipSelection offSelection) {
        if (mainSelection.clip == null) {
            return offSelection;
        }
        if (offSelection.clip == null) {
            return mainSelection;
        }
        if (isWalkOnWaterPoseActive() && cycleOff && !cycleMain) {
            return offSelection;
        }
        if (mainSelection.explicitCustom != offSelection.explicitCustom) {
            return mainSelection.explicitCustom ? mainSelection : offSelection;
        }
        return mainSelection;
    }

    private float resolveEquipSpeedMultiplier() {
        return 1.0f / Math.max(0.01f, PunchyAnimationManager.ANIMATION_SPEED);
    }

    /**
     * Null and empty stacks all become ItemStack.f_41583_, so rendered and pending fields hold no
     * null after a copy.
     */
    private ItemStack copyStack(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return ItemStack.f_41583_;
        }
        return stack.m_41777_();
    }

    private String debugStack(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return "empty";
        }
        return String.valueOf(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()));
    }

    private String clipName(AnimationClip clip) {
        if (clip == null) {
            return "null";
        }
        String name = clip.getName();
        return name == null || name.isBlank() ? "<unnamed>" : name;
    }

    private String formatDebugTime(float value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    private void debugOffhandDetach(String event, LocalPlayer player, ItemStack currentOff) {
    }

    /**
     * clip may be null; entry is the custom tuning entry if one was found; explicitCustom marks a
     * clip found by a resolved custom name rather than the type fallback.
     */
    private record EquipSelection(AnimationClip clip, PunchyTuningConfig.CustomAnimationEntry entry, InteractionHand hand, boolean explicitCustom) {
    }

    /**
     * A clip and its playback time, captured so a detached off-hand equip can continue from where
     * it was.
     */
    private record PoseHandlerState(AnimationClip clip, float time) {
    }

    /**
     * Both checks defer to PunchyConfig.
     */
    private boolean wasItemBlacklisted(ItemStack stack) {
        return PunchyConfig.isItemBlacklisted(stack);
    }

    private boolean isHandBlacklisted(LocalPlayer player, InteractionHand hand) {
        return PunchyConfig.isHandBlacklisted(player, hand);
    }

    // Compares item and tag, ignoring damage, capability data and crossbow charge state.
    private boolean hasItemChanged(ItemStack previous, ItemStack current) {
        ItemStack prev = previous == null ? ItemStack.f_41583_ : previous;
        ItemStack now = current == null ? ItemStack.f_41583_ : current;
        // Example: two swords differing only in their Damage tag count as unchanged, and a
        // crossbow differing only in Charged or ChargedProjectiles does too; any other tag
        // difference counts as a change.
        if (prev.m_41619_() != now.m_41619_()) {
            return true;
        }
        if (prev.m_41619_() && now.m_41619_()) {
            return false;
        }
        if (!prev.m_150930_(now.m_41720_())) {
            return true;
        }
        CompoundTag prevTag = prev.m_41783_();
        CompoundTag nowTag = now.m_41783_();
        if (prevTag == null && nowTag == null) {
            return false;
        }
        CompoundTag prevCopy = prevTag == null ? null : prevTag.m_6426_();
        CompoundTag nowCopy = nowTag == null ? null : nowTag.m_6426_();
        if (prevCopy != null) {
            prevCopy.m_128473_("Damage");
            prevCopy.m_128473_(FORGE_CAPS_TAG);
            prevCopy.m_128473_(POWAH_TILE_DATA_TAG);
        }
        if (nowCopy != null) {
            nowCopy.m_128473_("Damage");
            nowCopy.m_128473_(FORGE_CAPS_TAG);
            nowCopy.m_128473_(POWAH_TILE_DATA_TAG);
        }
        if (prev.m_41720_() instanceof CrossbowItem) {
            if (prevCopy != null) {
                prevCopy.m_128473_("Charged");
                prevCopy.m_128473_("ChargedProjectiles");
            }
            if (nowCopy != null) {
                nowCopy.m_128473_("Charged");
                nowCopy.m_128473_("ChargedProjectiles");
            }
        }
        return !Objects.equals(prevCopy, nowCopy);
    }

    /**
     * Consumes the latch for the hand it matches. A trident swap during a trident action or a
     * flagged main-hand stack wins before the off hand is checked.
     */
    private boolean shouldSkipHandEquipOnSwap(ItemStack currentMain, ItemStack currentOff,
                                              boolean mainChanged, boolean offChanged) {
        if (!mainChanged && !offChanged) {
            return false;
        }
        if (mainChanged && shouldIgnoreMainhandTridentSwap(currentMain)) {
            skipNextEquipMain = false;
            return true;
        }
        if (mainChanged && (hasSkipHandEquipFlag(renderedMain, currentMain) || skipNextEquipMain)) {
            skipNextEquipMain = false;
            return true;
        }
        if (offChanged && (hasSkipHandEquipFlag(renderedOff, currentOff) || skipNextEquipOff)) {
            skipNextEquipOff = false;
            return true;
        }
        return false;
    }

    /**
     * A swap from or to a trident is done without animation while a trident action blocks equips
     * or a trident use or throw clip is current.
     */
    private boolean shouldIgnoreMainhandTridentSwap(ItemStack currentMain) {
        ItemStack previousMain = renderedMain == null ? ItemStack.f_41583_ : renderedMain;
        ItemStack nextMain = currentMain == null ? ItemStack.f_41583_ : currentMain;
        boolean tridentRelated = previousMain.m_41720_() instanceof net.minecraft.world.item.TridentItem
                || nextMain.m_41720_() instanceof net.minecraft.world.item.TridentItem;
        if (!tridentRelated) {
            return false;
        }
        Minecraft client = Minecraft.m_91087_();
        if (TridentStateMachine.isRecentActionBlockingEquip(client)) {
            return true;
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (PunchyAnimationManager.isClipNamed(clip, "use_trident")
                || PunchyAnimationManager.isClipNamed(clip, "use_trident_throw")
                || PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_loyalty")
                || PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_riptide")) {
            return true;
        }
        return PunchyAnimationManager.POSE_HANDLER.isBlendOutActive()
                && (PunchyAnimationManager.isClipNamed(clip, "use_trident_throw")
                || PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_loyalty")
                || PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_riptide"));
    }

    /**
     * True only when the off hand changed to empty and was rendered holding a trident.
     */
    private boolean shouldHideOffhandTridentThrowCache(ItemStack currentOff, boolean offChanged) {
        if (!offChanged || currentOff == null || !currentOff.m_41619_()) {
            return false;
        }
        ItemStack previousOff = renderedOff == null ? ItemStack.f_41583_ : renderedOff;
        return previousOff.m_41720_() instanceof net.minecraft.world.item.TridentItem;
    }

    /**
     * Latches are set only while a non-equip, non-blocking clip plays, so the flag is seen while
     * its use clip runs.
     */
    private void updateSkipEquipLatches(ItemStack currentMain, ItemStack currentOff) {
        if (!isSkipHandEquipWindowActive()) {
            return;
        }
        if (hasSkipHandEquipFlagForStack(currentMain)) {
            skipNextEquipMain = true;
        }
        if (hasSkipHandEquipFlagForStack(currentOff)) {
            skipNextEquipOff = true;
        }
    }

    /**
     * Either stack of the change, or a throwable emptied by its use clip, asks to skip the equip.
     */
    private boolean hasSkipHandEquipFlag(ItemStack previous, ItemStack current) {
        if (isThrowableConsumedToEmpty(previous, current)) {
            return true;
        }
        return hasSkipHandEquipFlagForStack(previous) || hasSkipHandEquipFlagForStack(current);
    }

    /**
     * A throwable that went empty counts only while its useItem custom clip or the throw_item clip
     * is current.
     */
    private boolean isThrowableConsumedToEmpty(ItemStack previous, ItemStack current) {
        if (!isThrowableSkipEquipStack(previous)) {
            return false;
        }
        if (current != null && !current.m_41619_()) {
            return false;
        }
        AnimationClip activeClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (activeClip == null) {
            return false;
        }
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(previous, "useItem");
        if (entry != null && isEntryActiveForCurrentUseClip(entry, "useItem", activeClip)) {
            return true;
        }
        return PunchyAnimationManager.isClipNamed(activeClip, "throw_item");
    }

    /**
     * Throwables for isThrowableConsumedToEmpty are this fixed set of seven items, matched with
     * m_150930_.
     */
    private boolean isThrowableSkipEquipStack(ItemStack stack) {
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
     * True when a drink, eat or item-use entry for the stack asks to skip the equip and its use
     * clip is the current one.
     */
    private boolean hasSkipHandEquipFlagForStack(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        AnimationClip activeClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (activeClip == null) {
            return false;
        }
        // Types are tried in this order and the first entry whose clip is current decides.
        for (String type : new String[]{"useDrink", "useEat", "useItem"}) {
            PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, type);
            if (!CustomAnimationResolver.shouldSkipHandEquip(entry)) {
                continue;
            }
            if (isEntryActiveForCurrentUseClip(entry, type, activeClip)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any playing primary clip that is neither an equip nor a throw or shot clip opens the skip
     * window.
     */
    private boolean isSkipHandEquipWindowActive() {
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) {
            return false;
        }
        return !isEquipClip(clip) && !isBlockingEquipClip(clip);
    }

    /**
     * A custom entry with a single clip name matches that clip; otherwise the type maps to
     * built-in use clip names.
     */
    private boolean isEntryActiveForCurrentUseClip(PunchyTuningConfig.CustomAnimationEntry entry, String type, AnimationClip activeClip) {
        if (activeClip == null || type == null) {
            return false;
        }
        String customName = CustomAnimationResolver.resolveSingleName(entry);
        if (customName != null && !customName.isBlank()) {
            return PunchyAnimationManager.isClipNamed(activeClip, customName);
        }
        // The type is trimmed, lowercased and stripped of underscores, so use_Drink and useDrink
        // both match usedrink.
        String normalized = type.trim().toLowerCase(Locale.ROOT).replace("_", "");
        if ("usedrink".equals(normalized)) {
            return PunchyAnimationManager.isClipNamed(activeClip, "use_drink");
        }
        if ("useeat".equals(normalized)) {
            return PunchyAnimationManager.isClipNamed(activeClip, "use_eat");
        }
        if ("useitem".equals(normalized)) {
            return PunchyAnimationManager.isClipNamed(activeClip, "interact")
                    || PunchyAnimationManager.isClipNamed(activeClip, "mining_use_foward")
                    || PunchyAnimationManager.isClipNamed(activeClip, "mining_use_digging");
        }
        return false;
    }

    /**
     * Any failure reading the selected slot gives -1, which updateHotbarSlot ignores.
     */
    private int resolveSelectedSlot(LocalPlayer player) {
        if (player == null) {
            return -1;
        }
        Inventory inventory = player.m_150109_();
        if (inventory == null) {
            return -1;
        }
        try {
            return inventory.f_35977_;
        } catch (Exception ignored) {
            return -1;
        }
    }
}
