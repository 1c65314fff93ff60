// Stand-in for Minecraft's net.minecraft.world.item.Item: an item type with durability and use behaviour.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Item {
    private final int maxDamage;
    private final boolean edible;
    private final UseAnim useAnimation;
    private final int useDuration;

    public Item(Item.Properties properties) {
        this.maxDamage = properties.maxDamage;
        this.edible = properties.edible;
        this.useAnimation = properties.useAnimation;
        this.useDuration = properties.useDuration;
    }

    public Holder.Reference<Item> m_204114_() {
        return BuiltInRegistries.f_257033_.holder(this);
    }

    public String m_5524_() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    public ItemStack m_7968_() {
        return new ItemStack(this);
    }

    public int m_41462_() {
        return maxDamage;
    }

    public boolean m_41472_() {
        return edible;
    }

    public UseAnim m_6164_(ItemStack stack) {
        return useAnimation;
    }

    public int m_8105_(ItemStack stack) {
        return useDuration;
    }

    public boolean m_5812_(ItemStack stack) {
        return stack.m_41793_();
    }

    @Override
    public String toString() {
        return BuiltInRegistries.f_257033_.m_7981_(this).m_135815_();
    }

    public static class Properties {
        private int maxDamage;
        private boolean edible;
        private UseAnim useAnimation = UseAnim.NONE;
        private int useDuration;

        /**
         * Sets only the durability, whereas the game also caps the stack size at 1.
         */
        public Properties durability(int damage) {
            this.maxDamage = damage;
            return this;
        }

        /**
         * Takes no food values and fixes a 32-tick eat, whereas the game takes food properties as
         * an argument.
         */
        public Properties food() {
            this.edible = true;
            return useAnimation(UseAnim.EAT, 32);
        }

        public Properties useAnimation(UseAnim animation, int duration) {
            this.useAnimation = animation;
            this.useDuration = duration;
            return this;
        }
    }
}
