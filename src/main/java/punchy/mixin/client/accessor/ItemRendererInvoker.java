/*
 * Lets callers invoke ItemRenderer's renderModelLists with a baked model, stack, light, overlay,
 * pose stack and vertex consumer by casting an ItemRenderer to this interface.
 */
package punchy.mixin.client.accessor;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ItemRenderer.class)
public interface ItemRendererInvoker {
    @Invoker("renderModelLists")
    void punchy$renderModelLists(
        BakedModel bakedModel,
        ItemStack itemStack,
        int light,
        int overlay,
        PoseStack poseStack,
        VertexConsumer vertexConsumer
    );
}
