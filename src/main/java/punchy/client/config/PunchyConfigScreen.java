/*
 * Builds the mod's options screen: a sidebar of tab buttons plus two shortcut buttons that open
 * other screens, a center column whose rows depend on the selected Tab, Reset and Done buttons, a
 * profile list on the PROFILES tab, and an item blacklist modal painted by hand. All edits go into
 * a private PunchyConfig.Data snapshot taken in the constructor, and only saveAndClose hands it to
 * PunchyConfig.applyAndSave. Nearly every state change ends in rebuild(), which drops every widget
 * and recreates it from the tab, the data and the modal flag, recomputing the layout fields as it
 * goes. Rendering takes Buttons and StyledConfigSliders out of the super render pass and redraws
 * them through BedrockUiStyle. The modal's geometry and click hitboxes are rebuilt on each frame,
 * and the mouse handlers read whatever the last frame stored.
 */
package punchy.client.config;

import java.awt.Desktop;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.debug.PunchyDebug;
import punchy.client.gui.BedrockUiStyle;
import punchy.client.tuning.MixThePacksScreen;
import punchy.client.tuning.TuningWorkbenchScreen;
import punchy.compat.TaczBlacklistCompat;
import punchy.config.PunchyConfig;
import punchy.platform.Services;

public final class PunchyConfigScreen extends Screen {
    /**
     * Only the starting value of contentPanelWidth. rebuild replaces it with the width left after
     * the sidebar, so changing this constant alone does not resize the center column.
     */
    private static final int CONTENT_WIDTH = 320;
    private static final int SIDEBAR_WIDTH = 120;
    private static final int SIDEBAR_GAP = 16;
    private static final int MAIN_PANEL_GAP = 12;
    /**
     * Starting value only; rebuild sets profilePanelWidth equal to contentPanelWidth, and the
     * profile controls and bottom buttons are sized from that field.
     */
    private static final int PROFILE_PANEL_WIDTH = 220;
    /**
     * ROW_HEIGHT plus ROW_SPACING gives the 26-pixel pitch used by rowOffset for link buttons and
     * the inline blacklist rows; ROW_HEIGHT alone sizes text boxes and profile controls.
     */
    private static final int ROW_HEIGHT = 20;
    private static final int ROW_SPACING = 6;
    /**
     * Height of one toggle row. Together with FEATURE_SPACING it forms FEATURE_STEP, the 46-pixel
     * pitch used by optionRowOffset, by the viewport snapping in configureCenterScroll and by
     * row-snapped scrollbar dragging.
     */
    private static final int FEATURE_HEIGHT = 42;
    private static final int FEATURE_SPACING = 4;
    private static final int FEATURE_STEP = FEATURE_HEIGHT + FEATURE_SPACING;
    /**
     * Sliders share the toggle height, so each slider takes exactly one option row and the
     * FEATURE_STEP arithmetic holds for mixed lists.
     */
    private static final int SLIDER_HEIGHT = 42;
    private static final int RESET_GAP = 10;
    /**
     * Each option row ends with a reset button RESET_WIDTH wide placed OPTION_RESET_GAP to the
     * right of the option, so optionWidth subtracts both of these plus the scrollbar gutter from
     * the column width.
     */
    private static final int OPTION_RESET_GAP = 8;
    private static final int RESET_WIDTH = 44;
    /**
     * Kept free on the right of the center column for its scrollbar. With a 404-pixel column the
     * option width becomes 404 - 44 - 8 - 14 = 338.
     */
    private static final int CONTENT_SCROLLBAR_GUTTER = 14;
    /**
     * Row pitch of the modal item list. It also sets the height of the bulk-action band and the
     * wheel step, one row of pixels per scroll unit.
     */
    private static final int BLACKLIST_MODAL_ROW_HEIGHT = 22;
    /**
     * Number of namespace-chip rows visible at once in the modal; drawBlacklistModalOverlay drops
     * it to one when the modal is shorter than 260.
     */
    private static final int BLACKLIST_MODAL_FILTER_ROWS = 2;
    private static final int BLACKLIST_SCROLLBAR_WIDTH = 10;
    /**
     * Sentinel keys put on the bulk-action hitboxes. m_6375_ compares a clicked hitbox key against
     * them to run the action for the whole filtered set instead of toggling one item.
     */
    private static final String BLACKLIST_BULK_ENABLE_KEY = "__bulk_enable__";
    private static final String BLACKLIST_BULK_DUAL_KEY = "__bulk_dual__";

    /**
     * Declaration order sets the sidebar order. The translated labelKey is also matched against
     * button text in drawStyledButton to decide which tab button is drawn as selected.
     */
    private enum Tab {
        SUPPORT("punchy.config.tab.support"),
        BLACKLIST("punchy.config.tab.blacklist"),
        RENDERING("punchy.config.tab.rendering"),
        ANIMATION("punchy.config.tab.animation"),
        PHYSICS("punchy.config.tab.physics"),
        MODELS("punchy.config.tab.models"),
        COMPAT("punchy.config.tab.compat"),
        PROFILES("punchy.tuning.ui.profiles");

        private final String labelKey;

        Tab(String labelKey) {
            this.labelKey = labelKey;
        }
    }

    /**
     * Screen shown again by saveAndClose.
     */
    private final Screen parent;
    /**
     * Working copy of the config. Every toggle, slider, blacklist edit and profile load writes
     * here; nothing reaches PunchyConfig until saveAndClose.
     */
    private final PunchyConfig.Data data;
    /**
     * Selected tab. It survives rebuild, except that BLACKLIST is turned back into SUPPORT there
     * because that tab is handled by the modal.
     */
    private Tab tab = Tab.SUPPORT;
    private EditBox blacklistInput;
    /**
     * Text of the inline blacklist input kept across rebuilds; it is emptied after an entry is
     * added.
     */
    private String blacklistDraft = "";
    /**
     * Sidebar divider geometry from rebuild. dividerX also sets the left edge of the area where
     * the wheel scrolls the center list.
     */
    private int dividerX;
    private int dividerTop;
    private int dividerBottom;
    /**
     * Wrapped help text lines and their box, drawn as plain text after the styled widgets in the
     * render method.
     */
    private List<FormattedCharSequence> blacklistHelpLines;
    private int blacklistHelpX;
    private int blacklistHelpY;
    private int blacklistHelpWidth;
    private int blacklistHelpHeight;

    /**
     * Parallel lists: index i of each holds the label, dual-handed and remove buttons of the same
     * blacklist entry, and updateBlacklistScroll reads all three with one index.
     */
    private final List<Button> blacklistEntryButtons = new ArrayList<>();
    private final List<Button> blacklistDualButtons = new ArrayList<>();
    private final List<Button> blacklistRemoveButtons = new ArrayList<>();

    /**
     * Inline blacklist scroll state. blacklistEntryHeight is the per-entry pitch (26, set by
     * rebuild), and blacklistScrollbarReserve is the width taken from the labels when a scrollbar
     * can appear.
     */
    private int blacklistScrollOffset;
    private int blacklistListStartY;
    private int blacklistViewportHeight;
    private int blacklistEntryHeight;
    private int blacklistScrollbarReserve;

    /**
     * Widgets whose Y follows the center scroll offset, with the unscrolled Y of each at the same
     * index in animationWidgetBaseY. Despite the name, rows of every option tab are registered
     * here.
     */
    private final List<AbstractWidget> animationWidgets = new ArrayList<>();
    private final List<Integer> animationWidgetBaseY = new ArrayList<>();
    /**
     * Identity-keyed so each widget object maps to its own entry. A Button found in both
     * toggleLabelKeys and toggleStates is drawn as a toggle row with a live on/off state; rebuild
     * clears all four maps.
     */
    private final Map<Button, String> toggleLabelKeys = new IdentityHashMap<>();
    private final Map<Button, BooleanSupplier> toggleStates = new IdentityHashMap<>();
    private final Map<Button, Button> toggleResetButtons = new IdentityHashMap<>();
    /**
     * Links each slider to its reset button so renderStyledSliders can paint one backing rectangle
     * under both.
     */
    private final Map<StyledConfigSlider, Button> sliderResetButtons = new IdentityHashMap<>();

    /**
     * Center-list scroll state. animationEntryHeight is FEATURE_STEP, and animationRowCount times
     * it, minus the last spacing, gives the list height.
     */
    private int animationScrollOffset;
    private int animationListStartY;
    private int animationViewportHeight;
    private int animationEntryHeight;
    private int animationRowCount;

    /**
     * Set when button 0 is pressed on a scrollbar so drag events keep moving it; m_6348_ clears
     * all four on release of button 0.
     */
    private boolean draggingBlacklistScrollbar;
    private boolean draggingAnimationScrollbar;
    private boolean draggingBlacklistModalScrollbar;
    private boolean draggingBlacklistNamespaceScrollbar;
    /**
     * Read by rebuild, render, the key handler and the mouse handlers to switch between the normal
     * screen and the modal. It survives rebuild.
     */
    private boolean blacklistModalOpen;
    private EditBox blacklistSearchInput;
    /**
     * Search text kept across rebuilds so reopening the modal or rebuilding restores the query.
     */
    private String blacklistSearchDraft = "";
    /**
     * Modal rectangles computed by computeBlacklistModalLayout and drawBlacklistModalOverlay on
     * each frame. Click and scroll handlers use the values from the last painted frame.
     */
    private int blacklistModalLeft;
    private int blacklistModalTop;
    private int blacklistModalRight;
    private int blacklistModalBottom;
    private int blacklistListLeft;
    private int blacklistListRight;
    private int blacklistListTop;
    private int blacklistListBottom;
    private int blacklistScrollableListTop;
    private int blacklistCloseButtonLeft;
    private int blacklistCloseButtonTop;
    private int blacklistCloseButtonRight;
    private int blacklistCloseButtonBottom;
    private int blacklistResetButtonLeft;
    private int blacklistResetButtonTop;
    private int blacklistResetButtonRight;
    private int blacklistResetButtonBottom;
    private int blacklistDoneButtonLeft;
    private int blacklistDoneButtonTop;
    private int blacklistDoneButtonRight;
    private int blacklistDoneButtonBottom;
    /**
     * Pixel scroll offsets and their limits for the item list and the chip area. The limits are
     * set while painting, so the handlers clamp against the last frame.
     */
    private int blacklistModalScrollOffset;
    private int blacklistModalMaxScroll;
    private int blacklistNamespaceScrollOffset;
    private int blacklistNamespaceMaxScroll;
    private int blacklistNamespaceAreaLeft;
    private int blacklistNamespaceAreaRight;
    private int blacklistNamespaceAreaTop;
    private int blacklistNamespaceAreaBottom;

    /**
     * Every catalog item, built once per screen instance by ensureBlacklistCatalog and then
     * reused.
     */
    private final List<BlacklistCatalogEntry> blacklistCatalogEntries = new ArrayList<>();
    /**
     * Catalog entries passing the namespace chip and search text, sorted enabled-first by
     * refreshBlacklistFilteredEntries.
     */
    private final List<BlacklistCatalogEntry> blacklistFilteredEntries = new ArrayList<>();
    private final List<BlacklistModFilter> blacklistModFilters = new ArrayList<>();
    /**
     * Namespace of the selected chip; the empty string means no namespace filter.
     */
    private String blacklistSelectedNamespace = "";
    /**
     * Click rectangles captured while painting the modal. They are cleared at the start of each
     * overlay paint and refilled for what was drawn.
     */
    private final List<BlacklistHitbox> blacklistNamespaceHitboxes = new ArrayList<>();
    private final List<BlacklistHitbox> blacklistEnableHitboxes = new ArrayList<>();
    private final List<BlacklistHitbox> blacklistDualHitboxes = new ArrayList<>();

    /**
     * One button per visible profile row; their count sets how many profiles fit and bounds the
     * list scroll.
     */
    private final List<Button> profileRowButtons = new ArrayList<>();
    /**
     * Profile names from ConfigProfileManager.listProfiles, reloaded by refreshProfiles.
     */
    private List<String> profiles = List.of();
    private EditBox profileNameInput;
    private String profileNameDraft = "";
    private Button profileSaveButton;
    private Button profileLoadButton;
    private Button profileDeleteButton;
    private Button profileOpenFolderButton;
    private Button supportDonateButton;
    /**
     * Index into profiles of the row chosen in the list, or -1 for none. activeProfileName is the
     * profile last saved or loaded, marked with "> " in the list.
     */
    private int selectedProfile = -1;
    private String activeProfileName = null;
    /**
     * Index of the profile shown in the first list row.
     */
    private int profileListScroll = 0;
    private int profilePanelX = 0;
    private int profilePanelY = 0;
    /**
     * Profile list rectangle. Both size fields are zero outside the PROFILES tab, which turns off
     * the list backdrop and the list wheel handling.
     */
    private int profileListX = 0;
    private int profileListY = 0;
    private int profileListW = 0;
    private int profileListH = 0;
    /**
     * Rectangles for the window and the two panel sections, filled by updateMainPanelBounds and
     * painted by drawConfigPanels.
     */
    private int mainPanelLeft = 0;
    private int mainPanelTop = 0;
    private int mainPanelRight = 0;
    private int mainPanelBottom = 0;
    private int leftPanelLeft = 0;
    private int leftPanelTop = 0;
    private int leftPanelRight = 0;
    private int leftPanelBottom = 0;
    private int centerPanelLeft = 0;
    private int centerPanelTop = 0;
    private int centerPanelRight = 0;
    private int centerPanelBottom = 0;
    private int rightPanelLeft = 0;
    private int rightPanelTop = 0;
    private int rightPanelRight = 0;
    private int rightPanelBottom = 0;
    private int contentPanelWidth = CONTENT_WIDTH;
    private int profilePanelWidth = PROFILE_PANEL_WIDTH;
    private int sidebarWidth;

