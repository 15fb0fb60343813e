/*
 * Checks a client runtime's item and world codecs and the block data against frames built with
 * PacketEvents wrappers. One RUNTIME from VanillaItems.factory() and one BLOCKS table for
 * Client.V_26_1 are shared by all tests. The state helper finds block states by name, bytes
 * re-encodes a component value for exact byte comparison, and Frames supplies packet frames and a
 * flat stone column. Each decoder is also given its input plus one trailing byte and must throw
 * IllegalArgumentException, so a decoder has to consume its input exactly.
 */
package ac.epsilon;

import static ac.epsilon.Frames.frame;
import static ac.epsilon.Frames.packet;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ac.epsilon.inventory.ItemCodec;
import ac.epsilon.inventory.client.VanillaItems;
import ac.epsilon.session.Client;
import ac.epsilon.session.ClientRuntime;
import ac.epsilon.session.Profile;
import ac.epsilon.world.Blocks;
import ac.epsilon.world.World;

import com.github.retrooper.packetevents.manager.server.ServerVersion;
import com.github.retrooper.packetevents.netty.buffer.ByteBufHelper;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.component.ComponentType;
import com.github.retrooper.packetevents.protocol.component.ComponentTypes;
import com.github.retrooper.packetevents.protocol.component.PatchableComponentMap;
import com.github.retrooper.packetevents.protocol.component.StaticComponentMap;
import com.github.retrooper.packetevents.protocol.component.builtin.item.ItemEnchantments;
import com.github.retrooper.packetevents.protocol.item.ItemStack;
import com.github.retrooper.packetevents.protocol.item.enchantment.type.EnchantmentTypes;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSetSlot;

import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The client runtime built from the Minecraft stand-in on the class path, and the block data. */
class ClientRuntimeTest {

    /**
     * Built once and shared by the three tests; the chunk conversion test still asks the factory
     * for another runtime's world codec.
     */
    private static final ClientRuntime RUNTIME = VanillaItems.factory().get();
    /**
     * The 26.1 state table; ids found in it are reused below as 26.2 ids and looked up through the
     * profile map.
     */
    private static final Blocks BLOCKS = Blocks.of(Client.V_26_1);

    /** The first state of a block in the generated data. */
    private static int state(Blocks blocks, String name) {
        // Scans ids upward over every state; throwing AssertionError makes a missing name fail the
        // test rather than return a sentinel id.
        for (int state = 0; state < blocks.states(); state++) if (blocks.name(state).equals(name)) return state;
        throw new AssertionError("no " + name);
    }

    /** Encodes one component value as the PacketEvents stand-in writes it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static byte[] bytes(ComponentType type, Object value) {
        var buffer = Unpooled.buffer();
        // Written as for a 26.1 server, the version the frames use, so the expected bytes are what
        // the codec should hand back for that version.
        type.write(PacketWrapper.createUniversalPacketWrapper(buffer, ServerVersion.V_26_1), value);
        return ByteBufHelper.copyBytes(buffer);
    }

    @Test
    void itemCodecDecodesASlotPacketFromTheWrappers() {
        // The same ItemEnchantments object is re-encoded by bytes below, so the check compares
        // exact wire bytes rather than a decoded form.
        var sharpness = new ItemEnchantments(Map.of(EnchantmentTypes.of(ResourceLocation.minecraft("sharpness"), 7, null), 3));
        // Insertion order is kept, so the patch writes damage, enchantments and then the removal
        // in a fixed order on every run.
        Map<ComponentType<?>, Optional<?>> patch = new LinkedHashMap<>();
        patch.put(ComponentTypes.DAMAGE, Optional.of(7));
        patch.put(ComponentTypes.ENCHANTMENTS, Optional.of(sharpness));
        // An empty Optional marks a removed component; it must come back in removed() rather than
        // as component bytes.
        patch.put(ComponentTypes.REPAIR_COST, Optional.empty());
        ItemStack sword = ItemStack.builder().type(ItemTypes.WOODEN_SWORD).amount(1)
                .components(new PatchableComponentMap(StaticComponentMap.EMPTY, patch)).build();
        // The wrapper's arguments are window 0, state id 3 and slot 36, encoded as a PLAY frame.
        byte[] frame = frame(new WrapperPlayServerSetSlot(0, 3, 36, sword), ConnectionState.PLAY);

        // The codec is chosen by packet name and given the whole frame, id included; one set-slot
        // frame yields one stack.
        List<ItemCodec.Stack> stacks = RUNTIME.items().packet("SET_SLOT", frame);
        assertEquals(1, stacks.size());
        ItemCodec.Stack stack = stacks.getFirst();
        assertEquals("minecraft:wooden_sword", stack.type());
        assertEquals(1, stack.count());
        // The stack limit comes from the item type: a sword stacks to 1, while a stick in
        // ClientRuntimesTest gives 64.
        assertEquals(1, stack.maxSize());
        // Components come back as raw bytes keyed by namespaced id, so they are checked against
        // the bytes of the same value encoded here.
        assertArrayEquals(bytes(ComponentTypes.DAMAGE, 7), stack.component("minecraft:damage"));
        assertArrayEquals(bytes(ComponentTypes.ENCHANTMENTS, sharpness), stack.component("minecraft:enchantments"));
        assertEquals(Set.of("minecraft:repair_cost"), stack.removed());

        // A frame must hold exactly one packet.
        byte[] longer = Arrays.copyOf(frame, frame.length + 1);
        assertThrows(IllegalArgumentException.class, () -> RUNTIME.items().packet("SET_SLOT", longer));
    }

    /**
     * Expects a column made by Frames.column with stone: 24 sections, stone at local y 3 and air
     * at y 4 of the lowest section, and air in the top one.
     */
    private static void assertFlat(List<World.Section> sections) {
        assertEquals(24, sections.size());
        assertEquals("minecraft:stone", BLOCKS.name(sections.get(0).state(15, 3, 15)));
        assertEquals("minecraft:air", BLOCKS.name(sections.get(0).state(0, 4, 0)));
        assertEquals("minecraft:air", BLOCKS.name(sections.get(23).state(8, 8, 8)));
    }

