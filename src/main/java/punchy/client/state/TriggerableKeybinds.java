/*
 * Keeps the key bindings for custom animation entries whose type is "triggerable" in static shared
 * state. A registration pass builds one KeyMapping per definition, restores any stored key for it
 * and splices the active mappings into the client's option key list. reload() marks a pass as
 * pending, and tick() retries it until the client options can be reached. Each tick also records
 * which active bindings went from up to down and writes changed keys to a JSON file under the game
 * directory's config folder.
 */
package punchy.client.state;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;

import punchy.config.PunchyTuningConfig;
import punchy.mixin.client.accessor.OptionsAccessor;

public final class TriggerableKeybinds {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final String TRANSLATION_PREFIX = "key.punchy.triggerable.";
	private static final String CATEGORY = "key.categories.punchy.tuning";
	/**
	 * Keyed by normalized id; entries are never removed, so an id that leaves and later rejoins
	 * the active set reuses its mapping, chosen key and wasDown state.
	 */
	private static final Map<String, Binding> BINDINGS = new LinkedHashMap<>();
	/**
	 * Rebuilt on every registration pass; only these ids are added to the key list and recorded as
	 * pressed.
	 */
	private static final Set<String> ACTIVE_IDS = new LinkedHashSet<>();
	/**
	 * Cleared at the start of each tick, so it holds only presses that began in that tick.
	 */
	private static final Set<String> PRESSED_IDS = new LinkedHashSet<>();
	/**
	 * Maps id to a serialized key string; filled from disk once and then used as the baseline for
	 * spotting remapped keys.
	 */
	private static final Map<String, String> PERSISTED_KEYS = new LinkedHashMap<>();
	private static boolean persistenceLoaded;
	/**
	 * Stays true until a pass installs the mappings, so tick() keeps retrying while the client or
	 * its options are null.
	 */
	private static boolean registrationPending;
	// Master kill-switch for triggerable keybind candidates.
	private static final boolean TRIGGERABLES_OFF = true;

	private TriggerableKeybinds() {
	}

	public static void reload() {
		// Set before the attempt so that an early return while the client is not ready still
		// leaves a retry for the next tick.
		registrationPending = true;
		registerWhenReady();
	}

	private static void registerWhenReady() {
		Minecraft client = Minecraft.m_91087_();
		if (client == null || client.f_91066_ == null) {
			return;
		}

		// Must run before mappings are created so restorePersistedKey can see the stored keys.
		loadPersistedKeys(client);

		Map<String, TriggerDefinition> definitions = collectDefinitions();
		ACTIVE_IDS.clear();
		for (TriggerDefinition definition : definitions.values()) {
			Binding binding = BINDINGS.get(definition.id());
			// A new id gets its default key and is then overridden by any stored key; an existing
			// id keeps its mapping and current key, and only its title is refreshed.
			if (binding == null) {
				KeyMapping mapping = new KeyMapping(
					translationKey(definition.id()),
					TriggerableKeyResolver.resolveKeyCode(definition.defaultKey()),
					CATEGORY
				);
				restorePersistedKey(mapping, definition.id());
				binding = new Binding(definition.id(), mapping, definition.title());
				BINDINGS.put(definition.id(), binding);
			} else {
				binding.title = definition.title();
			}
			ACTIVE_IDS.add(definition.id());
		}

		// Cleared only when the options object exposes the accessor; otherwise the next tick tries
		// the whole pass again.
		registrationPending = !synchronizeControlsMenu(client);
	}

	public static void tick() {
		if (registrationPending) {
			registerWhenReady();
		}
		PRESSED_IDS.clear();
		for (Binding binding : BINDINGS.values()) {
			boolean down = binding.mapping.m_90857_();
			// Rising edge only: a key held across many ticks is recorded once. wasDown is updated
			// for inactive bindings too, so reactivating one while its key is held does not record
			// a press.
			if (ACTIVE_IDS.contains(binding.id) && down && !binding.wasDown) {
				PRESSED_IDS.add(binding.id);
			}
			binding.wasDown = down;
		}
		// Runs every tick but writes to disk only when some binding's key string differs from the
		// stored one.
		saveRemappedKeysIfNeeded();
	}

