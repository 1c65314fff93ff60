/*
 * Exposes ItemInHandRenderer's renderPlayerArm and renderMap to other code. Casting a renderer
 * instance to this interface lets callers invoke them directly, with Mixin generating each call
 * into the target method.
 */
package punchy.mixin.client.accessor;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ItemInHandRenderer.class)
public interface ItemInHandRendererInvoker {
    @Invoker("renderPlayerArm")
    void punchy$renderPlayerArm(
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        int light,
        float equipProgress,
        float swingProgress,
        HumanoidArm arm
    );

    @Invoker("renderMap")
    void punchy$renderMap(
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        int light,
        ItemStack itemStack
    );
}
