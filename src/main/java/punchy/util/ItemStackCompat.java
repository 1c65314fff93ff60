/*
 * Sends two-stack comparisons through ItemStack.m_150942_, so callers rely on one static helper.
 */
package punchy.util;

import net.minecraft.world.item.ItemStack;

public final class ItemStackCompat {

    private ItemStackCompat() {}

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return ItemStack.m_150942_(a, b);
    }
}
