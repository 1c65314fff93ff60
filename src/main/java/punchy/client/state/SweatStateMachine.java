/*
 * Drives a client-side sweat overlay as a small animation state machine held entirely in static
 * fields. Each tick call either runs a forced wet sequence, started by startWet and ended by
 * stopWet, or follows the player's biome. In a desert it fades in over FADE_TICKS ticks and then
 * cycles through STAGE_COUNT frames; after the player leaves, it fades out and resets. Renderers
 * read the result through getStage, getStageProgress and getFadeAlpha, where stage 0 means nothing
 * to draw, and turning the option off in PunchyConfig resets everything on the next tick.
 */
package punchy.client.state;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

import punchy.config.PunchyConfig;
import punchy.util.ResourceLocationCompat;

public final class SweatStateMachine {
    /**
     * Primary desert test; isInDesert falls back to matching the biome's text form when this tag
     * check fails.
     */
    private static final TagKey<Biome> DESERT_BIOME_TAG =
        TagKey.m_203882_(
            Registries.f_256952_,
            ResourceLocationCompat.fromNamespaceAndPath("minecraft", "is_desert")
        );
    private static final int STAGE_COUNT = 4;
    /**
     * Ticks each frame is held; with 4 stages one full cycle lasts 20 ticks.
     */
    private static final int STAGE_TICKS = 5;
    /**
     * Length of both fade-in and fade-out, so alpha moves by 1/40 per tick.
     */
    private static final int FADE_TICKS = 40;

    private static int stage = 0;
    private static float stageProgress = 0.0F;
    private static float fadeAlpha = 0.0F;
    private static boolean active = false;
    private static boolean fadingOut = false;
    private static boolean wetActive = false;
    private static boolean wetAnimate = false;
    /**
     * fadeTicks counts up during fade-in and fadeOutTicks counts down during fade-out, both
     * measured against FADE_TICKS.
     */
    private static int fadeTicks = 0;
    private static int fadeOutTicks = 0;
    private static int ticks = 0;

    public void tick(Minecraft client) {
        if (client == null || client.f_91074_ == null) {
            return;
        }

        if (!PunchyConfig.enableSweat()) {
            reset();
            return;
        }

        // Recomputed on every enabled tick before either branch runs, so getFadeAlpha hides the
        // overlay while the check holds without disturbing the fade state.
        suppressInWater = client.f_91074_.m_204029_(FluidTags.f_13131_);

        // The wet sequence takes priority over the biome logic; while it runs, entering or leaving
        // a desert has no effect.
        if (wetActive) {
            // Fade in while holding stage 1 with no progress; e.g. the 10th tick gives alpha 10/40
            // = 0.25.
            if (fadeTicks < FADE_TICKS) {
                fadeTicks++;
                fadeAlpha = Mth.m_14036_((float) fadeTicks / (float) FADE_TICKS, 0.0F, 1.0F);
                stage = 1;
                stageProgress = 0.0F;
                return;
            }

            fadeAlpha = 1.0F;
            // Animated frames loop; e.g. ticks 12 gives frame (12/5)%4 = 2, so stage 3 with
            // progress 2/5 = 0.4. Without animation the first frame is held.
            if (wetAnimate) {
                ticks++;
                int frame = (ticks / STAGE_TICKS) % STAGE_COUNT;
                stage = frame + 1;
                stageProgress = (ticks % STAGE_TICKS) / (float) STAGE_TICKS;
            } else {
                stage = 1;
                stageProgress = 0.0F;
            }
            return;
        }

        boolean inDesert = isInDesert(client);
        if (!inDesert) {
            // Nothing is showing, so leaving the desert changes nothing.
            if (!active) {
                return;
            }

            // Fade-out counts down from FADE_TICKS; when alpha reaches 0, reset runs on the
            // following tick.
            if (!fadingOut) {
                fadingOut = true;
                fadeOutTicks = FADE_TICKS;
            }

            if (fadeOutTicks > 0) {
                fadeOutTicks--;
                fadeAlpha = Mth.m_14036_((float) fadeOutTicks / (float) FADE_TICKS, 0.0F, 1.0F);
            } else {
                reset();
            }
            return;
        }

        // Re-entering the desert mid fade-out resumes fade-in from the current alpha: alpha 0.5
        // maps to fadeTicks 20, so 20 more ticks reach full.
        if (fadingOut) {
            fadingOut = false;
            fadeTicks = Mth.m_14045_((int) (fadeAlpha * FADE_TICKS), 0, FADE_TICKS);
        }

        // The first desert tick after a reset starts the fade from zero.
        if (!active) {
            active = true;
            fadeTicks = 0;
        }

        if (fadeTicks < FADE_TICKS) {
            fadeTicks++;
            fadeAlpha = Mth.m_14036_((float) fadeTicks / (float) FADE_TICKS, 0.0F, 1.0F);
            stage = 1;
            stageProgress = 0.0F;
            return;
        }

        fadeAlpha = 1.0F;

        // Same frame cycling as the animated wet branch; ticks keeps growing across calls until
        // reset.
        ticks++;
        int frame = (ticks / STAGE_TICKS) % STAGE_COUNT;
        stage = frame + 1;
        stageProgress = (ticks % STAGE_TICKS) / (float) STAGE_TICKS;
    }

