/*
 * Drives the hand editor, TuningWorkbenchScreen, through its widgets while the player holds the
 * item with id SWORD. The first test opens it from PunchyConfigScreen and drags the Offset X
 * slider. It saves the result as a profile file under config/punchy/profiles, resets, loads the
 * profile back and leaves with Done. The other two open the editor directly and check that an
 * unsaved change, a drag or a mirror, brings up a ConfirmScreen on leaving.
 * ToolTuning.getSpecificProfileIfPresent is read after each step to see the value the editor
 * applied.
 */
package punchy.client.tuning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.StandInGame;
import punchy.client.config.PunchyConfigScreen;
import punchy.client.render.ToolTuning;

class HandEditorTest {
    /**
     * The id searched for in the saved profile's items array and in ToolTuning.
     */
    private static final ResourceLocation SWORD = new ResourceLocation("minecraft", "diamond_sword");

    @Test
    void itemOffsetEditedInTheHandEditorIsSavedAsAProfileAndLoadedBack(@TempDir Path gameDir) throws Exception {
        Minecraft mc = StandInGame.start(gameDir);
        StandInGame.joinWorld().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42388_));
        mc.m_91152_(new PunchyConfigScreen(null));
        StandInGame.click("Hand Editor");
        // assertInstanceOf both checks the open screen and returns it cast for the drag below.
        Screen editor = assertInstanceOf(TuningWorkbenchScreen.class, mc.f_91080_);

        // Drag the item's Offset X slider a quarter of its travel to the right: +1 on its -2..2 range.
        float before = ToolTuning.getSpecificProfileIfPresent(SWORD, false).offX;
        dragOffXSliderAQuarterRight(editor);
        assertEquals(before + 1.0F, ToolTuning.getSpecificProfileIfPresent(SWORD, false).offX, 1e-4);

        StandInGame.click("punchy.tuning.ui.profile_name");
        StandInGame.type("sword_fix");
        StandInGame.click("punchy.tuning.ui.save_profile");
        // The file holds an items array; the entry whose id matches SWORD keeps the edited value
        // under its right object.
        JsonElement saved = JsonParser.parseString(Files.readString(gameDir.resolve("config/punchy/profiles/sword_fix.json")))
                .getAsJsonObject().getAsJsonArray("items").asList().stream()
                .filter(item -> item.getAsJsonObject().get("id").getAsString().equals(SWORD.toString())).findFirst().orElseThrow();
        assertEquals(before + 1.0F, saved.getAsJsonObject().getAsJsonObject("right").get("offX").getAsFloat(), 1e-4);

        // Reset brings back the value read before the drag; clicking the profile's name and then
        // load restores the edit.
        StandInGame.click("punchy.tuning.ui.reset_to_default");
        assertEquals(before, ToolTuning.getSpecificProfileIfPresent(SWORD, false).offX, 1e-4);
        StandInGame.click("sword_fix");
        StandInGame.click("punchy.tuning.ui.load_profile");
        assertEquals(before + 1.0F, ToolTuning.getSpecificProfileIfPresent(SWORD, false).offX, 1e-4);

        // Done re-applies the active profile and returns to the config screen.
        StandInGame.click("gui.done");
        assertInstanceOf(PunchyConfigScreen.class, mc.f_91080_);
        assertEquals(before + 1.0F, ToolTuning.getSpecificProfileIfPresent(SWORD, false).offX, 1e-4);
        // Closes the screen so none stays open after the test.
        mc.m_91152_(null);
    }

    @Test
    void leavingWithAnUnsavedEditAsksAndIgnoringItRevertsTheEdit(@TempDir Path gameDir) throws Exception {
        Minecraft mc = openEditorHoldingASword(gameDir);
        float before = ToolTuning.getSpecificProfileIfPresent(SWORD, false).offX;
        dragOffXSliderAQuarterRight(mc.f_91080_);
        assertEquals(before + 1.0F, ToolTuning.getSpecificProfileIfPresent(SWORD, false).offX, 1e-4);

        StandInGame.click("gui.done");
        assertInstanceOf(ConfirmScreen.class, mc.f_91080_);
        StandInGame.click("punchy.tuning.ui.confirm_unsaved_profile.ignore_exit");
        assertNull(mc.f_91080_);
        // Ignoring the edit drops it, so the profile may no longer exist; null then counts as the
        // original value.
        ToolTuning.Profile after = ToolTuning.getSpecificProfileIfPresent(SWORD, false); // the edit is dropped
        assertEquals(before, after == null ? before : after.offX, 1e-4);
    }

    @Test
    void mirroringToTheOtherHandIsAnUnsavedEditTooSoLeavingAsks(@TempDir Path gameDir) throws Exception {
        Minecraft mc = openEditorHoldingASword(gameDir);
        // Mirroring moves no slider, yet it marks an unsaved edit, so Done must still ask.
        StandInGame.click("punchy.tuning.ui.mirror_hand");
        StandInGame.click("gui.done");
        assertInstanceOf(ConfirmScreen.class, mc.f_91080_);
        // The confirm screen is closed directly, without picking either answer.
        mc.m_91152_(null);
    }

    private static Minecraft openEditorHoldingASword(Path gameDir) throws Exception {
        Minecraft mc = StandInGame.start(gameDir);
        StandInGame.joinWorld().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42388_));
        mc.m_91152_(new TuningWorkbenchScreen(null));
        return mc;
    }

    /**
     * Finds the slider whose message starts with "offX: ". Worked example: the press lands 10 px
     * in at its vertical middle, and dx is a quarter of the width less 8, so a 208 px slider gives
     * dx = 50. A quarter of the travel on the -2..2 range is +1.
     */
    private static void dragOffXSliderAQuarterRight(Screen editor) {
        AbstractWidget offX = (AbstractWidget) editor.m_6702_().stream()
                .filter(w -> w instanceof AbstractWidget a && a.m_6035_().getString().startsWith("offX: ")).findFirst().orElseThrow();
        double x = offX.m_252754_() + 10;
        double y = offX.m_252907_() + offX.m_93694_() / 2.0;
        double dx = (offX.m_5711_() - 8) / 4.0;
        // The screen gets the start point, then the point moved by dx with dx as the delta, then
        // the end point, in that order, so the slider sees one continuous drag.
        editor.m_6375_(x, y, 0);
        editor.m_7979_(x + dx, y, 0, dx, 0);
        editor.m_6348_(x + dx, y, 0);
    }
}
