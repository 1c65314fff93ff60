/*
 * Edits first-person placement values (offset, rotation, scale, pivot) for the item, arm or
 * fishing-line proxy in the player's selected hand, and saves or loads named profiles through
 * TuningProfileManager. Slider changes flow through applyToCurrentProfile into ToolTuning,
 * ArmToolTuning or FishingLineProxyTuning, picked by editorTarget and scope;
 * loadFromCurrentProfile copies stored values back into the sliders with syncing set so they do
 * not echo. m_7856_ creates widgets at the origin and layoutWidgets positions them from the screen
 * size, after which applyFocusVisibility decides what shows. Unsaved changes trigger a confirm
 * screen on close, and profile deletion runs an in-screen modal that swallows input.
 */
package punchy.client.tuning;

import java.awt.Desktop;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

import punchy.client.gui.BedrockUiStyle;
import punchy.client.render.FishingLineProxyTuning;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.client.state.SpearStateMachine;
import punchy.compat.PunchyPuppiesCompat;
import punchy.config.PunchyTuningConfig;

/**
 * In-game tuning workbench.
 *
 * Left panel: tuning helper controls (scope/hand/sliders/actions)
 * Right panel: profile management
 */
public final class TuningWorkbenchScreen extends Screen {
    private static final int CONTROL_HEIGHT = 20;
    private static final int SLIDER_HEIGHT = 34;
    /**
     * Vertical pitch of one slider row: the 34-pixel slider plus a 2-pixel gap. Row positions, the
     * viewport height (rows times this, minus the trailing gap) and the visible-row count in
     * layoutWidgets are all derived from it.
     */
    private static final int SLIDER_STEP = SLIDER_HEIGHT + 2;
    /**
     * Cap on slider rows shown at once; layoutWidgets may lower visibleSliderCount further on
     * short windows, and the remaining sliders are reached through the slider scrollbar or the
     * wheel.
     */
    private static final int MAX_VISIBLE_SLIDERS = 6;
    /**
     * Width reserved at the right of the slider viewport for its scrollbar; layoutSliderViewport
     * narrows the sliders by this plus 4 pixels only while there is something to scroll.
     */
    private static final int SLIDER_SCROLLBAR_WIDTH = 10;
    /**
     * GLOBAL is reachable only in the arm editor: the scope button ignores clicks for other
     * targets and normalizeScopeForTarget forces SPECIFIC whenever the target is not ARM.
     */
    private Scope scope = Scope.SPECIFIC;
    private boolean leftHand = false; // false=main, true=off
    /**
     * Item kind used as the key for specific item profiles and as the fallback passed to
     * ToolKindResolver; autoKindFromHeldItem replaces it from the held stack or carry id, so AXE
     * matters only until something is resolved.
     */
    private VanillaFirstPersonItemLayer.ToolKind selectedKind = VanillaFirstPersonItemLayer.ToolKind.AXE;

    private Button scopeButton;
    private Button handButton;
    private Button targetButton;
    private Button kindButton;
    private Button resetButton;
    private Button resetCurrentButton;
    private Button mirrorButton;
    private Button reloadTuningButton;
    private Button saveProfileButton;
    private Button loadProfileButton;
    private Button deleteProfileButton;
    private Button importProfileButton;
    private Button doneButton;

    private FloatSlider offX;
    private FloatSlider offY;
    private FloatSlider offZ;
    private FloatSlider rotX;
    private FloatSlider rotY;
    private FloatSlider rotZ;
    private FloatSlider scale;
    private FloatSlider pivotX;
    private FloatSlider pivotY;
    private FloatSlider pivotZ;
    /**
     * Holds just the ten tuning sliders in creation order, while uiWidgets holds every widget
     * registered through addUiWidget, sliders included; the render, hit-testing and visibility
     * passes walk one or the other, so a widget created without addUiWidget would be left out of
     * all of them.
     */
    private final List<FloatSlider> sliders = new ArrayList<>();
    private final List<AbstractWidget> uiWidgets = new ArrayList<>();
    /**
     * Non-null between a left press on a slider and the matching release. While set, render draws
     * only this slider, applyFocusVisibility hides and disables every other widget, and scrollbar
     * and wheel handling are skipped.
     */
    private FloatSlider activeSlider = null;

    private EditBox profileNameBox;

    /**
     * Replaced wholesale by refreshProfiles; selectedProfile is an index into it, with -1 meaning
     * no selection, so every change to this list has to be followed by re-clamping that index.
     */
    private List<String> profiles = List.of();
    private int selectedProfile = -1;
    private String statusMessage = "";

    /**
     * Raised by loadFromCurrentProfile and resetCurrentProfile around their setFloat calls; the
     * slider callback built in addSlider checks it, so a change notification raised while values
     * are being pushed into the sliders is not written back to a profile or counted as an unsaved
     * edit.
     */
    private boolean syncing = false;

    /**
     * Set by layoutWidgets when the window is narrower than 640 pixels; both panels then share one
     * column and profilesPage chooses which is shown, with pageButton toggling between them.
     */
    private boolean compactLayout = false;
    private boolean profilesPage = false;
    /**
     * False only until the first m_7856_ call finishes. Later calls rebuild the widgets on the
     * same instance, so they keep the unsaved flag, restore the typed profile name and re-clamp
     * the selection instead of reselecting the active profile.
     */
    private boolean initializedOnce = false;
    private Button pageButton;

    /**
     * Whole-window scroll distance in pixels, kept within 0..maxScroll; place and
     * layoutSliderViewport subtract it from every widget's y coordinate.
     */
    private int scrollOffset = 0;
    private int maxScroll = 0;
    private int visibleSliderCount = MAX_VISIBLE_SLIDERS;
    /**
     * Counted in slider rows, not pixels: each step moves every slider by SLIDER_STEP. Kept within
     * 0..maxSliderScroll, the number of available sliders that do not fit; with 10 sliders and 4
     * visible rows it ranges 0..6.
     */
    private int sliderScrollOffset = 0;
    private int maxSliderScroll = 0;
    /**
     * Rectangle of the visible slider rows as laid out by layoutSliderViewport; used for wheel
     * routing, as the slider scrollbar's track and hit box, and by applyFocusVisibility, which
     * shows only sliders lying entirely inside it.
     */
    private int sliderViewportLeft = 0;
    private int sliderViewportRight = 0;
    private int sliderViewportTop = 0;
    private int sliderViewportBottom = 0;

    /**
     * Set by a left press that lands on the matching scrollbar and cleared on any left release;
     * while one is set, drag events move that scrollbar instead of reaching the widgets.
     */
    private boolean draggingMainScrollbar = false;
    private boolean draggingProfileScrollbar = false;
    private boolean draggingSliderScrollbar = false;

    private int containerLeft = 0;
    private int containerRight = 0;
    /**
     * Main scrollbar geometry, filled in by updateMainScrollbarRects and read by its render, hit
     * test and drag mapping.
     */
    private int mainScrollX = 0;
    private int mainScrollTop = 0;
    private int mainScrollBottom = 0;

    /**
     * Bounds of the right-hand profile section, placed 4 pixels outside its content by
     * layoutWidgets and drawn only when the layout is not compact.
     */
    private int rightPanelLeft = 0;
    private int rightPanelTop = 0;
    private int rightPanelRight = 0;
    private int rightPanelBottom = 0;

    /**
     * Selects which tuning store the sliders edit: ToolTuning for ITEM, ArmToolTuning for ARM and
     * FishingLineProxyTuning for FISHING_LINE. cycleEditorTarget steps ITEM to ARM, ARM to
     * FISHING_LINE only while a fishing rod is held (otherwise back to ITEM), and FISHING_LINE to
     * ITEM.
     */
    private enum EditorTarget {
        ITEM,
        ARM,
        FISHING_LINE
    }

    private EditorTarget editorTarget = EditorTarget.ITEM;
    /**
     * Raised by every edit that reaches a tuning store, including mirror and reset-current.
     * Cleared on a successful save, load or reset to default, when the deleted profile was the
     * active one, and when the user chooses to exit from the confirm screen; while true, closing
     * asks first.
     */
    private boolean hasUnsavedProfileChanges = false;

    /**
     * Null when built through the no-argument constructor; otherwise closing switches back to this
     * screen instead of taking the base close path.
     */
    private final Screen parentScreen;

    public TuningWorkbenchScreen() {
        this(null);
    }

    public TuningWorkbenchScreen(Screen parentScreen) {
        super(Component.m_237115_("punchy.tuning.ui.title"));
        this.parentScreen = parentScreen;
    }

    /**
     * Pivot marker is drawn only while this screen is open.
     */
    public static boolean shouldRenderPivotMarker() {
        Minecraft mc = Minecraft.m_91087_();
        return mc != null && mc.f_91080_ instanceof TuningWorkbenchScreen;
    }

