// Stand-in for Minecraft's net.minecraft.client.renderer.Sheets: only the members Punchy calls.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class Sheets {
    private static final ResourceLocation ARMOR_TRIMS_SHEET = new ResourceLocation("minecraft", "textures/atlas/armor_trims.png");

    // armorTrimsSheet
    public static RenderType m_266442_() {
        return RenderType.of("armor_cutout_no_cull", ARMOR_TRIMS_SHEET);
    }
}
