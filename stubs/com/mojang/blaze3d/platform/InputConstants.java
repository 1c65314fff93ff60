// Stand-in for Mojang's com.mojang.blaze3d.platform.InputConstants: only the members Punchy calls; keys named as
// Minecraft names them ("key.keyboard.r", "key.mouse.left"); no keyboard is polled, so no key reads as held.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.glfw.GLFW;

public final class InputConstants {
    private static final Map<String, Key> NAME_MAP = new HashMap<>();
    public static final Key f_84822_ = Type.KEYSYM.m_84895_(-1);

    private InputConstants() {
    }

    /**
     * Both arguments are ignored here; Minecraft's version asks GLFW for that key's state in the
     * given window.
     */
    public static boolean m_84830_(long window, int key) {
        return false;
    }

    public static Key m_84851_(String name) {
        Key known = NAME_MAP.get(name);
        if (known != null) {
            return known;
        }
        for (Type type : Type.values()) {
            if (name.startsWith(type.prefix + ".")) {
                String rest = name.substring(type.prefix.length() + 1);
                for (int value = -1; value <= GLFW.GLFW_KEY_LAST; value++) {
                    if (suffix(type, value).equals(rest)) {
                        return type.m_84895_(value);
                    }
                }
                int value = Integer.parseInt(rest);
                return type.m_84895_(type == Type.MOUSE ? value - 1 : value);
            }
        }
        throw new IllegalArgumentException("Unknown key name: " + name);
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public Key m_84895_(int value) {
            Key key = keys.get(value);
            if (key == null) {
                key = new Key(this, value, prefix + "." + suffix(this, value));
                keys.put(value, key);
                NAME_MAP.put(key.name, key);
            }
            return key;
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;
        private final String name;

        private Key(Type type, int value, String name) {
            this.type = type;
            this.value = value;
            this.name = name;
        }

        public Type m_84868_() {
            return type;
        }

        public int m_84873_() {
            return value;
        }

        public String m_84874_() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private static String suffix(Type type, int value) {
        if (type == Type.MOUSE) {
            return switch (value) {
                case GLFW.GLFW_MOUSE_BUTTON_LEFT -> "left";
                case GLFW.GLFW_MOUSE_BUTTON_RIGHT -> "right";
                case GLFW.GLFW_MOUSE_BUTTON_MIDDLE -> "middle";
                default -> String.valueOf(value + 1);
            };
        }
        if (type == Type.SCANCODE) {
            return String.valueOf(value);
        }
        if (value >= GLFW.GLFW_KEY_A && value <= GLFW.GLFW_KEY_Z) {
            return String.valueOf((char) ('a' + value - GLFW.GLFW_KEY_A));
        }
        if (value >= GLFW.GLFW_KEY_0 && value <= GLFW.GLFW_KEY_9) {
            return String.valueOf(value - GLFW.GLFW_KEY_0);
        }
        if (value >= GLFW.GLFW_KEY_F1 && value <= GLFW.GLFW_KEY_F25) {
            return "f" + (value - GLFW.GLFW_KEY_F1 + 1);
        }
        if (value >= GLFW.GLFW_KEY_KP_0 && value <= GLFW.GLFW_KEY_KP_9) {
            return "keypad." + (value - GLFW.GLFW_KEY_KP_0);
        }
        return switch (value) {
            case -1 -> "unknown";
            case GLFW.GLFW_KEY_SPACE -> "space";
            case GLFW.GLFW_KEY_APOSTROPHE -> "apostrophe";
            case GLFW.GLFW_KEY_COMMA -> "comma";
            case GLFW.GLFW_KEY_MINUS -> "minus";
            case GLFW.GLFW_KEY_PERIOD -> "period";
            case GLFW.GLFW_KEY_SLASH -> "slash";
            case GLFW.GLFW_KEY_SEMICOLON -> "semicolon";
            case GLFW.GLFW_KEY_EQUAL -> "equal";
            case GLFW.GLFW_KEY_LEFT_BRACKET -> "left.bracket";
            case GLFW.GLFW_KEY_BACKSLASH -> "backslash";
            case GLFW.GLFW_KEY_RIGHT_BRACKET -> "right.bracket";
            case GLFW.GLFW_KEY_GRAVE_ACCENT -> "grave.accent";
            case GLFW.GLFW_KEY_ESCAPE -> "escape";
            case GLFW.GLFW_KEY_ENTER -> "enter";
            case GLFW.GLFW_KEY_TAB -> "tab";
            case GLFW.GLFW_KEY_BACKSPACE -> "backspace";
            case GLFW.GLFW_KEY_INSERT -> "insert";
            case GLFW.GLFW_KEY_DELETE -> "delete";
            case GLFW.GLFW_KEY_RIGHT -> "right";
            case GLFW.GLFW_KEY_LEFT -> "left";
            case GLFW.GLFW_KEY_DOWN -> "down";
            case GLFW.GLFW_KEY_UP -> "up";
            case GLFW.GLFW_KEY_PAGE_UP -> "page.up";
            case GLFW.GLFW_KEY_PAGE_DOWN -> "page.down";
            case GLFW.GLFW_KEY_HOME -> "home";
            case GLFW.GLFW_KEY_END -> "end";
            case GLFW.GLFW_KEY_CAPS_LOCK -> "caps.lock";
            case GLFW.GLFW_KEY_SCROLL_LOCK -> "scroll.lock";
            case GLFW.GLFW_KEY_NUM_LOCK -> "num.lock";
            case GLFW.GLFW_KEY_PRINT_SCREEN -> "print.screen";
            case GLFW.GLFW_KEY_PAUSE -> "pause";
            case GLFW.GLFW_KEY_KP_DECIMAL -> "keypad.decimal";
            case GLFW.GLFW_KEY_KP_DIVIDE -> "keypad.divide";
            case GLFW.GLFW_KEY_KP_MULTIPLY -> "keypad.multiply";
            case GLFW.GLFW_KEY_KP_SUBTRACT -> "keypad.subtract";
            case GLFW.GLFW_KEY_KP_ADD -> "keypad.add";
            case GLFW.GLFW_KEY_KP_ENTER -> "keypad.enter";
            case GLFW.GLFW_KEY_KP_EQUAL -> "keypad.equal";
            case GLFW.GLFW_KEY_LEFT_SHIFT -> "left.shift";
            case GLFW.GLFW_KEY_LEFT_CONTROL -> "left.control";
            case GLFW.GLFW_KEY_LEFT_ALT -> "left.alt";
            case GLFW.GLFW_KEY_LEFT_SUPER -> "left.win";
            case GLFW.GLFW_KEY_RIGHT_SHIFT -> "right.shift";
            case GLFW.GLFW_KEY_RIGHT_CONTROL -> "right.control";
            case GLFW.GLFW_KEY_RIGHT_ALT -> "right.alt";
            case GLFW.GLFW_KEY_RIGHT_SUPER -> "right.win";
            case GLFW.GLFW_KEY_MENU -> "menu";
            default -> String.valueOf(value);
        };
    }
}
