// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.InventoryScreen: Punchy only tests for it.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;

public class InventoryScreen extends AbstractContainerScreen<Object> {
    public InventoryScreen() {
        super(Component.m_237115_("container.crafting"));
    }
}
