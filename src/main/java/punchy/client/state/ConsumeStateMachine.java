/*
 * Drives the first-person eat and drink pose animation from the client tick. Each tick reads
 * whether the use key is held and whether the player is using a stack that isConsumeStack accepts,
 * picks either a single clip or a three-part start, loop and end sequence from config entries, and
 * asks AnimationIntentCoordinator to play it on the shared PunchyAnimationManager.POSE_HANDLER.
 * Instance fields carry progress between ticks, while static volatile flags tell other code
 * whether equip transitions are blocked, whether use input is suppressed after a consume, and
 * which stack to draw in which arm. The finishing branch of tick runs before consume handling, so
 * a trailing clip can play out before a new consume starts or the state goes idle.
 * HandEquipStateMachine is asked to abort equips, cancel off-hand transitions and resync what is
 * rendered.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.UseAnim;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;
import punchy.util.ItemStackCompat;

public class ConsumeStateMachine {
  /**
   * How many seconds before the end of the start clip the loop handoff is requested; with a 1.0 s
   * start clip the request begins once the current time reaches 0.75.
   */
  private static final float V2_LOOP_HANDOFF_REQUEST_LEAD_SECONDS = 0.25f;

  /**
   * Set while a consume or its trailing clip is running and cleared when the machine goes idle or
   * the player is missing; volatile, so a read from another thread sees the latest write.
   */
  private static volatile boolean EQUIP_BLOCKED_BY_CONSUME_ANIMATION = false;
  /**
   * Set on every consuming tick and again when a trailing clip ends; tick clears it only on a tick
   * where the use key is not held, or when a hand swap interrupts.
   */
  private static volatile boolean SUPPRESS_USE_AFTER_CONSUME = false;
  /**
   * Arm and stack pair written together by updateForcedRenderStack and reset together by
   * clearForcedRenderStack; getters return the stack only for the recorded arm.
   */
  private static volatile HumanoidArm FORCED_RENDER_ARM = null;
  private static volatile ItemStack FORCED_RENDER_STACK = ItemStack.f_41583_;
  /**
   * Phase of the three-clip sequence; START, LOOP and END are assigned inside coordinator
   * callbacks, so the phase moves only when the coordinator actually runs the request.
   */
  private enum ConsumeV2Phase {
    NONE,
    START,
    LOOP,
    END
  }

  /**
   * Stateless read-only queries against the shared pose handler, created fresh on each
   * tickConsumeV2 call.
   */
  private static final class PoseHandlerWrapper {
    private boolean isPlaying(AnimationClip clip) {
      return clip != null && PunchyAnimationManager.POSE_HANDLER.isPlaying()
          && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip;
    }

    /**
     * True when the clip is not the one playing, so a replaced start clip still advances; also
     * true for a non-positive length, or once time reaches length minus lead clamped at zero. A
     * 0.2 s clip with a 0.25 s lead gives a threshold of 0, which is reached at once.
     */
    private boolean isNearClipEnd(AnimationClip clip, float leadSeconds) {
      if (!isPlaying(clip)) return true;
      float length = clip.getLength();
      return length <= 0.0f
          || PunchyAnimationManager.POSE_HANDLER.getCurrentTime()
              >= Math.max(0.0f, length - leadSeconds);
    }

    /**
     * Unlike isPlaying this ignores the playing flag, so a clip that is still current while
     * blending out counts.
     */
    private boolean isCurrentOrBlending(AnimationClip clip) {
      return clip != null
          && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() == clip;
    }
  }

  /**
   * True after a tick that handled an active consume; the next tick compares it with isConsuming
   * to see whether the consume just started or just stopped.
   */
  private boolean wasConsuming = false;
  /**
   * True while a trailing clip (the end clip, or the rest of a single clip) plays after use
   * stopped; tick keeps equip blocked and returns early during this time.
   */
  private boolean finishingConsume = false;
  /**
   * Whether the forced render stack should be dropped at the clip's last frame; set only when the
   * consume ended on its own or when a v2 end clip plays after a completed consume.
   */
  private boolean swapOnLastFramePending = false;
  /**
   * Guards the last-frame swap so clearForcedRenderStack and requestRenderedSync run once per
   * trailing clip.
   */
  private boolean swappedOnLastFrame = false;
  /**
   * Clip most recently started through a coordinator callback; compared by reference with the
   * handler's current clip to tell whether our animation is still the one running.
   */
  private AnimationClip activeClip = null;
  /**
   * Hand used on the last consuming tick; a different hand on a later consuming tick triggers
   * interruptConsumeForHandSwap.
   */
  private InteractionHand activeHand = null;
  /**
   * Taken from the config entry; when set, the next blend-out is forced to zero duration on stop.
   */
  private boolean skipBlendOut = false;
  private ConsumeV2Phase consumeV2Phase = ConsumeV2Phase.NONE;
  private AnimationClip consumeV2StartClip = null;
  private AnimationClip consumeV2LoopClip = null;
  private AnimationClip consumeV2EndClip = null;
  private PunchyTuningConfig.CustomAnimationEntry consumeV2Entry = null;
  /**
   * Snapshot of the consumed stack from the previous v2 tick, used to restart the sequence when
   * the item or its components change.
   */
  private ItemStack lastConsumeV2Stack = ItemStack.f_41583_;

  public void tick(Minecraft client) {
    // With no client or player there is nothing to animate, so the equip block and the forced
    // render stack are released to avoid leaving other systems stuck.
    if (client == null || client.f_91074_ == null) {
      EQUIP_BLOCKED_BY_CONSUME_ANIMATION = false;
      clearForcedRenderStack();
      return;
    }

    boolean useDown = client.f_91066_ != null && client.f_91066_.f_92095_.m_90857_();
    if (!useDown) {
      SUPPRESS_USE_AFTER_CONSUME = false;
    }

    boolean usingItem = client.f_91074_.m_6117_();
    ItemStack usingStack = client.f_91074_.m_21211_();
    // A consume needs all three conditions: the player is using an item, useDown is true, and the
    // used stack passes isConsumeStack.
    boolean isConsuming = usingItem && useDown && isConsumeStack(usingStack);

    if (finishingConsume) {
      // A new consume began while the old clip was still trailing: cut it at once and drop v2
      // state. Because activeClip becomes null, stillFinishing below is false and the full reset
      // runs before the consume path.
      if (isConsuming) {
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        finishingConsume = false;
        swapOnLastFramePending = false;
        swappedOnLastFrame = false;
        activeClip = null;
        skipBlendOut = false;
        resetConsumeV2();
        PunchyAnimationManager.clearSourceHand();
      }

      // If the stack in activeHand no longer matches the forced render stack in item and
      // components, the trailing clip is cut and the equip block is lifted so the equip can
      // proceed.
      if (shouldReleaseFinishingForEquip(client)) {
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        finishingConsume = false;
        swapOnLastFramePending = false;
        swappedOnLastFrame = false;
        activeClip = null;
        skipBlendOut = false;
        resetConsumeV2();
        PunchyAnimationManager.clearSourceHand();
        clearForcedRenderStack();
        EQUIP_BLOCKED_BY_CONSUME_ANIMATION = false;
      }

      UseActionTracker.clear();
      AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
      // Still finishing only while the handler's current clip is the very clip we started and it
      // is either playing or blending out.
      boolean stillFinishing = current != null && activeClip != null && current == activeClip
          && (PunchyAnimationManager.POSE_HANDLER.isPlaying()
              || PunchyAnimationManager.POSE_HANDLER.isBlendOutActive());

      if (stillFinishing) {
        if (swapOnLastFramePending && !swappedOnLastFrame) {
          float time = PunchyAnimationManager.POSE_HANDLER.getCurrentTime();
          float length = activeClip.getLength();
          // The swap fires when time is within 0.0001 of the end or the length is non-positive;
          // for a 1.5 s clip, once time reaches 1.4999.
          if (length <= 0.0f || time >= (length - 0.0001f)) {
            clearForcedRenderStack();
            HandEquipStateMachine.requestRenderedSync();
            swappedOnLastFrame = true;
          }
        }
        // Keep equip blocked and skip all consume handling for this tick.
        EQUIP_BLOCKED_BY_CONSUME_ANIMATION = true;
        return;
      }

      // Trailing clip is done: reset everything, and leave use suppressed until the key is
      // released.
      finishingConsume = false;
      swapOnLastFramePending = false;
      swappedOnLastFrame = false;
      activeClip = null;
      activeHand = null;
      skipBlendOut = false;
      resetConsumeV2();
      PunchyAnimationManager.clearSourceHand();
      clearForcedRenderStack();
      SUPPRESS_USE_AFTER_CONSUME = true;
    }

    InteractionHand useHand = client.f_91074_.m_7655_();
    if (useHand == null) {
      useHand = InteractionHand.MAIN_HAND;
    }

    // Switching hands mid-consume interrupts and returns; wasConsuming is now false, so the next
    // consuming tick starts from scratch in the new hand.
    if (isConsuming && wasConsuming && activeHand != null && useHand != activeHand) {
      interruptConsumeForHandSwap(client, useHand);
      return;
    }

    // While an equip is running and cannot be aborted for this action, the tick returns with all
    // state unchanged, so the consume waits for the equip.
    if (isConsuming
        && HandEquipStateMachine.isEquipInProgress()
        && !HandEquipStateMachine.abortEquipForAction(client, useHand)) {
      return;
    }

    if (isConsuming) {
      UseActionTracker.clear();
      SUPPRESS_USE_AFTER_CONSUME = true;
      EQUIP_BLOCKED_BY_CONSUME_ANIMATION = true;
      InteractionHand hand = useHand;
      // A blacklisted hand stops any clip we had started and lifts the equip block; wasConsuming
      // stays false, so this check repeats on every tick while use suppression remains set.
      if (PunchyAnimationManager.isHandBlacklisted(client, hand)) {
        if (wasConsuming) {
          PunchyAnimationManager.POSE_HANDLER.setLooping(false);
          PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
          PunchyAnimationManager.clearSourceHand();
        }
        wasConsuming = false;
        finishingConsume = false;
        activeClip = null;
        activeHand = null;
        EQUIP_BLOCKED_BY_CONSUME_ANIMATION = false;
        resetConsumeV2();
        clearForcedRenderStack();
        return;
      }
      ConsumeSelection selection = resolveConsumeClip(usingStack);
      // resolveConsumeClip returns a v2 selection only when all three clips resolved, so this
      // branch always receives a complete sequence.
      if (selection.isV2()) {
        tickConsumeV2(client, hand, usingStack, selection);
      } else {
        AnimationClip clip = selection.clip();
        // The single clip is re-requested when the consume just began, when the selected clip
        // changed, or when the handler has stopped playing.
        if (clip != null && (!wasConsuming || activeClip != clip
            || !PunchyAnimationManager.POSE_HANDLER.isPlaying())) {
          playConsume(client, hand, usingStack, clip, selection.entry());
        }
        // Selection switched from a sequence to a single clip, so leftover v2 state is dropped.
        if (consumeV2Phase != ConsumeV2Phase.NONE) {
          resetConsumeV2();
        }
      }
      wasConsuming = true;
      finishingConsume = false;
      swapOnLastFramePending = false;
      swappedOnLastFrame = false;
      activeHand = hand;
      return;
    }

    if (wasConsuming) {
      boolean functionalSwapDuringConsume = isFunctionalSwapDuringConsume(client);
      // Completed means the item stopped being used while the key is still held, and the item did
      // not move to the other hand; releasing the key makes useDown false, so that case counts as
      // interrupted.
      boolean consumeCompleted = !usingItem && useDown && !functionalSwapDuringConsume;
      // An active sequence always plays its end clip, whether the consume completed or was
      // interrupted; the last-frame swap is armed only for a completed consume.
      if (consumeV2Phase != ConsumeV2Phase.NONE && consumeV2EndClip != null) {
        transitionToConsumeV2End(activeHand);
        finishingConsume = true;
        swapOnLastFramePending = consumeCompleted;
        swappedOnLastFrame = false;
        EQUIP_BLOCKED_BY_CONSUME_ANIMATION = true;
        SUPPRESS_USE_AFTER_CONSUME = true;
      } else if (consumeCompleted) {
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        if (skipBlendOut) {
          PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.0f);
        }
        PunchyAnimationManager.POSE_HANDLER.releaseHold();
        PunchyAnimationManager.POSE_HANDLER.requestStopAfterCurrent();
        finishingConsume = true;
        swapOnLastFramePending = true;
        swappedOnLastFrame = false;
        EQUIP_BLOCKED_BY_CONSUME_ANIMATION = true;
        SUPPRESS_USE_AFTER_CONSUME = true;
      } else {
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        if (skipBlendOut) {
          PunchyAnimationManager.POSE_HANDLER.setBlendOutDurationNext(0.0f);
        }
        PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
        finishingConsume = false;
        swapOnLastFramePending = false;
        swappedOnLastFrame = false;
        EQUIP_BLOCKED_BY_CONSUME_ANIMATION = false;
        resetConsumeV2();
        clearForcedRenderStack();
        if (functionalSwapDuringConsume) {
          HandEquipStateMachine.cancelOffhandTransitionForPoseOverride(client.f_91074_);
          HandEquipStateMachine.requestRenderedSync();
        }
      }
    }

    // Reached on every non-consuming tick that did not return earlier; unless a trailing clip was
    // just armed, everything goes back to idle.
    wasConsuming = false;
    if (!finishingConsume) {
      swapOnLastFramePending = false;
      swappedOnLastFrame = false;
      EQUIP_BLOCKED_BY_CONSUME_ANIMATION = false;
      resetConsumeV2();
      clearForcedRenderStack();
    }
  }

  public static boolean isEquipBlockedByConsumeAnimation() {
    return EQUIP_BLOCKED_BY_CONSUME_ANIMATION;
  }

  public static boolean isUseSuppressedAfterConsume() {
    return SUPPRESS_USE_AFTER_CONSUME;
  }

  /**
   * Callers get the stored stack only for the arm that was recorded; any other arm, a null arm, or
   * a stack failing the m_41619_ check yields ItemStack.f_41583_.
   */
  public static ItemStack getForcedRenderStack(HumanoidArm arm) {
    if (arm == null) return ItemStack.f_41583_;
    if (FORCED_RENDER_ARM != arm) return ItemStack.f_41583_;
    if (FORCED_RENDER_STACK == null || FORCED_RENDER_STACK.m_41619_()) return ItemStack.f_41583_;
    return FORCED_RENDER_STACK;
  }

  /**
   * Maps the forced stack's UseAnim to the same type strings resolveConsumeClip uses for legacy
   * lookups, and returns null for other arms or animations.
   */
  public static String getForcedConsumeTypeForArm(HumanoidArm arm) {
    if (arm == null) return null;
    if (FORCED_RENDER_ARM != arm) return null;
    if (FORCED_RENDER_STACK == null || FORCED_RENDER_STACK.m_41619_()) return null;
    UseAnim useAnim = FORCED_RENDER_STACK.m_41780_();
    if (useAnim == UseAnim.DRINK) return "useDrink";
    if (useAnim == UseAnim.EAT) return "useEat";
    return null;
  }

  /**
   * Runs inside coordinator callbacks; if the player, hand or source stack is missing it returns
   * and leaves the previous forced values in place.
   */
  private void updateForcedRenderStack(InteractionHand hand, ItemStack sourceStack) {
    Minecraft client = Minecraft.m_91087_();
    if (client == null || client.f_91074_ == null || hand == null) return;
    HumanoidArm arm = PunchyAnimationManager.getUseArm(client, hand);
    ItemStack stack = sourceStack;
    if (stack == null || stack.m_41619_()) return;
    FORCED_RENDER_ARM = arm;
    FORCED_RENDER_STACK = stack.m_41777_();
  }

  private static void clearForcedRenderStack() {
    FORCED_RENDER_ARM = null;
    FORCED_RENDER_STACK = ItemStack.f_41583_;
  }

  /**
   * Blend-in is skipped when the global idle-pose setting asks for it, when there is no config
   * entry (built-in clip), or when the entry asks for it. The play call and the activeClip and
   * skipBlendOut writes all happen inside the callback, so they reflect only requests the
   * coordinator ran.
   */
  private void playConsume(Minecraft client, InteractionHand hand, ItemStack sourceStack,
      AnimationClip clip, PunchyTuningConfig.CustomAnimationEntry entry) {
    HumanoidArm arm = PunchyAnimationManager.getUseArm(client, hand);
    float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
    boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendInOnIdlePose()
        || entry == null
        || CustomAnimationResolver.shouldSkipBlendIn(entry);
    boolean skipOut = CustomAnimationResolver.shouldSkipBlendOut(entry);
    AnimationIntentCoordinator.request(
        AnimationIntentCoordinator.Source.SUSTAINED_USE,
        () -> {
          PunchyAnimationManager.setSourceHand(client, hand);
          updateForcedRenderStack(hand, sourceStack);
          PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
          PunchyAnimationManager.POSE_HANDLER.setLooping(false);
          PunchyAnimationManager.POSE_HANDLER.play(
              clip, speedMultiplier, skipBlendIn, clip.isHoldOnLastFrame());
          activeClip = clip;
          skipBlendOut = skipOut;
        });
  }

  /**
   * On the first tick, or when the entry object or the stack's item or components change, the
   * sequence restarts from its start clip; otherwise the current phase is advanced.
   */
  private void tickConsumeV2(Minecraft client, InteractionHand hand, ItemStack stack, ConsumeSelection selection) {
    if (!selection.isV2Valid()) {
      resetConsumeV2();
      return;
    }

    boolean needsRestart = consumeV2Phase == ConsumeV2Phase.NONE
        || consumeV2Entry != selection.entry()
        || hasConsumeStackChanged(lastConsumeV2Stack, stack);
    if (needsRestart) {
      consumeV2Entry = selection.entry();
      consumeV2StartClip = selection.start();
      consumeV2LoopClip = selection.loop();
      consumeV2EndClip = selection.end();
      skipBlendOut = CustomAnimationResolver.shouldSkipBlendOut(selection.entry());
      startConsumeV2(client, hand, stack, consumeV2StartClip, selection.entry());
      lastConsumeV2Stack = copyStack(stack);
      return;
    }

    skipBlendOut = CustomAnimationResolver.shouldSkipBlendOut(selection.entry());
    PoseHandlerWrapper handler = new PoseHandlerWrapper();
    switch (consumeV2Phase) {
      case START -> {
        // The exact-tick handoff is requested from 0.25 s before the start clip ends, and on every
        // tick after that until the phase changes.
        if (handler.isNearClipEnd(consumeV2StartClip, V2_LOOP_HANDOFF_REQUEST_LEAD_SECONDS)) {
          transitionToConsumeV2Loop(client, hand, consumeV2LoopClip, selection.entry(), true);
        }
      }
      case LOOP -> {
        // If something replaced the loop clip it is played again; otherwise looping is reasserted
        // each tick.
        if (!handler.isPlaying(consumeV2LoopClip)) {
          transitionToConsumeV2Loop(client, hand, consumeV2LoopClip, selection.entry(), false);
        } else {
          PunchyAnimationManager.POSE_HANDLER.setLooping(true);
        }
      }
      case END -> {
        // The sequence is dropped once the end clip is neither playing nor current.
        if (!handler.isPlaying(consumeV2EndClip) && !handler.isCurrentOrBlending(consumeV2EndClip)) {
          resetConsumeV2();
        }
      }
      default -> {
      }
    }
    // Updated every tick, so the change check compares consecutive ticks.
    lastConsumeV2Stack = copyStack(stack);
  }

  /**
   * Returns silently without a start clip; the phase then stays NONE, so the next tick tries to
   * restart. The start clip never holds on its last frame, so the loop can take over.
   */
  private void startConsumeV2(Minecraft client, InteractionHand hand, ItemStack sourceStack,
      AnimationClip startClip, PunchyTuningConfig.CustomAnimationEntry entry) {
    if (client == null || startClip == null) return;
    HumanoidArm arm = PunchyAnimationManager.getUseArm(client, hand);
    float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(startClip);
    boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendInOnIdlePose()
        || entry == null
        || CustomAnimationResolver.shouldSkipBlendIn(entry);
    AnimationIntentCoordinator.request(
        AnimationIntentCoordinator.Source.SUSTAINED_USE,
        () -> {
          PunchyAnimationManager.setSourceHand(client, hand);
          updateForcedRenderStack(hand, sourceStack);
          PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
          PunchyAnimationManager.POSE_HANDLER.setLooping(false);
          PunchyAnimationManager.POSE_HANDLER.play(startClip, speedMultiplier, skipBlendIn, false);
          activeClip = startClip;
          consumeV2Phase = ConsumeV2Phase.START;
        });
  }

  /**
   * With exactStartHandoff, handoffToLoopAtCurrentTick is tried first. If it fails while the
   * handler is still playing, nothing changes and the phase stays START, so the next tick retries.
   * If the handler is idle, a plain looping play with blend-in skipped is used instead.
   */
  private void transitionToConsumeV2Loop(Minecraft client, InteractionHand hand,
      AnimationClip loopClip, PunchyTuningConfig.CustomAnimationEntry entry, boolean exactStartHandoff) {
    if (client == null || loopClip == null) return;
    HumanoidArm arm = PunchyAnimationManager.getUseArm(client, hand);
    float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(loopClip);
    AnimationIntentCoordinator.request(
        AnimationIntentCoordinator.Source.SUSTAINED_USE,
        () -> {
          PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
          if (exactStartHandoff) {
            boolean handedOff = PunchyAnimationManager.POSE_HANDLER.handoffToLoopAtCurrentTick(
                loopClip,
                speedMultiplier,
                0.05f,
                PunchyAnimationManager.ANIMATION_SPEED);
            if (!handedOff && PunchyAnimationManager.POSE_HANDLER.isPlaying()) return;
            if (handedOff) {
              activeClip = loopClip;
              consumeV2Phase = ConsumeV2Phase.LOOP;
              return;
            }
          }
          PunchyAnimationManager.POSE_HANDLER.setLooping(true);
          PunchyAnimationManager.POSE_HANDLER.play(loopClip, speedMultiplier, true, false);
          activeClip = loopClip;
          consumeV2Phase = ConsumeV2Phase.LOOP;
        });
  }

  /**
   * The end clip starts with zero blend-in and falls back to the main hand when none was recorded;
   * with no client, the arm stays null and the source hand and arm are left as they were.
   */
  private void transitionToConsumeV2End(InteractionHand hand) {
    if (consumeV2EndClip == null) return;
    Minecraft client = Minecraft.m_91087_();
    InteractionHand targetHand = hand == null ? InteractionHand.MAIN_HAND : hand;
    HumanoidArm arm = client == null ? null : PunchyAnimationManager.getUseArm(client, targetHand);
    float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(consumeV2EndClip);
    AnimationClip endClip = consumeV2EndClip;
    AnimationIntentCoordinator.request(
        AnimationIntentCoordinator.Source.SUSTAINED_USE,
        () -> {
          if (client != null) {
            PunchyAnimationManager.setSourceHand(client, targetHand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
          }
          PunchyAnimationManager.POSE_HANDLER.setLooping(false);
          PunchyAnimationManager.POSE_HANDLER.setBlendInDurationNext(0.0f);
          PunchyAnimationManager.POSE_HANDLER.play(endClip, speedMultiplier, true, false);
          activeClip = endClip;
          consumeV2Phase = ConsumeV2Phase.END;
        });
  }

  /**
   * Null arguments become ItemStack.f_41583_, so the comparison never receives null.
   */
  private boolean hasConsumeStackChanged(ItemStack previous, ItemStack current) {
    ItemStack prev = previous == null ? ItemStack.f_41583_ : previous;
    ItemStack now = current == null ? ItemStack.f_41583_ : current;
    return !ItemStackCompat.isSameItemSameComponents(prev, now);
  }

  private ItemStack copyStack(ItemStack stack) {
    return stack == null || stack.m_41619_() ? ItemStack.f_41583_ : stack.m_41777_();
  }

  private void resetConsumeV2() {
    consumeV2Phase = ConsumeV2Phase.NONE;
    consumeV2StartClip = null;
    consumeV2LoopClip = null;
    consumeV2EndClip = null;
    consumeV2Entry = null;
    lastConsumeV2Stack = ItemStack.f_41583_;
  }

  /**
   * Accepts stacks whose UseAnim is EAT or DRINK, except the item types listed in
   * isThrowableDrinkLikeStack.
   */
  public static boolean isConsumeStack(ItemStack stack) {
    if (stack == null || stack.m_41619_()) return false;
    if (isThrowableDrinkLikeStack(stack)) return false;
    UseAnim useAnim = stack.m_41780_();
    return useAnim == UseAnim.EAT || useAnim == UseAnim.DRINK;
  }

  /**
   * Seven Items constants that are excluded from consume handling whatever their UseAnim.
   */
  private static boolean isThrowableDrinkLikeStack(ItemStack stack) {
    return stack.m_150930_(Items.f_42736_)
        || stack.m_150930_(Items.f_42739_)
        || stack.m_150930_(Items.f_42612_)
        || stack.m_150930_(Items.f_42452_)
        || stack.m_150930_(Items.f_42521_)
        || stack.m_150930_(Items.f_42584_)
        || stack.m_150930_(Items.f_42545_);
  }

  /**
   * Priority order: explicit v2 entry, explicit legacy entry, legacy entry including defaults, v2
   * entry including defaults, then the built-in handed clip "use_eat" or "use_drink". A v2 entry
   * whose three clips do not all resolve, or a legacy entry with no clip, falls through to the
   * next step. Other UseAnim values give an empty selection, and tick then plays nothing.
   */
  private ConsumeSelection resolveConsumeClip(ItemStack stack) {
    if (stack == null || stack.m_41619_()) return ConsumeSelection.single(null, null);
    UseAnim useAnim = stack.m_41780_();
    Minecraft client = Minecraft.m_91087_();
    InteractionHand hand = client == null || client.f_91074_ == null
        ? InteractionHand.MAIN_HAND
        : client.f_91074_.m_7655_();
    if (hand == null) hand = InteractionHand.MAIN_HAND;

    PunchyTuningConfig.CustomAnimationEntry explicitV2Entry = findConsumeV2Entry(stack, useAnim, false);
    if (explicitV2Entry != null) {
      ConsumeSelection explicitV2Selection = resolveConsumeV2Selection(client, hand, stack, explicitV2Entry);
      if (explicitV2Selection.isV2Valid()) return explicitV2Selection;
    }

    PunchyTuningConfig.CustomAnimationEntry entryExplicit = findConsumeLegacyEntry(stack, useAnim, false);
    if (entryExplicit != null) {
      String explicitTargetType = useAnim == UseAnim.EAT ? "useEat" : "useDrink";
      CustomAnimationResolver.ClipLookup explicitLookup = CustomAnimationResolver.resolveNamedOrTypeFallback(
          stack, explicitTargetType, entryExplicit, client, hand);
      if (explicitLookup.clip() != null) {
        return ConsumeSelection.single(explicitLookup.clip(), entryExplicit);
      }
    }

    PunchyTuningConfig.CustomAnimationEntry entryMerged = findConsumeLegacyEntry(stack, useAnim, true);
    if (entryMerged != null) {
      String targetType = useAnim == UseAnim.EAT ? "useEat" : "useDrink";
      CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(
          stack, targetType, entryMerged, client, hand);
      if (lookup.clip() != null) {
        return ConsumeSelection.single(lookup.clip(), entryMerged);
      }
    }

    PunchyTuningConfig.CustomAnimationEntry v2EntryMerged = findConsumeV2Entry(stack, useAnim, true);
    if (v2EntryMerged != null) {
      ConsumeSelection v2Selection = resolveConsumeV2Selection(client, hand, stack, v2EntryMerged);
      if (v2Selection.isV2Valid()) return v2Selection;
    }

    if (useAnim == UseAnim.EAT) {
      return ConsumeSelection.single(
          PunchyAnimationManager.resolveHandedClip("use_eat", client, hand), null);
    }
    if (useAnim == UseAnim.DRINK) {
      return ConsumeSelection.single(
          PunchyAnimationManager.resolveHandedClip("use_drink", client, hand), null);
    }
    return ConsumeSelection.single(null, null);
  }

  /**
   * Up to five keys are tried per animation and the first entry found wins; "useitem_v2" is
   * checked for both eating and drinking.
   */
  private PunchyTuningConfig.CustomAnimationEntry findConsumeV2Entry(
      ItemStack stack, UseAnim useAnim, boolean includeDefaults) {
    if (useAnim == UseAnim.EAT) {
      PunchyTuningConfig.CustomAnimationEntry entry =
          CustomAnimationResolver.findEntry(stack, "eating", includeDefaults);
      if (entry == null) entry = CustomAnimationResolver.findEntry(stack, "eating_v2", includeDefaults);
      if (entry == null) entry = CustomAnimationResolver.findEntry(stack, "useitem_v2", includeDefaults);
      if (entry == null) entry = CustomAnimationResolver.findEntry(stack, "useeat_v2", includeDefaults);
      if (entry == null) entry = CustomAnimationResolver.findEntry(stack, "use_eat_v2", includeDefaults);
      return entry;
    }
    if (useAnim == UseAnim.DRINK) {
      PunchyTuningConfig.CustomAnimationEntry entry =
          CustomAnimationResolver.findEntry(stack, "drinking", includeDefaults);
      if (entry == null) entry = CustomAnimationResolver.findEntry(stack, "drinking_v2", includeDefaults);
      if (entry == null) entry = CustomAnimationResolver.findEntry(stack, "useitem_v2", includeDefaults);
      if (entry == null) entry = CustomAnimationResolver.findEntry(stack, "usedrink_v2", includeDefaults);
      if (entry == null) entry = CustomAnimationResolver.findEntry(stack, "use_drink_v2", includeDefaults);
      return entry;
    }
    return null;
  }

  /**
   * Tries the camel-case key first, then the snake-case one.
   */
  private PunchyTuningConfig.CustomAnimationEntry findConsumeLegacyEntry(
      ItemStack stack, UseAnim useAnim, boolean includeDefaults) {
    if (useAnim == UseAnim.EAT) {
      PunchyTuningConfig.CustomAnimationEntry entry =
          CustomAnimationResolver.findEntry(stack, "useEat", includeDefaults);
      if (entry == null) entry = CustomAnimationResolver.findEntry(stack, "use_eat", includeDefaults);
      return entry;
    }
    if (useAnim == UseAnim.DRINK) {
      PunchyTuningConfig.CustomAnimationEntry entry =
          CustomAnimationResolver.findEntry(stack, "useDrink", includeDefaults);
      if (entry == null) entry = CustomAnimationResolver.findEntry(stack, "use_drink", includeDefaults);
      return entry;
    }
    return null;
  }

  /**
   * False during a trailing clip, because wasConsuming is already false by then.
   */
  public boolean isActive() {
    return wasConsuming && activeClip != null;
  }

  /**
   * Applies only while finishing, with a player, an active hand and a forced stack that passes the
   * m_41619_ check; it then reports whether the active hand's stack differs in item or components.
   */
  private boolean shouldReleaseFinishingForEquip(Minecraft client) {
    if (!finishingConsume || client == null || client.f_91074_ == null || activeHand == null) {
      return false;
    }

    ItemStack reference = FORCED_RENDER_STACK == null ? ItemStack.f_41583_ : FORCED_RENDER_STACK;
    if (reference.m_41619_()) {
      return false;
    }

    ItemStack current = client.f_91074_.m_21120_(activeHand);
    ItemStack now = current == null ? ItemStack.f_41583_ : current;
    return !ItemStackCompat.isSameItemSameComponents(reference, now);
  }

  /**
   * Resets all instance and static state, including use suppression, so the new hand's use is not
   * reported as suppressed; moving to the off hand also starts a pickup equip cycle there.
   */
  private void interruptConsumeForHandSwap(Minecraft client, InteractionHand newHand) {
    PunchyAnimationManager.POSE_HANDLER.setLooping(false);
    PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
    PunchyAnimationManager.clearSourceHand();
    wasConsuming = false;
    finishingConsume = false;
    swapOnLastFramePending = false;
    swappedOnLastFrame = false;
    activeClip = null;
    activeHand = null;
    skipBlendOut = false;
    SUPPRESS_USE_AFTER_CONSUME = false;
    EQUIP_BLOCKED_BY_CONSUME_ANIMATION = false;
    resetConsumeV2();
    clearForcedRenderStack();
    HandEquipStateMachine.cancelOffhandTransitionForPoseOverride(client.f_91074_);
    HandEquipStateMachine.requestRenderedSync();
    if (newHand == InteractionHand.OFF_HAND) {
      HandEquipStateMachine.triggerPickupEquipCycle(client, InteractionHand.OFF_HAND);
    }
  }

  /**
   * True when the forced stack no longer matches the active hand but does match the opposite hand;
   * for example, eating in the main hand and then moving that stack to the off hand.
   */
  private boolean isFunctionalSwapDuringConsume(Minecraft client) {
    if (client == null || client.f_91074_ == null || activeHand == null) return false;
    ItemStack reference = FORCED_RENDER_STACK == null ? ItemStack.f_41583_ : FORCED_RENDER_STACK;
    if (reference.m_41619_()) return false;

    ItemStack activeNow = client.f_91074_.m_21120_(activeHand);
    InteractionHand oppositeHand = activeHand == InteractionHand.MAIN_HAND
        ? InteractionHand.OFF_HAND
        : InteractionHand.MAIN_HAND;
    ItemStack oppositeNow = client.f_91074_.m_21120_(oppositeHand);
    return !ItemStackCompat.isSameItemSameComponents(reference, activeNow)
        && ItemStackCompat.isSameItemSameComponents(reference, oppositeNow);
  }

  /**
   * Resolves the start, loop and end names with the entry's preferred mix option; missing names
   * give null clips, and the caller checks isV2Valid.
   */
  private ConsumeSelection resolveConsumeV2Selection(
      Minecraft client, InteractionHand hand, ItemStack stack,
      PunchyTuningConfig.CustomAnimationEntry entry) {
    if (client == null || entry == null) return ConsumeSelection.single(null, null);
    String preferredOption = PunchyTuningConfig.getMixPreferredOptionForEntry(stack, entry);
    AnimationClip start = resolveNamedClip(
        CustomAnimationResolver.resolveStartName(entry), client, hand, preferredOption);
    AnimationClip loop = resolveNamedClip(
        CustomAnimationResolver.resolveLoopingName(entry), client, hand, preferredOption);
    AnimationClip end = resolveNamedClip(
        CustomAnimationResolver.resolveEndName(entry), client, hand, preferredOption);
    return ConsumeSelection.v2(start, loop, end, entry);
  }

  private AnimationClip resolveNamedClip(String name, Minecraft client, InteractionHand hand,
      String preferredOption) {
    if (name == null || name.isBlank()) return null;
    return PunchyAnimationManager.resolveNamedClip(name, client, hand, preferredOption);
  }

  /**
   * single fills only clip and entry; v2 also copies start into clip.
   */
  private record ConsumeSelection(
      AnimationClip clip,
      PunchyTuningConfig.CustomAnimationEntry entry,
      AnimationClip start,
      AnimationClip loop,
      AnimationClip end) {
    private static ConsumeSelection single(
        AnimationClip clip, PunchyTuningConfig.CustomAnimationEntry entry) {
      return new ConsumeSelection(clip, entry, null, null, null);
    }

    private static ConsumeSelection v2(
        AnimationClip start,
        AnimationClip loop,
        AnimationClip end,
        PunchyTuningConfig.CustomAnimationEntry entry) {
      return new ConsumeSelection(start, entry, start, loop, end);
    }

    /**
     * True when any sequence part is set, while isV2Valid requires all three; a single selection
     * is never V2.
     */
    private boolean isV2() {
      return start != null || loop != null || end != null;
    }

    private boolean isV2Valid() {
      return start != null && loop != null && end != null;
    }
  }
}
