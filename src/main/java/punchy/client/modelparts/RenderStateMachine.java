/*
 * Stateless package-private wrapper that forwards item rendering straight to
 * CustomItemModelRenderer.tryRender with every argument unchanged and returns its boolean result.
 */
package punchy.client.modelparts;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import punchy.client.render.CustomItemModelRenderer;

final class RenderStateMachine {
    boolean tryRenderItem(ItemStack stack,
                          LocalPlayer player,
                          HumanoidArm arm,
                          PoseStack poseStack,
                          MultiBufferSource buffer,
                          int packedLight,
                          float partialTicks,
                          boolean applyDisplay) {
        return CustomItemModelRenderer.tryRender(stack, player, arm, poseStack, buffer, packedLight, partialTicks, applyDisplay);
    }
}
