// Stand-in for Minecraft's net.minecraft.client.particle.ParticleEngine: minimal placeholder (Punchy only holds it in
// Minecraft.f_91061_ and reaches it through the ParticleEngineAccessor mixin); no particles.
package net.minecraft.client.particle;

public class ParticleEngine {
}
