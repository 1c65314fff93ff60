/*
 * Stores named snapshots of PunchyConfig.Data as pretty-printed JSON files, one per profile, in
 * config/punchy/config_profiles under the game directory. It records which profile is active in a
 * text file in the same folder. Every method that takes a profile name first passes it through
 * sanitizeProfileName, so callers can hand in raw user text. Every I/O failure is swallowed into
 * an empty or partial list, false, null or a silent return rather than thrown.
 */
package punchy.client.config;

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
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

import punchy.config.PunchyConfig;

final class ConfigProfileManager
{
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String EXTENSION = ".json";
    private static final String ACTIVE_PROFILE_FILE = "active_profile.txt";

    private ConfigProfileManager()
    {
    }

    static Path profilesDirectoryPath()
    {
        Minecraft client = Minecraft.m_91087_();
        // When the client instance is null, the path falls back to Path.of(""), which makes the
        // folder relative to the process working directory.
        Path gameDir = client != null ? client.f_91069_.toPath() : Path.of("");
        return gameDir.resolve("config").resolve("punchy").resolve("config_profiles");
    }

    static List<String> listProfiles()
    {
        Path dir = profilesDirectoryPath();
        ArrayList<String> out = new ArrayList<>();
        try
        {
            // Creating the folder first means a fresh install lists nothing instead of failing. An
            // IOException returns whatever names were collected so far, possibly none.
            Files.createDirectories(dir);
            try (Stream<Path> files = Files.list(dir))
            {
                // Only regular files ending in .json count, so active_profile.txt is skipped and a
                // file named just .json is dropped as blank. Names sort in case-sensitive String
                // order, for example Zeta before alpha.
                files.filter(Files::isRegularFile)
                        .filter(path -> path.getFileName().toString().endsWith(EXTENSION))
                        .map(path -> stripExtension(path.getFileName().toString()))
                        .filter(name -> !name.isBlank())
                        .sorted(Comparator.naturalOrder())
                        .forEach(out::add);
            }
        }
        catch (IOException ignored)
        {
        }
        return out;
    }

    static boolean saveCurrentAs(String profileName, PunchyConfig.Data data)
    {
        String safeName = sanitizeProfileName(profileName);
        if (safeName.isBlank() || data == null)
        {
            return false;
        }

        Path path = profilePath(safeName);
        try
        {
            Files.createDirectories(path.getParent());
            // The Gson round trip makes a separate copy, so clearing the maps below does not alter
            // the caller's data object.
            PunchyConfig.Data exportData = GSON.fromJson(GSON.toJson(data), PunchyConfig.Data.class);
            if (exportData == null)
            {
                return false;
            }
            // Animation pack selections and overrides are not stored in profiles.
            exportData.animationPackSelections = new LinkedHashMap<>();
            exportData.animationPackTypeSelections = new LinkedHashMap<>();
            exportData.mixSpecificForceOverride = new LinkedHashMap<>();
            // An existing profile with the same sanitized name is overwritten without warning.
            try (BufferedWriter writer = Files.newBufferedWriter(path))
            {
                GSON.toJson(exportData, writer);
            }
            return true;
        }
        catch (IOException ignored)
        {
            return false;
        }
    }

    static PunchyConfig.Data load(String profileName)
    {
        String safeName = sanitizeProfileName(profileName);
        if (safeName.isBlank())
        {
            return null;
        }
        Path path = profilePath(safeName);
        if (!Files.isRegularFile(path))
        {
            return null;
        }
        // Any exception, including malformed JSON, yields null, as do a missing file and a blank
        // name, so callers must treat null as nothing loaded.
        try (BufferedReader reader = Files.newBufferedReader(path))
        {
            return GSON.fromJson(reader, PunchyConfig.Data.class);
        }
        catch (Exception ignored)
        {
            return null;
        }
    }

    static boolean deleteProfile(String profileName)
    {
        String safeName = sanitizeProfileName(profileName);
        if (safeName.isBlank())
        {
            return false;
        }
        Path path = profilePath(safeName);
        try
        {
            boolean deleted = Files.deleteIfExists(path);
            // The active marker is cleared only when a file was actually removed and the marker
            // named this profile.
            if (deleted && safeName.equals(getActiveProfileName()))
            {
                setActiveProfileName(null);
            }
            return deleted;
        }
        catch (IOException ignored)
        {
            return false;
        }
    }

    static String getActiveProfileName()
    {
        Path path = activeProfilePath();
        if (!Files.isRegularFile(path))
        {
            return null;
        }
        try
        {
            // Re-sanitizing the stored text trims a trailing newline or stray spaces written by
            // hand.
            String value = sanitizeProfileName(Files.readString(path));
            return value.isBlank() ? null : value;
        }
        catch (IOException ignored)
        {
            return null;
        }
    }

    static void setActiveProfileName(String profileName)
    {
        Path path = activeProfilePath();
        String safeName = sanitizeProfileName(profileName);
        try
        {
            Files.createDirectories(path.getParent());
            // A null or blank name deletes the marker file, which is how deleteProfile clears the
            // active profile.
            if (safeName.isBlank())
            {
                Files.deleteIfExists(path);
                return;
            }
            Files.writeString(path, safeName);
        }
        catch (IOException ignored)
        {
        }
    }

    static String sanitizeProfileName(String input)
    {
        if (input == null)
        {
            return "";
        }
        String v = input.trim();
        if (v.isBlank())
        {
            return "";
        }
        // Windows-invalid filesystem chars + spaces.
        v = v.replaceAll("[\\\\/:*?\"<>|]", "_");
        v = v.replaceAll("\\s+", "_");
        if (v.length() > 64)
        {
            v = v.substring(0, 64);
        }
        return v;
    }

    private static Path profilePath(String safeName)
    {
        return profilesDirectoryPath().resolve(safeName + EXTENSION);
    }

    private static Path activeProfilePath()
    {
        return profilesDirectoryPath().resolve(ACTIVE_PROFILE_FILE);
    }

    private static String stripExtension(String fileName)
    {
        if (fileName == null || fileName.isBlank())
        {
            return "";
        }
        // Names without the extension are returned unchanged, though listProfiles only passes
        // names that already end in .json.
        if (fileName.endsWith(EXTENSION))
        {
            return fileName.substring(0, fileName.length() - EXTENSION.length());
        }
        return fileName;
    }
}