	static boolean enabled() {
		// Honors the TRIGGERABLES_OFF kill-switch.
		return !TRIGGERABLES_OFF;
	}

	static boolean wasPressed(PunchyTuningConfig.CustomAnimationEntry entry) {
		return false;
	}

	static boolean hasBinding(PunchyTuningConfig.CustomAnimationEntry entry) {
		String id = idFor(entry);
		return id != null && ACTIVE_IDS.contains(id) && BINDINGS.containsKey(id);
	}

	static boolean matches(PunchyTuningConfig.CustomAnimationEntry entry, String bindingId) {
		return bindingId != null && bindingId.equals(idFor(entry));
	}

	/**
	 * Uses the first non-blank of id, name, animation and key. For example "Punchy:Big Swing!"
	 * becomes "punchy:big swing!", then "punchy_big swing!", then "punchy_big_swing_". '/'
	 * survives the regex and is replaced afterwards.
	 */
	static String idFor(PunchyTuningConfig.CustomAnimationEntry entry) {
		if (!isTriggerable(entry)) {
			return null;
		}
		String requested = entry.id;
		if (requested == null || requested.isBlank()) {
			requested = entry.name;
		}
		if (requested == null || requested.isBlank()) {
			requested = entry.animation;
		}
		if (requested == null || requested.isBlank()) {
			requested = entry.key;
		}
		if (requested == null || requested.isBlank()) {
			return null;
		}
		String normalized = requested
			.trim()
			.toLowerCase(Locale.ROOT)
			.replace(':', '_')
			.replaceAll("[^a-z0-9._/-]", "_")
			.replace('/', '_');
		return normalized.isBlank() ? null : normalized;
	}

	/**
	 * Returns null for keys without this class's prefix or for unknown ids, leaving the caller to
	 * fall back to its own text.
	 */
	public static String getTitle(String translationKey) {
		if (translationKey == null || !translationKey.startsWith(TRANSLATION_PREFIX)) {
			return null;
		}
		Binding binding = BINDINGS.get(translationKey.substring(TRANSLATION_PREFIX.length()));
		return binding == null ? null : binding.title;
	}

	private static Map<String, TriggerDefinition> collectDefinitions() {
		LinkedHashMap<String, TriggerDefinition> definitions = new LinkedHashMap<>();
		return definitions;
	}

	private static boolean isTriggerable(PunchyTuningConfig.CustomAnimationEntry entry) {
		// The type must be "triggerable", ignoring case and surrounding whitespace.
		return entry != null
			&& entry.type != null
			&& "triggerable".equalsIgnoreCase(entry.type.trim());
	}

	/**
	 * Falls back through title, name, animation and id, then a fixed label.
	 */
	private static String displayTitle(PunchyTuningConfig.CustomAnimationEntry entry) {
		if (entry.title != null && !entry.title.isBlank()) {
			return entry.title.trim();
		}
		String name = entry.name;
		if (name == null || name.isBlank()) {
			name = entry.animation;
		}
		if (name == null || name.isBlank()) {
			name = entry.id;
		}
		return name != null && !name.isBlank() ? name.trim() : "Triggerable animation";
	}

	private static String translationKey(String id) {
		return TRANSLATION_PREFIX + id;
	}

