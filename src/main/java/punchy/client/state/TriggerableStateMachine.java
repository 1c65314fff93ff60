/*
 * Turns triggerable actions into clip playback once per client tick. A queued trigger from
 * TriggerableActionTracker wins; otherwise configured keys and keybindings on the held items are
 * polled for a new press. The trigger's hand stack is then resolved to a clip; a hand-less trigger
 * tries the main hand, then the off hand. An equip on the same arm may be aborted before playback
 * is handed to AnimationIntentCoordinator. Key edge state lives in a static map shared by every
 * instance.
 */
package punchy.client.state;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import punchy.client.animation.AnimationIntentCoordinator;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

public class TriggerableStateMachine {
	// Edge detector for key-bound triggers, keyed by key code. Left untouched while
	// a screen is open so a held key cannot re-trigger the moment it closes.
	private static final Map<Integer, Boolean> LAST_KEY_STATE = new HashMap<>();

	/**
	 * The -1 key code fails the keyCode >= 0 test in resolveEntryForKey, so without a binding id
	 * the entry is chosen by the unkeyed-entry fallback.
	 */
	public static void trigger(InteractionHand hand) {
		TriggerableActionTracker.record(hand, -1);
	}

	public void tick(Minecraft client) {
		if (client == null || client.f_91074_ == null) {
			return;
		}

		// Polling runs only when nothing was queued, so at most one trigger is handled per tick.
		TriggerableActionTracker.Trigger trigger = TriggerableActionTracker.consumeTrigger();
		if (trigger == null) {
			trigger = pollKeyTrigger(client);
		}
		if (trigger == null) {
			return;
		}

		// Runs before any clip is resolved, so it applies even when no clip turns out to match.
		ItemAnimationManager.forceTypeOnce(trigger.hand(), "triggerable");
		ClipSelection selection;
		if (trigger.hand() != null) {
			ItemStack stack = client.f_91074_.m_21120_(trigger.hand());
			selection = resolveFromStack(
				client,
				stack,
				trigger.hand(),
				"triggerable",
				trigger.keyCode(),
				trigger.bindingId()
			);
		} else {
			selection = resolveCustomClip(
				client,
				"triggerable",
				trigger.keyCode(),
				trigger.bindingId()
			);
		}
		if (selection.clip == null) {
			return;
		}
		// Skips the trigger only when an equip is running on the same arm, or the action arm is
		// unknown, and the abort fails.
		if (HandEquipStateMachine.isEquipInProgress()
			&& shouldAbortEquipForHand(client, selection.hand)
			&& !HandEquipStateMachine.abortEquipForAction(client, selection.hand)) {
			return;
		}
		playClip(client, selection);
	}

	private void playClip(Minecraft client, ClipSelection selection) {
		AnimationClip clip = selection.clip;
		if (clip == null) {
			return;
		}
		HumanoidArm arm = selection.hand == null ? null : PunchyAnimationManager.getUseArm(client, selection.hand);
		// A dual-handed clip clears the arm, so no single side is marked active.
		if (PunchyAnimationManager.isDualHandedActive(client, clip, 0.0f)) {
			arm = null;
		}
		// Hand-less selections still need a source hand, so the main hand is used.
		InteractionHand hand = selection.hand == null ? InteractionHand.MAIN_HAND : selection.hand;
		float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
		boolean skipBlendIn = CustomAnimationResolver.shouldSkipBlendIn(selection.entry);
		PunchyTuningConfig.CustomAnimationEntry entry = selection.entry;
		// arm is reassigned above and so cannot be captured by the lambda; these effectively final
		// copies can.
		HumanoidArm requestedArm = arm;
		AnimationIntentCoordinator.request(
			AnimationIntentCoordinator.Source.SUSTAINED_USE,
			() -> {
				CustomAnimationResolver.applyLoopSpeed(entry);
				PunchyAnimationManager.setSourceHand(client, hand);
				// Runs before setActiveArm so its check sees the arm that was active before this
				// clip claimed one.
				primeOppositeArmOverlapDuringEquip(client, hand, requestedArm);
				PunchyAnimationManager.POSE_HANDLER.setActiveArm(requestedArm);
				PunchyAnimationManager.POSE_HANDLER.setLooping(false);
				CustomAnimationResolver.playConfiguredClip(clip, entry, speedMultiplier, skipBlendIn, false);
			}
		);
	}

