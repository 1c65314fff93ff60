package punchy.compat.iris;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * Held-item light for Iris, implemented on every Item by ItemIrisLightMixin.
 */
public interface IrisItemLightProviderCompat {
    /**
     * Both methods take the holder as well as the stack, so the light can vary by player and not
     * only by item.
     */
    int getLightEmission(Player player, ItemStack stack);

    Vector3f getLightColor(Player player, ItemStack stack);
}