    public PunchyConfigScreen(Screen parent) {
        super(Component.m_237115_("punchy.config.title"));
        this.parent = parent;
        // The snapshot becomes this screen's own working copy, so edits made here stay private
        // until saved.
        this.data = PunchyConfig.snapshot();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // With the modal open, key code 256 closes only the modal and is consumed; other keys, or
        // any key without the modal, go to the base handler.
        if (blacklistModalOpen && keyCode == 256) {
            closeBlacklistModal();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    protected void m_7856_() {
        // Every layout pass goes through rebuild, so the widgets are recreated from current state
        // whenever the base class asks for it.
        rebuild();
    }

    /**
     * Recreates the whole widget tree: it resets per-layout state, computes the window geometry,
     * builds the sidebar, fills the center column for the current tab, adds the profile panel or
     * the bottom buttons, and finally hides the base widgets and adds the search box when the
     * modal is open. Callers change data, tab or the modal flag first and then call this to see
     * the change.
     */
    private void rebuild() {
        if (profileNameInput != null) {
            // The profile name box is about to be discarded, so its text is saved first and
            // written back after the profile panel is rebuilt.
            profileNameDraft = profileNameInput.m_94155_();
        }
        // Removes the previous widgets before the references to them are nulled, so old buttons
        // cannot keep receiving input.
        m_169413_();
        blacklistInput = null;
        blacklistHelpLines = null;
        blacklistHelpHeight = 0;
        blacklistEntryButtons.clear();
        blacklistDualButtons.clear();
        blacklistRemoveButtons.clear();
        // Scroll offsets restart at zero here. Any rebuild, such as toggling a dual-handed flag,
        // scrolls the lists back to the top; configureCenterScroll clamps the center offset again
        // later.
        blacklistScrollOffset = 0;
        blacklistListStartY = 0;
        blacklistViewportHeight = 0;
        // Per-entry pitch of the inline blacklist: a 20-pixel row plus 6 pixels of spacing.
        blacklistEntryHeight = 26;
        blacklistScrollbarReserve = 0;
        animationWidgets.clear();
        animationWidgetBaseY.clear();
        toggleLabelKeys.clear();
        toggleStates.clear();
        toggleResetButtons.clear();
        sliderResetButtons.clear();
        // animationScrollOffset must be zero before any row is registered, because
        // registerAnimationWidget places each widget at its base Y minus this offset.
        animationScrollOffset = 0;
        animationListStartY = 0;
        animationViewportHeight = 0;
        animationEntryHeight = FEATURE_STEP;
        animationRowCount = 0;
        // The search box is recreated only by initBlacklistModalWidgets; nulling it here keeps the
        // render method from drawing a widget that is no longer attached.
        blacklistSearchInput = null;
        blacklistNamespaceHitboxes.clear();
        blacklistEnableHitboxes.clear();
        blacklistDualHitboxes.clear();
        blacklistModalMaxScroll = 0;
        blacklistNamespaceScrollOffset = 0;
        blacklistNamespaceMaxScroll = 0;
        profileRowButtons.clear();
        profileNameInput = null;
        profileSaveButton = null;
        profileLoadButton = null;
        profileDeleteButton = null;
        profileOpenFolderButton = null;
        supportDonateButton = null;
        profileListScroll = 0;

        // The blacklist is shown as a modal, never as a regular tab.
        if (tab == Tab.BLACKLIST) {
            tab = Tab.SUPPORT;
        }

        // Example with f_96543_ 600 and f_96544_ 400: layoutWidth = min(560, 588) = 560,
        // windowHeight = 310, windowTop = 45, layoutX = 20 + 10 = 30, menuTop = 85 and menuBottom
        // = 345.
        int layoutWidth = Math.min(560, this.f_96543_ - 12);
        int windowHeight = Math.min(310, this.f_96544_ - 12);
        int windowTop = (this.f_96544_ - windowHeight) / 2;
        int layoutX = (this.f_96543_ - layoutWidth) / 2 + 10;
        int menuTop = windowTop + 40;
        int menuBottom = windowTop + windowHeight - 10;
        // Narrow layouts under 420 pixels get a 96-pixel sidebar. In the example 560 keeps 120,
        // leaving contentPanelWidth = 560 - 120 - 16 - 20 = 404.
        sidebarWidth = layoutWidth < 420 ? 96 : SIDEBAR_WIDTH;
        contentPanelWidth = layoutWidth - sidebarWidth - SIDEBAR_GAP - 20;
        profilePanelWidth = contentPanelWidth;
        Tab[] tabs = Tab.values();
        int tabSpacing = 2;
        int extraSidebarRows = 2;
        // The sidebar holds eight tab rows plus two shortcut rows with 2-pixel gaps. In the
        // example (260 - 18) / 10 = 24, capped to 22, and tabsHeight = 10 * 24 - 2 = 238.
        int tabHeight = Math.min(22, (menuBottom - menuTop - ((tabs.length + extraSidebarRows - 1) * tabSpacing)) / (tabs.length + extraSidebarRows));
        int tabsHeight = ((tabs.length + extraSidebarRows) * (tabHeight + tabSpacing)) - tabSpacing;
        int tabX = layoutX;
        int tabY = menuTop;

        // Each tab button captures its own Tab value; clicking it stores that value and rebuilds.
        for (int i = 0; i < tabs.length; i++) {
            final Tab current = tabs[i];
            // Leave room for the two shortcut buttons after the first two tabs.
            int visualRow = i;
            // Rows from the third tab on move down by two, giving SUPPORT row 0, BLACKLIST row 1,
            // the Hand Editor and Mix Packs shortcuts rows 2 and 3, and RENDERING row 4.
            if (i >= 2) {
                visualRow = i + extraSidebarRows;
            }
            Button tabButton;
            // The BLACKLIST button opens the modal instead of changing tab; its f_93623_ is
            // cleared while the modal is open.
            if (current == Tab.BLACKLIST) {
                tabButton = Button.m_253074_(Component.m_237115_(current.labelKey), button -> openBlacklistModal())
                    .m_252794_(tabX, tabY + visualRow * (tabHeight + tabSpacing)).m_253046_(sidebarWidth, tabHeight)
                    .m_253136_();
                tabButton.f_93623_ = !blacklistModalOpen;
            } else {
                tabButton = Button.m_253074_(Component.m_237115_(current.labelKey), button -> {
                    this.tab = current;
                    this.rebuild();
                }).m_252794_(tabX, tabY + visualRow * (tabHeight + tabSpacing)).m_253046_(sidebarWidth, tabHeight).m_253136_();
                // f_93623_ is cleared only on the button of the tab already shown.
                tabButton.f_93623_ = tab != current;
            }
            m_142416_(tabButton);
        }
        // The two shortcuts open other screens with this screen as their parent. The null check on
        // f_96541_ keeps a click from failing when no client is attached.
        int handEditorY = tabY + 2 * (tabHeight + tabSpacing);
        Button handEditorShortcut = m_142416_(Button.m_253074_(Component.m_237113_("Hand Editor"), button -> {
            if (f_96541_ != null) {
                f_96541_.m_91152_(new TuningWorkbenchScreen(this));
            }
        }).m_252794_(tabX, handEditorY).m_253046_(sidebarWidth, tabHeight).m_253136_());
        handEditorShortcut.f_93623_ = !blacklistModalOpen;
        int mixPacksY = tabY + 3 * (tabHeight + tabSpacing);
        Button mixPacksShortcut = m_142416_(Button.m_253074_(Component.m_237113_("Mix Packs"), button -> {
            if (f_96541_ != null) {
                f_96541_.m_91152_(new MixThePacksScreen(this));
            }
        }).m_252794_(tabX, mixPacksY).m_253046_(sidebarWidth, tabHeight).m_253136_());
        mixPacksShortcut.f_93623_ = !blacklistModalOpen;

        int startY = tabY;
        int startX = layoutX + sidebarWidth + SIDEBAR_GAP;
        int row = 0;
        // Width of toggles and sliders; their reset buttons start OPTION_RESET_GAP to the right of
        // it.
        int optionWidth = contentPanelWidth - RESET_WIDTH - OPTION_RESET_GAP - CONTENT_SCROLLBAR_GUTTER;

        dividerX = startX - 8;
        // dividerX is forced to an even number by dropping one pixel from odd values, such as 159
        // to 158; in the example startX is 166 and dividerX stays 158.
        if ((dividerX & 1) == 1) {
            dividerX -= 1;
        }
        dividerTop = tabY - 4;
        dividerBottom = tabY + tabsHeight + 4;

        // Each link row advances row by one at the 26-pixel pitch. The donate button is remembered
        // by addLinkButton so it is drawn with the positive style.
        if (tab == Tab.SUPPORT) {
            row = addLinkButton(row, startX, startY, contentPanelWidth, "punchy.config.support.donate", "https://donate.example/support");
            row = addLinkButton(row, startX, startY, contentPanelWidth, "punchy.config.support.discord", "https://chat.example/invite");
            row = addLinkButton(row, startX, startY, contentPanelWidth, "punchy.config.support.wiki", "https://wiki.example/docs");
            row = addLinkButton(row, startX, startY, contentPanelWidth, "punchy.config.support.bug_report", "https://chat.example/invite");
        } else if (tab == Tab.BLACKLIST) {
            // Help text, input and Add button for the inline blacklist list, with a 50-pixel Add
            // button and the input taking the rest less a 10-pixel gap.
            int addWidth = 50;
            int inputWidth = contentPanelWidth - addWidth - 10;
            String helpText = Component.m_237115_("punchy.config.blacklist.examples").getString();
            blacklistHelpX = startX;
            blacklistHelpY = startY + rowOffset(row);
            blacklistHelpWidth = contentPanelWidth;
            float helpScale = 1.0f;
            int helpLineHeight = (int) Math.ceil(9 * helpScale);
            // Approximate characters per line from the average glyph width.
            int maxChars = Math.max(10, (int) (blacklistHelpWidth / (this.f_96547_.m_92895_("abcdefghijklmnopqrstuvwxyz") / 26f)));
            // The character budget divides the column width by the average glyph width of the
            // lowercase alphabet; for example 404 / (156 / 26) gives 67 characters, and never
            // fewer than 10.
            blacklistHelpLines = splitHelpText(helpText, maxChars);
            blacklistHelpHeight = (blacklistHelpLines.size() * helpLineHeight) + 4;
            // Everything below the help text is shifted down by its height, one 9-pixel line each
            // plus 4.
            int baseY = startY + blacklistHelpHeight;

            blacklistInput = new EditBox(this.f_96547_, startX, baseY + rowOffset(row), inputWidth, ROW_HEIGHT,
                Component.m_237115_("punchy.config.blacklist.input"));
            blacklistInput.m_94144_(blacklistDraft);
            m_142416_(blacklistInput);
            m_142416_(Button.m_253074_(Component.m_237115_("punchy.config.blacklist.add"), button -> handleAddBlacklist())
                .m_252794_(startX + inputWidth + 10, baseY + rowOffset(row)).m_253046_(addWidth, ROW_HEIGHT)
                .m_253136_());
            row += 1;

            if (data.itemBlacklist != null) {
                // Five or more entries get a four-row viewport and 7 pixels kept for a scrollbar;
                // fewer entries show five rows with no reserve. Four rows give a viewport of 4 *
                // 26 - 6 = 98.
                int visibleRows = data.itemBlacklist.size() >= 5 ? 4 : 5;
                blacklistScrollbarReserve = data.itemBlacklist.size() >= 5 ? 7 : 0;
                blacklistListStartY = baseY + rowOffset(row);
                blacklistViewportHeight = (visibleRows * blacklistEntryHeight) - 6;
                for (String entry : data.itemBlacklist) {
                    // Blank or null entries are skipped, and each Y comes from the current list
                    // size rather than the loop index, so skipped entries leave no gaps.
                    if (entry == null || entry.isBlank()) {
                        continue;
                    }

                    String label = entry;
                    int dualWidth = 66;
                    int removeWidth = 20;
                    // The label gets what remains after the 66-pixel dual button, the 20-pixel
                    // remove button, two 10-pixel gaps and any scrollbar reserve.
                    int labelWidth = contentPanelWidth - dualWidth - removeWidth - 20 - blacklistScrollbarReserve;
                    Button labelButton = Button.m_253074_(Component.m_237113_(label), b -> {
                    }).m_252794_(startX, blacklistListStartY + (blacklistEntryButtons.size() * blacklistEntryHeight)).m_253046_(labelWidth, ROW_HEIGHT).m_253136_();
                    // The label button only shows the entry text; f_93623_ is cleared so clicking
                    // it does nothing.
                    labelButton.f_93623_ = false;
                    m_142416_(labelButton);

                    String entryId = entry;
                    // Each button captures the entry string, so it keeps acting on the right entry
                    // even when other entries are removed before it is clicked.
                    Button dualButton = Button.m_253074_(blacklistDualLabel(isBlacklistDualHanded(entryId)), button -> {
                        setBlacklistDualHanded(entryId, !isBlacklistDualHanded(entryId));
                        rebuild();
                    }).m_252794_(startX + labelWidth + 10, blacklistListStartY + (blacklistDualButtons.size() * blacklistEntryHeight)).m_253046_(dualWidth, ROW_HEIGHT).m_253136_();
                    m_142416_(dualButton);

                    String removeId = entry;
                    // Removing an entry also drops its dual-handed flag, so the two collections
                    // stay in step.
                    Button removeButton = Button.m_253074_(Component.m_237113_("X"), button -> {
                        data.itemBlacklist.remove(removeId);
                        if (data.blacklistApplyDualHanded != null) {
                            data.blacklistApplyDualHanded.remove(removeId);
                        }
                        rebuild();
                    }).m_252794_(startX + labelWidth + 10 + dualWidth + 10, blacklistListStartY + (blacklistRemoveButtons.size() * blacklistEntryHeight)).m_253046_(removeWidth, ROW_HEIGHT).m_253136_();
                    m_142416_(removeButton);

                    blacklistEntryButtons.add(labelButton);
                    blacklistDualButtons.add(dualButton);
                    blacklistRemoveButtons.add(removeButton);

                    row++;
                }
                // Places the freshly built rows at offset zero and decides which ones fall inside
                // the viewport.
                updateBlacklistScroll();
            }
        } else if (tab == Tab.RENDERING) {
            // The last argument is the value that row's reset button writes; here the armour-arms
            // option resets to off.
            row = addToggleWithReset(row, startX, startY, optionWidth,
                "punchy.config.option.render_armor_arms_fp",
                () -> data.renderArmorArmsFP,
                value -> data.renderArmorArmsFP = value,
                false);
            // For settings stored as "disable" flags, the getter and setter negate the value so
            // the toggle reads as "enable"; a reset value of true therefore stores false in
            // disableEnhancedFireArmEffects.
            row = addToggleWithReset(row, startX, startY, optionWidth,
                "punchy.config.option.enable_enhanced_fire_arm_effects",
                () -> !data.disableEnhancedFireArmEffects,
                value -> data.disableEnhancedFireArmEffects = !value,
                true);
            row = addToggleWithReset(row, startX, startY, optionWidth,
                "punchy.config.option.enable_blur_glow_at_dark",
                () -> data.enableBlurGlowAtDark,
                value -> data.enableBlurGlowAtDark = value,
                true);
        } else if (tab == Tab.ANIMATION) {
            int buttonHeight = 24;
            int doneY = menuBottom - (buttonHeight + 8);
            animationListStartY = startY;
            int maxVisibleRows = 7;
            animationViewportHeight = Math.min(Math.max(0, (doneY - 12) - animationListStartY), maxVisibleRows * animationEntryHeight - FEATURE_SPACING);

            row = addToggleWithResetScrollable(row, startX, startY, optionWidth,
                "punchy.config.option.enable_particles",
                () -> data.enableParticles,
                value -> data.enableParticles = value,
                true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth,
                "punchy.config.option.enable_model_parts_glow",
                () -> data.enableModelPartsGlow,
                value -> data.enableModelPartsGlow = value,
                true);

            // row++ gives the slider its own option row. Its reset button uses row - 1, the row
            // just taken, and sits 8 pixels down so the 26-pixel button centers within the
            // 42-pixel row (8 + 26 + 8).
            AnimationSpeedSlider slider = new AnimationSpeedSlider(startX, startY + optionRowOffset(row++), optionWidth, SLIDER_HEIGHT, data);
            registerAnimationWidget(slider, slider.m_252907_());
            // Reset writes 5.5, moves the slider thumb to match and pushes the speed to
            // PunchyAnimationManager at once, as dragging the slider does.
            Button animationSpeedReset = Button.m_253074_(Component.m_237115_("punchy.config.reset.option"), button -> {
                data.animationSpeed = 5.5f;
                slider.setSpeed(data.animationSpeed);
                PunchyAnimationManager.setAnimationSpeed(data.animationSpeed);
            }).m_252794_(startX + optionWidth + OPTION_RESET_GAP, startY + optionRowOffset(row - 1) + 8).m_253046_(RESET_WIDTH, 26).m_253136_();
            registerAnimationWidget(animationSpeedReset, startY + optionRowOffset(row - 1) + 8);
            sliderResetButtons.put(slider, animationSpeedReset);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth,
                "punchy.config.option.enable_boat_fp_animations",
                () -> !data.disableBoatFirstPersonAnimations,
                value -> data.disableBoatFirstPersonAnimations = !value,
                true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth,
                "punchy.config.option.disable_new_keyframe_moves",
                () -> data.disableNewKeyframeMoves,
                value -> data.disableNewKeyframeMoves = value,
                false);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth,
                "punchy.config.option.enable_custom_walk",
                () -> data.enableCustomWalk,
                value -> data.enableCustomWalk = value,
                true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth,
                "punchy.config.option.enable_sprint_arm_swing",
                () -> data.enableSprintArmSwing,
                value -> data.enableSprintArmSwing = value,
                true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth,
                "punchy.config.option.enable_fall_arm_animation",
                () -> data.enableFallArmAnimation,
                value -> data.enableFallArmAnimation = value,
                true);
            // Intensity resets to 1.0, which maps to the right end of its -1 to 1 range and shows
            // as 100%.
            SprintArmSwingIntensitySlider sprintSlider = new SprintArmSwingIntensitySlider(startX, startY + optionRowOffset(row++), optionWidth, SLIDER_HEIGHT, data);
            registerAnimationWidget(sprintSlider, sprintSlider.m_252907_());
            Button sprintIntensityReset = Button.m_253074_(Component.m_237115_("punchy.config.reset.option"), button -> {
                data.sprintArmSwingIntensity = 1.0f;
                sprintSlider.setIntensity(data.sprintArmSwingIntensity);
            }).m_252794_(startX + optionWidth + OPTION_RESET_GAP, startY + optionRowOffset(row - 1) + 8).m_253046_(RESET_WIDTH, 26).m_253136_();
            registerAnimationWidget(sprintIntensityReset, startY + optionRowOffset(row - 1) + 8);
            sliderResetButtons.put(sprintSlider, sprintIntensityReset);
            // Speed resets to 0.0, the middle of its -1 to 1 range, putting the thumb at 0.5 and
            // showing 0%.
            SprintArmSwingSpeedSlider sprintSpeedSlider = new SprintArmSwingSpeedSlider(startX, startY + optionRowOffset(row++), optionWidth, SLIDER_HEIGHT, data);
            registerAnimationWidget(sprintSpeedSlider, sprintSpeedSlider.m_252907_());
            Button sprintSpeedReset = Button.m_253074_(Component.m_237115_("punchy.config.reset.option"), button -> {
                data.sprintArmSwingSpeed = 0.0f;
                sprintSpeedSlider.setSpeed(data.sprintArmSwingSpeed);
            }).m_252794_(startX + optionWidth + OPTION_RESET_GAP, startY + optionRowOffset(row - 1) + 8).m_253046_(RESET_WIDTH, 26).m_253136_();
            registerAnimationWidget(sprintSpeedReset, startY + optionRowOffset(row - 1) + 8);
            sliderResetButtons.put(sprintSpeedSlider, sprintSpeedReset);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth,
                "punchy.config.option.enable_crawl_animation",
                () -> data.enableCrawlAnimation,
                value -> data.enableCrawlAnimation = value,
                true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth,
                "punchy.config.option.enable_climb_animation",
                () -> data.enableClimbAnimation,
                value -> data.enableClimbAnimation = value,
                true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth,
                "punchy.config.option.enable_swim_animation",
                () -> data.enableSwimAnimation,
                value -> data.enableSwimAnimation = value,
                true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth,
                "punchy.config.option.enable_elytra_flight_animation",
                () -> data.enableElytraFlightAnimation,
                value -> data.enableElytraFlightAnimation = value,
                true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth,
                "punchy.config.option.freeze_shake",
                () -> data.enableFreezeShake,
                value -> data.enableFreezeShake = value,
                true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth,
                "punchy.config.option.freeze_arm_overlay",
                () -> data.enableFreezeArmOverlay,
                value -> data.enableFreezeArmOverlay = value,
                true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth,
                "punchy.config.option.enable_mud",
                () -> data.enableMud,
                value -> data.enableMud = value,
                true);
            row = addToggleWithResetScrollable(row, startX, startY, optionWidth,
                "punchy.config.option.enable_burn",
                () -> data.enableBurn,
                value -> data.enableBurn = value,
                true);
            // The ANIMATION list ends with row 18 (sixteen toggles and three sliders from row 0).
            // configureCenterScroll receives the same count afterward.
            animationRowCount = row;
            updateAnimationScroll();
        } else if (tab == Tab.PHYSICS) {
            row = addToggleWithReset(row, startX, startY, optionWidth,
                "punchy.config.option.enable_arm_physics",
                () -> !data.disableArmPhysics,
                value -> data.disableArmPhysics = !value,
                true);
            row = addToggleWithReset(row, startX, startY, optionWidth,
                "punchy.config.option.enable_native_item_physics",
                () -> !data.disableNativeItemPhysics,
                value -> data.disableNativeItemPhysics = !value,
                true);
        } else if (tab == Tab.MODELS) {
            row = addToggleWithReset(row, startX, startY, optionWidth,
                "punchy.config.option.enable_boat_minecart_models",
                () -> !data.disableBoatMinecartRaftModels,
                value -> data.disableBoatMinecartRaftModels = !value,
                true);
            row = addToggleWithReset(row, startX, startY, optionWidth,
                "punchy.config.option.enable_piston_models",
                () -> !data.disablePistonModels,
                value -> data.disablePistonModels = !value,
                true);
            row = addToggleWithReset(row, startX, startY, optionWidth,
                "punchy.config.option.enable_chest_models",
                () -> !data.disableChestModels,
                value -> data.disableChestModels = !value,
                true);
            row = addToggleWithReset(row, startX, startY, optionWidth,
                "punchy.config.option.enable_enchanting_table_models",
                () -> !data.disableEnchantingTableModels,
                value -> data.disableEnchantingTableModels = !value,
                true);
        } else if (tab == Tab.COMPAT) {
            // The interactive-stuff toggle goes first and is built by its own helper rather than
            // addToggleWithReset.
            row = addInteractiveStuffCompatToggle(row, startX, startY, optionWidth);
            row = addToggleWithReset(row, startX, startY, optionWidth,
                "punchy.config.option.firstperson_hide_enabled",
                () -> data.firstPersonModelHideEnabled,
                value -> data.firstPersonModelHideEnabled = value,
                true);

            // The pitch slider takes its Y from the current row without row++, so row is advanced
            // by hand after its reset button is added.
            int pitchRowY = startY + optionRowOffset(row);
            FirstPersonHidePitchSlider pitchSlider = new FirstPersonHidePitchSlider(startX, pitchRowY, optionWidth, SLIDER_HEIGHT, data);
            registerAnimationWidget(pitchSlider, pitchRowY);
            Button pitchReset = Button.m_253074_(Component.m_237115_("punchy.config.reset.option"), button -> {
                data.firstPersonModelHidePitch = 60.0f;
                pitchSlider.setPitch(data.firstPersonModelHidePitch);
            }).m_252794_(startX + optionWidth + OPTION_RESET_GAP, pitchRowY + 8).m_253046_(RESET_WIDTH, 26).m_253136_();
            registerAnimationWidget(pitchReset, pitchRowY + 8);
            sliderResetButtons.put(pitchSlider, pitchReset);
            // The COMPAT list ends with row 7; against a 226-pixel viewport its height 7 * 46 - 4
            // = 318 leaves 92 pixels, two rows, of scrolling.
            row += 1;
            row = addToggleWithReset(row, startX, startY, optionWidth,
                "punchy.config.option.enable_mod",
                () -> data.enableMod,
                value -> data.enableMod = value,
                true);
            row = addToggleWithReset(row, startX, startY, optionWidth,
                "punchy.config.option.enable_tuning",
                () -> data.enableTuning,
                value -> data.enableTuning = value,
                false);
            row = addToggleWithReset(row, startX, startY, optionWidth,
                "punchy.config.option.bettercombat_compat",
                () -> data.bettercombatCompat,
                value -> data.bettercombatCompat = value,
                false);
            row = addToggleWithReset(row, startX, startY, optionWidth,
                "punchy.config.option.swordblocking_compat",
                () -> data.swordBlockingCompat,
                value -> data.swordBlockingCompat = value,
                false);
        }

        // The Reset and Done buttons sit 20 pixels above menuBottom, 325 in the example, and the
        // center viewport is sized to stop above them.
        int doneY = menuBottom - 20;
        updateMainPanelBounds(layoutX, menuTop, layoutWidth, menuBottom);
        // Must run after the tab's rows are registered, since it moves and hides them according to
        // the viewport it computes.
        configureCenterScroll(row, startY, doneY);
        // The row buttons must exist before refreshProfiles, because it clamps the list scroll
        // against their count; the saved draft is written back last because refreshProfiles
        // overwrites the name box with the selected profile.
        if (tab == Tab.PROFILES) {
            initProfilesPanel(startX, startY, doneY);
            refreshProfiles(true);
            updateProfileRowButtons();
            if (!profileNameDraft.isEmpty()) {
                profileNameInput.m_94144_(profileNameDraft);
            }
        } else {
            // Zero sizes turn off the list backdrop and make the wheel test over the profile list
            // false on the other tabs.
            profileListH = 0;
            profileListW = 0;
            initBottomActions(startX, doneY);
        }

