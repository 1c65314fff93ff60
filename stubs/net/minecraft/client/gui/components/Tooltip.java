// Stand-in for Minecraft's net.minecraft.client.gui.components.Tooltip: only the members Punchy calls; shown nowhere.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
    /**
     * Drops the message; the game keeps it to show on hover.
     */
    public static Tooltip m_257550_(Component message) {
        return new Tooltip();
    }
}
