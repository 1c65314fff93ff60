/*
 * Static helpers that give windows, sections, buttons, sliders, toggle rows, scrollbars and
 * tooltips one shared look by stacking colored rectangles and text on a GuiGraphics target. Most
 * controls are built from raised, or its disabled and destructive variants, with outline adding 1
 * px rings for hover and focus. Callers pass screen edges as left/top/right/bottom (or
 * x1/y1/x2/y2) together with widget state flags. The class keeps no state, so every call stands
 * alone, and each helper paints its own layers in a fixed order so that later rectangles cover
 * earlier ones.
 */
package punchy.client.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/**
 * Centralized Bedrock-inspired GUI drawing helpers.
 */
public final class BedrockUiStyle {
    /**
     * The green trio is the palette for the lit state in raised: face, top/left highlight and
     * bottom shadow band.
     */
    public static final int GREEN            = 0xFF3C8527;
    public static final int GREEN_LIGHT      = 0xFF6BC349;
    public static final int GREEN_DARK       = 0xFF1D4D13;

    /**
     * Shared text and panel colors; INK is for labels on unlit faces and MUTED is for secondary or
     * inactive text.
     */
    public static final int WHITE            = 0xFFFFFFFF;
    public static final int INK              = 0xFF202020;
    public static final int MUTED            = 0xFFC6C6C6;
    public static final int WINDOW           = 0xFF101010;
    public static final int SIDEBAR          = 0xFF48494A;
    public static final int CONTENT          = 0xFF313233;
    public static final int DIVIDER          = 0xFF5D5E60;

    private BedrockUiStyle() {
    }

    /**
     * Paints one color across the whole width by height area, meant to sit beneath a window.
     */
    public static void drawBackdrop(GuiGraphics g, int width, int height) {
        g.m_280509_(0, 0, width, height, 0x85000000);
    }

    /**
     * Layers a shadow offset 3 px right and down, the window body, a content area inset 2 px that
     * starts below a 32 px raised title bar, and then the centered title. A null section draws an
     * empty title.
     */
    public static void drawWindow(GuiGraphics g, Font font, String section, int left, int top, int right, int bottom) {
        g.m_280509_(left + 3, top + 3, right + 3, bottom + 3, 0x99000000);
        g.m_280509_(left, top, right, bottom, WINDOW);

        g.m_280509_(left + 2, top + 33, right - 2, bottom - 2, CONTENT);
        raised(g, left + 1, top + 1, right - 1, top + 32, false, false);

        // The title may use the window width less 24 px, never below 8; for example, left 100 and
        // right 300 give 176 px.
        String title = font.m_92834_(section == null ? "" : section, Math.max(8, right - left - 24));
        g.m_280056_(font, title, left + (right - left - font.m_92895_(title)) / 2, top + 11, INK, false);
    }

    /**
     * Zero-size or inverted rectangles are skipped; sidebar picks SIDEBAR, otherwise CONTENT.
     */
    public static void drawSection(GuiGraphics g, int left, int top, int right, int bottom, boolean sidebar) {
        if (right <= left || bottom <= top) {
            return;
        }
        g.m_280509_(left, top, right, bottom, sidebar ? SIDEBAR : CONTENT);
    }

    public static void drawListWell(GuiGraphics g, int left, int top, int right, int bottom) {
        g.m_280509_(left, top, right, bottom, 0xFF151515);
        outline(g, left, top, right, bottom, 0xFF656565);
    }

