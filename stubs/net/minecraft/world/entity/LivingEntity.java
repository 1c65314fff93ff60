// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: equipment, item use, arm, body/head rotation and
// movement input held in plain fields with setters for a host/test; no effects.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private ItemStack useItem = ItemStack.f_41583_;
    private int useItemRemaining;
    private boolean fallFlying;
    private boolean onClimbable;
    private float attackAnim;
    private float oAttackAnim;

    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;
    public float f_20900_;
    public float f_20902_;
    public boolean f_20911_;
    public final WalkAnimationState f_267362_ = new WalkAnimationState();

    public LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack);
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    public HumanoidArm m_5737_() {
        return mainArm;
    }

    /**
     * Derived from whether the use stack is non-empty, whereas the game reads a synced entity-data
     * flag.
     */
    public boolean m_6117_() {
        return !useItem.m_41619_();
    }

    public InteractionHand m_7655_() {
        return usedHand;
    }

    public ItemStack m_21211_() {
        return useItem;
    }

    public int m_21212_() {
        return useItemRemaining;
    }

    public boolean m_5803_() {
        return m_20089_() == Pose.SLEEPING;
    }

    public boolean m_21255_() {
        return fallFlying;
    }

    /**
     * Returns a stored flag, whereas the game works it out from the block at the entity's feet.
     */
    public boolean m_6147_() {
        return onClimbable;
    }

    public float m_21324_(float partialTicks) {
        float delta = attackAnim - oAttackAnim;
        if (delta < 0.0F) {
            delta += 1.0F;
        }
        return oAttackAnim + delta * partialTicks;
    }

    public void m_5618_(float yBodyRot) {
        this.f_20883_ = yBodyRot;
    }

    public void m_5616_(float yHeadRot) {
        this.f_20885_ = yHeadRot;
    }

    /**
     * Always false, ignoring the effect, whereas the game checks the entity's active effects.
     */
    public boolean m_21023_(MobEffect effect) {
        return false;
    }
}
