/*
 * Changes how minecart contents render while MinecartInHandContext is active. Chest-type carts get
 * no contents drawn at all, and contents whose block is Blocks.f_50077_ are shifted vertically by
 * the context's offset. The HEAD and RETURN injections on renderMinecartContents work as a pair.
 * The head hook opens a pose-stack change and raises a per-thread flag. The return hook closes
 * that change only when the flag is up, so every entry it closes was opened for the same call.
 */
package punchy.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.MinecartRenderer;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.render.MinecartInHandContext;

/**
 * Offsets TNT contents and hides chest contents of minecarts rendered in hand.
 */
@Mixin(MinecartRenderer.class)
public class MinecartRendererMixin {

    /**
     * ThreadLocal gives each rendering thread its own flag, so the return hook only ever reacts to
     * a head hook that ran on the same thread.
     */
    @Unique
    private static final ThreadLocal<Boolean> PUNCHY_TNT_OFFSET = ThreadLocal.withInitial(() -> false);

    @Inject(
            method = "renderMinecartContents",
            at = @At("HEAD"),
            cancellable = true
    )
    private void punchy$offsetTntHead(AbstractMinecart cart, float partialTicks, BlockState blockState,
                                      PoseStack matrices, MultiBufferSource buffer, int light, CallbackInfo ci) {
        if (!MinecartInHandContext.isActive()) {
            return;
        }

        // Never render chest cart contents in-hand.
        if (MinecartInHandContext.getType() == AbstractMinecart.Type.CHEST) {
            // Cancelling at HEAD skips the whole contents call for chest carts, and the flag is
            // never raised for them.
            ci.cancel();
            return;
        }

        if (blockState != null && blockState.m_60734_() == Blocks.f_50077_) {
            float offset = MinecartInHandContext.getTntOffset();
            // A zero offset leaves the stack untouched and the flag false, so the return hook has
            // nothing to undo.
            if (offset == 0.0f) {
                return;
            }
            matrices.m_85836_();
            matrices.m_252880_(0.0f, offset, 0.0f);
            PUNCHY_TNT_OFFSET.set(true);
        }
    }

    @Inject(
            method = "renderMinecartContents",
            at = @At("RETURN")
    )
    private void punchy$offsetTntTail(AbstractMinecart cart, float partialTicks, BlockState blockState,
                                      PoseStack matrices, MultiBufferSource buffer, int light, CallbackInfo ci) {
        if (!PUNCHY_TNT_OFFSET.get()) {
            return;
        }
        // The flag is lowered before the stack call, so the next render always starts with it
        // false.
        PUNCHY_TNT_OFFSET.set(false);
        matrices.m_85849_();
    }
}
