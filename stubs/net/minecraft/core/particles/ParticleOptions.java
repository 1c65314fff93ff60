// Stand-in for Minecraft's net.minecraft.core.particles.ParticleOptions: what to spawn for a particle.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
