/*
 * Drives first-person arm poses for spear-like items on every client tick. While use is held, it
 * maps elapsed use ticks to a charge stage and plays that stage's pose. During that use, it sends
 * a recoil to the movement state machine when the crosshair first lands on an entity or a close
 * block. It also turns a pending swing from the spear hand into an attack clip, cycling through
 * configured combo variants. tick runs use tracking before impact detection, so checkImpact reads
 * the wasUsing value written in the same tick, and only then handles the attack.
 */
package punchy.client.state;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.phys.HitResult;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolTuning;
import punchy.config.PunchyTuningConfig;
import punchy.util.ResourceLocationCompat;

/**
 * Spear state machine - charge stages while use is held, attack swings, impact recoil.
 */
public class SpearStateMachine {

    /**
     * Largest gap in world ticks between swings that still continues a combo; swings at ticks 100
     * and 131 differ by 31, so the second one starts again at variant 0.
     */
    private static final long COMBO_RESET_TICKS = 30L;
    /**
     * Item tag minecraft:spears, the last test isSpearStack falls back to.
     */
    private static final TagKey<Item> SPEAR_TAG = TagKey.m_203882_(
        Registries.f_256913_,
        ResourceLocationCompat.fromNamespaceAndPath("minecraft", "spears")
    );

    /**
     * Spear-use state from the end of the previous tickUse; checkImpact only looks for hits while
     * it is true.
     */
    private boolean wasUsing;
    /**
     * Hand, stage and clip of the use pose now playing; playUseStage compares against all three to
     * avoid restarting it, and stopUse clears them.
     */
    private InteractionHand usingHand;
    private int activeStage;
    private AnimationClip activeUseClip;
    /**
     * Latched once the charge runs past its last limit; only releasing the use key clears it, and
     * no pose plays while it is set.
     */
    private boolean chargeMaxed;
    /**
     * Hit flag from the previous tick, so recoil fires only on the tick a hit begins.
     */
    private boolean wasHitting;
    /**
     * -1 means no combo swing has happened yet, which forces the first swing to variant 0.
     */
    private long lastComboTick = -1L;
    private int comboIndex;
    /**
     * Variant count at the last swing; a different count restarts the combo.
     */
    private int lastComboSize;

    public void tick(Minecraft client) {
        if (client == null || client.f_91074_ == null) {
            return;
        }
        // During an equip animation, spear handling runs only if a spear use or a spear-hand swing
        // is pending and the equip can be aborted; otherwise the tick returns and the pending
        // swing stays queued.
        if (HandEquipStateMachine.isEquipInProgress()) {
            if (!shouldAbortEquipForAction(client)) {
                return;
            }
            if (!HandEquipStateMachine.abortEquipForAction(client)) {
                return;
            }
        }

        tickUse(client);
        checkImpact(client);

        // Attack Logic
        InteractionHand swingHand = AttackActionTracker.peekHand();
        if (swingHand == null) {
            return;
        }
        if (PunchyAnimationManager.isHandBlacklisted(client, swingHand)) {
            return;
        }
        InteractionHand spearHand = resolveSpearHand(client);
        if (spearHand == null || spearHand != swingHand) {
            return;
        }

        // The swing is consumed only once it is known to come from the spear hand, and it stays
        // consumed even if no clip resolves below.
        AttackActionTracker.consumeHand();
        AnimationClip clip = resolveSpearAttackClip(client, spearHand);
        if (clip == null) {
            return;
        }
        playSpearAttack(client, spearHand, clip);
    }

    private boolean shouldAbortEquipForAction(Minecraft client) {
        if (client == null || client.f_91074_ == null) {
            return false;
        }
        // Repeats tickUse's spear-use test and tick's hand test, so an equip is aborted only for
        // actions this class goes on to handle.
        boolean useDown = client.f_91066_ != null && client.f_91066_.f_92095_.m_90857_();
        boolean usingItem = client.f_91074_.m_6117_();
        ItemStack usingStack = client.f_91074_.m_21211_();
        boolean usingSpear = usingItem && useDown && isSpearStack(usingStack);
        InteractionHand swingHand = AttackActionTracker.peekHand();
        InteractionHand spearHand = resolveSpearHand(client);
        boolean attacking = swingHand != null && spearHand != null && spearHand == swingHand;
        return usingSpear || attacking;
    }

