package punchy.client.input;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

import punchy.client.state.InspectActionTracker;
import punchy.platform.Services;

/**
 * Client keybinds for tuning animations.
 */
public final class AnimationKeybinds {
    private static final String CATEGORY = "key.categories.punchy.tuning";

    private static KeyMapping inspectKey;

    private static boolean registered;

    private AnimationKeybinds() {}

    /**
     * Register the client tick listener (later calls do nothing).
     */
    public static void register() {
        // Repeated calls return here, so the mapping and listener are registered once.
        if (registered) return;
        registered = true;

        inspectKey = new KeyMapping("key.punchy.inspect", GLFW.GLFW_KEY_I, CATEGORY);
        Services.CLIENT.registerKeyMapping(inspectKey);
        Services.CLIENT.registerClientTickEnd(AnimationKeybinds::handleClientTick);
    }

    private static void handleClientTick(Minecraft client) {
        if (!registered || client == null || client.f_91074_ == null) return;
        if (client.f_91080_ != null) return;

        if (inspectKey == null) return;

        // Loops while m_90859_ returns true, so each true result leads to one record call.
        while (inspectKey.m_90859_()) {
            InspectActionTracker.record();
        }
    }
}
