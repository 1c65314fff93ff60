// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: only the members Punchy calls; a styled run of text.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public final class FormattedCharSequence {
    private final String text;
    private final Style style;

    private FormattedCharSequence(String text, Style style) {
        this.text = text;
        this.style = style;
    }

    public static FormattedCharSequence m_13714_(String text, Style style) {
        return new FormattedCharSequence(text, style);
    }

    public String text() {
        return text;
    }

    public Style style() {
        return style;
    }
}
