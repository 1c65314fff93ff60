/*
 * Sets up a server-to-client network channel that carries gzipped asset files. register() adds the
 * single Asset message (id 0) once, send() delivers one Asset to one player, and present() tells
 * whether that player's connection has the channel at all. On the receiving side, handle() defers
 * the work and passes the decoded Asset to RemoteAssets.accept, but only when running on the
 * client dist. Peers that lack the channel, or report version "1", are both accepted.
 */
package punchy.net;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import punchy.client.RemoteAssets;

public final class PunchyNet {

    private static final String VERSION = "1";

    /**
     * Because acceptMissingOr lets peers without this channel connect, callers should check
     * present() before send().
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.ChannelBuilder
            .named(new ResourceLocation("punchy", "assets"))
            .clientAcceptedVersions(NetworkRegistry.acceptMissingOr(VERSION))
            .serverAcceptedVersions(NetworkRegistry.acceptMissingOr(VERSION))
            .networkProtocolVersion(() -> VERSION)
            .simpleChannel();

    /**
     * Guards against adding message id 0 a second time when register() is called again.
     */
    private static boolean registered;

    private PunchyNet() {}

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        CHANNEL.messageBuilder(Asset.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Asset::encode)
                .decoder(Asset::new)
                .consumerMainThread(Asset::handle)
                .add();
    }

    public static void send(ServerPlayer player, Asset asset) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), asset);
    }

    public static boolean present(ServerPlayer player) {
        return CHANNEL.isRemotePresent(player.f_8906_.f_9742_);
    }

    /**
     * One shipped file: the target path, its gzipped bytes, and a flag that marks the final asset
     * of a batch.
     */
    public static final class Asset {

        public final String path;
        public final byte[] gzipped;
        public final boolean last;

        public Asset(String path, byte[] gzipped, boolean last) {
            this.path = path;
            this.gzipped = gzipped;
            this.last = last;
        }

        /**
         * Reads fields in exactly the order encode writes them (path, bytes, flag), so the two
         * must change together.
         */
        public Asset(FriendlyByteBuf buf) {
            this.path = buf.m_130136_(256);
            this.gzipped = buf.m_130101_(1 << 20);
            this.last = buf.readBoolean();
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130072_(this.path, 256);
            buf.m_130087_(this.gzipped);
            buf.writeBoolean(this.last);
        }

        public void handle(Supplier<NetworkEvent.Context> ctx) {
            // The nested supplier is only invoked on the client dist, so on a dedicated server the
            // queued work does nothing.
            ctx.get().enqueueWork(() ->
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> RemoteAssets.accept(this)));
            ctx.get().setPacketHandled(true);
        }
    }
}
