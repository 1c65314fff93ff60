/*
 * Draws a player's two arms and two sleeves with the model that the player's entity renderer uses,
 * after the pose and swim handlers have written transforms into the arms. render finds the
 * renderer and its PlayerModel, calls m_233569_ on both arms, passes them to both handlers in one
 * map, copies each arm's explicit transform onto its sleeve, picks a skin texture, then draws the
 * four parts inside one pushed pose.
 */
package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

import punchy.client.access.TransformablePart;
import punchy.client.animation.PunchyAnimationManager;

// Renders the arms and sleeves of the vanilla PlayerModel with the animated transforms applied
public class PunchyPlayerRenderer {

    public static void render(AbstractClientPlayer player, float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int combinedLight) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing has been pushed onto the pose stack before these early returns, so returning
        // here leaves the stack balanced.
        if (mc == null || player == null || buffer == null) return;

        EntityRenderer<? super AbstractClientPlayer> renderer = mc.m_91290_().m_114382_(player);
        if (!(renderer instanceof LivingEntityRenderer<?, ?> livingRenderer)) return;

        EntityModel<?> modelObj = livingRenderer.m_7200_();
        if (!(modelObj instanceof PlayerModel<?> playerModel)) return;

        playerModel.f_102811_.m_233569_();
        playerModel.f_102812_.m_233569_();

        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252403_.m_252977_(180.0F));

        // Both handlers get the same map, so the swim handler runs on arm parts that the pose
        // handler has already written to.
        java.util.HashMap<String, ModelPart> partsMap = new java.util.HashMap<>();
        partsMap.put("RightArm", playerModel.f_102811_);
        partsMap.put("LeftArm", playerModel.f_102812_);

        PunchyAnimationManager.POSE_HANDLER.applyTransformations(partsMap, partialTicks);
        
        PunchyAnimationManager.SWIM_HANDLER.applyTransformations(partsMap, partialTicks, false);
        
        // Sleeves follow the arm transforms
        copyMatrixToSleeve(playerModel.f_102811_, playerModel.f_103375_);
        // These copies run after both handlers, so each sleeve takes its arm's final transform,
        // and a null arm transform is passed on as null.
        copyMatrixToSleeve(playerModel.f_102812_, playerModel.f_103374_);

        // The texture starts as the default skin for m_20148_ and is replaced by m_108560_ when
        // that returns non-null; if that call throws, the default is kept.
        ResourceLocation texture = DefaultPlayerSkin.m_118627_(player.m_20148_());
        try {
            ResourceLocation skin = player.m_108560_();
            if (skin != null) {
                texture = skin;
            }
        } catch (Exception ignored) {
            // Keep the default skin.
        }
        VertexConsumer vertexConsumer = buffer.m_6299_(RenderType.m_110473_(texture));

        playerModel.f_102811_.m_104301_(poseStack, vertexConsumer, combinedLight, OverlayTexture.f_118083_);
        playerModel.f_102812_.m_104301_(poseStack, vertexConsumer, combinedLight, OverlayTexture.f_118083_);
        playerModel.f_103375_.m_104301_(poseStack, vertexConsumer, combinedLight, OverlayTexture.f_118083_);
        playerModel.f_103374_.m_104301_(poseStack, vertexConsumer, combinedLight, OverlayTexture.f_118083_);
        // Pops the pose pushed before the 180-degree rotation; it must stay after all four draws
        // or they would lose that rotation.
        poseStack.m_85849_();
    }

    /**
     * Does something only when both parts implement TransformablePart; otherwise the sleeve keeps
     * the transform it already had.
     */
    private static void copyMatrixToSleeve(ModelPart arm, ModelPart sleeve) {
        if (arm instanceof TransformablePart tArm && sleeve instanceof TransformablePart tSleeve) {
            tSleeve.punchy$setExplicitTransform(tArm.punchy$getExplicitTransform());
        }
    }

}
