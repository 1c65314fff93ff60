// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen: Punchy only tests for it;
// T is the container menu type, which the stand-in does not model.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class AbstractContainerScreen<T> extends Screen {
    protected AbstractContainerScreen(Component title) {
        super(title);
    }
}
