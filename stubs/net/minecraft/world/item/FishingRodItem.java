// Stand-in for Minecraft's net.minecraft.world.item.FishingRodItem: only its type matters to Punchy.
package net.minecraft.world.item;

public class FishingRodItem extends Item {
    public FishingRodItem(Item.Properties properties) {
        super(properties);
    }
}
