// Stand-in for Minecraft's net.minecraft.world.item.TridentItem: an item used with the SPEAR animation.
package net.minecraft.world.item;

public class TridentItem extends Item {
    public TridentItem(Item.Properties properties) {
        super(properties.useAnimation(UseAnim.SPEAR, 72000));
    }
}
