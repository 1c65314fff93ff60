// Stand-in for Minecraft's net.minecraft.world.item.ItemCooldowns: no item is on cooldown.
package net.minecraft.world.item;

public class ItemCooldowns {
    public boolean m_41519_(Item item) {
        return false;
    }
}
