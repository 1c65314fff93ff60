/*
 * Keeps named tuning profiles as JSON files under config/punchy/profiles, plus a marker file that
 * records which profile is active. Save, load and import pass the file to PunchyTuningConfig,
 * which writes or applies it, and only then write the name into the marker. Delete (of the active
 * profile) and unload remove the marker and punchy_tuning.json, then apply the loaded defaults.
 * Every caller-supplied name goes through sanitizeName before it becomes a path. Failures come
 * back as false or null rather than as exceptions.
 */
package punchy.client.tuning;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

import punchy.config.PunchyTuningConfig;

public final class TuningProfileManager {
    private static final String EXT = ".json";
    private static final String ACTIVE_PROFILE_FILE = ".active_profile";

    private TuningProfileManager() {}

    /**
     * Returns names without the extension, sorted. The directory is created first, and an
     * IOException from creating or listing it yields an empty list.
     */
    static List<String> listProfiles() {
        ArrayList<String> out = new ArrayList<>();
        Path dir = profilesDir();
        try {
            Files.createDirectories(dir);
            try (Stream<Path> stream = Files.list(dir)) {
                // The extension check ignores case, so "Fast.JSON" is listed as "Fast". The
                // ".active_profile" marker has no ".json" ending, so it is never listed.
                stream.filter(Files::isRegularFile)
                        .map(path -> path.getFileName().toString())
                        .filter(name -> name.toLowerCase().endsWith(EXT))
                        .map(name -> name.substring(0, name.length() - EXT.length()))
                        .sorted(Comparator.naturalOrder())
                        .forEach(out::add);
            }
        } catch (IOException ignored) {
        }
        return out;
    }

