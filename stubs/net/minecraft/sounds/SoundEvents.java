// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents: the sounds Punchy plays, by vanilla id.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    public static final SoundEvent f_12311_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "block.piston.contract"));
    public static final SoundEvent f_12312_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "block.piston.extend"));

    private SoundEvents() {
    }
}
