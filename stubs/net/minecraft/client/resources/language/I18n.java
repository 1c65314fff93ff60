// Stand-in for Minecraft's net.minecraft.client.resources.language.I18n: only the members Punchy calls; no language is loaded, so keys stand for themselves.
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;

public final class I18n {
    private I18n() {
    }

    public static boolean m_118936_(String key) {
        // Never found here, unlike Minecraft.
        return false;
    }

    public static String m_118938_(String key, Object... args) {
        try {
            return String.format(key, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + key;
        }
    }
}
