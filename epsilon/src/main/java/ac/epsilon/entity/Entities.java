/*
 * Keeps the client-side picture of entities for a session: tab-list profiles, the local player,
 * remote players by entity id, other modeled entities, who rides what, the camera target, teams
 * and their members, and the spatial sections and tick order of entities. Changes arrive as
 * records of the sealed Update hierarchy and are applied through methods such as spawn, remove,
 * passengers, profile and team, which keep players, modeled, identities, ticking, sections and
 * entityOrder in step. Identities are swapped as whole immutable maps, and the teams map is shared
 * with copies until one side writes to it. copy() builds an independent state whose Info objects
 * keep the same sharing pattern as the source. equals and hashCode therefore also compare whether
 * the camera, local profile and player profiles still point at the exact instances held in the
 * maps.
 */
package ac.epsilon.entity;

import ac.epsilon.inventory.Item;
import ac.epsilon.player.Attributes;
import ac.epsilon.player.SpectatorMenuState;
import ac.epsilon.session.Client;
import ac.epsilon.session.Motion;
import ac.epsilon.sim.Vec3;

import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;
import com.github.retrooper.packetevents.protocol.player.GameMode;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.IntConsumer;

import lombok.EqualsAndHashCode;

public final class Entities {
    /**
     * Default for every instance; teamsShared starts true, so team() clones this before its first
     * write instead of changing the static map.
     */
    private static final Teams EMPTY_TEAMS = new Teams();

    public final Map<UUID, Info> profiles = new HashMap<>();
    /**
     * Remembers the order in which profiles were first added; spectatorMenu uses it to decide
     * which profile keeps a duplicated name.
     */
    private ProfileOrder profileOrder = ProfileOrder.EMPTY;
    /**
     * Set by localMode and reused by local(int); stays null until localMode is called.
     */
    private UUID localUuid;
    private Info localInfo;
    /**
     * Null whenever there is no local player entity; many checks box an int id and compare with
     * equals so a null here simply never matches.
     */
    private Integer localEntity;
    private boolean localRemoved;
    public Riding riding = Riding.EMPTY;
    public boolean handsBusy;
    public EntityTicking ticking = new EntityTicking();
    public EntityTraversal traversal = EntityTraversal.IDLE;
    private CameraTarget camera = LocalCamera.INSTANCE;
    /**
     * Counter for Identity generations; clearLevel does not reset it, so an id spawned again, even
     * in a new level, gets a higher generation.
     */
    private long nextIdentity;
    /**
     * Always an immutable map that is replaced whole, so a map returned by identities() or shared
     * with a copy never changes afterwards.
     */
    private Map<Integer, Identity> identities = Map.of();

    public Identity identity(int id) {
        return identities.get(id);
    }

    public Map<Integer, Identity> identities() {
        return identities;
    }

    /**
     * Copy-on-write: the current map is copied, extended and frozen again. Example: spawning id 5
     * twice yields generations n and then n+1, because the caller removes the old entry before
     * each call.
     */
    private void identify(int id, UUID uuid, String type) {
        Map<Integer, Identity> next = new HashMap<>(identities);
        next.put(id, new Identity(nextIdentity++, id, uuid, type));
        identities = Map.copyOf(next);
    }

    public boolean controlledCamera() {
        return camera == LocalCamera.INSTANCE;
    }

    public CameraTarget camera() {
        return camera;
    }

    public boolean hasLocalPlayer() {
        return localEntity != null;
    }

    public boolean localPlayerRemoved() {
        return localRemoved;
    }

    /**
     * True when there is no local entity, or when riding lists no vehicle for it.
     */
    public boolean provenUnmounted() {
        return localEntity == null || riding.vehicle(localEntity) == null;
    }

    public boolean isPlayer(int id) {
        return Integer.valueOf(id).equals(localEntity) || players.containsKey(id);
    }

