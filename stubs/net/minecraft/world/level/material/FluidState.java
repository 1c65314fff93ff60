// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: a fluid and its level (1..8; 8 = full/source).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class FluidState {
    private final Fluid fluid;
    private final int amount;

    public FluidState(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public boolean m_76178_() {
        return fluid == Fluids.f_76191_;
    }

    public boolean m_76170_() {
        return fluid.isSource();
    }

    public float m_76182_() {
        return amount / 9.0F;
    }

    public boolean m_205070_(TagKey<Fluid> tag) {
        return fluid.m_205069_().m_203656_(tag);
    }

    @Override
    public String toString() {
        return fluid + "[" + amount + "]";
    }
}
