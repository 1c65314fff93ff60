// Stand-in for Minecraft's net.minecraft.tags.FluidTags: the water tag (holding still and flowing water).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.Registry;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidTags {
    public static final TagKey<Fluid> f_13131_ = TagKey.m_203882_(fluidRegistry(), new ResourceLocation("minecraft", "water"));

    static {
        // Fixed here; Minecraft fills tags from data packs.
        TagKey.bind(f_13131_, Fluids.f_76193_);
        TagKey.bind(f_13131_, Fluids.f_76192_);
    }

    private FluidTags() {
    }

    private static ResourceKey<Registry<Fluid>> fluidRegistry() {
        return ResourceKey.m_135788_(new ResourceLocation("minecraft", "fluid"));
    }
}
