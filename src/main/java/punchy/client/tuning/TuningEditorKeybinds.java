/*
 * Registers a key mapping on key code 297 and an end-of-tick handler through Services.CLIENT,
 * guarded so this happens once. Each tick the handler loops while m_90859_ returns true and
 * toggles a PunchyConfigScreen.
 */
package punchy.client.tuning;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import punchy.client.config.PunchyConfigScreen;
import punchy.platform.Services;

public final class TuningEditorKeybinds {
	private static final String CATEGORY = "key.categories.punchy.tuning";
	private static KeyMapping openConfigKey;

	private TuningEditorKeybinds() {
	}

	public static void register() {
		// Without this guard a repeat call would add a second mapping and tick handler.
		if (registered) {
			return;
		}
		openConfigKey = new KeyMapping(
				"key.punchy.open_main_menu",
				InputConstants.Type.KEYSYM,
				297,
				CATEGORY);
		Services.CLIENT.registerKeyMapping(openConfigKey);
		Services.CLIENT.registerClientTickEnd(TuningEditorKeybinds::onClientTick);
		registered = true;
	}

	private static void onClientTick(Minecraft client) {
		if (client == null || !registered) {
			return;
		}
		// Each press toggles the config screen open or closed.
		while (openConfigKey.m_90859_()) {
			// continue re-checks the key, so a second queued press in the same tick reopens the
			// screen.
			if (client.f_91080_ instanceof PunchyConfigScreen) {
				client.m_91152_(null);
				continue;
			}
			client.m_91152_(new PunchyConfigScreen(client.f_91080_));
		}
	}

	private static boolean registered = false;
}
