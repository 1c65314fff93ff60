// Stand-in for Forge's net.minecraftforge.network.simple.SimpleChannel. Both sides live in this one process:
// send() writes the message's index byte and encoding into a FriendlyByteBuf, then the receiving side reads the
// index, decodes a new message with the registered decoder and runs the registered handler on it.
package net.minecraftforge.network.simple;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private final ResourceLocation name;
    private final Map<Integer, Registration<?>> byIndex = new ConcurrentHashMap<>();
    private final Map<Class<?>, Registration<?>> byType = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    private record Registration<M>(int index, Class<M> type, NetworkDirection direction,
                                   BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                   BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        return new MessageBuilder<>(type, index, direction);
    }

    /** Whether the far side of the connection has this channel. */
    public boolean isRemotePresent(Connection connection) {
        return connection.hasRemoteChannel(name);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        Registration<?> registration = byType.get(message.getClass());
        if (registration == null) {
            throw new IllegalArgumentException("Message " + message.getClass().getName() + " is not registered on " + name);
        }
        if (registration.direction() != null && registration.direction() != target.getDirection()) {
            throw new IllegalStateException("Message " + message.getClass().getName() + " cannot travel " + target.getDirection());
        }
        ServerPlayer player = (ServerPlayer) target.getTarget();
        if (player.f_8906_ == null || !isRemotePresent(player.f_8906_.f_9742_)) {
            return;
        }
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.writeByte(registration.index());
        encode(registration, message, buf);
        // Decodes and runs the handler before send returns, on the calling thread; Forge instead
        // ships the packet, and the far side handles it later on its network thread.
        receive(buf);
    }

    private static <M> void encode(Registration<M> registration, Object message, FriendlyByteBuf buf) {
        registration.encoder().accept(registration.type().cast(message), buf);
    }

    private void receive(FriendlyByteBuf buf) {
        int index = buf.readByte() & 0xFF;
        Registration<?> registration = byIndex.get(index);
        if (registration == null) {
            throw new IllegalStateException("Unknown message index " + index + " on " + name);
        }
        handle(registration, buf, new NetworkEvent.Context());
    }

    private static <M> void handle(Registration<M> registration, FriendlyByteBuf buf, NetworkEvent.Context context) {
        M message = registration.decoder().apply(buf);
        registration.handler().accept(message, () -> context);
    }

    public class MessageBuilder<M> {
        private final Class<M> type;
        private final int index;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> handler;

        private MessageBuilder(Class<M> type, int index, NetworkDirection direction) {
            if (index < 0 || index > 255) {
                throw new IllegalArgumentException("Message index " + index + " is outside 0..255");
            }
            this.type = type;
            this.index = index;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The handler runs as queued work on the receiving side's main thread; the packet counts as handled. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.handler = (message, context) -> {
                context.get().enqueueWork(() -> handler.accept(message, context));
                context.get().setPacketHandled(true);
            };
            return this;
        }

        public void add() {
            if (encoder == null || decoder == null || handler == null) {
                throw new IllegalStateException("Message " + type.getName() + " needs an encoder, a decoder and a consumer");
            }
            if (byIndex.containsKey(index) || byType.containsKey(type)) {
                throw new IllegalStateException("Message index " + index + " or type " + type.getName() + " already registered on " + name);
            }
            Registration<M> registration = new Registration<>(index, type, direction, encoder, decoder, handler);
            byIndex.put(index, registration);
            byType.put(type, registration);
        }
    }
}
