// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource: only the members Punchy calls; no GPU
// buffers. BufferSource hands out one recording VertexConsumer per RenderType and counts the vertices drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public interface MultiBufferSource {
    // getBuffer
    VertexConsumer m_6299_(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, Recorder> buffers = new LinkedHashMap<>();

        public BufferSource() {
        }

        @Override
        public VertexConsumer m_6299_(RenderType renderType) {
            return buffers.computeIfAbsent(renderType, type -> new Recorder());
        }

        /** Vertices finished so far, per render type (in first-use order); for runs that report what was drawn. */
        public Map<RenderType, Integer> drawnVertices() {
            Map<RenderType, Integer> counts = new LinkedHashMap<>();
            buffers.forEach((type, recorder) -> counts.put(type, recorder.vertices));
            return counts;
        }

        private static final class Recorder implements VertexConsumer {
            private int vertices;

            @Override
            public VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) {
                return this;
            }

            @Override
            public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
                return this;
            }

            @Override
            public VertexConsumer m_7421_(float u, float v) {
                return this;
            }

            @Override
            public VertexConsumer m_86008_(int packedOverlay) {
                return this;
            }

            @Override
            public VertexConsumer m_85969_(int packedLight) {
                return this;
            }

            @Override
            public VertexConsumer m_252939_(Matrix3f normal, float x, float y, float z) {
                return this;
            }

            @Override
            public void m_5752_() {
                vertices++;
            }
        }
    }
}
