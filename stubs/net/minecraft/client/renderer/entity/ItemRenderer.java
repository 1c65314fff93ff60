// Stand-in for Minecraft's net.minecraft.client.renderer.entity.ItemRenderer: only the members Punchy calls and the
// methods its mixins hook; item models are looked up by item, nothing is drawn.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    private final Map<Item, BakedModel> models;

    public ItemRenderer(Map<Item, BakedModel> models) {
        this.models = models;
    }

    // getModel
    public BakedModel m_174264_(ItemStack stack, Level level, LivingEntity entity, int seed) {
        return models.get(stack.m_41720_());
    }

    // Mixin target of ItemRendererMixin: draws nothing in the stand-in.
    public void render(ItemStack stack, ItemDisplayContext displayContext, boolean leftHand, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight, int packedOverlay, BakedModel model) {
    }

    // Invoker target: draws nothing in the stand-in.
    public void renderModelLists(BakedModel model, ItemStack stack, int packedLight, int packedOverlay,
                                 PoseStack poseStack, VertexConsumer consumer) {
    }
}
