// Stand-in for Minecraft's net.minecraft.client.renderer.entity.LivingEntityRenderer: only the members Punchy calls;
// holds its model and render layers, draws nothing.
package net.minecraft.client.renderer.entity;

import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.LivingEntity;

public class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<Object> layers;

    public LivingEntityRenderer(M model, List<Object> layers) {
        this.model = model;
        this.layers = layers;
    }

    @Override
    public M m_7200_() {
        return model;
    }
}
