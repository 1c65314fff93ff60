// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer: only the members Punchy calls; no world rendering.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public class LevelRenderer {
    // getLightColor: the stand-in world has no light engine, so there is no light to sample.
    public static int m_109541_(BlockGetter level, BlockPos pos) {
        // Minecraft returns the packed light here instead.
        throw new UnsupportedOperationException("no light engine in the stand-in world");
    }
}