	private ClipSelection resolveCustomClip(Minecraft client, String type, int keyCode, String bindingId) {
		if (client == null || client.f_91074_ == null) {
			return new ClipSelection(null, null, null);
		}
		ItemStack main = client.f_91074_.m_21205_();
		ClipSelection selection = resolveFromStack(client, main, InteractionHand.MAIN_HAND, type, keyCode, bindingId);
		if (selection.clip != null) {
			return selection;
		}
		ItemStack off = client.f_91074_.m_21206_();
		return resolveFromStack(client, off, InteractionHand.OFF_HAND, type, keyCode, bindingId);
	}

	private ClipSelection resolveFromStack(
		Minecraft client,
		ItemStack stack,
		InteractionHand hand,
		String type,
		int keyCode,
		String bindingId
	) {
		if (stack == null) {
			return new ClipSelection(null, null, null);
		}
		// Blacklisted items yield the same empty selection as an item with nothing configured.
		if (PunchyConfig.isItemBlacklisted(stack)) {
			return new ClipSelection(null, null, null);
		}
		var entries = CustomAnimationResolver.findEntries(stack, type);
		PunchyTuningConfig.CustomAnimationEntry entry = resolveEntryForKey(entries, keyCode, bindingId);
		// A null entry is still passed on, so the lookup can fall back to the type-level clip.
		CustomAnimationResolver.ClipLookup lookup = CustomAnimationResolver.resolveNamedOrTypeFallback(
			stack,
			type,
			entry,
			client,
			hand
		);
		if (lookup.clip() == null) {
			return new ClipSelection(null, null, null);
		}
		// entry may be null here when the clip came from the type fallback.
		return new ClipSelection(lookup.clip(), hand, entry);
	}

