// Stand-in for Minecraft's net.minecraft.client.gui.screens.ConfirmLinkScreen: only the members Punchy calls; asks
// whether to open the url (the message), answering the callback. No clipboard copy button.
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends ConfirmScreen {
    public ConfirmLinkScreen(Consumer<Boolean> callback, String url, boolean trusted) {
        super(callback,
                Component.m_237115_(trusted ? "chat.link.confirmTrusted" : "chat.link.confirm"),
                Component.m_237113_(url),
                Component.m_237115_("gui.yes"),
                Component.m_237115_(trusted ? "gui.cancel" : "gui.no"));
    }
}
