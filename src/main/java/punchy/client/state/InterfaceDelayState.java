/*
 * Holds a global, time-based block on opening container screens after schedule is called. Callers
 * ask shouldDelay when a screen is about to open, pass a blocked screen to queue, and call tick
 * regularly. Once the deadline passes, tick opens the queued screen through openNow, whose bypass
 * flag keeps that reopen from being delayed again. Player and creative inventories are never
 * delayed.
 */
package punchy.client.state;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

public final class InterfaceDelayState {
    private InterfaceDelayState() {}

    private static boolean pending = false;
    private static long delayUntilNanos = 0L;
    private static Screen queuedScreen = null;
    private static boolean bypass = false;

    /**
     * A non-positive duration leaves any existing delay as it is; a positive one replaces the
     * deadline and drops any queued screen, so 0.5 gives now plus 500,000,000 ns.
     */
    public static void schedule(float seconds) {
        if (seconds <= 0.0f) {
            return;
        }
        pending = true;
        queuedScreen = null;
        delayUntilNanos = System.nanoTime() + (long) (seconds * 1_000_000_000L);
    }

    public static boolean shouldDelay(Screen screen) {
        if (bypass || !pending || screen == null) {
            return false;
        }
        if (!isDelayableScreen(screen)) {
            return false;
        }
        // An expired deadline also ends the pending state here, without waiting for tick.
        if (System.nanoTime() >= delayUntilNanos) {
            pending = false;
            return false;
        }
        return true;
    }

    public static void queue(Screen screen) {
        queuedScreen = screen;
    }

    public static void tick(Minecraft client) {
        if (!pending) {
            return;
        }
        if (queuedScreen == null) {
            if (System.nanoTime() >= delayUntilNanos) {
                pending = false;
            }
            return;
        }
        if (System.nanoTime() < delayUntilNanos) {
            return;
        }
        Screen screen = queuedScreen;
        queuedScreen = null;
        pending = false;
        openNow(client, screen);
    }

    public static void openNow(Minecraft client, Screen screen) {
        if (client == null) {
            return;
        }
        // bypass is raised only around the m_91152_ call so that shouldDelay lets this reopen
        // through.
        bypass = true;
        client.m_91152_(screen);
        bypass = false;
    }

    private static boolean isDelayableScreen(Screen screen) {
        if (screen instanceof InventoryScreen) {
            return false;
        }
        if (screen instanceof CreativeModeInventoryScreen) {
            return false;
        }
        return screen instanceof AbstractContainerScreen<?>;
    }
}
