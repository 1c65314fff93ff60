// Stand-in for Minecraft's net.minecraft.world.ContainerHelper: writes a container's non-empty stacks to an "Items" list.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class ContainerHelper {
    private ContainerHelper() {
    }

    public static CompoundTag m_18973_(CompoundTag tag, NonNullList<ItemStack> items) {
        ListTag list = new ListTag();
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack stack = items.get(slot);
            if (!stack.m_41619_()) {
                CompoundTag entry = new CompoundTag();
                entry.m_128344_("Slot", (byte) slot);
                entry.m_128359_("id", BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString());
                entry.m_128344_("Count", (byte) stack.m_41613_());
                if (stack.m_41783_() != null) {
                    entry.m_128365_("tag", stack.m_41783_().m_6426_());
                }
                list.add(entry);
            }
        }
        // An empty list is left out here. Minecraft's two-argument save always writes Items, even
        // when the list is empty.
        if (!list.isEmpty()) {
            tag.m_128365_("Items", list);
        }
        return tag;
    }
}
