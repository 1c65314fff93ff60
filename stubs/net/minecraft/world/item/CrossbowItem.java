// Stand-in for Minecraft's net.minecraft.world.item.CrossbowItem: charge state lives in the stack tag ("Charged").
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

public class CrossbowItem extends Item {
    public CrossbowItem(Item.Properties properties) {
        super(properties.useAnimation(UseAnim.CROSSBOW, 0));
    }

    public static boolean m_40932_(ItemStack stack) {
        return stack.m_41783_() != null && stack.m_41783_().m_128451_("Charged") != 0;
    }

    public static int m_40939_(ItemStack stack) {
        int quickCharge = EnchantmentHelper.m_44843_(
                BuiltInRegistries.f_256876_.m_7745_(new ResourceLocation("minecraft", "quick_charge")), stack);
        return quickCharge == 0 ? 25 : 25 - 5 * quickCharge;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return m_40939_(stack) + 3;
    }
}