    /**
     * Ignores the update when the vehicle is unknown. Otherwise it first drops every current rider
     * of the vehicle, last rider first, then mounts each listed passenger that is known, calling
     * mounting before the new riding state is stored.
     */
    public void passengers(Passengers change, IntConsumer mounting) {
        if (!contains(change.vehicle)) return;
        for (int passenger : riding.passengers(change.vehicle).reversed()) dismount(passenger);
        for (int passenger : change.passengers) {
            if (!contains(passenger)) continue;
            int vehicle = change.vehicle;
            // a baby piglin mounting a hoglin climbs up to two riders higher in the stack
            if (modeled.get(passenger) instanceof GenericEntity rider
                    && rider.type.equals("minecraft:piglin") && rider.living.baby
                    && modeled.get(vehicle) instanceof GenericEntity mount
                    && mount.type.equals("minecraft:hoglin")) {
                // At most two steps up the stack, each moving to the first rider of the current
                // vehicle. Example: the same update lists rider A and then a baby piglin for
                // hoglin H; A mounts H first, so the piglin climbs to A and mounts A.
                for (int level = 1; level < 3 && !riding.passengers(vehicle).isEmpty(); level++)
                    vehicle = riding.passengers(vehicle).getFirst();
            }
            // A null target, such as a player vehicle, passes this check; marker and ominous item
            // spawner entities are never used as vehicles.
            ModeledEntity target = modeled.get(vehicle);
            if (target != null && (target.type().equals("minecraft:marker")
                    || target.type().equals("minecraft:ominous_item_spawner")))
                continue;
            Riding next = riding.mount(passenger, vehicle);
            // The same Riding instance coming back means the mount changed nothing, so the
            // callback is not fired.
            if (next == riding) continue;
            // A passenger that already rides something goes through dismount for its side effects
            // before riding is replaced by the state computed above.
            if (riding.vehicle(passenger) != null) dismount(passenger);
            mounting.accept(passenger);
            riding = next;
        }
    }

    /**
     * Does nothing for an entity that rides nothing; otherwise it clears handsBusy for the local
     * player and tells a modeled entity that it dismounted.
     */
    public void dismount(int passenger) {
        if (riding.vehicle(passenger) == null) return;
        riding = riding.dismount(passenger);
        if (Integer.valueOf(passenger).equals(localEntity)) handsBusy = false;
        ModeledEntity entity = modeled.get(passenger);
        if (entity != null) entity.dismounted();
    }

    public boolean contains(int id) {
        return isPlayer(id) || modeled.containsKey(id);
    }

    /**
     * Updates only the sections index, not ticking, and does nothing when there is no local
     * entity.
     */
    public void localMoved(double x, double y, double z) {
        if (localEntity != null) sections.move(localEntity, x, y, z);
    }

    public void moved(int id, long section) {
        sections.move(id, section);
        ticking.moved(id, section);
    }

    /**
     * Lets sections turn coordinates into a section key, and passes it on to ticking only when
     * sections knows the id.
     */
    public void moved(int id, double x, double y, double z) {
        sections.move(id, x, y, z);
        Long section = sections.section(id);
        if (section != null) ticking.moved(id, section);
    }

    /**
     * The local id is checked first; an id found in neither map leaves the current camera
     * unchanged.
     */
    public void camera(int id) {
        if (Integer.valueOf(id).equals(localEntity)) {
            camera = LocalCamera.INSTANCE;
        } else if (players.containsKey(id)) {
            camera = new PlayerCamera(players.get(id));
        } else if (modeled.containsKey(id)) {
            camera = new ModeledCamera(modeled.get(id));
        }
    }

    /**
     * Reference checks: a camera counts as attached only while the exact Remote or ModeledEntity
     * it holds is still stored under its id. A removed or respawned target therefore shows as
     * detached. The local camera depends only on whether a local entity exists.
     */
    private boolean cameraAttached() {
        return switch (camera) {
            case LocalCamera ignored -> localEntity != null;
            case PlayerCamera player -> players.get(player.player.id) == player.player;
            case ModeledCamera entity -> modeled.get(entity.entity.id()) == entity.entity;
        };
    }

    /**
     * True only for a player camera whose Info is the same instance that profiles holds for that
     * player's UUID.
     */
    private boolean cameraProfileAttached() {
        return camera instanceof PlayerCamera player
                && player.player.info != null
                && player.player.info == profiles.get(player.player.uuid);
    }

    /**
     * Returns null and changes nothing when no profile is known for the UUID. Otherwise remove()
     * first clears any earlier entity with this id, including riding links and its old identity,
     * before the new player is registered everywhere.
     */
    public Remote spawn(Spawn update, Client client) {
        Info info = profiles.get(update.uuid);
        if (info == null) return null;
        remove(update.id);
        Remote player = new Remote(update.id, update.uuid, info.name, client);
        // Packet, old and current positions all start at the spawn position.
        player.packetPosition = player.oldPosition = player.position = update.position;
        identify(update.id, update.uuid, "minecraft:player");
        players.put(update.id, player);
        entityOrder.add(update.id);
        // The true flag marks a player; modeled entities pass false.
        ticking.added(update.id, true,
                update.position.x(), update.position.y(), update.position.z());
        sections.add(update.id,
                update.position.x(), update.position.y(), update.position.z());
        return player;
    }

