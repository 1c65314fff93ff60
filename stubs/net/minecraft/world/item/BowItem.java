// Stand-in for Minecraft's net.minecraft.world.item.BowItem: an item used with the BOW animation.
package net.minecraft.world.item;

public class BowItem extends Item {
    public BowItem(Item.Properties properties) {
        super(properties.useAnimation(UseAnim.BOW, 72000));
    }
}
