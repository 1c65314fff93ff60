/*
 * Mixes into Item and gives every item the Iris item-light provider methods through the punchy$
 * prefix, so Iris can ask any item how much light it emits while held. The emission is the larger
 * of two sources: a value read from a BlockItem's block, and the world emission that
 * ModelPartsSystem reports for this player and stack. The colour is always white.
 */
package punchy.mixin.client;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Implements;
import org.spongepowered.asm.mixin.Interface;
import org.spongepowered.asm.mixin.Mixin;

import punchy.client.modelparts.ModelPartsSystem;
import punchy.compat.iris.IrisItemLightProviderCompat;

@Mixin(Item.class)
@Implements(@Interface(iface = IrisItemLightProviderCompat.class, prefix = "punchy$"))
public class ItemIrisLightMixin {
    private static final int MAX_MODEL_EMISSION = 15;
    private static final Vector3f DEFAULT_COLOR = new Vector3f(1.0f, 1.0f, 1.0f);

    /**
     * Taking the maximum means a model part can raise a block item's light but never lower it.
     */
    public int punchy$getLightEmission(Player player, ItemStack stack) {
        int vanilla = getVanillaEmission(stack);
        int modelEmission = getModelWorldEmission(player, stack);
        int modelMapped = scaleEmission(modelEmission);
        return Math.max(vanilla, modelMapped);
    }

    /**
     * The same shared white vector is returned every call, so callers must not modify it.
     */
    public Vector3f punchy$getLightColor(Player player, ItemStack stack) {
        return DEFAULT_COLOR;
    }

    /**
     * Non-block items and a null stack give 0.
     */
    private static int getVanillaEmission(ItemStack stack) {
        if (stack == null) return 0;
        Item item = stack.m_41720_();
        if (item instanceof BlockItem blockItem) {
            return blockItem.m_40614_().m_49966_().m_60791_();
        }
        return 0;
    }

    private static int getModelWorldEmission(Player player, ItemStack stack) {
        // Either argument null gives 0 without calling ModelPartsSystem.
        if (player == null || stack == null) return 0;
        return ModelPartsSystem.get().getModelWorldEmission(player, stack);
    }

    /**
     * Zero or negative input gives 0, and values above 15 are clamped first; for example 20
     * becomes 15, then 15/15*15 rounds to 15, while 7 gives 7/15*15, which rounds back to 7.
     */
    private static int scaleEmission(int emission) {
        if (emission <= 0) return 0;
        int clamped = Math.min(emission, MAX_MODEL_EMISSION);
        return Math.round((clamped / (float) MAX_MODEL_EMISSION) * MAX_MODEL_EMISSION);
    }
}