    public void local(int entity) {
        local(entity, localUuid);
    }

    /**
     * The local entity sits at the origin in ticking and sections until a move is reported. The
     * camera is reset to local and localRemoved is cleared.
     */
    public void local(int entity, UUID uuid) {
        remove(entity);
        identify(entity, uuid, "minecraft:player");
        localEntity = entity;
        localRemoved = false;
        camera = LocalCamera.INSTANCE;
        entityOrder.add(entity);
        ticking.added(entity, true, 0.0, 0.0, 0.0);
        sections.add(entity, 0.0, 0.0, 0.0);
    }

    public ModeledEntity modeled(int id) {
        return modeled.get(id);
    }

    /**
     * Only generic living entities keep equipment. An unchanged item is skipped, an empty item
     * clears the slot, and any other item is stored as a copy.
     */
    public void equip(int id, EquipmentSlot slot, Item item) {
        if (!(modeled.get(id) instanceof GenericEntity entity) || entity.living == null) return;
        if (entity.living.equipment.getOrDefault(slot, Item.EMPTY).equals(item)) return;
        if (item.empty()) entity.living.equipment.remove(slot);
        else entity.living.equipment.put(slot, item.copy());
    }

    /**
     * Live view of the map; when nothing is modeled it is the immutable empty map, so callers must
     * not modify it.
     */
    public Collection<ModeledEntity> modeled() {
        return modeled.values();
    }

    /**
     * modeled starts as the immutable Map.of(), which cannot be written to, so an empty map is
     * swapped for a HashMap before the first put.
     */
    public void spawn(ModeledEntity entity) {
        int id = entity.id();
        remove(id);
        identify(id, entity.uuid(), entity.type());
        if (modeled.isEmpty()) modeled = new HashMap<>();
        modeled.put(id, entity);
        entityOrder.add(id);
        Vec3 position = entity.position();
        ticking.added(id, false, position.x(), position.y(), position.z());
        sections.add(id, position.x(), position.y(), position.z());
    }

    /**
     * Resets only per-level state. Profiles, teams, membership, the local profile binding,
     * nextIdentity, camera, handsBusy and localRemoved are kept.
     */
    public void clearLevel() {
        identities = Map.of();
        players.clear();
        modeled = Map.of();
        entityOrder.clear();
        ticking = new EntityTicking();
        sections = new EntitySections();
        localEntity = null;
        riding = Riding.EMPTY;
        traversal = EntityTraversal.IDLE;
    }

    /**
     * Records the UUID and binds localInfo only once; later calls with another UUID keep the first
     * bound Info until resetLocalProfile clears it.
     */
    public GameMode localMode(UUID uuid) {
        localUuid = uuid;
        if (localInfo == null) localInfo = profiles.get(uuid);
        return localInfo == null ? null : localInfo.mode;
    }

    public boolean canBindLocalProfile(UUID uuid) {
        return localInfo == null && profiles.containsKey(uuid);
    }

    public GameMode cachedLocalMode() {
        return localInfo == null ? null : localInfo.mode;
    }

    public void resetLocalProfile() {
        localInfo = null;
    }

    /**
     * Identity check, used only by equals and hashCode: the cached Info must be the very object
     * profiles holds for localUuid.
     */
    private boolean localProfileAttached() {
        return localInfo != null && localInfo == profiles.get(localUuid);
    }

    /**
     * Maps each remote player id to whether its Info is the same instance as the profile stored
     * for its UUID.
     */
    private Map<Integer, Boolean> cachedProfiles() {
        Map<Integer, Boolean> references = new HashMap<>();
        players.forEach((id, player) ->
                references.put(id, player.info != null && player.info == profiles.get(player.uuid)));
        return references;
    }

