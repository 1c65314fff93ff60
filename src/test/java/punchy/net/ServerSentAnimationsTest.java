/*
 * Follows the path from a server login to a client animation reload. Posting PlayerLoggedInEvent
 * makes the server send its animation files over PunchyNet to this same client. The client stores
 * them in RemoteAssets and rebuilds the clips in PunchyAnimationManager. A later Asset carrying
 * different gzipped clip JSON replaces the stored file and the clips with it. Posting LoggingOut
 * clears RemoteAssets and restores the built-in clips. Logout runs in finally, so server files
 * never reach other tests.
 */
package punchy.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.StandInGame;
import punchy.client.RemoteAssets;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;

class ServerSentAnimationsTest {

    /**
     * The key under which RemoteAssets stores the player clip file. The server's copy and the
     * test's replacement both use it.
     */
    private static final String CLIPS = "assets/minecraft/punchy/animations/player.animation.json";

    @Test
    void serverFilesReplaceTheBuiltInClipsUntilLogout(@TempDir Path gameDir) throws Exception {
        StandInGame.start(gameDir);
        // Kept so that assertNotSame can show the reload built a new clip object.
        AnimationClip builtInAttack = PunchyAnimationManager.ATTACK_CLIP;
        // A player with Punchy joins: the server's connection leads back to this client, which has the channel.
        ServerPlayer player = new ServerPlayer(new ClientLevel());
        new ServerGamePacketListenerImpl(new Connection(), player);
        try {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
            // Both of the server's files arrived as it holds them, and the last one reloaded the animations.
            assertArrayEquals(classpath("punchy_remote/player.animation.json"), RemoteAssets.get(CLIPS));
            assertNotNull(RemoteAssets.get("assets/punchy/animations/player_3_p.animation.json"));
            assertNotSame(builtInAttack, PunchyAnimationManager.ATTACK_CLIP);

            // A server whose clip file differs: its file replaces the built-in pack's copy.
            String serverClips = "{\"animations\":{\"attack\":{\"animation_length\":2.5,\"loop\":false,"
                    + "\"bones\":{\"right_arm\":{\"rotation\":[30,0,0]}}}}}";
            // The JSON is gzipped before sending. The next line expects a length of 2.5, so the
            // client must have unzipped and parsed it.
            PunchyNet.send(player, new PunchyNet.Asset(CLIPS, gzip(serverClips), true));
            assertEquals(2.5f, PunchyAnimationManager.ATTACK_CLIP.getLength(), 1e-6f);
            // The server's file defines only attack, so HAND_IN_CLIP becomes null: the file
            // replaces the built-in clips instead of merging with them.
            assertNull(PunchyAnimationManager.HAND_IN_CLIP);
        } finally {
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        }
        // Logging out drops the server's files and brings back the built-in clips.
        assertTrue(RemoteAssets.all().isEmpty());
        // Lengths are compared, so the check holds whether or not the restored clip is the same
        // object as builtInAttack.
        assertEquals(builtInAttack.getLength(), PunchyAnimationManager.ATTACK_CLIP.getLength(), 1e-6f);
        assertNotNull(PunchyAnimationManager.HAND_IN_CLIP);
    }

    /**
     * getResourceAsStream gives null for a missing resource, and readAllBytes then throws
     * NullPointerException.
     */
    private static byte[] classpath(String path) throws IOException {
        try (InputStream in = ServerSentAnimationsTest.class.getClassLoader().getResourceAsStream(path)) {
            return in.readAllBytes();
        }
    }

    /**
     * Closing the GZIPOutputStream at the end of the try writes the gzip trailer. Only after that
     * does toByteArray hold a complete stream.
     */
    private static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
