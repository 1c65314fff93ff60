// Stand-in for Forge's net.minecraftforge.registries.ForgeRegistries: ITEMS is a thin view over BuiltInRegistries' item registry.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ForgeRegistries {
    public static final ForgeRegistries.View<Item> ITEMS = new ForgeRegistries.View<>(BuiltInRegistries.f_257033_);

    private ForgeRegistries() {
    }

    public static final class View<T> {
        private final Registry<T> registry;

        View(Registry<T> registry) {
            this.registry = registry;
        }

        public Collection<T> getValues() {
            // A fresh modifiable copy on each call; Forge's registry returns an unmodifiable
            // collection.
            Collection<T> values = new ArrayList<>();
            registry.forEach(values::add);
            return values;
        }

        public ResourceLocation getKey(T value) {
            return registry.m_7981_(value);
        }
    }
}
