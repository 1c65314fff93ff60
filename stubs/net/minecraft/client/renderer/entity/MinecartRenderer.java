// Stand-in for Minecraft's net.minecraft.client.renderer.entity.MinecartRenderer: only what Punchy's mixin hooks; draws nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.level.block.state.BlockState;

public class MinecartRenderer<T extends AbstractMinecart> extends EntityRenderer<T> {
    public MinecartRenderer() {
    }

    // Mixin target of MinecartRendererMixin: the block carried by the cart.
    protected void renderMinecartContents(T cart, float partialTicks, BlockState state, PoseStack poseStack,
                                          MultiBufferSource buffer, int packedLight) {
    }
}
