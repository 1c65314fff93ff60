// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: only the members Punchy calls; a run of text (its style is not kept).
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public final class FormattedCharSequence {
    private final String text;

    private FormattedCharSequence(String text) {
        this.text = text;
    }

    public static FormattedCharSequence m_13714_(String text, Style style) {
        return new FormattedCharSequence(text);
    }

    public String text() {
        return text;
    }
}