    /**
     * Builds every widget from scratch and can run more than once on the same instance. Widgets
     * are created at the origin with nominal sizes and moved by layoutWidgets at the end. Order
     * matters: the profile list and the held-item kind are resolved before loadFromCurrentProfile
     * fills the sliders, and layoutWidgets runs last so positions and visibility reflect the final
     * hand, target and scope.
     */
    @Override
    protected void m_7856_() {
        // Preserve the typed profile name across widget rebuilds.
        String profileDraft = profileNameBox == null ? "" : profileNameBox.m_94155_();
        // Dropping activeSlider and clearing every widget list along with the m_169413_ call keeps
        // a rebuild from stacking a second set of sliders or row buttons on top of the first.
        activeSlider = null;
        m_169413_();
        sliders.clear();
        uiWidgets.clear();
        profileRowButtons.clear();

        // Nominal width only: layoutSliderViewport overwrites each slider's width from the left
        // panel.
        int sliderW = 200;
        int sliderH = SLIDER_HEIGHT;

        // Scope toggles only in the arm editor. After the flip, labels, slider values and layout
        // are refreshed in that order, because arm GLOBAL hides the rotation sliders and measures
        // against a configured base, so both the values and the visible slider set change.
        scopeButton = addUiWidget(Button.m_253074_(scopeLabel(), b -> {
                    if (!isArmEditor()) {
                        return;
                    }
                    scope = switch (scope) {
                        case GLOBAL -> Scope.SPECIFIC;
                        case SPECIFIC -> Scope.GLOBAL;
                    };
                    refreshHeaderButtons();
                    loadFromCurrentProfile();
                    layoutWidgets();
                })
                .m_252794_(0, 0)
                .m_253046_(110, CONTROL_HEIGHT)
                .m_253136_());
        // After the flip, autoKindFromHeldItem can flip it straight back: if the newly selected
        // hand is empty (no stack and no carry id) and the other hand is not, the other hand wins.
        // So with an item only in the main hand the button stays on main.
        handButton = addUiWidget(Button.m_253074_(handLabel(), b -> {
                    leftHand = !leftHand;
                    autoKindFromHeldItem();
                    refreshHeaderButtons();
                    loadFromCurrentProfile();
                    layoutWidgets();
                })
                .m_252794_(0, 0)
                .m_253046_(90, CONTROL_HEIGHT)
                .m_253136_());
        // normalizeScopeForTarget runs after cycling: leaving ARM forces scope back to SPECIFIC,
        // and FISHING_LINE without a held rod falls back to ITEM. activeSlider is dropped because
        // the set of usable sliders differs per target.
        targetButton = addUiWidget(Button.m_253074_(targetLabel(), b -> {
                    cycleEditorTarget();
                    normalizeScopeForTarget();
                    activeSlider = null;
                    refreshHeaderButtons();
                    loadFromCurrentProfile();
                    layoutWidgets();
                })
                .m_252794_(0, 0)
                .m_253046_(92, CONTROL_HEIGHT)
                .m_253136_());
        // Display-only: the click handler is empty and the f_93623_ flag is kept false here, in
        // refreshHeaderButtons and in applyFocusVisibility, while renderKindButtonContent paints
        // the held item's icon and name over it.
        kindButton = addUiWidget(Button.m_253074_(kindLabel(), b -> {
                })
                .m_252794_(0, 0)
                .m_253046_(160, CONTROL_HEIGHT)
                .m_253136_());
        kindButton.f_93623_ = false;

        // Initial ranges match the item and arm editors; configureSliderRangesForCurrentTarget
        // resets every range on each load and widens them for the fishing line. The key strings
        // given here also drive isPivotSlider, isRotationSlider and displayKey.
        offX = addSlider(0, 0, sliderW, sliderH, "offX", -2.0f, 2.0f);
        offY = addSlider(0, 0, sliderW, sliderH, "offY", -2.0f, 2.0f);
        offZ = addSlider(0, 0, sliderW, sliderH, "offZ", -2.0f, 2.0f);
        rotX = addSlider(0, 0, sliderW, sliderH, "rotX", -180.0f, 180.0f);
        rotY = addSlider(0, 0, sliderW, sliderH, "rotY", -180.0f, 180.0f);
        rotZ = addSlider(0, 0, sliderW, sliderH, "rotZ", -180.0f, 180.0f);
        scale = addSlider(0, 0, sliderW, sliderH, "scale", 0.1f, 3.0f);
        pivotX = addSlider(0, 0, sliderW, sliderH, "pivotX", -1.0f, 1.0f);
        pivotY = addSlider(0, 0, sliderW, sliderH, "pivotY", -1.0f, 1.0f);
        pivotZ = addSlider(0, 0, sliderW, sliderH, "pivotZ", -1.0f, 1.0f);

        // The unsaved flag is cleared only when unloadActiveProfileToDefault reports success.
        // refreshProfiles(true) then lets the selection follow whatever profile is reported as
        // active, and the sliders are reloaded from the stores.
        resetButton = addUiWidget(Button.m_253074_(Component.m_237115_("punchy.tuning.ui.reset_to_default"), b -> {
                    boolean ok = TuningProfileManager.unloadActiveProfileToDefault();
                    statusMessage = ok
                        ? Component.m_237115_("punchy.tuning.ui.status.reset_to_default_done").getString()
                        : Component.m_237115_("punchy.tuning.ui.status.reset_to_default_failed").getString();
                    if (ok) {
                        hasUnsavedProfileChanges = false;
                    }
                    refreshProfiles(true);
                    loadFromCurrentProfile();
                })
                .m_252794_(0, 0)
                .m_253046_(120, CONTROL_HEIGHT)
                .m_253136_());
        // resetCurrentProfile writes neutral values into the store; the reload afterwards pulls
        // back whatever the store holds after the reset and refreshes the sliders' enabled state.
        resetCurrentButton = addUiWidget(Button.m_253074_(Component.m_237115_("punchy.tuning.ui.reset_current"), b -> {
                    resetCurrentProfile();
                    loadFromCurrentProfile();
                })
                .m_252794_(0, 0)
                .m_253046_(120, CONTROL_HEIGHT)
                .m_253136_());
        // mirrorToOtherHand writes to the opposite arm side only; the reload refreshes the current
        // side's sliders and their enabled state.
        mirrorButton = addUiWidget(Button.m_253074_(Component.m_237115_("punchy.tuning.ui.mirror_hand"), b -> {
                    mirrorToOtherHand();
                    loadFromCurrentProfile();
                })
                .m_252794_(0, 0)
                .m_253046_(120, CONTROL_HEIGHT)
                .m_253136_());
        // Calls PunchyTuningConfig.exportTuningHelperDevAndOpen and reports its boolean result on
        // the status line; the unsaved flag, selection and sliders stay as they are.
        reloadTuningButton = addUiWidget(Button.m_253074_(Component.m_237115_("punchy.tuning.ui.export_tuning_helper_dev"), b -> {
                    boolean ok = PunchyTuningConfig.exportTuningHelperDevAndOpen();
                    statusMessage = ok
                        ? Component.m_237115_("punchy.tuning.ui.status.export_tuning_helper_dev_done").getString()
                        : Component.m_237115_("punchy.tuning.ui.status.export_tuning_helper_dev_failed").getString();
                })
                .m_252794_(0, 0)
                .m_253046_(120, CONTROL_HEIGHT)
                .m_253136_());

        profileNameBox = new EditBox(this.f_96547_, 0, 0, 220, CONTROL_HEIGHT, Component.m_237115_("punchy.tuning.ui.profile_name"));
        profileNameBox.m_94199_(64);
        addUiWidget(profileNameBox);

        // A blank name is replaced by defaultProfileName and written into the box: for example
        // minecraft:diamond_pickaxe in the main hand with SPECIFIC scope becomes
        // diamond_pickaxe_main_specific. The unsaved flag clears only on success, and
        // refreshProfiles(true) re-reads the list and moves the selection to the active profile if
        // one is reported.
        saveProfileButton = addUiWidget(Button.m_253074_(Component.m_237115_("punchy.tuning.ui.save_profile"), b -> {
                    String name = profileNameBox.m_94155_();
                    if (name == null || name.isBlank()) {
                        name = defaultProfileName();
                        profileNameBox.m_94144_(name);
                    }
                    boolean ok = TuningProfileManager.saveCurrentAs(name);
                    statusMessage = ok
                            ? Component.m_237110_("punchy.tuning.ui.status.profile_saved", name).getString()
                            : Component.m_237115_("punchy.tuning.ui.status.profile_save_failed").getString();
                    if (ok) {
                        hasUnsavedProfileChanges = false;
                    }
                    refreshProfiles(true);
                })
                .m_252794_(0, 0)
                .m_253046_(106, CONTROL_HEIGHT)
                .m_253136_());

        // With nothing selected the name is null, so the load is skipped and reported as failed.
        // Sliders reload before refreshProfiles(false), which keeps the current selection as long
        // as it is still in range.
        loadProfileButton = addUiWidget(Button.m_253074_(Component.m_237115_("punchy.tuning.ui.load_profile"), b -> {
                    String name = selectedProfileName();
                    boolean ok = name != null && TuningProfileManager.loadProfile(name);
                    statusMessage = ok
                            ? Component.m_237110_("punchy.tuning.ui.status.profile_loaded", name).getString()
                            : Component.m_237115_("punchy.tuning.ui.status.profile_load_failed").getString();
                    if (ok) {
                        hasUnsavedProfileChanges = false;
                    }
                    loadFromCurrentProfile();
                    refreshProfiles(false);
                })
                .m_252794_(0, 0)
                .m_253046_(106, CONTROL_HEIGHT)
                .m_253136_());

        // Only opens the in-screen confirmation modal; deletion itself happens in
        // confirmDeleteProfile.
        deleteProfileButton = addUiWidget(Button.m_253074_(Component.m_237115_("punchy.tuning.ui.delete_profile"), b -> openDeleteProfileConfirm())
                .m_252794_(0, 0)
                .m_253046_(220, CONTROL_HEIGHT)
                .m_253136_());

        importProfileButton = addUiWidget(Button.m_253074_(Component.m_237115_("punchy.tuning.ui.open_profiles_folder"), b -> {
                    boolean ok = openProfilesFolder();
                    statusMessage = ok
                            ? Component.m_237115_("punchy.tuning.ui.status.profiles_folder_opened").getString()
                            : Component.m_237115_("punchy.tuning.ui.status.profiles_folder_open_failed").getString();
                })
                .m_252794_(0, 0)
                .m_253046_(220, CONTROL_HEIGHT)
                .m_253136_());

        // Goes through m_7379_, so unsaved changes still raise the confirm screen before leaving.
        doneButton = addUiWidget(Button.m_253074_(Component.m_237115_("gui.done"), b -> this.m_7379_())
            .m_252794_(0, 0)
            .m_253046_(220, CONTROL_HEIGHT)
            .m_253136_());

        // Fixed pool of clickable rows for the profile list.
        for (int i = 0; i < 6; i++) {
            // Each lambda captures its own row number, so a row button selects the profile at that
            // row offset from the current profileListScroll, not a fixed profile.
            int row = i;
            Button rowButton = addUiWidget(Button.m_253074_(Component.m_237119_(), b -> selectProfileAtVisibleRow(row))
                    .m_252794_(0, 0)
                    .m_253046_(220, 14)
                    .m_253136_());
            profileRowButtons.add(rowButton);
        }

        // Only shown in the compact layout, where it swaps the editor and profile pages;
        // layoutWidgets then updates this button's label and applyFocusVisibility hides the other
        // page's widgets.
        pageButton = addUiWidget(Button.m_253074_(Component.m_237115_("punchy.tuning.ui.profiles"), b -> {
                    profilesPage = !profilesPage;
                    activeSlider = null;
                    m_7522_(null);
                    layoutWidgets();
                })
                .m_252794_(0, 0)
                .m_253046_(100, CONTROL_HEIGHT)
                .m_253136_());

        normalizeScopeForTarget();

        if (!initializedOnce) {
            // Existing profile is the baseline and should not be treated as unsaved on screen open.
            hasUnsavedProfileChanges = false;
        }

        // The first open moves the selection to the active profile; later rebuilds keep the
        // current selection as long as it is still in range.
        refreshProfiles(!initializedOnce);
        autoKindFromHeldItem();
        refreshHeaderButtons();
        loadFromCurrentProfile();
        // Restored after refreshProfiles, which overwrites the box with the selected profile's
        // name, so text typed before a rebuild survives it.
        if (initializedOnce) {
            profileNameBox.m_94144_(profileDraft);
        }
        initializedOnce = true;
        layoutWidgets();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Close entry point, also reached from the Done button: with unsaved changes it defers to a
     * confirmation screen, otherwise it reloads the active profile and leaves.
     */
    @Override
    public void m_7379_() {
        if (hasUnsavedProfileChanges) {
            confirmDiscardUnsavedProfileChanges();
            return;
        }

        discardUnsavedChangesAndClose();
    }

    /**
     * Asks PunchyTuningConfig.reloadActiveProfileFast to reload the active profile, passing the
     * client's m_91098_ result, before leaving, then returns to parentScreen when one was given.
     * Without a client nothing is reloaded and the base close runs.
     */
    private void discardUnsavedChangesAndClose() {
        Minecraft client = this.f_96541_;
        if (client != null) {
            PunchyTuningConfig.reloadActiveProfileFast(client.m_91098_());
            if (parentScreen != null) {
                client.m_91152_(parentScreen);
                return;
            }
        }
        super.m_7379_();
    }

    /**
     * Replaces this screen with a ConfirmScreen. Choosing to exit clears the flag and closes;
     * cancelling switches back to this same instance, so state such as the selected hand, target
     * and scroll positions is kept. Without a client it closes directly.
     */
    private void confirmDiscardUnsavedProfileChanges() {
        Minecraft client = this.f_96541_;
        if (client == null) {
            discardUnsavedChangesAndClose();
            return;
        }

        client.m_91152_(new ConfirmScreen(
            ignoreAndExit -> {
                if (ignoreAndExit) {
                    hasUnsavedProfileChanges = false;
                    discardUnsavedChangesAndClose();
                } else {
                    client.m_91152_(this);
                }
            },
            Component.m_237115_("punchy.tuning.ui.confirm_unsaved_profile.title"),
            Component.m_237115_("punchy.tuning.ui.confirm_unsaved_profile.message"),
            Component.m_237115_("punchy.tuning.ui.confirm_unsaved_profile.ignore_exit"),
            Component.m_237115_("punchy.tuning.ui.confirm_unsaved_profile.cancel")
        ));
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Runs every frame so the visibility and enabled flags follow the held item and current
        // profile even when no input arrived.
        applyFocusVisibility();

        // Returning here also skips the backdrop, panels, status line and tooltips for that frame.
        if (activeSlider != null) {
            // Modal slider interaction: only draw active slider so nothing else can steal focus visually.
            activeSlider.drawStyled(guiGraphics, mouseX, mouseY);
            return;
        }

        BedrockUiStyle.drawBackdrop(guiGraphics, this.f_96543_, this.f_96544_);
        drawWorkbenchPanels(guiGraphics);
        renderProfileList(guiGraphics);

        // Each styled widget that would otherwise be drawn gets a blank message and a cleared
        // f_93624_ flag for the duration of the super call, so that pass paints nothing for it;
        // the parallel lists remember which widgets were changed and their messages, index by
        // index, so the loops after super restore exactly those. Widgets already hidden are left
        // alone.
        ArrayList<Button> styledButtons = new ArrayList<>();
        ArrayList<Component> originalButtonMessages = new ArrayList<>();
        ArrayList<FloatSlider> styledSliders = new ArrayList<>();
        ArrayList<Component> originalSliderMessages = new ArrayList<>();

        for (AbstractWidget widget : uiWidgets) {
            if (widget instanceof Button button && button.f_93624_) {
                styledButtons.add(button);
                originalButtonMessages.add(button.m_6035_());
                button.m_93666_(Component.m_237119_());
                button.f_93624_ = false;
            } else if (widget instanceof FloatSlider slider && slider.f_93624_) {
                styledSliders.add(slider);
                originalSliderMessages.add(slider.m_6035_());
                slider.m_93666_(Component.m_237119_());
                slider.f_93624_ = false;
            }
        }

        // Of the widgets this screen adds, only the profile name EditBox is neither a Button nor a
        // FloatSlider, so it is the one this call still draws.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        for (int i = 0; i < styledButtons.size(); i++) {
            styledButtons.get(i).m_93666_(originalButtonMessages.get(i));
            styledButtons.get(i).f_93624_ = true;
        }
        for (int i = 0; i < styledSliders.size(); i++) {
            styledSliders.get(i).m_93666_(originalSliderMessages.get(i));
            styledSliders.get(i).f_93624_ = true;
        }

        // Custom passes run after the flags are restored: sliders, then buttons, then the kind
        // button's icon and text on top, followed by the three scrollbars.
        renderStyledSliders(guiGraphics, mouseX, mouseY);
        renderStyledButtons(guiGraphics, mouseX, mouseY);
        renderKindButtonContent(guiGraphics);

        renderProfileScrollbar(guiGraphics);
        renderSliderScrollbar(guiGraphics);
        renderMainScrollbar(guiGraphics);
        // Status text is clipped to the panel width minus 20 pixels and drawn 10 pixels above the
        // panel's bottom edge.
        guiGraphics.m_280488_(
                this.f_96547_,
                this.f_96547_.m_92834_(statusMessage == null ? "" : statusMessage, mainPanelRight - mainPanelLeft - 20),
                mainPanelLeft + 10,
                mainPanelBottom - 10,
                0xFF6BC349
        );

        // Tooltips are suppressed while the delete modal is open, and the modal is drawn last so
        // it covers everything else.
        if (!deleteProfileConfirmOpen) {
            BedrockUiStyle.drawTooltips(guiGraphics, this.f_96547_, this.m_6702_(), mouseX, mouseY);
        }
        drawDeleteProfileConfirmOverlay(guiGraphics, mouseX, mouseY);
    }

    private void renderStyledSliders(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        for (FloatSlider slider : sliders) {
            if (!slider.f_93624_) {
                continue;
            }
            slider.drawStyled(guiGraphics, mouseX, mouseY);
        }
    }

    /**
     * kindButton is skipped because renderKindButtonContent paints it; the delete button alone
     * gets the destructive style.
     */
    private void renderStyledButtons(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        for (AbstractWidget widget : uiWidgets) {
            if (!(widget instanceof Button button) || !button.f_93624_ || button == kindButton) {
                continue;
            }
            boolean destructive = button == deleteProfileButton;
            drawBlacklistButtonStyle(guiGraphics, button, mouseX, mouseY, destructive);
        }
    }

    /**
     * A profile row counts as selected when its pool index plus profileListScroll equals
     * selectedProfile, e.g. pool row 2 with scroll 3 matches profile 5; that flag is passed in two
     * argument positions of drawButton. Done and Save are drawn as primary.
     */
    private void drawBlacklistButtonStyle(GuiGraphics guiGraphics, Button button, int mouseX, int mouseY, boolean destructive) {
        boolean selectedProfileRow = profileRowButtons.contains(button)
                && (profileRowButtons.indexOf(button) + profileListScroll) == selectedProfile;
        boolean primary = button == doneButton || button == saveProfileButton;
        BedrockUiStyle.drawButton(
                guiGraphics,
                this.f_96547_,
                button,
            mouseX,
            mouseY,
            selectedProfileRow,
            primary,
                destructive,
                selectedProfileRow
        );
    }

