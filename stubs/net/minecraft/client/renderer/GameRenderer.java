// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer: only the members Punchy calls; no rendering.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera;

    public GameRenderer(Camera mainCamera) {
        this.mainCamera = mainCamera;
    }

    // getMainCamera
    public Camera m_109153_() {
        return mainCamera;
    }

    // Plain hook (mixin target of GameRendererMixin): the stand-in applies no view bobbing.
    public void bobView(PoseStack poseStack, float partialTicks) {
    }
}