    /**
     * A profile is created only when a name is given and the UUID is new, and an existing name is
     * never replaced. Returns true only when the game mode changed; Profile(u, null, CREATIVE) for
     * an unknown u adds nothing and returns false.
     */
    public boolean profile(Profile update) {
        if (update.name != null && !profiles.containsKey(update.uuid)) {
            profiles.put(update.uuid, new Info(update.uuid, update.name));
            profileOrder = profileOrder.added(update.uuid);
        }
        Info info = profiles.get(update.uuid);
        if (info != null && update.mode != null && info.mode != update.mode) {
            info.mode = update.mode;
            return true;
        }
        return false;
    }

    /**
     * Order matters: the identity is dropped, the entity leaves its vehicle, then its own riders
     * are dismounted. The rider list is read once from the riding value at loop start, although
     * dismount replaces riding. Only after that is the entity removed from the maps, order list,
     * ticking and sections.
     */
    public void remove(int id) {
        if (identities.containsKey(id)) {
            Map<Integer, Identity> next = new HashMap<>(identities);
            next.remove(id);
            identities = Map.copyOf(next);
        }
        dismount(id);
        for (int passenger : riding.passengers(id))
            dismount(passenger);
        if (Integer.valueOf(id).equals(localEntity)) {
            localEntity = null;
            localRemoved = true;
        }
        players.remove(id);
        // When empty, modeled may be the immutable Map.of(), whose remove throws
        // UnsupportedOperationException, hence the guard.
        if (!modeled.isEmpty()) modeled.remove(id);
        // Boxing selects List.remove(Object), removing the id value and not the element at that
        // index.
        entityOrder.remove(Integer.valueOf(id));
        ticking.removed(id);
        sections.remove(id);
    }

    public void removeProfile(UUID uuid) {
        if (profiles.remove(uuid) != null) {
            profileOrder = profileOrder.removed(uuid);
        }
    }

    /**
     * Listed profiles come in HashMap iteration order. Names map to profiles directly unless some
     * name appears twice; then the map is rebuilt in profileOrder so the first-added profile wins.
     * Example: A and B both named Steve, with A added first, gives Steve to A.
     */
    public SpectatorMenuState.Opening<Info> spectatorMenu() {
        List<Info> listed = profiles.values().stream().filter(info -> info.listed).toList();
        Map<String, Info> names = new HashMap<>();
        boolean duplicateNames = false;
        for (Info info : profiles.values()) duplicateNames |= names.putIfAbsent(info.name, info) != null;
        if (duplicateNames) {
            names.clear();
            for (UUID uuid : profileOrder.entries()) {
                Info info = profiles.get(uuid);
                names.putIfAbsent(info.name, info);
            }
        }
        // One list per team in teams key order; member names with no matching profile are left
        // out.
        List<List<Info>> teams = new ArrayList<>();
        for (String team : this.teams.keySet()) {
            List<Info> players = new ArrayList<>();
            for (Map.Entry<String, String> member : membership.entrySet()) {
                if (!member.getValue().equals(team)) continue;
                Info info = names.get(member.getKey());
                if (info != null) players.add(info);
            }
            teams.add(players);
        }
        return new SpectatorMenuState.Opening<>(listed, teams);
    }

    /**
     * Updates other than CREATE are ignored for unknown teams.
     */
    public void team(TeamUpdate update) {
        if (update.action != TeamAction.CREATE && !teams.containsKey(update.name)) return;
        // the team map may be shared with copies, so clone it before the first write
        if (teamsShared) {
            teams = ((Teams) teams).clone();
            teamsShared = false;
        }
        // CREATE adds default options only if the team is absent; any options in the update then
        // overwrite them.
        if (update.action == TeamAction.CREATE) teams.putIfAbsent(update.name, new Team("ALWAYS", true));
        if (update.options != null) teams.put(update.name, update.options);
        switch (update.action) {
            // Adding a player simply overwrites its membership, which moves it out of any earlier
            // team.
            case CREATE, ADD_PLAYERS -> update.players.forEach(player -> membership.put(player, update.name));
            case REMOVE -> {
                membership.values().removeIf(update.name::equals);
                teams.remove(update.name);
            }
            // The two-argument remove drops a player only if it currently belongs to this team.
            case REMOVE_PLAYERS -> update.players.forEach(player -> membership.remove(player, update.name));
            default -> {
            }
        }
    }

    /**
     * A fresh InfoCopies keeps this copy's Info objects separate from other copies.
     */
    public Entities copy(Item.Copies items) {
        return copy(items, new InfoCopies());
    }