    /**
     * Null or invisible buttons draw nothing. The face style is chosen in priority order:
     * selected, then f_93623_ false (disabled look), then destructive, then normal, where primary
     * turns the face green.
     */
    public static void drawButton(GuiGraphics g, Font font, Button button, int mouseX, int mouseY,
            boolean selected, boolean primary, boolean destructive, boolean left) {
        if (button == null || !button.f_93624_) {
            return;
        }
        int x1 = button.m_252754_();
        int y1 = button.m_252907_();
        int x2 = x1 + button.m_5711_();
        int y2 = y1 + button.m_93694_();
        // Only a button with f_93623_ true can count as hovered, whether from the mouse position
        // or from the second check.
        boolean hovered = button.f_93623_ && (button.m_5953_(mouseX, mouseY) || button.m_93696_());
        if (selected) {
            raised(g, x1, y1, x2, y2, true, hovered);
        } else if (!button.f_93623_) {
            raisedDisabled(g, x1, y1, x2, y2);
        } else if (destructive) {
            raisedDestructive(g, x1, y1, x2, y2, hovered);
        } else {
            // selected is always false on this branch, so only primary lights the face here.
            raised(g, x1, y1, x2, y2, selected || primary, hovered);
        }

        String label = button.m_6035_() == null ? "" : button.m_6035_().getString();
        label = font.m_92834_(label, Math.max(8, button.m_5711_() - 16));
        // Labels are white on green, red or hovered faces and INK on plain faces; a button with
        // f_93623_ false that is not selected falls back to MUTED.
        int color = selected || (button.f_93623_ && (primary || destructive || hovered)) ? WHITE : INK;
        if (!button.f_93623_ && !selected) {
            color = MUTED;
        }
        // left pins the label 8 px in from the edge, otherwise it is centered; the vertical offset
        // assumes a 9 px line and lifts the text 1 px.
        int textX = left ? x1 + 8 : x1 + (button.m_5711_() - font.m_92895_(label)) / 2;
        g.m_280056_(font, label, textX, y1 + (button.m_93694_() - 9) / 2 - 1, color, false);
    }

