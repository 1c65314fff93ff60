/*
 * Builds a screen where each animation slot reported by PunchyAnimationManager gets a row whose
 * selector button cycles through that slot's pack options. A side panel, or a second page on
 * narrow windows, saves, loads and deletes named mix profiles through MixProfileManager. Choices
 * are held in the staged maps and only reach PunchyConfig when a profile is saved, so leaving with
 * unsaved edits asks first and can discard them. m_7856_ computes every layout coordinate and
 * creates the widgets; rebuildRows recreates the row widgets whenever the filter or a selection
 * changes, and updateRowVisibility places them against scrollOffset. Rendering hides the buttons
 * during the superclass pass and redraws them through BedrockUiStyle, and the delete confirmation
 * is a hand-drawn modal whose hit boxes are held in fields and checked by the input handlers
 * before anything else.
 */
package punchy.client.tuning;

import java.awt.Desktop;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.gui.BedrockUiStyle;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

/**
 * All layout is kept in int fields that m_7856_ recomputes, so the input handlers and the draw
 * methods read the same bounds; a change to any size or position has to go through m_7856_ or its
 * helpers for hit tests and drawing to stay in step.
 */
public final class MixThePacksScreen extends Screen {
    private static final int ROW_HEIGHT = 20;
    private static final int ROW_SPACING = 4;
    /**
     * Distance between the tops of two rows, 20 + 4 = 24; viewport sizing, wheel scrolling and
     * drag snapping all work in multiples of this.
     */
    private static final int ROW_STEP = ROW_HEIGHT + ROW_SPACING;
    private static final int SCROLLBAR_WIDTH = 8;
    private static final int SCROLLBAR_GAP = 6;
    /**
     * Width held back at the right of the list for the scrollbar, 8 + 6 = 14 px.
     */
    private static final int SCROLLBAR_RESERVE = SCROLLBAR_WIDTH + SCROLLBAR_GAP;
    private static final int EXPANDED_CHILD_INSET = 10;
    /**
     * Upper bound on profile row buttons; initProfilesPanel creates fewer when the panel is short,
     * but never fewer than one.
     */
    private static final int MAX_PROFILE_ROWS = 6;
    private static final int PROFILE_ROW_HEIGHT = 14;
    private static final int PANEL_GAP = 12;

    private final Screen parent;
    private final Set<String> expandedSlots = new HashSet<>();
    private final List<RowEntry> rows = new ArrayList<>();
    /**
     * Unscrolled top y of each entry in rows, at the same index; updateRowVisibility subtracts
     * scrollOffset from it whenever the list moves.
     */
    private final List<Integer> rowBaseY = new ArrayList<>();
    /**
     * Every widget added for the rows, kept so rebuildRows can take them off the screen before it
     * adds new ones.
     */
    private final List<AbstractWidget> rowWidgets = new ArrayList<>();
    /**
     * Fixed set of profile row buttons; scrolling rewrites their labels from profiles and
     * profileListScroll instead of creating new buttons.
     */
    private final List<Button> profileRowButtons = new ArrayList<>();
    private List<String> profiles = List.of();

    private Button doneButton;
    private Button resetOrderButton;
    private EditBox filterBox;
    private EditBox profileNameBox;
    private Button saveProfileButton;
    private Button loadProfileButton;
    private Button deleteProfileButton;
    private Button openProfilesButton;

    /**
     * Index into profiles, or -1 for no selection; selectedProfileName range-checks it before any
     * lookup.
     */
    private int selectedProfile = -1;
    /**
     * Index of the profile shown in the top row button, clamped to 0..profiles.size() -
     * profileVisibleRows.
     */
    private int profileListScroll = 0;
    private String statusMessage = "";
    /**
     * Pixel offset of the main list, kept within 0..maxScroll by recalcScroll and by each handler
     * that changes it.
     */
    private int scrollOffset = 0;
    private int maxScroll = 0;
    private boolean draggingMainScrollbar = false;

    private int listLeft = 0;
    private int listRight = 0;
    private int listTop = 0;
    private int listBottom = 0;

    private int containerLeft = 0;
    private int containerTop = 0;
    private int containerRight = 0;
    private int containerBottom = 0;

    private int selectorWidth = 0;
    private int rowWidth = 0;
    private int profilePanelX = 0;
    private int profilePanelW = 0;

    private int listTitleX = 0;
    private int listTitleY = 0;

    private int profilePanelTop = 0;
    private int profilesTitleX = 0;
    private int profilesTitleY = 0;
    private int profileListX = 0;
    private int profileListY = 0;
    private int profileListW = 0;
    private int profileListH = 0;
    private int profileVisibleRows = MAX_PROFILE_ROWS;
    private int profilePanelScroll = 0;
    private int profilePanelMaxScroll = 0;
    private int footerRowY = 0;
    /**
     * Set when the container is narrower than 640 px; the profile panel then gets its own page,
     * chosen by profilesPage and switched by pageButton.
     */
    private boolean compactLayout = false;
    private boolean profilesPage = false;
    private Button pageButton;
    private String filterText = "";

    /**
     * Set by selector presses and cleared by save, load, reset and discard; m_7379_ asks before
     * leaving while it is set, and m_7856_ keeps the staged maps instead of re-reading the config.
     */
    private boolean hasUnsavedProfileChanges = false;
    private PunchyConfig.Data mixSessionBaseline = null;
    private boolean initializedOnce = false;
    /**
     * Slot id to option id for the main selectors, edited in memory only until a save copies it
     * into PunchyConfig; a key that is present with a blank value still counts as an explicit
     * choice in stagedMainSelection.
     */
    private final Map<String, String> stagedPackSelections = new LinkedHashMap<>();
    /**
     * Keys are the slot id, a '|' and the lower-cased type, which lets stageMainSelection drop all
     * of a slot's type entries by prefix.
     */
    private final Map<String, String> stagedPackTypeSelections = new LinkedHashMap<>();
    /**
     * Lower-priority choices that stagedMainSelection consults when a slot has no staged entry;
     * initializeStagedSelectionsFromCurrent empties them.
     */
    private final Map<String, String> previewPackSelections = new LinkedHashMap<>();
    private final Map<String, String> previewPackTypeSelections = new LinkedHashMap<>();
    /**
     * While true the modal owns input: clicks, drags, wheel and keys are consumed, and tooltips
     * are not drawn.
     */
    private boolean deleteProfileConfirmOpen = false;
    private String pendingDeleteProfileName = null;
    /**
     * Bounds of the delete modal and its two buttons, filled by recalcDeleteConfirmLayout; the
     * click handler and the overlay both read these same values, so what is hit is what is drawn.
     */
    private int deleteModalLeft = 0;
    private int deleteModalTop = 0;
    private int deleteModalRight = 0;
    private int deleteModalBottom = 0;
    private int deleteConfirmButtonLeft = 0;
    private int deleteConfirmButtonTop = 0;
    private int deleteConfirmButtonRight = 0;
    private int deleteConfirmButtonBottom = 0;
    private int deleteCancelButtonLeft = 0;
    private int deleteCancelButtonTop = 0;
    private int deleteCancelButtonRight = 0;
    private int deleteCancelButtonBottom = 0;

    /**
     * The parent is the screen that m_7379_ returns to.
     */
    public MixThePacksScreen(Screen parent) {
        super(Component.m_237115_("punchy.mixpacks.title"));
        this.parent = parent;
    }

