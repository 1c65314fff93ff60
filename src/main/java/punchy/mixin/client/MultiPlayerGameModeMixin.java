/*
 * Hooks the client's right-click interaction methods at head and return to feed UseActionTracker
 * and UseItemStateMachine. Before useItem and useItemOn run, the stack in the acting hand is read
 * and passed as a snapshot, and useItemOn also records a fallback use carrying the block hit. When
 * each method returns, shouldTrackUse on the result decides whether the use is recorded. For
 * useItemOn, a refused result can still be recorded through a pending snapshot or a held f_42499_
 * stack. Otherwise the fallback for that hand is discarded, so the head hook and return hook of
 * useItemOn work as a pair. interact and interactAt only record accepted results.
 */
package punchy.mixin.client;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.client.state.UseActionTracker;
import punchy.client.state.UseItemStateMachine;

/**
 * Mixin to intercept right-click interactions (useItem, useItemOn, interact, interactAt)
 * and record them as use actions.
 */
@Mixin(MultiPlayerGameMode.class)
public class MultiPlayerGameModeMixin {

    @Inject(method = "useItem", at = @At("HEAD"))
    private void punchy$onUseItemHead(Player player, InteractionHand hand, CallbackInfoReturnable<InteractionResult> cir) {
        // A null player yields ItemStack.f_41583_ rather than null, so the snapshot call always
        // gets a stack; the hand is passed through unchecked here, unlike in the useItemOn hook.
        ItemStack stack = player == null ? ItemStack.f_41583_ : player.m_21120_(hand);
        UseItemStateMachine.capturePendingThrowableSnapshot(hand, stack);
    }

    @Inject(method = "useItemOn", at = @At("HEAD"))
    private void punchy$onUseItemOnHead(LocalPlayer player, InteractionHand hand, BlockHitResult hit, CallbackInfoReturnable<InteractionResult> cir) {
        // Both player and hand are checked because m_21120_ needs a hand; either one missing falls
        // back to ItemStack.f_41583_.
        ItemStack stack = player != null && hand != null ? player.m_21120_(hand) : ItemStack.f_41583_;
        UseItemStateMachine.capturePendingBoneMealUseOnSnapshot(hand, stack);
        // The fallback is written before the target method runs, so the return hook below always
        // has an entry to either confirm with recordUse or remove with discardFallbackForHand.
        UseActionTracker.recordFallbackUse(hand, UseActionTracker.TriggerType.USE_ITEM_ON, hit);
    }

    @Inject(method = "useItemOn", at = @At("RETURN"))
    private void punchy$onUseItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit, CallbackInfoReturnable<InteractionResult> cir) {
        InteractionResult result = cir.getReturnValue();
        boolean tracked = shouldTrackUse(result);
        if (tracked) {
            UseActionTracker.recordUse(hand, UseActionTracker.TriggerType.USE_ITEM_ON, hit);
        } else if (UseItemStateMachine.hasPendingBoneMealUseOnSnapshot(hand) || isBoneMealUse(player, hand)) {
            UseActionTracker.recordUse(hand, UseActionTracker.TriggerType.USE_ITEM_ON, hit);
        } else {
            // Drops the fallback recorded at head so it does not remain for this hand once the use
            // was not counted.
            UseActionTracker.discardFallbackForHand(hand);
        }
    }

    @Inject(method = "useItem", at = @At("RETURN"))
    private void punchy$onUseItem(Player player, InteractionHand hand, CallbackInfoReturnable<InteractionResult> cir) {
        InteractionResult result = cir.getReturnValue();
        boolean tracked = shouldTrackUse(result);
        if (tracked) {
            UseActionTracker.recordUse(hand, UseActionTracker.TriggerType.USE_ITEM);
        } else {
            // useItem records no fallback in this class, but any entry held for this hand is still
            // cleared on a refused result.
            UseActionTracker.discardFallbackForHand(hand);
        }
    }

    /**
     * Entity interactions have no head hook and no discard path: a refused result simply records
     * nothing.
     */
    @Inject(method = "interact", at = @At("RETURN"))
    private void punchy$onInteract(Player player, Entity entity, InteractionHand hand, CallbackInfoReturnable<InteractionResult> cir) {
        InteractionResult result = cir.getReturnValue();
        boolean tracked = shouldTrackUse(result);
        if (tracked) {
            UseActionTracker.recordUse(hand, UseActionTracker.TriggerType.INTERACT);
        }
    }

    @Inject(method = "interactAt", at = @At("RETURN"))
    private void punchy$onInteractAt(Player player, Entity entity, EntityHitResult hit, InteractionHand hand, CallbackInfoReturnable<InteractionResult> cir) {
        InteractionResult result = cir.getReturnValue();
        boolean tracked = shouldTrackUse(result);
        if (tracked) {
            UseActionTracker.recordUse(hand, UseActionTracker.TriggerType.INTERACT_AT);
        }
    }

    private boolean shouldTrackUse(InteractionResult result) {
        // A null result is treated as not tracked; otherwise the decision is whatever m_19077_
        // reports.
        return result != null && result.m_19077_();
    }

    private boolean isBoneMealUse(Player player, InteractionHand hand) {
        // Returns false on missing input instead of failing, since the RETURN hook passes player
        // and hand through unchecked.
        if (player == null || hand == null) {
            return false;
        }
        ItemStack stack = player.m_21120_(hand);
        return stack != null && stack.m_150930_(Items.f_42499_);
    }
}
