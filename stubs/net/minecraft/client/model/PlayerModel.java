// Stand-in for Minecraft's net.minecraft.client.model.PlayerModel: only the members Punchy calls; no rendering.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
    public final ModelPart f_103374_;
    public final ModelPart f_103375_;
    public final ModelPart f_103376_;
    public final ModelPart f_103377_;
    public final ModelPart f_103378_;
    private final boolean slim;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        this.slim = slim;
        f_103374_ = root.m_171324_("left_sleeve");
        f_103375_ = root.m_171324_("right_sleeve");
        f_103376_ = root.m_171324_("left_pants");
        f_103377_ = root.m_171324_("right_pants");
        f_103378_ = root.m_171324_("jacket");
    }

    // Plain hook (mixin target in the real game): poses the head via HumanoidModel, then the overlay
    // parts copy the pose of the part they cover.
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        copyPose(f_102812_, f_103374_);
        copyPose(f_102811_, f_103375_);
        copyPose(f_102814_, f_103376_);
        copyPose(f_102813_, f_103377_);
        copyPose(f_102810_, f_103378_);
    }

    private static void copyPose(ModelPart from, ModelPart to) {
        to.m_171322_(from.m_171308_());
    }
}
