// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType: only the members Punchy calls; a render type is
// just its name and texture (no GL state). Factories return one shared instance per name and texture.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();
    private final ResourceLocation texture;

    private RenderType(String name, ResourceLocation texture) {
        super(name, () -> { }, () -> { });
        this.texture = texture;
    }

    static RenderType of(String name, ResourceLocation texture) {
        return CACHE.computeIfAbsent(name + "|" + texture, key -> new RenderType(name, texture));
    }

    // armorCutoutNoCull
    public static RenderType m_110431_(ResourceLocation texture) {
        return of("armor_cutout_no_cull", texture);
    }

    // entityCutoutNoCull
    public static RenderType m_110458_(ResourceLocation texture) {
        return of("entity_cutout_no_cull", texture);
    }

    // entityTranslucent
    public static RenderType m_110473_(ResourceLocation texture) {
        return of("entity_translucent", texture);
    }

    // armorEntityGlint
    public static RenderType m_110484_() {
        return of("armor_entity_glint", null);
    }

    // eyes
    public static RenderType m_110488_(ResourceLocation texture) {
        return of("eyes", texture);
    }

    // entityTranslucentEmissive
    public static RenderType m_234338_(ResourceLocation texture) {
        return of("entity_translucent_emissive", texture);
    }

    @Override
    public String toString() {
        return texture == null ? name : name + "[" + texture + "]";
    }
}
