/*
 * Declares the per-player world rules a movement simulation queries and updates: position reset,
 * item use, target picking, entity, block, block-entity and biome updates, vehicle reports,
 * interaction resolution and chunk section decoding. Almost every method takes the player's State,
 * so one implementation can serve many players. tick hands back a Tick, a set of hooks for a
 * single movement tick.
 */
package ac.epsilon.world;

import ac.epsilon.entity.Entities;
import ac.epsilon.player.AttackInput;
import ac.epsilon.player.Interaction;
import ac.epsilon.player.State;
import ac.epsilon.player.VehicleMove;
import ac.epsilon.sim.AABB;
import ac.epsilon.sim.Body;

import com.github.retrooper.packetevents.protocol.world.chunk.impl.v_1_18.Chunk_v1_18;

import java.util.List;

public interface WorldRules {
    WorldRules snapshot();

    void resetPosition(State player);

    void usingItem(State player, byte slot);

    Interaction.Target pick(State player);

    void entities(State player, Entities.Update update);

    boolean vehicleCanSprint(State player);

    void vehicleReported(State player, VehicleMove report);

    /**
     * Returns a new Tick object rather than running the tick itself, so the caller decides when
     * each hook runs.
     */
    Tick tick(State player);

    Interaction.Result act(State player, Interaction.Action action);

    Interaction.Click click(State player);

    Interaction.TailSwing tailSwing(State player);

    boolean useOnFails(State player);

    boolean serverControlledInventory(State player);

    String finishInteractions(State player, AttackInput.Window window);

    /**
     * The caller supplies the block kind to test, so collisions can be checked against a block
     * that may not yet be in the world.
     */
    boolean collides(State player, World.Block kind);

    /**
     * Whether the block at the given position opens the sign editor.
     */
    boolean signEditorAt(State player, int x, int y, int z);

    void block(State player, World.Block update);

    void blockEntity(State player, World.BlockEntity update);

    void biomes(State player, World.Biomes update);

    /**
     * Sections decoded from raw chunk data.
     */
    List<World.Section> sections(byte[] chunk, int maskBits);

    /**
     * Sections decoded from 1.18+ chunk data.
     */
    List<World.Section> sections(List<Chunk_v1_18> sections, Blocks blocks);

    /**
     * Hooks called during a movement tick.
     */
    interface Tick {
        void beforePlayer();

        boolean localPlayerTicks();

        void playerMoved();

        void checkpoint();

        void updateWaterContact();

        void updateSwimming();

        boolean onClimbable();

        void useItem();

        void pushOutOfBlocks();

        void applyEffectsFromBlocks();

        /**
         * The input box is already expanded by the caller; the result holds boxes of entities the
         * player can collide with.
         */
        List<AABB> entityCollisions(AABB expanded);

        Body.JumpableVehicle jumpableVehicle();

        void ridingJump(int power);

        VehicleMove vehicleMove();

        void afterPlayer();
    }
}
