/*
 * Boots EMI on Fabric and connects its packet types to Fabric networking. onInitialize runs the
 * shared EmiMain.init first, then registers the command callback and hands EmiNetwork the Fabric
 * sender before any codecs are registered. Client-to-server types go through registerPacketReader,
 * which registers a codec and a receiver, while server-to-client types get codecs only, and a join
 * listener pings each player.
 */
package dev.emi.emi.platform.fabric;

import dev.emi.emi.network.CommandS2CPacket;
import dev.emi.emi.network.CreateItemC2SPacket;
import dev.emi.emi.network.EmiChessPacket;
import dev.emi.emi.network.EmiNetwork;
import dev.emi.emi.network.EmiPacket;
import dev.emi.emi.network.FillRecipeC2SPacket;
import dev.emi.emi.network.PingS2CPacket;
import dev.emi.emi.platform.EmiMain;
import dev.emi.emi.registry.EmiCommands;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import net.minecraft.class_9141;

// Fabric entry point for EMI. Boot is handled by EmiMain.init(); this class
// wires the Fabric-specific hooks (the /emi command and the custom-payload
// networking).
public class EmiMainFabric implements ModInitializer {

	@Override
	public void onInitialize() {
		EmiMain.init();

		// /emi commands
		CommandRegistrationCallback.EVENT.register((dispatcher, registry, env) -> {
			EmiCommands.registerCommands(dispatcher);
		});

		// Networking. Fabric supplies the outbound sender.
		EmiNetwork.initServer(ServerPlayNetworking::send);

		// C->S packets are applied on the server thread.
		registerPacketReader(EmiNetwork.FILL_RECIPE, FillRecipeC2SPacket::new);
		registerPacketReader(EmiNetwork.CREATE_ITEM, CreateItemC2SPacket::new);
		// CHESS is also registered server-to-client below, with a separate decoder for each
		// direction: EmiChessPacket.C2S here and EmiChessPacket.S2C there.
		registerPacketReader(EmiNetwork.CHESS, EmiChessPacket.C2S::new);

		// Each decoder casts the buffer to class_2540 because the packet constructors take that
		// type; encoding calls the packet's own write.
		PayloadTypeRegistry.playS2C().register(EmiNetwork.PING,
			class_9139.method_56437((PingS2CPacket v, class_9129 buf) -> v.write(buf), b -> new PingS2CPacket((class_2540) b)));
		PayloadTypeRegistry.playS2C().register(EmiNetwork.COMMAND,
			class_9139.method_56437((CommandS2CPacket v, class_9129 buf) -> v.write(buf), b -> new CommandS2CPacket((class_2540) b)));
		PayloadTypeRegistry.playS2C().register(EmiNetwork.CHESS,
			class_9139.method_56437((EmiChessPacket v, class_9129 buf) -> v.write(buf), b -> new EmiChessPacket.S2C((class_2540) b)));

		// Ping the client on join.
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			EmiNetwork.sendToClient(handler.field_14140, new PingS2CPacket());
		});
	}

	/**
	 * Binds one client-to-server id to a codec built from the packet's write method and the given
	 * constructor, then installs its receiver.
	 */
	private <T extends EmiPacket> void registerPacketReader(class_8710.class_9154<T> id, class_9141<class_9129, T> decode) {
		PayloadTypeRegistry.playC2S().register(id, class_9139.method_56437((T v, class_9129 buf) -> v.write(buf), decode));
		// The receiver does not call apply itself; it queues apply through execute on the object
		// returned by method_5682.
		ServerPlayNetworking.registerGlobalReceiver(id, (payload, context) ->
			context.player().method_5682().execute(() -> payload.apply(context.player())));
	}
}