        // Runs after every base widget is added so all of them are switched off; the search box is
        // added afterward and stays live.
        if (blacklistModalOpen) {
            suppressBaseWidgetsForBlacklistModal();
            initBlacklistModalWidgets();
        }
    }

    private int rowOffset(int row) {
        // Row index times 26; row 3 starts 78 pixels below startY.
        return row * (ROW_HEIGHT + ROW_SPACING);
    }

    private int optionRowOffset(int row) {
        // Row index times 46; row 3 starts 138 pixels below startY.
        return row * FEATURE_STEP;
    }

    /**
     * Appends to both parallel lists in one step so each widget keeps its base Y at the same
     * index, and places the widget at its base Y minus the current scroll offset.
     */
    private <T extends AbstractWidget> T registerAnimationWidget(T widget, int baseY) {
        animationWidgets.add(widget);
        animationWidgetBaseY.add(baseY);
        widget.m_253211_(baseY - animationScrollOffset);
        m_142416_(widget);
        return widget;
    }

    /**
     * Sizes the center viewport for any tab from the row count and the Done row, clamps the
     * current offset, then lays out the registered rows.
     */
    private void configureCenterScroll(int rowCount, int startY, int doneY) {
        animationListStartY = startY;
        int alignedBottom = doneY - 8;
        // Snap the viewport to whole option rows.
        animationViewportHeight = Math.max(0, ((alignedBottom - animationListStartY + 4) / FEATURE_STEP) * FEATURE_STEP - 4);
        animationRowCount = Math.max(0, rowCount);
        // Example: doneY 325 gives alignedBottom 317, and from startY 85 (317 - 85 + 4) / 46 = 5
        // whole rows, a 226-pixel viewport. Eighteen ANIMATION rows total 824 pixels, so maxScroll
        // is 598.
        int totalHeight = animationRowCount * animationEntryHeight - FEATURE_SPACING;
        int maxScroll = Math.max(0, totalHeight - animationViewportHeight);
        animationScrollOffset = clamp(animationScrollOffset, 0, maxScroll);
        updateAnimationScroll();
    }

    /**
     * Stacks the profile list, name box, Save and Load, Delete and Open Folder above the bottom
     * buttons, giving the list whatever height is left in whole 14-pixel rows.
     */
    private void initProfilesPanel(int x, int startY, int doneY) {
        profilePanelX = x;
        profilePanelY = startY;
        profileListX = x;

        profileListW = profilePanelWidth;
        final int listRowHeight = 14;
        final int maxRows = 6;
        final int minRows = 1;

        profileListY = startY;

        final int buttonGap = 2;
        final int listToControlsGap = 6;
        final int controlsToBottomActionsGap = 6;
        final int controlsBlockHeight =
            (ROW_HEIGHT * 4) +
                (buttonGap * 3);
        // The controls block is four 20-pixel rows with three 2-pixel gaps, 86 pixels. With doneY
        // 325 the list may end at 325 - 6 - 20 - 6 - 86 = 207.
        int listBottomMax =
            doneY
                - controlsToBottomActionsGap
                - ROW_HEIGHT
                - listToControlsGap
                - controlsBlockHeight;

        int availableForList = Math.max(listRowHeight, listBottomMax - profileListY);
        // Rows are clamped to between 1 and 6. From startY 85 there are 122 pixels, 8 rows,
        // clamped to 6, so the list is 84 pixels tall.
        int listRows = Mth.m_14045_(availableForList / listRowHeight, minRows, maxRows);
        profileListH = listRows * listRowHeight;

        // In the example the name box is at 175, Save and Load at 197, Delete at 219 and Open
        // Folder at 241, all above the bottom buttons at 325.
        int nameY = profileListY + profileListH + listToControlsGap;
        int actionY = nameY + ROW_HEIGHT + buttonGap;
        int deleteY = actionY + ROW_HEIGHT + buttonGap;
        int openFolderY = deleteY + ROW_HEIGHT + buttonGap;

        for (int i = 0; i < listRows; i++) {
            final int row = i;
            // The list has a fixed number of buttons; updateProfileRowButtons relabels them as the
            // list scrolls, and a click selects profileListScroll plus the row index.
            Button rowButton = m_142416_(Button.m_253074_(Component.m_237119_(), b -> {
                    selectProfileAtVisibleRow(row);
                })
                .m_252794_(profileListX, profileListY + i * listRowHeight).m_253046_(profileListW, listRowHeight - 1)
                .m_253136_());
            profileRowButtons.add(rowButton);
        }

        profileNameInput = m_142416_(new EditBox(this.f_96547_, x, nameY, profilePanelWidth, ROW_HEIGHT,
            Component.m_237115_("punchy.tuning.ui.profile_name")));
        // Profile names typed here are capped at 64 characters.
        profileNameInput.m_94199_(64);

        // Save and Load split the width with a 6-pixel gap: (404 - 6) / 2 = 199 for Save, and the
        // rest, also 199, for Load.
        int halfW = (profilePanelWidth - 6) / 2;
        profileSaveButton = m_142416_(Button.m_253074_(Component.m_237115_("punchy.tuning.ui.save_profile"), b -> {
            String raw = profileNameInput.m_94155_();
            // The typed name passes through sanitizeProfileName before it is used; a name that
            // comes back blank is saved as "config_profile" and that name is shown in the box.
            String safe = ConfigProfileManager.sanitizeProfileName(raw);
            if (safe.isBlank()) {
                safe = "config_profile";
                profileNameInput.m_94144_(safe);
            }

            // Only a successful save marks the profile active and reselects it by name;
            // refreshProfiles(false) keeps the current selection when it is still in range.
            boolean ok = ConfigProfileManager.saveCurrentAs(safe, data);
            if (ok) {
                ConfigProfileManager.setActiveProfileName(safe);
                activeProfileName = safe;
                refreshProfiles(false);
                selectProfileByName(safe);
                updateProfileRowButtons();
            }
        }).m_252794_(x, actionY).m_253046_(halfW, ROW_HEIGHT).m_253136_());

        profileLoadButton = m_142416_(Button.m_253074_(Component.m_237115_("punchy.tuning.ui.load_profile"), b -> {
            // Load acts on the highlighted row, not on the typed name, and does nothing when no
            // row is selected or the load returns null.
            String name = selectedProfileName();
            if (name == null) return;
            PunchyConfig.Data loaded = ConfigProfileManager.load(name);
            if (loaded != null) {
                ConfigProfileManager.setActiveProfileName(name);
                activeProfileName = name;
                // Copies the loaded values into data, then rebuilds so every toggle and slider
                // shows them.
                applyProfileDataIntoCurrent(loaded);
                rebuild();
            }
        }).m_252794_(x + halfW + 6, actionY).m_253046_(profilePanelWidth - halfW - 6, ROW_HEIGHT).m_253136_());

        profileDeleteButton = m_142416_(Button.m_253074_(Component.m_237115_("punchy.tuning.ui.delete_profile"), b -> {
            // Deletion goes through a confirmation screen first.
            openDeleteProfileConfirm();
        }).m_252794_(x, deleteY).m_253046_(profilePanelWidth, ROW_HEIGHT).m_253136_());

        int openFolderWidth = profilePanelWidth;
        int openFolderHeight = ROW_HEIGHT;
        int openFolderX = x;
        profileOpenFolderButton = m_142416_(Button.m_253074_(Component.m_237115_("punchy.tuning.ui.open_profiles_folder"), b -> {
            openConfigProfilesFolder();
        }).m_252794_(openFolderX, openFolderY).m_253046_(openFolderWidth, openFolderHeight).m_253136_());

        initBottomActions(x, doneY);
    }

    /**
     * Splits profilePanelWidth into Reset and Done with a 6-pixel gap. Reset restores defaults in
     * data and rebuilds; Done saves and returns to the parent screen.
     */
    private void initBottomActions(int x, int doneY) {
        int bottomButtonWidth = (profilePanelWidth - 6) / 2;
        m_142416_(Button.m_253074_(Component.m_237115_("punchy.config.reset"), button -> {
                resetAll();
                rebuild();
            }).m_252794_(x, doneY).m_253046_(bottomButtonWidth, 20)
            .m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), button -> saveAndClose())
            .m_252794_(x + bottomButtonWidth + 6, doneY).m_253046_(profilePanelWidth - bottomButtonWidth - 6, 20)
            .m_253136_());
    }

    /**
     * Derives the window and panel rectangles from the layout. In the example the window spans 20
     * to 580 across and 79 to 355 down, and the center panel starts at 162.
     */
    private void updateMainPanelBounds(int layoutX, int menuTop, int layoutWidth, int menuBottom) {
        mainPanelLeft = layoutX - 10;
        mainPanelRight = mainPanelLeft + layoutWidth;
        mainPanelTop = menuTop - 6;
        mainPanelBottom = menuBottom + 10;

        leftPanelLeft = layoutX - 4;
        leftPanelRight = layoutX + sidebarWidth + 4;
        leftPanelTop = menuTop - 4;
        leftPanelBottom = menuBottom + 4;

        centerPanelLeft = layoutX + sidebarWidth + SIDEBAR_GAP - 4;
        centerPanelRight = mainPanelRight - 6;
        centerPanelTop = menuTop - 4;
        centerPanelBottom = menuBottom + 4;

        rightPanelLeft = 0;
        rightPanelTop = 0;
        rightPanelRight = 0;
        rightPanelBottom = 0;
    }

    private void refreshProfiles(boolean clampSelection) {
        // Reloads the names and drops an active profile that is no longer on disk, clearing it in
        // ConfigProfileManager as well.
        profiles = ConfigProfileManager.listProfiles();
        activeProfileName = ConfigProfileManager.getActiveProfileName();
        if (activeProfileName != null && !profiles.contains(activeProfileName)) {
            activeProfileName = null;
            ConfigProfileManager.setActiveProfileName(null);
        }
        // With 9 profiles and 6 row buttons the scroll may range from 0 to 3.
        int maxScroll = Math.max(0, profiles.size() - profileRowButtons.size());
        profileListScroll = Mth.m_14045_(profileListScroll, 0, maxScroll);
        if (profiles.isEmpty()) {
            selectedProfile = -1;
            if (profileNameInput != null) {
                profileNameInput.m_94144_("");
            }
            return;
        }
        // The selection is recomputed when it is out of range or clampSelection is set: it becomes
        // the active profile's index, or -1 when clamping with no active profile, or 0 otherwise.
        // With [a, b, c] and active b that is 1.
        if (selectedProfile < 0 || selectedProfile >= profiles.size() || clampSelection) {
            selectedProfile = activeProfileName != null
                ? profiles.indexOf(activeProfileName)
                : (clampSelection ? -1 : 0);
            selectedProfile = Mth.m_14045_(selectedProfile, -1, profiles.size() - 1);
        }
        ensureSelectedVisibleInProfileList();
        String selected = selectedProfileName();
        if (profileNameInput != null) {
            profileNameInput.m_94144_(selected == null ? "" : selected);
        }
    }

    /**
     * Rows past the end of the list get an empty label and f_93623_ cleared. The "> " prefix marks
     * the active profile, not the highlighted row.
     */
    private void updateProfileRowButtons() {
        for (int i = 0; i < profileRowButtons.size(); i++) {
            Button rowButton = profileRowButtons.get(i);
            int index = profileListScroll + i;
            if (index < 0 || index >= profiles.size()) {
                rowButton.f_93624_ = true;
                rowButton.f_93623_ = false;
                rowButton.m_93666_(Component.m_237119_());
                continue;
            }
            String name = profiles.get(index);
            boolean selected = name != null && name.equals(activeProfileName);
            rowButton.f_93624_ = true;
            rowButton.f_93623_ = true;
            rowButton.m_93666_(Component.m_237113_((selected ? "> " : "") + name));
        }
    }

    /**
     * Converts a visible row into a list index, ignores clicks on empty rows, and copies the
     * chosen name into the name box.
     */
    private void selectProfileAtVisibleRow(int row) {
        int index = profileListScroll + row;
        if (index < 0 || index >= profiles.size()) {
            return;
        }
        selectedProfile = index;
        String selectedName = selectedProfileName();
        if (selectedName != null && profileNameInput != null) {
            profileNameInput.m_94144_(selectedName);
        }
        ensureSelectedVisibleInProfileList();
        updateProfileRowButtons();
    }

    /**
     * Scrolls the least amount that brings the selection into view. With 6 rows, scroll 0 and
     * selection 8, the scroll becomes 3, showing entries 3 to 8.
     */
    private void ensureSelectedVisibleInProfileList() {
        if (selectedProfile < 0) {
            return;
        }
        int visible = profileRowButtons.size();
        if (selectedProfile < profileListScroll) {
            profileListScroll = selectedProfile;
        } else if (selectedProfile >= profileListScroll + visible) {
            profileListScroll = (selectedProfile - visible) + 1;
        }
        profileListScroll = Mth.m_14045_(profileListScroll, 0, Math.max(0, profiles.size() - visible));
    }

    private String selectedProfileName() {
        // Null for -1 or any index outside the current list.
        if (selectedProfile < 0 || selectedProfile >= profiles.size()) {
            return null;
        }
        return profiles.get(selectedProfile);
    }

    /**
     * Selects the first profile whose name matches exactly; unknown or blank names leave the
     * selection as it was.
     */
    private void selectProfileByName(String profileName) {
        if (profileName == null || profileName.isBlank()) {
            return;
        }
        for (int i = 0; i < profiles.size(); i++) {
            if (profileName.equals(profiles.get(i))) {
                selectedProfile = i;
                ensureSelectedVisibleInProfileList();
                if (profileNameInput != null) {
                    profileNameInput.m_94144_(profileName);
                }
                return;
            }
        }
    }

    private void openDeleteProfileConfirm() {
        // The name is captured before the confirmation screen replaces this one, so the callback
        // deletes the profile that was selected when Delete was pressed.
        String name = selectedProfileName();
        Minecraft client = f_96541_;
        if (name == null || client == null) {
            return;
        }

        client.m_91152_(new ConfirmScreen(confirmed -> {
            if (confirmed) {
                // The list is reloaded only when deletion succeeds; clampSelection then moves the
                // selection to the active profile or to none.
                if (ConfigProfileManager.deleteProfile(name)) {
                    refreshProfiles(true);
                    updateProfileRowButtons();
                }
            }
            // Control returns to this screen whether the user confirmed or cancelled.
            client.m_91152_(this);
        },
            Component.m_237115_("punchy.tuning.ui.confirm_delete_profile.title"),
            Component.m_237110_("punchy.tuning.ui.confirm_delete_profile.message", name),
            Component.m_237115_("punchy.tuning.ui.confirm_delete_profile.confirm"),
            Component.m_237115_("gui.cancel")));
    }

    private boolean isMouseOverProfileList(double x, double y) {
        // Right and bottom edges are excluded, unlike isMouseInside, which includes all four
        // edges.
        return x >= profileListX && x < profileListX + profileListW
            && y >= profileListY && y < profileListY + profileListH;
    }

    /**
     * Copies every setting listed here from a loaded profile into data, so the existing toggles,
     * sliders and lambdas that hold data keep working. The pack-selection fields are left alone;
     * saveAndClose takes those from the live config.
     */
    private void applyProfileDataIntoCurrent(PunchyConfig.Data source) {
        if (source == null) {
            return;
        }
        data.renderArmorArmsFP = source.renderArmorArmsFP;
        data.interactiveStuffCompat = source.interactiveStuffCompat;
        data.bettercombatCompat = source.bettercombatCompat;
        data.swordBlockingCompat = source.swordBlockingCompat;
        data.animationSpeed = source.animationSpeed;
        data.enableMod = source.enableMod;
        data.enableTuning = source.enableTuning;
        data.disableResourcePackModelParts = source.disableResourcePackModelParts;
        data.disableArmPhysics = source.disableArmPhysics;
        data.disableNativeItemPhysics = source.disableNativeItemPhysics;
        data.disableBoatMinecartRaftModels = source.disableBoatMinecartRaftModels;
        data.disablePistonModels = source.disablePistonModels;
        data.disableChestModels = source.disableChestModels;
        data.disableEnchantingTableModels = source.disableEnchantingTableModels;
        data.disableBoatFirstPersonAnimations = source.disableBoatFirstPersonAnimations;
        data.disableEnhancedFireArmEffects = source.disableEnhancedFireArmEffects;
        data.enableBlurGlowAtDark = source.enableBlurGlowAtDark;
        data.enableCrawlAnimation = source.enableCrawlAnimation;
        data.enableClimbAnimation = source.enableClimbAnimation;
        data.enableSwimAnimation = source.enableSwimAnimation;
        data.enableElytraFlightAnimation = source.enableElytraFlightAnimation;
        data.disableNewKeyframeMoves = source.disableNewKeyframeMoves;
        data.enableCustomWalk = source.enableCustomWalk;
        data.enableSprintArmSwing = source.enableSprintArmSwing;
        data.enableFallArmAnimation = source.enableFallArmAnimation;
        data.sprintArmSwingIntensity = source.sprintArmSwingIntensity;
        data.sprintArmSwingSpeed = source.sprintArmSwingSpeed;
        data.enableFreezeShake = source.enableFreezeShake;
        data.enableFreezeArmOverlay = source.enableFreezeArmOverlay;
        data.enableMud = source.enableMud;
        data.enableSweat = source.enableSweat;
        data.enableBurn = source.enableBurn;
        data.enableParticles = source.enableParticles;
        data.enableModelPartsGlow = source.enableModelPartsGlow;
        data.firstPersonModelHideEnabled = source.firstPersonModelHideEnabled;
        data.firstPersonModelHidePitch = source.firstPersonModelHidePitch;
        // The blacklist collections are copied, so later edits here do not reach the loaded
        // object; a null source becomes an empty collection.
        data.itemBlacklist = source.itemBlacklist == null
            ? new ArrayList<>()
            : new ArrayList<>(source.itemBlacklist);
        data.blacklistApplyDualHanded = source.blacklistApplyDualHanded == null
            ? new LinkedHashMap<>()
            : new LinkedHashMap<>(source.blacklistApplyDualHanded);
        // Pushes the loaded speed to the animation manager at once, as the speed slider does while
        // dragging.
        PunchyAnimationManager.setAnimationSpeed(data.animationSpeed);
    }

    /**
     * Creates the profiles folder before opening it so the action also works before any profile
     * exists. Any failure, including a platform without desktop support, is ignored.
     */
    private void openConfigProfilesFolder() {
        try {
            Path dir = ConfigProfileManager.profilesDirectoryPath();
            Files.createDirectories(dir);
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(dir.toFile());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears both f_93623_ and f_93624_ on every base widget while the modal is open. Nothing
     * restores them, because closing the modal rebuilds and creates fresh widgets.
     */
    private void suppressBaseWidgetsForBlacklistModal() {
        for (GuiEventListener child : m_6702_()) {
            if (!(child instanceof AbstractWidget widget)) {
                continue;
            }
            widget.f_93623_ = false;
            widget.f_93624_ = false;
        }
    }

    /**
     * Adds one toggle row with its reset button, both registered for center scrolling, and returns
     * the next row index.
     */
    private int addToggleWithResetScrollable(int row, int startX, int startY, int optionWidth,
                                              String labelKey, BooleanSupplier getter, Consumer<Boolean> setter,
                                              boolean resetValue) {
        int y = startY + optionRowOffset(row);
        Button toggle = createToggleButton(startX, y, optionWidth, labelKey, getter, setter);
        registerAnimationWidget(toggle, y);
        // Reset writes the fixed reset value and relabels the toggle directly, because the
        // toggle's own click handler only relabels on click.
        Button reset = Button.m_253074_(Component.m_237115_("punchy.config.reset.option"), button -> {
                setter.accept(resetValue);
                toggle.m_93666_(toggleLabel(labelKey, resetValue));
            }).m_252794_(startX + optionWidth + OPTION_RESET_GAP, y + 8).m_253046_(RESET_WIDTH, 26).m_253136_();
        registerAnimationWidget(reset, y + 8);
        toggleResetButtons.put(toggle, reset);
        return row + 1;
    }

    /**
     * Normalizes the typed entry, rejects anything that is neither a bare namespace nor a valid
     * namespace:path pattern, then adds it once and rebuilds.
     */
    private void handleAddBlacklist() {
        if (blacklistInput == null) {
            return;
        }
        String raw = blacklistInput.m_94155_();
        if (raw == null) {
            return;
        }

        // Input is trimmed and lowercased with Locale.ROOT, so "  Minecraft:Iron_Sword " becomes
        // "minecraft:iron_sword".
        String trimmed = raw.trim().toLowerCase(Locale.ROOT);
        if (trimmed.isEmpty()) {
            return;
        }

        // A single trailing colon is dropped, so "create:" is stored as the bare namespace
        // "create".
        if (trimmed.endsWith(":")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }

        // Any colon makes it a namespace:path pattern; without one the text must be a valid
        // namespace.
        boolean namespacePattern = trimmed.indexOf(':') >= 0;
        if (namespacePattern) {
            if (!isValidNamespacedBlacklistPattern(trimmed)) {
                return;
            }
        } else if (!isValidNamespace(trimmed)) {
            return;
        }

        if (data.itemBlacklist == null) {
            data.itemBlacklist = new ArrayList<>();
        }
        if (data.blacklistApplyDualHanded == null) {
            data.blacklistApplyDualHanded = new LinkedHashMap<>();
        }

        // Duplicates are not added again, and putIfAbsent keeps an existing dual-handed flag
        // instead of resetting it to false.
        if (!data.itemBlacklist.contains(trimmed)) {
            data.itemBlacklist.add(trimmed);
        }
        data.blacklistApplyDualHanded.putIfAbsent(trimmed, false);

        // The draft is cleared before rebuild so the recreated input box starts empty.
        blacklistDraft = "";
        blacklistInput.m_94144_("");
        rebuild();
    }

    /**
     * Accepts only lowercase letters, digits, '_', '-' and '.'; "my_mod" passes, "My Mod" fails on
     * the capital and the space, and blank input fails.
     */
    private static boolean isValidNamespace(String namespace) {
        if (namespace == null || namespace.isBlank()) {
            return false;
        }
        for (int i = 0; i < namespace.length(); i++) {
            char c = namespace.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z')
                || (c >= '0' && c <= '9')
                || c == '_'
                || c == '-'
                || c == '.';
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /**
     * Needs exactly one colon and not at the start, a valid namespace before it and a non-blank
     * path after it. "minecraft:*_sword" passes; "a:b:c" and ":sword" fail.
     */
    private static boolean isValidNamespacedBlacklistPattern(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        int firstColon = value.indexOf(':');
        if (firstColon <= 0 || firstColon != value.lastIndexOf(':')) {
            return false;
        }
        String namespace = value.substring(0, firstColon);
        String path = value.substring(firstColon + 1);
        if (!isValidNamespace(namespace) || path.isBlank()) {
            return false;
        }
        // Paths may contain '*' and '?' wildcards.
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z')
                || (c >= '0' && c <= '9')
                || c == '_'
                || c == '-'
                || c == '.'
                || c == '/'
                || c == '*'
                || c == '?';
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /**
     * The catalog is built and filtered before rebuild so the first painted frame already has
     * entries; both scroll offsets restart at the top.
     */
    private void openBlacklistModal() {
        blacklistModalOpen = true;
        ensureBlacklistCatalog();
        refreshBlacklistFilteredEntries();
        blacklistModalScrollOffset = 0;
        blacklistNamespaceScrollOffset = 0;
        rebuild();
    }

    /**
     * Returns early when the modal is already closed; otherwise rebuild recreates the base widgets
     * without the suppression step.
     */
    private void closeBlacklistModal() {
        if (!blacklistModalOpen) {
            return;
        }
        blacklistModalOpen = false;
        rebuild();
    }

    /**
     * Recomputes the modal layout and adds the search box, the only live widget while the modal is
     * open.
     */
    private void initBlacklistModalWidgets() {
        ensureBlacklistCatalog();
        computeBlacklistModalLayout();

        int searchX = blacklistModalLeft + 14;
        // The box spans the modal less 14 pixels on each side, but never narrower than 140; a
        // 540-pixel modal gives 512.
        int searchWidth = Math.max(140, (blacklistModalRight - 14) - searchX);
        int searchY = blacklistModalTop + 38;
        blacklistSearchInput = new EditBox(this.f_96547_, searchX, searchY, searchWidth, ROW_HEIGHT,
            Component.m_237115_("punchy.config.blacklist.search"));
        // The saved query is set before the responder is attached, so restoring it does not reset
        // the scroll or refilter.
        blacklistSearchInput.m_94144_(blacklistSearchDraft);
        blacklistSearchInput.m_257771_(Component.m_237115_("punchy.config.blacklist.search"));
        // Each edit stores the text, returns the list to the top and refilters.
        blacklistSearchInput.m_94151_(value -> {
            blacklistSearchDraft = value == null ? "" : value;
            blacklistModalScrollOffset = 0;
            refreshBlacklistFilteredEntries();
        });
        m_142416_(blacklistSearchInput);
    }

    /**
     * Fills the catalog once per screen instance from the item registry, skipping the item
     * compared against Items.f_41852_, entries without an id and duplicate ids, then sorts by
     * display name and id and builds one namespace filter per namespace seen.
     */
    private void ensureBlacklistCatalog() {
        if (!blacklistCatalogEntries.isEmpty()) {
            return;
        }

        Set<String> namespaces = new LinkedHashSet<>();
        Set<String> seenIds = new HashSet<>();
        for (Item item : getBlacklistCatalogItems()) {
            try {
                if (item == Items.f_41852_) {
                    continue;
                }
                ResourceLocation id = resolveBlacklistCatalogId(item);
                if (id == null) {
                    continue;
                }
                String key = id.toString().toLowerCase(Locale.ROOT);
                // Ids are lowercased before the duplicate test, so two items whose ids differ only
                // in case produce one entry.
                if (!seenIds.add(key)) {
                    continue;
                }
                ItemStack stack = createBlacklistCatalogStack(item);
                String displayName = resolveBlacklistCatalogDisplayName(stack, item, id);
                String namespace = id.m_135827_().toLowerCase(Locale.ROOT);
                // The search text joins display name, id and namespace, so a query can match any
                // of the three.
                String searchName = (displayName + " " + key + " " + namespace)
                    .toLowerCase(Locale.ROOT);
                blacklistCatalogEntries.add(new BlacklistCatalogEntry(key, namespace, displayName, searchName, stack));
                namespaces.add(namespace);
            } catch (Throwable ignored) {
                // Entries that fail to resolve are skipped.
            }
        }

        // Name first, ignoring case, then id, so items with the same display name keep a stable
        // order.
        blacklistCatalogEntries.sort((left, right) -> {
            int byName = left.displayName.compareToIgnoreCase(right.displayName);
            if (byName != 0) {
                return byName;
            }
            return left.id.compareTo(right.id);
        });

        for (String namespace : namespaces) {
            blacklistModFilters.add(new BlacklistModFilter(namespace, resolveModDisplayName(namespace)));
        }

        // Entries from TaczBlacklistCompat are appended after the sort, and only for ids not
        // already in the catalog.
        appendTaczVirtualBlacklistEntries(namespaces);

        blacklistModFilters.sort((left, right) -> left.displayName.compareToIgnoreCase(right.displayName));
    }

    /**
     * Adds each entry returned by TaczBlacklistCompat.collectGunEntries whose id is new, and
     * records its namespace in the given set.
     */
    private void appendTaczVirtualBlacklistEntries(Set<String> namespaces) {
        Set<String> seenIds = new HashSet<>();
        for (BlacklistCatalogEntry entry : blacklistCatalogEntries) {
            seenIds.add(entry.id);
        }

        for (TaczBlacklistCompat.VirtualEntry virtual : TaczBlacklistCompat.collectGunEntries()) {
            if (!seenIds.add(virtual.id())) {
                continue;
            }
            blacklistCatalogEntries.add(new BlacklistCatalogEntry(
                virtual.id(),
                virtual.namespace(),
                virtual.displayName(),
                virtual.searchName(),
                virtual.icon()
            ));
            namespaces.add(virtual.namespace());
        }
    }

    /**
     * Uses the Forge registry when it returns a non-empty list; otherwise it copies every item
     * from BuiltInRegistries.f_257033_.
     */
    private static Collection<Item> getBlacklistCatalogItems() {
        Collection<Item> forgeItems = getForgeRegistryItems();
        if (forgeItems != null && !forgeItems.isEmpty()) {
            return forgeItems;
        }

        ArrayList<Item> builtinItems = new ArrayList<>();
        for (Item item : BuiltInRegistries.f_257033_) {
            builtinItems.add(item);
        }
        return builtinItems;
    }

    /**
     * Looks up ForgeRegistries.ITEMS by reflection so this class needs no compile-time Forge
     * dependency. Returns null off Forge or on any failure, and keeps only values that are Items.
     */
    private static Collection<Item> getForgeRegistryItems() {
        if (Services.PLATFORM == null || !"forge".equalsIgnoreCase(Services.PLATFORM.getPlatformName())) {
            return null;
        }
        try {
            Class<?> forgeRegistriesClass = Class.forName("net.minecraftforge.registries.ForgeRegistries");
            Object itemRegistry = forgeRegistriesClass.getField("ITEMS").get(null);
            Method getValuesMethod = itemRegistry.getClass().getMethod("getValues");
            Object values = getValuesMethod.invoke(itemRegistry);
            if (!(values instanceof Collection<?> rawValues)) {
                return null;
            }
            ArrayList<Item> items = new ArrayList<>(rawValues.size());
            for (Object value : rawValues) {
                if (value instanceof Item item) {
                    items.add(item);
                }
            }
            return items;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Asks the built-in registry first, then the Forge registry; null means neither produced an
     * id.
     */
    private static ResourceLocation resolveBlacklistCatalogId(Item item) {
        if (item == null) {
            return null;
        }
        try {
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
            if (id != null && item != Items.f_41852_) {
                return id;
            }
        } catch (Throwable ignored) {
            // Fall through to platform-specific registry resolution.
        }
        ResourceLocation forgeId = resolveForgeItemId(item);
        if (forgeId != null) {
            return forgeId;
        }
        return null;
    }

    private static ResourceLocation resolveForgeItemId(Item item) {
        if (item == null
            || Services.PLATFORM == null
            || !"forge".equalsIgnoreCase(Services.PLATFORM.getPlatformName())) {
            return null;
        }
        try {
            Class<?> forgeRegistriesClass = Class.forName("net.minecraftforge.registries.ForgeRegistries");
            Object itemRegistry = forgeRegistriesClass.getField("ITEMS").get(null);
            Method getKeyMethod = itemRegistry.getClass().getMethod("getKey", Object.class);
            Object result = getKeyMethod.invoke(itemRegistry, item);
            if (result instanceof ResourceLocation id) {
                return id;
            }
        } catch (Throwable ignored) {
            return null;
        }
        return null;
    }

    /**
     * Tries the item's m_7968_ stack, then a new ItemStack, and falls back to ItemStack.f_41583_
     * so each catalog entry has a non-null icon.
     */
    private static ItemStack createBlacklistCatalogStack(Item item) {
        if (item == null) {
            return ItemStack.f_41583_;
        }
        try {
            ItemStack stack = item.m_7968_();
            if (stack != null && !stack.m_41619_()) {
                return stack;
            }
        } catch (Throwable ignored) {
        }
        try {
            return new ItemStack(item);
        } catch (Throwable ignored) {
            return ItemStack.f_41583_;
        }
    }

    /**
     * Falls back from the stack's name to the translated m_5524_ key, then to the id text, and
     * finally to "unknown:item", skipping any result that is null, blank or threw.
     */
    private static String resolveBlacklistCatalogDisplayName(ItemStack stack, Item item, ResourceLocation id) {
        String displayName = null;
        if (stack != null && !stack.m_41619_()) {
            try {
                displayName = stack.m_41786_().getString();
            } catch (Throwable ignored) {
                displayName = null;
            }
        }
        if (displayName == null || displayName.isBlank()) {
            try {
                displayName = Component.m_237115_(item.m_5524_()).getString();
            } catch (Throwable ignored) {
                displayName = null;
            }
        }
        if (displayName == null || displayName.isBlank()) {
            displayName = id != null ? id.toString() : "unknown:item";
        }
        return displayName;
    }

    /**
     * Rebuilds the filtered list from the catalog using the selected namespace and the trimmed,
     * lowercased query, then sorts it.
     */
    private void refreshBlacklistFilteredEntries() {
        blacklistFilteredEntries.clear();
        String query = blacklistSearchDraft == null
            ? ""
            : blacklistSearchDraft.trim().toLowerCase(Locale.ROOT);

        for (BlacklistCatalogEntry entry : blacklistCatalogEntries) {
            // The namespace must match exactly; an empty selection lets every namespace through.
            if (!blacklistSelectedNamespace.isBlank() && !blacklistSelectedNamespace.equals(entry.namespace)) {
                continue;
            }
            // The query is a plain substring test, so "sword" matches "minecraft:iron_sword"
            // through the id.
            if (!query.isEmpty() && !entry.id.contains(query) && !entry.searchName.contains(query)) {
                continue;
            }
            blacklistFilteredEntries.add(entry);
        }

        // Enabled entries first, then by name and id.
        blacklistFilteredEntries.sort((left, right) -> {
            boolean leftEnabled = isBlacklistEnabled(left.id);
            boolean rightEnabled = isBlacklistEnabled(right.id);
            if (leftEnabled != rightEnabled) {
                return leftEnabled ? -1 : 1;
            }
            int byName = left.displayName.compareToIgnoreCase(right.displayName);
            if (byName != 0) {
                return byName;
            }
            return left.id.compareTo(right.id);
        });
        // Clamps against the limit from the last painted frame; the next paint recomputes the
        // limit and clamps again.
        blacklistModalScrollOffset = clamp(blacklistModalScrollOffset, 0, Math.max(0, blacklistModalMaxScroll));
    }

    /**
     * Example for a 600 by 400 screen: the modal is 540 by 302 at 30, 49; the close box spans 542
     * to 562; the two 98-pixel footer buttons with an 8-pixel gap start at 198 and sit at 325.
     */
    private void computeBlacklistModalLayout() {
        int modalWidth = Math.min(540, this.f_96543_ - 12);
        int modalHeight = Math.min(302, this.f_96544_ - 12);
        blacklistModalLeft = (this.f_96543_ - modalWidth) / 2;
        blacklistModalTop = (this.f_96544_ - modalHeight) / 2;
        blacklistModalRight = blacklistModalLeft + modalWidth;
        blacklistModalBottom = blacklistModalTop + modalHeight;
        blacklistListLeft = blacklistModalLeft + 14;
        blacklistListRight = blacklistModalRight - 14;

        blacklistCloseButtonLeft = blacklistModalRight - 28;
        blacklistCloseButtonTop = blacklistModalTop + 8;
        blacklistCloseButtonRight = blacklistCloseButtonLeft + 20;
        blacklistCloseButtonBottom = blacklistCloseButtonTop + 20;

        int footerButtonWidth = 98;
        int footerButtonHeight = 18;
        int footerGap = 8;
        int footerTotalWidth = (footerButtonWidth * 2) + footerGap;
        int footerStartX = blacklistModalLeft + ((modalWidth - footerTotalWidth) / 2);
        int footerY = blacklistModalBottom - 26;
        blacklistResetButtonLeft = footerStartX;
        blacklistResetButtonTop = footerY;
        blacklistResetButtonRight = footerStartX + footerButtonWidth;
        blacklistResetButtonBottom = footerY + footerButtonHeight;
        blacklistDoneButtonLeft = blacklistResetButtonRight + footerGap;
        blacklistDoneButtonTop = footerY;
        blacklistDoneButtonRight = blacklistDoneButtonLeft + footerButtonWidth;
        blacklistDoneButtonBottom = footerY + footerButtonHeight;
    }

    /**
     * Replaces null blacklist collections with empty ones so the editing helpers can modify them
     * directly.
     */
    private void ensureBlacklistDataStructures() {
        if (data.itemBlacklist == null) {
            data.itemBlacklist = new ArrayList<>();
        }
        if (data.blacklistApplyDualHanded == null) {
            data.blacklistApplyDualHanded = new LinkedHashMap<>();
        }
    }

    private boolean isBlacklistEnabled(String entry) {
        if (entry == null || entry.isBlank() || data.itemBlacklist == null) {
            return false;
        }
        return data.itemBlacklist.contains(entry);
    }

    /**
     * Removes every copy of the entry and inserts it at index 0, so the list has no duplicates and
     * the latest entry comes first.
     */
    private void moveBlacklistEntryToTop(String entry) {
        ensureBlacklistDataStructures();
        data.itemBlacklist.removeIf(existing -> entry.equals(existing));
        data.itemBlacklist.add(0, entry);
    }

    /**
     * Disabling drops the dual-handed flag as well; enabling adds the entry at the top with
     * dual-handed false unless a flag already exists, and scrolls the list to the top.
     */
    private void toggleBlacklistEnabled(String entry) {
        if (entry == null || entry.isBlank()) {
            return;
        }
        ensureBlacklistDataStructures();
        if (isBlacklistEnabled(entry)) {
            data.itemBlacklist.removeIf(existing -> entry.equals(existing));
            data.blacklistApplyDualHanded.remove(entry);
        } else {
            moveBlacklistEntryToTop(entry);
            data.blacklistApplyDualHanded.putIfAbsent(entry, false);
            blacklistModalScrollOffset = 0;
        }
        refreshBlacklistFilteredEntries();
    }

    /**
     * On an entry that is not yet listed, the dual button enables it with dual-handed true in one
     * click; on a listed entry it flips the flag, treating a missing flag as false.
     */
    private void toggleBlacklistDual(String entry) {
        if (entry == null || entry.isBlank()) {
            return;
        }
        ensureBlacklistDataStructures();
        if (!isBlacklistEnabled(entry)) {
            moveBlacklistEntryToTop(entry);
            data.blacklistApplyDualHanded.put(entry, true);
            blacklistModalScrollOffset = 0;
            refreshBlacklistFilteredEntries();
            return;
        }
        // Only enabling refilters, because the sort order depends on enabled state and not on the
        // dual-handed flag.
        boolean nextValue = !Boolean.TRUE.equals(data.blacklistApplyDualHanded.get(entry));
        data.blacklistApplyDualHanded.put(entry, nextValue);
    }

    /**
     * Clicking the selected chip clears the filter; clicking another chip selects it. Invalid
     * namespaces are ignored.
     */
    private void toggleBlacklistNamespace(String namespace) {
        if (!isValidNamespace(namespace)) {
            return;
        }
        blacklistSelectedNamespace = namespace.equals(blacklistSelectedNamespace) ? "" : namespace;
        blacklistModalScrollOffset = 0;
        refreshBlacklistFilteredEntries();
    }

    /**
     * "minecraft" is named directly. Other namespaces use the platform's mod name unless that is
     * blank or equal to the namespace, in which case humanizeNamespace is used.
     */
    private String resolveModDisplayName(String namespace) {
        if (namespace == null || namespace.isBlank()) {
            return "";
        }
        if ("minecraft".equals(namespace)) {
            return "Minecraft";
        }
        String resolved = Services.PLATFORM.getModDisplayName(namespace);
        if (resolved == null
            || resolved.isBlank()
            || resolved.equalsIgnoreCase(namespace)) {
            return humanizeNamespace(namespace);
        }
        return resolved;
    }

    /**
     * "my_cool-mod" becomes "My Cool Mod": separators turn into spaces and each word's first
     * letter is capitalized. A namespace made only of separators is returned unchanged.
     */
    private static String humanizeNamespace(String namespace) {
        String normalized = namespace.replace('_', ' ').replace('-', ' ').trim();
        if (normalized.isBlank()) {
            return namespace;
        }

        StringBuilder out = new StringBuilder(normalized.length());
        boolean capitalize = true;
        for (int i = 0; i < normalized.length(); i++) {
            char c = normalized.charAt(i);
            if (c == ' ') {
                out.append(c);
                capitalize = true;
                continue;
            }
            if (capitalize) {
                out.append(Character.toUpperCase(c));
                capitalize = false;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * False on an empty filtered list, so the bulk button shows Off when nothing matches.
     */
    private boolean allFilteredEnabled() {
        if (blacklistFilteredEntries.isEmpty()) {
            return false;
        }
        for (BlacklistCatalogEntry entry : blacklistFilteredEntries) {
            if (!isBlacklistEnabled(entry.id)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when every filtered entry is both listed and dual-handed, and false on an empty
     * list.
     */
    private boolean allFilteredDual() {
        if (blacklistFilteredEntries.isEmpty()) {
            return false;
        }
        for (BlacklistCatalogEntry entry : blacklistFilteredEntries) {
            if (!isBlacklistEnabled(entry.id) || !isBlacklistDualHanded(entry.id)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Enabling walks the filtered list backwards; with [A, B, C] it moves C, then B, then A to the
     * top, leaving A, B, C first in the blacklist.
     */
    private void setFilteredEnableAll(boolean enable) {
        if (blacklistFilteredEntries.isEmpty()) {
            return;
        }
        ensureBlacklistDataStructures();
        if (enable) {
            // Walk backwards so the filtered order is preserved at the top of the list.
            for (int i = blacklistFilteredEntries.size() - 1; i >= 0; i--) {
                BlacklistCatalogEntry entry = blacklistFilteredEntries.get(i);
                moveBlacklistEntryToTop(entry.id);
                data.blacklistApplyDualHanded.putIfAbsent(entry.id, false);
            }
        } else {
            for (BlacklistCatalogEntry entry : blacklistFilteredEntries) {
                data.itemBlacklist.removeIf(existing -> entry.id.equals(existing));
                data.blacklistApplyDualHanded.remove(entry.id);
            }
        }
        blacklistModalScrollOffset = 0;
        refreshBlacklistFilteredEntries();
    }

    /**
     * Writes the dual-handed flag for every filtered entry, first adding the unlisted ones at the
     * top in filtered order. Setting false still lists unlisted entries, with dual-handed off.
     */
    private void setFilteredDualAll(boolean dual) {
        if (blacklistFilteredEntries.isEmpty()) {
            return;
        }
        ensureBlacklistDataStructures();
        for (int i = blacklistFilteredEntries.size() - 1; i >= 0; i--) {
            BlacklistCatalogEntry entry = blacklistFilteredEntries.get(i);
            if (!isBlacklistEnabled(entry.id)) {
                moveBlacklistEntryToTop(entry.id);
            }
            data.blacklistApplyDualHanded.put(entry.id, dual);
        }
        blacklistModalScrollOffset = 0;
        refreshBlacklistFilteredEntries();
    }

    /**
     * Restores only the blacklist and its dual-handed map from a new Data; copies are taken so
     * later edits do not touch the defaults object.
     */
    private void resetBlacklistOnly() {
        PunchyConfig.Data defaults = new PunchyConfig.Data();
        data.itemBlacklist = new ArrayList<>(defaults.itemBlacklist);
        data.blacklistApplyDualHanded = new LinkedHashMap<>(defaults.blacklistApplyDualHanded);
        blacklistModalScrollOffset = 0;
        refreshBlacklistFilteredEntries();
    }

    /**
     * All four edges count as inside, so a point on the right or bottom border still hits.
     */
    private boolean isMouseInside(double mouseX, double mouseY, int left, int top, int right, int bottom) {
        return mouseX >= left && mouseX <= right && mouseY >= top && mouseY <= bottom;
    }

    /**
     * Adds one full-width link button on the 26-pixel row pitch and returns the next row.
     */
    private int addLinkButton(int row, int startX, int startY, int width, String labelKey, String url) {
        int y = startY + rowOffset(row);
        Button linkButton = m_142416_(Button.m_253074_(Component.m_237115_(labelKey), button -> openLink(url))
            .m_252794_(startX, y).m_253046_(width, ROW_HEIGHT)
            .m_253136_());
        // The donate button is kept so renderStyledButtons can draw it with the positive style.
        if ("punchy.config.support.donate".equals(labelKey)) {
            supportDonateButton = linkButton;
        }
        return row + 1;
    }

    /**
     * Shows the link in a confirmation screen first; the URL is opened only on confirm, and this
     * screen comes back either way.
     */
    private void openLink(String url) {
        if (url == null || url.isBlank() || f_96541_ == null) {
            return;
        }
        Minecraft client = f_96541_;
        client.m_91152_(new ConfirmLinkScreen(confirmed -> {
            if (confirmed) {
                openUri(url);
            }
            client.m_91152_(this);
        }, url, true));
    }

    /**
     * Opens the URL only where desktop browsing is supported; a malformed URL or a failing browser
     * call is ignored.
     */
    private static void openUri(String url) {
        if (url == null || url.isBlank()) {
            return;
        }
        try {
            if (!Desktop.isDesktopSupported()) {
                return;
            }
            Desktop desktop = Desktop.getDesktop();
            if (!desktop.isSupported(Desktop.Action.BROWSE)) {
                return;
            }
            desktop.browse(new URI(url));
        } catch (Exception ignored) {
        }
    }

    /**
     * Adds a toggle row and its reset button, both registered for center scrolling, and returns
     * the next row index.
     */
    private int addToggleWithReset(int row, int startX, int startY, int optionWidth,
                                    String labelKey, BooleanSupplier getter, Consumer<Boolean> setter,
                                    boolean resetValue) {
        int y = startY + optionRowOffset(row);
        Button toggle = createToggleButton(startX, y, optionWidth, labelKey, getter, setter);
        registerAnimationWidget(toggle, y);
        Button reset = Button.m_253074_(Component.m_237115_("punchy.config.reset.option"), button -> {
                setter.accept(resetValue);
                toggle.m_93666_(toggleLabel(labelKey, resetValue));
            }).m_252794_(startX + optionWidth + OPTION_RESET_GAP, y + 8).m_253046_(RESET_WIDTH, 26).m_253136_();
        registerAnimationWidget(reset, y + 8);
        toggleResetButtons.put(toggle, reset);
        return row + 1;
    }

    /**
     * Built by hand, so this button gets no Tooltip from createToggleButton; registering it in
     * toggleLabelKeys and toggleStates still makes it draw as a toggle row and show the hover help
     * in the render method.
     */
    private int addInteractiveStuffCompatToggle(int row, int startX, int startY, int optionWidth) {
        int y = startY + optionRowOffset(row);
        Button toggle = Button.m_253074_(interactiveStuffCompatLabel(data.interactiveStuffCompat), btn -> {
            data.interactiveStuffCompat = !data.interactiveStuffCompat;
            btn.m_93666_(interactiveStuffCompatLabel(data.interactiveStuffCompat));
        }).m_252794_(startX, y).m_253046_(optionWidth, FEATURE_HEIGHT).m_253136_();
        toggleLabelKeys.put(toggle, "punchy.config.option.interactive_stuff_compat");
        toggleStates.put(toggle, () -> data.interactiveStuffCompat);
        registerAnimationWidget(toggle, y);
        Button reset = Button.m_253074_(Component.m_237115_("punchy.config.reset.option"), button -> {
            data.interactiveStuffCompat = false;
            toggle.m_93666_(interactiveStuffCompatLabel(false));
        }).m_252794_(startX + optionWidth + OPTION_RESET_GAP, y + 8).m_253046_(RESET_WIDTH, 26).m_253136_();
        registerAnimationWidget(reset, y + 8);
        toggleResetButtons.put(toggle, reset);
        return row + 1;
    }

    /**
     * The click reads the getter each time instead of caching the state, so a change made by the
     * reset button or a profile load is picked up before flipping.
     */
    private Button createToggleButton(int x, int y, int width, String labelKey, BooleanSupplier getter,
                                      Consumer<Boolean> setter) {
        Button button = Button.m_253074_(toggleLabel(labelKey, getter.getAsBoolean()), btn -> {
                    boolean next = !getter.getAsBoolean();
                    setter.accept(next);
                    btn.m_93666_(toggleLabel(labelKey, next));
                })
                .m_252794_(x, y).m_253046_(width, FEATURE_HEIGHT)
                .m_253136_();
        // The tooltip is the option label, followed on a new line by the ".tooltip" text when
        // I18n.m_118936_ reports that key.
        String tooltipKey = labelKey + ".tooltip";
        MutableComponent tooltip = Component.m_237115_(labelKey);
        if (I18n.m_118936_(tooltipKey)) {
            tooltip = tooltip.m_6881_().m_130946_("\n").m_7220_(Component.m_237115_(tooltipKey));
        }
        button.m_257544_(Tooltip.m_257550_(tooltip));
        toggleLabelKeys.put(button, labelKey);
        toggleStates.put(button, getter);
        return button;
    }

    /**
     * Gives "label: on" or "label: off" using the translated label and toggle keys.
     */
    private Component toggleLabel(String labelKey, boolean value) {
        return Component.m_237115_(labelKey)
            .m_7220_(Component.m_237113_(": "))
            .m_7220_(Component.m_237115_(value ? "punchy.toggle.on" : "punchy.toggle.off"));
    }

    private Component interactiveStuffCompatLabel(boolean value) {
        return Component.m_237115_("punchy.config.option.interactive_stuff_compat")
            .m_7220_(Component.m_237113_(": "))
            .m_7220_(Component.m_237115_(value ? "punchy.toggle.on" : "punchy.toggle.off"));
    }

    /**
     * Applies the enableMod rule, merges the pack selections from the live config, saves through
     * PunchyConfig, updates debug positioning and animation speed, and then shows the parent
     * screen.
     */
    private void saveAndClose() {
        // Tuning requires the mod, so enableTuning with enableMod off saves with enableMod turned
        // on.
        if (data.enableTuning && !data.enableMod) {
            data.enableMod = true;
        }
        // Pack selections are edited on other screens; keep the live values.
        PunchyConfig.Data live = PunchyConfig.snapshot();
        // A fresh snapshot is taken, so choices saved by the Hand Editor or Mix Packs screens
        // after this screen's own snapshot are not overwritten with older values.
        data.animationPackSelections = live.animationPackSelections == null
            ? new LinkedHashMap<>()
            : new LinkedHashMap<>(live.animationPackSelections);
        data.animationPackTypeSelections = live.animationPackTypeSelections == null
            ? new LinkedHashMap<>()
            : new LinkedHashMap<>(live.animationPackTypeSelections);
        data.mixSpecificForceOverride = live.mixSpecificForceOverride == null
            ? new LinkedHashMap<>()
            : new LinkedHashMap<>(live.mixSpecificForceOverride);
        PunchyConfig.applyAndSave(data);
        // Debug positioning is switched on only when both tuning and the mod are enabled in the
        // saved data.
        PunchyDebug.setDebugPositionEnabled(data.enableTuning && data.enableMod);
        // The speed is read back from PunchyConfig after the save rather than taken from data.
        PunchyAnimationManager.setAnimationSpeed(PunchyConfig.getAnimationSpeed());
        if (f_96541_ != null) {
            f_96541_.m_91152_(parent);
        }
    }

    /**
     * Resets each setting listed here to a new Data's value, leaving the pack-selection fields
     * alone; the caller rebuilds afterward so the widgets show the defaults.
     */
    private void resetAll() {
        PunchyConfig.Data defaults = new PunchyConfig.Data();
        data.renderArmorArmsFP = defaults.renderArmorArmsFP;
        data.interactiveStuffCompat = defaults.interactiveStuffCompat;
        data.bettercombatCompat = defaults.bettercombatCompat;
        data.swordBlockingCompat = defaults.swordBlockingCompat;
        data.animationSpeed = defaults.animationSpeed;
        data.enableMod = defaults.enableMod;
        data.enableTuning = defaults.enableTuning;
        data.disableResourcePackModelParts = defaults.disableResourcePackModelParts;
        data.disableArmPhysics = defaults.disableArmPhysics;
        data.disableNativeItemPhysics = defaults.disableNativeItemPhysics;
        data.disableBoatMinecartRaftModels = defaults.disableBoatMinecartRaftModels;
        data.disablePistonModels = defaults.disablePistonModels;
        data.disableChestModels = defaults.disableChestModels;
        data.disableEnchantingTableModels = defaults.disableEnchantingTableModels;
        data.disableBoatFirstPersonAnimations = defaults.disableBoatFirstPersonAnimations;
        data.disableEnhancedFireArmEffects = defaults.disableEnhancedFireArmEffects;
        data.enableBlurGlowAtDark = defaults.enableBlurGlowAtDark;
        data.enableCrawlAnimation = defaults.enableCrawlAnimation;
        data.enableClimbAnimation = defaults.enableClimbAnimation;
        data.enableSwimAnimation = defaults.enableSwimAnimation;
        data.enableElytraFlightAnimation = defaults.enableElytraFlightAnimation;
        data.disableNewKeyframeMoves = defaults.disableNewKeyframeMoves;
        data.enableCustomWalk = defaults.enableCustomWalk;
        data.enableSprintArmSwing = defaults.enableSprintArmSwing;
        data.enableFallArmAnimation = defaults.enableFallArmAnimation;
        data.sprintArmSwingIntensity = defaults.sprintArmSwingIntensity;
        data.sprintArmSwingSpeed = defaults.sprintArmSwingSpeed;
        data.enableFreezeShake = defaults.enableFreezeShake;
        data.enableFreezeArmOverlay = defaults.enableFreezeArmOverlay;
        data.enableMud = defaults.enableMud;
        data.enableSweat = defaults.enableSweat;
        data.enableBurn = defaults.enableBurn;
        data.enableParticles = defaults.enableParticles;
        data.enableModelPartsGlow = defaults.enableModelPartsGlow;
        data.firstPersonModelHideEnabled = defaults.firstPersonModelHideEnabled;
        data.firstPersonModelHidePitch = defaults.firstPersonModelHidePitch;
        data.itemBlacklist = new ArrayList<>(defaults.itemBlacklist);
        data.blacklistApplyDualHanded = new LinkedHashMap<>(defaults.blacklistApplyDualHanded);
        PunchyAnimationManager.setAnimationSpeed(data.animationSpeed);
    }

    @Override
    public void m_7379_() {
        // m_7379_ goes through saveAndClose, so the same enableMod rule, merge and save run as
        // with the Done button.
        saveAndClose();
    }

    /**
     * Draws the backdrop, then either the modal path or the normal path: panels and profile list
     * backdrop, the super pass without buttons and sliders, the styled sliders and buttons, the
     * help text, the two scrollbars and the tooltips.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        BedrockUiStyle.drawBackdrop(graphics, this.f_96543_, this.f_96544_);

        // In the modal path only the search box is still displayed by the super pass; the overlay
        // is then painted on top.
        if (blacklistModalOpen) {
            super.m_88315_(graphics, mouseX, mouseY, delta);
            drawBlacklistModalOverlay(graphics, mouseX, mouseY);
            // The search box is drawn again after the overlay, which would otherwise paint over
            // it.
            if (blacklistSearchInput != null && blacklistSearchInput.f_93624_) {
                blacklistSearchInput.m_88315_(graphics, mouseX, mouseY, delta);
            }
            return;
        }

        // The panels go down before any widget so every widget is drawn on top of them.
        drawConfigPanels(graphics);
        drawProfileListPanel(graphics);
        // Hide buttons and sliders from the vanilla pass so they can be drawn with the custom style.
        List<Button> styledButtons = new ArrayList<>();
        List<StyledConfigSlider> styledSliders = new ArrayList<>();
        for (GuiEventListener child : m_6702_()) {
            if (child instanceof Button button && button.f_93624_) {
                styledButtons.add(button);
                button.f_93624_ = false;
            } else if (child instanceof StyledConfigSlider slider && slider.f_93624_) {
                styledSliders.add(slider);
                slider.f_93624_ = false;
            }
        }
        // The flags are restored before the styled pass because renderStyledSliders and
        // renderStyledButtons skip widgets whose f_93624_ is false.
        super.m_88315_(graphics, mouseX, mouseY, delta);
        for (Button button : styledButtons) {
            button.f_93624_ = true;
        }
        for (StyledConfigSlider slider : styledSliders) {
            slider.f_93624_ = true;
        }
        // Sliders are drawn before buttons so each reset button appears over the slider backing
        // rectangle.
        renderStyledSliders(graphics, mouseX, mouseY);
        renderStyledButtons(graphics, mouseX, mouseY);

        // The help lines are plain text drawn after the widgets, 9 pixels apart from
        // blacklistHelpY.
        if (blacklistHelpLines != null && !blacklistHelpLines.isEmpty()) {
            int lineHeight = (int) Math.ceil(9.0);
            for (int i = 0; i < blacklistHelpLines.size(); i++) {
                FormattedCharSequence line = blacklistHelpLines.get(i);
                int textX = blacklistHelpX;
                int textY = blacklistHelpY + (i * lineHeight);
                graphics.m_280649_(this.f_96547_, line, textX, textY, 0xFFFFFFFF, false);
            }
        }

        // Drawn only when the inline list overflows its viewport.
        if (tab == Tab.BLACKLIST && blacklistViewportHeight > 0 && !blacklistEntryButtons.isEmpty()) {
            int totalHeight = (blacklistEntryButtons.size() * blacklistEntryHeight) - 6;
            int maxScroll = Math.max(0, totalHeight - blacklistViewportHeight);
            if (maxScroll > 0) {
                int barWidth = 8;
                int barX = blacklistHelpX + blacklistHelpWidth - barWidth;
                int barTop = blacklistListStartY;
                int barBottom = blacklistListStartY + blacklistViewportHeight;
                int trackHeight = Math.max(1, barBottom - barTop);
                // The thumb keeps the viewport-to-content ratio with a minimum of 8. For 10
                // entries the content is 254 pixels against a 98-pixel track, so the thumb is 38;
                // at offset 78 of 156 it sits 30 pixels down.
                int thumbHeight = Math.max(8, Math.round(trackHeight * (blacklistViewportHeight / (float) totalHeight)));
                int thumbMax = trackHeight - thumbHeight;
                int thumbOffset = maxScroll == 0 ? 0 : Math.round(thumbMax * (blacklistScrollOffset / (float) maxScroll));
                int thumbTop = barTop + thumbOffset;
                int thumbBottom = Math.min(barBottom, thumbTop + thumbHeight);
                BedrockUiStyle.drawScrollbar(graphics, barX, barTop, barBottom, barWidth, thumbTop, thumbBottom, draggingBlacklistScrollbar);
            }
        }

        // For the 18 ANIMATION rows the content is 824 pixels against a 226-pixel track: the thumb
        // is round(226 * 226 / 824) = 62, and at the maximum offset 598 it sits 164 pixels down.
        if (animationViewportHeight > 0 && animationRowCount > 0) {
            int totalHeight = (animationRowCount * animationEntryHeight) - FEATURE_SPACING;
            int maxScroll = Math.max(0, totalHeight - animationViewportHeight);
            if (maxScroll > 0) {
                int barWidth = 8;
                // The bar sits 3 pixels inside the center panel's right edge, 563 in the example,
                // but never left of the panel's left edge plus 2.
                int barX = Math.max(centerPanelLeft + 2, centerPanelRight - barWidth - 3);
                int barTop = animationListStartY;
                int barBottom = animationListStartY + animationViewportHeight;
                int trackHeight = Math.max(1, barBottom - barTop);
                int thumbHeight = Math.max(8, Math.round(trackHeight * (animationViewportHeight / (float) totalHeight)));
                int thumbMax = trackHeight - thumbHeight;
                int thumbOffset = maxScroll == 0 ? 0 : Math.round(thumbMax * (animationScrollOffset / (float) maxScroll));
                int thumbTop = barTop + thumbOffset;
                int thumbBottom = Math.min(barBottom, thumbTop + thumbHeight);
                BedrockUiStyle.drawScrollbar(graphics, barX, barTop, barBottom, barWidth, thumbTop, thumbBottom, draggingAnimationScrollbar);
            }
        }

        // BedrockUiStyle.drawTooltips receives every child; the loop after it adds the help
        // tooltip for a hovered toggle row.
        BedrockUiStyle.drawTooltips(graphics, this.f_96547_, m_6702_(), mouseX, mouseY);
        // The first hovered, displayed toggle shows its label plus its ".tooltip" text when that
        // key exists, and the loop stops there.
        for (Map.Entry<Button, String> entry : toggleLabelKeys.entrySet()) {
            if (!entry.getKey().f_93624_ || !entry.getKey().m_5953_(mouseX, mouseY)) {
                continue;
            }
            String key = entry.getValue();
            MutableComponent help = Component.m_237115_(key);
            if (I18n.m_118936_(key + ".tooltip")) {
                help = help.m_6881_().m_130946_("\n").m_7220_(Component.m_237115_(key + ".tooltip"));
            }
            BedrockUiStyle.drawTooltip(graphics, this.f_96547_, help, mouseX, mouseY);
            break;
        }
    }

    /**
     * Draws each displayed slider through its drawStyled method, first painting a backing
     * rectangle from 3 pixels left of the slider to 3 pixels past its reset button.
     */
    private void renderStyledSliders(GuiGraphics graphics, int mouseX, int mouseY) {
        for (GuiEventListener child : m_6702_()) {
            if (!(child instanceof StyledConfigSlider slider) || !slider.f_93624_) {
                continue;
            }
            Button reset = sliderResetButtons.get(slider);
            if (reset != null && reset.f_93624_) {
                graphics.m_280509_(slider.m_252754_() - 3, slider.m_252907_() - 3, reset.m_252754_() + reset.m_5711_() + 3, slider.m_252907_() + slider.m_93694_() + 1, 0xFF313233);
            }
            slider.drawStyled(graphics, mouseX, mouseY);
        }
    }

    private void drawConfigPanels(GuiGraphics graphics) {
        // The window top is drawn 34 pixels above the panel top for the title bar, but no higher
        // than 2.
        BedrockUiStyle.drawWindow(graphics, this.f_96547_, this.f_96539_.getString(), mainPanelLeft, Math.max(2, mainPanelTop - 34), mainPanelRight, mainPanelBottom);
        BedrockUiStyle.drawSection(graphics, leftPanelLeft, leftPanelTop, leftPanelRight, leftPanelBottom, true);
        BedrockUiStyle.drawSection(graphics, centerPanelLeft, centerPanelTop, centerPanelRight, centerPanelBottom, false);
        BedrockUiStyle.drawSection(graphics, rightPanelLeft, rightPanelTop, rightPanelRight, rightPanelBottom, false);
    }

    private void drawSectionPanel(GuiGraphics graphics, int left, int top, int right, int bottom, int fill, int border) {
        graphics.m_280509_(left, top, right, bottom, fill);
        graphics.m_280509_(left, top, right, top + 1, border);
        graphics.m_280509_(left, bottom - 1, right, bottom, border);
        graphics.m_280509_(left, top, left + 1, bottom, border);
        graphics.m_280509_(right - 1, top, right, bottom, border);
    }

    /**
     * Only drawn while the profile list has a size, which happens on the PROFILES tab.
     */
    private void drawProfileListPanel(GuiGraphics graphics) {
        if (profileListW <= 0 || profileListH <= 0) {
            return;
        }
        int x0 = profileListX;
        int y0 = profileListY;
        int x1 = profileListX + profileListW;
        int y1 = profileListY + profileListH;
        BedrockUiStyle.drawListWell(graphics, x0, y0, x1, y1);
    }

    /**
     * Delete uses the destructive style and donate the positive style; every other displayed
     * button goes through the same styled drawing.
     */
    private void renderStyledButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        for (GuiEventListener child : m_6702_()) {
            if (!(child instanceof Button button) || !button.f_93624_) {
                continue;
            }
            boolean destructive = button == profileDeleteButton;
            boolean positive = button == supportDonateButton;
            drawStyledButton(graphics, button, mouseX, mouseY, destructive, positive);
        }
    }

    /**
     * Buttons registered as toggles are drawn as full rows with label, description and on/off
     * state; the rest are drawn as plain buttons with selected, positive and destructive styles.
     */
    private void drawStyledButton(GuiGraphics graphics, Button button, int mouseX, int mouseY, boolean destructive, boolean positive) {
        String buttonLabel = button.m_6035_() == null ? "" : button.m_6035_().getString();
        String toggleKey = toggleLabelKeys.get(button);
        BooleanSupplier toggleState = toggleStates.get(button);
        if (toggleKey != null && toggleState != null) {
            boolean toggleOn = toggleState.getAsBoolean();
            String optionLabel = Component.m_237115_(toggleKey).getString();
            String tooltipKey = toggleKey + ".tooltip";
            String description = Component.m_237115_(tooltipKey).getString();
            // An untranslated key comes back unchanged; fall back to the generic description.
            if (description.equals(tooltipKey)) {
                description = Component.m_237115_("punchy.config.option.toggle_description").getString();
            }
            String stateLabel = Component.m_237115_(toggleOn ? "punchy.toggle.on" : "punchy.toggle.off").getString();
            boolean highlighted = button.m_5953_(mouseX, mouseY) || button.m_93696_();
            Button reset = toggleResetButtons.get(button);
            // The row is drawn wide enough to include its reset button, and reservedRight (reset
            // width plus 6, so 50) keeps the row's text clear of it.
            int visualRight = reset == null
                ? button.m_252754_() + button.m_5711_()
                : reset.m_252754_() + reset.m_5711_();
            int reservedRight = reset == null ? 0 : (reset.m_5711_() + 6);
            BedrockUiStyle.drawToggleRow(
                graphics,
                this.f_96547_,
                optionLabel,
                description,
                stateLabel,
                button.m_252754_(),
                button.m_252907_(),
                visualRight,
                button.m_252907_() + button.m_93694_(),
                reservedRight,
                toggleOn,
                highlighted
            );
            return;
        }

        // A button counts as selected when its text equals the current tab's translated label, so
        // the active tab button is highlighted.
        boolean selected = false;
        for (Tab candidate : Tab.values()) {
            if (candidate == tab && button.m_6035_().getString().equals(Component.m_237115_(candidate.labelKey).getString())) {
                selected = true;
                break;
            }
        }
        // Any button whose text equals the translated "gui.done" gets the positive style, as the
        // donate button does.
        boolean done = button.m_6035_().getString().equals(Component.m_237115_("gui.done").getString());
        BedrockUiStyle.drawButton(graphics, this.f_96547_, button, mouseX, mouseY, selected, positive || done, destructive, false);
    }

    /**
     * Returns the label unchanged when it fits. When it does not fit and is not hovered, it is cut
     * to fit and ends with "..." if there is room for that. When hovered it scrolls the text past
     * the width.
     */
    private String resolveScrollableButtonLabel(String label, int maxTextWidth, boolean hovered) {
        if (label == null || label.isEmpty()) {
            return "";
        }
        if (this.f_96547_.m_92895_(label) <= maxTextWidth) {
            return label;
        }
        if (!hovered) {
            if (maxTextWidth > this.f_96547_.m_92895_("...")) {
                return this.f_96547_.m_92834_(label, maxTextWidth - this.f_96547_.m_92895_("...")) + "...";
            }
            return this.f_96547_.m_92834_(label, maxTextWidth);
        }

        // Marquee: rotate the label over time while hovered.
        String cycle = label + "   ";
        int cycleLength = cycle.length();
        if (cycleLength <= 1) {
            return this.f_96547_.m_92834_(label, maxTextWidth);
        }

        // Shifts one character every 150 ms around the label plus three spaces. "Sword" gives the
        // 8-character cycle "Sword   ", and at tick 10 the offset is 2, showing "ord   Sw".
        long tick = (System.currentTimeMillis() / 150L);
        int offset = (int) (tick % cycleLength);
        String shifted = cycle.substring(offset) + cycle.substring(0, offset);
        String visible = this.f_96547_.m_92834_(shifted, maxTextWidth);
        if (visible.isBlank()) {
            visible = this.f_96547_.m_92834_(label, maxTextWidth);
        }
        return visible;
    }

    /**
     * Without the modal, a left press on either scrollbar starts a drag and jumps the list there
     * before widgets get the click. With the modal open, only left presses are acted on and they
     * are tested in a fixed order.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!blacklistModalOpen) {
            if (button == 0) {
                if (isMouseOverBlacklistScrollbar(mouseX, mouseY)) {
                    draggingBlacklistScrollbar = true;
                    updateBlacklistScrollFromMouse(mouseY);
                    return true;
                }
                if (isMouseOverAnimationScrollbar(mouseX, mouseY)) {
                    draggingAnimationScrollbar = true;
                    updateAnimationScrollFromMouse(mouseY);
                    return true;
                }
            }
            return super.m_6375_(mouseX, mouseY, button);
        }

        // Other mouse buttons are swallowed while the modal is open, so they cannot reach the
        // suppressed base widgets.
        if (button != 0) {
            return true;
        }

        // The list scrollbar is tested before the widgets, so it takes the press even where
        // another widget overlaps it.
        if (isMouseOverBlacklistModalScrollbar(mouseX, mouseY)) {
            draggingBlacklistModalScrollbar = true;
            updateBlacklistModalScrollFromMouse(mouseY);
            return true;
        }

        // The search box, the only live widget, gets the press before the modal's painted
        // controls.
        if (super.m_6375_(mouseX, mouseY, button)) {
            return true;
        }

        if (isMouseOverBlacklistNamespaceScrollbar(mouseX, mouseY)) {
            draggingBlacklistNamespaceScrollbar = true;
            updateBlacklistNamespaceScrollFromMouse(mouseY);
            return true;
        }

        // The footer buttons are painted, not widgets, so their rectangles from
        // computeBlacklistModalLayout are tested by hand.
        if (isMouseInside(mouseX, mouseY, blacklistResetButtonLeft, blacklistResetButtonTop, blacklistResetButtonRight, blacklistResetButtonBottom)) {
            resetBlacklistOnly();
            return true;
        }
        if (isMouseInside(mouseX, mouseY, blacklistDoneButtonLeft, blacklistDoneButtonTop, blacklistDoneButtonRight, blacklistDoneButtonBottom)) {
            closeBlacklistModal();
            return true;
        }

        // Hitboxes come from the last painted frame; the first hit wins and consumes the click.
        for (BlacklistHitbox hitbox : blacklistNamespaceHitboxes) {
            if (!isMouseInside(mouseX, mouseY, hitbox.left, hitbox.top, hitbox.right, hitbox.bottom)) {
                continue;
            }
            toggleBlacklistNamespace(hitbox.key);
            return true;
        }

        for (BlacklistHitbox hitbox : blacklistEnableHitboxes) {
            if (!isMouseInside(mouseX, mouseY, hitbox.left, hitbox.top, hitbox.right, hitbox.bottom)) {
                continue;
            }
            if (BLACKLIST_BULK_ENABLE_KEY.equals(hitbox.key)) {
                setFilteredEnableAll(!allFilteredEnabled());
            } else {
                toggleBlacklistEnabled(hitbox.key);
            }
            return true;
        }

        for (BlacklistHitbox hitbox : blacklistDualHitboxes) {
            if (!isMouseInside(mouseX, mouseY, hitbox.left, hitbox.top, hitbox.right, hitbox.bottom)) {
                continue;
            }
            if (BLACKLIST_BULK_DUAL_KEY.equals(hitbox.key)) {
                setFilteredDualAll(!allFilteredDual());
            } else {
                toggleBlacklistDual(hitbox.key);
            }
            return true;
        }

        // Swallow clicks inside the modal so they don't reach the screen behind it.
        if (isMouseInside(mouseX, mouseY, blacklistModalLeft, blacklistModalTop, blacklistModalRight, blacklistModalBottom)) {
            return true;
        }

        // Presses outside the modal go to the base handler, where the suppressed widgets are
        // inert.
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * A drag keeps updating whichever scrollbar took the press; the modal ones come first, and the
     * inline and center ones only act while the modal is closed.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0) {
            if (draggingBlacklistModalScrollbar) {
                updateBlacklistModalScrollFromMouse(mouseY);
                return true;
            }
            if (draggingBlacklistNamespaceScrollbar) {
                updateBlacklistNamespaceScrollFromMouse(mouseY);
                return true;
            }
            if (!blacklistModalOpen && draggingBlacklistScrollbar) {
                updateBlacklistScrollFromMouse(mouseY);
                return true;
            }
            if (!blacklistModalOpen && draggingAnimationScrollbar) {
                updateAnimationScrollFromMouse(mouseY);
                return true;
            }
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Releasing button 0 ends every scrollbar drag at once, wherever the pointer is.
        if (button == 0) {
            draggingBlacklistModalScrollbar = false;
            draggingBlacklistNamespaceScrollbar = false;
            draggingBlacklistScrollbar = false;
            draggingAnimationScrollbar = false;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * The wheel goes to the first area under the pointer in this order: the profile list (modal
     * closed), the namespace chips, the modal list, the inline blacklist, then the center list.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollDeltaY) {
        if (!blacklistModalOpen && isMouseOverProfileList(mouseX, mouseY)) {
            int maxScroll = Math.max(0, profiles.size() - profileRowButtons.size());
            if (maxScroll > 0) {
                // The profile list moves one row per event whatever the delta size, since only the
                // sign is used; a positive delta scrolls up.
                profileListScroll = Mth.m_14045_(profileListScroll - (int) Math.signum(scrollDeltaY), 0, maxScroll);
                updateProfileRowButtons();
                return true;
            }
        }
        if (handleBlacklistNamespaceScroll(mouseX, mouseY, scrollDeltaY)) {
            return true;
        }
        if (handleBlacklistModalScroll(mouseX, mouseY, scrollDeltaY)) {
            return true;
        }
        if (handleBlacklistScroll(mouseX, mouseY, scrollDeltaY)) {
            return true;
        }
        if (handleAnimationScroll(mouseX, mouseY, scrollDeltaY)) {
            return true;
        }
        return super.m_6050_(mouseX, mouseY, scrollDeltaY);
    }

    /**
     * Scrolls the modal list 22 pixels per unit, and only when the pointer is over the scrollable
     * rows below the bulk-action row.
     */
    private boolean handleBlacklistModalScroll(double mouseX, double mouseY, double scrollDelta) {
        if (!blacklistModalOpen) {
            return false;
        }
        if (blacklistModalMaxScroll <= 0) {
            return false;
        }
        if (!isMouseInside(mouseX, mouseY, blacklistListLeft, blacklistScrollableListTop, blacklistListRight, blacklistListBottom)) {
            return false;
        }
        int deltaPixels = (int) Math.round(scrollDelta * (BLACKLIST_MODAL_ROW_HEIGHT));
        blacklistModalScrollOffset = clamp(blacklistModalScrollOffset - deltaPixels, 0, blacklistModalMaxScroll);
        return true;
    }

    /**
     * Scrolls the chip area 20 pixels per unit, matching the 16-pixel chip plus its 4-pixel gap.
     */
    private boolean handleBlacklistNamespaceScroll(double mouseX, double mouseY, double scrollDelta) {
        if (!blacklistModalOpen) {
            return false;
        }
        if (blacklistNamespaceMaxScroll <= 0) {
            return false;
        }
        if (!isMouseInside(mouseX, mouseY, blacklistNamespaceAreaLeft, blacklistNamespaceAreaTop, blacklistNamespaceAreaRight, blacklistNamespaceAreaBottom)) {
            return false;
        }
        int deltaPixels = (int) Math.round(scrollDelta * 20.0D);
        blacklistNamespaceScrollOffset = clamp(blacklistNamespaceScrollOffset - deltaPixels, 0, blacklistNamespaceMaxScroll);
        return true;
    }

    /**
     * The hit area is the rightmost 10 pixels of the list, limited to the scrollable rows.
     */
    private boolean isMouseOverBlacklistModalScrollbar(double mouseX, double mouseY) {
        if (!blacklistModalOpen || blacklistModalMaxScroll <= 0) {
            return false;
        }
        int barWidth = BLACKLIST_SCROLLBAR_WIDTH;
        int barX = blacklistListRight - barWidth;
        return isMouseInside(mouseX, mouseY, barX, blacklistScrollableListTop, barX + barWidth, blacklistListBottom);
    }

    /**
     * The hit area is the rightmost 10 pixels of the chip viewport.
     */
    private boolean isMouseOverBlacklistNamespaceScrollbar(double mouseX, double mouseY) {
        if (!blacklistModalOpen || blacklistNamespaceMaxScroll <= 0) {
            return false;
        }
        int barWidth = BLACKLIST_SCROLLBAR_WIDTH;
        int barX = blacklistNamespaceAreaRight - barWidth;
        return isMouseInside(mouseX, mouseY, barX, blacklistNamespaceAreaTop, barX + barWidth, blacklistNamespaceAreaBottom);
    }

    /**
     * Maps the pointer's place in the track straight to an offset; on a 150-pixel track with a
     * 300-pixel limit, 75 pixels down gives 150. Pointers above or below the track clamp to the
     * ends.
     */
    private void updateBlacklistModalScrollFromMouse(double mouseY) {
        if (blacklistModalMaxScroll <= 0) {
            return;
        }
        int barTop = blacklistScrollableListTop;
        int barBottom = blacklistListBottom;
        int track = Math.max(1, barBottom - barTop);
        double ratio = (mouseY - barTop) / track;
        blacklistModalScrollOffset = clamp((int) Math.round(ratio * blacklistModalMaxScroll), 0, blacklistModalMaxScroll);
    }

    private void updateBlacklistNamespaceScrollFromMouse(double mouseY) {
        if (blacklistNamespaceMaxScroll <= 0) {
            return;
        }
        int barTop = blacklistNamespaceAreaTop;
        int barBottom = blacklistNamespaceAreaBottom;
        int track = Math.max(1, barBottom - barTop);
        double ratio = (mouseY - barTop) / track;
        blacklistNamespaceScrollOffset = clamp((int) Math.round(ratio * blacklistNamespaceMaxScroll), 0, blacklistNamespaceMaxScroll);
    }

    /**
     * Replays the chip wrapping without drawing to find the total height. Each chip is its text
     * width plus 18, at least 50 and at most the row width; on a 508-pixel row three 200-pixel
     * chips take two rows, 16 + 4 + 16 = 36.
     */
    private int computeBlacklistChipTotalHeight(int chipLeft, int chipContentRight, int chipHeight, int chipGap) {
        int chipLayoutX = chipLeft;
        int chipLayoutY = 0;
        int chipTotalHeight = chipHeight;
        for (BlacklistModFilter filter : blacklistModFilters) {
            int chipWidth = Math.min(chipContentRight - chipLeft, Math.max(50, this.f_96547_.m_92895_(filter.displayName) + 18));
            if (chipLayoutX + chipWidth > chipContentRight) {
                chipLayoutX = chipLeft;
                chipLayoutY += chipHeight + chipGap;
            }
            chipTotalHeight = Math.max(chipTotalHeight, chipLayoutY + chipHeight);
            chipLayoutX += chipWidth + chipGap;
        }
        return chipTotalHeight;
    }

    /**
     * Paints the whole modal and, while doing so, stores the list geometry, scroll limits and
     * every hitbox the click handler uses; a click before the first paint finds no hitboxes.
     */
    private void drawBlacklistModalOverlay(GuiGraphics graphics, int mouseX, int mouseY) {
        ensureBlacklistCatalog();
        computeBlacklistModalLayout();
        blacklistNamespaceHitboxes.clear();
        blacklistEnableHitboxes.clear();
        blacklistDualHitboxes.clear();

        MutableComponent titleLabel = Component.m_237115_("punchy.config.blacklist.modal_title");
        String titleText = titleLabel.getString();
        // A missing translation, noticed when the text comes back blank or equal to its key, falls
        // back to a fixed title.
        if (titleText == null || titleText.isBlank() || titleText.equals("punchy.config.blacklist.modal_title")) {
            titleText = "Item Blacklist";
        }
        BedrockUiStyle.drawWindow(graphics, this.f_96547_, titleText, blacklistModalLeft, blacklistModalTop, blacklistModalRight, blacklistModalBottom);

        // In the 600 by 400 example the chip title is at 117 and the chip viewport at 129; two
        // rows give a height of 16 * 2 + 4 = 36, ending at 165.
        int namespaceTitleY = blacklistModalTop + 68;
        String globalLabel = I18n.m_118938_("punchy.config.blacklist.global");
        if (globalLabel == null || globalLabel.isBlank() || globalLabel.equals("punchy.config.blacklist.global")) {
            globalLabel = "Filtrar por mod";
        }
        graphics.m_280488_(this.f_96547_, globalLabel, blacklistModalLeft + 14, namespaceTitleY, 0xFFC6C6C6);

        int chipLeft = blacklistModalLeft + 14;
        int chipRight = blacklistModalRight - 18;
        int chipHeight = 16;
        int chipGap = 4;
        int chipViewportTop = namespaceTitleY + 12;
        // A modal shorter than 260 pixels shows one chip row.
        int filterRows = (blacklistModalBottom - blacklistModalTop) < 260 ? 1 : BLACKLIST_MODAL_FILTER_ROWS;
        int chipViewportHeight = (chipHeight * filterRows) + (chipGap * (filterRows - 1));
        int chipViewportBottom = chipViewportTop + chipViewportHeight;
        int chipBarWidth = BLACKLIST_SCROLLBAR_WIDTH;
        int chipContentRight = chipRight;
        int chipTotalHeight = computeBlacklistChipTotalHeight(chipLeft, chipContentRight, chipHeight, chipGap);
        // The first pass lays the chips across the full width; the second, for the overflow case,
        // can only wrap more and so never removes the need for the scrollbar.
        blacklistNamespaceMaxScroll = Math.max(0, chipTotalHeight - chipViewportHeight);
        // Re-layout with room for the scrollbar when the chips overflow.
        if (blacklistNamespaceMaxScroll > 0) {
            chipContentRight = chipRight - chipBarWidth - 2;
            chipTotalHeight = computeBlacklistChipTotalHeight(chipLeft, chipContentRight, chipHeight, chipGap);
            blacklistNamespaceMaxScroll = Math.max(0, chipTotalHeight - chipViewportHeight);
        }
        // The offset is clamped against the new limit so a smaller chip list cannot leave it past
        // the end.
        blacklistNamespaceScrollOffset = clamp(blacklistNamespaceScrollOffset, 0, blacklistNamespaceMaxScroll);
        blacklistNamespaceAreaLeft = chipLeft;
        blacklistNamespaceAreaRight = chipRight;
        blacklistNamespaceAreaTop = chipViewportTop;
        blacklistNamespaceAreaBottom = chipViewportBottom;

        int chipX = chipLeft;
        int chipY = 0;
        int chipRow = 0;
        int chipRowHeight = chipHeight + chipGap;
        // Only rows from offset / 20 up to filterRows further are drawn; at offset 20 rows 1 and 2
        // are drawn, with row 1 at the top of the viewport.
        int firstVisibleChipRow = Math.max(0, blacklistNamespaceScrollOffset / Math.max(1, chipRowHeight));
        int lastVisibleChipRowExclusive = firstVisibleChipRow + filterRows;
        for (BlacklistModFilter filter : blacklistModFilters) {
            String label = filter.displayName;
            int chipWidth = Math.min(chipContentRight - chipLeft, Math.max(50, this.f_96547_.m_92895_(label) + 18));
            if (chipX + chipWidth > chipContentRight) {
                chipX = chipLeft;
                chipY += chipHeight + chipGap;
                chipRow++;
            }
            if (chipRow < firstVisibleChipRow || chipRow >= lastVisibleChipRowExclusive) {
                chipX += chipWidth + chipGap;
                continue;
            }
            // Chips skipped above still advance chipX, so later chips keep the same wrapping as in
            // computeBlacklistChipTotalHeight.
            int drawTop = chipViewportTop + chipY - blacklistNamespaceScrollOffset;
            int drawBottom = drawTop + chipHeight;
            if (drawBottom <= chipViewportTop || drawTop >= chipViewportBottom) {
                chipX += chipWidth + chipGap;
                continue;
            }
            boolean selected = filter.namespace.equals(blacklistSelectedNamespace);
            boolean highlighted = isMouseInside(mouseX, mouseY, chipX, drawTop, chipX + chipWidth, drawBottom);
            BedrockUiStyle.drawRawButton(graphics, this.f_96547_, label, chipX, drawTop, chipX + chipWidth, drawBottom,
                highlighted, selected, false, false);
            // Hitboxes are cut to the viewport, so a chip only partly scrolled into view answers
            // clicks only where it is inside.
            int clippedTop = Math.max(drawTop, chipViewportTop);
            int clippedBottom = Math.min(drawBottom, chipViewportBottom);
            if (clippedBottom > clippedTop) {
                blacklistNamespaceHitboxes.add(new BlacklistHitbox(chipX, clippedTop, chipX + chipWidth, clippedBottom, filter.namespace));
            }
            chipX += chipWidth + chipGap;
        }
        // The chip scrollbar takes the rightmost 10 pixels; its thumb is at least 10 tall and
        // moves in proportion to the offset.
        if (blacklistNamespaceMaxScroll > 0) {
            int barX = chipRight - chipBarWidth;
            int trackHeight = Math.max(1, chipViewportBottom - chipViewportTop);
            int thumbHeight = Math.max(10, Math.round(trackHeight * (chipViewportHeight / (float) chipTotalHeight)));
            int thumbMax = trackHeight - thumbHeight;
            int thumbOffset = blacklistNamespaceMaxScroll == 0
                ? 0
                : Math.round(thumbMax * (blacklistNamespaceScrollOffset / (float) blacklistNamespaceMaxScroll));
            BedrockUiStyle.drawScrollbar(
                graphics,
                barX,
                chipViewportTop,
                chipViewportBottom,
                chipBarWidth,
                chipViewportTop + thumbOffset,
                Math.min(chipViewportBottom, chipViewportTop + thumbOffset + thumbHeight),
                draggingBlacklistNamespaceScrollbar
            );
        }

        // The list starts 10 pixels below the chips and ends 8 above the footer; in the example
        // that is 175 to 317.
        blacklistListLeft = blacklistModalLeft + 14;
        blacklistListRight = blacklistModalRight - 14;
        blacklistListTop = chipViewportBottom + 10;
        blacklistListBottom = blacklistResetButtonTop - 8;
        // Keeps at least one row when the modal is too short to fit the list above the footer.
        if (blacklistListBottom <= blacklistListTop) {
            blacklistListBottom = blacklistListTop + BLACKLIST_MODAL_ROW_HEIGHT;
        }
        // Snap the list height to whole rows; the first row holds the bulk actions.
        int rawViewportHeight = blacklistListBottom - blacklistListTop;
        // In the example 142 pixels give 6 rows of 22, so the list ends at 307.
        int viewportRows = Math.max(1, rawViewportHeight / BLACKLIST_MODAL_ROW_HEIGHT);
        int viewportHeight = viewportRows * BLACKLIST_MODAL_ROW_HEIGHT;
        blacklistListBottom = blacklistListTop + viewportHeight;
        // Item rows start below the bulk-action row plus 2 pixels, at 199 in the example, leaving
        // 108 pixels of scrolling rows; 200 matching items, 4400 pixels, give a limit of 4292.
        blacklistScrollableListTop = blacklistListTop + BLACKLIST_MODAL_ROW_HEIGHT + 2;
        int scrollableViewportHeight = Math.max(1, blacklistListBottom - blacklistScrollableListTop);
        int totalHeight = blacklistFilteredEntries.size() * BLACKLIST_MODAL_ROW_HEIGHT;
        blacklistModalMaxScroll = Math.max(0, totalHeight - scrollableViewportHeight);
        blacklistModalScrollOffset = clamp(blacklistModalScrollOffset, 0, blacklistModalMaxScroll);

        BedrockUiStyle.drawListWell(graphics, blacklistListLeft, blacklistListTop, blacklistListRight, blacklistListBottom);
        // The row content stops 12 pixels short of the right edge when there is a scrollbar,
        // leaving room for it.
        int listContentRight = blacklistListRight - (blacklistModalMaxScroll > 0 ? 12 : 1);
        int actionEnableWidth;
        int actionDualWidth;

        // Both action buttons are a quarter of the row width, capped at 74. In the example the row
        // is 500 wide, so 74, giving the dual button 464 to 538 and the enable button 384 to 458.
        actionEnableWidth = Math.min(74, (listContentRight - blacklistListLeft) / 4);
        actionDualWidth = actionEnableWidth;
        int actionGap = 6;
        int contentRight = listContentRight - 6;
        int dualLeft = contentRight - actionDualWidth;
        int enableLeft = dualLeft - actionGap - actionEnableWidth;

        // The bulk buttons show On only when every filtered entry already has that state.
        boolean bulkEnableOn = allFilteredEnabled();
        boolean bulkDualOn = allFilteredDual();
        int bulkTop = blacklistListTop;
        int bulkBottom = bulkTop + BLACKLIST_MODAL_ROW_HEIGHT;

        // Paints the bulk-action band with a light line at top and bottom and a dark fill between.
        graphics.m_280509_(blacklistListLeft + 1, bulkTop, listContentRight, bulkTop + 1, 0xFF5D5E60);
        graphics.m_280509_(blacklistListLeft + 1, bulkTop + 1, listContentRight, bulkBottom, 0xFF313233);
        graphics.m_280509_(blacklistListLeft + 1, bulkBottom - 1, listContentRight, bulkBottom, 0xFF5D5E60);

        String bulkLabel = I18n.m_118938_("punchy.config.blacklist.bulk");
        if (bulkLabel == null || bulkLabel.isBlank() || bulkLabel.equals("punchy.config.blacklist.bulk")) {
            bulkLabel = "Acoes em massa (filtro atual)";
        }
        // The bulk label is cut to the space left of the enable button less 16 pixels, 324 in the
        // example.
        graphics.m_280488_(
            this.f_96547_,
            this.f_96547_.m_92834_(bulkLabel, Math.max(0, enableLeft - blacklistListLeft - 16)),
            blacklistListLeft + 8,
            bulkTop + 7,
            0xFFFFFFFF
        );
        drawBlacklistActionButton(
            graphics,
            enableLeft,
            bulkTop + 2,
            enableLeft + actionEnableWidth,
            bulkBottom - 2,
            isMouseInside(mouseX, mouseY, enableLeft, bulkTop + 2, enableLeft + actionEnableWidth, bulkBottom - 2),
            bulkEnableOn,
            blacklistFilteredEntries.isEmpty(),
            blacklistEnableLabel(bulkEnableOn)
        );
        // The bulk hitboxes carry the sentinel keys and lie above the scrollable rows, so they
        // never overlap item hitboxes.
        blacklistEnableHitboxes.add(new BlacklistHitbox(enableLeft, bulkTop + 2, enableLeft + actionEnableWidth, bulkBottom - 2, BLACKLIST_BULK_ENABLE_KEY));
        drawBlacklistActionButton(
            graphics,
            dualLeft,
            bulkTop + 2,
            dualLeft + actionDualWidth,
            bulkBottom - 2,
            isMouseInside(mouseX, mouseY, dualLeft, bulkTop + 2, dualLeft + actionDualWidth, bulkBottom - 2),
            bulkDualOn,
            blacklistFilteredEntries.isEmpty(),
            blacklistDualShortLabel(bulkDualOn)
        );
        blacklistDualHitboxes.add(new BlacklistHitbox(dualLeft, bulkTop + 2, dualLeft + actionDualWidth, bulkBottom - 2, BLACKLIST_BULK_DUAL_KEY));

        // The item rows are drawn between m_280588_ with the scrollable rectangle and m_280618_;
        // the hitboxes below are clamped to the same rectangle by hand.
        graphics.m_280588_(blacklistListLeft, blacklistScrollableListTop, blacklistListRight, blacklistListBottom);

        for (int i = 0; i < blacklistFilteredEntries.size(); i++) {
            // Rows wholly above or below the scrollable area are skipped and get no hitboxes.
            int rowTop = blacklistScrollableListTop + (i * BLACKLIST_MODAL_ROW_HEIGHT) - blacklistModalScrollOffset;
            int rowBottom = rowTop + BLACKLIST_MODAL_ROW_HEIGHT;
            if (rowBottom <= blacklistScrollableListTop || rowTop >= blacklistListBottom) {
                continue;
            }

            BlacklistCatalogEntry entry = blacklistFilteredEntries.get(i);
            boolean enabled = isBlacklistEnabled(entry.id);
            boolean dual = isBlacklistDualHanded(entry.id);
            // Rows alternate between two fills by index, and listed entries get a 2-pixel marker
            // on the left edge.
            int rowFill = ((i & 1) == 0) ? 0xFF292A2B : 0xFF313233;
            graphics.m_280509_(blacklistListLeft + 1, rowTop, listContentRight, rowBottom, rowFill);
            if (enabled) {
                graphics.m_280509_(blacklistListLeft + 1, rowTop, blacklistListLeft + 3, rowBottom, 0xFF6BC349);
            }

            // The 16-pixel icon is centered in the 22-pixel row, 3 pixels down.
            int iconY = rowTop + Math.max(0, (BLACKLIST_MODAL_ROW_HEIGHT - 16) / 2);
            graphics.m_280480_(entry.icon, blacklistListLeft + 5, iconY);

            int textX = blacklistListLeft + 25;
            graphics.m_280488_(this.f_96547_, entry.displayName, textX, rowTop + 3, 0xFFFFFFFF);
            graphics.m_280488_(this.f_96547_, entry.id, textX, rowTop + 12, 0xFFC6C6C6);

            drawBlacklistActionButton(
                graphics,
                enableLeft,
                rowTop + 2,
                enableLeft + actionEnableWidth,
                rowBottom - 2,
                isMouseInside(mouseX, mouseY, enableLeft, rowTop + 2, enableLeft + actionEnableWidth, rowBottom - 2),
                enabled,
                false,
                blacklistEnableLabel(enabled)
            );
            // Both action hitboxes use the button rectangle clamped to the visible rows, and are
            // left out when nothing of them is visible.
            int clippedButtonTop = Math.max(blacklistScrollableListTop, rowTop + 2);
            int clippedButtonBottom = Math.min(blacklistListBottom, rowBottom - 2);
            if (clippedButtonBottom > clippedButtonTop) {
                blacklistEnableHitboxes.add(new BlacklistHitbox(enableLeft, clippedButtonTop, enableLeft + actionEnableWidth, clippedButtonBottom, entry.id));
            }

            drawBlacklistActionButton(
                graphics,
                dualLeft,
                rowTop + 2,
                dualLeft + actionDualWidth,
                rowBottom - 2,
                isMouseInside(mouseX, mouseY, dualLeft, rowTop + 2, dualLeft + actionDualWidth, rowBottom - 2),
                dual,
                false,
                blacklistDualShortLabel(dual)
            );
            if (clippedButtonBottom > clippedButtonTop) {
                blacklistDualHitboxes.add(new BlacklistHitbox(dualLeft, clippedButtonTop, dualLeft + actionDualWidth, clippedButtonBottom, entry.id));
            }
        }
        graphics.m_280618_();

        if (blacklistModalMaxScroll > 0) {
            int barWidth = BLACKLIST_SCROLLBAR_WIDTH;
            int barX = blacklistListRight - barWidth;
            int barTop = blacklistScrollableListTop;
            int barBottom = blacklistListBottom;
            int trackHeight = Math.max(1, barBottom - barTop);
            // The list thumb keeps the viewport-to-content ratio with a minimum of 10; for 108
            // pixels over 4400 that minimum of 10 applies.
            int thumbHeight = Math.max(10, Math.round(trackHeight * (scrollableViewportHeight / (float) totalHeight)));
            int thumbMax = trackHeight - thumbHeight;
            int thumbOffset = blacklistModalMaxScroll == 0
                ? 0
                : Math.round(thumbMax * (blacklistModalScrollOffset / (float) blacklistModalMaxScroll));
            BedrockUiStyle.drawScrollbar(graphics, barX, barTop, barBottom, barWidth,
                barTop + thumbOffset, Math.min(barBottom, barTop + thumbOffset + thumbHeight), draggingBlacklistModalScrollbar);
        }

        // Reset and Done labels fall back to fixed text when their translation is missing.
        String resetLabel = I18n.m_118938_("punchy.config.reset");
        if (resetLabel == null || resetLabel.isBlank() || resetLabel.equals("punchy.config.reset")) {
            resetLabel = "Reset";
        }
        String doneLabel = I18n.m_118938_("gui.done");
        if (doneLabel == null || doneLabel.isBlank() || doneLabel.equals("gui.done")) {
            doneLabel = "Done";
        }
        // The footer buttons are painted only; m_6375_ detects clicks on them through the
        // rectangles from computeBlacklistModalLayout.
        drawBlacklistFooterButton(
            graphics,
            blacklistResetButtonLeft,
            blacklistResetButtonTop,
            blacklistResetButtonRight,
            blacklistResetButtonBottom,
            isMouseInside(mouseX, mouseY, blacklistResetButtonLeft, blacklistResetButtonTop, blacklistResetButtonRight, blacklistResetButtonBottom),
            true,
            resetLabel
        );
        drawBlacklistFooterButton(
            graphics,
            blacklistDoneButtonLeft,
            blacklistDoneButtonTop,
            blacklistDoneButtonRight,
            blacklistDoneButtonBottom,
            isMouseInside(mouseX, mouseY, blacklistDoneButtonLeft, blacklistDoneButtonTop, blacklistDoneButtonRight, blacklistDoneButtonBottom),
            false,
            doneLabel
        );
    }

    /**
     * Wraps drawRawButton, passing the on/off state in its active slot and the disabled flag in
     * its last slot.
     */
    private void drawBlacklistActionButton(GuiGraphics graphics, int left, int top, int right, int bottom,
                                           boolean hovered, boolean activeState, boolean disabled, String label) {
        BedrockUiStyle.drawRawButton(graphics, this.f_96547_, label, left, top, right, bottom, hovered, activeState, false, disabled);
    }

    /**
     * Passes !destructive in the slot drawBlacklistActionButton uses for activeState, so Done is
     * drawn in the active style and Reset in the destructive one.
     */
    private void drawBlacklistFooterButton(GuiGraphics graphics, int left, int top, int right, int bottom,
                                           boolean hovered, boolean destructive, String label) {
        BedrockUiStyle.drawRawButton(graphics, this.f_96547_, label, left, top, right, bottom, hovered, !destructive, destructive, false);
    }

    /**
     * Scrolls the inline list one 26-pixel entry per unit, and only when the pointer is over the
     * list and the content overflows.
     */
    private boolean handleBlacklistScroll(double mouseX, double mouseY, double scrollDelta) {
        if (tab != Tab.BLACKLIST) {
            return false;
        }
        if (blacklistEntryButtons.isEmpty()) {
            return false;
        }

        int viewTop = blacklistListStartY;
        int viewBottom = blacklistListStartY + blacklistViewportHeight;
        if (mouseX < blacklistHelpX || mouseX > blacklistHelpX + blacklistHelpWidth
            || mouseY < viewTop || mouseY > viewBottom) {
            return false;
        }

        int totalHeight = (blacklistEntryButtons.size() * blacklistEntryHeight) - 6;
        int maxScroll = Math.max(0, totalHeight - blacklistViewportHeight);
        if (maxScroll <= 0) {
            return false;
        }

        int deltaPixels = (int) Math.round(scrollDelta * blacklistEntryHeight);
        blacklistScrollOffset = clamp(blacklistScrollOffset - deltaPixels, 0, maxScroll);
        updateBlacklistScroll();
        return true;
    }

    /**
     * Moves each entry's three buttons to its scrolled Y and turns them on while any part of the
     * row overlaps the viewport, so rows at the edges stay clickable.
     */
    private void updateBlacklistScroll() {
        int viewTop = blacklistListStartY;
        int viewBottom = blacklistListStartY + blacklistViewportHeight;
        for (int i = 0; i < blacklistEntryButtons.size(); i++) {
            int y = blacklistListStartY + (i * blacklistEntryHeight) - blacklistScrollOffset;
            Button label = blacklistEntryButtons.get(i);
            Button dual = blacklistDualButtons.get(i);
            Button remove = blacklistRemoveButtons.get(i);
            label.m_253211_(y);
            dual.m_253211_(y);
            remove.m_253211_(y);
            boolean visible = y + ROW_HEIGHT > viewTop && y < viewBottom;
            label.f_93624_ = visible;
            dual.f_93624_ = visible;
            remove.f_93624_ = visible;
            label.f_93623_ = visible;
            dual.f_93623_ = visible;
            remove.f_93623_ = visible;
        }
    }

    /**
     * The grab area is the 8 pixels at the right of the help column over the list viewport, and
     * exists only while the list overflows.
     */
    private boolean isMouseOverBlacklistScrollbar(double mouseX, double mouseY) {
        int totalHeight = (blacklistEntryButtons.size() * blacklistEntryHeight) - 6;
        int maxScroll = Math.max(0, totalHeight - blacklistViewportHeight);
        if (tab != Tab.BLACKLIST || maxScroll <= 0 || blacklistViewportHeight <= 0) {
            return false;
        }
        int barWidth = 8;
        int barX = blacklistHelpX + blacklistHelpWidth - barWidth;
        return isMouseInside(mouseX, mouseY, barX, blacklistListStartY, barX + barWidth,
            blacklistListStartY + blacklistViewportHeight);
    }

    /**
     * Maps the pointer position in the track to an offset as the modal scrollbar does, then
     * re-lays out the rows.
     */
    private void updateBlacklistScrollFromMouse(double mouseY) {
        int totalHeight = (blacklistEntryButtons.size() * blacklistEntryHeight) - 6;
        int maxScroll = Math.max(0, totalHeight - blacklistViewportHeight);
        if (maxScroll <= 0 || blacklistViewportHeight <= 0) {
            return;
        }
        int barTop = blacklistListStartY;
        int barBottom = blacklistListStartY + blacklistViewportHeight;
        int track = Math.max(1, barBottom - barTop);
        double ratio = (mouseY - barTop) / track;
        blacklistScrollOffset = clamp((int) Math.round(ratio * maxScroll), 0, maxScroll);
        updateBlacklistScroll();
    }

    /**
     * Boolean.TRUE.equals treats a missing or null flag as false.
     */
    private boolean isBlacklistDualHanded(String entry) {
        if (entry == null || entry.isBlank() || data.blacklistApplyDualHanded == null) {
            return false;
        }
        return Boolean.TRUE.equals(data.blacklistApplyDualHanded.get(entry));
    }

    /**
     * Stores the flag even for entries that are not listed; creates the map when it is null.
     */
    private void setBlacklistDualHanded(String entry, boolean value) {
        if (entry == null || entry.isBlank()) {
            return;
        }
        if (data.blacklistApplyDualHanded == null) {
            data.blacklistApplyDualHanded = new LinkedHashMap<>();
        }
        data.blacklistApplyDualHanded.put(entry, value);
    }

    /**
     * The dual button label is the translated short name followed by ": " and the translated on or
     * off.
     */
    private Component blacklistDualLabel(boolean value) {
        return Component.m_237115_("punchy.config.blacklist.dual_handed.short")
            .m_7220_(Component.m_237113_(": "))
            .m_7220_(Component.m_237115_(value ? "punchy.toggle.on" : "punchy.toggle.off"));
    }

    /**
     * Each part falls back to fixed English text when its translation comes back blank or equal to
     * its key.
     */
    private String blacklistEnableLabel(boolean enabled) {
        String label = I18n.m_118938_("punchy.config.blacklist.enable");
        if (label == null || label.isBlank() || label.equals("punchy.config.blacklist.enable")) {
            label = "Enable";
        }
        String state = I18n.m_118938_(enabled ? "punchy.toggle.on" : "punchy.toggle.off");
        if (state == null || state.isBlank() || state.equals(enabled ? "punchy.toggle.on" : "punchy.toggle.off")) {
            state = enabled ? "On" : "Off";
        }
        return label + ": " + state;
    }

    /**
     * Same fallback rule as blacklistEnableLabel, with "Dual" as the fixed name.
     */
    private String blacklistDualShortLabel(boolean enabled) {
        String label = Component.m_237115_("punchy.config.blacklist.dual_handed.short").getString();
        if (label == null || label.isBlank() || label.equals("punchy.config.blacklist.dual_handed.short")) {
            label = "Dual";
        }
        String state = I18n.m_118938_(enabled ? "punchy.toggle.on" : "punchy.toggle.off");
        if (state == null || state.isBlank() || state.equals(enabled ? "punchy.toggle.on" : "punchy.toggle.off")) {
            state = enabled ? "On" : "Off";
        }
        return label + ": " + state;
    }

    /**
     * Moves the center list 46 pixels, one option row, per scroll unit while the pointer is inside
     * the column and the list overflows.
     */
    private boolean handleAnimationScroll(double mouseX, double mouseY, double scrollDelta) {
        if (animationRowCount <= 0 || animationViewportHeight <= 0) {
            return false;
        }
        int viewTop = animationListStartY;
        int viewBottom = animationListStartY + animationViewportHeight;
        // The area spans contentPanelWidth from 16 pixels right of the divider, 174 to 578 in the
        // example.
        int viewLeft = dividerX + 16;
        int viewRight = viewLeft + contentPanelWidth;
        if (mouseX < viewLeft || mouseX > viewRight || mouseY < viewTop || mouseY > viewBottom) {
            return false;
        }
        int totalHeight = (animationRowCount * animationEntryHeight) - FEATURE_SPACING;
        int maxScroll = Math.max(0, totalHeight - animationViewportHeight);
        if (maxScroll <= 0) {
            return false;
        }
        int deltaPixels = (int) Math.round(scrollDelta * animationEntryHeight);
        animationScrollOffset = clamp(animationScrollOffset - deltaPixels, 0, maxScroll);
        updateAnimationScroll();
        return true;
    }

    /**
     * The grab area is the same 8-pixel strip where the center scrollbar is drawn, and exists only
     * while the list overflows.
     */
    private boolean isMouseOverAnimationScrollbar(double mouseX, double mouseY) {
        int totalHeight = (animationRowCount * animationEntryHeight) - FEATURE_SPACING;
        int maxScroll = Math.max(0, totalHeight - animationViewportHeight);
        if (maxScroll <= 0 || animationViewportHeight <= 0) {
            return false;
        }
        int barWidth = 8;
        int barX = Math.max(centerPanelLeft + 2, centerPanelRight - barWidth - 3);
        return isMouseInside(mouseX, mouseY, barX, animationListStartY, barX + barWidth,
            animationListStartY + animationViewportHeight);
    }

    private void updateAnimationScrollFromMouse(double mouseY) {
        int totalHeight = (animationRowCount * animationEntryHeight) - FEATURE_SPACING;
        int maxScroll = Math.max(0, totalHeight - animationViewportHeight);
        if (maxScroll <= 0 || animationViewportHeight <= 0) {
            return;
        }
        int barTop = animationListStartY;
        int barBottom = animationListStartY + animationViewportHeight;
        int track = Math.max(1, barBottom - barTop);
        double ratio = (mouseY - barTop) / track;
        // Snap dragging to whole option rows.
        animationScrollOffset = clamp((int) Math.round(ratio * maxScroll / FEATURE_STEP) * FEATURE_STEP, 0, maxScroll);
        updateAnimationScroll();
    }

    /**
     * Places each registered widget at its base Y minus the offset and turns it on only when it
     * lies fully inside the viewport, so no row shows half cut.
     */
    private void updateAnimationScroll() {
        int viewTop = animationListStartY;
        int viewBottom = animationListStartY + animationViewportHeight;
        for (int i = 0; i < animationWidgets.size(); i++) {
            AbstractWidget widget = animationWidgets.get(i);
            int baseY = animationWidgetBaseY.get(i);
            int y = baseY - animationScrollOffset;
            widget.m_253211_(y);
            int widgetHeight = Math.max(20, widget.m_93694_());
            // In the example the viewport is 85 to 311: a 42-pixel row at 269 ends at 311 and
            // shows, and the next row at 315 is hidden. Heights under 20 count as 20.
            boolean visible = y >= viewTop && y < viewBottom && y + widgetHeight <= viewBottom;
            widget.f_93624_ = visible;
            widget.f_93623_ = visible;
        }
    }

    private static int clamp(int value, int min, int max) {
        // When min is larger than max the result is min, so a negative limit clamps to zero.
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Greedy word wrap by character count: words are added while the line stays within maxChars,
     * and a single longer word gets a line of its own unbroken.
     */
    private static List<FormattedCharSequence> splitHelpText(String text, int maxChars) {
        ArrayList<FormattedCharSequence> lines = new ArrayList<>();
        if (text == null || text.isBlank()) {
            return lines;
        }
        String[] words = text.split("\\s+");
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            if (line.length() == 0) {
                line.append(word);
                continue;
            }
            // With maxChars 10, "add mod ids here" gives "add mod" (7), since adding " ids" would
            // make 11, then "ids here".
            if (line.length() + 1 + word.length() > maxChars) {
                lines.add(FormattedCharSequence.m_13714_(line.toString(), Style.f_131099_));
                line.setLength(0);
                line.append(word);
            } else {
                line.append(' ').append(word);
            }
        }
        if (line.length() > 0) {
            lines.add(FormattedCharSequence.m_13714_(line.toString(), Style.f_131099_));
        }
        return lines;
    }

    /**
     * Maps 0.5 to 7.0 onto the slider range, shows one decimal, and writes the speed to data and
     * to PunchyAnimationManager as the slider moves.
     */
    private static final class AnimationSpeedSlider extends StyledConfigSlider {
        private final PunchyConfig.Data data;

        private AnimationSpeedSlider(int x, int y, int width, int height, PunchyConfig.Data data) {
            // The constructor passes the mapped current speed to super; 5.5 becomes (5.5 - 0.5) /
            // 6.5 = 0.769.
            super(x, y, width, height, Component.m_237119_(), toSliderValue(data.animationSpeed));
            this.data = data;
            m_5695_();
        }

        /**
         * Rebuilds the message from f_93577_ mapped back to a speed, with one decimal.
         */
        @Override
        protected void m_5695_() {
            float speed = sliderToSpeed(this.f_93577_);
            String formatted = String.format(Locale.ROOT, "%.1f", speed);
            this.m_93666_(Component.m_237115_("punchy.config.option.animation_speed")
                .m_7220_(Component.m_237113_(": "))
                .m_7220_(Component.m_237113_(formatted)));
        }

        @Override
        protected String sliderLabel() {
            return Component.m_237115_("punchy.config.option.animation_speed").getString();
        }

        @Override
        protected String sliderValueText() {
            return String.format(Locale.ROOT, "%.1f", sliderToSpeed(this.f_93577_));
        }

        @Override
        protected void m_5697_() {
            float speed = sliderToSpeed(this.f_93577_);
            // Stores the speed rounded to one decimal: slider 0.5 gives 3.75, rounded to 3.8.
            data.animationSpeed = Math.round(speed * 10.0f) / 10.0f;
            PunchyAnimationManager.setAnimationSpeed(data.animationSpeed);
        }

        private void setSpeed(float speed) {
            this.f_93577_ = toSliderValue(speed);
            m_5695_();
        }

        private static double toSliderValue(float speed) {
            float min = 0.5f;
            float max = 7.0f;
            return (speed - min) / (max - min);
        }

        /**
         * Clamps the slider value to 0..1 before mapping, so the speed stays within 0.5 to 7.0.
         */
        private static float sliderToSpeed(double sliderValue) {
            float min = 0.5f;
            float max = 7.0f;
            float clamped = (float) Math.min(1.0, Math.max(0.0, sliderValue));
            return min + (max - min) * clamped;
        }
    }

    /**
     * Maps -1.0 to 1.0 onto the slider, shows it as a percentage and writes it rounded to two
     * decimals; slider 0.25 gives -0.5, shown as "-50%".
     */
    private static final class SprintArmSwingIntensitySlider extends StyledConfigSlider {
        private final PunchyConfig.Data data;

        private SprintArmSwingIntensitySlider(int x, int y, int width, int height, PunchyConfig.Data data) {
            super(x, y, width, height, Component.m_237119_(), toSliderValue(data.sprintArmSwingIntensity));
            this.data = data;
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            float intensity = sliderToIntensity(this.f_93577_);
            int percent = Math.round(intensity * 100.0f);
            this.m_93666_(Component.m_237115_("punchy.config.option.sprint_arm_swing_intensity")
                .m_7220_(Component.m_237113_(": "))
                .m_7220_(Component.m_237113_(percent + "%")));
        }

        @Override
        protected String sliderLabel() {
            return Component.m_237115_("punchy.config.option.sprint_arm_swing_intensity").getString();
        }

        @Override
        protected String sliderValueText() {
            int percent = Math.round(sliderToIntensity(this.f_93577_) * 100.0f);
            return percent + "%";
        }

        @Override
        protected void m_5697_() {
            float intensity = sliderToIntensity(this.f_93577_);
            // Rounding to hundredths makes the stored value match the whole percent shown; slider
            // 0.333 gives -0.334, stored as -0.33.
            data.sprintArmSwingIntensity = Math.round(intensity * 100.0f) / 100.0f;
            m_5695_();
        }

        private void setIntensity(float intensity) {
            this.f_93577_ = toSliderValue(intensity);
            m_5695_();
        }

        /**
         * No clamp here; 1.0 maps to the right end and -1.0 to the left.
         */
        private static double toSliderValue(float intensity) {
            float min = -1.0f;
            float max = 1.0f;
            return (intensity - min) / (max - min);
        }

        private static float sliderToIntensity(double sliderValue) {
            float min = -1.0f;
            float max = 1.0f;
            float clamped = (float) Math.min(1.0, Math.max(0.0, sliderValue));
            return min + (max - min) * clamped;
        }
    }

    /**
     * Same -1 to 1 range shown as a percentage, but it stores the unrounded value in
     * data.sprintArmSwingSpeed.
     */
    private static final class SprintArmSwingSpeedSlider extends StyledConfigSlider {
        private final PunchyConfig.Data data;

        private SprintArmSwingSpeedSlider(int x, int y, int width, int height, PunchyConfig.Data data) {
            super(x, y, width, height, Component.m_237119_(), toSliderValue(data.sprintArmSwingSpeed));
            this.data = data;
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            float speed = sliderToSpeed(this.f_93577_);
            int percent = Math.round(speed * 100.0f);
            MutableComponent label = Component.m_237115_("punchy.config.option.sprint_arm_swing_speed");
            MutableComponent valueLabel = Component.m_237113_(percent + "%");
            this.m_93666_(label.m_6881_().m_130946_(": ").m_7220_(valueLabel));
        }

        @Override
        protected String sliderLabel() {
            return Component.m_237115_("punchy.config.option.sprint_arm_swing_speed").getString();
        }

        @Override
        protected String sliderValueText() {
            int percent = Math.round(sliderToSpeed(this.f_93577_) * 100.0f);
            return percent + "%";
        }

        @Override
        protected void m_5697_() {
            data.sprintArmSwingSpeed = sliderToSpeed(this.f_93577_);
        }

        private void setSpeed(float speed) {
            this.f_93577_ = toSliderValue(speed);
            m_5695_();
        }

        /**
         * Clamps the mapped value to 0..1, so stored speeds outside -1 to 1 put the thumb at an
         * end.
         */
        private static double toSliderValue(float speed) {
            return Mth.m_14008_((speed - -1.0f) / 2.0f, 0.0, 1.0);
        }

        /**
         * No clamp: slider 0.75 gives -1 + 1.5 = 0.5, shown as 50%.
         */
        private static float sliderToSpeed(double sliderValue) {
            float value = (float) sliderValue;
            return -1.0f + value * 2.0f;
        }
    }

    /**
     * Maps 0 to 90 degrees onto the slider and stores whole degrees; anything above 85 is labelled
     * "never".
     */
    private static final class FirstPersonHidePitchSlider extends StyledConfigSlider {
        private final PunchyConfig.Data data;

        private FirstPersonHidePitchSlider(int x, int y, int width, int height, PunchyConfig.Data data) {
            super(x, y, width, height, Component.m_237119_(), toSliderValue(data.firstPersonModelHidePitch));
            this.data = data;
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            float pitch = sliderToPitch(this.f_93577_);
            String formatted = valueText(pitch);
            this.m_93666_(Component.m_237115_("punchy.config.option.firstperson_hide_pitch")
                .m_7220_(Component.m_237113_(": "))
                .m_7220_(Component.m_237113_(formatted)));
        }

        @Override
        protected String sliderLabel() {
            return Component.m_237115_("punchy.config.option.firstperson_hide_pitch").getString();
        }

        @Override
        protected String sliderValueText() {
            return valueText(sliderToPitch(this.f_93577_));
        }

        @Override
        protected String sliderReservedValueText() {
            return "never";
        }

        @Override
        protected void m_5697_() {
            float pitch = sliderToPitch(this.f_93577_);
            // Rounds to a whole degree: slider 0.5 stores 45, and 0.95 gives 85.5, stored as 86
            // and shown as "never".
            data.firstPersonModelHidePitch = Math.round(pitch);
        }

        // Pitches above 85 degrees mean the model is never hidden.
        private static String valueText(float pitch) {
            if (pitch > 85.0f) {
                return "never";
            }
            return String.format(Locale.ROOT, "%.0f", pitch);
        }

        private void setPitch(float pitch) {
            this.f_93577_ = toSliderValue(pitch);
            m_5695_();
        }

        /**
         * 60 degrees, the reset value, becomes 60 / 90 = 0.667.
         */
        private static double toSliderValue(float pitch) {
            float min = 0.0f;
            float max = 90.0f;
            return (pitch - min) / (max - min);
        }

        /**
         * Clamps the slider value before mapping, so the pitch stays within 0 to 90.
         */
        private static float sliderToPitch(double sliderValue) {
            float min = 0.0f;
            float max = 90.0f;
            float clamped = (float) Math.min(1.0, Math.max(0.0, sliderValue));
            return min + (max - min) * clamped;
        }
    }

    /**
     * One item in the modal: id and namespace are lowercased, searchName holds the lowercased text
     * the query is matched against, and icon is the stack drawn in its row.
     */
    private static final class BlacklistCatalogEntry {
        private final String id;
        private final String namespace;
        private final String displayName;
        private final String searchName;
        private final ItemStack icon;

        private BlacklistCatalogEntry(String id, String namespace, String displayName, String searchName, ItemStack icon) {
            this.id = id;
            this.namespace = namespace;
            this.displayName = displayName;
            this.searchName = searchName;
            this.icon = icon;
        }
    }

    /**
     * One namespace chip: the namespace it filters on and the name drawn on it.
     */
    private static final class BlacklistModFilter {
        private final String namespace;
        private final String displayName;

        private BlacklistModFilter(String namespace, String displayName) {
            this.namespace = namespace;
            this.displayName = displayName;
        }
    }

    /**
     * Base for every slider here: subclasses give the label and value text, and drawStyled draws
     * them through BedrockUiStyle instead of the super pass.
     */
    private abstract static class StyledConfigSlider extends AbstractSliderButton {
        protected StyledConfigSlider(int x, int y, int width, int height, Component message, double value) {
            super(x, y, width, height, message, value);
        }

        protected abstract String sliderLabel();

        protected abstract String sliderValueText();

        protected String sliderReservedValueText() {
            return sliderValueText();
        }

        /**
         * Returns without drawing when f_93624_ is false or no font is available.
         */
        protected void drawStyled(GuiGraphics graphics, int mouseX, int mouseY) {
            Minecraft mc = Minecraft.m_91087_();
            if (!this.f_93624_ || mc == null || mc.f_91062_ == null) {
                return;
            }
            // Highlighted when m_93696_ reports true or the pointer is over the slider, right and
            // bottom edges excluded.
            boolean highlighted = this.m_93696_()
                || (mouseX >= this.m_252754_() && mouseX < this.m_252754_() + this.m_5711_()
                    && mouseY >= this.m_252907_() && mouseY < this.m_252907_() + this.m_93694_());
            BedrockUiStyle.drawSlider(graphics, mc.f_91062_, this.m_252754_(), this.m_252907_(), this.m_5711_(), this.m_93694_(),
                sliderLabel(), sliderValueText(), this.f_93577_, highlighted, this.f_93623_);
        }
    }

    /**
     * A painted control's rectangle plus the key its click acts on: an item id, a namespace, or
     * one of the bulk sentinel keys.
     */
    private static final class BlacklistHitbox {
        private final int left;
        private final int top;
        private final int right;
        private final int bottom;
        private final String key;

        private BlacklistHitbox(int left, int top, int right, int bottom, String key) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.key = key;
        }
    }

}
