// Stand-in for Mojang's com.mojang.blaze3d.platform.GlStateManager: only the members Punchy calls; no GL, calls do nothing.
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private GlStateManager() {
    }

    /**
     * Does nothing here; the game sets a GL texture parameter.
     */
    public static void _texParameter(int target, int name, int value) {
    }
}