    /**
     * One InfoCopies serves the whole copy, so Info references that were identical here stay
     * identical in the copy and the attachment checks give the same results. Players, modeled
     * entities and camera targets are copied through items; identities, profileOrder, riding and
     * traversal are assigned as they are.
     */
    public Entities copy(Item.Copies items, InfoCopies infos) {
        Entities copy = new Entities();
        profiles.forEach((uuid, info) -> copy.profiles.put(uuid, infos.copy(info)));
        copy.profileOrder = profileOrder;
        copy.localUuid = localUuid;
        copy.localInfo = infos.copy(localInfo);
        copy.localEntity = localEntity;
        copy.nextIdentity = nextIdentity;
        copy.identities = identities;
        copy.localRemoved = localRemoved;
        copy.riding = riding;
        copy.handsBusy = handsBusy;
        copy.ticking = ticking.copy();
        copy.traversal = traversal;
        players.forEach((id, player) -> {
            Remote next = player.copy(items);
            next.info = infos.copy(player.info);
            copy.players.put(id, next);
        });
        if (!modeled.isEmpty()) {
            copy.modeled = new HashMap<>();
            modeled.forEach((id, entity) -> copy.modeled.put(id, entity.copy(items)));
        }
        copy.camera = switch (camera) {
            case LocalCamera ignored -> LocalCamera.INSTANCE;
            case PlayerCamera player -> {
                Remote original = player.player;
                // An attached camera player reuses the copied Remote from players; a detached one
                // gets its own copy so it stays detached.
                Remote owner = players.get(original.id) == original
                        ? copy.players.get(original.id)
                        : original.copy(items);
                owner.info = infos.copy(original.info);
                yield new PlayerCamera(owner);
            }
            case ModeledCamera entity -> new ModeledCamera(modeled.get(entity.entity.id()) == entity.entity
                    ? copy.modeled.get(entity.entity.id())
                    : entity.entity.copy(items));
        };
        // Both sides are marked shared, so whichever writes to teams first clones it and the other
        // is left alone.
        copy.teams = teams;
        copy.teamsShared = teamsShared = true;
        // membership is written in place by team(), so it gets its own map here.
        copy.membership.putAll(membership);
        copy.entityOrder.addAll(entityOrder);
        copy.sections = sections.copy();
        return copy;
    }

    /**
     * A detached camera player is not in players, so it is rebound separately.
     */
    public void rebindItems(Item.Copies items) {
        players.values().forEach(player -> player.rebindItems(items));
        if (camera instanceof PlayerCamera player && players.get(player.player.id) != player.player)
            player.player.rebindItems(items);
    }

    /**
     * Compares contents and also the reference-attachment flags, so two states with equal data but
     * different instance sharing are unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Entities other)) return false;
        return localRemoved == other.localRemoved
                && handsBusy == other.handsBusy
                && nextIdentity == other.nextIdentity
                && cameraAttached() == other.cameraAttached()
                && cameraProfileAttached() == other.cameraProfileAttached()
                && localProfileAttached() == other.localProfileAttached()
                && Objects.equals(localEntity, other.localEntity)
                && Objects.equals(profiles, other.profiles)
                && Objects.equals(profileOrder, other.profileOrder)
                && Objects.equals(localUuid, other.localUuid)
                && Objects.equals(localInfo, other.localInfo)
                && Objects.equals(riding, other.riding)
                && Objects.equals(ticking, other.ticking)
                && Objects.equals(traversal, other.traversal)
                && Objects.equals(camera, other.camera)
                && Objects.equals(identities, other.identities)
                && Objects.equals(players, other.players)
                && Objects.equals(modeled, other.modeled)
                && Objects.equals(teams, other.teams)
                && Objects.equals(membership, other.membership)
                && Objects.equals(entityOrder, other.entityOrder)
                && Objects.equals(sections, other.sections)
                && Objects.equals(cachedProfiles(), other.cachedProfiles());
    }

    /**
     * Combines the same 23 values that equals compares; a field added to one must be added to the
     * other.
     */
    @Override
    public int hashCode() {
        int result = 1;
        result = result * 59 + (localRemoved ? 79 : 97);
        result = result * 59 + (handsBusy ? 79 : 97);
        result = result * 59 + Long.hashCode(nextIdentity);
        result = result * 59 + (cameraAttached() ? 79 : 97);
        result = result * 59 + (cameraProfileAttached() ? 79 : 97);
        result = result * 59 + (localProfileAttached() ? 79 : 97);
        result = result * 59 + (localEntity == null ? 43 : localEntity.hashCode());
        result = result * 59 + (profiles == null ? 43 : profiles.hashCode());
        result = result * 59 + (profileOrder == null ? 43 : profileOrder.hashCode());
        result = result * 59 + (localUuid == null ? 43 : localUuid.hashCode());
        result = result * 59 + (localInfo == null ? 43 : localInfo.hashCode());
        result = result * 59 + (riding == null ? 43 : riding.hashCode());
        result = result * 59 + (ticking == null ? 43 : ticking.hashCode());
        result = result * 59 + (traversal == null ? 43 : traversal.hashCode());
        result = result * 59 + (camera == null ? 43 : camera.hashCode());
        result = result * 59 + (identities == null ? 43 : identities.hashCode());
        result = result * 59 + (players == null ? 43 : players.hashCode());
        result = result * 59 + (modeled == null ? 43 : modeled.hashCode());
        result = result * 59 + (teams == null ? 43 : teams.hashCode());
        result = result * 59 + (membership == null ? 43 : membership.hashCode());
        result = result * 59 + (entityOrder == null ? 43 : entityOrder.hashCode());
        result = result * 59 + (sections == null ? 43 : sections.hashCode());
        Map<Integer, Boolean> cachedProfiles = cachedProfiles();
        result = result * 59 + (cachedProfiles == null ? 43 : cachedProfiles.hashCode());
        return result;
    }

