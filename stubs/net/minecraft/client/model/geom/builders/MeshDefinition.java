// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.MeshDefinition: only the members Punchy calls.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.PartPose;

public class MeshDefinition {
    private final PartDefinition root = new PartDefinition(CubeListBuilder.m_171558_(), PartPose.m_171423_(0, 0, 0, 0, 0, 0));

    // getRoot
    public PartDefinition m_171576_() {
        return root;
    }
}
