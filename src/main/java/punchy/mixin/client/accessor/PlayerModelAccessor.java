/*
 * Gives read access to PlayerModel's slim flag through a Mixin-generated getter.
 */
package punchy.mixin.client.accessor;

import net.minecraft.client.model.PlayerModel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PlayerModel.class)
public interface PlayerModelAccessor {
    @Accessor("slim")
    boolean punchy$isSlim();
}