    /**
     * False if the name sanitizes to empty, if the delta write fails, or if the marker cannot be
     * written; in that last case the profile file still stays on disk.
     */
    static boolean saveCurrentAs(String name) {
        String safe = sanitizeName(name);
        if (safe.isEmpty()) {
            return false;
        }
        Path target = profilePath(safe);
        try {
            Files.createDirectories(target.getParent());
            if (!PunchyTuningConfig.saveCurrentProfileDeltaToFile(target)) {
                return false;
            }
            return activateProfile(safe);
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
        // The marker is updated only after the file exists and applies successfully, so a failed
        // load leaves the previous active name in place.
        if (!Files.isRegularFile(source)) {
            return false;
        }
        if (!PunchyTuningConfig.applyProfileFromFileLight(source)) {
            return false;
        }
        return activateProfile(safe);
    }

    static boolean deleteProfile(String name) {
        String safe = sanitizeName(name);
        if (safe.isEmpty()) {
            return false;
        }
        try {
            // Checked before deletion because the marker still names the profile afterwards.
            // Deleting a profile that is not active just reports whether a file was there.
            boolean wasActive = safe.equals(getActiveProfileName());
            boolean deleted = Files.deleteIfExists(profilePath(safe));
            if (deleted && wasActive) {
                return clearActiveProfileAndApplyDefaults();
            }
            return deleted;
        } catch (IOException ignored) {
            return false;
        }
    }

    static boolean importProfile(Path source, String targetName) {
        if (source == null || !Files.isRegularFile(source)) {
            return false;
        }
        // With a blank target name, "/tmp/Heavy.json" becomes the profile "Heavy". A file with
        // another extension keeps its full name before sanitizing.
        String fallback = source.getFileName() == null ? "" : source.getFileName().toString();
        if (fallback.toLowerCase().endsWith(EXT)) {
            fallback = fallback.substring(0, fallback.length() - EXT.length());
        }
        String safe = sanitizeName(targetName == null || targetName.isBlank() ? fallback : targetName);
        if (safe.isEmpty()) {
            return false;
        }
        Path target = profilePath(safe);
        try {
            Files.createDirectories(target.getParent());
            // An existing profile with the same name is overwritten, and the stored copy, not the
            // source, is what gets applied.
            replaceFileAtomically(source, target);
            if (!PunchyTuningConfig.applyProfileFromFileLight(target)) {
                return false;
            }
            return activateProfile(safe);
        } catch (IOException ignored) {
            return false;
        }
    }

    public static String getActiveProfileName() {
        try {
            Path marker = activeProfilePath();
            if (!Files.isRegularFile(marker)) {
                return null;
            }
            // The marker text is trimmed and re-sanitized, so hand-edited content still maps to a
            // safe file name. Empty content gives null.
            String safe = sanitizeName(Files.readString(marker).trim());
            return safe.isEmpty() ? null : safe;
        } catch (IOException ignored) {
            return null;
        }
    }

    public static Path getActiveProfileFilePath() {
        String active = getActiveProfileName();
        if (active == null || active.isBlank()) {
            return null;
        }
        Path source = profilePath(active);
        if (Files.isRegularFile(source)) {
            return source;
        }
        // A marker that names a missing file is deleted, so later lookups stop reporting a stale
        // profile.
        try {
            Files.deleteIfExists(activeProfilePath());
        } catch (IOException ignored) {
        }
        return null;
    }

    private static String sanitizeName(String raw) {
        if (raw == null) {
            return "";
        }
        // Path separators become "_" and leading dots are stripped, so "../x" becomes "_x" and
        // ".." becomes empty. No name can leave the profiles directory or begin with a dot like
        // the marker file.
        String cleaned = raw.trim().replaceAll("[^a-zA-Z0-9._-]", "_");
        while (cleaned.startsWith(".")) {
            cleaned = cleaned.substring(1);
        }
        return cleaned;
    }

    private static Path profilesDir() {
        return punchyDir().resolve("profiles");
    }

    /**
     * Like profilesDir but ensures the directory exists; a creation failure is ignored and the
     * path is still returned.
     */
    static Path profilesDirectoryPath() {
        Path dir = profilesDir();
        try {
            Files.createDirectories(dir);
        } catch (IOException ignored) {
        }
        return dir;
    }

    static boolean unloadActiveProfileToDefault() {
        try {
            return clearActiveProfileAndApplyDefaults();
        } catch (IOException ignored) {
            return false;
        }
    }

    private static Path activeProfilePath() {
        return profilesDir().resolve(ACTIVE_PROFILE_FILE);
    }

    private static Path profilePath(String name) {
        return profilesDir().resolve(name + EXT);
    }

    private static Path punchyDir() {
        Minecraft mc = Minecraft.m_91087_();
        // Falls back to the current directory when m_91087_ returns null.
        Path game = mc != null ? mc.f_91069_.toPath() : Path.of(".");
        return game.resolve("config").resolve("punchy");
    }

    private static boolean activateProfile(String profileName) {
        Path source = profilePath(profileName);
        try {
            // Refuses to point the marker at a profile file that does not exist.
            if (!Files.exists(source)) {
                return false;
            }
            Files.createDirectories(activeProfilePath().getParent());
            writeStringAtomically(activeProfilePath(), sanitizeName(profileName));
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    private static boolean clearActiveProfileAndApplyDefaults() throws IOException {
        // A missing file is fine here, but a failed deletion throws before any defaults are
        // applied.
        Files.deleteIfExists(activeProfilePath());
        Files.deleteIfExists(punchyDir().resolve("punchy_tuning.json"));
        return PunchyTuningConfig.applyLoadedDefaultsOnly();
    }

    private static void writeStringAtomically(Path target, String value) throws IOException {
        // The temp file sits in the target's directory so the move stays on one file system. The
        // finally deletion is a no-op after a successful move and removes the leftover on failure.
        Path temp = Files.createTempFile(target.getParent(), target.getFileName().toString(), ".tmp");
        try {
            Files.writeString(temp, value);
            moveAtomically(temp, target);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    private static void replaceFileAtomically(Path source, Path target) throws IOException {
        Path temp = Files.createTempFile(target.getParent(), target.getFileName().toString(), ".tmp");
        try {
            Files.copy(source, temp, StandardCopyOption.REPLACE_EXISTING);
            moveAtomically(temp, target);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    private static void moveAtomically(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            // Falls back to a plain replacing move where the file system cannot move atomically.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
