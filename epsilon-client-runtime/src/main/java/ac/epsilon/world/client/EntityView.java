/*
 * Serves Minecraft's LevelEntityGetter queries from the simulator's entity state, using
 * level.actor to produce the Entity for each id. Lookups by id, UUID and type go through a Members
 * snapshot. That snapshot keeps only ids that resolve to a UUID and exposes only the first id
 * holding each UUID. Box queries go through an EntitySectionStorage that is built lazily from the
 * spatial order. track installs a level callback on spatially indexed entities. The callback moves
 * them between storage sections, reports section changes to Entities, and on removal drops them
 * from both the spatial index and Members.
 */
package ac.epsilon.world.client;

import ac.epsilon.entity.Entities;
import ac.epsilon.entity.EntitySections;
import ac.epsilon.entity.ModeledEntity;
import ac.epsilon.entity.Remote;
import ac.epsilon.player.State;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.level.entity.EntitySection;
import net.minecraft.world.level.entity.EntitySectionStorage;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.entity.Visibility;
import net.minecraft.world.phys.AABB;

final class EntityView implements LevelEntityGetter<Entity> {
    private final WorldView level;
    private final Order order;
    private EntitySectionStorage<Entity> sections;

    EntityView(WorldView level, Order order) {
        this.level = level;
        this.order = order;
    }

    @Override
    public Entity get(int id) {
        // Only visible ids are found. An id that shares its UUID with an earlier id is in the
        // order but not in byId, so it returns null.
        return order.members.byId.containsKey(id) ? level.actor(id) : null;
    }

    @Override
    public Entity get(UUID uuid) {
        Integer id = order.members.byUuid.get(uuid);
        // byUuid maps each UUID to the first id that held it.
        return id == null ? null : level.actor(id);
    }

    @Override
    public Iterable<Entity> getAll() {
        // order.members is read each time iterator() is called. An iteration therefore reflects
        // the Members current at that moment, including removals made before it started.
        return () -> order.members.visible.stream().map(level::actor).iterator();
    }

    @Override
    public <T extends Entity> void get(EntityTypeTest<Entity, T> type, AbortableIterationConsumer<T> consumer) {
        // Walks visible ids in order and skips entities that tryCast rejects. It stops as soon as
        // the consumer asks to abort.
        for (int id : order.members.visible) {
            T entity = type.tryCast(level.actor(id));
            if (entity != null && consumer.accept(entity).shouldAbort()) {
                return;
            }
        }
    }

    @Override
    public void get(AABB box, Consumer<Entity> consumer) {
        // Box queries use the section storage, which is built from the spatial order rather than
        // from Members. A spatially indexed id can therefore be returned here even when id or UUID
        // lookup hides it.
        sections().getEntities(box, AbortableIterationConsumer.forConsumer(consumer));
    }

    @Override
    public <T extends Entity> void get(
            EntityTypeTest<Entity, T> type,
            AABB box,
            AbortableIterationConsumer<T> consumer
    ) {
        sections().getEntities(type, box, consumer);
    }

    /**
     * Because && binds tighter than ||, an id is skipped when it resolves to the very instance
     * except, or when its stored bounds miss box. The method returns on the first remaining hit,
     * so for ids [3, 8] where only 8 overlaps, it checks 3, skips it, then returns true at 8.
     */
    boolean intersects(Entity except, AABB box) {
        for (int id : order.spatial.order()) {
            if (except != null && level.existingActor(id) == except || !level.bounds(id).intersects(box)) {
                continue;
            }
            return true;
        }
        return false;
    }

    // Built lazily on the first spatial query, then kept in sync by the level callbacks.
    private EntitySectionStorage<Entity> sections() {
        if (sections == null) {
            // Every section is reported as TRACKED, so no section is filtered out of box queries
            // by visibility.
            sections = new EntitySectionStorage<>(Entity.class, ignored -> Visibility.TRACKED);
            for (int id : order.spatial.order()) {
                Entity entity = level.actor(id);
                // Each entity is filed under the section key derived from its current block
                // position.
                sections.getOrCreateSection(SectionPos.asLong(entity.blockPosition())).add(entity);
            }
        }
        return sections;
    }

    void track(Entity entity) {
        // Entities without a spatial entry keep whatever level callback they already have, so
        // moves and removals never reach this view.
        if (!order.spatial.contains(entity.getId())) {
            return;
        }
        entity.setLevelCallback(new EntityInLevelCallback() {
            // The section key at the time of tracking is captured here. It is needed later to find
            // the section the entity is leaving.
            private long section = SectionPos.asLong(entity.blockPosition());

            @Override
            public void onMove() {
                long next = SectionPos.asLong(entity.blockPosition());
                // onMove fires on every position change, but only a change of section needs work.
                // Two block positions inside the same section give the same key and return here.
                if (next == section) {
                    return;
                }
                // Entities is told about the section change even before the storage exists. A
                // later lazy build reads fresh positions, so only an already built storage needs
                // moving.
                order.move(entity.getId(), entity.blockPosition());
                if (sections != null) {
                    removeFromSection();
                    sections.getOrCreateSection(next).add(entity);
                }
                // The key is updated only after removeFromSection, which must look up the old
                // section.
                section = next;
            }

            @Override
            public void onRemove(Entity.RemovalReason reason) {
                if (sections != null) {
                    removeFromSection();
                }
                // Removal drops the id from the spatial index and replaces Members with a copy
                // that lacks this entity. The callback is then reset, so later events on this
                // entity do nothing here.
                order.remove(entity);
                entity.setLevelCallback(EntityInLevelCallback.NULL);
            }

            private void removeFromSection() {
                EntitySection<Entity> previous = sections.getSection(section);
                previous.remove(entity);
                // An emptied section is removed from the storage so it does not linger.
                if (previous.isEmpty()) {
                    sections.remove(section);
                }
            }
        });
    }

