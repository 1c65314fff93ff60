package punchy.mixin.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.state.AttackActionTracker;
import punchy.client.state.SpearStateMachine;
import punchy.client.state.UseActionTracker;

/**
 * Records local player swings as attack actions.
 */
@Mixin(LivingEntity.class)
public class LivingEntitySwingMixin {

    private static final long USE_SWING_GUARD_NANOS = 250_000_000L;

    @Inject(method = "swing(Lnet/minecraft/world/InteractionHand;Z)V", at = @At("HEAD"))
    private void punchy$onSwing(InteractionHand hand, boolean fromServer, CallbackInfo ci) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) {
            return;
        }
        if ((Object) this != mc.f_91074_) {
            return; // Only track local player
        }

        // Don't record attack if this is part of a use action start
        UseActionTracker.Trigger pendingUseTrigger = UseActionTracker.peekTrigger();
        if (pendingUseTrigger != null) {
            return;
        }
        // Also skip attack animation right after use actions.
        if (UseActionTracker.wasRecentUse(USE_SWING_GUARD_NANOS)) {
            return;
        }
        if (mc.f_91066_ != null && mc.f_91066_.f_92095_.m_90857_() && !mc.f_91066_.f_92096_.m_90857_()) {
            return;
        }

        // Don't record attack when targeting a block, unless holding a spear.
        if (mc.f_91077_ != null && mc.f_91077_.m_6662_() == HitResult.Type.BLOCK) {
            ItemStack stack = mc.f_91074_.m_21120_(hand);
            if (shouldIgnoreBlockSwing(stack)) {
                return;
            }
        }

        AttackActionTracker.recordAttack(hand);
    }

    private static boolean shouldIgnoreBlockSwing(ItemStack stack) {
        if (SpearStateMachine.isSpearStack(stack)) {
            return false;
        }
        return true;
    }
}
