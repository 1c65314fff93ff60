// Stand-in for Minecraft's net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer: only what Punchy reads
// (through an accessor); plain data, draws nothing.
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>> {
    protected final A innerModel;
    protected final A outerModel;
    protected final TextureAtlas armorTrimAtlas;

    public HumanoidArmorLayer(A innerModel, A outerModel, TextureAtlas armorTrimAtlas) {
        this.innerModel = innerModel;
        this.outerModel = outerModel;
        this.armorTrimAtlas = armorTrimAtlas;
    }
}