    /**
     * Draws a slider in one of two layouts chosen by height. The ratio is clamped to 0..1 and
     * scaled to the thumb's travel, so out-of-range values pin the thumb to an end.
     */
    public static void drawSlider(GuiGraphics g, Font font, int x, int y, int width, int height, String label,
            String value, double ratio, boolean hovered, boolean enabled) {
        int right = x + width;
        int textLeft = x + 8;
        int textRight = right - 8;
        g.m_280509_(x - 3, y - 3, right + 3, y + height + 1, CONTENT);
        int labelColor = enabled ? WHITE : 0xFF777777;
        // The label first gets the room left after the value text plus a 2 px gap.
        String safeLabel = font.m_92834_(label == null ? "" : label, Math.max(8, textRight - textLeft - font.m_92895_(value) - 2));
        if (height < 28) {
            // Compact layout: label, track and value share a single line.
            int labelLeft = x + 8;
            int valueRight = right - 8 - font.m_92895_(value);
            int trackRight = valueRight - 8;
            safeLabel = font.m_92834_(safeLabel, Math.max(8, valueRight - labelLeft - 30));
            int trackLeft = labelLeft + font.m_92895_(safeLabel) + 8;
            // If the track would be 10 px or narrower, it falls back to the span from mid-width to
            // 28 px before the right edge, and it may then run under the label. Example: x 0,
            // width 200, value 40 px gives valueRight 152 and trackRight 144; with a 100 px label
            // trackLeft is 116, which fits.
            if (trackRight <= trackLeft + 10) {
                trackLeft = x + width / 2;
                trackRight = right - 28;
            }
            int trackY = y + height / 2 - 2;
            g.m_280509_(trackLeft, trackY, trackRight, trackY + 4, 0xFF111111);
            g.m_280509_(trackLeft + 1, trackY + 1, trackRight - 1, trackY + 3, 0xFF666666);
            int thumbWidth = 8;
            int maxThumbTravel = Math.max(0, trackRight - trackLeft - thumbWidth);
            // Example: a 100 px track with an 8 px thumb gives 92 px of travel, so ratio 0.5 puts
            // thumbX at trackLeft + 46.
            int thumbX = trackLeft + (int) Math.round(Math.max(0.0D, Math.min(1.0D, ratio)) * maxThumbTravel);
            // The green fill stops at the thumb's center.
            g.m_280509_(trackLeft + 1, trackY + 1, thumbX + thumbWidth / 2, trackY + 3, enabled ? GREEN : 0xFF555555);
            raised(g, thumbX, y + 2, thumbX + thumbWidth, y + height - 2, false, false);
            if (hovered && enabled) {
                outline(g, thumbX - 1, y + 1, thumbX + thumbWidth + 1, y + height - 1, WHITE);
            }
            int textY = y + (height - 8) / 2;
            g.m_280056_(font, safeLabel, labelLeft, textY, labelColor, false);
            g.m_280056_(font, value, valueRight, textY, labelColor, false);
            return;
        }
        // Tall layout: label and right-aligned value sit on the top row, and the track runs below
        // them.
        g.m_280056_(font, safeLabel, textLeft, y + 1, labelColor, false);
        g.m_280056_(font, value, textRight - font.m_92895_(value), y + 1, labelColor, false);

        // With height 36 the track spans y+18..y+30 and the thumb spans y+15..y+35, so the thumb
        // overhangs the track.
        int trackY = y + Math.max(16, height - 18);
        int trackBottom = y + height - 6;
        int thumbTop = y + Math.min(15, height - 13);
        int thumbBottom = y + height - 1;
        g.m_280509_(textLeft, trackY, textRight, trackBottom, 0xFF111111);
        g.m_280509_(textLeft + 1, trackY + 1, textRight - 1, trackBottom - 1, 0xFF666666);
        // The thumb is 16 px wide here, so travel is the text span less 16.
        int maxThumbTravel = Math.max(0, textRight - textLeft - 16);
        int thumbX = textLeft + (int) Math.round(Math.max(0.0D, Math.min(1.0D, ratio)) * maxThumbTravel);
        g.m_280509_(textLeft + 1, trackY + 1, thumbX + 8, trackBottom - 1, enabled ? GREEN : 0xFF555555);
        if (enabled) {
            g.m_280509_(textLeft + 1, trackY + 1, thumbX + 8, trackY + 2, GREEN_LIGHT);
        }
        raised(g, thumbX, thumbTop, thumbX + 16, thumbBottom, false, false);
        if (hovered && enabled) {
            outline(g, thumbX - 1, thumbTop - 1, thumbX + 17, thumbBottom + 1, WHITE);
        }
        // A divider line along the bottom edge separates stacked sliders.
        g.m_280509_(x, y + height - 1, right, y + height, DIVIDER);
    }

    /**
     * Walks the children in order and stops at the first visible AbstractWidget under the mouse.
     * Its message is shown only when wider than the widget less 16 px, the same room drawButton
     * leaves, so only labels that would be cut get a tooltip. Non-widgets are skipped.
     */
    public static void drawTooltips(GuiGraphics g, Font font, Iterable<? extends GuiEventListener> children, int mouseX, int mouseY) {
        for (GuiEventListener child : children) {
            if (!(child instanceof AbstractWidget widget)) {
                continue;
            }
            if (!widget.f_93624_ || !widget.m_5953_(mouseX, mouseY)) {
                continue;
            }
            if (font.m_92852_(widget.m_6035_()) > widget.m_5711_() - 16) {
                drawTooltip(g, font, widget.m_6035_(), mouseX, mouseY);
            }
            return;
        }
    }

    public static void drawTooltip(GuiGraphics g, Font font, Component tooltip, int mouseX, int mouseY) {
        g.m_280557_(font, tooltip, mouseX, mouseY);
    }

    /**
     * The thumb is clamped inside the track's 1 px border, so a thumb range past the ends is cut
     * at the border.
     */
    public static void drawScrollbar(GuiGraphics g, int left, int top, int bottom, int width, int thumbTop, int thumbBottom,
            boolean active) {
        int right = left + width;
        g.m_280509_(left, top, right, bottom, 0xFF151515);
        outline(g, left, top, right, bottom, 0xFF656565);
        raised(g, left + 1, Math.max(top + 1, thumbTop), right - 1, Math.min(bottom - 1, thumbBottom), false, false);
    }