    private void tickUse(Minecraft client) {
        if (client == null || client.f_91074_ == null) {
            return;
        }

        boolean useDown = client.f_91066_ != null && client.f_91066_.f_92095_.m_90857_();
        boolean usingItem = client.f_91074_.m_6117_();
        ItemStack usingStack = client.f_91074_.m_21211_();

        // Releasing use is the only thing that clears the maxed-charge latch.
        if (!useDown) {
            chargeMaxed = false;
        }

        // Only track if item is Spear AND usage key is held
        boolean usingSpear = usingItem && useDown && isSpearStack(usingStack);
        if (usingSpear) {
            InteractionHand hand = client.f_91074_.m_7655_();
            // A blacklisted using hand stops any running pose and returns early, so no stage pose
            // plays for it.
            if (PunchyAnimationManager.isHandBlacklisted(client, hand)) {
                if (wasUsing) {
                    UseActionTracker.clear();
                    stopUse();
                    wasUsing = false;
                }
                return;
            }
        }

        // While the latch is set and use is still held, any running pose is stopped once and
        // wasUsing becomes false, which also makes checkImpact clear wasHitting.
        if (chargeMaxed && useDown) {
            if (wasUsing) {
                UseActionTracker.clear();
                stopUse();
                wasUsing = false;
            }
            return;
        }

        if (usingSpear) {
            // The use tracker is cleared on every tick of spear use, before the stage pose is
            // resolved.
            UseActionTracker.clear();
            InteractionHand hand = client.f_91074_.m_7655_();
            ChargeInfo info = resolveChargeInfo(client, usingStack);
            if (info.hasLimit && info.elapsedTicks > info.stage3Limit) {
                chargeMaxed = true;
                stopUse();
                wasUsing = false;
                return;
            }
            int stage = info.stage;

            if (stage == 0) {
                stopUse();
            } else {
                playUseStage(client, usingStack, hand, stage);
            }
        } else if (wasUsing) {
            // Stop tracking if usage key stopped or item changed
            UseActionTracker.clear();
            stopUse();
        }

        // Recorded as this tick's spear-use state, for checkImpact now and for the next tickUse.
        wasUsing = usingSpear;
    }

    private void checkImpact(Minecraft client) {
        if (!wasUsing) {
            wasHitting = false;
            return;
        }

        if (client.f_91077_ == null) {
            wasHitting = false;
            return;
        }

        boolean isHitting = false;
        // An entity under the crosshair counts at any distance; a block counts only if the hit
        // point is closer than 3.0 blocks to the player.
        if (client.f_91077_.m_6662_() == HitResult.Type.ENTITY) {
            isHitting = true;
        } else if (client.f_91077_.m_6662_() == HitResult.Type.BLOCK) {
            double dist = client.f_91077_.m_82450_().m_82554_(client.f_91074_.m_146892_());
            if (dist < 3.0) {
                isHitting = true;
            }
        }

        if (isHitting && !wasHitting) {
            // Trigger recoil on movement state machine
            InteractionHand hand = client.f_91074_.m_7655_();
            // The off hand maps to the arm opposite the main arm: with a RIGHT main arm, off-hand
            // use gives LEFT.
            HumanoidArm arm = (hand == InteractionHand.OFF_HAND)
                ? (client.f_91074_.m_5737_() == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT)
                : client.f_91074_.m_5737_();

            MovementStateMachine.get().triggerSpearImpact(arm);
        }

        wasHitting = isHitting;
    }