    /**
     * Returns the label unchanged when it fits. Otherwise, when not hovered it is clipped and ends
     * in an ellipsis if the width leaves room for one. When hovered it scrolls: the label plus
     * three spaces is treated as a loop and rotated one character every 150 ms of wall-clock time
     * before clipping. For "abcdef" the loop is 9 characters, and at offset 4 the text becomes "ef
     * abcd".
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
        String cycle = label + "   ";
        int cycleLength = cycle.length();
        if (cycleLength <= 1) {
            return this.f_96547_.m_92834_(label, maxTextWidth);
        }
        long tick = System.currentTimeMillis() / 150L;
        int offset = (int) (tick % cycleLength);
        String shifted = cycle.substring(offset) + cycle.substring(0, offset);
        String visible = this.f_96547_.m_92834_(shifted, maxTextWidth);
        // The rotated window can fall entirely on the padding spaces; the plain clipped label is
        // shown then instead of blank text.
        if (visible.isBlank()) {
            visible = this.f_96547_.m_92834_(label, maxTextWidth);
        }
        return visible;
    }

    /**
     * The window frame starts 34 pixels above mainPanelTop to leave room for the title, but never
     * above y=2; the right section is drawn only when the layout is not compact.
     */
    private void drawWorkbenchPanels(GuiGraphics guiGraphics) {
        BedrockUiStyle.drawWindow(
                guiGraphics,
                this.f_96547_,
                this.f_96539_.getString(),
                mainPanelLeft,
                Math.max(2, mainPanelTop - 34),
                mainPanelRight,
                mainPanelBottom
        );

        BedrockUiStyle.drawSection(guiGraphics, leftPanelLeft, leftPanelTop, leftPanelRight, leftPanelBottom, false);
        if (!compactLayout) {
            BedrockUiStyle.drawSection(guiGraphics, rightPanelLeft, rightPanelTop, rightPanelRight, rightPanelBottom, false);
        }
    }

    @Override
    public void m_280273_(GuiGraphics guiGraphics) {
        // Keep panel background transparent/raw (no vanilla dirt or blur layer).
    }

    /**
     * Each call also re-runs autoKindFromHeldItem, so hand, kind and loaded values follow the held
     * stack while the screen stays open.
     */
    @Override
    public void m_86600_() {
        super.m_86600_();
        autoKindFromHeldItem();
    }