    /**
     * Holds the current Members, which is replaced rather than modified when an entity is removed.
     * It also holds the Entities and spatial index that moves and removals are reported to.
     */
    static final class Order {
        private Members members;
        private final Entities entities;
        private final EntitySections spatial;

        Order(State state, Members members) {
            this.members = members;
            this.entities = state.entities;
            this.spatial = state.entities.sections;
        }

        void move(int id, BlockPos position) {
            entities.moved(id, SectionPos.asLong(position));
        }

        private void remove(Entity entity) {
            spatial.remove(entity.getId());
            members = members.without(entity);
        }
    }

    static final class Members {
        /**
         * input and inputIdentities record the state exactly as it was at construction. matches
         * compares against them, and removals copy them unchanged.
         */
        private final List<Integer> input;
        private final Map<Integer, UUID> identities;
        private final List<Integer> order;
        private final List<Integer> visible;
        private final Map<Integer, UUID> byId;
        private final Map<UUID, Integer> byUuid;
        private final Map<Integer, Entities.Identity> inputIdentities;

        /**
         * Example: for entity order [5, 7, 9] where 7 has no UUID and 5 and 9 share UUID U, order
         * becomes [5, 9] and visible becomes [5]. byUuid maps U to 5, and identities still holds
         * both 5 and 9.
         */
        Members(State state) {
            this.input = List.copyOf(state.entities.entityOrder);
            this.inputIdentities = state.entities.identities();
            Map<Integer, UUID> identities = new HashMap<>();
            List<Integer> order = new ArrayList<>();
            List<Integer> visible = new ArrayList<>();
            Map<Integer, UUID> byId = new HashMap<>();
            Map<UUID, Integer> byUuid = new HashMap<>();
            for (int id : input) {
                UUID uuid = identity(state, id);
                if (uuid == null) {
                    continue;
                }
                identities.put(id, uuid);
                order.add(id);
                // Only the first entity with a given UUID is visible through lookups.
                if (byUuid.putIfAbsent(uuid, id) == null) {
                    byId.put(id, uuid);
                    visible.add(id);
                }
            }
            this.identities = Map.copyOf(identities);
            this.order = List.copyOf(order);
            this.visible = List.copyOf(visible);
            this.byId = Map.copyOf(byId);
            this.byUuid = Map.copyOf(byUuid);
        }

        private Members(Members source, Entity removed) {
            this.input = source.input;
            this.inputIdentities = source.inputIdentities;
            this.identities = source.identities;
            List<Integer> order = new ArrayList<>(source.order);
            // The cast to Integer makes List.remove delete by value, not by index.
            order.remove((Integer) removed.getId());
            this.order = List.copyOf(order);
            List<Integer> visible = new ArrayList<>(source.visible);
            visible.remove((Integer) removed.getId());
            this.visible = List.copyOf(visible);
            Map<Integer, UUID> byId = new HashMap<>(source.byId);
            Map<UUID, Integer> byUuid = new HashMap<>(source.byUuid);
            byId.remove(removed.getId());
            byUuid.remove(removed.getUUID());
            this.byId = Map.copyOf(byId);
            this.byUuid = Map.copyOf(byUuid);
        }

        /**
         * True only when the state's entity order, its identity map and the UUID each id resolves
         * to all equal what was captured at construction. Removals made through without do not
         * change this answer.
         */
        boolean matches(State state) {
            if (!input.equals(state.entities.entityOrder)) {
                return false;
            }
            if (!inputIdentities.equals(state.entities.identities())) {
                return false;
            }
            for (int id : input) {
                if (!Objects.equals(identities.get(id), identity(state, id))) {
                    return false;
                }
            }
            return true;
        }

        private Members without(Entity entity) {
            return new Members(this, entity);
        }

        /**
         * UUIDs are resolved in priority order: first the local player's interaction UUID when a
         * local player exists and the id matches, then remote players, then modeled entities. Any
         * other id resolves to null and is left out of every list.
         */
        private static UUID identity(State state, int id) {
            if (state.entities.hasLocalPlayer() && id == state.interaction.entityId) {
                return state.interaction.uuid;
            }
            Remote remote = state.entities.players.get(id);
            if (remote != null) {
                return remote.uuid;
            }
            ModeledEntity modeled = state.entities.modeled(id);
            return modeled == null ? null : modeled.uuid();
        }
    }
}
