// Stand-in for Minecraft's net.minecraft.world.item.MobBucketItem: a water bucket carrying a creature.
package net.minecraft.world.item;

public class MobBucketItem extends BucketItem {
    public MobBucketItem(Item.Properties properties) {
        super(properties);
    }
}
