/*
 * Turns a latched attack from AttackActionTracker into a first-person animation request, once per
 * client tick. tick advances a private tick counter and expires any tool mining fallback, then
 * defers the attack (visual cooldown or a refused equip abort, leaving it latched), drops it
 * (blacklisted hand) or consumes it and calls playAttack. playAttack picks a clip by priority, or
 * diverts tool swings with no entity target to a short mining fallback, and hands
 * AnimationIntentCoordinator a callback that sets arm and playback state and records timing. Combo
 * position, the visual cadence and fallback expiry all measure time with clientTick, which
 * resetSessionState sets back to zero.
 */
package punchy.client.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolKindResolver;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.compat.BetterCombatCompat;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

public class AttackStateMachine {
    /**
     * Two triggers at most this many ticks apart skip the blend-in; e.g. a last trigger at tick 20
     * skips it through tick 24.
     */
    private static final long FAST_TRIGGER_WINDOW_TICKS = 4;
    private static final double VISUAL_ATTACK_MAX_CPS = 3.5D;
    /**
     * 20 / 3.5 is about 5.714 ticks between visual attacks, kept fractional so the schedule does
     * not drift from rounding to whole ticks.
     */
    private static final double VISUAL_ATTACK_INTERVAL_TICKS = 20.0D / VISUAL_ATTACK_MAX_CPS;
    /**
     * Applied to the attack that was held back by the cooldown, so a deferred swing plays slightly
     * faster.
     */
    private static final float THROTTLED_VISUAL_SPEED_MULTIPLIER = 1.12F;
    private static final int RECENT_EQUIP_SKIP_BLEND_WINDOW_TICKS = 8;
    /**
     * A gap longer than this between combo steps restarts the combo at its first variant.
     */
    private static final long COMBO_RESET_TICKS = 30;
    /**
     * A mining fallback is stopped this many ticks after it starts, checked in
     * updateToolMiningFallback.
     */
    private static final long TOOL_MINING_FALLBACK_MAX_TICKS = 4;
    private long lastTriggerTick = -1;
    private long lastComboTick = -1;
    private int comboIndex = 0;
    private int lastComboSize = 0;
    private boolean toolMiningFallbackActive = false;
    private boolean toolMiningFallbackStopImmediate = false;
    private boolean toolMiningFallbackSkipBlendOut = false;
    private long toolMiningFallbackExpireTick = -1;
    private String toolMiningFallbackClipName = null;
    /**
     * Fractional tick before which a new attack may not play; negative means no schedule yet.
     */
    private double nextVisualAttackTick = -1.0D;
    /**
     * Set when an attack arrives during the cooldown; cleared only when the next attack request
     * callback runs.
     */
    private boolean visualThrottlePending = false;
    private long clientTick = 0L;

    public void tick(Minecraft client) {
        if (client == null || client.f_91074_ == null) {
            return;
        }
        // Advances before the attack checks, so the fallback is updated and time moves on even on
        // ticks with no pending attack.
        clientTick++;
        updateToolMiningFallback(client);

        boolean abortedEquipForAttack = false;
        // Peeked rather than consumed, so each early return below leaves the attack latched and it
        // is retried next tick.
        InteractionHand swingHand = AttackActionTracker.peekHand();
        if (swingHand == null) {
            return;
        }

        // A throttled attack stays latched and plays once the cooldown passes, marked for the
        // faster speed.
        if (isAttackAnimationCoolingDown(client)) {
            visualThrottlePending = true;
            return;
        }

        if (PunchyAnimationManager.isHandBlacklisted(client, swingHand)) {
            AttackActionTracker.consumeHand();
            return;
        }

        // When the equip animation holds the arm this attack needs, the equip must be aborted
        // first; if the abort is refused the attack waits, still latched.
        if (shouldAbortEquipForHand(client, swingHand) && HandEquipStateMachine.isEquipInProgress()) {
            if (!HandEquipStateMachine.abortEquipForAction(client, swingHand)) {
                return;
            }
            abortedEquipForAttack = true;
        }

        swingHand = AttackActionTracker.consumeHand();
        if (swingHand == null) {
            return;
        }

        playAttack(client, swingHand, abortedEquipForAttack);
    }

