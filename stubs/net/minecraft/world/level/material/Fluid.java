// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: a fluid type (water, lava, their flowing forms, or empty).
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;

public class Fluid {
    private final boolean source;

    public Fluid(boolean source) {
        this.source = source;
    }

    public FluidState m_76145_() {
        return new FluidState(this, this == Fluids.f_76191_ ? 0 : 8);
    }

    public boolean isSource() {
        return source;
    }

    public Holder.Reference<Fluid> m_205069_() {
        return BuiltInRegistries.f_257020_.holder(this);
    }

    @Override
    public String toString() {
        return "Fluid{" + BuiltInRegistries.f_257020_.m_7981_(this) + "}";
    }
}
