/*
 * Hooks ItemRenderer.render to keep a held item's display transform steady while the player uses
 * it, and to route model drawing through the creature-bucket animator. At HEAD it stores the
 * stack, display context and hand in thread-locals. For hand contexts it either installs a
 * baseline transform in PunchyArmRenderer while the matching stack is in use, or caches the
 * model's normal transform for later use. At RETURN it restores any replaced baseline and clears
 * the thread-locals. The renderModelLists redirect in between reads the stored context and hand,
 * because its own arguments carry neither.
 */
package punchy.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.render.CreatureBucketAnimator;
import punchy.client.render.PunchyArmRenderer;
import punchy.client.state.UseItemStateMachine;
import punchy.mixin.client.accessor.ItemRendererInvoker;
import punchy.util.ItemStackCompat;

@Mixin(ItemRenderer.class)
public class ItemRendererMixin {
    /**
     * Holds the PunchyArmRenderer baseline that was in place before HEAD replaced it, so RETURN
     * can put it back.
     */
    private static final ThreadLocal<ItemTransform> PUNCHY_PREV_BASELINE = new ThreadLocal<>();
    /**
     * Starts false through withInitial, so the get() at RETURN never unboxes null.
     */
    private static final ThreadLocal<Boolean> PUNCHY_BASELINE_ACTIVE = ThreadLocal.withInitial(() -> false);
    /**
     * These three are set at HEAD and removed at RETURN, so they only hold values during a single
     * render call on this thread.
     */
    private static final ThreadLocal<ItemStack> PUNCHY_CURRENT_STACK = new ThreadLocal<>();
    private static final ThreadLocal<ItemDisplayContext> PUNCHY_DISPLAY_CONTEXT = new ThreadLocal<>();
    private static final ThreadLocal<Boolean> PUNCHY_LEFT_HAND = new ThreadLocal<>();

