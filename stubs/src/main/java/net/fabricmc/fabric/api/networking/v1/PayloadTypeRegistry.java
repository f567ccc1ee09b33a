// Stand-in for Fabric API's PayloadTypeRegistry: the payload types that may travel each way, with their codecs.
// The real register returns the type with its codec; nothing in the project reads that, so this one returns nothing.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.networking.PlayLink;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Registers the payload types of one direction of play. */
public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> PLAY_C2S = new PayloadTypeRegistry<>(PlayLink.TO_SERVER);
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> PLAY_S2C = new PayloadTypeRegistry<>(PlayLink.TO_CLIENT);

    /**
     * Through register, a second codec for an id replaces the first; Fabric API throws instead.
     */
    private final PlayLink.Direction direction;

    private PayloadTypeRegistry(PlayLink.Direction direction) {
        this.direction = direction;
    }

    /** Payloads from client to server during play. */
    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> playC2S() {
        return PLAY_C2S;
    }

    /** Payloads from server to client during play. */
    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> playS2C() {
        return PLAY_S2C;
    }

    /** Lets payloads of the type travel this direction, encoded and decoded with the codec. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> id, StreamCodec<? super B, T> codec) {
        // Both play directions are over RegistryFriendlyByteBuf.
        direction.codec(id.id(), (StreamCodec<? super RegistryFriendlyByteBuf, ?>) (StreamCodec<?, ?>) codec);
    }
}
