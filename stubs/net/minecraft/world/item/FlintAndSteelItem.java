// Stand-in for Minecraft's net.minecraft.world.item.FlintAndSteelItem: only its type matters to Punchy.
package net.minecraft.world.item;

public class FlintAndSteelItem extends Item {
    public FlintAndSteelItem(Item.Properties properties) {
        super(properties);
    }
}