    public static int getStage() {
        return stage;
    }

    public static float getStageProgress() {
        return stageProgress;
    }

    /**
     * Returns 0 while the suppression flag is set but leaves the stored alpha untouched, so the
     * overlay reappears at the same level.
     */
    public static float getFadeAlpha() {
        return suppressInWater ? 0.0F : fadeAlpha;
    }

    /**
     * Calling this while already wet only changes whether frames animate after the fade; the fade
     * and tick counters carry on.
     */
    public static void startWet(boolean animateAfterFade) {
        if (wetActive) {
            wetAnimate = animateAfterFade;
            return;
        }

        wetActive = true;
        wetAnimate = animateAfterFade;
        active = true;
        fadingOut = false;
        fadeTicks = 0;
        fadeOutTicks = 0;
        fadeAlpha = 0.0F;
        ticks = 0;
        stage = 1;
        stageProgress = 0.0F;
    }

    public static void startWet() {
        startWet(true);
    }

    /**
     * Does nothing unless wet; otherwise it clears all state, so the biome logic starts a fresh
     * fade-in on the next desert tick.
     */
    public static void stopWet() {
        if (!wetActive) {
            return;
        }

        wetActive = false;
        wetAnimate = false;
        reset();
    }

    /**
     * Returns every field to its idle value, including the wet flags and the suppression flag.
     */
    private static void reset() {
        ticks = 0;
        stage = 0;
        stageProgress = 0.0F;
        fadeAlpha = 0.0F;
        active = false;
        fadeTicks = 0;
        fadingOut = false;
        fadeOutTicks = 0;
        wetActive = false;
        wetAnimate = false;
        suppressInWater = false;
    }

    /**
     * Returns false when the player has no level; otherwise the tag test runs first, then a check
     * for "desert" in the lowercase text of the biome holder.
     */
    private static boolean isInDesert(Minecraft client) {
        Level level = client.f_91074_.m_9236_();
        if (level == null) {
            return false;
        }
        BlockPos pos = client.f_91074_.m_20183_();
        Holder<Biome> biome = level.m_204166_(pos);
        if (biome.m_203656_(DESERT_BIOME_TAG)) {
            return true;
        }

        String biomeName = String.valueOf(biome).toLowerCase(Locale.ROOT);
        return biomeName.contains("desert");
    }

    /**
     * Set from the player's fluid check on each enabled tick; it only affects getFadeAlpha.
     */
    private static boolean suppressInWater = false;
}
