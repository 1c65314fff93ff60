// Stand-in for Minecraft's net.minecraft.world.item.ShieldItem: an item used with the BLOCK animation.
package net.minecraft.world.item;

public class ShieldItem extends Item {
    public ShieldItem(Item.Properties properties) {
        super(properties.useAnimation(UseAnim.BLOCK, 72000));
    }
}