    /**
     * Follows drawButton's face priority for a plain label and bounds, without a Button; the label
     * may use the width less 12.
     */
    public static void drawRawButton(GuiGraphics g, Font font, String label, int x1, int y1, int x2, int y2,
            boolean mouseOver, boolean selected, boolean destructive, boolean disabled) {
        if (selected) {
            raised(g, x1, y1, x2, y2, true, mouseOver);
        } else if (disabled) {
            raisedDisabled(g, x1, y1, x2, y2);
        } else if (destructive) {
            raisedDestructive(g, x1, y1, x2, y2, mouseOver);
        } else {
            raised(g, x1, y1, x2, y2, false, mouseOver);
        }
        String text = font.m_92834_(label == null ? "" : label, Math.max(8, x2 - x1 - 12));
        // disabled decides the text color before selected does, while selected decides the face
        // first.
        int color = disabled ? 0xFF777777 : selected || destructive || mouseOver ? WHITE : INK;
        g.m_280056_(font, text, x1 + (x2 - x1 - font.m_92895_(text)) / 2, y1 + (y2 - y1 - 9) / 2 - 1, color, false);
    }

    /**
     * Paints the row, a hover ring and a bottom separator. Rows under 38 px get a compact switch
     * at the right edge with only the label; taller rows stack label, description, and a left-side
     * switch followed by stateLabel.
     */
    public static void drawToggleRow(GuiGraphics g, Font font, String label, String description, String stateLabel,
            int x1, int y1, int x2, int y2, int switchAreaWidth, boolean enabled, boolean mouseOver) {
        g.m_280509_(x1, y1, x2, y2, CONTENT);
        if (mouseOver) {
            outline(g, x1 - 1, y1 - 1, x2 + 1, y2 + 1, WHITE);
        }
        g.m_280509_(x1, y2 - 1, x2, y2, 0xFF555658);

        int rowHeight = y2 - y1;
        if (rowHeight < 38) {
            int width = 44;
            // Switch height is the row height less 4, held to 10..14; a 30 px row gives 14 and a
            // 12 px row gives 10.
            int height = Math.min(14, Math.max(10, rowHeight - 4));
            int switchX = x2 - width - 4;
            int switchY = y1 + (rowHeight - height) / 2;
            g.m_280509_(switchX, switchY, switchX + width, switchY + height, 0xFF151515);
            g.m_280509_(switchX + 2, switchY + 2, switchX + width - 2, switchY + height - 2, enabled ? GREEN : 0xFF666666);
            int knobWidth = 18;
            // The 18 px knob sits inset 2 px inside the 44 px track, at the right when enabled and
            // at the left otherwise.
            int knobX = enabled ? switchX + width - knobWidth - 2 : switchX + 2;
            raised(g, knobX, switchY - 2, knobX + knobWidth, switchY + height + 2, false, mouseOver);
            String safeLabel = font.m_92834_(label == null ? "" : label, Math.max(8, switchX - x1 - 12));
            g.m_280056_(font, safeLabel, x1 + 6, y1 + (rowHeight - 9) / 2 - 1, WHITE, false);
            return;
        }

        // The label and description each get the row width less switchAreaWidth and 16 px of
        // padding.
        int labelWidth = Math.max(8, x2 - x1 - 16 - switchAreaWidth);
        String safeLabel = font.m_92834_(label == null ? "" : label, labelWidth);
        String safeDescription = font.m_92834_(description == null ? "" : description, labelWidth);
        g.m_280056_(font, safeLabel, x1 + 8, y1 + 3, WHITE, false);
        g.m_280056_(font, safeDescription, x1 + 8, y1 + 14, MUTED, false);

        int switchX = x1 + 8;
        int switchY = y1 + 24;
        int width = 44;
        int height = 14;
        g.m_280509_(switchX, switchY, switchX + width, switchY + height, 0xFF151515);
        g.m_280509_(switchX + 2, switchY + 2, switchX + width - 2, switchY + height - 2, enabled ? GREEN : 0xFF666666);
        int knobWidth = 18;
        int knobX = enabled ? switchX + width - knobWidth - 2 : switchX + 2;
        raised(g, knobX, switchY - 2, knobX + knobWidth, switchY + height + 2, false, mouseOver);
        g.m_280056_(font, stateLabel == null ? "" : stateLabel, switchX + width + 10, switchY + 3, MUTED, false);
    }

