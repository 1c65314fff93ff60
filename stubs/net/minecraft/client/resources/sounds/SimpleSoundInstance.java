// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SimpleSoundInstance: only the members Punchy calls; plain data.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance implements SoundInstance {
    private final ResourceLocation location;
    private final double x;
    private final double y;
    private final double z;

    public SimpleSoundInstance(ResourceLocation location, double x, double y, double z) {
        this.location = location;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    // A sound played for the interface: no position (relative to the listener); pitch only matters to audio.
    public static SimpleSoundInstance m_119752_(SoundEvent event, float pitch) {
        // Pitch is dropped; Minecraft keeps it, with volume 0.25.
        return new SimpleSoundInstance(event.m_11660_(), 0.0, 0.0, 0.0);
    }

    @Override
    public ResourceLocation m_7904_() {
        return location;
    }

    @Override
    public double m_7772_() {
        return x;
    }

    @Override
    public double m_7780_() {
        return y;
    }

    @Override
    public double m_7778_() {
        return z;
    }
}
