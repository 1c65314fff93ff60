package punchy.platform.services;

public interface IPlatformHelper {

    String getPlatformName();

    boolean isModLoaded(String modId);

    /** Display name of the given mod, or null when no such mod is loaded. */
    String getModDisplayName(String modId);
}
