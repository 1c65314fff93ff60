// Stand-in for Minecraft's net.minecraft.world.entity.WalkAnimationState: limb swing speed and accumulated position,
// both 0 (nothing walks the stand-in's entities).
package net.minecraft.world.entity;

public class WalkAnimationState {
    public float m_267731_() {
        return 0.0F;
    }

    public float m_267756_() {
        return 0.0F;
    }
}
