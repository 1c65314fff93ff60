/*
 * Mixin into Minecraft that reports drop-key presses and attack attempts to the client-side state
 * trackers. In handleKeybinds, just before LocalPlayer.drop is invoked, it snapshots the main-hand
 * stack and records a drop-triggered use. Each startAttack call is bracketed: HEAD records a
 * critical candidate, and RETURN either confirms it with recordAttack or discards it with
 * clearPendingCritical. Because the RETURN hook resolves what HEAD recorded, the two hooks must
 * stay paired.
 */
package punchy.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.client.render.ToolTuning;
import punchy.client.state.AttackActionTracker;
import punchy.client.state.SpearStateMachine;
import punchy.client.state.UseActionTracker;
import punchy.client.state.UseItemStateMachine;

/**
 * Hooks into Minecraft's input handling for use and attack actions.
 */
@Mixin(Minecraft.class)
public class MinecraftMixin {

    /**
     * Capture the "Drop Item" key press before the item is dropped.
     */
    @Inject(
            method = "handleKeybinds",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;drop(Z)Z"))
    private void punchy$onDropKeyUse(CallbackInfo ci) {
        // The mixin is merged into Minecraft at runtime, so casting through Object yields the
        // running Minecraft instance.
        Minecraft mc = (Minecraft) (Object) this;
        // Without a LocalPlayer in f_91074_ there is no hand to snapshot, so nothing is recorded.
        if (mc.f_91074_ == null) {
            return;
        }

        // Capture snapshot of the main hand item.
        LocalPlayer player = mc.f_91074_;
        ItemStack stack = player.m_21205_();
        // A null stack, or one for which m_41619_ is true, produces neither a snapshot nor a
        // recorded use.
        if (stack == null || stack.m_41619_()) {
            return;
        }

        // The hook runs before the drop call, so the snapshot holds the stack as it was before
        // dropping.
        UseItemStateMachine.capturePendingDropSnapshot(InteractionHand.MAIN_HAND, stack);
        UseActionTracker.recordUse(InteractionHand.MAIN_HAND, UseActionTracker.TriggerType.DROP_ITEM);
    }

    /**
     * This runs before startAttack decides anything, so the candidate recorded here is still
     * unconfirmed until the RETURN hook handles it.
     */
    @Inject(method = "startAttack", at = @At("HEAD"))
    private void punchy$onStartAttackHead(CallbackInfoReturnable<Boolean> cir) {
        Minecraft mc = (Minecraft) (Object) this;
        AttackActionTracker.recordCriticalCandidate(mc);
    }

    /**
     * Hook into when a player starts attacking.
     */
    @Inject(method = "startAttack", at = @At("RETURN"))
    private void punchy$onStartAttackReturn(CallbackInfoReturnable<Boolean> cir) {
        Minecraft mc = (Minecraft) (Object) this;
        Boolean result = cir.getReturnValue();
        // A false or null result means no attack happened, so the candidate from HEAD is dropped
        // and cannot carry into a later attack.
        if (result == null || !result) {
            AttackActionTracker.clearPendingCritical();
            return;
        }

        // Suppression is only considered when f_91077_ is a block hit, so entity hits and misses
        // always reach recordAttack.
        if (mc.f_91074_ != null && mc.f_91077_ != null && mc.f_91077_.m_6662_() == HitResult.Type.BLOCK) {
            if (shouldSuppressBlockAttack(mc.f_91074_.m_21205_())) {
                AttackActionTracker.clearPendingCritical();
                return;
            }
        }

        AttackActionTracker.recordAttack();
    }

    /**
     * For example, an empty hand gives false, and a spear stack gives false even with "mining_v2".
     * Any other stack gives true only when ToolTuning reports "mining_v2".
     */
    private static boolean shouldSuppressBlockAttack(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        if (SpearStateMachine.isSpearStack(stack)) {
            return false;
        }
        return ToolTuning.hasCustomAnimationType(stack, "mining_v2");
    }
}
