// Stand-in for Minecraft's net.minecraft.world.item.SpyglassItem: an item used with the SPYGLASS animation.
package net.minecraft.world.item;

public class SpyglassItem extends Item {
    public SpyglassItem(Item.Properties properties) {
        super(properties.useAnimation(UseAnim.SPYGLASS, 1200));
    }
}