    /**
     * Remote players by entity id; the local player is tracked through localEntity and is never
     * stored here.
     */
    public final Map<Integer, Remote> players = new HashMap<>();
    private Map<Integer, ModeledEntity> modeled = Map.of();
    public Map<String, Team> teams = EMPTY_TEAMS;

    /**
     * True while teams may also be referenced by another Entities instance or by EMPTY_TEAMS.
     */
    private boolean teamsShared = true;

    /**
     * Player name to team name; a name belongs to at most one team.
     */
    public final Map<String, String> membership = new HashMap<>();

    /**
     * Ids in spawn order; a respawned id moves to the end because remove runs before the add.
     */
    public final List<Integer> entityOrder = new ArrayList<>();

    public EntitySections sections = new EntitySections();

    /**
     * generation tells apart entities that reuse the same id.
     */
    public record Identity(long generation, int id, UUID uuid, String type) {
    }

    public sealed interface CameraTarget
            permits LocalCamera, PlayerCamera, ModeledCamera {
    }

    public enum LocalCamera implements CameraTarget { INSTANCE }

    public record PlayerCamera(Remote player) implements CameraTarget {
    }

    public record ModeledCamera(ModeledEntity entity) implements CameraTarget {
    }

    /**
     * Lombok equality covers uuid, name, mode and listed.
     */
    @EqualsAndHashCode
    public static final class Info {
        public final UUID uuid;
        public final String name;
        public GameMode mode = GameMode.SURVIVAL;
        public boolean listed;

        public Info(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }

        private Info copy() {
            Info copy = new Info(uuid, name);
            copy.mode = mode;
            copy.listed = listed;
            return copy;
        }
    }

    /**
     * Keyed by identity, so equal but distinct Info objects get separate copies and one original
     * always maps to one copy.
     */
    public static final class InfoCopies {
        private final Map<Info, Info> copies = new IdentityHashMap<>();

        public Info copy(Info info) {
            return info == null ? null : copies.computeIfAbsent(info, Info::copy);
        }
    }

    public record Team(String collision, boolean friendlyFire) {
    }

    public sealed interface Update
            permits Profile, Listed, RemoveProfile, Spawn, ChargeSpawn, OtherSpawn, Camera,
            Passengers, Remove, RemoteUpdate, TeamUpdate, VehicleCorrection {
    }

    public sealed interface RemoteUpdate extends Update
            permits Move, Sync, Teleport, Velocity, Power, Head, Data,
            AttributeUpdate, Equipment, Effect, RemoveEffect, Event, Animation, LeashLink {
        int id();
    }

    public record Profile(UUID uuid, String name, GameMode mode) implements Update {
    }

    public record Listed(UUID uuid, boolean value) implements Update {
    }

    public record RemoveProfile(UUID uuid) implements Update {
    }

