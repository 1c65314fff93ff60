/*
 * Mirrors the start and end of sword blocking from another mod's SwordBlockingHandler into
 * SwordBlockingMechanicsCompat.
 */
package punchy.mixin.client;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.compat.SwordBlockingMechanicsCompat;

@Pseudo
@Mixin(targets = "fuzs.swordblockingmechanics.handler.SwordBlockingHandler", remap = false)
public class SwordBlockingMechanicsHandlerMixin {
    /**
     * require = 0 makes a missing target method skip the injection instead of failing startup.
     */
    @Inject(method = "onUseItem", at = @At("RETURN"), require = 0)
    private static void punchy$onSwordBlockingUseItem(
        Player player,
        Level level,
        InteractionHand interactionHand,
        CallbackInfoReturnable<Object> cir
    ) {
        // Recorded only if, after the handler returns, m_6117_ is true and m_7655_ names the same
        // hand the handler was given.
        if (player != null && player.m_6117_() && player.m_7655_() == interactionHand) {
            SwordBlockingMechanicsCompat.recordBlockingStart(player, interactionHand);
        }
    }

    @Inject(method = "onUseItemStop", at = @At("HEAD"), require = 0)
    private static void punchy$onSwordBlockingUseItemStop(
        LivingEntity livingEntity,
        ItemStack itemStack,
        int remainingUseDuration,
        CallbackInfoReturnable<Object> cir
    ) {
        if (livingEntity instanceof Player player) {
            // Non-player entities are ignored, and the hand comes from m_7655_ because the stop
            // callback carries no hand.
            SwordBlockingMechanicsCompat.recordBlockingStop(player, player.m_7655_());
        }
    }
}