    private void playAttack(Minecraft client, InteractionHand hand, boolean abortedEquipForAttack) {
        ItemStack stack = resolveAttackStack(client, hand);
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "attack");
        // Pickaxe, hoe and shovel swings with no entity target and no custom attack entry play the
        // short mining fallback instead; if real mining or a block target is present nothing plays
        // and fallback state is cleared, the attack already having been consumed.
        if (requiresEntityHit(stack) && !isEntityTarget(client) && entry == null) {
            if (shouldSuppressToolMiningFallback(client)) {
                clearToolMiningFallbackState();
                return;
            }
            playToolMiningFallback(client, hand, stack);
            return;
        }
        ItemAnimationManager.forceTypeOnce(hand, "attack", true);

        // The critical flag taken at the first record of this trigger selects the critical clip,
        // but only if the custom entry names one.
        boolean criticalHit = AttackActionTracker.consumeCritical();
        AnimationClip clip = null;
        boolean usedBetterCombat = false;
        if (criticalHit) {
            String criticalName = CustomAnimationResolver.resolveCriticalName(entry);
            if (criticalName != null) {
                clip = PunchyAnimationManager.resolveNamedClip(criticalName, client, hand);
            }
        }
        // Clip priority: critical clip, then a BetterCombatCompat clip when available and enabled,
        // then the custom combo, then the generic handed attack clip.
        if (clip == null && BetterCombatCompat.isAvailable() && PunchyConfig.isBetterCombatCompatEnabled()) {
            clip = resolveBetterCombatClip(stack, hand, client);
            usedBetterCombat = clip != null;
        }
        if (clip == null) {
            clip = resolveCustomAttackClip(stack, hand, client, entry);
        }
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(stack);
        if (clip == null) {
            // Fallback must not inherit speed from a custom config entry.
            CustomAnimationResolver.applyLoopSpeed(null);
            clip = PunchyAnimationManager.resolveHandedClip("attack", client, hand, preferredOption);
        } else if (usedBetterCombat) {
            // Better Combat clips keep normal playback speed.
            CustomAnimationResolver.applyLoopSpeed(null);
        } else {
            CustomAnimationResolver.applyLoopSpeed(entry);
        }
        // Only the generic attack clip is swapped for a mace or trident variant, and only when
        // that variant resolves; custom and combo clips are kept.
        if (PunchyAnimationManager.isClipNamed(clip, "attack")) {
            String itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).m_135815_();
            if ("mace".equals(itemId)) {
                AnimationClip maceClip = PunchyAnimationManager.resolveHandedClip("attack_mace", client, hand, preferredOption);
                if (maceClip != null) {
                    clip = maceClip;
                }
            }
        }
        if (PunchyAnimationManager.isClipNamed(clip, "attack") && stack.m_41720_() instanceof TridentItem) {
            AnimationClip tridentClip = PunchyAnimationManager.resolveHandedClip("attack_trident", client, hand, preferredOption);
            if (tridentClip != null) {
                clip = tridentClip;
            }
        }
        if (clip == null) {
            return;
        }

        final boolean usedBetterCombatFinal = usedBetterCombat;
        final boolean skipOffhandCombo;
        final boolean preserveOppositeEquipFlow;
        final HumanoidArm requestedArm;
        final boolean requestedSkipBlendIn;
        final float requestedSpeedMultiplier;
        final AnimationClip requestedClip;
        final long requestedTick;

        final HumanoidArm useArm = PunchyAnimationManager.getUseArm(client, hand);
        final boolean dualHandedRequested = PunchyAnimationManager.isDualHandedActive(client, clip, 0.0F);
        // skipOffhandCombo means a dual-handed BetterCombatCompat clip with no weapon in the
        // opposite hand; preserveOppositeEquipFlow means a dual-handed clip while an equip is
        // running. Either one limits the clip to the use arm and forces the other arm to be
        // skipped, e.g. useArm RIGHT during an equip gives forcedArm LEFT and requestedArm RIGHT.
        skipOffhandCombo = dualHandedRequested && usedBetterCombatFinal && !isOffhandWeapon(client, hand);
        preserveOppositeEquipFlow = dualHandedRequested && HandEquipStateMachine.isEquipInProgress() && useArm != null;
        final HumanoidArm forcedArm = (skipOffhandCombo || preserveOppositeEquipFlow)
            ? (useArm == HumanoidArm.LEFT
                ? HumanoidArm.RIGHT
                : HumanoidArm.LEFT)
            : null;
        // A dual-handed clip drives both arms unless the opposite arm has to be left alone.
        requestedArm = dualHandedRequested && !skipOffhandCombo && !preserveOppositeEquipFlow ? null : useArm;
        // Blend-in is skipped after an aborted equip, within 8 ticks of an equip transition,
        // within FAST_TRIGGER_WINDOW_TICKS of the last trigger, or when the custom entry asks for
        // it.
        requestedSkipBlendIn = abortedEquipForAttack
            || HandEquipStateMachine.wasEquipTransitionRecent(client, RECENT_EQUIP_SKIP_BLEND_WINDOW_TICKS)
            || shouldSkipBlendIn(client) || CustomAnimationResolver.shouldSkipBlendIn(entry);
        // e.g. a clip multiplier of 1.0 becomes 1.12 for an attack that waited out the cooldown.
        requestedSpeedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip)
            * (visualThrottlePending ? THROTTLED_VISUAL_SPEED_MULTIPLIER : 1.0F);
        requestedClip = clip;
        // Values are captured now so the callback uses the request-time tick and choices even if
        // it runs later.
        requestedTick = currentTick();

        // lastTriggerTick, the next cadence slot and the throttle flag change only when this
        // callback runs, not when the request is made.
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.ATTACK, () -> {
            PunchyAnimationManager.POSE_HANDLER.setForcedSkipArmForNextPlay((skipOffhandCombo || preserveOppositeEquipFlow) ? forcedArm : null);
            PunchyAnimationManager.setSuppressOffhandForAttack(requestedClip, false);
            primeOppositeArmOverlapDuringEquip(client, hand, requestedArm);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(requestedArm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            CustomAnimationResolver.playConfiguredClip(requestedClip, entry, requestedSpeedMultiplier, requestedSkipBlendIn, false);
            lastTriggerTick = requestedTick;
            scheduleNextVisualAttack(requestedTick);
            visualThrottlePending = false;
        });
    }

    /**
     * Checks the stack in the hand opposite to hand, so for an OFF_HAND attack it inspects the
     * main hand; with no player the answer is false.
     */
    private boolean isOffhandWeapon(Minecraft client, InteractionHand hand) {
        if (client == null || client.f_91074_ == null) {
            return false;
        }
        InteractionHand offhand = hand == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND
                : InteractionHand.MAIN_HAND;
        ItemStack stack = client.f_91074_.m_21120_(offhand);
        return BetterCombatCompat.isWeaponStack(stack);
    }

    /**
     * A null hand falls back to the main hand, and with no player the empty stack is returned, so
     * callers never get null.
     */
    private ItemStack resolveAttackStack(Minecraft client, InteractionHand hand) {
        if (client == null || client.f_91074_ == null) {
            return ItemStack.f_41583_;
        }
        InteractionHand resolved = hand == null ? InteractionHand.MAIN_HAND : hand;
        return client.f_91074_.m_21120_(resolved);
    }

    /**
     * Only items in the minecraft pickaxes, hoes or shovels item tags need an entity target; items
     * outside these tags are never diverted to the mining fallback by this check.
     */
    private boolean requiresEntityHit(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        return stack.m_204117_(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("minecraft", "pickaxes")))
            || stack.m_204117_(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("minecraft", "hoes")))
            || stack.m_204117_(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("minecraft", "shovels")));
    }

    /**
     * True only for an ENTITY hit result that is an EntityHitResult whose m_82443_() is non-null.
     */
    private boolean isEntityTarget(Minecraft client) {
        if (client == null) {
            return false;
        }
        HitResult hit = client.f_91077_;
        if (hit == null || hit.m_6662_() != HitResult.Type.ENTITY) {
            return false;
        }
        if (hit instanceof EntityHitResult entityHit) {
            return entityHit.m_82443_() != null;
        }
        return false;
    }

    /**
     * A custom mining clip wins and applies its loop speed; otherwise the tool kind picks a
     * built-in clip and any kind other than pickaxe, hoe, axe or shovel plays nothing. Axes try
     * mining_sideways first; each of the four kinds then tries the mining type fallback and
     * finally mining_foward, or mining_digging for shovels.
     */
    private void playToolMiningFallback(Minecraft client, InteractionHand hand, ItemStack stack) {
        if (client == null || stack == null || stack.m_41619_()) {
            return;
        }
        ItemAnimationManager.forceTypeOnce(hand, "mining", true);
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(stack);
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "mining");
        AnimationClip clip = resolveCustomMiningClip(client, hand, entry);
        if (clip == null) {
            VanillaFirstPersonItemLayer.ToolKind kind = ToolKindResolver.resolveItemKind(
                    stack,
                    VanillaFirstPersonItemLayer.ToolKind.INGREDIENT
            );
            if (kind == VanillaFirstPersonItemLayer.ToolKind.PICKAXE
                    || kind == VanillaFirstPersonItemLayer.ToolKind.HOE
                    || kind == VanillaFirstPersonItemLayer.ToolKind.AXE
                    || kind == VanillaFirstPersonItemLayer.ToolKind.SHOVEL) {
                if (kind == VanillaFirstPersonItemLayer.ToolKind.AXE) {
                    clip = PunchyAnimationManager.resolveHandedClip("mining_sideways", client, hand, preferredOption);
                }
                if (clip == null) {
                    clip = PunchyAnimationManager.resolveTypeFallbackClip("mining", client, hand, preferredOption);
                }
                if (clip == null) {
                    if (kind == VanillaFirstPersonItemLayer.ToolKind.PICKAXE
                            || kind == VanillaFirstPersonItemLayer.ToolKind.HOE) {
                        clip = PunchyAnimationManager.resolveHandedClip("mining_foward", client, hand, preferredOption);
                    } else if (kind == VanillaFirstPersonItemLayer.ToolKind.AXE) {
                        clip = PunchyAnimationManager.resolveHandedClip("mining_foward", client, hand, preferredOption);
                    } else {
                        clip = PunchyAnimationManager.resolveHandedClip("mining_digging", client, hand, preferredOption);
                    }
                }
            }
        } else {
            CustomAnimationResolver.applyLoopSpeed(entry);
        }
        if (clip == null) {
            return;
        }
        final boolean stopImmediate = CustomAnimationResolver.shouldStopImmediately(entry);
        final boolean skipBlendOut = CustomAnimationResolver.shouldSkipBlendOut(entry);
        final HumanoidArm arm = PunchyAnimationManager.getUseArm(client, hand);
        final float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        final boolean skipBlendIn = shouldSkipBlendIn(client) || CustomAnimationResolver.shouldSkipBlendIn(entry);
        final AnimationClip requestedClip = clip;
        // The state set here is what updateToolMiningFallback watches; e.g. a play at tick 50
        // expires at tick 54.
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.MINING, () -> {
            primeOppositeArmOverlapDuringEquip(client, hand, arm);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            CustomAnimationResolver.playConfiguredClip(requestedClip, entry, speedMultiplier, skipBlendIn, false);
            lastTriggerTick = currentTick();
            toolMiningFallbackActive = true;
            toolMiningFallbackStopImmediate = stopImmediate;
            toolMiningFallbackSkipBlendOut = skipBlendOut;
            toolMiningFallbackExpireTick = lastTriggerTick + TOOL_MINING_FALLBACK_MAX_TICKS;
            toolMiningFallbackClipName = requestedClip.getName();
        });
    }

    /**
     * The fallback is dropped without stopping anything if real mining starts, a block is
     * targeted, or the pose handler no longer plays a clip of the same name; only on expiry is the
     * clip stopped, immediately or after the current pass, with zero blend-out if the entry asked
     * for it.
     */
    private void updateToolMiningFallback(Minecraft client) {
        if (!toolMiningFallbackActive) {
            return;
        }
        if (client == null || client.f_91074_ == null) {
            clearToolMiningFallbackState();
            return;
        }
        if (shouldSuppressToolMiningFallback(client)) {
            clearToolMiningFallbackState();
            return;
        }
        AnimationClip activeClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (!PunchyAnimationManager.POSE_HANDLER.isPlaying() || activeClip == null || toolMiningFallbackClipName == null || !toolMiningFallbackClipName.equals(activeClip.getName())) {
            clearToolMiningFallbackState();
            return;
        }
        long now = currentTick();
        boolean expired = toolMiningFallbackExpireTick >= 0 && now >= toolMiningFallbackExpireTick;
        if (expired) {
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            if (toolMiningFallbackSkipBlendOut) {
                PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.0F);
            }
            if (toolMiningFallbackStopImmediate) {
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            } else {
                PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
            }
            clearToolMiningFallbackState();
        }
    }

    /**
     * Real mining in progress or a block under the crosshair means the swing is treated as mining,
     * not as an empty tool swing.
     */
    private boolean shouldSuppressToolMiningFallback(Minecraft client) {
        if (client == null) {
            return false;
        }
        if (MiningActionTracker.isMiningActive()) {
            return true;
        }
        HitResult hit = client.f_91077_;
        return hit != null && hit.m_6662_() == HitResult.Type.BLOCK;
    }

    private void clearToolMiningFallbackState() {
        toolMiningFallbackActive = false;
        toolMiningFallbackStopImmediate = false;
        toolMiningFallbackSkipBlendOut = false;
        toolMiningFallbackExpireTick = -1;
        toolMiningFallbackClipName = null;
    }

    /**
     * clientTick also restarts at zero, so the cadence and combo timing of an old session cannot
     * block or continue into a new one; AttackActionTracker is not touched.
     */
    public void resetSessionState() {
        lastTriggerTick = -1;
        lastComboTick = -1;
        comboIndex = 0;
        lastComboSize = 0;
        nextVisualAttackTick = -1.0D;
        visualThrottlePending = false;
        clientTick = 0L;
        clearToolMiningFallbackState();
    }

    private AnimationClip resolveCustomMiningClip(Minecraft client, InteractionHand hand, PunchyTuningConfig.CustomAnimationEntry entry) {
        if (client == null) {
            return null;
        }
        ItemStack stack = resolveAttackStack(client, hand);
        return CustomAnimationResolver.resolveNamedOrTypeFallback(stack, "mining", entry, client, hand).clip();
    }

    /**
     * lastTriggerTick > 0 excludes the unset value -1; recorded ticks start at 1 because tick
     * increments the counter before any play.
     */
    private boolean shouldSkipBlendIn(Minecraft client) {
        long now = currentTick();
        return lastTriggerTick > 0 && (now - lastTriggerTick) <= FAST_TRIGGER_WINDOW_TICKS;
    }

    /**
     * A negative schedule means no attack has played yet, so there is no cooldown.
     */
    private boolean isAttackAnimationCoolingDown(Minecraft client) {
        double now = currentTick();
        return nextVisualAttackTick >= 0.0D && now < nextVisualAttackTick;
    }

    // Keeps a steady cadence; restarts the schedule once it has fallen a full interval behind.
    private void scheduleNextVisualAttack(long now) {
        // e.g. a first play at tick 10 sets 15.71; a play at 16 advances it to 21.43; a play at 30
        // is past 21.43 + 5.71 = 27.14, so the schedule restarts at 35.71.
        if (nextVisualAttackTick < 0.0D || now >= nextVisualAttackTick + VISUAL_ATTACK_INTERVAL_TICKS) {
            nextVisualAttackTick = now + VISUAL_ATTACK_INTERVAL_TICKS;
            return;
        }
        nextVisualAttackTick += VISUAL_ATTACK_INTERVAL_TICKS;
    }

    private long currentTick() {
        return clientTick;
    }

    /**
     * true means the equip must be aborted before this attack: no client or hand, a main-hand
     * action while the off hand can be detached, or an action arm equal to, or unknown against,
     * the arm the equip uses. With no active equip arm there is nothing to abort.
     */
    private boolean shouldAbortEquipForHand(Minecraft client, InteractionHand hand) {
        if (client == null || hand == null) {
            return true;
        }
        if (hand == InteractionHand.MAIN_HAND && HandEquipStateMachine.canDetachOffhandForMainhandAction()) {
            return true;
        }
        HumanoidArm equipArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
        if (equipArm == null) {
            return false;
        }
        HumanoidArm actionArm = PunchyAnimationManager.getUseArm(client, hand);
        return actionArm == null || actionArm == equipArm;
    }

    /**
     * Runs inside the request callback before the action arm is set, only while an equip runs and
     * the off hand is not already detached; a main-hand action calls
     * prepareOffhandForMainhandAction, and if no arm is active yet the opposite arm is marked
     * active.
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
        HumanoidArm opposite = actionArm == HumanoidArm.LEFT
                ? HumanoidArm.RIGHT
                : HumanoidArm.LEFT;
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(opposite);
    }

    /**
     * Picks the next custom combo variant in turn; an entry with no combo names yields null so the
     * generic clip is used.
     */
    private AnimationClip resolveCustomAttackClip(ItemStack stack, InteractionHand hand, Minecraft client, PunchyTuningConfig.CustomAnimationEntry entry) {
        if (stack == null) {
            return null;
        }
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForEntry(stack, entry);
        List<String> variants = CustomAnimationResolver.resolveComboNames(entry);
        if (variants.isEmpty()) {
            return null;
        }
        int index = nextComboIndex(currentTick(), variants.size());
        String clipName = variants.get(index);
        return PunchyAnimationManager.resolveNamedClip(clipName, client, hand, preferredOption);
    }

    /**
     * With no weapon in the opposite hand only attack_1 and attack_3 are used, otherwise the full
     * combo list; both share the combo counter with custom combos.
     */
    private AnimationClip resolveBetterCombatClip(ItemStack stack, InteractionHand hand, Minecraft client) {
        PunchyTuningConfig.BetterCombatEntry entry = CustomAnimationResolver.findBetterCombatEntry(stack, "melee_combo");
        if (entry == null) {
            return null;
        }
        String preferredOption = PunchyTuningConfig.getMixPreferredOptionForStack(stack);
        boolean singleWeaponMode = !isOffhandWeapon(client, hand);
        List<String> variants = singleWeaponMode
                ? resolveSingleWeaponBetterCombatNames(entry)
                : CustomAnimationResolver.resolveBetterCombatComboNames(entry);
        if (variants.isEmpty()) {
            return null;
        }
        int index = nextComboIndex(currentTick(), variants.size());
        String clipName = variants.get(index);
        return PunchyAnimationManager.resolveNamedClip(clipName, client, hand, preferredOption);
    }

    /**
     * e.g. attack_1 " slash " and a blank attack_3 give [slash]; if both are missing the full
     * combo list is used instead.
     */
    private List<String> resolveSingleWeaponBetterCombatNames(PunchyTuningConfig.BetterCombatEntry entry) {
        ArrayList<String> variants = new ArrayList<>(2);
        addIfPresent(variants, entry == null ? null : entry.attack_1);
        addIfPresent(variants, entry == null ? null : entry.attack_3);
        if (!variants.isEmpty()) {
            return variants;
        }
        return CustomAnimationResolver.resolveBetterCombatComboNames(entry);
    }

    /**
     * Null or blank names are skipped; others are added trimmed.
     */
    private static void addIfPresent(List<String> out, String name) {
        if (out == null || name == null || name.isBlank()) {
            return;
        }
        String trimmed = name.trim();
        if (!trimmed.isEmpty()) {
            out.add(trimmed);
        }
    }

    /**
     * Returns the current step and advances it; a list of one or none returns 0 without touching
     * state. The index restarts at 0 on first use, after a gap over 30 ticks, or when the list
     * size changes, e.g. three variants at ticks 100, 110 and 150 give 0, 1, then 0 again because
     * 40 > 30.
     */
    private int nextComboIndex(long now, int total) {
        if (total <= 1) {
            return 0;
        }
        if (lastComboTick < 0 || (now - lastComboTick) > COMBO_RESET_TICKS || total != lastComboSize) {
            comboIndex = 0;
        }
        if (comboIndex < 0 || comboIndex >= total) {
            comboIndex = 0;
        }
        int current = comboIndex;
        comboIndex = (comboIndex + 1) % total;
        lastComboTick = now;
        lastComboSize = total;
        return current;
    }
}
