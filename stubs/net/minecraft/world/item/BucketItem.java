// Stand-in for Minecraft's net.minecraft.world.item.BucketItem: only its type matters to Punchy.
package net.minecraft.world.item;

public class BucketItem extends Item {
    public BucketItem(Item.Properties properties) {
        super(properties);
    }
}
