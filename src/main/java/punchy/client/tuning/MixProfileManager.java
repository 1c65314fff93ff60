/*
 * Saves, lists, loads and deletes named mix profiles as pretty-printed JSON files under
 * config/punchy/mix_profiles, each holding the two animation-pack selection maps and the
 * force-override map copied from PunchyConfig. Every caller-supplied name passes through
 * sanitizeName before it becomes a file name. Saving or loading also writes the sanitized name
 * into a marker file in the same directory. restoreActiveProfileForStartup reads that marker to
 * reapply the profile without the immediate tuning reload that an interactive load or unload
 * performs. I/O failures are swallowed and reported as false, null or an empty list.
 */
package punchy.client.tuning;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

public final class MixProfileManager {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final String EXT = ".json";
	/**
	 * The marker does not end in .json, so listProfiles skips it, and sanitized names lose leading
	 * dots, so no profile name maps onto it.
	 */
	private static final String ACTIVE_PROFILE_FILE = ".active_mix_profile";

	private MixProfileManager() {
	}

	/**
	 * The directory is created if missing, so a fresh install yields an empty list; the extension
	 * is matched case-insensitively and cut off the returned name.
	 */
	static List<String> listProfiles() {
		ArrayList<String> out = new ArrayList<>();
		Path dir = profilesDir();
		try {
			Files.createDirectories(dir);
			try (Stream<Path> stream = Files.list(dir)) {
				stream
						.filter(Files::isRegularFile)
						.map(path -> path.getFileName().toString())
						.filter(name -> name.toLowerCase(Locale.ROOT).endsWith(EXT))
						.map(name -> name.substring(0, name.length() - EXT.length()))
						.sorted(Comparator.naturalOrder())
						.forEach(out::add);
			}
		} catch (IOException ignored) {
		}
		return out;
	}

	static boolean saveCurrentAs(String name) {
		// "My Mix!" becomes "My_Mix_" and is saved as My_Mix_.json, overwriting any existing file
		// of that name; null, blank or all-dot names become empty and return false.
		String safe = sanitizeName(name);
		if (safe.isEmpty()) {
			return false;
		}
		Path target = profilePath(safe);
		try {
			Files.createDirectories(target.getParent());
			MixProfileData data = readFromCurrentConfig();
			try (BufferedWriter writer = Files.newBufferedWriter(target)) {
				GSON.toJson(data, writer);
			}
			// Persist active profile identity so the next launch can restore mix selections/overrides.
			Files.createDirectories(activeProfilePath().getParent());
			Files.writeString(activeProfilePath(), safe);
			return true;
		} catch (IOException ignored) {
			return false;
		}
	}

	static boolean loadProfile(String name) {
		String safe = sanitizeName(name);
		if (safe.isEmpty()) {
			return false;
		}
		Path source = profilePath(safe);
		return loadProfileInternal(safe, source, true);
	}

	static boolean deleteProfile(String name) {
		String safe = sanitizeName(name);
		if (safe.isEmpty()) {
			return false;
		}
		try {
			// The result reflects only the profile file: it is false when no file existed, even if
			// the marker cleanup below runs.
			boolean deleted = Files.deleteIfExists(profilePath(safe));
			// If the active profile was deleted, clear the pointer so restore doesn't try a missing file.
			String active = getActiveProfileName();
			if (active != null && active.equals(safe)) {
				Files.deleteIfExists(activeProfilePath());
			}
			return deleted;
		} catch (IOException ignored) {
			return false;
		}
	}

	static String getActiveProfileName() {
		Path marker = activeProfilePath();
		try {
			if (!Files.isRegularFile(marker)) {
				return null;
			}
			String raw = Files.readString(marker).trim();
			// The marker text is sanitized again, so a hand-edited value resolves only to a name
			// made of letters, digits, dot, underscore and hyphen with no leading dot.
			String safe = sanitizeName(raw);
			return safe.isEmpty() ? null : safe;
		} catch (IOException ignored) {
			return null;
		}
	}

	static Path profilesDirectoryPath() {
		Path dir = profilesDir();
		try {
			Files.createDirectories(dir);
		} catch (IOException ignored) {
		}
		return dir;
	}

	/**
	 * The mix maps in PunchyConfig keep their current values; only the marker is removed and the
	 * tuning profile reloaded, and false is returned only when deleting the marker fails.
	 */
	static boolean unloadActiveProfileToDefault() {
		Path marker = activeProfilePath();
		try {
			// Removing the active marker prevents startup restore from auto-loading a profile.
			Files.deleteIfExists(marker);
			// Reload the tuning profile right away.
			Minecraft mc = Minecraft.m_91087_();
			PunchyTuningConfig.reloadActiveProfileFast(mc != null ? mc.m_91098_() : null);
			return true;
		} catch (IOException ignored) {
			return false;
		}
	}

