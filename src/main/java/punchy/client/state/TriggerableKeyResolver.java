/*
 * Turns key names written by users into GLFW key codes. A name is first normalized, and then tried
 * in order as a single letter or digit, a function key, a numpad name and finally a fixed table of
 * named keys. Each result is cached under its normalized name, and -1 stands for any name that
 * cannot be resolved. matches builds on resolveKeyCode to compare a name with a pressed key.
 */
package punchy.client.state;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.lwjgl.glfw.GLFW;

final class TriggerableKeyResolver {
    /**
     * Keyed by normalized name, so different spellings of the same key share one entry. Unresolved
     * names are cached as -1 as well, so they are not parsed again.
     */
    private static final Map<String, Integer> CACHE = new HashMap<>();

    private TriggerableKeyResolver() {
    }

    /**
     * Returns -1 for null, blank or unknown names. For example, " key.keyboard.page_up "
     * normalizes to "PAGEUP" and resolves to GLFW_KEY_PAGE_UP.
     */
    static int resolveKeyCode(String rawKey) {
        if (rawKey == null || rawKey.isBlank()) {
            return -1;
        }
        String normalized = normalize(rawKey);
        // A name made only of separators, such as "-_", normalizes to an empty string.
        if (normalized.isEmpty()) {
            return -1;
        }
        Integer cached = CACHE.get(normalized);
        if (cached != null) {
            return cached;
        }

        int resolved = resolveNormalized(normalized);
        CACHE.put(normalized, resolved);
        return resolved;
    }

    static boolean matches(String rawKey, int keyCode) {
        // A negative code never matches, so an unresolved name (-1) cannot equal a -1 passed in.
        if (keyCode < 0) {
            return false;
        }
        return resolveKeyCode(rawKey) == keyCode;
    }