    /**
     * Layer order matters: a dark border, then the shadow color inside it, then the face over all
     * but the bottom 4 px (leaving a shadow band), then a 1 px highlight on the top row and left
     * column. Max(y1 + 2, y2 - 4) keeps the face at least 1 px tall on very short boxes. A hovered
     * face uses its own green, and the white ring is drawn 1 px outside the given bounds.
     */
    public static void raised(GuiGraphics g, int x1, int y1, int x2, int y2, boolean selected, boolean hovered) {
        boolean lit = selected || hovered;
        int face = lit ? (hovered ? 0xFF459A2C : GREEN) : 0xFFC6C6C6;
        int light = lit ? GREEN_LIGHT : 0xFFF4F4F4;
        int shadow = lit ? GREEN_DARK : 0xFF656565;
        g.m_280509_(x1, y1, x2, y2, 0xFF161616);
        g.m_280509_(x1 + 1, y1 + 1, x2 - 1, y2 - 1, shadow);
        g.m_280509_(x1 + 1, y1 + 1, x2 - 1, Math.max(y1 + 2, y2 - 4), face);
        g.m_280509_(x1 + 1, y1 + 1, x2 - 1, y1 + 2, light);
        g.m_280509_(x1 + 1, y1 + 1, x1 + 2, Math.max(y1 + 2, y2 - 4), light);
        if (hovered) {
            outline(g, x1 - 1, y1 - 1, x2 + 1, y2 + 1, WHITE);
        }
    }

    /**
     * Same border, shadow and face layering as raised, with no highlight edges and no hover ring.
     */
    private static void raisedDisabled(GuiGraphics g, int x1, int y1, int x2, int y2) {
        g.m_280509_(x1, y1, x2, y2, 0xFF161616);
        g.m_280509_(x1 + 1, y1 + 1, x2 - 1, y2 - 1, 0xFF343434);
        g.m_280509_(x1 + 1, y1 + 1, x2 - 1, Math.max(y1 + 2, y2 - 4), 0xFF777777);
    }

    /**
     * Red counterpart of raised with only a top highlight; hover brightens the face and adds the
     * outer white ring.
     */
    private static void raisedDestructive(GuiGraphics g, int x1, int y1, int x2, int y2, boolean hovered) {
        g.m_280509_(x1, y1, x2, y2, 0xFF161616);
        g.m_280509_(x1 + 1, y1 + 1, x2 - 1, y2 - 1, 0xFF5A1818);
        g.m_280509_(x1 + 1, y1 + 1, x2 - 1, Math.max(y1 + 2, y2 - 4), hovered ? 0xFFB43C3C : 0xFF8E2E2E);
        g.m_280509_(x1 + 1, y1 + 1, x2 - 1, y1 + 2, 0xFFD17D7D);
        if (hovered) {
            outline(g, x1 - 1, y1 - 1, x2 + 1, y2 + 1, WHITE);
        }
    }

    /**
     * Four 1 px strips lie just inside the given edges, overlapping at the corners; callers pass
     * bounds grown by 1 to ring a box from outside.
     */
    public static void outline(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        g.m_280509_(x1, y1, x2, y1 + 1, color);
        g.m_280509_(x1, y2 - 1, x2, y2, color);
        g.m_280509_(x1, y1, x1 + 1, y2, color);
        g.m_280509_(x2 - 1, y1, x2, y2, color);
    }
}
