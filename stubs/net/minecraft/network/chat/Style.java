// Stand-in for Minecraft's net.minecraft.network.chat.Style: only the members Punchy calls; the empty style.
package net.minecraft.network.chat;

public final class Style {
    public static final Style f_131099_ = new Style();

    private Style() {
    }
}
