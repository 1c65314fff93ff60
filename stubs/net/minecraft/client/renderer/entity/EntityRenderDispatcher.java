// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher: only the members Punchy calls;
// renderers are looked up by the entity's class (or nearest superclass).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Options;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    public Camera f_114358_;
    public final Options f_114360_;
    private final Map<Class<?>, EntityRenderer<?>> renderers;

    public EntityRenderDispatcher(Options options, Map<Class<?>, EntityRenderer<?>> renderers) {
        this.f_114360_ = options;
        this.renderers = renderers;
    }

    // getRenderer
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        // Walks the entity's class and then its superclasses, whereas Minecraft keys renderers by
        // entity type and picks player renderers by skin model name.
        for (Class<?> type = entity.getClass(); type != null; type = type.getSuperclass()) {
            EntityRenderer<?> renderer = renderers.get(type);
            if (renderer != null) {
                return (EntityRenderer<? super T>) renderer;
            }
        }
        return null;
    }

    // render: the entity's renderer draws at (x, y, z) relative to the current pose.
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float rotationYaw,
                                             float partialTicks, PoseStack poseStack, MultiBufferSource buffer,
                                             int packedLight) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        if (renderer == null) {
            return;
        }
        poseStack.m_85836_();
        poseStack.m_252880_((float) x, (float) y, (float) z);
        // Only the entity's own renderer runs, with no render offset, fire, shadow or hitbox
        // drawing and no crash-report wrapping, all of which Minecraft's dispatcher adds.
        renderer.render(entity, rotationYaw, partialTicks, poseStack, buffer, packedLight);
        poseStack.m_85849_();
    }

    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw,
                                          float partialTicks, PoseStack poseStack, MultiBufferSource buffer,
                                          int packedLight) {
        m_114384_(entity, x, y, z, rotationYaw, partialTicks, poseStack, buffer, packedLight);
    }
}
