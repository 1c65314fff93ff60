// Stand-in for Minecraft's net.minecraft.client.renderer.ItemInHandRenderer: only the members Punchy calls and the
// methods its mixins hook, as plain methods that draw nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemInHandRenderer {
    public ItemInHandRenderer() {
    }

    // Mixin target: first-person hands pass.
    public void renderHandsWithItems(float partialTicks, PoseStack poseStack, MultiBufferSource.BufferSource buffer,
                                     LocalPlayer player, int packedLight) {
    }

    // Mixin target: one arm with its held item.
    public void renderArmWithItem(AbstractClientPlayer player, float partialTicks, float pitch, InteractionHand hand,
                                  float swingProgress, ItemStack stack, float equippedProgress, PoseStack poseStack,
                                  MultiBufferSource buffer, int packedLight) {
    }

    // Mixin target: decides which hands are drawn.
    public static void evaluateWhichHandsToRender(LocalPlayer player) {
    }

    // Mixin target: renderItem (same method as m_269530_).
    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext, boolean leftHand,
                           PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
    }

    // renderItem
    public void m_269530_(LivingEntity entity, ItemStack stack, ItemDisplayContext displayContext, boolean leftHand,
                          PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        renderItem(entity, stack, displayContext, leftHand, poseStack, buffer, packedLight);
    }

    // Invoker target: bare player arm.
    public void renderPlayerArm(PoseStack poseStack, MultiBufferSource buffer, int packedLight, float equippedProgress,
                                float swingProgress, HumanoidArm arm) {
    }

    // Invoker target: held map.
    public void renderMap(PoseStack poseStack, MultiBufferSource buffer, int packedLight, ItemStack stack) {
    }
}
