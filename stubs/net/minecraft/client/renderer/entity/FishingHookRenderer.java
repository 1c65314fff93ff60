// Stand-in for Minecraft's net.minecraft.client.renderer.entity.FishingHookRenderer: only what Punchy's mixin hooks; draws nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.projectile.FishingHook;

public class FishingHookRenderer extends EntityRenderer<FishingHook> {
    public FishingHookRenderer() {
    }

    // Mixin target of FishingHookRendererMixin.
    @Override
    public void render(FishingHook hook, float entityYaw, float partialTicks, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
    }
}
