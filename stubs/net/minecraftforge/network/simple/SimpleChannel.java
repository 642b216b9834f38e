// Stand-in for Forge's SimpleChannel (the game can't be had here): a loopback; a message sent is encoded, decoded and handled at once on the other side.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * A loopback channel. Each send encodes the message, decodes it and runs its handler in the
 * caller's thread before returning, and a message reaches only the launcher's one player. Forge
 * instead sends over each connection the target picks, and the handler runs later on the receiving
 * side.
 */
public class SimpleChannel {
    private record Codec<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                            BiConsumer<M, Supplier<NetworkEvent.Context>> handler, Optional<NetworkDirection> direction) {}

    private final ResourceLocation name;
    private final Map<Class<?>, Codec<?>> byType = new HashMap<>();
    private final Map<Integer, Codec<?>> byIndex = new LinkedHashMap<>();

    /** Plumbing: every channel made, so the host can list what was registered. */
    public static final java.util.List<SimpleChannel> ALL = new java.util.ArrayList<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAccepted, Predicate<String> serverAccepted) {
        this.name = name;
        ALL.add(this);
        String v = version.get();
        // Forge compares protocol versions with the other side when a connection is made. This
        // stub only tests the channel's own version against its own predicates, and throws from
        // the constructor if either predicate refuses it.
        if (!clientAccepted.test(v) || !serverAccepted.test(v))
            throw new IllegalStateException("Channel " + name + " refuses its own protocol version " + v);
    }

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> messageConsumer,
                                    Optional<NetworkDirection> networkDirection) {
        if (index < 0 || index > 255) throw new IllegalArgumentException("Invalid discriminator " + index + " on channel " + name);
        if (byIndex.containsKey(index)) throw new IllegalArgumentException("Duplicate discriminator " + index + " on channel " + name);
        Codec<M> codec = new Codec<>(index, messageType, encoder, decoder, messageConsumer, networkDirection);
        byType.put(messageType, codec);
        byIndex.put(index, codec);
    }

    /** Plumbing: the channel's name and its message types by discriminator, in registration order. */
    public ResourceLocation name() { return name; }

    public Map<Integer, Class<?>> messages() {
        Map<Integer, Class<?>> out = new LinkedHashMap<>();
        byIndex.forEach((index, codec) -> out.put(index, codec.type()));
        return out;
    }

    /** Server to client: handled at once by the one client, when the target reaches its player. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        if (NetworkEvent.Context.clientPlayer != null && target.includes(NetworkEvent.Context.clientPlayer))
            deliver(message, NetworkDirection.PLAY_TO_CLIENT);
    }

    /** Client to server: handled at once, the sender being the launcher's player. */
    public <M> void sendToServer(M message) {
        deliver(message, NetworkDirection.PLAY_TO_SERVER);
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, NetworkDirection direction) {
        Codec<M> codec = (Codec<M>) byType.get(message.getClass());
        if (codec == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on channel " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(codec.index());
        codec.encoder().accept(message, buf);
        Codec<M> received = (Codec<M>) byIndex.get(buf.readByte() & 0xff);
        if (received.direction().isPresent() && received.direction().get() != direction) {
            System.err.println("[" + name + "] dropped " + message.getClass().getSimpleName() + ": registered for "
                    + received.direction().get() + ", sent " + direction);
            return;
        }
        M decoded = received.decoder().apply(buf);
        NetworkEvent.Context context = new NetworkEvent.Context(direction,
                direction == NetworkDirection.PLAY_TO_SERVER ? NetworkEvent.Context.clientPlayer : null);
        received.handler().accept(decoded, () -> context);
    }
}