    @Test
    void worldRulesDecodeChunkSectionsOfEitherProtocol() {
        // Stone's id from the 26.1 table fills the column, so decoded ids can be named through
        // BLOCKS.
        byte[] column = Frames.column(state(BLOCKS, "minecraft:stone"));
        // Same protocol: the client's own section codec.
        assertFlat(RUNTIME.world().sections(column, 24));
        byte[] longer = Arrays.copyOf(column, column.length + 1);
        // One byte past the 24 sections is an error, so the codec must read exactly the given
        // section count and nothing more.
        assertThrows(IllegalArgumentException.class, () -> RUNTIME.world().sections(longer, 24));

        // A 26.2 client on a 26.1 server: read as 1.18 sections and mapped through 775-776.map.
        byte[] chunk = frame(packet(PacketType.Play.Server.CHUNK_DATA, out -> {
            // All fields around the section bytes are zero here; only the column between them
            // carries blocks.
            out.writeInt(0);
            out.writeInt(0);
            out.writeVarInt(0);
            out.writeByteArray(column);
            out.writeVarInt(0);
        }), ConnectionState.PLAY);
        // A world height of 384 gives 384 / 16 = 24 sections, the count assertFlat expects; the
        // 26.2-client, 26.1-server profile sends the column through the mapped read.
        var converted = World.readChunk(chunk, new Profile(Client.V_26_2, ServerVersion.V_26_1), 384,
                VanillaItems.factory().get().world());
        assertFlat(converted.column().sections());
    }

    @Test
    void blockDataHoldsEachStatesShapeAndSurface() {
        int stone = state(BLOCKS, "minecraft:stone");
        int air = state(BLOCKS, "minecraft:air");
        int water = state(BLOCKS, "minecraft:water");
        assertTrue(BLOCKS.cube(BLOCKS.shape(stone)));
        // assertEquals on floats compares exactly, so the data must hold 0.6, 1 and 1 as written.
        assertEquals(0.6f, BLOCKS.friction(stone));
        assertEquals(1f, BLOCKS.speedFactor(stone));
        assertEquals(1f, BLOCKS.jumpFactor(stone));
        assertTrue(BLOCKS.is(stone, Blocks.SUFFOCATING));
        assertFalse(BLOCKS.is(stone, Blocks.FLUID | Blocks.CLIMBABLE));
        assertTrue(BLOCKS.empty(BLOCKS.shape(air)));
        assertTrue(BLOCKS.is(water, Blocks.FLUID));
        // Water has an empty shape, so it counts as fluid only through the FLUID flag.
        assertTrue(BLOCKS.empty(BLOCKS.shape(water)));
        // Every ladder state is climbable and a plate 3 pixels thick along one horizontal axis.
        int ladders = 0;
        for (int state = 0; state < BLOCKS.states(); state++) {
            if (!BLOCKS.name(state).equals("minecraft:ladder")) continue;
            ladders++;
            int shape = BLOCKS.shape(state);
            assertTrue(BLOCKS.is(state, Blocks.CLIMBABLE));
            assertEquals(1, BLOCKS.boxes(shape));
            // Extents along axes 0 and 2; the plate's thin side may lie on either, depending on
            // the state.
            double x = BLOCKS.max(shape, 0) - BLOCKS.min(shape, 0), z = BLOCKS.max(shape, 2) - BLOCKS.min(shape, 2);
            assertEquals(1.0, BLOCKS.max(shape, 1) - BLOCKS.min(shape, 1));
            // Sorting the two horizontal extents lets one check cover every state: (0.1875, 1.0)
            // and (1.0, 0.1875) both become [0.1875, 1.0].
            assertEquals(List.of(3 / 16.0, 1.0), x < z ? List.of(x, z) : List.of(z, x));
        }
        // The count also keeps the loop from passing with no ladder found.
        assertEquals(8, ladders);
        // One file per client, and the map from the older server's states.
        assertEquals(BLOCKS.states(), Blocks.of(Client.V_26_2).states());
        // The 26.2 client's map from 26.1 server states keeps stone's id unchanged.
        assertEquals(stone, Blocks.of(new Profile(Client.V_26_2, ServerVersion.V_26_1)).client(stone));
    }
}
