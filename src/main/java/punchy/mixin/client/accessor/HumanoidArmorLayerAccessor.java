/*
 * Gives other code read access to the armor layer's inner and outer humanoid models and its trim
 * texture atlas.
 */
package punchy.mixin.client.accessor;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.texture.TextureAtlas;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(HumanoidArmorLayer.class)
public interface HumanoidArmorLayerAccessor {
    /**
     * Each string must match a field name in HumanoidArmorLayer for the generated getter to apply.
     */
    @Accessor("innerModel")
    HumanoidModel<?> punchy$getInnerModel();

    @Accessor("outerModel")
    HumanoidModel<?> punchy$getOuterModel();

    @Accessor("armorTrimAtlas")
    TextureAtlas punchy$getArmorTrimAtlas();
}
