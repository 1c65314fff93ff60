// Stand-in for Minecraft's net.minecraft.world.effect.MobEffects: the effects Punchy checks for.
package net.minecraft.world.effect;

public class MobEffects {
    public static final MobEffect f_19610_ = new MobEffect("blindness");

    private MobEffects() {
    }
}
