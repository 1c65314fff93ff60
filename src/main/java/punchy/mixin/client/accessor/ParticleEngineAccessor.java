/*
 * Mixin accessor that reads ParticleEngine's textureAtlas field; callers cast a ParticleEngine to
 * this interface to reach it.
 */
package punchy.mixin.client.accessor;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.texture.TextureAtlas;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ParticleEngine.class)
public interface ParticleEngineAccessor {
    @Accessor("textureAtlas")
    TextureAtlas punchy$getTextureAtlas();
}
