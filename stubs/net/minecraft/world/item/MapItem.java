// Stand-in for Minecraft's net.minecraft.world.item.MapItem: a filled map whose id ("map" tag) names data held by the level.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class MapItem extends Item {
    public MapItem(Item.Properties properties) {
        super(properties);
    }

    public static MapItemSavedData m_42853_(ItemStack stack, Level level) {
        CompoundTag tag = stack.m_41783_();
        // A null level gives null here; Minecraft throws.
        if (level == null || tag == null || !tag.m_128425_("map", 99)) {
            return null;
        }
        return level.m_7489_("map_" + tag.m_128451_("map"));
    }
}
