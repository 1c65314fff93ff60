// Stand-in for Minecraft's net.minecraft.client.model.RaftModel: only the members Punchy calls; no rendering.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.vehicle.Boat;

/**
 * The game swings the paddles from the boat's rowing time.
 */
public class RaftModel extends EntityModel<Boat> {
    private final ModelPart f_244618_;
    private final ModelPart f_243747_;

    public RaftModel(ModelPart root) {
        f_244618_ = root.m_171324_("left_paddle");
        f_243747_ = root.m_171324_("right_paddle");
    }

    // Plain hook (mixin target): the stand-in leaves the paddles where they are.
    @Override
    public void setupAnim(Boat boat, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
    }
}
