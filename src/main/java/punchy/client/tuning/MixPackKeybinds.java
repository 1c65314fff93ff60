/*
 * Registers, once, a key mapping under the tuning category and a handler run at the end of each
 * client tick. The handler turns each queued press into opening the mix packs screen or, if that
 * screen is showing, closing it.
 */
package punchy.client.tuning;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import punchy.platform.Services;

public final class MixPackKeybinds {
	private static final String CATEGORY = "key.categories.punchy.tuning";
	private static KeyMapping openMixPacksKey;

	private MixPackKeybinds() {
	}

	public static void register() {
		// Repeated calls return here, so the key and the tick handler are never added twice.
		if (registered) {
			return;
		}
		openMixPacksKey = new KeyMapping(
				"key.punchy.open_mix_packs",
				InputConstants.Type.KEYSYM,
				298,
				CATEGORY);
		Services.CLIENT.registerKeyMapping(openMixPacksKey);
		Services.CLIENT.registerClientTickEnd(MixPackKeybinds::onClientTick);
		registered = true;
	}

	private static void onClientTick(Minecraft client) {
		if (client == null || !registered) {
			return;
		}
		// Each press toggles the mix packs screen open or closed.
		while (openMixPacksKey.m_90859_()) {
			if (client.f_91080_ instanceof MixThePacksScreen) {
				client.m_91152_(null);
				continue;
			}
			client.m_91152_(new MixThePacksScreen(client.f_91080_));
		}
	}

	private static boolean registered = false;
}
