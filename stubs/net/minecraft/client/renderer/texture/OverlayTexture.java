// Stand-in for Minecraft's net.minecraft.client.renderer.texture.OverlayTexture: only the members Punchy calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    // NO_OVERLAY: packed overlay coordinates u = 0 (no hurt flash), v = 10 (no white flash), as u | v << 16.
    public static final int f_118083_ = 10 << 16;
    public static final int NO_OVERLAY = f_118083_;
}
