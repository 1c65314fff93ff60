// Stand-in for Minecraft's net.minecraft.client.gui.Gui: only the members Punchy calls; keeps the action-bar message, draws nothing.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Gui {
    public Component overlayMessage;
    public boolean animateOverlayMessageColor;

    /**
     * No timer here; the game shows it for 60 ticks.
     */
    public void m_93063_(Component message, boolean animateColor) {
        this.overlayMessage = message;
        this.animateOverlayMessageColor = animateColor;
    }
}