    public record Spawn(int id, UUID uuid, Vec3 position, float yaw, float pitch, float headYaw,
                        Vec3 velocity) implements Update {
    }

    public record ChargeSpawn(int id, UUID uuid, Vec3 position, float yaw, float pitch,
                              Vec3 velocity, int owner) implements Update {
    }

    public record Remove(int id) implements Update {
    }

    public record OtherSpawn(int id, UUID uuid, String type, Vec3 position, float yaw,
                             float pitch, float headYaw, Vec3 velocity, int data) implements Update {
    }

    public record Camera(int id) implements Update {
    }

    public record VehicleCorrection(Vec3 position, float yRot, float xRot) implements Update {
    }

    /**
     * List.copyOf freezes the list and throws on a null list or null element.
     */
    public record Passengers(int vehicle, List<Integer> passengers) implements Update {
        public Passengers {
            passengers = List.copyOf(passengers);
        }
    }

    public record Move(int id, Vec3 delta, Float yaw, Float pitch, boolean onGround)
            implements RemoteUpdate {
    }

    public record Sync(int id, Vec3 position, float yaw, float pitch, boolean onGround)
            implements RemoteUpdate {
    }

    public record Teleport(int id, Motion.Spot change, boolean onGround)
            implements RemoteUpdate {
    }

    public record Velocity(int id, Vec3 velocity) implements RemoteUpdate {
    }

    public record Power(int id, double acceleration) implements RemoteUpdate {
    }

    public record Head(int id, float yaw) implements RemoteUpdate {
    }

    public record Effect(int id, String type, int duration, int amplifier, boolean ambient,
                         boolean visible, boolean icon, boolean blend) implements RemoteUpdate {
    }

    public record RemoveEffect(int id, String type) implements RemoteUpdate {
    }

    public record Event(int id, byte event) implements RemoteUpdate {
    }

    public record Animation(int id, int action) implements RemoteUpdate {
    }

    public record LeashLink(int id, int holder) implements RemoteUpdate {
    }

    /**
     * metadata is null when built with the two-argument constructor.
     */
    public record Data(int id, List<Value> values, Metadata metadata) implements RemoteUpdate {
        public Data {
            values = List.copyOf(values);
        }

        public Data(int id, List<Value> values) {
            this(id, values, null);
        }
    }

    /**
     * The array is cloned on the way in and out, and equality and hashing use its contents.
     */
    public record Metadata(byte[] payload) {
        public Metadata {
            payload = payload.clone();
        }

        public byte[] payload() {
            return payload.clone();
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Metadata data &&
                    Arrays.equals(payload, data.payload);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(payload);
        }
    }

    public sealed interface Value permits Flags, Pose, Health, Bed {
    }

    public record Flags(byte flags) implements Value {
    }

    public record Pose(String pose) implements Value {
    }

    public record Health(float health) implements Value {
    }

    /**
     * Nullable, so an empty position can be expressed.
     */
    public record Bed(Long position) implements Value {
    }

    public record AttributeUpdate(int id, Attributes.Snapshot attributes)
            implements RemoteUpdate {
    }

    public record Equipment(int id, Map<EquipmentSlot, Item> items)
            implements RemoteUpdate {
        public Equipment {
            items = Map.copyOf(items);
        }
    }

    public enum TeamAction {CREATE, UPDATE, REMOVE, ADD_PLAYERS, REMOVE_PLAYERS}

    public record TeamUpdate(String name, TeamAction action, Team options, List<String> players)
            implements Update {
        public TeamUpdate {
            players = List.copyOf(players);
        }
    }

    /**
     * Subclass of the fastutil map that adds a typed clone and equality over the backing arrays.
     */
    private static final class Teams extends Object2ObjectOpenHashMap<String, Team> {
        private static final long serialVersionUID = 1L;

        /**
         * team() relies on this clone to get a map it can write without touching instances still
         * sharing the original.
         */
        @Override
        public Teams clone() {
            return (Teams) super.clone();
        }

        @Override
        public boolean equals(Object other) {
            // Compares the backing key and value arrays slot by slot, so the result depends on
            // table layout and capacity as well as on the entries.
            return other instanceof Teams that &&
                    Arrays.equals(this.key, that.key) && Arrays.equals(this.value, that.value);
        }

        @Override
        public int hashCode() {
            return 31 * Arrays.hashCode(this.key) + Arrays.hashCode(this.value);
        }
    }
}
