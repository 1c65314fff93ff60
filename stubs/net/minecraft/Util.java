// Stand-in for Minecraft's net.minecraft.Util: only the members Punchy calls; opening a file is recorded, not launched.
package net.minecraft;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class Util {
    public static final List<File> OPENED_FILES = new CopyOnWriteArrayList<>();

    public static OS m_137581_() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.contains("win")) {
            return OS.WINDOWS;
        }
        if (name.contains("mac")) {
            return OS.OSX;
        }
        // Solaris names fall to UNKNOWN here; Minecraft's Util reports them as SOLARIS.
        if (name.contains("linux") || name.contains("unix")) {
            return OS.LINUX;
        }
        return OS.UNKNOWN;
    }

    public enum OS {
        LINUX, WINDOWS, OSX, UNKNOWN;

        public void m_137644_(File file) {
            OPENED_FILES.add(file);
        }
    }
}
