// Stand-in for Minecraft's net.minecraft.client.model.BoatModel: only the members Punchy calls; no rendering.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.vehicle.Boat;

/**
 * The game swings the paddles from the boat's rowing time.
 */
public class BoatModel extends EntityModel<Boat> {
    protected ModelPart f_170459_;
    protected ModelPart f_170460_;

    public BoatModel(ModelPart root) {
        f_170459_ = root.m_171324_("left_paddle");
        f_170460_ = root.m_171324_("right_paddle");
    }

    // Plain hook (mixin target): the stand-in leaves the paddles where they are.
    @Override
    public void setupAnim(Boat boat, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
    }
}