	public static boolean restoreActiveProfileForStartup() {
		String active = getActiveProfileName();
		if (active == null || active.isBlank()) {
			return false;
		}
		Path source = profilePath(active);
		// reloadNow is false, so only the config maps and marker are updated; false is returned
		// when no marker exists or its profile file is missing.
		return loadProfileInternal(active, source, false);
	}

	private static boolean loadProfileInternal(String safeName, Path source, boolean reloadNow) {
		if (safeName == null || safeName.isBlank() || source == null || !Files.isRegularFile(source)) {
			return false;
		}
		try {
			try (BufferedReader reader = Files.newBufferedReader(source)) {
				// If parsing yields null, applyToCurrentConfig clears all three maps; parse or
				// config errors reach the broad catch and report false.
				MixProfileData data = GSON.fromJson(reader, MixProfileData.class);
				applyToCurrentConfig(data);
				// Persist active profile identity so the next launch can restore mix selections/overrides.
				Files.createDirectories(activeProfilePath().getParent());
				// The marker is written only after the apply succeeds, so a failed load leaves the
				// previous marker in place.
				Files.writeString(activeProfilePath(), safeName);
				if (reloadNow) {
					Minecraft mc = Minecraft.m_91087_();
					PunchyTuningConfig.reloadActiveProfileFast(mc != null ? mc.m_91098_() : null);
				}
				return true;
			}
		} catch (Exception ignored) {
			return false;
		}
	}

	private static MixProfileData readFromCurrentConfig() {
		PunchyConfig.Data snapshot = PunchyConfig.snapshot();
		MixProfileData data = new MixProfileData();
		// Null maps in the config are saved as empty JSON objects, and copying into fresh maps
		// keeps the saved data separate from the snapshot's maps.
		if (snapshot.animationPackSelections != null) {
			data.animationPackSelections.putAll(snapshot.animationPackSelections);
		}
		if (snapshot.animationPackTypeSelections != null) {
			data.animationPackTypeSelections.putAll(snapshot.animationPackTypeSelections);
		}
		if (snapshot.mixSpecificForceOverride != null) {
			data.mixSpecificForceOverride.putAll(snapshot.mixSpecificForceOverride);
		}
		return data;
	}

	private static void applyToCurrentConfig(MixProfileData data) {
		PunchyConfig.Data snapshot = PunchyConfig.snapshot();
		// The maps are replaced rather than merged, so keys absent from the profile disappear from
		// the config.
		snapshot.animationPackSelections = new LinkedHashMap<>();
		snapshot.animationPackTypeSelections = new LinkedHashMap<>();
		snapshot.mixSpecificForceOverride = new LinkedHashMap<>();
		if (data != null) {
			if (data.animationPackSelections != null) {
				snapshot.animationPackSelections.putAll(data.animationPackSelections);
			}
			if (data.animationPackTypeSelections != null) {
				snapshot.animationPackTypeSelections.putAll(data.animationPackTypeSelections);
			}
			if (data.mixSpecificForceOverride != null) {
				snapshot.mixSpecificForceOverride.putAll(data.mixSpecificForceOverride);
			}
		}
		PunchyConfig.applyAndSave(snapshot);
	}

	private static String sanitizeName(String raw) {
		if (raw == null) {
			return "";
		}
		// Every character other than letters, digits, dot, underscore or hyphen becomes an
		// underscore, and the loop removes all leading dots, so "..x" becomes "x".
		String cleaned = raw.trim().replaceAll("[^a-zA-Z0-9._-]", "_");
		while (cleaned.startsWith(".")) {
			cleaned = cleaned.substring(1);
		}
		return cleaned;
	}

	private static Path profilesDir() {
		Minecraft mc = Minecraft.m_91087_();
		// When no client instance is returned, the path is resolved against the working directory.
		Path game = mc != null ? mc.f_91069_.toPath() : Path.of(".");
		return game.resolve("config").resolve("punchy").resolve("mix_profiles");
	}

	private static Path profilePath(String name) {
		return profilesDir().resolve(name + EXT);
	}

	private static Path activeProfilePath() {
		return profilesDir().resolve(ACTIVE_PROFILE_FILE);
	}

	/**
	 * Field names are the JSON keys; a key missing from the file leaves its map empty, and an
	 * explicit null is handled by the null checks in applyToCurrentConfig.
	 */
	private static final class MixProfileData {
		LinkedHashMap<String, String> animationPackSelections = new LinkedHashMap<>();
		LinkedHashMap<String, String> animationPackTypeSelections = new LinkedHashMap<>();
		LinkedHashMap<String, Boolean> mixSpecificForceOverride = new LinkedHashMap<>();
	}
}
