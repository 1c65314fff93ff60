// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: a LivingEntity whose hands and armor are its Inventory.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private float attackStrength = 1.0F;
    public final List<Component> clientMessages = new ArrayList<>();

    public FishingHook f_36083_;
    public float f_36099_;
    public float f_36100_;

    public Player(Level level) {
        super(EntityType.f_20532_, level);
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public Abilities m_150110_() {
        return abilities;
    }

    public ItemCooldowns m_36335_() {
        return cooldowns;
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            case FEET -> inventory.f_35975_.get(0);
            case LEGS -> inventory.f_35975_.get(1);
            case CHEST -> inventory.f_35975_.get(2);
            case HEAD -> inventory.f_35975_.get(3);
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        ItemStack value = stack == null ? ItemStack.f_41583_ : stack;
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, value);
            case OFFHAND -> inventory.f_35976_.set(0, value);
            case FEET -> inventory.f_35975_.set(0, value);
            case LEGS -> inventory.f_35975_.set(1, value);
            case CHEST -> inventory.f_35975_.set(2, value);
            case HEAD -> inventory.f_35975_.set(3, value);
        }
    }

    public void m_5661_(Component message, boolean actionBar) {
        clientMessages.add(message);
    }

    public boolean m_150108_() {
        return m_6117_() && m_21211_().m_41780_() == UseAnim.SPYGLASS;
    }

    /**
     * Always the stored 1.0 with partialTicks ignored, whereas the game scales it from the ticks
     * since the last swing and the attack speed.
     */
    public float m_36403_(float partialTicks) {
        return attackStrength;
    }

}
