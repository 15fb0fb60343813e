/*
 * Decodes item stacks from recorded packets and wraps each one as an Item for the client's
 * version. When the server speaks a different protocol than the client, a second codec built for
 * the server's protocol reads server records. configure passes the same configuration data to both
 * codecs, and read re-creates each stack the server codec decodes through the client codec, so
 * every Item ends up in the client's format.
 */
package ac.epsilon.session;

import ac.epsilon.inventory.Item;
import ac.epsilon.inventory.ItemCodec;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.util.mappings.IRegistryHolder;

import java.util.List;

final class Items {
  private final Profile profile;
  private final Registries registries;
  private final ItemCodec client;
  private final ItemCodec server;

  /**
   * The two codecs are compared by reference elsewhere, so sharing one instance means
   * configuration data is fed only once.
   */
  Items(Profile profile, Registries registries, ItemCodec client) {
    this.profile = profile;
    this.registries = registries;
    this.client = client;
    // A separate codec decodes server packets when the server speaks another protocol
    server = profile.client().protocol() == profile.serverPackets().getProtocolVersion()
        ? client
        : ClientRuntimes.create(Client.of(profile.serverPackets().getProtocolVersion())).items();
  }

  /**
   * Registry data, tags and the end of configuration go to both codecs in the order they arrive,
   * and any other packet type is ignored.
   */
  void configure(PacketTypeCommon packetType, Tape.Record record) {
    if (packetType == PacketType.Configuration.Server.REGISTRY_DATA) {
      client.registry(record.payload());
      if (server != client) {
        server.registry(record.payload());
      }
    } else if (packetType == PacketType.Configuration.Server.UPDATE_TAGS) {
      client.tags(record.payload());
      if (server != client) {
        server.tags(record.payload());
      }
    } else if (packetType == PacketType.Configuration.Server.CONFIGURATION_END) {
      client.configured();
      if (server != client) {
        server.configured();
      }
    }
  }

  Item.Factory factory() {
    return new Item.Factory(profile.client(), registries.snapshot());
  }

  /**
   * The record's direction picks the codec. Any packet type that is not a play client type is cast
   * to a play server type, so a configuration packet type passed here throws ClassCastException.
   */
  List<Item> read(PacketTypeCommon packetType, Tape.Record record) {
    ItemCodec codec = record.kind().client() ? client : server;
    String packet = packetType instanceof PacketType.Play.Client client
        ? client.name()
        : ((PacketType.Play.Server) packetType).name();
    // One registry snapshot is shared by every stack in the packet.
    IRegistryHolder registries = this.registries.snapshot();
    return codec.packet(packet, record.payload()).stream().map(stack -> {
      // Empty stacks become the shared Item.EMPTY and skip re-creation.
      if (stack.empty()) {
        return Item.EMPTY;
      }
      // Stacks decoded with the server codec are re-created in the client's protocol
      ItemCodec.Stack target = codec == client ? stack : client.item(stack.type(), stack.count(), stack.patch());
      return new Item(target, profile.client(), registries);
    }).toList();
  }
}
