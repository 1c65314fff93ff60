// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: the static registries, filled on first lookup.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    /**
     * Only six registries exist here. Minecraft's BuiltInRegistries holds many more, such as sound
     * events and block entity types.
     */
    public static final Registry<Block> f_256975_ =
            new Registry<>(Registries.f_256747_, id("air"), () -> init("net.minecraft.world.level.block.Blocks"));
    public static final Registry<Item> f_257033_ =
            new Registry<>(Registries.f_256913_, id("air"), () -> init("net.minecraft.world.item.Items"));
    public static final Registry<Item> ITEM = f_257033_;
    public static final Registry<Fluid> f_257020_ =
            new Registry<>(Registries.f_256808_, id("empty"), () -> init("net.minecraft.world.level.material.Fluids"));
    public static final Registry<EntityType<?>> f_256780_ =
            new Registry<>(Registries.f_256939_, id("pig"), () -> init("net.minecraft.world.entity.EntityType"));
    public static final Registry<ParticleType<?>> f_257034_ =
            new Registry<>(Registries.f_256890_, null, () -> init("net.minecraft.core.particles.ParticleTypes"));
    public static final Registry<Enchantment> f_256876_ =
            new Registry<>(Registries.f_256762_, null, () -> init("net.minecraft.world.item.enchantment.Enchantments"));

    private BuiltInRegistries() {
    }

    private static ResourceLocation id(String path) {
        return new ResourceLocation("minecraft", path);
    }

    private static void init(String className) {
        try {
            Class.forName(className, true, BuiltInRegistries.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
