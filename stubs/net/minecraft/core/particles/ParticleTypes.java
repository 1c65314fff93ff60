// Stand-in for Minecraft's net.minecraft.core.particles.ParticleTypes: the particle kinds Punchy names, by vanilla id.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class ParticleTypes {
    public static final SimpleParticleType f_123797_ = register("crit");

    private ParticleTypes() {
    }

    private static SimpleParticleType register(String path) {
        return Registry.register(BuiltInRegistries.f_257034_, new ResourceLocation("minecraft", path), new SimpleParticleType());
    }
}