	private PunchyTuningConfig.CustomAnimationEntry resolveEntryForKey(
		java.util.List<PunchyTuningConfig.CustomAnimationEntry> entries,
		int keyCode,
		String bindingId
	) {
		if (entries == null || entries.isEmpty()) {
			return null;
		}
		// With a binding id, only a matching entry is accepted; a miss returns null rather than
		// falling through to the key rules below.
		if (bindingId != null) {
			for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
				if (!TriggerableKeybinds.matches(entry, bindingId)) {
					continue;
				}
				return entry;
			}
			return null;
		}
		// For a real key, the first entry whose key matches wins, e.g. keyCode for G picks the
		// first entry keyed "G".
		if (keyCode >= 0) {
			for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
				if (entry == null) {
					continue;
				}
				if (TriggerableKeyResolver.matches(entry.key, keyCode)) {
					return entry;
				}
			}
			return null;
		}
		// Hand-less triggers prefer the first entry with no key, e.g. [key "G", key ""] picks the
		// second; if every entry has a key, the first entry is returned.
		for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
			if (entry == null) {
				continue;
			}
			if (entry.key == null || entry.key.isBlank()) {
				return entry;
			}
		}
		return entries.get(0);
	}

	/**
	 * Polls triggerable keys for a rising edge while no screen is open. Returns the
	 * first candidate that transitioned from released to pressed on this tick.
	 */
	private TriggerableActionTracker.Trigger pollKeyTrigger(Minecraft client) {
		// While a screen is open this returns before LAST_KEY_STATE is read or written.
		if (client == null || client.f_91074_ == null || client.f_91080_ != null) {
			return null;
		}
		Window window = client.m_91268_();
		if (window == null) {
			return null;
		}
		var mainEntries = CustomAnimationResolver.findEntries(client.f_91074_.m_21205_(), "triggerable");
		var offEntries = CustomAnimationResolver.findEntries(client.f_91074_.m_21206_(), "triggerable");
		// With nothing configured on either hand, all edge history is dropped, so a key held when
		// entries reappear reads as a fresh press.
		if (mainEntries.isEmpty() && offEntries.isEmpty()) {
			LAST_KEY_STATE.clear();
			return null;
		}

		List<KeyCandidate> candidates = new ArrayList<>();
		addCandidates(candidates, mainEntries, InteractionHand.MAIN_HAND);
		addCandidates(candidates, offEntries, InteractionHand.OFF_HAND);
		if (candidates.isEmpty()) {
			LAST_KEY_STATE.clear();
			return null;
		}

		HashSet<Integer> activeCodes = new HashSet<>();
		KeyCandidate fired = null;
		for (KeyCandidate candidate : candidates) {
			// wasPressed is evaluated for every binding candidate, even after one has fired,
			// because it is called before the fired check; bindings never touch LAST_KEY_STATE.
			if (candidate.bindingId != null) {
				if (TriggerableKeybinds.wasPressed(candidate.entry) && fired == null) {
					fired = candidate;
				}
				continue;
			}
			int candidateKeyCode = candidate.keyCode;
			activeCodes.add(candidateKeyCode);
			boolean down = InputConstants.m_84830_(window.m_85439_(), candidateKeyCode);
			boolean wasDown = LAST_KEY_STATE.getOrDefault(candidateKeyCode, false);
			// Fires only on released-to-pressed: last false, now true. Later candidates keep
			// updating their state so they do not fire next tick from a stale released value.
			if (down && !wasDown && fired == null) {
				fired = candidate;
			}
			LAST_KEY_STATE.put(candidateKeyCode, down);
		}

		// Prune state for keys no longer polled so a future rebind fires cleanly.
		LAST_KEY_STATE.keySet().removeIf(code -> !activeCodes.contains(code));

		if (fired == null) {
			return null;
		}
		// Binding-based triggers carry key code -1, so resolution matches them by binding id
		// alone.
		return new TriggerableActionTracker.Trigger(fired.hand, fired.keyCode, fired.bindingId);
	}

	private void addCandidates(
		List<KeyCandidate> out,
		java.util.List<PunchyTuningConfig.CustomAnimationEntry> entries,
		InteractionHand hand
	) {
		// Disabled keybinds yield no candidates, which makes pollKeyTrigger clear the edge map.
		if (!TriggerableKeybinds.enabled() || entries == null || entries.isEmpty()) {
			return;
		}
		for (PunchyTuningConfig.CustomAnimationEntry entry : entries) {
			if (entry == null) {
				continue;
			}
			String bindingId = TriggerableKeybinds.hasBinding(entry)
				? TriggerableKeybinds.idFor(entry)
				: null;
			// A binding takes precedence over the raw key string; an entry with neither is
			// skipped.
			int keyCode = bindingId == null ? TriggerableKeyResolver.resolveKeyCode(entry.key) : -1;
			if (keyCode < 0 && bindingId == null) {
				continue;
			}
			out.add(new KeyCandidate(hand, keyCode, bindingId, entry));
		}
	}

	private boolean shouldAbortEquipForHand(Minecraft client, InteractionHand hand) {
		if (client == null || hand == null) {
			return false;
		}
		HumanoidArm equipArm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
		if (equipArm == null) {
			return false;
		}
		HumanoidArm actionArm = PunchyAnimationManager.getUseArm(client, hand);
		// An unknown action arm is treated as a conflict with the equipping arm.
		return actionArm == null || actionArm == equipArm;
	}

	private void primeOppositeArmOverlapDuringEquip(Minecraft client, InteractionHand hand, HumanoidArm actionArm) {
		if (client == null || hand == null || actionArm == null || !HandEquipStateMachine.isEquipInProgress()) {
			return;
		}
		if (hand == InteractionHand.MAIN_HAND) {
			// Main-hand actions prepare the off hand first, whether or not an arm is already
			// active.
			HandEquipStateMachine.prepareOffhandForMainhandAction(client);
		}
		if (PunchyAnimationManager.POSE_HANDLER.getActiveArm() != null) {
			return;
		}
		// Only when no arm is active is the side opposite the action marked active.
		HumanoidArm opposite = actionArm == HumanoidArm.LEFT ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
		PunchyAnimationManager.POSE_HANDLER.setActiveArm(opposite);
	}

	/**
	 * An all-null selection means there is nothing to play; tick stops when clip is null.
	 */
	private record ClipSelection(
		AnimationClip clip,
		InteractionHand hand,
		PunchyTuningConfig.CustomAnimationEntry entry
	) {
	}

	private record KeyCandidate(
		InteractionHand hand,
		int keyCode,
		String bindingId,
		PunchyTuningConfig.CustomAnimationEntry entry
	) {
	}
}