    /**
     * While the delete modal is open every key is consumed: Escape cancels, Enter or keypad Enter
     * confirms, and nothing reaches the widgets underneath.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (deleteProfileConfirmOpen) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                cancelDeleteProfileConfirm();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                confirmDeleteProfile();
                return true;
            }
            return true;
        }

        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * While the delete modal is open, only a left click on its confirm or cancel rectangle does
     * anything and every click is consumed. Otherwise a left press on a scrollbar starts a drag,
     * checked in the order slider, main, profile list, before the widgets see the click.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (deleteProfileConfirmOpen) {
            if (button == 0) {
                if (isMouseInside(mouseX, mouseY, deleteConfirmButtonLeft, deleteConfirmButtonTop, deleteConfirmButtonRight, deleteConfirmButtonBottom)) {
                    confirmDeleteProfile();
                    return true;
                }
                if (isMouseInside(mouseX, mouseY, deleteCancelButtonLeft, deleteCancelButtonTop, deleteCancelButtonRight, deleteCancelButtonBottom)) {
                    cancelDeleteProfileConfirm();
                    return true;
                }
            }
            return true;
        }

        // Scrollbar drags take priority while no slider is being edited.
        if (button == 0 && activeSlider == null) {
            if (maxSliderScroll > 0 && isMouseOverSliderScrollbar(mouseX, mouseY)) {
                draggingSliderScrollbar = true;
                updateSliderScrollFromMouse(mouseY);
                return true;
            } else if (maxScroll > 0 && isMouseOverMainScrollbar(mouseX, mouseY)) {
                draggingMainScrollbar = true;
                updateMainScrollFromMouse(mouseY);
                return true;
            } else if (maxProfileScroll() > 0 && isMouseOverProfileScrollbar(mouseX, mouseY)) {
                draggingProfileScrollbar = true;
                updateProfileScrollFromMouse(mouseY);
                return true;
            }
        }

        // After the normal dispatch, the first slider in creation order that has both f_93624_ and
        // f_93623_ set and contains the point becomes activeSlider, switching render and
        // visibility into single-slider mode until release. A click off every slider falls through
        // to the profile list, whose row mapping matches the row buttons.
        boolean handled = super.m_6375_(mouseX, mouseY, button);
        if (button == 0) {
            activeSlider = null;
            for (FloatSlider slider : sliders) {
                if (!slider.f_93624_ || !slider.f_93623_) {
                    continue;
                }
                if (slider.m_5953_(mouseX, mouseY)) {
                    activeSlider = slider;
                    break;
                }
            }

            if (activeSlider == null && trySelectProfileFromList(mouseX, mouseY)) {
                handled = true;
            }
            applyFocusVisibility();
            return handled;
        }
        return handled;
    }

    /**
     * Left release ends scrollbar drags, then, after the normal dispatch, leaves single-slider
     * mode and recomputes visibility so the other widgets return.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (deleteProfileConfirmOpen) {
            return true;
        }

        if (button == 0) {
            draggingMainScrollbar = false;
            draggingProfileScrollbar = false;
            draggingSliderScrollbar = false;
        }
        boolean handled = super.m_6348_(mouseX, mouseY, button);
        if (button == 0 && activeSlider != null) {
            activeSlider = null;
            applyFocusVisibility();
        }
        return handled;
    }

    /**
     * Scrollbar drags take drag events away from the widgets until the button is released.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (deleteProfileConfirmOpen) {
            return true;
        }

        if (button == 0) {
            if (draggingSliderScrollbar) {
                updateSliderScrollFromMouse(mouseY);
                return true;
            } else if (draggingMainScrollbar) {
                updateMainScrollFromMouse(mouseY);
                return true;
            } else if (draggingProfileScrollbar) {
                updateProfileScrollFromMouse(mouseY);
                return true;
            }
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Wheel input goes to the first scrollable target: the profile list under the pointer (one row
     * per event), the slider viewport (one slider row per event, skipped on the compact profile
     * page), then the main scroll (24 pixels per unit). A list that cannot scroll passes the event
     * on. Example: wheel up over the list at scroll 2 gives scroll 1.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double verticalAmount) {
        if (deleteProfileConfirmOpen) {
            return true;
        }

        if (activeSlider == null && verticalAmount != 0) {
            if (isMouseOverProfileList(mouseX, mouseY)) {
                int visible = visibleProfileRows();
                int maxListScroll = Math.max(0, profiles.size() - visible);
                if (maxListScroll > 0) {
                    profileListScroll = Mth.m_14045_(profileListScroll - (int) Math.signum(verticalAmount), 0, maxListScroll);
                    updateProfileRowButtons();
                    return true;
                }
            }
            if (!(compactLayout && profilesPage) && maxSliderScroll > 0
                    && isMouseInside(mouseX, mouseY, sliderViewportLeft, sliderViewportTop, sliderViewportRight, sliderViewportBottom)) {
                sliderScrollOffset = Mth.m_14045_(sliderScrollOffset - (int) Math.signum(verticalAmount), 0, maxSliderScroll);
                layoutWidgets();
                return true;
            }
            if (maxScroll > 0) {
                scrollOffset = Mth.m_14045_(scrollOffset - (int) Math.round(verticalAmount * 24.0), 0, maxScroll);
                layoutWidgets();
                return true;
            }
        }
        return super.m_6050_(mouseX, mouseY, verticalAmount);
    }

    /**
     * Keeps hand, editor target and kind in step with what the player holds; it runs on rebuild,
     * on hand toggles and on every tick. A carry tuning id from PunchyPuppiesCompat takes
     * precedence over the stack, and an empty selected hand switches to the other hand when that
     * one holds something.
     */
    private void autoKindFromHeldItem() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) {
            return;
        }

        ResourceLocation carryId = selectedCarryTuningId();
        if (carryId == null) {
            ResourceLocation otherCarryId = carryTuningIdForHand(!leftHand);
            if (otherCarryId != null) {
                leftHand = !leftHand;
                carryId = otherCarryId;
            }
        }
        // Carry ids resolve their kind through ToolTuning.resolveSpecificKind, falling back to
        // INGREDIENT, and move the fishing-line editor back to ITEM.
        if (carryId != null) {
            VanillaFirstPersonItemLayer.ToolKind resolved = ToolTuning.resolveSpecificKind(carryId);
            if (resolved == null) {
                resolved = VanillaFirstPersonItemLayer.ToolKind.INGREDIENT;
            }
            if (isFishingLineEditor()) {
                editorTarget = EditorTarget.ITEM;
                normalizeScopeForTarget();
            }
            if (resolved != selectedKind) {
                selectedKind = resolved;
                refreshHeaderButtons();
                loadFromCurrentProfile();
            } else {
                refreshHeaderButtons();
            }
            return;
        }

        ItemStack stack = mc.f_91074_.m_21120_(leftHand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        if (stack == null || stack.m_41619_()) {
            ItemStack other = oppositeHandStack(mc);
            if (other != null && !other.m_41619_()) {
                leftHand = !leftHand;
                stack = other;
            }
        }

        if (stack != null && !stack.m_41619_()) {
            // Only a kind change reloads the sliders, so the per-tick call does not keep rewriting
            // slider values from the store; the header is refreshed either way.
            VanillaFirstPersonItemLayer.ToolKind resolved = resolveTuningKind(stack);
            // Fishing line target is rod-only.
            if (isFishingLineEditor() && !isFishingRodStack(stack)) {
                editorTarget = EditorTarget.ITEM;
                normalizeScopeForTarget();
                loadFromCurrentProfile();
            }
            if (resolved != selectedKind) {
                selectedKind = resolved;
                refreshHeaderButtons();
                loadFromCurrentProfile();
            } else {
                // Keep header item button in sync with current hand stack.
                refreshHeaderButtons();
            }
        } else {
            refreshHeaderButtons();
        }
    }

    /**
     * Text for the kind label: the fishing-line and arm empty-hand cases have fixed text, a carry
     * id is prefixed with "carry: ", and otherwise the held item's registry id is shown.
     */
    private String currentHeldItemString() {
        if (isFishingLineEditor()) {
            return "fishing line proxy: rod";
        }
        if (isArmSpecificEmptyHandTarget()) {
            return Component.m_237115_("punchy.tuning.selection.empty_hand").getString();
        }
        ResourceLocation id = heldItemId();
        if (id == null) {
            return Component.m_237115_("punchy.tuning.selection.none_item").getString();
        }
        return PunchyPuppiesCompat.isCarryTuningId(id) ? ("carry: " + id) : id.toString();
    }

    /**
     * Never returns null: a missing player or null stack becomes ItemStack.f_41583_, so callers
     * only need the m_41619_ check.
     */
    private ItemStack heldItemStack() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = selectedHandStack(mc);
        return stack == null ? ItemStack.f_41583_ : stack;
    }

    /**
     * Maps the leftHand toggle to the m_21206_ or m_21205_ stack; oppositeHandStack below is the
     * same with the two swapped.
     */
    private ItemStack selectedHandStack(Minecraft mc) {
        if (mc == null || mc.f_91074_ == null) {
            return ItemStack.f_41583_;
        }
        return leftHand ? mc.f_91074_.m_21206_() : mc.f_91074_.m_21205_();
    }

    private ItemStack oppositeHandStack(Minecraft mc) {
        if (mc == null || mc.f_91074_ == null) {
            return ItemStack.f_41583_;
        }
        return leftHand ? mc.f_91074_.m_21205_() : mc.f_91074_.m_21206_();
    }

    /**
     * Spear stacks are recognised before ToolKindResolver, which receives the current selectedKind
     * as its fallback.
     */
    private VanillaFirstPersonItemLayer.ToolKind resolveTuningKind(ItemStack stack) {
        if (SpearStateMachine.isSpearStack(stack)) {
            return VanillaFirstPersonItemLayer.ToolKind.SPEAR;
        }
        return ToolKindResolver.resolveItemKind(stack, selectedKind);
    }

    /**
     * Every slider shares one callback: unless syncing is set, any change pushes all slider values
     * into the current target's store through applyToCurrentProfile.
     */
    private FloatSlider addSlider(int x, int y, int width, int height, String key, float min, float max) {
        FloatSlider slider = new FloatSlider(x, y, width, height, key, min, max, value -> {
            if (!syncing) {
                applyToCurrentProfile();
            }
        });
        sliders.add(slider);
        addUiWidget(slider);
        return slider;
    }

    /**
     * Pulls the current target's stored values into the sliders, after resetting ranges so
     * setFloat clamps against the right range. Arm sliders show offsets and rotations relative to
     * armEditorBaseProfile while scale stays absolute: with a base offX of 0.3 and a stored 0.5
     * the slider reads 0.2. With no profile, such as SPECIFIC with an empty hand in the item
     * editor, the values stay as they were and every slider is disabled.
     */
    private void loadFromCurrentProfile() {
        configureSliderRangesForCurrentTarget();
        ToolTuning.Profile rawItemProfile = isItemEditor() ? getCurrentProfile() : null;
        ArmToolTuning.Profile armProfile = isArmEditor() ? getCurrentArmProfile() : null;
        FishingLineProxyTuning.Profile fishingLineProfile = isFishingLineEditor() ? getCurrentFishingLineProfile() : null;

        boolean has = rawItemProfile != null || armProfile != null || fishingLineProfile != null;
        boolean hideArmGlobalRotation = shouldHideArmGlobalRotationControls();

        syncing = true;
        if (rawItemProfile != null) {
            offX.setFloat(rawItemProfile.offX);
            offY.setFloat(rawItemProfile.offY);
            offZ.setFloat(rawItemProfile.offZ);
            rotX.setFloat(rawItemProfile.rotX);
            rotY.setFloat(rawItemProfile.rotY);
            rotZ.setFloat(rawItemProfile.rotZ);
            scale.setFloat(rawItemProfile.scale);

            pivotX.setFloat(rawItemProfile.pivotX);
            pivotY.setFloat(rawItemProfile.pivotY);
            pivotZ.setFloat(rawItemProfile.pivotZ);
        } else if (armProfile != null) {
            ArmToolTuning.Profile base = armEditorBaseProfile();
            offX.setFloat(armProfile.offX - base.offX);
            offY.setFloat(armProfile.offY - base.offY);
            offZ.setFloat(armProfile.offZ - base.offZ);
            rotX.setFloat(armProfile.rotX - base.rotX);
            rotY.setFloat(armProfile.rotY - base.rotY);
            rotZ.setFloat(armProfile.rotZ - base.rotZ);
            scale.setFloat(armProfile.scale);

            pivotX.setFloat(0.0f);
            pivotY.setFloat(0.0f);
            pivotZ.setFloat(0.0f);
        } else if (fishingLineProfile != null) {
            offX.setFloat(fishingLineProfile.offX);
            offY.setFloat(fishingLineProfile.offY);
            offZ.setFloat(fishingLineProfile.offZ);
            rotX.setFloat(fishingLineProfile.rotX);
            rotY.setFloat(fishingLineProfile.rotY);
            rotZ.setFloat(fishingLineProfile.rotZ);
            scale.setFloat(fishingLineProfile.scale);
            // Pivot sliders are not used by the fishing line editor.
            pivotX.setFloat(0.0f);
            pivotY.setFloat(0.0f);
            pivotZ.setFloat(0.0f);
        }
        syncing = false;

        for (FloatSlider slider : sliders) {
            slider.f_93623_ = has;
        }

        // Arm editing does not use pivots, and arm GLOBAL also hides the rotation sliders; an
        // activeSlider that has just become unavailable is dropped so single-slider mode cannot
        // continue on a hidden control.
        if (isArmEditor()) {
            rotX.f_93623_ = !hideArmGlobalRotation && has;
            rotY.f_93623_ = !hideArmGlobalRotation && has;
            rotZ.f_93623_ = !hideArmGlobalRotation && has;
            rotX.f_93624_ = !hideArmGlobalRotation;
            rotY.f_93624_ = !hideArmGlobalRotation;
            rotZ.f_93624_ = !hideArmGlobalRotation;

            pivotX.f_93623_ = false;
            pivotY.f_93623_ = false;
            pivotZ.f_93623_ = false;
            pivotX.f_93624_ = false;
            pivotY.f_93624_ = false;
            pivotZ.f_93624_ = false;
            if (activeSlider != null && (activeSlider.isPivotSlider() || (hideArmGlobalRotation && activeSlider.isRotationSlider()))) {
                activeSlider = null;
            }
        } else if (isFishingLineEditor()) {
            pivotX.f_93623_ = false;
            pivotY.f_93623_ = false;
            pivotZ.f_93623_ = false;
            pivotX.f_93624_ = false;
            pivotY.f_93624_ = false;
            pivotZ.f_93624_ = false;
            if (activeSlider != null && activeSlider.isPivotSlider()) {
                activeSlider = null;
            }
        }
    }

    /**
     * setRange keeps each slider's current value, clamped into the new range, so switching targets
     * cannot leave a value outside the slider's span. The fishing line proxy gets much wider spans
     * than items and arms.
     */
    private void configureSliderRangesForCurrentTarget() {
        if (isFishingLineEditor()) {
            offX.setRange(-32.0f, 32.0f);
            offY.setRange(-32.0f, 32.0f);
            offZ.setRange(-32.0f, 32.0f);
            rotX.setRange(-720.0f, 720.0f);
            rotY.setRange(-720.0f, 720.0f);
            rotZ.setRange(-720.0f, 720.0f);
            scale.setRange(0.01f, 10.0f);
            pivotX.setRange(-1.0f, 1.0f);
            pivotY.setRange(-1.0f, 1.0f);
            pivotZ.setRange(-1.0f, 1.0f);
        } else {
            offX.setRange(-2.0f, 2.0f);
            offY.setRange(-2.0f, 2.0f);
            offZ.setRange(-2.0f, 2.0f);
            rotX.setRange(-180.0f, 180.0f);
            rotY.setRange(-180.0f, 180.0f);
            rotZ.setRange(-180.0f, 180.0f);
            scale.setRange(0.1f, 3.0f);
            pivotX.setRange(-1.0f, 1.0f);
            pivotY.setRange(-1.0f, 1.0f);
            pivotZ.setRange(-1.0f, 1.0f);
        }
    }

    /**
     * GLOBAL returns the global profile for the arm side; SPECIFIC keys by carry id when one
     * exists, otherwise by the held stack and selectedKind, and yields null for an empty hand so
     * the item editor disables its sliders.
     */
    private ToolTuning.Profile getCurrentProfile() {
        boolean targetLeftArm = selectedHandTargetsLeftArm();
        return switch (scope) {
            case GLOBAL -> ToolTuning.getGlobal(targetLeftArm);
            case SPECIFIC -> {
                ResourceLocation carryId = selectedCarryTuningId();
                if (carryId != null) {
                    yield ToolTuning.getSpecificProfile(carryId, selectedKind, targetLeftArm);
                }
                ItemStack held = heldItemStack();
                yield (held == null || held.m_41619_()) ? null : ToolTuning.getSpecificProfile(held, selectedKind, targetLeftArm);
            }
        };
    }

    /**
     * Writes slider values back into the store chosen by editorTarget and scope, then marks the
     * session unsaved. A missing profile only sets a status message. The arm branch adds the base
     * back, reversing the subtraction in loadFromCurrentProfile, and the item branch calls
     * recomputeRadians after writing the angles.
     */
    private void applyToCurrentProfile() {
        if (isFishingLineEditor()) {
            FishingLineProxyTuning.Profile profile = getCurrentFishingLineProfile();
            if (profile == null) {
                statusMessage = "Hold a fishing rod to edit fishing line proxy";
                return;
            }
            profile.offX = offX.getFloat();
            profile.offY = offY.getFloat();
            profile.offZ = offZ.getFloat();
            profile.rotX = rotX.getFloat();
            profile.rotY = rotY.getFloat();
            profile.rotZ = rotZ.getFloat();
            profile.scale = scale.getFloat();
            FishingLineProxyTuning.apply(FishingLineProxyTuning.Kind.ROD, selectedHandTargetsLeftArm(), profile);
            hasUnsavedProfileChanges = true;
            return;
        }

        if (isArmEditor()) {
            ArmToolTuning.Profile profile = getCurrentArmProfile();
            if (profile == null) {
                statusMessage = Component.m_237115_("punchy.tuning.toast.hold_item_edit_specific").getString();
                return;
            }

            ArmToolTuning.Profile base = armEditorBaseProfile();

            profile.offX = base.offX + offX.getFloat();
            profile.offY = base.offY + offY.getFloat();
            profile.offZ = base.offZ + offZ.getFloat();
            profile.rotX = base.rotX + rotX.getFloat();
            profile.rotY = base.rotY + rotY.getFloat();
            profile.rotZ = base.rotZ + rotZ.getFloat();
            profile.scale = scale.getFloat();

            currentArmKind();
            // SPECIFIC without a held id commits the EMPTY_HAND kind, matching
            // getCurrentArmProfile, which reads the EMPTY_HAND profile in that case.
            boolean targetLeftArm = selectedHandTargetsLeftArm();
            switch (scope) {
                case GLOBAL -> {
                    ArmToolTuning.commitGlobal(targetLeftArm);
                }
                case SPECIFIC -> {
                    ResourceLocation id = heldItemId();
                    if (id == null) {
                        ArmToolTuning.commitKind(PlayerArmModelLayer.ToolKind.EMPTY_HAND, targetLeftArm);
                    } else {
                        ArmToolTuning.commitSpecific(id, targetLeftArm);
                    }
                }
            }
            hasUnsavedProfileChanges = true;
            return;
        }

        ToolTuning.Profile profile = getCurrentProfile();
        if (profile == null) {
            statusMessage = Component.m_237115_("punchy.tuning.toast.hold_item_edit_specific").getString();
            return;
        }

        profile.offX = offX.getFloat();
        profile.offY = offY.getFloat();
        profile.offZ = offZ.getFloat();
        profile.rotX = rotX.getFloat();
        profile.rotY = rotY.getFloat();
        profile.rotZ = rotZ.getFloat();
        profile.scale = scale.getFloat();
        profile.pivotX = pivotX.getFloat();
        profile.pivotY = pivotY.getFloat();
        profile.pivotZ = pivotZ.getFloat();
        profile.recomputeRadians();

        // Specific item profiles are re-read for both arm sides and handed to applySpecific
        // together with the id, custom model data and renamed key; carry ids skip the
        // stack-derived keys and look up by id. Without a held id nothing is committed and the
        // session is not marked unsaved.
        boolean targetLeftArm = selectedHandTargetsLeftArm();
        switch (scope) {
            case GLOBAL -> {
                ToolTuning.commitGlobal(targetLeftArm);
            }
            case SPECIFIC -> {
                ResourceLocation id = heldItemId();
                if (id == null) {
                    return;
                }
                ItemStack held = heldItemStack();
                Integer cmd = null;
                String renamed = null;
                boolean carryTuning = PunchyPuppiesCompat.isCarryTuningId(id);
                if (!carryTuning && held != null && !held.m_41619_()) {
                    cmd = ToolTuning.resolveCustomModelDataForDebug(held);
                    renamed = ToolTuning.resolveStackRenamedKeyForDebug(held);
                }

                ToolTuning.Profile right = (!carryTuning && held != null && !held.m_41619_())
                        ? ToolTuning.getSpecificProfile(held, selectedKind, false)
                        : ToolTuning.getSpecificProfile(id, selectedKind, false);
                ToolTuning.Profile left = (!carryTuning && held != null && !held.m_41619_())
                        ? ToolTuning.getSpecificProfile(held, selectedKind, true)
                        : ToolTuning.getSpecificProfile(id, selectedKind, true);

                ToolTuning.applySpecific(
                        id,
                        cmd,
                        selectedKind,
                        renamed,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        right,
                        left
                );
            }
        }
        hasUnsavedProfileChanges = true;
    }

    /**
     * Returns the current target to neutral values: the fishing line through
     * FishingLineProxyTuning.reset; arms by zeroing every delta and setting scale to the base
     * scale, so the stored profile equals the base; items by zero offsets, rotations and pivots
     * with scale 1. Sliders are set under syncing and written once through applyToCurrentProfile.
     * Without a profile it returns with no status message.
     */
    private void resetCurrentProfile() {
        if (isFishingLineEditor()) {
            FishingLineProxyTuning.reset(FishingLineProxyTuning.Kind.ROD, selectedHandTargetsLeftArm());
            loadFromCurrentProfile();
            hasUnsavedProfileChanges = true;
            statusMessage = Component.m_237115_("punchy.tuning.ui.status.current_reset").getString();
            return;
        }

        if (isArmEditor()) {
            ArmToolTuning.Profile profile = getCurrentArmProfile();
            if (profile == null) {
                return;
            }
            syncing = true;
            offX.setFloat(0.0f);
            offY.setFloat(0.0f);
            offZ.setFloat(0.0f);
            rotX.setFloat(0.0f);
            rotY.setFloat(0.0f);
            rotZ.setFloat(0.0f);
            scale.setFloat(armEditorBaseProfile().scale);
            syncing = false;
            applyToCurrentProfile();
            statusMessage = Component.m_237115_("punchy.tuning.ui.status.current_reset").getString();
            return;
        }

        ToolTuning.Profile profile = getCurrentProfile();
        if (profile == null) {
            return;
        }
        syncing = true;
        offX.setFloat(0.0f);
        offY.setFloat(0.0f);
        offZ.setFloat(0.0f);
        rotX.setFloat(0.0f);
        rotY.setFloat(0.0f);
        rotZ.setFloat(0.0f);
        scale.setFloat(1.0f);
        pivotX.setFloat(0.0f);
        pivotY.setFloat(0.0f);
        pivotZ.setFloat(0.0f);
        syncing = false;
        applyToCurrentProfile();
        statusMessage = Component.m_237115_("punchy.tuning.ui.status.current_reset").getString();
    }

    /**
     * Copies a mirrored version of the current side's profile to the opposite arm side and marks
     * the session unsaved. For a specific profile the current side keeps its stored value: with
     * the right arm selected, right is re-read and left receives the mirror, and applySpecific
     * gets the pair.
     */
    private void mirrorToOtherHand() {
        if (isFishingLineEditor()) {
            FishingLineProxyTuning.Profile src = getCurrentFishingLineProfile();
            if (src == null) {
                return;
            }
            FishingLineProxyTuning.apply(FishingLineProxyTuning.Kind.ROD, !selectedHandTargetsLeftArm(), FishingLineProxyTuning.mirror(src));
            hasUnsavedProfileChanges = true;
            statusMessage = Component.m_237115_("punchy.tuning.ui.status.mirrored").getString();
            return;
        }

        if (isArmEditor()) {
            ArmToolTuning.Profile src = getCurrentArmProfile();
            if (src == null) {
                return;
            }
            ArmToolTuning.Profile mirrored = src.mirror();
            boolean other = !selectedHandTargetsLeftArm();
            PlayerArmModelLayer.ToolKind armKind = currentArmKind();
            switch (scope) {
                case GLOBAL -> {
                    ArmToolTuning.applyGlobal(other, mirrored);
                    ArmToolTuning.commitGlobal(other);
                }
                case SPECIFIC -> {
                    ResourceLocation id = heldItemId();
                    if (id == null) {
                        ArmToolTuning.apply(PlayerArmModelLayer.ToolKind.EMPTY_HAND, other, mirrored);
                        ArmToolTuning.commitKind(PlayerArmModelLayer.ToolKind.EMPTY_HAND, other);
                    } else {
                        ArmToolTuning.Profile right = other
                                ? ArmToolTuning.getSpecificProfile(id, armKind, false)
                                : mirrored;
                        ArmToolTuning.Profile left = other
                                ? mirrored
                                : ArmToolTuning.getSpecificProfile(id, armKind, true);
                        ArmToolTuning.applySpecific(id, armKind, right, left);
                    }
                }
            }
            hasUnsavedProfileChanges = true;
            statusMessage = Component.m_237115_("punchy.tuning.ui.status.mirrored").getString();
            return;
        }

        ToolTuning.Profile src = getCurrentProfile();
        if (src == null) {
            return;
        }
        ToolTuning.Profile mirrored = src.mirror();
        boolean other = !selectedHandTargetsLeftArm();
        switch (scope) {
            case GLOBAL -> {
                ToolTuning.applyGlobal(other, mirrored);
                ToolTuning.commitGlobal(other);
            }
            case SPECIFIC -> {
                ResourceLocation id = heldItemId();
                // Without a held id the mirror stops here, before the unsaved flag or status
                // message is set.
                if (id == null) {
                    return;
                }
                ItemStack held = heldItemStack();
                Integer cmd = null;
                String renamed = null;
                boolean carryTuning = PunchyPuppiesCompat.isCarryTuningId(id);
                if (!carryTuning && held != null && !held.m_41619_()) {
                    cmd = ToolTuning.resolveCustomModelDataForDebug(held);
                    renamed = ToolTuning.resolveStackRenamedKeyForDebug(held);
                }

                ToolTuning.Profile right = other
                        ? ((!carryTuning && held != null && !held.m_41619_())
                        ? ToolTuning.getSpecificProfile(held, selectedKind, false)
                        : ToolTuning.getSpecificProfile(id, selectedKind, false))
                        : mirrored;
                ToolTuning.Profile left = other
                        ? mirrored
                        : ((!carryTuning && held != null && !held.m_41619_())
                        ? ToolTuning.getSpecificProfile(held, selectedKind, true)
                        : ToolTuning.getSpecificProfile(id, selectedKind, true));

                ToolTuning.applySpecific(
                        id,
                        cmd,
                        selectedKind,
                        renamed,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        right,
                        left
                );
            }
        }
        hasUnsavedProfileChanges = true;
        statusMessage = Component.m_237115_("punchy.tuning.ui.status.mirrored").getString();
    }

    private Component scopeLabel() {
        return Component.m_237115_(scope.key);
    }

    private Component handLabel() {
        return leftHand ? Component.m_237115_("punchy.tuning.ui.hand.off") : Component.m_237115_("punchy.tuning.ui.hand.main");
    }

    private Component kindLabel() {
        if (isFishingLineEditor()) {
            return Component.m_237113_("Editing fishing line proxy: rod");
        }
        return Component.m_237110_("punchy.tuning.ui.editing_item", currentHeldItemString());
    }

    /**
     * Paints the kind button's content itself: a 16-pixel item icon 5 pixels in, vertically
     * centred, then the stack's m_41786_ text starting 22 pixels past the icon, clipped to the
     * button's right edge minus 4 (never below 8 pixels of width). With an empty hand only the
     * none-item text is drawn.
     */
    private void renderKindButtonContent(GuiGraphics guiGraphics) {
        if (kindButton == null || !kindButton.f_93624_) {
            return;
        }

        int x = kindButton.m_252754_();
        int y = kindButton.m_252907_();
        int height = kindButton.m_93694_();
        ItemStack stack = heldItemStack();
        int textX = x + 4;
        String label = Component.m_237115_("punchy.tuning.selection.none_item").getString();

        if (stack != null && !stack.m_41619_()) {
            int iconX = x + 5;
            int iconY = y + Math.max(0, (height - 16) / 2);
            renderItemIcon(guiGraphics, stack, iconX, iconY);
            textX = iconX + 22;
            label = stack.m_41786_().getString();
        }

        int availableWidth = Math.max(8, x + kindButton.m_5711_() - textX - 4);
        String clipped = this.f_96547_.m_92834_(label, availableWidth);
        guiGraphics.m_280056_(this.f_96547_, clipped, textX, y + Math.max(0, (height - this.f_96547_.f_92710_) / 2), 0xFFFFFFFF, false);

        // A one-pixel divider 3 pixels above the slider viewport is drawn only when it falls below
        // the kind button.
        int dividerY = sliderViewportTop - 3;
        if (dividerY >= y + height + 1) {
            guiGraphics.m_280509_(leftPanelLeft + 4, dividerY, leftPanelRight - 4, dividerY + 1, 0xFF5D5E60);
        }
    }

    private void renderItemIcon(GuiGraphics guiGraphics, ItemStack stack, int x, int y) {
        if (stack == null || stack.m_41619_() || guiGraphics == null) {
            return;
        }
        guiGraphics.m_280480_(stack, x, y);
    }

    private Component targetLabel() {
        return switch (editorTarget) {
            case ITEM -> Component.m_237115_("punchy.tuning.ui.editor.item");
            case ARM -> Component.m_237115_("punchy.tuning.ui.editor.arm");
            case FISHING_LINE -> Component.m_237113_("Line");
        };
    }

    /**
     * Carry ids take precedence; otherwise the registry id of the selected hand's item, or null
     * for no player or an empty hand. Callers treat null as the empty-hand case.
     */
    private ResourceLocation heldItemId() {
        ResourceLocation carryId = selectedCarryTuningId();
        if (carryId != null) {
            return carryId;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) {
            return null;
        }
        ItemStack stack = selectedHandStack(mc);
        if (stack == null || stack.m_41619_()) {
            return null;
        }
        return BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
    }

    private ResourceLocation selectedCarryTuningId() {
        return carryTuningIdForHand(leftHand);
    }

    private ResourceLocation carryTuningIdForHand(boolean offHand) {
        return PunchyPuppiesCompat.getCarryTuningId(offHand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
    }

    /**
     * Re-reads the profile list and repairs the selection. An empty list clears selection and name
     * box. When the selection is out of range, or clampSelection is set, the active profile is
     * selected if listed; with no active profile and clampSelection the selection is cleared;
     * otherwise an unset selection falls back to the first entry and a stale one is clamped, e.g.
     * index 4 after the list shrinks to 3 becomes 2. The name box then shows the selected name.
     */
    private void refreshProfiles(boolean clampSelection) {
        profiles = TuningProfileManager.listProfiles();
        profileListScroll = Mth.m_14045_(profileListScroll, 0, Math.max(0, profiles.size() - visibleProfileRows()));
        if (profiles.isEmpty()) {
            selectedProfile = -1;
            if (profileNameBox != null) {
                profileNameBox.m_94144_("");
            }
            updateProfileRowButtons();
            return;
        }

        if (selectedProfile < 0 || selectedProfile >= profiles.size() || clampSelection) {
            String active = TuningProfileManager.getActiveProfileName();
            if (active != null) {
                int activeIndex = profiles.indexOf(active);
                if (activeIndex >= 0) {
                    selectedProfile = activeIndex;
                }
            } else if (clampSelection) {
                // Explicit refresh should not force the first profile when no profile is loaded.
                selectedProfile = -1;
            }
            if (selectedProfile < 0) {
                if (!clampSelection) {
                    selectedProfile = 0;
                }
            } else {
                selectedProfile = Mth.m_14045_(selectedProfile, 0, profiles.size() - 1);
            }
        }

        ensureSelectedVisibleInProfileList();

        String selected = selectedProfileName();
        if (profileNameBox != null) {
            if (selected != null && !selected.isBlank()) {
                profileNameBox.m_94144_(selected);
            } else {
                profileNameBox.m_94144_("");
            }
        }
        updateProfileRowButtons();
    }

    private String selectedProfileName() {
        if (selectedProfile < 0 || selectedProfile >= profiles.size()) {
            return null;
        }
        return profiles.get(selectedProfile);
    }

    /**
     * Relabels the header after any hand, target, scope or kind change; the scope button is
     * enabled only in the arm editor.
     */
    private void refreshHeaderButtons() {
        if (scopeButton != null) {
            scopeButton.m_93666_(scopeLabel());
            scopeButton.f_93623_ = isArmEditor();
        }
        if (handButton != null) {
            handButton.m_93666_(handLabel());
        }
        if (targetButton != null) {
            targetButton.m_93666_(targetLabel());
        }
        if (kindButton != null) {
            kindButton.m_93666_(kindButtonLabel());
            kindButton.f_93623_ = false;
        }
    }

    /**
     * Clips the kind text to the button width minus 34 pixels (at least 40) and prefixes four
     * spaces; with the default width of 160 the text gets 126 pixels.
     */
    private Component kindButtonLabel() {
        String fullText = kindLabel().getString();
        int width = kindButton != null ? kindButton.m_5711_() : 160;
        int availableWidth = Math.max(40, width - 34);
        String renderText = this.f_96547_.m_92834_(fullText, availableWidth);
        return Component.m_237113_("    " + renderText);
    }

    /**
     * Builds base_hand_scope: the base is fishing_line_proxy, empty_hand, the held id's path, or
     * tuning when nothing is held; the scope name is lower-cased with Locale.ROOT so it does not
     * depend on the user's locale.
     */
    private String defaultProfileName() {
        ResourceLocation id = heldItemId();
        String base = isFishingLineEditor()
            ? "fishing_line_proxy"
            : (isArmSpecificEmptyHandTarget() ? "empty_hand" : (id == null ? "tuning" : id.m_135815_()));
        String hand = leftHand ? "off" : "main";
        String sc = scope.name().toLowerCase(Locale.ROOT);
        return base + "_" + hand + "_" + sc;
    }

    /**
     * Positions every widget from the screen size and scroll offsets, then recomputes panel,
     * scrollbar and modal rectangles and visibility. The early return covers a call before m_7856_
     * has created the widgets.
     */
    private void layoutWidgets() {
        if (scopeButton == null) {
            return;
        }

        // The window is at most 720 by 350 pixels with 6 pixels of margin per side, centred. On an
        // 800 by 400 screen: left edge 40, right 760, window top 25, mainPanelTop 59, bottom 375,
        // content top 65, and the left column gets 700 - 200 - 12 = 488 pixels beside a 200-pixel
        // right column at x=550.
        final int totalWidth = Math.min(720, this.f_96543_ - 12);
        final int windowHeight = Math.min(350, this.f_96544_ - 12);
        final int windowTop = (this.f_96544_ - windowHeight) / 2;
        mainPanelLeft = (this.f_96543_ - totalWidth) / 2;
        mainPanelRight = mainPanelLeft + totalWidth;
        mainPanelTop = windowTop + 34;
        mainPanelBottom = windowTop + windowHeight;
        final int leftX = mainPanelLeft + 10;
        final int top = windowTop + 40;
        final int innerWidth = totalWidth - 20;

        // Below 640 pixels both columns take the full inner width at the same x, and the pages are
        // swapped through pageButton rather than shown together.
        compactLayout = totalWidth < 640;
        final int rightWidth = compactLayout ? innerWidth : 200;
        final int leftWidth = compactLayout ? innerWidth : innerWidth - rightWidth - 12;
        final int rightX = compactLayout ? leftX : leftX + leftWidth + 12;
        final int footerY = mainPanelBottom - CONTROL_HEIGHT - 12;

        maxScroll = 0;
        scrollOffset = 0;
        containerLeft = leftX;
        containerRight = mainPanelRight - 10;

        final int headerWidth = leftWidth - 16;
        // Three header buttons share the header width with 6-pixel gaps; the last takes the
        // remainder so rounding does not leave a gap at the right edge. With 488 pixels: header
        // 472, thirds of 153, and the target button gets 154.
        final int third = (headerWidth - 12) / 3;
        place(scopeButton, leftX + 8, top, third);
        place(handButton, leftX + 8 + third + 6, top, third);
        place(targetButton, leftX + 8 + (third + 6) * 2, top, headerWidth - (third + 6) * 2);
        place(kindButton, leftX + 8, top + CONTROL_HEIGHT + 4, headerWidth);

        final int actionY = footerY - CONTROL_HEIGHT * 2 - 8;
        final int sliderTop = top + CONTROL_HEIGHT * 2 + 8;
        // Counts whole slider rows that fit between the slider top and 6 pixels above the action
        // buttons, between 1 and 6. Continuing the 800 by 400 example: actionY 295, sliderTop 113,
        // (295 - 6 - 113 + 2) / 36 = 4 rows.
        visibleSliderCount = Math.max(1, Math.min(MAX_VISIBLE_SLIDERS, (actionY - 6 - sliderTop + 2) / SLIDER_STEP));
        layoutSliderViewport(leftX, sliderTop, leftWidth);

        final int half = (leftWidth - 6) / 2;
        place(resetButton, leftX, actionY, half);
        place(resetCurrentButton, leftX + half + 6, actionY, leftWidth - half - 6);
        place(mirrorButton, leftX, actionY + CONTROL_HEIGHT + 4, half);
        place(reloadTuningButton, leftX + half + 6, actionY + CONTROL_HEIGHT + 4, leftWidth - half - 6);

        profileListX = rightX;
        profileListY = top;
        profileListW = rightWidth;
        // Profile rows that fit above the name box, save/load, delete, folder and done rows,
        // capped at 6 to match the row button pool. With footerY 343 and top 65 the formula gives
        // 11, so 6 rows and a list height of 92.
        final int listRows = Math.max(1, Math.min(6, (footerY - top - (CONTROL_HEIGHT * 5 + 12)) / 14));
        profileListH = listRows * 14 + 8;
        layoutProfileRowButtons();

        final int profileY = top + profileListH + 6;
        place(profileNameBox, rightX, profileY, rightWidth);

        final int profileHalf = (rightWidth - 6) / 2;
        place(saveProfileButton, rightX, profileY + CONTROL_HEIGHT + 4, profileHalf);
        place(loadProfileButton, rightX + profileHalf + 6, profileY + CONTROL_HEIGHT + 4, rightWidth - profileHalf - 6);
        place(deleteProfileButton, rightX, profileY + (CONTROL_HEIGHT + 4) * 2, rightWidth);
        place(importProfileButton, rightX, profileY + (CONTROL_HEIGHT + 4) * 3, rightWidth);

        if (compactLayout) {
            place(pageButton, leftX, footerY, half);
            place(doneButton, leftX + half + 6, footerY, leftWidth - half - 6);
        } else {
            place(doneButton, rightX, footerY, rightWidth);
        }
        pageButton.m_93666_(Component.m_237115_(profilesPage ? "punchy.tuning.ui.editor_tab" : "punchy.tuning.ui.profiles"));

        profilesTitleX = leftX;
        profilesTitleY = top;

        // Section rectangles sit 4 pixels outside their content and end 4 pixels above the footer
        // row.
        leftPanelLeft = leftX - 4;
        leftPanelRight = leftX + leftWidth + 4;
        leftPanelTop = top - 4;
        leftPanelBottom = footerY - 4;

        rightPanelLeft = rightX - 4;
        rightPanelRight = rightX + rightWidth + 4;
        rightPanelTop = top - 4;
        rightPanelBottom = footerY - 4;

        // These final steps depend on values computed above: the profile scrollbar on the list
        // rectangle, the kind label on the button's new width, visibility on the slider viewport,
        // and the delete modal on the main panel.
        updateProfileScrollbarRects();
        kindButton.m_93666_(kindButtonLabel());
        applyFocusVisibility();
        recalcDeleteConfirmLayout();
    }

    /**
     * Available sliders in display order: all ten for items, seven for arm SPECIFIC and the
     * fishing line (no pivots), and four for arm GLOBAL (offsets and scale).
     */
    private List<FloatSlider> visibleTuningSliders() {
        ArrayList<FloatSlider> visible = new ArrayList<>();
        visible.add(offX);
        visible.add(offY);
        visible.add(offZ);
        if (!shouldHideArmGlobalRotationControls()) {
            visible.add(rotX);
            visible.add(rotY);
            visible.add(rotZ);
        }
        visible.add(scale);
        if (!isArmEditor() && !isFishingLineEditor()) {
            visible.add(pivotX);
            visible.add(pivotY);
            visible.add(pivotZ);
        }
        return visible;
    }

    /**
     * Positions every available slider, including rows scrolled out of view, and sets f_93624_
     * only on those in the window from sliderScrollOffset up to sliderScrollOffset + shown. With
     * 10 sliders, 4 rows and offset 2, sliders 2..5 are shown with slider 2 at the viewport top,
     * and the viewport spans 4 * 36 - 2 = 142 pixels.
     */
    private int layoutSliderViewport(int x, int top, int width) {
        List<FloatSlider> visible = visibleTuningSliders();
        int shown = Math.min(visibleSliderCount, visible.size());
        maxSliderScroll = Math.max(0, visible.size() - shown);
        sliderScrollOffset = Mth.m_14045_(sliderScrollOffset, 0, maxSliderScroll);
        sliderViewportLeft = x;
        sliderViewportRight = x + width;
        sliderViewportTop = top - scrollOffset;
        sliderViewportBottom = sliderViewportTop + shown * SLIDER_STEP - 2;
        int sliderWidth = width - (maxSliderScroll > 0 ? SLIDER_SCROLLBAR_WIDTH + 4 : 0);

        for (FloatSlider slider : sliders) {
            slider.f_93624_ = false;
            slider.f_93623_ = false;
        }
        for (int index = 0; index < visible.size(); index++) {
            FloatSlider slider = visible.get(index);
            int y = top + (index - sliderScrollOffset) * SLIDER_STEP - scrollOffset;
            slider.m_252865_(x);
            slider.m_253211_(y);
            slider.m_93674_(sliderWidth);
            slider.f_93624_ = index >= sliderScrollOffset && index < sliderScrollOffset + shown;
        }
        return top + shown * SLIDER_STEP;
    }

    /**
     * Draws only the well and the empty-list text; profile names are rendered by the row buttons.
     * Hidden on the compact editor page.
     */
    private void renderProfileList(GuiGraphics guiGraphics) {
        if ((compactLayout && !profilesPage) || profileListW <= 0 || profileListH <= 0) {
            return;
        }

        int x0 = profileListX;
        int y0 = profileListY;
        int x1 = profileListX + profileListW;
        int y1 = profileListY + profileListH;

        BedrockUiStyle.drawListWell(guiGraphics, x0, y0, x1, y1);

        if (profiles.isEmpty()) {
            guiGraphics.m_280430_(this.f_96547_, Component.m_237115_("punchy.tuning.selection.none_item"), x0 + 6, y0 + 6, 0xFFC6C6C6);
            return;
        }
    }

    /**
     * The thumb's share of the track matches the visible part of a content height of screen height
     * minus 16 plus maxScroll, with a 10-pixel minimum; its offset scales linearly with
     * scrollOffset.
     */
    private void renderMainScrollbar(GuiGraphics guiGraphics) {
        if (maxScroll <= 0) {
            return;
        }

        int barW = 8;
        int trackH = Math.max(1, mainScrollBottom - mainScrollTop);
        int viewH = Math.max(1, this.f_96544_ - 16);
        int contentH = viewH + maxScroll;
        int thumbH = Math.max(10, Math.round(trackH * (viewH / (float) contentH)));
        int thumbMax = Math.max(0, trackH - thumbH);
        int thumbOffset = maxScroll == 0 ? 0 : Math.round(thumbMax * (scrollOffset / (float) maxScroll));
        int thumbTop = mainScrollTop + thumbOffset;
        BedrockUiStyle.drawScrollbar(guiGraphics, mainScrollX, mainScrollTop, mainScrollBottom, barW, thumbTop, Math.min(mainScrollBottom, thumbTop + thumbH), draggingMainScrollbar);
    }

    /**
     * The thumb length reflects visible rows over available rows, with a 12-pixel minimum. With 4
     * rows of 10 on a 142-pixel track: thumb round(56.8) = 57, travel 85, and at offset 3 of 6 the
     * thumb sits round(42.5) = 43 pixels down.
     */
    private void renderSliderScrollbar(GuiGraphics guiGraphics) {
        if ((compactLayout && profilesPage) || maxSliderScroll <= 0) {
            return;
        }
        int trackHeight = Math.max(1, sliderViewportBottom - sliderViewportTop);
        int total = visibleSliderCount + maxSliderScroll;
        int thumbHeight = Math.max(12, Math.round((float) trackHeight * visibleSliderCount / total));
        int thumbMax = Math.max(0, trackHeight - thumbHeight);
        int thumbOffset = maxSliderScroll == 0 ? 0 : Math.round((float) thumbMax * sliderScrollOffset / maxSliderScroll);
        int x = sliderViewportRight - SLIDER_SCROLLBAR_WIDTH;
        BedrockUiStyle.drawScrollbar(
            guiGraphics,
            x,
            sliderViewportTop,
            sliderViewportBottom,
            SLIDER_SCROLLBAR_WIDTH,
            sliderViewportTop + thumbOffset,
            Math.min(sliderViewportBottom, sliderViewportTop + thumbOffset + thumbHeight),
            draggingSliderScrollbar
        );
    }

    /**
     * Same proportional thumb as the slider scrollbar, using visible profile rows against the
     * profile count with a 10-pixel minimum; hidden on the compact editor page or when the list
     * fits.
     */
    private void renderProfileScrollbar(GuiGraphics guiGraphics) {
        int maxListScroll = maxProfileScroll();
        if ((compactLayout && !profilesPage) || maxListScroll <= 0 || profileListH <= 0) {
            return;
        }

        int barW = 8;
        int trackH = Math.max(1, profileScrollBottom - profileScrollTop);
        int visible = Math.max(1, visibleProfileRows());
        int total = Math.max(visible, profiles.size());
        int thumbH = Math.max(10, Math.round(trackH * (visible / (float) total)));
        int thumbMax = Math.max(0, trackH - thumbH);
        int thumbOffset = maxListScroll == 0 ? 0 : Math.round(thumbMax * (profileListScroll / (float) maxListScroll));
        int thumbTop = profileScrollTop + thumbOffset;
        BedrockUiStyle.drawScrollbar(guiGraphics, profileScrollX, profileScrollTop, profileScrollBottom, barW, thumbTop, Math.min(profileScrollBottom, thumbTop + thumbH), draggingProfileScrollbar);
    }

    /**
     * Inverse of the list height formula in layoutWidgets: a height of 92 gives (92 - 8) / 14 = 6
     * rows. Never less than 1, including before layout has set a height.
     */
    private int visibleProfileRows() {
        if (profileListH <= 0) {
            return 1;
        }
        int rows = (profileListH - 8) / 14;
        return Math.max(1, rows);
    }

    /**
     * Half-open rectangle test that is true only while the list is on screen, so not on the
     * compact editor page.
     */
    private boolean isMouseOverProfileList(double mouseX, double mouseY) {
        return (!compactLayout || profilesPage) && mouseX >= profileListX && mouseX < profileListX + profileListW
                && mouseY >= profileListY && mouseY < profileListY + profileListH;
    }

    private boolean isMouseOverMainScrollbar(double mouseX, double mouseY) {
        return mouseX >= mainScrollX && mouseX < mainScrollX + 4
                && mouseY >= mainScrollTop && mouseY < mainScrollBottom;
    }

    /**
     * Covers the 10-pixel strip at the viewport's right edge, on any page except the compact
     * profile page.
     */
    private boolean isMouseOverSliderScrollbar(double mouseX, double mouseY) {
        return (!compactLayout || !profilesPage) && mouseX >= sliderViewportRight - SLIDER_SCROLLBAR_WIDTH && mouseX < sliderViewportRight
                && mouseY >= sliderViewportTop && mouseY < sliderViewportBottom;
    }

    private boolean isMouseOverProfileScrollbar(double mouseX, double mouseY) {
        return (!compactLayout || profilesPage) && mouseX >= profileScrollX && mouseX < profileScrollX + 8
                && mouseY >= profileScrollTop && mouseY < profileScrollBottom;
    }

    /**
     * Maps a click to a row from 4 pixels below the list top at 14 pixels per row, offset by the
     * list scroll: with the list at y=65 and scroll 3, a click at y=100 gives row 2 and profile 5.
     * Only the selection and name box change; nothing is loaded.
     */
    private boolean trySelectProfileFromList(double mouseX, double mouseY) {
        if (!isMouseOverProfileList(mouseX, mouseY) || profiles.isEmpty()) {
            return false;
        }
        int relativeY = (int) mouseY - (profileListY + 4);
        int row = relativeY / 14;
        if (row < 0) {
            return false;
        }
        int index = profileListScroll + row;
        if (index < 0 || index >= profiles.size()) {
            return false;
        }
        selectedProfile = index;
        String selectedName = selectedProfileName();
        if (selectedName != null) {
            profileNameBox.m_94144_(selectedName);
        }
        updateProfileRowButtons();
        return true;
    }

    /**
     * Scrolls the least amount needed to bring the selection into view, then clamps: with 6
     * visible rows, scroll 0 and selection 8, scroll becomes 3.
     */
    private void ensureSelectedVisibleInProfileList() {
        if (selectedProfile < 0) {
            return;
        }
        int visible = visibleProfileRows();
        if (selectedProfile < profileListScroll) {
            profileListScroll = selectedProfile;
        } else if (selectedProfile >= profileListScroll + visible) {
            profileListScroll = selectedProfile - visible + 1;
        }
        int maxListScroll = Math.max(0, profiles.size() - visible);
        profileListScroll = Mth.m_14045_(profileListScroll, 0, maxListScroll);
    }

    /**
     * Places the main scrollbar 6 pixels right of the content, pulled back to 8 pixels inside the
     * screen edge, with its track from y=18 to 18 pixels above the bottom but at least 12 pixels
     * tall.
     */
    private void updateMainScrollbarRects() {
        mainScrollX = Math.max(6, containerRight + 6);
        if (mainScrollX > this.f_96543_ - 8) {
            mainScrollX = this.f_96543_ - 8;
        }
        mainScrollTop = 18;
        mainScrollBottom = Math.max(mainScrollTop + 12, this.f_96544_ - 18);
    }

    /**
     * Places the profile scrollbar in the last 10 pixels of the list, 2 pixels in from top and
     * bottom, which the 14-pixel narrowing of the row buttons leaves clear.
     */
    private void updateProfileScrollbarRects() {
        profileScrollX = Math.max(profileListX + 2, profileListX + profileListW - 10);
        profileScrollTop = profileListY + 2;
        profileScrollBottom = profileListY + Math.max(6, profileListH - 2);
    }

    /**
     * Maps the pointer's position on the track linearly to an offset: a pointer a quarter of the
     * way down gives a quarter of maxScroll. Re-layout applies the new offset to every widget.
     */
    private void updateMainScrollFromMouse(double mouseY) {
        int trackH = Math.max(1, mainScrollBottom - mainScrollTop);
        int knobCenter = Mth.m_14045_((int) Math.round(mouseY) - mainScrollTop, 0, trackH);
        int newOffset = (int) Math.round((knobCenter / (double) trackH) * maxScroll);
        scrollOffset = Mth.m_14045_(newOffset, 0, maxScroll);
        layoutWidgets();
    }

    /**
     * Linear map from pointer position to a slider-row offset: on a 142-pixel track, 71 pixels
     * down is ratio 0.5, which with 6 hidden rows gives offset 3.
     */
    private void updateSliderScrollFromMouse(double mouseY) {
        int trackHeight = Math.max(1, sliderViewportBottom - sliderViewportTop);
        double ratio = Mth.m_14008_((mouseY - sliderViewportTop) / trackHeight, 0.0, 1.0);
        sliderScrollOffset = Mth.m_14045_((int) Math.round(ratio * maxSliderScroll), 0, maxSliderScroll);
        layoutWidgets();
    }

    /**
     * Same linear mapping for the profile list; only the row buttons are refreshed, since no other
     * widget moves.
     */
    private void updateProfileScrollFromMouse(double mouseY) {
        int maxListScroll = maxProfileScroll();
        int trackH = Math.max(1, profileScrollBottom - profileScrollTop);
        int knobCenter = Mth.m_14045_((int) Math.round(mouseY) - profileScrollTop, 0, trackH);
        int newOffset = (int) Math.round((knobCenter / (double) trackH) * maxListScroll);
        profileListScroll = Mth.m_14045_(newOffset, 0, maxListScroll);
        updateProfileRowButtons();
    }

    private int maxProfileScroll() {
        return Math.max(0, profiles.size() - visibleProfileRows());
    }

    private int mainPanelLeft;
    private int mainPanelTop;
    private int mainPanelRight;
    private int mainPanelBottom;

    private int leftPanelLeft;
    private int leftPanelTop;
    private int leftPanelRight;
    private int leftPanelBottom;

    /**
     * Derives the outer panel and both section rectangles from the placed widgets with 10, 12 and
     * 6 pixel margins, clamps each edge to 4 pixels inside the screen, and forces at least 3
     * pixels of height when clamping collapses a rectangle.
     */
    private void updateWorkbenchPanelRects(int leftX, int leftWidth, int rightX, int rightWidth) {
        int mainLeft = Math.min(leftX, rightX) - 10;
        int mainRight = Math.max(leftX + leftWidth, rightX + rightWidth) + 10;
        int topY = Math.min(scopeButton.m_252907_(), profileListY) - 12;
        int bottomY = Math.max(reloadTuningButton.m_252907_() + reloadTuningButton.m_93694_(), doneButton.m_252907_() + doneButton.m_93694_()) + 10;

        mainPanelLeft = Mth.m_14045_(mainLeft, 4, this.f_96543_ - 4);
        mainPanelRight = Mth.m_14045_(mainRight, 4, this.f_96543_ - 4);
        mainPanelTop = Mth.m_14045_(topY, 4, this.f_96544_ - 4);
        mainPanelBottom = Mth.m_14045_(bottomY, 4, this.f_96544_ - 4);
        if (mainPanelBottom <= mainPanelTop + 2) {
            mainPanelBottom = Math.min(this.f_96544_ - 4, mainPanelTop + 3);
        }

        leftPanelLeft = Mth.m_14045_(leftX - 4, 4, this.f_96543_ - 4);
        leftPanelRight = Mth.m_14045_(leftX + leftWidth + 4, 4, this.f_96543_ - 4);
        leftPanelTop = Mth.m_14045_(scopeButton.m_252907_() - 6, 4, this.f_96544_ - 4);
        leftPanelBottom = Mth.m_14045_(reloadTuningButton.m_252907_() + reloadTuningButton.m_93694_() + 6, 4, this.f_96544_ - 4);
        if (leftPanelBottom <= leftPanelTop + 2) {
            leftPanelBottom = Math.min(this.f_96544_ - 4, leftPanelTop + 3);
        }

        rightPanelLeft = Mth.m_14045_(rightX - 4, 4, this.f_96543_ - 4);
        rightPanelRight = Mth.m_14045_(rightX + rightWidth + 4, 4, this.f_96543_ - 4);
        rightPanelTop = Mth.m_14045_(profileListY - 6, 4, this.f_96544_ - 4);
        rightPanelBottom = Mth.m_14045_(doneButton.m_252907_() + doneButton.m_93694_() + 6, 4, this.f_96544_ - 4);
        if (rightPanelBottom <= rightPanelTop + 2) {
            rightPanelBottom = Math.min(this.f_96544_ - 4, rightPanelTop + 3);
        }

        recalcDeleteConfirmLayout();
    }

    /**
     * When open, the key, press, release, drag and wheel handlers consume all input. The name is
     * captured at open, so the modal deletes the profile it shows even if the selection changes
     * meanwhile.
     */
    private boolean deleteProfileConfirmOpen = false;
    private String pendingDeleteProfileName = null;

    private int deleteModalLeft;
    private int deleteModalTop;
    private int deleteModalRight;
    private int deleteModalBottom;
    private int deleteConfirmButtonLeft;
    private int deleteConfirmButtonTop;
    private int deleteConfirmButtonRight;
    private int deleteConfirmButtonBottom;
    private int deleteCancelButtonLeft;
    private int deleteCancelButtonTop;
    private int deleteCancelButtonRight;
    private int deleteCancelButtonBottom;

    /**
     * Without a selection it reports failure and stays closed. Opening drops single-slider mode
     * and lays out the modal before its first frame.
     */
    private void openDeleteProfileConfirm() {
        String name = selectedProfileName();
        if (name == null || name.isBlank()) {
            statusMessage = Component.m_237115_("punchy.tuning.ui.status.profile_delete_failed").getString();
            return;
        }

        pendingDeleteProfileName = name;
        deleteProfileConfirmOpen = true;
        activeSlider = null;
        applyFocusVisibility();
        recalcDeleteConfirmLayout();
    }

    private void cancelDeleteProfileConfirm() {
        deleteProfileConfirmOpen = false;
        pendingDeleteProfileName = null;
    }

    /**
     * deletedActiveProfile is computed before deleteProfile runs, while the profile still exists
     * under the active name. Only deleting the active profile clears the unsaved flag and reloads
     * the sliders; any other deletion leaves edits alone. The modal closes and the list refreshes
     * either way.
     */
    private void confirmDeleteProfile() {
        String name = pendingDeleteProfileName;
        boolean deletedActiveProfile = name != null && name.equals(TuningProfileManager.getActiveProfileName());
        boolean ok = name != null
            && !name.isBlank()
            && TuningProfileManager.deleteProfile(name);

        if (ok && deletedActiveProfile) {
            hasUnsavedProfileChanges = false;
        }

        statusMessage = ok
            ? Component.m_237110_("punchy.tuning.ui.status.profile_deleted", name).getString()
            : Component.m_237115_("punchy.tuning.ui.status.profile_delete_failed").getString();
        cancelDeleteProfileConfirm();
        refreshProfiles(true);
        if (ok && deletedActiveProfile) {
            loadFromCurrentProfile();
        }
    }

    /**
     * Centres a modal up to 380 by 112 pixels inside the main panel, with Cancel on the left and
     * Delete on the right, 30 pixels above its bottom. For a panel from x 40 to 760 and y 59 to
     * 375: modal at 210,161; buttons 170 wide, Cancel 226..396 and Delete 404..574, both spanning
     * y 243..263.
     */
    private void recalcDeleteConfirmLayout() {
        int modalWidth = Math.min(380, mainPanelRight - mainPanelLeft - 24);
        int modalHeight = 112;
        deleteModalLeft = mainPanelLeft + (mainPanelRight - mainPanelLeft - modalWidth) / 2;
        deleteModalTop = mainPanelTop + (mainPanelBottom - mainPanelTop - modalHeight) / 2;
        deleteModalRight = deleteModalLeft + modalWidth;
        deleteModalBottom = deleteModalTop + modalHeight;

        int buttonHeight = 20;
        int buttonGap = 8;
        int buttonWidth = (modalWidth - 32 - buttonGap) / 2;

        deleteCancelButtonLeft = deleteModalLeft + 16;
        deleteCancelButtonTop = deleteModalBottom - 30;
        deleteCancelButtonRight = deleteCancelButtonLeft + buttonWidth;
        deleteCancelButtonBottom = deleteCancelButtonTop + buttonHeight;

        deleteConfirmButtonLeft = deleteCancelButtonRight + buttonGap;
        deleteConfirmButtonTop = deleteCancelButtonTop;
        deleteConfirmButtonRight = deleteConfirmButtonLeft + buttonWidth;
        deleteConfirmButtonBottom = deleteConfirmButtonTop + buttonHeight;
    }

    /**
     * Darkens the whole main panel with a translucent fill, then draws the window, message and two
     * buttons; a z translation of 500, bracketed by the m_85836_ and m_85849_ calls, places the
     * modal above the widgets drawn earlier.
     */
    private void drawDeleteProfileConfirmOverlay(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (!deleteProfileConfirmOpen) {
            return;
        }

        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(0.0f, 0.0f, 500.0f);
        guiGraphics.m_280509_(mainPanelLeft, mainPanelTop, mainPanelRight, mainPanelBottom, 0x85000000);

        Component title = nonBlankTranslatable("punchy.tuning.ui.confirm_delete_profile.title", "Voce realmente quer fazer isso?");
        BedrockUiStyle.drawWindow(guiGraphics, this.f_96547_, title.getString(), deleteModalLeft, deleteModalTop, deleteModalRight, deleteModalBottom);

        String targetName = pendingDeleteProfileName == null ? "-" : pendingDeleteProfileName;
        // The profile name is passed as an argument and also used in the fallback; the text is
        // clipped to the modal width minus 24 and centred by its clipped width.
        Component message = nonBlankTranslatable(
            "punchy.tuning.ui.confirm_delete_profile.message",
            "Delete profile \"" + targetName + "\"?",
            targetName
        );
        String messageText = this.f_96547_.m_92834_(message.getString(), deleteModalRight - deleteModalLeft - 24);
        int messageX = deleteModalLeft + (deleteModalRight - deleteModalLeft - this.f_96547_.m_92895_(messageText)) / 2;
        guiGraphics.m_280488_(this.f_96547_, messageText, messageX, deleteModalTop + 42, 0xFFC6C6C6);

        boolean hoverCancel = isMouseInside(mouseX, mouseY, deleteCancelButtonLeft, deleteCancelButtonTop, deleteCancelButtonRight, deleteCancelButtonBottom);
        boolean hoverConfirm = isMouseInside(mouseX, mouseY, deleteConfirmButtonLeft, deleteConfirmButtonTop, deleteConfirmButtonRight, deleteConfirmButtonBottom);

        drawModalButton(guiGraphics, deleteCancelButtonLeft, deleteCancelButtonTop, deleteCancelButtonRight, deleteCancelButtonBottom, hoverCancel, false,
                nonBlankTranslatable("gui.cancel", "Cancel"));
        drawModalButton(guiGraphics, deleteConfirmButtonLeft, deleteConfirmButtonTop, deleteConfirmButtonRight, deleteConfirmButtonBottom, hoverConfirm, true,
                nonBlankTranslatable("punchy.tuning.ui.confirm_delete_profile.confirm", "Delete"));
        guiGraphics.m_280168_().m_85849_();
    }

    private void drawModalButton(GuiGraphics guiGraphics, int left, int top, int right, int bottom, boolean hovered, boolean destructive, Component label) {
        BedrockUiStyle.drawRawButton(guiGraphics, this.f_96547_, label.getString(), left, top, right, bottom, hovered, false, destructive, false);
    }

    /**
     * Inclusive on all four edges, unlike the half-open checks used for the list and scrollbars,
     * so the right and bottom pixel rows also count as inside.
     */
    private static boolean isMouseInside(double mouseX, double mouseY, int left, int top, int right, int bottom) {
        return mouseX >= left && mouseX <= right && mouseY >= top && mouseY <= bottom;
    }

    /**
     * Falls back to the literal text when the resolved string is blank or equals the key itself.
     */
    private static Component nonBlankTranslatable(String key, String fallback, Object... args) {
        MutableComponent translated = Component.m_237110_(key, args);
        String resolved = translated.getString();
        if (resolved == null || resolved.isBlank() || resolved.equals(key)) {
            return Component.m_237113_(fallback);
        }
        return translated;
    }

    /**
     * Six buttons reused for whatever profiles are scrolled into view; updateProfileRowButtons
     * relabels, hides and disables them as the list or scroll changes.
     */
    private final List<Button> profileRowButtons = new ArrayList<>();
    private int profilesTitleX;
    private int profilesTitleY;
    private int profileListX;
    private int profileListY;
    private int profileListW;
    private int profileListH;
    private int profileListScroll;
    private int profileScrollX;
    private int profileScrollTop;
    private int profileScrollBottom;

    /**
     * Stacks the pool at a 14-pixel pitch from 4 pixels below the list top, 2 pixels in from the
     * left and 14 pixels narrower than the list (at least 10) so they stay clear of the scrollbar.
     */
    private void layoutProfileRowButtons() {
        int rowHeight = 14;
        int rowButtonHeight = rowHeight - 1;
        int startY = profileListY + 4;
        int rowWidth = Math.max(10, profileListW - 14);

        for (int i = 0; i < profileRowButtons.size(); i++) {
            Button rowButton = profileRowButtons.get(i);
            rowButton.m_252865_(profileListX + 2);
            rowButton.m_253211_(startY + i * rowHeight);
            rowButton.m_93674_(rowWidth);
        }

        updateProfileRowButtons();
    }

    /**
     * Row i shows profile startIndex + i, with the start clamped so the last page is full: 9
     * profiles, 6 rows and scroll 5 give a start of 3 and profiles 3..8. Rows past the list or
     * past the visible row count, and all rows on the compact editor page, are hidden, disabled
     * and blanked; the selected row is marked with "> ".
     */
    private void updateProfileRowButtons() {
        int visible = visibleProfileRows();
        int startIndex = Mth.m_14045_(profileListScroll, 0, Math.max(0, profiles.size() - visible));

        for (int i = 0; i < profileRowButtons.size(); i++) {
            Button rowButton = profileRowButtons.get(i);
            int index = startIndex + i;
            if ((compactLayout && !profilesPage) || index >= profiles.size() || i >= visible) {
                rowButton.f_93624_ = false;
                rowButton.f_93623_ = false;
                rowButton.m_93666_(Component.m_237119_());
                continue;
            }

            String name = profiles.get(index);
            boolean selected = index == selectedProfile;
            rowButton.f_93624_ = true;
            rowButton.f_93623_ = true;
            rowButton.m_93666_(Component.m_237113_((selected ? "> " : "") + name));
        }
    }

    /**
     * Row button handler: ignores rows past the visible count or the list, then selects the
     * profile and scrolls it into view without loading it.
     */
    private void selectProfileAtVisibleRow(int row) {
        int visible = visibleProfileRows();
        if (row < 0 || row >= visible) {
            return;
        }

        int index = profileListScroll + row;
        if (index < 0 || index >= profiles.size()) {
            return;
        }

        selectedProfile = index;
        String selectedName = selectedProfileName();
        if (selectedName != null && profileNameBox != null) {
            profileNameBox.m_94144_(selectedName);
        }
        ensureSelectedVisibleInProfileList();
        updateProfileRowButtons();
    }

    /**
     * Opens the profiles directory with the AWT Desktop API; returns false when Desktop is
     * unsupported or opening throws, and the caller reports the outcome on the status line.
     */
    private boolean openProfilesFolder() {
        try {
            Path dir = TuningProfileManager.profilesDirectoryPath();
            if (!Desktop.isDesktopSupported()) {
                return false;
            }
            Desktop.getDesktop().open(dir.toFile());
            return true;
        } catch (Exception ignored) {
            try {
                Path dir = TuningProfileManager.profilesDirectoryPath();
                if (!Desktop.isDesktopSupported()) {
                    return false;
                }
                Desktop.getDesktop().open(dir.toFile());
                return true;
            } catch (Exception ignoredAgain) {
                return false;
            }
        }
    }

    /**
     * All fixed widgets go through here, so scrollOffset shifts them together with the sliders.
     */
    private void place(AbstractWidget widget, int x, int baseY, int width) {
        widget.m_252865_(x);
        widget.m_253211_(baseY - scrollOffset);
        widget.m_93674_(width);
    }

    /**
     * Single place that sets every widget's f_93624_ and f_93623_ flags. In normal mode everything
     * starts enabled; sliders are then shown only if the mode allows them and they lie fully
     * inside the viewport, and enabled only when a profile exists. Editor and profile groups
     * follow the compact page, pageButton exists only in compact layout, and the scope button
     * works only for arms. In single-slider mode only activeSlider stays.
     */
    private void applyFocusVisibility() {
        boolean hideArmGlobalRotation = shouldHideArmGlobalRotationControls();
        boolean hidePivotInCurrentMode = isArmEditor() || isFishingLineEditor();
        if (activeSlider == null) {
            for (AbstractWidget widget : uiWidgets) {
                widget.f_93624_ = true;
                widget.f_93623_ = true;
            }

            ToolTuning.Profile item = isItemEditor() ? getCurrentProfile() : null;
            ArmToolTuning.Profile arm = isArmEditor() ? getCurrentArmProfile() : null;
            FishingLineProxyTuning.Profile fishingLine = isFishingLineEditor() ? getCurrentFishingLineProfile() : null;
            boolean has;
            if (isArmEditor()) {
                has = arm != null;
            } else if (isFishingLineEditor()) {
                has = fishingLine != null;
            } else {
                has = item != null;
            }

            for (FloatSlider slider : sliders) {
                boolean available = !((hidePivotInCurrentMode && slider.isPivotSlider()) || (hideArmGlobalRotation && slider.isRotationSlider()));
                boolean inViewport = slider.m_252907_() >= sliderViewportTop && slider.m_252907_() + slider.m_93694_() <= sliderViewportBottom;
                slider.f_93624_ = (!compactLayout || !profilesPage) && available && inViewport;
                slider.f_93623_ = has && slider.f_93624_;
            }

            boolean showEditor = !compactLayout || !profilesPage;
            boolean showProfiles = !compactLayout || profilesPage;

            for (AbstractWidget abstractWidget : List.of(scopeButton, handButton, targetButton, kindButton, resetButton, resetCurrentButton, mirrorButton, reloadTuningButton)) {
                abstractWidget.f_93624_ = showEditor;
                abstractWidget.f_93623_ = showEditor;
            }
            for (AbstractWidget abstractWidget : List.of(profileNameBox, saveProfileButton, loadProfileButton, deleteProfileButton, importProfileButton)) {
                abstractWidget.f_93624_ = showProfiles;
                abstractWidget.f_93623_ = showProfiles;
            }
            pageButton.f_93624_ = pageButton.f_93623_ = compactLayout;
            scopeButton.f_93623_ = showEditor && isArmEditor();
            kindButton.f_93623_ = false;
            updateProfileRowButtons();
        } else {
            for (AbstractWidget widget : uiWidgets) {
                boolean keep = widget == activeSlider;
                widget.f_93624_ = keep;
                widget.f_93623_ = keep;
            }
        }
    }

    /**
     * Registers the widget with the screen through m_142416_ and records it in uiWidgets, so it
     * takes part in the visibility and styled-drawing passes.
     */
    private <T extends AbstractWidget> T addUiWidget(T widget) {
        T added = m_142416_(widget);
        uiWidgets.add(added);
        return added;
    }

    /**
     * Restores two rules after the target changes: non-arm targets use SPECIFIC scope, and the
     * fishing-line target needs a held fishing rod.
     */
    private void normalizeScopeForTarget() {
        if (!isArmEditor()) {
            scope = Scope.SPECIFIC;
        }
        if (isFishingLineEditor() && !isHeldFishingRod()) {
            editorTarget = EditorTarget.ITEM;
        }
    }

    private void cycleEditorTarget() {
        editorTarget = switch (editorTarget) {
            case ITEM -> EditorTarget.ARM;
            case ARM -> isHeldFishingRod() ? EditorTarget.FISHING_LINE : EditorTarget.ITEM;
            case FISHING_LINE -> EditorTarget.ITEM;
        };
    }

    private boolean isItemEditor() {
        return editorTarget == EditorTarget.ITEM;
    }

    private boolean isArmEditor() {
        return editorTarget == EditorTarget.ARM;
    }

    private boolean isFishingLineEditor() {
        return editorTarget == EditorTarget.FISHING_LINE;
    }

    private FishingLineProxyTuning.Profile getCurrentFishingLineProfile() {
        if (!isHeldFishingRod()) {
            return null;
        }
        return FishingLineProxyTuning.get(FishingLineProxyTuning.Kind.ROD, selectedHandTargetsLeftArm());
    }

    private boolean isHeldFishingRod() {
        return isFishingRodStack(heldItemStack());
    }

    /**
     * Matches minecraft:fishing_rod exactly by namespace and path; other items do not count as a
     * rod.
     */
    private boolean isFishingRodStack(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        return id != null && "minecraft".equals(id.m_135827_()) && "fishing_rod".equals(id.m_135815_());
    }

    /**
     * Returns a new Profile built from the source's seven fields, or null for a null source.
     */
    private static FishingLineProxyTuning.Profile copyFishingLineProfile(FishingLineProxyTuning.Profile src) {
        if (src == null) {
            return null;
        }
        return new FishingLineProxyTuning.Profile(
                src.offX,
                src.offY,
                src.offZ,
                src.rotX,
                src.rotY,
                src.rotZ,
                src.scale
        );
    }

    /**
     * True for the arm editor in SPECIFIC scope with nothing held and no carry id; the EMPTY_HAND
     * arm profile is edited then.
     */
    private boolean isArmSpecificEmptyHandTarget() {
        return isArmEditor()
                && scope == Scope.SPECIFIC
                && heldItemId() == null;
    }

    /**
     * Arm GLOBAL hides the rotation sliders; loadFromCurrentProfile, visibleTuningSliders and
     * applyFocusVisibility all consult this.
     */
    private boolean shouldHideArmGlobalRotationControls() {
        return isArmEditor() && scope == Scope.GLOBAL;
    }

    /**
     * Picks the arm kind in order: a carry id's specific kind, then the arm kind with the same
     * constant name as selectedKind, then ToolKindResolver on the selected stack with AXE as
     * fallback.
     */
    private PlayerArmModelLayer.ToolKind currentArmKind() {
        ResourceLocation carryId = selectedCarryTuningId();
        if (carryId != null) {
            PlayerArmModelLayer.ToolKind specificKind = ArmToolTuning.resolveSpecificKind(carryId);
            if (specificKind != null) {
                return specificKind;
            }
        }

        PlayerArmModelLayer.ToolKind mappedKind = armKindForSelectedItemKind();
        if (mappedKind != null) {
            return mappedKind;
        }

        Minecraft mc = Minecraft.m_91087_();
        ItemStack stack = ItemStack.f_41583_;
        if (mc != null && mc.f_91074_ != null) {
            stack = selectedHandStack(mc);
        }
        return ToolKindResolver.resolveArmKind(stack, PlayerArmModelLayer.ToolKind.AXE);
    }

    /**
     * Name-based mapping: valueOf throws IllegalArgumentException when
     * PlayerArmModelLayer.ToolKind has no constant of that name, which becomes null so the caller
     * falls through to the next rule.
     */
    private PlayerArmModelLayer.ToolKind armKindForSelectedItemKind() {
        try {
            return PlayerArmModelLayer.ToolKind.valueOf(selectedKind.name());
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * GLOBAL reads the side's global arm profile; SPECIFIC reads the held id's profile for the
     * current arm kind, or the EMPTY_HAND profile when nothing is held.
     */
    private ArmToolTuning.Profile getCurrentArmProfile() {
        PlayerArmModelLayer.ToolKind armKind = currentArmKind();
        boolean targetLeftArm = selectedHandTargetsLeftArm();
        return switch (scope) {
            case GLOBAL -> ArmToolTuning.getGlobal(targetLeftArm);
            case SPECIFIC -> {
                ResourceLocation id = heldItemId();
                yield id == null
                        ? ArmToolTuning.get(PlayerArmModelLayer.ToolKind.EMPTY_HAND, targetLeftArm)
                        : ArmToolTuning.getSpecificProfile(id, armKind, targetLeftArm);
            }
        };
    }

    /**
     * Reference the arm sliders are measured against: a fixed profile of 1.0 and six zeros
     * everywhere except arm GLOBAL, which uses the configured default global base for the side.
     * loadFromCurrentProfile subtracts it and applyToCurrentProfile adds it back, so the two stay
     * consistent only because both call this.
     */
    private ArmToolTuning.Profile armEditorBaseProfile() {
        if (!isArmEditor()) {
            return new ArmToolTuning.Profile(1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        }
        boolean targetLeftArm = selectedHandTargetsLeftArm();
        return switch (scope) {
            case GLOBAL -> PunchyTuningConfig.getDefaultGlobalArmBase(targetLeftArm);
            case SPECIFIC -> new ArmToolTuning.Profile(1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
        };
    }

    /**
     * Turns the main/off toggle into an arm side using the player's m_5737_ arm: main targets that
     * arm and off the other. A player whose m_5737_ is LEFT editing the main hand targets the left
     * arm. Without a player the toggle is used as is.
     */
    private boolean selectedHandTargetsLeftArm() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null) {
            return leftHand;
        }
        boolean mainArmIsLeft = mc.f_91074_.m_5737_() == HumanoidArm.LEFT;
        return leftHand ? !mainArmIsLeft : mainArmIsLeft;
    }

    /**
     * Copies the new global offsets, rotations and scale into the chosen side of every specific
     * arm snapshot and re-applies each entry with its kind and both sides; null ids, snapshots or
     * side profiles are skipped.
     */
    private void applyArmGlobalToAllSpecifics(boolean left, ArmToolTuning.Profile newGlobal) {
        if (newGlobal == null) {
            return;
        }
        Map<ResourceLocation, ArmToolTuning.SpecificSnapshot> specifics = ArmToolTuning.snapshotSpecifics();
        for (Map.Entry<ResourceLocation, ArmToolTuning.SpecificSnapshot> entry : specifics.entrySet()) {
            ResourceLocation id = entry.getKey();
            ArmToolTuning.SpecificSnapshot snap = entry.getValue();
            if (id == null || snap == null) {
                continue;
            }

            ArmToolTuning.Profile right = snap.right();
            ArmToolTuning.Profile leftProfile = snap.left();
            ArmToolTuning.Profile target = left ? leftProfile : right;
            if (target != null) {
                target.offX = newGlobal.offX;
                target.offY = newGlobal.offY;
                target.offZ = newGlobal.offZ;
                target.rotX = newGlobal.rotX;
                target.rotY = newGlobal.rotY;
                target.rotZ = newGlobal.rotZ;
                target.scale = newGlobal.scale;
            }

            ArmToolTuning.applySpecific(id, snap.kind(), right, leftProfile);
        }
    }

    /**
     * Each constant carries the text key shown on the scope button.
     */
    private enum Scope {
        GLOBAL("punchy.tuning.ui.scope.global"),
        SPECIFIC("punchy.tuning.ui.scope.specific");

        final String key;

        Scope(String key) {
            this.key = key;
        }
    }

    /**
     * Slider that maps its 0..1 position in f_93577_ linearly onto min..max. Dragging is relative:
     * a press records where it started and does not move the value, and later drags shift it by
     * pointer distance over the track width.
     */
    private static final class FloatSlider extends AbstractSliderButton {
        private final String key;
        private float min;
        private float max;
        private final Consumer<Float> onChanged;
        private boolean draggingRelative;
        private double dragStartMouseX;
        private double dragStartValue;

        private FloatSlider(int x, int y, int width, int height, String key, float min, float max, Consumer<Float> onChanged) {
            super(x, y, width, height, Component.m_237119_(), 0.0);
            this.key = key;
            this.min = min;
            this.max = max;
            this.onChanged = onChanged;
            setFloat(0.0f);
        }

        private float getFloat() {
            return Mth.m_14179_((float) this.f_93577_, this.min, this.max);
        }

        /**
         * Clamps into the range, stores the normalised position and refreshes the message; it does
         * not call onChanged, so programmatic updates do not reach the profile through this path.
         */
        private void setFloat(float value) {
            float clamped = Mth.m_14036_(value, this.min, this.max);
            this.f_93577_ = (clamped - min) / (max - min);
            m_5695_();
        }

        /**
         * Ignores empty or inverted ranges. The current value survives, clamped: a rotation of 500
         * set under the fishing line range becomes 180 when the item range returns.
         */
        private void setRange(float min, float max) {
            if (max <= min) {
                return;
            }
            float current = getFloat();
            this.min = min;
            this.max = max;
            setFloat(current);
        }

        /**
         * Starts a relative drag only for a left press inside a shown, enabled slider, recording
         * the pointer x and the position; the value does not change on the press itself.
         */
        @Override
        public boolean m_6375_(double mouseX, double mouseY, int button) {
            if (!this.f_93624_ || !this.f_93623_ || button != 0 || !this.m_5953_(mouseX, mouseY)) {
                return false;
            }

            this.draggingRelative = true;
            this.dragStartMouseX = mouseX;
            this.dragStartValue = this.f_93577_;
            m_93692_(true);
            return true;
        }

        /**
         * The new position is the start position plus the pointer distance divided by width minus
         * 8, clamped to 0..1, so repeated events do not accumulate rounding. With width 200,
         * moving 48 pixels right adds 0.25, i.e. +1.0 on a -2..2 slider. Each event calls
         * onChanged, so edits apply while dragging.
         */
        @Override
        public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
            if (!this.draggingRelative || button != 0) {
                return false;
            }

            int travel = Math.max(1, this.m_5711_() - 8);
            double delta = (mouseX - this.dragStartMouseX) / travel;
            this.f_93577_ = Mth.m_14008_(this.dragStartValue + delta, 0.0, 1.0);
            m_5695_();
            m_5697_();
            return true;
        }

        /**
         * Ends only a drag this slider started; other releases are reported as unhandled.
         */
        @Override
        public boolean m_6348_(double mouseX, double mouseY, int button) {
            if (button == 0 && this.draggingRelative) {
                this.draggingRelative = false;
                return true;
            }
            return false;
        }

        /**
         * Highlighted when m_93696_ reports true or the pointer is inside; the value is shown with
         * three decimals using Locale.ROOT so the decimal separator does not vary by locale, and
         * the f_93623_ flag is passed so disabled sliders draw differently.
         */
        private void drawStyled(GuiGraphics guiGraphics, int mouseX, int mouseY) {
            if (!this.f_93624_) {
                return;
            }

            Minecraft mc = Minecraft.m_91087_();
            if (mc == null || mc.f_91062_ == null) {
                return;
            }

            boolean highlighted = this.m_93696_() || (mouseX >= this.m_252754_() && mouseX < this.m_252754_() + this.m_5711_() && mouseY >= this.m_252907_() && mouseY < this.m_252907_() + this.m_93694_());
            BedrockUiStyle.drawSlider(
                    guiGraphics,
                    mc.f_91062_,
                    this.m_252754_(),
                    this.m_252907_(),
                    this.m_5711_(),
                    this.m_93694_(),
                    displayKey(key),
                    String.format(Locale.ROOT, "%.3f", getFloat()),
                    this.f_93577_,
                    highlighted,
                    this.f_93623_
            );
        }

        /**
         * Message format is key, colon, value with three decimals, e.g. "rotY: -12.500".
         */
        @Override
        protected void m_5695_() {
            String v = String.format(Locale.ROOT, "%.3f", getFloat());
            this.m_93666_(Component.m_237113_(key + ": " + v));
        }

        @Override
        protected void m_5697_() {
            if (onChanged != null) {
                onChanged.accept(getFloat());
            }
        }

        /**
         * Classification relies on the exact key strings passed to addSlider.
         */
        private boolean isPivotSlider() {
            return "pivotX".equals(key) || "pivotY".equals(key) || "pivotZ".equals(key);
        }

        private boolean isRotationSlider() {
            return "rotX".equals(key) || "rotY".equals(key) || "rotZ".equals(key);
        }

        /**
         * Readable label for the known keys; unknown keys are shown as given and a null or blank
         * key gives an empty string.
         */
        private static String displayKey(String key) {
            if (key == null || key.isBlank()) {
                return "";
            }

            return switch (key) {
                case "offX" -> "Offset X";
                case "offY" -> "Offset Y";
                case "offZ" -> "Offset Z";
                case "rotX" -> "Rotation X";
                case "rotY" -> "Rotation Y";
                case "rotZ" -> "Rotation Z";
                case "pivotX" -> "Pivot X";
                case "pivotY" -> "Pivot Y";
                case "pivotZ" -> "Pivot Z";
                case "scale" -> "Scale";
                default -> key;
            };
        }
    }
}