    private static String normalize(String rawKey) {
        // Locale.ROOT keeps upper-casing the same whatever the default locale is.
        String key = rawKey.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("KEY.KEYBOARD.")) {
            key = key.substring("KEY.KEYBOARD.".length());
        } else if (key.startsWith("KEY.KEYPAD.")) {
            key = key.substring("KEY.KEYPAD.".length());
        }
        // Separators are removed after the prefix is stripped, so "Page-Up", "page_up" and "PAGE
        // UP" all become "PAGEUP". A stripped keypad prefix leaves "1" for "key.keypad.1", which
        // then resolves as the main-row digit.
        key = key.replace(" ", "").replace("-", "").replace("_", "");
        return key;
    }

    private static int resolveNormalized(String key) {
        // GLFW letter and digit codes are contiguous, so "C" gives GLFW_KEY_A + 2.
        if (key.length() == 1) {
            char c = key.charAt(0);
            if (c >= 'A' && c <= 'Z') {
                return GLFW.GLFW_KEY_A + (c - 'A');
            }
            if (c >= '0' && c <= '9') {
                return GLFW.GLFW_KEY_0 + (c - '0');
            }
        }

        // "F12" gives n = 12, which maps to GLFW_KEY_F1 + 11. "F" alone, "FOO", "F0" and "F26"
        // fall through to the later checks.
        if (key.startsWith("F")) {
            String num = key.substring(1);
            try {
                int n = Integer.parseInt(num);
                if (n >= 1 && n <= 25) {
                    return GLFW.GLFW_KEY_F1 + (n - 1);
                }
            } catch (NumberFormatException ignored) {
            }
        }

        if (key.startsWith("NUMPAD") || key.startsWith("KP")) {
            // Both prefixes are removed wherever they occur, so "NUMPAD7" and "KP7" both give KP_0
            // + 7. Unmatched numpad names fall through and are looked up with the full key.
            String digits = key.replace("NUMPAD", "").replace("KP", "");
            if (digits.length() == 1) {
                char c = digits.charAt(0);
                if (c >= '0' && c <= '9') {
                    return GLFW.GLFW_KEY_KP_0 + (c - '0');
                }
            }
            if ("PLUS".equals(digits)) {
                return GLFW.GLFW_KEY_KP_ADD;
            }
            if ("MINUS".equals(digits)) {
                return GLFW.GLFW_KEY_KP_SUBTRACT;
            }
            if ("MULTIPLY".equals(digits)) {
                return GLFW.GLFW_KEY_KP_MULTIPLY;
            }
            if ("DIVIDE".equals(digits)) {
                return GLFW.GLFW_KEY_KP_DIVIDE;
            }
            if ("DECIMAL".equals(digits) || "DOT".equals(digits)) {
                return GLFW.GLFW_KEY_KP_DECIMAL;
            }
            if ("ENTER".equals(digits)) {
                return GLFW.GLFW_KEY_KP_ENTER;
            }
        }

        // SHIFT, CONTROL and ALT map to the left-hand keys. "DOT" maps here to the period key,
        // because the numpad form was caught earlier. "PLUS" maps to the equal key.
        return switch (key) {
            case "ESC", "ESCAPE" -> GLFW.GLFW_KEY_ESCAPE;
            case "TAB" -> GLFW.GLFW_KEY_TAB;
            case "ENTER", "RETURN" -> GLFW.GLFW_KEY_ENTER;
            case "SPACE" -> GLFW.GLFW_KEY_SPACE;
            case "BACKSPACE" -> GLFW.GLFW_KEY_BACKSPACE;
            case "INSERT", "INS" -> GLFW.GLFW_KEY_INSERT;
            case "DELETE", "DEL" -> GLFW.GLFW_KEY_DELETE;
            case "HOME" -> GLFW.GLFW_KEY_HOME;
            case "END" -> GLFW.GLFW_KEY_END;
            case "PAGEUP", "PGUP" -> GLFW.GLFW_KEY_PAGE_UP;
            case "PAGEDOWN", "PGDN" -> GLFW.GLFW_KEY_PAGE_DOWN;
            case "UP" -> GLFW.GLFW_KEY_UP;
            case "DOWN" -> GLFW.GLFW_KEY_DOWN;
            case "LEFT" -> GLFW.GLFW_KEY_LEFT;
            case "RIGHT" -> GLFW.GLFW_KEY_RIGHT;
            case "LEFTSHIFT", "LSHIFT" -> GLFW.GLFW_KEY_LEFT_SHIFT;
            case "RIGHTSHIFT", "RSHIFT" -> GLFW.GLFW_KEY_RIGHT_SHIFT;
            case "SHIFT" -> GLFW.GLFW_KEY_LEFT_SHIFT;
            case "LEFTCTRL", "LCTRL", "CONTROL" -> GLFW.GLFW_KEY_LEFT_CONTROL;
            case "RIGHTCTRL", "RCTRL" -> GLFW.GLFW_KEY_RIGHT_CONTROL;
            case "LEFTALT", "LALT", "ALT" -> GLFW.GLFW_KEY_LEFT_ALT;
            case "RIGHTALT", "RALT" -> GLFW.GLFW_KEY_RIGHT_ALT;
            case "CAPSLOCK" -> GLFW.GLFW_KEY_CAPS_LOCK;
            case "SCROLLLOCK" -> GLFW.GLFW_KEY_SCROLL_LOCK;
            case "NUMLOCK" -> GLFW.GLFW_KEY_NUM_LOCK;
            case "PRINTSCREEN", "PRTSCR", "PRTSC" -> GLFW.GLFW_KEY_PRINT_SCREEN;
            case "PAUSE" -> GLFW.GLFW_KEY_PAUSE;
            case "APOSTROPHE", "QUOTE" -> GLFW.GLFW_KEY_APOSTROPHE;
            case "COMMA" -> GLFW.GLFW_KEY_COMMA;
            case "PERIOD", "DOT" -> GLFW.GLFW_KEY_PERIOD;
            case "SLASH" -> GLFW.GLFW_KEY_SLASH;
            case "SEMICOLON" -> GLFW.GLFW_KEY_SEMICOLON;
            case "EQUAL", "PLUS" -> GLFW.GLFW_KEY_EQUAL;
            case "MINUS", "DASH" -> GLFW.GLFW_KEY_MINUS;
            case "LEFTBRACKET", "LBRACKET" -> GLFW.GLFW_KEY_LEFT_BRACKET;
            case "RIGHTBRACKET", "RBRACKET" -> GLFW.GLFW_KEY_RIGHT_BRACKET;
            case "BACKSLASH" -> GLFW.GLFW_KEY_BACKSLASH;
            case "GRAVE", "TILDE" -> GLFW.GLFW_KEY_GRAVE_ACCENT;
            default -> -1;
        };
    }
}