    @Inject(
            method = "render",
            at = @At("HEAD")
    )
    private void punchy$lockUseDisplayBaseline(
            ItemStack stack,
            ItemDisplayContext displayContext,
            boolean leftHand,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            int packedOverlay,
            BakedModel model,
            CallbackInfo ci
    ) {
        // These are set before any early return, so the renderModelLists redirect sees the context
        // and hand for every render, including non-hand contexts and empty stacks.
        PUNCHY_DISPLAY_CONTEXT.set(displayContext);
        PUNCHY_LEFT_HAND.set(leftHand);
        PUNCHY_CURRENT_STACK.set(stack);
        if (stack == null || stack.m_41619_() || model == null) return;
        // Only the four hand contexts take part in baseline handling; every other context returns
        // here.
        if (displayContext != ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                && displayContext != ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                && displayContext != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                && displayContext != ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return;
        LocalPlayer player = mc.f_91074_;
        // When horn use is masked, the use branch below is skipped and the idle transform is
        // cached instead, as if no item were in use.
        boolean hornBaselineMasked = player != null
                && UseItemStateMachine.shouldMaskVanillaHornUse(player, player.m_7655_());
        ItemStack useStack;
        // The use stack has to match this stack by item and components, so the other hand's item
        // is not given the used item's baseline.
        if (player != null && player.m_6117_() && !hornBaselineMasked && (useStack = player.m_21211_()) != null
                && !useStack.m_41619_() && ItemStackCompat.isSameItemSameComponents(stack, useStack)) {
            // The idle transform cached on an earlier non-use render of this stack and context
            // takes priority, so the item keeps the pose it had before use began. If no transform
            // was cached, one is resolved instead.
            ItemTransform baseline = PunchyArmRenderer.getCachedIdleTransform(stack, displayContext);
            if (baseline == null) {
                baseline = PunchyArmRenderer.resolveBaselineUseTransform(stack, displayContext, player);
            }
            // If neither source gives a transform, nothing is swapped and the flag stays false, so
            // RETURN only clears the thread-locals.
            if (baseline == null) return;

            // The previous baseline has to be saved before the setter overwrites it, or RETURN
            // would have nothing to restore.
            PUNCHY_PREV_BASELINE.set(PunchyArmRenderer.getBaselineUseTransform());
            PUNCHY_BASELINE_ACTIVE.set(true);
            PunchyArmRenderer.setBaselineUseTransform(baseline);
            PunchyArmRenderer.setLastRenderedItemTransform(baseline);
            return;
        }
        // Not in use: the model's own transform for this context is cached, so a later use render
        // can find it at the cached-idle lookup.
        ItemTransform idle = model.m_7442_().m_269404_(displayContext);
        if (idle != null) {
            PunchyArmRenderer.cacheIdleUseTransform(stack, displayContext, idle);
            PunchyArmRenderer.setLastRenderedItemTransform(idle);
        }
    }

    @Inject(
            method = "render",
            at = @At("RETURN")
    )
    private void punchy$restoreUseDisplayBaseline(
            ItemStack stack,
            ItemDisplayContext displayContext,
            boolean leftHand,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            int packedOverlay,
            BakedModel model,
            CallbackInfo ci
    ) {
        // Only a render that swapped the baseline has something to restore; every other render
        // just clears the per-call state.
        if (!PUNCHY_BASELINE_ACTIVE.get()) {
            PUNCHY_CURRENT_STACK.remove();
            PUNCHY_DISPLAY_CONTEXT.remove();
            PUNCHY_LEFT_HAND.remove();
            return;
        }
        // Puts back whatever baseline was there before, which may be null.
        PunchyArmRenderer.setBaselineUseTransform(PUNCHY_PREV_BASELINE.get());
        PUNCHY_PREV_BASELINE.remove();
        PUNCHY_BASELINE_ACTIVE.set(false);
        PUNCHY_CURRENT_STACK.remove();
        PUNCHY_DISPLAY_CONTEXT.remove();
        PUNCHY_LEFT_HAND.remove();
    }

    @Redirect(
            method = "render",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/block/model/ItemTransforms;getTransform(Lnet/minecraft/world/item/ItemDisplayContext;)Lnet/minecraft/client/renderer/block/model/ItemTransform;"
            ),
            require = 0
    )
    private ItemTransform punchy$neutralizeUseTransform(ItemTransforms transforms, ItemDisplayContext context) {
        // Returns exactly what the original call would; require = 0 lets the mixin apply even when
        // this call site is not found.
        return transforms.m_269404_(context);
    }

    @Redirect(
            method = "render",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/entity/ItemRenderer;renderModelLists(Lnet/minecraft/client/resources/model/BakedModel;Lnet/minecraft/world/item/ItemStack;IILcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V"
            )
    )
    private void punchy$renderCreatureBucket(
            ItemRenderer instance,
            BakedModel model,
            ItemStack stack,
            int light,
            int overlay,
            PoseStack poseStack,
            VertexConsumer consumer
    ) {
        // The pose is recorded before drawing, so it holds the matrix exactly as the model
        // receives it.
        if (PunchyArmRenderer.isCapturingItemPose()) {
            PunchyArmRenderer.setLastRenderedItemPose(poseStack.m_85850_().m_252922_());
        }
        ItemDisplayContext context = PUNCHY_DISPLAY_CONTEXT.get();
        // Stacks or contexts the animator rejects are drawn by the original renderModelLists
        // through the invoker.
        if (!CreatureBucketAnimator.shouldAnimate(stack, context)) {
            ((ItemRendererInvoker) instance).punchy$renderModelLists(model, stack, light, overlay, poseStack, consumer);
            return;
        }
        // A missing value is treated as the right hand.
        Boolean leftHand = PUNCHY_LEFT_HAND.get();
        CreatureBucketAnimator.renderSplit(
                (ItemRendererInvoker) instance,
                model,
                stack,
                light,
                overlay,
                poseStack,
                consumer,
                leftHand != null && leftHand
        );
    }
}
