/*
 * Hooks the start of the view-bobbing step to take a walk and bob sample from the player the
 * camera follows, and passes that sample to HandRenderBobContext. The injection never cancels, so
 * the game's own bobbing still runs afterward.
 */
package punchy.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.render.HandRenderBobContext;

@Mixin(GameRenderer.class)
public class GameRendererMixin {
    @Inject(method = "bobView", at = @At("HEAD"), cancellable = true)
    private void punchy$disableViewBobDuringSprint(PoseStack poseStack, float tickDelta, CallbackInfo ci) {
        // A negative partial tick records no sample.
        if (tickDelta < 0.0F) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) {
            return;
        }
        Entity cameraEntity = mc.m_91288_();
        if (!(cameraEntity instanceof Player player)) {
            return;
        }
        // With f_19787_ = 10, f_19867_ = 9 and tickDelta 0.5, delta is 1 and walk is -(10 + 0.5) =
        // -10.5.
        float delta = player.f_19787_ - player.f_19867_;
        float walk = -(player.f_19787_ + delta * tickDelta);
        float bob = Mth.m_14179_(tickDelta, player.f_36099_, player.f_36100_);
        HandRenderBobContext.updateBobSample(walk, bob);
    }
}