	private static boolean synchronizeControlsMenu(Minecraft client) {
		Options options = client.f_91066_;
		if (!(options instanceof OptionsAccessor accessor)) {
			return false;
		}
		// Earlier mappings from this class are matched by prefix and removed first, so repeated
		// passes do not add duplicates and dropped ids disappear. Active ones are then appended in
		// ACTIVE_IDS order.
		ArrayList<KeyMapping> mappings = new ArrayList<>(List.of(accessor.punchy$getKeyMappings()));
		mappings.removeIf(TriggerableKeybinds::isPunchyTriggerableMapping);
		for (String id : ACTIVE_IDS) {
			Binding binding = BINDINGS.get(id);
			if (binding == null) {
				continue;
			}
			mappings.add(binding.mapping);
		}
		accessor.punchy$setKeyMappings(mappings.toArray(KeyMapping[]::new));
		KeyMapping.m_90854_();
		return true;
	}

	private static boolean isPunchyTriggerableMapping(KeyMapping mapping) {
		return mapping != null && mapping.m_90860_().startsWith(TRANSLATION_PREFIX);
	}

	private static void loadPersistedKeys(Minecraft client) {
		if (persistenceLoaded) {
			return;
		}
		// Set before reading, so a missing or broken file is not read again; a parse error leaves
		// PERSISTED_KEYS with whatever was read before it.
		persistenceLoaded = true;
		Path path = storagePath(client);
		if (path == null || !Files.isRegularFile(path)) {
			return;
		}
		try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			JsonObject root = GSON.fromJson(reader, JsonObject.class);
			if (root == null) {
				return;
			}
			for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
				// Objects, arrays and nulls are skipped; only primitive values are kept as key
				// strings.
				if (!entry.getValue().isJsonPrimitive()) {
					continue;
				}
				PERSISTED_KEYS.put(entry.getKey(), entry.getValue().getAsString());
			}
		} catch (Exception ignored) {
		}
	}

	private static void restorePersistedKey(KeyMapping mapping, String id) {
		String serialized = PERSISTED_KEYS.get(id);
		if (serialized == null || serialized.isBlank()) {
			return;
		}
		try {
			// A string that m_84851_ rejects with a RuntimeException leaves the mapping on its
			// default key.
			mapping.m_90848_(InputConstants.m_84851_(serialized));
		} catch (RuntimeException ignored) {
		}
	}

	private static void saveRemappedKeysIfNeeded() {
		Minecraft client = Minecraft.m_91087_();
		// Skipped until loading has run, so the file is not overwritten with default keys before
		// stored ones were read.
		if (client == null || !persistenceLoaded) {
			return;
		}
		boolean changed = false;
		for (Binding binding : BINDINGS.values()) {
			String current = binding.mapping.m_90865_();
			if (current.equals(PERSISTED_KEYS.get(binding.id))) {
				continue;
			}
			// The whole map is rewritten, including ids no longer bound, because entries are only
			// ever added or replaced.
			PERSISTED_KEYS.put(binding.id, current);
			changed = true;
		}
		if (!changed) {
			return;
		}
		Path path = storagePath(client);
		if (path == null) {
			return;
		}
		try {
			Files.createDirectories(path.getParent());
			try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
				GSON.toJson(PERSISTED_KEYS, writer);
			}
		} catch (Exception ignored) {
		}
	}

	private static Path storagePath(Minecraft client) {
		// Resolves to config/punchy/triggerable-keybindings.json under f_91069_; a null f_91069_
		// makes both loading and saving do nothing.
		return client.f_91069_ == null
			? null
			: client.f_91069_.toPath().resolve("config").resolve("punchy").resolve("triggerable-keybindings.json");
	}

	/**
	 * The id and mapping are fixed for the binding's lifetime, while title and wasDown change on
	 * each pass and tick.
	 */
	private static final class Binding {
		private final String id;
		private final KeyMapping mapping;
		private String title;
		private boolean wasDown;

		private Binding(String id, KeyMapping mapping, String title) {
			this.id = id;
			this.mapping = mapping;
			this.title = title;
		}
	}

	/**
	 * defaultKey is converted by TriggerableKeyResolver.resolveKeyCode when the mapping is first
	 * created.
	 */
	private record TriggerDefinition(String id, String title, String defaultKey) {
	}
}
