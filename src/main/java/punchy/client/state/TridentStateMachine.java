/*
 * Turns the local player's trident use into animation requests: a looping or held charge clip
 * while use is held, a throw clip on release, and an equip-cycle hand-off when a Loyalty trident
 * comes back. tick runs once per client tick and compares this tick's use state with wasUsing and
 * lastUsedHand to detect a start, a hand switch or a release. Clips are played through
 * AnimationIntentCoordinator requests, whose callbacks set activeClip and the loyalty tracking
 * fields. A static timestamp of the latest charge or throw lets isRecentActionBlockingEquip hold
 * off equip animations for 12 ticks.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

public class TridentStateMachine {
    private boolean wasUsing; // 上一帧是否在使用三叉戟
    private InteractionHand lastHand = InteractionHand.MAIN_HAND; // 上一帧使用时的手
    private AnimationClip activeClip;
    /**
     * Minimum charge, as counted in lastUseTicks, for a release to count as a throw; shorter
     * releases just stop the clip.
     */
    private static final int THROW_MIN_CHARGE_TICKS = 10;
    private static final int RECENT_ACTION_BLOCK_TICKS = 12;
    /**
     * Static, so it is shared by every instance; -1 means no recent action.
     */
    private static int lastRecentActionPlayerTick = -1;
    private boolean lastWasRiptide;
    private boolean lastWasLoyalty;
    private int lastUseTicks;
    private InteractionHand lastUsedHand;
    private boolean waitingLoyaltyReturn;
    private boolean loyaltyHandBecameEmpty;
    /**
     * Player tick and selected hotbar slot recorded when a Loyalty throw starts; both are -1 when
     * nothing is tracked.
     */
    private int loyaltyThrowStartTick = -1;
    private int loyaltyThrowStartHotbarSlot = -1;
    private InteractionHand loyaltyReturnHand = InteractionHand.MAIN_HAND;
    private String lastPreferredOption;
    /**
     * Hotbar slot selected when main-hand charging began, or -1 for the off hand; a change before
     * release cancels the throw.
     */
    private int chargedHotbarSlot = -1;

    public void tick(Minecraft mc) {
        if (mc == null || mc.f_91074_ == null) return;
        ItemStack usingStack = mc.f_91074_.m_21211_();
        boolean isTrident = usingStack.m_41720_() instanceof TridentItem;
        // usingNow needs an item in use, that item to be a trident and the use key held; losing
        // any one of these counts as a release on this tick.
        boolean useDown = mc.f_91066_ != null && mc.f_91066_.f_92095_.m_90857_();
        boolean usingNow = mc.f_91074_.m_6117_() && isTrident && useDown;
        InteractionHand usedHand = mc.f_91074_.m_7655_();

        // For a blacklisted hand, any clip from the previous tick is dropped and the state reads
        // as not using, so no throw fires and the next allowed tick starts the charge clip afresh.
        if (usingNow && PunchyAnimationManager.isHandBlacklisted(mc, usedHand)) {
            if (wasUsing) {
                activeClip = null;
                PunchyAnimationManager.clearSourceHand();
            }
            wasUsing = false;
            return;
        }

        // An equip animation in progress must be aborted first; if the abort fails, the tick ends
        // before wasUsing is updated, so the start is retried on the next tick.
        if (usingNow && HandEquipStateMachine.isEquipInProgress()) {
            if (!HandEquipStateMachine.abortEquipForAction(mc, usedHand)) {
                return;
            }
        }

        if (usingNow) {
            lastRecentActionPlayerTick = mc.f_91074_.f_19797_;
            // Recomputed on every held tick so the release branch sees the latest value; e.g. a
            // stack value of 50 and a player value of 39 give 50 - 40 = 10, exactly
            // THROW_MIN_CHARGE_TICKS.
            lastUseTicks = usingStack.m_41779_() - (mc.f_91074_.m_21212_() + 1);
            lastPreferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(usingStack);
            // Enchantment lookups only run while a world is loaded; any error treats the trident
            // as having neither enchantment.
            try {
                if (mc.f_91073_ != null) {
                    lastWasRiptide = EnchantmentHelper.m_44843_(Enchantments.f_44957_, usingStack) > 0;
                    lastWasLoyalty = EnchantmentHelper.m_44843_(Enchantments.f_44955_, usingStack) > 0;
                }
            } catch (Throwable ignored) {
                lastWasRiptide = false;
                lastWasLoyalty = false;
            }
            // Switching hands mid-use blends out the old pose and asks for a rendered-item resync
            // before the new hand's clip starts.
            if (wasUsing && lastUsedHand != null && lastUsedHand != usedHand) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                activeClip = null;
                PunchyAnimationManager.clearSourceHand();
                HandEquipStateMachine.requestRenderedSync();
            }
            if (!wasUsing || lastUsedHand != usedHand) {
                chargedHotbarSlot = usedHand == InteractionHand.MAIN_HAND ? mc.f_91074_.m_150109_().f_35977_ : -1;
            }
            // The charge clip starts or restarts on a new use, on a hand change, or when the pose
            // handler has stopped or no clip is recorded. activeClip is set only inside the
            // coordinator callback, so a request that is not run is retried on the next tick.
            if (!wasUsing || lastUsedHand != usedHand || !PunchyAnimationManager.POSE_HANDLER.isPlaying() || activeClip == null) {
                lastHand = mc.f_91074_.m_7655_();
                playUse(mc, lastHand);
            }
        } else if (wasUsing) {
            boolean releasedUseKey = !useDown;
            boolean sameMainHandSlot = lastHand != InteractionHand.MAIN_HAND
                || chargedHotbarSlot < 0
                || mc.f_91074_.m_150109_().f_35977_ == chargedHotbarSlot;
            boolean cancelledByHotbarSwap = lastHand == InteractionHand.MAIN_HAND
                && chargedHotbarSlot >= 0
                && mc.f_91074_.m_150109_().f_35977_ != chargedHotbarSlot;

            // A throw needs the key released, the same main-hand slot still selected and at least
            // 10 charged ticks; the off hand or an unrecorded slot always passes the slot test,
            // and any other release blends the pose out.
            if (releasedUseKey && sameMainHandSlot && lastUseTicks >= THROW_MIN_CHARGE_TICKS) {
                playThrow(mc, lastHand);
                lastRecentActionPlayerTick = mc.f_91074_.f_19797_;
            } else {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                // Swapping slots mid-charge lifts the equip block and starts an equip cycle for
                // the new item at once.
                if (cancelledByHotbarSwap) {
                    lastRecentActionPlayerTick = -1;
                    HandEquipStateMachine.triggerImmediateEquipCycle(mc, lastHand);
                }
            }
            // Release state is cleared in every case, so the next press starts a fresh charge.
            activeClip = null;
            PunchyAnimationManager.clearSourceHand();
            lastUseTicks = 0;
            lastUsedHand = null;
            lastPreferredOption = null;
            chargedHotbarSlot = -1;
        }

        // Loyalty tracking runs on every tick, charging or not, until the trident returns, the
        // hand is swapped or the wait times out.
        if (waitingLoyaltyReturn) {
            if (shouldCancelLoyaltyThrowOnEquipSwap(mc)) {
                cancelLoyaltyThrowForEquipSwap();
            }
            monitorLoyaltyReturn(mc);
        }
        wasUsing = usingNow;
        lastUsedHand = usingNow ? usedHand : null;
    }

    private void playUse(Minecraft mc, InteractionHand hand) {
        // A clip that holds on its last frame freezes at the end; otherwise it loops while the key
        // is held. A dual-handed clip plays with no single arm (null).
        AnimationClip clip = PunchyAnimationManager.resolveHandedClip("use_trident", mc, hand, lastPreferredOption);
        if (clip == null) return;
        boolean dualHanded = PunchyAnimationManager.isDualHandedActive(mc, clip, 0.0f);
        HumanoidArm playArm = dualHanded ? null : PunchyAnimationManager.getUseArm(mc, hand);
        boolean hold = clip.isHoldOnLastFrame();
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.TWO_HANDED_USE, () -> {
            PunchyAnimationManager.setSourceHand(mc, hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(playArm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(!hold);
            CustomAnimationResolver.playConfiguredClip(clip, null, speedMultiplier, true, hold);
            activeClip = clip;
        });
    }

    private void playThrow(Minecraft mc, InteractionHand hand) {
        AnimationClip clip = PunchyAnimationManager.resolveHandedClip("use_trident_throw", mc, hand, lastPreferredOption);
        // Riptide takes precedence over loyalty; if the variant clip is missing, the plain throw
        // clip is used, and if that is missing too, nothing plays.
        if (lastWasRiptide) {
            clip = PunchyAnimationManager.resolveHandedClip("use_trident_throw_riptide", mc, hand, lastPreferredOption);
        } else if (lastWasLoyalty) {
            clip = PunchyAnimationManager.resolveHandedClip("use_trident_throw_loyalty", mc, hand, lastPreferredOption);
        }
        if (clip == null) {
            clip = PunchyAnimationManager.resolveHandedClip("use_trident_throw", mc, hand, lastPreferredOption);
        }
        if (clip == null) return;
        AnimationClip requestedClip = clip;
        boolean dualHanded = PunchyAnimationManager.isDualHandedActive(mc, clip, 0.0f);
        HumanoidArm playArm = dualHanded ? null : PunchyAnimationManager.getUseArm(mc, hand);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        // Only a loyalty trident without riptide is tracked for return; the tick and slot are
        // captured now, outside the callback.
        boolean loyaltyThrow = lastWasLoyalty && !lastWasRiptide;
        int playerTick = mc.f_91074_ != null ? mc.f_91074_.f_19797_ : -1;
        int hotbarSlot = mc.f_91074_ != null ? mc.f_91074_.m_150109_().f_35977_ : -1;
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.TWO_HANDED_USE, () -> {
            PunchyAnimationManager.setSourceHand(mc, hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(playArm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            CustomAnimationResolver.playConfiguredClip(requestedClip, null, speedMultiplier, true, false);
            if (loyaltyThrow) {
                waitingLoyaltyReturn = true;
                loyaltyHandBecameEmpty = false;
                loyaltyThrowStartTick = playerTick;
                loyaltyThrowStartHotbarSlot = hotbarSlot;
                loyaltyReturnHand = hand;
            } else {
                waitingLoyaltyReturn = false;
                loyaltyHandBecameEmpty = false;
                loyaltyThrowStartTick = -1;
                loyaltyThrowStartHotbarSlot = -1;
            }
        });
    }

    private void monitorLoyaltyReturn(Minecraft mc) {
        if (mc == null || mc.f_91074_ == null) {
            clearLoyaltyReturnTracking();
            return;
        }
        // Paused while the player is using an item, which includes charging another throw.
        if (mc.f_91074_.m_6117_()) {
            return;
        }

        // Stop waiting for the trident after 200 ticks
        int nowTick = mc.f_91074_.f_19797_;
        // E.g. a throw at tick 1000 stops being tracked at tick 1201.
        if (loyaltyThrowStartTick >= 0 && nowTick - loyaltyThrowStartTick > 200) {
            clearLoyaltyReturnTracking();
            return;
        }

        // The hand must first go empty after the throw before a returning trident counts
        ItemStack stack = mc.f_91074_.m_21120_(loyaltyReturnHand);
        boolean handEmpty = stack == null || stack.m_41619_();
        // The empty flag is set on one tick, and the trident check starts on a later one.
        if (!loyaltyHandBecameEmpty) {
            if (handEmpty) {
                loyaltyHandBecameEmpty = true;
            }
            return;
        }

        // A trident reappearing in the same hand counts as the return: a throw clip still playing
        // is cut, the equip block is lifted and the pickup equip cycle plays.
        if (!handEmpty && stack.m_41720_() instanceof TridentItem) {
            AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
            if (isThrowClip(current)) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            }
            PunchyAnimationManager.clearSourceHand();
            activeClip = null;
            lastRecentActionPlayerTick = -1;
            HandEquipStateMachine.triggerPickupEquipCycle(mc, loyaltyReturnHand);
            clearLoyaltyReturnTracking();
        }
    }

    private void clearLoyaltyReturnTracking() {
        waitingLoyaltyReturn = false;
        loyaltyHandBecameEmpty = false;
        loyaltyThrowStartTick = -1;
        loyaltyThrowStartHotbarSlot = -1;
    }

    /**
     * Cancels only after the hand has emptied, and then only when it holds a non-trident item or,
     * for a main-hand throw with a recorded slot, when the selected slot differs from the one at
     * throw time.
     */
    private boolean shouldCancelLoyaltyThrowOnEquipSwap(Minecraft mc) {
        if (mc == null || mc.f_91074_ == null || !waitingLoyaltyReturn) {
            return false;
        }
        ItemStack handStack = mc.f_91074_.m_21120_(loyaltyReturnHand);
        boolean handEmpty = handStack == null || handStack.m_41619_();
        if (!loyaltyHandBecameEmpty) {
            return false;
        }
        if (!handEmpty && !(handStack.m_41720_() instanceof TridentItem)) {
            return true;
        }
        if (loyaltyReturnHand != InteractionHand.MAIN_HAND || loyaltyThrowStartHotbarSlot < 0) {
            return false;
        }
        int selectedNow = mc.f_91074_.m_150109_().f_35977_;
        return selectedNow != loyaltyThrowStartHotbarSlot;
    }

    /**
     * Unlike a return, a cancel plays no equip cycle; it only cuts the throw clip and drops the
     * tracking.
     */
    private void cancelLoyaltyThrowForEquipSwap() {
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (isThrowClip(current)) {
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        }
        PunchyAnimationManager.clearSourceHand();
        activeClip = null;
        lastRecentActionPlayerTick = -1;
        clearLoyaltyReturnTracking();
    }

    /**
     * Matches any of the three throw variants, so a return or swap only ever cuts a throw clip.
     */
    private static boolean isThrowClip(AnimationClip clip) {
        return PunchyAnimationManager.isClipNamed(clip, "use_trident_throw")
            || PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_loyalty")
            || PunchyAnimationManager.isClipNamed(clip, "use_trident_throw_riptide");
    }

    /**
     * True when the last charge or throw happened 0 to 12 ticks ago; e.g. an action at tick 100
     * blocks through tick 112. A current tick below the stored one gives false.
     */
    public static boolean isRecentActionBlockingEquip(Minecraft mc) {
        if (mc == null || mc.f_91074_ == null) {
            return false;
        }
        int tick = lastRecentActionPlayerTick;
        if (tick < 0) {
            return false;
        }
        int now = mc.f_91074_.f_19797_;
        return now >= tick && now - tick <= RECENT_ACTION_BLOCK_TICKS;
    }
}
