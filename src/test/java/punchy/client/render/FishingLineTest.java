/*
 * Checks where the fishing line starts once PunchyArmRenderer draws the hands. Each lineStart call
 * renders a frame, which caches the arm pose. It then calls the mixin's private redirect method by
 * reflection with a fixed near plane, as the hook renderer would. The first test compares the
 * result with the near-plane point it replaces and moves the grip bone with a clip; the second
 * checks that the offhand point mirrors the main-hand point across x. The @BeforeEach setup places
 * the player, makes sure the render dispatcher field is set, and builds a hook tied to the player.
 */
package punchy.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Path;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.StandInGame;
import punchy.client.animation.PunchyAnimationManager;
import punchy.mixin.client.FishingHookRendererMixin;

class FishingLineTest {
    // Vanilla FishingHookRenderer asks the camera's near plane for (±0.525, -0.1); the mixin redirects that call.
    private static final Camera.NearPlane NEAR_PLANE = new Camera.NearPlane(new Vec3(0, 0, 0.05), new Vec3(0.07, 0, 0),
            new Vec3(0, 0.04, 0));
    /**
     * Both fields are set afresh by fish before each test.
     */
    private LocalPlayer player;
    private FishingHook hook;

    @BeforeEach
    void fish(@TempDir Path gameDir) throws Exception {
        Minecraft mc = StandInGame.start(gameDir);
        player = StandInGame.joinWorld();
        player.setPos(10, 64, 10);
        StandInGame.setUpHandRendering();
        // The field is filled only when null, so a value already present is kept; either way it is
        // then positioned from the player.
        if (mc.m_91290_().f_114358_ == null) {
            mc.m_91290_().f_114358_ = mc.f_91063_.m_109153_();
        }
        mc.m_91290_().f_114358_.m_90581_(player.m_20299_(0.0F));
        hook = new FishingHook(null, mc.f_91073_);
        // One hook, tied to the player here, serves every lineStart call in a test.
        hook.m_5602_(player);
    }

    @Test
    void theLineStartsAtTheAnimatedItemGripOfTheRodHand(@TempDir Path pack) throws Exception {
        hold(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42523_));
        Vec3 rest = lineStart();
        assertTrue(rest.f_82479_ < 0 && rest.f_82480_ < 0 && rest.f_82481_ > 0, rest.toString()); // right, low, ahead
        // The result must differ from what the near plane itself returns for the same arguments,
        // so the point comes from the arm pose and not from the camera plane.
        assertTrue(rest.m_82554_(NEAR_PLANE.m_167695_(0.525F, -0.1F)) > 0.01, "vanilla near-plane point kept");

        // Clearing the pose handler lets the reel clip play alone; it is cleared again at the end
        // so the looping clip does not stay active.
        PunchyAnimationManager.POSE_HANDLER.resetImmediate();
        PunchyAnimationManager.POSE_HANDLER.play(StandInGame.clip(pack, "reel", """
            {"animation_length": 1.0, "loop": true, "bones": {"itemgrip_right": {"position": [0, 0, 8]}}}
            """), 1.0F, true, true);
        // Moving the grip bone 8 px (half a block) moves the line's start with it (the point is returned at fov/960;
        // the idle sway moves it a little between frames).
        Vec3 moved = lineStart().m_82546_(rest).m_82490_(960.0 / 70.0);
        // Worked example: 8 px on the grip's z is 0.5 blocks; scaling the difference by 960/70
        // undoes the fov/960 factor at a fov of 70, and the rig's z comes out as -z, giving (0, 0,
        // -0.5) within 0.05.
        assertEquals(0.0, moved.m_82554_(new Vec3(0, 0, -0.5)), 0.05, moved.toString());
        PunchyAnimationManager.POSE_HANDLER.resetImmediate();
    }

    @Test
    void aRodInTheOffhandHangsTheLineFromTheLeftGrip() throws Exception {
        hold(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42523_));
        Vec3 right = lineStart();
        // The main hand is emptied so only the offhand holds a rod.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        hold(InteractionHand.OFF_HAND, new ItemStack(Items.f_42523_));
        Vec3 left = lineStart();
        // The left grip mirrors the right, so the offhand point must equal the main-hand point
        // with x negated, within 0.01.
        assertEquals(0.0, left.m_82554_(new Vec3(-right.f_82479_, right.f_82480_, right.f_82481_)), 0.01, left + " vs " + right);
    }

    // Takes the rod and lets the equip animation bring it into the hand (the ticks may reload the rig).
    private void hold(InteractionHand hand, ItemStack rod) {
        player.setItemInHand(hand, rod);
        StandInGame.tick(60);
        StandInGame.setUpHandRendering();
    }

    // One frame: the hands pass (which caches the arm pose), then the hook's line start, as FishingHookRenderer asks it.
    private Vec3 lineStart() throws Exception {
        PunchyArmRenderer.renderFirstPerson(new ItemInHandRenderer(), player, 0.0F, new PoseStack(),
                new MultiBufferSource.BufferSource(), 0xF000F0);
        // The redirect is private and takes the near-plane call's arguments followed by the render
        // call's, so it is found by its full parameter list and opened for access.
        Method redirect = FishingHookRendererMixin.class.getDeclaredMethod("punchy$redirectNearPlanePoint",
                Camera.NearPlane.class, float.class, float.class, FishingHook.class, float.class, float.class,
                PoseStack.class, MultiBufferSource.class, int.class);
        redirect.setAccessible(true);
        // An empty anonymous subclass gives an instance to invoke on; the two zeros, new pose
        // stack, buffer and light fill the render call's parameters.
        return (Vec3) redirect.invoke(new FishingHookRendererMixin() { }, NEAR_PLANE, 0.525F, -0.1F, hook, 0.0F, 0.0F,
                new PoseStack(), new MultiBufferSource.BufferSource(), 0xF000F0);
    }
}
