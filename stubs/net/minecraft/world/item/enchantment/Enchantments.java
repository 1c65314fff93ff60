// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantments: the enchantments Punchy reads, by vanilla id.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Enchantments {
    public static final Enchantment f_44955_ = register("loyalty");
    public static final Enchantment f_44957_ = register("riptide");

    static {
        register("quick_charge");
    }

    private Enchantments() {
    }

    private static Enchantment register(String path) {
        return Registry.register(BuiltInRegistries.f_256876_, new ResourceLocation("minecraft", path), new Enchantment());
    }
}
