package punchy;

import java.util.List;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;

import punchy.mixin.client.accessor.LivingEntityRendererAccessor;

/** The player renderer as the game has it once LivingEntityRendererAccessor is applied: its layers are readable. */
public class MixedInPlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>
        implements LivingEntityRendererAccessor {
    public MixedInPlayerRenderer(PlayerModel<AbstractClientPlayer> model, List<Object> layers) {
        super(model, layers);
    }

    @Override public List<?> punchy$getLayers() { return layers; }
}
