// Stand-in for Minecraft's net.minecraft.world.item.ItemCooldowns: which items are on cooldown (set by a host/test).
package net.minecraft.world.item;

import java.util.HashSet;
import java.util.Set;

public class ItemCooldowns {
    private final Set<Item> onCooldown = new HashSet<>();

    public boolean m_41519_(Item item) {
        return onCooldown.contains(item);
    }

}