    /**
     * Rebuilds the whole layout and every widget, and runs again each time the page button is
     * pressed, so anything that must survive (filter text, typed profile name, staged edits) is
     * held in fields read here before the widgets are recreated.
     */
    @Override
    protected void m_7856_() {
        // The name box is about to be replaced and refreshProfiles will overwrite its text with
        // the selected profile, so the typed draft is captured here and put back near the end.
        String profileDraft = profileNameBox == null ? "" : profileNameBox.m_94155_();
        this.m_169413_();
        this.rows.clear();
        this.rowBaseY.clear();
        this.rowWidgets.clear();
        this.profileRowButtons.clear();
        this.scrollOffset = 0;
        // Staged edits survive a rebuild only when the screen has run before and has unsaved
        // changes; otherwise the staged maps are reloaded from the current config and the preview
        // maps are emptied.
        boolean preserveStagedChanges = initializedOnce && hasUnsavedProfileChanges;
        if (!preserveStagedChanges) {
            mixSessionBaseline = PunchyConfig.snapshot();
            hasUnsavedProfileChanges = false;
            initializeStagedSelectionsFromCurrent();
        }
        initializedOnce = true;

        int padding = 10;
        // For an 854x480 window: width min(720, 842) = 720 and height min(310, 468) = 310; the
        // local top is (480 - 310) / 2 = 85, so the field containerTop becomes 119,
        // containerBottom 395 and footerRowY 363, and 720 is not below 640, so the layout is wide.
        int containerWidth = Math.min(720, f_96543_ - 12);
        int containerHeight = Math.min(310, f_96544_ - 12);
        // This local shadows the field containerTop for the rest of the method, so containerBottom
        // and contentTop are measured from the unshifted top, while the field gets the 34 px shift
        // that m_88315_ takes back off when it draws the window.
        int containerTop = (f_96544_ - containerHeight) / 2;
        this.containerLeft = (f_96543_ - containerWidth) / 2;
        this.containerTop = containerTop + 34;
        this.containerRight = containerLeft + containerWidth;
        this.containerBottom = containerTop + containerHeight;
        this.footerRowY = containerBottom - 32;
        this.compactLayout = containerWidth < 640;

        // Content starts 40 px under the unshifted top; the compact layout adds 24 more so the
        // full-width page button, placed at that same y, sits above the content.
        int contentTop = containerTop + 40;
        if (compactLayout) {
            contentTop += 24;
        }

        // Wide layout gives a fixed 200 px panel against the right padding; compact gives the full
        // inner width, because the panel has the page to itself.
        this.profilePanelW = compactLayout
            ? containerWidth - (padding * 2)
            : 200;
        this.profilePanelX = compactLayout
            ? containerLeft + padding
            : (containerRight - padding - profilePanelW);
        this.profilePanelTop = contentTop;
        this.listLeft = compactLayout ? containerLeft + padding : (containerLeft + padding);
        int listMaxRight = compactLayout ? (containerRight - padding) : (profilePanelX - PANEL_GAP);
        this.listRight = listMaxRight;
        listTop = contentTop;
        listBottom = footerRowY - 8;
        // With the wide example (listLeft 77, listRight 565) available is 565 - 77 - 14 - 6 = 468,
        // so selectorWidth is min(150, 234) = 150 and rowWidth 318, and a name plus selector spans
        // 318 + 6 + 150 = 474.
        int available = listRight - listLeft - SCROLLBAR_RESERVE - SCROLLBAR_GAP;
        selectorWidth = Math.min(150, available / 2);
        rowWidth = available - selectorWidth;
        listTitleX = listLeft;
        listTitleY = listTop - 14;

        // Switches between the editor page and the profiles page; focus is cleared because m_7856_
        // replaces every widget, and the label names the page the press leads to.
        pageButton = this.m_142416_(Button.m_253074_(Component.m_237115_(profilesPage ? "punchy.tuning.ui.editor_tab" : "punchy.tuning.ui.profiles"), b -> {
            profilesPage = !profilesPage;
            this.m_7522_(null);
            m_7856_();
        }).m_252794_(listLeft, containerTop + 40).m_253046_(containerWidth - padding * 2, 20).m_253136_());

        // Same width as a row name plus its selector, so the search box lines up with the rows
        // beneath it.
        filterBox = this.m_142416_(new EditBox(this.f_96547_, listLeft, listTop, rowWidth + SCROLLBAR_GAP + selectorWidth, 20, Component.m_237115_("punchy.mixpacks.search")));
        filterBox.m_94199_(80);
        filterBox.m_94144_(filterText == null ? "" : filterText);
        filterBox.m_257771_(Component.m_237115_("punchy.mixpacks.search"));
        // Every edit stores the text and rebuilds the rows at once; filterText outlives the box,
        // so a later m_7856_ restores it.
        filterBox.m_94151_(value -> {
            filterText = value == null ? "" : value;
            rebuildRows();
        });
        // Rows start below the search box: 20 px for the box, 4 px spacing and a 2 px margin, 26
        // px in all.
        listTop += 20 + ROW_SPACING + 2;
        // The footer buttons are created at 0,0 and sized and placed once initProfilesPanel has
        // run, because where they go depends on the layout mode.
        resetOrderButton = this.m_142416_(Button.m_253074_(
            Component.m_237115_("punchy.mixpacks.reset_resourcepack_order"),
            b -> applyResetToResourcePackOrderAndUnloadProfile()
            ).m_252794_(0, 0).m_253046_(220, 20).m_253136_());

        doneButton = this.m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), b -> this.m_7379_())
            .m_252794_(0, 0).m_253046_(profilePanelW, 20).m_253136_());

        // initProfilesPanel has to run before the footer is placed and before refreshProfiles,
        // which writes into profileNameBox.
        initProfilesPanel();
        if (compactLayout) {
            // Compact: the two buttons share the panel width; for a 600 px window the panel is 568
            // px, so reset gets (568 - 4) / 2 = 282 and done 568 - 282 - 4 = 282.
            int footerButtonWidth = (profilePanelW - 4) / 2;
            resetOrderButton.m_252865_(profilePanelX);
            resetOrderButton.m_253211_(footerRowY);
            resetOrderButton.m_93674_(footerButtonWidth);
            doneButton.m_252865_(profilePanelX + footerButtonWidth + 4);
            doneButton.m_253211_(footerRowY);
            doneButton.m_93674_(profilePanelW - footerButtonWidth - 4);
        } else {
            // Wide: reset spans the list column and done spans the profile column, both on the
            // footer row.
            resetOrderButton.m_252865_(listLeft);
            resetOrderButton.m_253211_(footerRowY);
            resetOrderButton.m_93674_(listRight - listLeft);
            doneButton.m_252865_(profilePanelX);
            doneButton.m_253211_(footerRowY);
            doneButton.m_93674_(profilePanelW);
        }
        // Order matters: rebuildRows needs listTop after the search-box shift, and the draft name
        // can only be restored after refreshProfiles has overwritten the box.
        recalcProfilePanelScroll();
        refreshProfiles(true);
        rebuildRows();
        recalcDeleteConfirmLayout();
        profileNameBox.m_94144_(profileDraft);
        // Runs last so the widgets just created take on the current page's visibility.
        applyPageVisibility();
    }

    /**
     * In the wide layout both halves are shown and the page button is hidden; in the compact
     * layout profilesPage picks one half. Both flags are set to the same value for each widget,
     * and the row and profile-row buttons go through their own update methods, which apply the
     * same page test.
     */
    private void applyPageVisibility() {
        boolean showProfiles = !compactLayout || profilesPage;
        for (AbstractWidget widget : List.of(profileNameBox, saveProfileButton, loadProfileButton, deleteProfileButton, openProfilesButton)) {
            widget.f_93624_ = showProfiles;
            widget.f_93623_ = showProfiles;
        }
        pageButton.f_93624_ = pageButton.f_93623_ = compactLayout;
        filterBox.f_93623_ = !compactLayout || !profilesPage;
        filterBox.f_93624_ = filterBox.f_93623_;
        updateProfileRowButtons();
        updateRowVisibility();
    }

    /**
     * Lays out the profile column from the top down: the list well, the name box, the save and
     * load pair, delete, and the open-folder button pinned just above the footer row.
     */
    private void initProfilesPanel() {
        profilesTitleX = profilePanelX;
        profilesTitleY = profilePanelTop;

        profileListX = profilePanelX;
        profileListY = profilePanelTop;
        profileListW = profilePanelW;
        // Height set aside below the list for the name box and the button rows.
        int buttonAreaHeight = 72;
        int openFolderButtonHeight = 20;
        int openFolderButtonGap = 4;
        int openFolderY = footerRowY - (openFolderButtonHeight + openFolderButtonGap);
        // With footerRowY 363 and a panel top of 125: openFolderY is 363 - 24 = 339, usable is 335
        // - 125 - 72 = 138, and 138 / 14 gives 9 rows, clamped to 6, so the list is 84 px tall;
        // even a very short window keeps one row.
        int usableHeight = (openFolderY - openFolderButtonGap) - profilePanelTop - buttonAreaHeight;
        int fittingRows = usableHeight / PROFILE_ROW_HEIGHT;
        profileVisibleRows = Mth.m_14045_(fittingRows, 1, MAX_PROFILE_ROWS);
        profileListH = profileVisibleRows * PROFILE_ROW_HEIGHT;

        profileNameBox = this.m_142416_(new EditBox(this.f_96547_, profilePanelX, profileListY + profileListH + 6, profilePanelW, 20, Component.m_237115_("punchy.tuning.ui.profile_name")));
        profileNameBox.m_94199_(64);

        // Save and load share one row with a 4 px gap; a 200 px panel gives each 98 px.
        int halfButtonW = (profilePanelW - 4) / 2;
        // A blank name falls back to 'mix_profile'. The staged maps are written into PunchyConfig
        // before saveCurrentAs is called, and the force-override flag is passed through unchanged;
        // if the save returns false, the maps saved in beforeSave are put back, so a failed save
        // leaves the config as it was.
        saveProfileButton = this.m_142416_(Button.m_253074_(Component.m_237115_("punchy.tuning.ui.save_profile"), b -> {
            String name = profileNameBox.m_94155_();
            if (name == null || name.isBlank()) {
                name = "mix_profile";
                profileNameBox.m_94144_(name);
            }
            PunchyConfig.Data beforeSave = PunchyConfig.snapshot();
            PunchyConfig.replaceAnimationPackSelections(
                stagedPackSelections,
                stagedPackTypeSelections,
                beforeSave.mixSpecificForceOverride);

            boolean ok = MixProfileManager.saveCurrentAs(name);
            if (!ok) {
                PunchyConfig.replaceAnimationPackSelections(
                    beforeSave.animationPackSelections,
                    beforeSave.animationPackTypeSelections,
                    beforeSave.mixSpecificForceOverride);
            } else if (this.f_96541_ != null) {
                PunchyTuningConfig.reloadActiveProfileFast(this.f_96541_.m_91098_());
            }
            statusMessage = ok
                ? Component.m_237110_("punchy.tuning.ui.status.profile_saved", new Object[]{name}).getString()
                : Component.m_237115_("punchy.tuning.ui.status.profile_save_failed").getString();
            if (ok) {
                hasUnsavedProfileChanges = false;
                mixSessionBaseline = PunchyConfig.snapshot();
                initializeStagedSelectionsFromCurrent();
            }
            // Passing true moves the highlight to the active profile after the save.
            refreshProfiles(true);
            rebuildRows();
        }).m_252794_(profilePanelX, profileNameBox.m_252907_() + buttonAreaHeight / 3).m_253046_(halfButtonW, 20).m_253136_());

        // Loads the highlighted profile, and a missing selection counts as a failure; on success
        // the staged maps are refilled from the updated config and the unsaved flag is cleared.
        loadProfileButton = this.m_142416_(Button.m_253074_(Component.m_237115_("punchy.tuning.ui.load_profile"), b -> {
            String selected = selectedProfileName();
            boolean ok = selected != null && MixProfileManager.loadProfile(selected);
            statusMessage = ok
                ? Component.m_237110_("punchy.tuning.ui.status.profile_loaded", new Object[]{selected}).getString()
                : Component.m_237115_("punchy.tuning.ui.status.profile_load_failed").getString();
            if (ok) {
                hasUnsavedProfileChanges = false;
                mixSessionBaseline = PunchyConfig.snapshot();
                initializeStagedSelectionsFromCurrent();
            }
            // Passing false keeps the user's highlight wherever it is still in range.
            refreshProfiles(false);
            rebuildRows();
        }).m_252794_(profilePanelX + halfButtonW + 4, profileNameBox.m_252907_() + buttonAreaHeight / 3).m_253046_(profilePanelW - halfButtonW - 4, 20).m_253136_());

        // Only opens the modal; the deletion itself happens in confirmDeleteProfile.
        deleteProfileButton = this.m_142416_(Button.m_253074_(Component.m_237115_("punchy.tuning.ui.delete_profile"), b -> {
            openDeleteProfileConfirm();
        }).m_252794_(profilePanelX, profileNameBox.m_252907_() + 46).m_253046_(profilePanelW, 20).m_253136_());

        openProfilesButton = this.m_142416_(Button.m_253074_(Component.m_237115_("punchy.tuning.ui.open_profiles_folder"), b -> {
            boolean ok = openProfilesFolder();
            statusMessage = ok
                ? Component.m_237115_("punchy.tuning.ui.status.profiles_folder_opened").getString()
                : Component.m_237115_("punchy.tuning.ui.status.profiles_folder_open_failed").getString();
        }).m_252794_(profilePanelX, openFolderY).m_253046_(profilePanelW, openFolderButtonHeight).m_253136_());

        // One button per visible row, each bound to its row index rather than to a profile, so the
        // same button selects whichever profile scrolling has moved into it; the height is one
        // less than the row pitch, which leaves a 1 px gap.
        for (int i = 0; i < profileVisibleRows; i++) {
            int rowIndex = i;
            Button row = this.m_142416_(Button.m_253074_(Component.m_237119_(), b -> selectProfileAtVisibleRow(rowIndex))
                .m_252794_(profileListX, profileListY + (i * PROFILE_ROW_HEIGHT))
                .m_253046_(profileListW, PROFILE_ROW_HEIGHT - 1)
                .m_253136_());
            profileRowButtons.add(row);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        BedrockUiStyle.drawBackdrop(graphics, f_96543_, f_96544_);

        // The window top goes back up 34 px from containerTop, matching the offset added in
        // m_7856_, and is held at 2 or more on tiny windows.
        BedrockUiStyle.drawWindow(graphics, this.f_96547_, this.f_96539_.getString(), containerLeft, Math.max(2, containerTop - 34), containerRight, containerBottom);

        int leftSectionTop = (filterBox != null ? filterBox.m_252907_() : listTop) - 4;
        int leftSectionLeft = listLeft - 4;
        int leftSectionRight = listRight + 4;
        // Both sections reach 6 px below the footer buttons, so they enclose the lists and the
        // footer row.
        int leftSectionBottom = resetOrderButton.m_252907_() + resetOrderButton.m_93694_() + 6;
        BedrockUiStyle.drawSection(graphics, leftSectionLeft, leftSectionTop, leftSectionRight, leftSectionBottom, false);

        int rightSectionLeft = profilePanelX - 4;
        int rightSectionRight = profilePanelX + profilePanelW + 4;
        int rightSectionTop = leftSectionTop;
        int rightSectionBottom = doneButton.m_252907_() + doneButton.m_93694_() + 6;
        // The right frame is drawn only in the wide layout; in the compact layout the left frame
        // alone covers the shared column.
        if (!compactLayout) {
            BedrockUiStyle.drawSection(graphics, rightSectionLeft, rightSectionTop, rightSectionRight, rightSectionBottom, false);
        }
        if (!compactLayout || profilesPage) {
            BedrockUiStyle.drawListWell(graphics, profileListX, profileListY, profileListX + profileListW, profileListY + profileListH);
        }

        drawExpandedTypeGroups(graphics);

        // Every button with f_93624_ set is blanked and hidden for the superclass pass so that
        // pass draws no buttons; the loop after it restores each label and flag in the same order,
        // and drawStyledButtons then paints the buttons itself.
        List<Button> hidden = new ArrayList<>();
        List<Component> prevMessages = new ArrayList<>();
        for (GuiEventListener child : this.m_6702_()) {
            if (!(child instanceof Button button)) {
                continue;
            }
            if (!button.f_93624_) {
                continue;
            }
            hidden.add(button);
            prevMessages.add(button.m_6035_());
            button.m_93666_(Component.m_237119_());
            button.f_93624_ = false;
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        for (int i = 0; i < hidden.size(); i++) {
            hidden.get(i).m_93666_(prevMessages.get(i));
            hidden.get(i).f_93624_ = true;
        }

        // Status text is clipped to the container width less 20 px and drawn 10 px above the
        // container's bottom edge.
        graphics.m_280488_(this.f_96547_, this.f_96547_.m_92834_(statusMessage == null ? "" : statusMessage, containerRight - containerLeft - 20), containerLeft + 10, containerBottom - 10, 0xFF6BC349);
        drawStyledButtons(graphics, mouseX, mouseY);
        drawRowIcons(graphics);

        drawScrollbar(graphics);
        // Tooltips are left out while the modal is open so they cannot cover it.
        if (!deleteProfileConfirmOpen) {
            BedrockUiStyle.drawTooltips(graphics, this.f_96547_, this.m_6702_(), mouseX, mouseY);
        }
        drawDeleteProfileConfirmOverlay(graphics, mouseX, mouseY);
    }

    /**
     * Only the delete button is drawn in the destructive style; drawBlacklistButtonStyle skips
     * null and hidden buttons, so every button can be listed here whatever page is showing.
     */
    private void drawStyledButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        for (AbstractWidget widget : rowWidgets) {
            if (!(widget instanceof Button button)) {
                continue;
            }
            drawBlacklistButtonStyle(graphics, button, mouseX, mouseY, false);
        }
        for (Button button : profileRowButtons) {
            drawBlacklistButtonStyle(graphics, button, mouseX, mouseY, false);
        }
        drawBlacklistButtonStyle(graphics, pageButton, mouseX, mouseY, false);
        drawBlacklistButtonStyle(graphics, resetOrderButton, mouseX, mouseY, false);
        drawBlacklistButtonStyle(graphics, doneButton, mouseX, mouseY, false);
        drawBlacklistButtonStyle(graphics, saveProfileButton, mouseX, mouseY, false);
        drawBlacklistButtonStyle(graphics, loadProfileButton, mouseX, mouseY, false);
        drawBlacklistButtonStyle(graphics, deleteProfileButton, mouseX, mouseY, true);
        drawBlacklistButtonStyle(graphics, openProfilesButton, mouseX, mouseY, false);
    }

    /**
     * A profile row is drawn as selected when its visible index plus profileListScroll equals
     * selectedProfile, and done and save get the primary style.
     */
    private void drawBlacklistButtonStyle(GuiGraphics graphics, Button button, int mouseX, int mouseY, boolean destructiveAction) {
        if (button == null || !button.f_93624_) {
            return;
        }

        boolean selectedProfileRow = profileRowButtons.contains(button)
            && (profileRowButtons.indexOf(button) + profileListScroll) == selectedProfile;
        boolean isPrimary = button == doneButton || button == saveProfileButton;
        BedrockUiStyle.drawButton(graphics, this.f_96547_, button, mouseX, mouseY, selectedProfileRow, isPrimary, destructiveAction, selectedProfileRow);
    }

    private static final long NAME_SCROLL_INTERVAL_MS = 150L;

    private String resolveScrollableButtonLabel(String source, int maxTextWidth, boolean hovered) {
        if (source == null || source.isEmpty()) {
            return "";
        }
        if (this.f_96547_.m_92895_(source) <= maxTextWidth) {
            return source;
        }
        if (!hovered) {
            if (maxTextWidth > this.f_96547_.m_92895_("...")) {
                return this.f_96547_.m_92834_(source, maxTextWidth - this.f_96547_.m_92895_("...")) + "...";
            }
            return this.f_96547_.m_92834_(source, maxTextWidth);
        }

        // Smooth continuous scrolling: produce a window of the padded source based on elapsed time.
        String padded = source + "   ";
        int paddedWidth = padded.length();
        if (paddedWidth <= 1) {
            return this.f_96547_.m_92834_(source, maxTextWidth);
        }
        long now = System.currentTimeMillis();
        int offset = (int) ((now / NAME_SCROLL_INTERVAL_MS) % paddedWidth);
        String rotated = padded.substring(offset) + padded.substring(0, offset);
        String window = this.f_96547_.m_92834_(rotated, maxTextWidth);
        if (window.isBlank()) {
            window = this.f_96547_.m_92834_(source, maxTextWidth);
        }
        return window;
    }

    private void drawExpandedTypeGroups(GuiGraphics graphics) {
        if ((compactLayout && profilesPage) || rows.isEmpty()) {
            return;
        }
        int groupLeft = listLeft;
        int groupRight = listLeft + rowWidth + SCROLLBAR_GAP + selectorWidth;

        for (int i = 0; i < rows.size(); i++) {
            RowEntry row = rows.get(i);
            if (!row.child()) {
                continue;
            }
            String slot = row.slotId();
            int start = i;
            int end = i;
            while ((end + 1) < rows.size()) {
                RowEntry next = rows.get(end + 1);
                if (!next.child() || !slot.equals(next.slotId())) {
                    break;
                }
                end++;
            }

            int startY = rowBaseY.get(start) - scrollOffset;
            int endY = rowBaseY.get(end) - scrollOffset + ROW_HEIGHT;
            int horizontalPadding = 0;
            int topPadding = 3;
            int bottomPadding = 3;
            int left = groupLeft - horizontalPadding;
            int right = groupRight + horizontalPadding;
            int top = Math.max(listTop, startY - topPadding);
            int bottom = Math.min(listBottom, endY + bottomPadding);
            if (bottom <= top) {
                i = end;
                continue;
            }

            int fill = 0xFF292A2B;
            int border = 0xFF5D5E60;
            graphics.m_280509_(left, top, right, bottom, fill);
            graphics.m_280509_(left, top, right, top + 1, border);
            graphics.m_280509_(left, bottom - 1, right, bottom, border);
            graphics.m_280509_(left, top, left + 1, bottom, border);
            graphics.m_280509_(right - 1, top, right, bottom, border);
            i = end;
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (deleteProfileConfirmOpen) {
            recalcDeleteConfirmLayout();
            if (button == 0 || button == 0) {
                if (isMouseInside(mouseX, mouseY, deleteConfirmButtonLeft, deleteConfirmButtonTop, deleteConfirmButtonRight, deleteConfirmButtonBottom)) {
                    confirmDeleteProfile();
                    return true;
                }
                if (isMouseInside(mouseX, mouseY, deleteCancelButtonLeft, deleteCancelButtonTop, deleteCancelButtonRight, deleteCancelButtonBottom)) {
                    cancelDeleteProfileConfirm();
                    return true;
                }
                if (!isMouseInside(mouseX, mouseY, deleteModalLeft, deleteModalTop, deleteModalRight, deleteModalBottom)) {
                    cancelDeleteProfileConfirm();
                    return true;
                }
            }
            return true;
        }
        // A left press on the scrollbar strip starts a drag and jumps the list to that point at
        // once; other clicks go on to the widgets.
        if (button == 0 && isMouseOverList(mouseX, mouseY) && isMouseOverScrollBar(mouseX, mouseY)) {
            draggingMainScrollbar = true;
            updateScrollFromMouse(mouseY);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Releasing the left button always ends a scrollbar drag, wherever the pointer is.
        if (button == 0) {
            draggingMainScrollbar = false;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Drags are swallowed under the modal; otherwise a drag that began on the bar keeps
        // scrolling even after the pointer leaves the strip.
        if (deleteProfileConfirmOpen) {
            return true;
        }
        if (button == 0 && draggingMainScrollbar) {
            updateScrollFromMouse(mouseY);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollDelta) {
        if (deleteProfileConfirmOpen) {
            return true;
        }
        if (scrollDelta == 0) {
            return super.m_6050_(mouseX, mouseY, scrollDelta);
        }
        if (isMouseOverProfileList(mouseX, mouseY)) {
            int maxListScroll = Math.max(0, profiles.size() - profileVisibleRows);
            // Moving by the sign of the delta gives one entry per notch, kept in range: with 10
            // profiles and 6 rows the scroll stays within 0..4.
            profileListScroll = Mth.m_14045_(profileListScroll - (int) Math.signum(scrollDelta), 0, maxListScroll);
            updateProfileRowButtons();
            return true;
        }
        if (isMouseOverProfilePanel(mouseX, mouseY) && profilePanelMaxScroll > 0) {
            int delta = (int) Math.round(scrollDelta * 16d);
            setProfilePanelScroll(Mth.m_14045_(profilePanelScroll - delta, 0, profilePanelMaxScroll));
            return true;
        }
        if (!isMouseOverList(mouseX, mouseY) || maxScroll <= 0) {
            return super.m_6050_(mouseX, mouseY, scrollDelta);
        }
        // A notch of 1.0 moves 24 px, one ROW_STEP, so wheel scrolling stays row-aligned when the
        // offset starts aligned; the result is clamped to 0..maxScroll.
        int delta = (int) Math.round(scrollDelta * 24d);
        this.scrollOffset = Mth.m_14045_(this.scrollOffset - delta, 0, this.maxScroll);
        updateRowVisibility();
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (deleteProfileConfirmOpen) {
            if (keyCode == 256) {
                cancelDeleteProfileConfirm();
                return true;
            }
            if (keyCode == 257 || keyCode == 335) {
                confirmDeleteProfile();
                return true;
            }
            return true;
        }
        if (keyCode == 299) {
            this.m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        if (this.f_96541_ == null) {
            return;
        }
        if (deleteProfileConfirmOpen) {
            cancelDeleteProfileConfirm();
            return;
        }
        if (!hasUnsavedProfileChanges) {
            this.f_96541_.m_91152_(parent);
            return;
        }
        // Confirming discards the edits by refilling the staged maps from the config and returns
        // to parent; declining shows this screen again, and because hasUnsavedProfileChanges stays
        // true, a rerun of m_7856_ keeps the staged maps.
        this.f_96541_.m_91152_(new ConfirmScreen(
            confirmed -> {
                if (this.f_96541_ == null) {
                    return;
                }
                if (!confirmed) {
                    this.f_96541_.m_91152_(this);
                    return;
                }
                initializeStagedSelectionsFromCurrent();
                hasUnsavedProfileChanges = false;
                this.f_96541_.m_91152_(parent);
            },
            Component.m_237115_("punchy.tuning.ui.confirm_unsaved_profile.title"),
            Component.m_237115_("punchy.tuning.ui.confirm_unsaved_profile.message"),
            Component.m_237115_("punchy.tuning.ui.confirm_unsaved_profile.ignore_exit"),
            Component.m_237115_("punchy.tuning.ui.confirm_unsaved_profile.cancel")
        ));
    }

    /**
     * Shrinks the viewport to a whole number of rows and moves listBottom to match, so a partly
     * shown row never counts. With listTop 151 and listBottom 355: (208 / 24) = 8 rows, a viewport
     * of 8 * 24 - 4 = 188 and listBottom 339; 12 rows make 284 px of content and maxScroll 96.
     * Running it again on the aligned bottom gives the same 188.
     */
    private void recalcScroll() {
        int totalHeight = rows.isEmpty() ? 0 : rows.size() * ROW_STEP - ROW_SPACING;
        int viewportHeight = Math.max(0, ((listBottom - listTop + ROW_SPACING) / ROW_STEP) * ROW_STEP - ROW_SPACING);
        listBottom = listTop + viewportHeight;
        this.maxScroll = Math.max(0, totalHeight - viewportHeight);
        this.scrollOffset = Mth.m_14045_(this.scrollOffset, 0, this.maxScroll);
    }

    /**
     * Runs after every filter change and selector press, so the previous row widgets are removed
     * before new ones are added; scrollOffset is kept and only re-clamped by recalcScroll.
     */
    private void rebuildRows() {
        if (!rows.isEmpty()) {
            for (AbstractWidget widget : rowWidgets) {
                this.m_169411_(widget);
            }
        }
        rows.clear();
        rowBaseY.clear();
        rowWidgets.clear();

        // The manager's list is copied so the reordering below does not change it, and a null list
        // simply yields no rows.
        List<String> rawSlots = PunchyAnimationManager.getMixPackAnimationNames();
        List<String> slots = rawSlots == null ? new ArrayList<>() : new ArrayList<>(rawSlots);

        // The empty-hand slot, keyed 'kind:empty_hand', is moved to the top when present; all
        // other slots keep the manager's order.
        String emptyKey = "kind:" + VanillaFirstPersonItemLayer.ToolKind.EMPTY_HAND.name().toLowerCase(Locale.ROOT);
        if (slots.remove(emptyKey)) {
            slots.add(0, emptyKey);
        }

        for (String slotId : slots) {
            if (!matchesFilter(slotId)) {
                continue;
            }
            addMainRow(slotId);
        }

        recalcScroll();
        updateRowVisibility();
    }

    /**
     * A row's unscrolled y is its index times ROW_STEP below listTop, so rows.size() is read
     * before the new entry is added.
     */
    private void addMainRow(String slotId) {

        List<PunchyAnimationManager.PackOption> options = PunchyAnimationManager.getMixPackOptions(slotId);
        String stagedSelection = stagedMainSelection(slotId);
        int selectedIndex = selectedIndex(options, stagedSelection);
        int y = listTop + (rows.size() * ROW_STEP);

        String rowName = PunchyAnimationManager.getMixPackEntryLabel(slotId);
        if (rowName == null || rowName.isBlank()) {
            rowName = slotId;
        }

        // The name button's action is empty; it carries the label and gives drawRowIcons the
        // position for the icon.
        Button name = this.m_142416_(Button.m_253074_(Component.m_237113_(rowName), b -> {
        })
            .m_252794_(listLeft, y)
            .m_253046_(rowWidth, ROW_HEIGHT)
            .m_253136_());

        // Moves to the next option and wraps: with 3 options and the current one at index 2, the
        // next is (2 + 1) % 3 = 0. The index is read again from the staged maps on each press, and
        // because selectedIndex gives 0 for an unknown id, the first press on such a row picks
        // index 1. Each press rebuilds all rows, which replaces this button.
        Button selector = this.m_142416_(Button.m_253074_(Component.m_237113_(optionLabel(options, selectedIndex)), b -> {
            String current = stagedMainSelection(slotId);
            int idx = selectedIndex(options, current);
            int nextIdx = options.isEmpty() ? -1 : ((idx + 1) % options.size());
            if (nextIdx >= 0) {
                PunchyAnimationManager.PackOption option = options.get(nextIdx);
                stageMainSelection(slotId, option.optionId());
                hasUnsavedProfileChanges = true;
                rebuildRows();
            }
        })
            .m_252794_(listLeft + rowWidth + SCROLLBAR_GAP, y)
            .m_253046_(selectorWidth, ROW_HEIGHT)
            .m_253136_());

        // Main rows carry no entry type and are never children.
        rows.add(new RowEntry(slotId, null, false, name, selector));
        rowBaseY.add(y);
        rowWidgets.add(name);
        rowWidgets.add(selector);

    }

    /**
     * Case-insensitive substring match of the trimmed query against the slot id or its label, and
     * a blank query matches everything; 'SWO' matches 'kind:sword'.
     */
    private boolean matchesFilter(String slotId) {
        if (filterText == null || filterText.isBlank()) {
            return true;
        }
        String q = filterText.toLowerCase().trim();
        String slot = slotId == null ? "" : slotId.toLowerCase();
        String label = PunchyAnimationManager.getMixPackEntryLabel(slotId);
        String ll = label == null ? "" : label.toLowerCase();
        return slot.contains(q) || ll.contains(q);
    }

    /**
     * Icons are drawn after the buttons so they sit on top of the name labels. Only visible main
     * rows get one, 5 px in from the left and centred for a 16 px icon, which is 2 px down in a 20
     * px row.
     */
    private void drawRowIcons(GuiGraphics graphics) {
        for (RowEntry row : rows) {
            if (row == null || row.child() || !row.nameButton().f_93624_) {
                continue;
            }
            ItemStack stack = resolveDisplayStack(row.slotId());
            if (stack == null || stack.m_41619_()) {
                continue;
            }

            Button nameButton = row.nameButton();
            int iconX = nameButton.m_252754_() + 5;
            int iconY = nameButton.m_252907_() + Math.max(0, (nameButton.m_93694_() - 16) / 2);
            graphics.m_280480_(stack, iconX, iconY);
        }
    }

    /**
     * A 'specific:' id is looked up in the item registry by what follows the prefix, such as
     * 'specific:minecraft:stone'. A 'kind:' id is matched to a ToolKind by upper-casing, so
     * 'kind:sword' gives SWORD. Unknown items, unknown kinds and any other prefix all return
     * ItemStack.f_41583_.
     */
    private ItemStack resolveDisplayStack(String slotId) {
        if (slotId == null || slotId.isBlank()) {
            return ItemStack.f_41583_;
        }

        if (slotId.startsWith("specific:")) {
            String itemId = slotId.substring("specific:".length());
            // A null from m_135820_ is handled the same as an item that is not registered.
            ResourceLocation id = ResourceLocation.m_135820_(itemId);
            if (id != null) {
                Item item = BuiltInRegistries.f_257033_.m_6612_(id).orElse(Items.f_41852_);
                if (item != Items.f_41852_) {
                    return new ItemStack(item);
                }
            }
            return ItemStack.f_41583_;
        }

        if (slotId.startsWith("kind:")) {
            String kind = slotId.substring("kind:".length()).trim();
            try {
                VanillaFirstPersonItemLayer.ToolKind toolKind = VanillaFirstPersonItemLayer.ToolKind.valueOf(kind.toUpperCase(Locale.ROOT));
                return representativeStack(toolKind);
            } catch (IllegalArgumentException ignored) {
                return ItemStack.f_41583_;
            }
        }

        return ItemStack.f_41583_;
    }

    /**
     * Maps each ToolKind to one fixed item for the icon. EMPTY_HAND maps to Items.f_41852_, the
     * same value used as the not-found fallback, so it becomes ItemStack.f_41583_; kinds not
     * listed take the default item.
     */
    private ItemStack representativeStack(VanillaFirstPersonItemLayer.ToolKind kind) {
        Item item = switch (kind) {
            case SWORD -> Items.f_42388_;
            case AXE -> Items.f_42391_;
            case PICKAXE -> Items.f_42390_;
            case SHOVEL -> Items.f_42389_;
            case HOE -> Items.f_42392_;
            // The spear is looked up in the registry at run time instead of through an Items
            // constant.
            case SPEAR -> resolveSpearDisplayItem();
            case TRIDENT -> Items.f_42713_;
            case FOOD -> Items.f_42580_;
            case LANTERN -> Items.f_42778_;
            case CREATURE_BUCKET -> Items.f_151057_;
            case BUCKET -> Items.f_42447_;
            case MINECART -> Items.f_42449_;
            case BOAT -> Items.f_42453_;
            case BOW -> Items.f_42411_;
            case ARROW -> Items.f_42412_;
            case CROSSBOW -> Items.f_42717_;
            case SHIELD -> Items.f_42740_;
            case FISHING_ROD -> Items.f_42523_;
            case SPYGLASS -> Items.f_151059_;
            case FLINT -> Items.f_42409_;
            case MACE -> Items.f_42386_;
            case TORCH -> Items.f_42000_;
            case CHEST -> Items.f_42009_;
            case BUTTON_PLATE -> Items.f_41967_;
            case TRAPDOOR -> Items.f_42056_;
            case CARPET -> Items.f_42197_;
            case BED -> Items.f_42570_;
            case BLOCK, BUILDING_BLOCKS, FULL_BLOCK -> Items.f_41905_;
            case COLORED_BLOCKS -> Items.f_41937_;
            case NATURAL_BLOCKS -> Items.f_42276_;
            case FUNCTIONAL_BLOCKS -> Items.f_41960_;
            case REDSTONE -> Items.f_42451_;
            case EMPTY_HAND -> Items.f_41852_;
            default -> Items.f_42516_;
        };

        return item == Items.f_41852_ ? ItemStack.f_41583_ : new ItemStack(item);
    }

    /**
     * Tries 'minecraft:diamond_spear' first, then 'minecraft:spear', and if neither is registered
     * returns the same item as the TRIDENT case.
     */
    private Item resolveSpearDisplayItem() {
        ResourceLocation diamondSpearId = ResourceLocation.m_135820_("minecraft:diamond_spear");
        if (diamondSpearId != null) {
            Item diamondSpear = BuiltInRegistries.f_257033_.m_6612_(diamondSpearId).orElse(Items.f_41852_);
            if (diamondSpear != Items.f_41852_) {
                return diamondSpear;
            }
        }

        ResourceLocation spearId = ResourceLocation.m_135820_("minecraft:spear");
        if (spearId != null) {
            Item spear = BuiltInRegistries.f_257033_.m_6612_(spearId).orElse(Items.f_41852_);
            if (spear != Items.f_41852_) {
                return spear;
            }
        }

        return Items.f_42713_;
    }

    private void addTypeRows(String slotId) {
        List<String> types = PunchyAnimationManager.getMixPackExpandableEntryTypes(slotId);
        for (String type : types) {
            List<PunchyAnimationManager.PackOption> typeOptions = buildTypeOptionsForDisplay(slotId, type);
            String stagedTypeSelection = stagedTypeSelection(slotId, type);
            int typeIndex = selectedIndex(typeOptions, stagedTypeSelection);
            int y = listTop + (rows.size() * ROW_STEP);
            int childInset = Math.min(EXPANDED_CHILD_INSET, Math.max(4, rowWidth / 8));
            int childNameLeft = listLeft + childInset;
            int childNameWidth = Math.max(80, rowWidth - (childInset * 2));
            int childSelectorLeft = listLeft + rowWidth + SCROLLBAR_GAP - childInset;

            String label = "  - " + prettyTypeLabel(type);
            Button name = this.m_142416_(Button.m_253074_(Component.m_237113_(label), b -> {
            })
                .m_252794_(childNameLeft, y)
                .m_253046_(childNameWidth, ROW_HEIGHT)
                .m_253136_());
            name.f_93623_ = false;

            Button selector = this.m_142416_(Button.m_253074_(Component.m_237113_(optionLabel(typeOptions, typeIndex)), b -> {
                String currentType = stagedTypeSelection(slotId, type);
                int idx = selectedIndex(typeOptions, currentType);
                int nextIdx = typeOptions.isEmpty() ? -1 : ((idx + 1) % typeOptions.size());
                if (nextIdx >= 0) {
                    PunchyAnimationManager.PackOption next = typeOptions.get(nextIdx);
                    stageTypeSelection(slotId, type, next.optionId());
                    hasUnsavedProfileChanges = true;
                    rebuildRows();
                }
            })
                .m_252794_(childSelectorLeft, y)
                .m_253046_(selectorWidth, ROW_HEIGHT)
                .m_253136_());

            rows.add(new RowEntry(slotId, type, true, name, selector));
            rowBaseY.add(y);
            rowWidgets.add(name);
            rowWidgets.add(selector);
        }
    }

    /**
     * Moves each row's two buttons to the base y minus scrollOffset and shows only rows that fit
     * wholly between listTop and listBottom, so partial rows are hidden rather than clipped; on
     * the compact profiles page every row is hidden.
     */
    private void updateRowVisibility() {
        for (int i = 0; i < rows.size(); i++) {
            RowEntry row = rows.get(i);
            int base = rowBaseY.get(i);
            int y = base - scrollOffset;
            row.nameButton().m_253211_(y);
            row.selectorButton().m_253211_(y);

            boolean visible = (!compactLayout || !profilesPage)
                && y >= listTop
                && (y + ROW_HEIGHT) <= listBottom;
            row.nameButton().f_93624_ = visible;
            row.nameButton().f_93623_ = visible && !row.child();
            row.selectorButton().f_93624_ = visible;
            row.selectorButton().f_93623_ = visible;
        }
    }

    /**
     * The thumb's height is the viewport's share of the content, at least 10 px: with a 188 px
     * track and 284 px of rows it is round(188 * 188 / 284) = 124, which leaves 64 px of travel,
     * so scrollOffset 48 of 96 puts it 32 px down.
     */
    private void drawScrollbar(GuiGraphics graphics) {
        if ((compactLayout && profilesPage) || maxScroll <= 0) {
            return;
        }

        int barW = SCROLLBAR_WIDTH;
        int barX = listRight - barW;
        int barY = listTop;
        int barH = Math.max(1, listBottom - listTop);

        int trackBottom = listBottom;
        int totalRowsHeight = rows.size() * ROW_STEP - ROW_SPACING;
        int listHeight = listBottom - listTop;
        int thumbH = Math.max(10, Math.round(barH * ((float) listHeight / (float) totalRowsHeight)));
        int maxThumbOffset = barH - thumbH;
        int thumbOffset = maxScroll == 0 ? 0 : Math.round(maxThumbOffset * ((float) scrollOffset / (float) maxScroll));
        int thumbY = barY + thumbOffset;
        BedrockUiStyle.drawScrollbar(graphics, barX, barY, trackBottom, barW, thumbY, Math.min(trackBottom, thumbY + thumbH), draggingMainScrollbar);
    }

    /**
     * Bounds are inclusive on every side; on the compact profiles page the list is not shown, so
     * this never matches there.
     */
    private boolean isMouseOverList(double mouseX, double mouseY) {
        return (!compactLayout || !profilesPage)
            && mouseX >= listLeft && mouseX <= listRight && mouseY >= listTop && mouseY <= listBottom;
    }

    /**
     * Only the rightmost SCROLLBAR_WIDTH pixels of the list count as the bar, the same strip
     * drawScrollbar paints.
     */
    private boolean isMouseOverScrollBar(double mouseX, double mouseY) {
        int barLeft = listRight - SCROLLBAR_WIDTH;
        return (!compactLayout || !profilesPage)
            && mouseX >= barLeft && mouseX <= listRight && mouseY >= listTop && mouseY <= listBottom;
    }

    /**
     * Matches only when the profile list is shown, which means the wide layout or the compact
     * profiles page.
     */
    private boolean isMouseOverProfileList(double mouseX, double mouseY) {
        return (!compactLayout || profilesPage)
            && mouseX >= profileListX && mouseX <= profileListX + profileListW && mouseY >= profileListY && mouseY <= profileListY + profileListH;
    }

    private boolean isMouseOverProfilePanel(double mouseX, double mouseY) {
        int top = profilesTitleY - 2;
        int bottom = doneButton.m_252907_() - 6;
        return (!compactLayout || profilesPage) && mouseX >= profilePanelX && mouseX <= profilePanelX + profilePanelW && mouseY >= top && mouseY <= bottom;
    }

    /**
     * Maps the pointer's place on the track to 0..1 and snaps to whole rows: halfway with
     * maxScroll 96 gives round(0.5 * 96 / 24) * 24 = 48. A track of zero height returns before the
     * division.
     */
    private void updateScrollFromMouse(double mouseY) {
        int trackHeight = listBottom - listTop;
        if (trackHeight <= 0) {
            return;
        }
        float t = (float) ((mouseY - listTop) / trackHeight);
        t = Mth.m_14036_(t, 0f, 1f);
        // Snap to the nearest whole row.
        this.scrollOffset = Mth.m_14045_(Math.round(t * maxScroll / (float) ROW_STEP) * ROW_STEP, 0, maxScroll);
        updateRowVisibility();
    }

    /**
     * Puts the profile panel back at its top; m_7856_ calls it after the panel's widgets are
     * placed.
     */
    private void recalcProfilePanelScroll() {
        profilePanelScroll = 0;
        profilePanelMaxScroll = 0;
    }

    /**
     * Targets the highlighted profile. With none, a trimmed name in the box that exactly matches
     * an existing profile is selected and used instead. Without any target only the failure status
     * is set and the modal stays closed. The layout is computed before the flag is set, so the
     * modal's first frame is drawn in place.
     */
    private void openDeleteProfileConfirm() {
        String targetName = selectedProfileName();
        if (targetName == null || targetName.isBlank()) {
            EditBox box = profileNameBox;
            if (box != null) {
                String typed = box.m_94155_();
                if (typed != null) {
                    typed = typed.trim();
                    if (!typed.isBlank() && profiles.contains(typed)) {
                        selectedProfile = profiles.indexOf(typed);
                        ensureSelectedVisibleInProfileList();
                        updateProfileRowButtons();
                        targetName = typed;
                    }
                }
            }
        }
        if (targetName == null || targetName.isBlank()) {
            statusMessage = Component.m_237115_("punchy.tuning.ui.status.profile_delete_failed").getString();
            return;
        }
        pendingDeleteProfileName = targetName;
        recalcDeleteConfirmLayout();
        deleteProfileConfirmOpen = true;
    }

    private void cancelDeleteProfileConfirm() {
        deleteProfileConfirmOpen = false;
        pendingDeleteProfileName = null;
    }

    /**
     * The name is read before cancelDeleteProfileConfirm clears it. A successful delete also
     * resets the mix to resource-pack order and unloads the active profile, and the list is
     * refreshed whether or not the delete worked.
     */
    private void confirmDeleteProfile() {
        String targetName = pendingDeleteProfileName;
        cancelDeleteProfileConfirm();
        boolean ok = targetName != null && !targetName.isBlank() && MixProfileManager.deleteProfile(targetName);
        if (ok) {
            applyResetToResourcePackOrderAndUnloadProfile();
        }
        statusMessage = ok
            ? Component.m_237110_("punchy.tuning.ui.status.profile_deleted", new Object[]{targetName}).getString()
            : Component.m_237115_("punchy.tuning.ui.status.profile_delete_failed").getString();
        refreshProfiles(true);
    }

    /**
     * Used by the reset button and after a delete. The manager restores resource-pack order and
     * the active profile is unloaded; the staged maps are then refilled from the resulting config
     * and the unsaved flag is cleared, so the rows show the reset state and leaving asks nothing.
     */
    private void applyResetToResourcePackOrderAndUnloadProfile() {
        PunchyAnimationManager.resetMixPacksToResourcePackOrder();

        MixProfileManager.unloadActiveProfileToDefault();

        // Keep staged/session baseline aligned to the resource-pack-order state.
        stagedPackSelections.clear();
        stagedPackTypeSelections.clear();
        setPreviewToResourcePackOrder();
        hasUnsavedProfileChanges = false;
        mixSessionBaseline = PunchyConfig.snapshot();
        initializeStagedSelectionsFromCurrent();

        refreshProfiles(true);
        rebuildRows();
    }

    /**
     * Centres a 112 px tall modal in the container, at most 380 px wide and at least 12 px in from
     * each side. With a 720 px container it is 380 px wide and each button is (380 - 32 - 8) / 2 =
     * 170 px; cancel sits 16 px from the left edge, confirm follows after the 8 px gap, and both
     * are 30 px up from the bottom.
     */
    private void recalcDeleteConfirmLayout() {
        int modalW = Math.min(380, containerRight - containerLeft - 24);
        int modalH = 112;
        deleteModalLeft = containerLeft + ((containerRight - containerLeft - modalW) / 2);
        deleteModalTop = containerTop + ((containerBottom - containerTop - modalH) / 2);
        deleteModalRight = deleteModalLeft + modalW;
        deleteModalBottom = deleteModalTop + modalH;

        int buttonH = 20;
        int gap = 8;
        int buttonW = (modalW - 32 - gap) / 2;

        deleteCancelButtonLeft = deleteModalLeft + 16;
        deleteCancelButtonTop = deleteModalBottom - 30;
        deleteCancelButtonRight = deleteCancelButtonLeft + buttonW;
        deleteCancelButtonBottom = deleteCancelButtonTop + buttonH;

        deleteConfirmButtonLeft = deleteCancelButtonRight + gap;
        deleteConfirmButtonTop = deleteCancelButtonTop;
        deleteConfirmButtonRight = deleteConfirmButtonLeft + buttonW;
        deleteConfirmButtonBottom = deleteConfirmButtonTop + buttonH;
    }

    /**
     * Dims only the container, not the whole window, then draws the window, a centred message and
     * the two buttons. The m_280168_ calls bracket the drawing and shift it 500 along the third
     * axis, so it lands over the widgets drawn earlier.
     */
    private void drawDeleteProfileConfirmOverlay(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!deleteProfileConfirmOpen) {
            return;
        }
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0f, 0.0f, 500.0f);

        graphics.m_280509_(containerLeft, containerTop, containerRight, containerBottom, 0x85000000);

        // The literal texts are used only when the translation keys give nothing usable.
        Component title = nonBlankTranslatable("punchy.tuning.ui.confirm_delete_profile.title", "Voce realmente quer fazer isso?");
        BedrockUiStyle.drawWindow(graphics, this.f_96547_, title.getString(), deleteModalLeft, deleteModalTop, deleteModalRight, deleteModalBottom);

        String targetName = pendingDeleteProfileName == null ? "-" : pendingDeleteProfileName;
        Component message = nonBlankTranslatable(
            "punchy.tuning.ui.confirm_delete_profile.message",
            "Delete profile \"" + targetName + "\"?",
            targetName
        );
        // The message is clipped to the modal width less 24 px and then centred by its clipped
        // width.
        String clippedMessage = this.f_96547_.m_92834_(message.getString(), deleteModalRight - deleteModalLeft - 24);
        int messageWidth = this.f_96547_.m_92895_(clippedMessage);
        int messageX = deleteModalLeft + ((deleteModalRight - deleteModalLeft - messageWidth) / 2);
        graphics.m_280488_(this.f_96547_, clippedMessage, messageX, deleteModalTop + 42, 0xFFC6C6C6);

        boolean hoverCancel = isMouseInside(mouseX, mouseY, deleteCancelButtonLeft, deleteCancelButtonTop, deleteCancelButtonRight, deleteCancelButtonBottom);
        boolean hoverConfirm = isMouseInside(mouseX, mouseY, deleteConfirmButtonLeft, deleteConfirmButtonTop, deleteConfirmButtonRight, deleteConfirmButtonBottom);
        drawModalButton(graphics, deleteCancelButtonLeft, deleteCancelButtonTop, deleteCancelButtonRight, deleteCancelButtonBottom, hoverCancel, false,
            nonBlankTranslatable("gui.cancel", "Cancel"));
        drawModalButton(graphics, deleteConfirmButtonLeft, deleteConfirmButtonTop, deleteConfirmButtonRight, deleteConfirmButtonBottom, hoverConfirm, true,
            nonBlankTranslatable("punchy.tuning.ui.confirm_delete_profile.confirm", "Delete"));
        graphics.m_280168_().m_85849_();
    }

    private void drawModalButton(GuiGraphics graphics, int left, int top, int right, int bottom, boolean hovered, boolean danger, Component text) {
        BedrockUiStyle.drawRawButton(graphics, this.f_96547_, text.getString(), left, top, right, bottom, hovered, false, danger, false);
    }

    /**
     * Inclusive on every edge, so a click on the border counts as inside.
     */
    private static boolean isMouseInside(double mouseX, double mouseY, int left, int top, int right, int bottom) {
        return mouseX >= left && mouseX <= right && mouseY >= top && mouseY <= bottom;
    }

    /**
     * Returns the literal fallback when the translation is blank or equals the key itself. The
     * args reach only the translated form, so callers with arguments build them into the fallback
     * text themselves.
     */
    private static Component nonBlankTranslatable(String key, String fallback, Object... args) {
        MutableComponent translated = Component.m_237110_(key, args);
        String value = translated.getString();
        if (value == null || value.isBlank() || value.equals(key)) {
            return Component.m_237113_(fallback);
        }
        return translated;
    }

    private void setProfilePanelScroll(int newValue) {
        int clamped = Mth.m_14045_(newValue, 0, profilePanelMaxScroll);
        if (clamped == profilePanelScroll) {
            return;
        }
        int delta = clamped - profilePanelScroll;
        profilePanelScroll = clamped;

        int shiftY = -delta;
        profilesTitleY += shiftY;

        profileListY += shiftY;

        profileNameBox.m_253211_(profileNameBox.m_252907_() + shiftY);
        saveProfileButton.m_253211_(saveProfileButton.m_252907_() + shiftY);
        loadProfileButton.m_253211_(loadProfileButton.m_252907_() + shiftY);
        deleteProfileButton.m_253211_(deleteProfileButton.m_252907_() + shiftY);
        openProfilesButton.m_253211_(openProfilesButton.m_252907_() + shiftY);
        for (Button row : profileRowButtons) {
            row.m_253211_(row.m_252907_() + shiftY);
        }
    }

    /**
     * Reads the profile names again and re-clamps the list scroll. With preferActive, the active
     * profile is selected if it is listed, and the selection is cleared when there is no active
     * profile. Without it, a selection still in range is kept, while an out-of-range one goes to
     * the active profile, or else to index 0 if it was negative or the last index if it was past
     * the end. The name box then mirrors the selection.
     */
    private void refreshProfiles(boolean preferActive) {
        profiles = MixProfileManager.listProfiles();
        // The profile list may have shrunk since the last read, so the scroll is clamped before
        // any row is labelled.
        profileListScroll = Mth.m_14045_(profileListScroll, 0, Math.max(0, profiles.size() - profileVisibleRows));
        if (profiles.isEmpty()) {
            selectedProfile = -1;
            if (profileNameBox != null) {
                profileNameBox.m_94144_("");
            }
            updateProfileRowButtons();
            return;
        }

        if (selectedProfile < 0 || selectedProfile >= profiles.size() || preferActive) {
            String active = MixProfileManager.getActiveProfileName();
            if (active != null) {
                int idx = profiles.indexOf(active);
                if (idx >= 0) {
                    selectedProfile = idx;
                }
            } else if (preferActive) {
                selectedProfile = -1;
            }
            if (selectedProfile < 0 && !preferActive) {
                selectedProfile = 0;
            } else if (selectedProfile >= 0) {
                selectedProfile = Mth.m_14045_(selectedProfile, 0, profiles.size() - 1);
            }
        }
        ensureSelectedVisibleInProfileList();

        String selectedName = selectedProfileName();
        if (profileNameBox != null) {
            if (selectedName == null || selectedName.isBlank()) {
                profileNameBox.m_94144_("");
            } else {
                profileNameBox.m_94144_(selectedName);
            }
        }
        updateProfileRowButtons();
    }

    /**
     * Scrolls just enough to bring the selection into view: with 6 visible rows, scroll 0 and
     * selection 8, the scroll becomes 8 - 6 + 1 = 3, so the selection shows in the bottom row.
     */
    private void ensureSelectedVisibleInProfileList() {
        if (selectedProfile < 0) {
            return;
        }
        int maxListScroll = Math.max(0, profiles.size() - profileVisibleRows);
        if (selectedProfile < profileListScroll) {
            profileListScroll = selectedProfile;
        } else if (selectedProfile >= (profileListScroll + profileVisibleRows)) {
            profileListScroll = selectedProfile - profileVisibleRows + 1;
        }
        profileListScroll = Mth.m_14045_(profileListScroll, 0, maxListScroll);
    }

    /**
     * Rows past the end of the list stay visible with an empty label but have f_93623_ cleared, so
     * the well keeps a full column of buttons; the selected name is shown with a '> ' prefix.
     */
    private void updateProfileRowButtons() {
        for (int i = 0; i < profileRowButtons.size(); i++) {
            Button row = profileRowButtons.get(i);
            int profileIndex = profileListScroll + i;
            if (profileIndex < 0 || profileIndex >= profiles.size()) {
                row.f_93624_ = !compactLayout || profilesPage;
                row.f_93623_ = false;
                row.m_93666_(Component.m_237119_());
                continue;
            }

            String name = profiles.get(profileIndex);
            boolean selected = profileIndex == selectedProfile;
            row.f_93624_ = !compactLayout || profilesPage;
            row.f_93623_ = row.f_93624_;
            row.m_93666_(Component.m_237113_((selected ? "> " : "") + name));
        }
    }

    /**
     * The row index is offset by the current scroll, and presses on empty rows are ignored; the
     * chosen name is copied into the box, so a following save uses that name.
     */
    private void selectProfileAtVisibleRow(int visibleIndex) {
        int profileIndex = profileListScroll + visibleIndex;
        if (profileIndex < 0 || profileIndex >= profiles.size()) {
            return;
        }
        selectedProfile = profileIndex;
        String name = selectedProfileName();
        if (name != null && profileNameBox != null) {
            profileNameBox.m_94144_(name);
        }
        ensureSelectedVisibleInProfileList();
        updateProfileRowButtons();
    }

    private String selectedProfileName() {
        if (selectedProfile < 0 || selectedProfile >= profiles.size()) {
            return null;
        }
        return profiles.get(selectedProfile);
    }

    /**
     * Tries the Util call first; if it throws, it falls back to java.awt.Desktop when the platform
     * supports it, and any exception there gives false.
     */
    private boolean openProfilesFolder() {
        try {
            Path profilesDir = MixProfileManager.profilesDirectoryPath();
            Util.m_137581_().m_137644_(profilesDir.toFile());
            return true;
        } catch (Exception ignored) {
            try {
                Path profilesDir = MixProfileManager.profilesDirectoryPath();
                if (!Desktop.isDesktopSupported()) {
                    return false;
                }
                Desktop.getDesktop().open(profilesDir.toFile());
                return true;
            } catch (Exception ignoredAgain) {
                return false;
            }
        }
    }

    /**
     * Clears all four maps, previews included, then copies the config's current main and type
     * selections into the staged maps; a null snapshot or a null map leaves them empty.
     */
    private void initializeStagedSelectionsFromCurrent() {
        PunchyConfig.Data data = PunchyConfig.snapshot();
        stagedPackSelections.clear();
        stagedPackTypeSelections.clear();
        previewPackSelections.clear();
        previewPackTypeSelections.clear();
        if (data == null) {
            return;
        }
        if (data.animationPackSelections != null) {
            stagedPackSelections.putAll(data.animationPackSelections);
        }
        if (data.animationPackTypeSelections != null) {
            stagedPackTypeSelections.putAll(data.animationPackTypeSelections);
        }
    }

    /**
     * An explicit staged entry wins, and a blank one means 'punchy_default'; otherwise a non-blank
     * preview is used, then the manager's current selection, and finally 'punchy_default'.
     */
    private String stagedMainSelection(String slotId) {
        if (stagedPackSelections.containsKey(slotId)) {
            String staged = stagedPackSelections.get(slotId);
            if (staged == null || staged.isBlank()) {
                return "punchy_default";
            }
            return staged;
        }

        String preview = previewPackSelections.get(slotId);
        if (preview != null && !preview.isBlank()) {
            return preview;
        }

        String staged = stagedPackSelections.get(slotId);
        if (staged != null && !staged.isBlank()) {
            return staged;
        }

        String current = PunchyAnimationManager.getSelectedMixPackOption(slotId);
        if (current != null && !current.isBlank()) {
            return current;
        }

        return "punchy_default";
    }

    private String stagedTypeSelection(String slotId, String type) {
        String key = slotId + "|" + (type == null ? "" : type.trim().toLowerCase(Locale.ROOT));

        String staged = stagedPackTypeSelections.get(key);
        if (staged != null && !staged.isBlank()) {
            return staged;
        }

        String preview = previewPackTypeSelections.get(key);
        if (preview != null && !preview.isBlank()) {
            return preview;
        }

        String current = PunchyAnimationManager.getSelectedMixPackTypeOption(slotId, type);
        if (current != null && !current.isBlank()) {
            return current;
        }

        return stagedMainSelection(slotId);
    }

    /**
     * Choosing a main option drops every staged and preview type entry of the slot, matched by the
     * prefix 'slotId|', along with the slot's main preview, so no older choice overrides the new
     * one. The id is trimmed and lower-cased, so ' Pack:Foo ' becomes 'pack:foo'; a blank id
     * removes the staged entry and leaves the slot to the remaining sources in
     * stagedMainSelection.
     */
    private void stageMainSelection(String slotId, String optionId) {
        if (slotId == null || slotId.isBlank()) {
            return;
        }

        // Any explicit main-slot edit takes precedence over preview-only resource order.
        String slotPrefix = slotId + "|";
        stagedPackTypeSelections.keySet().removeIf(key -> key != null && key.startsWith(slotPrefix));
        previewPackSelections.remove(slotId);
        previewPackTypeSelections.keySet().removeIf(key -> key != null && key.startsWith(slotPrefix));

        if (optionId == null || optionId.isBlank()) {
            stagedPackSelections.remove(slotId);
            return;
        }

        String normalized = optionId.trim().toLowerCase(Locale.ROOT);
        if (normalized.isBlank()) {
            stagedPackSelections.remove(slotId);
            return;
        }

        stagedPackSelections.put(slotId, normalized);
    }

    private void stageTypeSelection(String slotId, String type, String optionId) {
        if (slotId == null || slotId.isBlank() || type == null || type.isBlank()) {
            return;
        }

        String normalizedType = type.trim().toLowerCase(Locale.ROOT);
        String key = slotId + "|" + normalizedType;
        previewPackTypeSelections.remove(key);

        String normalized = optionId == null ? "" : optionId.trim().toLowerCase(Locale.ROOT);
        String main = stagedMainSelection(slotId);
        if (normalized.isBlank()
            || "punchy_default".equals(normalized)
            || normalized.equals(main)) {
            stagedPackTypeSelections.remove(key);
            return;
        }
        stagedPackTypeSelections.put(key, normalized);
    }

    private void setPreviewToResourcePackOrder() {
        previewPackSelections.clear();
        previewPackTypeSelections.clear();

        List<String> slots = PunchyAnimationManager.getMixPackAnimationNames();
        if (slots == null || slots.isEmpty()) {
            return;
        }

        for (String slotId : slots) {
            if (slotId == null || slotId.isBlank()) {
                continue;
            }

            String mainResourceOption = resolveResourceOrderMainOption(slotId);
            previewPackSelections.put(slotId, mainResourceOption);

            List<String> types = PunchyAnimationManager.getMixPackEntryTypes(slotId);
            if (types == null || types.isEmpty()) {
                continue;
            }
            for (String type : types) {
                if (type == null || type.isBlank()) {
                    continue;
                }
                String key = slotId + "|" + type.trim().toLowerCase(Locale.ROOT);
                String resourceTypeOption = resolveResourceOrderTypeOption(slotId, type, mainResourceOption);
                if (resourceTypeOption != null && !resourceTypeOption.isBlank()) {
                    previewPackTypeSelections.put(key, resourceTypeOption);
                }
            }
        }
    }

    /**
     * Picks the first non-blank option that is not 'punchy_default': options [punchy_default,
     * pack:a, pack:b] give pack:a, and a missing list, or one holding only the default, gives
     * 'punchy_default'.
     */
    private static String resolveResourceOrderMainOption(String slotId) {
        List<PunchyAnimationManager.PackOption> options = PunchyAnimationManager.getMixPackOptions(slotId);
        if (options == null || options.isEmpty()) {
            return "punchy_default";
        }
        for (PunchyAnimationManager.PackOption option : options) {
            if (option == null || option.optionId() == null || option.optionId().isBlank()) {
                continue;
            }
            if (!"punchy_default".equals(option.optionId())) {
                return option.optionId();
            }
        }
        return "punchy_default";
    }

    /**
     * Same rule for a type's options, but when no other option is found it returns the slot's main
     * option, or 'punchy_default' if that is blank.
     */
    private static String resolveResourceOrderTypeOption(String slotId, String rawType, String mainResourceOption) {
        List<String> options = PunchyTuningConfig.getMixPackSlotEntryTypeOptionIds(slotId, rawType);
        if (options == null || options.isEmpty()) {
            return mainResourceOption == null || mainResourceOption.isBlank()
                ? "punchy_default"
                : mainResourceOption;
        }

        for (String option : options) {
            if (option == null || option.isBlank()) {
                continue;
            }
            if (!"punchy_default".equals(option)) {
                return option;
            }
        }

        return mainResourceOption == null || mainResourceOption.isBlank()
            ? "punchy_default"
            : mainResourceOption;
    }

    private List<PunchyAnimationManager.PackOption> buildTypeOptionsForDisplay(String slotId, String rawType) {
        List<String> raw = PunchyTuningConfig.getMixPackSlotEntryTypeOptionIds(slotId, rawType);
        List<String> options = new ArrayList<>(raw == null ? List.of() : raw);

        String stagedMain = stagedMainSelection(slotId);
        if (stagedMain != null && !stagedMain.isBlank() && !options.contains(stagedMain)) {
            options.add(0, stagedMain);
        }

        if (options.isEmpty()) {
            return List.of();
        }

        List<PunchyAnimationManager.PackOption> deduped = new ArrayList<>(options.size());
        for (String optionId : options) {
            if ("punchy_default".equals(optionId)) {
                continue;
            }
            deduped.add(new PunchyAnimationManager.PackOption(optionId, displayPackOptionLabel(optionId)));
        }
        return deduped;
    }

    private String displayPackOptionLabel(String optionId) {
        if (optionId == null || optionId.isBlank()) {
            return "Unknown";
        }

        if ("pack:punchy:punchy".equals(optionId)) {
            return "§bPunchy! §eDefault";
        }

        String normalized = optionId;
        if (normalized.startsWith("pack:")) {
            normalized = normalized.substring("pack:".length());
        }
        if (normalized.startsWith("file/")) {
            normalized = normalized.substring("file/".length());
        }
        if (normalized.startsWith("file\\")) {
            normalized = normalized.substring("file\\".length());
        }
        if (normalized.endsWith(".zip")) {
            normalized = normalized.substring(0, normalized.length() - 4);
        }
        if (normalized.endsWith(".jar")) {
            normalized = normalized.substring(0, normalized.length() - 4);
        }

        normalized = normalized.replace('_', ' ').replace('-', ' ').trim();
        if (normalized.isBlank()) {
            return optionId;
        }
        return normalized;
    }

    /**
     * Returns -1 only for a null or empty list; an id that is not found gives 0, so a row shows
     * its first option when the staged id is not among those offered.
     */
    private static int selectedIndex(List<PunchyAnimationManager.PackOption> options, String selected) {
        if (options == null || options.isEmpty()) {
            return -1;
        }
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).optionId().equals(selected)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns '-' for an empty list or an out-of-range index, such as the -1 from selectedIndex.
     */
    private static String optionLabel(List<PunchyAnimationManager.PackOption> options, int index) {
        if (options == null || options.isEmpty() || index < 0 || index >= options.size()) {
            return "-";
        }
        return options.get(index).label();
    }

    private static String prettyTypeLabel(String raw) {
        if (raw == null || raw.isBlank()) {
            return "Type";
        }
        String text = raw.trim().replace('_', ' ');
        text = text.replaceAll("([a-z])([A-Z])", "$1 $2");
        String[] parts = text.toLowerCase(Locale.ROOT).split("\\s+");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (!out.isEmpty()) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                out.append(part.substring(1));
            }
        }
        return out.toString();
    }

    /**
     * One list row: its slot id, an optional entry type, whether it is a child row, and its two
     * buttons; rows, rowBaseY and the button pairs in rowWidgets are kept in the same order.
     */
    private record RowEntry(String slotId, String entryType, boolean child, Button nameButton, Button selectorButton) {
    }
}
