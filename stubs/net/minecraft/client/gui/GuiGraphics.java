// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: only the members Punchy calls; nothing is rendered,
// each call is recorded as a line of text ("fill x1,y1,x2,y2 #argb", "text <s> at x,y #argb", ...) that drawn() returns.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final List<String> drawn = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

    public List<String> drawn() {
        return drawn;
    }

    public PoseStack m_280168_() {
        return pose;
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        drawn.add("fill " + x1 + "," + y1 + "," + x2 + "," + y2 + " " + hex(color));
    }

    public int m_280488_(Font font, String text, int x, int y, int color) {
        return m_280056_(font, text, x, y, color, true);
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        String safe = text == null ? "" : text;
        drawn.add("text " + safe + " at " + x + "," + y + " " + hex(color));
        return x + font.m_92895_(safe);
    }

    public int m_280430_(Font font, Component text, int x, int y, int color) {
        return m_280056_(font, text.getString(), x, y, color, true);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.text(), x, y, color, shadow);
    }

    public void m_280480_(ItemStack stack, int x, int y) {
        drawn.add("item " + stack + " at " + x + "," + y);
    }

    public void m_280557_(Font font, Component text, int x, int y) {
        drawn.add("tooltip " + text.getString() + " at " + x + "," + y);
    }

    public void m_280588_(int x1, int y1, int x2, int y2) {
        drawn.add("scissor " + x1 + "," + y1 + "," + x2 + "," + y2);
    }

    public void m_280618_() {
        drawn.add("scissor off");
    }

    private static String hex(int color) {
        return String.format("#%08X", color);
    }
}
