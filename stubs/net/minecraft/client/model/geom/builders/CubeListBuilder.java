// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.CubeListBuilder: only the members Punchy calls.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

public class CubeListBuilder {
    private final List<float[]> boxes = new ArrayList<>();
    private int texU;
    private int texV;

    // create
    public static CubeListBuilder m_171558_() {
        return new CubeListBuilder();
    }

    // texOffs
    public CubeListBuilder m_171514_(int u, int v) {
        texU = u;
        texV = v;
        return this;
    }

    // addBox(x, y, z, width, height, depth)
    public CubeListBuilder m_171481_(float x, float y, float z, float width, float height, float depth) {
        // Keeps only the texture offset and box; the game's cube definitions also carry mirroring
        // and deformation.
        boxes.add(new float[]{texU, texV, x, y, z, width, height, depth});
        return this;
    }

    List<ModelPart.Cube> bake(int texWidth, int texHeight) {
        List<ModelPart.Cube> cubes = new ArrayList<>(boxes.size());
        for (float[] b : boxes) {
            cubes.add(new ModelPart.Cube((int) b[0], (int) b[1], b[2], b[3], b[4], b[5], b[6], b[7], texWidth, texHeight));
        }
        return cubes;
    }
}
