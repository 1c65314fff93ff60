/*
 * Subclasses the vanilla armour layer so the three HumanoidArmorLayerAccessor getters can return
 * the inner model, outer model and trim atlas that the constructor passes up to the superclass;
 * each getter returns the field object itself.
 */
package punchy;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.world.entity.LivingEntity;

import punchy.mixin.client.accessor.HumanoidArmorLayerAccessor;

/** A HumanoidArmorLayer as the game has it once HumanoidArmorLayerAccessor is applied: its models and trim atlas are readable. */
public class MixedInArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>>
        extends HumanoidArmorLayer<T, M, A> implements HumanoidArmorLayerAccessor {
    /**
     * One model may be passed as both inner and outer, and the two getters then return the same
     * object.
     */
    public MixedInArmorLayer(A innerModel, A outerModel, TextureAtlas armorTrimAtlas) {
        super(innerModel, outerModel, armorTrimAtlas);
    }

    @Override public HumanoidModel<?> punchy$getInnerModel() { return innerModel; }
    @Override public HumanoidModel<?> punchy$getOuterModel() { return outerModel; }
    @Override public TextureAtlas punchy$getArmorTrimAtlas() { return armorTrimAtlas; }
}
