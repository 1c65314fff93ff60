// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantment: an enchantment kind (identity + registry id).
package net.minecraft.world.item.enchantment;

import net.minecraft.core.registries.BuiltInRegistries;

public class Enchantment {
    @Override
    public String toString() {
        return "Enchantment{" + BuiltInRegistries.f_256876_.m_7981_(this) + "}";
    }
}
