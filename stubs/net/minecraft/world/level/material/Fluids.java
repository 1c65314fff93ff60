// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids: the vanilla fluids, registered under their ids.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Lacks the lava and flowing lava that Minecraft's Fluids also registers.
 */
public class Fluids {
    public static final Fluid f_76191_ = register("empty", new Fluid(false));
    public static final Fluid f_76192_ = register("flowing_water", new Fluid(false));
    public static final Fluid f_76193_ = register("water", new Fluid(true));

    private static Fluid register(String path, Fluid fluid) {
        return Registry.register(BuiltInRegistries.f_257020_, new ResourceLocation("minecraft", path), fluid);
    }
}