    private void playUseStage(Minecraft client, ItemStack stack, InteractionHand hand, int stage) {
        AnimationClip clip = resolveUseClip(client, stack, hand, stage);
        if (clip == null) {
            return;
        }
        // The same clip, stage and hand are already active, so the pose is not restarted while the
        // stage is unchanged.
        if (activeUseClip == clip && activeStage == stage && usingHand == hand) {
            return;
        }

        boolean dualHanded = PunchyAnimationManager.isDualHandedActive(client, clip, 0.0f);
        // A dual-handed clip is played with a null arm instead of a single active arm.
        HumanoidArm arm = dualHanded ? null : PunchyAnimationManager.getUseArm(client, hand);
        // Inverse of the global animation speed, with the divisor clamped to 0.01: a speed of 0.5
        // gives 2.0, and a speed of 0 gives 100.
        float speedMultiplier = 1.0f / Math.max(0.01f, PunchyAnimationManager.ANIMATION_SPEED);
        boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendInOnIdlePose();
        boolean hold = clip.isHoldOnLastFrame();
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.TWO_HANDED_USE, () -> {
            PunchyAnimationManager.setSourceHand(client, hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn, hold);
            // The active-pose fields are written inside the callback, so they change only when the
            // coordinator runs this request.
            activeUseClip = clip;
            activeStage = stage;
            usingHand = hand;
        });
    }

    /**
     * Clearing the active-pose fields means the next playUseStage call always plays its clip
     * again.
     */
    private void stopUse() {
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        PunchyAnimationManager.clearSourceHand();
        activeUseClip = null;
        activeStage = 0;
        usingHand = null;
    }

    /**
     * A configured clip wins. Without one, stages 1 and 2 use shared clips, stage 3 is looked up
     * per hand, and any other stage gives null, so playUseStage does nothing.
     */
    private AnimationClip resolveUseClip(Minecraft client, ItemStack stack, InteractionHand hand, int stage) {
        AnimationClip custom = resolveCustomSpearChargeClip(client, stack, hand, stage);
        if (custom != null) {
            return custom;
        }
        if (stage == 1) {
            return PunchyAnimationManager.USE_SPEAR_POSE_1;
        }
        if (stage == 2) {
            return PunchyAnimationManager.USE_SPEAR_POSE_2;
        }
        if (stage == 3) {
            return PunchyAnimationManager.resolveHandedClip("use_spear_pose_3", client, hand);
        }
        return null;
    }

    private AnimationClip resolveCustomSpearChargeClip(
        Minecraft client,
        ItemStack stack,
        InteractionHand hand,
        int stage
    ) {
        if (stack == null || stack.m_41619_()) {
            return null;
        }
        List<PunchyTuningConfig.CustomAnimationEntry> entries = ToolTuning.getCustomAnimation(stack);
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        // Only the first spear-charge entry counts. If it names no clip for this stage, null is
        // returned without checking later entries.
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (!isSpearChargeType(entry)) {
                continue;
            }
            String clipName = null;
            switch (stage) {
                case 1 -> clipName = entry.stage_1;
                case 2 -> clipName = entry.stage_2;
                case 3 -> clipName = entry.stage_3;
            }
            if (clipName != null && !clipName.isBlank()) {
                // An exact custom clip name is tried before the hand-aware named lookup.
                AnimationClip exact = PunchyAnimationManager.resolveCustomClip(clipName);
                if (exact != null) {
                    return exact;
                }
                return PunchyAnimationManager.resolveNamedClip(clipName, client, hand);
            }
            return null;
        }
        return null;
    }

    private ChargeInfo resolveChargeInfo(Minecraft client, ItemStack stack) {
        if (client == null || client.f_91074_ == null) {
            // Without a player, the charge reads as stage 1 with nothing elapsed.
            return new ChargeInfo(1, 0, Integer.MAX_VALUE, false);
        }
        // Elapsed ticks are the stack's use duration minus (remaining ticks + 1), floored at 0.
        // With a duration of 72000 and 71984 remaining, that is 72000 - 71985 = 15, which is stage
        // 2. Ticks 0–9 give stage 1, 10–19 give stage 2, and 20 or more give stage 3.
        int useDuration = Math.max(0, stack.m_41779_() - (client.f_91074_.m_21212_() + 1));

        int stage1Limit = 10;
        int stage2Limit = 20;
        int stage3Limit = 30;

        if (useDuration < stage1Limit) {
            return new ChargeInfo(1, useDuration, stage3Limit, false);
        }
        if (useDuration < stage2Limit) {
            return new ChargeInfo(2, useDuration, stage3Limit, false);
        }
        return new ChargeInfo(3, useDuration, stage3Limit, false);
    }

    /**
     * Lookup order is the configured combo clip, then the shared spear attack clip, then the
     * per-hand attack_spear clip.
     */
    private AnimationClip resolveSpearAttackClip(Minecraft client, InteractionHand hand) {
        if (client == null || client.f_91074_ == null) {
            return null;
        }

        ItemStack stack = client.f_91074_.m_21120_(hand);
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, "attack");

        // Try custom animation first
        AnimationClip custom = resolveCustomSpearAttackClip(stack, hand, client, entry);
        if (custom != null) {
            return custom;
        }

        // Fallback
        AnimationClip clip = PunchyAnimationManager.ATTACK_SPEAR_CLIP;
        if (clip != null) {
            return clip;
        }

        // Fall back to the handed attack_spear clip
        return PunchyAnimationManager.resolveHandedClip("attack_spear", client, hand);
    }

    private AnimationClip resolveCustomSpearAttackClip(
        ItemStack stack,
        InteractionHand hand,
        Minecraft client,
        PunchyTuningConfig.CustomAnimationEntry entry
    ) {
        if (stack == null || stack.m_41619_()) {
            return null;
        }
        List<String> variants = CustomAnimationResolver.resolveComboNames(entry);
        if (variants.isEmpty()) {
            return null;
        }
        // The combo position follows world time, so a pause longer than the reset window restarts
        // the sequence.
        int index = nextComboIndex(currentTick(client), variants.size());
        String clipName = variants.get(index);
        return PunchyAnimationManager.resolveNamedClip(clipName, client, hand);
    }


    /**
     * With 3 variants, swings at ticks 100, 110, 120 and 130 return 0, 1, 2, 0. A total of 0 or 1
     * returns 0 and leaves the combo state untouched.
     */
    private int nextComboIndex(long now, int total) {
        if (total <= 1) {
            return 0;
        }
        if (lastComboTick < 0 || now - lastComboTick > COMBO_RESET_TICKS || total != lastComboSize) {
            comboIndex = 0;
        }
        // Keeps the index in range even if an earlier count left it past the end.
        if (comboIndex < 0 || comboIndex >= total) {
            comboIndex = 0;
        }
        int current = comboIndex;
        comboIndex = (comboIndex + 1) % total;
        lastComboTick = now;
        lastComboSize = total;
        return current;
    }

    /**
     * Attacks always pass an arm, take their speed from the clip and pass no hold flag; they leave
     * the use-pose fields untouched.
     */
    private void playSpearAttack(Minecraft client, InteractionHand hand, AnimationClip clip) {
        HumanoidArm arm = PunchyAnimationManager.getUseArm(client, hand);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendInOnIdlePose();
        AnimationIntentCoordinator.request(AnimationIntentCoordinator.Source.TWO_HANDED_USE, () -> {
            PunchyAnimationManager.setSourceHand(client, hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, skipBlendIn);
        });
    }

    /**
     * When both hands hold spears, the main hand is chosen.
     */
    private InteractionHand resolveSpearHand(Minecraft client) {
        ItemStack main = client.f_91074_.m_21205_();
        if (isSpear(main)) {
            return InteractionHand.MAIN_HAND;
        }

        ItemStack offhand = client.f_91074_.m_21206_();
        if (isSpear(offhand)) {
            return InteractionHand.OFF_HAND;
        }

        return null;
    }

    /**
     * Checks run in order. Tridents are excluded first. A spear-charge config entry then marks any
     * item as a spear. Any other specific custom animation excludes it. After that, the SPEAR use
     * animation or the spear tag decides. The method is static and public so other classes can
     * call it.
     */
    public static boolean isSpearStack(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        if (stack.m_41720_() instanceof TridentItem) {
            return false;
        }
        if (hasCustomSpearChargeAnimation(stack)) {
            return true;
        }
        if (ToolTuning.getSpecificCustomAnimation(stack) != null) {
            return false;
        }
        if (stack.m_41780_() == UseAnim.SPEAR) {
            return true;
        }
        return stack.m_204117_(SPEAR_TAG);
    }

    private static boolean hasCustomSpearChargeAnimation(ItemStack stack) {
        List<PunchyTuningConfig.CustomAnimationEntry> entries = ToolTuning.getCustomAnimation(stack);
        if (entries == null || entries.isEmpty()) {
            return false;
        }
        for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
            if (!isSpearChargeType(entry)) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Matching ignores case, outer whitespace, underscores, hyphens and spaces, so "Spear_Charge",
     * "spear-charge" and " SPEAR CHARGE " all match.
     */
    private static boolean isSpearChargeType(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null || entry.type == null || entry.type.isBlank()) {
            return false;
        }
        String normalized = entry.type.trim().toLowerCase(Locale.ROOT)
            .replace("_", "")
            .replace("-", "")
            .replace(" ", "");
        return "spearcharge".equals(normalized);
    }

    /**
     * World game time, or 0 when no world is loaded, which gives the combo window its time base.
     */
    private long currentTick(Minecraft client) {
        return client.f_91073_ == null ? 0L : client.f_91073_.m_46467_();
    }

    private boolean isSpear(ItemStack stack) {
        return isSpearStack(stack);
    }

    /**
     * Result of resolveChargeInfo: the stage, the elapsed use ticks, the final stage limit, and
     * whether tickUse applies that limit.
     */
    private static class ChargeInfo {
        final int stage;
        final int elapsedTicks;
        final int stage3Limit;
        final boolean hasLimit;

        private ChargeInfo(int stage, int elapsedTicks, int stage3Limit, boolean hasLimit) {
            this.stage = stage;
            this.elapsedTicks = elapsedTicks;
            this.stage3Limit = stage3Limit;
            this.hasLimit = hasLimit;
        }
    }
}
