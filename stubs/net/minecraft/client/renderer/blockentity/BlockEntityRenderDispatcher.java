// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher: only the members
// Punchy calls; renderers are looked up by the block entity's class (or nearest superclass).
package net.minecraft.client.renderer.blockentity;

import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.HitResult;

public class BlockEntityRenderDispatcher {
    private final Map<Class<?>, BlockEntityRenderer<?>> renderers;
    private Level level;
    private Camera camera;
    private HitResult cameraHitResult;

    public BlockEntityRenderDispatcher(Map<Class<?>, BlockEntityRenderer<?>> renderers) {
        this.renderers = renderers;
    }

    // prepare
    public void m_173564_(Level level, Camera camera, HitResult cameraHitResult) {
        this.level = level;
        this.camera = camera;
        this.cameraHitResult = cameraHitResult;
    }

    // getRenderer
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> m_112265_(E blockEntity) {
        // Walks the block entity's class and then its superclasses, whereas Minecraft keys
        // renderers by the block entity's type and never looks at superclasses.
        for (Class<?> type = blockEntity.getClass(); type != null; type = type.getSuperclass()) {
            BlockEntityRenderer<?> renderer = renderers.get(type);
            if (renderer != null) {
                return (BlockEntityRenderer<E>) renderer;
            }
        }
        return null;
    }

    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        return m_112265_(blockEntity);
    }
}
